/*
 * Describes one reachable peer by address, hostname, password and secure flag; ClientService
 * builds one from the sharer address stored in the settings. Equality and hashing both use only
 * address, so two entries with the same address but a different hostname or password count as the
 * same peer.
 */
package io.left.idatashare.model;

public class ConnectionInfo {
    public String address;
    public String hostname;
    private String password;
    private boolean secure;
    private int retryCount = 3;

    public ConnectionInfo(String address, String hostname, String password, boolean secure) {
        this.address = address;
        this.hostname = hostname;
        this.password = password;
        this.secure = secure;
    }

    public boolean equals(Object o) {
        if(this == o) return true;

        if(!ConnectionInfo.class.isInstance(o)) return false;
        else {
            ConnectionInfo conn = (ConnectionInfo) o;
            return conn.address.equals(this.address);
        }
    }

    /**
     * Hashes the address alone, as equality uses it.
     */
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }
}
