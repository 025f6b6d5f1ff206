package com.ixnotec.nina.mobile.listeners;

/**
 * Receives connect, disconnect and connection lost events.
 */
public interface ConnectionListener {
    void onConnect(Connect connect);

    void onConnectError(ConnectError error);

    void onConnectionLost(ConnectionLost lost);

    void onDisconnect(Disconnect disconnect);

    void onDisconnectError(DisconnectError error);
}
