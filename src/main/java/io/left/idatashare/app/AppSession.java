/*
 * Process-wide singleton that signs in again after a 401 and replays the refused request. ApiTask
 * parks the refused UploadRequest in request and starts a sign-in with this object as its
 * ChannelCallback. onResponse stores the new web token, moves the request to replayed and sends it
 * again, while onError passes a failed sign-in to the waiting request's own callback. With nothing
 * parked, both report to the StringCallback instead.
 */
package io.left.idatashare.app;

import android.content.Context;
import android.os.AsyncTask;

import io.left.idatashare.api.ApiCallbacks;
import io.left.idatashare.app.service.AccountInfo;
import io.left.idatashare.settings.SettingsStore;

public final class AppSession implements ApiCallbacks.ChannelCallback {

    private static AppSession instance = null;

    private SettingsStore dataStore;

    public Context context;

    public StringCallback callback;

    /**
     * Package-private so ApiTask can set it; it holds one waiting request, so a second 401 before
     * the sign-in answers replaces the first.
     */
    UploadRequest request = null;

    /** The request last replayed after a sign-in; a second 401 on it is not signed in again. */
    UploadRequest replayed = null;

    @Override
    public void onResponse(String webToken, String userName) {
        SettingsStore.setWebToken(webToken);
        if (request != null) {
            // The request carries the token it was built with; a request that had one gets the
            // fresh token here, or the replay would resend the refused one.
            if (request.webToken != null) {
                request.webToken = SettingsStore.getWebToken();
            }
            // Kept so ApiTask can recognise a second 401 on the replay and report it instead of
            // signing in again.
            replayed = request;
            request = null;
            new ApiTask(replayed, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (callback != null) {
            // With no parked request, the token itself is passed through the callback's onError
            // method.
            callback.onError(webToken);
        }
    }

    @Override
    public void onRegistered(AccountInfo accountInfo) {

    }

    @Override
    public void onError(String message) {
        // The sign-in failed: the waiting request gets the error, else the caller an empty one.
        if (request != null) {
            if (request.callback != null) {
                request.callback.onError(message);
            }
            request = null;
        } else if (callback != null) {
            callback.onError(null);
        }
    }

    /**
     * Lazy and unsynchronized; the first caller's context is kept for the life of the process and
     * later contexts are ignored.
     */
    public static AppSession getInstance(Context context) {
        if (instance == null) {
            instance = new AppSession(context);
        }
        return instance;
    }

    private AppSession(Context context) {
        this.context = context;
        dataStore = SettingsStore.getInstance(context);
    }

    public interface StringCallback {
        void onError(String errMsg);
    }
}
