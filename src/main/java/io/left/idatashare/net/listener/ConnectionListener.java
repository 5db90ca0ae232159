/*
 * Single callback reporting whether a connection became active or inactive.
 */
package io.left.idatashare.net.listener;

public interface ConnectionListener {
    void onStateChanged(boolean active);
}
