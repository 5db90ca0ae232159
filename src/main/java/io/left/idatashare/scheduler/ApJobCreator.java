/*
 * Maps job tags to jobs and schedules the hotspot restart job. create returns ClientJob for
 * "ClientJob", ApRestartJob for "APJob" and null for any other tag. scheduleApJob cancels every
 * pending "APJob" request, then schedules one to run exactly startTime minus now milliseconds
 * after the call.
 */
package io.left.idatashare.scheduler;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.util.Date;

public final class ApJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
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

    public static void scheduleApJob(long startTime) {
        new StringBuilder("AP job schedule =").append(new Date(startTime).toString());
        JobManager.instance().cancelAllForTag("APJob");
        long delta = startTime-System.currentTimeMillis();
        new JobRequest.Builder("APJob").setExact(delta).build().schedule();

    }
}
