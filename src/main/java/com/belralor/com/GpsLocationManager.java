/*
 * Holds location state in one lazily created instance. startTracking replaces the
 * GpsLocationTracker, connect creates a GoogleApiConnector, and getLocation reads from whichever
 * of the two useGpsTracker selects. setCoordinates also splits a comma-separated pair into the
 * latitude and longitude fields.
 */
package com.belralor.com;

import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.fenmevia.appit.Idm;

public final class GpsLocationManager {
    private static GpsLocationManager instance;
    private GoogleApiConnector gpsConnector;
    private String coordinates;
    private String latitude = "";
    private String longitude = "";
    private boolean useGpsTracker = true;
    private GpsLocationTracker gpsTracker;

    private GpsLocationManager() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static GpsLocationManager getInstance() {
        if (instance == null) {
            instance = new GpsLocationManager();
        }
        return instance;
    }

    public void startTracking(GpsConnectionListener gpsConnectionListener) {

        try {
            // The tracker this replaces stops its updates, so that only one follows the device.
            if (gpsTracker != null)
                gpsTracker.stop();
            // If building the new tracker throws, the error is only logged, and the field keeps
            // the old tracker, which has already been stopped.
            gpsTracker = new GpsLocationTracker(Idm.getContext(),
                    gpsConnectionListener);
        } catch (Exception e) {
            Log.e("SDK", e + "");
        }
    }

    /**
     * With useGpsTracker true (the default) reads the tracker of startTracking, with it false the
     * connector of connect; "" when that has not run or failed.
     */
    public String getLocation() {
        if (useGpsTracker) {
            return gpsTracker != null ? gpsTracker.getLocation() : "";
        } else {
            return gpsConnector != null ? gpsConnector.getLocation() : "";
        }
    }

    public String getCoordinates() {
        return coordinates;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void connect() {
        try {
            gpsConnector = new GoogleApiConnector(Idm.getActivity());
            gpsConnector.connect();
        } catch (Exception e) {
            Log.e("SDK", e + "");
        }
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * For example, "12.5,77.6" sets latitude "12.5" and longitude "77.6", with any spaces kept. A
     * blank value is stored but leaves both unchanged; a value with no comma throws
     * ArrayIndexOutOfBoundsException at coordinate[1].
     */
    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
        if (!StringHelper.isBlank(coordinates)) {
            String coordinate[] = coordinates.split(",");
            setLatitude(coordinate[0]);
            setLongitude(coordinate[1]);
        }
    }

    public void setUseGpsTracker(boolean useGpsTracker) {
        this.useGpsTracker = useGpsTracker;
    }

    public interface GpsConnectionListener {
        void onGPSConnectionResponse(Status status);
    }


}
