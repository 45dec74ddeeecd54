package com.yahoo.player.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * The start: runs the app as Android would, under Robolectric (see Host), and prints the activity
 * on screen and its visible texts. -Dmusic=FOLDER names the songs of the media store (default
 * stubs/music); -Dmic=A.wav,B.wav are what the microphone's recordings hear in turn (see
 * Microphone); -Dtaps=A,B taps those texts in turn, as a user would, printing each screen; a step
 * field=text types into the field of that id, hold:A holds a finger on A, A>B drags the row A
 * onto the row B, menu:A picks A from the options menu,
 * wait:N lets N seconds pass, back presses Back. Not one of the tests;
 * the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		final Host host = new Host();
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
	}
}
