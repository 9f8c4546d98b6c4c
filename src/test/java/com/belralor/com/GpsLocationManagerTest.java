/*
 * Tests GpsLocationManager under Robolectric. CoreJobs.trackLocation seeds a device fix and
 * returns the manager, whose getters give latitude and longitude as strings. A new fix simulated
 * on the shadow LocationManager must reach the manager once the main looper idles. Tracking twice
 * must leave one registered listener, and having no fix gives an empty location.
 */
package com.belralor.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.fenmevia.example.CoreJobs;
import com.fenmevia.example.ExampleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsLocationManagerTest {

    @Before
    public void host() {
        ExampleHost.install();
    }

    @Test
    public void trackingSetsTheDeviceFixAsCoordinatesAndFollowsUpdates() {
        GpsLocationManager gps = CoreJobs.trackLocation(CoreJobs.fix(12.5, 77.6));
        // Coordinates are latitude and longitude joined by a comma with no space.
        assertEquals("12.5,77.6", gps.getCoordinates());
        assertEquals("12.5", gps.getLatitude());
        assertEquals("77.6", gps.getLongitude());

        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(CoreJobs.fix(13.25, 78.5));
        // The update is delivered on the main looper, so it must run before getLocation is read.
        ExampleHost.idle();
        assertEquals("13.25,78.5", gps.getLocation());
    }

    @Test
    public void trackingAgainLeavesOneListenerFollowingTheDevice() {
        CoreJobs.trackLocation(CoreJobs.fix(12.5, 77.6));
        CoreJobs.trackLocation(CoreJobs.fix(12.5, 77.6));
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The second trackLocation call must not add another update listener.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    @Test
    public void withoutAFixTheLocationIsEmpty() {
        // With a null fix the location string is empty rather than null.
        assertEquals("", CoreJobs.trackLocation(null).getLocation());
    }
}
