/*
 * Runs a continuous song-identification loop. Tapping the songs area toggles a background
 * ContinuesRecorder, which records for 15 seconds, hands the audio to RecognizeSongTask, then
 * counts down 30 seconds before recording again. Recognition and volume callbacks reach the views
 * through UpdateGuihandler messages: 1 reloads the list, 2 sets the level meter, 3 hides the meter
 * and 4 shows it. New songs are inserted into the recognized-song table and the list is rebuilt
 * from it, with a short list of recent server ids suppressing repeats. A full wake lock is held
 * between onResume and onPause.
 */
package com.yahoo.player.listactivity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.yahoo.guiutil.SectionedIndexedArrayAdapter;
import com.yahoo.media.AudioCapture;
import com.yahoo.model.ListviewItem;
import com.yahoo.model.sources.RecognizedSource;
import com.yahoo.player.R;
import com.yahoo.player.activity.AbstractCytevelActivity;
import com.yahoo.player.service.CytevelService;
import com.yahoo.player.view.IdentifyProgress;

import cytevel.javacore.logger.Log;
import cytevel.javacore.models.RecognizedSong;
import cytevel.javacore.tasks.RecognizeSongTask;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class IdentifyContinuesActivity extends AbstractCytevelActivity
                                    implements AdapterView.OnItemClickListener,View.OnClickListener {
    /**
     * Raw volume range mapped onto the meter in onRecordVolume: readings at or below MIN_VALUE
     * show 0 and MAX_VALUE shows 1.
     */
    private static final int    MAX_VALUE   = 250;
    private static final int    MIN_VALUE   = 140;
    public static final String BUNDLE_FILTER = "filter";
    private RecognizedSource                mListSource;
    private static final String             TAG="SongContainerActivity";
    static final int CAPACITY               = 3;
    private UpdateGuihandler                mHandler;
    private IdentifyProgress                mProgress;
    private View                            mIdentifyProgressLayout;
    private ContinuesRecorder               mContinuesTask;
    private ImageView                       mBackgroundView;
    /**
     * Incremented before each recognition request so every request carries its own id.
     */
    private int                             mRequestId              = 0;
    /**
     * Server ids of the latest recognized songs, used to drop repeat matches; holds at most
     * CAPACITY + 1 entries (see onResponseRecieved).
     */
    private final ArrayList<String>         mLastRecognizedSongs    = new ArrayList<String>();
    private PowerManager.WakeLock           mFullLock;
    /**
     * Flipped by onClick to choose between start() and stop() on the next tap.
     */
    private boolean                         isStarted               = false;
    private TextView                        mIdentifyStartStop;




    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        setContentView(R.layout.identify_continues);
        mHandler = new UpdateGuihandler();
        super.onCreate(icicle);
        setOnItemClickListener(this);

        mProgress = (IdentifyProgress) findViewById(R.id.identify_progress);
        mIdentifyProgressLayout = findViewById(R.id.identify_progress_layout);
        mIdentifyStartStop = (TextView) findViewById(R.id.Identify_start_stop);

        findViewById(R.id.songs_data_layout).setOnClickListener(this);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is optional; onPause and onResume skip it when it could not be created.
        if (pm != null) {
            mFullLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getName());
            // With reference counting off, the single release in onPause frees the lock however
            // many times onResume acquired it.
            mFullLock.setReferenceCounted(false);
        }

        mBackgroundView = (ImageView) findViewById(R.id.Identify_no_songs);
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        // Reloads the empty-list image so its drawable is resolved for the new configuration.
        mBackgroundView.setImageDrawable(getResources().getDrawable(R.drawable.identify_no_songs));
    }

    @Override
    public void onServiceConnect(CytevelService service) {
        super.onServiceConnect(service);
        // The adapter reads the database through the service, so the list is built only once it is
        // connected; stop() puts the controls into the idle prompt state.
        setListAdapter(initializeAdapter());
        stop();
    }

    public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
        ListviewItem item = (ListviewItem) getListAdapter().getItem(position);
        item.onItemClick(this, parent, v, position, id);
    }

    @Override
    protected int getTitleIconId() {
        return R.drawable.breadcrumb_capture_continuous_icon_selector;
    }

    @Override
    public AsyncTask<Object, Object, Object> getInitAsyncTask() {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop() cancels any running recorder, which stops its capture and ends its loop.
        stop();
    }
    
    
    private SectionedIndexedArrayAdapter initializeAdapter() {
        boolean isEmpty = true;
        try {
            // If the count query throws, isEmpty stays true and the empty image is shown instead
            // of the list.
            isEmpty = (getDataBaseAdapter().getRecognizedSongAdapter().getCount(null) > 0) ? false : true;
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }

        final View songsList = findViewById(android.R.id.list);
        View empty = findViewById(R.id.Identify_no_songs);
        songsList.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        empty.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);

        return new SectionedIndexedArrayAdapter(this, R.layout.song_item, R.id.song_item, (mListSource = new RecognizedSource()));
    }


    private void start() {
        // A new task is created on each start because an AsyncTask instance can execute only once.
        mContinuesTask = new ContinuesRecorder();
        mContinuesTask.execute((Void[])null);
        mIdentifyProgressLayout.setVisibility(View.VISIBLE);
        mIdentifyStartStop.setVisibility(View.INVISIBLE);
    }
    private void stop() {
        mProgress.setProgress(0);
        mIdentifyProgressLayout.setVisibility(View.INVISIBLE);
        mIdentifyStartStop.setText("Tap here to start or stop recording.");
        mIdentifyStartStop.setVisibility(View.VISIBLE);
        if (mContinuesTask != null) {
            // This is ContinuesRecorder.cancel: it clears isRunning and wakes the loop, which then
            // skips its remaining waits and exits.
            mContinuesTask.cancel();
            mContinuesTask = null;
        }
    }
    private void pause() {
        mIdentifyProgressLayout.setVisibility(View.INVISIBLE);
        mIdentifyStartStop.setVisibility(View.VISIBLE);
    }
    private void resume() {
        mIdentifyStartStop.setVisibility(View.INVISIBLE);
        mIdentifyProgressLayout.setVisibility(View.VISIBLE);
    }

    @Override
     public void onPause() {
     super.onPause();

     // Releasing only when held avoids releasing a lock that onResume never acquired.
     if (mFullLock != null && mFullLock.isHeld()) {
        mFullLock.release();
        Log.e(TAG, " lock released ");
     }
  }

     @Override
     public void onResume() {
     super.onResume();

     if (mFullLock != null) {
        mFullLock.acquire();
        Log.e(TAG, " get wifi lock ");
     }
  }

    private class UpdateGuihandler extends Handler {
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    setListAdapter(initializeAdapter());
                    break;
                case 2:
                    // The level arrives as the "progress" double packed by onRecordVolume.
                    double progress = message.getData().getDouble("progress");
                    mProgress.setProgress(progress);
                    break;
                case 3:
                    pause();
                    break;
                case 4:
                    resume();
                    break;
            }
        }
    }
    
    /**
     * Background loop plus the listeners for capture end, recognition results and volume; all
     * state changes between the loop and cancel go through lock.
     */
    private class ContinuesRecorder extends AsyncTask<Void, Integer, Void> implements AudioCapture.OnRecordFinishListener, RecognizeSongTask.RecognizeSongListener, AudioCapture.RecordVolumeListener {

        private AudioCapture    mAudioCapture;
        /**
         * Cleared by cancel under lock; the loop, the countdown and OnRecordFinish all check it.
         */
        boolean                 isRunning = true;

        /**
         * Monitor woken both by the 15-second timer and by cancel.
         */
        private final Object    lock      = new Object();

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread and shows the countdown between recordings, but only while not
            // cancelled.
            if (isRunning) {
                mIdentifyStartStop.setVisibility(View.VISIBLE);
                mIdentifyStartStop.setText(String.format("Recording again in %d", values[0]));
                mIdentifyProgressLayout.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            while (isRunning) {
                // A fresh AudioCapture for each cycle; message 4 then shows the level meter.
                mAudioCapture = new AudioCapture();
                mAudioCapture.setOnRecordFinishListener(this);
                mAudioCapture.setOnRecordVolumeListener(this);
                mAudioCapture.start();
                mHandler.sendEmptyMessage(4);

                // Fires once after 15000 ms and notifies lock, ending this cycle's recording wait.
                final TimerTask task = new TimerTask() {

                    @Override
                    public void run() {
                        synchronized (lock) {
                            lock.notify();
                        }

                    }
                };
                final Timer timer = new Timer();
                timer.schedule(task, 1000 * 15);

                synchronized (lock) {
                    try {
                        // isRunning is checked while holding lock, and cancel sets it under the
                        // same lock, so a cancel that already happened is not followed by a wait
                        // with nobody left to notify.
                        if (isRunning) {
                            lock.wait();
                        }
                    }
                    catch (final InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                // Ends this cycle's recording once the timer or cancel has woken the wait.
                mAudioCapture.stop();

                // Countdown of 30 one-second waits, publishing 30 down to 1; a cancel's notify
                // cuts the current wait short, and later waits are skipped because isRunning is
                // false.
                for (int i = 0; i < 30; ++i) {
                    synchronized (lock) {
                        try {
                            publishProgress(30 - i);
                            if (isRunning) {
                                lock.wait(1000);
                            }
                        }
                        catch (final InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
            return null;
        }

        public void cancel() {
            synchronized (lock) {
                isRunning = false;
                if (mAudioCapture != null) {
                    mAudioCapture.stop();
                }
                // Wakes whichever wait the loop is blocked in, recording or countdown.
                lock.notify();
            }
        }

        public void OnRecordFinish(ByteArrayOutputStream streamForBytes, int sampleRate) {
            // Ignores a null stream and any recording that finishes after cancel.
            if (streamForBytes != null && isRunning) {
                ++mRequestId;
                RecognizeSongTask task = new RecognizeSongTask(getService().getJavaCore(), mRequestId, streamForBytes.toByteArray(),
                                sampleRate, "B", this);
                // onResponseRecieved performs the database insert itself, after its duplicate
                // check.
                task.saveInDb(false);
                task.notifyAfterArtwork(true);
                task.recognize();
            }
        }

        @Override
        public void onUploadComplete(int id) {

        }

        @Override
        public void onResponseRecieved(RecognizedSong song, int id) {
            // A song whose server id was among the recent matches is dropped, so the same track
            // heard on consecutive cycles is stored once.
            if (song != null && !mLastRecognizedSongs.contains(song.getServerId())) {
                try {
                    song.setId(getDataBaseAdapter().getRecognizedSongAdapter().insert(song));

                    // Example with CAPACITY 3: the list [a,b,c,d] has size 4 > 3, so a is removed
                    // and e appended, giving [b,c,d,e]; four ids are kept.
                    if (mLastRecognizedSongs.size() > CAPACITY) {
                        mLastRecognizedSongs.remove(0);
                    }
                    mLastRecognizedSongs.add(song.getServerId());

                    // Message 1 rebuilds the list from the database on the handler's thread.
                    mHandler.sendEmptyMessage(1);
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onArtworkReceived(String idImage, int id) {

        }

        @Override
        public void onError(int errorID, int id) {

        }

        @Override
        public void onRecordVolume(double value) {
            // Example: a value of 195 gives (195 − 140) / 110 = 0.5; 100 gives 0; the result is
            // not capped above, so 300 gives about 1.45.
            double progress = Math.max(0, value - MIN_VALUE) / (MAX_VALUE - MIN_VALUE);
            // Sent through mHandler, created in onCreate on the main thread, so the meter is
            // updated there.
            Message m = mHandler.obtainMessage(2);
            Bundle data = new Bundle();
            data.putDouble("progress", progress);
            m.setData(data);
            mHandler.sendMessage(m);

        }
    }

    @Override
    public void onClick(View arg0) {
        // Each tap alternates between starting a new recorder and stopping the current one.
        if(isStarted){
            stop();
        }else{
            start();
        }
       isStarted = !isStarted;
       
        
    }

}
