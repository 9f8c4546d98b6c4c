/*
 * Drives the fast-fill model screen with a JSON server reply and checks what reaches the host
 * listener that ExampleHost records. Each test starts the activity with a driving-licence front
 * bundle and passes a reply string to onServerResponse. It then drains pending work with
 * ExampleHost.idle and reads the first recorded call. A successful extraction must arrive as
 * status 0, with the extracted fields under IDData and the processed front image absent. A failed
 * extraction with no other data must arrive as status 23. In both cases the screen finishes.
 */
package com.fenmevia.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.fenmevia.example.ExampleHost;
import com.fenmevia.imageprocessing.fastfillfeature.FastFillModelActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Model FastFill: the AutoFill server's reply becomes the listener's result, or an error code. */
@RunWith(RobolectricTestRunner.class)
public class FastFillModelTest {

    @Before
    public void setUp() {
        // The tests read ExampleHost.calls.get(0), so they rely on the first recorded call being
        // this test's own.
        ExampleHost.install();
    }

    static FastFillModelActivity start() {
        Bundle bundle = new Bundle();
        bundle.putString("id_type", "DL");
        bundle.putString("id_side", "FRONT");
        bundle.putString("idCaptureBothSide", "N");
        // The three settings travel in a Bundle nested under the FASTFILL_BUNDLE extra, not as
        // top-level extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FastFillModelActivity.class).putExtra("FASTFILL_BUNDLE", bundle);
        // setup() runs the screen through create, start and resume, so it is live before
        // onServerResponse is called.
        return Robolectric.buildActivity(FastFillModelActivity.class, intent).setup().get();
    }

    @Test
    public void serverDataIsReturnedWithoutTheImage() throws Exception {
        FastFillModelActivity activity = start();
        // The reply nests verificationResult under resultData and the fields under
        // responseCustomerData.extractedIdData. The idProcessImageFront entry is there so the test
        // can check that it is left out of the result.
        activity.onServerResponse("{\"resultData\":{\"verificationResult\":\"Data Extraction Successful\"},"
                + "\"responseCustomerData\":{\"extractedIdData\":{\"Name\":\"ANNA\",\"idProcessImageFront\":\"x\"}}}");
        ExampleHost.idle();
        ExampleHost.Call call = ExampleHost.calls.get(0);
        assertEquals("onAutoFillResultAvailable", call.method);
        assertEquals(0, call.response.getStatusCode());
        // The result is a Map whose RESULT entry is a JSON string. Its IDData object holds the
        // extracted fields.
        JSONObject idData = new JSONObject((String) ((Map<?, ?>) call.result).get("RESULT")).getJSONObject("IDData");
        assertEquals("ANNA", idData.getString("Name"));
        assertFalse(idData.has("idProcessImageFront"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedExtractionWithoutLocalDataIsReported() {
        FastFillModelActivity activity = start();
        activity.onServerResponse("{\"resultData\":{\"verificationResult\":\"Data Extraction Failed\"}}");
        ExampleHost.idle();
        // A failed extraction with no fields in the reply gets code 23. The result map is not
        // inspected in this case.
        assertEquals(23, ExampleHost.calls.get(0).response.getStatusCode());
        assertTrue(activity.isFinishing());
    }
}
