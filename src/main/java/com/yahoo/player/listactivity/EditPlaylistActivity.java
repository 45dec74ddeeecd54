/*
 * Lets the user reorder a playlist's songs by dragging them, add songs picked in the search
 * activity, and save the result. onCreate takes the serialized Playlist from the launching intent
 * and wraps it in an EditableSongSource. The list adapter over that source is only installed once
 * the service connects. Drops swap entries in both the source and the adapter, and search results
 * are expanded into song ids by a background task and appended to the adapter. Done writes the
 * source's id order back to the playlist in the database and returns REFRESH_SOURCE_RESULT_CODE.
 */
package com.yahoo.player.listactivity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import com.yahoo.guiutil.IndexArrayAdapter;
import com.yahoo.guiutil.TouchInterceptor;
import com.yahoo.model.SearchItem;
import com.yahoo.model.sources.EditableSongSource;
import com.yahoo.player.R;
import com.yahoo.player.activity.AbstractCytevelActivity;
import com.yahoo.player.service.CytevelService;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.IModel;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.models.SongContainer;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Activity to edit the list of songs in a playlist
 */
public class EditPlaylistActivity extends AbstractCytevelActivity implements TouchInterceptor.DropListener,
		View.OnClickListener, TouchInterceptor.DragListener {

	private Button mButton;
	/**
	 * Holds the edited order; its ids are what Done saves.
	 */
	private EditableSongSource mSource;
	private Playlist mPlaylist;
	private View mAddSongs;

	private static final String TAG = "EditPlaylistActivity";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		setContentView(R.layout.editplaylist);
		super.onCreate(savedInstanceState);
		// The launching intent must carry a serializable "playlist" extra; with no extras at all,
		// getExtras returns null and this line throws.
		mPlaylist = (Playlist) getIntent().getExtras().getSerializable("playlist");
		mSource = new EditableSongSource(mPlaylist);

		mButton = (Button) findViewById(R.id.Done);
		final View addSongsLayout = findViewById(R.id.add_songs_layout);
		addSongsLayout.setOnClickListener(this);
		mButton.setOnClickListener(this);

		mAddSongs = findViewById(R.id.add_songs_layout);
		mAddSongs.setOnClickListener(this);
	}

	@Override
	public void onServiceConnect(final CytevelService service) {
		super.onServiceConnect(service);
		final TouchInterceptor listView = (TouchInterceptor) getListView();
		listView.setDropListener(this);
		listView.setDragListener(this);
		// The list is filled only after the service connects, not in onCreate.
		setListAdapter(initializeAdapter(mSource));
		// Setting the result here means that leaving with Back also asks the caller to refresh.
		setResult(REFRESH_SOURCE_RESULT_CODE);
	}

	private ListAdapter initializeAdapter(final EditableSongSource source) {
		return new IndexArrayAdapter<>(this, R.layout.editable_song_item, R.id.song_item,
				source);
	}

	@Override
	protected int getTitleIconId() {
		return -1;
	}

	/**
	 * notify the adapter and source that an item was moved
	 */
	public void drop(final int from, final int to) {
		final IndexArrayAdapter adapter = (IndexArrayAdapter) getListAdapter();
		final EditableSongSource source = (EditableSongSource) adapter.getSource();
		// Source and adapter are swapped with the same indexes so the saved ids match what is
		// shown; for example, dropping item 2 at 0 swaps entries 0 and 2 in both.
		source.swap(from, to);
		adapter.swap(from, to);
	}

	/**
	 * Listens for click events on the buttons
	 */
	public void onClick(final View v) {
		if (v.equals(mButton)) {
			try {
				final IndexArrayAdapter adapter = (IndexArrayAdapter) getListAdapter();
				final EditableSongSource source = (EditableSongSource) adapter.getSource();
				final ArrayList<Song> songs = new ArrayList<Song>();
				for (final Integer id : source.getIds()) {
					// Each Song carries only its id; the list order becomes the playlist order.
					songs.add(new Song(id));
				}
				mPlaylist.setSongs(songs);
				getDataBaseAdapter().getPlaylistAdapter().update(mPlaylist);
			} catch (final SQLException e) {
				// A failed update is only logged; the activity still finishes with the refresh
				// code.
				Log.e(TAG, e.getMessage());
			}

			setResult(REFRESH_SOURCE_RESULT_CODE);
			finish();

		} else if (v.equals(mAddSongs)) {
			final Bundle dataBundle = new Bundle();
			final Intent intent = new Intent("com.yahoo.player.listactivity.SearchActivity");
			dataBundle.putBoolean("edit_playlist", true);
			intent.putExtras(dataBundle);

			// CLEAR_TOP brings an existing search activity in the task to the top rather than
			// stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, DEFAULT_REQUEST_CODE);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == DEFAULT_REQUEST_CODE) {
			// Songs are added only when search returns result code 1 with data and the service is
			// still connected.
			if (resultCode == 1 && data != null && getService() != null) {
				final SearchItem item = (SearchItem) data.getExtras().getSerializable("selected_item");
				new AddSongsTask(item.getItem().getWrappedObject()).execute((Void[]) null);
			}
		}
	}

	/**
	 * Adds songs in background.
	 */
	private class AddSongsTask extends AsyncTask<Void, Void, ArrayList<Integer>> {
		private final IModel _model;

		public AddSongsTask(final IModel model) {
			_model = model;
		}

		@Override
		protected ArrayList<Integer> doInBackground(final Void... params) {
			final ArrayList<Integer> result = new ArrayList<Integer>();
			try {
				if (_model instanceof SongContainer) {
					// A container expands to all of its songs, with no offset or length limit; an
					// album with three songs gives three ids.
					final ArrayList<Song> songs = ((SongContainer) _model).getSongs(
							EditPlaylistActivity.this.getDataBaseAdapter(), null, DataBaseAdapter.NO_OFFSET, DataBaseAdapter.NO_LENGTH);
					for (final Song s : songs) {
						result.add(s.getId());
					}
				} else {
					// Any model other than a song container contributes just its own id.
					result.add(_model.getId());
				}
			} catch (final SQLException sqle) {
				// On failure the ids gathered so far are still returned and added.
				Log.e("EditPlaylistActivity", sqle.getMessage());
			}

			return result;
		}

		@Override
		public void onPostExecute(final ArrayList<Integer> result) {
			final IndexArrayAdapter adapter = (IndexArrayAdapter) getListAdapter();
			// Runs on the UI thread, so the adapter can be changed safely here.
			adapter.myAddSongs(result);
		}
	}

	public void drag(final int from, final int to) {

	}

	@Override
	public boolean onSearchRequested() {
		final Bundle dataBundle = new Bundle();
		final Intent intent = new Intent("com.yahoo.player.listactivity.SearchActivity");
		dataBundle.putBoolean("edit_playlist", true);
		intent.putExtras(dataBundle);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Opens search without waiting for a result, so a pick made this way goes through no
		// AddSongsTask; returning false tells the framework that no search UI was started.
		startActivity(intent);
		return false;
	}
}
