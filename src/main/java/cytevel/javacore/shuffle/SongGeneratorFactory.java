/*
 * Hands out next-song generators. List generators are built fresh on each call. The instinctive
 * generator is cached in a static map keyed by the shuffle constant, so repeated calls share one
 * instance until clear() empties the map. newInstinctiveSongShuffle goes through that cached
 * generator and returns a per-song generator only when it reports itself valid. The nested
 * GetNextSongTask looks up one song by id and passes it to a listener.
 */
package cytevel.javacore.shuffle;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Song;
import cytevel.javacore.tasks.AbstractStoppableTask;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class SongGeneratorFactory {

 	public static final int LIST_SHUFFLE = 1;
	public static final int RANDOM_SHUFFLE = 2;
	public static final int INSTINCTIVE_SHUFFLE = 3;
	public static final int INSTINCTIVE_SONG_SHUFFLE = 4;	

	/**
	 * Cache of shared generators keyed by the shuffle constants; in this code only
	 * INSTINCTIVE_SHUFFLE is ever stored.
	 */
	private static HashMap<Integer, NextSongGenerator> factory = new HashMap<Integer, NextSongGenerator>();

	public static final String TAG = "SongGeneratorFactory";

	private SongGeneratorFactory() {
	}

	/**
	 * After clearing, the next newInstinctiveGenerator call builds a fresh CytevelGenerator.
	 */
	public static void clear() {
		factory.clear();
	}

	public static NextSongGenerator newListShuffle(ArrayList<Song> songs,
			boolean randomize, String name) {
		return new ListGenerator(songs, randomize, name);
	}

	public static NextSongGenerator newInstinctiveGenerator() {
		// Created lazily on the first request, so every later call gets the same CytevelGenerator
		// until clear().
		if (!factory.containsKey(INSTINCTIVE_SHUFFLE)) {
			factory.put(INSTINCTIVE_SHUFFLE, new CytevelGenerator());
		}

		return factory.get(INSTINCTIVE_SHUFFLE);
	}

	public static NextSongGenerator newInstinctiveSongShuffle(Song song) {

		// The cast holds because only an CytevelGenerator is ever stored under
		// INSTINCTIVE_SHUFFLE.
		CytevelGenerator generator = (CytevelGenerator) newInstinctiveGenerator();

		if (generator.isValid()) {
			return generator.getGeneratorForSong(song);
		} else {
			// Callers must handle null, because an invalid instinctive generator gives no per-song
			// shuffle.
			return null;
		}

	}

	protected static class GetNextSongTask extends AbstractStoppableTask {

		NextSongGenerator.SongFetchedListener mListener;
		int mId;
		JavaCore mJavaCore;

		public GetNextSongTask(JavaCore javaCore, int id, NextSongGenerator.SongFetchedListener listener) {
			super(javaCore);

			mListener = listener;
			mId = id;
			mJavaCore = javaCore;
		}

		@Override
		public void cancel() {
		}

		@Override
		public void execute() {
			try {
				// The filter becomes "song_id = <id>", for example "song_id = 42" for id 42, with
				// no offset or length limit.
				ArrayList<Song> list = mJavaCore.getDataBaseAdapter()
						.getSongAdapter()
						.select(String.format("%s = %d", "song_id", mId), DataBaseAdapter.NO_OFFSET, DataBaseAdapter.NO_LENGTH);

				// An id with no row leaves the listener uncalled; if several rows match, only the
				// first is reported.
				if (list.size() > 0) {
					mListener.onSongReady(list.get(0));
				}

			} catch (SQLException e) {
				// A database failure is only logged, and the listener is not called.
				Log.e(TAG, e);
			}
		}

		@Override
		protected boolean isConnectionNeeded() {
			// Runs even when offline, since it only queries the database adapter.
			return false;
		}

	}

}
