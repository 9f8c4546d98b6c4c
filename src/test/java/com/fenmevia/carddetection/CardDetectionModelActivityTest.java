package com.fenmevia.carddetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fenmevia.example.CardJobs;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.imageprocessing.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The card model screen: camera frames through the document detector to its hint; cancel; a detector that fails to load. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardDetectionModelActivityTest {

    @Before
    public void setUp() {
        ExampleHost.install();
    }

    @Test
    public void framesOfACardShowTheHintAndCancelReportsNoImage() throws Exception {
        CardJobs.installCardModels(true);
        CardDetectionModelActivity screen = CardJobs.startCardModel();
        // The detector finds the card, but the base never sets a detection's scale (-1): move closer.
        assertEquals("Move the ID closer", CardJobs.sendFrames(screen, CardJobs.cardScene()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hint_message_layout).getVisibility());

        CardJobs.cancelCardModel(screen);
        ExampleHost.Call call = ExampleHost.calls.get(0);
        assertEquals("onCardDetectionResultAvailable", call.method);
        assertEquals(2, call.response.getStatusCode());
        assertTrue(((Map<?, ?>) call.result).isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void detectorModelThatFailsToLoadClosesTheScreen() throws Exception {
        CardJobs.installCardModels(false);
        CardDetectionModelActivity screen = CardJobs.startCardModel();
        assertEquals("Classifier could not be initialized", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertTrue(ExampleHost.calls.isEmpty());
    }
}
