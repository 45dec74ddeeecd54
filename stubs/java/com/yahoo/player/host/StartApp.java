package com.yahoo.player.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app as Android would, under Robolectric (see Host), and prints the activity
 * on screen and its visible texts. Not one of the tests; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		final Host host = new Host();
		final Activity activity = host.launch();
		System.out.println("On screen: " + activity.getClass().getSimpleName());
		for (final String text : Host.texts(activity))
			System.out.println("  " + text);
	}
}
