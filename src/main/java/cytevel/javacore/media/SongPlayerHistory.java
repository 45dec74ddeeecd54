/*
 * Two LIFO song stacks for SongPlayer, back and forward; each push adds at the head, and each poll
 * or pop removes the head or returns null when empty.
 */
package cytevel.javacore.media;

import cytevel.javacore.models.Song;

import java.util.LinkedList;

public class SongPlayerHistory {
	private static final int HISTORY_SIZE = 100;
	
	private final LinkedList<Song> mBackHistory = new LinkedList<Song>();
	private final LinkedList<Song> mForwardHistory = new LinkedList<Song>();
	
	/**
	 * The size is checked before adding, so a stack holds at most 101 songs: at 101 the oldest is
	 * dropped, then one is added.
	 */
	public void pushBackwarHistory(Song element){
		if(mBackHistory.size() > HISTORY_SIZE)
			mBackHistory.removeLast();
		
		mBackHistory.addFirst(element);
	}
	
	public Song pollBackwardHistory(){
		Song result = null;
		if(mBackHistory.size() > 0)
			result = mBackHistory.remove();
		
		return result;
	}
	
	public void pushForwardHistory(Song element){
		if(mForwardHistory.size() > HISTORY_SIZE)
			mForwardHistory.removeLast();
		
		mForwardHistory.addFirst(element);
	}
	
	public Song popForwardHistory(){
		Song result = null;
		if(mForwardHistory.size() > 0)
			result = mForwardHistory.remove();
		
		return result;
	}
	
	public void clearHistory(){
		mForwardHistory.clear();
		mBackHistory.clear();
	}

}
