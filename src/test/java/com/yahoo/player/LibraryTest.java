/*
 * Drives the app through a Host from launch, by taps and typing, then checks what the screens show
 * and what the database, SongPlayer, notifications and widget hold afterwards. The default media
 * folder holds four songs. The Testers' album First Light has Evening and Morning. Quiet Band has
 * River on Still Water and Lantern on Harbour Lights. Tests that need other files point
 * MediaStoreProvider at a temporary folder and set it back in a finally block, because the folder
 * is set through a static call and would otherwise carry into later tests.
 */
package com.yahoo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.yahoo.guiutil.BasicArrayAdapter;

import com.yahoo.player.activity.ControlsMenu;
import com.yahoo.player.app.CytevelApplication;
import com.yahoo.player.host.Host;
import com.yahoo.player.host.MediaStoreProvider;
import com.yahoo.player.receiver.WidgetReceiver;
import com.yahoo.player.service.CytevelService;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.media.SongPlayer;
import cytevel.javacore.models.Song;
import cytevel.javacore.tasks.ImportSongsTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Import, library counts, browsing and playing, from the start as a user would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/**
	 * Gives each test its own scratch directory, deleted after the test, for building media
	 * folders.
	 */
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private final Host mHost = new Host();

	/**
	 * Reads through the application object, so queries see what the app's own import wrote.
	 */
	private static DataBaseAdapter db() {
		return ((CytevelApplication) RuntimeEnvironment.getApplication()).getJavaCore().getDataBaseAdapter();
	}

	/**
	 * Goes through the running service, so the player checked is the one the screens control.
	 */
	private SongPlayer player() {
		return mHost.service().getSongPlayer();
	}

	/**
	 * The assertions below use indexOf and subList on this list, so they rely on the texts coming
	 * in the order shown.
	 */
	private List<String> screen() {
		return Host.texts(mHost.current());
	}

	/**
	 * Shared start for playback tests: it launches, skips the account, and opens Evening from the
	 * full song list, which leaves ControlsMenu in front with Evening playing.
	 */
	private void playEvening() {
		mHost.launch();
		mHost.tap("Continue without account");
		mHost.tap("Library");
		mHost.tap("Songs");
		mHost.tap("Evening");
	}

	@Test
	public void theStartImportsTheMediaStoresSongs() throws Exception {
		mHost.launch();
		mHost.tap("Continue without account");
		// The stub folder gives four songs, two artists (The Testers, Quiet Band) and three albums
		// (First Light, Still Water, Harbour Lights), and the first playlist must be the built-in
		// Recently Added.
		assertEquals(4, db().getSongAdapter().getCount(null));
		assertEquals(2, db().getArtistAdapter().select(null, 0, -1).size());
		assertEquals(3, db().getAlbumAdapter().select(null).size());
		assertEquals("Recently Added", db().getPlaylistAdapter().select(null, 0, -1).get(0).getName());
	}

	@Test
	public void theLibraryCountsTheImportedSongs() {
		mHost.launch();
		mHost.tap("Continue without account");
		mHost.tap("Library");
		// Labels and counts alternate, so the seven entries from "Songs" pair each of the first
		// three kinds with its count and end on the Playlists label, with that count in the next
		// entry.
		final int at = screen().indexOf("Songs");
		assertEquals(List.of("Songs", "4", "Artists", "2", "Albums", "3", "Playlists"), screen().subList(at, at + 7));
		// "Recently Added", and "Hot" once the service has answered.
		assertTrue(Integer.parseInt(screen().get(at + 7)) >= 1);
	}

	@Test
	public void aTappedSongPlaysAndNowPlayingShowsIt() {
		playEvening();
		assertEquals(ControlsMenu.class, mHost.current().getClass());
		// 0:04 is Evening's length as shown on now playing, and the message carries the whole
		// screen for failure reports.
		assertTrue(screen().toString(), screen().containsAll(List.of("Evening", "The Testers", "First Light", "0:04")));
		assertEquals(SongPlayer.STATE_PLAY, player().getState());
		assertEquals("Evening", player().getCurrentSong().getName());
		final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// The notification posted under this id must carry the playing song's name as its text.
		assertEquals("Evening", Shadows.shadowOf(notifications).getNotification(191).extras.getString("android.text"));
	}

	@Test
	public void anArtistListsOnlyItsOwnSongs() {
		mHost.launch();
		mHost.tap("Continue without account");
		mHost.tap("Library");
		mHost.tap("Artists");
		mHost.tap("Quiet Band");
		assertTrue(screen().containsAll(List.of("Lantern", "River")));
		// Evening and Morning belong to The Testers, so their absence shows that the list is
		// filtered by artist.
		assertFalse(screen().contains("Evening") || screen().contains("Morning"));
	}

	@Test
	public void anAlbumListsOnlyItsOwnSongs() {
		mHost.launch();
		mHost.tap("Continue without account");
		mHost.tap("Library");
		mHost.tap("Albums");
		mHost.tap("First Light");
		assertTrue(screen().containsAll(List.of("Evening", "Morning")));
		assertFalse(screen().contains("River") || screen().contains("Lantern"));
	}

	@Test
	public void nextPlaysAnotherSongAndPreviousEarlyGoesBack() {
		playEvening();
		// Next only has to move away from Evening, because which song follows is not fixed.
		mHost.tap("Next");
		assertFalse(player().getCurrentSong().getName().equals("Evening"));
		assertFalse(screen().contains("Evening"));
		// Previous comes well inside ten seconds of the song starting, so it steps back to Evening
		// instead of restarting the current song.
		mHost.tap("Previous");
		assertEquals("Evening", player().getCurrentSong().getName());
		assertTrue(screen().contains("Evening"));
	}

	@Test
	public void previousPastTenSecondsRestartsTheSong() {
		mHost.launch();
		mHost.tap("Continue without account");
		mHost.tap("Library");
		mHost.tap("Songs");
		mHost.tap("River");
		// After 11000 ms River is past the ten-second mark, so Previous restarts it, and a
		// position under 5000 ms shows it went back to near the start.
		mHost.idle(11000);
		mHost.tap("Previous");
		assertEquals("River", player().getCurrentSong().getName());
		assertTrue(mHost.service().getSongPlayer().getPosition() < 5000);
	}

	@Test
	public void theWidgetsButtonsDriveThePlayer() {
		final AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		final ShadowAppWidgetManager shadow = Shadows.shadowOf(widgets);
		final int id = shadow.createWidget(WidgetReceiver.class, R.layout.widget_layout);
		playEvening();
		final View widget = shadow.getViewFor(id);
		widget.findViewById(R.id.widget_skipf).performClick();
		// Each click is followed by half a second of idling so its effect reaches the player
		// before the check.
		mHost.idle(500);
		assertFalse(player().getCurrentSong().getName().equals("Evening"));
		widget.findViewById(R.id.widget_togle_play).performClick();
		mHost.idle(500);
		assertEquals(SongPlayer.STATE_PAUSE, player().getState());
	}

	@Test
	public void theMediaButtonAHeadsetUnplugAndACallPause() {
		playEvening();
		// A headset hook key press, sent as an ordered media button broadcast, toggles playback,
		// so from play it pauses.
		final Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(button, null);
		mHost.idle(500);
		assertEquals(SongPlayer.STATE_PAUSE, player().getState());
		// Playback is resumed before each new cause, so every pause checked comes from that cause
		// alone.
		player().resume();
		// State 0 on a headset plug intent reports the headset as unplugged, which must pause.
		mHost.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		mHost.idle(500);
		assertEquals(SongPlayer.STATE_PAUSE, player().getState());
		player().resume();
		final TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		// A ringing call pauses, and going back to idle below must return to play.
		Shadows.shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
		mHost.idle(500);
		assertEquals(SongPlayer.STATE_PAUSE, player().getState());
		Shadows.shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		mHost.idle(500);
		assertEquals(SongPlayer.STATE_PLAY, player().getState());
	}

	@Test
	public void aChangedMediaStoreIsImportedAgain() throws Exception {
		final File music = mTemp.newFolder("music");
		// Only Evening and River are copied, so the import sees two songs, one for each artist.
		for (final String song : List.of("The Testers/First Light/Evening.mp3", "Quiet Band/Still Water/River.mp3")) {
			final File to = new File(music, song);
			to.getParentFile().mkdirs();
			Files.copy(new File("stubs/music", song).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		MediaStoreProvider.setFolder(music);
		try {
			mHost.launch();
			mHost.tap("Continue without account");
			assertEquals(2, db().getSongAdapter().getCount(null));
			// Deleting River leaves one song, and after the rescan and four seconds for the
			// reimport, Quiet Band must be gone too.
			Files.delete(new File(music, "Quiet Band/Still Water/River.mp3").toPath());
			mHost.rescan();
			mHost.idle(4000);
			assertEquals(1, db().getSongAdapter().getCount(null));
			assertEquals("The Testers", db().getArtistAdapter().select(null, 0, -1).get(0).getName());
			assertEquals(1, db().getArtistAdapter().select(null, 0, -1).size());
		} finally {
			MediaStoreProvider.setFolder(new File("stubs/music"));
		}
	}

	@Test
	public void aSongWithoutArtistOrAlbumIsImported() throws Exception {
		// The song has a title, path, duration and size but no artist or album, and it is imported
		// through ImportSongsTask without launching the app.
		final Song song = new Song("Untitled");
		song.setUrl("/sdcard/Untitled.mp3");
		song.setDuration(3000);
		song.setFileSize(1200);
		new ImportSongsTask(new ArrayList<Song>(List.of(song)), null,
				((CytevelApplication) RuntimeEnvironment.getApplication()).getJavaCore(), null).execute();
		assertEquals("Untitled", db().getSongAdapter().select(null, 0, -1).get(0).getName());
	}

	@Test
	public void repeatCyclesOffAllOnceAndOnceReplaysTheSong() {
		playEvening();
		// Each tap on Repeat moves one step through off, all, once and back to off.
		assertEquals(SongPlayer.REPEAT_OFF, player().getRepeatMode());
		mHost.tap("Repeat");
		assertEquals(SongPlayer.REPEAT_ALL, player().getRepeatMode());
		mHost.tap("Repeat");
		assertEquals(SongPlayer.REPEAT_ONCE, player().getRepeatMode());
		// Evening lasts about four seconds, so 4.5 s runs past its end, and with repeat once the
		// same song is current again.
		mHost.idle(4500);
		assertEquals("Evening", player().getCurrentSong().getName());
		mHost.tap("Repeat");
		assertEquals(SongPlayer.REPEAT_OFF, player().getRepeatMode());
		// Leaves the mode on all, goes back and taps Repeat on the screen reached, and the button
		// found there must show the repeat-all selector.
		mHost.tap("Repeat");
		mHost.pressBack();
		mHost.tap("Repeat");
		final ImageView repeat = (ImageView) mHost.current().findViewById(R.id.repeatbutton);
		assertEquals(R.drawable.controls_repeat_all_icon_selector, Shadows.shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aLongListFetchesEveryRowAndKnowsTheLetterOfEach() throws Exception {
		// Thirty-four copies of Morning, named Rain 10 to Rain 43, go into one album, and the
		// media folder is set to the music root two levels above it.
		final File album = new File(mTemp.newFolder("music"), "Quiet Band/Rain");
		album.mkdirs();
		for (int i = 10; i < 44; i++)
			Files.copy(new File("stubs/music/The Testers/First Light/Morning.mp3").toPath(), new File(album, "Rain " + i + ".mp3").toPath());
		MediaStoreProvider.setFolder(album.getParentFile().getParentFile());
		try {
			mHost.launch();
			mHost.tap("Continue without account");
			mHost.tap("Library");
			mHost.tap("Songs");
			final ListView list = (ListView) mHost.current().findViewById(android.R.id.list);
			final BasicArrayAdapter<?> adapter = (BasicArrayAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
			// Rain 10 to Rain 43 are rows 0 to 33, all in the R section.
			assertEquals(0, adapter.getSectionForPosition(10));
			// Asking for the view of row 32 makes the adapter fetch that row, so after the idle
			// its item is Rain 42 (row 32 plus 10).
			adapter.getView(32, null, list);
			mHost.idle(500);
			assertEquals("Rain 42", ((Song) adapter.getItem(32).getWrappedObject()).getName());
		} finally {
			MediaStoreProvider.setFolder(new File("stubs/music"));
		}
	}
}
