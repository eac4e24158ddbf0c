package org.calvebex.example;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** The app's job service. */
public class ExampleJobService extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        System.err.println("[example] job " + params.getJobId());
        return false;
    }

    @Override public boolean onStopJob(JobParameters params) { return false; }
}
