package com.yahoo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.yahoo.player.app.CytevelApplication;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;
import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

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
		assertEquals(61000L, read.getDuration().longValue());
	}

	@Test
	public void aBatchWithARefusedRowThrowsAndKeepsNothing() throws Exception {
		final CytevelApplication app = (CytevelApplication) RuntimeEnvironment.getApplication();
		final DataBaseAdapter db = app.getJavaCore().getDataBaseAdapter();
		final ArrayList<Song> songs = new ArrayList<Song>();
		for (String title : new String[]{"Gone", "Kept"}) {
			final Song song = new Song(title);
			song.setDuration(1000);
			song.setFileSize(1);
			songs.add(new Song(db.getSongAdapter().insert(song)));
		}
		// The database refuses one row of each batch, as a constraint would.
		final IJavaCoreStatement stat = app.getJavaCore().getConnection().createStatement();
		stat.execute("CREATE TRIGGER refuse_artist BEFORE INSERT ON artists WHEN NEW.artist_name = 'Refused' BEGIN SELECT RAISE(ABORT, 'refused'); END");
		stat.execute("CREATE TRIGGER keep_song BEFORE DELETE ON songs WHEN OLD.song_title = 'Kept' BEGIN SELECT RAISE(ABORT, 'kept'); END");
		stat.close();

		try {
			db.getArtistAdapter().insertAll(Arrays.asList(new Artist("Accepted"), new Artist("Refused")));
			fail("insertAll returned ids of rows it rolled back");
		} catch (SQLException expected) {
		}
		assertEquals(0, db.getArtistAdapter().getCount("artist_name = 'Accepted'"));
		try {
			db.getSongAdapter().deleteAll(songs);
			fail("deleteAll returned though it deleted nothing");
		} catch (SQLException expected) {
		}
		assertEquals(2, db.getSongAdapter().getCount("song_title IN ('Gone', 'Kept')"));
	}
}
