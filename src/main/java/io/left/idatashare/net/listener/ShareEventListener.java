package io.left.idatashare.net.listener;

import io.left.idatashare.net.SocketConnection;

/**
 * Share-side callbacks: text messages and the password-check flag, each with its connection.
 */
public interface ShareEventListener {
    void onMessageText(SocketConnection connection, String message);

    void onMessageFlag(SocketConnection connection, boolean passWordCorrect);
}
