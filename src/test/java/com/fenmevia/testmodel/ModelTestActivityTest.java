package com.fenmevia.testmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.fenmevia.example.ExampleHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ModelTestActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pickedImageReachesTheTestModelListener() throws Exception {
        ExampleHost.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File image = folder.newFile("page.png");
        ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", image);
        Bundle bundle = new Bundle();
        // A type no model answers to: the chooser opens and the result carries the picked image alone.
        bundle.putString("TEST_MODEL_TYPE", "none");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModelTestActivity.class)
                .putExtra("MODEL_TEST_BUNDLE", bundle);
        ModelTestActivity activity = Robolectric.buildActivity(ModelTestActivity.class, intent).setup().get();
        ExampleHost.answerPicker(activity, image);
        ExampleHost.idle();

        assertEquals(1, ExampleHost.calls.size());
        assertEquals("onTestModelResultListener", ExampleHost.calls.get(0).method);
        assertEquals(0, ExampleHost.calls.get(0).response.getStatusCode());
        assertEquals(1, ((List<?>) ExampleHost.calls.get(0).result).size());
        assertTrue(activity.isFinishing());
    }
}
