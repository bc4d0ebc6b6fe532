/*
 * Schedules a persisted periodic job, every 15 minutes, that starts the agent again. schedule()
 * registers it under a fixed id, and onStartJob asks EnrollmentManager to start the service only
 * while the handset is enrolled.
 */
package com.dorvetor.emiagent;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** A periodic job that starts the agent again, kept across reboots. */
public class AgentJobService extends JobService {

    private static final int JOB_ID = 1;

    public static void schedule(Context context) {
        // Scheduling again with the same JOB_ID replaces the earlier job instead of adding a
        // second one.
        context.getSystemService(JobScheduler.class).schedule(
                new JobInfo.Builder(JOB_ID, new ComponentName(context, AgentJobService.class))
                        .setPeriodic(15 * 60 * 1000L)
                        .setPersisted(true)
                        .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (EnrollmentManager.isEnrolled(this)) {
            EnrollmentManager.tryStartService(this);
        }
        // False tells the system the job has no work left, so it ends at once.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
