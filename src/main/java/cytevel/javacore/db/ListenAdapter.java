/*
 * Persists Listen records in the song_listens table and reads them back joined with their song,
 * album and artist rows. Each method gets the connection from JavaCore, runs its statement and
 * closes it in a finally block. Rows are written by insertListen and read by getListens, which
 * hands its cursor to fetchListensFromCursor and fetchListenFromCursor to rebuild each Listen.
 * Removal goes either by id inside one transaction through deleteAll, or by a free-text filter
 * through delete.
 */
package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Listen;
import cytevel.javacore.models.Song;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class ListenAdapter {

    public static final String ID = "listen_id";
    /**
     * Holds the song's server id, and getListens joins on this column against song_server_id.
     */
    public static final String SONG_ID = "listen_server_id";
    public static final String MODE = "listen_mode";
    public static final String SOURCE = "listen_source";
    public static final String DATE = "listen_date";
    public static final String ACTION = "listen_action";
    public static final String LONGTITUDE = "listen_longitude";
    public static final String LATITUDE = "listen_latitude";
    private static final String TAG = "ListenAdapter";
    private JavaCore mJavaCore;

    public ListenAdapter(JavaCore mJavaCore) {
        this.mJavaCore = mJavaCore;
    }

    public int insertListen(Listen listen) throws SQLException {
        // OR IGNORE makes the database skip a row that would break a table constraint instead of
        // raising an error. The two time columns written as literals must stay in step with
        // fetchListenFromCursor, which reads listen_end_time by the same literal name.
        String query = "INSERT OR IGNORE INTO song_listens (" +
                SONG_ID + "," +
                MODE + "," +
                SOURCE + "," +
                DATE + ",listen_end_time,listen_time_zone," +
                ACTION + "," +
                LONGTITUDE + "," +
                LATITUDE +
                ") VALUES (?,?,?,?,?,?,?,?,?)";
        IJavaCorePreparedStatement statement = null;
        try {
            statement = mJavaCore.getConnection().prepareStatement(query.toString());
            // Values bind in the column order above, nine columns to nine entries. Missing
            // coordinates are bound as null rather than as the text "null" that String.valueOf
            // would produce.
            return statement.executeInsert(new String[]{
                            listen.getListenSong().getServerId(),
                            listen.getMode(),
                            listen.getSourceType(),
                            String.valueOf(listen.getDate()),
                            String.valueOf(listen.getEndTime()),
                            String.valueOf(listen.getTimeZone()),
                            listen.getAction()
                            , listen.getLongtitude() == null ? null : listen.getLongtitude().toString()
                            , listen.getLatitude() == null ? null : listen.getLatitude().toString()}
            );
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }


    public ArrayList<Listen> getListens() throws SQLException {
        StringBuilder query = new StringBuilder();
        // Inner joins drop any listen whose song, album or artist row is absent. Rows come in
        // ascending listen_id order, at most 256 per call and with no offset, so repeated calls
        // return the same first rows until those are deleted.
        query.append("SELECT artists.*, albums.*, songs.*, song_listens.*" +
                " FROM song_listens INNER JOIN songs" +
                " ON " + ListenAdapter.SONG_ID + " = song_server_id" +
                " INNER JOIN albums" +
                " ON album_id = song_album_id" +
                " INNER JOIN artists" +
                " ON song_artist_id = artist_id" +
                " ORDER BY " + ID + " LIMIT 256");
        IJavaCoreCursor cursor = null;
        IJavaCorePreparedStatement statement = null;
        try {
            statement = mJavaCore.getConnection().prepareStatement(query.toString());
            cursor = statement.executeQuery(null);
            return fetchListensFromCursor(cursor);
        } finally {
            // Close failures are logged rather than thrown, so they cannot replace the returned
            // list or an exception raised by the query.
            try {
                if (cursor != null) {
                    cursor.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException s) {
                Log.e(TAG, s);
            }
        }
    }


    public int getCount(String where) throws SQLException {
        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(*) FROM song_listens ");
        // A null filter counts all listens; any other text follows WHERE unchanged.
        if (where != null) {
            query.append(String.format("WHERE %s", where));
        }
        IJavaCoreStatement statement = null;
        try {
            statement = mJavaCore.getConnection().createStatement();
            return statement.executeQueryFroInt(query.toString());
        } finally {
            if (statement != null) {
                statement.close();
            }
        }

    }

    public void deleteAll(Collection<Listen> listens) throws SQLException {
        // One prepared DELETE is reused for every listen, binding its id each time; all deletions
        // commit together or, on an SQLException, roll back together.
        String query = "DELETE FROM song_listens WHERE " + ID + " = ?";
        IJavaCorePreparedStatement statement = null;
        try {
            mJavaCore.getConnection().beginTransaction();
            statement = mJavaCore.getConnection().prepareStatement(query.toString());
            for (Listen listen : listens) {
                statement.execute(new String[]{listen.getId().toString()});
            }
            mJavaCore.getConnection().commit();
        } catch (SQLException s) {
            // A failed rollback is reported as one exception carrying both messages; otherwise the
            // original exception is rethrown.
            try {
                mJavaCore.getConnection().rollback();
            } catch (SQLException ss) {
                throw new SQLException("transaction error: " + s.getMessage() + " rollback error : " + ss.getMessage());
            }
            throw s;
        } finally {
            // Ends the transaction on every path, before the statement is closed.
            mJavaCore.getConnection().endTransaction();
            if (statement != null) {
                statement.close();
            }
        }
    }

    public void delete(String where) throws SQLException {
        StringBuilder query = new StringBuilder();
        query.append("DELETE FROM song_listens ");
        // With a null filter the statement has no WHERE clause and removes every row in
        // song_listens.
        if (where != null) {
            query.append(String.format("WHERE %s", where));
        }
        IJavaCoreStatement statement = null;
        try {
            statement = mJavaCore.getConnection().createStatement();
            statement.execute(query.toString());
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    private ArrayList<Listen> fetchListensFromCursor(IJavaCoreCursor cursor) throws SQLException {

        ArrayList<Listen> listens = new ArrayList<Listen>();
        // An empty cursor gives an empty list; otherwise each row becomes one Listen, kept in
        // cursor order.
        while (cursor.moveToNext()) {
            listens.add(fetchListenFromCursor(cursor));
        }
        return listens;
    }

    /**
     * Of the joined song, album and artist columns, only song_server_id is read. The time zone is
     * not read back: the listen takes the device's own.
     */
    private Listen fetchListenFromCursor(IJavaCoreCursor cursor) throws SQLException {
        Song song = new Song();
        song.setServerId(cursor.getString(cursor.getColumnIndex("song_server_id")));
        // The source goes in through the constructor; the remaining fields are set afterwards,
        // each looked up by column name.
        Listen listen = new Listen(song, cursor.getString(cursor.getColumnIndex(SOURCE)));
        listen.setAction(cursor.getString(cursor.getColumnIndex(ACTION)));
        listen.setMode(cursor.getString(cursor.getColumnIndex(MODE)));
        listen.setDate(cursor.getLong(cursor.getColumnIndex(DATE)));
        // The end time is read as an int, while the date is read as a long.
        listen.setEndTime(cursor.getInt(cursor.getColumnIndex("listen_end_time")));
        listen.setId(cursor.getInt(cursor.getColumnIndex(ID)));
        // Coordinates are read with getFloat, whatever numeric form they were stored in; a null
        // column stays null.
        int longtitude = cursor.getColumnIndex(LONGTITUDE);
        int latitude = cursor.getColumnIndex(LATITUDE);
        listen.setLongtitude(cursor.isNull(longtitude) ? null : cursor.getFloat(longtitude));
        listen.setLatitude(cursor.isNull(latitude) ? null : cursor.getFloat(latitude));
        return listen;
    }
}
