/*
 * Song is the track model: an id, a title, a file url, an optional album, artist and artwork, plus
 * sync and upload fields that are only stored and returned. Equality and hashing follow the id
 * alone. Through the Share interface it reports its title and the names of its album and artist,
 * using "" where either is missing. SongComparator orders songs by title, then album, then artist,
 * then url.
 */
package cytevel.javacore.models;

import cytevel.javacore.requests.server.PostToSocialNetworkRequest;

import java.util.Comparator;

public class Song extends IModel implements PostToSocialNetworkRequest.Share
{
	public Song()
	{
		this(null,null,null);
	}
	
	public Song(Integer id)
	{
		this(id, null, null);
	}
	
	public Song(String title)
	{
		this(null, null, title);
	}
	
	/**
	 * Every other constructor forwards here, passing null for the values it does not take.
	 */
	public Song(Integer id, Album album, String title)
	{
		this.mId = id;
		this.mAlbum = album;
		this.mTitle = title;
	}

	private static final long serialVersionUID = -4358399616296688427L;

	
	public Object getUserData()
	{
		return mUserData;
	}

	public void setUserData(Object mUserData)
	{
		this.mUserData = mUserData;
	}

	
	
	public void setServerId(String serverId)
	{
		this.mServerId = serverId;
	}
	
	@Override
	public String getServerId()
	{
		return mServerId;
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
	
	public void setUrl(String url)
	{
		this.mUrl = url;
	}
	
	/**
	 * Returns the value stored by setUrl.
	 */
	public String getFileName()
	{
		return mUrl;
	}

	@Override
	public Integer getId()
	{
		return this.mId;
	}
	
	public void setId(Integer mId)
	{
		this.mId = mId;
	}
		
	/**
	 * Returns null until setDuration is called.
	 */
	public Long getDuration()
	{
		return mDuration;
	}
	public void setDuration(long mDuration)
	{
		this.mDuration = mDuration;
	}
	public void setAlbum(Album album)
	{
		this.mAlbum = album;
	}

	@Override
	public String toString()
	{
		// A missing album or artist appears as the text "null", because string concatenation turns
		// a null reference into "null". A present one uses its toString, which returns the title
		// or name.
		return mTitle + " " + getArtist() + " " + getAlbum();
	}

	public Album getAlbum()
	{
		return mAlbum;
	}

	public Artist getArtist()
	{
		return mArtist;
	}

	public void setArtist(Artist mArtist)
	{
		this.mArtist = mArtist;
	}

	public void setUploadId(String uploadId)
	{
		this.mUploadId = uploadId;
	}

	public String getUploadId()
	{
		return mUploadId;
	}

	public Artwork getArtwork()
	{
		return mArtwork;
	}

	public void setArtwork(Artwork artwork)
	{
		this.mArtwork = artwork;
	}

	public void setTrackNo(int trackNo)
	{
		this.mTrackNo = trackNo;
	}
	/**
	 * Returns null until setTrackNo is called.
	 */
	public Integer getTrackNo()
	{
		return mTrackNo;
	}


	@Override
	public String getArtistName()
	{
		// Returns "" rather than null when no artist is attached, but an attached artist with a
		// null name still yields null.
		return getArtist() != null ? getArtist().getName() : "";
	}


	@Override
	public String getAlbumName()
	{
		return getAlbum() != null ? getAlbum().getName() : "";
	}


	@Override
	public String getSongName()
	{
		return mTitle;
	}

	public static class SongComparator implements Comparator<Song>
	{
		/**
		 * These comparators hold no state and are shared by every compare call.
		 */
		private static Album.AlbumComparator mAlbumComparator = new Album.AlbumComparator();
		private static Artist.ArtistComparator mArtistComparator = new Artist.ArtistComparator();
		
		@Override
		public int compare(Song o1, Song o2)
		{
			// The title decides first. On a tie, the album comparator runs only when the first
			// song has an album, and its null handling covers a missing album on the second song;
			// artists are handled the same way. Songs that tie on all three fall back to comparing
			// urls; for example, two songs titled "Intro" on albums both named "A" are ordered by
			// their urls.
			int cmp = o1.mTitle.compareTo(o2.mTitle);
			if ( cmp == 0 )
			{
				if ( o1.mAlbum != null )
				{
					cmp = mAlbumComparator.compare(o1.mAlbum, o2.mAlbum);
					if ( cmp != 0 )
						return cmp;
				}
				if ( o1.mArtist != null )
				{
					cmp = mArtistComparator.compare(o1.mArtist, o2.mArtist);
					if ( cmp != 0 )
						return cmp;
				}
				
				return o1.mUrl.compareTo(o2.mUrl);
			}
			return cmp; 
		}
		
	}

	public void setHash(Integer mHash)
	{
		this.mHash = mHash;
	}

	public Integer getHash()
	{
		return mHash;
	}
	
	@Override
	public Integer getContentHash()
	{
		return mId;
	}
	public static final int OBJECT_TYPE = 1;
	/**
	 * These are cache-state bits meant to be combined; with both set the value is 0x03.
	 */
	public static final int FLAG_SONG_IN_CACHE = 0x01;
	public static final int FLAG_SONG_IN_SMART_CACHE = 0x02;

	
	
	
	public void setSyncPoint(Integer syncPoint)
	{
		this.mSyncPoint = syncPoint;
	}

	public Integer getSyncPoint()
	{
		return mSyncPoint;
	}
	public void setFileSize(Integer fileSize)
	{
		this.mFileSize = fileSize;
	}

	public Integer getFileSize()
	{
		return mFileSize;
	}

	public void setInsertionDate(Integer mInsertionDate)
	{
		this.mInsertionDate = mInsertionDate;
	}

	public Integer getInsertionDate()
	{
		return mInsertionDate;
	}


	private Album mAlbum;
	private Artist mArtist;
	private Integer mId;
	private Long mDuration;
	private String mTitle;
	private String mUrl;
	private Object mUserData;
	private String mUploadId;
	private Artwork mArtwork;
	private Integer mTrackNo;
	private Integer mHash;
	private String mServerId;
	private Integer mSyncPoint;
	private Integer mFileSize;
	private Integer mInsertionDate;
	
}
