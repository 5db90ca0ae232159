package io.left.idatashare.scheduler;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.c_2;
import com.evernote.android.job.f;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Maps job tags to jobs: "ClientJob" and "APJob". Any other tag yields null.
 */
public final class ApJobCreator implements c_2 {
    @Override
    public Job a(String tag) {
        Job job = null;
        switch (tag) {
            case "ClientJob":
                job = new ClientJob();
                break;
            case "APJob":
                job = new ApRestartJob();
                break;
        }
        return job;
    }

    /**
     * startTime is in epoch milliseconds. The delay is measured from now, so a time already past
     * gives a negative delay.
     */
    public static void scheduleApJob(long startTime) {
        new StringBuilder("AP job schedule =").append(new Date(startTime).toString());
        f.a().a("APJob");
        JobRequest.a_2 apJob = new JobRequest.a_2("APJob");
        long delta = startTime-System.currentTimeMillis();
        apJob.n = true;
        long exactInMs = delta;
        // clamp very long delays
        if (exactInMs > 6148914691236517204L) {
            JobRequest.g().b("exactInMs clamped from %d days to %d days", Long.valueOf(TimeUnit.MILLISECONDS.toDays(exactInMs)), Long.valueOf(TimeUnit.MILLISECONDS.toDays(6148914691236517204L)));
            exactInMs = 6148914691236517204L;
        }
        // The same delay is passed as both arguments.
        apJob.a(exactInMs,exactInMs).a().f();

    }
}
