/*
 * Holds the web token, password and name read from one account message.
 */
package io.left.idatashare.app.service;

public final class AccountInfo {
    public String webToken;
    public String password;
    String name;
}
