/*
 * Shows the details of a recognized song passed as the serialized "song" extra, or a
 * not-recognized layout when that extra holds no song. Cover art is looked up in the
 * ArtworkManager cache at 340 dp square; on a miss it is requested, and onArtworkDecoded posts a
 * message so that abstractHandleMessage reads the bitmap from the cache again or falls back to a
 * default drawable. A broadcast receiver, registered in onResume and unregistered in onPause,
 * delivers later artwork paths, and the last path is retained across configuration changes. When
 * the layout lacks separate artist and album views, a one-second timer cycles the title line
 * through song, artist and album.
 */
package com.yahoo.player.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yahoo.guiutil.SecondCountTimer;
import com.yahoo.guiutil.TimerListener;
import com.yahoo.player.R;
import com.yahoo.util.ArtworkManager;

import cytevel.javacore.models.RecognizedSong;

import java.net.URLEncoder;

public class RecognoziedSongDetailsActivity extends AbstractCytevelActivity
        implements ArtworkManager.ArtworkDecodedListener, View.OnClickListener, TimerListener {
    /**
     * Action the receiver listens for; the broadcast intent must carry the artwork path in its
     * "artwork" extra.
     */
    public static final String ARTWORK_DOWNLOADED_ACTION = "com.yahoo.player.activity.Recognize.ARTWORK_DOWNLOADED";

    private ImageView mCover;

    /**
     * Last cover path, set by the receiver or restored in onCreate;
     * onRetainNonConfigurationInstance returns it so the next instance can load the same cover.
     */
    private String mCoverPath = null;
    /**
     * Created only when a song is present, so the null checks in onResume and onPause skip
     * registration on the not-recognized screen.
     */
    private BroadcastReceiver mReceiver;

    private RecognizedSong mSong;
    private SecondCountTimer mTimer;
    private TextView mMetaInfoText;
    private ImageView mMetaInfoImage;
    /**
     * The three states say which field the metainfo line shows; onTick advances SONG to ARTIST to
     * ALBUM and back to SONG.
     */
    private static final int SONG = 1;
    private static final int ARTIST = 2;
    private static final int ALBUM = 3;
    private int state = SONG;;

    /**
     * Converts the 340 dp cover size to pixels, e.g. density 2.0 gives 680 px; it is set only when
     * a song exists.
     */
    float density;

    public void onResume() {
        super.onResume();
        if (mReceiver != null) {
            this.registerReceiver(mReceiver,
                    new IntentFilter(ARTWORK_DOWNLOADED_ACTION));
        }
    }

    public void onPause() {
        super.onPause();
        if (mReceiver != null) {
            this.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Only the path is kept, so the new instance fetches the bitmap again through setCover.
     */
    public Object onRetainNonConfigurationInstance() {
        return mCoverPath;
    }

    public void onCreate(Bundle icicle) {
        Bundle extras = getIntent().getExtras();
        // With no song, only the not-recognized layout is set and every view field below stays
        // null.
        mSong = (RecognizedSong) extras.getSerializable("song");
        if (mSong == null) {
            setContentView(R.layout.song_not_recognized);
            // no song
        } else {

            setContentView(R.layout.song_details);

            density = getResources().getDisplayMetrics().density;
            TextView song_title = (TextView) findViewById(R.id.metainfo_song);
            TextView song_artist = (TextView) findViewById(R.id.metainfo_artist);
            TextView song_album = (TextView) findViewById(R.id.metainfo_album);

            mCover = (ImageView) findViewById(R.id.albumpicture);
            findViewById(R.id.twitter).setOnClickListener(this);
            findViewById(R.id.search).setOnClickListener(this);

            song_title.setText(mSong.getName());

            if (song_artist != null || song_album != null) {
                // metainfo visible !!!
            } else {
                // no separate artist/album views: cycle the metainfo line instead
                mTimer = new SecondCountTimer(1000, this);
                mTimer.start();
            }
            // The title view doubles as the cycling line, so onTick overwrites the song name with
            // the artist first.
            mMetaInfoText = song_title;
            mMetaInfoImage = (ImageView) findViewById(R.id.song_metadata_icon);
            if (mSong.getArtistName() != null) {
                if (song_artist != null) {
                    song_artist.setText(mSong.getArtistName());
                }
            }
            if (mSong.getAlbumName() != null) {
                if (song_album != null) {
                    song_album.setText(mSong.getAlbumName());
                }
            }

            if (mSong.getCoverArt() != null) {
                setCover(mSong.getCoverArt(), this);
            }

            findViewById(R.id.song_metainfo_duration).setVisibility(View.GONE);

            // This runs after the song's own cover request, so a retained path from a previous
            // instance is the one requested last.
            if (getLastNonConfigurationInstance() != null) {
                mCoverPath = (String) getLastNonConfigurationInstance();
                setCover(mCoverPath, this);
            }

            // Created last, once mCover exists, because onReceive writes into it through setCover.
            mReceiver = new ReceiverWrapper(this);
        }

        super.onCreate(icicle);
    }

    /**
     * Stores the broadcast path in mCoverPath so it survives a configuration change, then loads it
     * through setCover with the activity as listener, so a cache miss still ends in
     * onArtworkDecoded.
     */
    private class ReceiverWrapper extends BroadcastReceiver {
        private final ArtworkManager.ArtworkDecodedListener mListener;

        public ReceiverWrapper(ArtworkManager.ArtworkDecodedListener listener) {
            mListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            mCoverPath = extras.getString("artwork");
            setCover(mCoverPath, mListener);
        }
    }

    /**
     * A cache hit is shown at once; a miss asks the manager to decode the artwork and tell the
     * listener later. The same 340 dp width and height are passed here and in
     * abstractHandleMessage.
     */
    private void setCover(String path, ArtworkManager.ArtworkDecodedListener listener) {

        ArtworkManager artworkManager = ArtworkManager.getInstance();

        Bitmap b = artworkManager.getCachedBitmap(path, (int) (340 * density),
                (int) (340 * density));

        if (b != null) {
            mCover.setImageBitmap(b);
        } else {
            artworkManager.requestArtwork(path, (int) (340 * density),
                    (int) (340 * density), listener);
        }
    }

    @Override
    protected int getTitleIconId() {
        return 0;
    }

    @Override
    protected String getTitle(Bundle extras) {
        return getResources().getString(R.string.details);
    }

    @Override
    public void onArtworkDecoded(String path, int width, int height) {
        // The path travels in the message bundle; the cover itself is set in
        // abstractHandleMessage, and width and height are not used.
        Message msg = this.obtainMessage();
        Bundle b = new Bundle();
        b.putString("path", path);
        msg.setData(b);
        this.abstractSendMessage(msg);
    }

    @Override
    public void abstractHandleMessage(Message msg) {
        Bundle b = msg.getData();
        String path = b.getString("path");

        Bitmap bmp = ArtworkManager.getInstance().getCachedBitmap(path,
                (int) (340 * density), (int) (340 * density));

        if (bmp != null) {
            mCover.setImageBitmap(bmp);
        } else {
            mCover.setImageResource(R.drawable.android_cytevel_thumb);
        }

    }

    public void onClick(View v) {
        int id = v.getId();
        // R.id.twitter opens a chooser for a fixed plain-text send; R.id.search opens a view
        // intent for the search address.
        switch (id) {
        case R.id.twitter:
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Yahoo");
            intent.putExtra(Intent.EXTRA_TEXT, String.format(
                    "recognized by Yahoo"));

            startActivity(Intent.createChooser(intent, "Share"));

            break;
        case R.id.search:
            // The artist name is URL-encoded because it becomes the p query parameter. A song
            // without one searches with an empty p.
            String artist = URLEncoder.encode(mSong.getArtistName() != null ? mSong.getArtistName() : "");
            String searchUrl = String
                    .format("http://m.yahoo.com/w/search?submit=oneSearch&.tsrc=instvandroid&p=%s",
                            artist);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse(searchUrl)));
            break;

        default:
            break;
        }
    }

    @Override
    public void onFinish() {
        // Each finished timer is replaced by a new one-second timer, so the line keeps cycling
        // until onDestroy cancels the current mTimer.
        mTimer = new SecondCountTimer(1000, this);
        mTimer.start();

    }

    @Override
    public void onTick(long seconds) {
        // Only even values of seconds switch the line: for seconds 1, 2, 3 and 4 the switches
        // happen at 2 (SONG to ARTIST) and 4 (ARTIST to ALBUM).
        if (seconds % 2 == 0) {
            switch (state) {
            case SONG:
                mMetaInfoText.setText(mSong.getArtistName());
                mMetaInfoImage
                        .setBackgroundResource(R.drawable.song_metainfo_artist);

                state = ARTIST;
                break;
            case ARTIST:
                state = ALBUM;
                mMetaInfoImage
                        .setBackgroundResource(R.drawable.song_metainfo_album);
                mMetaInfoText.setText(mSong.getAlbumName());
                break;
            case ALBUM:
                state = SONG;

                mMetaInfoImage
                        .setBackgroundResource(R.drawable.song_metainfo_song);
                mMetaInfoText.setText(mSong.getName());
                break;
            }

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mTimer is set only when the cycling branch ran in onCreate, so it may be null here.
        if (mTimer != null) {
            mTimer.cancel();
        }

    }

}
