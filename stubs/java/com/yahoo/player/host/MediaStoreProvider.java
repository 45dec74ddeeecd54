package com.yahoo.player.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio;

import javazoom.jl.decoder.Bitstream;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's media store (authority "media"), which Robolectric lacks. It answers
 * queries of content://media/external/audio/media over a folder of MP3 files laid out as
 * Artist/Album/Title.mp3: the rows are put into an in-memory table, so projections such as
 * MAX(_id) and COUNT(_id) and selections work as SQL. Durations are read from the MPEG frames
 * with jlayer, and the media player is told them, as the device's decoder would know them. Album art is the album folder's cover.png, where there is one. Other volumes have
 * no songs.
 */
public class MediaStoreProvider extends ContentProvider {

	private static File sFolder = new File(System.getProperty("music", "stubs/music"));

	private SQLiteDatabase mDb;

	/** The folder that the next scan reads. */
	public static void setFolder(final File folder) {
		sFolder = folder;
	}

	public static File folder() {
		return sFolder;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Reads the folder again, as the device's scanner would after a change, and tells observers. */
	public synchronized void scan() {
		final boolean rescan = mDb != null;
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, artist_id INTEGER, artist TEXT, album_id INTEGER,"
				+ " album TEXT, title TEXT, track INTEGER, duration INTEGER, _data TEXT, _size INTEGER,"
				+ " date_modified INTEGER, is_music INTEGER)");
		final List<String> artists = new ArrayList<String>();
		final List<String> albums = new ArrayList<String>();
		for (final File artist : sorted(sFolder))
			for (final File album : sorted(artist))
				for (final File song : sorted(album)) {
					if (!song.getName().endsWith(".mp3"))
						continue;
					if (!artists.contains(artist.getName()))
						artists.add(artist.getName());
					if (!albums.contains(album.getPath()))
						albums.add(album.getPath());
					final ContentValues row = new ContentValues();
					row.put("artist_id", artists.indexOf(artist.getName()) + 1);
					row.put("artist", artist.getName());
					row.put("album_id", albums.indexOf(album.getPath()) + 1);
					row.put("album", album.getName());
					row.put("title", song.getName().substring(0, song.getName().length() - 4));
					row.put("track", 0);
					row.put("duration", duration(song));
					row.put("_data", song.getAbsolutePath());
					row.put("_size", song.length());
					row.put("date_modified", song.lastModified() / 1000);
					row.put("is_music", 1);
					mDb.insert("audio", null, row);
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()),
							new ShadowMediaPlayer.MediaInfo(row.getAsInteger("duration"), 0));
				}
		if (rescan)
			getContext().getContentResolver().notifyChange(Audio.Media.EXTERNAL_CONTENT_URI, null);
	}

	private static List<File> sorted(final File folder) {
		final File[] files = folder.listFiles();
		if (files == null)
			return new ArrayList<File>();
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	/** The length of an MP3 file in milliseconds, summed over its frames. */
	public static long duration(final File mp3) {
		float millis = 0;
		try (InputStream in = new FileInputStream(mp3)) {
			final Bitstream stream = new Bitstream(in);
			for (Header frame; (frame = stream.readFrame()) != null; stream.closeFrame())
				millis += frame.ms_per_frame();
		} catch (final IOException | BitstreamException e) {
			return 0;
		}
		return (long) millis;
	}

	@Override
	public synchronized Cursor query(final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		if (!uri.getPath().startsWith("/external/audio/media"))
			return null;
		if (mDb == null)
			scan();
		return mDb.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public synchronized ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
		if (mDb == null)
			scan();
		final Cursor row = mDb.query("audio", new String[] { Audio.Media.DATA }, "album_id = ?",
				new String[] { uri.getLastPathSegment() }, null, null, null);
		try {
			if (uri.getPath().startsWith("/external/audio/albumart") && row.moveToFirst()) {
				final File cover = new File(new File(row.getString(0)).getParentFile(), "cover.png");
				if (cover.exists())
					return ParcelFileDescriptor.open(cover, ParcelFileDescriptor.MODE_READ_ONLY);
			}
		} finally {
			row.close();
		}
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		return null;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		return 0;
	}
}
