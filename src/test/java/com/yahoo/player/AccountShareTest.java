/*
 * End-to-end Robolectric tests that drive the app through a Host. They tap views by label, type
 * into named fields and read the screen. The tests then check what the host's web side recorded:
 * accounts, e-mail opt-ins, posts, tracker events and crash reports. core() reaches the running
 * JavaCore so a test can clear or read the account directly, without going through the screens.
 */
package com.yahoo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.yahoo.player.activity.ArtistInfoActivity;
import com.yahoo.player.activity.ArtistNewsActivity;
import com.yahoo.player.activity.HomeActivity;
import com.yahoo.player.activity.InfoActivity;
import com.yahoo.player.activity.Share;
import com.yahoo.player.app.CytevelApplication;
import com.yahoo.player.host.Host;
import com.yahoo.util.CrashHandler;
import com.yahoo.util.CrashReporter;

import cytevel.javacore.JavaCore;
import cytevel.javacore.requests.server.AccountRegisterRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/** Account and preferences, artist info and news, sharing, crash reports and the tracker. */
@RunWith(RobolectricTestRunner.class)
public class AccountShareTest {

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own Host.
	 */
	private final Host mHost = new Host();

	private static JavaCore core() {
		return ((CytevelApplication) RuntimeEnvironment.getApplication()).getJavaCore();
	}

	/**
	 * A toast shows on the screen with the "Toast: " prefix, so the full text must match exactly.
	 */
	private boolean toast(final String text) {
		return mHost.screen().contains("Toast: " + text);
	}

	private void fillAccount(final String password, final String confirmation) {
		mHost.enter("CreateAcc_username", "alice");
		mHost.enter("CreateAcc_password", password);
		mHost.enter("CreateAcc_cpassword", confirmation);
		mHost.enter("CreateAcc_email", "alice@example.org");
	}

	private void signIn(final String user, final String password) {
		mHost.enter("SignIn_username", user);
		mHost.enter("SignIn_password", password);
		mHost.tap("Sign in now");
	}

	/**
	 * Checks a password directly with the server, outside the UI. It succeeds only when execute()
	 * returns true and no error message is set.
	 */
	private static boolean logsIn(final String password) {
		final AccountRegisterRequest request = new AccountRegisterRequest(core(), "alice", password, "", true);
		return request.execute() && request.getErrorMessage() == null;
	}

	/**
	 * Signing up after accepting the terms lands on InfoActivity, stores the account with its
	 * e-mail, and adds one opt-in. After the core's account is cleared, signing in again maps the
	 * core's user id back to the user. A wrong old password must not bring up the success toast;
	 * the right one does. After that, only the new password logs in.
	 */
	@Test
	public void anAccountIsCreatedSignedInWithAndItsPasswordChanged() {
		mHost.launch();
		mHost.idle(3000);
		mHost.tap("Create account");
		fillAccount("s3cret", "s3cret");
		mHost.tap("I accept the");
		mHost.tap("Sign up");
		assertEquals(InfoActivity.class, mHost.current().getClass());
		assertEquals("alice@example.org", mHost.web().accounts().get("alice"));
		mHost.tap("Send me an e-mail about the app");
		mHost.tap("Continue");
		assertEquals(HomeActivity.class, mHost.current().getClass());
		assertEquals(1, mHost.web().emailOptIns().size());

		// Clears the account in the core, so the sign-in screen started by its action begins with
		// no account.
		core().setAccount(null);
		mHost.start(new Intent("com.yahoo.SIGNIN"));
		signIn("alice", "s3cret");
		assertEquals(InfoActivity.class, mHost.current().getClass());
		assertEquals("alice", mHost.web().accountOf(core().getUserId()));

		mHost.tap("Continue");
		mHost.menu("Settings");
		mHost.tap("Change password");
		mHost.enter("oldPassword", "wrong");
		mHost.enter("newPassword", "n3w-pass");
		mHost.tap("OK");
		assertFalse(toast("Password changed succefully"));
		mHost.tap("Change password");
		mHost.enter("oldPassword", "s3cret");
		mHost.enter("newPassword", "n3w-pass");
		mHost.tap("OK");
		assertTrue(toast("Password changed succefully"));
		assertTrue(logsIn("n3w-pass"));
		assertFalse(logsIn("s3cret"));
	}

	/**
	 * Each check is hit in turn, with a valid form left for the next one: terms not accepted, then
	 * empty passwords, then passwords that differ. Each shows its own toast, and no account
	 * reaches the web side. A failed sign-in must not open InfoActivity and must leave the core's
	 * account null.
	 */
	@Test
	public void theCodesOwnChecksRefuseBadInput() {
		mHost.launch();
		mHost.idle(3000);
		mHost.tap("Create account");
		fillAccount("s3cret", "s3cret");
		mHost.tap("Sign up");
		assertTrue(toast("Please accept the terms of use"));
		mHost.tap("I accept the");
		// The tap above ticked the terms, so with the fields refilled only the password check can
		// refuse the form.
		fillAccount("", "");
		mHost.tap("Sign up");
		assertTrue(toast("Password is empty or did not match"));
		fillAccount("s3cret", "other");
		mHost.tap("Sign up");
		assertTrue(toast("Password is empty or did not match"));
		assertTrue(mHost.web().accounts().get("alice") == null);
		mHost.pressBack();
		core().setAccount(null);
		mHost.start(new Intent("com.yahoo.SIGNIN"));
		signIn("demo", "wrong");
		// The screen dump is the assertion message, so a failure shows what was on display.
		assertTrue(mHost.screen().toString(), mHost.current().getClass() != InfoActivity.class);
		assertNull(core().getAccount());
	}

	/**
	 * River is opened from the library and its artist info names the band. Back on the previous
	 * screen, the second line of the news list is taken as a title; the item it opens must repeat
	 * that title.
	 */
	@Test
	public void theArtistOfThePlayingSongShowsItsBioAndANewsItem() {
		mHost.launch();
		mHost.tap("Continue without account");
		mHost.tap("Library");
		mHost.tap("Songs");
		mHost.tap("River");
		mHost.tap("Artist info");
		assertEquals(ArtistInfoActivity.class, mHost.current().getClass());
		assertTrue(mHost.screen().toString(), mHost.screen().contains("Quiet Band"));
		mHost.pressBack();
		mHost.tap("Artist news");
		final String title = mHost.screen().get(1);
		mHost.tap(title);
		assertEquals(ArtistNewsActivity.class, mHost.current().getClass());
		assertTrue(mHost.screen().contains(title));
	}

	/**
	 * A fixed location is fed through the LocationManager shadow before sharing, so the venue list
	 * has a place to search near. Each network's label is tapped twice. The first network must
	 * leave one post on the web side, and the second must show more than three lines on screen.
	 */
	@Test
	public void shareLinksANetworkPostsASongAndListsVenues() throws Exception {
		mHost.launch();
		mHost.tap("Continue without account");
		mHost.idle(8000);
		final Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(37.7793);
		here.setLongitude(-122.4192);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
		mHost.start(new Intent(Share.ACTION).putExtra("song", core().getDataBaseAdapter().getSongAdapter()
				.selectSingleSong("song_title = 'River'")).putExtra("message", "Listening to River"));
		mHost.tap("Twitter");
		mHost.tap("Twitter");
		assertEquals(1, mHost.web().posts().size());
		mHost.start(new Intent(Share.ACTION).putExtra("song", core().getDataBaseAdapter().getSongAdapter()
				.selectSingleSong("song_title = 'River'")).putExtra("message", "Listening to River"));
		mHost.tap("Foursquare");
		mHost.tap("Foursquare");
		assertTrue(mHost.screen().toString(), mHost.screen().size() > 3);
	}

	/**
	 * Share leaves the app. The first outside intent must be a chooser whose wrapped send intent
	 * carries "River by Quiet Band" in its text.
	 */
	@Test
	public void nowPlayingSharesTheSongThroughTheSystemChooser() {
		mHost.launch();
		mHost.tap("Continue without account");
		mHost.tap("Library");
		mHost.tap("Songs");
		mHost.tap("River");
		mHost.tap("Share");
		final Intent chooser = mHost.elsewhere().get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("River by Quiet Band"));
	}

	/**
	 * Five trips to Library and back must produce at least one tracker event. The CrashHandler's
	 * delegate asserts that a report is already pending when it is reached, so the report must be
	 * saved before the error is passed on. A second Host that starts only the service must then
	 * send exactly one report whose bug_report field contains the error message.
	 */
	@Test
	public void aSavedCrashReportIsSentAtTheNextStartAndTrackerEventsArrive() {
		mHost.launch();
		mHost.tap("Continue without account");
		for (int i = 0; i < 5; i++) {
			mHost.tap("Library");
			mHost.pressBack();
		}
		assertTrue(mHost.web().trackerEvents().size() > 0);
		new CrashHandler((thread, error) -> assertTrue(CrashReporter.isPendingReport())).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		mHost.idle(1000);
		final Host next = new Host();
		next.service();
		next.idle(3000);
		assertEquals(1, next.web().crashReports().size());
		assertTrue(next.web().crashReports().get(0).get("bug_report").contains("boom"));
	}
}
