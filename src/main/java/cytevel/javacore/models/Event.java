/*
 * Event records a timestamp, an integer context and an action string, all set by the constructor.
 * Its id is a primitive int, so it reads as 0 until setId is called, and equality compares ids
 * only. getName always returns null.
 */
package cytevel.javacore.models;

public class Event extends IModel
{
	public Event(long ts, int context, String action)
	{
		super();
		setTimeStamp(ts);
		setContext(context);
		setAction(action);
	}

	private static final long serialVersionUID = 1L;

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
		return null;
	}

	public void setTimeStamp(long mTimeStamp)
	{
		this.mTimeStamp = mTimeStamp;
	}

	public long getTimeStamp()
	{
		return mTimeStamp;
	}

	public void setContext(int mContext)
	{
		this.mContext = mContext;
	}

	public int getContext()
	{
		return mContext;
	}

	public void setAction(String mAction)
	{
		this.mAction = mAction;
	}

	public String getAction()
	{
		return mAction;
	}

	private int mId;
	private long mTimeStamp;
	private int mContext;
	private String mAction;
	
}
