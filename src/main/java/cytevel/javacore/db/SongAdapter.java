/*
 * Maps Song objects to and from the songs table through the connection that JavaCore supplies.
 * Writes build SQL from the column-name constants and pass every value as a string. Reads join
 * songs with artists, albums and artworks, and also with song_indexes when that table is enabled,
 * and turn each cursor row into a Song using this class's row readers and those of the other
 * adapters. Batch writes follow one pattern: begin a transaction, prepare one statement, run it
 * once per item, commit, and on SQLException roll back and rethrow, always ending the transaction
 * and closing the statement. Where clauses and sort expressions passed in as strings are appended
 * to the SQL exactly as given.
 */
package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Artwork;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.shuffle.CytevelGenerator;
import cytevel.javacore.shuffle.SongGeneratorFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The class is final and its constructor is protected, so in practice only code in this package
 * can create an instance.
 */
public final class SongAdapter {


    /**
     * These column names are used both to build the SQL here and to read cursor columns in
     * fetchSongFromCursor, so renaming one changes both the statements and the row reading.
     */
    public static final String SONG_SERVER_ID = "song_server_id", SONG_UPLOAD_ID = "song_upload_id",
            SONG_INSERTATION_DATE = "song_insertion_date",
            SONG_FILE_SIZE = "song_filesize", SONG_CONTENT_HASH = "song_content_hash",
            SONG_LAST_MODIFY_DATE = "song_last_modify_date",
            SONG_SP_ID = "song_sp_id", SONG_DURATION = "song_duration",
            SONG_YEAR = "song_year", SONG_GENRE = "song_genre",
            SONG_FILE_NAME = "song_filename", SONG_TRACK_NO = "song_track",
            SONG_TITLE = "song_title", SONG_TAG_STATE = "song_tag_state",
            SONG_COPYRIGHT = "song_copyright", SONG_DISC_NUMBER = "song_disc_number",
            SONG_ALBUM_ID = "song_album_id",
            SONG_ARTIST_ID = "song_artist_id", SONG_ID = "song_id",
            SONG_ARTWORK_ID = "song_artwork_id";


    /**
     * Every method gets its connection from here by calling getConnection() again each time. The
     * begin, commit, rollback and endTransaction calls therefore belong to one transaction only if
     * the same connection comes back on each call.
     */
    private JavaCore mJavaCore;

    protected SongAdapter(JavaCore javaCore) {
        mJavaCore = javaCore;
    }


    /**
     * Inserts one song with eight bound values and returns the int that executeInsert gives back.
     * Unlike the batch insert, it does not write the artwork id. Duration and file size must be
     * non-null, because toString() is called on them directly.
     */
    public int insert(Song song) throws SQLException {

        String sql = String.format("INSERT INTO songs (%s,%s,%s,%s,%s,%s,%s,%s) values (?,?,?,?,?,?,?,?)",
                SONG_TITLE,
                SONG_FILE_NAME,
                SONG_ALBUM_ID, SONG_ARTIST_ID,
                SONG_DURATION,
                SONG_TRACK_NO, SONG_FILE_SIZE,
                SONG_INSERTATION_DATE);

        IJavaCorePreparedStatement statement = null;
        try {
            statement = mJavaCore.getConnection().prepareStatement(sql.toString());

            // The array order must match the column list above. A missing album, artist or track
            // number is passed as null instead of an id.
            return statement.executeInsert(
                    new String[]{
                            song.getName(),
                            song.getFileName(),
                            song.getAlbum() != null ? String.valueOf(song.getAlbum().getId()) : null,
                            song.getArtist() != null ? String.valueOf(song.getArtist().getId()) : null,
                            song.getDuration().toString(),
                            song.getTrackNo() != null ? song.getTrackNo().toString() : null,
                            song.getFileSize().toString(),
                            String.valueOf(System.currentTimeMillis() / 1000)
                    }
            );

        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }


    /**
     * Inserts all songs in one transaction, with the artwork id included. The returned keys follow
     * the collection's iteration order. An empty collection commits an empty transaction and
     * returns an empty list.
     */
    public ArrayList<Integer> insert(Collection<Song> songs) throws SQLException {

        ArrayList<Integer> generatedKeys = new ArrayList<Integer>();

        String sql = String.format(
                "INSERT INTO songs (%s,%s,%s,%s,%s,%s,%s,%s,%s)" +
                        " values (?,?,?,?,?,?,?,?,?)",
                SONG_TITLE,
                SONG_FILE_NAME,
                SONG_ALBUM_ID,
                SONG_ARTIST_ID, SONG_ARTWORK_ID,
                SONG_DURATION,
                SONG_TRACK_NO,
                SONG_FILE_SIZE,
                SONG_INSERTATION_DATE);

        IJavaCorePreparedStatement statement = null;
        try {
            // The transaction is opened before the statement is prepared, so every executeInsert
            // below runs inside it.
            mJavaCore.getConnection().beginTransaction();

            statement = mJavaCore.getConnection().prepareStatement(sql.toString());
            for (Song song : songs) {
                // Each key is appended as its song is inserted, so index i of the result matches
                // the i-th song the iterator returns.
                generatedKeys.add(statement.executeInsert(
                        new String[]{
                                song.getName(),
                                song.getFileName(),
                                song.getAlbum() != null ? String.valueOf(song.getAlbum().getId()) : null,
                                song.getArtist() != null ? String.valueOf(song.getArtist().getId()) : null,
                                song.getArtwork() != null ? song.getArtwork().getId().toString() : null,
                                song.getDuration().toString(),
                                song.getTrackNo() != null ? song.getTrackNo().toString() : null,
                                song.getFileSize().toString(),
                                String.valueOf(System.currentTimeMillis() / 1000)
                        }
                ));
            }
            // Commit runs only after every row has succeeded. Any SQLException before this point
            // skips the commit and goes to the rollback.
            mJavaCore.getConnection().commit();
        } catch (SQLException e) {
            // If the rollback also fails, the new exception carries both messages. Otherwise the
            // original exception is rethrown unchanged.
            try {
                mJavaCore.getConnection().rollback();
            } catch (SQLException ee) {
                throw new SQLException("transaction error: " + e.getMessage()
                        + " rollback error : " + ee.getMessage());
            }
            throw e;
        } finally {
            // endTransaction runs on both success and failure, before the statement is closed.
            mJavaCore.getConnection().endTransaction();
            if (statement != null) {
                statement.close();
            }
        }

        return generatedKeys;
    }


    /**
     * Rewrites ten columns of one row. The song id is written into the SQL text, not bound. Track
     * number, file size and insertion date are left as they are, and duration must be non-null.
     */
    public void update(Song song) throws SQLException {

        String sql = String.format("UPDATE songs SET %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ?," +
                        " %s = ?, %s = ?, %s = ?, %s = ? WHERE song_id = %d ",
                SONG_TITLE,
                SONG_FILE_NAME,
                SONG_ALBUM_ID, SONG_ARTIST_ID, SONG_ARTWORK_ID,
                SONG_DURATION,
                SONG_SERVER_ID,
                SONG_UPLOAD_ID,
                SONG_CONTENT_HASH,
                SONG_SP_ID,
                song.getId());

        IJavaCorePreparedStatement statement = null;
        try {
            statement = mJavaCore.getConnection().prepareStatement(sql.toString());
            // The ten values must stay in the same order as the placeholders in the SET list.
            statement.execute(
                    new String[]{
                            song.getName(),
                            song.getFileName(),
                            song.getAlbum() != null ? String.valueOf(song.getAlbum().getId()) : null,
                            song.getArtist() != null ? String.valueOf(song.getArtist().getId()) : null,
                            song.getArtwork() != null ? song.getArtwork().getId().toString() : null,
                            song.getDuration().toString(),
                            song.getServerId(),
                            song.getUploadId(),
                            song.getHash() != null ? song.getHash().toString() : null,
                            song.getSyncPoint() != null ? song.getSyncPoint().toString() : null
                    }
            );
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }


    /**
     * Does the same ten-column update for many songs in one transaction. Here the id is bound as
     * an eleventh parameter, so one prepared statement serves every song.
     */
    public void update(Collection<Song> songs) throws SQLException {

        String sql = String.format("UPDATE songs SET %s = ?, %s = ?, %s = ?, %s = ?, %s = ?," +
                        " %s = ?, %s = ?, %s = ?, %s = ?, %s = ? WHERE song_id = ? ",
                SONG_TITLE,
                SONG_FILE_NAME,
                SONG_ALBUM_ID, SONG_ARTIST_ID, SONG_ARTWORK_ID,
                SONG_DURATION,
                SONG_SERVER_ID,
                SONG_UPLOAD_ID,
                SONG_CONTENT_HASH,
                SONG_SP_ID);

        IJavaCorePreparedStatement statement = null;
        try {
            mJavaCore.getConnection().beginTransaction();
            statement = mJavaCore.getConnection().prepareStatement(sql.toString());
            for (Song song : songs) {
                // The last element, the song id, fills the WHERE placeholder. Every song must have
                // a non-null id.
                statement.execute(
                        new String[]{
                                song.getName(),
                                song.getFileName(),
                                song.getAlbum() != null ? String.valueOf(song.getAlbum().getId()) : null,
                                song.getArtist() != null ? String.valueOf(song.getArtist().getId()) : null,
                                song.getArtwork() != null ? song.getArtwork().getId().toString() : null,
                                song.getDuration().toString(),
                                song.getServerId(),
                                song.getUploadId(),
                                song.getHash() != null ? song.getHash().toString() : null,
                                song.getSyncPoint() != null ? song.getSyncPoint().toString() : null,
                                song.getId().toString()
                        }
                );
            }
            mJavaCore.getConnection().commit();
        } catch (SQLException e) {
            try {
                mJavaCore.getConnection().rollback();
            } catch (SQLException ee) {
                throw new SQLException("transaction error: " + e.getMessage()
                        + " rollback error : " + ee.getMessage());
            }
            throw e;
        } finally {
            mJavaCore.getConnection().endTransaction();
            if (statement != null) {
                statement.close();
            }
        }
    }


    /**
     * Builds "col = ?" pairs joined by commas and binds the whole values array in order. For col
     * {a, b} and where "x = 1", the SQL is "UPDATE songs SET a = ? ,b = ? WHERE x = 1". If where
     * is null, every row is updated.
     */
    public void update(String[] col, String[] values, String where) throws SQLException {
        StringBuilder sql = new StringBuilder("UPDATE songs SET ");

        int len = col.length;
        for (int i = 0; i < len; i++) {
            // values[i] is read on every pass, so values needs at least as many entries as col.
            sql.append(String.format("%s = ? ", col[i], values[i]));
            if (i < len - 1) {
                sql.append(",");
            }
        }

        if (where != null) {
            sql.append(String.format("WHERE %s", where));
        }

        IJavaCorePreparedStatement statement = null;
        try {
            statement = mJavaCore.getConnection().prepareStatement(sql.toString());
            statement.execute(values);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }


    /**
     * Inside one transaction, points every song whose server id is in the list at the given
     * artwork. The artwork must have a non-null id, and server ids that match no row change
     * nothing.
     */
    public void updateArtworks(ArrayList<String> serverIds, Artwork artwork)
            throws SQLException {
        String sql = "UPDATE songs SET song_artwork_id = ? WHERE song_server_id = ?";

        IJavaCorePreparedStatement statement = null;
        try {
            mJavaCore.getConnection().beginTransaction();
            statement = mJavaCore.getConnection().prepareStatement(sql.toString());
            for (String serverId : serverIds) {
                statement.execute(
                        new String[]{
                                artwork.getId().toString(),
                                serverId
                        }
                );
            }
            mJavaCore.getConnection().commit();
        } catch (SQLException e) {
            try {
                mJavaCore.getConnection().rollback();
            } catch (SQLException ee) {
                throw new SQLException("transaction error: " + e.getMessage()
                        + " rollback error : " + ee.getMessage());
            }
            throw e;
        } finally {
            mJavaCore.getConnection().endTransaction();
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Selects which column updateServerIds writes. Any mode other than MODE_SERVERID writes the
     * upload id.
     */
    public static final int MODE_SERVERID = 1,
            MODE_UPLOADID = 2;


    /**
     * Map keys are local song ids and values are the new ids to store. All entries are written in
     * one transaction, in the map's iteration order.
     */
    public void updateServerIds(Map<Integer, String> songs, int mode) throws SQLException {
        String sql = String.format("UPDATE songs SET %s = ? WHERE song_id = ?",
                mode == MODE_SERVERID ? SONG_SERVER_ID : SONG_UPLOAD_ID
        );

        IJavaCorePreparedStatement statement = null;
        try {
            mJavaCore.getConnection().beginTransaction();
            statement = mJavaCore.getConnection().prepareStatement(sql.toString());
            for (Map.Entry<Integer, String> entry : songs.entrySet()) {
                statement.execute(
                        new String[]{
                                entry.getValue(),
                                entry.getKey().toString()
                        }
                );
            }
            mJavaCore.getConnection().commit();
        } catch (SQLException e) {
            try {
                mJavaCore.getConnection().rollback();
            } catch (SQLException ee) {
                throw new SQLException("transaction error: " + e.getMessage()
                        + " rollback error : " + ee.getMessage());
            }
            throw e;
        } finally {
            mJavaCore.getConnection().endTransaction();
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Takes a window of the ids that the generator returns and loads those songs. With 10 ids,
     * offset 8 and length 5, the window is subList(8, 10). The songs come back sorted by song_id,
     * not in generator order, because select(ids, null) sorts by SONG_ID. An offset above the list
     * size makes subList throw.
     */
    public ArrayList<Song> selectSongsInMood(int offset, int length)
            throws SQLException {
        CytevelGenerator generator = (CytevelGenerator) SongGeneratorFactory.newInstinctiveGenerator();
        ArrayList<Integer> songs = generator.getAllSongs();

        return select(songs.subList(offset, Math.min(songs.size(), offset + length)), null);
    }


    /**
     * Pages through select(where, offset, batch), which sorts by title, until a page comes back
     * empty. With 250 matching rows and a batch of 100, pages of 100, 100 and 50 are followed by
     * an empty one: four queries and 250 songs.
     */
    public ArrayList<Song> select(String where, int batch) throws SQLException {
        int offset = 0;
        ArrayList<Song> result = new ArrayList<Song>();
        while (true) {
            ArrayList<Song> page = select(where, offset, batch);
            if (page.isEmpty()) {
                return result;
            } else {
                // The offset advances by the number of rows actually returned, not by batch.
                offset += page.size();
            }

            result.addAll(page);
        }
    }


    /**
     * Returns song ids for a raw where clause and a raw sort expression. Either may be null to
     * skip that clause.
     */
    public ArrayList<Integer> fetchIds(String where, String sort) throws SQLException {
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT song_id FROM songs");
        if (where != null) {
            sql.append(String.format(" WHERE %s ", where));
        }

        if (sort != null) {
            sql.append(String.format(" ORDER BY %s ", sort));
        }

        ArrayList<Integer> ids = new ArrayList<Integer>();

        IJavaCoreCursor cursor = null;
        IJavaCorePreparedStatement statement = null;
        try {
            statement = mJavaCore.getConnection().prepareStatement(sql.toString());
            // Null means the statement has no parameters to bind, because everything is already in
            // the SQL text.
            cursor = statement.executeQuery(null);

            while (cursor.moveToNext()) {
                // Reads the column by name, so the SELECT list must include song_id.
                ids.add(cursor.getInt(cursor.getColumnIndex(SONG_ID)));
            }

            return ids;
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Maps server ids to local ids and keeps the input order, leaving out server ids that have no
     * row. With input [a, b, c] and rows c→7 and a→3, the slots become [3, null, 7] and the result
     * is [3, 7]. An empty input returns before any query runs.
     */
    public List<Integer> fetchIds(List<String> serverIds) throws SQLException {
        int size = serverIds.size();
        if (size == 0) {
            return Collections.emptyList();
        } else {
            StringBuilder sql = new StringBuilder();

            sql.append(String.format("SELECT %s, %s FROM songs WHERE %s IN ",
                    SONG_ID, SONG_SERVER_ID, SONG_SERVER_ID));
            // Records each server id's position in the input. If a server id appears twice, the
            // later position overwrites the earlier one, so only that slot is filled.
            HashMap<String, Integer> orderIds = new HashMap<String, Integer>();
            sql.append("(");
            // Every item but the last is followed by a comma. The last is added after the loop
            // together with the closing parenthesis.
            for (int i = 0; i < size - 1; i++) {
                String id = serverIds.get(i);
                orderIds.put(id, i);
                sql.append("'" + escapeLiteral(id) + "', ");
            }

            String id = serverIds.get(size - 1);
            sql.append("'" + escapeLiteral(id) + "' )");
            orderIds.put(id, size - 1);


            // One slot per input position. Slots stay null until a row fills them.
            Integer[] ids = new Integer[serverIds.size()];

            IJavaCoreCursor cursor = null;
            IJavaCorePreparedStatement statement = null;
            try {
                statement = mJavaCore.getConnection().prepareStatement(sql.toString());
                cursor = statement.executeQuery(null);

                while (cursor.moveToNext()) {
                    Integer songId = cursor.getInt(cursor.getColumnIndex(SONG_ID));
                    String songServerId = cursor.getString(cursor.getColumnIndex(SONG_SERVER_ID));
                    // Places each returned id at its server id's input position, which restores
                    // the caller's order whatever order the rows arrive in.
                    ids[orderIds.get(songServerId)] = songId;
                }
            } catch (Exception e) {
                Log.e("SongAdapter", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Drops the unfilled slots, so the result can be shorter than the input.
            ArrayList<Integer> result = new ArrayList<Integer>();
            for (Integer localId : ids) {
                if (localId != null) {
                    result.add(localId);
                }
            }
            return result;
        }
    }

    // Doubles single quotes so the value can sit inside an SQL string literal.
    private static String escapeLiteral(String value) {
        // For example, it's becomes it''s. A null input stays null.
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Builds a "song_id IN (...)" filter with the ids written directly into the SQL. If extraWhere
     * is given, it is joined with AND. For ids [4, 9] and extraWhere x, the filter is "song_id IN
     * (4,9) AND x". Results are not paged and are sorted by song_id.
     */
    public ArrayList<Song> select(Collection<Integer> ids, String extraWhere) throws SQLException {
        Iterator<Integer> iterator = ids.iterator();
        StringBuilder w = new StringBuilder(SONG_ID);
        w.append(" IN ");
        w.append('(');
        while (iterator.hasNext()) {
            w.append(iterator.next());
            if (iterator.hasNext()) {
                w.append(',');
            }
        }
        w.append(')');

        if (extraWhere != null) {
            w.append(" AND ");
            w.append(extraWhere);
        }
        return select(w.toString(), DataBaseAdapter.NO_OFFSET, DataBaseAdapter.NO_LENGTH, SONG_ID);
    }


    /**
     * Same as the four-argument select, with the sort fixed to song title.
     */
    public ArrayList<Song> select(String where, int offset, int length)
            throws SQLException {
        return select(where, offset, length, SONG_TITLE);
    }


    /**
     * Returns the first matching song by title, or null if none matches.
     */
    public Song selectSingleSong(String where) throws SQLException {
        ArrayList<Song> songs = select(where, 0, 1);
        return songs.size() > 0 ? songs.get(0) : null;
    }


    /**
     * Orders by RANDOM() and takes one row from offset 0. Returns null if nothing matches the
     * where clause.
     */
    public Song selectRandomSong(String where) throws SQLException {
        Song randomSong = null;
        ArrayList<Song> songs = select(where, 0, 1, "RANDOM()");
        if (!songs.isEmpty()) {
            randomSong = songs.get(0);
        }
        return randomSong;
    }


    /**
     * Every read that returns full Song objects goes through this method. Clauses are added in the
     * order SQL needs: joins, WHERE, ORDER BY, then LIMIT/OFFSET. For where "song_year = 2000",
     * sort song_title, offset 20 and length 10, the query ends "WHERE song_year = 2000 ORDER BY
     * song_title LIMIT 10 OFFSET 20".
     */
    public ArrayList<Song> select(String where, int offset, int length, String sort) throws SQLException {
        StringBuilder sql = new StringBuilder();
        final String joinIndexes;
        if (JCProperties.ENABLE_INDEX_TABLE) {
            // This is an inner join, so while the index table is enabled, songs without a row in
            // song_indexes are left out of every result.
            joinIndexes = "INNER JOIN song_indexes ON song_id = si_song_id";
        } else {
            joinIndexes = "";
        }
        // The left joins keep songs that have no artist, album or artwork. The row readers then
        // find null values in those columns.
        sql.append(String.format("SELECT artworks.*,songs.*, artists.*, albums.* FROM songs" +
                        " %s" +
                        " LEFT JOIN artists ON song_artist_id = artist_id" +
                        " LEFT JOIN albums ON song_album_id = album_id" +
                        " LEFT JOIN artworks ON song_artwork_id = artwork_id ",
                joinIndexes)
        );


        if (where != null) {
            sql.append(String.format("WHERE %s ", where));
        }

        if (sort != null) {
            sql.append(String.format("ORDER BY %s ", sort));
        }

        // If an offset is given, both LIMIT and OFFSET are written. If not, LIMIT is added only
        // when a length is given.
        if (offset != DataBaseAdapter.NO_OFFSET) {
            sql.append(String.format("LIMIT %d OFFSET %d ", length, offset));
        } else if (length != DataBaseAdapter.NO_LENGTH) {
            sql.append(String.format("LIMIT %d", length));
        }

        IJavaCoreCursor cursor = null;
        IJavaCorePreparedStatement statement = null;
        try {
            statement = mJavaCore.getConnection().prepareStatement(sql.toString());
            cursor = statement.executeQuery(null);
            // The cursor is read to the end here, before the finally block closes it.
            return fetchSongsFromCursor(cursor);
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Returns the server id column for every row that matches the raw where clause, in the order
     * the query returns them. A null where returns every row.
     */
    public ArrayList<String> selectServerIds(String where) throws SQLException {
        ArrayList<String> result = new ArrayList<String>();
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT ");
        sql.append(SONG_SERVER_ID);
        sql.append(" FROM ");
        sql.append("songs ");

        if (where != null) {
            sql.append(String.format("WHERE %s ", where));
        }

        IJavaCoreCursor cursor = null;
        IJavaCorePreparedStatement statement = null;
        try {
            statement = mJavaCore.getConnection().prepareStatement(sql.toString());
            cursor = statement.executeQuery(null);

            while (cursor.moveToNext()) {
                result.add(cursor.getString(cursor.getColumnIndex(SONG_SERVER_ID)));
            }
            return result;
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * A non-null song takes priority and deletes by its id, and where is then ignored. If both are
     * null, every row in songs is deleted.
     */
    public void delete(Song song, String where) throws SQLException {
        StringBuilder sql = new StringBuilder();

        sql.append("DELETE FROM ");
        sql.append("songs ");

        if (song != null) {
            sql.append(String.format("WHERE %s = %s", SONG_ID, song.getId()));
        } else if (where != null) {
            sql.append(String.format("WHERE %s", where));
        }

        IJavaCoreStatement statement = null;
        try {
            statement = mJavaCore.getConnection().createStatement();
            statement.execute(sql.toString());
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }


    // Deletes songs with a sync point that duplicate a song without one (same title and hash),
    // then drops change log entries newer than the last one recorded before the deletion.
    public void deleteDups() throws SQLException {
        IJavaCorePreparedStatement statement = null;
        IJavaCoreStatement stat = null;
        IJavaCoreCursor cursor = null;
        try {
            stat = mJavaCore.getConnection().createStatement();

            // The latest change log id is read inside the transaction, before the delete runs.
            // This gives a cutoff that separates older entries from new ones.
            statement = mJavaCore.getConnection().prepareStatement("SELECT * FROM change_log ORDER BY cl_id DESC LIMIT 1");

            mJavaCore.getConnection().beginTransaction();

            cursor = statement.executeQuery(null);

            // If the change log is empty, the cutoff stays 0, so the later delete removes every
            // entry with an id above 0.
            int cl = 0;

            if (cursor.moveToNext()) {
                cl = cursor.getInt(cursor.getColumnIndex("cl_id"));
            }

            Log.e("", " last change log " + cl);

            stat.close();

            stat = mJavaCore.getConnection().createStatement();

            // The match key is the title (empty if null) joined with the content hash. A null hash
            // makes the whole key NULL, and such rows never match, so songs without a hash are
            // never deleted here.
            stat.execute("DELETE FROM songs WHERE song_sp_id IS NOT NULL " +
                    "AND coalesce(song_title,'')||song_content_hash IN (SELECT coalesce(song_title,'')||song_content_hash FROM songs WHERE song_sp_id IS NULL);");

            // Removes entries with ids above the cutoff. Any entries written by the delete above
            // would have higher ids and are removed too.
            stat.execute(String.format("DELETE FROM change_log WHERE cl_id > %d", cl));

            mJavaCore.getConnection().commit();
        } catch (SQLException e) {
            try {
                mJavaCore.getConnection().rollback();
            } catch (SQLException ee) {
                throw new SQLException("transaction error: " + e.getMessage()
                        + " rollback error : " + ee.getMessage());
            }
            throw e;
        } finally {
            mJavaCore.getConnection().endTransaction();
            if (statement != null) {
                statement.close();
            }

            if (stat != null) {
                stat.close();
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Deletes each song by id in one transaction, so if any delete fails, all of them are rolled
     * back. Each song must have a non-null id.
     */
    public void deleteAll(Collection<Song> songs) throws SQLException {
        String sql = "DELETE FROM songs WHERE song_id = ?";

        IJavaCorePreparedStatement statement = null;
        try {
            mJavaCore.getConnection().beginTransaction();
            statement = mJavaCore.getConnection().prepareStatement(sql.toString());
            for (Song song : songs) {
                statement.execute(
                        new String[]{
                                song.getId().toString()
                        }
                );
            }
            mJavaCore.getConnection().commit();
        } catch (SQLException e) {
            try {
                mJavaCore.getConnection().rollback();
            } catch (SQLException ee) {
                throw new SQLException("transaction error: " + e.getMessage()
                        + " rollback error : " + ee.getMessage());
            }
            throw e;
        } finally {
            mJavaCore.getConnection().endTransaction();
            if (statement != null) {
                statement.close();
            }
        }
    }


    /**
     * A bit in objflags_flags. It is combined with the existing flags by bitwise OR, so other bits
     * are kept.
     */
    public static final int FLAG_SONG_IN_CACHE = 0x01;

    /**
     * Sets the in-cache bit for a song in two steps inside one transaction. The first step creates
     * the row with flags 0 if it is missing, and the second ORs in the bit. For example, flags
     * 0x04 become 0x05, and 0x01 stays 0x01.
     */
    public void markDownloaded(Song song) throws SQLException {
        IJavaCoreStatement statement = null;

        try {
            mJavaCore.getConnection().beginTransaction();
            statement = mJavaCore.getConnection().createStatement();

            // The VALUES are positional: object type 1, the song id, and flags 0. This matches the
            // type and row id that the UPDATE filters on. OR IGNORE leaves an existing row
            // untouched.
            statement.execute(String.format("INSERT OR IGNORE INTO object_flags VALUES(1, %d, 0)",
                    song.getId()));

            statement.execute(String.format("UPDATE object_flags" +
                            " SET objflags_flags = objflags_flags|%d" +
                            " WHERE objflags_rowid = %d AND objflags_object_type = 1",
                    FLAG_SONG_IN_CACHE, song.getId()));
            mJavaCore.getConnection().commit();
        } catch (SQLException e) {
            try {
                mJavaCore.getConnection().rollback();
            } catch (SQLException ee) {
                throw new SQLException("transaction error: " + e.getMessage()
                        + " rollback error : " + ee.getMessage());
            }
            throw e;
        } finally {
            mJavaCore.getConnection().endTransaction();
            if (statement != null) {
                statement.close();
            }
        }
    }


    /**
     * Counts the rows that match the raw where clause. A null where counts the whole table.
     */
    public int getCount(String where) throws SQLException {
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT COUNT(*) FROM ");
        sql.append("songs ");

        if (where != null) {
            sql.append(String.format("WHERE %s", where));
        }
        IJavaCoreStatement statement = null;
        try {
            statement = mJavaCore.getConnection().createStatement();
            return statement.executeQueryFroInt(sql.toString());
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Reads columns by name, so it works on any cursor whose row includes the song columns and the
     * artwork columns. A null title becomes an empty string, and the file name is stored as the
     * song's url.
     */
    protected static Song fetchSongFromCursor(IJavaCoreCursor cursor) throws SQLException {
        Song song = new Song(cursor.getInt(cursor.getColumnIndex(SONG_ID)));

        String name = cursor.getString(cursor.getColumnIndex(SONG_TITLE));
        song.setName(name == null ? "" : name);
        song.setDuration(cursor.getLong(cursor.getColumnIndex(SONG_DURATION)));
        song.setUrl(cursor.getString(cursor.getColumnIndex(SONG_FILE_NAME)));
        song.setServerId(cursor.getString(cursor.getColumnIndex(SONG_SERVER_ID)));
        song.setUploadId(cursor.getString(cursor.getColumnIndex(SONG_UPLOAD_ID)));

        // The artwork is read from the same joined row. It depends on the artworks columns that
        // the main select includes.
        song.setArtwork(ArtworkAdapter.fetchArtworkFromCursor(cursor));
        song.setTrackNo(cursor.getInt(cursor.getColumnIndex(SONG_TRACK_NO)));

        song.setHash(cursor.getInt(cursor.getColumnIndex(SONG_CONTENT_HASH)));
        song.setInsertionDate(cursor.getInt(cursor.getColumnIndex(SONG_INSERTATION_DATE)));
        song.setFileSize(cursor.getInt(cursor.getColumnIndex(SONG_FILE_SIZE)));
        // The sync point is checked with isNull, so a missing value stays null instead of being
        // read as a number.
        int index = cursor.getColumnIndex(SONG_SP_ID);
        song.setSyncPoint(cursor.isNull(index) ? null : cursor.getInt(index));
        return song;
    }


    /**
     * For each row, builds the album, artist and song from the same joined row and links them. The
     * list follows the cursor's row order. An empty cursor gives an empty list.
     */
    protected static ArrayList<Song> fetchSongsFromCursor(IJavaCoreCursor cursor)
            throws SQLException {
        ArrayList<Song> result = new ArrayList<Song>();
        while (cursor.moveToNext()) {
            Album album = AlbumAdapter.fetchAlbumFromCursor(cursor);
            Artist artist = ArtistAdapter.fetchArtistFromCursor(cursor);
            Song song = fetchSongFromCursor(cursor);

            song.setAlbum(album);
            song.setArtist(artist);
            result.add(song);
        }
        return result;
    }
}
