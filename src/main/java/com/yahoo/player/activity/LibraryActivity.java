/*
 * Shows the library's four rows (songs, artists, albums, playlists) with item counts, and opens
 * the matching list screen when a row is tapped. Counts are loaded by GetCountAsynchTask, which
 * queries the database adapter on a background thread and writes the results into the count views
 * on the UI thread. updateGui starts that task after the service connects, on resume, when a child
 * screen asks for a refresh, when the database is replaced and when a media scan finishes. While
 * the activity is resumed, MediaChangedReciever listens for the two broadcasts defined here: it
 * shows a progress panel with the highest processed count and hides the panel when scanning ends.
 */
package com.yahoo.player.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.yahoo.model.sources.SongSource;
import com.yahoo.player.R;
import com.yahoo.player.app.CytevelApplication;
import com.yahoo.player.listactivity.SongContainerActivity;
import com.yahoo.player.service.CytevelService;
import com.yahoo.util.TrackerBeacon;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Event;

import java.sql.SQLException;

public class LibraryActivity extends AbstractCytevelActivity implements View.OnClickListener {

    /**
     * Senders of ACTION_MEDIA_CHANGED put the number of processed items in the int extra "count",
     * which the receiver reads; no extras are read from ACTION_MEDIA_SCANNER_FINISHED.
     */
    public static final String ACTION_MEDIA_CHANGED = "com.yahoo.player.activty.LIbraryActivity.MEDIA_CHANGED";
    public static final String ACTION_MEDIA_SCANNER_FINISHED = "com.yahoo.player.activty.LIbraryActivity.MEDIA_SCANNER_FINISHED";

    private static final String TAG = "LibraryActivity";

    /**
     * The four count views are looked up in onServiceConnect, not onCreate, so they stay null
     * until the service connects.
     */
    private TextView mSongsCount;
    private TextView mArtistCount;
    private TextView mAlbumCount;
    private TextView mPlaylistCount;
    private TextView mCount;
    /**
     * Each onResume replaces this with a new instance and onPause unregisters it, so the processed
     * count starts again from zero after every resume.
     */
    private MediaChangedReciever mReciever;

    /**
     * The progress panel is hidden on each resume and when a scan finishes, and shown on each
     * media-changed broadcast.
     */
    private View mProcessingMediaLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.library);
        super.onCreate(savedInstanceState);

        findViewById(R.id.library_songs_item).setOnClickListener(this);
        findViewById(R.id.library_artists_item).setOnClickListener(this);
        findViewById(R.id.library_albums_item).setOnClickListener(this);
        findViewById(R.id.library_playlists_item).setOnClickListener(this);
        mProcessingMediaLayout = findViewById(R.id.processing_media);
        mCount = (TextView) findViewById(R.id.ProcessedCount);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four rows launch their screens with DEFAULT_REQUEST_CODE, so counts reload only when
        // one of those screens returns REFRESH_SOURCE_RESULT_CODE; any other result leaves the
        // counts as they were.
        if (requestCode == DEFAULT_REQUEST_CODE && resultCode == REFRESH_SOURCE_RESULT_CODE) {
            updateGui();
        }
    }

    /**
     * A new count task starts only when getService() returns non-null, so calls made before the
     * service connects are skipped and the call in onServiceConnect loads the counts.
     */
    private void updateGui() {
        if (getService() != null) {
            GetCountAsynchTask task = new GetCountAsynchTask();
            task.execute();
        }
    }

    @Override
    public void onResume() {
        // Any panel left visible from before the pause is hidden; a scan that is still running
        // shows it again with its next broadcast.
        mProcessingMediaLayout.setVisibility(View.GONE);
        mReciever = new MediaChangedReciever();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_MEDIA_CHANGED);
        filter.addAction(ACTION_MEDIA_SCANNER_FINISHED);
        // This registration is paired with unregisterReceiver in onPause, so broadcasts sent while
        // the activity is paused are never received.
        registerReceiver(mReciever, filter);
        updateGui();
        super.onResume();
    }

    @Override
    public void onPause() {
        unregisterReceiver(mReciever);
        super.onPause();
    }

    @Override
    public void onServiceConnect(CytevelService service) {
        super.onServiceConnect(service);
        // These views are found after onCreate has inflated the layout and before updateGui runs,
        // so the task's results have views to go into.
        mSongsCount = (TextView) findViewById(R.id.library_songs_count);
        mArtistCount = (TextView) findViewById(R.id.library_artists_count);
        mAlbumCount = (TextView) findViewById(R.id.library_albums_count);
        mPlaylistCount = (TextView) findViewById(R.id.library_playlists_count);

        updateGui();
    }

    @Override
    protected int getTitleIconId() {
        return R.drawable.breadcrumb_library_icon_selector;
    }

    @Override
    public void onClick(View v) {
        // Each branch opens its list screen through the breadcrumb helper with
        // DEFAULT_REQUEST_CODE, then records an Event stamped with the current time and a number
        // that differs per row.
        switch (v.getId()) {
            case R.id.library_artists_item:
                Intent intent = new Intent("com.yahoo.player.VIEW_ARTISTS");
                Bundle extras = new Bundle();
                // Artists, albums and playlists share the view-mode extra key and differ only in
                // the SongContainerActivity mode constant; the songs row instead passes a
                // serialized SongSource under the list-source key.
                extras.putInt("com.yahoo.PlaylistActivity.VIEW_MODE", SongContainerActivity.ARTIST_MODE);
                intent.putExtras(extras);
                startActivityForResultWithBreadCrumb(intent, DEFAULT_REQUEST_CODE);
                Event event = new Event(System.currentTimeMillis(), 4, "no action");
                TrackerBeacon.track(getService().getJavaCore(), event);
                break;
            case R.id.library_songs_item:
                Intent songIntent = new Intent("com.yahoo.player.VIEW_SONGS");
                Bundle songExtras = new Bundle();
                songExtras.putSerializable("com.yahoo.ListActivity.LIST_SOURCE", new SongSource());
                songIntent.putExtras(songExtras);
                startActivityForResultWithBreadCrumb(songIntent, DEFAULT_REQUEST_CODE);
                event = new Event(System.currentTimeMillis(), 3, "no action");
                TrackerBeacon.track(getService().getJavaCore(), event);
                break;
            case R.id.library_albums_item:
                Intent albumIntent = new Intent("com.yahoo.player.VIEW_ALBUMS");
                Bundle albumExtras = new Bundle();
                albumExtras.putInt("com.yahoo.PlaylistActivity.VIEW_MODE", SongContainerActivity.ALBUM_MODE);
                albumIntent.putExtras(albumExtras);
                startActivityForResultWithBreadCrumb(albumIntent, DEFAULT_REQUEST_CODE);
                event = new Event(System.currentTimeMillis(), 5, "no action");
                TrackerBeacon.track(getService().getJavaCore(), event);
                break;
            case R.id.library_playlists_item:
                Intent playlistIntent = new Intent("com.yahoo.player.VIEW_PLAYLISTS");
                Bundle playlistsExtras = new Bundle();
                playlistsExtras.putInt("com.yahoo.PlaylistActivity.VIEW_MODE", SongContainerActivity.PLAYLIST_MODE);
                // Only the playlists screen gets the add_header flag, set to true.
                playlistsExtras.putBoolean("com.yahoo.player.SongListActivity.add_header", true);
                playlistIntent.putExtras(playlistsExtras);
                startActivityForResultWithBreadCrumb(playlistIntent, DEFAULT_REQUEST_CODE);
                event = new Event(System.currentTimeMillis(), 6, "no action");
                TrackerBeacon.track(getService().getJavaCore(), event);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDatabaseReplaced() {
        // Counts read from the replaced database are stale, so they are reloaded after the base
        // class has handled the replacement.
        super.onDatabaseReplaced();
        updateGui();
    }

    /**
     * Produces one count per row as a string ready for setText, in a four-element array indexed by
     * the constants below.
     */
    private class GetCountAsynchTask extends AsyncTask<Void, Void, String[]> {

        private static final int SONG_COUNT = 0;
        private static final int ARTIST_COUNT = 1;
        private static final int ALBUM_COUNT = 2;
        private static final int PLAYLIST_COUNT = 3;

        public GetCountAsynchTask() {

        }

        @Override
        protected String[] doInBackground(Void... params) {

            // Slots that are never assigned stay null. If a query throws SQLException, that count
            // and every later one stay null, the earlier ones keep their values, and onPostExecute
            // still writes all four.
            String[] tokens = new String[4];

            // Outside local-only mode these clauses stay null and are passed to getCount
            // unchanged.
            String songWhereClause = null;
            String artistWhereClause = null;
            String albumWhereClause = null;
            String playlistWhereClause = null;

            // in local-only mode, count only items that have local songs
            if (CytevelApplication.isLocalOnly(getApplicationContext())) {
                // A song counts as local when song_sp_id is null. For artists, albums and
                // playlists, a row is kept when its total song count is greater than its remote
                // count: an album with 5 songs of which 3 are remote is counted, and one with all
                // 5 remote is not.
                songWhereClause = String.format("%s IS NULL", "song_sp_id");
                artistWhereClause = String.format("%s > %s", "artist_song_count",
                        "artist_remote_song_count");
                albumWhereClause = String.format("%s > %s", "album_song_count",
                        "album_remote_song_count");
                playlistWhereClause = String.format("%s > %s", "playlist_song_count",
                        "playlist_remote_song_count");
            }

            // This runs on the background thread, and the four queries run one after another
            // through the same adapter.
            DataBaseAdapter adapter = getDataBaseAdapter();
            try {
                tokens[SONG_COUNT] = String.valueOf(adapter.getSongAdapter().getCount(songWhereClause));
                tokens[ARTIST_COUNT] = String.valueOf(adapter.getArtistAdapter().getCount(artistWhereClause));
                tokens[ALBUM_COUNT] = String.valueOf(adapter.getAlbumAdapter().getCount(albumWhereClause));
                tokens[PLAYLIST_COUNT] = String.valueOf(adapter.getPlaylistAdapter().getCount(playlistWhereClause));
            } catch (SQLException e) {
                Log.e(TAG, e);
            }
            return tokens;
        }

        @Override
        protected void onPostExecute(String[] result) {

            // This runs on the UI thread, so the views can be updated directly.
            mSongsCount.setText(result[SONG_COUNT]);
            mArtistCount.setText(result[ARTIST_COUNT]);
            mAlbumCount.setText(result[ALBUM_COUNT]);
            mPlaylistCount.setText(result[PLAYLIST_COUNT]);

        }

    }

    private class MediaChangedReciever extends BroadcastReceiver {

        /**
         * Holds the highest count seen since this receiver was created; Math.max keeps the shown
         * number from going down, so broadcasts of 40 and then 35 leave 40 on screen.
         */
        private int lastCount = 0;

        public MediaChangedReciever() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_MEDIA_CHANGED)) {
                // A broadcast without the count extra yields 0, which never lowers lastCount.
                int count = intent.getIntExtra("count", 0);
                lastCount = Math.max(lastCount, count);
                mCount.setText(String.valueOf(lastCount));
                mProcessingMediaLayout.setVisibility(View.VISIBLE);
            } else if (intent.getAction().equals(ACTION_MEDIA_SCANNER_FINISHED)) {
                // A finished scan hides the panel and reloads every count once the service is
                // connected, as the count views are found only then.
                mProcessingMediaLayout.setVisibility(View.GONE);
                updateGui();
            }
        }
    }

}
