/*
 * Listen records one play of a song. The constructor fixes the song, the source type and the local
 * time-zone offset, and mDate starts at the moment of construction. When playback stops,
 * setEndPlay records the elapsed seconds, the player's repeat mode as text, and the action, such
 * as one of the ACTION_ values. The id and the location are set separately.
 */
package cytevel.javacore.models;

import cytevel.javacore.media.SongPlayer;

import java.util.Calendar;

public class Listen extends IModel
{
	private static final long serialVersionUID = 1L;

	/**
	 * These are the texts getMode returns after setEndPlay has mapped the player's repeat mode.
	 */
	private static final String MODE_REPEAT_OFF = "repeat off";
	private static final String MODE_REPEAT_ALL = "repeat all";
	private static final String MODE_REPEAT_ONE = "repeat one";
	
	public static final String SOURCE_PLAYLIST = "playlist";
	public static final String SOURCE_ALBUM = "album";
	public static final String SOURCE_ARTIST = "artist";
	public static final String SOURCE_SMART_SHUFFLE = "smart shuffle";
	public static final String SOURCE_RANDOM_SHUFFLE = "random shuffle";
	public static final String SOURCE_LIST = "list";
	
	public static final String ACTION_COMPLETE = "complete";
	public static final String ACTION_SKIP = "skip";
	public static final String ACTION_BACK = "back";

	
	public Listen(Song listenSong, String sourceType)
	{
        // GMT offset in minutes, including daylight saving
	    Calendar calendar = Calendar.getInstance();
	    int gmtOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
	    // ZONE_OFFSET plus DST_OFFSET is in milliseconds, so dividing by 60000 stores minutes. For
	    // example, UTC+5:30 gives 19800000 ms, which becomes 330 minutes.
	    mTimeZone = gmtOffset / 60000;
		mSourceType = sourceType;
		mListenSong = listenSong;
	}

	public void setEndPlay(SongPlayer player, String action)
	{
        // The elapsed milliseconds since mDate are cast to int and then divided by 1000, giving
        // whole seconds; 90500 ms gives 90.
        mEndTime = (int) (System.currentTimeMillis() - mDate) / 1000;
        // A repeat mode that matches none of the three cases leaves mMode as it was, which is null
        // if it was never set.
        switch (player.getRepeatMode())
        {
        case SongPlayer.REPEAT_OFF:
        	mMode = MODE_REPEAT_OFF;
        	break;
        case SongPlayer.REPEAT_ALL:
        	mMode = MODE_REPEAT_ALL;	
        	break;
        case SongPlayer.REPEAT_ONCE:
        	mMode = MODE_REPEAT_ONE;
        	break;
        default:
        	break;
        	
        }
		mAction = action;
	}

	public long getStartTime()
	{
		return mDate;
	}

	public int getEndTime()
	{
		return mEndTime;
	}
	public void setEndTime(int mEndTime)
	{
		this.mEndTime = mEndTime;
	}
	public int getTimeZone()
	{
		// The stored minutes are divided by 60 with integer division, so 330 minutes reports 5 and
		// the half hour is dropped.
		return mTimeZone/60;
	}
	public long getDate()
	{
		return mDate;
	}
	public String getSourceType()
	{
		return mSourceType;
	}
	
	public String getMode()
	{
		return mMode;
	}
	public String getAction()
	{
		return mAction;
	}
	public void setAction(String mAction)
	{
		this.mAction = mAction;
	}

	public void setMode(String mode)
	{
		mMode = mode;
	}

	public Song getListenSong()
	{
		return mListenSong;
	}

	/**
	 * mDate is the start time setEndPlay measures from, so changing it before setEndPlay changes
	 * the recorded duration.
	 */
	public void setDate(long mDate)
	{
		this.mDate = mDate;
	}

	@Override
	public Integer getId()
	{
		return mId;
	}

	@Override
	public Integer getContentHash()
	{
		// Equality uses the Integer id, so two listens whose ids are both null compare equal.
		return getId();
	}

	@Override
	public String getName()
	{
		return null;
	}

	public void setId(Integer id)
	{
		mId = id;
	}

	public void setLongtitude(Float mLongtitude)
	{
		this.mLongtitude = mLongtitude;
	}

	public Float getLongtitude()
	{
		return mLongtitude;
	}

	public void setLatitude(Float mLatitude)
	{
		this.mLatitude = mLatitude;
	}

	public Float getLatitude()
	{
		return mLatitude;
	}

	private final String mSourceType;
	private long mDate= System.currentTimeMillis();
    private int mEndTime;
    private final int mTimeZone;
	private String mMode;
	private final Song mListenSong;
	private String mAction;
	private Integer mId;
	private Float mLongtitude;
	private Float mLatitude;

}
