/*
 * Static bridge to the native P2P engine, plus the shared JavaCore that the package's tasks and
 * callbacks read through getJavaCore. Requests for resources and streams go to peers under a
 * session id. Each native method needs its implementing library loaded before the first call, or
 * the call throws UnsatisfiedLinkError.
 */
package com.cytevel.p2p;

import cytevel.javacore.JavaCore;

import java.util.Timer;

public class P2PService {

    public static final int DEBUG_LEVEL_WARNING              = 0;
    public static final int DEBUG_LEVEL_STATUS               = 1;
    public static final int DEBUG_LEVEL_DEBUG                = 2;
	public static final int P2P_SERVICE_ERROR_NONE           = 0;
	public static final int P2P_SERVICE_ERROR_UNKNOWN        = 1;
	public static final int P2P_SERVICE_ERROR_P2P_PORT_BUSY  = 2;
	public static final int P2P_SERVICE_ERROR_HTTP_PORT_BUSY = 3;
	public static final int P2P_SERVICE_ERROR_SERVER_ADDRESS_RESOLVING_FAILED = 4;
	
	/**
	 * Starts null, and callers in this package dereference getJavaCore's result, so setJavaCore
	 * must run before any of them.
	 */
	private static JavaCore sJavaCore;
    public static Timer sTimer = new Timer();
	
	public static void setJavaCore(JavaCore javaCore) { sJavaCore=javaCore; }
	protected static JavaCore getJavaCore() { return sJavaCore; }

    /**
     * P2PActionManager's callers build resources and peers in step, with one resource entry per
     * peer.
     */
    public static native void postResourceRequest(String sessionId, P2PResourceInfo[] resources, P2PPeerInfo[] peers);

    public static native int start(String userId,
                                   short p2pPort, 
                                   short httpPort,
                                   short StunPort,
                                   int StunIpAddress,
                                   int serverAddress,
                                   int debugLevel,
                                   String stunUsername, 
                                   int flags);

    public static native void stop();

    public static native boolean isRunning();

    public static native int getHttpPort();

    public static native int getP2pPort();

    public static native void terminateP2PSession(String sessionId);

    public static native boolean postStreamingResourceRequest(String sessionId, P2PResourceInfo resource, P2PPeerInfo[] peers,
                                                                                String cacheFilePath, long fileSize);

    public static native boolean terminateP2PStreamingContext(String sessionId);
}
