/*
 * Stores and reads song upload records in the song_uploads table. Each record is tagged as a
 * preview (0) or fingerprint (1) upload and keeps start and end times derived from the upload's
 * offset and length. Public insert methods go through one of two private inserts: a single row
 * written outside a transaction, or a batch written inside one transaction on the JavaCore
 * connection. Reads join songs, albums and artists so that fetchUploadSongFromCursor can rebuild
 * the full Song. Statements and cursors are closed in finally blocks.
 */
package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Song;
import cytevel.javacore.models.UploadSong;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class UploadSongAdapter  
{
	/**
	 * Values stored in su_type to tell the two kinds of upload apart; getUploadSong filters on
	 * them.
	 */
	public static final int PREVIEW = 0;
	public static final int FINGERPRINT = 1;
	
	public static final String UPLOAD_ID = "su_id";
	public static final String UPLOAD_SONG_ID = "su_song_id";
	public static final String UPLOAD_TYPE = "su_type ";
	public static final String UPLOAD_START_TIME = "su_start_time";
	public static final String UPLOAD_END_TIME = "su_end_time";
		
	private static final String TAG = "UploadSongAdapter";
	
	private JavaCore mJavaCore;
	
	protected UploadSongAdapter(JavaCore javaCore) 
	{
		this.mJavaCore = javaCore;
	}

	/**
	 * Inserts one row outside any transaction and returns the int that executeInsert gives for it.
	 */
	public int insertPreviewUpload(UploadSong song) throws SQLException
	{
		return insertUploadSong(song, PREVIEW);
	}

	public int insertFingerprint(UploadSong song) throws SQLException 
	{
		return insertUploadSong(song, FINGERPRINT);
	}
	
	public void insertPreview(Collection<UploadSong> songs) throws SQLException 
	{
		insert(songs, PREVIEW);
	}
	
	public void insertFingerprint(Collection<UploadSong> songs) throws SQLException 
	{
		insert(songs, FINGERPRINT);
	}
	
	/**
	 * Inserts every upload in one transaction through a single prepared statement, so either all
	 * rows are committed or, on an SQLException, all are rolled back. Ids follow the iteration
	 * order of songs; an empty collection commits nothing and returns an empty list.
	 */
	private ArrayList<Integer> insert(Collection<UploadSong> songs, int type) throws SQLException 
	{		
		String sql = "INSERT INTO song_uploads (su_song_id,su_type,su_start_time,su_end_time) VALUES (?,?,?,?)";
		
		ArrayList<Integer> insertedIds = new ArrayList<Integer>();
		
		IJavaCorePreparedStatement statement = null;
		try {

			mJavaCore.getConnection().beginTransaction();

			statement = mJavaCore.getConnection().prepareStatement(sql.toString());

			for (UploadSong song : songs) {
				// su_end_time is stored as offset plus length, so offset 30 and length 15 give 45;
				// fetchUploadSongFromCursor subtracts to recover the length.
				insertedIds.add(statement.executeInsert(new String[] {
						song.getSong().getId().toString(),
						String.valueOf(type),
						String.valueOf(song.getOffset()),
						String.valueOf(song.getOffset() + song.getLength()) }));
			}
			mJavaCore.getConnection().commit();
			
		} catch(SQLException exception) {
			try {				
				mJavaCore.getConnection().rollback();
			} catch(SQLException rollbackException) {
				// If the rollback also fails, both messages are combined into one new exception,
				// which replaces the original one.
				throw new SQLException("transaction error: " + exception.getMessage() + " rollback error : " + rollbackException.getMessage());
			}
			throw exception;
		} finally {
			// Runs after both commit and rollback, so the transaction is ended before the
			// statement is closed.
			mJavaCore.getConnection().endTransaction();
			if (statement != null) 
			{
				statement.close();
			}
		}
		return insertedIds;
	}
	
	private int insertUploadSong(UploadSong upload, int type) throws SQLException
	{
		String sql = "INSERT INTO song_uploads (su_song_id,su_type,su_start_time,su_end_time) VALUES (?,?,?,?)";
		IJavaCorePreparedStatement statement = null;
		
		try 
		{
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			return statement.executeInsert(new String[] { upload.getSong().getId().toString(),
													String.valueOf(type),
													String.valueOf(upload.getOffset()),
													String.valueOf(upload.getOffset() + upload.getLength())});
		} 
		finally 
		{
			if(statement != null)
			{
				statement.close();
			}
		}
	}
	
	public int getCount(String where) throws SQLException 
	{
		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT COUNT(*) FROM song_uploads ");
		
		if (where != null) 
		{
			// where is appended as SQL text after WHERE; null counts every row.
			sql.append(String.format("WHERE %s", where));
		}
		
		IJavaCoreStatement statement = null;
		try 
		{			
			statement = mJavaCore.getConnection().createStatement();
			
			return statement.executeQueryFroInt(sql.toString());
		} 
		finally 
		{
			if(statement != null)
			{
				statement.close();
			}
		}
	}
	
	public UploadSong getPreviewUpload()
	{
		return getUploadSong(PREVIEW);
	}
	
	public UploadSong getFingerPrintUpload()
	{
		return getUploadSong(FINGERPRINT);
	}
	
	private UploadSong getUploadSong(int type)
	{
		// LEFT JOINs keep the upload row even when its song, album or artist is missing;
		// fetchUploadSongFromCursor reads the columns of all four tables.
		StringBuilder sql = new StringBuilder("SELECT artists.*, albums.*, songs.*, song_uploads.* ");
		sql.append("FROM song_uploads ");
		sql.append("LEFT JOIN songs ON su_song_id = song_id ");
		sql.append("LEFT JOIN albums ON album_id = song_album_id ");
		sql.append("LEFT JOIN artists ON song_artist_id = artist_id ");
		
		// There is no ORDER BY, so when several uploads share the type, the query does not fix
		// which one comes back.
		sql.append(String.format("WHERE su_type = %d LIMIT 1", type));
		
		IJavaCoreCursor cursor = null;		
		IJavaCorePreparedStatement statement = null;
		
		UploadSong song = null;
		
		try {
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());

			cursor = statement.executeQuery(null);
			
			if(cursor.moveToNext()) 
			{
				song = fetchUploadSongFromCursor(cursor);
			}
		} catch (SQLException e) {
			// Errors are logged, not thrown, so callers get null both on failure and when no
			// upload of the type exists.
			Log.e(TAG, e);
		} finally {
			try {
				if(cursor != null)
				{
					cursor.close();
				}
				
				if (statement != null) 
				{
					statement.close();
				}
			} catch (SQLException e) {
				Log.e(TAG, e);
			}
		}
		return song;
	}
	
	public void delete(UploadSong upload, String where) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		
		sql.append("DELETE FROM song_uploads ");
		
		// A given upload takes precedence and where is then ignored; with both null there is no
		// WHERE and every row is removed.
		if(upload != null)
		{
			sql.append(String.format("WHERE su_id = %d", upload.getId()));
		} 
		else if (where != null) 
		{
			sql.append(String.format("WHERE %s", where));
		}

		IJavaCorePreparedStatement statement =  null;
		try 
		{
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			statement.execute(null);
		} 
		finally 
		{
			if (statement != null) 
			{
				statement.close();
			}
		}
	}
	
	protected static UploadSong fetchUploadSongFromCursor(final IJavaCoreCursor cursor) throws SQLException 
	{
		// The Song is built first and then given its artist and album, all from the same joined
		// row.
		Song song = SongAdapter.fetchSongFromCursor(cursor);
		
		song.setArtist(ArtistAdapter.fetchArtistFromCursor(cursor));
		song.setAlbum(AlbumAdapter.fetchAlbumFromCursor(cursor));
		
		int start = cursor.getInt(cursor.getColumnIndex(UPLOAD_START_TIME));
		int end = cursor.getInt(cursor.getColumnIndex(UPLOAD_END_TIME));
		
		// Length is derived back from the stored times: start 30 and end 45 give length 15.
		UploadSong uplodadSong = new UploadSong(song, start, end - start); 
		
		uplodadSong.setId(cursor.getInt(cursor.getColumnIndex(UPLOAD_ID)));
		
		return uplodadSong;
	}

}
