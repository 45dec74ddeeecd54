/*
 * Maps a type constant to a search manager; only BIGRAM is handled, and any other value throws a
 * RuntimeException.
 */
package cytevel.javacore.search;

import cytevel.javacore.JavaCore;

public class SearchFactory {
	
	public static final int BIGRAM = 1;
	
	public static BigramSearchManager createSearchEngine(JavaCore javaCore, int searchEngineType ) {
		switch (searchEngineType) {
		case BIGRAM :
			return new BigramSearchManager(javaCore);
		default :
			throw new RuntimeException("unsuported type");
		}
	}
	
}
