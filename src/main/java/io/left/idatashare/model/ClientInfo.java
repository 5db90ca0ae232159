package io.left.idatashare.model;

/**
 * Holds only the public key the server sent, with no behaviour.
 */
public final class ClientInfo {
    public String publicKey;
}
