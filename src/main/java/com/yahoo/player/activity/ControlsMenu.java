/*
 * Runs the now-playing screen. It shows the current song's cover, position, duration and streaming
 * progress, and offers dialogs to add the song to a playlist, jump to its album or artist, pick
 * alternative artwork, and fetch artist info or news. Song-player and artwork callbacks become
 * Messages that abstractHandleMessage turns into view updates through updateGuiControls and
 * setCoverArt, while a TimerControl drives onTick to move the seek bars. onServiceConnect creates
 * the ControlHandler that updateGuiControls and onTick call into, and onResume/onPause pair up the
 * broadcast receiver, song listener and artwork listener registrations. ConfigurationUnit carries
 * the artwork chooser, the song and the progress-dialog state across a configuration change.
 */
package com.yahoo.player.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.yahoo.guiutil.IndexArrayAdapter;
import com.yahoo.guiutil.TimerControl;
import com.yahoo.guiutil.TimerListener;
import com.yahoo.handler.StatusHandler;
import com.yahoo.listener.SeekBarListener;
import com.yahoo.model.ArtistNewsItem;
import com.yahoo.model.PlaylistItem;
import com.yahoo.model.sources.ListSource;
import com.yahoo.model.sources.PlaylistSource;
import com.yahoo.player.R;
import com.yahoo.player.receiver.SearchArtworkReceiver;
import com.yahoo.player.service.CytevelService;
import com.yahoo.player.view.ControlSeekBar;
import com.yahoo.util.ArtworkManager;
import com.yahoo.util.Formater;
import com.yahoo.util.ImageProcessing;
import com.yahoo.util.ViewUtil;
import com.yahoo.yahoo.ArtistInfo;

import cytevel.javacore.db.DataBaseAdapter;
import org.json.JSONException;
import cytevel.javacore.logger.Log;
import cytevel.javacore.media.SongActionListener;
import cytevel.javacore.media.SongPlayer;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Artwork;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.tasks.HostCommunicationTask;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the song-player callbacks, timer ticks, artwork download and decode callbacks, the
 * long press on the cover area and the clicks on the two artist buttons.
 */
public class ControlsMenu extends AbstractCytevelActivity implements SongActionListener, TimerListener, HostCommunicationTask.ArtworkDownloadListener, ArtworkManager.ArtworkDecodedListener, View.OnLongClickListener, View.OnClickListener {
    private static final String TAG = "ControlsMenu";

    /**
     * Codes for abstractHandleMessage; each is one more than the previous, so they run from 1 to 6
     * and never collide.
     */
    public static final int SONG_CHANGED_MESSAGE = 1;
    public static final int SONG_STOPPED = SONG_CHANGED_MESSAGE + 1;
    public static final int SET_SIMILAR_SONGS = SONG_STOPPED + 1;
    public static final int SHOW_TOAST_MESSAGE = SET_SIMILAR_SONGS + 1;
    public static final int SET_ARTWORK_MESSAGE = SHOW_TOAST_MESSAGE + 1;
    public static final int SHARE_MESSAGE = SET_ARTWORK_MESSAGE + 1;

    /**
     * Static so a request made before the activity exists survives; onStart shows the first-start
     * toast once and clears it.
     */
    private static boolean showWarning;

    /**
     * Static cache of the last title built from non-null extras, returned by getTitle when it is
     * called without extras.
     */
    private static String mTitle = "";

    private ControlSeekBar mSongSeekBar;
    private ControlSeekBar mStreamingSeekbar;

    private TextView mSongPositionView;
    private TextView mSongDurationView;

    /**
     * Null until the first cover is set, then points at whichever of mAlbumPicture1 and
     * mAlbumPicture2 is showing; setCoverArt uses the null state to skip the flip animation.
     */
    private ImageView mAlbumPicture;

    private ImageView mAlbumPicture1;
    private ImageView mAlbumPicture2;

    private final ImageFlipper mFlipper = new ImageFlipper();

    private TimerControl mTimerControl;
    private ProgressDialog mProgressDialog;
    private Dialog mPlaylistDialog;
    private SearchArtworkReceiver mReceiver;
    private int mIconId;
    /**
     * Streaming progress as a percentage, written by onSongStreamingUpdate, reset to 0 on a new
     * song or play event, and copied to the streaming bar on every tick.
     */
    private int mStreamingProgress;
    /**
     * Song the controls currently show; updateGuiControls compares against it so a repeated song
     * is ignored, and the Actions dialog reads its album and artist.
     */
    private Song mCurrentSong;
    /**
     * True while the cover shows the bundled thumb; the artwork chooser then has no reference
     * image to compare against and does not append the thumb again.
     */
    private boolean isDefaultArtwork;

    /**
     * Created in onServiceConnect; updateGuiControls, onTick and the song-changed message all call
     * into it, so they rely on the service having connected.
     */
    private ControlHandler mControlHandler;

    /**
     * Non-null while the alternative-artwork chooser is built or open; cleared when that dialog is
     * dismissed, and handed over in ConfigurationUnit on a configuration change.
     */
    private PrefferedArtworkImageAdapter mAdapter;
    private Dialog mArtworkDialog;
    private ConfigurationUnit mConfigurationUnit;
    private IndexArrayAdapter<Playlist> mPlaylistAdapter;
    /**
     * True means playback is already running, so onServiceConnect must not call playCurrent; a
     * configuration change always sets it true.
     */
    private boolean isNowPlaying;

    private boolean mIsBreadCrumItemClickable = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Four items are added here; onPrepareOptionsMenu then enables or disables three of them
        // from the current song.
        OptionMenuHelper.addAddToPlaylist(menu);

        OptionMenuHelper.addFromAlbum(menu);
        OptionMenuHelper.addFromArtist(menu);

        OptionMenuHelper.addSearchArtwork(menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean enabled_artwork = false;
        boolean enabled_artist = false;
        boolean enabled_album = false;
        // Reads the song from the service each time the menu opens, so the enabled state tracks
        // the player rather than mCurrentSong.
        Song item = getService().getSongPlayer().getCurrentSong();

        if (item != null) {
            // Artwork search is offered only when the song has no embedded artwork yet has an
            // artwork entry and a server id; album and artist items need those fields. With no
            // current song all three stay disabled.
            enabled_artwork = !ArtworkManager.isEmbeddedArtworkAvailable(this, item) && (item.getArtwork() != null) && (item.getServerId() != null);
            enabled_album = item.getAlbum() != null;
            enabled_artist = item.getArtist() != null;
        }

        menu.findItem(OptionMenuHelper.MENU_SEARCH_ARTWORKS).setEnabled(enabled_artwork);
        menu.findItem(OptionMenuHelper.MENU_FROM_ARTISTS).setEnabled(enabled_artist);
        menu.findItem(OptionMenuHelper.MENU_FROM_ALBUM).setEnabled(enabled_album);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The retained unit holds the artwork chooser with its decoded bitmaps, the song it
        // belongs to, and whether a progress dialog was up; onServiceConnect restores them only if
        // that song is still current.
        ConfigurationUnit unit = new ConfigurationUnit();
        unit._adapter = mAdapter;
        unit._song = mCurrentSong;

        unit._showProgress = (mProgressDialog != null) && mProgressDialog.isShowing();

        return unit;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case OptionMenuHelper.MENU_ADD_TO_PLAYLIST:
                // Adding to a playlist from the menu requires STATE_PLAY; the long-press Actions
                // dialog also accepts STATE_PAUSE.
                if ((getSongPlayer() != null) && (getSongPlayer().getState() == SongPlayer.STATE_PLAY)) {
                    showDialog(ADD_CURRENT_TO_PLAYLIST_DIALOG);
                }
                break;

            case OptionMenuHelper.MENU_SEARCH_ARTWORKS:
                // The progress dialog doubles as the marker of a pending search:
                // handleSearchArtworks ignores results while mProgressDialog is null.
                showProgressDialog();
                getService().searchAlternativeArtworks();
                break;
            case OptionMenuHelper.MENU_FROM_ALBUM:
                navigateToAlbum();
                break;
            case OptionMenuHelper.MENU_FROM_ARTISTS:
                navigateToArtist();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void setWarningOnDisplay() {
        showWarning = true;
    }

    /**
     * Called when the activity is first created
     */
    @Override
    public void onCreate(Bundle icicle) {
        Bundle extras = getIntent().getExtras();

        // onCreate reads the extras without a null check, so the starting intent has to carry
        // extras.
        String type = extras.getString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL");

        setContentView(R.layout.controls);

        // When opened with the play-songs-like breadcrumb icon, the breadcrumb item is reported as
        // not clickable through isBreadCrumbItemClickable.
        if (extras.getInt("com.yahoo.player.ICON_ID") == R.drawable.breadcrumb_play_songs_like_icon_selector) {
            mIsBreadCrumItemClickable = false;
        }

        super.onCreate(icicle);

        // The extra must name a BreadCrumbTrail.Type constant; Enum.valueOf throws
        // IllegalArgumentException for any other string.
        if (type != null) {
            BreadCrumbTrail.deleteControlsMenu(BreadCrumbTrail.Type.valueOf(type));
        }

        mTimerControl = new TimerControl(this);
        mSongPositionView = (TextView) findViewById(R.id.song_position);

        mSongDurationView = (TextView) findViewById(R.id.song_duration);

        mAlbumPicture1 = (ImageView) findViewById(R.id.albumpicture1);
        mAlbumPicture2 = (ImageView) findViewById(R.id.albumpicture2);

        // Non-null only when the activity is recreated after a configuration change, holding what
        // onRetainNonConfigurationInstance returned.
        mConfigurationUnit = (ConfigurationUnit) getLastNonConfigurationInstance();
        if (mConfigurationUnit != null) {
            isNowPlaying = true;
        } else {
            // A missing PLAY extra reads as false, which makes onServiceConnect start playback
            // with playCurrent.
            isNowPlaying = extras.getBoolean("com.yahoo.controlmenu.PLAY");
        }

        View imagelayout = findViewById(R.id.AlbumPictureLayout);
        // A long press anywhere on the cover area opens the Actions dialog through onLongClick.
        imagelayout.setLongClickable(true);
        imagelayout.setOnLongClickListener(this);

        mSongSeekBar = (ControlSeekBar) findViewById(R.id.seek);

        mStreamingSeekbar = (ControlSeekBar) findViewById(R.id.seek_streaming);
        // The streaming bar is display only; its value comes from mStreamingProgress on each tick.
        mStreamingSeekbar.setClickable(false);
        mStreamingSeekbar.setEnabled(false);

        findViewById(R.id.artist_info_button).setOnClickListener(this);
        findViewById(R.id.artist_news_button).setOnClickListener(this);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a dialog is shown, so text, adapters and listeners are rebuilt on each
        // show rather than once in onCreateDialog.
        switch (id) {
            case CREATE_PLAYLIST_DIALOG: {
                final EditText et = ((EditText) dialog.findViewById(R.id.create_playlist_edit_text));
                // The name field is reset on every show, so a previously typed name is not kept.
                et.setText("Untitiled");

                final Button ok = (Button) dialog.findViewById(R.id.Positive);
                final Button cancel = (Button) dialog.findViewById(R.id.Negative);
                final CheckBox cb = (CheckBox) dialog.findViewById(R.id.create_playlist_cb_sync);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.Positive) {
                            String name = et.getText()
                                    .toString()
                                    .trim();
                            // Names need at least two characters after trimming; for example " a "
                            // trims to "a" of length 1 and gets the empty-name toast.
                            if (name.length() > 1) {
                                Playlist playlist = new Playlist(name);

                                ArrayList<Song> songs = new ArrayList<Song>();
                                songs.add(getSongPlayer().getCurrentSong());
                                playlist.setSongs(songs);

                                if (cb.isChecked()) {
                                    // A checked box stores NSFlags 1 on the new playlist;
                                    // unchecked leaves whatever Playlist sets by default.
                                    playlist.setNSFlags(1);
                                }

                                // Insertion runs in the background; the dialog closes only when
                                // InsertPlaylistTask reports success, so a taken name leaves it
                                // open for another try.
                                new InsertPlaylistTask(playlist).execute((Void) null);
                            } else {
                                StatusHandler.showToast(R.string.message_empty_playlist_name, ControlsMenu.this);
                            }
                        } else if (v.getId() == R.id.Negative) {
                            dismissDialog(CREATE_PLAYLIST_DIALOG);
                        }
                    }
                };

                ok.setOnClickListener(listener);
                cancel.setOnClickListener(listener);
            }
            break;
            case ADD_CURRENT_TO_PLAYLIST_DIALOG:

                // Kept so onServiceConnect can rebuild this dialog's list and click handling when
                // the service connects after the dialog was prepared.
                mPlaylistDialog = dialog;
                if (getService() != null) {
                    ListView listview = (ListView) dialog.findViewById(android.R.id.list);
                    // DialogPlaylistSource prepends a "Create New Playlist" row, which is why
                    // position 0 below means create and every other position is a real playlist.
                    PlaylistSource source = new DialogPlaylistSource();

                    source.setMutable(true);
                    mPlaylistAdapter = new IndexArrayAdapter<Playlist>(this, R.layout.dialog_item, R.id.playlist_item, source);

                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                            if (position == 0) {
                                showDialog(CREATE_PLAYLIST_DIALOG);
                                // The create dialog is shown before this one is dismissed, so the
                                // user moves straight from the list to the name entry.
                                dismissDialog(ADD_CURRENT_TO_PLAYLIST_DIALOG);
                            } else {
                                Playlist playlist = ((IndexArrayAdapter<Playlist>) parent.getAdapter()).getItem(position).getWrappedObject();

                                // Adds the player's current song to the chosen playlist in the
                                // background; InsertSong closes this dialog afterwards whether or
                                // not the insert succeeded.
                                new InsertSong(playlist, getSongPlayer().getCurrentSong()).execute((Void) null);
                            }
                        }
                    });
                    listview.setAdapter(mPlaylistAdapter);
                }
                break;
            case TO_ARTIST_ALBUMS_DIALOG: {
                ListView listview = (ListView) dialog.findViewById(android.R.id.list);

                // Three fixed entries in this order: add to playlist (0), album (1), artist (2);
                // getView and isEnabled rely on these positions.
                ArrayAdapter<DialogEntry> adapter = new ArrayAdapter<DialogEntry>(this, R.layout.dialog_item, R.id.playlist_item) {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        DialogEntry entry = getItem(position);
                        View view = super.getView(position, convertView, parent);
                        ImageView imageView = (ImageView) view.findViewById(R.id.row_item_icon);
                        imageView.setBackgroundResource(entry.iconId);
                        TextView textView = (TextView) view.findViewById(R.id.playlist_item);
                        textView.setText(entry.textId);
                        
                        View separator = view.findViewById(R.id.song_separator_down);
                        View last_separator = view.findViewById(R.id.last_elem_separator);
                        // Position 2 is the final row, so it swaps the normal separator for the
                        // last-element one.
                        if (position == 2) {
                        	separator.setVisibility(View.GONE);
                        	last_separator.setVisibility(View.VISIBLE);
                        } else {
                        	separator.setVisibility(View.VISIBLE);
                        	last_separator.setVisibility(View.GONE);
                        }

                        return view;
                    }

                    // Album and artist rows are disabled when the shown song lacks that field;
                    // this reads mCurrentSong, which updateGuiControls sets before the cover can
                    // be long-pressed.
                    public boolean isEnabled(int position) {
                        if (position == 1) {
                            return mCurrentSong.getAlbum() != null;
                        } else if (position == 2) {
                            return mCurrentSong.getArtist() != null;
                        }
                        return super.isEnabled(position);
                    }
                };

                adapter.add(new DialogEntry(R.string.menu_add_to_playlist, R.drawable.pop_up_add_to_playlist_selector) {

                    public void onClick() {
                        // Accepts paused playback as well as playing, unlike the options-menu
                        // path.
                        if ((getSongPlayer() != null) && ((getSongPlayer().getState() == SongPlayer.STATE_PLAY) || (getSongPlayer().getState() == SongPlayer.STATE_PAUSE))) {
                            showDialog(ADD_CURRENT_TO_PLAYLIST_DIALOG);
                        }
                    }
                });

                adapter.add(new DialogEntry(R.string.menu_from_album, R.drawable.pop_up_album_icon_selector) {

                    public void onClick() {
                        navigateToAlbum();
                    }
                });

                adapter.add(new DialogEntry(R.string.menu_from_artist, R.drawable.pop_up_artists_icon_selector) {

                    public void onClick() {
                        navigateToArtist();
                    }
                });

                listview.setAdapter(adapter);

                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                        DialogEntry entry = (DialogEntry) parent.getItemAtPosition(position);
                        // Each entry runs its own onClick and the Actions dialog then closes, so a
                        // follow-up dialog opened by the entry stays on screen.
                        entry.onClick();
                        dialog.dismiss();
                    }

                });
            }
            break;
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Each id is created once; the content of the playlist and Actions dialogs is filled in
        // later by onPrepareDialog.
        Dialog dialog;
        switch (id) {
            case CREATE_PLAYLIST_DIALOG:
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.edittextview);
                dialog.setTitle("Create New Playlist");
                break;
            case PROGRESS_DIALOG:
                // ProgressDialog.show returns an indeterminate dialog that is already showing.
                dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
                break;
            case ADD_CURRENT_TO_PLAYLIST_DIALOG:
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.control_dialog);
                dialog.setTitle("Playlists");
                break;
            case TO_ARTIST_ALBUMS_DIALOG:
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.control_dialog);
                dialog.setTitle("Actions");
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh receiver listens for "control_menu" and "artist_news"; it is unregistered in
        // onPause, so broadcasts sent while paused do not reach this screen.
        mReceiver = new SearchArtworkReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("control_menu");
        filter.addAction("artist_news");
        registerReceiver(mReceiver, filter);

        if (getSongPlayer() != null) {
            getSongPlayer().addOnSongChangedListener(this);
            // Catches up with a song change that happened while paused; if the song is unchanged
            // updateGuiControls does nothing.
            updateGuiControls(getSongPlayer().getCurrentSong());
        }
        if (getService() != null) {
            getService().getJavaCore().registerArtworkListener(this);
        }

    }

    @Override
    protected void onStart() {
        // The first-start toast appears at most once, because the static flag is cleared right
        // after.
        if (showWarning) {
            StatusHandler.showToast(StatusHandler.DIALOG_FIRST_START, this);
            showWarning = false;
        }
        super.onStart();
    }

    private void requestCoverArt(Song song) {
        String coverArt = song.getArtwork() != null ? song.getArtwork().getName() : null;
        if (coverArt != null) {
            // Requests 340 dp square artwork in pixels; with density 2.0 that is 680 by 680.
            float density = getResources().getDisplayMetrics().density;

            ArtworkManager manager = ArtworkManager.getInstance();
            // A cache hit is reported through onArtworkDecoded at once; a miss asks the manager to
            // decode and call this activity back, so both paths reach setCoverArt through the same
            // message.
            Bitmap bitmap = manager.getCachedBitmap(coverArt, (int) (340 * density), (int) (340 * density));
            if (bitmap == null) {
                manager.requestArtwork(coverArt, (int) (340 * density), (int) (340 * density), this);
            } else {
                onArtworkDecoded(coverArt, (int) (340 * density), (int) (340 * density));
            }
        } else {
            // With no artwork a null path is sent, so the message handler's lookup returns no
            // bitmap unless the cache holds one and setCoverArt falls back to the default thumb.
            onArtworkDecoded(null, 0, 0);
        }
    }

    private void updateGuiControls(Song song) {
        // Repeated calls for the song already shown, or with no song, do nothing. Only a different
        // song resets the seek bar, duration, streaming progress and cover.
        if (song != null && !song.equals(mCurrentSong)) {
            mCurrentSong = song;
            mSongSeekBar.setEnabled(true);

            requestCoverArt(song);
            // Durations are kept in milliseconds and the bar works in whole seconds; 215000 ms
            // gives a maximum of 215.
            int songDuration = (int) (song.getDuration() / 1000);
            mStreamingProgress = 0;
            mSongSeekBar.setMax(songDuration);
            mSongSeekBar.setProgress(0);
            mSongDurationView.setText(Formater.formatSongDuration(songDuration));
            mSongPositionView.setText(Formater.formatSongDuration(0));

            // Requires mControlHandler, which exists only after onServiceConnect.
            mControlHandler.updateControls(song);
        }
    }

    @Override
    public void onServiceConnect(CytevelService service) {
        super.onServiceConnect(service);

        // Created before updateGuiControls below, which calls into it.
        mControlHandler = new ControlHandler(this);

        mSongSeekBar.setAdditionalViews(findViewById(R.id.seekbar_additional_layout));
        mSongSeekBar.setOnSeekBarChangeListener(new SeekBarListener(getService()));

        mStreamingSeekbar.setAdditionalViews(findViewById(R.id.streaming_additional_layout));
        
        getSongPlayer().clearHistory();
        getSongPlayer().addOnSongChangedListener(this);

        // Only a fresh launch that asked for playback starts the current song; after rotation or
        // when already playing this is skipped.
        if (!isNowPlaying) {
            getSongPlayer().playCurrent();
        }

        Song currentSong = getSongPlayer().getCurrentSong();
        // With nothing to play the screen closes and the home screen opens instead.
        if (currentSong == null) {
            finish();
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
        } else {
            updateGuiControls(currentSong);
        }

        // Starts the ticks that move the seek bars; onFinish restarts the timer each time it runs
        // out.
        mTimerControl.startTimer();
        if ((mConfigurationUnit != null)) {
            // Retained state is applied only if the player still has the same song, otherwise the
            // saved chooser and progress flag are dropped.
            if (service.getSongPlayer().getCurrentSong().equals(mConfigurationUnit._song)) {
                if (mConfigurationUnit._adapter != null) {
                    mAdapter = mConfigurationUnit._adapter;
                    // Reopens the chooser for the song its bitmaps were searched for, which the
                    // click handler compares with mCurrentSong.
                    showArtworkDialog(mAdapter._song);
                }

                if (mConfigurationUnit._showProgress) {
                    showProgressDialog();
                }
            }
        }

        // If the playlist dialog was prepared before the service connected, its list is rebuilt
        // here with the same create-row and insert handling as onPrepareDialog.
        if (mPlaylistDialog != null) {
            ListView listview = (ListView) mPlaylistDialog.findViewById(android.R.id.list);
            DialogPlaylistSource source = new DialogPlaylistSource();

            source.setMutable(true);
            mPlaylistAdapter = new IndexArrayAdapter<Playlist>(this, R.layout.dialog_item, R.id.playlist_item, source);

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                    if (position == 0) {
                        showDialog(CREATE_PLAYLIST_DIALOG);
                        dismissDialog(ADD_CURRENT_TO_PLAYLIST_DIALOG);
                    } else {
                        Playlist playlist = ((IndexArrayAdapter<Playlist>) parent.getAdapter()).getItem(position).getWrappedObject();

                        new InsertSong(playlist, getSongPlayer().getCurrentSong()).execute((Void) null);

                    }
                }
            });
            listview.setAdapter(mPlaylistAdapter);
        }

        // Registered again here as well as in onResume so artwork callbacks also arrive when the
        // service connects after onResume.
        service.getJavaCore().registerArtworkListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Mirrors onResume, so the receiver and both listeners are registered only while the
        // screen is in the foreground.
        unregisterReceiver(mReceiver);
        if (getSongPlayer() != null) {
            getSongPlayer().removeOnSongChangedListener(this);
        }
        if (getService() != null) {
            getService().getJavaCore().unregisterArtworkListener(this);
        }
    }

    private void releaseImageView(ImageView imageView) {
        // Detach the bitmap behind this view and recycle it
        if (imageView != null) {
            BitmapDrawable drawable = ((BitmapDrawable) imageView.getDrawable());
            imageView.setImageDrawable(null);

            if (drawable != null) {
                drawable.getBitmap().recycle();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The timer stops first so no tick reaches views that are released below.
        mTimerControl.stopTimer();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (mArtworkDialog != null) {
            mArtworkDialog.dismiss();
            mArtworkDialog = null;
            mAdapter = null;
        }

        try {
            // Android's dismissDialog throws IllegalArgumentException when that dialog was never
            // shown, so the exception is swallowed here.
            dismissDialog(CREATE_PLAYLIST_DIALOG);
        } catch (IllegalArgumentException e) {

        }
        // Frees the bitmaps behind both cover views before the references are dropped.
        ViewUtil.releaseImageView(mAlbumPicture);
        ViewUtil.releaseImageView(mAlbumPicture1);
        ViewUtil.releaseImageView(mAlbumPicture2);

        mAlbumPicture = null;
        mAlbumPicture1 = null;
        mAlbumPicture2 = null;
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onTick(long seconds) {
        // Position updates only while playing or paused; positions are milliseconds turned into
        // whole seconds, so 95400 ms shows as 95.
        if (getSongPlayer().getState() == SongPlayer.STATE_PLAY || getSongPlayer().getState() == SongPlayer.STATE_PAUSE) {
            int position = (int) (getSongPlayer().getPosition() / 1000);
            mSongPositionView.setText(Formater.formatSongDuration(position));
            mSongSeekBar.setProgress(position);
        }
        // The streaming bar is refreshed on every tick whatever the player state.
        mStreamingSeekbar.setProgress(mStreamingProgress);
        mControlHandler.onTick(seconds);
    }

    @Override
    protected int getTitleIconId() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Defaults to 0 when there are no extras or the key is absent.
        mIconId = 0;

        if (extras != null) {
            mIconId = extras.getInt("com.yahoo.player.ICON_ID");
        }

        return mIconId;
    }

    @Override
    protected String getTitle(Bundle extras) {
        if (extras == null) {
            // With no extras the cached static title from an earlier call is reused.
            return mTitle;
        } else {
            mTitle = super.getTitle(extras);
            return mTitle;
        }
    }

    @Override
    public void abstractHandleMessage(Message message) {

        switch (message.what) {
            case SONG_CHANGED_MESSAGE: {
                // A new song restarts the timer so position updates resume.
                mTimerControl.startTimer();
                Song song = (Song) message.getData()
                        .getSerializable("song");
                mControlHandler.onSongLoaded(song);
                if (song != null) {
                    updateGuiControls(song);
                } else {
                    StatusHandler.showToast(StatusHandler.DIALOG_END_PLAYLIST, this);
                }
            }
            break;
            case SHOW_TOAST_MESSAGE:
                int id = message.getData()
                        .getInt("MessageId");
                StatusHandler.showToast(id, this);
                break;
            case SET_ARTWORK_MESSAGE: {
                String path = message.getData()
                        .getString("path");
                // Looks up the decoded bitmap by the path and the size that onArtworkDecoded put
                // in arg1 and arg2.
                Bitmap bitmap = ArtworkManager.getInstance()
                        .getCachedBitmap(path, message.arg1, message.arg2);
                setCoverArt(bitmap);
            }
            break;
            case SONG_STOPPED: {
                // Only the seek bar goes back to 0; the position text keeps its last value until
                // the next tick.
                mSongSeekBar.setProgress(0);
            }
            break;
            case SHARE_MESSAGE: {
                int code = message.getData()
                        .getInt("code");
                switch (code) {
                    // Code 4 opens the "url" entry of the data map with an ACTION_VIEW intent; any
                    // other code is ignored.
                    case 4: {
                        @SuppressWarnings("unchecked")
                        HashMap<Object, Object> data = (HashMap<Object, Object>) message.getData()
                                .getSerializable("data");
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) data.get("url")));

                        startActivity(myIntent);
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            default:
                break;
        }
    }

    // Handles the result of the alternative artwork search
    public void handleSearchArtworks(final Song song, ArrayList<byte[]> artworks) {
        // Ignores results when no search is pending, nothing came back, or no cover has been set
        // yet; the adapter below reads the current cover from mAlbumPicture.
        if ((mProgressDialog == null) || (artworks == null) || artworks.isEmpty() || (mAlbumPicture == null)) {
            return;
        }
        dissmisProgressDialog();

        // The adapter decodes, scales and filters the results before the chooser opens.
        mAdapter = new PrefferedArtworkImageAdapter(song, artworks);
        showArtworkDialog(song);
    }

    public void handleArtistNews(int id, ArrayList<ArtistNewsItem.ArtistNews> news) {
        // Results are acted on only while the progress dialog is up; either way the dialog is
        // closed afterwards.
        if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
            switch (id) {
                // FetchArtistIdTask turns its failures into id -1.
                case -1:
                    StatusHandler.showToast(StatusHandler.DIALOG_CONNECTION_PROBLEM, this);
                    break;

                case 0:
                    StatusHandler.showToast("Sorry, no news available for this artist", this);
                    break;
                default:
                    if (news.size() > 0) {
                        navigateToArtistNews(id, news);
                    } else {
                        StatusHandler.showToast("Sorry, no news available for this artist", this);
                    }
            }
        }
        dissmisProgressDialog();
    }

    private void showArtworkDialog(final Song song) {
        mArtworkDialog = new Dialog(this, R.style.NoTitleDialog);
        mArtworkDialog.setContentView(R.layout.preferred_artwork_dialog);
        // A borderless dialog whose gallery lists the filtered candidates from mAdapter.
        Gallery gallery = (Gallery) mArtworkDialog.findViewById(R.id.gallery);
        gallery.setAdapter(mAdapter);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                PrefferedArtworkImageAdapter adapter = ((PrefferedArtworkImageAdapter) parent.getAdapter());
                // The cover changes only if the chooser's song is still playing; the choice is
                // saved either way.
                if (song.equals(mCurrentSong)) {
                    setCoverArt((Bitmap) adapter.getItem(position));
                }
                mArtworkDialog.dismiss();
                // The default thumb, appended last when it was added, is saved as -1. It has no
                // entry in indexes, and getBitmapIndex would unbox a missing one for it.
                if (!adapter.indexes.containsKey(adapter.getItem(position))) {
                    getService().saveAlternativeArtwork(-1);
                } else {
                    // Maps the gallery position back to the candidate's place in the search
                    // results; if results 0 to 3 came back and 1 was dropped as similar, gallery
                    // position 1 saves index 2.
                    getService().saveAlternativeArtwork(mAdapter.getBitmapIndex(position));
                }
                // Tells the calling activity to refresh its list because the song's artwork
                // changed.
                ControlsMenu.this.setResult(REFRESH_SOURCE_RESULT_CODE);
            }
        });

        mArtworkDialog.show();
        mArtworkDialog.setCancelable(true);
        mArtworkDialog.setCanceledOnTouchOutside(true);
        mArtworkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dropping the adapter here means a configuration change after dismissal does not
                // reopen the chooser.
                mAdapter = null;
            }
        });
    }

    private void showProgressDialog() {
        // A new dialog on each call; tapping outside cancels it, after which dissmisProgressDialog
        // sees it as not showing.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Searching. Please wait...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(true);
        mProgressDialog.show();
    }

    private void dissmisProgressDialog() {
        // Clears the reference only when the dialog was still showing.
        if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public AsyncTask<Object, Object, Object> getInitAsyncTask() {
        // No initial background task is needed for this screen.
        return null;
    }

    @Override
    protected boolean isBreadCrumbItemClickable() {
        // False when opened from the play-songs-like breadcrumb, as decided in onCreate.
        return mIsBreadCrumItemClickable;
    }

    @Override
    public void onSongPaused(Song song) {
    }

    @Override
    public void onSongResumed(Song song) {
    }

    @Override
    public void onSongStopped(Song song) {
        // Handled by calling abstractHandleMessage directly instead of queuing, so the seek bar
        // reset runs on the calling thread.
        Message message = new Message();
        message.what = SONG_STOPPED;
        abstractHandleMessage(message);
    }

    @Override
    public void onFinish() {
        // Restarting on finish keeps ticks coming for as long as the activity lives.
        mTimerControl.startTimer();
    }

    @Override
    public void onArtworksDownloaded(ArrayList<Song> songs, String _filePath) {
        Song song = getSongPlayer().getCurrentSong();
        // Only a download that includes the current song replaces its artwork and reloads the
        // cover.
        if ((song != null) && songs.contains(song)) {
            song.setArtwork(new Artwork(_filePath));
            requestCoverArt(song);
        }
    }

    @Override
    public int getControlsThumbType() {
        // Tells the shared controls navigation that this is the now-playing view.
        return ControlsNavigation.NOW_PALYING_VIEW;
    }

    private void setCoverArt(Bitmap bitmap) {
        if (mAlbumPicture != null) {
            // The bitmap currently shown is handed back to ArtworkManager before a new one
            // replaces it.
            Drawable drawable = mAlbumPicture.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                ArtworkManager loader = ArtworkManager.getInstance();
                loader.releaseBitmap(((BitmapDrawable) drawable).getBitmap());
            }
        }
        final boolean flip = (mAlbumPicture != null); // No flipping when loading the first picture
        if ((mAlbumPicture1 != null) && (mAlbumPicture2 != null)) {
            // Alternates between the two views: the first call picks mAlbumPicture1 without
            // flipping, the second flips 1 out and 2 in, the third 2 out and 1 in, and so on.
            ImageView incomming = mAlbumPicture1.equals(mAlbumPicture) ? mAlbumPicture2 : mAlbumPicture1;
            if (bitmap != null) {
                incomming.setImageBitmap(bitmap);
                isDefaultArtwork = false;
            } else {
                // Without a bitmap the bundled thumb is shown and the flag lets the artwork
                // chooser know no real cover exists.
                incomming.setImageResource(R.drawable.android_cytevel_thumb);
                isDefaultArtwork = true;
            }

            // The slide direction follows the player's last action: skipping back gives +1, anything
            // else gives -1.
            int direction = (getSongPlayer().getLastAction() == CytevelService.InstinctiveSongPlayer.ACTION_SKIP_PREV) ? 1 : -1;
            if (flip) {
                mFlipper.flip(mAlbumPicture, incomming, direction);
            }
            // The incoming view becomes the current cover, so the next call flips the other way
            // round.
            mAlbumPicture = incomming;
        }
    }

    @Override
    public void onArtworkDecoded(String path, int w, int h) {
        // The path and the requested size travel in the message so the handler can fetch the same
        // cached bitmap.
        Message message = obtainMessage();
        message.arg1 = w;
        message.arg2 = h;
        message.what = SET_ARTWORK_MESSAGE;

        Bundle data = new Bundle();
        data.putString("path", path);
        message.setData(data);
        abstractSendMessage(message);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press so no click follows it.
        showDialog(TO_ARTIST_ALBUMS_DIALOG);
        return true;
    }

    @Override
    public void onSongStreamingUpdate(Song song, long size, long offset) {
        if (song.equals(getSongPlayer().getCurrentSong())) {
            // Percentage of the file streamed; with size 1,000,000, offset 500,000 and file size
            // 3,000,000 it is 50.
            mStreamingProgress = (int) (100.0 * ((double) (size + offset) / song.getFileSize().intValue()));
        }
    }

    @Override
    public void onStreamingStatus(int status, Song song) {
    }

    @Override
    public void onSongLoaded(Song song) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("song", song);
        Message message = obtainMessage();
        message.what = SONG_CHANGED_MESSAGE;
        message.setData(bundle);
        abstractSendMessage(message);
    }

    @Override
    public void onSongPlayed(int action, Song song) {
        // Each newly played song restarts the streaming bar from empty.
        mStreamingProgress = 0;
    }

    /**
     * Holder returned by onRetainNonConfigurationInstance and read back in onCreate and
     * onServiceConnect.
     */
    private static class ConfigurationUnit {
        public PrefferedArtworkImageAdapter _adapter;
        public Song _song;
        public boolean _showProgress = false;
    }

    /**
     * Text and icon resource ids for one Actions row; the list rows override onClick, and the base
     * one does nothing.
     */
    private class DialogEntry {
        public DialogEntry(int textId, int iconId) {
            this.textId = textId;
            this.iconId = iconId;
        }

        int textId;
        int iconId;

        public void onClick() {
        }
    }

    /**
     * Builds the alternative-artwork choices: decodes each candidate, scales it to 256 by 256,
     * drops those too close to the current cover or to an earlier kept candidate, then appends the
     * bundled thumb. indexes maps each kept bitmap to its position in the search results.
     */
    private class PrefferedArtworkImageAdapter extends BaseAdapter {
        private static final int BITMAP_SCALE_SIZE = 256;
        /**
         * Histogram-intersection level that counts as similar, compared over 16 bins per
         * dimension.
         */
        private static final float THRESHOLD = 0.9f;
        private static final int BINS = 16;
        private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        private final HashMap<Bitmap, Integer> indexes = new HashMap<Bitmap, Integer>();
        protected Song _song;

        public PrefferedArtworkImageAdapter(Song song, ArrayList<byte[]> data) {
            _song = song;

            Bitmap referenceBitmap = null;
            // A reference exists only when a real cover is shown; it is scaled to the same 256
            // size so histograms compare like with like.
            if (!isDefaultArtwork) {
                Drawable drawable = mAlbumPicture.getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    Bitmap drawableBitmap = ((BitmapDrawable) drawable).getBitmap();
                    referenceBitmap = Bitmap.createScaledBitmap(drawableBitmap, BITMAP_SCALE_SIZE, BITMAP_SCALE_SIZE, true);
                }
            }

            // skip artworks that look like the current one
            int count = data.size();
            // Candidates that fail to decode are skipped, but the loop index still counts them, so
            // saved indexes match the original result order.
            for (int i = 0; i < count; ++i) {
                byte[] bitmapAsBytes = data.get(i);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapAsBytes, 0, bitmapAsBytes.length);

                if (bitmap != null) {
                    Bitmap tmp = Bitmap.createScaledBitmap(bitmap, BITMAP_SCALE_SIZE, BITMAP_SCALE_SIZE, true);
                    // A bitmap already 256x256 comes back as the same object and is kept.
                    if (tmp != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = tmp;

                    if (referenceBitmap != null) {
                        // Against the reference, a candidate is kept only below 0.9; exactly 0.9
                        // counts as similar and is dropped.
                        if (ImageProcessing.MultiDimHistrogramIntersection(referenceBitmap, bitmap, BINS) < THRESHOLD) {
                            bitmaps.add(bitmap);
                            indexes.put(bitmap, i);
                        }
                    } else {
                        // With no reference the first decoded candidate is kept and becomes the
                        // reference; for results A, B, C, B is kept only if its intersection with
                        // A is below 0.9.
                        referenceBitmap = bitmap;
                        bitmaps.add(bitmap);
                        indexes.put(bitmap, i);
                    }
                }
            }

            // remove similar
            for (int i = 0; i < bitmaps.size(); ++i) {
                ArrayList<Bitmap> toRemove = new ArrayList<Bitmap>();
                for (int j = i + 1; j < bitmaps.size(); ++j) {
                    if (ImageProcessing.MultiDimHistrogramIntersection(bitmaps.get(i), bitmaps.get(j), BINS) > THRESHOLD) {
                        toRemove.add(bitmaps.get(j));
                    }
                }
                bitmaps.removeAll(toRemove);
            }

            // add default
            if (!isDefaultArtwork) {
                // Added last and never put in indexes, which is how the click handler recognises
                // it and saves -1.
                Bitmap defaultArtwork = BitmapFactory.decodeResource(getResources(), R.drawable.android_cytevel_thumb);
                bitmaps.add(defaultArtwork);
            }
        }

        public int getCount() {
            return bitmaps.size();
        }

        public Object getItem(int position) {
            return bitmaps.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row per call and shows the bitmap at that position.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.preferred_artwork, null);
            ImageView iv = (ImageView) view.findViewById(R.id.artwork);
            iv.setImageBitmap(bitmaps.get(position));

            return view;
        }

        public int getBitmapIndex(int position) {
            // Valid only for candidates from the search; the appended thumb has no entry.
            return indexes.get(getItem(position));
        }
    }

    /**
     * Slides the old cover out and the new one in horizontally by the old view's width over 500
     * ms.
     */
    private class ImageFlipper {
        private static final int DURATION = 500;

        public void flip(ImageView outgoing, ImageView incomming, int direction) {
            // Any positive value becomes 1 and anything else -1.
            direction = direction > 0 ? 1 : -1;

            // With width 480 and direction -1 the outgoing view moves from 0 to -480 while the
            // incoming one moves from +480 to 0.
            TranslateAnimation animOut = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, outgoing.getWidth() * direction, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
            animOut.setDuration(DURATION);
            animOut.initialize(outgoing.getWidth(), outgoing.getHeight(), outgoing.getWidth(), outgoing.getHeight());
            animOut.setRepeatCount(0);

            TranslateAnimation animIn = new TranslateAnimation(Animation.ABSOLUTE, outgoing.getWidth() * -direction, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
            animIn.setDuration(DURATION);
            animIn.initialize(outgoing.getWidth(), outgoing.getHeight(), outgoing.getWidth(), incomming.getHeight());
            animIn.setRepeatCount(0);

            animOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    // Only when the slide ends is the incoming view shown for good and the
                    // outgoing one removed from layout.
                    incomming.setVisibility(View.VISIBLE);
                    outgoing.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            outgoing.startAnimation(animOut);
            incomming.startAnimation(animIn);
        }
    }

    private class InsertPlaylistTask extends AsyncTask<Void, Void, Boolean> {
        private final Playlist _playlist;

        public InsertPlaylistTask(Playlist playlist) {
            _playlist = playlist;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Either a general SQL failure or a constraint violation counts as failure.
            boolean result = true;
            try {
                getDataBaseAdapter().getPlaylistAdapter().insert(_playlist);
            } catch (SQLException e) {
                result = false;
            } catch (SQLiteConstraintException e) {
                result = false;
            }

            return result;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Every failure is reported as a name that already exists.
            StatusHandler.showToast(result ? R.string.message_playlist_created : R.string.message_playlist_name_exists, ControlsMenu.this);
            if (result) {
                dismissDialog(CREATE_PLAYLIST_DIALOG);
            }
        }
    }

    private class InsertSong extends AsyncTask<Void, Void, Void> {
        private final Playlist _pls;
        private final Song _song;

        public InsertSong(Playlist playlist, Song song) {
            _pls = playlist;
            _song = song;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A failed insert is only logged; the user gets no message.
                getDataBaseAdapter().getPlaylistAdapter().insertSong(_pls, _song);
            } catch (SQLException e) {
                Log.e(TAG, e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            dismissDialog(ADD_CURRENT_TO_PLAYLIST_DIALOG);
        }
    }

    /**
     * Playlist source for the add-to-playlist dialog, with a "Create New Playlist" row placed
     * before the stored playlists.
     */
    private class DialogPlaylistSource extends PlaylistSource {

        private static final long serialVersionUID = 8521899792330127268L;

        /**
         * Prepends a "Create New Playlist" entry
         */
        @Override
        public ArrayList<PlaylistItem> getAllItems(DataBaseAdapter db, int offset, int length, String where) throws SQLException {
            ArrayList<PlaylistItem> items = super.getAllItems(db, offset, length, where);
            // The fake row wraps an empty Playlist and only changes how it renders: icon hidden,
            // fixed text.
            items.add(0, new PlaylistItem(new Playlist()) {

                private static final long serialVersionUID = -5628175423988598854L;

                @Override
                public void renderView(int position, ListAdapter adapter, AbstractCytevelActivity context, ArtworkManager.ArtworkDecodedListener listener, View view) {
                    super.renderView(position, adapter, context, listener, view);
                    view.findViewById(R.id.row_item_icon).setVisibility(View.GONE);
                    ((TextView) view.findViewById(R.id.playlist_item)).setText("Create New Playlist");
                }
            });
            return items;
        }

        @Override
        protected ArrayList<ListSource.IndexPair> getIndexStructure(DataBaseAdapter db, String where) throws SQLException {
            ArrayList<ListSource.IndexPair> pairs = super.getIndexStructure(db, where);
            // A matching empty-letter entry at index 0 keeps the index structure in step with the
            // prepended row.
            ListSource.IndexPair fake = new ListSource.IndexPair();
            fake.letter = "";
            pairs.add(0, fake);
            return pairs;
        }
    }

    /**
     * Looks up an artist id by name in the background, fetching the artist's news whenever an id
     * is found; ARTIST_INFO and ARTIST_NEWS decide how onPostExecute uses the result.
     */
    private class FetchArtistIdTask extends AsyncTask<String, Void, Integer> {
        private ArrayList<ArtistNewsItem.ArtistNews> mNews = null;
        private final int mode;
        public static final int ARTIST_INFO = 1;
        public static final int ARTIST_NEWS = 2;

        public FetchArtistIdTask(int mode) {
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the lookup, so the progress dialog is up while the
            // network calls run.
            showProgressDialog();
        }

        @Override
        protected Integer doInBackground(String... params) {
            String artist = params[0];
            ArtistInfo artistInfo = new ArtistInfo();
            Integer id;
            try {
                id = artistInfo.getArtistId(artist);
                // A null id means no artist was found; news is then left null.
                if (id != null) {
                    mNews = artistInfo.getArtistNews(id);
                }
            } catch (NoSuchAlgorithmException e) {
                // Every failure becomes id -1, which handleArtistNews reports as a connection
                // problem.
                id = -1;
            } catch (IOException e) {
                id = -1;
            } catch (JSONException e) {
                id = -1;
            }

            return id;
        }

        @Override
        public void onPostExecute(Integer id) {
            // A found artist's info opens directly. Otherwise the result goes out as an
            // "artist_news" broadcast. The receiver listening for it is registered only between
            // onResume and onPause.
            if (mode == ARTIST_INFO && id != null && id != -1) {
                dissmisProgressDialog();
                navigateToArtistInfo(id);
                return;
            }
            Intent broadcast = new Intent();
            broadcast.setAction("artist_news");
            Bundle extras = new Bundle();
            // A null id is left out of the extras and the news may be null; the broadcast is sent
            // for both modes except a successful info lookup.
            if (id != null) {
                extras.putInt("id", id.intValue());
            }
            extras.putSerializable("news", mNews);
            broadcast.putExtras(extras);
            sendBroadcast(broadcast);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.artist_info_button:

                // Both buttons need a current song with an artist and differ only in the mode
                // given to the task.
                if ((getSongPlayer().getCurrentSong() != null) && (getSongPlayer().getCurrentSong().getArtist() != null)) {

                    Artist artist = getSongPlayer().getCurrentSong().getArtist();
                    FetchArtistIdTask task = new FetchArtistIdTask(FetchArtistIdTask.ARTIST_INFO);
                    task.execute(new String[]{artist.getName()});
                }
                break;
            case R.id.artist_news_button:

                if ((getSongPlayer().getCurrentSong() != null) && (getSongPlayer().getCurrentSong().getArtist() != null)) {

                    Artist artist = getSongPlayer().getCurrentSong().getArtist();
                    FetchArtistIdTask task = new FetchArtistIdTask(FetchArtistIdTask.ARTIST_NEWS);
                    task.execute(new String[]{artist.getName()});
                }
                break;
            default:
                break;
        }
    }
}
