/*
 * Drives the sharing screen: it starts and stops ServerService, enforces a shared-data limit, and
 * mirrors service events into two power buttons, a status text, a ripple and up to ten consumer
 * avatars. A tap on either power button goes through scheduleConnect. That calls
 * checkReadyToConnect, which checks mobile data, airplane mode and the SIM, then half a second
 * later startOrStopService starts or stops the service depending on connectFlag. If used data
 * already meets the limit, showDataLimitDialog asks for a new limit first, and its OK button
 * starts the service. Service events arrive in onEvent and user changes in onUserAdded,
 * onUserUpdated and onAppStateChanged, all applied on the UI thread; connectFlag, uiState and
 * currentState are the state these paths share.
 */
package io.left.idatashare.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.base.lib.ui.activity.BaseActivity;
import io.base.lib.core.util.HandlerUtils;
import io.base.lib.core.util.TimeUtils;
import io.base.lib.core.util.ViewUtils;
import io.left.idatashare.R;
import io.left.idatashare.api.ApiCallbacks;
import io.left.idatashare.app.database.UserViewRegistry;
import io.left.idatashare.app.model.AppEvent;
import io.left.idatashare.app.model.ServiceEvent;
import io.left.idatashare.app.util.NetworkDialogHelper;
import io.left.idatashare.app.util.RippleBackground;
import io.left.idatashare.model.UsageStats;
import io.left.idatashare.services.ServerService;
import io.left.idatashare.services.ServiceManager;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.AppStateRegistry;
import io.left.idatashare.util.AppUtils;
import io.left.idatashare.util.NetworkHelper;
import io.left.idatashare.util.NotificationHelper;
import io.left.idatashare.util.PermissionHelper;
import io.left.idatashare.util.usage.UsageTracker;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * initLayout registers this activity as the share event listener and share listener of
 * ApiCallbacks and as the AppStateRegistry listener. onDestroy clears each of these only while it
 * still points at this instance.
 */
public class ServerActivity extends BaseActivity implements ApiCallbacks.ShareEventListener,ApiCallbacks.ShareListener,
        AppStateRegistry.AppStateListener{


    private final String logTag = getClass().getName();

    /**
     * Created in initLayout; checkReadyToConnect asks it whether mobile data is enabled and
     * whether airplane mode is on.
     */
    private NetworkHelper connectionMonitor;
    private SettingsStore dataStore;
    AdView adView;


    /**
     * 1 while sharing is on, 0 while off, kept in step with uiState by setConnectButtonState and
     * the limit dialog buttons; startOrStopService starts the service when it is 0 and stops it
     * when it is 1.
     */
    private int connectFlag;
    /**
     * The amount typed into the limit dialog in the selected unit, parsed as a long and then cast
     * to int.
     */
    private int dataLimitValue;
    String selectedUnit;
    /**
     * Bytes per selected unit from AppUtils.unitToBytes; zeroed each time the limit dialog opens
     * and set again whenever the spinner reports a selection.
     */
    private long unitMultiplier;
    /**
     * Static, so the 85% warning is shared by every instance of this activity; the OK button of
     * the limit dialog clears it so a new limit can warn again.
     */
    static boolean dataWarningShown = false;
    NiftyDialogBuilder modalDialog;
    private FirebaseAnalytics firebaseAnalytics;
    private int retryCount;
    /**
     * Built once in initLayout and reused for every start; the limit dialog adds the byte limit to
     * it as extra "data_limit" before starting the service.
     */
    private Intent serviceIntent;

    private final int stateNone = 0;
    private final int stateWaiting = 1;
    /**
     * currentState takes only these two values and starts at -1, so the first updateSharingState
     * call always applies.
     */
    private int stateInactive = 0;
    private int stateActive = 1;
    private int currentState = -1;
    private int uiState = -1;
    /**
     * uiState takes one of these four values and starts at -1 until setUiState first runs.
     */
    private final int stateStarting = 1;
    private final int stateConnecting = 2;
    private final int stateReady = 3;
    private final int stateOff = 4;

    /**
     * initConsumerViews fills both lists in the same slot order, so index i in consumerViews and
     * in consumerNameViews belong to the same avatar.
     */
    private List<View> consumerViews = new ArrayList<View>();
    private List<View> consumerNameViews = new ArrayList<View>();
    /**
     * Backs the number shown in tv_user_count; resetConnectedUsers empties it on stop events.
     */
    List<UsageStats> connectedUsers = new ArrayList<UsageStats>();

    private String pendingFilePath;
    /**
     * Read by onRequestPermissionsResult, which appends one log entry for each non-null user once
     * storage write permission is granted.
     */
    private UsageStats pendingInfoLogUser;
    private UsageStats pendingSentLogUser;

    private TextView findTextView(int id) {
        return (TextView) ViewUtils.findView(this, id);
    }


    /**
     * A start goes through ServiceManager; if that reports failure, an Intent with extra event 0
     * is posted on the EventBus so a subscriber can react. A stop sends the service an Intent
     * carrying IS_TO_KILL_SERVICE, and only when ServiceManager says the service is running, so
     * stopping an idle service does nothing.
     */
    private void setServiceEnabled(boolean enable) {
        if (enable) {
            if (!ServiceManager.getInstance(getApplicationContext()).startService(ServerService.class, serviceIntent)) {
                Intent startupFailed = new Intent();
                startupFailed.putExtra("event", 0);
                EventBus.getDefault().post(startupFailed);
            }
        } else {
            if (ServiceManager.getInstance(getApplicationContext()).isServiceRunning(ServerService.class)) {
                Intent stopService = new Intent(ServerActivity.this, ServerService.class);
                stopService.putExtra("IS_TO_KILL_SERVICE", true);
                startService(stopService);
            }
        }
    }

    /**
     * Single place that sets the buttons and status text. Requests are filtered and remapped
     * against the previous uiState, so the same request can show different screens depending on
     * what came before.
     */
    private void setUiState(int state) {


        // Drops late updates that would undo a transition in progress: Connecting is ignored while
        // Off is shown, and Ready is ignored while Starting is shown.
        if ((state == this.stateConnecting && this.uiState == stateOff)
                ||
                (state == this.stateReady && this.uiState == stateStarting)) {
            return;
        }

        // A Starting request means a button was pressed. From Connecting, meaning sharing is on,
        // it becomes Off and shows the power-off message. From Ready it stays Starting. Example:
        // tapping while sharing leads checkReadyToConnect to call setUiState(stateStarting), the
        // screen switches to Off, and the later stop event moves it to Ready.
        if (this.uiState != -1 && state == this.stateStarting) {
            if (this.uiState == stateConnecting) {
                state = stateOff;
            } else if (this.uiState == stateReady) {
                state = stateStarting;
            }
        }

        // Stored after remapping, so the next call compares against what is actually shown.
        uiState = state;


        switch (state) {
            // Both buttons stay locked while the service starts, and any pending message
            // notification is cancelled.
            case stateStarting: {

                getTurnOnButton().setEnabled(false);
                getTurnOffButton().setEnabled(false);
                getStatusText().setText(getString(R.string.power_on_message));
                getStatusText().setVisibility(View.VISIBLE);
                NotificationHelper notificationHelper = NotificationHelper.getInstance(this);
                NotificationManager notificationManager = (NotificationManager) notificationHelper.context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationHelper.messageNotificationId);
                break;
            }


            // Sharing is on: only the turn-off button is usable.
            case stateConnecting: {

                getTurnOnButton().setEnabled(false);
                getTurnOffButton().setEnabled(true);
                getStatusText().setVisibility(View.INVISIBLE);
                break;
            }
            // Sharing is off: only the turn-on button is usable.
            case stateReady: {

                getTurnOnButton().setEnabled(true);
                getTurnOffButton().setEnabled(false);
                getStatusText().setVisibility(View.INVISIBLE);
                break;
            }
            // Both buttons stay locked while the service stops, until an event sets Connecting or
            // Ready.
            case stateOff: {

                getTurnOnButton().setEnabled(false);
                getTurnOffButton().setEnabled(false);
                getStatusText().setText(getString(R.string.power_off_message));
                getStatusText().setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * true marks sharing on (Connecting, flag 1) and false marks it off (Ready, flag 0). It
     * re-enables connect_button, which checkReadyToConnect had locked. If connect_button is not in
     * the layout, neither uiState nor connectFlag changes.
     */
    private void setConnectButtonState(boolean connect) {
        View connectButton = ViewUtils.findView(this, R.id.connect_button);
        if (connectButton != null) {
            if (connect) {
                setUiState(stateConnecting);
                connectFlag = 1;
            } else {
                setUiState(stateReady);
                connectFlag = 0;
            }

            connectButton.setEnabled(true);
            connectButton.setClickable(true);
        }
    }

    private void setDataLimitMessageVisible(boolean visible) {
        View message = ViewUtils.findView(this, R.id.text_data_limit_message);
        if (message != null) {
            if (visible) {
                message.setVisibility(View.VISIBLE);
            } else {
                message.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only when the state differs from currentState, so repeated active events do not restart
     * the ripple. On inactive, the limit message is shown only for a positive limit that has been
     * reached: a limit of 500 with usage 500 shows it, while a limit of 0 never does.
     */
    private void updateSharingState(int state) {
        if (currentState != state) {
            setDataLimitMessageVisible(false);
            if (state == stateActive) {
                setConnectButtonState(true);
                getRippleView().startRipple();
            } else if (state == stateInactive) {
                setConnectButtonState(false);
                long dataUsage = SettingsStore.getDataUsage();
                long dataLimit = SettingsStore.getDataLimit();
                if (dataLimit > 0 && dataUsage >= dataLimit) {
                    setDataLimitMessageVisible(true);
                } else {
                    setDataLimitMessageVisible(false);
                }
                getRippleView().stopRipple();
            }
            currentState = state;
        }
    }

    /**
     * Empties the registry's view map and the local user list, sets the count to 0, rebuilds the
     * slot lists and hides all ten avatars.
     */
    private void resetConnectedUsers() {
        UserViewRegistry.getInstance().views.clear();
        connectedUsers.clear();
        ViewUtils.findTextView(this, R.id.tv_user_count).setText("0");
        initConsumerViews();
        for(View v : consumerViews) {
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posts the notification only when SettingsStore.isDisconnectMoment() returns true.
     */
    private void notifyDisconnected() {
        if (SettingsStore.isDisconnectMoment()) {
            NotificationHelper.getInstance(this).showMessageNotification("Connection Warning", "Data Connection Disconnected");
        }
    }

    /**
     * Shows the limit and the current usage, both formatted by AppUtils.formatBytes.
     */
    private void updateSharedDataText() {
        long dataLimit = SettingsStore.getDataLimit();
        long currentSharedData = SettingsStore.getDataUsage();
        findTextView(R.id.totalSharedByteTxt).setText(AppUtils.formatBytes(dataLimit));
        findTextView(R.id.currentSharedDataTxt).setText(AppUtils.formatBytes(currentSharedData));
    }

    /**
     * Runs from initLayout and after activity results 2, 3 and 6. Only network state 5 goes on: it
     * starts the service, or first asks for a new limit if usage already meets it. Any other state
     * is passed to NetworkDialogHelper.showNetworkDialog.
     */
    private void checkConnection() {
        final NetworkDialogHelper ndh = new NetworkDialogHelper();
        int networkState = ndh.getNetworkState(getApplicationContext());
        if (networkState == 5) {
            if (isDataLimitReached()) {
                showDataLimitDialog();
            } else
                setServiceEnabled(true);

        } else {
            NetworkDialogHelper.showNetworkDialog(networkState, this);
        }

    }

    /**
     * Compares stored usage with the stored limit, so a limit of 0 with usage 0 counts as reached
     * and a new limit is asked for.
     */
    private static boolean isDataLimitReached() {
        return SettingsStore.getDataUsage() >= SettingsStore.getDataLimit();
    }

    /**
     * Builds a dialog that cannot be cancelled, holding an amount field, an MB/GB spinner and a
     * token_limit field. token_limit shows AppUtils.calculateCost for the amount and multiplier
     * and is refreshed on every keystroke and every unit change. Only the OK button with a
     * non-zero amount stores a limit and starts the service.
     */
    private void showDataLimitDialog() {

        LayoutInflater inflater = this.getLayoutInflater();
        final View alertLayout = inflater.inflate(R.layout.activity_data_limit, null);
        final EditText dataLimitText = (EditText) (alertLayout.findViewById(R.id.dataLimitTxt));
        final EditText tokenLimitText = (EditText) (alertLayout.findViewById(R.id.token_limit));
        final Spinner dataTypeSpinner = (Spinner) (alertLayout.findViewById(R.id.dataTypeSpinner));
        final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setView(alertLayout);
        alert.setCancelable(false);

        final String[] dataTypes = {"MB", "GB"};
        ArrayAdapter<String> dtAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dataTypes);
        dataTypeSpinner.setAdapter(dtAdapter);
        // Zeroed, so costs computed before the spinner's first selection callback use a multiplier
        // of 0.
        unitMultiplier = 0;

        dataLimitText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before,
                                      int count) {

                // Recomputes the cost from the current text and the multiplier already chosen.
                tokenLimitText.setText(AppUtils.calculateCost(String.valueOf(s), unitMultiplier) + "");

            }
        });

        dataTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // selectedUnit is kept so the OK button can store it with
                // SettingsStore.setDataLimitType.
                selectedUnit = (String) parent.getItemAtPosition(position);
                unitMultiplier = AppUtils.unitToBytes(selectedUnit);

                final String dataLimit = dataLimitText.getText().toString();
                // With an empty amount the token field is left as it is.
                if (!TextUtils.isEmpty(dataLimit)) {
                    tokenLimitText.setText(AppUtils.calculateCost(dataLimit, unitMultiplier) + "");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                String item = (String) parent.getSelectedItem();
                unitMultiplier = AppUtils.unitToBytes(item);

            }
        });

        // Cancel leaves sharing off: the screen goes to Ready, connectFlag to 0, and a warning
        // toast is shown.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {

                setUiState(stateReady);
                connectFlag = 0;
                // Dispatches event 11 through ApiCallbacks; onEvent handles that code by marking
                // sharing inactive and clearing the user list.
                ApiCallbacks.getInstance().dispatch(11, null);
                Toast.makeText(ServerActivity.this, getString(R.string.data_limit_warning_popup), Toast.LENGTH_SHORT).show();

            }
        });
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // Text that is not a number parses to 0 through parseLongOrZero, and so falls into
                // the same path as Cancel.
                dataLimitValue = (int) AppUtils.parseLongOrZero(dataLimitText.getText().toString());
                if (dataLimitValue == 0) {
                    //if zero data is set, ignore it
                    setUiState(stateReady);
                    connectFlag = 0;
                    ApiCallbacks.getInstance().dispatch(11, null);
                    Toast.makeText(ServerActivity.this, getString(R.string.data_limit_warning_popup), Toast.LENGTH_SHORT).show();
                } else {
                    // The int is widened to long before multiplying, so an amount of 3000 with a
                    // multiplier of 1,000,000 gives 3,000,000,000 bytes without int overflow.
                    long dataLimit = dataLimitValue * unitMultiplier;
                    SettingsStore.setDataLimitType(selectedUnit);
                    SettingsStore.setDataLimitValue(dataLimitValue);
                    SettingsStore.setDataLimit(dataLimit);
                    setUiState(stateStarting);
                    // Usage, the tracker and the 85% warning are reset before the service starts,
                    // so the new limit is counted from zero.
                    SettingsStore.setDataUsage(0L);
                    dataWarningShown = false;
                    UsageTracker usageTracker = UsageTracker.getInstance(getApplicationContext());
                    usageTracker.reset();
                    // The limit travels to the service in the reused serviceIntent.
                    serviceIntent.putExtra("data_limit", dataLimit);
                    updateSharedDataText();
                    retryCount = 0;
                    setServiceEnabled(true);
                }
            }
        });

        final android.support.v7.app.AlertDialog dialog = alert.create();

        // Button colours can only be set once the dialog is shown, because getButton returns the
        // buttons only after that.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            }
        });
        // Opens the soft keyboard with the dialog, so the amount can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Posts startOrStopService to the main thread after 500 ms, only when checkReadyToConnect
     * returns true. All three connect methods are synchronized on this activity.
     */
    private synchronized void scheduleConnect() {
        if (checkReadyToConnect()) {
            HandlerUtils.runOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    startOrStopService();
                }
            }, 500L);   // Connect after delay of 0.5s
        }
    }

    /**
     * When mobile data is on (a null answer counts as off), airplane mode is off and a SIM is
     * present, it does one of three things. With sharing off and the limit reached it opens the
     * limit dialog and returns false. Without connect_button it returns false. Otherwise it
     * requests Starting and locks the button. If any of the three checks fails, nothing changes
     * and it returns true, so startOrStopService runs and shows the network dialog.
     */
    private synchronized boolean checkReadyToConnect() {
        if (Boolean.TRUE.equals(connectionMonitor.isMobileDataEnabled()) && !connectionMonitor.isAirplaneModeOn()
                && NetworkHelper.hasSimCard(getApplicationContext())) {
            View connectButton = ViewUtils.findView(this, R.id.connect_button);
            if (connectFlag == 0 && isDataLimitReached()) {
                showDataLimitDialog();
                return false;
            }
            if (connectButton == null) {
                return false;
            }
            setUiState(stateStarting);
            connectButton.setEnabled(false);
            connectButton.setClickable(false);
        }
        return true;
    }

    /**
     * Re-reads the network state after the delay: with state 5 it starts the service when
     * connectFlag is 0 and stops it when it is 1; any other state shows the network dialog.
     */
    private synchronized void startOrStopService() {
        final NetworkDialogHelper ndh = new NetworkDialogHelper();
        int networkState = ndh.getNetworkState(getApplicationContext());
        if (networkState == 5) {
            if (connectFlag == 0) {
                setServiceEnabled(true);
            } else {
                setServiceEnabled(false);
            }

        } else {

            NetworkDialogHelper.showNetworkDialog(networkState, this);
        }
    }

    /**
     * The view getters below look their view up on every call instead of keeping a reference.
     */
    private RippleBackground getRippleView() {
        return (RippleBackground) ViewUtils.findView(this, R.id.server_ripple);
    }

    private Button getTurnOnButton() {
        return (Button) findViewById(R.id.turn_on_button);
    }

    private Button getTurnOffButton() {
        return (Button) findViewById(R.id.turn_off_button);
    }

    private TextView getStatusText() {
        return (TextView) findViewById(R.id.turn_on_off_text);
    }

    /**
     * Ignores null events and events that are not ServiceEvents. The code is read on the calling
     * thread, and all UI work runs on the UI thread.
     */
    @Override
    public final void onEvent(final AppEvent _event) {
        if (_event == null || !ServiceEvent.class.isInstance(_event)) {
            return;
        }

        final ServiceEvent event = (ServiceEvent) _event;

        final int eventCode = event.code;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (eventCode) {
                    // These codes, along with 14, 1000, 1001, 1002 and 1005, mark sharing active;
                    // code 0 also runs notifyDisconnected.
                    case 0:
                    case 13: {
                        updateSharingState(stateActive);
                        if (eventCode == 0) {
                            notifyDisconnected();
                        }
                        break;
                    }
                    // Marks sharing inactive and clears the users, without a notification.
                    case 11: {
                        updateSharingState(stateInactive);
                        resetConnectedUsers();
                        break;
                    }
                    case 14: {
                        updateSharingState(stateActive);
                        break;
                    }
                    case 1000: {
                        updateSharingState(stateActive);
                        break;
                    }
                    case 1001: {
                        updateSharingState(stateActive);
                        break;
                    }
                    case 1002: {
                        updateSharingState(stateActive);
                        break;
                    }
                    // Like 11, but also runs notifyDisconnected.
                    case 1003: {
                        updateSharingState(stateInactive);
                        resetConnectedUsers();
                        notifyDisconnected();
                        break;
                    }
                    case 1005: {
                        updateSharingState(stateActive);
                        break;
                    }
                    // Marks sharing active and refreshes the usage figures.
                    case 10000: {
                        updateSharingState(stateActive);

                        long sharedDataBytes = SettingsStore.getDataUsage();
                        // The warning fires once usage reaches 85% of the limit. For example, a
                        // limit of 1,000,000 bytes warns at 850,000. The flag is static, so the
                        // warning is shown once per limit for all instances of this activity.
                        if (SettingsStore.isDataLimitWarning() && sharedDataBytes >= SettingsStore.getDataLimit() * 0.85 && !dataWarningShown) {
                            NotificationHelper.getInstance(ServerActivity.this).showMessageNotification("Data limit warning", "Your shared data already 85% consumed.");
                            dataWarningShown = true;
                        }

                        // Both texts are refreshed from the stored values, as updateSharedDataText
                        // does.
                        long dataLimitBytes = SettingsStore.getDataLimit();
                        findTextView(R.id.totalSharedByteTxt).setText(AppUtils.formatBytes(dataLimitBytes));
                        findTextView(R.id.currentSharedDataTxt).setText(AppUtils.formatBytes(sharedDataBytes));
                        break;
                    }
                    // OK only closes the dialog; SETTINGS opens the system date settings in a new
                    // task.
                    case 10004: {
                        new AlertDialog.Builder(ServerActivity.this)
                                .setTitle("Time mismatch")
                                .setMessage("Your device time must be matched with server. Please go to settings to update time")
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                })
                                .show();
                        break;
                    }
                    // Like 1003, and also refreshes the usage texts so the final figures stay
                    // visible.
                    case 10006: {
                        updateSharingState(stateInactive);
                        resetConnectedUsers();
                        notifyDisconnected();
                        updateSharedDataText();
                        break;
                    }
                    // Keeps a non-empty file path in pendingFilePath and checks storage write
                    // permission through PermissionHelper.
                    case 10012: {
                        final String filePath = event.filePath;

                        if (!TextUtils.isEmpty(filePath)) {
                            pendingFilePath = filePath;
                            PermissionHelper ph = PermissionHelper.getInstance();
                            if (ph.checkPermissions(ServerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            }
                        }
                        break;
                    }
                    // Tells the user which service could not be started, using the name in the
                    // event.
                    case 10021: {
                        Toast.makeText(getApplicationContext(), "Could not start service as "
                                + event.serviceName + ". Please try again.", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        });
    }

    /**
     * The order matters here: SettingsStore, NetworkHelper and serviceIntent are set up before
     * checkConnection, because checkConnection can start the service with serviceIntent or open
     * the limit dialog, whose OK button uses it.
     */
    @Override
    protected final void initLayout(boolean fullScreen) {
        super.initLayout(fullScreen);

        modalDialog = NiftyDialogBuilder.getInstance(this);
        setActionBarTitle(getString(R.string.sharer) + " " + getString(R.string.status));

        // Set analytics screen
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setCurrentScreen(this, "Sharer Screen View", "SharerPage");

        this.dataStore = SettingsStore.getInstance(ServerActivity.this);
        this.connectionMonitor = new NetworkHelper(getApplicationContext());
        serviceIntent = new Intent(ServerActivity.this, ServerService.class);

        getTurnOnButton().setOnClickListener(this);
        getTurnOffButton().setOnClickListener(this);
        adView = (AdView) findViewById(R.id.adView);
        // Can start the service or open a dialog straight from layout setup.
        checkConnection();
        updateSharedDataText();
        initConsumerViews();

        // Listeners are registered only after the views and slot lists exist, because their
        // callbacks write to them.
        ApiCallbacks.getInstance().shareEventListener = this;
        ApiCallbacks.getInstance().shareListener = this;
        UserViewRegistry.getInstance().refresh();
        AppStateRegistry.getInstance().listener = this;
    }

    /**
     * Adds the user without a duplicate check, unlike onUserUpdated; a null user is ignored.
     */
    @Override
    public void onUserAdded(final UsageStats usageStats) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(usageStats!=null) {
                    connectedUsers.add(usageStats);
                    TextView tv_userCount = ViewUtils.findTextView(ServerActivity.this, R.id.tv_user_count);
                    tv_userCount.setText(""+connectedUsers.size());
                }
            }
        });
    }

    /**
     * contains uses UsageStats.equals, so what counts as the same user depends on that method.
     */
    @Override
    public void onUserUpdated(final UsageStats usageStats) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A user already in the list is counted once.
                if(usageStats!=null && !connectedUsers.contains(usageStats)) {
                    connectedUsers.add(usageStats);
                    TextView tv_userCount = ViewUtils.findTextView(ServerActivity.this, R.id.tv_user_count);
                    tv_userCount.setText(""+connectedUsers.size());
                }
            }
        });
    }

    /**
     * A consumer was bound or its info arrived: one avatar, named by its account id, for each
     * consumer the registry holds (at most ten).
     */
    @Override
    public void onAppStateChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                // Iterates over a copy of the registry's keys, so the live map is not walked while
                // slots are filled. The loop stops after ten slots, and slots beyond the
                // registry's size keep their earlier visibility.
                for (UsageStats user : new ArrayList<UsageStats>(UserViewRegistry.getInstance().views.keySet())) {
                    if (i >= consumerViews.size()) {
                        break;
                    }
                    consumerViews.get(i).setVisibility(View.VISIBLE);
                    ((TextView) consumerNameViews.get(i)).setText(user.userAccountId);
                    i++;
                }
            }
        });
    }
    @Override
    protected final int getLayoutId() {
        return R.layout.server_users;
    }

    // Init consumerViews:
    private void initConsumerViews() {
        // Cleared first, because initLayout and resetConnectedUsers both call this; without
        // clearing, the lists would grow past ten and indexes would stop matching slots.
        consumerViews.clear();
        consumerNameViews.clear();
        int consumerIds[] = {R.id.consumer1, R.id.consumer2, R.id.consumer3, R.id.consumer4, R.id.consumer5, R.id.consumer6,
                R.id.consumer7, R.id.consumer8, R.id.consumer9, R.id.consumer10};
        int max_size = 10;

        int consumerNamesIds[] = {R.id.consumer_name1, R.id.consumer_name2, R.id.consumer_name3, R.id.consumer_name4, R.id.consumer_name5,
                R.id.consumer_name6, R.id.consumer_name7, R.id.consumer_name8, R.id.consumer_name9, R.id.consumer_name10};

        for(int i =0;i<max_size;i++) {
            int resId = consumerIds[i];
            consumerViews.add(ViewUtils.findView(this, resId));
        }
        for(int i =0;i<max_size;i++) {
            int resId = consumerNamesIds[i];
            consumerNameViews.add(ViewUtils.findView(this, resId));
        }
    }




/**
 * For request codes 6, 2 and 3 it closes the modal dialog and runs checkConnection again; other
 * codes are ignored.
 */
@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 6:
            case 2:
            case 3: {
                if (modalDialog != null) {
                    modalDialog.dismiss();
                }
                checkConnection();
                break;
            }
        }
    }
    /**
     * Back always goes to NavigationActivity with a slide-out animation and finishes this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(ServerActivity.this, NavigationActivity.class));
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        finish();
    }

    /**
     * Either power button leads to the same path; connectFlag, not the button pressed, decides
     * whether the service starts or stops.
     */
    @Override
    public void onClick(View view) {

        super.onClick(view);
        switch (view.getId()) {

            case R.id.turn_on_button:
            case R.id.turn_off_button: {
                scheduleConnect();

                break;
            }

        }

    }

    /**
     * The ad is paused before the activity itself pauses.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The shared singletons let go of this screen, unless a newer one has taken its place.
        ApiCallbacks callbacks = ApiCallbacks.getInstance();
        if (callbacks.shareEventListener == this) {
            callbacks.shareEventListener = null;
        }
        if (callbacks.shareListener == this) {
            callbacks.shareListener = null;
        }
        if (AppStateRegistry.getInstance().listener == this) {
            AppStateRegistry.getInstance().listener = null;
        }
        super.onDestroy();
    }


    /**
     * Only request code 1 is handled. For each granted WRITE_EXTERNAL_STORAGE entry, it appends a
     * sent log and an info log for the pending users, each on its own background thread, to
     * separate files under /DataShare/Error_Log/.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                for (int i = 0; i < permissions.length; i++) {
                    switch (permissions[i]) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                if (pendingSentLogUser != null) {
                                    // Copied to a final local, so the thread writes the user held
                                    // at grant time.
                                    final UsageStats sentLogUser = pendingSentLogUser;
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            UsageStats user = sentLogUser;
                                            String sentLog = "LogTime -> " + TimeUtils.getFormattedDateTime()+"\n"
                                                             + "UserId -> " + user.userAccountId + "\n";
                                            AppUtils.appendToFile(sentLog, "/DataShare/Error_Log/", "user_sent_log.txt");
                                        }
                                    }).start();
                                }
                                if (pendingInfoLogUser != null) {
                                    final UsageStats infoLogUser = pendingInfoLogUser;
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            UsageStats user = infoLogUser;
                                            // One entry per grant: time, account id, remaining
                                            // data, session time in minutes and the user's current
                                            // time.
                                            String infoLog =   "LogTime -> " + TimeUtils.getFormattedDateTime() + "\n"
                                                            + "UserId -> " + user.userAccountId + "\n"
                                                            + "RemainingData -> " + user.remainingData + "\n"
                                                            + "RemainingTimeMinutes -> " + user.sessionTime + "\n"
                                                            + "CurrentTime -> " + user.currentTime;
                                            AppUtils.appendToFile(infoLog, "/DataShare/Error_Log/", "user_info_log.txt");
                                        }
                                    }).start();
                                }
                            }
                            break;

                    }
                }

                break;
            }
        }
    }

    /**
     * Loads a new ad on every resume; the ad view becomes visible only once onAdLoaded fires.
     */
    @Override
    public void onResume() {
        super.onResume();
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });

            if (adView != null) {
               adView.resume();
            }
            // Asks ApiCallbacks to connect each time the screen returns to the foreground.
            ApiCallbacks.getInstance().connect();
    }

}
