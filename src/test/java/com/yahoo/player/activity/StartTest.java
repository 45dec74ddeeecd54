/*
 * Drives the app on Robolectric through Host, from the launcher activity to the home screen, as a
 * user's first start would.
 */
package com.yahoo.player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.yahoo.player.host.Host;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void theLauncherWelcomesAFirstStartThenLeadsToHomeWithItsThreeItems() {
		final Host host = new Host();
		assertEquals(Wellcome.class, host.launch().getClass());
		// tap clicks the clickable view that holds this text, lets the app settle, and returns the
		// activity then on screen.
		final Activity home = host.tap("Continue without account");
		assertEquals(HomeActivity.class, home.getClass());
		final List<String> texts = Host.texts(home);
		// containsAll ignores order and other texts, and the message lists every visible text when
		// one is missing.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Library", "Shuffle", "Capture")));
	}
}
