/*
 * Playlist is a song container whose songs and count are read through the database adapter's
 * playlist adapter. It also holds an in-memory song list that is set and read directly. Equality
 * and hashing follow the hash code of the name, so two playlists with the same name are equal
 * whatever their ids. It keeps two independent bit sets: mFlags uses the SYNCED_FLAGS_ bits, and
 * mNSFlags uses NOTSYNCED_FLAGS_SYNCED.
 */
package cytevel.javacore.models;

import cytevel.javacore.db.DataBaseAdapter;

import java.sql.SQLException;
import java.util.ArrayList;

public class Playlist extends SongContainer
{
	/**
	 * The bits combine with OR and are tested with AND; for example, SYNCED_FLAGS_IMMUTABLE |
	 * SYNCED_FLAGS_SMART is 0x05.
	 */
	public static final int SYNCED_FLAGS_IMMUTABLE = 0x01;
	public static final int SYNCED_FLAGS_PLAY_QUEUE = 0x02;
	public static final int SYNCED_FLAGS_SMART = 0x04;
	public static final int SYNCED_FLAGS_USER = 0x08;
	public static final int SYNCED_FLAGS_HOT = 0x10;

	public static final int NOTSYNCED_FLAGS_SYNCED = 0x01;
	
	/**
	 * These share the value 0x01 with SYNCED_FLAGS_IMMUTABLE and NOTSYNCED_FLAGS_SYNCED, so their
	 * meaning depends on which field they are tested against.
	 */
	public static final int FLAGS_IMMUTABLE = 0x01;
	public static final int FLAGS_SYNCHED = 0x01;

	private static final long serialVersionUID = -5413959336425861299L;
	public static final int OBJECT_TYPE = 2;
	public Playlist(Integer id, String name)
	{
		super();
		this.mName = name;
		this.mId = id;
		mSongs = new ArrayList<Song>();
		// A new playlist starts with only the user bit (0x08) set in mFlags and no bits set in
		// mNSFlags.
		mFlags = SYNCED_FLAGS_USER;
		mNSFlags = 0;
	}
	
	public Playlist(String name)
	{
		this(null, name);
	}
	public Playlist()
	{
		this(null,null);
	}
	
	/**
	 * Returns the Boolean exactly as stored, which is null until setUserPlaylist is called.
	 */
	public Boolean isUserPlaylist() {
		return this.mUserPlaylist;
	}
	
	@Override
	public Integer getId()
	{
		return mId;
	}
	
	@Override
	public ArrayList<Song> getSongs(DataBaseAdapter dba, String filter, int offset, int count) throws SQLException
	{
		return dba.getPlaylistAdapter().getSongs(this, filter, offset, count);
	}
	public ArrayList<Song> getSongs()
	{
		// Returns the list object itself, so changes a caller makes to it show up in this
		// playlist.
		return mSongs;
	}
	public void setSongs(ArrayList<Song> mSongs)
	{
		this.mSongs = mSongs;
	}
	@Override
	public String getName()
	{
		return mName;
	}
	public void setName(String mName)
	{
		this.mName = mName;
	}
	
	public void setId(Integer mId)
	{
		this.mId = mId;
	}
	public void setUserPlaylist(Boolean mIsUserPlaylist)
	{
		this.mUserPlaylist = mIsUserPlaylist;
	}
	
	
	@Override
	public String toString()
	{
		return mName;
	}
	
	@Override
	public Integer getContentHash()
	{
		return mName.hashCode();
	}
	
	@Override
	public String getListenType()
	{
		return "playlist";
	}
	
	private String mName;
	private ArrayList<Song> mSongs;
	private Integer mId;
	private Boolean mUserPlaylist;
	private int mSongCount;
	private int mSongRemoteCount;
	@Override
	public int getSongsCount()
	{
		return this.mSongCount;
	}

	public void setSongCount(int songCount)
	{
		this.mSongCount = songCount;
	}
	@Override
	public int getSongsCount(DataBaseAdapter dba, String filter) throws SQLException
	{
		// The fetched count replaces the cached value that getSongsCount() returns.
		this.mSongCount = dba.getPlaylistAdapter().getSongsCount(this, filter);
		return this.mSongCount;
	}

	public void setSongRemoteCount(int count)
	{
		this.mSongRemoteCount = count;
		
	}
	public int getSongRemoteCount()
	{
		return this.mSongRemoteCount;
		
	}

	private int mFlags;
	private int mNSFlags;
	public void setFlags(int flags)
	{
		this.mFlags = flags;
	}

	public int getFlags()
	{
		return mFlags;
	}
	public void setNSFlags(int nsFlags)
	{
		mNSFlags = nsFlags;
	}
	public int getNSFlags()
	{
		return mNSFlags;
	}

}
