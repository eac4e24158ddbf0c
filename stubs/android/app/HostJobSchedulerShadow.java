package android.app;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import com.calvebex.loader.SystemClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host framework's JobScheduler routing: a job whose service runs in another
 * process of the app is scheduled, enqueued, cancelled and listed through the broker in that
 * process (SystemClient.jobHostedElsewhere, scheduleJobRemote, cancelJobsElsewhere,
 * pendingJobsElsewhere); the other jobs stay in this process's scheduler (Robolectric's).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class HostJobSchedulerShadow extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    @Implementation
    @Override
    public int schedule(JobInfo job) {
        return SystemClient.jobHostedElsewhere(job.getService()) ? SystemClient.scheduleJobRemote(job, null)
                : super.schedule(job);
    }

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        return SystemClient.jobHostedElsewhere(job.getService()) ? SystemClient.scheduleJobRemote(job, work)
                : super.enqueue(job, work);
    }

    @Implementation
    @Override
    public void cancel(int jobId) {
        super.cancel(jobId);
        SystemClient.cancelJobsElsewhere(jobId, false);
    }

    @Implementation
    @Override
    public void cancelAll() {
        super.cancelAll();
        SystemClient.cancelJobsElsewhere(0, true);
    }

    @Implementation
    @Override
    public List<JobInfo> getAllPendingJobs() {
        List<JobInfo> all = new ArrayList<>(super.getAllPendingJobs());
        all.addAll(SystemClient.pendingJobsElsewhere(-1));
        return all;
    }

    @Implementation
    @Override
    public JobInfo getPendingJob(int jobId) {
        JobInfo local = super.getPendingJob(jobId);
        if (local != null) return local;
        List<JobInfo> elsewhere = SystemClient.pendingJobsElsewhere(jobId);
        return elsewhere.isEmpty() ? null : elsewhere.get(0);
    }
}
