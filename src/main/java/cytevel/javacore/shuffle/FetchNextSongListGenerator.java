package cytevel.javacore.shuffle;

import cytevel.javacore.JavaCore;
import cytevel.javacore.models.Song;

import java.util.List;

/**
 * Like ListGenerator, but each song is fetched by id in a background task before it is handed to
 * the listener.
 */
public class FetchNextSongListGenerator  extends ListGenerator{

	private JavaCore mJavaCore;

	public FetchNextSongListGenerator(List<Song> songList, boolean randomize, String source, JavaCore javaCore) {
		super(songList, randomize, source);
		mJavaCore = javaCore;
	}
	
	@Override
	public void getNextSong(boolean didSkip, SongFetchedListener listener) {
		// Advances and wraps: with 3 songs, index 2 becomes 0.
		mIndex = ++mIndex >= mSongsSize ? 0 : mIndex; 
		mJavaCore.getTaskManager().execute(new SongGeneratorFactory.GetNextSongTask(mJavaCore, mSongList.get(mIndex).getId(), new SongFetchedListenerWrapper(listener)));
	}	
	
	private class SongFetchedListenerWrapper implements NextSongGenerator.SongFetchedListener  {
		public SongFetchedListener mListener; 
		// The slot being fetched, taken when the fetch starts; mIndex may move on before it ends.
		private final int mSlot = mIndex;
		public SongFetchedListenerWrapper(SongFetchedListener listener) {
			mListener = listener;
		}
		
		@Override
		public void onSongReady(Song song) {
			// Replaces the list entry of the fetched slot with the fetched song.
			FetchNextSongListGenerator.this.mSongList.set(mSlot, song);
			mListener.onSongReady(song);
		}
	}

}
