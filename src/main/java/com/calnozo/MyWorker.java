/*
 * WorkManager task that asks ServiceUtils to check the MQTT connection on each run and always
 * returns success, so a run is never retried.
 */
package com.calnozo;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.like.im.ServiceUtils;

public class MyWorker extends Worker {
	
	Context context;
	
	public MyWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @Override
    public Result doWork() {
	  ServiceUtils.getInstance(context).MqttCheck();
      return Result.success();
    }
}
