package com.yahoo.db;

import static org.junit.Assert.assertEquals;

import com.yahoo.player.app.CytevelApplication;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
