/*
 * Resource request record for native calls, with optional user data.
 */
package com.cytevel.p2p;

public class P2PResourceInfo {
    public String _resourceId;
    public Object _userData;

    private static native void oneTimeInitialization();

    static {
        oneTimeInitialization();
    }
}
