/*
 * Reads the IDs of songs whose object_flags row, of Song.OBJECT_TYPE, has
 * Song.FLAG_SONG_IN_SMART_CACHE set, using the JavaCore connection.
 */
package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Song;

import java.sql.SQLException;
import java.util.ArrayList;

public class SmartCacheAdapter {

	private static final String TAG = "SmartCacheAdapter";
	private JavaCore mJavaCore;

	public SmartCacheAdapter(JavaCore javaCore) {
		mJavaCore = javaCore;
	}

	public ArrayList<Integer> getCachesSongs() throws SQLException {
		// The flag test is a bitwise AND, so a song counts when that bit is set whatever its other
		// flags are.
		StringBuilder sql = new StringBuilder(String.format("SELECT song_id from songs INNER JOIN object_flags ON objflags_rowid = song_id WHERE objflags_object_type = %s AND objflags_flags & %d", Song.OBJECT_TYPE, Song.FLAG_SONG_IN_SMART_CACHE));
		IJavaCoreCursor cursor = null;
		IJavaCorePreparedStatement statement = null;
		ArrayList<Integer> result = new ArrayList<Integer>();
		try {
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			cursor = statement.executeQuery(null);
			while (cursor.moveToNext()) {
				result.add(cursor.getInt(cursor.getColumnIndex("song_id")));
			}
		}finally {
			// Errors while closing are logged, not thrown, so the collected IDs are still
			// returned; errors from the query itself still propagate.
			try {
				if (cursor != null) {
					cursor.close();
				}
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				Log.e(TAG, e);
			}
		}
		return result;
	}

	public void remove(ArrayList<String> forRemove) {
		
	}
}
