/*
 * Checks that stopJoinable on a TaskManager with no tasks returns well before its five-second
 * limit.
 */
package cytevel.javacore.tasks;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class TaskManagerTest {

	@Test
	public void stopJoinableEndsOnceNoTaskIsLeft() throws Exception {
		final TaskManager manager = new TaskManager(null);
		final long start = System.nanoTime();
		manager.stopJoinable(5, TimeUnit.SECONDS);
		// Two seconds leaves slack but fails if the call waits out the full timeout.
		assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2));
	}
}
