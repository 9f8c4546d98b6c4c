/*
 * Drives the barcode scan screen through three exits: a decoded code, a refused camera permission
 * and the back button. Each test first calls ExampleHost.install, then reads the listener calls
 * recorded in ExampleHost.calls from index 0. A scan is reported through onScanBarcodeFinished
 * with a status and a result map holding the content and format. A decoded code is also kept, so
 * BarcodeScanActivity.buildBarcodeXml can put its type and content into the XML used by later
 * submits.
 */
package com.fenmevia.barcodescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.fenmevia.appit.Idm;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.example.CardJobs;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.example.ServerJobs;
import com.fenmevia.imageprocessing.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanActivityTest {

    @Before
    public void setUp() {
        ExampleHost.install();
    }

    @Test
    public void cameraFrameWithQrCodeIsReportedAndKeptForTheSubmits() throws Exception {
        // CardJobs.run with the screen name and no arguments plays a whole scan, and exactly one
        // listener call must follow it.
        CardJobs.run("BarcodeScanActivity", Collections.emptyList());
        assertEquals(1, ExampleHost.calls.size());
        ExampleHost.Call call = ExampleHost.calls.get(0);
        assertEquals("onScanBarcodeFinished", call.method);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.response.getStatusCode());
        Map<?, ?> result = (Map<?, ?>) call.result;
        assertEquals("CARD-12345", result.get("content"));
        assertEquals("FORMAT_QR_CODE", result.get("format"));
        // The XML gives the type before the content. Only this prefix is checked, so more elements
        // may follow it.
        assertTrue(BarcodeScanActivity.buildBarcodeXml().startsWith(
                "<BarCode_Data><BarCode_Type>FORMAT_QR_CODE</BarCode_Type><BarCode_Content>CARD-12345</BarCode_Content>"));
    }

    @Test
    public void codeStillInViewAfterTheResultIsNotReportedAgain() throws Exception {
        CardJobs.run("BarcodeScanActivity", Collections.emptyList());
        // The same code is kept in view after the first result has been reported.
        Bitmap code = CardJobs.qrCode("CARD-12345");
        // This frame may be refused while the screen is busy. The retry below repeats the send
        // until a frame is accepted (sendFrame returns a positive count).
        ProcessCameraProvider.sendFrame(code);
        // The camera hands over a frame only once the screen is done with the one before.
        ServerJobs.awaitTrue(() -> ProcessCameraProvider.sendFrame(code) > 0);
        // The call count is still one: an accepted frame showing a code that was already reported
        // must not produce a second onScanBarcodeFinished.
        assertEquals(1, ExampleHost.calls.size());
    }

    @Test
    public void refusedCameraPermissionIsNotAskedForOnEveryResume() {
        Intent intent = new Intent(Idm.getContext(), BarcodeScanActivity.class).putExtra("BARCODE_SCAN_BUNDLE", new Bundle());
        // setup() takes the screen through create, start and resume, which is where it asks for
        // the camera permission the first time.
        ActivityController<BarcodeScanActivity> controller = Robolectric.buildActivity(BarcodeScanActivity.class, intent).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // The denial is delivered with the request code and permissions from the screen's own
        // request, as the system dialog would return them.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A pause and resume is where the screen could ask again. assertSame below proves that no
        // new permission request replaced the first one.
        controller.pause().resume();
        assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void backButtonCancels() throws Exception {
        // CardJobs.startBarcodeScan opens the screen with the given prompt. The scanner overlay
        // must already be visible before back is pressed.
        Activity screen = CardJobs.startBarcodeScan("Scan the code on the back of the card");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.scannerOverlayView).getVisibility());
        screen.findViewById(R.id.back_btn_barcode_scan).performClick();
        assertTrue(screen.isFinishing());
        ExampleHost.Call call = ExampleHost.calls.get(0);
        assertEquals("onScanBarcodeFinished", call.method);
        // Back reports the cancel status with a null result, where a scan reports a map.
        assertEquals(ResponseStatusCode.OPERATION_CANCEL.getStatusCode(), call.response.getStatusCode());
        assertNull(call.result);
    }
}
