/*
 * RecognizedSong holds a recognition result as plain strings: the song name, artist, album, cover
 * art, a server id and the file path. It exposes the name, artist and album through the Share
 * interface. Its int id defaults to 0 and equality compares ids alone, so instances that have not
 * yet been given ids are equal to each other.
 */
package cytevel.javacore.models;

import cytevel.javacore.requests.server.PostToSocialNetworkRequest;

public class RecognizedSong extends IModel implements PostToSocialNetworkRequest.Share
{

	public RecognizedSong() {}

	/**
	 * The second argument becomes the path returned by getFilePath, and the third becomes the
	 * server id.
	 */
	public RecognizedSong(String name, String fileName, String song_id)
	{
		this.mName = name;
		this.mData = fileName;
		this.mServerId = song_id;
	}

	private static final long serialVersionUID = -8595116514528446640L;

	@Override
	public Integer getId()
	{
		return mId;
	}
	public void setId(int id)
	{
		mId = id;
	}
	@Override
	public Integer getContentHash()
	{
		return mId;
	}

	@Override
	public String getName()
	{
		return mName;
	}
	public void setName(String name)
	{
		mName = name;
	}
	public void setAlbum(String album)
	{
		mAlbum = album;
	}
	public void setArtist(String artist)
	{
		mArtist = artist;
	}
	public void setCoverArt(String value)
	{
		mCoverArt = value;
	}
	public String getCoverArt()
	{
		return mCoverArt;
	}
	@Override
	public String getServerId()
	{
		return mServerId;
	}
	
	public void setServerId(String serverId)
	{
		this.mServerId = serverId;
	}
	public String getFilePath()
	{
		return mData;
	}

	private int mId;
	private String mName;
	private String mData;
	private String mServerId;
	private String mCoverArt;
	private String mArtist;
	private String mAlbum;
	@Override
	public String getArtistName()
	{
		return mArtist;
	}
	@Override
	public String getAlbumName()
	{
		return mAlbum;
	}
	@Override
	public String getSongName()
	{
		return mName;
	}

}
