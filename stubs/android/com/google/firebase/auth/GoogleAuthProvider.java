// Stand-in for Firebase Auth's com.google.firebase.auth.GoogleAuthProvider.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class GoogleAuthProvider {

    /**
     * The account's name is the one the Google Sign-In stand-in read for this id token, as
     * Firebase reads it from a Google id token.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        GoogleSignInAccount account = GoogleSignInAccount.forIdToken(idToken);
        return new AuthCredential("google.com", idToken, account != null ? account.getDisplayName() : null);
    }
}
