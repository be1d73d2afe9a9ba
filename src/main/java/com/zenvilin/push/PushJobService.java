/*
 * When the periodic job fires, starts the sender only if tasks are queued, then reports the job
 * finished at once with no reschedule request.
 */
package com.zenvilin.push;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Periodic job that restarts the sender while tasks remain queued. */
public class PushJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters parameters) {
        if (!OutboxStore.read(this).isEmpty()) {
            PushScheduler.start(this);
        }
        jobFinished(parameters, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        return true;
    }
}
