package br.com.lanvevo;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Downloads an available update in the background while automatic download is on. */
public final class UpdateDownloadJob extends JobService {
    private static final int JOB = 4_602;
    private volatile UpdateTransfer transfer;

    /** Plans the job while a compatible release is available and none is ready, else cancels it. */
    static void schedule(Context context) {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // Nothing is scheduled once a ready APK exists, so a finished download is not fetched
        // again.
        if (UpdateManager.autoDownload(context) && UpdateManager.available(context)
                && !UpdateManager.hasReady(context)) {
            jobs.schedule(new JobInfo.Builder(JOB,
                    new ComponentName(context, UpdateDownloadJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
        } else {
            jobs.cancel(JOB);
        }
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        UpdateTransfer current = new UpdateTransfer();
        // Kept in a field so that onStopJob can cancel the transfer that is running.
        transfer = current;
        new Thread(() -> {
            // A failed transfer asks for a retry, which the scheduler backs off.
            boolean done = current.run(getApplicationContext(), percent -> { });
            jobFinished(parameters, !done);
        }, "update-download").start();
        // True means the work goes on in the thread, which ends it with jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        UpdateTransfer current = transfer;
        if (current != null) current.cancel();
        // True asks the scheduler to run the job again later.
        return true;
    }
}
