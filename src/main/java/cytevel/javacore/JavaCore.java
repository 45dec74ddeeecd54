/*
 * Coordinates the core library for a host application, which supplies its settings, file storage,
 * network and database connection through JavaCoreApplication. The constructor registers those
 * services with static managers, reads the stored user id, builds the database adapter and task
 * manager, and deletes the mood map and search files on the first launch. Song imports wait in a
 * queue and run one at a time on the TaskManager. When an import finishes, its wrapper listener
 * rebuilds search, starts the next import and schedules resumption of song downloads. Two timers
 * delay database-change propagation and download resumption by 30 seconds, and each new request
 * replaces the pending one. stop() cancels tasks, P2P and timers, and clear() also resets the
 * static managers and drops listeners.
 */
package cytevel.javacore;

import com.cytevel.p2p.P2PActionManager;
import com.cytevel.p2p.P2PService;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.db.interfaces.IJavaCoreConnection;
import cytevel.javacore.http.HttpConfig;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.ApplicationInfo;
import cytevel.javacore.managers.ApplicationSettings;
import cytevel.javacore.managers.ConnectionManager;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.models.Listen;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.requests.server.UploadListenRequest;
import cytevel.javacore.search.SearchFactory;
import cytevel.javacore.search.SearchManager;
import cytevel.javacore.shuffle.CytevelGenerator;
import cytevel.javacore.shuffle.SongGeneratorFactory;
import cytevel.javacore.tasks.CacheSong;
import cytevel.javacore.tasks.GetUserIdRequest;
import cytevel.javacore.tasks.HostCommunicationTask;
import cytevel.javacore.tasks.ImportSongsTask;
import cytevel.javacore.tasks.TaskManager;
import cytevel.javacore.utils.FileUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public final class JavaCore {

	private static final String TAG = "JavaCore";

	/**
	 * FileManager key under which the account string is stored; getAccount returns null when
	 * nothing has been stored.
	 */
	private static final String ACCOUNT_ID_KEY = "cytevel.javacore.account";

	/**
	 * Static timers are shared by every instance; a cancelled Timer accepts no new tasks, so the
	 * schedule methods replace it each time.
	 */
	private static Timer mSynchronizeDb         = new Timer();
	private static Timer mSynchronizedPlaylistTimer = new Timer();

	/**
	 * These static fields are written by the constructor, so a second JavaCore overwrites the
	 * debug flag, user id and adapter seen by the first.
	 */
	private static       boolean         isDebug;
	private static       String          cUserId;
	private static final String          USER_ID_KEY     = "predictsystems.javacore.user_id";
	private static       DataBaseAdapter mDataBaseAdapter;

	/**
	 * Last GetUserIdRequest started; it is checked so a second request is not launched while one
	 * is running.
	 */
	private GetUserIdRequest mUserTask;
	public  final Object     userIdLock                  = new Object();

	private HostCommunicationTask                       mHostCommunicationTask;
	private CacheSong                                   mSongDownloadTask;
	/**
	 * Read and replaced under the instance lock; stop() empties the current list in place rather
	 * than dropping it.
	 */
	private ArrayList<HotSong>                          mHotSongs;
	private ArrayList<HostCommunicationTask.ArtworkDownloadListener> mListeners;
	private List<HostCommunicationListener>             mAvailableComponentListeners;
	/**
	 * FIFO of imports waiting to run; startPendingImport takes entries from index 0.
	 */
	private ArrayList<ImportSongsTask>                  mPendingImports = new ArrayList<ImportSongsTask>();

	/**
	 * Set when an import is dispatched and cleared by the wrapper callback when it finishes, so
	 * only one import runs at once.
	 */
	private boolean isImportRunning      = false;
    /**
     * Makes a call to uploadPendingListens return at once while an upload loop is already running.
     */
    private boolean isUploadListenRunning = false;
    
	private JavaCoreApplication mApplication;

	private TaskManager mTaskManager;
	private SongDownloadListener mSongDownloadListener;
	private SynchronizedListener mSyncListener;
	private SearchManager mSearchManager;

	/**
	 * Pairs a song id with a weight in public, mutable fields.
	 */
	public static class HotSong {
		public int    id;
		public double weight;

		public HotSong(final int id, final double weight) {
			this.id = id;
			this.weight = weight;
		}
	}

	/**
	 * Order matters: properties, managers and HttpConfig are set up before FileManager is read and
	 * the adapter is built. A null file manager throws JavaCoreRuntimeException after properties
	 * and application info have already been set.
	 */
	public JavaCore(final JavaCoreApplication pApplication) {
		mApplication = pApplication;

		isDebug = mApplication.isDebug();

		JCProperties.initialize(pApplication.getProperties());
		ApplicationInfo.setApplicationInfo(pApplication.getJCApplicationInfo());

		if (pApplication.getFileManager() == null) {
			throw new JavaCoreRuntimeException("File manager not initialized");
		}

		FileManager.setFileManager(pApplication.getFileManager());
		ConnectionManager.setConnectionManeger(pApplication.getConnectionManager());
		ApplicationSettings.setApplicationSettings(pApplication.getSettings());

		HttpConfig.init();

		// Null when no id has been stored yet.
		cUserId = FileManager.readString(USER_ID_KEY, null);

		mDataBaseAdapter = new DataBaseAdapter(this);

		mTaskManager = new TaskManager(this);

		mListeners = new ArrayList<HostCommunicationTask.ArtworkDownloadListener>();
		mAvailableComponentListeners = new ArrayList<JavaCore.HostCommunicationListener>();

		// On first launch, drop any stale mood map and search index files
		if (Boolean.valueOf(FileManager.readString("cytevel.javacore.firstInstall", Boolean.TRUE.toString()))) {
			FileManager.getFile(JCProperties.MOODMAP_FILE).delete();
			FileManager.getFile(JCProperties.SEARCH_FILE).delete();
			// Storing "false" makes later launches skip the deletion; Boolean.valueOf reads only
			// "true" (any case) as true.
			FileManager.storeString("cytevel.javacore.firstInstall", Boolean.FALSE.toString());
		}

		P2PService.setJavaCore(this);
	}

	public synchronized ArrayList<HotSong> getHotSongs() {
		return mHotSongs;
	}

	public synchronized void setHotSongs(final ArrayList<HotSong> pHotSongs) {
		mHotSongs = pHotSongs;
	}

	// Each call restarts the delay, so only the last change within 30 seconds is propagated
	public synchronized static void scheduleDbSynchronization(){
		// The class-level lock is held here, not the instance lock used by the instance methods.
		// Cancelling discards a pending propagation: calls at 0 s and 20 s lead to one propagation
		// at 50 s.
		mSynchronizeDb.cancel();
		mSynchronizeDb = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				P2PActionManager.propagateDatabaseChange();
			}
		};
		mSynchronizeDb.schedule(tt, 30000L);
	}

	public void setSyncListener(final SynchronizedListener pSynchronizedListener) {
		mSyncListener = pSynchronizedListener;
	}

	public void setSongDownloadListener(final SongDownloadListener pSongDownloadListener) {
		mSongDownloadListener = pSongDownloadListener;
	}

	public void removeSongDownloadListener() {
		mSongDownloadListener = null;
	}

	public void removeSyncListener() {
		mSyncListener = null;
	}

	public SynchronizedListener getSyncListener() {
		return mSyncListener;
	}

	public SongDownloadListener getSongDownloadListener() {
		return mSongDownloadListener;
	}

	public JavaCoreApplication getApplication() {
		return mApplication;
	}

	/**
	 * Queues the import with a wrapped listener and starts it at once if none is running. Three
	 * calls while idle: the first runs, and the other two run in order as each one finishes.
	 */
	public synchronized void synchronizeSongs(final List<Song> pSongs, final ImportSongsTask.SynchronizeDatabaseListener pListener) {
		mPendingImports.add(new ImportSongsTask(pSongs, null, this, new SynchronizeDatabaseListenerWrapper(pListener, this)));

		startPendingImport();
	}

	/**
	 * Inner class that updates the enclosing JavaCore's import state before passing the event to
	 * the caller's listener, which may be null.
	 */
	private class SynchronizeDatabaseListenerWrapper implements ImportSongsTask.SynchronizeDatabaseListener {
		private ImportSongsTask.SynchronizeDatabaseListener     mListener;

		public SynchronizeDatabaseListenerWrapper(final ImportSongsTask.SynchronizeDatabaseListener pListener, final JavaCore pJavaCore) {
			mListener = pListener;
		}

		@Override
		public void onDatabaseSynchronizationFinished() {
			Log.e(TAG, "onDatabaseSynchronizationFinished()");
			loadSearchEngine(null);
			isImportRunning = false;
			startPendingImport();
			schedulePlaylistsSync();
			if (mListener != null) {
				mListener.onDatabaseSynchronizationFinished();
			}
		}
	}

	/**
	 * With an import running, or an empty queue, this does nothing; the next attempt comes from
	 * the finish callback.
	 */
	private synchronized void startPendingImport() {
		if (!isImportRunning && !mPendingImports.isEmpty()) {
			final ImportSongsTask importTask = mPendingImports.remove(0);
			getTaskManager().execute(importTask);

			isImportRunning = true;
		}
	}

	/**
	 * Creates and runs the CacheSong task only once; nothing in this class resets the field, so
	 * later calls do nothing.
	 */
	public synchronized void synchronizedPlaylists() {
		if (mSongDownloadTask == null) {
			mSongDownloadTask = new CacheSong(this);
			getTaskManager().execute(mSongDownloadTask);
		}
	}

	/**
	 * After 30 seconds without a newer call, resumeDownloads runs, and it does nothing if no
	 * download task exists.
	 */
	public synchronized void schedulePlaylistsSync() {
		mSynchronizedPlaylistTimer.cancel();
		mSynchronizedPlaylistTimer = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				resumeDownloads();
			}
		};
		mSynchronizedPlaylistTimer.schedule(tt, 30000L);
	}

	public synchronized void registerArtworkListener(final HostCommunicationTask.ArtworkDownloadListener pListener) {
		// contains() uses equals, so a listener is registered at most once.
		if (!mListeners.contains(pListener)) {
			mListeners.add(pListener);
		}
	}

	public synchronized void unregisterArtworkListener(final HostCommunicationTask.ArtworkDownloadListener pListener) {
		mListeners.remove(pListener);
	}

	/**
	 * Returns the internal list itself, so a caller's changes affect the registrations.
	 */
	public synchronized ArrayList<HostCommunicationTask.ArtworkDownloadListener> getArtworkListeners() {
		return mListeners;
	}

	public synchronized void start() {
		// The cast throws ClassCastException if the factory returns a different generator type.
		final CytevelGenerator cytevelGenerator = (CytevelGenerator) SongGeneratorFactory.newInstinctiveGenerator();
		cytevelGenerator.initShuffleFromFile(this);
	}

	public synchronized void startHostCommunication() {
		// Cancels any previous task so that only the newest one is tracked.
		if (mHostCommunicationTask != null) {
			mHostCommunicationTask.cancel();
		}

		mHostCommunicationTask = new HostCommunicationTask(this);

		getTaskManager().execute(mHostCommunicationTask);
	}

	public DataBaseAdapter getDataBaseAdapter() {
		return mDataBaseAdapter;
	}

	public TaskManager getTaskManager() {
		return mTaskManager;
	}

	public synchronized void registerAvailableComponentListener(final HostCommunicationListener pListener) {
		// Unlike artwork listeners, duplicates are not filtered here.
		mAvailableComponentListeners.add(pListener);
	}

	public synchronized void unregisterAvailableComponentListener(final HostCommunicationListener pListener) {
		mAvailableComponentListeners.remove(pListener);
	}

	public List<HostCommunicationListener> getComponentListeners() {
		return mAvailableComponentListeners;
	}

	/**
	 * Cases: old "a", new "b" clears the database id and stores "b"; the same id changes nothing;
	 * old null, new "x" stores without clearing; new null always counts as new and stores null.
	 */
	public void setUserId(final String pUserId) {
		final String oldUserId   = getUserId();
		final boolean isNewUserId = pUserId == null ? true : !pUserId.equals(oldUserId);
		final boolean needToClear = oldUserId != null && isNewUserId ? true : false;

		if (needToClear) {
			clearUserId();
		}

		if (isNewUserId) {
			Log.i(TAG, " setting new user id = " + pUserId);
			cUserId = pUserId;
			FileManager.storeString(USER_ID_KEY, cUserId);

			if ( P2PService.isRunning() ) {
				Log.e(TAG, " p2p is running restarting ");
				startP2PService();
			}

			try {
				// Failure is only logged; the in-memory and stored ids have already changed.
				mDataBaseAdapter.updateStoreId(cUserId);
			} catch (SQLException pE) {
				Log.e(TAG, pE);
			}
		}
	}

	public void clearUserId() {
		try {
			mDataBaseAdapter.clearUserId();
		} catch (SQLException pE) {
			Log.e(TAG, pE);
		}
	}

	/**
	 * Runs tasks down first, then generators, P2P and timers. The search engine is dropped, so
	 * getSearchEngine returns null until loadSearchEngine runs again.
	 */
	public void stop() {
		mTaskManager.stop();
		SongGeneratorFactory.clear();
		P2PService.stop();
		
		mSynchronizeDb.cancel();
		mSynchronizedPlaylistTimer.cancel();
		mSearchManager = null;

		if (mHotSongs != null) {
			mHotSongs.clear();
		}
	}

	/**
	 * Waits up to the timeout for tasks to stop, leaving timers, P2P and listeners untouched.
	 */
	public void stopJoinable(final long pTimeout, final TimeUnit pUnit) throws InterruptedException {
		mTaskManager.stopJoinable(pTimeout, pUnit);
	}

	public void clear() {
		this.stop();

		FileManager.clear();
		ApplicationInfo.clear();
		ConnectionManager.clear();
		ApplicationSettings.clear();

		mListeners.clear();
		mPendingImports.clear();

		removeSongDownloadListener();
		removeSyncListener();
	}

	/**
	 * Unlike clear(), this keeps listeners and queued imports and does not call stop().
	 */
	public void clearJoinable(final long pTimeout, final TimeUnit pUnit) throws InterruptedException {
		mTaskManager.stopJoinable(pTimeout, pUnit);

		FileManager.clear();
		ApplicationInfo.clear();
		ConnectionManager.clear();
		ApplicationSettings.clear();
	}

	public String getUserId() {
		return cUserId;
	}

	/**
	 * Does nothing before startHostCommunication; the song is read only when a task exists.
	 */
	public void prioritizeArtwork(final Song pSong) {
		Log.e(TAG, "prioritizeArtwork");
		if (mHostCommunicationTask != null) {
			mHostCommunicationTask.sendArtworkToHead(pSong.getServerId());
		}
	}

	public void rebuildSearch() {
		loadSearchEngine(null);
	}

	/**
	 * Receivers registered through registerAvailableComponentListener.
	 */
	public interface HostCommunicationListener {
		public void onUserIdAvailabale();

		public void onServerIdsAvailable();

		public void onMoodMapAvailabel();

		public void onArtworksRecieved();
	}

	/**
	 * Reached through the notify methods below, which do nothing while no listener is set.
	 */
	public static interface SynchronizedListener {
		public static final int SUCCESS    = 0;
		public static final int SYNC_FAILED = 1;
		public static final int P2P_FAILED  = 2;

		public void onSyncStarted();

		public void onDeviceSynced(int res);

		public void onDevicesRequested(int val);

		public void onSyncFinished(boolean isDbReplaced);
	}

	public static interface SongDownloadListener {
		public void onSongDownloadStart(Song pSong, int pRetryNumber);

		public void onSongDownloadFinished(Song pSong, int pResultCode, String pResultMessage);
	}

	public String getAccount() {
		return FileManager.readString(ACCOUNT_ID_KEY, null);
	}

	/**
	 * Stores the value even when null; P2P database sync starts only for a non-null account when
	 * sync is permitted.
	 */
	public void setAccount(final String pAccount) {
		Log.e(TAG, "setting account = " + pAccount);
		FileManager.storeString(ACCOUNT_ID_KEY, pAccount);

		if ( pAccount != null && P2PActionManager.isDbSyncPermited() ) {
			startP2PService();
			P2PActionManager.synchronizeDb(null, true);
		}
	}

	public boolean startP2PService() {
		return false;
	}

	/**
	 * Uploads pending listens in batches: each successful batch is deleted so the next read
	 * returns what remains. The loop stops on an empty read, a failed request or an error message,
	 * leaving unsent rows for a later call. An SQLException is logged, and the flag is still reset
	 * afterwards.
	 */
	public void uploadPendingListens() {
		if (!isUploadListenRunning) {
			isUploadListenRunning = true;
			try {
				for (;;) {
					final ArrayList<Listen> listens = mDataBaseAdapter.getListenAdapter().getListens();

					if (!listens.isEmpty()) {
						final UploadListenRequest uploadListenRequest = new UploadListenRequest(listens, this);
						if (uploadListenRequest.execute() && uploadListenRequest.getErrorMessage() == null) {
							mDataBaseAdapter.getListenAdapter().deleteAll(listens);
						} else {
							break;
						}
					} else {
						break;
					}
				}

			} catch (SQLException pE) {
				Log.e(TAG, pE);
			}
			isUploadListenRunning = false;
		}
	}

	/**
	 * The connection lock blocks writes during the copy; locked is cleared after the explicit
	 * release so finally does not release twice. If lock() is interrupted, nothing is released.
	 */
	public void copyDb(final File pFile) {
		boolean locked = false;
		try {
			getConnection().lock();
			locked = true;
			Log.e(TAG, " database locked ");

			final File db = new File(getApplication().getApplicationDatabaseFilePath());

			FileUtils.copyfile(db.getAbsolutePath(), pFile.getAbsolutePath());
			Log.e(TAG, " database copied to " + pFile.getAbsolutePath() + " src size = " + db.length() + " dst size = " + pFile.length());
			getConnection().release();
			locked = false;
			Log.e(TAG, " database released ");
		} catch (InterruptedException pE) {
			Log.e(TAG, pE);
		} finally {
			if (locked) {
				getConnection().release();
			}
		}
	}

	/**
	 * Holds the connection lock while the database is closed and replaced with /cytevel/tmp.db.
	 * The copy goes to a ".back" file beside the database and is then renamed over it, so the live
	 * path is not written piecemeal. Reconnection happens before release; search, duplicates,
	 * recently-added and index tables are rebuilt after the lock is released.
	 */
	public synchronized void replaceDatabase() {
		boolean locked = false;
		try {
			getApplication().getDataBaseConnection().lock();
			locked = true;
			Log.e(TAG, " db locked ");
			getApplication().getDataBaseConnection().close();
			Log.e(TAG, " db replaced ");

			final File dst = new File(mApplication.getApplicationDatabaseFilePath());
			final File src = FileManager.getFile("/cytevel/tmp.db");

			FileUtils.copyfile(src.getAbsolutePath(), dst.getAbsolutePath() + ".back");

			final File srcback = new File(dst.getAbsolutePath() + ".back");

			srcback.renameTo(dst);
			srcback.delete();

			Log.e(TAG, " file copied ");
			getApplication().reconnect();
			getApplication().getDataBaseConnection().release();
			locked = false;
			Log.e(TAG, " db released ");

			rebuildSearch();

			getDataBaseAdapter().getSongAdapter().deleteDups();
			getDataBaseAdapter().createRecentlyAdded();
			getDataBaseAdapter().recreateIndexTables();

			Log.e(TAG, " search rebuilded ");
		} catch (SQLException pE) {
			Log.e(TAG, pE);
		} catch (InterruptedException pE) {
			Log.e(TAG, pE);
		} finally {
			if (locked) {
				getApplication().getDataBaseConnection().release();
			}
		}
	}

	/**
	 * Each notify method does nothing while no sync listener is set.
	 */
	public void notifySyncFinished(final boolean isDbReaplaced) {
		if (mSyncListener != null) {
			mSyncListener.onSyncFinished(isDbReaplaced);
		}
	}

	public void notifyDeviceSynced(final int pResult) {
		if (mSyncListener != null) {
			mSyncListener.onDeviceSynced(pResult);
		}
	}

	public void notifyPeersCount(final int val) {
		if (mSyncListener != null) {
			mSyncListener.onDevicesRequested(val);
		}
	}

	/**
	 * Asks the application on every call, so after reconnect() it returns whatever connection the
	 * application now provides.
	 */
	public synchronized IJavaCoreConnection getConnection(){
		return getApplication().getDataBaseConnection();
	}

	/**
	 * The engine is installed before loading, so getSearchEngine returns it while load() is still
	 * running; the listener may be null.
	 */
	public void loadSearchEngine(final SearchManager.LoadListener listener) {
		final SearchManager manager = SearchFactory.createSearchEngine(this, SearchFactory.BIGRAM);

		setSearchEngine(manager);

		manager.load(listener);
	}

	public synchronized void setSearchEngine(final SearchManager manager) {
		mSearchManager = manager;
	}

	public synchronized SearchManager getSearchEngine() {
		return mSearchManager;
	}

	public synchronized void startUserIdRequestIfNeeded() {
		Log.e(TAG, "startUserIdRequestIfNeeded() ");
		// A request starts only when there was none or the previous one has stopped running.
		if ( mUserTask == null || !mUserTask.isRunning() ) {

			Log.e(TAG, "starting mUserTask = " + mUserTask);
			mUserTask =  new GetUserIdRequest(this);
			getTaskManager().execute(mUserTask);
		}
	}
	
	/**
	 * Both suspend and resume do nothing until synchronizedPlaylists has created the download
	 * task.
	 */
	public synchronized void suspendDownloads() {
		if ( mSongDownloadTask != null ) mSongDownloadTask.suspend();
	}
	
	public synchronized void resumeDownloads() {
		if ( mSongDownloadTask != null ) mSongDownloadTask.resume();
	}

}
