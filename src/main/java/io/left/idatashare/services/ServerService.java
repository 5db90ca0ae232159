/*
 * Runs the hotspot sharing session: it raises the access point, the socket servers and the
 * ARP-based client scanner, then reacts to messages from consumer devices and to access point
 * state changes. Heartbeat messages add to the data usage and are checked against UsageTracker's
 * limit. Usage-stat messages bind an account to its connection. Server requests cover login,
 * signup status and sign-in, and forward them to the backend through ApiTask. The volatile state
 * field is written from socket, scanner, hotspot, EventBus and worker-thread callbacks, and
 * decides how later events are handled. Bad clients and dropped connections call stopForRestart,
 * while limit, clock skew, airplane mode and foreign-AP events call stopWithoutRestart.
 */
package io.left.idatashare.services;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.evernote.android.job.JobManager;

import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import io.left.idatashare.app.ApiTask;
import io.left.idatashare.app.ConsumerListLoader;
import io.left.idatashare.app.UploadRequest;
import io.left.idatashare.app.database.UserViewRegistry;
import io.left.idatashare.app.database.UserDao;
import io.left.idatashare.app.model.ServerRequest;
import io.left.idatashare.app.service.AccountInfo;
import io.left.idatashare.app.service.DataUsageManager;
import io.left.idatashare.app.service.ResponseRelay;
import io.left.idatashare.app.service.socket.SocketClient;
import io.left.idatashare.application.App;
import io.left.idatashare.api.ApiCallbacks;
import io.left.idatashare.hotspot.ArpTableReader;
import io.left.idatashare.hotspot.ClientScanner;
import io.left.idatashare.hotspot.HotspotManager;
import io.left.idatashare.hotspot.SsidUtil;
import io.left.idatashare.hotspot.WifiApHelper;
import io.left.idatashare.listener.BadClientListener;
import io.left.idatashare.scheduler.ApJobCreator;
import io.left.idatashare.scheduler.HalfHourTime;
import io.left.idatashare.model.ConnectionInfo;
import io.left.idatashare.model.HeartBeat;
import io.left.idatashare.model.UsageStats;
import io.left.idatashare.net.message.MessageBuilder;
import io.left.idatashare.net.message.MessageParser;
import io.left.idatashare.net.SocketConnection;
import io.left.idatashare.net.SocketServer;
import io.left.idatashare.net.listener.ServerEventListener;
import io.left.idatashare.repository.ModelRepository;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.AppStateRegistry;
import io.left.idatashare.util.AppUtils;
import io.left.idatashare.util.NetworkHelper;
import io.left.idatashare.util.NotificationHelper;
import io.left.idatashare.util.UiConstants;
import io.left.idatashare.util.time.ServerTimeFetcher;
import io.left.idatashare.util.usage.UsageTracker;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ServerService extends ForegroundRestartService implements BadClientListener, ResponseRelay.ModelListener, ServerEventListener, HotspotManager.HotspotListener {

    private final String logTag = this.getClass().getSimpleName();

    private ClientScanner clientScanner;
    private SettingsStore settingsStore;
    private DataUsageManager dataUsageManager;


    // session state; 3 is set once the access point went down
    private volatile int state = 0;
    private HotspotManager hotspotManager;
    private Handler handler;
    private ResponseRelay responseRelay;
    private ConsumerListLoader consumerListLoader;
    /**
     * Running sum of every heartbeat's usedData across all connections, for the lifetime of this
     * instance.
     */
    private long usedDataTotal = 0;
    /**
     * Read from the "data_limit" extra in onCommand. It is 0 when the extra is absent or the
     * intent is null.
     */
    private long dataLimit;
    SocketServer socketServer;
    UserDao dbStore;

    @Override
    protected void cleanup() {
        new StringBuilder("OnDestroyTask fired").append(state);
        // a service stopped in onCommand (no accessibility service) never made these parts
        if (hotspotManager != null) {
            // State 7 is set only when a case-14 access point event arrives. In that case
            // startHotspot(false) is skipped and the running access point is left alone.
            if (state != 7) {
                hotspotManager.startHotspot(false);
            }

            socketServer.closeAll();
            clientScanner.stop();
            hotspotManager.stop();
        }
        // The steps from here run even when onCommand stopped early.
        SocketClient.getInstance(getApplicationContext()).disconnect(-1);
        // This also cancels the half-hour job that onStateChanged schedules when the access point
        // comes up.
        JobManager.instance().cancelAll();
        NotificationHelper.getInstance(getApplicationContext()).removePowerNotification();
        ApiCallbacks.getInstance().onEvent(1003);

        // Balances the register call in onCreate; EventBus delivers the Intents that
        // onMessageEvent handles.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPasswordChanged(String defaultPassword) {
        // The code is not 10006, so handleEvent only forwards it to ApiCallbacks with the password
        // text.
        handleEvent(10002, defaultPassword);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDataCountUpdate(long diffData) {
    }

    @Override
    public void onCommand(Intent intent, int flags, int startId) {

        // Precondition: the UserActivityService accessibility service must be running. Without it,
        // state becomes 2 and the service stops without a restart before anything is built, which
        // leaves hotspotManager null for cleanup.
        if (!ServiceManager.getInstance(getApplicationContext()).isServiceRunning(UserActivityService.class)) {
            state = 2;
            stopWithoutRestart();
        } else {
            // These helpers are created anew on each start, so a repeated start command replaces
            // them.
            dataUsageManager = new DataUsageManager(getApplicationContext());
            responseRelay = new ResponseRelay(getApplicationContext());
            consumerListLoader = new ConsumerListLoader(getApplicationContext());
            dbStore = new UserDao(getApplicationContext());

            ApiCallbacks.getInstance().onEvent(10015, null);

            hotspotManager = HotspotManager.getInstance(getApplicationContext());
            hotspotManager.setListener(this);

            // Both methods start their own threads and return at once, so setup continues while
            // the clock check and the hotspot restart run.
            syncTime();
            // coldStart is false only for a restart that follows stopForRestart. Example: a bad
            // client gives RESTART_PURPOSE=1, so coldStart is false and startHotspot() is called
            // with no argument. A null sticky intent or a fresh start gives true.
            syncWithServer(intent == null || intent.getIntExtra(restartPurposeKey, -1) != 1);

            handler = new Handler();
            settingsStore = SettingsStore.getInstance(getApplicationContext());

            socketServer = SocketServer.getInstance();
            socketServer.startConnectionServer();
            socketServer.startSignupServer();
            socketServer.listener = this;

            clientScanner = ClientScanner.getInstance();
            clientScanner.start(new ArpTableReader(), true);
            clientScanner.listener = this;

            // make sure the shared instances exist before clients connect
            UserViewRegistry.getInstance();
            ApiCallbacks.getInstance();
            ApiCallbacks.reset();
            NotificationHelper.getInstance(getApplicationContext()).showStatusNotification();

            SocketClient.getInstance(getApplicationContext()).setStatusListener(new SocketClient.StatusListener() {
                @Override
                public void onStatusChanged(int status) {
                    // Only status 1 is handled. It reports the event and stops the service without
                    // a restart. Other statuses are ignored.
                    switch (status) {
                        case 1:
                            ApiCallbacks.getInstance().onEvent(10022, null);
                            stopWithoutRestart();
                            break;
                    }
                }
            });

            SocketClient.getInstance(getApplicationContext()).connect();

            dataLimit = intent != null ? intent.getLongExtra("data_limit", 0) : 0;
            consumerListLoader.initialData();
        }

    }
    @Override
    public void onDisconnected(SocketConnection connection) {
        // State 3 means the access point is already down, so dropped connections are expected. Any
        // other state treats the drop as a bad user device and restarts with a purpose.
        if (state != 3) {
            state = 6;
            reportBadUser("BadUserDevice", connection.remoteAddress, null);
            stopForRestart();
            new StringBuilder("[AP Restart]::Upon Bad user from heartbeat off::").append(connection.remoteAddress);
        }
    }

    @Override
    public void onMessageText(final SocketConnection connection, String text) {
        // The parsed object's type picks the branch: HeartBeat, UsageStats or ServerRequest. Any
        // other result is ignored.
        Object messageObject = MessageParser.parseMessage(text);
        ModelRepository repository = ModelRepository.getInstance(getApplicationContext());
        if (HeartBeat.class.isInstance(messageObject)) {
            HeartBeat heartBeat = (HeartBeat) messageObject;
            new StringBuilder("heartbeat from::").append(heartBeat.userAccountId).append("::ip::").append(connection.remoteAddress);
            usedDataTotal += heartBeat.usedData;

            UsageStats oldModel = repository.getModel(connection.remoteAddress);
            // Global usage in SettingsStore grows by each heartbeat, separately from the unsent
            // amount kept for each IP.
            SettingsStore.setDataUsage(SettingsStore.getDataUsage() + heartBeat.usedData);

            // Example: 500 bytes already unsent for this IP plus a 200-byte heartbeat gives 700,
            // which is stored for the IP.
            long currentUsedData = (oldModel != null ? oldModel.unsentUsedData : 0) + heartBeat.usedData;
            UsageStats usageStats = repository.updateModel(connection.remoteAddress, currentUsedData);

            UsageTracker tracker = UsageTracker.getInstance(getApplicationContext());
            tracker.update();
            // When the limit is reached, SettingsStore's usage is written several times. The last
            // write, tracker.getPendingBytes(), is the value that stays and the one sent with
            // event 10006.
            if (tracker.isLimitReached()) {
                long remaining = heartBeat.usedData;
                SettingsStore.setDataUsage(tracker.getPendingBytes());
                currentUsedData = tracker.getCurrentBytes();
                SettingsStore.setDataUsage(remaining + currentUsedData);

                long limitInMb = SettingsStore.getDataLimit();
                long usedData = SettingsStore.getDataUsage();
                if (limitInMb < usedData) {
                    SettingsStore.setDataUsage(limitInMb);
                }
                SettingsStore.setDataUsage(tracker.getPendingBytes());
                // sent before handleEvent closes the consumer's connection
                JSONObject json = MessageBuilder.buildCraMessage();
                connection.send(json.toString());
                // handleEvent treats 10006 specially. It closes all sockets, stops the scanner,
                // turns the hotspot off and stops without a restart.
                handleEvent(10006, SettingsStore.getDataUsage() + "");
                NotificationHelper.getInstance(getApplicationContext()).showStatusNotification();

            } else {
                // Under the limit, the per-IP model is persisted and the IP's running unsent total
                // is reported. The per-account usage is also recorded.
                dbStore.saveUser(usageStats);
                handleEvent(10000, String.valueOf(currentUsedData));
                NotificationHelper.getInstance(getApplicationContext()).showStatusNotification();
                dataUsageManager.addUsage(heartBeat.userAccountId, heartBeat.usedData);
            }


        } else if (UsageStats.class.isInstance(messageObject)) {
            // A consumer announces itself. Binding its account id to the connection lets onModel
            // find this connection when the user info comes back.
            UsageStats usageStats = (UsageStats) messageObject;
            usageStats.ipAddress = connection.remoteAddress;
            socketServer.bindUser(connection, usageStats.userAccountId);
            JSONObject json = MessageBuilder.buildServerTimeMessage();
            socketServer.sendTo(connection, json.toString());
            handleEvent(1002, null);
            ApiCallbacks callbacks = ApiCallbacks.getInstance();
            // The user is handed to the sharing controller only if one is set.
            if (callbacks.sharingController != null) {
                callbacks.sharingController.addUser(usageStats);
            }
            if (usageStats != null) {
                AppStateRegistry.notifyChanged();
            }
            // The user-info reply arrives through onModel, which pushes it to the connection bound
            // above.
            responseRelay.queryUserInfo(usageStats.userAccountId);
            responseRelay.setListener(this);
        } else if (ServerRequest.class.isInstance(messageObject)) {
            final ServerRequest request = (ServerRequest) messageObject;
            // Login signup status: 7 is saved before the upload, then 9 on registration or 8 on
            // error. The "scr" branch reads these values.
            if ("login".equalsIgnoreCase(request.command)) {
                String json = MessageBuilder.buildLraMessage();
                request.ipAddress = connection.remoteAddress;
                request.status = 7;
                dbStore.saveSignup(request);
                socketServer.sendTo(connection, json);
                ApiCallbacks.ChannelCallback callback = new ApiCallbacks.ChannelCallback() {
                    @Override
                    public void onRegistered(AccountInfo accountInfo) {
                        request.status = 9;
                        dbStore.saveSignup(request);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        request.status = 8;
                        dbStore.saveSignup(request);
                    }

                    @Override
                    public void onResponse(String id, String token) {

                    }
                };

                UploadRequest uploadRequest = new UploadRequest();
                uploadRequest.callback = callback;
                uploadRequest.context = getApplicationContext();
                uploadRequest.user = request;
                uploadRequest.userId = request.userAccountId;
                uploadRequest.endpoint = "users/registration";
                uploadRequest.usePost = true;
                new ApiTask(uploadRequest, getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if ("scr".equalsIgnoreCase(request.command)) {
                String macAddress = request.macAddress;
                String userId = request.userAccountId;
                UsageStats signupInfo = null;
                // The lookup needs a non-empty MAC and an account id of at least 3 characters. If
                // either check fails, or no row matches, the client gets no reply.
                if (macAddress != null && userId != null && macAddress.length() > 0 && userId.length() >= 3) {
                    signupInfo = dbStore.queryFirstUser("SELECT * FROM signup WHERE (mac_address = ?  AND user_account_id = ? ) LIMIT 1", new String[]
                            {macAddress, userId});
                }
                if (signupInfo == null) {
                    return;
                }
                // Status 9 refreshes the row's IP and time (seconds since epoch) and replies
                // "Success". Status 8 replies "Failed". Any other status, such as 7 while the
                // upload is pending, gets no reply.
                if (signupInfo.state == 9) {
                    String ip = connection.remoteAddress;
                    long stamp = System.currentTimeMillis() / 1000;

                    dbStore.updateTimeStamp(ip, stamp, macAddress);
                    String json = MessageBuilder.buildStatusMessage("Success");
                    socketServer.sendTo(connection, json);
                } else if (signupInfo.state == 8) {
                    String json = MessageBuilder.buildStatusMessage("Failed");
                    socketServer.sendTo(connection, json);
                }
            } else if ("fvs".equalsIgnoreCase(request.command)) {
                // Marks the device with this MAC as inactive; nothing is sent back.
                dbStore.setInactive(request.macAddress);
            } else if ("fsr".equalsIgnoreCase(request.command)) {

                // Sign-in saves the request with status 9. Either callback resets it to 0 and
                // sends a sin message back on the same connection: email and name on success, the
                // error text on failure.
                request.ipAddress = connection.remoteAddress;
                request.status = 9;
                dbStore.saveSignup(request);
                ApiCallbacks.ChannelCallback callback = new ApiCallbacks.ChannelCallback() {
                    @Override
                    public void onResponse(String email, String name) {
                        request.status = 0;
                        dbStore.saveSignup(request);
                        String json = MessageBuilder.buildSinMessage("Success", email, name);
                        socketServer.sendTo(connection, json);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        request.status = 0;
                        dbStore.saveSignup(request);
                        String json = MessageBuilder.buildSinMessage("Failed", errorMessage, null);
                        socketServer.sendTo(connection, json);
                    }

                    @Override
                    public void onRegistered(AccountInfo accountInfo) {

                    }
                };

                UploadRequest uploadRequest = new UploadRequest();
                uploadRequest.callback = callback;
                uploadRequest.user = request;
                uploadRequest.userId = request.userAccountId;
                uploadRequest.endpoint = "users/signin";
                uploadRequest.usePost = true;
                uploadRequest.context = getApplicationContext();
                new ApiTask(uploadRequest, getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }


    private void reportBadUser(String eventName, String ipAddress, String macAddress) {
        // Logs only when the event name is set and the Application is an App. Empty IP or MAC
        // values are left out of the bundle.
        if (!TextUtils.isEmpty(eventName) && App.class.isInstance(getApplication())) {
            App app = (App) getApplication();
            Bundle bundle = new Bundle();
            if (!TextUtils.isEmpty(ipAddress)) {
                bundle.putString("BadUserIP", ipAddress);
            }
            if (!TextUtils.isEmpty(macAddress)) {
                bundle.putString("BadUserMac", macAddress);
            }
            app.logEvent(eventName, bundle);
        }
    }

    @Override
    public void onBadClient(ConnectionInfo badUser) {

        // Same handling as a dropped connection. The scanner's hostname goes into the BadUserMac
        // field.
        if (state != 3) {
            state = 6;
            reportBadUser("BadUserDevice", badUser.address, badUser.hostname);
            stopForRestart();
            new StringBuilder("[AP Restart]::Upon Bad user.").append(badUser.address);
        }
    }

    /**
     * Runs on its own thread and compares server and local time in whole seconds. Example: server
     * 1000 s and local 1075 s differ by 75 s, which is over 60, so event 10004 is sent and the
     * service stops without a restart. Any exception is swallowed, so an unreachable time server
     * leaves the service running.
     */
    private void syncTime() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DefaultHttpClient client = new DefaultHttpClient();
                    ServerTimeFetcher serverTimeFetcher = new ServerTimeFetcher(client);
                    long serverTime = serverTimeFetcher.fetchTime();
                    long localTime = System.currentTimeMillis();
                    new StringBuilder("Server time::").append(new Date(serverTime).toString()).append("::local time::")
                            .append(new Date(localTime).toString());
                    if (Math.abs((serverTime / 1000) - (localTime / 1000)) > 60) {
                        ApiCallbacks.getInstance().onEvent(10004, 0 + "");
                        stopWithoutRestart();
                    }

                } catch (Exception e) {
                    new StringBuilder("Time adjusted IOException = ").append(e.toString());
                }
            }
        }).start();
    }

    private void syncWithServer(final boolean coldStart) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If an access point is already on, state 4 is set before it is turned off.
                // onStateChanged then neither reports the resulting down event nor stops the
                // scanner, and ignores case 14. After waiting UiConstants.updateIntervalMs, the
                // hotspot is started again.
                if (WifiApHelper.isWifiApEnabled(getApplicationContext())) {
                    state = 4;
                    hotspotManager.startHotspot(false);
                    AppUtils.sleepQuietly(UiConstants.updateIntervalMs);
                }

                if (coldStart) {
                    hotspotManager.startHotspot(true);
                } else {
                    hotspotManager.startHotspot();
                }
            }
        }).start();
    }

    /**
     * Code 10006 tears down the session and stops without a restart. Every other code is passed to
     * ApiCallbacks with its message.
     */
    private void handleEvent(int code, String message) {
        switch (code) {
            case 10006:
                ApiCallbacks.getInstance().onEvent(code);
                state = 2;

                socketServer.closeAll();
                clientScanner.stop();
                hotspotManager.startHotspot(false);
                stopWithoutRestart();
                break;
            default:
                ApiCallbacks.getInstance().onEvent(code, message);
                break;
        }
    }

    @Override
    public void onStateChanged(int apState) {
        switch (apState) {
            case 11:
                // In airplane mode the stop is requested, and the rest of this case still runs.
                if (new NetworkHelper(getApplicationContext()).isAirplaneModeOn()) {
                    stopWithoutRestart();
                }
                if (state != 0 && state != 4) {
                    ApiCallbacks.getInstance().onEvent(11);
                }
                switch (state) {
                    case 0:
                    case 4:
                    case 5:
                    case 6:
                        break;
                    default:
                        new StringBuilder("Stopping service::onApEvent()::").append(state);
                        // Only states other than 0, 4, 5 and 6 reach here. Example: state 1 after
                        // the access point came up cancels the scheduled jobs and stops the
                        // scanner.
                        JobManager.instance().cancelAll();
                        this.clientScanner.stop();
                        break;
                }

                // Case 11 always leaves state at 3, including after a cycle from state 4. A
                // following case 13 is therefore no longer ignored.
                state = 3;
                break;
            case 13:
                // When the access point comes up, except during a state-4 cycle, the scanner and
                // connection server are restarted and a job is scheduled at the next half hour.
                if (state != 4) {
                    state = 1;
                    this.clientScanner = ClientScanner.getInstance();
                    this.clientScanner.start(new ArpTableReader(), true);
                    this.clientScanner.listener = this;
                    socketServer.startConnectionServer();
                    handleEvent(13, null);
                    ApJobCreator.scheduleApJob(HalfHourTime.nextHalfHour().getTime());
                }
                break;
            case 14:
                // A case-14 event is ignored in states 0 and 4. Otherwise it sets 7, which makes
                // cleanup leave the access point alone, and stops without a restart.
                if (state != 0 && state != 4) {
                    new StringBuilder("In OTHERS_AP_ENABLED::earlier state::").append(state);
                    state = 7;
                    ApiCallbacks.getInstance().onEvent(14);
                    stopWithoutRestart();
                }
                break;
        }
    }

    @Override
    public void onModel(UsageStats usageStats) {

        // Reply to queryUserInfo. The model is pushed only to the connection that bindUser tied to
        // this account, and cached on the server.
        if (usageStats != null) {
            AppStateRegistry.notifyChanged();
        }
        if (socketServer != null && usageStats != null) {
            SocketConnection consumerConnection = socketServer.getConsumerConnection(usageStats.userAccountId);
            if (consumerConnection != null) {
                socketServer.cacheModel(usageStats);
                String message = MessageBuilder.buildUiMessage(usageStats);
                socketServer.sendTo(consumerConnection, message);
            }
        }
    }

    @Override
    public void onStatus(String statusText) {
        ApiCallbacks.getInstance().onEvent(10021, statusText);
    }


    /**
     * Runs on an EventBus background thread for Intents posted on the default bus, including those
     * from UserActivityService.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(Intent intent) {
        if (intent != null) {
            int event = intent.getIntExtra("event", -1);
            switch (event) {
                case 0:
                    String apSsid = WifiApHelper.getWifiApSsid(this);
                    String hotspotName = SsidUtil.getHotspotName(getApplicationContext());
                    // Event 0 restarts the hotspot only when the current SSID is known and does
                    // not start with the app's hotspot name.
                    if (apSsid != null && !apSsid.startsWith(hotspotName)) {
                        syncWithServer(true);
                    }
                    break;
                case 5:
                    // State 5 keeps a later case-11 event from cancelling jobs and stopping the
                    // scanner.
                    state = 5;
                    break;
                case 10030:
                // 10030 is posted when a known client IP is typed, and 10031 when the
                // accessibility service unbinds. Both end the session without a restart.
                case 10031:
                    state = 2;
                    stopWithoutRestart();
                    break;
            }
        }
    }

}
