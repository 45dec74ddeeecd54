/*
 * Presents search matches as a paged list of mixed songs, albums and artists. getIndexStructure
 * narrows the constructor's match pairs by type into mFilteredPairs and emits their ids.
 * getAllItems reads a page of that filtered list, loads each kind with one adapter query and puts
 * every result back at its position in the list. getIndexStructure must run before getAllItems
 * because only it fills mFilteredPairs. A setFilter call takes effect on the next
 * getIndexStructure.
 */
package com.yahoo.model.sources;

import com.yahoo.model.AlbumItem;
import com.yahoo.model.ArtistItem;
import com.yahoo.model.PlaylistItem;
import com.yahoo.model.SearchItem;
import com.yahoo.model.SongItem;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.search.SearchManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SearchSource extends ListSource<SearchItem> {

	private static final long serialVersionUID = 7368507237908323435L;

	/**
	 * Bit flags that are combined with OR; FILTER_ALL is all four bits together, 1+2+4+8 = 15.
	 */
	public static final int FILTER_SONGS = 1;
    public static final int FILTER_ARTISTS = 2;
    public static final int FILTER_ALBUMS = 4;
    public static final int FILTER_PLAYLISTS = 8;
    public static final int FILTER_ALL = 15;
	
    private int mFilter = FILTER_ALL;
    private final ArrayList<SearchManager.MatchPair> mPairs;
    /**
     * Rebuilt by filter() on each index build and read by getAllItems; it is null until the first
     * build.
     */
    private ArrayList<SearchManager.MatchPair> mFilteredPairs;
	public SearchSource(ArrayList<SearchManager.MatchPair> pairs) {
		this.mPairs = pairs;
	}
	
	public void setFilter(int filter) {
		this.mFilter = filter;		
	}
	
	public ArrayList<SearchManager.MatchPair> getPairs() {
		return mPairs;
	}
	
	
	@Override
	protected ArrayList<IndexPair> getIndexStructure(DataBaseAdapter db,
			String where) throws SQLException {
		
		ArrayList<IndexPair> result = new ArrayList<IndexPair>();
		// With no pairs the index is empty, and mFilteredPairs is left as it was.
		if (mPairs == null) 
			return result;
		filter();
		for (SearchManager.MatchPair pair : mFilteredPairs) {
			IndexPair ip = new IndexPair();
			// Only the id goes into the index, so pairs of different types that share an id look
			// alike here.
			ip.index = pair.id;
			ip.letter = "";
			result.add(ip);
		}
		return result;
	}
	
	// keeps the albums (type 3), artists (type 2) and songs (type 1) allowed by mFilter
	private void filter() {
		mFilteredPairs = new ArrayList<SearchManager.MatchPair>();
		for (SearchManager.MatchPair pair: mPairs) {
			boolean filtered = false;
			// A pair passes when the bit for its type is set; for example, filter 5 (songs plus
			// albums) keeps song and album pairs and drops artist pairs.
			filtered |= pair.type == SearchManager.MatchPair.TYPE_ALBUM ? (mFilter & FILTER_ALBUMS) > 0 : false;
			filtered |= pair.type == SearchManager.MatchPair.TYPE_ARTIST ? (mFilter & FILTER_ARTISTS) > 0 : false;
			filtered |= pair.type == SearchManager.MatchPair.TYPE_SONG ? (mFilter & FILTER_SONGS) > 0 : false;
			if (filtered)
				mFilteredPairs.add(pair);
		}
	}

	@Override
	protected ArrayList<SearchItem> getAllItems(DataBaseAdapter db, int offset,
			int length, String where) throws SQLException {

		
		// Each map goes from an entity id to its slot in the page, which is the list index minus
		// offset. If the same id and type occur twice on a page, the later slot replaces the
		// earlier one.
		HashMap<Integer, Integer> songIds = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> albumIds = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> artistIds = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> playlistIds = new HashMap<Integer, Integer>();
		
		// Clamps the page to the filtered size. For example, with 25 pairs, offset 20 and length
		// 10, end is 25 and the page has 5 slots.
		int end = Math.min(offset + length, mFilteredPairs.size());
		
		for (int i = offset; i < end; i++) {
			SearchManager.MatchPair pair = mFilteredPairs.get(i);
			switch (pair.type) {
			case SearchManager.MatchPair.TYPE_SONG:
				songIds.put(pair.id, i - offset);
				break;
			case SearchManager.MatchPair.TYPE_ALBUM:
				albumIds.put(pair.id, i - offset);
				break;
			case SearchManager.MatchPair.TYPE_ARTIST:
				artistIds.put(pair.id, i - offset);
				break;
			case SearchManager.MatchPair.TYPE_PLAYLIST:
				playlistIds.put(pair.id, i - offset);
				break;
			default:
				break;
			}
		}
		
		// The array has one slot per page position; a slot stays null when the adapter returns no
		// row for its entity.
		SearchItem[] res = new SearchItem[end - offset];
		
		// One query runs per entity type rather than per row, and the where argument is not passed
		// to these queries.
		for (Artist artist : db.getArtistAdapter().select(artistIds.keySet(), null)) {
			SearchItem item = new SearchItem(new ArtistItem(artist));
			res[artistIds.get(artist.getId())] = item;
		}
		
		for (Album album : db.getAlbumAdapter().select(albumIds.keySet(), null)) {
			SearchItem item = new SearchItem(new AlbumItem(album));
			res[albumIds.get(album.getId())] = item;
		}
		
		for (Song song : db.getSongAdapter().select(songIds.keySet(), null)) {
			SearchItem item = new SearchItem(new SongItem(song));
			res[songIds.get(song.getId())] = item;
		}
		
		for (Playlist playlist : db.getPlaylistAdapter().select(playlistIds.keySet(), null)) {
			SearchItem item = new SearchItem(new PlaylistItem(playlist));
			res[playlistIds.get(playlist.getId())] = item;
		}
				
		// Arrays.asList gives a fixed-size view, so it is copied into a resizable ArrayList.
		return new ArrayList<SearchItem>(Arrays.asList(res));
	}

	@Override
	public SearchItem getEmptyItem() {
 		return new SearchItem(null);
	}

}
