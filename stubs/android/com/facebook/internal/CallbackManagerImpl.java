// Stand-in for the Facebook SDK's com.facebook.internal.CallbackManagerImpl, the CallbackManager
// that CallbackManager.Factory.create() makes.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {

    /** The request code a login is started with (the SDK's RequestCodeOffset.Login). */
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    /**
     * A result for a request code no callback is registered for is not handled: false.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
