/*
 * Peer record for native calls: user id, public and private addresses and ports.
 */
package com.cytevel.p2p;

public class P2PPeerInfo {
    public String _userId;

    public int _publicAddress;
    public short _publicPort;
    public int[] _privateAddresses = new int[4];
    public short _privatePort;

    private static native void oneTimeInitialization();

    static {
        oneTimeInitialization();
    }
}
