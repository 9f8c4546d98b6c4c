/*
 * Tests the finger capture screens from start to the single onFourFingerCaptureFinished call. Each
 * test starts a screen through FingerJobs with an index-finger setup and feeds drawn hands to the
 * camera with `FingerJobs.capture`. It then waits with `awaitResult` and reads the recorded call
 * through `result()`, which also checks the method and status. `tearDown` clears the Fotoapparat
 * scene after each test, so no frame source carries over into the next test.
 */
package com.fenmevia.fourFingCapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.TextView;

import com.belralor.com.SessionStore;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.example.FingerJobs;
import com.fenmevia.imageprocessing.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import io.fotoapparat.Fotoapparat;

/**
 * The four-finger screens from their Intent to onFourFingerCaptureFinished, with the stand-in
 * camera seeing a drawn index finger (the stand-in model finds one object per image, so only the
 * index finger is processed).
 */
@RunWith(RobolectricTestRunner.class)
public class FingerCaptureTest {

    @Before
    public void setUp() {
        ExampleHost.install();
    }

    @After
    public void tearDown() {
        Fotoapparat.showScene(null);
    }

    /**
     * Asserts there was exactly one call, that it was onFourFingerCaptureFinished and that it had
     * the given status, then returns its result map.
     */
    private static Map<?, ?> result(int status) {
        assertEquals(1, ExampleHost.calls.size());
        ExampleHost.Call call = ExampleHost.calls.get(0);
        assertEquals("onFourFingerCaptureFinished", call.method);
        assertEquals(status, call.response.getStatusCode());
        return (Map<?, ?>) call.result;
    }

    /**
     * Decodes a Base64 image string back to a Bitmap; BitmapFactory returns null if the bytes are
     * not an image, and the size checks would then fail.
     */
    private static Bitmap decode(Object base64) {
        byte[] bytes = Base64.decode((String) base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void modelScreenReturnsTheLeftIndexFingerAsJpeg() throws Exception {
        FingerJobs.start(FingerDetectionModelActivity.class, FingerJobs.indexFinger(true));
        FingerJobs.capture(FingerJobs.hand(false, FingerJobs.WIDE), FingerJobs.hand(true, FingerJobs.WIDE), 30);
        FingerJobs.awaitResult(20000);

        Map<?, ?> images = result(ResponseStatusCode.SUCCESS.getStatusCode());
        // The key set prints as "[LIFINGER]", so the map holds that one finger and no other.
        assertEquals("[LIFINGER]", images.keySet().toString());
        assertEquals(350, decode(images.get("LIFINGER")).getWidth());
        // One template is stored for the same finger key in SessionStore.
        assertEquals(1, SessionStore.getDecryptedTemplates().get("LIFINGER").size());
    }

    @Test
    public void legacyScreenReturnsTheRightIndexFinger() throws Exception {
        // The legacy screen with `indexFinger(false)` answers with the right index finger and is
        // checked by its height of 450.
        FingerJobs.start(FingerDetectionActivity.class, FingerJobs.indexFinger(false));
        FingerJobs.capture(FingerJobs.hand(false, FingerJobs.SLIM), FingerJobs.hand(true, FingerJobs.SLIM), 5);
        FingerJobs.awaitResult(20000);

        Map<?, ?> images = result(ResponseStatusCode.SUCCESS.getStatusCode());
        assertEquals("[RIFINGER]", images.keySet().toString());
        assertEquals(450, decode(images.get("RIFINGER")).getHeight());
        assertEquals(1, SessionStore.getDecryptedTemplates().get("RIFINGER").size());
    }

    /**
     * The summed finger width against the band: both corners outside it is too close; under half
     * of it too far; from 60 % on (inside the band) correct.
     */
    @Test
    public void handPositionDecidesTheMessage() throws Exception {
        Activity screen = FingerJobs.start(FingerDetectionModelActivity.class, FingerJobs.indexFinger(true));
        TextView header = screen.findViewById(R.id.fingerprint_header_message);
        // Each row holds the two values passed to `FingerJobs.hand` and the header text expected
        // afterwards; the gaps between the values are 0.30, 0.08 and 0.16.
        String[][] cases = {
                {"0.35", "0.65", screen.getString(R.string.move_away)},
                {"0.46", "0.54", screen.getString(R.string.move_closer)},
                {"0.42", "0.58", screen.getString(R.string.hold_steady)}};
        for (String[] c : cases) {
            Bitmap hand = FingerJobs.hand(false, new float[]{Float.parseFloat(c[0]), Float.parseFloat(c[1])});
            // The same bitmap is passed for both hands. The rows run in order on one screen, so
            // each row's message replaces the previous one.
            FingerJobs.capture(hand, hand, 1);
            assertEquals(c[2], header.getText().toString());
        }
    }

    @Test
    public void backButtonCancelsWithNoImages() throws Exception {
        Activity screen = FingerJobs.start(FingerDetectionModelActivity.class, FingerJobs.indexFinger(true));
        // Back on the model screen must cancel at once: the wait is 2 seconds instead of 20.
        screen.findViewById(R.id.back_button).performClick();
        FingerJobs.awaitResult(2000);

        // A cancel reports OPERATION_CANCEL with an empty map, and the screen finishes.
        assertTrue(result(ResponseStatusCode.OPERATION_CANCEL.getStatusCode()).isEmpty());
        assertTrue(screen.isFinishing());
    }
}
