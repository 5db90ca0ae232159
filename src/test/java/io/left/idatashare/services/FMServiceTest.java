/*
 * Tests how FMService handles pushes, by feeding it messages directly and then checking where the
 * app goes next. push builds a RemoteMessage and hands it to a freshly created service, which
 * stores block settings in SettingsStore or posts a notification. Each test then checks the effect
 * as a user would meet it: the screen the splash opens, the fields SettingsStore returns, or the
 * notification and the screen its intent opens.
 */
package io.left.idatashare.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.BackendServer;
import io.left.idatashare.R;
import io.left.idatashare.TestBackend;
import io.left.idatashare.activity.BlockerActivity;
import io.left.idatashare.activity.NavigationActivity;
import io.left.idatashare.activity.PurchaseHistoryFragment;
import io.left.idatashare.activity.SplashActivity;
import io.left.idatashare.settings.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FMServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes alternating keys and values, so push("type", "block") yields the entries from and
     * type. An odd count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private static void push(String... pairs) {
        Bundle data = new Bundle();
        data.putString("from", "test-sender");
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        // A new service is built and created for every push, so nothing carries over between
        // pushes except what the service writes to SettingsStore.
        Robolectric.buildService(FMService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private int appVersion() throws Exception {
        // The version pushes name in client_version is compared against this versionCode, so tests
        // can target the running build or the one above it.
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    }

    @Test
    public void blockPushMakesTheNextLaunchOpenBlockerWithItsTitle() throws Exception {
        // Terms are accepted and a web token is stored so that the splash's usual path is open and
        // only the block can redirect it.
        SettingsStore.getInstance(app).setTermAcceptance(true);
        SettingsStore.setWebToken("stored-web-token");
        push("type", "block", "title", "Please update", "url", "https://www.test.com/update",
                "client_version", String.valueOf(appVersion()), "condition", "1");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts its next activity from the main looper, so the looper clock is moved
        // three seconds ahead before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BlockerActivity.class.getName(), next.getComponent().getClassName());
        // The blocker is launched with the splash's own intent, so the title it shows is the one
        // that came from the push and was stored.
        BlockerActivity blocker = Robolectric.buildActivity(BlockerActivity.class, next).setup().get();
        assertEquals("Please update", ((TextView) blocker.findViewById(R.id.blocker_title)).getText().toString());
        blocker.findViewById(R.id.blocker_open_button).performClick();
        assertEquals("https://www.test.com/update", shadowOf(blocker).getNextStartedActivity().getDataString());
    }

    @Test
    public void blockPushAppliesOnlyToTheVersionsItNames() throws Exception {
        // Only getInstance is called, which sets the store up without accepting terms.
        SettingsStore.getInstance(app);
        push("type", "block", "title", "Old", "url", "https://www.test.com/old",
                "client_version", String.valueOf(appVersion()), "condition", "0");
        push("type", "block", "title", "Other", "url", "https://www.test.com/other",
                "client_version", String.valueOf(appVersion() + 1), "condition", "1");
        // Neither the condition 0 push naming this build nor the condition 1 push naming the next
        // build leaves a stored URL.
        assertNull(SettingsStore.getUrl());
        push("type", "block", "title", "Newer", "url", "https://www.test.com/newer",
                "client_version", String.valueOf(appVersion() + 1), "condition", "0");
        // The condition 0 push naming the build above this one is the only one of the three that
        // takes effect.
        assertEquals("Newer", SettingsStore.getTitle());
    }

    @Test
    public void productPushPostsNotificationOpeningPurchaseHistory() throws Exception {
        // The product test runs against a local test backend, and the finally block stops it even
        // when an assertion fails.
        BackendServer server = TestBackend.start();
        try {
            SettingsStore.getInstance(app).setTermAcceptance(true);
            push("type", "product", "title", "Your prize", "description", "A 1 GB pack", "timestamp", "1700000000000");

            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is looked up by id 100, so a post under any other id leaves this
            // null and the test fails on the next line.
            Notification notification = shadowOf(manager).getNotification(100);
            assertEquals("Your prize", notification.extras.getString(Notification.EXTRA_TITLE));
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
            // Idling the main looper lets the activity run the fragment transactions it queued
            // before flContent is inspected.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(navigation.getFragmentManager().findFragmentById(R.id.flContent) instanceof PurchaseHistoryFragment);
        } finally {
            server.stop();
        }
    }
}
