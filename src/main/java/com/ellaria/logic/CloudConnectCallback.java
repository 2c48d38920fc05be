/*
 * Receives whether a cloud connection attempt ended up connected.
 */
package com.ellaria.logic;

public interface CloudConnectCallback {
    public void callback(boolean isConnected);
}
