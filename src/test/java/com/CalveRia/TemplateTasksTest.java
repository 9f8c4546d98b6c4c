/*
 * Tests the OCR-side download tasks against the VerificationServer that ServerJobs provides. setUp
 * installs the ExampleHost and clears Constants.ServerResponseStatusCode, so a status left by an
 * earlier test cannot satisfy lastCall. Each test runs a task, either through OcrJobs or with
 * execute, and waits for it. It then checks the request the server recorded and the map the
 * listener received. Image inputs are bitmaps drawn in the test and written to temporary PNG
 * files. One test starts a local HttpServer that returns fixed bodies, to drive the failure paths.
 */
package com.CalveRia;

import static com.fenmevia.example.ExampleHost.lastCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.fenmevia.appit.Constants;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.example.OcrJobs;
import com.fenmevia.example.ServerJobs;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.server.VerificationServer;

/** The country/state lists, templates, XSLT and OCR layouts from the stand-in server, and the OCR text task. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateTasksTest {

    private VerificationServer server;
    /**
     * Set only by the test that needs fixed replies; tearDown stops it so its port is freed even
     * when an assertion fails partway through.
     */
    private HttpServer fixedReply;

    @Before
    public void setUp() throws Exception {
        ExampleHost.install();
        server = ServerJobs.server();
        // Cleared so the status that lastCall checks comes from this test's own task.
        Constants.ServerResponseStatusCode = null;
    }

    @After
    public void tearDown() {
        // Most tests never create a fixed-reply server, so the field is usually null here.
        if (fixedReply != null) {
            fixedReply.stop(0);
        }
    }

    /**
     * Writes the bitmap as a PNG (lossless, so the quality argument has no effect) to a new temp
     * file and returns its path as the one-element input list the OCR jobs take.
     */
    private static List<String> file(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("input", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Collections.singletonList(file.getPath());
    }

    @Test
    public void countryAndStateListsReachTheListener() throws Exception {
        OcrJobs.run("DownloadCountryListTask", Collections.emptyList());
        // The last recorded request is the one this task sent, and it must name the country-list
        // search.
        assertTrue(server.requests().get(server.requests().size() - 1).contains("GET_COUNTRYLIST_WITH_COUNTRYCODES"));
        // lastCall checks the status the listener got and returns its map, which goes from country
        // name to country code.
        assertEquals("USA", lastCall("onDownloadCountryResultAvailable", ResponseStatusCode.SUCCESS).get("United States"));
        // The task also keeps the parsed list in a static field, readable after the listener call.
        assertEquals("CAN", DownloadCountryListTask.countriesListdata.get("Canada"));

        OcrJobs.run("DownloadStateListTask", Collections.emptyList());
        // The state request carries the country code as a parameter value.
        assertTrue(server.requests().get(server.requests().size() - 1).contains("<Parameter_Value>USA</Parameter_Value>"));
        // The state map is keyed the other way round from the country map: code to name.
        assertEquals("California", lastCall("onDownloadStateResultAvailable", ResponseStatusCode.SUCCESS).get("CA"));
    }

    @Test
    public void barcodeOfALicenceIsReadThroughTheCompanyXslt() throws Exception {
        // Both static lists are cleared so that index 0 below holds the template this run
        // downloaded.
        Template.templateList.clear();
        XsltFormat.XsltList.clear();
        // Encodes the multi-line text as a 600 by 200 PDF417 matrix; the listener call and the
        // parsed fields checked below depend on this text.
        BitMatrix matrix = new PDF417Writer().encode("ANSI 636014\nDCSSMITH\nDACJOHN\nDAQD1234567\nDAJCA", BarcodeFormat.PDF_417, 600, 200);
        // The bitmap is 40 pixels larger each way than the matrix, leaving a 20-pixel white margin
        // on every side around the code.
        Bitmap barcode = Bitmap.createBitmap(matrix.getWidth() + 40, matrix.getHeight() + 40, Bitmap.Config.ARGB_8888);
        barcode.eraseColor(Color.WHITE);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    // Each dark module is shifted by the 20-pixel margin, so matrix point (0,0)
                    // lands at pixel (20,20).
                    barcode.setPixel(x + 20, y + 20, Color.BLACK);
                }
            }
        }
        OcrJobs.run("GenerateXsltTask", file(barcode));
        assertFalse(lastCall("onDownloadXsltResultAvailable", ResponseStatusCode.SUCCESS).isEmpty());
        assertEquals(Collections.singletonList("PDF_417"), Template.templateList.get(0).getBarcodeType());

        // Lookup by country, an empty second argument, document type and side; the node must carry
        // the barcode type from its template.
        XsltFormat node = GenerateXsltTask.getXsltNodeForBarcode("USA", "", "DL", "ID_BACK");
        assertEquals(Collections.singletonList("PDF_417"), node.getBarcodeTypeFromTemplate());
        // The decoded barcode is kept on the task as JSON, with the fields under IDData.
        JSONObject fields = new JSONObject(GenerateXsltTask.barcodeExtractData).getJSONObject("IDData");
        assertEquals("SMITH", fields.getString("LastName"));
        assertEquals("D1234567", fields.getString("IDNumber"));
        assertEquals("Y", fields.getString("BarCodeDataParsed_PDF417"));
    }

    @Test
    public void printedTextIsReadFromTheLayoutsComponents() throws Exception {
        // A 520 by 90 white card; 44-pixel text with its baseline at y=60 fits inside the 90-pixel
        // height.
        Bitmap card = Bitmap.createBitmap(520, 90, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(44);
        new Canvas(card).drawText("SAMPLE LICENCE", 20, 60, paint);
        OcrJobs.run("OcrTextTask", file(card));
        // The country is passed in lower case here, and the test still expects a layout with one
        // component.
        OCRLayoutDefs layout = GetTemplateInfoTask.isTemplateFoundForTextExtraction("usa", "", "DL", "ID_FRONT");
        assertEquals(1, layout.getComponents().size());
        // The layout's width matches the 520-pixel card width.
        assertEquals(520, (int) layout.getSize().width);
        // OcrJobs keeps the last OCR result map, and its Text entry must contain the drawn word.
        assertTrue(OcrJobs.lastText.get("Text").toString().contains("SAMPLE"));
    }

    @Test
    public void emptyReplyAndCutOffXmlFail() throws Exception {
        // The two bodies are an empty reply and XML that ends partway through a Field_Values
        // element.
        String[] replies = {"", "<Interface><Field_Values>USA,United States</Field_Values><Field_Values>CAN"};
        // The expected status for each reply, matched by index.
        ResponseStatusCode[] status = {ResponseStatusCode.UNHANDLED_EXCEPTION, ResponseStatusCode.SOME_ERROR_OCCURRED};
        for (int i = 0; i < replies.length; i++) {
            // Encoded before the handler is built, so the declared length and the written bytes
            // agree.
            byte[] body = replies[i].getBytes(StandardCharsets.UTF_8);
            // Port 0 asks for any free loopback port, and backlog 0 leaves the queue length to the
            // system.
            fixedReply = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            fixedReply.createContext("/", exchange -> {
                exchange.getRequestBody().readAllBytes();
                // A length of -1 means no body at all; a non-empty body is sent with its exact
                // byte count.
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            fixedReply.start();
            new DownloadCountryListTask(ServerJobs.host(), "u", "p", "http://127.0.0.1:" + fixedReply.getAddress().getPort() + "/service",
                    "m", false, true, "APP").execute();
            // Waits for the listener call before stopping the server, so the task is not cut off
            // mid-request.
            ServerJobs.awaitCall();
            // Stopped on each pass; tearDown stops the last one again through the field.
            fixedReply.stop(0);
            Map<?, ?> result = lastCall("onDownloadCountryResultAvailable", status[i]);
            // Both failures hand the listener an empty map, with the status checked per reply.
            assertEquals(0, result.size());
        }
    }

    @Test
    public void aBlankDefinitionRowKeepsTheDefinitionBeforeIt() throws Exception {
        // Cleared so that any layout found later can only come from this run.
        OCRLayoutDefs.OCRLayoutDefsList.clear();
        String layout = "{\"OCRLayoutDefList\":{\"OCRLayoutDefs\":[{\"Name\":\"USA_DL_FRONT\",\"CountryCode\":\"USA\","
                + "\"DocumentTypeCode\":\"DL\",\"Side\":\"ID_FRONT\"}]}}";
        // Two report rows with fields split by "||": row 1 holds the layout as Base64 JSON, and
        // row 2 has an empty definition.
        server.putReport("GET_OCR_TEMPLATES", "Id,TemplateDefinations",
                "1||" + Base64.getEncoder().encodeToString(layout.getBytes(StandardCharsets.UTF_8)), "2||");
        new GetTemplateInfoTask(ServerJobs.host(), ServerJobs.LOGIN, ServerJobs.PASSWORD, server.url(), ServerJobs.MERCHANT, true, ServerJobs.APP_CODE).execute();
        // Polls until the task's static MRZ download flag turns true.
        ServerJobs.awaitTrue(GetTemplateInfoTask::isTemplateMRZDownload);
        // The empty second row must not remove the layout parsed from the first.
        assertNotNull(GetTemplateInfoTask.isTemplateFoundForTextExtraction("USA", "", "DL", "ID_FRONT"));
    }
}
