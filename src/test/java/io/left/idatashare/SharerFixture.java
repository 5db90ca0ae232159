package io.left.idatashare;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.BackendStore;
import io.left.idatashare.scheduler.HalfHourTime;
import io.left.idatashare.services.ServerService;
import io.left.idatashare.services.UserActivityService;
import io.left.idatashare.settings.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A signed-in sharer on a device that can share: an account registered with the backend
 * replacement and stored as SignInActivity stores it, a SIM, and the accessibility guard running;
 * also the services the ActivityManager reports and bounded waits, which other tests share.
 */
public final class SharerFixture {

    public static final long MB = 1024 * 1024;

    private SharerFixture() {
    }

    /** The backend replacement, started with sharer-1 signed in on a device that can share. */
    public static BackendServer start() throws Exception {
        BackendServer server = TestBackend.start();
        try {
            signIn(server, "sharer-1");
            deviceReady();
        } catch (RuntimeException | Error e) {
            server.stop();
            throw e;
        }
        return server;
    }

    /** Destroys the service a test left running, if any, then stops the backend replacement. */
    public static void stop(ServiceController<?> service, BackendServer server) {
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    public static void signIn(BackendServer server, String userId) {
        storeAccount(server, server.store.register(userId, "Ann", null, "google", null, null, null));
    }

    /** Stores an account the backend registered as SignInActivity stores it. */
    public static void storeAccount(BackendServer server, BackendStore.Account account) {
        SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        SettingsStore.editor.putString("user_id", account.userId).putString("name", account.name).commit();
        SettingsStore.setWebToken(server.store.issueToken(account));
        SettingsStore.setPassword(account.password);
    }

    /** A SIM with mobile data on, and the accessibility guard running. */
    public static void deviceReady() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDataEnabled(true);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        running(UserActivityService.class);
    }

    /** The services the ActivityManager reports as running. */
    public static void running(Class<?>... services) {
        Application app = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            infos.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(infos);
    }

    /** Starts ServerService as the system does for the intent the app last started it with. */
    public static ServiceController<ServerService> startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServerService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(ServerService.class, intent).create().startCommand(0, 1);
    }

    /**
     * For a test that needs one half-hour slot throughout (the hotspot name, the TOTP code): if the
     * slot ends within a minute, waits until the next one has begun.
     */
    public static void inOneSlot() throws InterruptedException {
        long left = HalfHourTime.nextHalfHour().getTime() - System.currentTimeMillis();
        if (left < 60_000) {
            Thread.sleep(left + 1000);
        }
    }

    /** Idles the main looper until the condition holds, for up to 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(20, condition);
    }

    /** Idles the main looper until the condition holds, for at most the given seconds. */
    public static void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
