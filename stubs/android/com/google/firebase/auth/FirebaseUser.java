// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseUser: a user made locally by the
// FirebaseAuth stand-in from a provider credential.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {

    private final String uid;
    private final String displayName;
    private String idToken;

    FirebaseUser(String uid, String displayName) {
        this.uid = uid;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Provider credentials carry no photo here, so this is null.
     */
    public Uri getPhotoUrl() {
        return null;
    }

    /**
     * The same token until a refresh is forced, which issues a new one.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (forceRefresh || idToken == null) {
            idToken = UUID.randomUUID().toString();
        }
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
