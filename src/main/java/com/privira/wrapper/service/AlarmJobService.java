/*
 * Job service whose jobs do no work: onStartJob returns false, telling the scheduler each job is
 * already finished, and onStopJob asks for no reschedule.
 */
package com.privira.wrapper.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class AlarmJobService extends JobService {

    private static final String TAG = "AlarmJobService";
    private boolean jobCancelled = false;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
