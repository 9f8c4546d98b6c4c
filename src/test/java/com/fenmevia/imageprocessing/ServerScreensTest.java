/*
 * Tests the screens that talk to the verification server. Each screen is run through ServerJobs
 * against a VerificationServer that records every request body. Tests check the XML of the latest
 * request and the listener call that `lastCall` returns from ExampleHost. `setUp` reinstalls
 * ExampleHost, gets the server and resets the static `Constants.ServerResponseStatusCode` to null
 * before every test. The form key tests depend on FormKeyManager's static key, which
 * `getOrCreateFormKeyV3` creates when none is held and returns unchanged otherwise.
 */
package com.fenmevia.imageprocessing;

import static com.fenmevia.example.ExampleHost.lastCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belralor.com.FormKeyManager;
import com.fenmevia.appit.Constants;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.example.ServerJobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import android.graphics.Bitmap;

import standin.server.VerificationServer;

/** The headless server screens, each from its Intent through the stand-in server to its listener call. */
@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {

    private VerificationServer server;

    @Before
    public void setUp() throws Exception {
        ExampleHost.install();
        server = ServerJobs.server();
        Constants.ServerResponseStatusCode = null;
    }

    private String lastRequest() {
        // Takes the last element of the recorded request list; with no request yet, `get(-1)`
        // throws IndexOutOfBoundsException.
        return server.requests().get(server.requests().size() - 1);
    }

    /**
     * Writes a 48 by 32 JPEG of one solid colour at quality 90 to a temp file and returns its
     * path; distinct colours give images that are not equal.
     */
    private static String image(int colour, String suffix) throws Exception {
        File file = File.createTempFile("image", suffix);
        Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    @Test
    public void idImagesAreValidatedAndProcessedImagesKept() throws Exception {
        ServerJobs.run("ImageProcessingUploadActivity", Arrays.asList(image(0xff102030, ".jpg"), image(0xff405060, ".jpg")));
        assertTrue(lastRequest().contains("<ID_Country>USA</ID_Country>"));
        assertTrue(lastRequest().contains("<SearchName>VALIDATE_IMAGE</SearchName>"));
        Map<?, ?> result = lastCall("onImageProcessingRequestComplete", ResponseStatusCode.SUCCESS);
        // The processed images are kept in FormKeyManager's cache under the FRONT_PROCESSED and
        // BACK_PROCESSED keys, not returned in the result map; only the front's byte count is
        // returned, as a numeric string.
        assertFalse(result.containsKey("Processed_Image"));
        assertTrue(Integer.parseInt((String) result.get("Front_Image_Bytes")) > 0);
        assertFalse(FormKeyManager.processedImageCache.get(ImageType.FRONT_PROCESSED.toString()).isEmpty());
        assertFalse(FormKeyManager.processedImageCache.get(ImageType.BACK_PROCESSED.toString()).isEmpty());
    }

    @Test
    public void productNameThatIsNoXmlNameSendsNothing() throws Exception {
        int before = server.requests().size();
        // "My Product" contains a space, so it cannot be an XML element name. The screen reports
        // SOME_ERROR_OCCURRED with an empty map, and the server receives no new request.
        ServerJobs.start(ImageProcessingUploadActivity.class, ServerJobs.serverIntent("My Product"));
        ServerJobs.awaitCall();
        assertTrue(lastCall("onImageProcessingRequestComplete", ResponseStatusCode.SOME_ERROR_OCCURRED).isEmpty());
        assertEquals(before, server.requests().size());
    }

    @Test
    public void imageUploadClearsTheFormKeyUnlessTheHostKeepsIt() throws Exception {
        // Creating the key before the screen runs lets the test find it in the request and then
        // see that a different key is created after the call, which means the old one was cleared.
        String formKey = FormKeyManager.getOrCreateFormKeyV3();
        ServerJobs.start(ImageProcessingUploadActivity.class, ServerJobs.serverIntent(ServerJobs.PRODUCT_NAME));
        ServerJobs.awaitCall();
        assertTrue(lastRequest().contains("<FormKey>" + formKey + "</FormKey>"));
        assertFalse(formKey.equals(FormKeyManager.getOrCreateFormKeyV3()));

        formKey = FormKeyManager.getOrCreateFormKeyV3();
        // With clear_form_key false the same key survives the upload.
        ServerJobs.start(ImageProcessingUploadActivity.class, ServerJobs.serverIntent(ServerJobs.PRODUCT_NAME).putExtra("clear_form_key", false));
        ServerJobs.awaitCall();
        assertEquals(formKey, FormKeyManager.getOrCreateFormKeyV3());
    }

    @Test
    public void faceIsMatchedAgainstTheIdPhoto() throws Exception {
        String id = image(0xff203040, ".jpg");
        // Two images of different colours score "0"; the same file sent twice scores "100". The
        // score is a string in both cases.
        ServerJobs.run("ImageProcessingAndFaceMatchingActivity", Arrays.asList(id, image(0xff908070, ".jpg")));
        assertTrue(lastRequest().contains("<SearchName>VALIDATE_IMAGE,FACE_TO_FACE_MATCH</SearchName>"));
        assertEquals("0", lastCall("onImageProcessingAndFaceMatchingRequestComplete", ResponseStatusCode.SUCCESS).get("Face_Match_Score"));

        ServerJobs.run("FaceMatchingActivity", Arrays.asList(id, id));
        assertTrue(lastRequest().contains("<SearchName>FACE_TO_FACE_MATCH</SearchName>"));
        assertEquals("100", lastCall("onFaceMatchingRequestComplete", ResponseStatusCode.SUCCESS).get("Face_Match_Score"));
    }

    @Test
    public void recordedVideoIsSentWithTheId() throws Exception {
        File video = File.createTempFile("video", ".mp4");
        // These eight bytes are written as the video file, so the request's video content comes
        // from a known file.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        ServerJobs.run("IDValidationAndVideoMatchingActivity", Arrays.asList(image(0xff112233, ".jpg"), video.getPath()));
        // The video is sent inside a Video_Data element whose content opens with a brace.
        assertTrue(lastRequest().contains("<Video_Data>{"));
        assertTrue(lastRequest().contains("AAAAGGZ0eXA"));
        lastCall("onImageProcessingAndVideoMatchingRequestComplete", ResponseStatusCode.SUCCESS);
    }

    @Test
    public void customerIsEnrolledThenVerified() throws Exception {
        List<String> face = Arrays.asList(image(0xff334455, ".jpg"));
        // The same one-image list enrols the customer and then verifies them, and the verification
        // answers Verified "Y".
        ServerJobs.run("UpdateCustomerActivity", face);
        assertTrue(lastRequest().contains("<SearchName>IDS_FINAL_SUBMIT</SearchName>"));
        lastCall("onUpdateCustomerFinished", ResponseStatusCode.SUCCESS);

        ServerJobs.run("VerifyCustomerActivity", face);
        assertTrue(lastRequest().contains("<SearchName>SearchCustomer,VerifyCustomer</SearchName>"));
        assertEquals("Y", lastCall("onCustomerVerificationRequestComplete", ResponseStatusCode.SUCCESS).get("Verified"));
    }

    @Test
    public void customProductGenericCallAndCompleteOperation() throws Exception {
        List<String> images = Arrays.asList(image(0xff556677, ".jpg"), image(0xff778899, ".jpg"));
        ServerJobs.run("CustomizedProductExecutionActivity", images);
        assertEquals("Ada Lovelace", lastCall("onExecuteCustomProductRequestComplete", ResponseStatusCode.SUCCESS).get("Customer_Name"));

        ServerJobs.run("GenericServiceCallActivity", images);
        assertTrue(lastRequest().contains("<ID_Country>USA</ID_Country>"));
        lastCall("genericApiCallResponse", ResponseStatusCode.SUCCESS);
        // additionalData is static, so it is changed for one run only and restored in `finally`;
        // later runs and tests see the default even if this run throws.
        ServerJobs.additionalData = "{\"Service_ID\":\"51\"}";
        try {
            ServerJobs.run("GenericServiceCallActivity", images);
        } finally {
            ServerJobs.additionalData = "{\"Service_ID\":\"50\"}";
        }
        // With the other additional data, the result holds DeDuplication_Response_0, whose text
        // contains Match_Score.
        assertTrue(lastCall("genericApiCallResponse", ResponseStatusCode.SUCCESS).get("DeDuplication_Response_0").toString().contains("Match_Score"));

        // CompleteOperation sends the current form key and then replaces it, as the image upload
        // does by default.
        String formKey = FormKeyManager.getOrCreateFormKeyV3();
        ServerJobs.run("CompleteOperation", images);
        assertTrue(lastRequest().contains("<FormKey>" + formKey + "</FormKey>"));
        lastCall("onCompleteOperationRequestComplete", ResponseStatusCode.SUCCESS);
        assertFalse(formKey.equals(FormKeyManager.getOrCreateFormKeyV3()));
    }

    @Test
    public void completeOperationSendsAPasswordWithAnAmpersand() throws Exception {
        // An unescaped ampersand would make an XML body malformed; the call still ends in SUCCESS
        // with Status_Code "000".
        ServerJobs.start(CompleteOperation.class, ServerJobs.serverIntent(ServerJobs.PRODUCT_NAME).putExtra("password", "pass&word"));
        ServerJobs.awaitCall();
        assertEquals("000", lastCall("onCompleteOperationRequestComplete", ResponseStatusCode.SUCCESS).get("Status_Code"));
    }
}
