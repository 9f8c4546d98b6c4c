package com.belralor.com;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Reads the device's location from Android's LocationManager: the newest last known fix of the
 * enabled providers, then the updates until stop. Tells the listener at once whether a
 * provider is on and the location permission granted.
 */
public class GpsLocationTracker implements LocationListener {
    private static final long MIN_UPDATE_MILLIS = 10000;
    private static final float MIN_UPDATE_METERS = 10f;
    private Location location;
    private final LocationManager locationManager;

    public GpsLocationTracker(Context context, GpsLocationManager.GpsConnectionListener listener) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Status status = new Status(CommonStatusCodes.ERROR, "Location is off");
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
                locationManager.requestLocationUpdates(provider, MIN_UPDATE_MILLIS, MIN_UPDATE_METERS, this, Looper.getMainLooper());
                status = Status.RESULT_SUCCESS;
            }
        } catch (SecurityException e) {
            status = new Status(CommonStatusCodes.ERROR, "Location permission not granted");
        }
        listener.onGPSConnectionResponse(status);
    }

    /**
     * "latitude,longitude" of the newest fix, "" without one.
     */
    public String getLocation() {
        return location == null ? "" : location.getLatitude() + "," + location.getLongitude();
    }

    /**
     * Ends the updates that the constructor asked for.
     */
    public void stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        this.location = location;
    }
}
