/*
 * Callbacks that SongPlayer sends its registered listeners on load, play, pause, resume, stop and
 * streaming events.
 */
package cytevel.javacore.media;

import cytevel.javacore.models.Song;

public interface SongActionListener {

	/**
	 * Codes for onSongPlayed; STATUS_NO_SONGS arrives with a null song. onStreamingStatus receives
	 * P2P status values instead.
	 */
	public static final int STATUS_OK = 1;
	public static final int STATUS_NO_SONGS = 2;
	public static final int STATUS_NO_CONNECTION = 3;
	public static final int STATUS_NO_PEERS = 4;
	public static final int STATUS_FAIL_PLAY = 5;

	public void onSongLoaded(Song song);

	public void onSongPlayed(int status, Song song);

	public void onSongPaused(Song song);

	public void onSongResumed(Song song);

	public void onSongStopped(Song song);

	public void onSongStreamingUpdate(Song song, long offset, long range);

	public void onStreamingStatus(int status, Song song);
}
