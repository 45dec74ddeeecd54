package com.yahoo.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.yahoo.player.R;
import com.yahoo.player.receiver.WidgetLargeReceiver;
import com.yahoo.player.receiver.WidgetReceiver;

import cytevel.javacore.media.SongPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The start: runs the app as Android would, under Robolectric (see Host), and prints the activity
 * on screen and its visible texts. -Dmusic=FOLDER names the songs of the media store (default
 * stubs/music); -Dmic=A.wav,B.wav are what the microphone's recordings hear in turn (see
 * Microphone); -Dtaps=A,B taps those texts in turn, as a user would, printing each screen; a step
 * field=text types into the field of that id, hold:A holds a finger on A, A>B drags the row A
 * onto the row B, menu:A picks A from the options menu,
 * wait:N lets N seconds pass, back presses Back. The device's own: key:search and key:media press
 * the search key and the headset's button, unplug pulls the headset out, call rings the phone and
 * hangup ends the call; both widgets are on the home screen, and widget:A taps A on them. After each
 * step it prints what the app asked the system to show. Not one of the tests;
 * the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private static int sShown;

	@Test
	public void start() {
		final Host host = new Host();
		final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		final int[] widgets = { home.createWidget(WidgetReceiver.class, R.layout.widget_layout),
				home.createWidget(WidgetLargeReceiver.class, R.layout.widget_layout_large) };
		if (System.getProperty("mic") != null)
			Microphone.hear(Arrays.stream(System.getProperty("mic").split(",")).map(File::new).toArray(File[]::new));
		host.launch();
		print(host);
		for (final String step : System.getProperty("taps", "").split(","))
			if (step.contains("=")) {
				System.out.println("Type \"" + step.substring(step.indexOf('=') + 1) + "\" into " + step.substring(0, step.indexOf('=')));
				host.enter(step.substring(0, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
			} else if (step.startsWith("wait:")) {
				System.out.println("Wait " + step.substring(5) + " s");
				host.idle(Long.parseLong(step.substring(5)) * 1000);
				host.settle();
				print(host);
			} else if (step.startsWith("menu:")) {
				System.out.println("Menu \"" + step.substring(5) + "\"");
				host.menu(step.substring(5));
				print(host);
			} else if (step.startsWith("widget:")) {
				System.out.println("Tap \"" + step.substring(7) + "\" on a widget");
				host.tap(step.substring(7), home.getViewFor(widgets[0]), home.getViewFor(widgets[1]));
				print(host);
				for (final int widget : widgets)
					System.out.println("Widget: " + String.join(" | ", Host.texts(home.getViewFor(widget))));
			} else if (List.of("key:search", "key:media", "unplug", "call", "hangup").contains(step)) {
				System.out.println("Device: " + step);
				if (step.equals("key:search"))
					host.current().onSearchRequested();
				else if (step.equals("key:media"))
					RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
							.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)), null);
				else if (step.equals("unplug"))
					host.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
				else
					shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setCallState(
							step.equals("call") ? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_IDLE, "555");
				host.settle();
				print(host);
				final SongPlayer player = host.service().getSongPlayer();
				System.out.println("Player: " + (player.getCurrentSong() == null ? "no song"
						: (player.getState() == SongPlayer.STATE_PLAY ? "playing " : player.getState() == SongPlayer.STATE_PAUSE
								? "paused " : "stopped ") + player.getCurrentSong().getName()));
			} else if (step.equals("back")) {
				System.out.println("Back");
				host.pressBack();
				print(host);
			} else if (step.contains(">")) {
				System.out.println("Drag \"" + step.replace(">", "\" onto \"") + "\"");
				host.drag(step.substring(0, step.indexOf('>')), step.substring(step.indexOf('>') + 1));
				print(host);
			} else if (step.startsWith("hold:")) {
				System.out.println("Hold \"" + step.substring(5) + "\"");
				host.longTap(step.substring(5));
				print(host);
			} else if (step.length() > 0) {
				System.out.println("Tap \"" + step + "\"");
				host.tap(step);
				print(host);
			}
	}

	private static void print(final Host host) {
		System.out.println("On screen: " + host.current().getClass().getSimpleName());
		for (final String text : host.screen())
			System.out.println("  " + text);
		for (final Intent shown : host.elsewhere().subList(sShown, host.elsewhere().size()))
			System.out.println(Intent.ACTION_CHOOSER.equals(shown.getAction())
					? "The system's chooser \"" + shown.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" shares: "
							+ ((Intent) shown.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
					: "The system opens: " + (shown.getData() != null ? shown.getData() : shown));
		sShown = host.elsewhere().size();
	}
}
