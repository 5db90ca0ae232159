package io.left.idatashare.listener;

import io.left.idatashare.model.ConnectionInfo;

/**
 * Told of a device on the hotspot that opened no session with the sharer (ClientScanner).
 */
public interface BadClientListener {
    void onBadClient(ConnectionInfo client);
}
