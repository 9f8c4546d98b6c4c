/*
 * Downloads the company template details from the ID service. Each reply row that names a barcode
 * type becomes a Template appended to Template.templateList. doInBackground sets the static
 * isTaskRunning flag and calls generateTemplateRequest, which resolves the URL, sends an encrypted
 * report request, parses the reply with convertTransformedXMLToMap and hands the map to
 * readTemplate. readTemplate uses the Field_Names entry to find which position in each
 * Field_Values row holds each column. onPostExecute clears isTaskRunning; no result listener is
 * called.
 */
package com.CalveRia;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.fenmevia.videorecording.VideoData;
import com.belralor.com.AesEncryptor;
import com.belralor.com.HttpRequester;
import com.belralor.com.StringHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * As an AsyncTask, each instance can be executed once. The request and template reading run in
 * doInBackground.
 */
public class GenerateTemplateTask extends AsyncTask<String, String, String> {
    private Activity activityContext;
    private String idServerUrl = "";
    private String merchantId = "";
    private String loginId = "";
    private String password = "";
    private String appCode = "";
    private boolean isCallBack=false;

    /**
     * Holds the last parsed reply. It starts empty and is replaced only when the reply is
     * non-blank and parses.
     */
    Map<String, String> resultMap = new HashMap();
    /**
     * Static and shared by every instance. It is set true in doInBackground and set false in
     * onPostExecute.
     */
    public static boolean isTaskRunning;
    /**
     * Barcode type token that, when present in a row, replaces the row's whole barcode list.
     */
    public static String PDF_417_Format = "PDF_417";
    public static String barcodeExtractData="";

    public GenerateTemplateTask(final Activity context, String loginId, String password, String idServerUrl, String merchantId, boolean isCallback, String appCode) {
        this.loginId = loginId;
        this.password = password;
        this.idServerUrl = idServerUrl;
        activityContext = context;
        this.merchantId = merchantId;
        this.isCallBack = isCallback;
        this.appCode = appCode;
    }



    /**
     * Unlike the list tasks, keeps every non-blank element text, trimmed. Field_Values texts get
     * numbered keys in document order, so rows never overwrite each other. Any other element is
     * stored under its closing tag's name, so a repeated tag keeps only its last text. Example:
     * <Field_Names>A,B</Field_Names><Field_Values>1||2</Field_Values><Field_Values>3||4</Field_Values>
     * gives Field_Names -> "A,B", Field_Values_0 -> "1||2" and Field_Values_1 -> "3||4".
     */
    private Map<String, String> convertTransformedXMLToMap(String xmlData) {
        Map<String, String> xmlAsMap = new LinkedHashMap<>();
        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser();
            // Namespace processing is on, so getName yields local names and prefixed tags still
            // match Field_Values.
            xmlPullParser.setInput(new StringReader(xmlData));
            String data = "";
            String currentTag = "";
            int event = xmlPullParser.getEventType();
            // Counts the Field_Values rows stored so far and numbers their keys.
            int iCount = 0;
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = xmlPullParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // Clearing the text at each opening tag means a closing tag only sees text
                        // read since the most recent opening tag.
                        data = null;
                        currentTag = name;
                        break;
                    case XmlPullParser.END_TAG:
                        if (!StringHelper.isBlank(data))
                            data = data.replaceAll("[\n@]", "");
                        if (!StringHelper.isBlank(data)) {
                            if ("Field_Values".equalsIgnoreCase(currentTag)) {
                                xmlAsMap.put(currentTag + "_" + iCount, data.trim());
                                iCount++;
                            } else {
                                // Keyed by the closing tag's name, while the Field_Values test
                                // above uses currentTag, the last opened tag; for a leaf element
                                // the two are the same.
                                xmlAsMap.put(name, data.trim());
                            }
                        }
                        data = "";
                        break;
                    case XmlPullParser.TEXT:
                        // Trimmed on read as well as when stored, so surrounding whitespace is
                        // dropped.
                        data = xmlPullParser.getText().trim();
                        break;
                }
                event = xmlPullParser.next();
            }
            // A reply cut off inside an element ends with that element still open.
            if (xmlPullParser.getDepth() > 0)
                throw new XmlPullParserException("Unexpected end of document");
        } catch (XmlPullParserException | IOException e) {
            // Parser errors become unchecked, and generateTemplateRequest catches them, so
            // readTemplate is skipped.
            throw new RuntimeException(e);
        }
        return xmlAsMap;
    }

    /**
     * Runs on the worker thread. Any exception from building, sending, parsing or readTemplate is
     * printed and swallowed. Templates added before a failure stay in the list.
     */
    private void generateTemplateRequest() {
        try {
            // Keeps the path up to its last "service" (one in the host name does not count) and
            // appends "service/ids/".
            idServerUrl = HttpRequester.idsServiceUrl(idServerUrl);
        } catch (Exception e) {
            Log.d("DownloadTemplateTask", "DownloadTemplateTask Exc : " + e);
        }
        try {
            // appCode is read from the field inside generateRequestXML rather than passed in.
            String xmlRequest = generateRequestXML(loginId, password, merchantId);
            HttpRequester requestBuilder = new HttpRequester(true);
            // Null or empty input passes through unchanged. An encryption failure aborts the
            // request; the catch below handles it.
            Function<String, String> encryptData = dataToEncrypt -> {
                if (dataToEncrypt != null && !dataToEncrypt.isEmpty()) {
                    AesEncryptor encryptor = new AesEncryptor(128, 50);
                    try {
                        // The three values before the payload come from new VideoData instances.
                        // The payload is the request XML as UTF-8 bytes.
                        return encryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), dataToEncrypt.getBytes("UTF-8"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        throw new RuntimeException(ex);
                    }
                } else {
                    return dataToEncrypt;
                }
            };
            // generateRequestXML never returns an empty string, so the request is always encrypted
            // before sending.
            String data = requestBuilder.sendRequest(encryptData.apply(xmlRequest), idServerUrl, false);
            if (!StringHelper.isBlank(data)) {
                Map<String, String> mapValue = convertTransformedXMLToMap(data);
                // resultMap is set before readTemplate runs, so it keeps the parsed reply even if
                // reading templates throws.
                resultMap = mapValue;
                readTemplate(mapValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds each column's position once, then reads every Field_Values row with those positions.
     * Without a Field_Names entry, all positions stay -1, every field reads as "", and no template
     * is added.
     */
    private void readTemplate(Map<String, String> dataMap) {

        if (dataMap != null && !dataMap.isEmpty()) {
            List<String> fieldNamesList = null;
            int UsedAsIndex = -1, BarcodeTypeIndex = -1, docTypeIndex = -1,
                    TemplateIdIndex = -1, countryIndex = -1, stateIndex = -1, templateSideIndex = -1;
            if (dataMap.containsKey("Field_Names")) {
                String fieldNames = dataMap.get("Field_Names");
                // Spaces are removed before splitting, and indexOf gives -1 for an absent name.
                // Example: "TemplateId, UsedAs, BarcodeType" gives TemplateIdIndex 0, UsedAsIndex
                // 1, BarcodeTypeIndex 2, and -1 for the rest.
                fieldNamesList = Arrays.asList(fieldNames.replace(" ", "").split(","));
                TemplateIdIndex = fieldNamesList.indexOf("TemplateId");
                UsedAsIndex = fieldNamesList.indexOf("UsedAs");
                docTypeIndex = fieldNamesList.indexOf("DocumentType");
                countryIndex = fieldNamesList.indexOf("Country");
                stateIndex = fieldNamesList.indexOf("State");
                templateSideIndex = fieldNamesList.indexOf("Side");
                BarcodeTypeIndex = fieldNamesList.indexOf("BarcodeType");

            }
            // Field_Names was read before this loop, so its place among the entries does not
            // matter. The parser's LinkedHashMap yields rows in document order.
            for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!key.isEmpty() && !value.isEmpty()) {
                    // Matches the numbered row keys Field_Values_0, Field_Values_1 and so on.
                    if (key.contains("Field_Values")) {
                        String templateIdDataLine = dataMap.get(key);
                        // The -1 limit keeps trailing empty columns, so "T1||A||" splits into
                        // three entries and a last-column index stays in range.
                        List<String> dataIndexList = Arrays.asList(templateIdDataLine.split("\\|\\|", -1));
                        List<String> barcodeTypesList=new ArrayList<>();
                        // Only the barcode column is checked against the row length. A found
                        // column past the end makes get throw, which ends readTemplate and is
                        // caught in generateTemplateRequest.
                        String templateId = TemplateIdIndex != -1 ? dataIndexList.get(TemplateIdIndex) : "";
                        String usedAs = UsedAsIndex != -1 ? dataIndexList.get(UsedAsIndex) : "";
                        String documentType = docTypeIndex != -1 ? dataIndexList.get(docTypeIndex) : "";
                        String country = countryIndex != -1 ? dataIndexList.get(countryIndex) : "";
                        String state = stateIndex != -1 ? dataIndexList.get(stateIndex) : "";
                        String templateSide = templateSideIndex != -1 ? dataIndexList.get(templateSideIndex) : "";
                        String barcodeType = "";
                        if (BarcodeTypeIndex != -1) {
                            if (dataIndexList.size() > BarcodeTypeIndex) {
                                barcodeType = dataIndexList.get(BarcodeTypeIndex);
                                if(!StringHelper.isBlank(barcodeType)) {
                                    // Barcode types are separated by single spaces. Example: "X
                                    // PDF_417" gives [X, PDF_417], which the check below reduces
                                    // to [PDF_417], while "X Y" stays two entries.
                                    barcodeTypesList = new ArrayList<>(Arrays.asList(barcodeType.split(" ")));
                                    if(barcodeTypesList.contains(PDF_417_Format)){
                                        barcodeTypesList.clear();
                                        barcodeTypesList.add(PDF_417_Format);
                                    }
                                }
                            }
                        }
                        // Rows with a blank or absent barcode type are skipped. Every other row is
                        // appended, with any missing column read as "".
                        if(!StringHelper.isBlank(barcodeType)){
                            Template.templateList.add(new Template(templateId, usedAs, barcodeTypesList, documentType, country, state, templateSide));
                        }
                    }
                }
            }
            Log.d("Template", "" +Template.templateList);
        }
    }

    // Escapes XML special characters so values cannot alter the request structure
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // Example: "<a&b>" becomes "&lt;a&amp;b&gt;"; replacing '&' first keeps the added entities
        // from being escaped again.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Builds the SEARCH_COMPANY_TEMPLATE_DETAILS report request with COMPANY_HIEARCHY set to Y.
     * Credentials and appCode are escaped, and a null value is written as the text "null".
     * Encryption happens in generateTemplateRequest.
     */
    protected String generateRequestXML(String loginId, String password, String merchantId) {
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<Interface><Data_Interface><GetReportRQ><Security_Data><Unique_Data><Login_Data>");
        xmlBuilder.append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>").append("<Application_Code>" + escapeXml(appCode) + "</Application_Code>").
                append("</Login_Data></Unique_Data>").append("<Password>" + escapeXml(password) + "</Password>").append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>")
                .append("</Security_Data><ReportRequest_Data><Report_Name>SEARCH_COMPANY_TEMPLATE_DETAILS</Report_Name><Report_Parameters><Parameter_Name>COMPANY_HIEARCHY</Parameter_Name><Parameter_Value>Y</Parameter_Value></Report_Parameters><Report_Output><Skip_Filter>N</Skip_Filter><Report_Output_Type><On_Line>Y</On_Line></Report_Output_Type></Report_Output></ReportRequest_Data></GetReportRQ></Data_Interface></Interface>");
        return xmlBuilder.toString();
    }



    @Override
    protected String doInBackground(String... strings) {
        // Set on the worker thread before the request starts.
        isTaskRunning = true;
        generateTemplateRequest();
        // No value is produced, so onPostExecute receives null.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Cleared on the UI thread after doInBackground returns, whether or not any template was
        // added.
        isTaskRunning = false;

    }
}
