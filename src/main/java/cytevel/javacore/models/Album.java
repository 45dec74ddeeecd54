/*
 * Album is a song container keyed by its id. Its songs and its song count come from song rows
 * whose song_album_id equals this album's id, fetched through the database adapter's song adapter.
 * Equality and hashing follow the id alone, so two albums with the same title but different ids
 * differ. The comparator orders albums by title, then by the additional text. The counting query
 * caches its result in the same field that setSongCount writes, so getSongsCount() returns
 * whichever of the two ran last.
 */
package cytevel.javacore.models;

import cytevel.javacore.db.DataBaseAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;

public class Album extends SongContainer
{
	/**
	 * Null albums and null titles both sort as the empty string. When titles tie and both albums
	 * have additional text, that text decides, so "Live"/"CD1" sorts before "Live"/"CD2"; if
	 * either additional value is null, the tie stays 0.
	 */
	public static class AlbumComparator implements Comparator<Album>
	{

		@Override
		public int compare(Album o1, Album o2)
		{
			String o1Str = o1 == null ? "" : o1.getName() == null ? "" : o1.getName();
			String o2Str = o2 == null ? "" : o2.getName() == null ? "" : o2.getName();
			int cmp = o1Str.compareTo(o2Str);
			if ( cmp == 0 && o1 != null && o2 != null && o1.mAdditional != null && o2.mAdditional != null)
				return o1.mAdditional.compareTo(o2.mAdditional);
			return cmp; 
		}
		
	}
	private static final long serialVersionUID = 6000040703595498862L;

	public Album()
	{
		this(null, null, null);
	}

	public Album(Integer id)
	{
		this(id, null, null);
	}

	public Album(String title)
	{
		this(null,title,null);
	}
	
	public Album(Integer id, String title)
	{
		this(id,title,null);
	}

	public Album(Integer id, String title, String additional)
	{
		mId = id;
		mTitle = title;
		setAdditional(additional);
		
	}

	@Override
	public String getName()
	{
		return mTitle;
	}
	public void setName(String mTitle)
	{
		this.mTitle = mTitle;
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

	public void setArtwork(Artwork mArtwork)
	{
		this.mArtwork = mArtwork;
	}

	public Artwork getArtwork()
	{
		return mArtwork;
	}

	@Override
	public String toString()
	{
		return mTitle;
	}
	
	@Override
	public ArrayList<Song> getSongs(DataBaseAdapter dba, String filter, int offset, int count) throws SQLException
	{
		String where;
		// The filter is raw SQL text joined with AND, and results are ordered by song_track. For
		// id 7 and filter "x = 1" the clause is "song_album_id = 7 AND x = 1".
		if(filter != null)
			where = String.format("song_album_id = %d AND %s", getId(), filter);
		else
			where = String.format("song_album_id = %d", getId());
		return dba.getSongAdapter().select(where, offset, count, "song_track");
	}
	
	@Override
	public Integer getContentHash()
	{
		return mId;
	}

	public void setAdditional(String mAdditional)
	{
		this.mAdditional = mAdditional;
	}

	public String getAdditional()
	{
		return mAdditional;
	}
	
	@Override
	public String getListenType()
	{
		return "album";
	}

	public void setSongCount(int songCount)
	{
		this.mSongCount = songCount;
	}

	@Override
	public int getSongsCount()
	{
		return this.mSongCount;
	}
	public void setAlbumArtist(String mAlbumArtist)
	{
		this.mAlbumArtist = mAlbumArtist;
	}

	public String getAlbumArtist()
	{
		return mAlbumArtist;
	}

	@Override
	public int getSongsCount(DataBaseAdapter dba, String filter) throws SQLException
	{
		// With no filter the clause becomes "song_album_id = 7 " with a trailing space; with a
		// filter, " AND " plus the filter follows that space.
		String addQuery = filter!=null ? " AND " + filter : "";
		String query = "%s = %d %s";
		query = String.format(query, "song_album_id", getId(), addQuery);
		// The count is stored as well as returned, which replaces any value given to setSongCount.
		mSongCount = dba.getSongAdapter().getCount(query);
		return mSongCount;
	}

	public void setRemoteSongCount(int count)
	{
		this.mRemoteSongCount = count;
		
	}
	public int getRemoteSongCount()
	{
		return this.mRemoteSongCount;
		
	}

	public void setArtistId(Integer mArtistId)
	{
		this.mArtistId = mArtistId;
	}

	public Integer getArtistId()
	{
		return mArtistId;
	}

	private Integer mArtistId;
	private int mSongCount;
	private int mRemoteSongCount;
	private String mAdditional;
	private Integer mId;
	private String mTitle;
	private String mAlbumArtist;
	private Artwork mArtwork;
}
