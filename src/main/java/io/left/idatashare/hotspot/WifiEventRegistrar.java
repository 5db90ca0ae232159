package io.left.idatashare.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import io.left.idatashare.util.AppUtils;

/**
 * Class that register/unregister event listener for Wi-Fi events. It also register event listener
 * to get notified about current SSID and Wi-Fi-Ap state.
 *
 * @see {@link #register()}, {@link #unregister()}, {@link WifiEventListener}.
 */
public final class WifiEventRegistrar
{
    /**
     * This value means current Wi-Fi state.
     *
     * @see{@link WifiManager#WIFI_STATE_DISABLED}, {@link WifiManager#WIFI_STATE_DISABLING},
     * {@link WifiManager#WIFI_STATE_ENABLED}, {@link WifiManager#WIFI_STATE_ENABLING}, {@link
     * WifiManager#WIFI_STATE_UNKNOWN}.
     */
    private final int wifiStateCode = 11;
    /**
     * This value means current Wi-Fi-AP state.
     *
     * @see{@link WifiManager#WIFI_AP_STATE_DISABLED}, {@link WifiManager#WIFI_AP_STATE_DISABLING},
     * {@link WifiManager#WIFI_AP_STATE_ENABLED}, {@link WifiManager#WIFI_AP_STATE_ENABLING},
     * {@link WifiManager#WIFI_AP_STATE_FAILED}.
     */
    private final int apStateCode = 12;
    /**
     * This value means current Wi-Fi supplicant state.
     *
     * @see{@link SupplicantState#ASSOCIATED}, {@link SupplicantState#ASSOCIATING}, {@link
     * SupplicantState#AUTHENTICATING}, {@link SupplicantState#COMPLETED}, {@link
     * SupplicantState#DISCONNECTED}, {@link SupplicantState#DORMANT}, {@link
     * SupplicantState#FOUR_WAY_HANDSHAKE}, {@link SupplicantState#GROUP_HANDSHAKE}, {@link
     * SupplicantState#INACTIVE}, {@link SupplicantState#INVALID}, {@link SupplicantState#SCANNING},
     * {@link SupplicantState#UNINITIALIZED}, {@link SupplicantState#UNKNOWN}.
     */
    private final int supplicantStateCode = 13;
    /**
     * Callback instance. Used to notify Wi-Fi events as well as current SSID.
     */
    WifiEventListener listener;
    /**
     * User's context.
     */
    private Context context;
    /**
     * Log tag.
     */
    private final String logTag = getClass().getSimpleName();
    /**
     * Interval between successive Wi-Fi event.
     */
    private final long minEventIntervalMs = 200;
    /**
     * Time when last connection receive by broadcast.
     */
    long lastConnectedTime;
    /**
     * Time when last disconnection receive by broadcast.
     */
    long lastDisconnectTime;
    /**
     * Broadcast receiver. Listen for Wi-Fi event until get unregistered.
     *
     * @see {@link #register()}, {@link #unregister()}.
     */
    private BroadcastReceiver wifiEventReceiver = new BroadcastReceiver()
    {

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // Events received while no listener is set are discarded.
            if (listener == null)
            {
                return;
            }
            else
            {
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()))
                {
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_UNKNOWN);

                    // Only the settled DISABLED and ENABLED states are forwarded, as 3 and 2.
                    // Enabling, disabling and unknown are dropped.
                    switch (wifiState)
                    {
                        case WifiManager.WIFI_STATE_DISABLED:
                            // Code to handle when Wi-Fi is disabled
                            listener.onState(3);
                            break;

                        case WifiManager.WIFI_STATE_ENABLED:
                            // Code to handle when Wi-Fi is enabled
                            listener.onState(2);
                            break;
                    }
                }

                else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
                {
                    NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // Non-Wi-Fi networks and broadcasts without network info are ignored.
                    if (info == null || ConnectivityManager.TYPE_WIFI != info.getType())
                    {
                        return; // Other connections are ignored
                    }

                    info.toString();
                    long time = System.currentTimeMillis();

                    if (info.isConnected())
                    { // it is connection check now
                        // Connection events within 200 ms of the last reported one are dropped.
                        // The timestamp advances only when an event is reported.
                        if (time - lastConnectedTime < minEventIntervalMs)
                        {
                            return; // ignore too frequent event
                        }
                        boolean connected = false;
                        if (context != null)
                        {
                            WifiManager wifiMgr = (WifiManager) context.getSystemService(
                                    Context.WIFI_SERVICE);
                            connected = wifiMgr.isWifiEnabled()
                                    && wifiMgr.getConnectionInfo().getNetworkId() != -1;
                        }

                        if (connected)
                        {
                            WifiManager wifiMgr = (WifiManager) context.getSystemService(
                                    Context.WIFI_SERVICE);
                            AppUtils.stripQuotes(wifiMgr.getConnectionInfo().getSSID());
                        }

                        // The Wi-Fi network's extra info, unquoted, is passed on as the SSID. A
                        // null value is ignored by WifiAutoConnector.onSsid.
                        String extraInfo = AppUtils.stripQuotes(info.getExtraInfo());
                        listener.onSsid(extraInfo);
                        lastConnectedTime = time;
                    }
                    else if (info.getState() != NetworkInfo.State.CONNECTING)
                    {
                        // disconnection check now if disconnect
                        // event is too often
                        if (time - lastDisconnectTime < minEventIntervalMs)
                        {
                            return;
                        }

                        // A disconnection is reported as 5 only while Wi-Fi is still on. Turning
                        // Wi-Fi off arrives as WIFI_STATE_CHANGED and is reported as 3 instead.
                        // Like connections, it is throttled to one per 200 ms.
                        WifiManager wifiMgr = (WifiManager) context.getSystemService(
                                Context.WIFI_SERVICE);
                        if (wifiMgr.isWifiEnabled())
                        {
                            listener.onState(5);
                            lastDisconnectTime = time;
                        }
                    }
                }

                else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction()))
                {
                    // The last digit of the Wi-Fi-Ap state: 3 means enabled, 1 means disabled.
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                    // Reducing the state mod 10 maps both numberings to the same event; for
                    // example, 13 % 10 = 3 and 11 % 10 = 1. Other states are ignored.
                    if (3 == wifiState % 10)
                    { // Wi-Fi-Ap enabled
                        listener.onState(0);
                    }
                    else if (1 == wifiState % 10)
                    { // Wi-Fi-Ap disabled
                        listener.onState(1);
                    }
                }
                else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction()))
                {
                    int supState = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                }
            }
        }
    };

    /**
     * Constructor.
     *
     * @param context {@link Context} of user.
     * @param listener {@link WifiEventListener}.
     */
    public WifiEventRegistrar(Context context, WifiEventListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Register event listener and get notify about one of above-mentioned Wi-Fi events.
     *
     * @see {@link #wifiStateCode}, {@link #apStateCode}, {@link #supplicantStateCode}.
     */
    public void register()
    {
        IntentFilter filter = new IntentFilter();

        // Wi-Fi state ON/OFF
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        // Wi-Fi Access Point ON/OFF
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");

        // Wi-Fi supplicant
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        // Any connection
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // The receiver has no handler, so every listener callback runs on the main thread.
        // unregister must use this same context.
        context.registerReceiver(wifiEventReceiver, filter);
    }

    /**
     * Unregister event listener and stop getting notify about above-mentioned Wi-Fi events.
     *
     * @see {@link #wifiStateCode}, {@link #apStateCode}, {@link #supplicantStateCode}.
     */
    public void unregister()
    {
        try
        {
            // Unregistering a receiver that is not registered throws IllegalArgumentException;
            // here it is only printed, so a repeated call has no further effect.
            context.unregisterReceiver(wifiEventReceiver);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * <p>Interface for Wi-Fi service listener events.</p>
     *
     * <p>Callback interface designed to enable running of methods or send some event notification to
     * a receiver object.</p>
     */
    public interface WifiEventListener
    {

        /**
         * <p>Get called when Wi-Fi state change and notify accordingly.</p>
         * <p>This interface is get called in the following case:<p/>
         * <p>
         * <ul> <li>Wi-Fi-Ap enabled/disabled.</li> <li>Wi-Fi enabled/disabled.</li> <li>Wi-Fi
         * disconnected.</li> </ul>
         *
         * @param state Event code.
         */
        void onState(int state);

        /**
         * <p>Get called when system connected to some of SSID.</p>
         *
         * @param ssid Current connect SSID.
         */
        void onSsid(String ssid);
    }
}
