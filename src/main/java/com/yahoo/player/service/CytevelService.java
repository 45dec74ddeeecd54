package com.yahoo.player.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.yahoo.guiutil.SecondCountTimer;
import com.yahoo.guiutil.TimerListener;
import com.yahoo.handler.StatusHandler;
import com.yahoo.importer.SongImporter;
import com.yahoo.media.MediaObserver;
import com.yahoo.media.PhoneCallListener;
import com.yahoo.model.generators.ListSourceGenerator;
import com.yahoo.model.sources.MusicPlayerSource;
import com.yahoo.player.R;
import com.yahoo.player.activity.BreadCrumbTrail;
import com.yahoo.player.app.ApplicationInfo;
import com.yahoo.player.app.CytevelApplication;
import com.yahoo.player.receiver.HeadsetReceier;
import com.yahoo.player.receiver.ScannerReceiver;
import com.yahoo.player.receiver.WidgetLargeReceiver;
import com.yahoo.player.receiver.WidgetReceiver;
import com.yahoo.util.ArtworkManager;
import com.yahoo.util.CrashReporter;
import com.yahoo.util.Formater;
import com.yahoo.util.MusicUtils;
import com.yahoo.util.TrackerBeacon;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.logger.Log;
import cytevel.javacore.media.SongActionListener;
import cytevel.javacore.media.SongPlayer;
import cytevel.javacore.models.Event;
import cytevel.javacore.models.Song;
import cytevel.javacore.search.SearchManager;
import cytevel.javacore.shuffle.NextSongGenerator;
import cytevel.javacore.tasks.GetPreferredArtworksTask;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * 
 * The Yahoo service plays and manips with the songs. 
 *
 */
public class CytevelService extends Service implements SongActionListener, LocationListener, JavaCore.SynchronizedListener, JavaCore.SongDownloadListener
{
	/** Previous song action **/
	public static final String ACTION_PLAYER_PREVIOUS = "com.yahoo.player.service.previous";	
	/** Next song action **/
	public static final String ACTION_PLAYER_NEXT = "com.yahoo.player.service.next";	
	/**
	 * Play/pause action 
	 */
	public static final String ACTION_PLAYER_PLAY_PAUSE = "com.yahoo.player.service.play";	
	
	/**
	 * Action telling the service that the database synchronization has finished.
	 */
	public static final String ACTION_DATABASE_SYNCH_FINISHED = "com.yahoo.player.service.database_synched";
	
	/** The handler wake lock release message id **/
	private static final int RELEASE_WAKELOCK = 4;
	/** The handler wake lock obtain message id **/
	private static final int OBTAIN_WAKELOCK = 5;
	/** The handler widget update message id **/
	public static final int UPDATE_WIDGET = 2;	
	/**
	 * Message identifier which is used to show messages in the GUI 
	 */
	public static final int SHOW_TOAST = 3;	
	/** The song notification id **/
	private static final int SONG_NOTIFICATION_ID = 191;

	/** The synch notification id **/
	private static final int SYNC_NOTIFICATION_ID = 292;

	/**
	 * the name of the current class
	 */
	private static final String TAG = "CytevelService";	
	
    // Signatures of the foreground Notification APIs, looked up through
    // reflection so that platforms without them fall back on the older API.

    @SuppressWarnings("unchecked")
    private static final Class[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    @SuppressWarnings("unchecked")
    private static final Class[] mStopForegroundSignature = new Class[] {
        boolean.class};

    private NotificationManager mNM;
    private Method mStartForeground;
    private Method mStopForeground;
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            // The argument array is reused between calls rather than reallocated.
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
            	Log.e(TAG, e);
            } catch (IllegalAccessException e) {
                // Should not happen.
            	Log.e(TAG, e);
            }
            return;
        }

        // Fall back on the old API.
        setForeground(true);
    	// On the fallback path a null notification just marks the service as foreground without
    	// posting anything.
    	if(notification != null) {
            mNM.notify(id, notification);
    	}
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // TRUE asks stopForeground to also remove the notification, matching the cancel on the
            // fallback path.
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
            	Log.e(TAG, e);
            } catch (IllegalAccessException e) {
                // Should not happen.
            	Log.e(TAG, e);
            }
            return;
        }

        // Fall back on the old API.
        mNM.cancel(id);
        setForeground(false);
    }
    
	
	
    private void updateWidget() {
    	updateSmallWidget();
    	updateLargeWidget();
    }
    
    private void updateLargeWidget() {
	    RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_layout_large);
	    
	    boolean isplaying = false;
	    if (getSongPlayer() != null)
		{
	    	isplaying = getSongPlayer().getState() == SongPlayer.STATE_PLAY;
		}
	    
	    ComponentName serviceName = new ComponentName(this,
	    		 CytevelService.class);

		Intent intent = new Intent(CytevelService.ACTION_PLAYER_PLAY_PAUSE);
		intent.setComponent(serviceName);
		// All buttons use request code 0. The distinct actions keep the system from treating these
		// PendingIntents as the same one.
		PendingIntent  button = PendingIntent.getService(this, 0, intent,(0));
		
		if (isplaying) {
			views.setImageViewResource(R.id.widget_togle_play,
					R.drawable.controls_pause_button_selector);
			
		} else {
			views.setImageViewResource(R.id.widget_togle_play,
					R.drawable.controls_play_button_selector);
		}
		
		views.setOnClickPendingIntent(R.id.widget_togle_play, button);
		

		Intent next = new Intent(
				CytevelService.ACTION_PLAYER_NEXT);

		next.setComponent(serviceName);
		button = PendingIntent.getService(this, 0,next, 0);
		
		 views.setOnClickPendingIntent(R.id.widget_skipf, button);
		 
			Intent prev = new Intent(
					CytevelService.ACTION_PLAYER_PREVIOUS);
			prev.setComponent(serviceName);
			button = PendingIntent.getService(this, 0, prev,

			(0));
			
			views.setOnClickPendingIntent(R.id.widget_skipb,  button);
    	
			
			Intent backIntent = new Intent("com.yahoo.player.HOME_VIEW");
			button = PendingIntent.getActivity(this,0,backIntent, 0);
			views.setOnClickPendingIntent(R.id.widget_logo, button);
	    	
	    	
	    	String artworkName = null;
		    Song currentSong = getSongPlayer().getCurrentSong();
		    
		    boolean isArtworkSet = false;
		    if (currentSong != null && currentSong.getArtwork() != null){
				ArtworkManager artManager = ArtworkManager.getInstance();
				Bitmap artwork = null;
	  
				double density = getResources().getDisplayMetrics().density;
				if (currentSong.getArtwork() != null)
					artworkName = currentSong.getArtwork().getName();
				
				if (artworkName != null) {
					// The thumbnail is 44 dp converted to pixels. At density 1.5 that is 66 × 66.
					artwork = artManager.getCachedBitmap(artworkName, (int)(44.0 * density), (int)(44.0 * density));
					if (artwork != null) {
						views.setImageViewBitmap(R.id.widget_artwork, artwork);
						isArtworkSet = true;
					}
				}
		    }
	   
    	if (!isArtworkSet) {
			views.setImageViewResource(R.id.widget_artwork,
					R.drawable.default_cover_thumb);
		}
    	
		// These placeholder texts are shown when no song is current.
		String name = "PLAY";
		String artistName = "by Yahoo MUSIC";
		String albumName = "";
		String duration = "0:00";
		
		if(currentSong != null)
		{
			//play song 
			artistName = currentSong.getArtist() != null ? currentSong.getArtist().getName() : "";
			albumName = currentSong.getAlbum() != null ? currentSong.getAlbum().getName() : "";
			name = currentSong.getName();
			// Duration is in ms, and the formatter receives whole seconds. For example, 215000
			// becomes 215.
			duration = Formater.formatSongDuration((int)(currentSong.getDuration() / 1000));
		}
		
		views.setTextViewText(R.id.widget_title, name);
		views.setTextViewText(R.id.widget_artist, artistName);
		views.setTextViewText(R.id.widget_album, albumName);
		views.setTextViewText(R.id.widget_duration, duration);
		
		
		
	 	ComponentName thisWidget = new ComponentName(this, WidgetLargeReceiver.class);
	    AppWidgetManager manager = AppWidgetManager.getInstance(this);
	    manager.updateAppWidget(thisWidget, views);
	    
    }
    
    private void updateSmallWidget() {
	    RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_layout);
	    
	    boolean isplaying = false;
	    if (getSongPlayer() != null)
		{
	    	isplaying = getSongPlayer().getState() == SongPlayer.STATE_PLAY;
		}
	    
	    ComponentName serviceName = new ComponentName(this,
	    		 CytevelService.class);

		Intent intent = new Intent(CytevelService.ACTION_PLAYER_PLAY_PAUSE);
		intent.setComponent(serviceName);
		PendingIntent  button = PendingIntent.getService(this, 0, intent,(0));
		
		if (isplaying) {
			views.setImageViewResource(R.id.widget_togle_play,
					R.drawable.controls_pause_button_selector);
			
		} else {
			views.setImageViewResource(R.id.widget_togle_play,
					R.drawable.controls_play_button_selector);
		}
		
		views.setOnClickPendingIntent(R.id.widget_togle_play, button);
		

		Intent next = new Intent(
				CytevelService.ACTION_PLAYER_NEXT);

		next.setComponent(serviceName);
		button = PendingIntent.getService(this, 0,next, 0);
		
		 views.setOnClickPendingIntent(R.id.widget_skipf, button);
		 
			Intent prev = new Intent(
					CytevelService.ACTION_PLAYER_PREVIOUS);
			prev.setComponent(serviceName);
			button = PendingIntent.getService(this, 0, prev,

			(0));
			
			views.setOnClickPendingIntent(R.id.widget_skipb,  button);
    	
			
			Intent backIntent = new Intent("com.yahoo.player.HOME_VIEW");
			button = PendingIntent.getActivity(this,0,backIntent, 0);
			views.setOnClickPendingIntent(R.id.widget_logo, button);
	    
	 	ComponentName thisWidget = new ComponentName(this, WidgetReceiver.class);
	    AppWidgetManager manager = AppWidgetManager.getInstance(this);
	    manager.updateAppWidget(thisWidget, views);
	    
}
    
    /** Stops the service once it stays unbound and idle **/
    private final StopServiceHandler mStopServiceHandler = new StopServiceHandler();
    
    /**
     * Once bound cancel stop the service 
     */
    @Override
    public IBinder onBind(Intent intent) 
    {
    	mStopServiceHandler.removeMessages(1);
    	
		return mBinder;
	}
    
    /**
     * Once bound again cancel stopping the service.
     */
	@Override
	public void onRebind(Intent intent) 
	{
		mStopServiceHandler.removeMessages(1);
	};
	
	/**
	 * Once unbound schedule stopping the service after {@link #IDLE_DELAY}.
	 */
	@Override
	public boolean onUnbind(Intent intent) 
	{
		mStopServiceHandler.removeMessages(1);
		
		final Message msg = mStopServiceHandler.obtainMessage(1);
        
		// The service exits after IDLE_DELAY (60 s) without a bind or start command, and only if
		// nothing is playing.
		mStopServiceHandler.sendMessageDelayed(msg, IDLE_DELAY);

		// Returning true makes the system call onRebind on a later bind, which cancels this
		// pending stop.
		return true;
	}
	
	/**
	 * Closes all activities and stops the service.
	 */
	public void exitApp()
	{
		// The removal flag is cleared before exiting, so it does not carry over.
		if(mCardRemoved)
			mCardRemoved = false;
			
        MusicUtils.destroyAllActivites();
        
        BreadCrumbTrail.clear();
        
        stopSelf();
	}
	
	// how long to idle without music playback before shutting down
    private static final int IDLE_DELAY = 60000;	
	
	private UpdateHandler mUpdateHandler;
	
    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
	@Override
	public void onCreate() 
	{
		// Order matters here. The JavaCore is needed by the player constructor, and the player is
		// needed by the phone listener.
		mJavaCore = ((CytevelApplication)getApplication()).getJavaCore();
		
		mDataBaseAdapter = mJavaCore.getDataBaseAdapter();
		mSongPlayer = new InstinctiveSongPlayer(this);	
		mSongPlayer.addOnSongChangedListener(this);
		
		//register phone state
		mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneCallListener(mSongPlayer);
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				
		//register receiver for the SD card
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		iFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// ACTION_MEDIA_EJECT and BAD_REMOVAL carry a file: URI. A filter without this scheme would
		// never match them.
		iFilter.addDataScheme("file");
		
		mDisconnectReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				 mCardRemoved = true;
				 exitApp();
			}
		};
		
		registerReceiver(mDisconnectReceiver, iFilter);
		
		//register an observer for any changes from the media store
		mObserver = new MediaObserver(this);
		ContentResolver contentResolver = getContentResolver();
		contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mObserver);
				
		
		mHeadSetReceiver = new HeadsetReceier();
		IntentFilter ifs = new IntentFilter(
				"android.intent.action.HEADSET_PLUG");
		registerReceiver(mHeadSetReceiver, ifs);
		
		LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		// Zero minimum time and distance take every update the network provider sends. _location
		// can stay null until the first fix when nothing is cached.
		locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, this);
		_location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		mJavaCore.start();
		mJavaCore.setSyncListener(this);
		
		mJavaCore.setSongDownloadListener(this);
		
		//initialization of the artwork cache
		ArtworkManager.initialize(this);
		
		//check if music should be imported
		SongImporter songImporter = new SongImporter((CytevelApplication)getApplication());
		
		// When the importer runs, the search engine is not loaded here and host communication is
		// not started from this path. Otherwise host communication begins only after the search
		// engine has loaded.
		if (songImporter.isImporterNeeded())
		{
			songImporter.start();
		}
		else
		{
			mJavaCore.loadSearchEngine(new SearchManager.LoadListener() 
			{
				@Override
				public void onLoad() 
				{
					getJavaCore().startHostCommunication();
				}
			});		
		}
	
		// The song callbacks below check this handler for null because it is created only at this
		// point of onCreate.
		mUpdateHandler = new UpdateHandler(this);

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (CrashReporter.isPendingReport())
		{
			// The pending crash report is sent on its own thread so onCreate is not blocked.
			CrashReporter crashReporter = new CrashReporter(null);
			Thread thread = new Thread(crashReporter);
	        thread.start();
		}
		
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        try {
            // Looked up by reflection. NoSuchMethodException means the platform lacks these
            // methods, and the compat wrappers then use setForeground and the NotificationManager.
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }
	    // Foreground notification id 1 is separate from the song (191) and sync (292) ids.
	    // stopForegroundCompat(1) in onDestroy must use the same id.
	    this.startForegroundCompat(1, new Notification());
	    //prevent going the phone in sleep mode
    	PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		// The lock is not reference counted, so repeated OBTAIN_WAKELOCK messages do not stack and
		// a single release always frees it.
		mWakeLock.setReferenceCounted(false);
		
		TrackerBeacon.trackPending(mJavaCore);
	}

	
	
	/**
	 * The on start method will handle any incoming requests or/and will start the song handling.
	 */
	@Override 
    public void onStart(Intent intent, int startId)
	{
		// Any start command cancels a pending idle stop.
		mStopServiceHandler.removeMessages(1);
		
		//show message for sd card if it is not mounted/present
		if (!CytevelApplication.isStorageMounted())
		{
			StatusHandler.showToast(StatusHandler.DIALOG_MEDIA_MOUNTED,CytevelService.this);
			exitApp();
		}
		
		// The system restarts this sticky service with a null intent, which carries no action.
		String action = intent != null ? intent.getAction() : null;
	
		if (ACTION_PLAYER_PLAY_PAUSE.equals(action)) 
		{
			if(mSongPlayer.getState() == SongPlayer.STATE_PLAY) {
				mSongPlayer.pause();
			}
			else 
				if(mSongPlayer.getState() == SongPlayer.STATE_PAUSE) {
					mSongPlayer.resume();
				}else{
					try {
						ArrayList<Integer> ids = getDataBaseAdapter()
								.getSongAdapter().fetchIds(null, "RANDOM()");
						if(ids.size() > 0){
							Song seed = getDataBaseAdapter().getSongAdapter()
									.selectSingleSong(String.format("%s = %d", "song_id", ids.get(0)));
							MusicPlayerSource source = new MusicPlayerSource(ids);
							source.fetchInitData(null);
							NextSongGenerator generator = new ListSourceGenerator(seed, "random shuffle", getDataBaseAdapter(), source, ids.size());
							mSongPlayer.setNextSongGenerator(generator);
							mSongPlayer.playCurrent();
						}
					}
					catch (SQLException e) {
						Log.e("CytevelService", e);
					}
				}
			
			Event event = new Event(System.currentTimeMillis(), 9, "play");
			TrackerBeacon.track(getJavaCore(), event);
		}
		else
			if (ACTION_PLAYER_NEXT.equals(action)) 
			{
				if(mSongPlayer != null &&  mSongPlayer.getCurrentSong() != null){
					mSongPlayer.playNextSong(true);
					Event event = new Event(System.currentTimeMillis(), 9, "next");
					TrackerBeacon.track(getJavaCore(), event);
				}
			}
			else
				if (ACTION_PLAYER_PREVIOUS.equals(action)) 
				{
					if(mSongPlayer != null &&  mSongPlayer.getCurrentSong() != null){
						mSongPlayer.playPrevSong();
						Event event = new Event(System.currentTimeMillis(), 9, "next");
						TrackerBeacon.track(getJavaCore(), event);
					}
				}
				else
					if(ACTION_DATABASE_SYNCH_FINISHED.equals(action))
					{
						onDatabaseSynchronizationFinished();
					}
		// The widgets are refreshed after every start command, whatever its action.
		updateWidget();
    	
		super.onStart(intent, startId);
	}
	
	
	/** The instance of the data base adapter **/
	private DataBaseAdapter mDataBaseAdapter;
	
	/** The instance of the core class **/
	private JavaCore mJavaCore;
	
	/** The instance of the song player **/
	private InstinctiveSongPlayer mSongPlayer;
	
	/** Internal usage instance of the phone states **/
	private TelephonyManager mTelephonyManager;
	
	/** Internal usage instance of the phone state listener **/
	private PhoneCallListener mPhoneStateListener;
	
	/** Internal usage instance of the receiver for catching sd card removal **/
	private BroadcastReceiver mDisconnectReceiver;
	
	/**
	 * Internal usage instance to indicate when the SD card was ejected or is removed.
	 * When it is removed the application exits. 
	 */
	private boolean mCardRemoved;

	/** Internal usage instance for headset received **/
	private HeadsetReceier mHeadSetReceiver;
	
	/**
	 * Internal usage instance of the location service.
	 * Information about the current latitude and longitude.
	 */
	private Location _location = null;	
	
	/**
	 * The media observer watches the external audio content of the media store. 
	 */
	private MediaObserver mObserver;

	private NotificationManager mNotificationManager;

	private final IBinder mBinder = new LocalBinder();
	
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * Once the service is destroyed save the tracking data and release all resources (threads)
	 */
	@Override
	public void onDestroy() 
	{
		// The phone state listener is detached first so call events no longer reach the player
		// while it is shut down.
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		//save the tracking data
		TrackerBeacon.save(mJavaCore);
		
		mJavaCore.stop();
		
		mSongPlayer.removeOnSongChangedListener(this);
		
		if (mSongPlayer != null)
		{
			mSongPlayer.finish();
		}
		
		//unregister observer for the media store
		ContentResolver contentResolver = getContentResolver();
		contentResolver.unregisterContentObserver(mObserver);
		
		unregisterReceiver(mDisconnectReceiver);
		

		unregisterReceiver(mHeadSetReceiver);
		
		((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		
		ArtworkManager.stopArtworkCache();
		
		removeNotificationForSong();
		removeSyncNotification();
		
		mWakeLock.release();
		// The same id 1 that onCreate used for startForegroundCompat.
		stopForegroundCompat(1);

		
		super.onDestroy();
	}
	
	public class LocalBinder extends Binder 
	{
		public CytevelService getService() 
		{
			return CytevelService.this;
		}
	}
	
    /**
     * Sets the notification when a song start playing
     * 
     * @param song
     */
	public void setNotification(Song song)
	{
		// No song notification is posted while the memory card is missing.
		if(ApplicationInfo.isMemoryCardPresent() == false){
			//do not not do anything if SD card is missing
			return;
		}
		
		String songName = "";
		
		if(song != null)
			songName = song.getName();
		
		Notification notif = new Notification();
		notif.icon = R.drawable.notification_icon;
		Intent notIntent = new Intent("com.yahoo.player.VIEW_CONTROLS_MENU");
		notIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();
		bundle.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", BreadCrumbTrail.Type.NOW_PLAYING.toString());
		bundle.putBoolean("com.yahoo.controlmenu.PLAY", true);
		notIntent.putExtras(bundle);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notIntent,(0));

		notif.setLatestEventInfo(this, "Now playing", songName, contentIntent);
		// An ongoing notification cannot be cleared by the user. It is removed only through
		// removeNotificationForSong.
		notif.flags = Notification.FLAG_ONGOING_EVENT;
		mNotificationManager.notify(SONG_NOTIFICATION_ID, notif);
	}
	
	/**
	 * Removes the notification of the playing song.
	 */
	public void removeNotificationForSong()
	{
		mNotificationManager.cancel(SONG_NOTIFICATION_ID);
	}
	
	/**
	 * Shows the notification while the music is syncing
	 */
	public void setNotificationForSync()
	{
		Notification notif = new Notification();
		notif.icon = R.drawable.status_icon;

		Intent notIntent = new Intent("com.yahoo.player.HOME_VIEW");
		notIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notIntent,(0));

		notif.setLatestEventInfo(this, "Cytevel Everyware", "Automatically syncing your music...", contentIntent);

		notif.flags = Notification.FLAG_ONGOING_EVENT;
		
		mNotificationManager.notify(SYNC_NOTIFICATION_ID, notif);
	}
	
	
	/**
	 * Stops the notifications when a sync is completed.
	 */
	public void removeSyncNotification()
	{
		mNotificationManager.cancel(SYNC_NOTIFICATION_ID);
	}
	
	/**
	 * The overridden song player {@link InstinctiveSongPlayer}
	 * @return the song player
	 */
	public InstinctiveSongPlayer getSongPlayer()
	{
		return mSongPlayer;
	}
	
	/**
	 * The core class of the application {@link JavaCore}
	 * @return the core class of the application 
	 */
	public JavaCore getJavaCore()
	{
		return mJavaCore;
	}
	
	/**
	 * The data base adapter of the application 
	 * @return {@link DataBaseAdapter} the DataBaseAdapter instance 
	 */
	public DataBaseAdapter getDataBaseAdapter()
	{
		return mDataBaseAdapter;
	}
	
	/**
	 *  Called once all songs in the device are updated in the database
	 */
	public void onDatabaseSynchronizationFinished()
	{
		ScannerReceiver.setMediaChanged(this, false);
		
		//rebuild the search 
		mJavaCore.rebuildSearch();
		
		mJavaCore.startHostCommunication();
	}
	
	
	/**
	 * 
	 * @return the search engine 
	 */
	public SearchManager getSearchEngine()
	{
		return mJavaCore.getSearchEngine();
	}
	
	/**
	 * The class responsible for extending the pre defined media player service and to handle any action 
	 * on the player it self
	 */
	public final class InstinctiveSongPlayer extends SongPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
	{
		/** the current class name (tag) **/
		private static final String TAG = "SongPlayer";
		
		/** Action used when the user skips to the next song */
		public static final int  ACTION_SKIP_NEXT = 1;
		/** Action used when the user skips to the previous song */
		public static final int  ACTION_SKIP_PREV = 2;
		/** Action used when the song finished */
		public static final int  ACTION_FINISHED = 3;
	
		/** The instance of the media player **/
		private final MediaPlayer m_player;
		/** the commands listener **/
		private CytevelService mService;
		
		private SecondCountTimer mTimer;		

		private boolean isBuffering = false;
		/** Last action, notifying if user changed the song or it was finished **/
		private int mLastAction;
		
		/**
		 * Create new instance of the media player only once per application.
		 */
		public InstinctiveSongPlayer(CytevelService service)
		{
			// The superclass needs the JavaCore, so onCreate must set mJavaCore before building
			// the player.
			super(service.getJavaCore());

			mService = service;
			
			m_player = new MediaPlayer();
			
			m_player.setOnCompletionListener(this);
			m_player.setOnErrorListener(this);
			m_player.setOnPreparedListener(this);
			
			TimerListener listener = new TimerListener()
			{
				@Override
				public void onTick(long secondsElapsed)
				{
					if(getCurrentSong() != null){
						// Playback progress as position over duration, both in ms. For example,
						// 90000 of 180000 gives 0.5.
						double progress = getPosition()/ (double)getCurrentSong().getDuration();
						mService.onPlayerBufferingUpdate(getCurrentSong(), progress);
					}
				}
	
				@Override
				public void onFinish()
				{
					mTimer = new SecondCountTimer(1000, this);
					mTimer.start();
				}
			};

			 // Ticks once per second to feed playback progress into the buffering decision.
			 mTimer = new SecondCountTimer(1000, listener);
			mTimer.start();
		}
		
		/**
		 * Sets the position of the song.
		 * @param pos in seconds 
		 */
		public synchronized void setPosition(int pos) 
		{
			// Seeking is applied only in states 2 and 4, which the play/pause action treats as
			// playing and paused.
			if(getState() == STATE_PAUSE ||  getState() == STATE_PLAY)
			{	
				int offset = 2000;
				// pos is in seconds and the seek is in milliseconds. A target within 2000 ms of
				// the end is pulled back 2000 ms. For example, with a duration of 180000 and pos
				// 179, the target is 179000, which is 1000 short of the end, so it seeks to
				// 177000.
				int position = pos * 1000;
				if (m_player.getDuration() - position < offset) 
				{
					position -= offset;
				}
				m_player.seekTo(position);
			}
		}
		
		/**
		 * Releases the timer and the media player
		 */
		public synchronized void finish()
		{
			//release timer
			mTimer.cancel();
			mService.removeNotificationForSong();

			if (m_player.isPlaying()) 
			{
				m_player.stop();
			}

			// The superclass is released before the MediaPlayer. Clearing mService afterwards
			// makes the native_* methods skip all MediaPlayer calls from then on.
			super.release();
			
			m_player.release();
			mService =null;	
		}		
		
		/**
		 * Returns the current position
		 * @return long the current position in milliseconds 
		 */
		@Override
		public synchronized long getPosition()
		{
			long ret = 0;
			
			// This reports 0 while idle, or when the MediaPlayer is in a state that throws
			// IllegalStateException.
			if (!isInIdle())
			{
				try 
				{
					ret = Math.round(m_player.getCurrentPosition());
				}
				catch (IllegalStateException ignored) 
				{
				}
			}			
			return ret;
		}
		
		/**
		 * Plays the current song in the queue.
		 */
		public void playCurrent()
		{
			Song currentSong = this.getCurrentSong();
			
			if(currentSong != null)
			{	
				play(getCurrentSong());
			}
		}
		
		/**
		 * Cycles through the three repeat modes.
		 */
		public synchronized void changeRepeatMode()
		{
			// Cycles 0, 1, 2, 0.
			setRepeatMode((getRepeatMode()+1)%3);
		}
		
		@Override
		public void onCompletion(MediaPlayer mp) 
		{
			// The release is delayed 10 seconds so a following native_play can cancel it before
			// the CPU is allowed to sleep.
			mUpdateHandler.sendEmptyMessageDelayed(RELEASE_WAKELOCK, 10000);
            mLastAction = ACTION_FINISHED;
			super.onComplete();
			if (isLastFmEnabled()){
				Intent intent = new Intent("fm.last.android.playbackcomplete");
				CytevelService.this.sendBroadcast(intent);
			}
		}
		
		@Override
		public boolean onError(MediaPlayer player, int what, int extra)
		{
			// Returning true marks the error as handled, so the MediaPlayer does not follow it
			// with onCompletion.
			return true;
		}
		
		/**
		 * Sends update to the UI if the current song is null
		 */
		public void notifyGui()
		{
			if (getCurrentSong() == null)
			{
				StatusHandler.showToast(StatusHandler.DIALOG_END_PLAYLIST, mService);
			}
		}
		
		
		@Override
		public synchronized void native_pause(Song song) 
		{
			// A pending acquire is cancelled and the release is delayed one minute (60000 ms), so
			// a quick resume keeps the lock.
			mUpdateHandler.removeMessages(OBTAIN_WAKELOCK);
			mUpdateHandler.sendMessageDelayed(mUpdateHandler.obtainMessage(RELEASE_WAKELOCK), 1 * 60 * 1000);
			
			if (mService != null) 
			{
				if (m_player.isPlaying()) 
				{
					m_player.pause();
				}
				
				mService.removeNotificationForSong();
			}
			
			if (isLastFmEnabled()){
				Intent intent = new Intent("fm.last.android.playbackpaused");
				CytevelService.this.sendBroadcast(intent);
			}
		}

		@Override
		public synchronized void native_play(Song song) throws IOException 
		{
			// Cancelling the pending release keeps the lock held across a track change. The
			// release scheduled by onCompletion or pause is dropped once a new song starts.
			mUpdateHandler.removeMessages(RELEASE_WAKELOCK);
			mUpdateHandler.sendEmptyMessage(OBTAIN_WAKELOCK);
			if (mService != null)  {
				// setDataSource requires the idle state, hence reset first. If it still throws
				// IllegalStateException, it resets and retries once. A second failure propagates.
				m_player.reset();
				
				try {
					m_player.setDataSource(song.getFileName());
				} catch (IllegalStateException e) {
					Log.e(TAG, e);
					m_player.reset();
					m_player.setDataSource(song.getFileName());
				}

				// Preparation is asynchronous, and playback actually begins in onPrepared.
				m_player.prepareAsync();
				mService.setNotification(song);
				isBuffering = false;
			}
			
			if (isLastFmEnabled()){
				Intent intent = new Intent("fm.last.android.metachanged");
				intent.putExtra("artist", song.getArtistName());
				intent.putExtra("album", song.getAlbumName());
				intent.putExtra("track", song.getName());
				intent.putExtra("duration", song.getDuration());
				CytevelService.this.sendBroadcast(intent);
			}
		}
		
		@Override
		public synchronized void native_resume(Song song) 
		{
			mUpdateHandler.removeMessages(RELEASE_WAKELOCK);
			mUpdateHandler.sendEmptyMessage(OBTAIN_WAKELOCK);
			if (mService != null) 
			{
				m_player.start();
				mService.setNotification(song);
				isBuffering=false;
			}
			if (isLastFmEnabled()){
				Intent intent = new Intent("fm.last.android.playbackpaused");
				CytevelService.this.sendBroadcast(intent);
			}
		}

		@Override
		public synchronized void native_stop(Song song) 
		{
			mUpdateHandler.removeMessages(OBTAIN_WAKELOCK);
			mUpdateHandler.sendMessageDelayed(mUpdateHandler.obtainMessage(RELEASE_WAKELOCK), 1 * 60 * 1000);
			if (mService != null)
			{
				mService.removeNotificationForSong();
				m_player.stop();
			}
		}
		
		/**
		 * Returns the current position of the media player.
		 * @return long the current position in milliseconds
		 */
		@Override
		public long native_get_duration() 
		{
			return m_player.getCurrentPosition();
		}

		/**
		 * Resets the media player
		 */
		@Override
		public void native_reset() throws IOException
		{
			m_player.reset();
		}
		
		/**
		 * If the player is playing - returns true.
		 */
		@Override
		public boolean isPlaying()
		{
			boolean res = false;
			try {
				res = m_player.isPlaying();
			}
			catch (IllegalStateException ignored) 
			{

			}
			
			return res;
		}
		
		/**
		 * Resume the current song
		 */
		@Override
		public synchronized void resume()
		{
			// While buffering or idle, this only records the intent to play (state 2) and notifies
			// listeners. The MediaPlayer is started later by resumeFromBuffer.
			if(!isBuffering && !isInIdle() && getState() == STATE_PAUSE)
			{
				if(!isInIdle())
				{
					super.resume();
				}
				else
				{
					super.play(getCurrentSong(),true);
				}
			}else{
				notifyForSongResumed(getCurrentSong());
				setState(STATE_PLAY);
			}
			
		}
		
		/**
		 * Pause the song
		 */
		@Override
		public synchronized void pause()
		{
			// While buffering or idle, this only records the pause (state 4). That state keeps
			// resumeFromBuffer from restarting playback.
			if(!isBuffering && !isInIdle() && getState() == STATE_PLAY)
			{
				super.pause();
			}else{
				notifyForSongPaused(getCurrentSong());
				setState(STATE_PAUSE);
			}
		}
		
		@Override
		public synchronized void playNextSong(boolean userChangedTrack)
		{
			// The last action is recorded before delegating, so getLastAction already reflects
			// this skip while the next song is being set up.
			mLastAction = userChangedTrack ? ACTION_SKIP_NEXT : ACTION_FINISHED;
            super.playNextSong(userChangedTrack);
		}
		
		@Override
		public synchronized void playPrevSong()
		{
			super.playPrevSong();
			mLastAction = ACTION_SKIP_PREV;
		}
		
		public int getLastAction(){
			return mLastAction;
		}

		@Override
		public void onPrepared(MediaPlayer mp) 
		{
			m_player.start();
		}
		
		@Override
		public void seekTo(long position) throws IOException
		{
			m_player.seekTo((int)position);
		}
		
		public synchronized void buffer()
		{
			// This calls native_pause directly rather than pause(), so the state stays 2. That
			// lets resumeFromBuffer tell a buffering stall from a user pause.
			if(!isBuffering && getState() == STATE_PLAY){
				native_pause(getCurrentSong());
			}
			isBuffering = true;
		}

		public synchronized void resumeFromBuffer()
		{
			// Resumes only if the user has not paused meanwhile, since pause() sets state 4 while
			// buffering. The flag is cleared either way.
			if(isBuffering && getState() != STATE_PAUSE)
			{
				if(!isInIdle())
				{
					// The state is set to 4 first, the same state from which resume() hands over
					// to super.resume().
					setState(STATE_PAUSE);
					super.resume();
				}
				else
				{
					super.play(getCurrentSong(),true);
				}
			}
			isBuffering = false;
		}
		
		public boolean isBuffering(){
			return isBuffering;
		}
	}
	
	/**
	 * The current location
	 */
	public Location getLocation()
	{
		return _location;
	}
	
	@Override
	public void onLocationChanged(Location location) 
	{
		_location = location;
	}


	@Override
	public void onProviderDisabled(String provider) 
	{
		//nothing to do 
		
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
		//nothing to do		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		//nothing to do		
	}


	/**
	 * This class is responsible to track the idle mode. If the application is in idle mode for 60 sec {@link CytevelService#IDLE_DELAY} then
	 * exit the application. 
	 *
	 */
	private class StopServiceHandler extends Handler 
	{  
        @Override  
        public void handleMessage(Message message) 
        {
        	// An idle timeout during playback is ignored. Nothing reschedules it, so the service
        	// keeps running.
        	if(!mSongPlayer.isPlaying())
        	{
            	exitApp();
        	}
        }  
    }
	
	private class UpdateHandler extends Handler
	{

		private final Context cntx;
		
		public UpdateHandler(Context c)
		{
			cntx = c;
		}
		
		/**
		 * Process messages send to the update handler {@link #mUpdateHandler} of the service {@link CytevelService}
		 */
		@Override
		public void handleMessage(Message message)
		{
			
			switch (message.what) 
			{
				
			case SHOW_TOAST:
				Bundle ex = message.getData();
				String msg = ex.getString("toast");
				StatusHandler.showToast(msg, cntx);
				break;
			
			case UPDATE_WIDGET:
				
				updateWidget();
				
				break;
			
			case RELEASE_WAKELOCK:
				// Because the lock is not reference counted, one release frees it however often it
				// was acquired.
				mWakeLock.release();
				break;
				
			case OBTAIN_WAKELOCK:
				mWakeLock.acquire();
				break;
				
			}
		}
	}

	@Override
	public void onSyncStarted()
	{
		setNotificationForSync();		
	}

	
	@Override
	public void onSyncFinished(boolean isDbReplaced)
	{
		removeSyncNotification();	
		if(isDbReplaced)
		{
			// Listeners are told only when the database file itself was replaced.
			Intent i = new Intent("com.yahoo.player.db_synched");
			sendBroadcast(i);
		}
	}



	@Override
	public void onDevicesRequested(int toDwonload) {
	}


	
	@Override
	public synchronized void onSongDownloadStart(Song song,int status) {
	}
	
	@Override
	public synchronized void onSongDownloadFinished(Song song,int status, String error) {
		
		Message msg = mUpdateHandler.obtainMessage(SHOW_TOAST);
		Bundle bundle = new Bundle();

		// Status 0 is a success and shows the song name. Any other status shows the given error
		// text.
		bundle.putString("toast", (status == 0) ? song.getName() +" downloaded " : error);
		msg.setData(bundle);
		mUpdateHandler.sendMessage(msg);	
		Intent i = new Intent("song_downloaded");
		Bundle b = new Bundle();
		b.putSerializable("song", song);
		i.putExtras(b);
		
		sendBroadcast(i);	
		// The song stays in the pending set until its finish has been reported, so
		// isSongDownloading is true until then.
		mSongsForDownload.remove(song);
	}
	
	
	private final HashSet<Song> mSongsForDownload = new HashSet<Song>(); 
	
	/**
	 * Synchronized on the service like onSongDownloadFinished, so adds and removes on the set do
	 * not interleave.
	 */
	public synchronized void addSongForDowload(Song s){
		mSongsForDownload.add(s);
	}

	public synchronized boolean isSongDownloading(Song s) {
		return mSongsForDownload.contains(s);
	}
	

	/**
	 * Playback progress of the player, from 0 to 1.
	 */
	private double mPlayerBufferPercent = 0;
	/**
	 * Part of the current song received by the p2p streaming, from 0 to 1.
	 */
	private double mP2PBufferPercent = 0;
	/**
	 * Last received p2p streaming part, used to detect a restarted stream.
	 */
	private double mP2PLastBufferPercent = 0;	
	
	@Override
	public void onSongStreamingUpdate(Song s, long offset, long bytes) 
	{
		if(s.equals(getSongPlayer().getCurrentSong())){
			
			// Fraction of the file the p2p stream has delivered so far, from 0 to 1. For example,
			// offset 500000 plus 100000 bytes of a 4000000-byte file gives 0.15.
			mP2PBufferPercent = (offset + bytes) / (double)s.getFileSize().intValue(); 
			
			// A smaller fraction than last time means the stream restarted from an earlier offset,
			// so the player progress and the last value start over from zero.
			if(mP2PLastBufferPercent > mP2PBufferPercent){
				mPlayerBufferPercent = 0;
				mP2PLastBufferPercent = 0;
			}
			
			mP2PLastBufferPercent = mP2PBufferPercent;
			
			bufferIfNeeded(mP2PBufferPercent, mPlayerBufferPercent);
		}
	}

	/**
	 * Resumes or buffers the player depending on how much was streamed.
	 * 
	 * playerPercent + 1.5 * threshold < p2pPercent, or the whole song has arrived - we can resume
	 * playerPercent + threshold > p2pPercent - we need to buffer ! we did not loaded enough.
	 * @param p2pPercent - p2p percent
	 * @param playerPercent - player percent
	 */
	private void bufferIfNeeded(double p2pPercent,double playerPercent){
		
		// Two bands around the player position with a dead zone between them, so the player does
		// not flip between buffering and playing on every update. With the player at 0.3 and a
		// threshold of 0.1, playback resumes once the stream passes 0.45. It buffers while the
		// stream is below 0.4. Between 0.4 and 0.45 nothing changes.
		double treshold = getStreamingBufferSize(playerPercent);
		
		//we have loaded enough to resume playing
		if(playerPercent + (treshold * 1.5)  < p2pPercent || p2pPercent >= 1){
			mSongPlayer.resumeFromBuffer();
		}else{
			//player passed the loads and we are in buferring state!
			if(playerPercent + treshold > p2pPercent){
				mSongPlayer.buffer();
			}
		}
		
	}
	
	
	private double getStreamingBufferSize(double playerPercent){
		// The threshold is at most 0.1 and shrinks near the end so that position plus threshold
		// never exceeds 1.0. At 0.95 it is 0.05, so a song can still finish once the whole file
		// has arrived.
		return Math.min(0.1, 1 - playerPercent);
	}
	
	public boolean isSkeepAllowed(double percent){
		// Seeking to a fraction is allowed only if the stream already reaches one threshold past
		// it, or has delivered the whole song. For 0.5, the stream must be past 0.6.
		return getStreamingBufferSize(percent) + percent < mP2PBufferPercent || mP2PBufferPercent >= 1;
	}
	
	public void onPlayerBufferingUpdate(Song s,double percent){
		
		//ignore songs without a sync point
		if(s.getSyncPoint() == null) return;
		
		mPlayerBufferPercent = percent;
		
		bufferIfNeeded(mP2PBufferPercent, mPlayerBufferPercent);
	}
	
	
	@Override
	public void onSongPlayed(int result, Song song) 
	{
		String res = null;

		switch (result) {
		// Only results 3, 4 and 5 produce a toast. Every result still refreshes the widget.
		case STATUS_NO_CONNECTION:
			res = "no connection stopping";
			break;
		case STATUS_NO_PEERS:
			res = "no peers stopping";
			break;
		case STATUS_FAIL_PLAY:
			res = "can not play file stopping";
			break;
		}

		if (res != null) {
			Message msg = mUpdateHandler.obtainMessage(SHOW_TOAST);
			Bundle bundle = new Bundle();
			bundle.putString("toast", res);
			msg.setData(bundle);
			mUpdateHandler.sendMessage(msg);
		}

		if (mUpdateHandler != null)
		{
			mUpdateHandler.sendEmptyMessage(UPDATE_WIDGET);
		}
	}

	@Override
	public void onSongPaused(Song song) 
	{
		if (mUpdateHandler != null)
		{
			mUpdateHandler.sendEmptyMessage(UPDATE_WIDGET);
		}
	}

	@Override
	public void onSongResumed(Song song) 
	{
		if (mUpdateHandler != null)
		{
			mUpdateHandler.sendEmptyMessage(UPDATE_WIDGET);
		}
	}
	
	@Override
	public void onSongStopped(Song song) 
	{
		if (mUpdateHandler != null)
		{
			mUpdateHandler.sendEmptyMessage(UPDATE_WIDGET);
		}		
	}
	
	/**
	 * to be reused;
	 */
	private GetPreferredArtworksTask mPreferredArtworkTask;
	

	public void searchAlternativeArtworks(){
		mPreferredArtworkTask = new GetPreferredArtworksTask(getSongPlayer().getCurrentSong(), getJavaCore(), new GetPreferredArtworksTask.ArtworkListener(){
			@Override
			public void onArtworksDecoded(Song song, ArrayList<byte[]> bytes) {
				Intent intent = new Intent("control_menu");
				Bundle b = new Bundle();
				b.putSerializable("artworks", bytes);
				b.putSerializable("song", song);
				intent.putExtras(b);
				CytevelService.this.sendBroadcast(intent);
			}
		}); 
		mPreferredArtworkTask.serach();
	}

	public void saveAlternativeArtwork(int position) {
		// -1 clears the song's artwork and stores that on a background thread. Other positions are
		// handed to the task. searchAlternativeArtworks must have run first to create
		// mPreferredArtworkTask.
		if(position == -1){	
			
			new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					Song s = mPreferredArtworkTask.getSong();
					s.setArtwork(null);
					try {
						getJavaCore().getDataBaseAdapter().getSongAdapter().update(s);
					} catch (SQLException e) {
						Log.e(TAG, e);
					}	
					return null;
				}
			}.execute((Void)null);
		}
		else{
			mPreferredArtworkTask.saveArtwork(position);
		}
		
	}

	public boolean isLastFmEnabled(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Broadcasts to the Last.fm client are off unless the "lastfm_enable" preference is set.
		return settings.getBoolean("lastfm_enable", false);
	}

	@Override
	public void onStreamingStatus(int status, Song song) {
	}

	@Override
	public void onSongLoaded(Song s) {
		// A newly loaded song starts all streaming and playback fractions from zero.
		mP2PBufferPercent = 0;
		mP2PLastBufferPercent = 0;
		mPlayerBufferPercent = 0;
	}

	@Override
	public void onDeviceSynced(int result) {
		Intent i = new Intent("com.yahoo.player.sync_result");
		Bundle b = new Bundle();
		b.putInt("result", result);
		i.putExtras(b);
		sendBroadcast(i);	
	}
}
