// Stand-in for the Facebook SDK's com.facebook.login.LoginManager: no Facebook service is served
// here, so the login screen's result intent is the account.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Logs in no one on its own: whoever answers the login intent (a run or a test) hands back the
 * account as the result intent's "access_token" and "display_name" extras.
 */
public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.platform.PLATFORM_ACTIVITY";

    private static LoginManager instance;

    private LoginBehavior loginBehavior;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    /**
     * A cancelled result is onCancel; an OK result with an access token logs in (its account's
     * profile becomes current) and is onSuccess; an OK result without one is onError.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        String token = data != null ? data.getStringExtra("access_token") : null;
                        if (resultCode == Activity.RESULT_CANCELED) {
                            callback.onCancel();
                        } else if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(token)) {
                            Profile.setCurrentProfile(new Profile(data.getStringExtra("display_name")));
                            callback.onSuccess(new LoginResult(new AccessToken(token)));
                        } else {
                            callback.onError(new FacebookException("Login returned no access token."));
                        }
                        return true;
                    }
                });
    }
}
