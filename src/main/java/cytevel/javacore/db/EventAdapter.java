/*
 * Stores Event records in an events table and reads them back through the connection that the
 * JavaCore instance provides. Each method builds its SQL from the column-name constants, prepares
 * or creates a statement, runs it and closes that statement in a finally block, so no statement
 * outlives a call. Only insert wraps its work in a transaction; the read, count and delete run as
 * single statements.
 */
package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;
import cytevel.javacore.models.Event;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class EventAdapter {

    /**
     * Column names shared by every query here; get looks each one up by name, so they must match
     * the table's real columns.
     */
    public static final String ID = "event_id";
    public static final String TIMESTAMP = "event_timestamp";
    public static final String CONTEXT = "event_context";
    public static final String ACTION = "event_action";
    private static final String TAG = "ListenAdapter";
    /**
     * Owner of the connection; every method asks it for the connection afresh instead of keeping
     * one in a field.
     */
    private JavaCore mJavaCore;

    public EventAdapter(JavaCore mJavaCore) {
        this.mJavaCore = mJavaCore;
    }

    /**
     * Inserts every event in one transaction. It returns the executeInsert results, in
     * the order of the input list. An empty list commits an empty transaction and returns an empty
     * list.
     */
    public ArrayList<Integer> insert(ArrayList<Event> events) throws SQLException {
        // Three placeholders bound by position from the array built in the loop: timestamp and
        // context are turned into strings, while the action is passed as it is.
        String query = "INSERT INTO events (" +
                TIMESTAMP + "," +
                CONTEXT + "," +
                ACTION +
                ") VALUES (?,?,?)";
        IJavaCorePreparedStatement statement = null;
        ArrayList<Integer> result = new ArrayList<Integer>(events.size());
        try {
            mJavaCore.getConnection().beginTransaction();
            statement = mJavaCore.getConnection().prepareStatement(query.toString());
            for (Event event : events) {
                result.add(statement.executeInsert(new String[]{
                                String.valueOf(event.getTimeStamp()),
                                String.valueOf(event.getContext()),
                                event.getAction()}
                        )
                );
            }
            mJavaCore.getConnection().commit();
            return result;
        } catch (SQLException s) {
            // If the rollback itself fails, both messages are folded into one new SQLException;
            // otherwise the original exception is rethrown unchanged.
            try {
                mJavaCore.getConnection().rollback();
            } catch (SQLException ss) {
                throw new SQLException("transaction error: " + s.getMessage() + " rollback error : " + ss.getMessage());
            }
            throw s;
        } finally {
            // Runs after commit and after rollback alike, and only then is the prepared statement
            // closed.
            mJavaCore.getConnection().endTransaction();
            if (statement != null) {
                statement.close();
            }
        }
    }

    public ArrayList<Event> get(int limit) throws SQLException {
        StringBuilder query = new StringBuilder();
        // A limit of zero or less adds no LIMIT clause and reads every row, while a limit of 5
        // ends the query with LIMIT 5. There is no ORDER BY, so row order is left to the database.
        query.append("SELECT * from events " + (limit > 0 ? " LIMIT " + limit : ""));
        IJavaCoreCursor cursor = null;
        IJavaCorePreparedStatement statement = null;
        ArrayList<Event> events = new ArrayList<Event>();
        try {
            statement = mJavaCore.getConnection().prepareStatement(query.toString());
            cursor = statement.executeQuery(null);
            while (cursor.moveToNext()) {
                Event event = new Event(
                        cursor.getLong(cursor.getColumnIndex(EventAdapter.TIMESTAMP)),
                        cursor.getInt(cursor.getColumnIndex(EventAdapter.CONTEXT)),
                        cursor.getString(cursor.getColumnIndex(EventAdapter.ACTION))
                );
                // The id is not a constructor argument, so it is set after the event has been
                // built from the other three columns.
                event.setId(cursor.getInt(cursor.getColumnIndex(EventAdapter.ID)));
                events.add(event);
            }
            return events;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (statement != null) {
                statement.close();
            }
        }
    }

    public int getCount(String where) throws SQLException {
        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(*) FROM events ");
        // A null filter counts every row; any other text is appended verbatim after WHERE, so
        // "event_context = 2" gives SELECT COUNT(*) FROM events WHERE event_context = 2.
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

    public void delete(Collection<Event> events) throws SQLException {

        // Only the ids are used; they are turned into a single IN list so all the events are
        // removed by one statement rather than one statement each.
        ArrayList<Object> pks = new ArrayList<Object>(events.size());
        for (Event event : events) {
            pks.add(event.getId());
        }

        String query = "DELETE FROM events WHERE " + ID + " IN " + DBHelper.list2sql(pks);
        IJavaCorePreparedStatement statement = null;
        try {
            statement = mJavaCore.getConnection().prepareStatement(query.toString());
            // Null is passed as the bind array because the ids are already written into the SQL
            // text.
            statement.execute(null);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }

    }
}
