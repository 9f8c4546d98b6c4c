package com.fenmevia.appit;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the context the SDK runs in and the SDK screen that is currently running.
 */
public class Idm {

    private static Context context;
    private static Activity activity;
    private static boolean activityRunning;

    public static Context getContext() {
        return context;
    }

    /** The host app hands in its context before it calls the SDK. */
    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Activity getActivity() {
        return activity;
    }

    /**
     * A screen registers itself when it starts (running true) and clears itself when it is
     * destroyed (null, false). A registered screen's application context becomes the SDK context.
     */
    public static void setActivity(Activity currentActivity, boolean running) {
        activity = currentActivity;
        activityRunning = running;
        if (currentActivity != null) {
            context = currentActivity.getApplicationContext();
        }
    }
}
