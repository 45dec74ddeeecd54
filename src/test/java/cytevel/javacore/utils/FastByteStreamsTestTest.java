package cytevel.javacore.utils;

import org.junit.Test;

public class FastByteStreamsTestTest {

	/** The first commit's own check of the block streams; it throws when they break. */
	@Test
	public void blockStreamsKeepTheirBytes() {
		FastByteStreamsTest.test();
	}
}
