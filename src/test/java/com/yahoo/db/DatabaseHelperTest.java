/*
 * Robolectric tests that run the application's data adapters against its real schema and
 * connection. Rows are inserted through the adapters and read back, and the tests check rollback
 * when a trigger refuses one row of a batch, the sync flags on playlists, and the order of the hot
 * playlist. After each operation, including a failed prepare and a database copy, the connection's
 * semaphore must have every permit back. The static helpers build songs, playlists and flag
 * lookups on the same core, so all of them share one database.
 */
package com.yahoo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yahoo.db.implementations.JavaCoreConnection;
import com.yahoo.player.app.CytevelApplication;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;
import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Listen;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	/**
	 * The artist and album are inserted first so the song row can carry their ids. The names
	 * checked after select come from the rows read back, not from the objects written.
	 */
	@Test
	public void theSchemaHoldsASongWithItsArtistAndAlbum() throws Exception {
		final CytevelApplication app = (CytevelApplication) RuntimeEnvironment.getApplication();
		final DataBaseAdapter db = app.getJavaCore().getDataBaseAdapter();

		final Artist artist = new Artist("The Testers");
		artist.setId(db.getArtistAdapter().insert(artist));
		final Album album = new Album("First Light");
		album.setId(db.getAlbumAdapter().insert(album));
		final Song song = new Song("Morning");
		song.setArtist(artist);
		song.setAlbum(album);
		song.setDuration(61000);
		song.setFileSize(1234);
		final int id = db.getSongAdapter().insert(song);
		db.recreateIndexTables();

		final Song read = db.getSongAdapter().select(Collections.singletonList(id), null).get(0);
		assertEquals("Morning", read.getName());
		assertEquals("The Testers", read.getArtist().getName());
		assertEquals("First Light", read.getAlbum().getName());
		// The duration was set from the int 61000 and comes back as a boxed number, so it is
		// compared through longValue.
		assertEquals(61000L, read.getDuration().longValue());
	}

	/**
	 * The two triggers make the database abort one statement in each batch: the insert of
	 * 'Refused' and the delete of 'Kept'. Each batch call must throw SQLException and leave the
	 * tables exactly as they were before the call.
	 */
	@Test
	public void aBatchWithARefusedRowThrowsAndKeepsNothing() throws Exception {
		final DataBaseAdapter db = core().getDataBaseAdapter();
		final ArrayList<Song> songs = new ArrayList<Song>();
		for (String title : new String[]{"Gone", "Kept"}) {
			final Song song = new Song(title);
			song.setDuration(1000);
			song.setFileSize(1);
			// The list holds new Song objects built only from the inserted id, so deleteAll has to
			// work from ids alone.
			songs.add(new Song(db.getSongAdapter().insert(song)));
		}
		// The database refuses one row of each batch, as a constraint would.
		final IJavaCoreStatement stat = core().getConnection().createStatement();
		// RAISE(ABORT) fails only the statement that fires the trigger. Keeping nothing from the
		// batch therefore depends on the adapter undoing the rows that were already accepted.
		stat.execute("CREATE TRIGGER refuse_artist BEFORE INSERT ON artists WHEN NEW.artist_name = 'Refused' BEGIN SELECT RAISE(ABORT, 'refused'); END");
		stat.execute("CREATE TRIGGER keep_song BEFORE DELETE ON songs WHEN OLD.song_title = 'Kept' BEGIN SELECT RAISE(ABORT, 'kept'); END");
		stat.close();

		try {
			db.getArtistAdapter().insertAll(Arrays.asList(new Artist("Accepted"), new Artist("Refused")));
			fail("insertAll returned ids of rows it rolled back");
		} catch (SQLException expected) {
		}
		// A count of 0 shows that 'Accepted', the first row of the batch, was undone as well.
		assertEquals(0, db.getArtistAdapter().getCount("artist_name = 'Accepted'"));
		try {
			db.getSongAdapter().deleteAll(songs);
			fail("deleteAll returned though it deleted nothing");
		} catch (SQLException expected) {
		}
		// A count of 2 means neither song was removed, not even 'Gone', which no trigger guards.
		assertEquals(2, db.getSongAdapter().getCount("song_title IN ('Gone', 'Kept')"));
	}

	private static JavaCore core() {
		return ((CytevelApplication) RuntimeEnvironment.getApplication()).getJavaCore();
	}

	/**
	 * Tests read this value before an operation and compare it after. Any path that acquires a
	 * permit without releasing it shows up as a lower count.
	 */
	private static int permits() {
		return ((JavaCoreConnection) core().getConnection()).getSemaphore().availablePermits();
	}

	/**
	 * Each song gets its own album, and an artist only when withArtist is set. Its url points at a
	 * real temp file, so code that deletes song files has a file to remove. A non-null serverId
	 * leads to an update right after the insert.
	 */
	private static Song song(final String title, final String serverId, final boolean withArtist) throws Exception {
		final DataBaseAdapter db = core().getDataBaseAdapter();
		final Song song = new Song(title);
		final Album album = new Album("Album of " + title);
		album.setId(db.getAlbumAdapter().insert(album));
		song.setAlbum(album);
		if (withArtist) {
			final Artist artist = new Artist("Artist of " + title);
			artist.setId(db.getArtistAdapter().insert(artist));
			song.setArtist(artist);
		}
		final File file = File.createTempFile(title, ".mp3");
		file.deleteOnExit();
		song.setUrl(file.getPath());
		song.setServerId(serverId);
		song.setDuration(60000);
		song.setFileSize(1234);
		song.setId(db.getSongAdapter().insert(song));
		if (serverId != null) {
			db.getSongAdapter().update(song);
		}
		return song;
	}

	private static Playlist playlist(final String name, final Song... songs) throws Exception {
		final Playlist playlist = new Playlist(name);
		playlist.setSongs(new ArrayList<>(Arrays.asList(songs)));
		playlist.setId(core().getDataBaseAdapter().getPlaylistAdapter().insert(playlist));
		return playlist;
	}

	private static int syncFlags(final Playlist playlist) throws Exception {
		return core().getDataBaseAdapter().getPlaylistAdapter().select("playlist_id = " + playlist.getId(), 0, -1).get(0).getNSFlags();
	}

	/**
	 * Favourites is switched on, and road is switched on and then off, giving flags of 1 and 0.
	 * While the song is not marked downloaded, switching road off leaves its file in place. After
	 * markDownloaded, the same on/off cycle deletes the file. The permit count must match the
	 * starting value after each phase.
	 */
	@Test
	public void theSyncFlagGoesOnAndOffAndOnlyTakesTheFilesOfItsOwnDownloadedSongs() throws Exception {
		final DataBaseAdapter db = core().getDataBaseAdapter();
		final int permits = permits();
		final Song song = song("Morning", null, true);
		// On a new database the first playlist has the song's id, so its flags row has it too.
		final Playlist favourites = playlist("Favourites", song);
		assertEquals(song.getId(), favourites.getId());
		final Playlist road = playlist("Road trip", song);

		db.getPlaylistAdapter().markSynchable(favourites, true);
		db.getPlaylistAdapter().markSynchable(road, true);
		db.getPlaylistAdapter().markSynchable(road, false);
		assertEquals(1, syncFlags(favourites));
		assertEquals(0, syncFlags(road));
		assertTrue(new File(song.getFileName()).exists());
		assertEquals(permits, permits());

		db.getSongAdapter().markDownloaded(song);
		db.getPlaylistAdapter().markSynchable(road, true);
		db.getPlaylistAdapter().markSynchable(road, false);
		assertFalse(new File(song.getFileName()).exists());
		assertEquals(permits, permits());
	}

	/**
	 * The hot list is Noon at 1, an unknown id 999 at 0.9, Morning at 0.8, and Noon again at 0.7.
	 * The playlist must show Morning before Noon and count 2, so id 999 adds no row and Noon's
	 * second entry adds no second row.
	 */
	@Test
	public void theHotPlaylistKeepsTheHotOrderOfTheSongsFoundAndCountsThemAll() throws Exception {
		final DataBaseAdapter db = core().getDataBaseAdapter();
		final Song morning = song("Morning", null, true);
		final Song noon = song("Noon", null, false);
		core().setHotSongs(new ArrayList<>(Arrays.asList(new JavaCore.HotSong(noon.getId(), 1),
				new JavaCore.HotSong(999, 0.9), new JavaCore.HotSong(morning.getId(), 0.8), new JavaCore.HotSong(noon.getId(), 0.7))));
		db.recreateIndexTables();
		db.createHotPlaylist();

		final Playlist hot = db.getPlaylistAdapter().select("playlist_name = 'Hot'", 0, -1).get(0);
		final List<Song> songs = db.getPlaylistAdapter().getSongs(hot, null, 0, -1);
		assertEquals(Arrays.asList("Morning", "Noon"), Arrays.asList(songs.get(0).getName(), songs.get(1).getName()));
		assertEquals(2, db.getPlaylistAdapter().getSongsCount(hot, null));
	}

	/**
	 * The listen is built from a song with server id "101" and source "library", and no
	 * coordinates are ever set. Both coordinates must read back as null rather than as a number.
	 */
	@Test
	public void aListenWithoutAPlaceIsReadBackWithoutOne() throws Exception {
		final DataBaseAdapter db = core().getDataBaseAdapter();
		db.getListenAdapter().insertListen(new Listen(song("Morning", "101", true), "library"));
		final Listen listen = db.getListenAdapter().getListens().get(0);
		assertNull(listen.getLongtitude());
		assertNull(listen.getLatitude());
	}

	/**
	 * "SELECT FROM songs" has no column list, so prepareStatement must throw. Afterwards the
	 * permit count must equal the one taken before. copyDb must then write a non-empty file and
	 * also leave the count unchanged.
	 */
	@Test
	public void theConnectionGetsItsPermitsBackAfterABadStatementAndACopy() throws Exception {
		final int permits = permits();
		try {
			core().getConnection().prepareStatement("SELECT FROM songs");
			fail();
		} catch (SQLException e) {
			// expected
		}
		assertEquals(permits, permits());
		final File copy = File.createTempFile("copy", ".db");
		copy.deleteOnExit();
		core().copyDb(copy);
		assertTrue(copy.length() > 0);
		assertEquals(permits, permits());
	}
}
