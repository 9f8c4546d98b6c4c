package com.fenmevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenmevia.imageprocessing.InstructionActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.VideoIdInstructionActivity;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionActivity;
import com.fenmevia.passivefacedetection.VideoIDFaceDetectionActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

/**
 * The instruction screens a host app opens first. Each job starts the screen with the
 * INSTRUCTION_BUNDLE a host hands it, presses its continue button (the left-hand button for the
 * finger instructions), prints the screen it opens and carries on into that screen's job. That
 * job starts the screen with the bundle it builds, the one the instruction bundle is made from
 * here, so the screen gets the settings the instruction screen hands on:
 * <pre>mvn -B -q test -Dtest=StartExampleNative -Djob=IdInstruction -Dinput=src/test/resources/documents/passport.png</pre>
 * Jobs: IdInstruction (portrait ID capture), FaceInstruction (the passive face screen),
 * FingerInstruction (the finger model screen), VideoIdInstruction (the video-ID face screen).
 */
public class InstructionJobs {

    /** The job of each screen the instruction screens open, where it is not named after the screen. */
    private static final Map<String, String> JOB_OF = Map.of(
            PassiveFaceDetectionActivity.class.getName(), "PassiveFace",
            VideoIDFaceDetectionActivity.class.getName(), "VideoIdFace");

    public static boolean run(String job, List<String> inputs) throws Exception {
        Class<? extends Activity> screen = InstructionActivity.class;
        int button = R.id.continue_btn;
        Bundle bundle;
        switch (job) {
            case "IdInstruction":
                bundle = DocumentJobs.idBundle();
                bundle.putString("INSTRUCTION_TYPE", "ID_INSTRUCTION");
                bundle.putBoolean("PORTRAIT_ORIENTATION", true);
                break;
            case "VideoIdInstruction":
                screen = VideoIdInstructionActivity.class;
                // Falls through: the face instructions, shown with the video-ID frames.
            case "FaceInstruction":
                bundle = FaceJobs.faceBundle();
                bundle.putString("INSTRUCTION_TYPE", "FACE_INSTRUCTION");
                bundle.putBoolean("IS_FOR_VIDEO_ID", screen == VideoIdInstructionActivity.class);
                break;
            case "FingerInstruction":
                bundle = FingerJobs.indexFinger(true);
                bundle.putString("INSTRUCTION_TYPE", "FP_INSTRUCTION");
                button = R.id.continue_btn_4f_lefthand;
                break;
            default:
                return false;
        }
        String opened = pressContinue(screen, bundle, button).getComponent().getClassName();
        System.out.println("STARTED " + opened);
        String captureJob = JOB_OF.getOrDefault(opened, opened.substring(opened.lastIndexOf('.') + 1));
        if (!DocumentJobs.run(captureJob, inputs) && !FaceJobs.run(captureJob, inputs) && !FingerJobs.run(captureJob, inputs)) {
            System.out.println("No job carries on from " + opened);
        }
        return true;
    }

    /**
     * Starts the instruction screen with the host's bundle and settings (its analytics read the
     * server's address), presses the button and returns the Intent of the screen it opened. The
     * screen finishes then, and is destroyed as the system would (which stops its frame animation).
     */
    public static Intent pressContinue(Class<? extends Activity> screen, Bundle bundle, int button) {
        FaceJobs.host();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("INSTRUCTION_BUNDLE", bundle);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, start).setup();
        controller.get().findViewById(button).performClick();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        if (controller.get().isFinishing()) {
            controller.pause().stop().destroy();
        }
        return next;
    }
}
