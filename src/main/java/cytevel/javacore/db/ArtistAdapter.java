/*
 * Maps Artist objects to rows of the artists table, and reads an artist's albums by handing a
 * subquery to the album adapter. Single inserts, updates and deletes run one statement each.
 * insertOrIgnore, insertAll and deleteAll run inside beginTransaction, then commit or rollback,
 * and always endTransaction in finally. select queries artists, optionally joined to
 * artist_indexes, with an order and an optional LIMIT and OFFSET, and fetchArtistsFromCursor turns
 * each row into an Artist. The where and order arguments are SQL fragments inserted verbatim.
 */
package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;
import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artist;
import cytevel.javacore.properties.JCProperties;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class ArtistAdapter {

	/**
	 * Supplies the connection for every query and, in selectAlbums, the album adapter.
	 */
	private JavaCore mJavaCore;

	/**
	 * Column names of artists; fetchArtistFromCursor reads both song-count columns, so any query
	 * passed to it must return them.
	 */
	public static final String ARTIST_ID = "artist_id", ARTIST_NAME = "artist_name", ARTIST_SONG_COUNT = "artist_song_count", ARTIST_REMOTE_SONG_COUNT = "artist_remote_song_count", ARTIST_CONST_SONG_COUNT = "artist_const_song_count";

	/**
	 * Protected on a final class, so instances are created only from this package.
	 */
	protected ArtistAdapter(JavaCore javaCore) {
		mJavaCore = javaCore;
	}

	/**
	 * Inserts a row holding only the name and returns the executeInsert result, which
	 * insertOrIgnore uses as the artist id; duplicates are not checked.
	 */
	public int insert(Artist artist) throws SQLException {

		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO artists (");
		sql.append(ARTIST_NAME);
		sql.append(") VALUES (");
		sql.append("?");
		sql.append(")");

		IJavaCorePreparedStatement statement = null;
		try {

			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			return statement.executeInsert(new String[]{artist.getName()});

		} finally {
			if (statement != null)
				statement.close();
		}
	}
	
	/**
	 * Looks up an artist by exact name and returns its id, inserting a new row only when none
	 * matches; both steps share one transaction. With Y stored as id 12, a call for Y returns 12.
	 */
	public int insertOrIgnore(Artist artist) throws SQLException {

		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO artists (");
		sql.append(ARTIST_NAME);
		sql.append(") VALUES (");
		sql.append("?");
		sql.append(")");

		int id = -1;
		IJavaCorePreparedStatement statement = null;
		IJavaCoreCursor cursor = null;
		try {

			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement("SELECT * FROM artists WHERE "+ARTIST_NAME+" = ?");
			cursor = statement.executeQuery(new String[]{artist.getName()});
			if (cursor.moveToNext()) {
				id = cursor.getInt(cursor.getColumnIndex(ArtistAdapter.ARTIST_ID));
			} else{
				// Closed before reuse, since finally only closes the statement the variable holds
				// at the end.
				statement.close();
				statement = mJavaCore.getConnection().prepareStatement(sql.toString());
				id = statement.executeInsert(new String[]{artist.getName()});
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
			// Ends the transaction after commit or rollback, before the statement and cursor are
			// released.
			mJavaCore.getConnection().endTransaction();

			if (statement != null)
				statement.close();
			if (cursor != null)
				cursor.close();

		}
		return id;
	}
	
	/**
	 * Inserts all names with one reused statement in one transaction and returns the results in
	 * iteration order; a failure rolls back every insert of the batch.
	 */
	public ArrayList<Integer> insertAll(Collection<Artist> artists) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO artists (");
		sql.append(ARTIST_NAME);
		sql.append(") VALUES (");
		sql.append("?");
		sql.append(") ");

		ArrayList<Integer> list = new ArrayList<Integer>();
		IJavaCorePreparedStatement statement = null;
		try {

			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			for (Artist artist : artists) {
				list.add(statement.executeInsert(new String[]{artist.getName()}));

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
	 * Only the name is written; the id is formatted into the SQL with %d and the name is bound as
	 * a parameter.
	 */
	public void update(Artist artist) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE artists SET ");

		sql.append(ARTIST_NAME).append(" = ?");
		sql.append(String.format(" WHERE %s = %d", ARTIST_ID, artist.getId()));
		IJavaCorePreparedStatement statement = null;
		try {

			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			statement.execute(new String[]{artist.getName()});

		} finally {
			if (statement != null)
				statement.close();
		}
	}


	/**
	 * Builds a subquery of the ids of albums that have at least one song by the artist, optionally
	 * narrowed by where on albums and songs columns. It passes album_id IN (subquery) to the album
	 * adapter's select, whose own ORDER BY albums.album_name sets the returned order. Each album's
	 * artist aggregates are still computed over all of its songs.
	 */
	public ArrayList<Album> selectAlbums(Artist artist, String where) throws SQLException {

		StringBuilder sql = new StringBuilder();

		sql.append("SELECT album_id FROM albums ");
		sql.append("INNER JOIN songs ON albums.album_id = songs.song_album_id ");
		sql.append("WHERE ");
		sql.append(String.format("songs.song_artist_id = %d", artist.getId()));
		if (where != null)
			sql.append(String.format(" AND %s ", where));
		sql.append(" GROUP BY albums.album_id ");
		sql.append(" ORDER BY albums.album_name ");
		return mJavaCore.getDataBaseAdapter().getAlbumAdapter().select(String.format("album_id IN (%s)",sql));
	
	}

	public ArrayList<Artist> select(String where, int offSet, int length) throws SQLException {
		return select(where, offSet, length, null);
	}

	public ArrayList<Artist> select(String where, int offSet, int length, String order) throws SQLException {

		StringBuilder sql = new StringBuilder();
		// With ENABLE_INDEX_TABLE set, the inner join keeps only artists present in
		// artist_indexes; otherwise artists is read alone.
		sql.append(String.format("SELECT * FROM artists %s ", JCProperties.ENABLE_INDEX_TABLE?" INNER JOIN artist_indexes ON artist_id = ai_artist_id ":""));
		if (where != null)
			sql.append(String.format(" WHERE %s ", where));
		// A null order falls back to sorting by artist name.
		sql.append(String.format(" ORDER BY %s ", (order == null ? ARTIST_NAME : order)));
		// Paging is added when either argument differs from its NO_ constant: offset 20 and length
		// 10 give LIMIT 10 OFFSET 20.
		if (offSet != DataBaseAdapter.NO_OFFSET || length != DataBaseAdapter.NO_LENGTH)sql.append(String.format("LIMIT %d OFFSET %d ", length, offSet));
		IJavaCoreCursor cursor = null;
		IJavaCorePreparedStatement statement = null;
		try {
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			cursor = statement.executeQuery(null);
			return fetchArtistsFromCursor(cursor);
		} finally {
			if (cursor != null)
				cursor.close();
			if (statement != null)
				statement.close();
		}
	}

	/**
	 * Builds an IN list for select: ids 2, 5 and 9 give artist_id IN (2,5,9). Passing NO_OFFSET
	 * and NO_LENGTH leaves the result unpaged.
	 */
	public ArrayList<Artist> select( Collection<Integer> list, String where ) throws SQLException {
		Iterator<Integer> iterator = list.iterator();
		StringBuilder inClause = new StringBuilder();
		inClause.append(ARTIST_ID);
		inClause.append(" IN ");
		inClause.append('(');

		while(iterator.hasNext()){
			inClause.append(iterator.next());

			if (iterator.hasNext()) {
				inClause.append(',');
			}
		}
		inClause.append(')');

		if(where != null)
			inClause.append(" AND ").append(where);

		return select(inClause.toString(),DataBaseAdapter.NO_OFFSET,DataBaseAdapter.NO_LENGTH);
	}

	/**
	 * Counts artists rows without the index-table join used by select; a null where counts every
	 * row.
	 */
	public int getCount(String where) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*) FROM artists ");

		if (where != null)
			sql.append(String.format("WHERE %s", where));
		IJavaCoreStatement statement = null;
		try {
			statement = mJavaCore.getConnection().createStatement();
			return statement.executeQueryFroInt(sql.toString());
		} finally {
			if (statement != null)
				statement.close();
		}
	}

	/**
	 * A non-null artist deletes by its id and ignores where; otherwise where is used, and with
	 * both null every artist row is removed.
	 */
	public void delete(Artist artist, String where) throws SQLException {

		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM artists ");

		if (artist != null) {
			sql.append(String.format("WHERE %s = %s", ARTIST_ID, artist.getId()));
		} else {
			if (where != null)
				sql.append(String.format("WHERE %s", where));
		}
		IJavaCoreStatement statement = null;
		try {
			statement = mJavaCore.getConnection().createStatement();
			statement.execute(sql.toString());
		} finally {
			if (statement != null)
				statement.close();
		}
	}

	/**
	 * Deletes by id in one transaction, each id bound as text; a failure rolls back the whole
	 * batch.
	 */
	public void deleteAll(Collection<Artist> artists) throws SQLException {

		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM artists ");
		sql.append(String.format("WHERE %s = ?", ARTIST_ID));

		IJavaCorePreparedStatement statement = null;
		try {
			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());

			for (Artist artist : artists) {
				statement.execute(new String[]{artist.getId().toString()});
			}
			
			mJavaCore.getConnection().commit();
			return;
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
	 * Adds one entry per row; a row whose artist_id is null adds a null entry.
	 */
	private static ArrayList<Artist> fetchArtistsFromCursor(IJavaCoreCursor cursor) throws SQLException {

		ArrayList<Artist> artists = new ArrayList<Artist>();

		while (cursor.moveToNext()) {
			artists.add(fetchArtistFromCursor(cursor));
		}
		return artists;
	}

	/**
	 * Returns null when artist_id is null; otherwise a null name becomes an empty string.
	 */
	protected static Artist fetchArtistFromCursor(IJavaCoreCursor cursor) throws SQLException {
		Artist artist = null;
		if (!cursor.isNull(cursor.getColumnIndex(ARTIST_ID))) {
			int artistId = cursor.getInt(cursor.getColumnIndex(ARTIST_ID));
			String name = cursor.getString(cursor.getColumnIndex(ARTIST_NAME));
			artist = new Artist(artistId, name==null?"":name);
			artist.setSongsCount(cursor.getInt(cursor.getColumnIndex(ARTIST_SONG_COUNT)));
			artist.setSongRemoteCount(cursor.getInt(cursor.getColumnIndex(ARTIST_REMOTE_SONG_COUNT)));
		}
		return artist;
	}
}
