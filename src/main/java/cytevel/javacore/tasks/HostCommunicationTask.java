/*
 * Runs a one-time startup sequence against the server on a background task. It waits for a user
 * id, fills in missing song content hashes and removes duplicate or unreadable songs, uploads
 * songs, and starts P2P sync when an account exists. It then fetches the mood map, uploads
 * playlists, fetches hot songs, downloads artworks and finally runs previews. Each server step
 * retries until it succeeds or cancel() clears mRunning, pausing on one Lock/Condition pair that
 * cancel() and sendArtworkToHead() can signal to end a pause early. Artwork keys wait in
 * mUrlMapOrder under mInternalLock, where sendArtworkToHead can reorder them while cacheArtworks
 * drains the queue.
 */
package cytevel.javacore.tasks;

import com.cytevel.p2p.P2PActionManager;
import com.cytevel.p2p.P2PService;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.ConnectionManager;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.models.Artwork;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.requests.server.GetHotSongsRequest;
import cytevel.javacore.requests.server.GetMoodMapRequest;
import cytevel.javacore.requests.server.UploadPlaylistsRequest;
import cytevel.javacore.requests.server.UploadSongRequest;
import cytevel.javacore.shuffle.NextSongGenerator;
import cytevel.javacore.shuffle.SongGeneratorFactory;
import cytevel.javacore.utils.FileUtils;
import cytevel.javacore.utils.IOUtil;
import cytevel.javacore.utils.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class HostCommunicationTask extends AbstractStoppableTask {

    private static final String TAG = "HostCommunicationThread";

    /**
     * Seconds to wait before retrying a failed step; sleep(long) reads its argument in
     * TimeUnit.SECONDS.
     */
    private static final int SLEEP_INTERVAL = 60;

    /**
     * Pause in seconds between one step of execute() and the next.
     */
    private static final int SLEEP_BETWEEN_RQUESTS = 1;

    /**
     * Attempts allowed per URL, counted only until any URL of the same key succeeds.
     */
    private static final int ARTWORK_DOWNLOAD_RETRIES = 3;

    private static final int HOT_SONGS_LIMIT = 50;

    /**
     * Milliseconds per connectivity re-check in cacheArtworks; 300000 ms is five minutes.
     */
    private static final int CONNECTION_TIMEOUT = 300000;

    /**
     * Static, so every instance notifies the listener list of the most recently constructed task's
     * core.
     */
    private static List<JavaCore.HostCommunicationListener> mListeners;

    /**
     * Maps a list of song server ids to candidate artwork URLs; cacheArtworks names the saved file
     * after the first id.
     */
    private HashMap<ArrayList<String>, ArrayList<String>> mUrlMap = new HashMap<ArrayList<String>, ArrayList<String>>();

    /**
     * Download queue of mUrlMap keys; index 0 is taken next, and sendArtworkToHead moves keys to
     * index 0.
     */
    private ArrayList<ArrayList<String>> mUrlMapOrder = new ArrayList<ArrayList<String>>();

    /**
     * Guards mUrlMap and mUrlMapOrder between the task thread and callers of sendArtworkToHead.
     */
    private Object mInternalLock = new Object();

    private String mSaveDir;

    /**
     * Every timed pause in this class awaits this condition, so one signalAll wakes whichever
     * pause is running.
     */
    private Condition mCondition;

    private Lock mLock;

    private ArtworkTask mArtWorkTask;

    private PreviewTask mPreviewTask;

    /**
     * Cleared by cancel(); every retry loop checks it, so a cancelled task falls through its
     * remaining steps quickly.
     */
    private boolean mRunning;

    public HostCommunicationTask(JavaCore core) {
        super(core);
        mListeners = core.getComponentListeners();

        mLock = new ReentrantLock();
        mCondition = mLock.newCondition();

        mArtWorkTask = new ArtworkTask(core);
        mPreviewTask = new PreviewTask(core);
    }

    @Override
    public void execute() {
        Log.i(TAG, "Started " + Thread.currentThread().getId());
        // Must be set before the steps run, since each loop exits at once while it is false.
        mRunning = true;
        // First thing we do is that we fetch user_id

        synchronized (getJavaCore().userIdLock) {
            // The monitor stays held across the check and fetchUserId, because the wait() there
            // requires owning userIdLock.
            if (getJavaCore().getUserId() == null) {
                fetchUserId();
            }
        }
        Log.e(TAG, "user id = " + getJavaCore().getUserId());

        // Steps run strictly in order; a server step returns only after success or cancellation.
        calculateHashes();

        sleep(SLEEP_BETWEEN_RQUESTS);

        Log.e(TAG, "uploadSongRequest start");
        uploadSongRequest();
        Log.e(TAG, "uploadSongRequest end");

        sleep(SLEEP_BETWEEN_RQUESTS);
        // P2P sync runs only with an account and when the service is not already up; the 5-second
        // pause comes before the database sync.
        if (getJavaCore().getAccount() != null && !P2PService.isRunning()) {
            getJavaCore().startP2PService();
            sleep(5);
            P2PActionManager.synchronizeDb(null, true);
            getJavaCore().synchronizedPlaylists();
        }
        sleep(SLEEP_BETWEEN_RQUESTS);
        Log.e(TAG, "fetchMoodmap start");
        fetchMoodmap();
        Log.e(TAG, "fetchMoodmap end");

        sleep(SLEEP_BETWEEN_RQUESTS);
        Log.e(TAG, "fetchPlaylists start");
        fetchPlaylists();
        Log.e(TAG, "fetchPlaylists end");

        sleep(SLEEP_BETWEEN_RQUESTS);
        Log.e(TAG, "requestHotSongs start");
        requestHotSongs();
        Log.e(TAG, "requestHotSongs end");

        sleep(SLEEP_BETWEEN_RQUESTS);
        Log.e(TAG, "fetchArtworks start");
        fetchArtworks();
        Log.e(TAG, "fetchArtworks end");
        Log.i(TAG, "FINISHED");

    }

    private void requestHotSongs() {
        boolean executed = false;
        // One request object is reused for every retry attempt.
        GetHotSongsRequest request = new GetHotSongsRequest(getJavaCore(), HOT_SONGS_LIMIT);
        while (mRunning && !executed) {
            if (request.execute()) {
                getJavaCore().setHotSongs(request.getSongs());
                executed = true;
            } else {
                sleep(SLEEP_INTERVAL);
            }
        }
        // The hot playlist is built even when cancellation ended the loop before any songs were
        // stored.
        try {
            getJavaCore().getDataBaseAdapter().createHotPlaylist();
        } catch (SQLException e) {
            Log.e(TAG, e);
        }
    }

    private void fetchArtworks() {
        boolean executed = false;
        // Kept in a field because cacheArtworks builds each artwork path from it.
        mSaveDir = JCProperties.ARTWORK_SAVE_DIR;
        File dir = FileManager.getFile(mSaveDir);
        
        // mkdirs() returns false if the directory already exists, so the exists() check decides
        // whether downloading proceeds.
        dir.mkdirs();
        if (dir.exists()) {
            // Repeats until the artwork task returns at least one key, waiting SLEEP_INTERVAL
            // after each empty result.
            while (mRunning && !executed) {
                mArtWorkTask.execute();
                mUrlMap = mArtWorkTask.getArtworks();
                synchronized (mInternalLock) {
                    // The queue starts in HashMap key-iteration order, which is not otherwise
                    // meaningful.
                    mUrlMapOrder = new ArrayList<ArrayList<String>>(mUrlMap.keySet());
                }

                if (!mUrlMapOrder.isEmpty()) {
                    executed = true;
                    for (JavaCore.HostCommunicationListener listener : mListeners) {
                        listener.onArtworksRecieved();
                    }
                } else {
                    sleep(SLEEP_INTERVAL);
                }
            }
            // Runs even after cancellation; cacheArtworks then returns at its first mRunning
            // check.
            cacheArtworks();
            // Emptying both structures leaves nothing for sendArtworkToHead to move after the
            // download pass.
            synchronized (mInternalLock) {
                mUrlMap.clear();
                mUrlMapOrder.clear();
            }
        }
        if (!dir.exists()) {
            Log.e(TAG, dir.toString() + "can't be created abrting..");
        }
        // Previews still run if the directory could not be created, as long as the task was not
        // cancelled.
        if (mRunning) {
            mPreviewTask.execute();
        }
    }

    /**
     * Precondition: the caller holds userIdLock. wait() gives up the monitor until another thread
     * notifies on it; a null id after waking leads to a SLEEP_INTERVAL pause and another request.
     */
    private void fetchUserId() {
        boolean userIdFetched = false;
        while (mRunning && !userIdFetched) {
            try {
                getJavaCore().startUserIdRequestIfNeeded();
                Log.e(TAG, " start waiting for user id");
                getJavaCore().userIdLock.wait();
                Log.e(TAG, " continue when user id is here ");
                if (getJavaCore().getUserId() != null) {
                    userIdFetched = true;
                } else {
                    sleep(SLEEP_INTERVAL);
                }
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop requests again.
                Log.e(TAG, e);
            }
        }
    }

    /**
     * A timed await is used instead of a plain sleep so cancel() or sendArtworkToHead() can end
     * the pause early; it returns after at most the given seconds.
     */
    private void sleep(long seconds) {
        mLock.lock();
        try {
            mCondition.await(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, e);
        } finally {
            mLock.unlock();
        }
    }

    private void calculateHashes() {
        Log.e(TAG, " start calc hashes ");

        try {
            // Caculating hashes

            while (mRunning) {
                // The loop ends only when this query comes back empty, so each pass must give
                // every selected song a hash (0 on failure); cancellation also ends it.
                ArrayList<Song> songs = getDataBaseAdapter().getSongAdapter().select(
                        "song_content_hash IS NULL AND song_sp_id IS NULL", DataBaseAdapter.NO_OFFSET, DataBaseAdapter.NO_LENGTH,
                        null);

                if (songs.isEmpty()) {
                    break;
                }
                for (Song song : songs) {
                    try {
                        ThreadUtils.sleep(5L);
                        song.setHash(FileUtils.hash(song.getFileName()));
                    } catch (IOException e) {
                        Log.e(TAG, e);
                        // Marked as a bad file, as FileUtils.hash does for a missing one, so the
                        // query no longer picks it and the zero-hash cleanup below removes it.
                        song.setHash(0);
                    }
                }
                // The whole batch is written back after each pass, before the query runs again.
                getDataBaseAdapter().getSongAdapter().update(songs);
            }

            // Delete duplicates

            getDataBaseAdapter().getSongAdapter().deleteDups();
            // Delete where content_hash is 0

            getDataBaseAdapter().getSongAdapter().delete(null,
                    String.format("%s = 0", "song_content_hash"));
        } catch (SQLException e) {
            Log.e(TAG, e);
        }

        Log.e(TAG, " stop calc hashes ");
    }

    private void fetchMoodmap() {
        boolean moodMapFetched = false;
        while (mRunning && !moodMapFetched) {
            GetMoodMapRequest request = new GetMoodMapRequest(getJavaCore());
            // Success needs both a true execute() and no error message; otherwise the request is
            // rebuilt after a pause.
            if (request.execute() && request.getErrorMessage() == null) {
                moodMapFetched = true;

                NextSongGenerator generator = SongGeneratorFactory.newInstinctiveGenerator();
                // If the generator reports invalid, the mood map still counts as fetched, but no
                // listener is notified and no retry happens.
                if (generator.isValid()) {
                    for (JavaCore.HostCommunicationListener listener : mListeners) {
                        listener.onMoodMapAvailabel();
                    }
                }
            } else {
                sleep(SLEEP_INTERVAL);
            }
        }

    }

    private void fetchPlaylists() {
        boolean executed = false;
        while (mRunning && !executed) {
            // A fresh request is built for each attempt.
            UploadPlaylistsRequest request = new UploadPlaylistsRequest(getJavaCore());
            executed = request.execute();
            if (!executed) {
                sleep(SLEEP_INTERVAL);
            }
        }
    }

    private void uploadSongRequest() {
        boolean executed = false;

        UploadSongRequest request = new UploadSongRequest(getJavaCore());

        // The onServerIdsAvailable notification after this loop also runs when cancellation
        // stopped the loop before any upload succeeded.
        while (mRunning && !executed) {
            executed = request.execute();
            if (!executed) {
                sleep(SLEEP_INTERVAL);
            }
        }
        // notify components that song's server_ids are available.
        for (JavaCore.HostCommunicationListener listener : mListeners) {
            listener.onServerIdsAvailable();
        }
    }

    private void cacheArtworks() {

        // One 1024-byte buffer is reused for every read of every download.
        byte[] buffer = new byte[1024];
        while (!mUrlMapOrder.isEmpty()) {
            ArrayList<String> currentKey;
            ArrayList<String> urls;

            synchronized (mInternalLock) {

                // The head key is read and removed under the lock, so sendArtworkToHead can only
                // reorder keys that are still queued.
                currentKey = mUrlMapOrder.get(0);
                urls = mUrlMap.get(currentKey);

                mUrlMap.remove(currentKey);
                mUrlMapOrder.remove(currentKey);

            }

            mLock.lock();
            try {
                // Re-checks connectivity every five minutes; cancel() wakes the wait and the
                // method returns, dropping the remaining keys. After an interrupt, the method goes
                // on even if offline.
                while (!ConnectionManager.isConnected()) {
                    if (mRunning) {
                        mCondition.await(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
                    } else {
                        return;
                    }
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "Interupted ...");
            } finally {
                mLock.unlock();
            }

            // Shared by every URL of this key: once one URL saves an image, later URLs skip all
            // their attempts. Example: with two URLs where the first fails three times, the second
            // URL gets its own three tries.
            boolean isExecuted = false;

            for (String url : urls) {

                for (int i = 0; i < ARTWORK_DOWNLOAD_RETRIES && !isExecuted; i++) {

                    mLock.lock();
                    try {
                        if (mRunning) {
                            // Each attempt starts with a pause of ARTWORK_TIMEOUT seconds that
                            // sendArtworkToHead or cancel can cut short.
                            mCondition.await(JCProperties.ARTWORK_TIMEOUT, TimeUnit.SECONDS);
                        } else {
                            return;
                        }
                    } catch (InterruptedException e) {
                        // an interrupt only ends the wait early; the download still goes ahead
                    } finally {
                        mLock.unlock();
                    }

                    InputStream is = null;
                    FileOutputStream fos = null;
                    boolean isFileEmpty = true;
                    // Every URL and retry for a key writes the same path, e.g. key [a, b] becomes
                    // mSaveDir + "a", so a later attempt overwrites an earlier one.
                    String artworkFileName = mSaveDir + currentKey.get(0);

                    try {

                        URL imageUrl = null;
                        try {
                            imageUrl = new URL(url);
                        } catch (Exception e) {
                            Log.e(TAG, e);
                            // A malformed URL uses up one attempt; the finally block still runs,
                            // with isFileEmpty still true.
                            continue;
                        }

                        is = imageUrl.openStream();
                        fos = FileManager.openFileOutputStringOnFileSystem(artworkFileName);

                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            // Cleared on the first chunk, so the finally block deletes the file
                            // only when zero bytes arrived.
                            isFileEmpty = false;
                            fos.write(buffer, 0, len);
                        }
                        // A file that fails the image check is deleted, and continue skips
                        // isExecuted, so the next attempt runs.
                        if (FileManager.checkImageFileOnFileSystem(artworkFileName)) {

                            Artwork artwork = null;

                            try {
                                artwork = new Artwork(artworkFileName);
                                artwork.setId(getDataBaseAdapter().getArtworkAdapter().insertOrIgnore(artwork));
                                // A null or negative id means the row was not stored; songs are
                                // then left unchanged, but the download still counts as done.
                                if (artwork.getId() != null && artwork.getId() >= 0) {
                                    // If saved, update the cached tracks
                                    getDataBaseAdapter().getSongAdapter().updateArtworks(currentKey, artwork);
                                    ArrayList<Song> cachedSongs = new ArrayList<Song>();
                                    for (String serverId : currentKey) {
                                        // Single quotes are doubled so the id is a valid SQL
                                        // literal, e.g. O'x becomes 'O''x'.
                                        cachedSongs.addAll(getDataBaseAdapter().getSongAdapter().select(
                                                String.format("%s = '%s'", "song_server_id",
                                                        serverId.replace("'", "''")), DataBaseAdapter.NO_OFFSET, DataBaseAdapter.NO_LENGTH));
                                    }
                                    for (ArtworkDownloadListener listener : getJavaCore().getArtworkListeners()) {
                                        listener.onArtworksDownloaded(cachedSongs, artworkFileName);
                                    }
                                }

                            } catch (SQLException e) {
                                Log.e(TAG, e);
                            }

                        } else {
                            FileManager.getFile(artworkFileName).delete();
                            continue;
                        }

                        // Reached after any valid image, even when the database steps above threw
                        // SQLException.
                        isExecuted = true;

                    } catch (Exception e) {
                        // Stream or file errors leave isExecuted false, so the next attempt, or
                        // the next URL, is tried.
                        Log.e(TAG, e);

                    } finally {
                        IOUtil.close(is);
                        IOUtil.close(fos);
                        if (isFileEmpty) {
                            FileManager.getFile(artworkFileName).delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the first queued key containing id to the front and wakes the current pause, so that
     * key's download starts sooner. A key that cacheArtworks has already taken is not found, and
     * nothing happens.
     */
    public void sendArtworkToHead(String id) {

        ArrayList<String> sentArtwork = null;

        // The search and the move share one hold of mInternalLock, so cacheArtworks() can neither
        // change the list during the search nor take the found key before it is moved.
        synchronized (mInternalLock) {
            for (ArrayList<String> entry : mUrlMapOrder) {
                if (entry.contains(id)) {
                    sentArtwork = entry;
                    break;
                }
            }

            if (sentArtwork != null) {
                Log.e(TAG, " sending " + id + " to head ");
                mUrlMapOrder.remove(sentArtwork);
                mUrlMapOrder.add(0, sentArtwork);

                mLock.lock();
                // Condition.signalAll requires holding mLock, so it is locked around the signal.
                mCondition.signalAll();
                mLock.unlock();
            }
        }

    }

    /**
     * Receives the songs whose server ids belong to the key just downloaded, along with the saved
     * artwork path.
     */
    public interface ArtworkDownloadListener {
        public void onArtworksDownloaded(ArrayList<Song> cachedSongs, String artworkFilename);
    }

    @Override
    public void cancel() {
        Log.i(TAG, "trying to stop thread");
        mLock.lock();
        // The flag is cleared and signalled under mLock, so any pause in progress returns and its
        // loop sees the flag.
        mRunning = false;
        mCondition.signalAll();
        mLock.unlock();
    }

    @Override
    protected boolean isConnectionNeeded() {
        // cacheArtworks waits for connectivity itself through ConnectionManager instead of
        // requiring it up front.
        return false;
    }
}
