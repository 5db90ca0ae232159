// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi: no
// Google account service is served here, so the sign-in screen's result intent is the account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Signs in no one on its own: whoever answers the sign-in intent (a run or a test) hands back
 * the account as the result intent's "id_token" and "display_name" extras.
 */
public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /**
     * No intent, or one without an id token, is a failed sign-in.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String idToken = data != null ? data.getStringExtra("id_token") : null;
        if (TextUtils.isEmpty(idToken)) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(idToken, data.getStringExtra("display_name")));
    }
}
