/*
 * Artist mirrors Album as a song container keyed by id. Its songs and counts come from song rows
 * whose song_artist_id equals this artist's id, and equality and hashing follow the id alone. Its
 * comparator orders by name only, with no tie-breaker.
 */
package cytevel.javacore.models;

import cytevel.javacore.db.DataBaseAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;

public class Artist extends SongContainer
{
	public static class ArtistComparator implements Comparator<Artist>
	{
		@Override
		public int compare(Artist o1, Artist o2)
		{
			// Null artists and null names both sort as "", so they tie with each other and come
			// before any non-empty name.
			String o1Str = o1 == null ? "" : o1.mName == null ? "" : o1.mName;
			String o2Str = o2 == null ? "" : o2.mName == null ? "" : o2.mName;
			return o1Str.compareTo(o2Str);
		}
	}
	private final static long serialVersionUID = -1570908168818342322L;

	public Artist()
	{
		this(null, null);
	}

	public Artist(Integer id)
	{
		this(id, null);
	}

	public Artist(String name)
	{
		this(null, name);
	}
	
	public Artist(Integer id, String name)
	{
		mName =	name;
		mId = id;
	}
	
	public void setName(String mName)
	{
		this.mName = mName;
	}
	
	@Override
	public String getName()
	{
		return mName;
	}
	
	
	@Override
	public Integer getId()
	{
		return mId;
	}
	
	public void setId(Integer mId)
	{
		this.mId = mId;
	}

	@Override
	public String toString()
	{
		return mName;
	}
	
	@Override
	public ArrayList<Song> getSongs(DataBaseAdapter dba, String filter, int offset, int count) throws SQLException
	{
		String where;
		// For id 3 and filter "x = 1" the clause is "song_artist_id = 3 AND x = 1". Unlike the
		// album query, this calls the select overload that takes no ordering column.
		if(filter != null)
			where = String.format("song_artist_id = %d AND %s", getId(), filter);
		else
			where = String.format("song_artist_id = %d", getId());
		return dba.getSongAdapter().select(where, offset, count);		
	}
	
	@Override
	public Integer getContentHash()
	{
		return mId;
	}
	
	@Override
	public String getListenType()
	{
		return "artist";
	}

	public void setSongsCount(int songCount)
	{
		this.mSongCount = songCount;
	}

	@Override
	public int getSongsCount()
	{
		return this.mSongCount;
	}

	@Override
	public int getSongsCount(DataBaseAdapter dba, String filter) throws SQLException
	{
		// Builds, for example, "song_artist_id = 3  AND x" for filter "x". The fetched count then
		// replaces the value given to setSongsCount.
		String addQuery = filter!=null ? " AND " + filter : "";
		String query = "%s = %d %s";
		query = String.format(query, "song_artist_id", getId(), addQuery);
		mSongCount = dba.getSongAdapter().getCount(query);
		return mSongCount;
	}

	public void setSongRemoteCount(int count)
	{
		this.mSongRemoteCount = count;
		
	}
	public int getSongRemoteCount()
	{
		return this.mSongRemoteCount;
		
	}

	private int mSongCount;
	private int mSongRemoteCount;
	private String mName;
	private Integer mId;
}
