/*
 * Runs scheduled update checks. It first flushes diagnostics, then, if automatic updates are on,
 * starts UpdateManager.check and finishes the job from its callback. current tracks the running
 * job, so a callback arriving after onStopJob or for an older run does not call jobFinished.
 */
package br.com.lanvevo;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class UpdateCheckJob extends JobService {
    private JobParameters current;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        current = parameters;
        Diagnostics.flush(this, true);
        // Returning false reports the job as already done, with no background work pending.
        if (!UpdateManager.automatic(this)) return false;
        UpdateManager.check(this, true, () -> {
            if (current == parameters) {
                current = null;
                jobFinished(parameters, false);
            }
        });
        // Returning true keeps the job open until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        current = null;
        // Returning false asks the system not to reschedule the stopped run.
        return false;
    }
}
