/*
 * Robolectric tests for ModelTestActivity in two cases: a picked card image run through the
 * document and focus models, and a cancelled pick for a face type. Each test calls
 * ExampleHost.install first and starts the activity through CardJobs. It then feeds the activity a
 * picker result and calls ExampleHost.idle, so queued work runs before the single recorded
 * listener call and the finishing state are checked.
 */
package com.fenmevia.testmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;

import com.fenmevia.example.CardJobs;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.example.ExampleHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelTestActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pickedImageRunsTheDocumentAndFocusModelsToTheListener() throws Exception {
        ExampleHost.install();
        File image = folder.newFile("card.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Quality 100 is ignored for PNG, which is lossless.
            CardJobs.cardScene().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CardJobs.installCardModels(true);
        ModelTestActivity activity = CardJobs.startModelTest("Focus");
        ExampleHost.answerPicker(activity, image);
        ExampleHost.idle();

        assertEquals(1, ExampleHost.calls.size());
        assertEquals("onTestModelResultListener", ExampleHost.calls.get(0).method);
        assertEquals(0, ExampleHost.calls.get(0).response.getStatusCode());
        List<?> results = (List<?>) ExampleHost.calls.get(0).result;
        assertEquals(1, results.size());
        ModelTestResult result = (ModelTestResult) results.get(0);
        // The landscape pick is turned upright; the card is found and its crop scored for focus.
        assertEquals(480, result.getIdFullImage().getWidth());
        assertNotNull(result.getDocumentDetectedImage());
        assertTrue(result.getFocusScore() > 0);
        // The activity closes itself once it has reported.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledPickOfAFaceTypeIsReportedAndCloses() throws Exception {
        ExampleHost.install();
        ModelTestActivity activity = CardJobs.startModelTest("Liveness");
        ShadowActivity shadow = shadowOf(activity);
        // Answers the picker that the activity launched on start with RESULT_CANCELED and no data,
        // which must be reported as IMAGE_NOT_CAPTURED.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ExampleHost.idle();

        assertEquals(1, ExampleHost.calls.size());
        assertEquals(ResponseStatusCode.IMAGE_NOT_CAPTURED.getStatusCode(), ExampleHost.calls.get(0).response.getStatusCode());
        assertTrue(activity.isFinishing());
    }
}
