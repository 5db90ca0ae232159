package io.left.idatashare.scheduler;

import com.evernote.android.job.Job;

/**
 * Job created for the "ClientJob" tag; it does nothing and returns SUCCESS.
 */
public final class ClientJob extends Job {

    @Override
    protected Result onRunJob(Params params) {
        return Result.SUCCESS;
    }
}
