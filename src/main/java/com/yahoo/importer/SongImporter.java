package com.yahoo.importer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio;

import com.yahoo.player.app.CytevelApplication;
import com.yahoo.player.service.CytevelService;

import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Song;
import cytevel.javacore.tasks.ImportSongsTask;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Importer used to import songs from the android database by creating songs
 * and adding them to the songs collection
 */
public final class SongImporter extends Thread implements ImportSongsTask.SynchronizeDatabaseListener {

	private static final String TAG = SongImporter.class.getSimpleName();
	/**
	 * Columns read by fetchSongFromCursor. Both queries in run use this list; a column dropped
	 * here makes getColumnIndex return -1 there.
	 */
	private static final String[] ANDROID_COLUMNS = { Audio.Media.ARTIST_ID, Audio.Media.TRACK, Audio.Media.ARTIST, Audio.Media.ALBUM_ID,
			Audio.Media.ALBUM, Audio.Media.TITLE, Audio.Media.DURATION, Audio.Media.DATA, Audio.Media.SIZE, Audio.Media.DATE_MODIFIED };
	/**
	 * Only rows flagged as music with a positive duration. isImporterNeeded uses the same filter,
	 * so its count matches what run imports.
	 */
	private static final String SONG_SELECTION = Audio.Media.IS_MUSIC + "<>0" + " AND " + Audio.Media.DURATION + " > 0";

	private final CytevelApplication mApplication;
	private int mLastAndroidId;

	/**
	 * Constructor
	 * 
	 * @param application
	 *            application instance
	 */
	public SongImporter(CytevelApplication application) {
		this.mApplication = application;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		ContentResolver contentResolver = mApplication.getContentResolver();
		Uri phoneStorageUri = Audio.Media.getContentUri("phoneStorage");
		ArrayList<Song> songList = new ArrayList<Song>();
		Cursor androidVolumeCursor = contentResolver.query(Audio.Media.EXTERNAL_CONTENT_URI, ANDROID_COLUMNS, SONG_SELECTION, null, null);
		Cursor phoneStorageCursror = contentResolver.query(phoneStorageUri, ANDROID_COLUMNS, SONG_SELECTION, null, null);
		// Rows from external storage come first, then phone storage. Nothing removes a song found
		// on both volumes. A null cursor is skipped here and when closing.
		while (androidVolumeCursor != null && androidVolumeCursor.moveToNext()) {
			songList.add(fetchSongFromCursor(androidVolumeCursor));
		}
		while (phoneStorageCursror != null && phoneStorageCursror.moveToNext()) {
			songList.add(fetchSongFromCursor(phoneStorageCursror));
		}
		// This object is passed as the listener. Its finish callback stores mLastAndroidId, which
		// only isImporterNeeded sets, so without that call 0 is stored. Cursors are closed only
		// after this returns.
		mApplication.getJavaCore().synchronizeSongs(songList, SongImporter.this);
		if (androidVolumeCursor != null) {
			androidVolumeCursor.close();
		}
		if (phoneStorageCursror != null) {
			phoneStorageCursror.close();
		}
	}

	/**
	 * Fetches a song item from a cursor details
	 * 
	 * @param internalCursor
	 *            database cursor
	 * @return a song instance
	 */
	private Song fetchSongFromCursor(Cursor internalCursor) {
		Song newSong = new Song();
		Album song_Album = new Album();
		Artist artist = new Artist();

		artist.setId(internalCursor.getInt(internalCursor.getColumnIndex(Audio.Media.ARTIST_ID)));
		String artistName = internalCursor.getString(internalCursor.getColumnIndex(Audio.Media.ARTIST));
		// A null artist or album name becomes an empty string. Title and path are stored as read.
		artist.setName(artistName == null ? "" : artistName);

		song_Album.setId(internalCursor.getInt(internalCursor.getColumnIndex(Audio.Media.ALBUM_ID)));
		String albumName = internalCursor.getString(internalCursor.getColumnIndex(Audio.Media.ALBUM));
		song_Album.setName(albumName == null ? "" : albumName);
		// The album id is also kept as text in the additional field.
		song_Album.setAdditional(String.valueOf(song_Album.getId()));

		newSong.setArtist(artist);
		newSong.setAlbum(song_Album);
		newSong.setTrackNo(internalCursor.getInt(internalCursor.getColumnIndex(Audio.Media.TRACK)));
		newSong.setFileSize(internalCursor.getInt(internalCursor.getColumnIndex(Audio.Media.SIZE)));
		newSong.setName(internalCursor.getString(internalCursor.getColumnIndex(Audio.Media.TITLE)));
		newSong.setDuration(internalCursor.getLong(internalCursor.getColumnIndex(Audio.Media.DURATION)));
		newSong.setUrl(internalCursor.getString(internalCursor.getColumnIndex(Audio.Media.DATA)));
		return newSong;
	}

	/**
	 * Method used for callback activities : scanner has finished, set last
	 * synced id, notify service
	 */
	public void onDatabaseSynchronizationFinished() {
		mApplication.sendBroadcast(new Intent("com.yahoo.player.activty.LIbraryActivity.MEDIA_SCANNER_FINISHED"));
		Intent intent = new Intent(mApplication, CytevelService.class);
		intent.setAction("com.yahoo.player.service.database_synched");
		mApplication.startService(intent);
		// The max id is persisted only after the broadcast and the service start.
		setLastSyncedId(mLastAndroidId);
	}

	/**
	 * returns the last synced id
	 * 
	 * @return last synced Id
	 */
	private int getLastSyncedId() {
		SharedPreferences sharedPreferences = mApplication.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
		// -1 when nothing has been synced yet, so any max id of 0 or more asks for an import.
		return sharedPreferences.getInt("imported.last_synced_id", -1);
	}

	/**
	 * Sets the last synced id
	 * 
	 * @param lastId
	 *            lastId
	 */
	private void setLastSyncedId(int lastId) {
		SharedPreferences sharedPreferences = mApplication.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putInt("imported.last_synced_id", lastId);
		edit.commit();
	}

	/**
	 * Retrieve the data from android cursor: if the local song count differs
	 * from the android count, or the android max id is greater than the last
	 * synced id, then a new import session is needed
	 * 
	 * @return true if cursors have content and sync needed
	 */
	public boolean isImporterNeeded() {
		ContentResolver contentResolver = mApplication.getContentResolver();
		Cursor androidCursor = contentResolver.query(Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
				String.format("MAX(%s) as max_id", Audio.Media._ID), String.format("COUNT(%s) as count", Audio.Media._ID) }, SONG_SELECTION,
				null, null);
		if (androidCursor != null) {
			try {
				if (androidCursor.moveToNext()) {
					int newAndroidId = androidCursor.getInt(androidCursor.getColumnIndex("max_id"));
					// Kept so onDatabaseSynchronizationFinished can persist it once the import
					// ends.
					mLastAndroidId = newAndroidId;
					int lastSyncedId = getLastSyncedId();
					int androidIndexCount = androidCursor.getInt(androidCursor.getColumnIndex("count"));
					int localIndexCount = mApplication.getJavaCore().getDataBaseAdapter().getSongAdapter().getCount(null);
					// An import is needed when the max id grew or the counts differ. For example,
					// stored 120 and max 125 gives true. Equal counts with a deleted and an added
					// song still differ by id.
					return newAndroidId > lastSyncedId || localIndexCount != androidIndexCount;
				}
			} catch (SQLException e) {
				Log.e(TAG, e.getMessage());
			} finally {
				if (androidCursor != null) {
					androidCursor.close();
				}
			}
		}

		// A null cursor, no row or a failure means no import.
		return false;
	}

}
