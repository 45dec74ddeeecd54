/*
 * Creates one adapter per table type from a JavaCore, hands them out through getters, and runs
 * cross-table maintenance directly on the connection JavaCore supplies. The adapter references are
 * static, so each new DataBaseAdapter replaces the adapters that every instance returns. close()
 * sets seven of the nine to null. Each method that opens a transaction calls endTransaction in its
 * finally block. createRecentlyAdded and createHotPlaylist log and roll back on SQLException
 * instead of throwing it, while clearUserId lets the exception propagate after ending the
 * transaction.
 */
package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.JavaCoreRuntimeException;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database operation adapter.
 */

public final class DataBaseAdapter {
    /**
     * These are defaults for the paging arguments of select calls. When both are passed,
     * DBHelper.appendOffset adds no LIMIT clause at all.
     */
    public static final int NO_LENGTH = -1;
    public static final int NO_OFFSET = 0;
    /**
     * The adapter fields are static, so they are shared by all instances and overwritten whenever
     * the constructor runs again.
     */
    private static SongAdapter mSongAdapter;
    private static ArtistAdapter mArtistAdapter;
    private static AlbumAdapter mAlbumAdapter;
    private static PlaylistAdapter mPlayListAdapter;
    private static UploadSongAdapter mSongUploadAdapter;
    private static RecognizedSongAdapter mRecognizedSongAdapter;
    private static ArtworkAdapter mArtworkAdapter;
    private static ListenAdapter mListenAdapter;
    private static EventAdapter mEventAdapter;
    /**
     * This is the only per-instance state; every query here gets its connection through it at the
     * time of the call.
     */
    private JavaCore mJavaCore;

    public DataBaseAdapter(final JavaCore javaCore) {
        mJavaCore = javaCore;
        mSongAdapter = new SongAdapter(javaCore);
        mArtistAdapter = new ArtistAdapter(javaCore);
        mAlbumAdapter = new AlbumAdapter(javaCore);
        mPlayListAdapter = new PlaylistAdapter(javaCore);
        mSongUploadAdapter = new UploadSongAdapter(javaCore);
        mRecognizedSongAdapter = new RecognizedSongAdapter(javaCore);
        mListenAdapter = new ListenAdapter(javaCore);
        mArtworkAdapter = new ArtworkAdapter(javaCore);
        mEventAdapter = new EventAdapter(javaCore);
    }

    /**
     * Closes adapters
     */
    public void close() throws SQLException {
        // The artwork and event adapters are left as they are, so their getters keep returning
        // them after close. All other adapter getters return null until a new DataBaseAdapter is
        // constructed.
        mSongAdapter = null;
        mArtistAdapter = null;
        mAlbumAdapter = null;
        mPlayListAdapter = null;
        mSongUploadAdapter = null;
        mRecognizedSongAdapter = null;
        mListenAdapter = null;
    }

    /**
     * @return song adapter
     */
    public SongAdapter getSongAdapter() {
        return mSongAdapter;
    }

    /**
     * @return artist adapter
     */
    public ArtistAdapter getArtistAdapter() {
        return mArtistAdapter;
    }

    /**
     * @return album adapter
     */
    public AlbumAdapter getAlbumAdapter() {
        return mAlbumAdapter;
    }

    /**
     * @return playlist adapter
     */
    public PlaylistAdapter getPlaylistAdapter() {
        return mPlayListAdapter;
    }

    public UploadSongAdapter getUploadSongAdapter() {
        return mSongUploadAdapter;
    }

    public RecognizedSongAdapter getRecognizedSongAdapter() {
        return mRecognizedSongAdapter;
    }

    public ListenAdapter getListenAdapter() {
        return mListenAdapter;
    }

    public ArtworkAdapter getArtworkAdapter() {
        return mArtworkAdapter;
    }

    public EventAdapter getEventAdapter() {
        return mEventAdapter;
    }

    public int getDeletedSyncPoint() throws SQLException {
        IJavaCorePreparedStatement cs = null;
        IJavaCorePreparedStatement stat = null;
        IJavaCoreCursor c = null;
        try {
            // INSERT OR IGNORE adds the 'notavailable' row only when the insert does not conflict,
            // so repeated calls leave the table as it is. The select below then finds the row
            // whether it is new or old.
            cs = mJavaCore.getConnection().prepareStatement("INSERT OR IGNORE INTO sync_points (sp_type,sp_name) values (2,'notavailable');");
            cs.executeInsert(null);

            stat = mJavaCore.getConnection().prepareStatement("SELECT * FROM sync_points where sp_name = 'notavailable'");
            c = stat.executeQuery(null);

            // Only the first matching row is read. If none is found, a JavaCoreRuntimeException is
            // thrown instead of returning a value.
            if (c.moveToNext()) {
                return c.getInt(c.getColumnIndex("sp_id"));
            } else {
                throw new JavaCoreRuntimeException("undable to find deleted sync points");
            }
        } finally {
            if (cs != null) {
                cs.close();
            }
            if (stat != null) {
                stat.close();
            }
            if (c != null) {
                c.close();
            }
        }
    }

    public void deleteChangeLog() throws SQLException {
        IJavaCoreStatement stat = null;
        try {
            stat = mJavaCore.getConnection().createStatement();
            // Removes every change_log row, outside any transaction.
            stat.execute("DELETE from change_log");
        } finally {
            if (null != stat) {
                stat.close();
            }
        }
    }

    public void updateStoreId(final String userId) throws SQLException {
        IJavaCorePreparedStatement stat = null;
        try {
            stat = mJavaCore.getConnection().prepareStatement("UPDATE kv_store SET kv_value=? where kv_key='store_id'");
            // The value passed as userId is written to the kv_store row keyed 'store_id'. This is
            // an UPDATE only, so nothing changes if that row is absent. A null userId is stored as
            // the text "null" by String.valueOf.
            stat.execute(new String[]{String.valueOf(userId)});
        } finally {
            if (null != stat) {
                stat.close();
            }
        }
    }

    /**
     * Rebuilds the "Recently Added" playlist from the 50 most recently inserted songs.
     */
    public void createRecentlyAdded() throws SQLException {
        IJavaCoreStatement s = null;
        try {
            mJavaCore.getConnection().beginTransaction();
            // The playlist is matched by exact name; if several match, the first one returned is
            // reused.
            final List<Playlist> recentlyAdded = getPlaylistAdapter().select("playlist_name = 'Recently Added'", NO_OFFSET, NO_LENGTH);
            int playlistId;
            if (recentlyAdded.isEmpty()) {
                final Playlist playlist = new Playlist("Recently Added");
                playlist.setFlags(5);
                // A new playlist is inserted with the fixed flags value, and the id returned by
                // insert becomes the target for the song rows below.
                playlistId = getPlaylistAdapter().insert(playlist);
            } else {
                playlistId = recentlyAdded.get(0).getId();
            }
            s = mJavaCore.getConnection().createStatement();
            // The playlist's old entries are cleared first, so rerunning rebuilds the list instead
            // of adding duplicates.
            s.execute(String.format("delete from playlist_songs where pls_playlist_id = %d", playlistId));
            // The inner query picks the 50 newest songs by insertion date, and the outer query
            // reorders them oldest first. Every row gets pls_song_order 1. With fewer than 50
            // songs, all of them are taken.
            s.execute(String.format("insert into playlist_songs (pls_playlist_id, pls_song_order, pls_song_id) select %d, 1, song_id from (select song_id, song_insertion_date from songs order by song_insertion_date DESC limit 50) order by song_insertion_date ASC ",
                    playlistId));
            mJavaCore.getConnection().commit();
        } catch (SQLException e) {
            // The error is logged and the transaction rolled back, but it is not rethrown, so the
            // caller returns normally. A failure during rollback is swallowed.
            Log.e("DataBaseAdapter", e);
            try {
                mJavaCore.getConnection().rollback();
            } catch (SQLException e1) {
                // ignore
            }
        } finally {
            // This runs on success and on failure. The statement is closed only after the
            // transaction has ended.
            mJavaCore.getConnection().endTransaction();
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * Creates the hot playlist.
     */
    public void createHotPlaylist() throws SQLException {
        final List<JavaCore.HotSong> hotSongs = mJavaCore.getHotSongs();
        // A null list leaves the database untouched. An empty list still deletes any existing Hot
        // playlist and inserts none, because count is 0 below.
        if (hotSongs != null) {
            IJavaCoreStatement s = null;
            try {
                // The lookup runs before beginTransaction, so it is not part of the transaction
                // that the deletes and insert share.
                final List<Playlist> hot = getPlaylistAdapter().select("playlist_name = 'Hot'", NO_OFFSET, NO_LENGTH);
                
                mJavaCore.getConnection().beginTransaction();
                s = mJavaCore.getConnection().createStatement();

                if (!hot.isEmpty()) {
                    final int hotId = hot.get(0).getId();
                    // Rather than being updated in place, the first playlist named Hot is deleted
                    // along with its entries, and a new one is inserted below. Other playlists
                    // with the same name stay.
                    s.execute(String.format("DELETE FROM %s WHERE %s=%d", DBSchema.PLAYLIST_TABLE, "playlist_id", hotId));
                    s.execute(String.format("DELETE FROM %s where %s = %d", DBSchema.PLAYLIST_SONGS_TABLE, "pls_playlist_id", hotId));
                }
                final int count = hotSongs.size();
                // Maps each song id to its position in the hot list. If an id repeats, put keeps
                // the later position.
                final Map<Integer, Integer> ids = new HashMap<>(count);
                int remoteFiles;
                if (count > 0) {
                    final StringBuilder sql = new StringBuilder();
                    sql.append(String.format("%s IN ", "song_id"));
                    Integer id;
                    // Both branches produce the same shape, for example "song_id IN (3, 8, 5)" or,
                    // for one song, "song_id IN (7)".
                    if (count != 1) {
                        sql.append("(");
                        for (int i = 0; i < count - 1; i++) {
                            id = hotSongs.get(i).id;
                            sql.append(id + ", ");
                            ids.put(id, i);
                        }
                        id = hotSongs.get(count - 1).id;
                        sql.append(id + ")");
                        ids.put(id, count - 1);
                    } else {
                        id = hotSongs.get(0).id;
                        sql.append("(" + id + ")");
                        ids.put(id, 0);
                    }
                    sql.append(String.format(" AND %s IS NULL", "song_sp_id"));
                    // getCount counts the listed songs whose song_sp_id is null. Everything else
                    // is counted as remote: for example, 5 hot songs with 3 such rows gives
                    // remoteFiles = 2.
                    remoteFiles = count - getSongAdapter().getCount(sql.toString());
                    final Playlist hotPlaylist = new Playlist("Hot");
                    hotPlaylist.setFlags(17);

                    // The count is the size of the hot list, even if some ids are missing from
                    // songs and dropped below.
                    hotPlaylist.setSongCount(count);
                    hotPlaylist.setSongRemoteCount(remoteFiles);

                    final List<Song> songs = getSongAdapter().select(ids.keySet(), null);
                    final Song[] orederedSongs = new Song[count];
                    // Places each song at its position in the hot list, whatever order select
                    // returns them in. Positions of ids not found here, or of an id's earlier
                    // duplicates, stay empty and are dropped below.
                    for (Song song : songs) {
                        final int pos = ids.get(song.getId());
                        orederedSongs[pos] = song;
                    }
                    final ArrayList<Song> resultSongs = new ArrayList<>(orederedSongs.length);
                    Collections.addAll(resultSongs, orederedSongs);
                    // Removes every null slot, so the list keeps hot order with no gaps. For
                    // example, hot ids [3, 8, 5] with 8 not found give [song 3, song 5].
                    resultSongs.removeAll(Collections.singleton(null));
                    hotPlaylist.setSongs(resultSongs);
                    hotPlaylist.setUserPlaylist(false);
                    getPlaylistAdapter().insert(hotPlaylist);
                }
                mJavaCore.getConnection().commit();

            } catch (SQLException e) {
                // As in createRecentlyAdded, the exception is logged and rolled back rather than
                // thrown, and rollback errors are ignored.
                Log.e("DataBaseAdapter", e);
                try {
                    mJavaCore.getConnection().rollback();
                } catch (SQLException e1) {
                    // ignore
                }
            } finally {
                mJavaCore.getConnection().endTransaction();
                if (s != null) {
                    s.close();
                }
            }
        }
    }

    public IJavaCoreCursor executeStatement(String sql, String[] args) throws SQLException {
        IJavaCorePreparedStatement stat = null;
        try {
            stat = mJavaCore.getConnection().prepareStatement(sql);
            // The cursor is returned open and belongs to the caller, who must close it. The
            // prepared statement itself is closed in finally as soon as the query has run.
            return stat.executeQuery(args);
        } finally {
            if (null != stat) {
                stat.close();
            }
        }
    }

    public void clearUserId() throws SQLException {
        IJavaCoreStatement stat = null;
        try {
            mJavaCore.getConnection().beginTransaction();
            // Records the highest cl_id before any deletes, or 0 if change_log is empty. The last
            // statement uses it to remove change_log rows added while this method runs.
            IJavaCorePreparedStatement cursorStatement = mJavaCore.getConnection().prepareStatement("SELECT * FROM change_log ORDER BY cl_id DESC LIMIT 1");
            IJavaCoreCursor cursor = cursorStatement.executeQuery(null);
            int cl = 0;
            if (cursor.moveToNext()) {
                cl = cursor.getInt(cursor.getColumnIndex("cl_id"));
            }
            // Only the statement is closed here; the cursor is never used again after cl is read.
            cursorStatement.close();
            stat = mJavaCore.getConnection().createStatement();
            // Change-log and playlist entries tied to songs with a non-null song_sp_id are
            // removed, but those song rows remain. Only their server and upload ids are cleared a
            // few statements later.
            stat.execute("DELETE FROM change_log WHERE cl_object_type=2 AND cl_rowid_related IN (SELECT song_id FROM songs WHERE song_sp_id IS NOT NULL)");
            stat.execute("DELETE FROM playlist_songs WHERE pls_song_id IN (SELECT song_id FROM songs WHERE song_sp_id NOTNULL)");
            stat.execute("DELETE FROM change_log WHERE cl_object_type=3 AND cl_rowid IN (SELECT song_id FROM songs WHERE song_sp_id NOTNULL)");
            stat.execute("DELETE FROM sync_points");
            stat.execute("UPDATE songs SET song_server_id = NULL, song_upload_id = NULL WHERE song_server_id NOTNULL AND song_sp_id NOTNULL");
            stat.execute("DELETE FROM song_uploads");
            stat.execute("DELETE FROM recognized_songs");
            // Account keys are deleted, while the three flag keys below are kept and set to
            // 'false'.
            stat.execute("DELETE FROM kv_store WHERE kv_key = 'user_id'");
            stat.execute("DELETE FROM kv_store WHERE kv_key = 'account'");
            stat.execute("UPDATE kv_store SET kv_value = 'false' WHERE kv_key = 'is_trusted'");
            stat.execute("UPDATE kv_store SET kv_value = 'false' WHERE kv_key = 'is_registered_account'");
            stat.execute("UPDATE kv_store SET kv_value = 'false' WHERE kv_key = 'is_logged_account'");
            // For example, if the last cl_id before the deletes was 120, every row from 121 up is
            // removed. With an empty log, cl is 0 and every row with a positive cl_id is removed.
            stat.execute(String.format("DELETE FROM change_log WHERE cl_id > %d", cl));
            // There is no catch, so on SQLException the commit is skipped. Finally still ends the
            // transaction, and the exception reaches the caller.
            mJavaCore.getConnection().commit();
        } finally {
            mJavaCore.getConnection().endTransaction();
            if (null != stat) {
                stat.close();
            }
        }
    }

    public void recreateIndexTables() throws SQLException {
        // When the property is off, this method does nothing.
        if (JCProperties.ENABLE_INDEX_TABLE) {
            IJavaCoreStatement stat = null;
            try {
                mJavaCore.getConnection().beginTransaction();
                stat = mJavaCore.getConnection().createStatement();

                stat.execute("DROP TABLE IF EXISTS song_indexes");
                stat.execute("CREATE TABLE song_indexes (_id INTEGER PRIMARY KEY AUTOINCREMENT, si_song_id INTEGER, local_id INTEGER)");
                // Every song gets a row here, in case-insensitive title order. local_id stays null
                // until the loop below fills it.
                stat.execute("INSERT INTO song_indexes (si_song_id) SELECT song_id FROM songs ORDER BY song_title COLLATE NOCASE");
                stat.execute("CREATE INDEX si_index ON song_indexes (si_song_id)");
                stat.execute("CREATE INDEX sil_index ON song_indexes (local_id)");


                // Uses the same ORDER BY as the insert, so local_id counts in the same title
                // order. It is filled only for songs whose song_sp_id is null.
                IJavaCorePreparedStatement cursorStatement = mJavaCore.getConnection().prepareStatement("SELECT song_id, song_sp_id FROM songs ORDER BY song_title COLLATE NOCASE");
                IJavaCoreCursor cursor = cursorStatement.executeQuery(null);
                IJavaCorePreparedStatement updateStatement = mJavaCore.getConnection().prepareStatement("UPDATE song_indexes SET local_id=? WHERE si_song_id=?");
                int index = 1;
                while (cursor.moveToNext()) {
                    int songId = cursor.getInt(cursor.getColumnIndex("song_id"));
                    int spIdIndex = cursor.getColumnIndex("song_sp_id");
                    // For example, with titles A (sp id null), B (sp id set) and C (sp id null), A
                    // gets local_id 1, B keeps null and C gets 2.
                    if (cursor.isNull(spIdIndex)) {
                        updateStatement.execute(new String[]{Integer.toString(index), Integer.toString(songId)});
                        index++;
                    }
                }
                updateStatement.close();
                cursor.close();
                cursorStatement.close();

                stat.execute("DROP TABLE IF EXISTS artist_indexes");
                stat.execute("CREATE TABLE artist_indexes (_id INTEGER PRIMARY KEY AUTOINCREMENT, ai_artist_id INTEGER, local_id INTEGER)");
                stat.execute("INSERT INTO artist_indexes (ai_artist_id) SELECT artist_id FROM artists ORDER BY artist_name COLLATE NOCASE");
                stat.execute("CREATE INDEX ari_index ON artist_indexes (ai_artist_id)");
                stat.execute("CREATE INDEX aril_index ON artist_indexes (local_id)");

                cursorStatement = mJavaCore.getConnection().prepareStatement("SELECT artist_id, artist_song_count, artist_remote_song_count FROM artists ORDER BY artist_name COLLATE NOCASE");
                cursor = cursorStatement.executeQuery(null);
                updateStatement = mJavaCore.getConnection().prepareStatement("UPDATE artist_indexes SET local_id=? WHERE ai_artist_id=?");
                index = 1;
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("artist_id"));
                    int songsCount = cursor.getInt(cursor.getColumnIndex("artist_song_count"));
                    int songRemoteCount = cursor.getInt(cursor.getColumnIndex("artist_remote_song_count"));
                    // An artist is numbered only when its song count exceeds its remote song
                    // count. Equal counts, such as 4 and 4, leave local_id null.
                    if (songsCount > songRemoteCount) {
                        updateStatement.execute(new String[]{Integer.toString(index), Integer.toString(id)});
                        index++;
                    }
                }
                updateStatement.close();
                cursor.close();
                cursorStatement.close();

                stat.execute("DROP TABLE IF EXISTS album_indexes");
                stat.execute("CREATE TABLE album_indexes (_id INTEGER PRIMARY KEY AUTOINCREMENT, ai_album_id INTEGER, local_id INTEGER)");
                stat.execute("INSERT INTO album_indexes (ai_album_id) SELECT album_id FROM albums ORDER BY album_name COLLATE NOCASE");
                stat.execute("CREATE INDEX ali_index ON album_indexes (ai_album_id)");
                stat.execute("CREATE INDEX alil_index ON album_indexes (local_id)");
                cursorStatement = mJavaCore.getConnection().prepareStatement("SELECT album_id, album_song_count, album_remote_song_count FROM albums ORDER BY album_name COLLATE NOCASE");
                cursor = cursorStatement.executeQuery(null);
                updateStatement = mJavaCore.getConnection().prepareStatement("UPDATE album_indexes SET local_id=? WHERE ai_album_id=?");
                index = 1;
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("album_id"));
                    int songsCount = cursor.getInt(cursor.getColumnIndex("album_song_count"));
                    int songRemoteCount = cursor.getInt(cursor.getColumnIndex("album_remote_song_count"));
                    // Albums follow the same rule as artists: they are numbered in
                    // case-insensitive name order only when album_song_count is greater than
                    // album_remote_song_count.
                    if (songsCount > songRemoteCount) {
                        updateStatement.execute(new String[]{Integer.toString(index), Integer.toString(id)});
                        index++;
                    }
                }
                updateStatement.close();
                cursor.close();
                cursorStatement.close();
                mJavaCore.getConnection().commit();
            } catch (SQLException ex) {
                // Rolls back without logging or rethrowing, so the caller sees a normal return. An
                // exception from rollback itself still propagates, after finally ends the
                // transaction.
                mJavaCore.getConnection().rollback();
            } finally {
                mJavaCore.getConnection().endTransaction();
                if (stat != null) {
                    stat.close();
                }
            }
        }
    }
}
