/*
 * Tests BigramSearchEngine's adding, removing and updating of strings by id, and its ranked
 * matches for partial queries. A helper collects the result ids in match order.
 */
package cytevel.javacore.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BigramSearchEngineTest {

	/**
	 * Keeps the engine's match order, so comparing with a list also checks the ranking.
	 */
	private static List<Integer> ids(final BigramSearchEngine engine, final String query) {
		final List<Integer> ids = new ArrayList<Integer>();
		for (final SearchManager.MatchPair pair : engine.matches(query))
			ids.add(pair.id);
		return ids;
	}

	@Test
	public void partOfAWordFindsItAndTheCloserWordRanksFirst() throws Exception {
		final BigramSearchEngine engine = new BigramSearchEngine(SearchManager.MatchPair.TYPE_SONG);
		engine.addString(1, "Evening");
		engine.addString(2, "Morning");
		engine.addString(3, "Morning Glory Morningside");
		engine.addString(4, "River");
		// Evening and River must not match. 'Morning' alone is expected ahead of the longer string
		// that holds the word twice.
		assertEquals(List.of(2, 3), ids(engine, "morni"));
		assertEquals(List.of(4), ids(engine, "rive"));
		// No indexed string contains any of the pairs zz, zq or qx.
		assertTrue(ids(engine, "zzqx").isEmpty());
	}

	@Test
	public void aRemovedStringIsNoLongerFound() throws Exception {
		final BigramSearchEngine engine = new BigramSearchEngine(SearchManager.MatchPair.TYPE_SONG);
		engine.addString(1, "Lantern");
		engine.removeString(1);
		assertTrue(ids(engine, "lante").isEmpty());
	}

	@Test
	public void aLongRepetitiveWordIsMatchedWithoutOverflow() throws Exception {
		final BigramSearchEngine engine = new BigramSearchEngine(SearchManager.MatchPair.TYPE_SONG);
		// A long string made of one repeated letter pair, so the same bigrams recur many times in
		// both the string and the query.
		engine.addString(1, "lalalalalalalalalalalalalalalalalala");
		assertEquals(List.of(1), ids(engine, "lalalalalalalalalalalala"));
	}

	@Test
	public void aStringUpdatedUnderItsOwnIdIsFoundByItsNewText() throws Exception {
		final BigramSearchEngine engine = new BigramSearchEngine(SearchManager.MatchPair.TYPE_SONG);
		engine.addString(1, "Lantern");
		// The same id appears twice, so the string keeps its id and only its text changes.
		engine.updateString(1, 1, "Harbour");
		assertEquals(List.of(1), ids(engine, "harbo"));
		assertTrue(ids(engine, "lante").isEmpty());
	}
}
