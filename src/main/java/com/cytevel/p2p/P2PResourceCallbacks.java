/*
 * Static callbacks for P2P transfers, keyed by resource ids built from ";"-separated tokens.
 * "d*sp<n>" requests a database change set since sync point n, "rd" asks the receiver to start its
 * own sync back, and "s*si<id>*h<hash>" names a song by server id and content hash.
 * getFeedLocation picks the file to send, and resourceFeedFinish deletes the generated diffs
 * afterwards. resourceReceiveLocation picks where an incoming file goes, and resourceReceiveStatus
 * updates the song row or passes a database file to P2PActionManager.enqueSync. The streaming
 * callbacks forward to the StreamingListener given as user data.
 */
package com.cytevel.p2p;

import com.cytevel.sync.Sync;

import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.ApplicationSettings;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.models.Song;

import java.io.File;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.regex.Pattern;

public class P2PResourceCallbacks {
    /**
     * Status values that resourceReceiveStatus checks for database transfers.
     */
    public static final int FAILURE_STATUS_RESOURCE_NOT_AVAILABLE = 5;
    public static final int FAILURE_STATUS_TERMINATED_BY_USER = 6;

    public static final String TOKEN_SEPARATOR = ";";

    public static final String DATABASE_RESOURCE_ID = "d";
    public static final String DATABASE_RESPONSE_RESOURCE_ID = "rd";
    public static final String SONG_RESOURCE_ID = "s";
    public static final int STATUS_OK = 0;

    private static final String TAG = "P2P";

    
    public interface StreamingListener {

        void onStatusReceived(int status);

        void onProgress(String cacheFilePath, long offset, long progress);

    }
    /**
     * Prefix of the per-peer database copy that feedDatabase diffs and then deletes.
     */
    private static final String FILE_TO_DIFF = "/cytevel/cytevel_copy_";

    // Doubles single quotes so the value can be placed inside a quoted SQL literal
    static String escapeSqlLiteral(String value) {
        // For example, O'Neil becomes O''Neil; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    public static String resourceFeedLocation(String resourceId, String peerId) {

        return getFeedLocation(resourceId, peerId);
    }

    /**
     * Tokens are handled in order and a later matching token overwrites feeder; if no token yields
     * a file, "" is returned.
     */
    private static String getFeedLocation(String resourceId, String peerId) {
        Log.e(TAG, "entering getFeedLocation");

        String feeder = "";
        for (String token : resourceId.split(TOKEN_SEPARATOR)) {
            // "rd" never changes feeder when automatic sync is on; it only starts a sync with the
            // requesting peer.
            if (token.equals(DATABASE_RESPONSE_RESOURCE_ID)) {
                if (ApplicationSettings.automaticSync()) {
                    HashSet<String> peers = new HashSet<String>();
                    peers.add(peerId);
                    P2PActionManager.synchronizeDb(peers, false);
                } else {
                    feeder = "";
                }
            } else if (token.startsWith(DATABASE_RESOURCE_ID)) {
                if (ApplicationSettings.automaticSync()) {
                    int changeLog = 0;

                    try {
                        // token has the form "d*sp<change log>"
                        changeLog = Integer.parseInt(token.substring((DATABASE_RESOURCE_ID + "*sp").length()));
                    } catch (NumberFormatException e) { }

                    feeder = feedDatabase(resourceId, peerId, changeLog);
                } else {
                    feeder = "";
                }
            } else if (token.startsWith(SONG_RESOURCE_ID)) {
                StringBuffer where = new StringBuffer();
                // "s*si12*habc" splits into "s", "si12" and "habc", giving song_server_id='12' AND
                // song_content_hash='abc'.
                for (String s : token.split(Pattern.quote("*"))) {
                    if (s.startsWith("si")) {
                        where.append(String.format("%s='%s'", "song_server_id", escapeSqlLiteral(s.substring("si".length()))));
                    }

                    if (s.startsWith("h")) {
                        // " AND " is added only if a server id condition came first, so a hash
                        // alone gives a single condition.
                        if (where.length() > 0) {
                            where.append(" AND ");
                        }
                        where.append(String.format("%s='%s'", "song_content_hash", escapeSqlLiteral(s.substring("h".length()))));
                    }
                }

                // With neither part present no lookup is made and feeder stays as it was.
                if (where.length() > 0) {
                    try {
                        Song s = P2PService.getJavaCore().getDataBaseAdapter().getSongAdapter().selectSingleSong(where.toString());
                        if (s != null && s.getFileName() != null) {
                            feeder = s.getFileName();
                        }
                    } catch (SQLException e) {
                        Log.e(TAG, e);
                    }
                }
            }
        }
        Log.e(TAG, "leaving getFeedLocation");
        return feeder;
    }

    /**
     * Returns the diff file path, or "" with no file left behind when Sync.diff returns 0 or less.
     */
    private static String feedDatabase(String resourceId, String peerId, int changeLog) {
        // Copy database file
        File copy = FileManager.getFile(FILE_TO_DIFF + peerId);
        P2PService.getJavaCore().copyDb(copy);
        
        File dst = FileManager.getFile(P2PActionManager.RESOURCE_FEED + peerId);
        dst.delete();
        int res = Sync.diff(copy.getAbsolutePath(), dst.getAbsolutePath(), changeLog);
        copy.delete();
        Log.e(TAG, "dif result" + res + " change log = " + changeLog);
        String s;
        if (res <= 0) {
            dst.delete();
            s = "";
        } else {
            s= dst.getAbsolutePath();
        }
        
        return s;
    }

    public static void resourceFeedFinish(String resourceId, String peerId, String filepath) {
        // Generated database files are deleted once sent, while song files are library files and
        // are kept.
        if (!resourceId.startsWith(SONG_RESOURCE_ID)) {
            File dst = new File(filepath);
            dst.delete();
        }
    }

    public static String resourceReceiveLocation(String resourceId, String peerId, Object data) {
        String result = null;
        // "rd" does not start with "d", so it reaches the second branch.
        if (resourceId.startsWith(DATABASE_RESOURCE_ID)) {
            File f = FileManager.getFile("/cytevel/src_" + peerId + ".db");
            result = f.getAbsolutePath();
        } else if (resourceId.equals(DATABASE_RESPONSE_RESOURCE_ID)) {
            result = "";
        } else if (resourceId.startsWith(SONG_RESOURCE_ID)) {
            String si = null;
            String hash = null;
            
            for (String s : resourceId.split(Pattern.quote("*"))) {
                if (s.startsWith("si")) {
                    si = s.substring("si".length());
                }

                if (s.startsWith("h")) {
                    hash = s.substring("h".length());
                }
            }

            Song song;
            try {
                song = P2PService.getJavaCore().getDataBaseAdapter().getSongAdapter().selectSingleSong(String.format("%s='%s' AND %s='%s'", "song_server_id", escapeSqlLiteral(si), "song_content_hash", escapeSqlLiteral(hash)));
                if (song != null) {
                    // Only the song's file name is kept; the file is stored under the songs
                    // directory, which mkdirs creates if needed.
                    String fname = new File(song.getFileName()).getName();

                    File d = FileManager.getFile("/cytevel/songs/");
                    d.mkdirs();
                    
                    File f = FileManager.getFile("/cytevel/songs/" + fname);
                    result = f.getAbsolutePath();
                }
            } catch (SQLException e) {
                Log.e(TAG, e);
            }
        }
        
        // Null when no branch matches, the song is not found or the query throws.
        return result;
    }

    public static void resourceReceiveStatus(String resourceId, String peerId, String filepath, int status, Object o) {
        Log.e(TAG, "receive " + filepath + " from " + peerId +", status " + status + " time = " + System.currentTimeMillis());
        if (resourceId.startsWith(SONG_RESOURCE_ID)) {
            String hash = null;
            String si = null;
            for (String s : resourceId.split(Pattern.quote("*"))) {
                if (s.startsWith("si")) {
                    si = s.substring("si".length());
                }

                if (s.startsWith("h")) {
                    hash = s.substring("h".length());
                }
            }
            
            try {
                String errorMessage = "error downloading song";
                Song song = P2PService.getJavaCore().getDataBaseAdapter().getSongAdapter()
                .selectSingleSong(String.format("%s='%s' AND %s='%s'", "song_server_id", escapeSqlLiteral(si), "song_content_hash", escapeSqlLiteral(hash)));
                // A missing song is still reported to the listener, with a null song and "error
                // downloading song".
                if (song != null) {
                    if (status == STATUS_OK) {
                        
                        song.setUrl(filepath);
                        // A successful download points the song at the received file and clears
                        // its sync point.
                        song.setSyncPoint(null);
                        P2PService.getJavaCore().getDataBaseAdapter().getSongAdapter().update(song);
                    } else {
                        errorMessage = "error in connection";
                    }
                }
                P2PService.getJavaCore().getSongDownloadListener().onSongDownloadFinished(song, status, errorMessage);
            } catch (SQLException e) {
                Log.e(TAG, e);
            }
        } else if (!resourceId.equals(DATABASE_RESPONSE_RESOURCE_ID) && resourceId.startsWith(DATABASE_RESOURCE_ID)) {
            String src = null;
            String dst = null;
            // Only STATUS_OK sets src and dst; any other status enqueues a null pair, and
            // unexpected statuses also schedule a full sync 30 s later.
            switch (status) {
            case STATUS_OK:
                src = filepath;
                dst = FileManager.getFile(P2PActionManager.TMP_DB_FILE_PATH).getAbsolutePath();
                break;
            case FAILURE_STATUS_RESOURCE_NOT_AVAILABLE:
                break;
            case FAILURE_STATUS_TERMINATED_BY_USER:
                //do nothing 
                break;
            default:
                
                P2PActionManager.synchronizeDb(null, true, 30000L);
                break;
            }

            P2PActionManager.enqueSync(src, dst);
        }
        
    }

    public static void streamingResourceReceiveStatus(String resourceId, String peerId, String filepath, int status, Object data) {
        Log.e(TAG, "streamingResourceReceiveStatus " + resourceId + " " + status);
        // data must be a StreamingListener here, while the progress callback below skips null
        // data.
        StreamingListener listener = (StreamingListener)data;

        listener.onStatusReceived(status);
    }

    public static void streamingResourceReceiveProgress(String resourceId, String peerId, String cacheFilePath, long off, long len, Object data) {
        if (data != null) {
            StreamingListener listener = (StreamingListener)data;

            listener.onProgress(cacheFilePath, off, len);
        }
    }

    public static void streamingCleanup(String resourceId, String filepath, Object data) {
        Log.e(TAG, "streamingCleanup " + filepath);
    

        File f = new File (filepath);
        f.delete();
    }
}
