package io.left.idatashare.scheduler;

import android.content.Intent;

import com.evernote.android.job.Job;

import io.left.idatashare.application.App;
import io.left.idatashare.hotspot.HotspotManager;
import io.left.idatashare.net.SocketServer;
import io.left.idatashare.util.AppUtils;
import io.left.idatashare.util.UiConstants;

import java.util.Date;

/**
 * Toggles the hotspot off and on (at most once every 30 seconds) and schedules the next run.
 */
public final class ApRestartJob extends Job {

    /**
     * Does the work on a new thread and returns SUCCESS at once, so the job result says nothing
     * about whether the hotspot restart happened.
     */
    @Override
    protected Result onRunJob(Params params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                // AppUtils.lastApRestartTime is in milliseconds. A run within 30 000 ms of it exits
                // without restarting or rescheduling.
                if (currentTime - AppUtils.lastApRestartTime < 30000L) {
                    return;
                }
                new StringBuilder("[Nolan]::APJob->onRunJob =").append(currentTime - AppUtils.lastApRestartTime).append(" last =")
                        .append(AppUtils.lastApRestartTime);
                // The time is stamped before the toggle, so an overlapping run inside the 30 s
                // window returns early.
                AppUtils.lastApRestartTime = currentTime;
                SocketServer.getInstance().reset();
                Intent data = new Intent();
                data.putExtra("event", 5);
                org.greenrobot.eventbus.EventBus.getDefault().post(data);
                HotspotManager.getInstance(App.getAppContext(null)).startHotspot(false);
                // The hotspot stays off for UiConstants.updateIntervalMs before it is turned back
                // on.
                AppUtils.sleepQuietly(UiConstants.updateIntervalMs);
                HotspotManager.getInstance(App.getAppContext(null)).startHotspot(true);
                new StringBuilder("[AP Restart]::AP job schedule =").append(new Date(currentTime).toString());
                // The next run is scheduled only after a full restart. The early return above
                // schedules nothing.
                ApJobCreator.scheduleApJob(HalfHourTime.nextHalfHour().getTime());
            }
        }).start();
        return Result.SUCCESS;
    }
}
