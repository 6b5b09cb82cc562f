/*
 * Keeps a recurring background job going: each run queues the next run and sends a "check"
 * broadcast to MyBroadcastReceiver. startJob builds and submits the job, and onStartJob calls
 * startJob again before broadcasting, so the chain goes on only as long as each scheduled run
 * actually happens.
 */
package com.calnozo;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class KeepAliveJobService extends JobService {
    private static final String TAG = "MyJobService";

    public static void startJob(Context context){
        JobScheduler mJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The fixed job id 10 means each schedule call replaces any pending job with that id
        // instead of adding another one.
        JobInfo.Builder mJobBuilder = new JobInfo.Builder(10, new ComponentName(context.getPackageName(), KeepAliveJobService.class.getName())).setPersisted(true);

        // From N on, the job runs once after a delay of 10 s (10000 ms) and depends on onStartJob
        // to requeue it. Earlier versions use a periodic job instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mJobBuilder.setMinimumLatency(1000 * 10);
        }
        else{
            mJobBuilder.setPeriodic( 1000 * 10);
        }

        mJobBuilder.setPersisted(true);
        // The job also needs some network connection and charging before it runs.
        mJobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        mJobBuilder.setRequiresCharging(true);

        if (mJobScheduler!= null) {
            mJobScheduler.schedule(mJobBuilder.build());
        }

    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Reschedule first so the job keeps recurring
        startJob(this);


        Intent intent = new Intent(this, MyBroadcastReceiver.class);
        intent.setAction("check");
        this.sendBroadcast(intent);
        // Returning false tells the system the work ended inside this call, so no jobFinished call
        // is expected.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        return false;
    }

}
