// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth: no Firebase project is
// served here, so a provider credential is turned into a user locally.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<AuthStateListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * As in Firebase, the listener is also told the current state right after it is added, on
     * the main thread.
     */
    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    /**
     * The user's uid is a stable hash of the provider and its token, so the same account handed
     * back again signs in as the same user; the name is the one the credential carries.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null || TextUtils.isEmpty(credential.token)) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is empty."));
        }
        String uid = UUID.nameUUIDFromBytes((credential.provider + ":" + credential.token).getBytes())
                .toString().replace("-", "");
        final FirebaseUser user = new FirebaseUser(uid, credential.displayName);
        currentUser = user;
        for (final AuthStateListener listener : listeners) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            });
        }
        return Tasks.forResult((AuthResult) new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }
}
