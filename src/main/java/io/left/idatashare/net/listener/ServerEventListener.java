package io.left.idatashare.net.listener;

import io.left.idatashare.net.SocketConnection;

/**
 * Server-side callbacks for messages, message text, time values and status strings.
 */
public interface ServerEventListener {
    void onMessage(SocketConnection connection);

    void onMessageText(SocketConnection connection, String message);

    void onTime(long time);

    void onStatus(String status);
}
