package io.left.idatashare.model;

/**
 * Holds only a device id, with no behaviour.
 */
public final class ClientInfo {
    public String deviceId;
}
