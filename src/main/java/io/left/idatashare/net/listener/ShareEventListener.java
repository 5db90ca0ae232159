package io.left.idatashare.net.listener;

import io.left.idatashare.net.SocketConnection;

/**
 * Share-side callbacks: text messages, and the closed connection with its reconnectOnError flag.
 */
public interface ShareEventListener {
    void onMessageText(SocketConnection connection, String message);

    void onConnectionClosed(SocketConnection connection, boolean reconnectOnError);
}
