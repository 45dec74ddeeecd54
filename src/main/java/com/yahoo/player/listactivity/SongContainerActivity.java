/*
 * Shows one of five lists (playlists, artists, albums, recognized songs or artist news), chosen by
 * an int mode in the launching intent's extras. initFromIntent picks the ListSource, and the first
 * adapter is built only once the player service connects. Every later refresh, whether after a
 * playlist insert, rename, delete or sync toggle, a child result or a replaced database, clones
 * mListSource, builds a new adapter from the clone and only then stores the clone. Database and
 * network work runs in AsyncTasks, with screen updates in onPostExecute. Song-loaded callbacks
 * reach the list through a Handler that redraws the current adapter.
 */
package com.yahoo.player.listactivity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.yahoo.guiutil.BasicArrayAdapter;
import com.yahoo.guiutil.IndexArrayAdapter;
import com.yahoo.guiutil.SectionedIndexedArrayAdapter;
import com.yahoo.handler.StatusHandler;
import com.yahoo.model.ArtistItem;
import com.yahoo.model.ListviewItem;
import com.yahoo.model.PlaylistItem;
import com.yahoo.model.sources.AlbumSource;
import com.yahoo.model.sources.ArtistNewsSource;
import com.yahoo.model.sources.ArtistSource;
import com.yahoo.model.sources.ListSource;
import com.yahoo.model.sources.PlaylistSource;
import com.yahoo.model.sources.RecognizedSource;
import com.yahoo.player.R;
import com.yahoo.player.activity.AbstractCytevelActivity;
import com.yahoo.player.app.CytevelApplication;
import com.yahoo.player.service.CytevelService;
import com.yahoo.util.TrackerBeacon;
import com.yahoo.yahoo.ArtistInfo;

import org.json.JSONException;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.logger.Log;
import cytevel.javacore.media.SongActionListener;
import cytevel.javacore.models.Event;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;

public class SongContainerActivity extends AbstractCytevelActivity implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, SongActionListener {

	public static final String BUNDLE_FILTER = "filter";
	/**
	 * Created in onCreate, so its messages are handled on the main thread, where the adapter may
	 * be touched.
	 */
	private UpdateGuihandler mHandler;

	/**
	 * View modes read from BUNDLE_VIEWMODE. The mode decides the list source, the row layout, the
	 * context menu and the title icon.
	 */
	public static final int PLAYLIST_MODE = 1;
	public static final int ARTIST_MODE = 2;
	public static final int ALBUM_MODE = 3;
	public static final int RECOGNIZED_MODE = 4;
	public static final int ARTIST_NEWS_MODE =5;
	/**
	 * Null until initFromIntent runs, and it stays null when the mode matches none of the five
	 * cases. Each refresh replaces it with a clone.
	 */
	private ListSource mListSource = null;
	private ListView mSongsView;
	private int mViewMode;

	// intent bundle extras
	public static final String BUNDLE_VIEWMODE = "com.yahoo.PlaylistActivity.VIEW_MODE";

	/**
	 * Optional first row that opens the create-playlist dialog. When it is present, list positions
	 * are one ahead of adapter indexes.
	 */
	private View mCreatePlaylistHeader;
	/**
	 * Set by the rename context item before the dialog is shown; onPrepareDialog and the rename
	 * listener both read it.
	 */
	private Playlist mSelectedPlaylist;
	private EditText mPlaylistText;
	private static final String TAG = "SongContainerActivity";

	@Override
	public void onCreate(Bundle icicle) {
		// The layout and initFromIntent run before super.onCreate, so any header row is added
		// before an adapter exists. The adapter itself is attached later, in onServiceConnect.
		setContentView(R.layout.songlist);
		mHandler = new UpdateGuihandler();
		mSongsView = (ListView)findViewById(android.R.id.list);
		initFromIntent(getIntent());
		super.onCreate(icicle);
		setOnItemClickListener(this);
		registerForContextMenu(getListView());
	}

	private void initFromIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// A missing key reads as 0, which matches no mode, so no source is chosen.
		mViewMode = extras.getInt(BUNDLE_VIEWMODE);
		if (mViewMode == PLAYLIST_MODE){
			// Sets the result up front, so the caller is asked to refresh whenever this playlist
			// screen closes.
			setResult(REFRESH_SOURCE_RESULT_CODE);
		}
		// The null-adapter check stops a repeat call from onNewIntent from adding a second header
		// once the list is filled.
		if (extras.getBoolean("com.yahoo.player.SongListActivity.add_header",false) && mSongsView.getAdapter() == null){
			mCreatePlaylistHeader = View.inflate(this,R.layout.create_playlist_item,null);
			mSongsView.addHeaderView(mCreatePlaylistHeader);
		}
		switch (mViewMode) {
			case PLAYLIST_MODE:
				mListSource = new PlaylistSource();
				break;
			case ARTIST_MODE:
				mListSource = new ArtistSource();
				break;
			case ALBUM_MODE:
				mListSource = new AlbumSource();
				break;
			case RECOGNIZED_MODE:
				mListSource = new RecognizedSource();
				break;
			case ARTIST_NEWS_MODE:
				// The artist id and the news list both come from the intent. As the last case, it
				// needs no break.
				mListSource = new ArtistNewsSource(extras.getInt("artist_id"),(ArrayList)extras.getSerializable("artist_news"));
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		initFromIntent(intent);
		handleBreadcrumb();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the listener that onServiceConnect added.
		getSongPlayer().removeOnSongChangedListener(this);
	}

	@Override
	public void onServiceConnect(CytevelService service) {
		super.onServiceConnect(service);
		// Registering here, not in onCreate, because getSongPlayer depends on the connected
		// service; the list is first shown in the next step.
		getSongPlayer().addOnSongChangedListener(this);
		setListAdapter(initializeAdapter(mListSource));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = null;
		switch (mViewMode) {
			case PLAYLIST_MODE:
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				if (info.id >= 0) {
					final PlaylistItem pi = (PlaylistItem) getListAdapter().getItem((int) info.id);
					getMenuInflater().inflate(R.menu.playlist_context_menu, menu);
                    // The immutable flag bit disables edit, delete and rename, but sync stays
                    // enabled.
                    if ((pi.getWrappedObject().getFlags() & Playlist.FLAGS_IMMUTABLE) > 0) {
                        menu.findItem(R.id.playlist_context_edit).setEnabled(false);
                        menu.findItem(R.id.playlist_context_delete).setEnabled(false);
                        menu.findItem(R.id.playlist_context_rename).setEnabled(false);
                    }                        
				}
				break;
			default:
				break;
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// In both modes info.id is cast to an int and used as the adapter index.
		switch (mViewMode) {
			case PLAYLIST_MODE:
				final PlaylistItem pi = (PlaylistItem) getListAdapter().getItem((int) info.id);
				switch (item.getItemId()) {
					case R.id.playlist_context_edit:
					{
						Intent i = new Intent(SongContainerActivity.this, EditPlaylistActivity.class);
						Bundle b = new Bundle();
						b.putSerializable("playlist", pi.getWrappedObject());
						b.putString("com.yahoo.player.TITLE_TEXT",pi.getWrappedObject().getName());
						i.putExtras(b);
						startActivityWithBreadCrum(i);
						// Each action records a tracking event labelled with its name.
						Event event = new Event(System.currentTimeMillis(),6,"edit playlist");
	  		    		TrackerBeacon.track(getService().getJavaCore(),event);
						ret = true;
					}
					break;
					case R.id.playlist_context_rename:
					{
						mSelectedPlaylist = pi.getWrappedObject();
						showDialog(RENAME_PLAYLIST_DIALOG);
						Event event = new Event(System.currentTimeMillis(),6,"rename playlist");
	  		    		TrackerBeacon.track(getService().getJavaCore(),event);
						ret = true;
					}
					break;
					case R.id.playlist_context_sync:
					{
						
						// Toggles syncing on a worker thread. A playlist whose NS flags include
						// NOTSYNCED_FLAGS_SYNCED is marked not synchable, and any other is marked
						// synchable.
						AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								try {
									Playlist p = pi.getWrappedObject();
									// toggle the synchable flag
									getDataBaseAdapter().getPlaylistAdapter().markSynchable(p, !((p.getNSFlags() & Playlist.NOTSYNCED_FLAGS_SYNCED) > 0));
								} catch (SQLException e) {
									Log.e(TAG, e.getMessage());
								}
								return null;
							}
							@Override
							public void onPostExecute(Void result) {
								try {
									// Refresh pattern: clone, build, then store. If cloning is not
									// supported, the old adapter and source stay as they were.
									final ListSource ls = (ListSource) mListSource.clone();
									setListAdapter(initializeAdapter(ls));
									mListSource = ls;
								} catch (CloneNotSupportedException ex) {
								}
							}
						};
						at.execute((Void)null);
						Event event = new Event(System.currentTimeMillis(),6,"sync playlist");
	  		    		TrackerBeacon.track(getService().getJavaCore(),event);
						ret = true;
					}
					break;
					case R.id.playlist_context_delete:
					{
						AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								try {
									getDataBaseAdapter().getPlaylistAdapter().delete(pi.getWrappedObject(), null);
								} catch (SQLException e) {
									Log.e(TAG, e.getMessage());
								}
								return null;
							}
							@Override
							public void onPostExecute(Void result) {
								try {
									final ListSource ls = (ListSource) mListSource.clone();
									setListAdapter(initializeAdapter(ls));
									mListSource = ls;
								} catch (CloneNotSupportedException ex) {}
							}
						};
						at.execute((Void)null);
						Event event = new Event(System.currentTimeMillis(),6,"delete playlist");
	  		    		TrackerBeacon.track(getService().getJavaCore(),event);
						ret = true;
					}
					break;
					default:
						ret = super.onContextItemSelected(item);
				}
				break;
			case ARTIST_MODE:
				
				// Any artist context item starts the same lookup; which item was chosen is checked
				// only once the result arrives.
				final ArtistItem ai = (ArtistItem) getListAdapter().getItem((int) info.id);
				AsyncTask<Void, Void, Integer> id_task = new AsyncTask<Void, Void, Integer>() {

					@Override
					protected Integer doInBackground(Void... params) {
						Integer id = null;
						ArtistInfo ai_info = new ArtistInfo();
						try {
							id = ai_info.getArtistId(ai.getWrappedObject().getName());
							if (id != null){
								if (ai_info.getArtistNews(id).size() <= 0){
									id = null;
								}
							}
						} catch (NoSuchAlgorithmException | IOException
								| JSONException ex) {
							id = -1; // lookup failed

						} 
						
						return id;
					}

					@Override
					protected void onPostExecute(Integer id) {
						if(id != null)
						{
							if(id != -1)
							{
								// The chosen item is captured from the enclosing call. Any item id
								// other than these two does nothing.
								switch(item.getItemId())
								{
									case R.id.artist_context_info:
										navigateToArtistInfo(id);	
									break;
									case R.id.artist_context_news:
										navigateToArtistNews(id,null);
									break;
								}
								
							}else
							{
								StatusHandler.showToast(StatusHandler.DIALOG_CONNECTION_PROBLEM,SongContainerActivity.this);
							}
						}else
						{
							StatusHandler.showToast("no info about this artist",SongContainerActivity.this);
						}
					}
				};
				id_task.execute((Void)null);
				// Returns at once; the outcome is shown later in onPostExecute.
				ret = true;


				break;
			default:
				ret = super.onContextItemSelected(item);
		}

		return ret;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// With the header, tapping position 3 reads adapter item 2; without it, item 3.
		int offset = mCreatePlaylistHeader == null ? 0 : 1;
		if(v.equals(mCreatePlaylistHeader)){
			showDialog(CREATE_PLAYLIST_DIALOG);
		}else{
			ListviewItem li = (ListviewItem) getListAdapter().getItem(position - offset);
			// Each row item handles its own click, using the full position and id.
			li.onItemClick(this, parent, v, position, id);
		}
	}

	/**
	 * The message content is ignored. Each message just redraws the current adapter, if one is
	 * set.
	 */
	private class UpdateGuihandler extends Handler {
		@Override
		public void handleMessage(Message message){
			ArrayAdapter<?> adapter = (ArrayAdapter<?>) getListAdapter();
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rebuilds only for the default request code with a refresh result, and only while the
		// service is connected.
		if (requestCode == DEFAULT_REQUEST_CODE && resultCode == REFRESH_SOURCE_RESULT_CODE) {
			if(getService() != null){
				try{
					final ListSource ls = (ListSource) mListSource.clone();
					setListAdapter(initializeAdapter(ls));
					mListSource = ls;
				}catch (CloneNotSupportedException ex) {
				}
			}
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case RENAME_PLAYLIST_DIALOG:
				dialog =  new Dialog(SongContainerActivity.this);
				dialog.setContentView(R.layout.edittextview);
				dialog.setTitle("Rename Playlist");
				break;
			case CREATE_PLAYLIST_DIALOG:
				dialog =  new Dialog(SongContainerActivity.this);
				dialog.setContentView(R.layout.edittextview);
				dialog.setTitle("Create New Playlist");
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog){
        switch (id) {
            case RENAME_PLAYLIST_DIALOG:
                dialog.setTitle("Rename " + mSelectedPlaylist.getName());
                final EditText et = (EditText) dialog.findViewById(R.id.create_playlist_edit_text);
                et.setText(mSelectedPlaylist.getName());
                final Button ok = (Button) dialog.findViewById(R.id.Positive);
                final Button cancel = (Button) dialog.findViewById(R.id.Negative);
                // The sync checkbox applies only to creation, so it is hidden here.
                dialog.findViewById(R.id.create_playlist_cb_sync).setVisibility(View.GONE);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.Positive) {
                            String newName = et.getText().toString().trim();
                            // The name is set on the shared playlist object before the database
                            // write starts.
                            mSelectedPlaylist.setName(newName);
                            new RenamePlaylistTask(mSelectedPlaylist).execute((Void) null);
                        } else if (v.getId() == R.id.Negative) {
                            dismissDialog(RENAME_PLAYLIST_DIALOG);
                        }
                    }
                };
                ok.setOnClickListener(listener);
                cancel.setOnClickListener(listener);
                break;
            case CREATE_PLAYLIST_DIALOG:
                final EditText et2 = (EditText) dialog.findViewById(R.id.create_playlist_edit_text);
                et2.setText("Untitiled");
                final Button ok2 = (Button) dialog.findViewById(R.id.Positive);
                final Button cancel2 = (Button) dialog.findViewById(R.id.Negative);
                final CheckBox cb = (CheckBox) dialog.findViewById(R.id.create_playlist_cb_sync);
                View.OnClickListener listener2 = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
	                    if (v.getId() == R.id.Positive) {
	                        String newName = et2.getText().toString().trim();
                            // Names shorter than two characters are rejected after trimming; for
                            // example, "a" shows the empty-name message.
                            if(newName.length() > 1){
		                        Playlist p = new Playlist(newName);
		                        if(cb.isChecked()){
		                        	// A checked box creates the playlist already flagged as
		                        	// synced.
		                        	p.setNSFlags(Playlist.NOTSYNCED_FLAGS_SYNCED);
		                        }
		                        // The dialog stays open until the insert succeeds.
		                        new InsertPlaylistTask(p).execute((Void) null);
                            }else{
                               StatusHandler.showToast(R.string.message_empty_playlist_name, SongContainerActivity.this);
                            }
	                    } else if (v.getId() == R.id.Negative) {
	                        dismissDialog(CREATE_PLAYLIST_DIALOG);
	                    }
                    }
                };
                ok2.setOnClickListener(listener2);
                cancel2.setOnClickListener(listener2);
                break;
            }                        
            super.onPrepareDialog(id, dialog);
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Playlist filter;
		String playlist_Name = mPlaylistText.getText().toString();
		filter = new Playlist();
		filter.setName(playlist_Name);
		
		try {
			// quotes in the name are doubled so they stay inside the SQL literal
			ArrayList<Playlist> list = getDataBaseAdapter().getPlaylistAdapter().select(String.format("%s = '%s'", "playlist_name", playlist_Name.replace("'", "''")), DataBaseAdapter.NO_OFFSET, DataBaseAdapter.NO_LENGTH);
			if (!list.isEmpty()) {
				Toast toast = Toast.makeText(this, R.string.playlist_available, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 10, 0);
				toast.show();
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

    /**
     * Yields true after an insert, and false on a constraint or SQL error. Either error shows the
     * name-exists message.
     */
    private class InsertPlaylistTask extends AsyncTask<Void, Void, Boolean> {
        private final Playlist _playlist;

		
		public InsertPlaylistTask(Playlist p) {
			_playlist = p;
		}

		@Override
        protected Boolean doInBackground(Void... params) {
            boolean ret = false;
            try {
                getDataBaseAdapter().getPlaylistAdapter().insert(_playlist);                
                ret = true;
			} catch (SQLiteConstraintException e) {
                ret = false;
            } catch (SQLException e) {
                ret = false;
            }
            return ret;
        }

        @Override
        public void onPostExecute(final Boolean result) {
            // Success closes the dialog and refreshes the list; failure leaves the dialog open for
            // another name.
            if (result) {
                dismissDialog(CREATE_PLAYLIST_DIALOG);
                try{
                	final ListSource ls = (ListSource) mListSource.clone();
                	setListAdapter(initializeAdapter(ls));
                	mListSource = ls;
                } catch (CloneNotSupportedException ex) {}
            } else {
                StatusHandler.showToast(R.string.message_playlist_name_exists, SongContainerActivity.this);
            }
        }
    }

	/**
	 * Unlike insert, it closes the dialog and refreshes whatever the outcome.
	 */
	private class RenamePlaylistTask extends AsyncTask<Void, Void, Boolean> {
		private final Playlist _playlist;
		
		public RenamePlaylistTask(Playlist p){
			_playlist = p;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ret = false;
			try {
				getDataBaseAdapter().getPlaylistAdapter().rename(_playlist);
                ret = true;
			} catch (SQLiteConstraintException e) {
                ret = false;
			} catch (SQLException e) {
				ret = false;
			}
			return ret;
		}
		
		@Override
        public void onPostExecute(final Boolean result) {
            dismissDialog(RENAME_PLAYLIST_DIALOG);
            try{
            	final ListSource ls = (ListSource) mListSource.clone();
            	setListAdapter(initializeAdapter(ls));
            	mListSource = ls;
            } catch (CloneNotSupportedException ex) {}
        }
	}

	@Override
	protected int getTitleIconId() {
		int id = 0;
		switch (mViewMode) {
			case PLAYLIST_MODE:
				id = R.drawable.breadcrumb_playlists_icon_selector;
				break;
			case ARTIST_MODE:
				id = R.drawable.breadcrumb_artists_icon_selector;
				break;
			case ALBUM_MODE:
				id = R.drawable.breadcrumb_albums_icon_selector;
				break;
			case RECOGNIZED_MODE:
				id = R.drawable.breadcrumb_history_icon_selector;
				break;
			case ARTIST_NEWS_MODE:
				id = R.drawable.breadcrumb_artist_news_icon_selector;
				break;
		}
		return id;
	}

	@Override
	public AsyncTask<Object, Object, Object> getInitAsyncTask() {
		return null;
	}

	/**
	 * Tries "New Playlist " (with a trailing space), then "New Playlist (1)", "(2)" and so on. For
	 * example, if the first two exist, it returns "New Playlist (2)". It returns null if the
	 * select fails.
	 */
	private String getNextPlaylistName() {
		String playlistname = null;
		try {
			ArrayList<Playlist> playlists = getDataBaseAdapter().getPlaylistAdapter().select(null, DataBaseAdapter.NO_OFFSET, DataBaseAdapter.NO_LENGTH);
			int c = 0;
			String ext = "";
			boolean isFree = true;
			do {
				String plname = "New Playlist " + ext;
				// search if the new name is available
				isFree = true;
				for (Playlist p : playlists) {
					if (p.getName().equals(plname)) {
						isFree = false;
						break;
					}
				}
				if (isFree) {
					playlistname = plname;
				} else {
					ext = "(" + ++c + ")";
				}
			} while (!isFree);

		} catch (SQLException e) {
			Log.e(TAG, e);
		}
		return playlistname;
	}
	/**
	 * Playlist and recognized modes use IndexArrayAdapter; the others fall through to
	 * SectionedIndexedArrayAdapter. Artist mode shares the playlist row layout. A mode matching no
	 * case leaves the resource at 0.
	 */
	private BasicArrayAdapter initializeAdapter(ListSource listSource) {
		int resource = 0;
		int textViewResourceId = R.id.playlist_item;
		BasicArrayAdapter adapter = null;

		switch (mViewMode) {
			case PLAYLIST_MODE:
				resource = R.layout.playlist_item;
				adapter = new IndexArrayAdapter(this, resource, textViewResourceId, listSource);
				break;
			case ARTIST_MODE:
				resource = R.layout.playlist_item;
				break;
			case ALBUM_MODE:
				resource = R.layout.album_item;
				break;
			case RECOGNIZED_MODE: 
				resource = R.layout.song_item;
				textViewResourceId = R.id.song_item;
				adapter = new IndexArrayAdapter(this, resource, textViewResourceId, listSource);
				break;
			case ARTIST_NEWS_MODE:
				textViewResourceId = R.id.artist_news_title;
				resource = R.layout.artist_news;
				break;
			default:
				break;
		}
		// In playlist and recognized modes the adapter is already built when the local-only flag
		// is set; in the others it is built afterwards.
		listSource.setLocalOnly(CytevelApplication.isLocalOnly(getApplicationContext()));
		if (adapter == null) {
			adapter = new SectionedIndexedArrayAdapter(this, resource, textViewResourceId, listSource);
		}
		return adapter;
	}

	
	@Override
	public void onSongPaused(Song song) {
		// NOP

	}

	@Override
	public void onSongResumed(Song song) {
		// NOP

	}

	@Override
	public void onSongStopped(Song song) {
		// NOP

	}

	@Override
	public void onDatabaseReplaced() {
		if (getService() != null) {
			try {
				final ListSource ls = (ListSource) mListSource.clone();
				setListAdapter(initializeAdapter(ls));
				mListSource = ls;
			} catch (CloneNotSupportedException ex) {
			}
			setResult(REFRESH_SOURCE_RESULT_CODE);
		}
	}
	
	@Override
	public void onSongStreamingUpdate(Song song, long bytes, long total_bytes){
		// NOP
	}
	
	@Override
	public void onStreamingStatus(int status, Song song){
		// NOP
	}
	
	@Override
	public void onSongLoaded(Song song) {
		// May be called off the main thread, so the redraw is passed to mHandler; the message code
		// is not read.
		mHandler.sendEmptyMessage(1);
	}

	@Override
	public void onSongPlayed(int status, Song song) {
		// NOP

	}

    
}
