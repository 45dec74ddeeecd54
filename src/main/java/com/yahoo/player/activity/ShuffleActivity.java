/*
 * Shows four shuffle choices and turns each tap into a playback setup: it installs a next-song
 * generator on the song player and opens the controls screen, or it opens a song list. After the
 * service connects, validateItems enables or hides the rows based on the instinctive generator and
 * the current song. Song-loaded and mood-map callbacks post message codes back to this activity,
 * and abstractHandleMessage re-runs validateItems for them. Random shuffle builds its generator in
 * an AsyncTask and then finishes the setup on the UI thread.
 */
package com.yahoo.player.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yahoo.handler.StatusHandler;
import com.yahoo.model.generators.ListSourceGenerator;
import com.yahoo.model.sources.CytevelSource;
import com.yahoo.model.sources.MusicPlayerSource;
import com.yahoo.model.sources.SongSource;
import com.yahoo.player.R;
import com.yahoo.player.app.CytevelApplication;
import com.yahoo.player.service.CytevelService;
import com.yahoo.util.TrackerBeacon;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.media.SongActionListener;
import cytevel.javacore.media.SongPlayer;
import cytevel.javacore.models.Event;
import cytevel.javacore.models.Song;
import cytevel.javacore.shuffle.CytevelGenerator;
import cytevel.javacore.shuffle.NextSongGenerator;
import cytevel.javacore.shuffle.SongGeneratorFactory;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class ShuffleActivity extends AbstractCytevelActivity implements View.OnClickListener, SongActionListener,
		JavaCore.HostCommunicationListener {
	private static final String TAG = "ShuffleActivity";

	/**
	 * Codes for messages that the callbacks below post through abstractSendMessage;
	 * abstractHandleMessage switches on them.
	 */
	public static final int MOODMAP_RECIEVED_MESSAGE = 1;
	public static final int USERID_RECIEVED_MESSAGE = 2;
	public static final int SONG_CHANGED_MESSAGE = 3;

	private RelativeLayout mRandom;

	private RelativeLayout mPlaylike;

	private RelativeLayout mSmart;

	private RelativeLayout mOthersLike;

	private TextView mOthersLikeText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base class already finds this layout's
		// views when its onCreate runs.
		setContentView(R.layout.shuffle);
		super.onCreate(savedInstanceState);
		mRandom = (RelativeLayout) findViewById(R.id.shuffle_random_item);
		mPlaylike = (RelativeLayout) findViewById(R.id.shuffle_playlike_item);
		mSmart = (RelativeLayout) findViewById(R.id.shuffle_smart_item);
		mOthersLike = (RelativeLayout) findViewById(R.id.shuffle_otherslike_item);
		mOthersLikeText = (TextView) findViewById(R.id.shuffle_otherslike_text);

		mRandom.setOnClickListener(this);
		mPlaylike.setOnClickListener(this);
		mSmart.setOnClickListener(this);
		mOthersLike.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		mOthersLikeText.setSelected(true);
	}

	@Override
	public void onServiceConnect(CytevelService cytevelService) {
		// validateItems reads the song player, so the rows are first checked here rather than in
		// onCreate. Both listeners registered here are removed in onDestroy, and only when a
		// service is present.
		super.onServiceConnect(cytevelService);
		validateItems();
		getSongPlayer().addOnSongChangedListener(this);
		cytevelService.getJavaCore().registerAvailableComponentListener(this);
	}

	@Override
	protected int getTitleIconId() {
		return R.drawable.breadcrumb_shuffle_icon_selector;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shuffle_random_item:
			// The generator is built off the UI thread, and the tracking event below is sent right
			// away, before that task has finished or failed.
			new StartRandomShuffle(this).execute((Void) null);

			Event event = new Event(System.currentTimeMillis(), 2, "random");
			TrackerBeacon.track(getService().getJavaCore(), event);
			break;
		case R.id.shuffle_playlike_item:
			Intent intent = new Intent("com.yahoo.player.VIEW_SONGS");
			Bundle extras = new Bundle();
			// This cast assumes newInstinctiveGenerator returns an CytevelGenerator; any other
			// type throws ClassCastException.
			CytevelGenerator instinctive = (CytevelGenerator) SongGeneratorFactory.newInstinctiveGenerator();
			// The generator's full song list goes to the song list screen in cytevel mode with no
			// header, so nothing is queued on the player here.
			extras.putSerializable("com.yahoo.ListActivity.LIST_SOURCE", new CytevelSource(instinctive.getAllSongs()));
			extras.putBoolean("com.yahoo.player.CYTEVEL_MODE", true);
			extras.putInt("com.yahoo.player.ICON_ID", R.drawable.breadcrumb_play_songs_like_icon_selector);
			extras.putBoolean("com.yahoo.player.SongListActivity.add_header", false);
			intent.putExtras(extras);
			startActivityWithBreadCrum(intent);

			event = new Event(System.currentTimeMillis(), 2, "similar");
			TrackerBeacon.track(getService().getJavaCore(), event);
			break;
		case R.id.shuffle_smart_item:
			NextSongGenerator instinctiveGenerator = SongGeneratorFactory.newInstinctiveGenerator();
			// Repeat is switched off so that playback keeps drawing songs from the new generator
			// instead of repeating.
			getSongPlayer().setNextSongGenerator(instinctiveGenerator);
			getSongPlayer().setRepeatMode(SongPlayer.REPEAT_OFF);
			Intent controlsActivity = new Intent(this, ControlsMenu.class);

			Bundle smartExtras = new Bundle();
			smartExtras.putString("com.yahoo.player.TITLE_TEXT", getResources().getString(
					R.string.controls_cytevel_shuffle_title));
			controlsActivity.putExtras(smartExtras);

			startActivityWithBreadCrum(controlsActivity);

			event = new Event(System.currentTimeMillis(), 2, "cytevel");
			TrackerBeacon.track(getService().getJavaCore(), event);
			break;
		case R.id.shuffle_otherslike_item:
			Song song = getSongPlayer().getCurrentSong();
			// The generator is seeded with the song now playing. validateItems only enables this
			// row when that song exists and isSongInMood accepts it. Repeat mode is left as it
			// was, and the PLAY extra asks ControlsMenu to start playback.
			NextSongGenerator moodListGenerator = SongGeneratorFactory.newInstinctiveSongShuffle(song);
			getSongPlayer().setNextSongGenerator(moodListGenerator);
			Intent othersLikeControls = new Intent(this, ControlsMenu.class);

			Bundle othersLikeExtras = new Bundle();
			othersLikeExtras.putString("com.yahoo.player.TITLE_TEXT", getResources().getString(
					R.string.controls_cytevel_similar_title));
			othersLikeExtras.putBoolean("com.yahoo.controlmenu.PLAY", true);
			othersLikeControls.putExtras(othersLikeExtras);

			startActivityWithBreadCrum(othersLikeControls);

			event = new Event(System.currentTimeMillis(), 2, "others like");
			TrackerBeacon.track(getService().getJavaCore(), event);
			break;
		}

	}

	/**
	 * Re-run whenever the service connects, a song loads or the mood map arrives. Smart and
	 * play-like share the generator's isValid result, while others-like depends on the current
	 * song.
	 */
	protected void validateItems() {
		CytevelGenerator instinctiveGenerator = (CytevelGenerator) SongGeneratorFactory
				.newInstinctiveGenerator();
		boolean valid = instinctiveGenerator.isValid();

		mSmart.setEnabled(valid);
		mPlaylike.setEnabled(valid);

		// Before the service is bound there is no song player, so the row is treated as having no
		// current song.
		Song currentSong = getService() == null ? null : getSongPlayer().getCurrentSong();

		if (currentSong != null) {
			mOthersLike.setVisibility(View.VISIBLE);
			// For a current song named "Song A", the label is the shuffle_otherslike_text string,
			// a space, then "Song A".
			mOthersLikeText.setText(new StringBuilder(getResources().getString(R.string.shuffle_otherslike_text))
					.append(" ").append(currentSong.getName()).toString());
		} else {
			mOthersLike.setVisibility(View.GONE);
		}
		// A song can be shown but still disabled: the row stays visible but cannot be tapped until
		// the generator reports that song as in mood.
		if (currentSong != null && instinctiveGenerator.isSongInMood(currentSong)) {
			mOthersLike.setEnabled(true);
		} else {
			mOthersLike.setEnabled(false);
		}
	}

	@Override
	protected void onDestroy() {
		// With no service, onServiceConnect never ran, so there are no listeners to remove.
		if (getService() != null) {
			getSongPlayer().removeOnSongChangedListener(this);
			getService().getJavaCore().unregisterAvailableComponentListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void abstractHandleMessage(Message msg) {
		// Both handled codes refresh the rows; any other code passes through with no effect.
		switch (msg.what) {
		case MOODMAP_RECIEVED_MESSAGE:
			validateItems();
			break;
		case SONG_CHANGED_MESSAGE:
			validateItems();
			break;
		}

	}

	/**
	 * Builds a random-order generator from the song database in the background and applies it in
	 * onPostExecute, which runs on the UI thread.
	 */
	private class StartRandomShuffle extends AsyncTask<Void, Void, NextSongGenerator> {
		private final Context context;

		public StartRandomShuffle(Context ctx) {
			this.context = ctx;
		}

		@Override
		protected NextSongGenerator doInBackground(Void... params) {

			NextSongGenerator generator = null;

			try {
				SongSource songSource = new SongSource();
				// The source honours the app-wide local-only setting, so the pool holds only the
				// songs that setting allows.
				songSource.setLocalOnly(CytevelApplication.isLocalOnly(getApplicationContext()));
				songSource.fetchInitData(getDataBaseAdapter());
				List<Integer> ids = songSource.getIds();
				// The list is shuffled in place, and the same list object is passed to
				// MusicPlayerSource, so playback follows this shuffled order.
				Collections.shuffle(ids);

				if (ids.size() > 0) {
					// The first shuffled id picks the starting song; for ids shuffled to [9, 7,
					// 3], the query is "song_id = 9" and the generator gets a count of 3.
					Song song = getDataBaseAdapter().getSongAdapter().selectSingleSong(
							String.format("%s = %d", "song_id", ids.get(0)));
					MusicPlayerSource source = new MusicPlayerSource(ids);
					source.fetchInitData(null);
					generator = new ListSourceGenerator(song, "random shuffle", getDataBaseAdapter(), source, ids
							.size());
				}
			} catch (SQLException e) {
				Log.e(TAG, e);
			}
			// Null means either an empty song list or a failed database call.
			return generator;
		};

		@Override
		protected void onPostExecute(NextSongGenerator result) {
			if (result == null) {
				// With no generator, the player is left unchanged and only a database-sync toast
				// is shown.
				StatusHandler.showToast(StatusHandler.DIALOG_SYNC_DB, context);
			} else {
				getSongPlayer().setNextSongGenerator(result);
				getSongPlayer().setRepeatMode(SongPlayer.REPEAT_OFF);
				Intent controlsIntent = new Intent(context, ControlsMenu.class);
				Bundle extras = new Bundle();
				extras.putString("com.yahoo.player.TITLE_TEXT", getResources().getString(
						R.string.controls_random_shuffle_title));
				controlsIntent.putExtras(extras);
				startActivityWithBreadCrum(controlsIntent);
			}
		};

	}

	@Override
	public void onSongPlayed(int playType, Song s) {
	}

	@Override
	public void onSongPaused(Song s) {
	}

	@Override
	public void onSongResumed(Song s) {
	}

	@Override
	public void onSongLoaded(Song s) {
		// Posted as a message rather than handled in place, so the rows are refreshed from
		// abstractHandleMessage.
		Message message = obtainMessage();
		message.what = SONG_CHANGED_MESSAGE;
		abstractSendMessage(message);
	}

	@Override
	public void onSongStopped(Song s) {
	}

	@Override
	public void onSongStreamingUpdate(Song s, long downLoadedData, long totalToDownload) {
	}

	@Override
	public void onStreamingStatus(final int severCode, final Song s) {
	}

	@Override
	public void onUserIdAvailabale() {
		Message message = obtainMessage();
		message.what = USERID_RECIEVED_MESSAGE;
		abstractSendMessage(message);
	}

	@Override
	public void onServerIdsAvailable() {
	}

	@Override
	public void onMoodMapAvailabel() {
		// Delegates to onGetMoodmapAvailabel, which posts the mood-map code that re-runs
		// validateItems.
		onGetMoodmapAvailabel();
	}

	@Override
	public void onArtworksRecieved() {
	}

	public void onGetMoodmapAvailabel() {
		Message message = obtainMessage();
		message.what = MOODMAP_RECIEVED_MESSAGE;
		abstractSendMessage(message);
	}

}
