package io.left.idatashare.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import io.base.lib.core.util.HandlerUtils;
import io.base.lib.core.util.Logger;
import io.base.lib.core.util.ValueUtils;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.AppUtils;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Class that wrap {@link WifiManager} and implement auto-connection features with server hotspot
 * SSID. This class executes network operation synchronously and <b>should not invoke in UI thread
 * </b>.
 * <p/>
 * Internally, this class monitor for {@link WifiManager} current state and turn it ON, connect to a
 * primary SSID and even get available SSID from this connection.
 *
 * @see {@link ConnectionCallback}, {@link WifiEventRegistrar.WifiEventListener}, {@link
 * ScanResultProcessor}, {@link WifiStateMonitor}
 */
public final class WifiAutoConnector implements WifiEventRegistrar.WifiEventListener
{
    /**
     * Value of {@link #hotspotState} when no hotspot state is tracked.
     */
    private final int NOT_SET = -1;
    private final int defaultNetworkId = 1;
    private static WifiAutoConnector instance = null;
    private int UNKNOWN = 1;
    /**
     * Last password generated for connecting to a server hotspot through
     * {@link #connectToNetwork(String, String)}.
     */
    String password;
    /**
     * Allowing auto-reconnection with available primary SSID from server.
     */
    public volatile boolean autoReconnect;
    public final int retryLimit = 1;
    /**
     * Whether monitoring restarts after a Wi-Fi disconnection event.
     */
    public boolean autoConnectEnabled = true;
    /**
     * Handler on the main looper.
     */
    private Handler mainHandler;
    /**
     * Object of {@link WifiEventRegistrar} to register for any Wi-Fi related events.
     */
    private WifiEventRegistrar eventMonitor;
    /**
     * Callback notified about the connection with a server SSID and about Wi-Fi state changes. It
     * can set through {@link #setCallback(ConnectionCallback)} method.
     */
    ConnectionCallback callback;
    /**
     * {@link ScanResultReceiver} object.
     */
    ScanResultReceiver scanReceiver;
    /**
     * Object of {@link ScanResultProcessor}.
     */
    ScanResultProcessor resultProcessor;
    /**
     * Object of {@link WifiStateMonitor}.
     */
    private volatile WifiStateMonitor monitor;
    /**
     * Flag through {@link #scanReceiver} has been registered.
     */
    volatile boolean receiverRegistered;
    /**
     * Context of caller.
     */
    public Context context;
    /**
     * Object of {@link WifiManager}.
     */
    WifiManager wifiManager;
    /**
     * Log tag.
     */
    final String logTag = this.getClass().getSimpleName();
    /**
     * Set to 1 when {@link WifiStateMonitor} turns off an active hotspot and reset once the
     * hotspot-disabled event arrives in {@link #onState(int)}.
     */
    int hotspotState = NOT_SET;

    /**
     * Constructor.
     *
     * @param context Caller's context.
     */
    private WifiAutoConnector(Context context)
    {
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mainHandler = new Handler(Looper.getMainLooper());
        eventMonitor = new WifiEventRegistrar(context, this);

        // This is the initial value only. ScanResultProcessor overwrites it each time it tries a
        // hotspot.
        password = AppUtils.generateTotpCode(context);
        new StringBuilder("[Tamsin] Consumer TOTP password::").append(password);

        // Events can reach onState from this point. The branches for events 5, 3, 2 and 6 call the
        // callback directly, so setCallback is expected before Wi-Fi changes state.
        eventMonitor.register();
    }

    /**
     * Provide instance of {@link WifiAutoConnector}
     */
    public static synchronized WifiAutoConnector getInstance(Context context)
    {
        // The first context passed is kept for the life of the instance. Later calls return the
        // same object whatever context they pass, until shutdown clears it. Building the instance
        // registers the Wi-Fi event receiver at once.
        if (instance == null)
        {
            instance = new WifiAutoConnector(context);
        }
        return instance;
    }

    /**
     * This returns the unquoted SSID only while Wi-Fi is on and the supplicant state maps to
     * CONNECTED or OBTAINING_IPADDR. It returns null while associating or when Wi-Fi is off.
     */
    public static String getCurrentSsid(Context context)
    {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr.isWifiEnabled())
        { // Wi-Fi adapter is ON
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null)
            {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(
                        wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED
                        || state == NetworkInfo.DetailedState.OBTAINING_IPADDR)
                {
                    return AppUtils.stripQuotes(wifiInfo.getSSID());
                }
            }
        }
        return null;
    }

    /**
     * Register and start Wi-Fi event listener to get notify about Wi-Fi state and current Wi-Fi
     * connection.
     */
    public synchronized void startMonitoring()
    {
        Logger.flush();
        // A Thread can be started only once. A finished monitor is therefore replaced, never
        // restarted, and a running one is left alone.
        if (monitor == null || !monitor.running)
        {
            monitor = new WifiStateMonitor();
            monitor.start();
        }
    }

    /**
     * Get notify when Wi-Fi state change and act accordingly. Restarts {@link #monitor} when
     * needed and reports the state to {@link #callback}.
     *
     * @param event One of the Wi-Fi events.
     */
    @Override
    public void onState(int event)
    {
        // Event codes come from WifiEventRegistrar: 5 disconnected, 1 hotspot disabled, 3 Wi-Fi
        // disabled, 2 Wi-Fi enabled. Code 0 (hotspot enabled) falls through with no action.
        if (event == 5)
        { // Wi-Fi disconnected
            if (autoConnectEnabled)
            {
                startMonitoring();
            }
            callback.onStatus(22);
        }
        else if (event == 1)
        { // Wi-Fi-Ap disabled
            // Monitoring restarts only when the monitor itself turned the hotspot off. The state
            // is reset first so that a repeated AP-disabled event does not start it again.
            if (hotspotState == 1)
            {
                hotspotState = NOT_SET;
                startMonitoring();
            }
        }
        else if (event == 3)
        { // Wi-Fi disabled
            if (callback != null)
            {
                callback.onStatus(21);
            }
        }
        else if (event == 2)
        { // Wi-Fi enabled
            callback.onStatus(23);
        }
        else if (event == 6)
        {
            callback.onStatus(24);
        }
    }

    /**
     * Set callback interface object which provide methods to be notify when we get connected to a
     * valid SSID.
     *
     * @param callback {@link WifiAutoConnector}.
     */
    public synchronized void setCallback(ConnectionCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Get notify about current SSID connected to and notify to server.
     *
     * @param ssid Current SSID.
     */
    @Override
    public void onSsid(String ssid)
    {
        if (ssid == null)
        {
            return;
        }
        if (isPrimarySsid(ssid) && callback != null)
        {
            // This one-second pause runs on the thread that delivers the broadcast, which is the
            // main thread for a receiver registered without a handler.
            AppUtils.sleepQuietly(1000);
            callback.onConnected();
        }
    }

    /**
     * Cleanup all references and unregister {@link WifiEventRegistrar.WifiEventListener}.
     *
     * @param updateWifi If true then Wi-Fi will be closed.
     */
    public void shutdown(boolean updateWifi)
    {
        if (eventMonitor != null)
        {
            eventMonitor.unregister();
        }

        if (wifiManager != null && wifiManager.isWifiEnabled())
        {
            String currentSsid = getCurrentSsid(context);
            String hotspotName = SsidUtil.getHotspotName(context);
            // Only a saved network whose SSID matches the current connection and starts with the
            // hotspot name is removed. Both the quoted and bare forms are compared, and only the
            // first match is removed.
            if (!TextUtils.isEmpty(currentSsid) && currentSsid.startsWith(hotspotName))
            {
                List<WifiConfiguration> configuredWifiNetworks = wifiManager.getConfiguredNetworks();
                if (configuredWifiNetworks != null)
                {
                    for (WifiConfiguration config : configuredWifiNetworks)
                    {
                        if (config.SSID != null && (config.SSID.equals("\"" + currentSsid + "\"")
                                || config.SSID.equals(currentSsid)))
                        {
                            wifiManager.removeNetwork(config.networkId);
                            break;
                        }
                    }
                }
            }
            if (updateWifi)
            {
                wifiManager.setWifiEnabled(false);
            }
        }
        // ScanResultProcessor may already have unregistered the receiver; the resulting
        // IllegalArgumentException is only printed.
        if (receiverRegistered)
        {
            try
            {
                context.unregisterReceiver(scanReceiver);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            receiverRegistered = false;
            scanReceiver = null;
        }
        if (monitor != null)
        {
            monitor.stop();
        }
        // The next getInstance builds a new instance, which registers its own event receiver.
        instance = null;
    }

    /**
     * <p>Connect with given SSID and password.  {@link WifiManager#reconnect()} which establish Wi-Fi
     * connectivity with previously connected SSID provided by server.</p>
     *
     * <p>After adding the hotspot SSID its network ID is saved in {@link SettingsStore}; if the
     * network can neither be added nor updated, the saved network ID is used instead.</p>
     *
     * @param ssid SSID provided by server.
     * @param pass Password for SSID.
     */
    public boolean connectToNetwork(String ssid, String pass)
    {
        // The result is false only when an exception is thrown. A rejected add, update or enable
        // still returns true.
        boolean connected = true;
        try
        {
            WifiConfiguration networkSettings = new WifiConfiguration();
            // WifiConfiguration expects an ASCII SSID and passphrase in double quotes; for
            // example, abc becomes "abc".
            networkSettings.SSID = "\"" + ssid + "\"";
            networkSettings.preSharedKey = "\"" + pass + "\"";
            networkSettings.status = WifiConfiguration.Status.ENABLED;
            networkSettings.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            networkSettings.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            networkSettings.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            networkSettings.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            networkSettings.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            networkSettings.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            networkSettings.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            networkSettings.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            networkSettings.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

            int networkId = wifiManager.addNetwork(networkSettings);
            // addNetwork returns -1 on failure. In that case the saved entry with the same quoted
            // SSID gets the new key through updateNetwork. A null configured list ends in the
            // catch and returns false.
            if (networkId == -1)
            {
                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                for (WifiConfiguration savedConfig : list)
                {
                    if (savedConfig.SSID != null && savedConfig.SSID.equals("\"" + ssid + "\""))
                    {
                        networkSettings.networkId = savedConfig.networkId;

                        networkId = wifiManager.updateNetwork(networkSettings);
                        break;
                    }
                }
            }

            String extra = "";
            // If neither call worked, the id saved under "lpni" is used, with -1 when none was
            // ever saved.
            if (networkId == -1)
            {
                SettingsStore.getInstance(context);
                networkId = SettingsStore.prefs.getInt("lpni", -1);
                extra = "::Assigned from shared preference";
            }
            else if (!TextUtils.isEmpty(ssid))
            {
                String primarySsid = SsidUtil.getHotspotName(context);
                // The id is saved only for an exact match with the hotspot name. Suffixed hotspot
                // SSIDs never update it.
                boolean isHotspot = primarySsid.equals(ssid);
                if (isHotspot)
                {
                    SettingsStore.getInstance(context);
                    SettingsStore.editor.putInt("lpni", networkId);
                    SettingsStore.editor.commit();
                }
            }
            // Passing true also disables the other saved networks, so reconnect associates with
            // this one.
            wifiManager.enableNetwork(networkId, true);

            boolean reconnectedWithNetwork = wifiManager.reconnect();

            new StringBuilder("Connection attempted with::").append(ssid).append("::with pass::")
                    .append(pass).append("::networkId::").append(networkId)
                    .append("::isReconnected()::").append(reconnectedWithNetwork).append(extra);
        }
        catch (Exception e)
        {
            Logger.flush();
            connected = false;
        }
        return connected;
    }

    /**
     * Disconnect from current Wi-Fi connection and also remove that Network ID. This call
     * immediately turned off Wi-Fi.
     */
    public void forgetCurrentNetwork()
    {
        WifiInfo info = wifiManager.getConnectionInfo();
        int networkId = info.getNetworkId();
        wifiManager.disableNetwork(networkId);
        wifiManager.removeNetwork(networkId);
        wifiManager.setWifiEnabled(false);
    }

    /**
     * Check whether given SSID is matched with primary SSID format.
     *
     * @param ssid Proposed SSID.
     *
     * @return true if proposed {@code ssid} is matched.
     */
    boolean isPrimarySsid(String ssid)
    {
        boolean valid = false;
        // Any SSID beginning with the hotspot name counts; null never does.
        if (ssid != null && ssid.startsWith(SsidUtil.getHotspotName(context)))
        {
            valid = true;
            Logger.flush();
        }
        return valid;
    }

    /**
     * Callback method. Use for notifying caller about type of state of server and connection with
     * it.
     */
    public interface ConnectionCallback
    {
        void onConnected();

        void onStatus(int wifiServiceState);
    }

    /**
     * This runs through one scan-result list on a daemon thread. Its thread can start only once,
     * so ScanResultReceiver creates a new processor once started is false again.
     */
    private final class ScanResultProcessor implements Runnable
    {
        boolean started;
        private Thread worker = new Thread(this, "result_process_thread");
        private List<ScanResult> scanResults;

        ScanResultProcessor(List<ScanResult> results)
        {
            worker.setDaemon(true);
            this.scanResults = results;
        }

        final synchronized void start()
        {
            if (!started)
            {
                started = true;
                worker.start();
            }
        }

        @Override
        public final void run()
        {
            String primarySsid = SsidUtil.getHotspotName(context);
            for (ScanResult scanResult : this.scanResults)
            {
                if (scanResult == null)
                {
                    continue;
                }
                Logger.error(logTag, "WIFI_C_STATE: scan wifi: " + scanResult.SSID);

                // For each hotspot-like result the loop stops if the device is already on a
                // hotspot SSID (status 10017) or on any other network with an SSID longer than one
                // character (status 10016). Otherwise it connects.
                if (scanResult.SSID.startsWith(primarySsid))
                {
                    String currentSsid = getCurrentSsid(context);
                    if (isPrimarySsid(currentSsid))
                    {
                        try
                        {
                            // The flag is cleared before unregistering so that the next monitor
                            // pass registers a fresh receiver even if this call throws.
                            receiverRegistered = false;
                            context.unregisterReceiver(scanReceiver);
                            scanReceiver = null;
                        }
                        catch (IllegalArgumentException e)
                        {
                            // Receiver was not registered
                        }
                        callback.onStatus(10017);
                        break;
                    }
                    else if (currentSsid != null && currentSsid.length() > 1)
                    {
                        callback.onStatus(10016);
                        break;
                    }

                    // Saved hotspot entries are removed first, so addNetwork creates a fresh entry
                    // instead of failing on an existing SSID.
                    removeStaleNetworks();
                    String suffix = SsidUtil.removeFirstMatch(
                            scanResult.SSID, primarySsid);

                    // A non-empty suffix after the hotspot name yields a password derived from
                    // that suffix; a bare hotspot name uses the TOTP code.
                    if (!ValueUtils.isEmpty(suffix))
                    {
                        String trimmedSuffix = SsidUtil.removeFirstUnderscore(suffix);
                        String totpCode = AppUtils.generatePassword(context, trimmedSuffix);
                        password = AppUtils.generatePassword(context, trimmedSuffix);
                        connectToNetwork(scanResult.SSID, totpCode);
                    }
                    else
                    {
                        String totpCode = AppUtils.generateTotpCode(context);
                        password = AppUtils.generateTotpCode(context);
                        connectToNetwork(scanResult.SSID, totpCode);
                    }

                    // Several matching results may be tried in turn. After this pause, the next
                    // match's getCurrentSsid check ends the loop once a hotspot connection is up.
                    HandlerUtils.sleep(1000);

                    new StringBuilder("Tried to connect with::").append(scanResult.SSID);

                }
            }
            // While still off the hotspot, another scan is requested. Its results broadcast leads
            // to a new processor once started is cleared below.
            String currentSsid = getCurrentSsid(context);
            if (!isPrimarySsid(currentSsid))
            {
                if (wifiManager != null)
                {
                    wifiManager.startScan();
                }
            }
            started = false;
        }
    }

    /**
     * This makes a single pass, not a loop. It turns off an active hotspot, or else turns Wi-Fi on
     * and waits for it. Then, if not on a hotspot SSID, it starts scanning.
     */
    private final class WifiStateMonitor implements Runnable
    {
        volatile boolean running;
        private Thread thread = new Thread(this);

        WifiStateMonitor()
        {
            thread.setDaemon(true);
        }

        final synchronized void start()
        {
            if (!running)
            {
                running = true;
                thread.start();
            }
        }

        final synchronized void stop()
        {
            if (running)
            {
                running = false;
                thread.interrupt();
            }
        }

        @Override
        public final void run()
        {
            running = true;
            // The labelled try lets the hotspot branch jump to the end with break monitoring.
            // Scanning is then left to the next pass, which onState starts when the AP-disabled
            // event arrives.
            monitoring:
            try
            {
                if (!wifiManager.isWifiEnabled())
                { // Check AP first
                    Logger.reset();
                    if (WifiApHelper.isWifiApEnabled(context))
                    {
                        Logger.reset();
                        // Monitoring restarts once the hotspot-disabled event arrives
                        hotspotState = 1;

                        // Turn-off hotspot
                        WifiManager wifiManager = (WifiManager) context.getSystemService(
                                Context.WIFI_SERVICE);
                        try
                        {
                            // The hotspot is turned off through the non-public setWifiApEnabled
                            // method. Any failure is only printed, and hotspotState stays 1.
                            Method method = wifiManager.getClass().getMethod("setWifiApEnabled",
                                    WifiConfiguration.class, boolean.class);
                            method.invoke(wifiManager, (WifiConfiguration) null, false);

                            method = wifiManager.getClass().getMethod("getWifiApState");
                            method.invoke(wifiManager);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // stop clears running and interrupts this same thread before the labelled
                        // break.
                        stop();
                        break monitoring;
                    }
                    else
                    {
                        // Turning on Wi-Fi
                        wifiManager.setWifiEnabled(true);

                        // The wait polls once per second until Wi-Fi reports enabled or stop
                        // clears running. An interruption during the sleep ends the pass in the
                        // catch below.
                        while (running && !wifiManager.isWifiEnabled())
                        {
                            Logger.reset();
                            Logger.flush();
                            Thread.sleep(1000);
                        }
                    }
                }
                Logger.flush();
                String currentSsid = getCurrentSsid(context);
                boolean validSsid = isPrimarySsid(currentSsid);

                // With autoReconnect set, the non-hotspot network currently connected is disabled
                // so it does not take the connection back.
                if (autoReconnect && !validSsid)
                {
                    disableSavedNetwork(currentSsid);
                }

                if (running)
                {
                    if (!validSsid)
                    {
                        Logger.flush();
                        // The receiver is registered at most once. After ScanResultProcessor
                        // unregisters and nulls it, a later pass creates a new one.
                        if (!receiverRegistered)
                        {
                            if (scanReceiver == null)
                            {
                                scanReceiver = new ScanResultReceiver();
                                IntentFilter intentFilter = new IntentFilter(
                                        WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                                context.registerReceiver(scanReceiver, intentFilter);
                            }
                            wifiManager.startScan();
                            receiverRegistered = true;
                        }
                        Logger.reset();
                    }
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            // autoReconnect survives only a pass that ended by turning the hotspot off. Every
            // other ending, including interruption, clears it.
            autoReconnect = (hotspotState == 1) && autoReconnect;
            // Clearing running lets startMonitoring replace this finished monitor with a new one.
            running = false;
        }
    }

    public final class ScanResultReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if (context == null || intent == null || wifiManager == null)
            {
                return;
            }

            if (!WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()))
            {
                return;
            }

            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults == null)
            {
                return;
            }
            new StringBuilder("[Tamsin]::connectToServer:: onScanResult found =").append(scanResults.size());

            // Only one processor runs at a time. Results that arrive while one is running are
            // dropped.
            if (resultProcessor == null || !resultProcessor.started)
            {
                resultProcessor = new ScanResultProcessor(scanResults);
                resultProcessor.start();
            }
        }
    }

    /**
     * This removes every saved network whose unquoted SSID begins with the hotspot name. On an
     * exception it returns the number removed before the failure.
     */
    int removeStaleNetworks()
    {
        int removedNetworkCount = 0;
        try
        {
            List<WifiConfiguration> configuredWifiNetworks = wifiManager.getConfiguredNetworks();
            String primarySsid = SsidUtil.getHotspotName(context);
            for (WifiConfiguration config : configuredWifiNetworks)
            {
                String stripSSID = AppUtils.stripQuotes(config.SSID);
                if (stripSSID.startsWith(primarySsid))
                {
                    boolean isRemoved = wifiManager.removeNetwork(config.networkId);
                    Log.e(logTag, "disconnectNetwork() primarySsid =" + config.SSID + "::id:"
                            + config.networkId + ":: isRemoved = " + isRemoved);
                    if (isRemoved)
                    {
                        removedNetworkCount++;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return removedNetworkCount;
    }

    /**
     * Only the first saved entry matching the quoted or bare SSID is disabled. The result is false
     * for an empty SSID, no match, or an exception.
     */
    public boolean disableSavedNetwork(String ssid)
    {
        if (TextUtils.isEmpty(ssid))
        {
            return false;
        }
        try
        {
            List<WifiConfiguration> configuredWifiNetworks = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration config : configuredWifiNetworks)
            {
                if (config.SSID.equals("\"" + ssid + "\"") || config.SSID.equals(ssid))
                {
                    return wifiManager.disableNetwork(config.networkId);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
