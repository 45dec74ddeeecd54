/*
 * Stores and reads recognized songs in the recognized_songs table through the JavaCore connection.
 * insert and update bind six fields of a RecognizedSong in the same column order, while select,
 * its ID-list overload, delete and getCount take raw SQL where fragments. Query rows come back
 * through fetchSongsFromCursor, which calls fetchSongFromCursor once per row. No method here opens
 * a transaction or schedules synchronization.
 */
package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;
import cytevel.javacore.models.RecognizedSong;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Final with a protected constructor, so instances are created only inside this package.
 */
public final class RecognizedSongAdapter {
	
	/**
	 * JavaCore reference
	 */
	private JavaCore mJavaCore;
	
	/**
	 * Column names of recognized_songs; insert, update and fetchSongFromCursor refer to the data
	 * columns through these.
	 */
	public static final String RECOGNIZED_ID = "rs_id";
	public static final String RECOGNIZED_TITLE = "rs_title";
	public static final String RECOGNIZED_FILE_NAME = "rs_file_name";
	public static final String RECOGNIZED_SERVER_ID = "rs_server_id";
	public static final String RECOGNIZED_ALBUM = "rs_album_name";
	public static final String RECOGNIZED_ARTIST = "rs_artist_name";
	public static final String RECOGNIZED_ARTWORK = "rs_artwork_file_name";
	
	protected RecognizedSongAdapter(JavaCore javaCore){
		mJavaCore = javaCore;
	}
	
	/**
	 * Inserts song into database. Returns song ID.
	 * @param song
	 * @return
	 * @throws SQLException
	 */
	public int insert(RecognizedSong song)throws SQLException{
		// rs_id is left out of the column list, and executeInsert's result is returned as the new
		// ID. The bound array (name, path, server ID, album, artist, cover art) must match these
		// six placeholders in order.
		String sql = String.format("INSERT INTO recognized_songs (%s,%s,%s,%s,%s,%s) values (?,?,?,?,?,?)"
				,RECOGNIZED_TITLE
				,RECOGNIZED_FILE_NAME
				,RECOGNIZED_SERVER_ID
				,RECOGNIZED_ALBUM
				,RECOGNIZED_ARTIST
				,RECOGNIZED_ARTWORK
				);
		IJavaCorePreparedStatement statement = null;
		try {
			statement = mJavaCore.getConnection().prepareStatement(
					sql.toString());
			return statement.executeInsert(new String[]{
					song.getName()
					,song.getFilePath()
					,song.getServerId()
					,song.getAlbumName()
					,song.getArtistName()
					,song.getCoverArt()
			});
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}
	
	/**
	 * Updates recognized song information in database.
	 * @param song
	 * @throws SQLException
	 */
	public void update(RecognizedSong song)throws SQLException{
		// The ID is formatted into the WHERE with %d, and all six columns are overwritten from
		// song, not just changed ones.
		String sql = String.format("UPDATE recognized_songs SET %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ? WHERE rs_id = %d "
				,RECOGNIZED_TITLE
				,RECOGNIZED_FILE_NAME
				,RECOGNIZED_SERVER_ID
				,RECOGNIZED_ALBUM
				,RECOGNIZED_ARTIST
				,RECOGNIZED_ARTWORK
				,song.getId());
		IJavaCorePreparedStatement statement = null;
		try {
			statement = mJavaCore.getConnection().prepareStatement(
					sql.toString());
			statement.execute(new String[]{
					song.getName()
					,song.getFilePath()
					,song.getServerId()
					,song.getAlbumName()
					,song.getArtistName()
					,song.getCoverArt()
			});
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}
	
	/**
	 * Returns list of songs
	 * @param where
	 * @param offset
	 * @param length
	 * @return
	 * @throws SQLException
	 */
	public ArrayList<RecognizedSong> select(String where,int offset,int length)throws SQLException{
		StringBuilder sql = new StringBuilder();
		// No ORDER BY is added, so row order is left to the database. The where text is used raw,
		// and null means all rows.
		sql.append("SELECT * FROM recognized_songs ");
		if(where!=null){
			sql.append(String.format("WHERE %s ", where));
		}
		// Paging is added unless both offset and length are the no-value markers; offset 10 and
		// length 5 give LIMIT 5 OFFSET 10.
		if (!(offset == DataBaseAdapter.NO_OFFSET && length == DataBaseAdapter.NO_LENGTH)) {
			sql.append(String.format("LIMIT %d OFFSET %d ", length, offset));
		}
		IJavaCoreCursor cursor = null;
		IJavaCorePreparedStatement statement = null;
		try {
			statement = mJavaCore.getConnection().prepareStatement(
					sql.toString());
			cursor = statement.executeQuery(null);
			return fetchSongsFromCursor(cursor);
		} finally {
			if (statement != null) {
				statement.close();
			}
			if (cursor!=null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns list of all songs which matched to set of its IDs. 
	 * 
	 * @param ids
	 * @param condition
	 * @return
	 * @throws SQLException
	 */
	public ArrayList<RecognizedSong> select(Collection<Integer> ids,String condition) throws SQLException {
		// Builds rs_id IN (...) from the IDs in iteration order; for example, {4, 8} gives rs_id
		// IN (4,8). It then ANDs the optional condition and fetches without paging.
		Iterator<Integer> iterator = ids.iterator();
		StringBuilder where = new StringBuilder("rs_id IN ");
		where.append('(');
		while (iterator.hasNext()) {
			where.append(iterator.next());
			if (iterator.hasNext()) {
				where.append(',');
			}
		}
		where.append(')');
		if(condition!=null){
			where.append(" AND ");
			where.append(condition);
		}
		return select(where.toString(), DataBaseAdapter.NO_OFFSET, DataBaseAdapter.NO_LENGTH);
	}

	
	/**
	 * Deletes song from database.
	 * @param song
	 * @param where
	 * @throws SQLException
	 */
	public void delete(RecognizedSong song,String where)throws SQLException{
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM recognized_songs ");
		// A non-null song takes precedence over where; when both are null, every recognized song
		// row is deleted.
		if (song != null) {
			sql.append(String.format("WHERE rs_id = %s", song.getId()));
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
	
	/**
	 * Returns songs count.
	 * @param where
	 * @return
	 * @throws SQLException
	 */
	public int getCount(String where)throws SQLException{
		StringBuilder sql = new StringBuilder();
		// Counts recognized_songs rows matching the raw where text, or all rows when it is null.
		sql.append("SELECT COUNT(*) FROM recognized_songs");
		if (where != null) {
			sql.append(String.format(" WHERE %s", where));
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
	 * Copies data to instance of {@link RecognizedSong}
	 * @param cursor
	 * @return {@link RecognizedSong} instance
	 * @throws SQLException
	 */
	protected static RecognizedSong fetchSongFromCursor(IJavaCoreCursor cursor)throws SQLException{
		// The constructor takes title, file name and server ID, and ID, album, artist and artwork
		// are set afterwards. All are read by column name, so the query must return these columns.
		RecognizedSong song = new RecognizedSong(
				cursor.getString(cursor.getColumnIndex(RECOGNIZED_TITLE))
				,cursor.getString(cursor.getColumnIndex(RECOGNIZED_FILE_NAME))
				,cursor.getString(cursor.getColumnIndex(RECOGNIZED_SERVER_ID)));
		song.setId(cursor.getInt(cursor.getColumnIndex(RECOGNIZED_ID)));
		song.setAlbum(cursor.getString(cursor.getColumnIndex(RECOGNIZED_ALBUM)));
		song.setArtist(cursor.getString(cursor.getColumnIndex(RECOGNIZED_ARTIST)));
		song.setCoverArt(cursor.getString(cursor.getColumnIndex(RECOGNIZED_ARTWORK)));
		
		return song;
	}

	/**
	 * Reads all data from cursor, and creates array of {@link RecognizedSong} instances.
	 * @param cursor
	 * @return
	 * @throws SQLException
	 */
	private static ArrayList<RecognizedSong> fetchSongsFromCursor(IJavaCoreCursor cursor)throws SQLException{
		// Adds one RecognizedSong per remaining cursor row, in cursor order.
		ArrayList<RecognizedSong> result = new ArrayList<RecognizedSong>();
		while(cursor.moveToNext()){
			result.add(fetchSongFromCursor(cursor));
		}
		return result;
	}
}
