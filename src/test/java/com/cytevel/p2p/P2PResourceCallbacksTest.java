/*
 * Checks that a peer's failed status for a database resource is dropped without throwing when no
 * sync thread is running.
 */
package com.cytevel.p2p;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The peer-to-peer engine's callbacks, on the plain JVM. */
public class P2PResourceCallbacksTest {

	@Test
	public void aDatabaseStatusWithNoSyncRunningIsDropped() {
		assertNull(P2PActionManager.mSyncThread);
		P2PResourceCallbacks.resourceReceiveStatus(P2PResourceCallbacks.DATABASE_RESOURCE_ID + "*sp0", "peer", null,
				P2PResourceCallbacks.FAILURE_STATUS_RESOURCE_NOT_AVAILABLE, null);
	}
}
