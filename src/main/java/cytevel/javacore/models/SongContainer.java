/*
 * Common contract for albums, artists and playlists: fetch a page of songs by filter, offset and
 * length, give a listen type string, and report both a cached song count and a count read from the
 * database.
 */
package cytevel.javacore.models;

import cytevel.javacore.db.DataBaseAdapter;

import java.sql.SQLException;
import java.util.ArrayList;

public abstract class SongContainer extends IModel
{

	private static final long serialVersionUID = 7516698353866513660L;
	
	public abstract ArrayList<Song> getSongs(DataBaseAdapter dba, String filter, int offset, int length) throws SQLException;
	public abstract String getListenType();
	public abstract int getSongsCount();
	/**
	 * Counting without a filter passes null, which the subclasses treat as no extra condition.
	 */
	public int getSongsCount(DataBaseAdapter dba) throws SQLException
	{
		return getSongsCount(dba,null);
	}
	public abstract int getSongsCount(DataBaseAdapter dba, String filter) throws SQLException;

}
