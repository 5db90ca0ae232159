package io.left.idatashare.net.listener;

import io.left.idatashare.net.SocketConnection;

/**
 * Server-side callbacks for a dropped connection, message text, data counts and status strings.
 */
public interface ServerEventListener {
    void onDisconnected(SocketConnection connection);

    void onMessageText(SocketConnection connection, String message);

    void onDataCountUpdate(long diffData);

    void onStatus(String status);
}
