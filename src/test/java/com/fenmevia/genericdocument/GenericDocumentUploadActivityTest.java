/*
 * Tests the generic document upload by handing files from a JUnit temporary folder to
 * `CoreJobs.uploadGenericDocument` with a field name. Each upload, accepted or refused, ends in
 * one listener call recorded by ExampleHost; the tests check its status code and result map. A
 * refusal also shows a toast, which ShadowToast counts. The temporary folder rule deletes the
 * files after each test, and `setUp` reinstalls ExampleHost so every test starts with no calls.
 */
package com.fenmevia.genericdocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenmevia.example.CoreJobs;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.imageprocessing.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GenericDocumentUploadActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        ExampleHost.install();
    }

    /**
     * Writes a black PNG of the given size with javax ImageIO, so the file's pixel size can differ
     * greatly from its byte size.
     */
    private File image(String name, int width, int height) throws Exception {
        File file = folder.newFile(name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void pickedImageAndPdfReachTheListener() throws Exception {
        CoreJobs.uploadGenericDocument(image("id.png", 40, 30), "Utility_Bill");
        File pdf = folder.newFile("statement.pdf");
        // The file holds only a PDF header and some text, not a real document; the test then
        // checks that the reported content is exactly the Base64 of these bytes, so the PDF is
        // passed through unchanged.
        Files.write(pdf.toPath(), "%PDF-1.4 statement".getBytes("UTF-8"));
        CoreJobs.uploadGenericDocument(pdf, "Bank_Statement");

        assertEquals(2, ExampleHost.calls.size());
        ExampleHost.Call imageCall = ExampleHost.calls.get(0);
        assertEquals("onCaptureGenericDocumentResultAvailable", imageCall.method);
        // Status 0 is what an accepted upload reports here, for both the image and the PDF.
        assertEquals(0, imageCall.response.getStatusCode());
        Map<?, ?> imageResult = (Map<?, ?>) imageCall.result;
        assertEquals("Utility_Bill", imageResult.get("fieldName"));
        assertEquals("IMAGE", imageResult.get("format"));
        assertTrue(((String) imageResult.get("GENERIC_DOCUMENT")).length() > 0);

        Map<?, ?> pdfResult = (Map<?, ?>) ExampleHost.calls.get(1).result;
        assertEquals(0, ExampleHost.calls.get(1).response.getStatusCode());
        assertEquals("PDF", pdfResult.get("format"));
        assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(pdf.toPath())), pdfResult.get("GENERIC_DOCUMENT"));
    }

    @Test
    public void photoOfSomeMegapixelsInASmallFileIsAccepted() throws Exception {
        // 2000 x 1500 pixels decode to 12 MB; the file holds a few kilobytes.
        CoreJobs.uploadGenericDocument(image("photo.png", 2000, 1500), "Utility_Bill");
        assertEquals(0, ExampleHost.calls.get(0).response.getStatusCode());
        // No toast appears, so the upload was judged by the file's bytes and not by its decoded
        // pixel size.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void filesOverTwoMegabytesAreRefused() throws Exception {
        File pdf = folder.newFile("large.pdf");
        File png = image("large.png", 40, 30);
        for (File file : new File[]{pdf, png}) {
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                // 2 * 1024 * 1024 + 1 is 2,097,153 bytes, one byte past 2 MB, so the check for
                // both the PDF and the PNG sits right at the limit.
                out.setLength(2 * 1024 * 1024 + 1);
            }
        }
        CoreJobs.uploadGenericDocument(pdf, "Bank_Statement");
        CoreJobs.uploadGenericDocument(png, "Utility_Bill");

        String sizeError = RuntimeEnvironment.getApplication().getString(R.string.upload_image_size_error_message);
        // Both refusals show the same size message: the latest toast has that text and the count
        // is two, one for each file.
        assertEquals(sizeError, ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        for (ExampleHost.Call call : ExampleHost.calls) {
            // A refused file reports status 12 with an empty result map.
            assertEquals(12, call.response.getStatusCode());
            assertTrue(((Map<?, ?>) call.result).isEmpty());
        }
        assertEquals(2, ExampleHost.calls.size());
    }
}
