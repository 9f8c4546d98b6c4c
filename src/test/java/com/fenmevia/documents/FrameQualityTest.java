/*
 * Checks the glare and focus gate of DocumentDetectionThread.isQuadValid on synthetic 400 x 250
 * card images drawn with OpenCV. The thread is built with a Recorder callback, and the Recorder
 * copies each onQualityResult pair into the quality array. After each isQuadValid call the test
 * can therefore see which flag was raised. The assertions run in a fixed order, and each flag
 * check reads what the call just before it wrote.
 */
package com.fenmevia.documents;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belralor.com.AnalysisResult;
import com.belralor.com.ProcessingState;
import com.fenmevia.appit.Idm;
import com.fenmevia.imageprocessing.DocumentDetectionThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The quality gate of the detection thread: a sharp glare-free card passes, glare or blur fail. */
@RunWith(RobolectricTestRunner.class)
public class FrameQualityTest {

    /**
     * quality[0] holds the last glare flag and quality[1] the last focus flag. Both start false
     * and are written only by Recorder.onQualityResult.
     */
    private final boolean[] quality = new boolean[2];
    private DocumentDetectionThread thread;

    @Before
    public void setUp() {
        // Loads the OpenCV native library from its jar so Mat and Imgproc work on the JVM. This
        // must happen before any Mat is created.
        nu.pattern.OpenCV.loadLocally();
        // Idm gets the Robolectric application as its context before the thread is built.
        Idm.setContext(RuntimeEnvironment.getApplication());
        // The Rect matches the card's 400 x 250 size. The other numbers and flags are constructor
        // settings passed as they stand.
        thread = new DocumentDetectionThread(new ProcessingState(), new Recorder(), new Rect(0, 0, 400, 250),
                15, 15, 5, false, null, 0, false, false, 0, false, false);
    }

    /** A grey card covered with sharp dark text lines; glare adds a white blob in one corner. */
    static Mat card(boolean glare, boolean blurred) {
        // A four-channel 8-bit Mat of 250 rows by 400 columns, filled with mid grey at full alpha.
        Mat card = new Mat(250, 400, CvType.CV_8UC4, new Scalar(190, 190, 190, 255));
        // Rows of dark 18 x 5 bars give the card strong edges. y runs 10, 22, ... 238 and x runs
        // 10, 40, ... 370, so this draws 20 rows of 13 bars.
        for (int y = 10; y < 240; y += 12) {
            for (int x = 10; x < 390; x += 30) {
                Imgproc.rectangle(card, new Point(x, y), new Point(x + 18, y + 5), new Scalar(20, 20, 20, 255), -1);
            }
        }
        if (glare) {
            // Thickness -1 fills the circle, giving a solid white disc of radius 45 centred at
            // (80, 60) in the top-left area.
            Imgproc.circle(card, new Point(80, 60), 45, new Scalar(255, 255, 255, 255), -1);
        }
        if (blurred) {
            // A 41 x 41 kernel with sigma 15 smears the bars into the grey. The blur is done in
            // place on the same Mat.
            Imgproc.GaussianBlur(card, card, new org.opencv.core.Size(41, 41), 15);
        }
        return card;
    }

    @Test
    public void sharpCleanCardPassesGlareOrBlurFails() {
        // Each call gets a freshly drawn card. The arguments 16, 0 and 120 are the same in all
        // three cases, so only the image changes.
        assertTrue(thread.isQuadValid(card(false, false), 16, 0, 120));
        // The clean card must raise neither the glare flag nor the focus flag.
        assertFalse(quality[0] || quality[1]);

        assertFalse(thread.isQuadValid(card(true, false), 16, 0, 120));
        assertTrue("glare flagged", quality[0]);

        assertFalse(thread.isQuadValid(card(false, true), 16, 0, 120));
        assertTrue("focus flagged", quality[1]);
    }

    /**
     * Only onQualityResult records anything; every other callback is ignored.
     */
    private class Recorder implements DocumentDetectionThread.QuadCallback {
        @Override public void onFrame(Mat rgba, AnalysisResult frame) { }
        @Override public void onFrameFinal(Mat rgba, AnalysisResult frame, boolean x) { }
        @Override public void onDocumentState(boolean hasDoc) { }
        @Override public void onQualityResult(boolean glare, boolean focus) {
            quality[0] = glare;
            quality[1] = focus;
        }
        @Override public void onGlareResult(boolean topLeft, boolean topRight, boolean botLeft, boolean botRight) { }
        @Override public void onSharpnessCorners(int topLeft, int topRight, int botLeft, int botRight) { }
        @Override public void onGlareCorners(int topLeft, int topRight, int botLeft, int botRight) { }
    }
}
