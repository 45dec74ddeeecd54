/*
 * Venue is a plain holder for an id, a name and a distance. Unlike the other models it does not
 * extend IModel, so equality stays identity-based.
 */
package cytevel.javacore.models;

public class Venue
{
	public Venue()
	{
		super();
	}

	public void setId(int id)
	{
		mId = id;		
	}

	public void setName(String name)
	{
		mName = name;
	}

	public void setDistance(int distance)
	{
		mDistance = distance;
	}		

	public int getId()
	{
		return mId;
	}

	public String getName()
	{
		return mName;
	}

	public int getDistance()
	{
		return mDistance;
	}

	private int mId;
	private String mName;
	private int mDistance;
}
