/*
 * Robolectric tests of SignInActivity against a TestBackend that is started fresh for each test.
 * Google and Facebook sign-in are played out by building the helper activity from the intent the
 * screen started. The helper's own activity-for-result is answered with a fake account, and the
 * helper's result is passed back to the sign-in screen. Work that ends off the main thread is
 * awaited by polling, so waitForStart and waitForToasts idle the looper and sleep in turns.
 * Offline tests remove the active network and set location and Wi-Fi shadows to steer the search
 * for a sharer. The last test also runs a sharer's ServerService and talks to its relay through
 * relay().
 */
package io.left.idatashare.activity.onboarding;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;

import backend.BackendServer;
import io.left.idatashare.R;
import io.left.idatashare.SharerFixture;
import io.left.idatashare.TestBackend;
import io.left.idatashare.activity.NavigationActivity;
import io.left.idatashare.activity.ServerActivity;
import io.left.idatashare.app.database.UserDao;
import io.left.idatashare.hotspot.SsidUtil;
import io.left.idatashare.services.ServerService;
import io.left.idatashare.settings.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Idles the main looper until the app starts an activity of this type, for up to 20 s. */
    static Intent waitForStart(Activity activity, Class<?> type) throws InterruptedException {
        // 200 rounds, each an idle plus a 100 ms sleep, which gives about 20 s; every started
        // intent is drained each round, and those of other types are dropped.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    return next;
                }
            }
            // The sleep lets other threads finish work that they then post to the main looper.
            Thread.sleep(100);
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    private static void waitForToasts(int count) throws InterruptedException {
        // Returns quietly on timeout, leaving the caller's assertion on the latest toast to report
        // the failure; the count is cumulative across the whole test.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Clicks the Google button and hands the account picker's answer back to Google sign-in. */
    private static void signInWithGoogle(SignInActivity signIn, Intent answer) throws Exception {
        signIn.findViewById(R.id.btn_google_signin).performClick();
        // The helper is built from the very intent the screen started, as the system would launch
        // it.
        Intent toGoogle = waitForStart(signIn, GoogleSignInActivity.class);
        GoogleSignInActivity google = Robolectric.buildActivity(GoogleSignInActivity.class, toGoogle).setup().get();
        // The helper asks for an account through startActivityForResult, and that request is
        // answered with answer as RESULT_OK.
        Intent toAccountPicker = shadowOf(google).getNextStartedActivityForResult().intent;
        shadowOf(google).receiveResult(toAccountPicker, Activity.RESULT_OK, answer);
        // receiveResult runs the helper's onActivityResult at once, so its result code and intent
        // are already set here and are forwarded as the answer to toGoogle.
        shadowOf(signIn).receiveResult(toGoogle, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
    }

    @Test
    public void googleSignInRegistersWithBackendAndOpensNavigation() throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signInWithGoogle(signIn, new Intent().putExtra("id_token", "google-token-1").putExtra("display_name", "Ada"));
        waitForStart(signIn, NavigationActivity.class);

        // Called for its effect before the static getters are read.
        SettingsStore.getInstance(signIn);
        String userId = SettingsStore.getUserId();
        assertNotNull(server.store.account(userId));
        assertEquals("Ada", SettingsStore.getName());
        // The password kept locally must be the one the backend holds for the new account, and the
        // web token must map to the user id in the backend's token table.
        assertEquals(server.store.account(userId).password, SettingsStore.getPassword());
        assertEquals(userId, server.store.tokens.get(SettingsStore.getWebToken()));
    }

    @Test
    public void failedSignInOrRegistrationShowsItsMessageAndStoresNothing() throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // An answer with no id token fails at once, so one idle is enough for its toast.
        signInWithGoogle(signIn, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(signIn.getString(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());

        // an account without a name is refused by the backend, with its own message
        signInWithGoogle(signIn, new Intent().putExtra("id_token", "google-token-2"));
        // Toast counts add up across the test, so this second toast carries the backend's refusal
        // text.
        waitForToasts(2);
        assertEquals("name is required", ShadowToast.getTextOfLatestToast());

        // With the backend down, a named account fails with Data not found, no web token is saved
        // and the screen stays open.
        server.stop();
        signInWithGoogle(signIn, new Intent().putExtra("id_token", "google-token-3")
                .putExtra("display_name", "Ada"));
        waitForToasts(3);
        assertEquals("Data not found", ShadowToast.getTextOfLatestToast());
        assertNull(SettingsStore.getInstance(signIn).getWebToken());
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void facebookSignInRegistersWithBackendAndOpensNavigation() throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.signin_button_facebook).performClick();
        Intent toFacebook = waitForStart(signIn, FacebookSignInActivity.class);
        FacebookSignInActivity facebook = Robolectric.buildActivity(FacebookSignInActivity.class, toFacebook).setup().get();
        Intent toLogin = shadowOf(facebook).getNextStartedActivityForResult().intent;
        // Answered with an access token rather than an id token, and the backend then records the
        // account with user type fb.
        shadowOf(facebook).receiveResult(toLogin, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "fb-token-1").putExtra("display_name", "Grace"));
        shadowOf(signIn).receiveResult(toFacebook, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        waitForStart(signIn, NavigationActivity.class);

        SettingsStore.getInstance(signIn);
        assertEquals("Grace", SettingsStore.getName());
        assertEquals("fb", server.store.account(SettingsStore.getUserId()).userType);
    }

    @Test
    public void offlineSearchWithoutSharerShowsNoSharerFound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no active network, sign-in turns to the offline search for a sharer; the location
        // permissions and GPS let that search run.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.btn_google_signin).performClick();
        // Up to 30 rounds, each moving the clock on 2 s, which is about 60 s of looper time, until
        // the first toast appears.
        for (int i = 0; i < 30 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals(signIn.getString(R.string.no_sharer_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFromLocationSettingsWithLocationOnSearchesForASharer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // With both providers off, the click opens location settings for a result instead of
        // searching.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.btn_google_signin).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polled, because the settings request is started by work that the click sets going.
        SharerFixture.waitFor(() -> shadowOf(signIn).peekNextStartedActivityForResult() != null);
        Intent settings = shadowOf(signIn).getNextStartedActivityForResult().intent;
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result code is RESULT_CANCELED, yet with GPS now on, the screen closes its progress
        // dialog and searches.
        shadowOf(signIn).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertFalse(progress.isShowing());
        for (int i = 0; i < 30 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals(signIn.getString(R.string.no_sharer_found), ShadowToast.getTextOfLatestToast());
    }

    /** Sends one message to the sharer's sign-up relay as its SocketConnection frames them. */
    private static JSONObject relay(String message) throws Exception {
        // A 20 s read timeout keeps a missing reply from hanging the test.
        try (Socket socket = new Socket("127.0.0.1", 50001)) {
            socket.setSoTimeout(20000);
            // The output stream header is flushed before the input stream is built, because the
            // ObjectInputStream constructor blocks until it reads the peer's header; if both sides
            // built their input first, each would wait forever.
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            // One modified-UTF string goes out and one comes back, and the reply is parsed as
            // JSON.
            out.writeUTF(message);
            out.flush();
            return new JSONObject(in.readUTF());
        }
    }

    @Test
    public void offlineSignInFindsTheSharerWhoseRelayRegistersConsumers() throws Exception {
        // Sharer side first: signed in as sharer-1, device ready, a 1024 * MB limit, the screen
        // opened and ServerService started so that its relay listens.
        SharerFixture.inOneSlot();
        Application app = RuntimeEnvironment.getApplication();
        SharerFixture.signIn(server, "sharer-1");
        SharerFixture.deviceReady();
        SettingsStore.setDataLimit(1024 * SharerFixture.MB);
        Robolectric.buildActivity(ServerActivity.class).setup();
        ServiceController<ServerService> sharer = SharerFixture.startService();
        try {
            // the relay registers a consumer with the backend and confirms it on its scr query
            assertEquals("lra", relay("{\"t\":\"login\",\"un\":\"Bob\",\"uaid\":\"consumer-2\","
                    + "\"up\":\"pw-2\",\"ucp\":\"pw-2\",\"da\":\"device-2\"}").getString("t"));
            // The relay keeps its own signup row, and the wait ends when that row reaches state 9;
            // the backend must then hold the password pw-2.
            SharerFixture.waitFor(() -> new UserDao(app).queryFirstUser("SELECT * FROM signup WHERE user_account_id = ?",
                    new String[]{"consumer-2"}).state == 9);
            assertEquals("pw-2", server.store.account("consumer-2").password);
            assertEquals("Success", relay("{\"t\":\"scr\",\"uaid\":\"consumer-2\",\"da\":\"device-2\"}").getString("status"));

            // offline, the sign-in screen joins the sharer's hotspot and offers to sign in through it
            SettingsStore.setSharerAddress("127.0.0.1");
            // Offline again, with location on and a single scan result.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            ScanResult hotspot = new ScanResult();
            // The scan result carries the name that SsidUtil gives the sharer's hotspot, so the
            // search matches it.
            hotspot.SSID = SsidUtil.getHotspotName(app);
            shadowOf(wifi).setScanResults(Collections.singletonList(hotspot));
            SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
            signIn.findViewById(R.id.btn_google_signin).performClick();
            // The app asks Wi-Fi to enable a network; after that, the join is played out with
            // connection info holding the SSID and COMPLETED state, plus a connected Wi-Fi
            // NetworkInfo.
            SharerFixture.waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(hotspot.SSID);
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
            shadowOf(wifi).setConnectionInfo(info);
            NetworkInfo joined = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            // The extra info carries the SSID in quotes, the form in which Android reports it.
            shadowOf(joined).setExtraInfo("\"" + hotspot.SSID + "\"");
            // The connectivity broadcast tells the screen that it has joined, and the screen then
            // shows the AlertDialog offering sign-in through the sharer.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, joined));
            SharerFixture.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // OK goes on with Google, and the consumer ends up signed in (one SettingsStore: the
            // consumer's account replaces the sharer's)
            Intent toGoogle = waitForStart(signIn, GoogleSignInActivity.class);
            GoogleSignInActivity google = Robolectric.buildActivity(GoogleSignInActivity.class, toGoogle).setup().get();
            shadowOf(google).receiveResult(shadowOf(google).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("id_token", "google-token-4").putExtra("display_name", "Cy"));
            shadowOf(signIn).receiveResult(toGoogle, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
            waitForStart(signIn, NavigationActivity.class);
            assertEquals("Cy", server.store.account(SettingsStore.getUserId()).name);
        } finally {
            // Destroyed in finally, so the sharer's service stops even when an assertion fails.
            sharer.destroy();
        }
    }
}
