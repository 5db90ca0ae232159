// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

import java.util.HashMap;
import java.util.Map;

public class GoogleSignInAccount {

    /**
     * The accounts handed back to sign-in in this process, by id token: what Google knows of the
     * token's account, which the Firebase Auth stand-in reads as Firebase reads a Google id token.
     */
    private static final Map<String, GoogleSignInAccount> accounts = new HashMap<String, GoogleSignInAccount>();

    private final String idToken;
    private final String displayName;

    GoogleSignInAccount(String idToken, String displayName) {
        this.idToken = idToken;
        this.displayName = displayName;
        synchronized (accounts) {
            accounts.put(idToken, this);
        }
    }

    /**
     * Stand-in only: the account this id token was handed back for, or null.
     */
    public static GoogleSignInAccount forIdToken(String idToken) {
        synchronized (accounts) {
            return accounts.get(idToken);
        }
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }
}
