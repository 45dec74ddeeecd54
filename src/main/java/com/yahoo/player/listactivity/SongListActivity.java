/*
 * Lists the songs of one song source and starts playback either from a tapped row or, through an
 * optional header row, from a random song. onCreate reads the source, the container and the view
 * mode from the intent extras, but the adapter is built only once the service connects; that
 * callback also registers this activity as a song listener and sends a "next" broadcast to the
 * service. A tap runs a background task that builds the play order and a ListSourceGenerator,
 * gives it to the song player with repeat off, and opens the controls screen. Song-loaded
 * callbacks go through a handler that refreshes the list, and the menu and dialogs cover editing
 * or deleting a playlist that is not immutable.
 */
package com.yahoo.player.listactivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.yahoo.guiutil.IndexArrayAdapter;
import com.yahoo.guiutil.SectionedIndexedArrayAdapter;
import com.yahoo.handler.StatusHandler;
import com.yahoo.model.ListviewItem;
import com.yahoo.model.SongItem;
import com.yahoo.model.generators.ListSourceGenerator;
import com.yahoo.model.sources.ListSource;
import com.yahoo.model.sources.MusicPlayerSource;
import com.yahoo.model.sources.SongSource;
import com.yahoo.player.R;
import com.yahoo.player.activity.AbstractCytevelActivity;
import com.yahoo.player.activity.ControlsMenu;
import com.yahoo.player.activity.OptionMenuHelper;
import com.yahoo.player.app.CytevelApplication;
import com.yahoo.player.receiver.SongDownloadReceiver;
import com.yahoo.player.service.CytevelService;

import cytevel.javacore.logger.Log;
import cytevel.javacore.media.SongActionListener;
import cytevel.javacore.media.SongPlayer;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.models.SongContainer;
import cytevel.javacore.shuffle.FetchNextSongListGenerator;
import cytevel.javacore.shuffle.NextSongGenerator;
import cytevel.javacore.shuffle.SongGeneratorFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SongListActivity extends AbstractCytevelActivity implements DialogInterface.OnClickListener,
    AdapterView.OnItemClickListener, SongActionListener {
  private static final String TAG = SongListActivity.class.getSimpleName();
  /**
   * Extra that controls the shuffle header row; when the extra is absent it counts as true, so the
   * header is added unless the caller passes false.
   */
  public static final String BUNDLE_ADD_HEADER = "com.yahoo.player.SongListActivity.add_header";

  public static final String SONG_CONTAINER = "com.yahoo.ListActivity.PARENT_ITEM";
  public static final String LIST_SOURCE = "com.yahoo.ListActivity.LIST_SOURCE";

  public static final int SONG_REQUESTCODE = 0;


  /**
   * Message code that onSongLoaded posts so the adapter refresh runs on the handler's thread
   * rather than on the callback's thread.
   */
  private static final int WHAT_UPDATE_GUI = 1;

  private SongSource mListSource;
  private SongContainer mSongContainer;
  private ListView mSongsView;
  /**
   * Decides the adapter type and whether playlist menu items appear; in PLAYLIST_MODE
   * mSongContainer is cast to Playlist, so it must be one.
   */
  private int mViewMode;
  private String mAction;
  private boolean mCytevelMode;
  private SongDownloadReceiver mReceiver;
  private UpdateGuihandler mHandler;

  /**
   * Stays null when no header is added, and onItemClick then stops shifting positions by one.
   */
  private View mShuffleHeader;
  /**
   * -1 means no icon was passed, and getTitleIconId then picks an icon from the intent action.
   */
  private int mIconId;


  @Override
  protected void onCreate(Bundle icicle) {
    setContentView(R.layout.songlist);
    mHandler = new UpdateGuihandler();

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    // getExtras() is dereferenced without a null check, so the launching intent must carry extras.
    mViewMode = extras.getInt("com.yahoo.PlaylistActivity.VIEW_MODE");
    mSongContainer = (SongContainer) extras.getSerializable(SONG_CONTAINER);
    mListSource = (SongSource) extras.getSerializable(LIST_SOURCE);
    mAction = intent.getAction();
    Bundle bundleExtras = intent.getExtras();
    mCytevelMode = bundleExtras.getBoolean("com.yahoo.player.CYTEVEL_MODE");
    mIconId = bundleExtras.getInt("com.yahoo.player.ICON_ID", -1);
    mSongsView = (ListView) findViewById(android.R.id.list);
    // The header is added here, before any adapter is set; the adapter itself is only set in
    // onServiceConnect.
    if (bundleExtras.getBoolean(BUNDLE_ADD_HEADER, true)) {
      mShuffleHeader = View.inflate(this, R.layout.shuffleall_item, null);
      mSongsView.addHeaderView(mShuffleHeader);
    }
    registerForContextMenu(mSongsView);

    super.onCreate(icicle);

    setOnItemClickListener(this);

  }
  
  public void onDestroy() {
    super.onDestroy();
    // Removes the listener added in onServiceConnect.
    getSongPlayer().removeOnSongChangedListener(this);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
  }

  public boolean onContextItemSelected(MenuItem item) {
    return true;
  }



  public void onResume() {
    super.onResume();
    // A new receiver is made on each resume and unregistered in onPause, so it is registered only
    // while the activity is in the foreground.
    mReceiver = new SongDownloadReceiver(this);
    
    IntentFilter filter = new IntentFilter();
    filter.addAction("song_downloaded");
    registerReceiver(mReceiver, filter);
    // Clears the local-only flag on every resume; initializeAdapter sets it again from the
    // application setting whenever the adapter is rebuilt.
    mListSource.setLocalOnly(false);
  }
  
  public void onPause() {
    super.onPause();
    unregisterReceiver(this.mReceiver);
  }

  @Override
  public void onServiceConnect(CytevelService service) {
    super.onServiceConnect(service);
    getSongPlayer().addOnSongChangedListener(this);
    // The broadcast is addressed explicitly to CytevelService's component.
    Intent in = new Intent("com.yahoo.player.service.next");
    ComponentName serviceName = new ComponentName(this, CytevelService.class);
    in.setComponent(serviceName);
    sendBroadcast(in);

    // Until this runs the list has no adapter, so taps and notifyDatasetChanged depend on the
    // service having connected.
    setListAdapter(initializeAdapter(mListSource));

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // view mode 1: playlist contents, editable unless the playlist is fixed
    if (mViewMode == SongContainerActivity.PLAYLIST_MODE) {
      Playlist playlist = (Playlist) mSongContainer;
      // The menu items are added only when the immutable bit is clear in the playlist flags.
      if ((playlist.getFlags() & Playlist.FLAGS_IMMUTABLE) == 0) {
        OptionMenuHelper.addDeletePlaylist(menu);
        OptionMenuHelper.addEditPlaylist(menu);
      }
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Both handled cases break out of the switch and still reach super.onOptionsItemSelected.
    switch (item.getItemId()) {
    case OptionMenuHelper.MENU_DELETE_PLAYLIST: // delete playlist
      showDialog(DELETE_PLAYLIST_DIALOG);
      break;
    case OptionMenuHelper.MENU_EDIT_PLAYLIST: { // edit playlist
      Intent intent = new Intent(this, EditPlaylistActivity.class);
      Bundle bundle = new Bundle();
      bundle.putSerializable("playlist", mSongContainer);
      intent.putExtras(bundle);

      // onActivityResult matches SONG_REQUESTCODE to rebuild the source after an edit.
      startActivityForResultWithBreadCrumb(intent, SONG_REQUESTCODE);
    }
      break;
    }

    return super.onOptionsItemSelected(item);
  }

  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

    Song current = null;
    // Tapping the header leaves current null, which makes the task pick a random starting song.
    if (!v.equals(mShuffleHeader)) {
      // With a header, list position 0 is the header, so position 3 maps to adapter item 2.
      int pos = position - (mShuffleHeader == null ? 0 : 1);
      current = (Song) ((ListviewItem) getListAdapter().getItem(pos)).getWrappedObject();

      // Rows that wrap no song are ignored.
      if (current == null) {
        return;
      }
    }

    StartNowPlayingTask task = new StartNowPlayingTask(this, mListSource, current);
    task.execute((Void) null);
  }

  @Override
  public Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
    case DELETE_PLAYLIST_DIALOG: // delete playlist
      AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
      deleteBuilder.setTitle("Delete playlist?");
      deleteBuilder.setMessage("Really delete this playlist?");
      // Both prompts pass this activity as the positive-button listener, so either "Yes" ends up
      // in onClick.
      deleteBuilder.setPositiveButton("Yes", this);
      deleteBuilder.setNegativeButton("No", null);
      dialog = deleteBuilder.create();
      break;
    case DOWNLOAD_SONG_PROMPT: // download
      AlertDialog.Builder downloadBuilder = new AlertDialog.Builder(this);
      downloadBuilder.setTitle("Download");
      downloadBuilder.setMessage("Do you want to download this song ?");
      downloadBuilder.setPositiveButton("Yes", this);
      downloadBuilder.setNegativeButton("No", null);
      dialog = downloadBuilder.create();
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }

    return dialog;
  }

  /**
   * Deletes mSongContainer as a playlist; an SQLException is only logged, and the activity still
   * returns the refresh result so its caller reloads, then finishes.
   */
  public void onClick(DialogInterface dialog, int which) {
    Playlist playlist = (Playlist) mSongContainer;
    try {
      getDataBaseAdapter().getPlaylistAdapter().delete(playlist, null);
    } catch (SQLException e) {
      Log.e(TAG, e);
    }
    setResult(REFRESH_SOURCE_RESULT_CODE);
    finish();
  }

   protected int getTitleIconId() {
    // An explicit icon id wins; otherwise the action decides, e.g. mIconId -1 with
    // VIEW_SONGS_SEARCH gives the search icon, and any other action gives -1.
    return mIconId != -1 ? mIconId : mAction.equals("com.yahoo.player.VIEW_SONGS") ? R.drawable.breadcrumb_songs_icon_selector
        : mAction.equals("com.yahoo.player.VIEW_SONGS_SEARCH") ? R.drawable.breadcrumb_search_icon_selector : -1;
  }

  private String getListenType() {
    // Passed to ListSourceGenerator; "list" is used when there is no container.
    return mSongContainer != null ? mSongContainer.getListenType() : "list";
  }

  @Override
  public AsyncTask<Object, Object, Object> getInitAsyncTask() {
    return null;
  }

  private ListAdapter initializeAdapter(SongSource source) {
    // Applies the application's local-only setting to the source before the adapter reads from it.
    source.setLocalOnly(CytevelApplication.isLocalOnly(getApplicationContext()));
    ListAdapter adapter;

    // Playlist mode gets the plain indexed adapter; every other mode gets the sectioned one.
    if (mViewMode == SongContainerActivity.PLAYLIST_MODE) {
      adapter = new IndexArrayAdapter<>(this, R.layout.song_item, R.id.song_item, source);
    } else {
      adapter = new SectionedIndexedArrayAdapter<>(this, R.layout.song_item, R.id.song_item, source);
    }
    return adapter;
  }

  protected String getTitle(Bundle extras) {
    return mSongContainer != null ? mSongContainer.getName() : super.getTitle(extras);
  }

  public void onSongPaused(Song currentSong) {

  }

  public void onSongResumed(Song currentSong) {

  }

  public void onSongStopped(Song currentSong) {

  }

  private class UpdateGuihandler extends Handler {

    @Override
    public void handleMessage(Message message) {
      switch (message.what) {
      case WHAT_UPDATE_GUI:
        notifyDatasetChanged();
        break;
      }
    }

  }

  @SuppressWarnings("unchecked")
  public void notifyDatasetChanged() {
    // Returns without doing anything while no adapter is set, i.e. before the service connects.
    ArrayAdapter<Song> adapter = (ArrayAdapter<Song>) getListAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  public void onDatabaseReplaced() {
    if (getService() != null) {
      try {
        // The source is cloned for the new adapter, and mListSource is replaced only after the
        // adapter is built; a CloneNotSupportedException leaves the old source and adapter in
        // place.
        SongSource newSource = (SongSource) mListSource.clone();
        setListAdapter(initializeAdapter(newSource));
        mListSource = newSource;
      } catch (CloneNotSupportedException e) {
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The source is rebuilt only when the edit screen asked for a refresh.
    if (requestCode == SONG_REQUESTCODE && resultCode == REFRESH_SOURCE_RESULT_CODE) {
      if (getService() != null) {
        onDatabaseReplaced();
      }
    }
    // Set whatever the result was, so the parent screen also refreshes when this one closes.
    setResult(REFRESH_SOURCE_RESULT_CODE);
  }

  public void onStreamingStatus(int resultcode, Song currentSong) {

  }

  @Override
  public void onSongLoaded(Song song) {
    mHandler.sendEmptyMessage(WHAT_UPDATE_GUI);
  }

  @Override
  public void onSongPlayed(int resultcode, Song currentSong) {

  }

  @Override
  public void onSongStreamingUpdate(Song currentSong, long currentPosition, long percentPlayed) {

  }

  private class StartNowPlayingTask extends AsyncTask<Void, Void, NextSongGenerator> {
    private final Context context;
    private final ListSource<SongItem> mSource;
    private Song mCurrent;
    /**
     * Set to -1 when the source has no ids; when left at 0 and no generator is built,
     * onPostExecute shows an empty message.
     */
    private int error;

    public StartNowPlayingTask(Context ctx, ListSource<SongItem> source, Song current) {
      context = ctx;
      mSource = source;
      mCurrent = current;
    }

    @Override
    protected NextSongGenerator doInBackground(Void... params) {
      ListSourceGenerator gen = null;
      try {
        int pos = 0;
        List<Integer> ids;
        // In cytevel mode the play order comes from the shuffle generator, so pos stays 0 and
        // the empty-list check below does not apply.
        if (mCytevelMode) {
          // In cytevel mode the shuffle generator, seeded with the tapped song (null for the
          // header), gives the order, and pos stays 0.
          List<Song> songs = ((FetchNextSongListGenerator) SongGeneratorFactory.newInstinctiveSongShuffle(mCurrent))
              .getSongs();

          ids = new ArrayList<Integer>(songs.size());
          for (Song song : songs) {
            ids.add(song.getId());
          }
        } else {
          // Works on a copy of the ids, so the shuffle below does not reorder the source itself.
          ids = mSource.getCopyIds();
          if (ids.isEmpty()) {
            error = -1;
            return null;
          }

          // Linear search for the tapped song: ids [7, 3, 9] with song id 9 give pos 2; if the id
          // is missing, pos ends at ids.size().
          if (mCurrent != null) {
            for (Integer id : ids) {
              if (mCurrent.getId().equals(id)) {
                break;
              }
              pos++;
            }
          } else {
            // no song chosen: start with a random one
            Collections.shuffle(ids);
            Integer id = ids.get(0);
            mCurrent = getDataBaseAdapter().getSongAdapter().selectSingleSong(
                String.format("%s = %d", "song_id", id));
          }
        }

        // The play source is built from the same id list, and its initial data is fetched before
        // the generator uses it.
        ListSource<SongItem> playSource = new MusicPlayerSource(ids);
        playSource.fetchInitData(null);

        // The generator gets the starting song, the listen type, the database adapter, the play
        // source and the total song count.
        gen = new ListSourceGenerator(mCurrent, getListenType(), getDataBaseAdapter(), playSource, ids.size());
        gen.setPostion(pos);
      } catch (SQLException e) {
        Log.e(TAG, e);
      }
      return gen;
    }

    protected void onPostExecute(NextSongGenerator generator) {
      // A null generator means nothing to play; error picks the toast text, and any other value
      // leaves the message empty.
      if (generator == null) {
        String message = "";

        switch (error) {
        case -1:
          message = getResources().getString(R.string.message_no_songs_to_play);
          break;
        case 1:
          message = "no peers";
          break;
        case 2:
          message = "no connection";
          break;
        default:
          break;
        }
        StatusHandler.showToast(message, context);
      } else {
        // The new generator replaces the player's play order, and repeat is switched off before
        // the controls screen opens.
        getSongPlayer().setNextSongGenerator(generator);
        getSongPlayer().setRepeatMode(SongPlayer.REPEAT_OFF);
        Intent intent = new Intent(context, ControlsMenu.class);
        startActivityWithBreadCrum(intent);
      }
    }
  }

}
