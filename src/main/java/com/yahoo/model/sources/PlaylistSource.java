/*
 * Lists playlists for a paged view. getIndexStructure runs one SQL query that returns playlist ids
 * sorted by name, ignoring case, each with the upper-cased first letter of its name. The query can
 * also be narrowed to playlists with local songs or to mutable ones. getAllItems takes a page of
 * ids from getIds(), loads those playlists in one adapter call and wraps them as PlaylistItem in
 * page order.
 */
package com.yahoo.model.sources;

import com.yahoo.model.PlaylistItem;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.models.Playlist;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlaylistSource extends ListSource<PlaylistItem> {

	private static final long serialVersionUID = 512916714902175766L;
	
	/**
	 * Off by default; once setMutable(true) is called, later index queries add the flags
	 * condition.
	 */
	private boolean isMutable = false;
	
	@Override
	public ArrayList<PlaylistItem> getAllItems(DataBaseAdapter db, int offset, int length, String where) throws SQLException {
		// The page end is clamped to the id count, but offset itself must lie between zero and
		// that count or subList throws.
		List<Integer> ids = getIds().subList(offset, Math.min(offset + length, getIds().size()));
		ArrayList<Playlist> playlists = db.getPlaylistAdapter().select(ids, where);
		ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>();
		// Keys the loaded playlists by id so they can be put back in page order, whatever order
		// the adapter returns them in.
		HashMap<Integer, Playlist> map = new HashMap<Integer, Playlist>();
		for (Playlist p : playlists) {
			map.put(p.getId(), p);
		}
		synchronized (this) {
			for (Integer id : ids) {
				// Ids with no loaded playlist, for example rows excluded by where, are skipped, so
				// the result can be shorter than the page.
				if (map.containsKey(id)) 
					items.add(new PlaylistItem(map.get(id)));
			}
			return items;
		}
	}
	
	@Override
	protected ArrayList<IndexPair> getIndexStructure(DataBaseAdapter db, String where) throws SQLException {
	    StringBuilder sb = new StringBuilder();
	    if (where != null) sb.append(where);
	    if (isLocalOnly()) {
	    	if (sb.length() > 0) sb.append(" AND ");
	    	// Local-only keeps playlists whose total song count is greater than their remote song
	    	// count.
	    	sb.append(String.format("%s > %s", "playlist_song_count", "playlist_remote_song_count"));
	    }
	    if (isMutable) {
	    	// only playlists whose flag bit 1 is not set
	    	if (sb.length() > 0) sb.append(" AND ");
	    	sb.append(String.format("%s & %d = 0", "playlist_flags", Playlist.FLAGS_IMMUTABLE));
	    }
	    String w;
	    if (sb.length() > 0) 
	    	w = sb.toString();
	    else w = null;
	    String sql =
		String.format("SELECT %s, upper(substr(%s,1,1)) as letter from %s %s order by %s COLLATE NOCASE", 
				"playlist_id", 
				"playlist_name", 
				String.format("playlists LEFT JOIN object_flags ON objflags_rowid = playlist_id AND objflags_object_type = %d", Playlist.OBJECT_TYPE),
				w != null ? " WHERE " + w : "", 
				"playlist_name");
		IJavaCoreCursor cursor = null;
		ArrayList<IndexPair> res = new ArrayList<IndexPair>();	
		try {
			cursor = db.executeStatement(sql, null);
			while (cursor.moveToNext()) {
				IndexPair pair = new IndexPair();
				pair.index = cursor.getInt(cursor.getColumnIndex("playlist_id"));
				pair.letter = cursor.getString(cursor.getColumnIndex("letter"));
				res.add(pair);
			}
			return res;
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	@Override
	public PlaylistItem getEmptyItem() {	
		return new PlaylistItem(null);
	}

	public void setMutable(boolean b) {
		isMutable = b;		
	}
	

}
