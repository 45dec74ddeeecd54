/*
 * Maps Album objects to rows of the albums table and back, building SQL text from the column-name
 * constants and running it on the connection taken from the shared JavaCore. Single-row writes
 * each use one prepared statement. insertOrIgnore, insertAll and deleteAll wrap their work in
 * beginTransaction, then commit or rollback, and always endTransaction in finally. Reads go
 * through select, which joins songs, artworks and artists and groups the rows per album;
 * fetchAlbumsFromCursor then turns each row into an Album with its artwork and a fallback artist
 * name. The where and order arguments are SQL fragments inserted verbatim into the statement text.
 */
package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artwork;
import cytevel.javacore.properties.JCProperties;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class AlbumAdapter {

	/**
	 * Supplies the connection for every query; each method fetches it anew through getConnection
	 * instead of keeping it.
	 */
	private JavaCore mJavaCore;

	/**
	 * Column names of albums, also used as cursor keys; a null ALBUM_ARTIST_NAME in a row is
	 * filled in by fetchAlbumsFromCursor from the joined artists.
	 */
	public static final String ALBUM_ID = "album_id", ALBUM_NAME = "album_name", ALBUM_YEAR = "album_year", ALBUM_TRACK_COUNT = "album_track_count", ALBUM_DISC_COUNT = "album_disc_count", ALBUM_SONG_COUNT = "album_song_count", ALBUM_REMOTE_SONG_COUNT = "album_remote_song_count", ALBUM_CONST_SONG_COUNT = "album_const_song_count", ALBUM_ARTIST_NAME = "album_artist_name", ALBUM_INTERNAL_INFO = "album_internal_info";

	/**
	 * Protected on a final class, so instances can only be created from this package, sharing the
	 * caller's JavaCore.
	 */
	protected AlbumAdapter(JavaCore javaCore) {
		mJavaCore = javaCore;
	}

	/**
	 * Inserts name, internal info and album artist, and returns the executeInsert result, which
	 * insertOrIgnore treats as the new album id; no duplicate check is made here.
	 */
	public int insert(Album album) throws SQLException {

		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO albums (");
		sql.append(ALBUM_NAME).append(",").append(ALBUM_INTERNAL_INFO).append(",").append(ALBUM_ARTIST_NAME);
		sql.append(") VALUES (");
		sql.append("?,?,?");
		sql.append(")");

		IJavaCorePreparedStatement statement = null;
		try {

			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			return statement.executeInsert(new String[]{album.getName(),
					album.getAdditional(),album.getAlbumArtist()
					});

		} finally {
			if (statement != null)
				statement.close();
		}
	}

	/**
	 * Returns the id of an existing album with the same name, or inserts one and returns the new
	 * id, with lookup and insert in one transaction. Only the name is matched, so an album of the
	 * same name by another artist reuses the existing row. Example: with id 7 already named X, a
	 * call for X returns 7 and writes nothing.
	 */
	public int insertOrIgnore(Album album) throws SQLException {

		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO albums (");
		sql.append(ALBUM_NAME).append(",")
		.append(ALBUM_INTERNAL_INFO).append(",")
		.append(ALBUM_ARTIST_NAME);
		sql.append(") VALUES (");
		sql.append("?,?,?");
		sql.append(")");

		int id = -1;
		IJavaCorePreparedStatement statement = null;
		IJavaCoreCursor cursor = null;
		try {

			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement("SELECT * FROM albums WHERE "+ALBUM_NAME+" = ?");
			cursor = statement.executeQuery(new String[]{album.getName()});
			if (cursor.moveToNext()) {
				id = cursor.getInt(cursor.getColumnIndex(AlbumAdapter.ALBUM_ID));
			} else{
				// The lookup statement is closed before the variable is reused for the insert,
				// because finally only closes the statement the variable still holds.
				statement.close();
				statement = mJavaCore.getConnection().prepareStatement(sql.toString());
				id = statement.executeInsert(new String[]{album.getName(),
						album.getAdditional(),album.getAlbumArtist()
						});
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
			// Runs after either commit or rollback, so the transaction is ended on every path
			// before the statement and cursor are closed.
			mJavaCore.getConnection().endTransaction();

			if (statement != null)
				statement.close();
			if (cursor != null)
				cursor.close();

		}
		return id;
	}

	/**
	 * Inserts every album through one reused prepared statement in one transaction and returns the
	 * executeInsert results in the collection's iteration order; an empty collection gives an
	 * empty list.
	 */
	public ArrayList<Integer> insertAll(Collection<Album> albums) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO albums (");
		sql.append(ALBUM_NAME).append(",")
		.append(ALBUM_INTERNAL_INFO).append(",")
		.append(ALBUM_ARTIST_NAME);
		sql.append(") VALUES (");
		sql.append("?,?,?");
		sql.append(")");

		ArrayList<Integer> list = new ArrayList<Integer>();
		IJavaCorePreparedStatement statement = null;
		try {

			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			for (Album album : albums) {
				list.add(statement.executeInsert(new String[]{album.getName(),
						album.getAdditional(),album.getAlbumArtist()
						}));

			}
			mJavaCore.getConnection().commit();
			return list;

		} catch (SQLException e) {
			try {
				mJavaCore.getConnection().rollback();
			} catch (SQLException ee) {
				// A failed rollback merges both messages into a new SQLException; after a
				// successful rollback the original exception is rethrown below.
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
	 * Rewrites name and internal info of the row whose album_id equals album.getId(); the album
	 * artist column is left as it was. The id is formatted into the SQL with %d, while the two
	 * text values are bound as parameters.
	 */
	public void update(Album album) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE albums SET ");

		sql.append(ALBUM_NAME).append(" = ?,")
		.append(ALBUM_INTERNAL_INFO).append(" = ?");

		sql.append(String.format(" WHERE %s = %d", ALBUM_ID, album.getId()));
		sql.append(" ");

		IJavaCorePreparedStatement statement = null;
		try {

			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			statement.execute(new String[]{album.getName(),
					album.getAdditional()
					});

		} finally {
			if (statement != null)
				statement.close();
		}
	}

	/**
	 * Same as select(where, null), so the rows are ordered by album name.
	 */
	public ArrayList<Album> select(String where) throws SQLException {
		return select(where, null);
	}

	/**
	 * Returns one row per album: GROUP BY albums.album_id collapses the left-joined songs, and
	 * aggregates pick one artwork filename and an artist. The left joins keep albums without
	 * songs, whose artwork_filename comes back null.
	 */
	public ArrayList<Album> select(String where, String order) throws SQLException {

		StringBuilder sql = new StringBuilder();
		String orderby = "albums."+ALBUM_NAME;
		sql.append("SELECT albums.*, ");
		sql.append("max(artworks.artwork_filename) AS artwork_filename,");
		// artist_id is the one artist shared by all the album's songs, or -1 otherwise. Songs by
		// artists 3 and 3 give 3; songs by 3 and 5 give -1; no songs give a COUNT of 0 and so -1.
		// computed_artist_name is the greatest joined artist name.
		sql.append("(CASE WHEN 1=COUNT(DISTINCT artists.artist_id) THEN MAX(artists.artist_id) ELSE -1 END) AS artist_id,MAX(artists.artist_name) AS computed_artist_name ");
		sql.append("FROM albums ");

		// With the index table enabled, the inner join keeps only albums that have a row in
		// album_indexes.
		if (JCProperties.ENABLE_INDEX_TABLE) {
			sql.append(" INNER JOIN album_indexes ON album_id = ai_album_id ");
		}
		sql.append("LEFT JOIN songs ON albums.album_id = songs.song_album_id ");
		sql.append("LEFT JOIN artworks ON songs.song_artwork_id = artworks.artwork_id ");
		sql.append("LEFT JOIN artists ON songs.song_artist_id = artists.artist_id ");
		// The where fragment sits before GROUP BY, so it filters the joined rows before
		// aggregation and may refer to songs, artworks and artists columns.
		if (where != null)
			sql.append(" WHERE ").append(where);
		if (order != null)
			orderby = order;

		sql.append(" GROUP BY albums.album_id ");
		sql.append(String.format(" ORDER BY %s", orderby));

		IJavaCoreCursor cursor = null;
		IJavaCorePreparedStatement statement = null;
		try {
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			cursor = statement.executeQuery(null);
			return fetchAlbumsFromCursor(cursor);

		} finally {
			if (statement != null)
				statement.close();
			if (cursor != null)
				cursor.close();

		}
	}

	/**
	 * Turns the ids into an IN list and passes it to select(String). Example: ids 4 and 7 with
	 * where "x" give album_id IN (4,7) AND x.
	 */
	public ArrayList<Album> select( Collection<Integer> list, String where ) throws SQLException {
		Iterator<Integer> iterator = list.iterator();
		StringBuilder inClause = new StringBuilder();
		inClause.append(ALBUM_ID);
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
		
		return select(inClause.toString());
	}

	/**
	 * Counts rows of albums alone, without the joins or the index table that select uses, so where
	 * may refer only to albums columns; a null where counts every row.
	 */
	public int getCount(String where) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*) FROM albums ");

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
	 * A non-null album deletes by its id and ignores where; otherwise where is used. With both
	 * null the statement has no WHERE and removes every album row.
	 */
	public void delete(Album album, String where) throws SQLException {

		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM albums ");

		if (album != null) {
			sql.append(String.format("WHERE %s = %d", ALBUM_ID, album.getId()));
		} else {
			if (where != null)
				sql.append(String.format("WHERE %s", where));
		}
		IJavaCorePreparedStatement statement = null;
		try {

			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			statement.execute(null);

		} finally {
			if (statement != null)
				statement.close();
		}

	}

	/**
	 * Deletes by id in one transaction with one reused statement, binding each id as text; any
	 * failure rolls back the whole batch.
	 */
	public void deleteAll(Collection<Album> albums) throws SQLException {

		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM albums ");
		sql.append(String.format("WHERE %s = ?", ALBUM_ID));

		IJavaCorePreparedStatement statement = null;
		try {
			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());

			for (Album album : albums) {
				statement.execute(new String[]{album.getId().toString()});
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
	 * Builds Albums from select rows: each gets an Artwork when the artwork_filename alias is
	 * non-null, and a null album artist is replaced by computed_artist_name.
	 */
	private static ArrayList<Album> fetchAlbumsFromCursor(IJavaCoreCursor cursor) throws SQLException {
		ArrayList<Album> albums = new ArrayList<Album>();
		while (cursor.moveToNext()) {
			Album album = fetchAlbumFromCursor(cursor);
			String artworkName = cursor.getString(cursor.getColumnIndex(ArtworkAdapter.ARTWORK_PATH));
			if(artworkName != null)album.setArtwork(new Artwork(artworkName));
			if(album.getAlbumArtist()== null){
				album.setAlbumArtist(
						cursor.getString(cursor.getColumnIndex("computed_artist_name")));
			}
			albums.add(album);
			Log.w("", album.getAlbumArtist());
			
		}
		return albums;
	}

	/**
	 * Returns null when the row's album_id is null; otherwise copies the row, turning a null name
	 * into an empty string. A SQL NULL in artist_id leaves the album's artist id null instead of
	 * reading it as a number.
	 */
	protected static Album fetchAlbumFromCursor(IJavaCoreCursor cursor) throws SQLException{
		Album album = null;
		if (!cursor.isNull(cursor.getColumnIndex(ALBUM_ID))) {
			int albumId = cursor.getInt(cursor.getColumnIndex(ALBUM_ID));
			String name = cursor.getString(cursor.getColumnIndex(ALBUM_NAME));
			String additional = cursor.getString(cursor.getColumnIndex(ALBUM_INTERNAL_INFO));
			album = new Album(albumId, name==null?"":name);
			album.setAdditional(additional);
			album.setAlbumArtist(cursor.getString(cursor.getColumnIndex(ALBUM_ARTIST_NAME)));
			album.setSongCount(cursor.getInt(cursor.getColumnIndex(ALBUM_SONG_COUNT)));
			album.setRemoteSongCount(cursor.getInt(cursor.getColumnIndex(ALBUM_REMOTE_SONG_COUNT)));

			if (!cursor.isNull(cursor.getColumnIndex("artist_id"))) {
				album.setArtistId(cursor.getInt(cursor.getColumnIndex("artist_id")));
			} else {
				album.setArtistId(null);
			}
		}
		return album;
	}
}
