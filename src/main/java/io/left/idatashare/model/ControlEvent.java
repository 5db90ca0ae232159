/*
 * Carries one event code; ClientService acts on codes 5 and 6.
 */
package io.left.idatashare.model;

public final class ControlEvent {
    public int eventType;
}
