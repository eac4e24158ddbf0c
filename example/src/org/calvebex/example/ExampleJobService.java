/*
 * Job service that records each job's id and its "n" extra (-1 when absent) and finishes the job
 * right away.
 */
package org.calvebex.example;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** The app's job service. */
public class ExampleJobService extends JobService {
    public static final java.util.List<String> RAN = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Override public boolean onStartJob(JobParameters params) {
        String seen = "job " + params.getJobId() + " n=" + params.getExtras().getInt("n", -1);
        RAN.add(seen);
        System.err.println("[example] " + seen);
        // Returning false tells JobScheduler all work finished inside onStartJob, so no
        // jobFinished call follows.
        return false;
    }

    /**
     * False asks JobScheduler not to reschedule a job that is stopped.
     */
    @Override public boolean onStopJob(JobParameters params) { return false; }
}
