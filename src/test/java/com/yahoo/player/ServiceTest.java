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
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.requests.server.AccountChangePasswordRequest;
import cytevel.javacore.requests.server.GetHotSongsRequest;
import cytevel.javacore.shuffle.CytevelGenerator;
import cytevel.javacore.shuffle.SongGeneratorFactory;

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
import java.util.List;

/** The background exchange with the service, shuffle and alternative artwork. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private final Host mHost = new Host();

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

	private static Song song(final String title) throws Exception {
		return db().getSongAdapter().selectSingleSong("song_title = '" + title + "'");
	}

	/** Starts the app and lets it finish its first exchange with the service, covers included. */
	private void startAndExchange() {
		mHost.launch();
		mHost.tap("Continue without account");
		for (int second = 0; second < 60 && mHost.web().calls("get_artwork") == 0; second++)
			mHost.idle(1000);
		mHost.idle(8000);
	}

	@Test
	public void theAppLogsInAndEveryImportedSongGetsAServerId() throws Exception {
		startAndExchange();
		assertEquals(List.of(core().getUserId()), mHost.web().users());
		for (final Song song : db().getSongAdapter().select(null, 0, -1))
			assertNotNull(song.getName(), song.getServerId());
		assertEquals("103", song("River").getServerId());
	}

	@Test
	public void smartShufflePlaysASongOfTheMoodMap() {
		startAndExchange();
		mHost.tap("Shuffle");
		mHost.tap("Smart shuffle");
		final Song playing = mHost.service().getSongPlayer().getCurrentSong();
		assertTrue(mHost.screen().contains(playing.getName()));
		assertTrue(((CytevelGenerator) SongGeneratorFactory.newInstinctiveGenerator()).isSongInMood(playing));
	}

	@Test
	public void othersLikePlaysASongOfThePlayingSongsMood() {
		startAndExchange();
		mHost.tap("Library");
		mHost.tap("Songs");
		mHost.tap("River");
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
		Files.copy(new File("stubs/music/Quiet Band/Harbour Lights/Lantern.mp3").toPath(), unknown.toPath());
		Files.copy(new File("stubs/music/The Testers/First Light/Evening.mp3").toPath(), evening.toPath());
		MediaStoreProvider.setFolder(music);
		startAndExchange();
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
		assertEquals(1f, ImageProcessing.MultiDimHistrogramIntersection(white, white, 12), 0f);
		final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		view.setImageDrawable(new ColorDrawable(Color.BLACK));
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
		river.setSyncPoint(1);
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
		service.onStartCommand(null, 0, 1);
		final LocationManager location = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
		assertEquals(List.of(service), shadowOf(location).getLocationUpdateListeners());
		service.onDestroy();
		assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
	}
}
