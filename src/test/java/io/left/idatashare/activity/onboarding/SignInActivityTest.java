package io.left.idatashare.activity.onboarding;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendServer;
import io.left.idatashare.R;
import io.left.idatashare.TestBackend;
import io.left.idatashare.activity.NavigationActivity;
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
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    return next;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    private static void waitForToasts(int count) throws InterruptedException {
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Clicks the Google button and hands the account picker's answer back to Google sign-in. */
    private static void signInWithGoogle(SignInActivity signIn, Intent answer) throws Exception {
        signIn.findViewById(R.id.btn_google_signin).performClick();
        Intent toGoogle = waitForStart(signIn, GoogleSignInActivity.class);
        GoogleSignInActivity google = Robolectric.buildActivity(GoogleSignInActivity.class, toGoogle).setup().get();
        Intent toAccountPicker = shadowOf(google).getNextStartedActivityForResult().intent;
        shadowOf(google).receiveResult(toAccountPicker, Activity.RESULT_OK, answer);
        shadowOf(signIn).receiveResult(toGoogle, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
    }

    @Test
    public void googleSignInRegistersWithBackendAndOpensNavigation() throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signInWithGoogle(signIn, new Intent().putExtra("id_token", "google-token-1").putExtra("display_name", "Ada"));
        waitForStart(signIn, NavigationActivity.class);

        SettingsStore.getInstance(signIn);
        String userId = SettingsStore.getUserId();
        assertNotNull(server.store.account(userId));
        assertEquals("Ada", SettingsStore.getName());
        assertEquals(server.store.account(userId).password, SettingsStore.getPassword());
        assertEquals(userId, server.store.tokens.get(SettingsStore.getWebToken()));
    }

    @Test
    public void failedSignInOrRegistrationShowsItsMessageAndStoresNothing() throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signInWithGoogle(signIn, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(signIn.getString(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());

        // an account without a name is refused by the backend, with its own message
        signInWithGoogle(signIn, new Intent().putExtra("id_token", "google-token-2"));
        waitForToasts(2);
        assertEquals("name is required", ShadowToast.getTextOfLatestToast());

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
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.btn_google_signin).performClick();
        for (int i = 0; i < 30 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals(signIn.getString(R.string.no_sharer_found), ShadowToast.getTextOfLatestToast());
    }
}
