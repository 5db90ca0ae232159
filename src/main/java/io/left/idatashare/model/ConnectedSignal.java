/*
 * Empty marker type; ClientService starts traffic monitoring when one arrives.
 */
package io.left.idatashare.model;

public final class ConnectedSignal {
}
