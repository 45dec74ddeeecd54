/*
 * Serves a fixed list of song ids as the index, in the given order and with an empty letter for
 * every entry; item loading comes from SongSource.
 */
package com.yahoo.model.sources;

import cytevel.javacore.db.DataBaseAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MusicPlayerSource extends SongSource {

	private static final long serialVersionUID = 1230521254283533513L;
	/**
	 * Stored as passed, not copied, so later changes to the list show up in the next index build.
	 */
	private final List<Integer> _ids;
	
	public MusicPlayerSource(List<Integer> ids) {
		super();
		this._ids = ids;
	}
	
	@Override
	public ArrayList<IndexPair> getIndexStructure(DataBaseAdapter db, String where) throws SQLException {
	    ArrayList<IndexPair> res = new ArrayList<IndexPair>();
	    // The where argument is ignored, and duplicate ids are kept as separate entries.
	    for (Integer id : this._ids) {
	    	IndexPair ip = new IndexPair();
	    	ip.index = id;
	    	ip.letter = "";
	    	res.add(ip);
	    }
		return res;
	}
}
