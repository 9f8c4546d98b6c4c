/*
 * Checks ResponseStatusCode.getResponse, which turns a status constant into a Response holding a
 * number and a message from the app's string resources. Each expected message is read with
 * context.getString from the same application context that is handed to Idm before each test.
 * Among the codes tested, only UNHANDLED_EXCEPTION's message also depends on the static
 * Constants.UNHANDLED_EXCEPTION_MSG.
 */
package com.fenmevia.client;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.imageprocessing.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResponseStatusCodeTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // This runs before any getResponse call, so the messages and the expected strings come
        // from one context.
        Idm.setContext(context);
    }

    @Test
    public void knownCodeGivesItsCodeAndLocalizedMessage() {
        Response response = ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED);
        // IMAGE_NOT_CAPTURED maps to the small code 2, not to an HTTP number.
        assertEquals(2, response.getStatusCode());
        assertEquals(context.getString(R.string.image_not_captured_msg), response.getStatusMessage());
    }

    @Test
    public void httpCodeKeepsTheHttpStatusNumber() {
        Response response = ResponseStatusCode.getResponse(ResponseStatusCode.HTTP_ERROR_503);
        // HTTP error constants keep the HTTP status itself as their number, here 503.
        assertEquals(503, response.getStatusCode());
        assertEquals(context.getString(R.string.http_error_503_msg), response.getStatusMessage());
    }

    @Test
    public void autofillExtractionFailureHasItsOwnMessage() {
        Response response = ResponseStatusCode.getResponse(ResponseStatusCode.NOT_ABLE_TO_EXTRACT_AUTOFILL_DATA);
        // Autofill extraction failure has code 23 and a message of its own.
        assertEquals(23, response.getStatusCode());
        assertEquals(context.getString(R.string.not_able_to_extract_autofill_data_msg), response.getStatusMessage());
    }

    @Test
    public void unhandledExceptionAppendsTheLastExceptionMessage() {
        // The field is static and shared by all tests, so it is reset in finally; otherwise later
        // UNHANDLED_EXCEPTION messages would carry this suffix.
        Constants.UNHANDLED_EXCEPTION_MSG = ": connection reset";
        try {
            Response response = ResponseStatusCode.getResponse(ResponseStatusCode.UNHANDLED_EXCEPTION);
            assertEquals(102, response.getStatusCode());
            // The suffix is appended as it stands, with no separator added, which is why the
            // stored text begins with ": ".
            assertEquals(context.getString(R.string.unhandled_exception_msg) + ": connection reset", response.getStatusMessage());
        } finally {
            Constants.UNHANDLED_EXCEPTION_MSG = "";
        }
    }

    @Test
    public void unknownHostHasItsClientSideCode() {
        Response response = ResponseStatusCode.getResponse(ResponseStatusCode.UNKNOWN_HOST_EXCEPTION);
        // 104 is a client-side code, not derived from any HTTP status.
        assertEquals(104, response.getStatusCode());
        assertEquals(context.getString(R.string.unknown_host_exception_msg), response.getStatusMessage());
    }
}
