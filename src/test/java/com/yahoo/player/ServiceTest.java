/*
 * Tests the app's exchange with the web side recorded by mHost.web(), which reports users, calls,
 * listens and artwork preferences. Also covers shuffle generators, stream buffering, the service
 * lifecycle and two image utilities. Most tests begin with startAndExchange, which waits until
 * artwork has been requested and then eight seconds more, so that login, server ids, hot songs and
 * covers are in place. The @After method resets the media folder after every test, so tests may
 * point it elsewhere without a finally block. Some tests call JavaCore requests, generators or
 * SongPlayer directly instead of going through screens.
 */
package com.yahoo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.widget.ImageView;

import com.yahoo.player.activity.ControlsMenu;
import com.yahoo.player.app.CytevelApplication;
import com.yahoo.player.host.Host;
import com.yahoo.player.host.MediaStoreProvider;
import com.yahoo.player.service.CytevelService;
import com.yahoo.util.ImageProcessing;
import com.yahoo.util.ViewUtil;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.media.SongPlayer;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.requests.server.AccountChangePasswordRequest;
import cytevel.javacore.requests.server.GetHotSongsRequest;
import cytevel.javacore.shuffle.CytevelGenerator;
import cytevel.javacore.shuffle.FetchNextSongListGenerator;
import cytevel.javacore.shuffle.SongGeneratorFactory;
import cytevel.javacore.utils.PSPair;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The background exchange with the service, shuffle and alternative artwork. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private final Host mHost = new Host();

	/**
	 * Runs after each test, failed ones included, so a replaced media folder never reaches the
	 * next test.
	 */
	@After
	public void defaultSongs() {
		MediaStoreProvider.setFolder(new File("stubs/music"));
	}

	private static JavaCore core() {
		return ((CytevelApplication) RuntimeEnvironment.getApplication()).getJavaCore();
	}

	private static DataBaseAdapter db() {
		return core().getDataBaseAdapter();
	}

	/**
	 * Looks up one song by exact title through a where clause, and the reassignment test expects
	 * null when no song has that title.
	 */
	private static Song song(final String title) throws Exception {
		return db().getSongAdapter().selectSingleSong("song_title = '" + title + "'");
	}

	/** Starts the app and lets it finish its first exchange with the service, covers included. */
	private void startAndExchange() {
		mHost.launch();
		mHost.tap("Continue without account");
		// Polls once a second for at most 60 s until the artwork call has been seen, then waits 8
		// s more for the rest of that exchange.
		for (int second = 0; second < 60 && mHost.web().calls("get_artwork") == 0; second++)
			mHost.idle(1000);
		mHost.idle(8000);
	}

	@Test
	public void theAppLogsInAndEveryImportedSongGetsAServerId() throws Exception {
		startAndExchange();
		// Exactly one user must have reached the service: the one the core now holds.
		assertEquals(List.of(core().getUserId()), mHost.web().users());
		for (final Song song : db().getSongAdapter().select(null, 0, -1))
			assertNotNull(song.getName(), song.getServerId());
		// 103 is the id the service gave River, and the listen and artwork tests expect the same
		// number.
		assertEquals("103", song("River").getServerId());
	}

	@Test
	public void smartShufflePlaysASongOfTheMoodMap() {
		startAndExchange();
		mHost.tap("Shuffle");
		mHost.tap("Smart shuffle");
		final Song playing = mHost.service().getSongPlayer().getCurrentSong();
		assertTrue(mHost.screen().contains(playing.getName()));
		// A fresh instinctive generator is asked whether the playing song belongs to a mood from
		// the service.
		assertTrue(((CytevelGenerator) SongGeneratorFactory.newInstinctiveGenerator()).isSongInMood(playing));
	}

	@Test
	public void othersLikePlaysASongOfThePlayingSongsMood() {
		startAndExchange();
		mHost.tap("Library");
		mHost.tap("Songs");
		mHost.tap("River");
		// Three presses of back return from now playing to the screen with Shuffle, whose menu
		// then offers songs like River.
		mHost.pressBack();
		mHost.pressBack();
		mHost.pressBack();
		mHost.tap("Shuffle");
		mHost.tap("Others like River");
		assertEquals(ControlsMenu.class, mHost.current().getClass());
		assertTrue(((CytevelGenerator) SongGeneratorFactory.newInstinctiveGenerator())
				.isSongInMood(mHost.service().getSongPlayer().getCurrentSong()));
	}

	@Test
	public void hotSongsMakeTheHotPlaylistInWeightOrder() throws Exception {
		startAndExchange();
		final Playlist hot = db().getPlaylistAdapter().select("playlist_name = 'Hot'", 0, -1).get(0);
		final List<Song> songs = db().getPlaylistAdapter().getSongs(hot, null, 0, -1);
		assertEquals(4, songs.size());
		// Weights must never rise down the list, and the heaviest song must head the Hot playlist.
		final List<JavaCore.HotSong> weights = core().getHotSongs();
		for (int i = 1; i < weights.size(); i++)
			assertTrue(weights.get(i - 1).weight >= weights.get(i).weight);
		assertEquals(weights.get(0).id, songs.get(0).getId().intValue());
	}

	@Test
	public void coversAreDownloadedAndShownOnNowPlaying() throws Exception {
		startAndExchange();
		assertNotNull(song("Evening").getArtwork());
		mHost.tap("Library");
		mHost.tap("Songs");
		mHost.tap("Evening");
		final ImageView cover = (ImageView) mHost.current().findViewById(R.id.albumpicture1);
		assertTrue(cover.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void listensOfPlayedSongsReachTheService() {
		startAndExchange();
		mHost.tap("Library");
		mHost.tap("Songs");
		mHost.tap("River");
		// Repeat all, so each Next plays another song and makes a listen of its own.
		mHost.tap("Repeat");
		// Eleven taps on Next must give at least eleven listens, the first being River's with
		// server id 103 and a positive end time.
		for (int i = 0; i < 11; i++)
			mHost.tap("Next");
		mHost.idle(2000);
		final List<JSONObject> listens = mHost.web().listens();
		assertTrue(listens.toString(), listens.size() >= 11);
		assertEquals(103, listens.get(0).optInt("songId"));
		assertTrue(listens.get(0).optInt("endTime") > 0);
	}

	@Test
	public void aChosenAlternativeCoverIsSavedAndSent() throws Exception {
		startAndExchange();
		final String before = song("River").getArtwork().getName();
		mHost.tap("Library");
		mHost.tap("Songs");
		mHost.tap("River");
		// Opens the artwork search from the options menu and picks a cover, after which exactly
		// one preference, for River, must have been sent and the stored artwork name must change.
		mHost.menu("Search Artworks");
		mHost.tap("Cover");
		mHost.idle(2000);
		assertEquals(1, mHost.web().artworkPreferences().size());
		assertEquals(103, mHost.web().artworkPreferences().get(0).optInt("songId"));
		assertFalse(before.equals(song("River").getArtwork().getName()));
	}

	@Test
	public void anUnknownUserIdIsForgottenAndAnUnknownAccountToo() throws Exception {
		startAndExchange();
		// An account name and then a user id that the service does not know are set, and a request
		// made with each must clear it.
		core().setAccount("ghost");
		new AccountChangePasswordRequest(core(), "a", "b").execute();
		assertNull(core().getAccount());
		core().setUserId("nobody");
		new GetHotSongsRequest(core(), 10).execute();
		assertNull(core().getUserId());
	}

	@Test
	public void aSongKnownByItsSoundIsReassignedAndTakesItsTags() throws Exception {
		final File music = mTemp.newFolder("music");
		final File unknown = new File(music, "Somebody/Demos/Untitled.mp3");
		final File evening = new File(music, "The Testers/First Light/Evening.mp3");
		unknown.getParentFile().mkdirs();
		evening.getParentFile().mkdirs();
		// Lantern's audio is stored as an untitled song under another artist and album, so only
		// its sound can identify it.
		Files.copy(new File("stubs/music/Quiet Band/Harbour Lights/Lantern.mp3").toPath(), unknown.toPath());
		Files.copy(new File("stubs/music/The Testers/First Light/Evening.mp3").toPath(), evening.toPath());
		MediaStoreProvider.setFolder(music);
		startAndExchange();
		// Ten more seconds give the fingerprint upload time, and the hot songs request then brings
		// the reassignment: Untitled is gone and Lantern holds id 104 and artist Quiet Band.
		mHost.idle(10000);
		assertTrue(mHost.web().calls("upload:fingerprint") > 0);
		new GetHotSongsRequest(core(), 10).execute();
		assertNull(song("Untitled"));
		assertEquals("104", song("Lantern").getServerId());
		assertEquals("Quiet Band", song("Lantern").getArtist().getName());
	}

	@Test
	public void coversCompareWithABinCountThatDoesNotDivide256AndAPlainColourViewIsReleased() {
		final Bitmap white = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		// Two identical all-white 3 by 3 bitmaps must intersect to exactly 1 with a bin count of
		// 12, which does not divide 256.
		assertEquals(1f, ImageProcessing.MultiDimHistrogramIntersection(white, white, 12), 0f);
		final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		view.setImageDrawable(new ColorDrawable(Color.BLACK));
		// A ColorDrawable, which is not a bitmap, must still be cleared from the view.
		ViewUtil.releaseImageView(view);
		assertNull(view.getDrawable());
	}

	@Test
	public void aStreamStalledNearTheEndResumesOnceTheWholeSongHasArrived() {
		mHost.launch();
		mHost.tap("Continue without account");
		mHost.tap("Library");
		mHost.tap("Songs");
		mHost.tap("River");
		final CytevelService service = mHost.service();
		final Song river = service.getSongPlayer().getCurrentSong();
		// A sync point of 1 marks the song as streaming, as in the last test.
		river.setSyncPoint(1);
		// At 90 percent buffered the player must be buffering, and a streaming update reporting
		// the whole file size must end that, leave state 2, and allow a skip at 95 percent.
		service.onPlayerBufferingUpdate(river, 0.9);
		assertTrue(service.getSongPlayer().isBuffering());
		service.onSongStreamingUpdate(river, 0, river.getFileSize());
		assertFalse(service.getSongPlayer().isBuffering());
		assertEquals(2, service.getSongPlayer().getState());
		assertTrue(service.isSkeepAllowed(0.95));
	}

	@Test
	public void aServiceRestartedWithoutAnIntentRunsOnAndLeavesNoLocationListenerWhenDestroyed() {
		final CytevelService service = mHost.service();
		// A null intent is what the system passes when it restarts a sticky service, and the call
		// must register the service as the only location listener.
		service.onStartCommand(null, 0, 1);
		final LocationManager location = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
		assertEquals(List.of(service), shadowOf(location).getLocationUpdateListeners());
		service.onDestroy();
		assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void theShuffleCopesWithSongsStillBeingFetched() throws Exception {
		final List<Integer> ids = new ArrayList<Integer>();
		final List<Song> list = new ArrayList<Song>();
		for (final String title : new String[] { "One", "Two", "Three" }) {
			final Song song = new Song(title);
			song.setDuration(1000);
			song.setFileSize(1);
			// insert returns the new id, and the list keeps Songs holding only that id, so names
			// appear only once a fetch fills them.
			ids.add(db().getSongAdapter().insert(song));
			list.add(new Song(ids.get(ids.size() - 1)));
		}
		db().recreateIndexTables();
		// One mood whose only song is not in the library, so its fetch never delivers a song.
		SongGeneratorFactory.clear();
		final CytevelGenerator shuffle = (CytevelGenerator) SongGeneratorFactory.newInstinctiveGenerator();
		// The one mood has an empty weight map and the single song id 999, which is absent from
		// the library.
		shuffle.initShuffleServerMoodMap(new ArrayList<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>>(List.of(
				new PSPair<HashMap<Integer, Float>, ArrayList<Integer>>(new HashMap<Integer, Float>(), new ArrayList<Integer>(List.of(999))))), core());
		// Each call gets an empty callback and must not throw while that mood's fetch delivers
		// nothing.
		shuffle.getSimilarSongs(songs -> { });
		shuffle.getNextSong(true, song -> { });
		shuffle.regenerate();
		shuffle.setCurrentSong(list.get(0));
		// A shuffle built on the first song must hold just that song.
		assertEquals(List.of(list.get(0)), ((FetchNextSongListGenerator) SongGeneratorFactory.newInstinctiveSongShuffle(list.get(0))).getSongs());
		SongGeneratorFactory.clear();

		// Two skips before either fetch ends: each song lands in its own slot.
		final FetchNextSongListGenerator songs = new FetchNextSongListGenerator(list, false, "smart shuffle", core());
		final CountDownLatch fetched = new CountDownLatch(2);
		// Both calls start before either fetch ends, and once both callbacks arrive, the id-only
		// Songs at positions 1 and 2 carry the names Two and Three.
		songs.getNextSong(true, song -> fetched.countDown());
		songs.getNextSong(true, song -> fetched.countDown());
		assertTrue(fetched.await(10, TimeUnit.SECONDS));
		assertEquals("Two", list.get(1).getName());
		assertEquals("Three", list.get(2).getName());
	}

	@Test
	public void skippingAStreamingSongSavesTheLastListenOnce() throws Exception {
		// Native playback is stubbed out and the player always reports playing at position 0, so
		// only its song and listen handling runs.
		final SongPlayer player = new SongPlayer(core()) {
			public void native_resume(Song song) { }
			public void native_pause(Song song) { }
			public void native_stop(Song song) { }
			public void native_play(Song song) { }
			public void native_reset() { }
			public long native_get_duration() { return 0; }
			public long getPosition() { return 0; }
			public boolean isPlaying() { return true; }
			public void seekTo(long position) { }
		};
		final List<Song> songs = List.of(new Song(1), new Song(2), new Song(3));
		// Songs 2 and 3 are streaming, and playing song 1 then skipping twice passes through both
		// of them.
		songs.get(1).setSyncPoint(1);
		songs.get(2).setSyncPoint(1);
		player.setNextSongGenerator(SongGeneratorFactory.newListShuffle(new ArrayList<Song>(songs), false, "list"));
		player.play(songs.get(0));
		player.playNextSong(true);
		player.playNextSong(true);
		int listens = 0;
		// Polls for up to a second in 50 ms steps and stops early at two listens, so a duplicate
		// save shows as a count of 2.
		for (int wait = 0; wait < 20 && listens < 2; wait++) {
			Thread.sleep(50);
			listens = db().getListenAdapter().getCount(null);
		}
		assertEquals(1, listens);
	}
}
