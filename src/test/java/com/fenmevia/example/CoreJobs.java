package com.fenmevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.belralor.com.GpsLocationManager;
import com.fenmevia.genericdocument.GenericDocumentUploadActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * Jobs of the SDK core:
 * <ul>
 * <li>GenericDocument: the generic document upload screen, answered with each input file (an
 * image or a PDF) as the picked document.</li>
 * <li>GpsLocation: the host grants the location permission, the device reports a fix
 * (-Dinput=&lt;latitude&gt;,&lt;longitude&gt;, else the example's own; -Dinput=none: no fix), the host
 * starts the SDK's location tracking and stores the location it reads as the coordinates.</li>
 * </ul>
 */
public class CoreJobs {

    public static boolean run(String job, List<String> inputs) {
        if (job.equals("GpsLocation")) {
            Location fix = inputs.size() == 2 ? fix(Double.parseDouble(inputs.get(0)), Double.parseDouble(inputs.get(1)))
                    : inputs.isEmpty() ? fix(26.2285, 50.586) : null;
            GpsLocationManager gps = trackLocation(fix);
            System.out.println("LOCATION location=" + gps.getCoordinates() + " latitude=" + gps.getLatitude()
                    + " longitude=" + gps.getLongitude());
            return true;
        }
        if (!job.equals("GenericDocument")) {
            return false;
        }
        if (inputs.isEmpty()) {
            throw new IllegalArgumentException("GenericDocument needs -Dinput=<image or PDF file>");
        }
        for (String input : inputs) {
            uploadGenericDocument(new File(input), "Document");
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
        }
        return true;
    }

    /** Opens the screen with the extras it reads and picks the file in its chooser. */
    public static ActivityController<GenericDocumentUploadActivity> uploadGenericDocument(File file, String fieldName) {
        Bundle bundle = new Bundle();
        bundle.putString("FIELD_NAME", fieldName);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericDocumentUploadActivity.class)
                .putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", bundle);
        ActivityController<GenericDocumentUploadActivity> controller =
                Robolectric.buildActivity(GenericDocumentUploadActivity.class, intent).setup();
        ExampleHost.answerPicker(controller.get(), file);
        return controller;
    }

    /**
     * The device has the GPS on and reports the fix (none when null); the host, holding the
     * location permission, starts tracking and sets the coordinates from the location it reads.
     */
    public static GpsLocationManager trackLocation(Location fix) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        if (fix != null) {
            shadowOf(locationManager).simulateLocation(fix);
        }
        GpsLocationManager gps = GpsLocationManager.getInstance();
        gps.startTracking(status -> System.out.println("GPS connection " + status.getStatusCode() + " " + status.getStatusMessage()));
        gps.setCoordinates(gps.getLocation());
        return gps;
    }

    /** A GPS fix taken now. */
    public static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }
}
