/*
 * Drives database synchronization with online peers. synchronizeDb, called directly or after a
 * timer delay, queues a SynchronizeDbTask. That task gets the online peers from the server, copies
 * the local database to TMP_DB_FILE_PATH, asks each chosen peer for its change set since the
 * stored sync point, and starts a SyncThread that expects one result per peer.
 * P2PResourceCallbacks passes each result to enqueSync, and the SyncThread runs Sync.sync from the
 * received file into the temp copy, asking JavaCore to replace the database once every expected
 * result is in and each was positive. mSyncThread and sSyncStarting keep a second sync from
 * starting while one is queued or running, and propagateDatabaseChange separately sends an "rd"
 * request to every online peer.
 */
package com.cytevel.p2p;

import com.cytevel.sync.Sync;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.ApplicationSettings;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.requests.server.GetOnlinePeersRequest;
import cytevel.javacore.tasks.AbstractStoppableTask;
import cytevel.javacore.utils.ThreadUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class P2PActionManager {
	private static final String TAG = "Sync";
	/**
	 * SynchronizeDbTask copies the live database here, and each received change set is synced into
	 * this file.
	 */
	public static final String TMP_DB_FILE_PATH = "/cytevel/tmp.db";
	/**
	 * Prefix of the per-peer file that feedDatabase in P2PResourceCallbacks writes a diff into;
	 * the peer id is appended.
	 */
	public static final String RESOURCE_FEED = "/cytevel/cytevel_feed_";
	public static final int STATUS_OK 					= 0;

	public static final int ERROR_NO_ACCOUNT 						= 1;
	public static final int ERROR_P2P_IS_NOT_RUNNING 				= 2;
	public static final int ERROR_NO_SONG_DATA 						= 3;

	/**
	 * Values SyncThread passes to notifyDeviceSynced for each result it takes from its queue.
	 */
	public static final int STREAMING_RESULT_OK 					= 0;
	public static final int STREAMING_RESULT_NO_PEERS 				= 1;
	public static final int STREAIMIG_RESULT_ERROR_IN_CONNECTION 	= 2;


	/**
	 * Holds at most one pending delayed sync, because each delayed synchronizeDb cancels it and
	 * makes a new one.
	 */
	private static Timer sTimer = new Timer();
	/**
	 * Non-null from when SynchronizeDbTask creates the thread until SyncThread.execute returns;
	 * enqueSync drops results while it is null.
	 */
	public static SyncThread mSyncThread;
	/** Set while a SynchronizeDbTask is queued or running, before it assigns mSyncThread. */
	private static boolean sSyncStarting;


	/**
	 * Called once per database resource outcome, with src and dst null on failure; a null pair
	 * still uses up one expected result and is reported as a connection error.
	 */
	protected static synchronized void enqueSync(String src, String dst) {
		Log.e(TAG, String.format("enqueSync src=%s dst=%s", src, dst));
		if (mSyncThread != null) {
			mSyncThread.enqueSync(src, dst);
		}
	}

	public static synchronized void synchronizeDb(final HashSet<String> peers,
            final boolean response) {
	    Log.e(TAG, " synchronizeDb " + response);
		if (ApplicationSettings.automaticSync() && 
		        P2PService.getJavaCore().getAccount() != null &&
                mSyncThread == null && !sSyncStarting)
		    {
	        Log.e(TAG, " synchronizeDb starting ");
	        // Set under the class lock before the hand-off, so a call that arrives before
	        // mSyncThread is assigned returns without queuing a second task; SynchronizeDbTask
	        // clears it in its finally block.
	        sSyncStarting = true;
            final JavaCore javaCore = P2PService.getJavaCore();
			javaCore.getTaskManager().execute(new SynchronizeDbTask(javaCore, peers, response));
		}
	}

	public static synchronized void synchronizeDb(final HashSet<String> peers,
            final boolean response, long delay) {
	    Log.e(TAG, "synchronizeDb delay = " + delay);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Goes through the guarded overload, so the account, setting and running-sync
                // checks are made when the timer fires, not when it is scheduled.
                synchronizeDb(peers, response);
            }
        };
        // Only the latest delay survives: calls with 30000 ms and then 5000 ms give a single sync,
        // 5000 ms after the second call.
        sTimer.cancel();
        sTimer = new Timer();
        sTimer.schedule(task, delay);
    }

	/**
	 * True when at least one count is zero, meaning no song lacks a server id or no song lacks a
	 * content hash; if the first query throws, the result stays false.
	 */
	public static synchronized boolean isDbSyncPermited() {
		final JavaCore javaCore = P2PService.getJavaCore();
		boolean res = false;
		try {
			res |= 0 == javaCore.getDataBaseAdapter().getSongAdapter().getCount(String.format("%s is null", "song_server_id"));
			res |= 0 == javaCore.getDataBaseAdapter().getSongAdapter().getCount(String.format("%s is null", "song_content_hash"));
		} catch (SQLException e ) { }
		return res;
	}
	
    public static void propagateDatabaseChange() {
        if (P2PService.getJavaCore().getAccount() != null && 
                P2PService.isRunning() &&
                ApplicationSettings.automaticSync()) {
            final JavaCore javaCore = P2PService.getJavaCore();
        
            javaCore.getTaskManager().execute(new PropagateDbChange(javaCore));
        }
    }

    private static class PropagateDbChange extends AbstractStoppableTask {
        
        public PropagateDbChange(JavaCore javaCore) {
            super(javaCore);
        }

        @Override
        public void execute() {
            GetOnlinePeersRequest request = new GetOnlinePeersRequest(getJavaCore());
            // Does nothing unless the request succeeds and returns at least one peer.
            if (request.execute() && request.getPeers() != null && request.getPeers().length > 0) {
                P2PResourceInfo[] p2prinfo = new P2PResourceInfo[request.getPeers().length];

                // Each peer gets its own entry carrying only "rd", which a receiving peer's
                // getFeedLocation treats as a prompt to run its own synchronizeDb against the
                // sender.
                for (int i=0; i<request.getPeers().length; i++) {
                    p2prinfo[i] = new P2PResourceInfo();
                    p2prinfo[i]._resourceId = P2PResourceCallbacks.DATABASE_RESPONSE_RESOURCE_ID;
                }
                
                Log.e(TAG, " getonline peers for propagate db ");
                P2PService.postResourceRequest(request.getSessionId(), p2prinfo, request.getPeers());
            }
        }

        @Override
        public void cancel() {}

        @Override
        protected boolean isConnectionNeeded() {
            return true;
        }
    }


    public static class SyncThread extends AbstractStoppableTask {
        private class SyncItem {
            
            protected String _dst;
            protected String _src;
        }
        
        private Queue<SyncItem> mQueue;
        private int mRequestedSyncs;
        private boolean isRunning;

        private int mNotSynced;
        public SyncThread(JavaCore javaCore, int expentingSyncs) {
            super(javaCore);
            
            mQueue = new LinkedList<SyncItem>();
            // Both counters start at the number of peers asked: mRequestedSyncs drops for every
            // dequeued result, and mNotSynced only for a positive Sync.sync result.
            mRequestedSyncs = mNotSynced = expentingSyncs;
            isRunning = true;
        }

        public void enqueSync (String src, String dst)  {
            synchronized (this) {
                SyncItem si = new SyncItem();
                
                si._src = src;
                si._dst = dst;

                mQueue.add(si);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void execute() {
            // Polls the queue and sleeps 5 s when it is empty; cancel ends the loop after the
            // current item.
            while (isRunning && mRequestedSyncs > 0) {
                SyncItem si;
                synchronized (this) {
                    si = mQueue.poll();
                }
                if (si != null) {
                    if (si._dst != null && si._src != null) {
                        int sr = Sync.sync(si._src, si._dst);
                        Log.e(TAG, "sync done res = " + sr);
                        // The received file is deleted whatever the sync returned.
                        File f = new File(si._src);
                        f.delete();
                        if (sr > 0) {
                            mNotSynced--;
                        }
                        // A result of 0 is reported as OK but does not count as synced.
                        getJavaCore().notifyDeviceSynced(sr >= 0 ? STREAMING_RESULT_OK : STREAMING_RESULT_NO_PEERS);
                    } else {
                        getJavaCore().notifyDeviceSynced(STREAIMIG_RESULT_ERROR_IN_CONNECTION);
                    }
                    mRequestedSyncs--;
                } else {
                    ThreadUtils.sleep(5000);
                }
            }
            
            // Example: 3 peers returning sr=1, sr=0 and a null pair bring mRequestedSyncs to 0
            // with mNotSynced at 2, so there is no replacement and notifySyncFinished(false) is
            // sent; after a cancel with results outstanding, neither step runs.
            if (mRequestedSyncs == 0) {
                if (mNotSynced == 0)
                    getJavaCore().replaceDatabase();
                getJavaCore().notifySyncFinished(mNotSynced == 0);
            }
            // Clearing this lets the next synchronizeDb start a new sync.
            mSyncThread = null;
        }

        @Override
        public void cancel() {
            isRunning = false;
        }

        @Override
        protected boolean isConnectionNeeded() {
            return false;
        }
        
    }


	private static class SynchronizeDbTask extends AbstractStoppableTask {

		private HashSet<String> mPeers;
		private boolean mResponse;

		public SynchronizeDbTask(JavaCore javaCore, HashSet<String> peers, boolean response) {
			super(javaCore);

			mPeers = peers;
			mResponse = response;
		}

		@Override
		public void execute() {
			GetOnlinePeersRequest request = new GetOnlinePeersRequest(getJavaCore());
			boolean isServiceStarted;
			try {
                // Starts the P2P service if it is not already running.
                isServiceStarted = (P2PService.isRunning() || getJavaCore().startP2PService());
                Log.e(TAG, " is service started = " + isServiceStarted);
                if (isServiceStarted && request.execute()) {
                    getJavaCore().notifyPeersCount(request.getPeers() != null ? request.getPeers().length : 0);

                    if (request.getPeers() != null && request.getPeers().length>0) {
                        P2PPeerInfo[] peers = request.getPeers();

                        // The temp copy is made before any request goes out, so it exists before
                        // results are synced into it.
                        P2PService.getJavaCore().copyDb(FileManager.getFile(TMP_DB_FILE_PATH));
                        
                        ArrayList<P2PResourceInfo> p2prinfo = new ArrayList<P2PResourceInfo>();
                        ArrayList<P2PPeerInfo> p2ppeers = new ArrayList<P2PPeerInfo>();
                        for (int i=0; i<peers.length; i++) {
                            P2PPeerInfo peer = peers[i];
                            // A null peer set means every online peer is asked.
                            if (mPeers == null || mPeers.contains(peer._userId)) {
                                IJavaCorePreparedStatement stat = getJavaCore().getConnection().prepareStatement(String.format("SELECT sp_last_sync_remote FROM sync_points WHERE sp_name = '%s'", P2PResourceCallbacks.escapeSqlLiteral(peer._userId)));
                                IJavaCoreCursor cursor = stat.executeQuery(null);
                                int sp = 0;
                                // With no sync_points row for this peer, sp stays 0.
                                if (cursor.moveToNext())
                                    sp = cursor.getInt(cursor.getColumnIndex("sp_last_sync_remote"));
                                P2PResourceInfo rinfo = new P2PResourceInfo();
                                StringBuffer buffer = new StringBuffer();
                                buffer.append(P2PResourceCallbacks.DATABASE_RESOURCE_ID);
                                // Builds e.g. "d*sp42", or "d*sp42;rd" when mResponse asks the
                                // peer to sync back.
                                buffer.append("*sp"); 
                                buffer.append(sp);

                                if (mResponse)
                                    buffer.append(";").append(P2PResourceCallbacks.DATABASE_RESPONSE_RESOURCE_ID);

                                rinfo._resourceId = buffer.toString();
                                p2ppeers.add(peer);
                                p2prinfo.add(rinfo);
                                Log.e(TAG, "res id = " + rinfo._resourceId);
                                cursor.close();
                                stat.close();
                            }
                        }
                        
                        Log.e(TAG, " getonline peers for sync db ");
                        
                        getJavaCore().getSyncListener().onSyncStarted();
                        
                        // Created and started before the request is posted, so incoming results
                        // find mSyncThread set; it is assigned before the finally block clears
                        // sSyncStarting. With no matching peers the thread expects zero results
                        // and finishes at once.
                        mSyncThread = new SyncThread(getJavaCore(), p2ppeers.size());
                        getJavaCore().getTaskManager().execute(mSyncThread);
                        P2PService.postResourceRequest(request.getSessionId(), p2prinfo.toArray(new P2PResourceInfo[0]), p2ppeers.toArray(new P2PPeerInfo[0]));
                    }
                } else {
                    // If the service cannot start or the peer request fails, a sync of all peers
                    // with response true is retried 30 s later.
                    P2PActionManager.synchronizeDb(null, true, 30000L);
                    return;
                }
			} catch (SQLException e) {
                Log.e(TAG, e);
            } finally {
                // Runs on every exit, including the retry return and an SQLException.
                synchronized (P2PActionManager.class) {
                    sSyncStarting = false;
                }
            }
		}

		@Override
		public void cancel() { }

		@Override
		protected boolean isConnectionNeeded() {
			return false;
		}

	}

}
