// Stand-in for Firebase Auth's com.google.firebase.auth.FacebookAuthProvider.
package com.google.firebase.auth;

import com.facebook.Profile;

public class FacebookAuthProvider {

    /**
     * The account's name is that of the Facebook profile the last login brought, as Firebase
     * reads it from Facebook for the access token.
     */
    public static AuthCredential getCredential(String accessToken) {
        Profile profile = Profile.getCurrentProfile();
        return new AuthCredential("facebook.com", accessToken, profile != null ? profile.getName() : null);
    }
}
