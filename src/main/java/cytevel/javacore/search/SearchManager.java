/*
 * Declares loading and querying for search managers; MatchPair carries a result's id, its weight
 * and a TYPE_ constant for its kind, and LoadListener is the callback passed to load.
 */
package cytevel.javacore.search;

import java.util.Collection;

public interface SearchManager {
   
    public class MatchPair {
        
    	public static final int TYPE_SONG = 1;
    	public static final int TYPE_ARTIST = 2;
    	public static final int TYPE_ALBUM = 3;
    	public static final int TYPE_PLAYLIST = 4;
    	
        public int id;

        public int weight;
        
        public int type;
        
    };
    
    public interface LoadListener {
    	
    	public void onLoad();
    }
    
    public void load(LoadListener loadListener);
    
    public Collection<MatchPair> match(String expr);
    
}
