/*
 * Abstract playback controller that keeps the current song, a play state (stop, play or pause) and
 * a repeat mode. It turns user and completion events into calls on the abstract native_* methods
 * that subclasses implement. The next song comes first from SongPlayerHistory's forward stack,
 * otherwise asynchronously from a NextSongGenerator that answers through onSongReady. Songs with a
 * sync point are not played directly: play starts a StartStreamingTask that finds online peers,
 * posts a P2P streaming request and reports progress to listeners. Each finished listen is closed
 * with a reason and stored by a SaveListenTask on the JavaCore task manager.
 */
package cytevel.javacore.media;

import com.cytevel.p2p.P2PPeerInfo;
import com.cytevel.p2p.P2PResourceCallbacks;
import com.cytevel.p2p.P2PResourceInfo;
import com.cytevel.p2p.P2PService;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.models.Listen;
import cytevel.javacore.models.Song;
import cytevel.javacore.requests.server.GetOnlinePeersRequest;
import cytevel.javacore.shuffle.NextSongGenerator;
import cytevel.javacore.tasks.AbstractStoppableTask;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public abstract class SongPlayer implements NextSongGenerator.SongFetchedListener {
	private static final String TAG = "AbstractSongPlayer";

	/**
	 * The state values are distinct bits (1, 2, 4), but this class compares mState only for
	 * equality.
	 */
	public static final int STATE_STOP = 1;
	public static final int STATE_PLAY = 2;
	public static final int STATE_PAUSE = 4;

	/**
	 * REPEAT_ONCE makes next replay the current song with no history change; REPEAT_ALL
	 * regenerates the source once it reaches its last element.
	 */
	public static final int REPEAT_OFF = 0;
	public static final int REPEAT_ALL = 1;
	public static final int REPEAT_ONCE = 2;

	private JavaCore mJavaCore;

	/**
	 * Threshold compared with native_get_duration() in playPrevSong; above it, the current song is
	 * replayed instead of going back.
	 */
	private static final long PREV_TIME = 10000;

	private int mRepeatMode;
	private int mState;

	private Song mCurrentSong;

	private NextSongGenerator mSongSource;
	private SongPlayerHistory mPlayerHistory;
	/**
	 * Open Listen for the song played locally; it is null after next or previous closes it, and
	 * the streaming path never creates one.
	 */
	private Listen mCurrentListen;

	/**
	 * True until a local play succeeds, and set back to true whenever streaming is started
	 * instead.
	 */
	private boolean isInIdle = true;

	/**
	 * Only the latest streaming task is tracked; play cancels the previous one before it starts a
	 * new one.
	 */
	StartStreamingTask mRunningTask = null;
	
	/**
	 * Kept in insertion order and free of duplicates, because add checks contains first.
	 */
	private final List<SongActionListener> mSongChangedListeners;

	public SongPlayer(JavaCore javaCore) {
		super();
		mJavaCore = javaCore;
		mRepeatMode = REPEAT_OFF;
		mState = STATE_STOP;
		mPlayerHistory = new SongPlayerHistory();
		mSongChangedListeners = new LinkedList<SongActionListener>();
	}

	public synchronized void addOnSongChangedListener(SongActionListener listener) {
		Log.i(TAG, "Song changed listener added " + listener);
		if (!mSongChangedListeners.contains(listener))
			mSongChangedListeners.add(listener);
	}

	public synchronized void removeOnSongChangedListener(SongActionListener listener) {
		Log.i(TAG, "Song changed listener removed " + listener);
		mSongChangedListeners.remove(listener);
	}

	/**
	 * Requires a non-null source; the source's current song becomes the player's current song
	 * without being played.
	 */
	public void setNextSongGenerator(NextSongGenerator source) {
		mSongSource = source;
		setCurrentSong(source.getCurrentSong());
	}

	public NextSongGenerator getNextSongGenerator() {
		return mSongSource;
	}

	/**
	 * Label recorded in each new Listen; falls back to a fixed string when no generator is set.
	 */
	public String getSongGeneratorType() {
		if (mSongSource != null)
			return mSongSource.getListenType();
		else
			return "Uknown Source Type";
	}

	/**
	 * Completion handler: with repeat off at the source's last element, playback stops; otherwise
	 * it advances as a non-user request, so the listen ends with "complete".
	 */
	public void onComplete() {
		if (getRepeatMode() == REPEAT_OFF && mSongSource.isLastElement()) {
			stop();
		} else {
			playNextSong(false);
		}
	}

	public boolean isInIdle() {
		return isInIdle;
	}

	/**
	 * Moves to STATE_STOP even if native_stop fails, and listeners get onSongStopped either way.
	 */
	public synchronized void stop() {
		Log.i(TAG, "Player stop ");
		mState = STATE_STOP;
		try {
			native_stop(getCurrentSong());
		} catch (IOException e) {
			Log.e(TAG, e);
		}

		for (SongActionListener listener : mSongChangedListeners)
			listener.onSongStopped(getCurrentSong());
	}

	/**
	 * Unlike stop, this neither locks nor notifies listeners; play uses it to halt native output
	 * before streaming.
	 */
	public void reset() {
		Log.i(TAG, " Player reset ");
		mState = STATE_STOP;

		try {
			native_reset();
		} catch (IOException e) {
			Log.e(TAG, e);
		}
	}

	public synchronized void play(Song uiSong) {
		play(uiSong, false);
	}

	private synchronized void setIdle(boolean idle) {
		isInIdle = idle;
	}

	/**
	 * Listeners always get onSongLoaded first. The sync point then decides whether downloads are
	 * suspended and, unless autoPlay forces local play, whether the song plays locally or is
	 * streamed from peers.
	 */
	protected synchronized void play(Song uiSong, boolean autoPlay) {
		setCurrentSong(uiSong);

		notifyForSongLoaded(uiSong);

		if (uiSong.getSyncPoint() != null)
			mJavaCore.suspendDownloads();
		else
			mJavaCore.resumeDownloads();

		if (autoPlay || uiSong.getSyncPoint() == null) {
			mState = STATE_PLAY;

			// A new Listen replaces any open one; next and previous close and save the open one
			// before reaching this point.
			mCurrentListen = new Listen(uiSong, getSongGeneratorType());

			if (getCurrentSong().getArtwork() == null) {
				mJavaCore.prioritizeArtwork(getCurrentSong());
			}
			// The played notification is sent even when native_play throws, with STATUS_FAIL_PLAY;
			// the state is already STATE_PLAY then and idle stays unchanged.
			int status = SongActionListener.STATUS_OK;
			try {
				native_play(uiSong);
				setIdle(false);
			} catch (IOException e) {
				Log.e(TAG, e);
				status = SongActionListener.STATUS_FAIL_PLAY;
			}
			notifyForSongPlayed(status, getCurrentSong());
		} else {
			// Halts native output and cancels any earlier streaming task, so that task's callbacks
			// are dropped and its posted P2P session is ended.
			reset();
			if (mRunningTask != null) {
				mRunningTask.cancel();
				mRunningTask = null;
			}

			setIdle(true);

			// Runs on the task manager; the outcome reaches listeners later through the task's
			// notifications.
			mRunningTask = new StartStreamingTask(mJavaCore, uiSong);
			mJavaCore.getTaskManager().execute(mRunningTask);
		}

	}

	/**
	 * Valid only in STATE_PAUSE, otherwise SongPlayerException. Listeners hear onSongResumed while
	 * mState is still STATE_PAUSE, and a failing native_resume leaves the state unchanged.
	 */
	public synchronized void resume() {
		Log.i(TAG, "Player resume");
		if (mState != STATE_PAUSE) {
			throw new SongPlayerException("Invalid state. Cant resume in state " + mState);
		}
		try {
			native_resume(getCurrentSong());
			notifyForSongResumed(getCurrentSong());
			mState = STATE_PLAY;
		} catch (IOException e) {
			Log.e(TAG, e);
		}
	}

	/**
	 * Valid only in STATE_PLAY. The state becomes STATE_PAUSE before listeners are told, and stays
	 * STATE_PLAY if native_pause throws.
	 */
	public synchronized void pause() {
		Log.i(TAG, "Player pause");
		if (mState != STATE_PLAY)
			throw new SongPlayerException("Invalid state. Cant pause in state " + mState);

		try {
			native_pause(getCurrentSong());
			mState = STATE_PAUSE;
			notifyForSongPaused(getCurrentSong());
		} catch (IOException e) {
			Log.e(TAG, e);
		}
	}

	/**
	 * The next song is chosen in this order: the current song again under REPEAT_ONCE, else the
	 * forward history left by playPrevSong, else the NextSongGenerator, whose answer arrives
	 * through onSongReady.
	 */
	public synchronized void playNextSong(boolean userRequest) {
		Log.i(TAG, "Play next song " + mRepeatMode);

		// The finishing listen is closed and saved before the current song changes, and only once.
		if (mCurrentListen != null) {
			// userRequest is what separates a skip from a natural completion in the saved listen.
			mCurrentListen.setEndPlay(this, userRequest ? "skip" : "complete");
			mJavaCore.getTaskManager().execute(new SaveListenTask(mJavaCore, mCurrentListen));
			mCurrentListen = null;
		}

		Song nextSong = getCurrentSong();
		if (mRepeatMode != REPEAT_ONCE)
			nextSong = mPlayerHistory.popForwardHistory();

		// With REPEAT_ONCE and no current song, nothing is played and no listener is notified,
		// since neither branch below matches.
		if (nextSong == null) {
			if (mRepeatMode == REPEAT_OFF) {
				if (!mSongSource.isLastElement())
					mSongSource.getNextSong(userRequest, this);
				else
					notifyForSongPlayed(SongActionListener.STATUS_NO_SONGS, null);
			} else if (mRepeatMode == REPEAT_ALL) {
				// if it's last element then regenerate the whole list
				if (mSongSource.isLastElement()) {
					mSongSource.regenerate();
				}

				// Checked again because a regenerated source can still be at its last element;
				// listeners then get STATUS_NO_SONGS.
				if (!mSongSource.isLastElement()) {
					mSongSource.getNextSong(userRequest, this);
				} else {
					notifyForSongPlayed(SongActionListener.STATUS_NO_SONGS, null);
				}

			}
		} else {
			// The song being left goes onto the back stack so playPrevSong can return to it;
			// REPEAT_ONCE replays in place and records nothing.
			if (mRepeatMode != REPEAT_ONCE)
				mPlayerHistory.pushBackwarHistory(getCurrentSong());

			play(nextSong);
		}

	}

	/**
	 * Picks the song to go back to. It replays the current song under REPEAT_ONCE or when
	 * native_get_duration() exceeds PREV_TIME; otherwise it takes the top of the back history,
	 * falling back to the generator's previous song.
	 */
	public synchronized void playPrevSong() {
		Log.i(TAG, "Play previous song");

		if (mCurrentListen != null) {
			mCurrentListen.setEndPlay(this, "back");
			mJavaCore.getTaskManager().execute(new SaveListenTask(mJavaCore, mCurrentListen));
			mCurrentListen = null;
		}

		Song prevSong = getCurrentSong();
		// Worked case: a value of 12000 is above 10000, so the current song restarts; 8000 polls
		// the back history instead.
		if (mRepeatMode != REPEAT_ONCE)
			if (native_get_duration() > PREV_TIME)
				prevSong = getCurrentSong();
			else
				prevSong = mPlayerHistory.pollBackwardHistory();

		if (prevSong == null) {
			prevSong = mSongSource.getPrevSong();
		}

		if (prevSong != null) {
			// The current song is pushed forward so a later playNextSong returns to it, including
			// when it is the song being replayed.
			mPlayerHistory.pushForwardHistory(getCurrentSong());
			play(prevSong);
		} else {
			notifyForSongPlayed(SongActionListener.STATUS_NO_SONGS, null);
		}

	}

	/**
	 * Regenerates the source without touching the current song, the history or playback.
	 */
	public void restart() {
		if (mSongSource != null)
			mSongSource.regenerate();
	}

	/**
	 * Stops any streaming task; its callbacks are ignored from then on and its P2P session, if
	 * posted, is terminated.
	 */
	public void release() {
		if (mRunningTask != null)
			mRunningTask.cancel();
	}

	public void clearHistory() {
		mPlayerHistory.clearHistory();
	}

	/**
	 * Subclass hooks; an IOException from the resume, pause, stop, play or reset hooks is logged
	 * by the callers here and never rethrown.
	 */
	public abstract void native_resume(Song song) throws IOException;

	public abstract void native_pause(Song song) throws IOException;

	public abstract void native_stop(Song song) throws IOException;

	public abstract void native_play(Song song) throws IOException;

	public abstract void native_reset() throws IOException;

	public abstract long native_get_duration();

	public abstract long getPosition() throws IOException;

	public abstract boolean isPlaying();

	public abstract void seekTo(long position) throws IOException;

	// GETTERS AND SETTERS

	public int getState() {
		return mState;
	}

	protected void setState(int state) {
		mState = state;
	}

	public Song getCurrentSong() {
		return mCurrentSong;
	}

	/**
	 * Start time of the open listen, or -1 when none is open.
	 */
	public long getCurrentSongTimeStamp() {
		return mCurrentListen != null ? mCurrentListen.getStartTime() : -1;
	}

	public void setCurrentSong(Song currentSong) {
		mCurrentSong = currentSong;
	}

	public int getRepeatMode() {
		return mRepeatMode;
	}

	public void setRepeatMode(int repeatMode) {
		mRepeatMode = repeatMode;
	}

	/**
	 * Callback for NextSongGenerator.getNextSong. The song being left is pushed onto the back
	 * history, even if it is null, before the new one plays; a null argument makes listeners get
	 * STATUS_NO_SONGS.
	 */
	@Override
	public final void onSongReady(Song song) {
		if (song != null) {
			mPlayerHistory.pushBackwarHistory(getCurrentSong());

			play(song);
		} else {
			notifyForSongPlayed(SongActionListener.STATUS_NO_SONGS, null);
		}
	}

	/**
	 * Called both from synchronized player methods and from StartStreamingTask on its own thread,
	 * so listeners may run on either.
	 */
	protected void notifyForSongPlayed(int status, Song song) {
		for (SongActionListener listener : mSongChangedListeners) {
			listener.onSongPlayed(status, song);
		}
	}

	protected synchronized void notifyForSongLoaded(Song song) {
		for (SongActionListener listener : mSongChangedListeners) {
			listener.onSongLoaded(song);
		}
	}

	/**
	 * Invoked from P2P streaming callbacks; it takes the player's lock, so a progress update waits
	 * while play, pause or another synchronized call runs.
	 */
	protected synchronized void notifyForStreamingProgress(Song song, long offset, long range) {
		for (SongActionListener listener : mSongChangedListeners) {
			listener.onSongStreamingUpdate(song, offset, range);
		}
	}

	protected synchronized void notifyStreamingStatus(int stattus, Song song) {
		for (SongActionListener listener : mSongChangedListeners) {
			listener.onStreamingStatus(stattus, song);
		}
	}

	protected void notifyForSongPaused(Song song) {
		for (SongActionListener listener : mSongChangedListeners) {
			listener.onSongPaused(song);
		}
	}

	protected void notifyForSongResumed(Song song) {
		for (SongActionListener listener : mSongChangedListeners) {
			listener.onSongResumed(song);
		}
	}

	/**
	 * Finds online peers for mSong, prepares a cache output file and a local stream URL, then
	 * posts a streaming request. isRunning gates both the post and every callback, so a cancelled
	 * task stays silent.
	 */
	private class StartStreamingTask extends AbstractStoppableTask {
		private Song mSong;
		/**
		 * Guarded by the task's monitor; cancel writes it, and postResource and the streaming
		 * callbacks read it.
		 */
		private boolean isRunning = true;
		/**
		 * postResource sets both together; cancel ends the P2P session only when both are present,
		 * that is, after a resource was posted.
		 */
		private String sessionId = null;
		private String streamingContext = null;

		public StartStreamingTask(JavaCore javaCore, Song song) {
			super(javaCore);
			mSong = song;
		}

		@Override
		public void execute() {
			GetOnlinePeersRequest request = new GetOnlinePeersRequest(getJavaCore());

			// A failed request reports STATUS_NO_CONNECTION, and a null or empty peer list reports
			// STATUS_NO_PEERS, both with mSong.
			if (request.execute()) {
				if (request.getPeers() != null && request.getPeers().length > 0) {

					P2PPeerInfo[] peers = request.getPeers();
					P2PResourceInfo p2prinfo = new P2PResourceInfo();

					// The resource id joins a leading "s" with the song's server id and hash; the
					// same id goes into the stream URL and becomes the streaming context that
					// cancel terminates.
					StringBuffer sb = new StringBuffer("s");
					sb.append(String.format("*si%s", mSong.getServerId()));
					sb.append(String.format("*h%s", mSong.getHash()));

					p2prinfo._resourceId = sb.toString();
					p2prinfo._userData = new P2PResourceCallbacks.StreamingListener() {

						@Override
						public void onProgress(String path, long offset, long range) {
							if (isTaskRunning()) {
								notifyForStreamingProgress(mSong, offset, range);
							}
						}

						@Override
						public void onStatusReceived(int status) {
							if (isTaskRunning()) {
								notifyStreamingStatus(status, mSong);
							}
						}
					};

					// Every file directly in the cache directory is deleted before each stream, so
					// earlier streamed files are gone before the new one is written.
					File cacheDir = FileManager.getFile("/cytevel/cache/");
					cacheDir.mkdirs();
					for (File f : cacheDir.listFiles())
						f.delete();

					// Existing user data is kept as the output path. Otherwise the path is the
					// cache directory plus the last path part of getFileName(); for example,
					// dir/a.mp3 becomes the cache path followed by a.mp3.
					if (mSong.getUserData() == null) {
						File f = new File(mSong.getFileName());
						mSong.setUserData(cacheDir.getAbsolutePath() + File.separator + f.getName());
					}

					// Points the song's URL at a local HTTP endpoint on P2PService's port, keyed
					// by the resource id.
					mSong.setUrl(String.format("http://127.0.0.1:%d/stream?id=%s", P2PService.getHttpPort(), p2prinfo._resourceId));

					postResource(request.getSessionId(), p2prinfo, peers, mSong.getUserData().toString());
					setCurrentSong(mSong);

				} else {
					notifyForSongPlayed(SongActionListener.STATUS_NO_PEERS, mSong);
				}
			} else {
				notifyForSongPlayed(SongActionListener.STATUS_NO_CONNECTION, mSong);
			}
		}

		@Override
		public synchronized void cancel() {
			isRunning = false;
			if (sessionId != null && streamingContext != null) {
				P2PService.terminateP2PSession(sessionId);
				P2PService.terminateP2PStreamingContext(streamingContext);
			}
		}

		private synchronized void postResource(String sessionId, P2PResourceInfo info, P2PPeerInfo[] peers, String outputFile) {
			if (this.isRunning) {
				this.sessionId = sessionId;
				this.streamingContext = info._resourceId;
				P2PService.postStreamingResourceRequest(sessionId, info, peers, outputFile, mSong.getFileSize().intValue());
			}
		}

		private synchronized boolean isTaskRunning() {
			return isRunning;
		}

		@Override
		protected boolean isConnectionNeeded() {
			return true;
		}

		/**
		 * Reports STATUS_NO_CONNECTION for mSong after the base class handling.
		 */
		@Override
		protected void onNoConnection() {
			super.onNoConnection();
			notifyForSongPlayed(SongActionListener.STATUS_NO_CONNECTION, mSong);
		}

	}

	/**
	 * Stores a closed Listen and starts uploading pending listens once the count passes 10;
	 * isConnectionNeeded returns false here, unlike the streaming task.
	 */
	private class SaveListenTask extends AbstractStoppableTask {

		private final Listen _listen;

		public SaveListenTask(JavaCore javaCore, Listen listen) {
			super(javaCore);
			_listen = listen;
		}

		@Override
		public void execute() {
			try {
				getJavaCore().getDataBaseAdapter().getListenAdapter().insertListen(_listen);
				// With 10 stored, nothing is uploaded; when getCount(null) returns 11 after the
				// insert, uploadPendingListens starts.
				if (getDataBaseAdapter().getListenAdapter().getCount(null) > 10)
					getJavaCore().uploadPendingListens();

			} catch (SQLException e) {
				Log.e(TAG, e);
			}
		}

		@Override
		public void cancel() {
		}

		@Override
		protected boolean isConnectionNeeded() {
			return false;
		}

	}

}
