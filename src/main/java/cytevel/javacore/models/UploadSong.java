/*
 * UploadSong pairs a song with an offset and a length, both fixed at construction, plus an int id
 * assigned later. Equality compares that id, and getName returns the song's title.
 */
package cytevel.javacore.models;

public class UploadSong extends IModel
{

	private static final long serialVersionUID = -4906682032471059283L;
	public UploadSong(Song song, int start, int len)
	{
		mOffset = start;
		mLength = len; 
		mSong = song;
	}

	public int getLength()
	{
		return mLength;
	}

	public int getOffset()
	{
		return mOffset;
	}
	public Song getSong()
	{
		return mSong;
	}

	public void setId(int id)
	{
		mId = id;
	}

	@Override
	public Integer getId()
	{
		return mId;
	}

	@Override
	public String getName()
	{
		return mSong.getName();
	}

	@Override
	public Integer getContentHash()
	{
		return mId;
	}
	private int mId;
	private final int mOffset;
	private final int mLength;
	private final Song mSong;
	
}
