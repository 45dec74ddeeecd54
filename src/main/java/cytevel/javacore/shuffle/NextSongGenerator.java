/*
 * Common contract for song sources, where getNextSong hands its result to a SongFetchedListener,
 * possibly later, instead of returning it.
 */
package cytevel.javacore.shuffle;

import cytevel.javacore.models.Song;

/**
 * Interface for listens generator
 */
public interface NextSongGenerator {

	Song getCurrentSong();
	
	Song getPrevSong();

	void setCurrentSong(Song song);	

	void getNextSong(boolean didSkip,SongFetchedListener listener);	
	
	boolean isLastElement();
	
	String getListenType();
	
	boolean isValid();
	
	void regenerate();
	
	public interface SongFetchedListener{
		public void onSongReady(Song song);
	}

}
