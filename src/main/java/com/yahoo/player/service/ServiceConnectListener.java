package com.yahoo.player.service;

/**
 * Called with the CytevelService instance once the connection is made.
 */
public interface ServiceConnectListener {
    void onServiceConnect(CytevelService service);
}
