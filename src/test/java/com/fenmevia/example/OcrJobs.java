/*
 * Sets up a demo company's data on the server, sized to the input image, then starts one of six
 * tasks and waits on the static state each one fills: Template.templateList, GetTemplateInfoTask's
 * download flag, OCRLayoutDefs.OCRLayoutDefsList, or lastText. GenerateXsltTask and OcrTextTask
 * first run another job through run itself, and each nested run sets up the server again with the
 * same image size. Any other job name returns false, so a caller can offer the name to other job
 * classes.
 */
package com.fenmevia.example;

import android.graphics.Bitmap;

import com.CalveRia.DownloadCountryListTask;
import com.CalveRia.DownloadStateListTask;
import com.CalveRia.GenerateTemplateTask;
import com.CalveRia.GenerateXsltTask;
import com.CalveRia.GetTemplateInfoTask;
import com.CalveRia.OCRLayoutDefs;
import com.CalveRia.Template;
import com.CalveRia.XsltFormat;
import com.belralor.com.OcrTextTask;
import com.fenmevia.appit.Idm;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.server.VerificationServer;

/**
 * The country/state lists, the company's barcode templates and XSLT, the OCR layouts and the text
 * reading of a layout's fields, each started as the host app starts it, against the stand-in
 * server. The server is given a demo company's data first (putCompanyData).
 * <pre>
 * -Djob=DownloadCountryListTask | DownloadStateListTask
 * -Djob=GenerateTemplateTask | GetTemplateInfoTask
 * -Djob=GenerateXsltTask [-Dinput=&lt;image of a PDF417 barcode&gt;]
 * -Djob=OcrTextTask -Dinput=&lt;image with printed text&gt;
 * </pre>
 */
public class OcrJobs {

    /** Turns the lines of a driving-licence barcode (DCS last name, DAC first name, DAQ number, DAJ state) into fields. */
    public static final String LICENCE_XSLT = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:template match=\"/Records\"><IDData>"
            + "<LastName><xsl:value-of select=\"substring(Record[starts-with(.,'DCS')],4)\"/></LastName>"
            + "<FirstName><xsl:value-of select=\"substring(Record[starts-with(.,'DAC')],4)\"/></FirstName>"
            + "<IDNumber><xsl:value-of select=\"substring(Record[starts-with(.,'DAQ')],4)\"/></IDNumber>"
            + "<State><xsl:value-of select=\"substring(Record[starts-with(.,'DAJ')],4)\"/></State>"
            + "</IDData></xsl:template></xsl:stylesheet>";

    /** Puts a demo company's states, templates, XSLT, an OCR layout of w x h pixels and a licence back's MRZ layout on the server. */
    public static void putCompanyData(VerificationServer server, int w, int h) {
        // Each report gets a comma-separated header and then one string per data row.
        server.putReport("STATES_USA", "State_Code,Country_Code,State_Name", "CA,USA,California", "NY,USA,New York");
        // The row splits on "||" into seven fields, one per header column: T100, ID, DL, USA, an
        // empty state, ID_BACK and the barcode types.
        server.putReport("SEARCH_COMPANY_TEMPLATE_DETAILS", "TemplateId,UsedAs,DocumentType,Country,State,Side,BarcodeType",
                "T100||ID||DL||USA||||ID_BACK||PDF_417 QR_CODE");
        // Base64 output has no commas, so this row still splits into the eight header fields, with
        // the state left empty.
        server.putReport("GET_XSLT_DATA", "code,match_pattern,xslt,is_disabled,document_type_id,country_code,state,side",
                "USDL,ANSI," + base64(LICENCE_XSLT) + ",N,DL,USA,,ID_BACK");
        // The front layout's Text component covers the whole w x h image, so the text is read from
        // the entire picture. With no input that is 400 x 100.
        String layout = "{\"OCRLayoutDefList\":{\"OCRLayoutDefs\":[{\"Name\":\"USA_DL_FRONT\",\"MRZPresent\":false,"
                + "\"CountryCode\":\"USA\",\"DocumentTypeCode\":\"DL\",\"Side\":\"ID_FRONT\",\"TemplateId\":\"T100\","
                + "\"Size\":{\"x2\":" + w + ",\"y2\":" + h + "},\"Component\":[{\"Name\":\"Text\",\"Type\":\"Text\","
                + "\"x1\":0,\"y1\":0,\"x2\":" + w + ",\"y2\":" + h + "},{\"Name\":\"Photo\",\"Type\":\"Image\",\"x2\":10,\"y2\":10}]},"
                + "{\"Name\":\"USA_DL_BACK\",\"MRZPresent\":true,\"CountryCode\":\"USA\",\"DocumentTypeCode\":\"DL\",\"Side\":\"ID_BACK\"}]}}";
        // The layout JSON goes into the TemplateDefinations column as Base64.
        server.putReport("GET_OCR_TEMPLATES", "Id,TemplateDefinations", "1||" + base64(layout));
    }

    /** The text OcrTextTask read, by component name. */
    public static final Map<Object, Object> lastText = new HashMap<>();

    public static boolean run(String job, List<String> inputs) throws Exception {
        // The name is checked before any input is read or the server is touched, so jobs that
        // belong elsewhere cost nothing here.
        if (!java.util.Arrays.asList("DownloadCountryListTask", "DownloadStateListTask", "GenerateTemplateTask",
                "GenerateXsltTask", "GetTemplateInfoTask", "OcrTextTask").contains(job)) {
            return false;
        }
        // A missing input leaves image null. The layout then falls back to 400 x 100, and
        // GenerateXsltTask skips the barcode step.
        Bitmap image = inputs.isEmpty() ? null : readImage(new File(inputs.get(0)));
        VerificationServer server = ServerJobs.server();
        putCompanyData(server, image == null ? 400 : image.getWidth(), image == null ? 100 : image.getHeight());
        String url = server.url();
        switch (job) {
            case "DownloadCountryListTask":
                new DownloadCountryListTask(ServerJobs.host(), ServerJobs.LOGIN, ServerJobs.PASSWORD, url, ServerJobs.MERCHANT, false, true, ServerJobs.APP_CODE).execute();
                ServerJobs.awaitCall();
                return true;
            case "DownloadStateListTask":
                new DownloadStateListTask(ServerJobs.host(), ServerJobs.LOGIN, ServerJobs.PASSWORD, url, ServerJobs.MERCHANT, "USA", false, true, ServerJobs.APP_CODE).execute();
                ServerJobs.awaitCall();
                return true;
            case "GenerateTemplateTask":
                new GenerateTemplateTask(ServerJobs.host(), ServerJobs.LOGIN, ServerJobs.PASSWORD, url, ServerJobs.MERCHANT, false, ServerJobs.APP_CODE).execute();
                ServerJobs.awaitRequests(1);
                // Waiting for the request alone is not enough: the job also waits until the task
                // reports it has stopped and the template list holds entries.
                ServerJobs.awaitTrue(() -> !GenerateTemplateTask.isTaskRunning && !Template.templateList.isEmpty());
                System.out.println("TEMPLATES " + Template.templateList);
                return true;
            case "GenerateXsltTask":
                new GenerateXsltTask(ServerJobs.host(), ServerJobs.LOGIN, ServerJobs.PASSWORD, url, ServerJobs.MERCHANT, true, ServerJobs.APP_CODE).execute();
                ServerJobs.awaitCall();
                if (image != null) {
                    // The barcode lookup below needs the template list, so an empty list is filled
                    // first by a nested run.
                    if (Template.templateList.isEmpty()) {
                        run("GenerateTemplateTask", inputs);
                    }
                    // These keys (USA, empty state, DL, ID_BACK) are the ones the XSLT row set up
                    // above carries.
                    XsltFormat node = GenerateXsltTask.getXsltNodeForBarcode("USA", "", "DL", "ID_BACK");
                    System.out.println("BARCODE found=" + GenerateXsltTask.scanAndStoreBarcodeData(image, node)
                            + " data=" + GenerateXsltTask.barcodeExtractData);
                }
                return true;
            case "GetTemplateInfoTask":
                new GetTemplateInfoTask(ServerJobs.host(), ServerJobs.LOGIN, ServerJobs.PASSWORD, url, ServerJobs.MERCHANT, true, ServerJobs.APP_CODE).execute();
                // The job returns once the task's download flag is set, and then prints how many
                // layouts were loaded.
                ServerJobs.awaitTrue(GetTemplateInfoTask::isTemplateMRZDownload);
                System.out.println("OCR LAYOUTS " + OCRLayoutDefs.OCRLayoutDefsList.size());
                return true;
            case "OcrTextTask": {
                // The layouts must be loaded before this lookup. USA, DL and ID_FRONT pick the
                // USA_DL_FRONT layout set up above.
                run("GetTemplateInfoTask", inputs);
                OCRLayoutDefs layout = GetTemplateInfoTask.isTemplateFoundForTextExtraction("USA", "", "DL", "ID_FRONT");
                // The map is cleared so that the wait below ends only on text from this run.
                lastText.clear();
                Idm.setActivity(ServerJobs.host(), true);
                new OcrTextTask((bitmap, map) -> {
                    // Every field the callback receives is kept in lastText, keyed by component
                    // name.
                    lastText.putAll(map);
                    System.out.println("OCR TEXT " + map);
                }, image, image, layout).execute();
                ServerJobs.awaitTrue(() -> !lastText.isEmpty());
                return true;
            }
            default:
                return false;
        }
    }

    /** The image file's pixels in a Bitmap (read by the JDK, so any Robolectric graphics mode keeps them). */
    public static Bitmap readImage(File file) throws IOException {
        BufferedImage picture = ImageIO.read(file);
        int w = picture.getWidth(), h = picture.getHeight();
        // getRGB packs ARGB ints row by row with a stride of w, which is the layout
        // createBitmap(int[], w, h, config) expects. createBitmap from a colour array returns an
        // immutable bitmap, and the copy makes it mutable.
        return Bitmap.createBitmap(picture.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
