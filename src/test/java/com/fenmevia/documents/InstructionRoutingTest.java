/*
 * Checks which capture screen the instruction screens start. The first test builds bundles of
 * INSTRUCTION_TYPE, RETRY_ACTIVITY_TYPE and PORTRAIT_ORIENTATION. InstructionJobs.pressContinue
 * clicks a continue button on the given screen and returns the started Intent, whose target class
 * is compared. The static ImageProcessingSDK.callNewIdDetection switch changes the ID target and
 * is reset after each test. The other tests run whole named jobs through InstructionJobs.run and
 * look up the last successful listener call of the expected kind.
 */
package com.fenmevia.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.docdetect.IDCaptureModelActivity;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.example.InstructionJobs;
import com.fenmevia.facedetection.FaceDetectionOpenCVFotoapparat;
import com.fenmevia.fourFingCapture.FingerDetectionModelActivity;
import com.fenmevia.imageprocessing.InstructionActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.SkipImageProcessingFotoapparat;
import com.fenmevia.imageprocessing.SkipImageProcessingPortraitActivity;
import com.fenmevia.imageprocessing.VideoIdInstructionActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCapturePortraitActivity;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionActivity;
import com.fenmevia.passivefacedetection.VideoIDFaceDetectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

/** The instruction screens route to ID, face or finger capture by the bundle they get. */
@RunWith(RobolectricTestRunner.class)
public class InstructionRoutingTest {

    @Before
    public void setUp() {
        ExampleHost.install();
    }

    @After
    public void tearDown() {
        // callNewIdDetection is static, so leaving it true would change the ID routing of any test
        // that runs later.
        ImageProcessingSDK.callNewIdDetection = false;
    }

    /**
     * An empty retry type takes the default route. SLANT_IMAGE_ACTIVITY and NEW_FD_ACTIVITY select
     * other screens below.
     */
    static Bundle bundle(String type, String retry, boolean portrait) {
        Bundle b = new Bundle();
        b.putString("INSTRUCTION_TYPE", type);
        b.putString("RETRY_ACTIVITY_TYPE", retry);
        b.putBoolean("PORTRAIT_ORIENTATION", portrait);
        return b;
    }

    @Test
    public void idFaceAndFingerInstructionsStartTheirCaptureScreens() {
        Bundle id = bundle("ID_INSTRUCTION", "", true);
        // A portrait ID instruction with no retry type goes to
        // SkipImageProcessingPortraitActivity.
        Intent next = InstructionJobs.pressContinue(InstructionActivity.class, id, R.id.continue_btn);
        assertEquals(SkipImageProcessingPortraitActivity.class.getName(), next.getComponent().getClassName());
        // assertSame requires the very Bundle given to the instruction screen to be forwarded as
        // SKIP_IMAGE_PROCESSING_BUNDLE.
        assertSame(id, next.getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE"));

        // The same ID instruction with portrait set to false goes to
        // SkipImageProcessingFotoapparat instead.
        assertEquals(SkipImageProcessingFotoapparat.class.getName(),
                InstructionJobs.pressContinue(InstructionActivity.class, bundle("ID_INSTRUCTION", "", false), R.id.continue_btn).getComponent().getClassName());
        // SLANT_IMAGE_ACTIVITY as the retry type selects the slanted portrait screen.
        assertEquals(SlantedIdCapturePortraitActivity.class.getName(),
                InstructionJobs.pressContinue(InstructionActivity.class, bundle("ID_INSTRUCTION", "SLANT_IMAGE_ACTIVITY", true), R.id.continue_btn).getComponent().getClassName());
        // With the switch on, the portrait ID bundle that went to
        // SkipImageProcessingPortraitActivity above now goes to IDCaptureModelActivity.
        ImageProcessingSDK.callNewIdDetection = true;
        assertEquals(IDCaptureModelActivity.class.getName(),
                InstructionJobs.pressContinue(InstructionActivity.class, bundle("ID_INSTRUCTION", "", true), R.id.continue_btn).getComponent().getClassName());

        // For faces, NEW_FD_ACTIVITY selects PassiveFaceDetectionActivity and an empty retry type
        // selects FaceDetectionOpenCVFotoapparat. The same NEW_FD_ACTIVITY bundle on
        // VideoIdInstructionActivity selects VideoIDFaceDetectionActivity.
        assertEquals(PassiveFaceDetectionActivity.class.getName(),
                InstructionJobs.pressContinue(InstructionActivity.class, bundle("FACE_INSTRUCTION", "NEW_FD_ACTIVITY", true), R.id.continue_btn).getComponent().getClassName());
        assertEquals(FaceDetectionOpenCVFotoapparat.class.getName(),
                InstructionJobs.pressContinue(InstructionActivity.class, bundle("FACE_INSTRUCTION", "", true), R.id.continue_btn).getComponent().getClassName());
        assertEquals(VideoIDFaceDetectionActivity.class.getName(),
                InstructionJobs.pressContinue(VideoIdInstructionActivity.class, bundle("FACE_INSTRUCTION", "NEW_FD_ACTIVITY", true), R.id.continue_btn).getComponent().getClassName());

        // The finger instruction is continued through its own button, continue_btn_4f_lefthand.
        // The started Intent carries FINGER_CAPTURE_BUNDLE with captureLeftHand set to true.
        Intent finger = InstructionJobs.pressContinue(InstructionActivity.class, bundle("FP_INSTRUCTION", "", true), R.id.continue_btn_4f_lefthand);
        assertEquals(FingerDetectionModelActivity.class.getName(), finger.getComponent().getClassName());
        assertTrue(finger.getBundleExtra("FINGER_CAPTURE_BUNDLE").getBoolean("captureLeftHand"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void idInstructionJobEndsInTheCapturedImage() throws Exception {
        // IdInstruction takes one image path as its input. The check is that the FRONT image of
        // the last successful capture call is non-empty.
        assertTrue(InstructionJobs.run("IdInstruction", Collections.singletonList("src/test/resources/documents/passport.png")));
        assertFalse(ExampleHost.lastCall("onAutoImageCaptureResultAvailable", ResponseStatusCode.SUCCESS).get("FRONT").toString().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void faceInstructionJobEndsInTheCapturedFace() throws Exception {
        // The face jobs take no inputs. Success means the last face result contains a FACE entry.
        assertTrue(InstructionJobs.run("FaceInstruction", Collections.emptyList()));
        assertTrue(ExampleHost.lastCall("onFaceDetectionResultAvailable", ResponseStatusCode.SUCCESS).containsKey("FACE"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void videoIdInstructionJobEndsInTheCapturedFace() throws Exception {
        assertTrue(InstructionJobs.run("VideoIdInstruction", Collections.emptyList()));
        assertTrue(ExampleHost.lastCall("onFaceDetectionResultAvailable", ResponseStatusCode.SUCCESS).containsKey("FACE"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fingerInstructionJobEndsInTheFingerImage() throws Exception {
        assertTrue(InstructionJobs.run("FingerInstruction", Collections.emptyList()));
        // The finger job reports through onFourFingerCaptureFinished, and its result must contain
        // a LIFINGER entry.
        assertTrue(ExampleHost.lastCall("onFourFingerCaptureFinished", ResponseStatusCode.SUCCESS).containsKey("LIFINGER"));
    }
}
