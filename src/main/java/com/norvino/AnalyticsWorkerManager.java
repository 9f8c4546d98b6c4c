/*
 * Holds one lazily created instance, via the holder idiom, that registers AnalyticsWorker as
 * unique periodic work.
 */
package com.norvino;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class AnalyticsWorkerManager {
    /**
     * Fifteen minutes is the shortest interval WorkManager allows for periodic work.
     */
    private int repeatIntervalTime = 15;

    private AnalyticsWorkerManager() {}

    private static class Holder {
        private static final AnalyticsWorkerManager INSTANCE = new AnalyticsWorkerManager();
    }

    public static AnalyticsWorkerManager getInstance() {
        return AnalyticsWorkerManager.Holder.INSTANCE;
    }

    public void startAnalyticsWorker(Context context) {
        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(AnalyticsWorker.class, repeatIntervalTime, TimeUnit.MINUTES).build();
        WorkManager workManager = WorkManager.getInstance(context);
        // KEEP leaves an already scheduled "AnalyticsWorker" in place, so repeated calls do not
        // reset its schedule.
        workManager.enqueueUniquePeriodicWork("AnalyticsWorker", ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
    }
}
