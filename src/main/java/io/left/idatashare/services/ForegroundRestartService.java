/*
 * Base class for services that reschedule themselves with AlarmManager after they are destroyed,
 * unless a stop without restart was asked for. Subclasses supply cleanup and onCommand.
 * onStartCommand sends an intent carrying the kill extra to stopSelf and every other intent to
 * onCommand. onDestroy runs cleanup and then reads two fields. stopWithoutRestart and the kill
 * extra set stopRequested, which suppresses the restart. stopForRestart sets restartPurpose, which
 * makes the restart use UiConstants.updateIntervalMs and carry restartPurposeKey=1 in the restart
 * intent.
 */
package io.left.idatashare.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import io.left.idatashare.api.ApiCallbacks;
import io.left.idatashare.util.UiConstants;

public abstract class ForegroundRestartService extends Service {
    protected final String tag = this.getClass().getSimpleName();
    /**
     * 1 * 10 * 1000 = 10,000 ms. This is the delay before an ordinary restart, used when no
     * restart purpose is pending.
     */
    private final long restartDelay = 1 * 10 * 1000;
    /**
     * When true, onDestroy schedules no restart. onStartCommand overwrites it on every start, so a
     * later normal start clears an earlier kill request.
     */
    private boolean stopRequested;
    /**
     * 0 means a plain restart. stopForRestart sets 1, and onDestroy copies it into the restart
     * intent and then clears it back to 0.
     */
    private int restartPurpose;
    /**
     * Extra key of the restart intent. ServerService reads it to tell a restart that followed
     * stopForRestart from any other start.
     */
    protected final String restartPurposeKey = "RESTART_PURPOSE";

    protected void onTaskRemovedHook() {
    }

    protected void onCommand(Intent intent, int flags, int startId) {

    }

    protected abstract void cleanup();

    protected final void stopWithoutRestart() {
        stopRequested = true;
        stopSelf();
    }

    // stops and passes the purpose to the scheduled restart
    protected final void stopForRestart() {
        restartPurpose = 1;
        stopSelf();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Subclass teardown runs before the restart decision, so it runs on every stop, with or
        // without restart.
        cleanup();
        if (!stopRequested) {
            Context context = getApplicationContext();
            Intent intent = new Intent(context, getClass());
            PendingIntent pendingIntent;
            long delay;
            // Example: after stopForRestart the alarm fires UiConstants.updateIntervalMs later
            // with RESTART_PURPOSE=1. After any other stop that was not requested, such as
            // onTaskRemoved, it fires 10 s later with no extra.
            if (restartPurpose != 0) {
                delay = UiConstants.updateIntervalMs;
                intent.putExtra(restartPurposeKey, restartPurpose);
                restartPurpose = 0;
            } else {
                delay = restartDelay;
            }
            // Request code 1 with FLAG_ONE_SHOT, so the pending intent can be sent once.
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
            pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot and does not wake the device, so changes to the
            // wall clock do not move the restart.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + delay, pendingIntent);
        }
        ApiCallbacks.getInstance().onEvent(10014, null);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which a sticky restart can deliver, counts as a normal start and goes to
        // onCommand.
        stopRequested = intent != null && intent.getBooleanExtra("IS_TO_KILL_SERVICE", false);
        if (stopRequested) {
            stopSelf();
        } else {
            onCommand(intent, flags, startId);
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent.
        return Service.START_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        onTaskRemovedHook();
        // stopRequested is not set here, so onDestroy schedules the 10-second restart after the
        // app's task is swiped away.
        stopSelf();
    }
}
