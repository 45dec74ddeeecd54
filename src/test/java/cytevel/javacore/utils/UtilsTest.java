/*
 * Checks that IOUtil.toHex gives two hex digits per byte, and that PSPair equality here depends
 * only on the first element.
 */
package cytevel.javacore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class UtilsTest {

	@Test
	public void bytesStartingWithZeroKeepTwoHexDigitsEach() {
		assertEquals("000a0b", IOUtil.toHex(new byte[] { 0, 10, 11 }));
	}

	@Test
	public void aPairEqualsItselfAndAPairWithTheSameFirst() {
		final PSPair<Integer, String> pair = new PSPair<Integer, String>(3, "three");
		assertEquals(pair, pair);
		// List.contains uses equals, so a pair with another second value is found.
		assertTrue(List.of(pair).contains(new PSPair<Integer, String>(3, "drei")));
	}
}
