/*
 * Maps playlists and their song lists between Playlist objects and the playlists, playlist_songs
 * and object_flags tables, through the connection of the JavaCore given to the constructor. The
 * multi-row writers (insert, update, reorder, markSynchable) open a transaction, commit on
 * success, roll back and rethrow on SQLException, and call endTransaction in finally. The
 * single-statement writers run without a transaction. Most writers call
 * JavaCore.scheduleDbSynchronization after success, while update and markSynchable call
 * mJavaCore.schedulePlaylistsSync. Readers build SQL text around caller-supplied where fragments
 * and turn cursor rows into Playlist or Song objects.
 */
package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Adapter class used to store playlist data in database.
 */
public final class PlaylistAdapter {

	/**
	 * Column names of the playlists table; fetchPlaylistsFromCursor reads each of them by name,
	 * and select orders by PLAYLIST_FLAGS then PLAYLIST_NAME.
	 */
	public static final String PLAYLIST_ID = "playlist_id";
	public static final String PLAYLIST_NAME = "playlist_name";
	public static final String PLAYLIST_SONGS_COUNT = "playlist_song_count";
	public static final String PLAYLIST_REMOTE_SONGS_COUNT = "playlist_remote_song_count";
	public static final String PLAYLIST_FLAGS = "playlist_flags";
	/**
	 * JavaCore reference
	 */
	private JavaCore mJavaCore;

	/**
	 * Fields which specifies playlist songs relation
	 */
	public static final String P2S_SONG_ID = "pls_song_id";
	/**
	 * reorder builds its UPDATE from these three names, and markSynchable reads P2S_SONG_ID back
	 * from its cursor.
	 */
	public static final String P2S_PLAYLIST_ID = "pls_playlist_id";
	public static final String P2S_SONG_ORDER = "pls_song_order";
	

	/**
	 * Protected, so instances are created within this package or by a subclass; every query goes
	 * through the connection of the JavaCore given here.
	 */
	protected PlaylistAdapter(JavaCore javaCore) {
		mJavaCore = javaCore;
	}

	/**
	 * Inserts playlist into database. Returns playlist ID.
	 * 
	 * @param playlist
	 * @throws SQLException
	 */
	public int insert(Playlist playlist) throws SQLException{
		// Runs three inserts in one transaction. The first is the playlist row, whose generated ID
		// the later inserts use; the second is its object_flags row holding getNSFlags; the third
		// step adds one playlist_songs row per song. Any SQLException rolls all of them back and
		// is rethrown.
		int playlistId = 0;
		IJavaCorePreparedStatement statement = null;
		try {
			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement(
					"INSERT INTO playlists (playlist_name,playlist_flags) VALUES (?,?)");
			playlistId = statement.executeInsert(new String[] { playlist.getName(),String.valueOf(playlist.getFlags()) });
			statement.close();
			
			// object type 2 = playlist
			statement = mJavaCore.getConnection().prepareStatement("INSERT INTO object_flags (objflags_object_type,objflags_rowid,objflags_flags) VALUES (?,?,?)");
			statement.executeInsert(new String[] { String.valueOf(Playlist.OBJECT_TYPE),String.valueOf(playlistId),String.valueOf(playlist.getNSFlags())});
			statement.close();
			
			// The order follows list position: songs A, B, C get pls_song_order 0, 1, 2, and a
			// song listed twice gets two rows.
			int order = 0;
			statement = mJavaCore.getConnection().prepareStatement(
					"INSERT INTO playlist_songs (pls_playlist_id, pls_song_id,pls_song_order) VALUES (?,?,?)");
			for (Song song : playlist.getSongs()) {
				statement.execute(new String[] { String.valueOf(playlistId),String.valueOf(song.getId()), String.valueOf(order++) });
			}
			// Synchronization is scheduled only after commit, so a failed insert schedules
			// nothing.
			mJavaCore.getConnection().commit();
			JavaCore.scheduleDbSynchronization();
			return playlistId;
		} 
		catch(SQLException e){
			mJavaCore.getConnection().rollback();
			throw e;
		}
		finally {
			// endTransaction runs on both paths, after either commit or rollback.
			mJavaCore.getConnection().endTransaction();
			if (statement != null) {
				statement.close();
			}
		}
	}
	
	/**
	 * Returns list of all playlists which match to given condition.
	 * 
	 * @param where
	 * @param offset
	 * @param length
	 * @return
	 * @throws SQLException
	 */
	public ArrayList<Playlist> select(String where, int offset, int length) throws SQLException {
		// The where argument is inserted into the SQL as raw text, so it may name any column of
		// playlists or object_flags; null means no filter.
		StringBuilder sql = new StringBuilder();
		// The LEFT JOIN keeps playlists that have no object_flags row, and the object-type
		// condition stops rows of other object types with the same rowid from matching.
		sql.append(String.format("SELECT * FROM playlists LEFT JOIN object_flags ON objflags_rowid = playlist_id AND objflags_object_type = %d",Playlist.OBJECT_TYPE));
		
		if (where != null) {
			sql.append(String.format(" WHERE %s ", where));
		}
		
		sql.append(String.format(" ORDER BY %s,%s ",PLAYLIST_FLAGS,PLAYLIST_NAME));
		// LIMIT is added unless both values are the no-offset/no-length markers; for example,
		// offset 20 and length 10 give LIMIT 10 OFFSET 20.
		if (!(offset == DataBaseAdapter.NO_OFFSET && length == DataBaseAdapter.NO_LENGTH)) {
			sql.append(String.format("LIMIT %d OFFSET %d", length, offset));
		}
		IJavaCoreCursor cursor = null;
		IJavaCorePreparedStatement statement = null;
		try {
			statement = mJavaCore.getConnection().prepareStatement(
					sql.toString());
			cursor = statement.executeQuery(null);
			return fetchPlaylistsFromCursor(cursor);
		} finally {
			// The cursor is closed before its statement.
			if (cursor != null) {
				cursor.close();
			}
			if (statement != null) {
				statement.close();
			}
		}
	}
	
	/**
	 * Returns list of all playlist which matched to set of its IDs. 
	 * 
	 * @param ids
	 * @param condition
	 * @return
	 * @throws SQLException
	 */
	public ArrayList<Playlist> select(Collection<Integer> ids, String condition)throws SQLException{
		// Builds an IN list from the IDs in iteration order; for example, {3, 7, 9} gives
		// playlist_id IN (3,7,9). A null collection throws NullPointerException here, and an empty
		// one yields playlist_id IN ().
		Iterator<Integer> iterator = ids.iterator();
		StringBuilder where = new StringBuilder("playlist_id IN ");
		where.append('(');
		while (iterator.hasNext()) {
			where.append(iterator.next());
			if (iterator.hasNext()) {
				where.append(',');
			}
		}
		where.append(')');
		// The condition is ANDed after the list as raw SQL, and the result is fetched without
		// paging.
		if(condition!=null){
			where.append(" AND ");
			where.append(condition);
		}
		return select(where.toString(), DataBaseAdapter.NO_OFFSET, DataBaseAdapter.NO_LENGTH);
	}
	
	/**
	 * Renames playlist and stores changes in database.
	 * 
	 * @param playlist
	 * @throws SQLException
	 */
	public void rename(Playlist playlist) throws SQLException{
		// The ID is formatted into the SQL text while the new name is bound as a parameter, so
		// quotes in the name reach the column unchanged.
		String sql = String.format(
				"UPDATE playlists SET %s = ? WHERE playlist_id = %d ",
				PLAYLIST_NAME, playlist.getId());
		IJavaCorePreparedStatement statement = null;
		try {
			statement = mJavaCore.getConnection().prepareStatement(
					sql.toString());
			statement.execute(new String[] { playlist.getName() });
			JavaCore.scheduleDbSynchronization();
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}
	
	/**
	 * Stores the playlist's songs and their order.
	 * @param playlist
	 * @throws SQLException
	 */
	public void update(Playlist playlist) throws SQLException{
		IJavaCorePreparedStatement statement = null;
		try {
			// Replaces the whole song list in one transaction: all playlist_songs rows for this ID
			// are removed, then the current list is re-inserted with orders 0, 1, 2 and so on, so
			// a failure leaves the old list in place.
			mJavaCore.getConnection().beginTransaction();
			
			statement = mJavaCore.getConnection().prepareStatement("DELETE FROM playlist_songs where pls_playlist_id = ?");
			statement.executeInsert(new String[]{playlist.getId().toString()});
			statement.close();
			statement = mJavaCore.getConnection().prepareStatement(
					"INSERT INTO playlist_songs (pls_playlist_id, pls_song_id,pls_song_order) VALUES (?,?,?)");
			int order = 0;
			for (Song song : playlist.getSongs()) {
				statement.execute(new String[] { String.valueOf(playlist.getId()),String.valueOf(song.getId()), String.valueOf(order++) });
			}
			mJavaCore.getConnection().commit();
			JavaCore.scheduleDbSynchronization();
			// Besides the general database sync, this also schedules a playlists sync.
			mJavaCore.schedulePlaylistsSync();
		} 
		catch(SQLException e){
			mJavaCore.getConnection().rollback();
			throw e;
		}
		finally {
			mJavaCore.getConnection().endTransaction();
			if (statement != null) {
				statement.close();
			}
		}
	}
	
	/**
	 * Deletes playlist from database.
	 * 
	 * @param playlist
	 * @param where
	 * @throws SQLException
	 */
	public void delete(Playlist playlist, String where) throws SQLException {
		// A non-null playlist takes precedence and where is ignored; with both null the statement
		// has no WHERE and removes every playlist row.
		StringBuilder sql = new StringBuilder();
		sql.append(String.format("DELETE FROM playlists "));
		if (playlist != null) {
			sql.append(String.format("WHERE %s = %s", PLAYLIST_ID,
					playlist.getId()));
		} else if (where != null) {
			sql.append(String.format("WHERE %s", where));
		}
		IJavaCorePreparedStatement statement = null;
		try {
			statement = mJavaCore.getConnection().prepareStatement(
					sql.toString());
			statement.execute(null);
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
		// Sync is scheduled only when execute returned without throwing, since this call sits
		// after the try/finally.
		JavaCore.scheduleDbSynchronization();
	}
	
	/**
	 * Adds song to playlist and stores update in database.
	 * @param playlist
	 * @param song
	 * @throws SQLException
	 */
	public void insertSong(Playlist playlist,Song song)throws SQLException{
		// Both IDs are formatted in with %d. No pls_song_order is supplied, so this row's position
		// is not set here.
		String sql = String.format("INSERT INTO playlist_songs (pls_song_id,pls_playlist_id) VALUES (%d,%d)",song.getId(),playlist.getId());
		IJavaCorePreparedStatement statement = null;
		try {
			statement = mJavaCore.getConnection().prepareStatement(
					sql.toString());
			statement.executeInsert(null);
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
		JavaCore.scheduleDbSynchronization();
	}
	
	public void deleteSong(Playlist playlist, Song song) throws SQLException {
		// Removes every playlist_songs row linking this song to this playlist, so a song added
		// twice loses both entries.
		String sql = String.format(
				"delete from playlist_songs where pls_song_id = %d and pls_playlist_id = %d",
				song.getId(), playlist.getId());
		IJavaCoreStatement statement = null;
		try {
			statement = mJavaCore.getConnection().createStatement();
			statement.execute(sql);
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}
	
	
	/**
	 * Marks playlist as synchable or not.
	 * @param playlist
	 * @param synchable
	 * @throws SQLException
	 */
	public void markSynchable(Playlist playlist, boolean synchable) throws SQLException {
		
		// Built before the transaction starts; it targets the playlist's object_flags row by the
		// literal type 2 and the playlist ID.
		String where = String.format("WHERE objflags_object_type = 2 AND objflags_rowid = %d", playlist.getId());
		String sql;
		// When synchable, this ORs Playlist.NOTSYNCED_FLAGS_SYNCED into the flags. Otherwise,
		// ANDing with -2 clears only the lowest bit: flags 7 become 6, and flags 4 stay 4.
		if (synchable) {
			sql = String.format("UPDATE object_flags SET objflags_flags = objflags_flags | %d %s", Playlist.NOTSYNCED_FLAGS_SYNCED , where);
		}
		else {
			sql = String.format("UPDATE object_flags SET objflags_flags = objflags_flags & %d %s", -2 , where);
		}
		
		IJavaCoreStatement statement = null;
		IJavaCoreCursor cursor = null;
		try {
			// start transaction to ensure 'where' from above is still valid
			mJavaCore.getConnection().beginTransaction();
			
			statement = mJavaCore.getConnection().createStatement();
			// ensure the OBJECT_FLAGS record for current playlist exists
			statement.execute(String.format("INSERT OR IGNORE INTO object_flags VALUES(%d,%d,%d)", Playlist.OBJECT_TYPE, playlist.getId() , 0));
			// update record
			statement.execute(sql);
			
			// Unmarking also unwinds the cache for this playlist's songs whose song object_flags
			// carry SongAdapter.FLAG_SONG_IN_CACHE; marking does nothing beyond the flag update.
			if (!synchable) {
				// get all songs that are about to be deleted
				IJavaCorePreparedStatement ps = mJavaCore.getConnection().prepareStatement( String.format("SELECT pls_song_id, song_filename FROM playlist_songs INNER JOIN object_flags ON objflags_rowid = pls_song_id AND objflags_object_type = 1 AND pls_playlist_id = %d AND objflags_flags & %d INNER JOIN songs ON pls_song_id = song_id", playlist.getId(), SongAdapter.FLAG_SONG_IN_CACHE));
				cursor = ps.executeQuery(null);
				
				// Each cursor row adds one song ID and its song_filename, kept in matching order.
				ArrayList<Object> ids = new ArrayList<Object>();
				ArrayList<String> forDelete = new ArrayList<String>();
				
				while (cursor.moveToNext()) {
					ids.add( cursor.getInt(cursor.getColumnIndex(P2S_SONG_ID)) );
					forDelete.add( cursor.getString(cursor.getColumnIndex("song_filename")) );
				}
				ps.close();
				
				// delete the current const
				ps = mJavaCore.getConnection().prepareStatement("UPDATE songs SET song_sp_id = (select const_songs.song_sp_id FROM const_songs WHERE song_id = ?) WHERE song_id = ?");
				// Each ID is bound twice, once for the const_songs lookup and once for the target
				// row. When const_songs has no row for the song, the subquery yields NULL and
				// song_sp_id becomes NULL.
				for (Object id : ids)
					ps.execute( new String[] { id.toString() , id.toString() } );
				
				ps.close();
				// clear the const flag
				if (!ids.isEmpty()) {
					// Clears the lowest flag bit of each collected song; the isEmpty guard keeps
					// an empty ID list out of the IN clause.
					ps = mJavaCore.getConnection().prepareStatement(String.format("UPDATE object_flags SET objflags_flags = objflags_flags & %d WHERE objflags_object_type = 1 AND objflags_rowid IN %s", -2, DBHelper.list2sql(ids)));
					ps.execute(null);
					ps.close();
				}
				// delete mp3 files
				for (String f : forDelete) {
					// File removal happens inside the open transaction and is not undone by a
					// later rollback. The result of delete is not checked, and the log line is
					// written either way.
					File df = new File(f);
					df.delete();
					Log.e("PlaylistAdapter", " deleting file "+f);
				}
			}

			
			mJavaCore.getConnection().commit();
			// This writer schedules only the playlists sync, not scheduleDbSynchronization.
			mJavaCore.schedulePlaylistsSync();

		} 
		catch(SQLException e){
			mJavaCore.getConnection().rollback();
			throw e;
		}
		finally {
			mJavaCore.getConnection().endTransaction();
			if (statement != null) {
				statement.close();
			}
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Reorders playlist songs.
	 * 
	 * @param newOrder
	 * @throws SQLException
	 */
	public void reorder(Playlist newOrder) throws SQLException{
		// Only existing links are updated: a song in newOrder with no playlist_songs row for this
		// playlist matches nothing and is not added.
		String sql = "UPDATE playlist_songs SET "+P2S_SONG_ORDER+" = ? WHERE "+P2S_PLAYLIST_ID+" = ? AND "+P2S_SONG_ID+" = ?";
		IJavaCorePreparedStatement statement = null;
		try {
			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement(
					sql.toString());
			int c = newOrder.getSongs().size();
			// List position becomes the order, so [B, A] stores B at 0 and A at 1. If a song
			// appears twice, both of its rows end with the later index.
			for(int i=0;i<c;i++){
				Song song = newOrder.getSongs().get(i);
				statement.execute(new String[]{String.valueOf(i),String.valueOf(newOrder.getId()),String.valueOf(song.getId())});
			}
			mJavaCore.getConnection().commit();
		}
		catch(SQLException e){
			// If rollback also fails, a new SQLException carrying both messages replaces the
			// original; otherwise the original is rethrown.
			try{
				mJavaCore.getConnection().rollback();
			}
			catch(SQLException ee){
				throw new SQLException("transaction error: "+e.getMessage()+" rollback error : "+ee.getMessage());
			}
			throw e;
		}
		finally {
			mJavaCore.getConnection().endTransaction();
			if (statement != null) {
				statement.close();
			}
		}
		// Runs only after a successful commit.
		JavaCore.scheduleDbSynchronization();
	}

	/**
	 * Returns playlists count.
	 * 
	 * @param where
	 * @return
	 * @throws SQLException
	 */
	public int getCount(String where) throws SQLException {
		// Counts playlists rows matching the raw where text, or all rows when it is null. Only the
		// playlists table is in FROM, so where may use only its columns.
		StringBuilder sql = new StringBuilder();
		sql.append(String.format("SELECT COUNT(*) FROM %s", "playlists"));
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
	 * Returns songs for given playlist.
	 * @param playlist
	 * @param where
	 * @param offset
	 * @param length
	 * @return
	 * @throws SQLException
	 */
	public ArrayList<Song> getSongs(Playlist playlist, String where,int offset, int length) throws SQLException {

		// The LEFT JOIN to playlist_songs acts as an inner join because the WHERE tests
		// pls_playlist_id. Only songs linked to this playlist come back, once per link.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT songs.*, artists.*, albums.*,artworks.*");
		sql.append(" FROM songs");
		sql.append(" LEFT JOIN artists ON artist_id = song_artist_id");
		sql.append(" LEFT JOIN albums ON song_album_id = album_id");
		sql.append(" LEFT JOIN playlist_songs ON song_id = pls_song_id");
		sql.append(" LEFT JOIN artworks ON song_artwork_id = artwork_id");
		sql.append(" where ");
		sql.append("pls_playlist_id = "+playlist.getId()+" ");
		if (where != null) {
			sql.append(" AND ");
			sql.append(where);
			sql.append(" ");
		}
		// Rows are sorted by stored position, and where and paging work as in select; for example,
		// offset 0 and length 50 return the first 50 songs by position.
		sql.append(" ORDER BY pls_song_order ASC ");
		if (!(offset == DataBaseAdapter.NO_OFFSET && length == DataBaseAdapter.NO_LENGTH)) {
			sql.append(String.format("LIMIT %d OFFSET %d ", length, offset));
		}
		IJavaCoreCursor cursor = null;
		IJavaCorePreparedStatement statement = null;
		try {
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			cursor = statement.executeQuery(null);
			// SongAdapter.fetchSongsFromCursor builds the Song list from the joined song, artist,
			// album and artwork columns.
			return SongAdapter.fetchSongsFromCursor(cursor);
		} finally {
			if (statement != null) {
				statement.close();
			}
			if(cursor!=null){
				cursor.close();
			}
		}
	}

	/**
	 * Returns songs count for given playlist.
	 * 
	 * @param playlist
	 * @param where
	 * @return
	 * @throws SQLException
	 */
	public int getSongsCount(Playlist playlist, String where) throws SQLException{
		// Uses the same joins as getSongs but without artworks, so a where that filters on
		// artworks columns works in getSongs but not here.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*)");
		sql.append(" FROM songs");
		sql.append(" LEFT JOIN artists ON artist_id = song_artist_id");
		sql.append(" LEFT JOIN albums ON song_album_id = album_id");
		sql.append(" LEFT JOIN playlist_songs ON song_id = pls_song_id");
		sql.append(" where ");
		sql.append("pls_playlist_id = "+playlist.getId()+" ");
		if (where != null) {
			sql.append(" AND ");
			sql.append(where);
			sql.append(" ");
		}
		// The full SQL is logged at error level on every call.
		Log.e("TAG", sql.toString());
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
	 * Copies data from sqlite query result to new Playlist instances.
	 * 
	 * @param cursor
	 * @return
	 * @throws SQLException
	 */
	private ArrayList<Playlist> fetchPlaylistsFromCursor(IJavaCoreCursor cursor) throws SQLException{
		// Builds one Playlist per row with columns found by name, so the query in select must keep
		// these names; objflags_flags comes from the joined object_flags row.
		ArrayList<Playlist> resutSet = new ArrayList<Playlist>();
		while(cursor.moveToNext()){
			Playlist playlist = new Playlist();
			playlist.setId(cursor.getInt(cursor.getColumnIndex(PLAYLIST_ID)));
			playlist.setName(cursor.getString(cursor.getColumnIndex(PLAYLIST_NAME)));
			playlist.setSongCount(cursor.getInt(cursor.getColumnIndex(PLAYLIST_SONGS_COUNT)));
			playlist.setSongRemoteCount(cursor.getInt(cursor.getColumnIndex(PLAYLIST_REMOTE_SONGS_COUNT)));
			playlist.setFlags(cursor.getInt(cursor.getColumnIndex(PLAYLIST_FLAGS)));
			playlist.setNSFlags(cursor.getInt(cursor.getColumnIndex("objflags_flags")));
			resutSet.add(playlist);
		}
		return resutSet;
	}
}
