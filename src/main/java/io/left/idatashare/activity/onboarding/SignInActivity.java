/*
 * Drives sign-in from two provider buttons through to registration with the backend. A click
 * records the provider in loginType, shows a spinner and checks the network asynchronously; when
 * online, startSignIn opens FacebookSignInActivity or GoogleSignInActivity for a result.
 * onActivityResult takes the returned AuthCredential. signInWithCredential then signs in to
 * Firebase, fetches an ID token and posts users/registration through an ApiTask kept on
 * syncHelper. onRegistered saves the account in SettingsStore and opens NavigationActivity. When
 * offline, startSync starts WifiAutoConnector monitoring through a freshly fetched ShareManager
 * and, once a sharer is reported, asks the user before opening the provider screen.
 */
package io.left.idatashare.activity.onboarding;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.iid.FirebaseInstanceId;

import io.base.lib.ui.activity.BaseActivity;
import io.left.idatashare.R;
import io.left.idatashare.api.ApiCallbacks;
import io.left.idatashare.callback.ResultCallback;
import io.left.idatashare.activity.NavigationActivity;
import io.left.idatashare.app.ApiTask;
import io.left.idatashare.app.UploadRequest;
import io.left.idatashare.app.service.AccountInfo;
import io.left.idatashare.app.model.ServerRequest;
import io.left.idatashare.application.App;
import io.left.idatashare.hotspot.WifiAutoConnector;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.share.ShareManager;
import io.left.idatashare.util.AppUtils;
import io.left.idatashare.util.LocationUtils;
import io.left.idatashare.util.PermissionHelper;

/**
 * The auth state listener is registered in initLayout. ChannelCallback is the type through which
 * the registration request's answer comes back to onRegistered, onError or onResponse.
 */
public class SignInActivity extends BaseActivity implements FirebaseAuth.AuthStateListener, ApiCallbacks.ChannelCallback {

    /**
     * Taken in initLayout, where this activity also registers as its state listener.
     * signInWithCredential signs in through it and reads its current user.
     */
    private FirebaseAuth firebaseAuth;
    /**
     * Set only by startSync. showError and onDestroy release it when it is not null, so before any
     * sharer search they release nothing.
     */
    private ShareManager shareManager;
    /**
     * Either providerFacebook or providerGoogle. onClick writes it, and networkCheckCallback and
     * the sharer dialog read it later.
     */
    private int loginType;
    /**
     * The request codes of the two provider screens, as onActivityResult reads them back.
     */
    private final int requestCodeFacebook = 10;
    private final int requestCodeGoogle = 11;
    /**
     * userName and userId are copied from the Firebase user just before the registration request,
     * and onRegistered saves them to SettingsStore.
     */
    private String userName;
    /**
     * The loginType values that startSignIn switches on.
     */
    final int providerFacebook = 0;
    final int providerGoogle = 1;
    private String userId;
    private ProgressDialog progressDialog;
    /**
     * The ShareManager that carries the registration: signInWithCredential sets its listener and
     * sessionTask and reads its context. initLayout sets it from getInstance, startSync releases
     * it and points it at the newly fetched instance, and onRegistered releases it at the end.
     * startSync calls release on it without a null check, so it relies on initLayout having run.
     */
    private ShareManager syncHelper;
    private ShareManager.StateCallback shareStateCallback;
    /**
     * Either "fb" or "google", set by startSignIn and sent as the registration's userType, so it
     * names the provider whose screen was opened last.
     */
    String loginProvider;
    /**
     * The result is posted with runOnUiThread, so the activities, dialogs and progress dialog
     * below are handled on the UI thread whichever thread the asynchronous check answers on. When
     * online, it goes straight to startSignIn with the stored loginType.
     */
    private ResultCallback networkCheckCallback = new ResultCallback() {

        @Override
        public void onResult(final boolean connected) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (connected) {
                        startSignIn(loginType);
                        return;
                    }
                    // Offline on API 23 and later, the sharer search needs both location
                    // permissions and location turned on. Granted with location on starts
                    // startSync. Granted with location off opens settings, whose return reaches
                    // onActivityResult with code 101. Without the permissions it returns and does
                    // nothing more. Below API 23 the search starts directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PermissionHelper.getInstance();
                        if (PermissionHelper.checkPermissions(SignInActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            if (LocationUtils.isLocationEnabled(SignInActivity.this)) {
                                startSync();
                                return;
                            }
                            openLocationSettings();
                        }
                        return;
                    }
                    startSync();
                }
            });
        }
    };
    /**
     * Banner from the layout. onResume loads an ad into it and makes it visible once one has
     * loaded.
     */
    AdView adView;

    /**
     * Signs in to Firebase, then fetches an ID token for the user, then POSTs the registration.
     * The server's answer reaches onRegistered or onError of this activity. Any failure shows a
     * toast, hides progress and finishes.
     */
    private void signInWithCredential(final AuthCredential credential) {
        this.firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    final FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                    // false reuses the cached ID token unless it has expired, instead of forcing a
                    // refresh.
                    firebaseUser.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public final void onComplete(Task<GetTokenResult> result) {
                            if (result.isSuccessful()) {
                                String idToken = result.getResult().getToken();
                                userId= firebaseUser.getUid();
                                userName= firebaseUser.getDisplayName();
                                // Register the signed-in user with the backend
                                syncHelper.listener=SignInActivity.this;
                                ServerRequest request = new ServerRequest();
                                request.name=userName;
                                request.idToken = idToken;
                                request.userType=loginProvider;
                                request.userAccountId=userId;
                                // getToken can return null if this instance's registration token
                                // has not been generated yet; the request is built either way.
                                request.registrationToken = FirebaseInstanceId.getInstance().getToken();
                                UploadRequest uploadRequest = new UploadRequest();
                                uploadRequest.callback=syncHelper.listener;
                                uploadRequest.user=request;
                                uploadRequest.usePost=true;
                                uploadRequest.context=syncHelper.context;
                                uploadRequest.endpoint="users/registration";
                                // The task runs on AsyncTask's thread pool rather than the default
                                // serial executor, so it does not queue behind other AsyncTasks.
                                syncHelper.sessionTask = new ApiTask(uploadRequest, syncHelper.context);
                                (SignInActivity.this.syncHelper.sessionTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            }
                            else {
                                Toast.makeText(SignInActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                                showProgress(false);
                                finish();
                            }
                        }
                    });
                }
                else {
                    task.getException();
                    Toast.makeText(SignInActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                    showProgress(false);
                    finish();
                }
            }
        });
    }

    // Opens the provider-specific sign-in screen for the given login type
    private void startSignIn(int type) {
        Class activity = null;
        int requestCode = 0;
        switch (type) {
            case providerFacebook:
                activity = FacebookSignInActivity.class;
                requestCode = requestCodeFacebook;
                loginProvider = "fb";
                break;
            case providerGoogle:
                activity = GoogleSignInActivity.class;
                requestCode = requestCodeGoogle;
                loginProvider = "google";
                break;
        }
        // Other types start nothing.
        if (activity != null) {
            // The spinner is hidden while the provider screen is up, and onActivityResult shows it
            // again when that screen returns.
            showProgress(false);
            Intent intent = new Intent(SignInActivity.this, activity);
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Ends a failed or cancelled attempt. It releases the sharer-search manager if there is one,
     * shows the message as a short toast, and hides progress. A null or empty message, as from a
     * Google failure or from location settings left off, becomes authentication_failed.
     */
    private void showError(String s) {
        if (shareManager != null) {
            shareManager.release();
        }
        if (TextUtils.isEmpty(s)) {
            s = this.getString(R.string.authentication_failed);
        }
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
        this.showProgress(false);
    }

    /**
     * true always replaces the dialog with a new non-cancellable spinner styled with
     * AppCompatAlertDialogStyle. false dismisses the current one and clears the field, so a second
     * false does nothing.
     */
    private void showProgress(boolean b) {
        if (b) {
            // A dialog still up from an earlier call is closed, not left behind the new one.
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            this.progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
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

    private boolean checkPlayServices() {
        int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getApplicationContext());
        boolean b;
        // Any code but ConnectionResult.SUCCESS returns false and skips sign-in. Errors the user
        // can resolve also show the system dialog with request code 1.
        if (googlePlayServicesAvailable != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(googlePlayServicesAvailable)) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesAvailable, this, 1);
                if (errorDialog != null) {
                    errorDialog.show();
                }
            }
            b = false;
        }
        else {
            b = true;
        }
        return b;
    }

    /**
     * Request code 101 is the one onActivityResult checks to start the sharer search once the user
     * comes back with location enabled.
     */
    private void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 101);
    }

    private void startSync() {
        // Built first, so it is already set as the manager's callback before monitoring starts.
        this.shareStateCallback = new ShareManager.StateCallback() {
            @Override
            public void onStateChanged(boolean sharerFound) {
                if (sharerFound) {
                    // loginType is captured now, so OK starts the provider chosen when the dialog
                    // appeared, even if a later click changes the field.
                    final int selectedType = loginType;
                    View dialogView = LayoutInflater.from(SignInActivity.this).inflate(R.layout.layout_offline_signup_alert, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SignInActivity.this);
                    alertDialogBuilder.setView(dialogView);
                    alertDialogBuilder.setCancelable(false);
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startSignIn(selectedType);
                        }
                    };
                    alertDialogBuilder.setPositiveButton("OK", okListener);
                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancel only hides the spinner; no provider screen opens.
                            showProgress(false);
                        }
                    };
                    alertDialogBuilder.setNegativeButton("Cancel", cancelListener);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                    // The positive button is fetched after show, because the dialog's buttons
                    // exist only once it has been shown.
                    Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                    // The cast assumes the button bar lays its buttons out in a LinearLayout.
                    LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) button.getLayoutParams();
                    linearParams.gravity = Gravity.CENTER;
                    button.setLayoutParams(linearParams);
                }
                else {
                    // When no sharer is found, the flow goes through showError, which also
                    // releases the manager fetched for this search.
                    String noSharerFound = getString(R.string.no_sharer_found);
                    showError(noSharerFound);
                }
            }
        };
        // The search gets a manager of its own, built now, so its watchdog runs from the search's
        // start; the registration through the sharer is kept on it too.
        syncHelper.release();
        this.shareManager = ShareManager.getInstance(SignInActivity.this.getApplicationContext());
        syncHelper = this.shareManager;
        ShareManager shareManager = this.shareManager;
        shareManager.callback = shareStateCallback;
        // The connector reports to shareManager through setCallback, and shareManager holds
        // shareStateCallback. autoReconnect is turned on and autoConnectEnabled off before
        // startMonitoring is called.
        shareManager.session=WifiAutoConnector.getInstance(shareManager.context);
        WifiAutoConnector session = (shareManager).session;
        session.autoReconnect=true;
        session.setCallback(shareManager);
        (shareManager).session.autoConnectEnabled=false;
        (shareManager).session.startMonitoring();
    }

    /**
     * Stores the account and leaves sign-in. user_id and name come from the Firebase user saved
     * earlier; the web token and password come from the server's AccountInfo. Each
     * SettingsStore.getInstance call comes before the use of its static editor or setters, and
     * each putString is committed immediately.
     */
    @Override
    public final void onRegistered(AccountInfo apiResponse) {
        this.showProgress(false);

        SettingsStore.getInstance(this);
        SettingsStore.editor.putString("user_id", userId);
        SettingsStore.editor.commit();

        SettingsStore.getInstance(this);
        SettingsStore.editor.putString("name", userName);
        SettingsStore.editor.commit();

        SettingsStore.getInstance(this);
        SettingsStore.setWebToken(apiResponse.webToken);
        SettingsStore.getInstance(this);
        SettingsStore.setPassword(apiResponse.password);
        Intent intent = new Intent(this, NavigationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        if (syncHelper != null) {
            syncHelper.release();
        }
    }

    @Override
    public final void onError(String message) {
        this.showProgress(false);
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public final void onResponse(String value, String userName) {
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth auth) {
        // Sign-in is carried on by signInWithCredential's completion listener; a state change
        // needs nothing more here.
    }

    /**
     * Sets the content view itself when getLayoutId is positive, rather than calling
     * super.initLayout. syncHelper must be set here because startSync and signInWithCredential use
     * it without checking for null.
     */
    @Override
    protected final void initLayout(boolean fullScreen) {
        int layoutId = this.getLayoutId();
        if (layoutId > 0) {
            this.setContentView(layoutId);
        }
        this.syncHelper = ShareManager.getInstance(this.getApplicationContext());
        this.firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.addAuthStateListener(this);
        // Both buttons report to this activity, whose onClick dispatches on the view id.
        this.findViewById(R.id.signin_button_facebook).setOnClickListener(this);
        this.findViewById(R.id.btn_google_signin).setOnClickListener(this);
        this.adView = (AdView) this.findViewById(R.id.adView);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_sign_in_new;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The spinner comes back up for every returning screen, including location settings, and
        // stays up while Firebase sign-in or the sharer search continues.
        this.showProgress(true);
        // RESULT_OK from either provider screen carries a credential. Firebase sign-in runs only
        // when Play Services are available; otherwise the progress is hidden again.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case requestCodeFacebook: {
                    if (data != null) {
                        String name = AuthCredential.class.getName();
                        AuthCredential credential = (AuthCredential) data.getParcelableExtra(name);
                        if (this.checkPlayServices()) {
                            this.signInWithCredential(credential);
                            break;
                        }
                        this.showProgress(false);
                        break;
                    }
                    break;
                }
                case requestCodeGoogle: {
                    if (data != null) {
                        String name = AuthCredential.class.getName();
                        AuthCredential credential = (AuthCredential) data.getParcelableExtra(name);
                        if (this.checkPlayServices()) {
                            this.signInWithCredential(credential);
                            break;
                        }
                        this.showProgress(false);
                        break;
                    }
                    break;
                }
            }
        }
        // Location settings always answer RESULT_CANCELED: with location now on, the sharer
        // search starts.
        else if (requestCode == 101 && LocationUtils.isLocationEnabled(this)) {
            this.startSync();
        }
        else if (resultCode == RESULT_CANCELED) {
            // Any other cancellation ends here. The message comes from the extra keyed by this
            // class's simple name, SignInActivity, which is the key FacebookSignInActivity uses
            // for its error text. With no such extra, showError falls back to
            // authentication_failed.
            String string = null;
            if (data != null && data.hasExtra(this.getClass().getSimpleName())) {
                string = data.getStringExtra(this.getClass().getSimpleName());
            }
            this.showError(string);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v != null) {
            final int id = v.getId();
            switch (id) {
                case R.id.signin_button_facebook: {
                    App.getInstance().trackEvent("fb_button", "fb_login", "fb_login button press");
                    // loginType must be set before the network check, because networkCheckCallback
                    // reads it to pick the provider.
                    this.loginType = providerFacebook;
                    this.showProgress(true);
                    // The check runs asynchronously. Its result reaches networkCheckCallback, which
                    // starts sign-in or the offline path.
                    AppUtils.checkNetworkAsync(networkCheckCallback, getApplicationContext());
                    break;
                }
                case R.id.btn_google_signin:{
                    // The Google button follows the same flow as the Facebook button, with
                    // providerGoogle.
                    App.getInstance().trackEvent("gp_button", "gp_login", "gp_login button press");
                    this.loginType = providerGoogle;
                    this.showProgress(true);
                    AppUtils.checkNetworkAsync(networkCheckCallback, getApplicationContext());
                    break;
                }
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Only the manager fetched by startSync is released here; if no search ran, the field is
        // null and nothing is released.
        super.onDestroy();
        if(shareManager != null){
            shareManager.release();
        }
    }

    @Override
    public void onPause() {
        // The banner is paused before the activity's own pause runs.
        final AdView adView = this.adView;
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1: the first location entry decides the outcome. Granted starts the search
        // when location is on, or opens settings. Denied reports no_sharer_found. The method
        // returns after that entry, so the other location permission's result is ignored.
        if (requestCode == 1) {
            int n2 = 0;
            while (n2 < permissions.length) {
                String s = permissions[n2];
                switch (s) {
                    case Manifest.permission.ACCESS_COARSE_LOCATION:
                    case Manifest.permission.ACCESS_FINE_LOCATION: {
                        if (grantResults[n2] == PackageManager.PERMISSION_GRANTED) {
                            if (LocationUtils.isLocationEnabled(this)) {
                                startSync();
                            } else {
                                openLocationSettings();
                                showProgress(false);
                            }
                        } else {
                            showProgress(false);
                            String message = getString(R.string.no_sharer_found);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    default: {
                        ++n2;
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.loadAd(new AdRequest.Builder().build());
        // The listener makes the banner visible when an ad finishes loading.
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                SignInActivity.this.adView.setVisibility(View.VISIBLE);
            }
        });
        if (adView != null) {
            adView.resume();
        }
    }
}
