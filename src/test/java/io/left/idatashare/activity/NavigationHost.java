/*
 * Each subclass test gets a new backend through startBackend and stopBackend, and runs with native
 * graphics so that screenshot draws real pixels. signIn must come before open, because open
 * asserts that SplashActivity forwards to NavigationActivity, which needs the terms accepted and
 * an account stored. select, page and title read the screen after moving the looper's clock.
 * waitFor differs from idle in that it also lets real time pass, so that replies from the backend
 * threads can arrive.
 */
package io.left.idatashare.activity;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.BackendStore;
import io.left.idatashare.R;
import io.left.idatashare.SharerFixture;
import io.left.idatashare.TestBackend;
import io.left.idatashare.settings.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of the navigation pages share: the backend replacement; an account signed in
 * with Google (stand-ins), registered with the backend and stored as SignInActivity stores it;
 * the NavigationActivity that SplashActivity opens for it; bounded waits; screenshots under
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class NavigationHost {

    /**
     * Set anew for each test by startBackend; subclasses seed and inspect server.store through it.
     */
    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    protected BackendStore.Account signIn(String name) {
        // The token is derived from the name, so a name X gives "google-X", which is used for both
        // the Google and the Firebase credential.
        String idToken = "google-" + name;
        Auth.GoogleSignInApi.getSignInResultFromIntent(
                new Intent().putExtra("id_token", idToken).putExtra("display_name", name));
        FirebaseUser user = FirebaseAuth.getInstance()
                .signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).getResult().getUser();
        // The account is registered under the Firebase user's uid, not under the display name,
        // with "google" as the provider and the same token.
        BackendStore.Account account = server.store.register(user.getUid(), name, null, "google", idToken, null, null);
        // With the terms already accepted, SplashActivity skips the terms dialog and open can
        // expect NavigationActivity.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setTermAcceptance(true);
        SharerFixture.storeAccount(server, account);
        return account;
    }

    /** Launches the app and opens the NavigationActivity that SplashActivity starts. */
    protected static NavigationActivity open() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moves the clock 3 s so that whatever the splash posts before starting the next screen
        // has run.
        idle(3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        idle(100);
        return nav;
    }

    /** Picks a drawer item as a tap on it does. */
    protected static Fragment select(NavigationActivity nav, int itemId) {
        NavigationView drawer = nav.findViewById(R.id.nvView);
        // performIdentifierAction dispatches to the menu's selection handling as a tap would; the
        // 1 s idle lets the resulting fragment change run.
        drawer.getMenu().performIdentifierAction(itemId, 0);
        idle(1000);
        return page(nav);
    }

    protected static Fragment page(NavigationActivity nav) {
        // The current page is whatever fragment sits in the flContent container; this can be null.
        return nav.getFragmentManager().findFragmentById(R.id.flContent);
    }

    protected static String title(NavigationActivity nav) {
        // String.valueOf turns a null title into "null" instead of throwing, so a missing title
        // fails the equality check.
        return String.valueOf(nav.getSupportActionBar().getTitle());
    }

    /** The purchase history's rows as shown: "number title status". */
    protected static List<String> purchaseRows(NavigationActivity nav) {
        RecyclerView list = nav.findViewById(R.id.recycler_purchase_list);
        List<String> rows = new ArrayList<>();
        // A missing or hidden list yields no rows, and only the children currently laid out are
        // read, so rows scrolled off screen are not counted.
        for (int i = 0; list != null && list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tvNumber)).getText() + " "
                    + ((TextView) row.findViewById(R.id.text_purchase_list_item_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.status)).getText());
        }
        return rows;
    }

    protected static void idle(long millis) {
        // idleFor moves the looper's clock forward and runs the messages that become due, without
        // any real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, for up to 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The limit is 200 × 100 ms = 20 s. Sleeping before each idle gives background threads
        // real time to post their results.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    protected static void screenshot(View view, String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        // A view not yet laid out has zero size, so each dimension is raised to at least 1,
        // because createBitmap rejects zero.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
