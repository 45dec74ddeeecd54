/*
 * Plays a fixed list of songs in order, wrapping from the last back to the first. An optional
 * shuffle at construction reorders the caller's own list in place.
 */
package cytevel.javacore.shuffle;

import cytevel.javacore.models.Song;

import java.util.Collections;
import java.util.List;

public class ListGenerator implements NextSongGenerator{

	protected List<Song> mSongList;
	protected int mIndex;
	protected int mSongsSize;
	private String mSourceType;
	
	public ListGenerator(List<Song> songList, boolean randomize, String sourceType){
		if (randomize){
			Collections.shuffle(songList);
		}
		mSongList=songList;
		// The size is fixed here, and getNextSong wraps at this value.
		mSongsSize = songList.size();
		mIndex = 0;
		mSourceType = sourceType;
	}
	
	@Override
	public Song getCurrentSong() {
		return mSongList.get(mIndex);
	}
	
	@Override
	public void getNextSong(boolean didSkip, SongFetchedListener listener) {
		// Example: with 3 songs at index 2, the index moves to 0.
		mIndex = ++mIndex >= mSongsSize ? 0 : mIndex; 
		Song song = mSongList.get(mIndex);
		listener.onSongReady(song);
	}

	@Override
	public void setCurrentSong(Song song) {
		// A song not in the list sets the index to -1, so the next getNextSong moves to index 0.
		mIndex = mSongList.indexOf(song);
	}

	@Override
	public boolean isLastElement() {
		return mIndex == mSongsSize-1;
	}

	@Override
	public String getListenType() {
		return mSourceType;
	}

	@Override
	public boolean isValid() {
		return mSongsSize != 0;
	}
	
	@Override
	public void regenerate() {
		 mIndex = 0;
	}

	/**
	 * Steps the index back by one and returns that song; at index 0 it returns null and leaves the
	 * index as it is.
	 */
	@Override
	public Song getPrevSong() {
		Song song = null;
		if (mIndex > 0){
			song = mSongList.get(--mIndex); 
		}
		return song;
	}

	public List<Song> getSongs() {
		return mSongList;
	}
	
}
