/*
 * Starts the foreground sender service only while the outbox holds tasks, and registers a
 * persisted periodic job that runs PushJobService. That job calls start again whenever the system
 * runs it with a network connected, so queued tasks are retried even after the service has stopped
 * or a reboot.
 */
package com.zenvilin.push;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class PushScheduler {

    private static final int JOB_ID = 2197;

    private PushScheduler() {
    }

    public static void start(Context context) {
        if (OutboxStore.read(context).isEmpty()) {
            return;
        }
        Intent intent = new Intent(context, PushService.class);
        try {
            context.startForegroundService(intent);
        } catch (Exception ignored) {
            // The start may be refused; the periodic job tries again later.
        }
    }

    public static void schedule(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) {
                return;
            }
            // Scheduling again with the same JOB_ID replaces the existing job instead of adding a
            // second one; the period is 15 × 60 × 1000 = 900,000 ms.
            JobInfo job = new JobInfo.Builder(
                    JOB_ID,
                    new ComponentName(context, PushJobService.class)
            ).setPeriodic(15 * 60 * 1000L)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            scheduler.schedule(job);
        } catch (Exception ignored) {
        }
    }
}
