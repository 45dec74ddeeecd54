/*
 * Builds, edits and searches playlists through the screens, then checks the playlist table
 * directly for names and song order. createRoadTrip leaves a playlist named Road trip on the
 * playlists screen, and most tests start from there. addSong assumes an open playlist editor whose
 * Add songs screen has a search field. The tests that replace the media folder restore the default
 * in a finally block.
 */
package com.yahoo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.yahoo.model.sources.EditableSongSource;
import com.yahoo.player.activity.ControlsMenu;
import com.yahoo.player.app.CytevelApplication;
import com.yahoo.player.host.Host;
import com.yahoo.player.host.MediaStoreProvider;
import com.yahoo.player.listactivity.SearchActivity;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Playlists and search, from the start as a user would. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSearchTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private final Host mHost = new Host();

	private static DataBaseAdapter db() {
		return ((CytevelApplication) RuntimeEnvironment.getApplication()).getJavaCore().getDataBaseAdapter();
	}

	/**
	 * Reads names from the database rather than the screen, so renames, deletes and refused names
	 * are checked against stored data.
	 */
	private List<String> playlistNames() throws Exception {
		final List<String> names = new ArrayList<String>();
		for (final Playlist playlist : db().getPlaylistAdapter().select(null, 0, -1))
			names.add(playlist.getName());
		return names;
	}

	private void createRoadTrip() {
		mHost.launch();
		mHost.tap("Continue without account");
		mHost.tap("Library");
		mHost.tap("Playlists");
		mHost.tap("Create playlist");
		// The first argument names the view to type into, matching the id used as R.id.searchfield
		// further down.
		mHost.enter("create_playlist_edit_text", "Road trip");
		mHost.tap("OK");
	}

	private void addSong(final String query, final String title) {
		mHost.tap("Add songs");
		// Search matches part of a title, so a short fragment is enough to list the song to tap.
		mHost.enter("searchfield", query);
		mHost.tap(title);
	}

	@Test
	public void aPlaylistIsMadeFilledReorderedAndPlaysInItsOrder() throws Exception {
		createRoadTrip();
		mHost.longTap("Road trip");
		mHost.tap("Edit playlist");
		addSong("rive", "River");
		addSong("morn", "Morning");
		// Dragging Morning onto River puts Morning first, and the checks below confirm both the
		// list order and that Next follows it.
		mHost.drag("Morning", "River");
		mHost.tap("Done");
		mHost.tap("Road trip");
		final List<String> screen = mHost.screen();
		assertTrue(screen.toString(), screen.indexOf("Morning") < screen.indexOf("River"));
		mHost.tap("Morning");
		assertEquals("Morning", mHost.service().getSongPlayer().getCurrentSong().getName());
		mHost.tap("Next");
		assertEquals("River", mHost.service().getSongPlayer().getCurrentSong().getName());
	}

	@Test
	public void thePlayingSongIsAddedToAPlaylistFromNowPlaying() throws Exception {
		createRoadTrip();
		// Returns to the library to open the song list, and on now playing a long press on the
		// cover offers Add to playlist.
		mHost.pressBack();
		mHost.tap("Songs");
		mHost.tap("River");
		mHost.longTap("Cover");
		mHost.tap("Add to playlist");
		mHost.tap("Road trip");
		// Finds the playlist by a where clause on its name and checks the first song stored in it.
		final Playlist playlist = db().getPlaylistAdapter().select("playlist_name = 'Road trip'", 0, -1).get(0);
		assertEquals("River", db().getPlaylistAdapter().getSongs(playlist, null, 0, -1).get(0).getName());
	}

	@Test
	public void aPlaylistIsRenamed() throws Exception {
		createRoadTrip();
		mHost.longTap("Road trip");
		mHost.tap("Rename playlist");
		mHost.enter("create_playlist_edit_text", "Night drive");
		mHost.tap("OK");
		assertTrue(mHost.screen().contains("Night drive"));
		assertTrue(playlistNames().contains("Night drive"));
		assertFalse(playlistNames().contains("Road trip"));
	}

	@Test
	public void aPlaylistIsDeleted() throws Exception {
		createRoadTrip();
		mHost.longTap("Road trip");
		mHost.tap("Delete playlist");
		assertFalse(mHost.screen().contains("Road trip"));
		assertFalse(playlistNames().contains("Road trip"));
	}

	@Test
	public void anEmptyOrTakenNameIsRefusedAsTheCodeSays() throws Exception {
		createRoadTrip();
		mHost.tap("Create playlist");
		// A name made of a single space must be refused with a toast, and the same dialog then
		// refuses the existing name.
		mHost.enter("create_playlist_edit_text", " ");
		mHost.tap("OK");
		assertTrue(mHost.screen().contains("Toast: Please enter a playlist name"));
		mHost.enter("create_playlist_edit_text", "Road trip");
		mHost.tap("OK");
		assertTrue(mHost.screen().contains("Toast: A playlist with that name already exists"));
		// Exactly one Road trip and no empty name may be stored, so neither refused entry reached
		// the database.
		assertEquals(1, Collections.frequency(playlistNames(), "Road trip"));
		assertFalse(playlistNames().contains(""));
	}

	@Test
	public void theSearchKeyFindsASongByPartOfItsTitleAndATapPlaysIt() {
		mHost.launch();
		mHost.tap("Continue without account");
		// Stands in for the device search key, which must open SearchActivity.
		mHost.current().onSearchRequested();
		assertEquals(SearchActivity.class, mHost.settle().getClass());
		mHost.enter("searchfield", "even");
		// "even" lists Evening but not Morning, so the match is on part of the title.
		assertTrue(mHost.screen().contains("Evening"));
		assertFalse(mHost.screen().contains("Morning"));
		mHost.tap("Evening");
		assertEquals(ControlsMenu.class, mHost.current().getClass());
		assertEquals("Evening", mHost.service().getSongPlayer().getCurrentSong().getName());
	}

	@Test
	public void searchFindsAnArtistAndOpensItsSongs() {
		mHost.launch();
		mHost.tap("Continue without account");
		mHost.current().onSearchRequested();
		mHost.settle();
		mHost.enter("searchfield", "quiet");
		// Pressing Enter in the search field must hide the soft keyboard.
		mHost.current().findViewById(R.id.searchfield).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertFalse(Shadows.shadowOf(mHost.current().getSystemService(InputMethodManager.class)).isSoftInputVisible());
		mHost.tap("Quiet Band");
		assertTrue(mHost.screen().containsAll(List.of("River", "Lantern")));
		assertFalse(mHost.screen().contains("Evening"));
	}

	@Test
	public void theFiltersNarrowTheResultsToOneKind() throws Exception {
		final File music = mTemp.newFolder("music");
		// River is copied into an album called River Songs, so "river" matches both a song title
		// and an album name.
		final File river = new File(music, "Quiet Band/River Songs/River.mp3");
		river.getParentFile().mkdirs();
		Files.copy(new File("stubs/music/Quiet Band/Still Water/River.mp3").toPath(), river.toPath());
		MediaStoreProvider.setFolder(music);
		try {
			mHost.launch();
			mHost.tap("Continue without account");
			mHost.current().onSearchRequested();
			mHost.settle();
			mHost.enter("searchfield", "river");
			// contains compares whole entries, so "River" and "River Songs" are told apart, and
			// each filter must drop the other kind.
			assertTrue(mHost.screen().containsAll(List.of("River", "River Songs")));
			mHost.tap("Albums");
			assertTrue(mHost.screen().contains("River Songs"));
			assertFalse(mHost.screen().contains("River"));
			mHost.tap("Songs");
			assertTrue(mHost.screen().contains("River"));
			assertFalse(mHost.screen().contains("River Songs"));
		} finally {
			MediaStoreProvider.setFolder(new File("stubs/music"));
		}
	}

	@Test
	public void aDropSwapsTheTwoSongsAndTheOrderIsSaved() throws Exception {
		createRoadTrip();
		final Playlist playlist = db().getPlaylistAdapter().select("playlist_name = 'Road trip'", 0, -1).get(0);
		final List<Song> songs = db().getSongAdapter().select(null, 0, -1);
		// Stores all four library songs in the playlist, in the order the adapter returns them.
		playlist.setSongs(new ArrayList<Song>(songs));
		db().getPlaylistAdapter().update(playlist);
		final EditableSongSource source = new EditableSongSource(playlist);
		source.fetchInitData(db());
		// swap exchanges two rows rather than moving one, so s0, s1, s2, s3 becomes s2, s1, s0,
		// s3, which is the order that must come back from the database.
		source.swap(0, 2);
		final ArrayList<Song> reordered = new ArrayList<Song>();
		// Songs that carry only their ids are enough to store the new order.
		for (final Integer id : source.getIds())
			reordered.add(new Song(id));
		playlist.setSongs(reordered);
		db().getPlaylistAdapter().update(playlist);
		final List<Song> saved = db().getPlaylistAdapter().getSongs(playlist, null, 0, -1);
		assertEquals(List.of(songs.get(2).getId(), songs.get(1).getId(), songs.get(0).getId(), songs.get(3).getId()),
				List.of(saved.get(0).getId(), saved.get(1).getId(), saved.get(2).getId(), saved.get(3).getId()));
	}
}
