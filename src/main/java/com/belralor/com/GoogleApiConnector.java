/*
 * Keeps the newest device location from Google's fused location client for getLocation to report.
 * connect registers an activity lifecycle callback once, asks for the last known fix, and requests
 * high-accuracy updates that arrive in onLocationResult on the main looper. When the given
 * activity is destroyed, the updates are removed and the callback unregisters itself, so a later
 * connect starts over.
 */
package com.belralor.com;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

/**
 * Reads the device's location through Google's fused location API: the last fix, then the
 * updates while it runs.
 */
public class GoogleApiConnector extends LocationCallback {
    /**
     * Update interval in milliseconds.
     */
    private static final long UPDATE_MILLIS = 10000;
    private final FusedLocationProviderClient client;
    private final Activity activity;
    /**
     * Non-null only while registered; this stops repeated connect calls from registering twice.
     */
    private Application.ActivityLifecycleCallbacks lifecycle;
    private Location location;

    public GoogleApiConnector(Activity activity) {
        this.activity = activity;
        client = LocationServices.getFusedLocationProviderClient(activity);
    }

    public void connect() {
        if (lifecycle == null) {
            lifecycle = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(@NonNull Activity a, Bundle b) {
                }

                @Override
                public void onActivityStarted(@NonNull Activity a) {
                }

                @Override
                public void onActivityResumed(@NonNull Activity a) {
                }

                @Override
                public void onActivityPaused(@NonNull Activity a) {
                }

                @Override
                public void onActivityStopped(@NonNull Activity a) {
                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity a, @NonNull Bundle b) {
                }

                @Override
                public void onActivityDestroyed(@NonNull Activity a) {
                    // Other activities' destroy events are ignored; only the activity passed in
                    // ends the updates.
                    if (a == activity) {
                        client.removeLocationUpdates(GoogleApiConnector.this);
                        a.getApplication().unregisterActivityLifecycleCallbacks(this);
                        // Cleared so that a later connect registers again.
                        lifecycle = null;
                    }
                }
            };
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
        }
        try {
            // The last fix arrives asynchronously; the null check keeps it from overwriting a
            // newer update that came in first.
            client.getLastLocation().addOnSuccessListener(last -> {
                if (last != null && location == null) {
                    location = last;
                }
            });
            client.requestLocationUpdates(new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_MILLIS).build(),
                    this, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.e("SDK", e + "");
        }
    }

    /**
     * "latitude,longitude" of the newest fix, "" without one.
     */
    public String getLocation() {
        // Uses Java's default double formatting, e.g. "52.5,13.4".
        return location == null ? "" : location.getLatitude() + "," + location.getLongitude();
    }

    @Override
    public void onLocationResult(@NonNull LocationResult result) {
        location = result.getLastLocation();
    }
}
