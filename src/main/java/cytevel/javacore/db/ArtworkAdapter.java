/*
 * Stores artwork file names in the artworks table and rebuilds Artwork objects from cursor rows.
 * insert and insertAll write names unconditionally, while insertOrIgnore reuses an existing row
 * with the same filename inside a transaction. The filename constant also serves the album
 * adapter, whose select aliases the joined filename to the same column name.
 */
package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.models.Artwork;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public final class ArtworkAdapter {

	/**
	 * Supplies the connection for every write.
	 */
	private JavaCore mJavaCore;

	/**
	 * ARTWORK_PATH names the filename column, and AlbumAdapter also reads it as its select alias.
	 */
	public static final String ARTWORK_ID = "artwork_id", ARTWORK_PATH = "artwork_filename", ARTWORK_COUNT = "artwork_song_count";

	protected ArtworkAdapter(JavaCore javaCore) {
		mJavaCore = javaCore;
	}

	/**
	 * Inserts the name as a new row and returns the executeInsert result; duplicates are not
	 * checked.
	 */
	public int insert(Artwork artwork) throws SQLException {

		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO artworks (");
		sql.append(ARTWORK_PATH);
		sql.append(") VALUES (");
		sql.append("?");
		sql.append(")");

		IJavaCorePreparedStatement statement = null;
		try {

			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			return statement.executeInsert(new String[]{artwork.getName()});

		} finally {
			if (statement != null)
				statement.close();
		}
	}

	/**
	 * Returns the id of the row with the same filename, or inserts one and returns its id, in one
	 * transaction. Storing a.png twice therefore yields the same id both times.
	 */
	public int insertOrIgnore(Artwork artwork) throws SQLException {
		
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO artworks (");
		sql.append(ARTWORK_PATH);
		sql.append(") VALUES (");
		sql.append("?");
		sql.append(")");
		
		int id = -1;
		IJavaCorePreparedStatement statement = null;
		IJavaCoreCursor cursor = null;
		try {
			
			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement("SELECT * FROM artworks WHERE "+ARTWORK_PATH+" = ?");
			cursor = statement.executeQuery(new String[]{artwork.getName()});
			if (cursor.moveToNext()) {
				id = cursor.getInt(cursor.getColumnIndex(ArtworkAdapter.ARTWORK_ID));
			} else{
				// Closed before reuse, because finally closes only the statement the variable
				// holds at the end.
				statement.close();
				statement = mJavaCore.getConnection().prepareStatement(sql.toString());
				id = statement.executeInsert(new String[]{artwork.getName()});
			}
			mJavaCore.getConnection().commit();
			return id; 
			
		} catch (SQLException e) {
			try {
				mJavaCore.getConnection().rollback();
			} catch (SQLException ee) {
				throw new SQLException("transaction error: " + e.getMessage() + " rollback error : " + ee.getMessage()); 
			}
		}finally{
			mJavaCore.getConnection().endTransaction();
			
			if (statement != null)
				statement.close();
			if (cursor != null)
				cursor.close();
			
		}
		return id;
	}

	/**
	 * Inserts every name with one reused statement in one transaction and returns the results in
	 * iteration order; a failure rolls back the batch.
	 */
	public ArrayList<Integer> insertAll(Collection<Artwork> artworks) throws SQLException {

		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO artworks (");
		sql.append(ARTWORK_PATH);
		sql.append(") VALUES (");
		sql.append("?");
		sql.append(") ");

		ArrayList<Integer> list = new ArrayList<Integer>();
		IJavaCorePreparedStatement statement = null;
		try {

			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			for (Artwork artwork : artworks) {
				list.add(statement.executeInsert(new String[]{artwork.getName()}));
			}
			mJavaCore.getConnection().commit();
			return list;

		} catch (SQLException e) {
			try {
				mJavaCore.getConnection().rollback();
			} catch (SQLException ee) {
				throw new SQLException("transaction error: " + e.getMessage() + " rollback error : " + ee.getMessage()); 
			}
			throw e;
		} finally{
			mJavaCore.getConnection().endTransaction();
			if (statement != null)
				statement.close();
		}
	}

	/**
	 * Returns null unless the cursor has both an artwork_id and an artwork_filename column
	 * (getColumnIndex gives -1 for a missing one) and the filename is non-null. This lets it take
	 * rows from queries that do not select artwork columns.
	 */
	protected static Artwork fetchArtworkFromCursor(IJavaCoreCursor cursor) throws SQLException {

		int id_index = cursor.getColumnIndex(ARTWORK_ID);

		int filename_index = cursor.getColumnIndex(ARTWORK_PATH);

		Artwork artwork = null;
		if (id_index != -1 && filename_index != -1) {

			Integer artwork_id = cursor.getInt(cursor.getColumnIndex(ARTWORK_ID));

			String filename = cursor.getString(cursor.getColumnIndex(ARTWORK_PATH));
			if (artwork_id != null && filename != null) {
				artwork = new Artwork(cursor.getString(cursor.getColumnIndex(ARTWORK_PATH)));
				artwork.setId(artwork_id);
			}
		}
		return artwork;
	}
}
