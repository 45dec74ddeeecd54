package com.yahoo.player.host;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the device's microphone, through Robolectric's AudioRecord: each recording the app
 * makes hears the next of the given sound files (16-bit mono WAV at the rate the app asks for),
 * at the pace a real microphone delivers it, then silence. With no file it hears silence.
 */
public final class Microphone {

	/**
	 * Robolectric asks for the source at every read, so each recording keeps its own, also one
	 * that began before the sounds were last changed.
	 */
	private static final Map<AudioRecord, Sound> HEARD = Collections.synchronizedMap(new WeakHashMap<AudioRecord, Sound>());

	private Microphone() {
	}

	/** The sounds that the next recordings hear, one file each. */
	public static void hear(final File... sounds) {
		final Deque<File> next = new ArrayDeque<File>(Arrays.asList(sounds));
		ShadowAudioRecord.setSourceProvider((AudioRecord record) -> HEARD.computeIfAbsent(record,
				r -> new Sound(samples(next.poll()), r.getSampleRate())));
	}

	private static short[] samples(final File wav) {
		if (wav == null)
			return new short[0];
		try {
			final ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
			data.position(12);
			while (data.getInt() != 0x61746164) // the "data" chunk
				data.position(data.position() + data.getInt() + 4);
			final short[] samples = new short[data.getInt() / 2];
			data.asShortBuffer().get(samples);
			return samples;
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static final class Sound implements ShadowAudioRecord.AudioRecordSource {
		private final short[] mSamples;
		private final int mRate;
		private int mPosition;

		Sound(final short[] samples, final int rate) {
			mSamples = samples;
			mRate = rate;
		}

		@Override
		public int readInShortArray(final short[] buffer, final int offset, final int length, final boolean blocking) {
			try {
				Thread.sleep(length * 1000L / mRate);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			Arrays.fill(buffer, offset, offset + length, (short) 0);
			final int heard = Math.max(0, Math.min(length, mSamples.length - mPosition));
			System.arraycopy(mSamples, mPosition, buffer, offset, heard);
			mPosition += heard;
			return length;
		}
	}
}
