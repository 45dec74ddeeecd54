/*
 * Asks the server for artwork URLs for a set of song server ids and keeps the resulting map for
 * getArtworks. The ids come from the songs given to the constructor, or from a one-song list built
 * from a RecognizedSong. When no songs were given, they come from a database query for songs that
 * have a server id but no artwork id. The stored map is replaced only when there are ids to ask
 * about.
 */
package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.RecognizedSong;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.requests.server.GetArtworkRequest;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class acts as artwork request manager.<br>
 * Without given songs, artwork request is sent for every song with non-empty
 * <code>server id</code> and empty <code>artwork id</code>.
 */
public final class ArtworkTask extends AbstractStoppableTask {

    private static final String TAG = "ArtWorkThread";

    private boolean mRunning = true;

    private Lock mLock;

    private Condition mCondition;

    /**
     * Maps lists of server ids to lists of artwork URLs. It starts as an empty map, so getArtworks
     * returns an empty map rather than null if no request replaced it.
     */
    private HashMap<ArrayList<String>, ArrayList<String>> mUrlMap;

    private ArrayList<Song> mSongs;

    public ArtworkTask(JavaCore javaCore) {
        super(javaCore);

        mLock = new ReentrantLock();
        mCondition = mLock.newCondition();

        mUrlMap = new LinkedHashMap<ArrayList<String>, ArrayList<String>>();
    }

    public ArtworkTask(JavaCore javaCore, RecognizedSong song) {
        super(javaCore);

        // Only the server id is copied into a fresh Song, because requestArtworks reads nothing
        // else from the songs.
        mSongs = new ArrayList<Song>();
        Song newSong = new Song();
        newSong.setServerId(song.getServerId());
        mSongs.add(newSong);

        mLock = new ReentrantLock();
        mCondition = mLock.newCondition();

        mUrlMap = new LinkedHashMap<ArrayList<String>, ArrayList<String>>();
    }

    public ArtworkTask(JavaCore javaCore, ArrayList<Song> songs) {
        super(javaCore);

        mLock = new ReentrantLock();
        mCondition = mLock.newCondition();

        mUrlMap = new LinkedHashMap<ArrayList<String>, ArrayList<String>>();

        mSongs = songs;
    }

    /**
     * Creates, executes and stores <code>artwork request</code>. Requests
     * for artwork collected from <code>dba</code> if <code>mSongs</code> is
     * null.
     */
    public void requestArtworks(String serviceUrl) {
        GetArtworkRequest artworkRequest = null;
        ArrayList<String> serverIds = new ArrayList<String>();

        // Given songs take priority even when the list is empty; an empty list then sends no
        // request.
        if (mSongs != null) {
            // request for the given songs
            for (Song song : mSongs) {
                serverIds.add(song.getServerId());
            }
        } else {

            // usual batch request
            try {
                // The filter is "song_artwork_id IS NULL AND song_server_id IS NOT NULL", which
                // selects songs that have a server id but still lack artwork.
                serverIds = getDataBaseAdapter()
                        .getSongAdapter()
                        .selectServerIds(
                                String.format("%s IS NULL AND %s IS NOT NULL",
                                        "song_artwork_id",
                                        "song_server_id"));
            } catch (SQLException e) {
                // After a database failure serverIds stays the empty list, so the check below
                // skips the request.
                Log.e(TAG, e);
            }
        }

        // An empty id list skips the network call and leaves mUrlMap unchanged.
        if (!serverIds.isEmpty()) {
            artworkRequest = new GetArtworkRequest(serverIds, getJavaCore());
            artworkRequest.execute();

            mUrlMap = artworkRequest.getArtworks();
        }
    }

    public void execute() {

        Log.i(TAG, "Start downloading artowrks");

        // The service URL is read from properties at run time, not when the task is built.
        requestArtworks(JCProperties.getServiceUrl());
    }

    public HashMap<ArrayList<String>, ArrayList<String>> getArtworks() {
        return mUrlMap;
    }

    @Override
    public void cancel() {
        Log.i(TAG, "trying to stop thread");

        mLock.lock();

        mRunning = false;
        mCondition.signalAll();

        mLock.unlock();
    }

    @Override
    protected boolean isConnectionNeeded() {
        // When offline, run() skips execute entirely, and since onNoConnection is not overridden,
        // the map stays as constructed.
        return true;
    }

}
