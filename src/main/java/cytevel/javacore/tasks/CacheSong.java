package cytevel.javacore.tasks;

import com.cytevel.p2p.P2PPeerInfo;
import com.cytevel.p2p.P2PResourceCallbacks;
import com.cytevel.p2p.P2PResourceInfo;
import com.cytevel.p2p.P2PService;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.requests.server.GetOnlinePeersRequest;
import cytevel.javacore.utils.ThreadUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Loop: pick a cacheable song, start a P2P download, wait for the finish callback, pause 5 s, and
 * repeat until cancel().
 */
public class CacheSong extends AbstractStoppableTask implements
        JavaCore.SongDownloadListener {

	private static final String TAG = "CacheSong";

	/**
	 * Monitor the loop waits on while a download is in progress, that is while sessionId is set.
	 * onSongDownloadFinished, suspend() and cancel() notify it.
	 */
	private Object lock = new Object();

	private Lock mLock = new ReentrantLock();

	private Condition mCondition = mLock.newCondition();

	private String resourceId = null;

	private String sessionId = null;

	private boolean isRunning = true;

	private boolean isSuspended = false;

	public CacheSong(JavaCore javaCore) {
		super(javaCore);
		// Registers itself as the JavaCore download listener, so the callbacks made in
		// downloadSong reach this object while it stays registered.
		getJavaCore().setSongDownloadListener(this);
	}

	@Override
	public void execute() {

		Song song = null;
		ArrayList<Song> localSongs = null;
		boolean isSongStartedToDownload = false;

		Log.e(TAG, " task started ");

		try {
			while (isRunning) {

				isSongStartedToDownload = false;

				// Selects playlists whose objflags_flags has bit 1 set.
				String where = String.format("%s & %d > 0",
						"objflags_flags",
						1);

				ArrayList<Playlist> cacheablePlaylists = getDataBaseAdapter()
						.getPlaylistAdapter().select(where, DataBaseAdapter.NO_OFFSET, DataBaseAdapter.NO_LENGTH);

				song = null;

				// the last playlist that has a song to cache wins
				for (Playlist playlist : cacheablePlaylists) {
					// Offset 0, limit 1: at most one song per playlist, taken from those with
					// song_sp_id not null.
					localSongs = playlist.getSongs(getDataBaseAdapter(),
							String.format("%s IS NOT NULL", "song_sp_id"),
							0, 1);

					if (localSongs.size() > 0) {
						song = localSongs.get(0);
					}
				}

				try {

					mLock.lock();

					// Sleeps when suspended or when nothing is cacheable, until resume() or
					// cancel() signals. await releases mLock meanwhile.
					if (isSuspended || song == null) {
						mCondition.await();
					}

					// After waking, the song picked before the wait is used. It is not queried
					// again.
					if (song != null && !isSuspended) {
						isSongStartedToDownload = downloadSong(song);
					}

				} catch (InterruptedException e) {
				} finally {
					mLock.unlock();
				}

				/*
				 * wait while song is being downloaded
				 */
				if (isSongStartedToDownload) {

					synchronized (lock) {
						try {
							while (isRunning && sessionId != null)
								lock.wait();
						} catch (InterruptedException e) {

						}
					}
				}

				// The 5000 ms pause also runs after cancel(), before isRunning is checked again.
				ThreadUtils.sleep(5000);
			}
		} catch (SQLException e) {
		}

		Log.e(TAG, " task finished ");
	}

	@Override
	public void cancel() {
		// Clearing the flag alone would leave a waiting loop asleep, so resume() signals the
		// condition and the download wait's monitor is notified.
		isRunning = false;
		resume();
		synchronized (lock) {
			lock.notify();
		}
	}

	@Override
	protected boolean isConnectionNeeded() {
		return true;
	}

	public void suspend() {
		Log.e(TAG, " suspend ");
		try {
			mLock.lock();
			isSuspended = true;

			// if download is started
			if (resourceId != null && sessionId != null) {
				P2PService.terminateP2PSession(sessionId);
				P2PService.terminateP2PStreamingContext(resourceId);
				// The terminated session sends no success callback, so the loop stops waiting.
				sessionId = null;
				resourceId = null;
				synchronized (lock) {
					lock.notify();
				}
			}

		} finally {
			mLock.unlock();
		}
	}

	public void resume() {
		Log.e(TAG, " resume start");
		try {
			mLock.lock();
			isSuspended = false;
			mCondition.signal();
		} finally {
			mLock.unlock();
		}
		Log.e(TAG, " resume end");
	}

	@Override
	public void onSongDownloadStart(Song song, int peersCount) {
	}

	/**
	 * when song downloading finished updates object and object in database
	 */
	@Override
	public void onSongDownloadFinished(Song song, int status,
			String errorMessage) {

		// Only status 0 counts as success. Other statuses, such as 101 from downloadSong, only end
		// the loop's wait for a download.
		if (status == P2PResourceCallbacks.STATUS_OK) {

			song.setSyncPoint(null);

			try {
				// db transactions
				getDataBaseAdapter().getSongAdapter().markDownloaded(song);
				getDataBaseAdapter().getSongAdapter().update(song);

				// Cleared so that a later suspend() does not terminate a session that has already
				// finished.
				sessionId = null;
				resourceId = null;

				synchronized (lock) {
					lock.notify();
				}

			} catch (SQLException e) {
				Log.e(TAG, e);
			}
		} else {
			sessionId = null;
			resourceId = null;
			synchronized (lock) {
				lock.notify();
			}
		}
	}

	private void post(String sessionId, P2PResourceInfo[] p2prinfo,
			P2PPeerInfo[] peersArray) {

		// Only the first resource's id is kept for termination.
		resourceId = p2prinfo[0]._resourceId;
		this.sessionId = sessionId;

		P2PService.postResourceRequest(sessionId, p2prinfo, peersArray);
	}

	/**
	 * posts a P2P resource request and starts downloading file
	 * 
	 * @param song
	 *          song that should be downloaded
	 */
	private boolean downloadSong(Song song) {

		boolean result = false;

		// The server id and hash are both needed to build the resource id.
		if (song.getServerId() == null || song.getHash() == null) {
			return result;
		}

		GetOnlinePeersRequest peersRequest = new GetOnlinePeersRequest(
				getJavaCore());

		if (peersRequest.execute() && peersRequest.getPeers() != null
				&& peersRequest.getPeers().length > 0) {

			P2PPeerInfo[] peersArray = peersRequest.getPeers();
			P2PResourceInfo[] p2prinfo = new P2PResourceInfo[1];
			p2prinfo[0] = new P2PResourceInfo();
			// Example: server id "42" and hash "ab" give resource id "s*si42*hab".
			StringBuffer sb = new StringBuffer("s");

			sb.append(String.format("*si%s", song.getServerId()));
			sb.append(String.format("*h%s", song.getHash()));

			p2prinfo[0]._resourceId = sb.toString();

			getJavaCore().getSongDownloadListener().onSongDownloadStart(song,
					peersRequest.getPeers().length);

			post(peersRequest.getSessionId(), p2prinfo, peersArray);

			result = true;

		} else {
			// With no peers this reports status 101 and returns false, so the loop skips the wait
			// and retries after the pause.
			getJavaCore()
					.getSongDownloadListener()
					.onSongDownloadFinished(song, 101,
							"no online peers");
		}

		return result;
	}

	public interface CacheSongListener {

		public void onSongCacheFinished();

	}

}
