/*
 * Runs a Facebook login and hands the outcome back to the activity that started it. initLayout
 * shows a spinner, starts a web-only login asking for public_profile and email, and registers
 * callbacks on a CallbackManager. onActivityResult feeds the login screen's result into that
 * manager, which calls one of the callbacks. Success returns RESULT_OK with a Firebase credential
 * built from the access token; cancel and error return RESULT_CANCELED, with the error also
 * carrying its message. Each callback finishes the activity.
 */
package io.left.idatashare.activity.onboarding;

import android.app.ProgressDialog;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;

import java.util.Arrays;

import io.base.lib.ui.activity.BaseActivity;

public class FacebookSignInActivity extends BaseActivity{

    private CallbackManager callbackManager;
    private final String publicProfilePermission = "public_profile";
    private final String emailPermission = "email";
    private ProgressDialog progressDialog;



    @Override
    protected final void initLayout(boolean fullScreen) {
        super.initLayout(false);
        progressDialog = new ProgressDialog(this);
        // The dialog can't be cancelled, so it stays up until one of the callbacks finishes the
        // activity and onDestroy dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Please wait... this may take some time.");
        progressDialog.show();
        callbackManager = CallbackManager.Factory.create();
        LoginManager loginManager = LoginManager.getInstance();
        // WEB_ONLY makes the SDK use its web login dialog rather than the installed Facebook app.
        loginManager.setLoginBehavior(LoginBehavior.WEB_ONLY);
        loginManager.logInWithReadPermissions(this, Arrays.asList(new String[] { publicProfilePermission, emailPermission }));
        loginManager.registerCallback(callbackManager, new FacebookCallback() {
            @Override
            public void onSuccess(Object loginResult) {
                String message = "facebook:onSuccess:" + loginResult;
                // The Facebook access token string becomes a Firebase credential. It is put under
                // AuthCredential's class name, which is the key SignInActivity.onActivityResult
                // reads.
                AuthCredential credential = FacebookAuthProvider.getCredential(((LoginResult) loginResult).getAccessToken().getToken());
                Intent intent = new Intent();
                intent.putExtra(AuthCredential.class.getName(), credential);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onCancel() {
                // With no data, the caller shows its default failure message.
                setResult(RESULT_CANCELED, null);
                finish();
            }

            @Override
            public void onError(FacebookException e) {
                Intent intent = new Intent();
                // The error text is keyed by SignInActivity's simple name, the extra
                // SignInActivity looks up for its failure toast.
                intent.putExtra(SignInActivity.class.getSimpleName(), e.getMessage());
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the login screen's result to callbackManager is what triggers the
        // FacebookCallback registered in initLayout.
        callbackManager.onActivityResult(requestCode, resultCode, data );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the finished activity's window.
        progressDialog.dismiss();
    }

}
