/*
 * Records a short audio clip on tap and sends it off for song recognition. In IDLE state, a tap
 * pauses the player, starts an AudioCapture, and starts a SecondCountDownRunner thread that posts
 * UPDATE_PROGRESS about every 10 ms. abstractHandleMessage counts those ticks and, after
 * TOTAL_REC_TIME of them, stops the recorder, resumes the player and moves to ANALYZING.
 * OnRecordFinish wraps the audio in a RecognizeSongTask tagged with mRequestId. The task's
 * callbacks post SONG_RECOGNIZED or NO_CONNECTION, and UNABLE_RECORDING is posted when nothing was
 * recorded. mState, mCanceled and mRequestId together decide which responses still count.
 */
package com.yahoo.player.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.yahoo.handler.StatusHandler;
import com.yahoo.media.AudioCapture;
import com.yahoo.player.R;
import com.yahoo.player.view.CaptureRecordingView;

import cytevel.javacore.media.SongPlayer;
import cytevel.javacore.models.RecognizedSong;
import cytevel.javacore.tasks.RecognizeSongTask;

import java.io.ByteArrayOutputStream;

public class IdentifyMusicActivity extends AbstractCytevelActivity implements View.OnClickListener,
	AudioCapture.OnRecordFinishListener, RecognizeSongTask.RecognizeSongListener, AudioCapture.RecordVolumeListener {
	
	private static final String TAG = "IdentifyMusicActivity";
	/**
	 * Counted in UPDATE_PROGRESS ticks, not milliseconds. With a 10 ms sleep per tick, 1500 ticks
	 * come to roughly 15 s of recording, plus message-handling time.
	 */
	private static final int TOTAL_REC_TIME = 1500;
	/**
	 * Raw volume readings from MIN_VALUE up to MAX_VALUE are mapped linearly onto the 0 to 100
	 * indicator in onRecordVolume.
	 */
	private static final int MAX_VALUE = 250;
	private static final int MIN_VALUE = 130;

	private static final int IDLE = 0;
	private static final int RECORDING = 1;
	private static final int ANALYZING = 2;
	private static final int ERROR = 3;
	
	/**
	 * Values for Message.what, sent through abstractSendMessage and dispatched in
	 * abstractHandleMessage.
	 */
	public static final int UPDATE_PROGRESS = 1;
	public static final int SONG_RECOGNIZED = 2;
	public static final int UNABLE_RECORDING = 3;
	public static final int NO_CONNECTION = 4;
	
	/**
	 * Static, and incremented once per finished recording. Callbacks whose reqId differs belong to
	 * an earlier recording and are ignored.
	 */
	private static int mRequestId = 0;
	
	/**
	 * Set once a result has been handled, so a later response for the same request is dropped.
	 */
	private boolean mCanceled;
	private int mState;
	private View mNote;
	private CaptureRecordingView mCaptureRecordingView;
	private TextView mCaptureText;
	private ProgressBar mCaptureVolumeIndicator;
	private AudioCapture mRecorder;
	private int mPassedTime;
	private boolean isPlayerPaused = false;
	
	/**
	 * The runner is created anew for each recording and cancelled when a result, a recording
	 * failure or a connection failure is handled.
	 */
	private static SecondCountDownRunner mRunner; 
		

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setContentView(R.layout.identifymusic);
		super.onCreate(savedInstanceState);

		mNote = findViewById(R.id.capture_note);
		mCaptureRecordingView = (CaptureRecordingView) findViewById(R.id.capture_recording);
		BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.identify_button_gradient);
		mCaptureRecordingView.setGradientDrawable(bd);
		mPassedTime = 0;
		mCaptureText = (TextView) findViewById(R.id.capture_not_recognized);
		mCaptureRecordingView.setOnClickListener(this);
		mState = IDLE;
		mCanceled = false;
		mCaptureVolumeIndicator = (ProgressBar) findViewById(R.id.capture_indicator);
		// A max of 100 matches the scale used by the volume formula in onRecordVolume.
		mCaptureVolumeIndicator.setMax(100);
	}
	
	@Override
	protected int getTitleIconId() {
		return R.drawable.breadcrumb_capture_single_icon_selector;
	}

	@Override
	public void OnRecordFinish(final ByteArrayOutputStream baos, int sampleRate) 
	{
		if (baos != null) {
			// The id is incremented before the task is built, so the new task carries the current
			// id and responses from older tasks no longer match it.
			++mRequestId;
			RecognizeSongTask recognizeTask = new RecognizeSongTask(getService().getJavaCore(), mRequestId, baos.toByteArray(), sampleRate,
					"B", this) {
				
				@Override
				public void onNoConnection() {
					Message message = obtainMessage();
					message.what = NO_CONNECTION;
					abstractSendMessage(message);	
				}
			};
			recognizeTask.recognize();
		}
		else {
			// A null stream means the recorder produced nothing, which becomes UNABLE_RECORDING.
			Message message = obtainMessage();
			message.what = UNABLE_RECORDING;
			abstractSendMessage(message);
		}	
	}

	@Override
	public void onUploadComplete(int reqId) {
	}
	
	@Override
	public void onResponseRecieved(RecognizedSong song, int reqId) {
		// A response is forwarded only when all three hold: it belongs to the latest request, no
		// result has been handled yet, and recording has ended.
		if (mRequestId == reqId && !mCanceled && mState == ANALYZING) {
			Message message = obtainMessage();
			message.what = SONG_RECOGNIZED;
			Bundle b = new Bundle();
			b.putSerializable("song", song);
			message.setData(b);
			abstractSendMessage(message);
		}
	}

	@Override
	public void abstractHandleMessage(Message message) 
	{
		Intent intent;
		Bundle b;
		switch(message.what) {
		case UPDATE_PROGRESS:
			// Ticks are counted only while recording, but every tick still redraws the capture
			// view.
			if (mState == RECORDING) {
				++mPassedTime;
				// The limit is passed on the 1501st tick. Recording then ends, the player resumes,
				// and responses can pass the ANALYZING check.
				if (mPassedTime > TOTAL_REC_TIME) {
					mCaptureVolumeIndicator.setProgress(0);
					mRecorder.stop();
					resume();
					mState = ANALYZING;
					mCaptureText.setText("Identifying...");
				}
			}
			mCaptureRecordingView.invalidate();
			break;
			
		case SONG_RECOGNIZED:
			intent = new Intent(this, RecognoziedSongDetailsActivity.class);
			b = message.getData();
			RecognizedSong song = (RecognizedSong) b.getSerializable("song");
			// Marking the request handled and cancelling the runner stops further ticks and drops
			// any duplicate response.
			mCanceled = true;
			mState = IDLE;
			mRunner.cancel();
			mCaptureRecordingView.restart();
			mCaptureRecordingView.showCircle(false);
			mCaptureVolumeIndicator.setProgress(0);
			// A null song comes from onError and is shown as "Song not recognized" instead of
			// opening the details screen.
			if (song != null) {
				b = new Bundle();
				b.putSerializable("song", song);
				intent.putExtras(b);
				startActivityWithBreadCrum(intent);
		   	}
			else {
				mCaptureText.setText("Song not recognized");
			}
			break;
		
		case UNABLE_RECORDING:
			// Back to idle, so the next tap records again.
			mState = IDLE;
			mRunner.cancel();
			mCaptureRecordingView.restart();
			mCaptureRecordingView.showCircle(false);
			mCaptureVolumeIndicator.setProgress(0);
			mCaptureText.setText(null);
			StatusHandler.showToast(StatusHandler.DIALOG_UNABLE_RECORDING, this);
			break;
			
		case NO_CONNECTION:
			intent = new Intent(this, RecognoziedSongDetailsActivity.class);
			// Like SONG_RECOGNIZED, this cancels the request and resets the view, but it shows a
			// connection toast instead of a result.
			mCanceled = true;
			mState = IDLE;
			mRunner.cancel();
			mCaptureRecordingView.restart();
			mCaptureRecordingView.showCircle(false);
			mCaptureVolumeIndicator.setProgress(0);
			StatusHandler.showToast(StatusHandler.DIALOG_CONNECTION_PROBLEM, this);
			mCaptureText.setText("Song not recognized");
		}
	}

	class SecondCountDownRunner implements Runnable 
	{
		private boolean isRunning;
		
		public void run() 
		{
			isRunning = true;
			// The loop keeps posting ticks until cancel() clears the flag. An interrupt during the
			// sleep is swallowed, so the loop carries on.
			while(isRunning){
				Message m = obtainMessage();
				m.what = UPDATE_PROGRESS;
				abstractSendMessage(m);
				try { Thread.sleep(10);	} catch (InterruptedException ignored) { }
			}
		}
		
		public void cancel() {
			isRunning = false;
		}
	}

	@Override
	public void onClick(View v) 
	{
		// Taps are ignored outside IDLE, so a second tap cannot start another recording while one
		// is recording or being analysed.
		if (v.equals(mCaptureRecordingView) && mState == IDLE) {
			// The player is paused before the recorder starts, and isPlayerPaused remembers this
			// so that resume() restarts only playback it stopped itself.
			pause();
			mRecorder = new AudioCapture();
			mRecorder.setOnRecordFinishListener(this);
			mRecorder.setOnRecordVolumeListener(this);
			mRecorder.start();
			// Clearing mCanceled lets responses for the coming request through the check in
			// onResponseRecieved.
			mCanceled = false;
			mState = RECORDING;
			
			mPassedTime = 0;
			mRunner = new SecondCountDownRunner();
			new Thread(mRunner).start();
			mCaptureRecordingView.showCircle(true);
			mCaptureText.setText("Recording...");
		}
	}

	@Override
	public void onRecordVolume(double volume) {
		if (mState == RECORDING) {
			// For example, a volume of 190 gives (60 / 120) × 100 = 50. Anything at or below 130
			// gives 0, and anything above 250 exceeds 100, which ProgressBar caps at its max.
			int newProgress = (int) ((Math.max(0.0, volume - MIN_VALUE) / (MAX_VALUE - MIN_VALUE)) * mCaptureVolumeIndicator.getMax());
			mCaptureVolumeIndicator.setProgress(newProgress);
		}
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Stops recording and ticking, returns to IDLE and resumes the player only if this screen
		// paused it.
		if (mRecorder != null)
			mRecorder.cancel();
		if (mRunner != null)
			mRunner.cancel();
		mRecorder = null;
		mRunner = null;	
		mState = IDLE;
		resume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		// Drawables are reloaded from resources so they match the new configuration.
		mCaptureRecordingView.setBackgroundDrawable(getResources().getDrawable(R.drawable.identify_button_background));
		BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.identify_button_gradient);
		mCaptureRecordingView.setGradientDrawable(bd);
		mNote.setBackgroundDrawable(getResources().getDrawable(R.drawable.identify_button_note));
	}

	@Override
	public void onArtworkReceived(String path, int reqId) {
		// Artwork is broadcast only for the current request, under the "artwork" extra.
		if (mRequestId == reqId) {
			Intent intent = new Intent("com.yahoo.player.activity.Recognize.ARTWORK_DOWNLOADED");
			Bundle b = new Bundle();
			b.putString("artwork", path);
			intent.putExtras(b);
			sendBroadcast(intent);
		}		
	}

	@Override
	public void onError(int error, int reqId) {
		// An error for the current request takes the same path as a response with no song, so it
		// ends up as "Song not recognized" when the state checks pass.
		if (mRequestId == reqId)
			onResponseRecieved(null, reqId);
	}
	
	// Pauses the song player while recording and remembers that it did so
	private void pause(){
            if(getService() != null){
                if(getSongPlayer().getState() == SongPlayer.STATE_PLAY){
                    getSongPlayer().pause();
                    isPlayerPaused = true;
                }
            }
        }
        
        // Resumes the song player only if pause() paused it
        private void resume(){
            if(getService() != null){
                if(isPlayerPaused && getSongPlayer().getState() == SongPlayer.STATE_PAUSE){
                    isPlayerPaused = false;
                    getSongPlayer().resume();
                }
            }
        }
}
