/*
 * App event extended with a free-text message string.
 */
package io.left.idatashare.app.model;

public class MessageEvent extends AppEvent {
    public String message;
}
