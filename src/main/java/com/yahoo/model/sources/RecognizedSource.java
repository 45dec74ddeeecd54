/*
 * Lists recognized songs for a paged view. getIndexStructure queries recognized_songs for ids,
 * highest id first, each with the upper-cased first letter of its title. getAllItems loads a page
 * of those ids through the recognized-song adapter and wraps each one in a RecognizedSongItem.
 */
package com.yahoo.model.sources;

import com.yahoo.model.RecognizedSongItem;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.models.RecognizedSong;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecognizedSource extends ListSource<RecognizedSongItem> {

	private static final long serialVersionUID = -4545314840964326342L;
	
	public RecognizedSource() {
	}

	@Override
	public RecognizedSongItem getEmptyItem() {
		return new RecognizedSongItem(null);
	}
	
	@Override
	protected ArrayList<IndexPair> getIndexStructure(DataBaseAdapter db, String where) throws SQLException {
		// The result is sorted by rs_id descending, not by title, so entries with the same letter
		// are not grouped together.
		String sql =
		String.format("SELECT %s, upper(substr(%s,1,1)) as letter from %s %s order by %s DESC", 
				"rs_id", 
				"rs_title", 
				"recognized_songs",
				where != null ? " WHERE " + where : "", 
				"rs_id");
		IJavaCoreCursor cursor = null;
		ArrayList<IndexPair> res = new ArrayList<IndexPair>();	
		// The finally block closes the cursor whether the loop completes or a call inside it
		// throws.
		try {
			cursor = db.executeStatement(sql, null);
			while (cursor.moveToNext()) {
				IndexPair pair = new IndexPair();
				pair.index = cursor.getInt(cursor.getColumnIndex("rs_id"));
				pair.letter = cursor.getString(cursor.getColumnIndex("letter"));
				res.add(pair);
			}
			return res;
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	@Override
	protected ArrayList<RecognizedSongItem> getAllItems(DataBaseAdapter db,
			int offset, int length, String where) throws SQLException {
		// The page end is clamped to the id count; an offset past that count makes subList throw.
		List<Integer> ids = getIds().subList(offset, Math.min(offset + length, getIds().size()));
		ArrayList<RecognizedSong> rs = db.getRecognizedSongAdapter().select(ids, where);
		HashMap<Integer, RecognizedSong> map = new HashMap<Integer, RecognizedSong>();
		for (RecognizedSong s : rs) {
			map.put(s.getId(), s);
		}
		ArrayList<RecognizedSongItem> items = new ArrayList<RecognizedSongItem>();
		// Unlike the playlist source, an id with no loaded row still yields an item that wraps
		// null, so the page has exactly one item per id.
		for (Integer id : ids) {
			items.add(new RecognizedSongItem(map.get(id)));
		}
		return items;
	}

}
