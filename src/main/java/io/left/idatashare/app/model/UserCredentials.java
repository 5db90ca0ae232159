/*
 * Holds a login name and password plus two identifier strings.
 */
package io.left.idatashare.app.model;

public final class UserCredentials {
    public String username;
    public String password;
    public String userId;
    public String duId;
}
