/*
 * WorkManager task that asks the analytics singleton to flush and reports success at once, because
 * flushEvents only queues the upload on the manager's executor.
 */
package com.norvino;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class AnalyticsWorker extends Worker {
    public AnalyticsWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        AnalyticsManager.getInstance(getApplicationContext()).flushEvents();
        return Result.success();
    }
}
