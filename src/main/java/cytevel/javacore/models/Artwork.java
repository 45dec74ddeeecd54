/*
 * Artwork wraps an image file path, which also serves as its name; equality and hashing follow the
 * path's hash code, so two artworks with the same path are equal whatever their ids.
 */
package cytevel.javacore.models;

public class Artwork extends IModel
{
	public Artwork(String path)
	{
		super();
		mFilePath = path;
	}

	private static final long serialVersionUID = 1783380026173177730L;

	@Override
	public Integer getId()
	{
		return mId;
	}

	@Override
	public String getName()
	{
		return mFilePath;
	}
	
	public void setId(int id)
	{
		this.mId = id;		
	}
	@Override
	public Integer getContentHash()
	{
		return mFilePath.hashCode();
	}
	
	private String mFilePath;
	private Integer mId;

}
