/*
 * Lets the user pick a server or a client mode, runs the checks each mode needs, and then opens
 * that mode's screen. A consumer press goes through checkPrerequisites: the battery dialog, the
 * agreement, the location permissions and the location setting. A server press goes through
 * serverBtnClick: an OS-version dialog or the write-settings screen. Both presses, and the results
 * that come back through onActivityResult and onRequestPermissionsResult, end in switchMode.
 * switchMode stores the mode in a field, shows a spinner and asks for READ_PHONE_STATE; on grant,
 * switchModeRunnable checks a helper state and startModeRunnable opens ServerActivity or
 * ClientActivity. onResume and onEvent restyle the two buttons so the one for the running service
 * stands out.
 */
package io.left.idatashare.app.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import io.common.app.base.EventLoggingApplication;
import io.base.lib.core.util.HandlerUtils;
import io.base.lib.core.util.ViewUtils;
import io.base.lib.ui.activity.BaseActivity;
import io.base.lib.ui.fragment.BaseFragment;
import io.left.idatashare.R;
import io.left.idatashare.api.ApiCallbacks;
import io.left.idatashare.activity.ClientActivity;
import io.left.idatashare.activity.PermissionActivity;
import io.left.idatashare.activity.ServerActivity;
import io.left.idatashare.app.model.AppEvent;
import io.left.idatashare.app.util.AccessibilityDialogHelper;
import io.left.idatashare.app.util.ActivityStateHelper;
import io.left.idatashare.app.util.NetworkDialogHelper;
import io.left.idatashare.application.App;
import io.left.idatashare.services.ClientService;
import io.left.idatashare.services.ServerService;
import io.left.idatashare.services.ServiceManager;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.AppUtils;
import io.left.idatashare.util.LocationUtils;
import io.left.idatashare.util.NetworkHelper;
import io.left.idatashare.util.PermissionHelper;

/**
 * Registered as ApiCallbacks.shareListener from onResume until onDestroy; onEvent posts its work
 * with runOnUiThread, so the button views are touched on the UI thread whatever thread delivers
 * the event.
 */
public class ModeSelectActivity extends BaseFragment
        implements ApiCallbacks.ShareListener {

    private final int REQUEST_LOCATION_PERMISSION = 102;
    private final int REQUEST_CODE_WIFI = 103;

    /**
     * Mode string last passed to switchMode. Both runnables read it only after the permission
     * callback, so switchMode sets it before the permission check starts.
     */
    private String mode;
    /**
     * Non-null only while a spinner shown by showProgress(true) has not been hidden;
     * showProgress(false) sets it back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Taken once in onActivityReady from NiftyDialogBuilder.getInstance and reused as the battery
     * dialog; later steps dismiss it after a null check.
     */
    NiftyDialogBuilder modalDialog;
    /**
     * Built with its ad unit in onActivityReady; loadInterstitialAd loads it and shows it on a
     * mode button press.
     */
    private InterstitialAd interstitialAd;

    /**
     * Created in onActivityReady; onActivityResult asks it whether mobile data is on when request
     * code 2 comes back.
     */
    private NetworkHelper networkHelper;

    /**
     * Runs after READ_PHONE_STATE is granted. Only a helper state of 5 moves on to the mode
     * screen. Any other state hides the spinner and leaves the next step to the helper's dialog,
     * so the spinner is hidden on every path while the fragment is attached.
     */
    final Runnable switchModeRunnable = new Runnable() {
        @Override
        public void run() {
            // A fragment detached before this runs has no activity to go on from.
            if (getActivity() == null)
                return;
            // Server mode turns Wi-Fi off if it is on, then asks NetworkDialogHelper for a network
            // state.
            if ("USER_SERVER_MODE".equals(mode)) {
                Context context = getActivity();
                if (context != null) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager.isWifiEnabled())
                        wifiManager.setWifiEnabled(false);
                }

                NetworkDialogHelper networkDialogHelper = new NetworkDialogHelper();
                // The state is read after the setWifiEnabled call above, and passed unchanged to
                // showNetworkDialog when it is not 5.
                int networkState = networkDialogHelper.getNetworkState(getActivity().getApplicationContext());
                if (networkState == 5) {
                    // startModeRunnable is posted to the main thread rather than called inline.
                    HandlerUtils.runOnMainThread(startModeRunnable);
                } else {
                    showProgress(false);
                    networkDialogHelper.showNetworkDialog(networkState, getActivity());
                }
            } else {
                // Client mode skips the Wi-Fi step and asks ActivityStateHelper instead, treating
                // its code the same way as the network state.
                ActivityStateHelper helper = new ActivityStateHelper();
                int stateCode = helper.getActivityState(getContext().getApplicationContext());

                if (stateCode == 5) {
                    HandlerUtils.runOnMainThread(startModeRunnable);
                } else {
                    showProgress(false);
                    helper.showActivityDialog(stateCode, getActivity());
                }
            }
        }
    };

    /**
     * Final step of switchMode: hides the spinner and opens the screen for the stored mode, so any
     * mode other than USER_SERVER_MODE opens ClientActivity. It then plays a slide transition and
     * closes the shared modal dialog if one exists.
     */
    private final Runnable startModeRunnable = new Runnable() {
        @Override
        public void run() {

            showProgress(false);

            Intent intent;
            if ("USER_SERVER_MODE".equals(mode)) {
                intent = new Intent(ModeSelectActivity.this.getActivity(), ServerActivity.class);
            } else {
                intent = new Intent(ModeSelectActivity.this.getActivity(), ClientActivity.class);
            }

            startActivity(intent);
            // overridePendingTransition comes right after startActivity so the slide applies to
            // that launch.
            getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            if (modalDialog != null)
                modalDialog.dismiss();
        }
    };

    /**
     * showProgress(true) while a spinner is already showing does nothing, so repeated presses do
     * not stack spinners, and showProgress(false) with no spinner does nothing. The spinner cannot
     * be cancelled by the user, so each path after switchMode has to hide it itself.
     */
    private void showProgress(boolean isShow) {
        if (isShow && (progressDialog == null || !progressDialog.isShowing())) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The same message is shown for the server and the client mode.
            progressDialog.setMessage("Preparing provider mode...");
            progressDialog.show();
        } else if (!isShow && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Common entry for both modes. It logs an ActiveDevice event, records the mode and shows the
     * spinner, then asks for READ_PHONE_STATE. The mode is matched here without regard to case,
     * but the runnables compare it with equals, so callers pass the exact constants.
     */
    private void switchMode(String mode) {
        Class service = null;
        if (mode.equalsIgnoreCase("USER_CLIENT_MODE")) {
            service = ClientService.class;
        } else if (mode.equalsIgnoreCase("USER_SERVER_MODE")) {
            service = ServerService.class;
        }
        if (!ServiceManager.getInstance(getActivity().getApplicationContext())
                .isServiceRunning(service)) {
            ServiceManager.getInstance(getActivity().getApplicationContext()).stopService(service);
        }

        // Any mode other than USER_SERVER_MODE is logged as a client device.
        String label = mode.equalsIgnoreCase("USER_SERVER_MODE")
                ? "Active_Server_Device" : "Active_Client_Device";

        if (!TextUtils.isEmpty("ActiveDevice")) {
            Bundle bundle = new Bundle();
            bundle.putString("DeviceMode", label);
            Activity activity = getActivity();
            // The event is logged only when the host activity is a BaseActivity; its application
            // is then cast to EventLoggingApplication.
            if (BaseActivity.class.isInstance(activity)) {
                EventLoggingApplication application = (EventLoggingApplication) activity
                        .getApplication();
                if (application != null) {
                    application.logEvent("ActiveDevice", bundle);
                }
            }
        }
        this.mode = mode;

        showProgress(true);

        // Dexter reports a grant through onPermissionGranted, and the runnable is then posted with
        // zero delay so it runs on a later main-loop pass rather than inside the callback.
        Dexter.withActivity(getActivity())
                .withPermission(Manifest.permission.READ_PHONE_STATE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        HandlerUtils.runOnMainThreadDelayed(switchModeRunnable, 0L);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // A denial ends the flow; the spinner is hidden and nothing else happens.
                        showProgress(false);
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest request,
                            PermissionToken token) {
                        // Continuing without showing any rationale lets the system permission
                        // dialog appear directly.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    /**
     * Gives one button the filled background and white text. The other button keeps whatever style
     * it had, which is why restoreModeState resets both buttons first.
     */
    private void updateModeButtons(boolean forServer) {
        ViewUtils.findView(this, forServer ? R.id.serverBtn : R.id.consumerBtn)
                .setBackgroundResource(R.drawable.button_corner_radius);
        ((Button) ViewUtils.findView(this, forServer ? R.id.serverBtn : R.id.consumerBtn))
                .setTextColor(HandlerUtils.getColor(getActivity(), R.color.white));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * There are three paths. On API 23+ with ClientService not running and the battery check
     * unset, the battery dialog comes first. Otherwise a first press with ClientService not
     * running shows the agreement. Otherwise the location check runs directly. The location check
     * continues only when both location permissions are granted and location is on.
     */
    private void checkPrerequisites() {
        // Read once here; the battery dialog's OK handler reads the flag again when it is pressed
        // instead of using this value.
        boolean isFirstTime = SettingsStore.getInstance(getActivity())
                .isFirstTimePress();
        boolean isActive = ServiceManager.getInstance(getContext())
                .isServiceRunning(ClientService.class);
        boolean isDontShow = SettingsStore.getInstance(getActivity())
                .getBatteryCheck();

        // The battery dialog shows only while ClientService is not running and the stored battery
        // check is false. Ticking the box stores true, which skips the dialog on later presses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isActive && !isDontShow) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            @SuppressLint("InflateParams") View dialogView = inflater
                    .inflate(R.layout.alert_battery_saving, null);
            final CheckBox userAgree = (CheckBox) dialogView.findViewById(R.id.userAgreeCheckbox);

            // Title, colours, icon and a 700 ms fade-in are reapplied to the shared modalDialog
            // each time the battery dialog opens.
            NiftyDialogBuilder batteryDialog = modalDialog
                    .withTitle(getString(R.string.battery_save_mode_on))
                    .withTitleColor(getResources().getColor(R.color.white))
                    .withDividerColor(getResources().getColor(R.color.white_divider))
                    .withMessage(null)
                    .withMessageColor(getResources().getColor(R.color.white_transparent))
                    .withDialogColor(getResources().getColor(R.color.light_back_view))
                    .withIcon(getResources().getDrawable(R.mipmap.ic_launcher))
                    .withDuration(700);
            batteryDialog.withEffect(Effectstype.Fadein);
            NiftyDialogBuilder buttonDialog = batteryDialog.withButton1Text("OK");

            // Put the checkbox layout into the dialog's custom view area. The area belongs to the
            // reused modal dialog, and setCustomView clears it first, so the checkbox layout does
            // not stack up when the dialog is opened again.
            buttonDialog.setCustomView(dialogView, getActivity());

            buttonDialog
                    .isCancelableOnTouchOutside(true)
                    .setButton1Click(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The box sets the stored battery check either way, so leaving it
                            // unticked stores false and the dialog returns on the next press.
                            if (userAgree.isChecked()) {
                                SettingsStore.getInstance(getActivity()).setBatteryCheck(true);
                            } else {
                                SettingsStore.getInstance(getActivity()).setBatteryCheck(false);
                            }

                            modalDialog.dismiss();

                            boolean isFirstTime = SettingsStore
                                    .getInstance(getActivity())
                                    .isFirstTimePress();
                            if (isFirstTime) {
                                showAgreementDialog();
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // When checkPermissions returns false, this path stops here
                                    // without calling switchMode.
                                    if (PermissionHelper.getInstance()
                                            .checkPermissions(getActivity(),
                                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                                        if (!LocationUtils
                                                .isLocationEnabled(getActivity())) {
                                            openLocationSettings();
                                        } else {
                                            switchMode("USER_CLIENT_MODE");
                                        }
                                    }
                                } else {
                                    // Below API 23 location permissions are granted at install
                                    // time, so client mode starts without the check.
                                    switchMode("USER_CLIENT_MODE");
                                }
                            }
                        }
                    }).show();
        } else if (isFirstTime && !isActive) {
            // Reached on a first press when the battery dialog is not due, for example below API
            // 23 or once the box has been ticked.
            showAgreementDialog();
        } else {
            // Same location check as in the OK handler: permissions, then the location setting,
            // then client mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (PermissionHelper.getInstance().checkPermissions(getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (!LocationUtils.isLocationEnabled(getActivity())) {
                        openLocationSettings();
                    } else {
                        switchMode("USER_CLIENT_MODE");
                    }
                }
            } else {
                switchMode("USER_CLIENT_MODE");
            }
        }
    }

    /**
     * The result returns to onActivityResult under code 101.
     */
    final void openLocationSettings() {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 101);
    }

    /**
     * Shows the agreement layout in a plain AlertDialog. Only AGREE clears the first-press flag,
     * so after DISAGREE the agreement appears again on the next consumer press.
     */
    final void showAgreementDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = inflater
                .inflate(R.layout.layout_alert_item, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // AGREE stores setFirstTimePress(false) before continuing to the location check. DISAGREE
        // stores nothing and only closes the dialog.
        builder.setPositiveButton("AGREE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsStore.getInstance(getActivity()).setFirstTimePress(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (PermissionHelper.getInstance().checkPermissions(getActivity(),
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (!LocationUtils.isLocationEnabled(getActivity())) {
                            openLocationSettings();
                        } else {
                            switchMode("USER_CLIENT_MODE");
                        }
                    }
                } else {
                    switchMode("USER_CLIENT_MODE");
                }
            }
        });
        builder.setNegativeButton("DISAGREE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog alert = builder.create();
        // Button colours are set when the dialog shows, since the AlertDialog buttons exist only
        // once it is shown.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(getResources().getColor(R.color.light_back_view));
                alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(getResources().getColor(R.color.light_back_view));
            }
        });
        alert.show();
    }

    /**
     * Resets both buttons, then highlights the one for the service ServiceManager reports as
     * active. With no active service, or one that is neither a ServerService nor a ClientService,
     * both stay plain; isAssignableFrom also matches subclasses.
     */
    private void restoreModeState() {
        resetModeButtons();
        Class activeService = ServiceManager.getInstance(getActivity()).getActiveService();
        if (activeService != null) {
            if (ServerService.class.isAssignableFrom(activeService)) {
                updateModeButtons(true);
            } else if (ClientService.class.isAssignableFrom(activeService)) {
                updateModeButtons(false);
            }
        }
    }

    /**
     * Puts both buttons back to the outlined background and light text colour.
     */
    private void resetModeButtons() {
        ViewUtils.findView(this, R.id.serverBtn)
                .setBackgroundResource(R.drawable.button_corner_radius_strock);
        ViewUtils.findView(this, R.id.consumerBtn)
                .setBackgroundResource(R.drawable.button_corner_radius_strock);
        ((Button) ViewUtils.findView(this, R.id.serverBtn))
                .setTextColor(HandlerUtils.getColor(getActivity(), R.color.btn_color_light));
        ((Button) ViewUtils.findView(this, R.id.consumerBtn))
                .setTextColor(HandlerUtils.getColor(getActivity(), R.color.btn_color_light));
    }

    /**
     * modalDialog and networkHelper are created here and used later by checkPrerequisites and
     * onActivityResult.
     */
    @Override
    protected void onActivityReady() {
        super.onActivityReady();
        networkHelper = new NetworkHelper(getContext());
        modalDialog = NiftyDialogBuilder.getInstance(getActivity());

        // The fragment handles clicks on the tutorial link and on both mode buttons itself,
        // through onClick.
        ViewUtils.findView(this, R.id.textView2).setOnClickListener(this);
        ViewUtils.findView(this, R.id.consumerBtn).setOnClickListener(this);
        ViewUtils.findView(this, R.id.serverBtn).setOnClickListener(this);

        interstitialAd = new InterstitialAd(getActivity().getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));

    }

    private void loadInterstitialAd() {
        // An ad is requested only when AppUtils.isUpdateDue returns true.
        if (true & AppUtils.isUpdateDue()) {
            HandlerUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    interstitialAd.loadAd(adRequest);
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // The ad is shown from onAdLoaded, after an isLoaded check.
                            if (interstitialAd.isLoaded()) {
                                interstitialAd.show();
                            }
                        }
                    });

                }
            });
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A return from the location settings always continues to client mode. If location is
        // still off, a toast is shown first.
        if (requestCode == 101) {
            if (!LocationUtils.isLocationEnabled(getActivity())) {
                Toast.makeText(getActivity(),
                        getString(R.string.server_connection_problem), Toast.LENGTH_SHORT).show();
            }
            switchMode("USER_CLIENT_MODE");
        } else if ((requestCode == 1 && Settings.System.canWrite(getActivity()))
                || (requestCode == 2 && networkHelper.isMobileDataEnabled())
                || requestCode == 3 || requestCode == 6) {
            // Code 1 continues only if write-settings permission is now held, and code 2 only if
            // mobile data is on; codes 3 and 6 always continue. Each one closes the modal dialog
            // and enters server mode.
            if (modalDialog != null)
                modalDialog.dismiss();
            switchMode("USER_SERVER_MODE");
        } else if (requestCode == 7) {
            // Code 7 closes the modal dialog and enters client mode.
            if (modalDialog != null)
                modalDialog.dismiss();
            switchMode("USER_CLIENT_MODE");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            // Shows the tutorial layout in a dialog that can be cancelled with back or closed by
            // its cross button.
            case R.id.textView2: {
                LayoutInflater factory = getActivity().getLayoutInflater();
                @SuppressLint("InflateParams") final View tutorialView = factory
                        .inflate(R.layout.activity_tutorial, null);
                ImageView crossBtn = (ImageView) tutorialView.findViewById(R.id.crossBtn);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setView(tutorialView);
                alertDialogBuilder.setCancelable(true);
                final AlertDialog alert = alertDialogBuilder.create();
                // A transparent window leaves only the inflated tutorial layout visible.
                alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                    }
                });

                crossBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }

                });
                alert.show();
                break;
            }
            // Each mode button logs its press, tries the interstitial ad and then starts its own
            // checks; the ad request does not wait before the checks run.
            case R.id.consumerBtn: {
                App.getInstance().trackEvent("consumer_button", "consumer",
                        "consumer button press");
                loadInterstitialAd();
                checkPrerequisites();
                break;
            }
            case R.id.serverBtn: {
                App.getInstance().trackEvent("Sharer_button", "Sharer", "Sharer button press");
                loadInterstitialAd();
                serverBtnClick();
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled. Each fine or coarse location entry in the result is
        // handled on its own, and each one ends in switchMode or in the location settings.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                switch (permissions[i]) {
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                    case Manifest.permission.ACCESS_COARSE_LOCATION:
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if (LocationUtils.isLocationEnabled(getActivity())) {
                                // location has been enabled
                                switchMode("USER_CLIENT_MODE");
                            } else {
                                // location is not enabled
                                openLocationSettings();
                            }
                        } else {
                            // A denied location permission shows a toast and still continues to
                            // client mode.
                            Toast.makeText(getActivity(),
                                    getString(R.string.server_connection_problem),
                                    Toast.LENGTH_LONG).show();
                            // location permission denied
                            switchMode("USER_CLIENT_MODE");
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        // On each resume, registers as the shared listener and keeps the screen on for the host
        // window. It also redraws the buttons, since the running service may have changed while
        // the fragment was away.
        super.onResume();
        ApiCallbacks.getInstance().shareListener = this;
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        restoreModeState();
    }

    @Override
    public void onDestroy() {
        // The shared listener lets go of this fragment, unless a newer screen has taken its place.
        if (ApiCallbacks.getInstance().shareListener == this) {
            ApiCallbacks.getInstance().shareListener = null;
        }
        super.onDestroy();
    }

    public void serverBtnClick() {
        // From API 25 AccessibilityDialogHelper's OS-version dialog takes over. On API 23 and 24
        // without write-settings permission, PermissionActivity opens with permission_for 1 under
        // request code 1. Otherwise server mode starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            AccessibilityDialogHelper accessibilityDialogHelper = new AccessibilityDialogHelper(
                    getActivity());
            accessibilityDialogHelper.showOSVersionDialog();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.System.canWrite(getActivity())) {
            Intent writeSettingsIntent = new Intent(getActivity(), PermissionActivity.class);
            writeSettingsIntent.putExtra("permission_for", 1);

            // SINGLE_TOP keeps an already-top PermissionActivity from being stacked a second time.
            writeSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(writeSettingsIntent, 1);
        } else {
            switchMode("USER_SERVER_MODE");
        }
    }

    @Override
    public void onEvent(final AppEvent event) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (event != null) {
                    // Code 10014 clears both buttons, code 10015 redraws them from the active
                    // service, and any other code is ignored.
                    switch (event.code) {
                        case 10014:
                            resetModeButtons();
                            break;
                        case 10015:
                            restoreModeState();
                            break;
                    }
                }
            }
        };

        // A detached fragment has no activity, so the event is dropped.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
}
