package com.yahoo.player.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app as Android would, under Robolectric (see Host), and prints the activity
 * on screen and its visible texts. -Dmusic=FOLDER names the songs of the media store (default
 * stubs/music); -Dtaps=A,B taps those texts in turn, as a user would, printing each screen. Not one of the tests; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		final Host host = new Host();
		print(host.launch());
		for (final String text : System.getProperty("taps", "").split(","))
			if (text.length() > 0) {
				System.out.println("Tap \"" + text + "\"");
				print(host.tap(text));
			}
	}

	private static void print(final Activity activity) {
		System.out.println("On screen: " + activity.getClass().getSimpleName());
		for (final String text : Host.texts(activity))
			System.out.println("  " + text);
	}
}
