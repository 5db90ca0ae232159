package io.left.idatashare.app.model;

/**
 * An account request: the registration and sign-in fields ApiTask sends, and the sign-up relay
 * messages (login, scr, fsr, fvs) a consumer sends to the sharer.
 */
public final class ServerRequest {
    public String accessToken;
    public String name;
    public String userAccountId;
    public String userType;
    public String idToken;
    public String registrationToken;
    public String password;
    public String confirmPassword;
    /** The relay message type ("t"): login, scr, fsr or fvs. */
    public String command;
    public String macAddress;
    public String ipAddress;
    public int status;

    public ServerRequest() {
    }

    public ServerRequest(String name, String userAccountId, String password, String confirmPassword,
                         String accessToken, String macAddress) {
        this.name = name;
        this.userAccountId = userAccountId;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.accessToken = accessToken;
        this.macAddress = macAddress;
    }
}
