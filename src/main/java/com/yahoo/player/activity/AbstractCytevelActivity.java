package com.yahoo.player.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.yahoo.handler.StatusHandler;
import com.yahoo.model.ArtistNewsItem;
import com.yahoo.model.sources.SongContainerSource;
import com.yahoo.player.R;
import com.yahoo.player.listactivity.SongContainerActivity;
import com.yahoo.player.listactivity.SongListActivity;
import com.yahoo.player.receiver.DatabaseReplacedReceiver;
import com.yahoo.player.receiver.SyncResultReceiver;
import com.yahoo.player.service.CytevelService;
import com.yahoo.player.service.ServiceConnectListener;
import com.yahoo.util.MusicUtils;
import com.yahoo.util.TrackerBeacon;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.media.SongPlayer;
import cytevel.javacore.models.Event;
import cytevel.javacore.models.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the activities in the Instinctive player. It binds to the
 * Instinctive Music Service and maintains the bread crumb trail.
 */
public abstract class AbstractCytevelActivity extends Activity implements ServiceConnectListener {
	
	public static final int DEFAULT_REQUEST_CODE = 0;
	public static final int REFRESH_SOURCE_RESULT_CODE = 1;
	public static final int DONT_REFRESH_SOURCE_RESULT_CODE = 2;
	protected static final int RENAME_PLAYLIST_DIALOG = 1;
	protected static final int CREATE_PLAYLIST_DIALOG = 2;
	protected static final int DELETE_PLAYLIST_DIALOG = 3;
	protected static final int ADD_CURRENT_TO_PLAYLIST_DIALOG= 4;
	protected static final int TO_ARTIST_ALBUMS_DIALOG = 6;
	protected static final int SHARE_DIALOG = 7;
	protected static final int DOWNLOAD_SONG_PROMPT = 8;
	protected static final int PROGRESS_DIALOG = 9;
	protected static final int SYNC_FAILED_DIALOG = 10;
	private static final String TAG = "AbstractCytevelActivity";
	private ListView mListView;

	private MusicUtils.CytevelServiceConnection mConnection;
	
	private CytevelService mService;
	
	protected int[] mIconIdList;
	protected BreadCrumbTrail.Type mBredCrumpType;
	private SyncResultReceiver mSyncResultReceiver;
	private CytevelHandler mHandler;
	private ControlsNavigation mControlsNavigation;
	private DatabaseReplacedReceiver mDbReplacedreceiver;
	private BreadCrumbTrailItem mBreadCrumbTrailItem;
	
	/**
	 * Sets the listener to be called when an item in the list view is selected.
	 * 
	 * This will throw an IllegalStateException if no list view was found.
	 * @param listener
	 */
	protected void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		if (mListView == null) {
			throw new IllegalStateException("No ListView found");
		}
		mListView.setOnItemClickListener(listener);
	}
	
	protected void setOnLongClickListener(View.OnLongClickListener listener) {
		mListView = (ListView) findViewById(android.R.id.list);
		if (mListView == null) {
			throw new IllegalStateException("No ListView found");
		}
		mListView.setOnLongClickListener(listener);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onCreate(android.os.Bundle savedInstanceData) {
		// Window format and dither are set before super.onCreate and before any content is drawn,
		// so the window is created with RGBA_8888.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		mHandler = new CytevelHandler();
		// Finds the list only if the subclass called setContentView before super.onCreate.
		// Otherwise mListView stays null, and setOnItemClickListener throws.
		mListView = (ListView) findViewById(android.R.id.list);

		
		// The service binding and the breadcrumb setup both come after the window and list view
		// setup above.
		super.onCreate(savedInstanceData);
	    mConnection = new MusicUtils.CytevelServiceConnection(this);
	    MusicUtils.bindToService(this, mConnection);
		handleBreadcrumb();
	}
	
	/**
	 * Determines if this is a new bread crum activity. This take into account if
	 * the activity is being recreated after a configuration change. If this is a new
	 * activity it is added to the bread crumb.
	 */
	protected void handleBreadcrumb () {
		BreadCrumbTrail breadCrumbTrail = null;
		// onRetainNonConfigurationInstance always returns a non-null Boolean. So this is null only
		// on a fresh start, not on a recreation after a configuration change.
		Object retobj = getLastNonConfigurationInstance();
		boolean isNew = (retobj == null);
		if (isNew) {
			breadCrumbTrail = addCurrentToBreadCrumb(getIntent());
		} else {
			Bundle extras = getIntent().getExtras();
			if(extras!=null) {
				String bredcrumtype = extras.getString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL");
				if (bredcrumtype != null) {
					// valueOf throws IllegalArgumentException if the extra holds a name that is
					// not a Type constant.
					mBredCrumpType = BreadCrumbTrail.Type.valueOf(bredcrumtype);
					breadCrumbTrail = BreadCrumbTrail.getBredCrumpTrail(mBredCrumpType);
				}
			}
		}

		if (breadCrumbTrail != null) {
			BreadCrumbTrail.fillBredCrumpTrail(this, breadCrumbTrail);
		}
	}	

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		super.onResume();
		// Register the broadcast receivers
        mDbReplacedreceiver = new DatabaseReplacedReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.yahoo.player.db_synched");
		// Registered here and unregistered in onPause, so the receiver is only active while the
		// activity is in the foreground.
		registerReceiver(mDbReplacedreceiver, filter);
		
		
		// register receiver for sync results
		mSyncResultReceiver = new SyncResultReceiver(this);
		IntentFilter syncRfilter = new IntentFilter();
		syncRfilter.addAction("com.yahoo.player.sync_result");
		registerReceiver(mSyncResultReceiver, syncRfilter);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Both receivers are always registered in onResume, so unregistering here matches them one
		// for one.
		unregisterReceiver(mDbReplacedreceiver);
		unregisterReceiver(mSyncResultReceiver);
	}

	/** {@inheritDoc} */
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}
	
	/** {@inheritDoc} */
	@Override
	public Object onRetainNonConfigurationInstance() {
	    // Any non-null value works here. It only marks a configuration-change restart for
	    // handleBreadcrumb.
	    return false;
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		MusicUtils.unbindFromService(this);
		if (mControlsNavigation != null) {
			// Detach the listener so the song player does not keep calling into a destroyed
			// activity.
			getSongPlayer().removeOnSongChangedListener(mControlsNavigation);
		}
		// Clearing the adapter lets the list drop its adapter and views.
		setListAdapter(null);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		controlMenuAddNowPlaying(menu);
		OptionMenuHelper.order(menu);
		OptionMenuHelper.addSettings(menu);
		return true;
	}
	
	@Override
	public boolean onSearchRequested() {
		Intent search = new Intent("com.yahoo.player.listactivity.SearchActivity");
		search.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Returning false means the platform search UI is not shown; this activity's own search
		// screen is started instead.
		startActivity(search);
		Event e = new Event(System.currentTimeMillis(), 8, "no action");
		TrackerBeacon.track(getService().getJavaCore(), e);
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {

			case OptionMenuHelper.MENU_NOW_PLAYING:
				intent = new Intent("com.yahoo.player.VIEW_CONTROLS_MENU");
				Bundle extras = new Bundle();
				// Marks the started screen as part of the NOW_PLAYING trail.
				// addCurrentToBreadCrumb then switches it to the trail's own type.
				extras.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", BreadCrumbTrail.Type.NOW_PLAYING.toString());
				extras.putBoolean("com.yahoo.controlmenu.PLAY", true);
				intent.putExtras(extras);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			    break;
			
			case OptionMenuHelper.MENU_SETTINGS: {
				intent = new Intent(this, Preferences.class);
				startActivityForResult(intent, DEFAULT_REQUEST_CODE);
			} break;
			case OptionMenuHelper.MENU_VERSION: {
				StatusHandler.showToast(StatusHandler.DIALOG_VERSION, this);
			}
			break;
			case OptionMenuHelper.MENU_EXIT: {
				mService.exitApp();
			} break;
	
		}
		return false;
	}

	
	
	
	@Override
	public void onServiceConnect(CytevelService service) {
		
		mService = service;
		// ControlsNavigation is only created for layouts that contain the control thumbs.
		if (findViewById(R.id.control_thumbs_layout) != null) {
			mControlsNavigation = new ControlsNavigation(this, getControlsThumbType());
			getSongPlayer().addOnSongChangedListener(mControlsNavigation);
		}
		// Runs after mService is set, so the subclass task can use getService().
		AsyncTask<Object, Object, Object> t = getInitAsyncTask();
		if (t!=null) {
			t.execute();
		}
	}
	
	/**
	* Sets the list adapter for the underlying list for this activity.
    */
	public void setListAdapter(ListAdapter adapter) {
		if (mListView != null)
			mListView.setAdapter(adapter);
	}
	
	/**
	 * Retrieves the current list adapter that is being used by this activity.
	 * @return
	 */
	public ListAdapter getListAdapter() {
		ListAdapter adapter = null;
		if (mListView != null) {
		    adapter = mListView.getAdapter();
		    // Lists with header or footer views wrap the adapter, so unwrap it to return the one
		    // the caller set.
		    if (adapter instanceof WrapperListAdapter) {
		    	adapter = ((WrapperListAdapter ) adapter).getWrappedAdapter();
		    }
		}
		return adapter;
	}
	
	/**
	 * retrieves the list view that this activity is using.
	 * 
	 * @return
	 */
	public ListView getListView() {
		return mListView;
	}
		
	/**
	 * Retrieve the title for the top left of the title bar for this activity.
	 * @param extras The extras that are used to start the activity. This can be used
	 * to put out context sensitive information about the result
	 * @return
	 */
	protected String getTitle(Bundle extras) {
		// Without extras there is no title, and callers get null.
		if (extras == null) {
			return null;
		}
		return extras.getString("com.yahoo.player.TITLE_TEXT");
	}
	
	/**
	 * Tells the caller if this item in the bread crumb can be clicked. By default
	 * this is true. If this activity should not respond to clicks for this activity
	 * then this should be over ridden.
	 */
	protected boolean isBreadCrumbItemClickable() {
		return true;
	}

	/** {@inheritDoc} */
	public void startActivityWithBreadCrum(Intent intent) {
		// Pass the current trail type on, so the started activity joins the same trail. With no
		// type, the intent is left unchanged.
		if (mBredCrumpType != null) {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				extras = new Bundle();
			}
			extras.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", mBredCrumpType.toString());
			intent.putExtras(extras);
		}

		super.startActivity(intent);
	}
	
	/** {@inheritDoc} */
	public void startActivityForResultWithBreadCrumb(Intent data, int requestCode) {
		//Set the bread crumb type for the new intent
		if (mBredCrumpType != null) {
			Bundle extras = data.getExtras();
			if (extras == null) {
				extras = new Bundle();
			}
			extras.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", mBredCrumpType.toString());
			data.putExtras(extras);
		}
		super.startActivityForResult(data,requestCode);
	}
	
	/**
	 * Removes the currently active bread crum trail from the stored intent. This will
	 * succeed if there is a current breadcrum trail.
	 * You can use this to start an additional intent while the current intent isn't on
	 * the screen and you don't want to be reverted back to it.
	 */
	protected void removeBredCrumpTrail() {
		Bundle b = getIntent().getExtras();
		if(b!= null) {
			// A null value makes getString return null, so handleBreadcrumb and
			// addCurrentToBreadCrumb treat the intent as having no trail. The bundle is written
			// back with putExtras so the change reaches the intent.
			b.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", null);
			getIntent().putExtras(b);
		}
	}

	@Override
	public void finish() {
		// Trim the trail before finishing, so the screen shown next no longer lists this activity.
		removeCurrentFromBreadCrumb();
		super.finish();
	}
	
	/**
	 * Checks the intent to see if this is a new cytevel intent that
	 * is not already in the bred crumb trail
	 * @return
	 */
	private BreadCrumbTrail addCurrentToBreadCrumb(Intent intent) {
		BreadCrumbTrail breadCrumbTrail = null;
		Bundle extras = intent.getExtras();
		//Intent has extras so we can pull out the info
		if(extras!=null) {
			String bredcrumtype = extras.getString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL");
			//Bread Trail is in the extras.
			
			if (bredcrumtype != null) {
				mBredCrumpType = BreadCrumbTrail.Type.valueOf(bredcrumtype);
				breadCrumbTrail = BreadCrumbTrail.getBredCrumpTrail(mBredCrumpType);
				
				//Now playing takes over the type of the trail it belongs to
				if (mBredCrumpType.equals(BreadCrumbTrail.Type.NOW_PLAYING)) {
					// After this, child activities started with startActivityWithBreadCrum carry
					// the owning trail's type, not NOW_PLAYING.
					mBredCrumpType = breadCrumbTrail.getType();
				}
				mBreadCrumbTrailItem = new BreadCrumbTrailItem(getIntent(), this.getClass(), getTitle(extras), getTitleIconId());
				mBreadCrumbTrailItem.setClickable(isBreadCrumbItemClickable());
				//Only add when the last item in the trail has a different icon
				if ((breadCrumbTrail.getItems().size() > 0) && isInBreadCrumb()) {
					BreadCrumbTrailItem lastItemInBreadCrumb = breadCrumbTrail.getItems().get(breadCrumbTrail.getItems().size() - 1);
					if (lastItemInBreadCrumb.getIconId() != mBreadCrumbTrailItem.getIconId()) {
						breadCrumbTrail.addItem(mBreadCrumbTrailItem);
					}
				}
			}
		}
		return breadCrumbTrail;
	}
	
	/**
	 * Return the resource id for the title icon in the bread crumb trail.
	 * This will automatically be added when this activity is added to the bread crumb
	 * @return
	 */
	protected abstract int getTitleIconId();
	
	/**
	 * Tells the caller if this should be added to the bread crumb.
	 * @return true if we should add to the bread crumb.
	 */
	protected boolean isInBreadCrumb() {
		return true;
	}
	
	protected BreadCrumbTrailItem getBreadCrumbItem() {
		return mBreadCrumbTrailItem;
	}
	
	/**
	 * Removes the current object and everything after it from the stored bread
	 * crumb trail. If the current activity isn't in the bread crumb trail we will
	 * not take any action.
	 * 
	 * If it is an activity which does not belong to the bread crumb trail, 
	 * it should set its breadcrum type to null. Set {@link #mBredCrumpType} to null.
	 */
	private boolean removeCurrentFromBreadCrumb() {
		boolean isRemoved = false;
		if (mBredCrumpType != null) {
			BreadCrumbTrail breadCrumbTrail = BreadCrumbTrail.getBredCrumpTrail(mBredCrumpType);
			List<BreadCrumbTrailItem> items = breadCrumbTrail.getItems();
			// indexOf relies on BreadCrumbTrailItem equality. If no matching item is in the trail,
			// the trail is left as is.
			int index = items.indexOf(mBreadCrumbTrailItem);
			if (index != -1) {
				// Removes size minus index items from the end: the item itself and everything
				// after it. Example: size 5, index 2 removes 3 items and leaves indices 0 and 1.
				for (int i = items.size() - index; i >0; i--) {
					items.remove(items.size() - 1);
				}
				isRemoved = true;
			}
		}
		// Cleared even when nothing was removed, so a second finish does not trim the trail again.
		mBreadCrumbTrailItem = null;
		return isRemoved;
	}
	
	
	/**
	 * This activity will call this during {@link #onServiceConnect(CytevelService)} if present.
	 * This activity should override this method if it would like to do extra work with
	 * the Service or if it has and initialization that has to happen off the UI thread.
	 * @return
	 */
	public AsyncTask<Object, Object, Object> getInitAsyncTask () {
		return null;
	}

	protected void controlMenuAddNowPlaying(Menu menu) {		
		// The now-playing entry is skipped before the service connects, when the player is
		// stopped, and on ControlsMenu itself.
		if (getSongPlayer() != null && getSongPlayer().getState() != SongPlayer.STATE_STOP && 
				!(this instanceof ControlsMenu)) {
		    OptionMenuHelper.addNowPlaying(menu);
		}
	}

	/**
	 * Get the song player from the cytevel service.
	 * @return
	 */
	public CytevelService.InstinctiveSongPlayer getSongPlayer() {
		return mService != null ? mService.getSongPlayer() : null;
	}
	
	/**
	 * Get the database adapter from the instinctive service.
	 * @return
	 */
	public DataBaseAdapter getDataBaseAdapter() {
		// Requires a connected service. mService is null before onServiceConnect.
		return  mService.getDataBaseAdapter();		
	}

	/**
	 * Get the instinctive service. This will return null until 
	 * {@link #onServiceConnect(CytevelService)} is called.
	 * @return
	 */
	public CytevelService getService() {
		return mService;
	}
	
	/**
	 * Returns the type of button view that should be displayed.
	 * @return
	 */
	public int getControlsThumbType() {
		return ControlsNavigation.THUMB_VIEW;
	}

	public void abstractHandleMessage(Message msg) {
		
	}

	/**
	 * Created in onCreate on the main thread, so messages are handled on the main thread and
	 * passed to abstractHandleMessage.
	 */
	private class CytevelHandler extends Handler {
		@Override
        public void handleMessage(Message msg) {
			abstractHandleMessage(msg);
		}
	}
	
	public Message obtainMessage() {
		// mHandler exists only after onCreate; these helpers must not be called earlier.
		return mHandler.obtainMessage();
	}

	public void abstractSendMessage(Message msg) {
		mHandler.sendMessage(msg);
	}

	public void onDatabaseReplaced() {
		return;
	}
	
	protected void navigateToArtist() {
		if(getSongPlayer()!=null && getSongPlayer().getCurrentSong()!=null) {
			Song s = getSongPlayer().getCurrentSong();
	    	Intent i = new Intent(this, SongListActivity.class);
	        Bundle extras = new Bundle();
	        i.setAction("com.yahoo.player.VIEW_ARTISTS");
	        extras.putInt("com.yahoo.PlaylistActivity.VIEW_MODE", SongContainerActivity.ARTIST_MODE);
	        extras.putSerializable("com.yahoo.ListActivity.PARENT_ITEM", s.getArtist());
	        extras.putSerializable("com.yahoo.ListActivity.LIST_SOURCE", new SongContainerSource(s.getArtist()));
	        extras.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", BreadCrumbTrail.Type.BREADCRUMB.toString());
			i.putExtras(extras);
			
			
			// Called before startActivity, so the trail is already in its new state when the
			// started activity adds itself in onCreate.
			BreadCrumbTrail.retainToLibrary();
			startActivity(i);
		}
	}
	
	protected void navigateToArtistInfo(int artistId) {
		Intent intent = new Intent(this, ArtistInfoActivity.class);
	    Bundle extras = new Bundle();
	    extras.putInt("artist_id", artistId);
	    extras.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", BreadCrumbTrail.Type.BREADCRUMB.toString());
	    intent.putExtras(extras);
	    BreadCrumbTrail.retainToArtists();
		startActivity(intent);
		Event e = new Event(System.currentTimeMillis(), 7, "artist info");
		TrackerBeacon.track(getService().getJavaCore(), e);
	}
	
	protected void navigateToArtistNews(int artistId, ArrayList<ArtistNewsItem.ArtistNews> news) {
    	Bundle extras = new Bundle();
    	Intent intent = new Intent("com.yahoo.player.VIEW_RECOGNIZED");
        extras.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", BreadCrumbTrail.Type.BREADCRUMB.toString());
        extras.putInt("artist_id", artistId);
        extras.putSerializable("artist_news", news);
        extras.putInt("com.yahoo.PlaylistActivity.VIEW_MODE", SongContainerActivity.ARTIST_NEWS_MODE);
        extras.putBoolean("filter", false);
		intent.putExtras(extras);
		BreadCrumbTrail.retainToArtists();
		startActivity(intent);
		Event e = new Event(System.currentTimeMillis(), 7, "artist news");
		TrackerBeacon.track(getService().getJavaCore(), e);
	}
	
	protected void navigateToAlbum() {
		if(getSongPlayer()!=null && getSongPlayer().getCurrentSong()!=null) {
			Song s = getSongPlayer().getCurrentSong();
	    	Intent i = new Intent(this, SongListActivity.class);
	        Bundle extras = new Bundle();
	        i.setAction("com.yahoo.player.VIEW_ALBUMS");
	        extras.putInt("com.yahoo.PlaylistActivity.VIEW_MODE", SongContainerActivity.ALBUM_MODE);
	        extras.putSerializable("com.yahoo.ListActivity.PARENT_ITEM", s.getAlbum());
	        extras.putSerializable("com.yahoo.ListActivity.LIST_SOURCE", new SongContainerSource(s.getAlbum()));
	        extras.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", BreadCrumbTrail.Type.BREADCRUMB.toString());
			i.putExtras(extras);
			
			BreadCrumbTrail.retainToLibrary();
			startActivity(i);
		}
	}
	
	public void onSyncResult(boolean success) {
		if (!success) {
			// showDialog builds the dialog once through onCreateDialog and then reuses it.
			this.showDialog(SYNC_FAILED_DIALOG);
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
		// Only SYNC_FAILED_DIALOG is built here. Other ids return null unless a subclass handles
		// them.
		switch (id) {
			case SYNC_FAILED_DIALOG:
				final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Sync Failed");
				alertDialog.setMessage("Unable to sync. Please make sure you're using the latest version of Cytevel on all your devices.");
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
						});
					
				dialog = alertDialog;
				break;
		}
		return dialog;
    }
}
