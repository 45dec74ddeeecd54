/*
 * Base type for the models: each subclass supplies an id, a name and a content hash, and equals
 * and hashCode are built on the content hash rather than on id or name.
 */
package cytevel.javacore.models;

import java.io.Serializable;

public abstract class IModel implements Serializable, Comparable<IModel>
{
	private static final long serialVersionUID = 1244766898519383845L;
	
	public abstract Integer getId();
	public abstract String getName();
	public abstract Integer getContentHash();


	@Override
	public boolean equals(Object obj)
	{
        boolean result = false;
        if (this == obj)
            result = true;
        else if (!(obj instanceof IModel))
            result = false;
        else
        {
        	IModel that = (IModel) obj;
            // Two models with null content hashes are equal. Models of different subclasses are
            // also equal when their hashes match, since only the IModel type is checked.
            result = ((this.getContentHash() == null)
                         ? (that.getContentHash() == null)
                         : (this.getContentHash().equals(that.getContentHash())));
        }
        return result;
	}
	@Override
	public int hashCode()
	{
		// A null content hash hashes to 1.
		return getContentHash() == null ? 1 : getContentHash().hashCode();
	}
	
	@Override
	public int compareTo(IModel o)
	{
		// Ordering follows getId, not the content hash used by equals.
		return this.getId().compareTo(o.getId() );
	}
	
	
}
