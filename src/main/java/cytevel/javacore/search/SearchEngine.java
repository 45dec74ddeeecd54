/*
 * Base for a text index tagged with an int type, which implementations copy into each MatchPair
 * they return; subclasses supply adding, updating, removing and matching by id.
 */
package cytevel.javacore.search;

import cytevel.javacore.models.IModel;

import java.io.IOException;
import java.util.Collection;

public abstract class SearchEngine {
 
    private int mType;
    
    public SearchEngine(int type) {
		mType = type;
    }
    
    public int getType() {
    	return mType;
    }
    
    public abstract <T extends IModel> void addString(Collection<T> items) throws IOException;
    
    public abstract void addString(int key, String string) throws IOException;
    
	public abstract void updateString(int oldKey, int key, String string) throws IOException;

	public abstract void removeString(int oldKey);
    
    public abstract Collection<SearchManager.MatchPair> matches(String expr);


}
