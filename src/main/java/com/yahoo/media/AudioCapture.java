/*
 * Records 16-bit mono PCM from the microphone on a background thread and hands the captured bytes
 * to a finish listener. The constructor starts the thread, which blocks on a shared mutex until
 * start() sets the recording flag. The thread then reads samples until stop() or cancel() clears
 * the flag, and reports a volume figure to an optional volume listener as it goes. By default the
 * finish listener writes each recording to a new numbered raw file, and calling cancel() before
 * the thread finishes suppresses that callback. Each instance records only once, because run()
 * returns after a single session.
 */
package com.yahoo.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cytevel.javacore.logger.Log;
import cytevel.javacore.utils.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioCapture implements Runnable
{
	/**
	 * Preferred sample rate, which run() tries first.
	 */
	private static final int RECORD_FREQUENCY_11025 = 11025;

	/**
	 * Fallback rate, used when the minimum-buffer query for 11025 Hz reports a bad value.
	 */
	private static final int RECORD_FREQUENCY_8000 = 8000;

	/**
	 * Interface accepting callback methods.
	 * 
	 */
	public interface OnRecordFinishListener
	{
		/**
		 * @param os
		 */
		void OnRecordFinish(ByteArrayOutputStream os, int frequency);
	};
	
	public interface RecordVolumeListener
	{
		void onRecordVolume(double volume);
	};

	private static final String TAG = "AudioCapture";

	private final Object mutex = new Object();
	/**
	 * Volatile because the recording thread polls it in its read loop without holding the mutex,
	 * while start() and stop() write it from other threads.
	 */
	private volatile boolean isRecording = false;
	/**
	 * Read once after the read loop ends; when it is set, the finish listener is not called.
	 */
	private volatile boolean isCanceled = false;
	/**
	 * The rate actually chosen by run(), which is passed on to the finish listener.
	 */
	private int mRecordFrequency;
	private OnRecordFinishListener mOnRecordFinishListener;
	private RecordVolumeListener mRecordVolumeListener;

	public AudioCapture()
	{
		// The file-saving listener is the default. setOnRecordFinishListener replaces it, and a
		// replacement takes effect only if it is set before the recording thread reaches its
		// callback.
		mOnRecordFinishListener = new FileAudioRecorder();
		// run() starts waiting at once, so start() may be called at any time after construction.
		final Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * File recorder class.
	 * 
	 * 
	 */
	private class FileAudioRecorder implements OnRecordFinishListener
	{
		private static final String BASE_FILE_NAME = "RecordSample";
		private static final String FILE_SEPARATOR = "_";
		private static final String FILE_EXT = ".raw";

		public void OnRecordFinish(ByteArrayOutputStream os, int frequency)
		{
			// A failed recording comes as a null stream and leaves nothing to save.
			if (os == null)
			{
				return;
			}
			File recordingDir = new File("/sdcard/sync/record/");
			// The first recording creates the folder.
			recordingDir.mkdirs();
			
			//1. Find max index for already recorded sampes
			String[] list =	recordingDir.list();
			// Starting at 0 means an empty folder produces RecordSample_1.raw.
			int maxIndex = 0;
			
			for (int i = 0; i < list.length; i++)
			{
				// A name such as RecordSample_7.raw becomes RecordSample_7, which splits into
				// RecordSample and 7 and raises maxIndex to 7 if that is larger. Names with a
				// non-numeric suffix fall into the ignored NumberFormatException.
				String file = list[i].replace(FILE_EXT, "");
				String[] parts = file.split(FILE_SEPARATOR, 2);
				if( parts[0] != null && parts[0].equals(BASE_FILE_NAME))
				{
					if(parts.length > 1 && parts[1] != null)
					{
						try
						{
							int idx = Integer.valueOf(parts[1]);
							if(idx > maxIndex)
							{
								maxIndex = idx;
							}
						}
						catch (NumberFormatException e)
						{							
						}
					}
				}
			}
			
			// With existing indexes 1, 2 and 5 the new file is RecordSample_6.raw, so gaps left by
			// deleted files are never reused.
			String fileName = BASE_FILE_NAME + FILE_SEPARATOR + (maxIndex + 1) + FILE_EXT;
			FileOutputStream outputStream = null;
			try
			{
				outputStream = new FileOutputStream(recordingDir.getAbsolutePath() + "/" + fileName);
				outputStream.write(os.toByteArray());
			}
			catch (IOException e)
			{
				Log.e("Recorder", e.getMessage());
			}
			finally
			{
				if (outputStream != null)
				{
					try
					{
						outputStream.close();
					}
					catch (IOException e)
					{
						Log.e("Recorder", e.getMessage());
					}
				}
			}
		}
	};

	public void run()
	{
		synchronized (mutex)
		{
			// The loop guards against spurious wakeups; setRecording notifies only when the flag
			// turns true.
			while (!isRecording)
			{
				try
				{
					mutex.wait();
				}
				catch (final InterruptedException e)
				{
					throw new IllegalStateException("Wait() interrupted!", e);
				}
			}
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(os);

		// Urgent audio priority helps the read loop keep pace with the recorder.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		int bufferSize = AudioRecord.getMinBufferSize(RECORD_FREQUENCY_11025, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		mRecordFrequency = RECORD_FREQUENCY_11025;
		// Fall back to 8000Hz when 11025Hz is not supported.
		if (bufferSize == AudioRecord.ERROR_BAD_VALUE)
		{
			bufferSize = AudioRecord.getMinBufferSize(RECORD_FREQUENCY_8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			mRecordFrequency = RECORD_FREQUENCY_8000;
		}

		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, mRecordFrequency,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		short[] buffer = new short[bufferSize];
		try
		{
			record.startRecording();
			// The loop exits at the next check after stop() or cancel() clears the flag; samples
			// already read in that pass are still written.
			while (isRecording)
			{
				final int bufferReadResult = record.read(buffer, 0, buffer.length);
				if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION)
				{
					throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
				}
				else if (bufferReadResult == AudioRecord.ERROR_BAD_VALUE)
				{
					throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
				}
				else if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION)
				{
					throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
				}
				else
				{
					// sum and call are reset for each buffer read. One report covers 101 samples:
					// call runs from 0 to 100 and fires on the 101st sample. Samples left over at
					// the end of a buffer are dropped from the volume figure, but they are still
					// written to the stream.
					long sum = 0;
					int call = 0;
					for (int idxBuffer = 0; idxBuffer < bufferReadResult; idxBuffer++)
					{
						dos.writeShort(buffer[idxBuffer]);
						// The square is computed in int and is at most 32768 squared, 1073741824,
						// which fits.
						sum += (buffer[idxBuffer]*buffer[idxBuffer]);
						
						if(call == 100)
						{
							call = 0;
							if(mRecordVolumeListener != null)
							{
								// This is the natural log of the summed squares, so a silent
								// window, where sum is 0, reports negative infinity.
								final double val = 10*Math.log(sum);
								mRecordVolumeListener.onRecordVolume(val);
							}
							sum = 0;
						}
						else
						{
							call++;
						}
					}
				}
			}
			record.stop();
		}
		catch (final IOException e)
		{
			Log.e(TAG, e);
			// A null stream tells the listener that recording failed, and the file recorder then
			// saves nothing.
			os = null;
		}
		catch (final IllegalStateException t)
		{
			os = null;
			Log.e(TAG, t);
		}
		finally
		{
			// Frees the native recorder and the microphone, whether the recording ended or failed.
			record.release();
		}

		// The callback runs on the recording thread, not on the caller of stop().
		if (mOnRecordFinishListener != null && !isCanceled)
		{
			mOnRecordFinishListener.OnRecordFinish(os, mRecordFrequency);
		}
		IOUtil.close(os);
	}

	/**
	 * Starts audio capturing.
	 */
	public void start()
	{
		setRecording(true);
	}

	/**
	 * Stops audio recording.
	 */
	public void stop()
	{
		setRecording(false);
	}

	/**
	 * Stops audio capturing and cancel resuls posting to listener.
	 */
	public void cancel()
	{
		// Set before stop() so the flag is already true when the read loop exits and the cancel
		// check runs.
		isCanceled = true;
		stop();
	}

	private void setRecording(boolean isRecording)
	{
		synchronized (mutex)
		{
			this.isRecording = isRecording;
			if (this.isRecording)
			{
				// Only the start transition wakes the waiting thread; a stop is seen by the read
				// loop polling the volatile flag.
				mutex.notify();
			}
		}
	}

	public boolean isRecording()
	{
		synchronized (mutex)
		{
			return isRecording;
		}
	}

	/**
	 * Read by the recording thread once its loop ends.
	 */
	public void setOnRecordFinishListener(OnRecordFinishListener listener)
	{
		mOnRecordFinishListener = listener;
	}
	
	public void setOnRecordVolumeListener(RecordVolumeListener listener)
	{
		mRecordVolumeListener = listener;
	}
}
