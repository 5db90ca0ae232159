/*
 * Runs Google sign-in through Play Services and returns a Firebase credential to the caller.
 * initLayout shows a spinner, builds sign-in options requesting an ID token for
 * default_web_client_id plus the email, creates an auto-managed GoogleApiClient, and starts the
 * sign-in screen with request code 9001. onActivityResult turns a successful result into a
 * credential and the raw ID token under RESULT_OK, or returns RESULT_CANCELED without data.
 * Progress is hidden after success and again in onDestroy.
 */
package io.left.idatashare.activity.onboarding;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.GoogleAuthProvider;

import io.base.lib.ui.activity.BaseActivity;
import io.left.idatashare.R;

public class GoogleSignInActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {


    /**
     * Tag for the failure log, taken from the runtime class's simple name.
     */
    private final String logTag;
    private GoogleApiClient googleApiClient;
    private ProgressDialog progressDialog;


    public GoogleSignInActivity() {
        this.logTag = this.getClass().getSimpleName();
    }

    /**
     * true creates a new non-cancellable spinner each time. false dismisses the current one and
     * clears the field, so the second false call, in onDestroy after success, does nothing.
     */
    private void showProgress(boolean b) {
        if (b) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setMessage("Please wait... this may take some time.");
            this.progressDialog.show();
        }
        else if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        String message = "onConnectionFailed:" + connectionResult;
        Toast.makeText(this, "Google Play Services error.", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected final void initLayout(boolean fullScreen) {
        super.initLayout(false);
        this.showProgress(true);
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(this.getString(R.string.default_web_client_id)).requestEmail().build();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        // enableAutoManage with client id 0 ties the client's connect and disconnect to this
        // activity's lifecycle and sends unresolved connection failures to onConnectionFailed.
        this.googleApiClient = builder.enableAutoManage(this, 0, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options).build();
        this.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(this.googleApiClient), 9001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sign-in screen's code 9001 is handled; any other request code is ignored here.
        if (requestCode == 9001) {
            GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (googleSignInResult.isSuccess()) {
                String idToken = googleSignInResult.getSignInAccount().getIdToken();
                // The credential is built from the ID token alone, with no access token.
                AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
                Intent intent = new Intent();
                intent.putExtra(AuthCredential.class.getName(), credential);
                // The raw ID token also travels under the key "value".
                intent.putExtra("value", idToken);
                // The credential goes under AuthCredential's class name, the key the caller reads.
                this.setResult(RESULT_OK, intent);
                this.finish();
                this.showProgress(false);
            }
            else {
                Log.e(logTag, "Google Sign In failed.");
                // On failure the result has no data, so the caller falls back to its generic
                // message.
                this.setResult(RESULT_CANCELED, null);
                this.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.showProgress(false);
    }
}
