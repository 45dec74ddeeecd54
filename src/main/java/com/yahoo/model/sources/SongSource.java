/*
 * Lists songs for a paged view and is the base of the other song sources. getIndexStructure
 * queries songs, optionally only rows whose song_sp_id is null, for ids sorted by title, ignoring
 * case, each with the upper-cased first letter of its title. getAllItems takes a page of getIds(),
 * loads those songs in one adapter call and wraps them as SongItem in page order.
 */
package com.yahoo.model.sources;

import com.yahoo.model.SongItem;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.models.Song;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SongSource extends ListSource<SongItem> {

	private static final long serialVersionUID = 3964431436328454353L;

	@Override
	public SongItem getEmptyItem() {
		return new SongItem(null);
	}
	
	@Override
	public ArrayList<IndexPair> getIndexStructure(DataBaseAdapter db, String where) throws SQLException {
        // The caller's where comes first and the local-only test is ANDed after it; with neither,
        // w is null and no WHERE clause is added.
        StringBuilder sb = new StringBuilder();
        if (where != null) sb.append(where);
        if (isLocalOnly()) {
        	if (sb.length() > 0) sb.append(" AND ");
        	sb.append(String.format("%s IS NULL", "song_sp_id"));
    	}
        String w;
        if (sb.length() > 0) 
        	w = sb.toString();
        else w = null;
		String sql =
		String.format("SELECT %s, upper(substr(%s,1,1)) as letter from %s %s order by %s COLLATE NOCASE", 
				"song_id", 
				"song_title", 
				"songs",
				w != null ? " WHERE " + w : "", 
				"song_title");
		IJavaCoreCursor cursor = null;
		ArrayList<IndexPair> res = new ArrayList<IndexPair>();	
		try {
			cursor = db.executeStatement(sql, null);
			while (cursor.moveToNext()) {
				IndexPair pair = new IndexPair();
				pair.index = cursor.getInt(cursor.getColumnIndex("song_id"));
				pair.letter = cursor.getString(cursor.getColumnIndex("letter"));
				res.add(pair);
			}
			return res;
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	
	
	@Override
	public ArrayList<SongItem> getAllItems(DataBaseAdapter db, int offset, int length, String where) throws SQLException {
		// The end is clamped to the id count; for example, with 30 ids, offset 20 and length 20,
		// the page is ids 20 to 29.
		List<Integer> ids = getIds().subList(offset, Math.min(offset + length, getIds().size()));
		ArrayList<Song> songs = db.getSongAdapter().select(ids, where);
		HashMap<Integer, Song> map = new HashMap<Integer, Song>();
		for (Song s : songs) {
			map.put(s.getId(), s);
		}
		ArrayList<SongItem> items = new ArrayList<SongItem>(ids.size());
		synchronized (this) {
			for (Integer id : ids) {
				 // Ids the adapter did not return become SongItems that wrap null, which keeps
				 // positions aligned with the page.
				 items.add(new SongItem(map.get(id)));
			}
			return items;
		}
	}

}
