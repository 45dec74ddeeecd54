/*
 * Indexes the songs of one SongContainer, optionally only those whose song_sp_id is null, pairing
 * each song id with the first character of its name. Item loading comes from SongSource.
 */
package com.yahoo.model.sources;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.models.Song;
import cytevel.javacore.models.SongContainer;

import java.sql.SQLException;
import java.util.ArrayList;

public class SongContainerSource extends SongSource {

	private final SongContainer mContainer;


	private static final long serialVersionUID = 2917619467048831036L;

	public SongContainerSource(SongContainer provider) {
		super();
		this.mContainer = provider;
	}
	
	@Override
	public ArrayList<IndexPair> getIndexStructure(DataBaseAdapter db, String where) throws SQLException {
		String w = where;
		// The local-only condition comes first and the caller's where is ANDed after it. When not
		// local-only, w stays the caller's where.
		if (isLocalOnly()) {
        StringBuilder sb = new StringBuilder();
        	sb.append(String.format("%s IS NULL", "song_sp_id"));
        	if (where != null)
        		sb.append(" AND " + where);
        	w = sb.toString();
    	}
		// Fetches the whole container with no offset or length and keeps the order the container
		// returns.
		ArrayList<Song> songs = mContainer.getSongs(db, w, DataBaseAdapter.NO_OFFSET,DataBaseAdapter.NO_LENGTH);     
		ArrayList<IndexPair> res = new ArrayList<IndexPair>();
		for (Song song : songs ) {
			IndexPair pair = new IndexPair();
			pair.index = song.getId();
			// The letter is not upper-cased, unlike the SQL-built indexes; an empty name gives an
			// empty letter.
			pair.letter = song.getName().length() > 0 ? song.getName().substring(0 , 1) : "";
			res.add(pair);
		}
		
		return res;
	}
	
}
