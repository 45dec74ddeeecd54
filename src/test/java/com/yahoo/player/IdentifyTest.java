/*
 * Robolectric tests of identifying songs by ear. Microphone.hear decides what the capture hears,
 * and identifyOnce walks from launch through Capture, Single and Record, then waits. Each test
 * then checks which activity is shown and what is on the screen. Two tests go below the UI: one
 * runs RecognizeSongTask with a listener that logs each callback, and one runs AudioCapture with a
 * ShadowAudioRecord source that fails some reads.
 */
package com.yahoo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.yahoo.media.AudioCapture;
import com.yahoo.player.activity.IdentifyMusicActivity;
import com.yahoo.player.activity.RecognoziedSongDetailsActivity;
import com.yahoo.player.app.CytevelApplication;
import com.yahoo.player.host.Host;
import com.yahoo.player.host.Microphone;

import cytevel.javacore.JavaCore;
import cytevel.javacore.models.RecognizedSong;
import cytevel.javacore.tasks.RecognizeSongTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Identifying songs by ear: single, continuous, history and details. */
@RunWith(RobolectricTestRunner.class)
public class IdentifyTest {

	private final Host mHost = new Host();

	private static JavaCore core() {
		return ((CytevelApplication) RuntimeEnvironment.getApplication()).getJavaCore();
	}

	/**
	 * Waits 22000 after Record and then settles the host, so the caller reads the screen only
	 * after the recording and its result.
	 */
	private void identifyOnce() {
		mHost.launch();
		mHost.tap("Continue without account");
		mHost.idle(3000);
		mHost.tap("Capture");
		mHost.tap("Single");
		mHost.tap("Record");
		mHost.idle(22000);
		mHost.settle();
	}

	@Test
	public void aRecordingOfACatalogueSongShowsItsDetails() {
		Microphone.hear(new File("stubs/mic/evening.wav"));
		identifyOnce();
		// A match opens the details screen, which must show the song, artist and album names
		// together.
		assertEquals(RecognoziedSongDetailsActivity.class, mHost.current().getClass());
		assertTrue(mHost.screen().toString(), mHost.screen().containsAll(List.of("Evening", "The Testers", "First Light")));
	}

	@Test
	public void noiseAndSilenceAreNotRecognised() {
		Microphone.hear(new File("stubs/mic/noise.wav"));
		identifyOnce();
		assertEquals(IdentifyMusicActivity.class, mHost.current().getClass());
		assertTrue(mHost.screen().contains("Song not recognized"));
		mHost.tap("Record");
		mHost.idle(22000);
		assertTrue(mHost.screen().contains("Song not recognized"));
	}

	/**
	 * Every read returns ERROR_INVALID_OPERATION, so Record must bring up the "Unable to record"
	 * toast and not leave "Recording..." on screen. After Microphone.hear() is called with no
	 * files, a second Record must show "Recording...", which proves the screen returned to idle.
	 */
	@Test
	public void aFailedRecordingReturnsToIdle() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(final short[] buffer, final int offset, final int length, final boolean blocking) {
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		mHost.launch();
		mHost.tap("Continue without account");
		mHost.tap("Capture");
		mHost.tap("Single");
		mHost.tap("Record");
		assertTrue(mHost.screen().toString(), mHost.screen().contains("Toast: Unable to record"));
		assertFalse(mHost.screen().contains("Recording..."));
		Microphone.hear();
		mHost.tap("Record");
		assertTrue(mHost.screen().contains("Recording..."));
		mHost.pressBack();
	}

	/**
	 * The empty-list view must be showing before recording starts. After 70000 of continuous
	 * recording, both heard songs must be listed. The final click on the row layout only has to
	 * complete without throwing.
	 */
	@Test
	public void continuousModeListsTwoSongsHeardInTurn() {
		Microphone.hear(new File("stubs/mic/evening.wav"), new File("stubs/mic/river.wav"));
		mHost.launch();
		mHost.tap("Continue without account");
		mHost.idle(3000);
		mHost.tap("Capture");
		mHost.tap("Continuous");
		assertTrue(mHost.current().findViewById(R.id.Identify_no_songs).isShown());
		mHost.tap("Tap here to start or stop recording.");
		mHost.idle(70000);
		assertTrue(mHost.screen().toString(), mHost.screen().containsAll(List.of("Evening", "River")));
		mHost.current().findViewById(R.id.songs_data_layout).performClick();
	}

	@Test
	public void theHistoryListsWhatWasRecognisedAndOpensItsDetails() {
		Microphone.hear(new File("stubs/mic/evening.wav"));
		identifyOnce();
		mHost.pressBack();
		mHost.pressBack();
		mHost.tap("History");
		mHost.tap("Evening");
		assertEquals(RecognoziedSongDetailsActivity.class, mHost.current().getClass());
		assertTrue(mHost.screen().contains("The Testers"));
	}

	/**
	 * An all-zero buffer is uploaded and answered with no song, so the listener logs "uploaded"
	 * and then "response null". With the web side stopped, only "error 1" may be logged, with no
	 * upload or response entry.
	 */
	@Test
	public void aRecognitionThatCannotUploadReportsAnErrorAndAnUnheardOneNoSong() throws Exception {
		mHost.launch();
		mHost.tap("Continue without account");
		mHost.idle(3000);
		final List<String> heard = new ArrayList<String>();
		final RecognizeSongTask.RecognizeSongListener listener = new RecognizeSongTask.RecognizeSongListener() {
			public void onResponseRecieved(final RecognizedSong song, final int id) {
				heard.add("response " + (song == null ? null : song.getName()));
			}

			public void onArtworkReceived(final String fileName, final int id) {
			}

			public void onError(final int error, final int id) {
				heard.add("error " + error);
			}

			public void onUploadComplete(final int id) {
				heard.add("uploaded");
			}
		};
		new RecognizeSongTask(core(), 1, new byte[22050], 11025, "B", listener).execute();
		assertEquals(List.of("uploaded", "response null"), heard);
		heard.clear();
		mHost.web().stop();
		new RecognizeSongTask(core(), 2, new byte[22050], 11025, "B", listener).execute();
		assertEquals(List.of("error 1"), heard);
	}

	/**
	 * Each AudioRecord is logged once, in order of creation. The first one reads full buffers and
	 * every later one fails its reads. The first capture runs until a recorder exists and is then
	 * stopped, and a second capture gets a failing recorder. The test requires the first recording
	 * to be saved, both recorders to be released, and no uncaught error on any thread. The default
	 * handler is swapped to collect such errors and is restored in finally.
	 */
	@Test
	public void theDefaultListenerSavesTheFirstRecordingSkipsAFailedOneAndEveryRecorderIsReleased() throws Exception {
		final List<AudioRecord> records = Collections.synchronizedList(new ArrayList<AudioRecord>());
		ShadowAudioRecord.setSourceProvider((AudioRecord record) -> {
			if (!records.contains(record))
				records.add(record);
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(final short[] buffer, final int offset, final int length, final boolean blocking) {
					return records.indexOf(record) == 0 ? length : AudioRecord.ERROR_INVALID_OPERATION;
				}
			};
		});
		final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
		final File saved = new File("/sdcard/sync/record/RecordSample_1.raw");
		try {
			final AudioCapture capture = new AudioCapture();
			capture.start();
			for (int i = 0; i < 100 && records.isEmpty(); i++)
				Thread.sleep(10);
			capture.stop();
			new AudioCapture().start();
			for (int i = 0; i < 100 && !(saved.isFile() && records.size() == 2); i++)
				Thread.sleep(20);
			Thread.sleep(200);
			assertTrue(saved.isFile());
			assertEquals(AudioRecord.STATE_UNINITIALIZED, records.get(0).getState());
			assertEquals(AudioRecord.STATE_UNINITIALIZED, records.get(1).getState());
			assertEquals(List.of(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
			// Deletes the saved file and then each parent directory while deletion succeeds, so
			// the loop stops at the first directory that is not empty or is missing.
			for (File file = saved; file != null && file.delete(); file = file.getParentFile())
				;
		}
	}
}
