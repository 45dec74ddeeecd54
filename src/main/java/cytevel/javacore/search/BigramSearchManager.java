/*
 * Builds and queries one bigram engine each for songs, artists, albums and playlists. load hands a
 * task to the core's task manager; the task runs build, which fills the engines from the database,
 * and then notifies the listener. match queries all four engines and merges their results into one
 * list ordered by weight, where each entry's type tells which engine found it.
 */
package cytevel.javacore.search;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.tasks.AbstractStoppableTask;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class BigramSearchManager implements SearchManager {

    private static final String TAG = "SearchManager";

    private SearchEngine mSongSearch = new BigramSearchEngine(MatchPair.TYPE_SONG);
    private SearchEngine mArtistsSearch = new BigramSearchEngine(MatchPair.TYPE_ARTIST);
    private SearchEngine mAlbumSearch = new BigramSearchEngine(MatchPair.TYPE_ALBUM);
    private SearchEngine mPlaylistSearch = new BigramSearchEngine(MatchPair.TYPE_PLAYLIST);
    
    private JavaCore mJavaCore;

    protected BigramSearchManager(JavaCore javaCore) {
    	mJavaCore = javaCore;
    }

    @Override
    public void load(LoadListener loadListener) {
    	mJavaCore.getTaskManager().execute(new LoadSearchEngineTask(loadListener));
    }
    
    public void build() {
    	Log.e(TAG, " start building search");
    	
    	// The trackers last across pages, so each album and artist is indexed once even when songs
    	// on later pages share it, while the lists are emptied after each page.
    	HashSet<Integer> albumsTracker = new HashSet<Integer>();
    	HashSet<Integer> artistsTracker = new HashSet<Integer>();
    	
    	ArrayList<Album> albums = new ArrayList<Album>(512);
    	ArrayList<Artist> artists = new ArrayList<Artist>(512);
    	
        
        try {
        	int offset = 0;

			// Reads songs in pages of 512 by offset until a page comes back empty; the offset
			// advances by the rows actually returned.
			while (true) {
				ArrayList<Song> songs = mJavaCore.getDataBaseAdapter().getSongAdapter().select(null, offset, 512, null); 
				if (songs.isEmpty()) {
					break;
				}
				for (Song song : songs) {
					if (song.getAlbum() != null) {
						Integer albumId = song.getAlbum().getId();
						if (!albumsTracker.contains(albumId)) {
							albums.add(song.getAlbum());
							albumsTracker.add(albumId);
						}
					}
					if (song.getArtist() != null) {
						Integer artistId = song.getArtist().getId();
						if (!artistsTracker.contains(artistId)) {
							artists.add(song.getArtist());
							artistsTracker.add(artistId);
						}
					}
				}
				mSongSearch.addString(songs);
				mAlbumSearch.addString(albums);
				albums.clear();				
				mArtistsSearch.addString(artists);
				artists.clear();
	        	offset += songs.size();
			}
			
			// Playlists are read in one call with no offset or length limit.
			ArrayList<Playlist> playlists = mJavaCore.getDataBaseAdapter().getPlaylistAdapter().select(null, DataBaseAdapter.NO_OFFSET, DataBaseAdapter.NO_LENGTH);
			mPlaylistSearch.addString(playlists);
		} catch (SQLException e) {
			Log.e(TAG, e);
		} catch (IOException e) {
			Log.e(TAG, e);
		}
        
        Log.e(TAG, " stop building search");
    }
    
    public void update() {

    }
    
    public void remove() {

    }
    
    @Override
	public Collection<MatchPair> match(String query) {
		ArrayList<SearchManager.MatchPair> allMatches = new ArrayList<SearchManager.MatchPair>();
		// the engines return null for patterns shorter than two characters
		if (query.length() < 2) {
			return allMatches;
		}
		// The results are merged and sorted again because each engine orders only its own list.
		allMatches.addAll(mArtistsSearch.matches(query));
		allMatches.addAll(mAlbumSearch.matches(query));
		allMatches.addAll(mSongSearch.matches(query));
		allMatches.addAll(mPlaylistSearch.matches(query));
		
		Collections.sort(allMatches, new Comparator<SearchManager.MatchPair>() {
			@Override
			public int compare(SearchManager.MatchPair o1, SearchManager.MatchPair o2) {
				return o2.weight - o1.weight;
			}
		});
		
		return allMatches;
	}
    
    private class LoadSearchEngineTask extends AbstractStoppableTask {

    	private LoadListener mListener;
    	
		public LoadSearchEngineTask(LoadListener listener) {
			super(mJavaCore);
			mListener = listener;
		}
    	
		@Override
		public void execute() {
			// onLoad is called only after build has returned, on the same task.
			build();
			if (mListener != null) {
				mListener.onLoad();
			}
		}

        @Override
        public void cancel() {

        }

		@Override
		protected boolean isConnectionNeeded() {
			return false;
		}
    }
}
