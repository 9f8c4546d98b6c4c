/*
 * Downloads OCR layout templates from an ID server on a background thread and stores them in the
 * shared static OCRLayoutDefs.OCRLayoutDefsList, which the static lookup methods then search.
 * doInBackground logs an initiated analytics event and calls generateTemplateRequest. That method
 * points the server URL at its service/ids/ endpoint, builds a GET_OCR_TEMPLATES report request,
 * encrypts and sends it, and flattens the XML reply into a map. readTemplate takes the
 * TemplateDefinations column from that map, Base64-decodes it and passes it to
 * parseTemplateDefJson, which rebuilds the list from the JSON. The static flags isTaskRunning and
 * isTemplateDownloaded let other code see whether a download is running or has finished.
 */
package com.CalveRia;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.fenmevia.videorecording.VideoData;
import com.belralor.com.AesEncryptor;
import com.belralor.com.StringHelper;
import com.belralor.com.HttpRequester;
import com.norvino.AnalyticsEventStatus;
import com.norvino.AnalyticsManager;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * All three AsyncTask type parameters are String, but the task takes no input arguments, publishes
 * no progress and always produces null; its only output is the static template list and flags.
 */
public class GetTemplateInfoTask extends AsyncTask<String,String,String> {

    /**
     * Reset to false by the constructor and again when doInBackground starts, and set to true once
     * a request attempt ends without an exception, even when the reply was blank or held no
     * templates; read through isTemplateMRZDownload.
     */
    private static boolean isTemplateDownloaded ;

    private String loginId;
    private String password;
    private String idServerUrl;
    private String merchantId;
    private String appCode;
    private boolean isCallBack;
    /**
     * Used only as the context handed to AnalyticsManager.getInstance.
     */
    private Activity activityContext;

    /**
     * Set in doInBackground on the worker thread and cleared in onPostExecute on the main thread,
     * so it stays true for the whole download.
     */
    public static boolean isTaskRunning ;
    public static String barcodeExtractData = "";
    public static String PDF_417_Format = "PDF_417";

    /**
     * Keeps the credentials that generateRequestXML later places in the request, with cAppCode
     * sent as Application_Code, and clears the downloaded flag so a new instance reports no
     * download before it is executed.
     */
    public GetTemplateInfoTask(Activity context , String loginId, String password, String idServerURL, String merchantId,boolean isCallback, String cAppCode){
        this.loginId = loginId;
        this.password = password;
        this.idServerUrl = idServerURL;
        this.merchantId = merchantId;
        activityContext = context;
        isCallBack = isCallback;
        appCode = cAppCode;
        isTemplateDownloaded = false;
    }

    /**
     * Scans the whole shared list; every non-blank criterion must equal the matching template
     * field ignoring case, while a blank criterion matches anything. Because a later match
     * overwrites an earlier one, the last matching entry is returned, not the first: with entries
     * for country USA, type DL, sides Front then Back and a blank side, the Back entry comes back.
     * Returns null when the list is null, empty or has no match.
     */
    public static synchronized OCRLayoutDefs isExtractTemplate(String countryId, String state, String documentType,String side) {
        if(OCRLayoutDefs.OCRLayoutDefsList != null && OCRLayoutDefs.OCRLayoutDefsList.size() > 0) {
            OCRLayoutDefs extractTemplate = null;
            for(int i = 0 ; i < OCRLayoutDefs.OCRLayoutDefsList.size(); i++){
                OCRLayoutDefs tempTemplate = OCRLayoutDefs.OCRLayoutDefsList.get(i);
                boolean isCountryMatch = true;
                if (!StringHelper.isBlank(countryId)) {
                    if (!countryId.equalsIgnoreCase(tempTemplate.getCountryCode())) {
                        isCountryMatch = false;
                    } else {
                        Log.d("MRZ", "MRZ ::: Country matched");
                        isCountryMatch = true;
                    }
                }
                boolean isStateMatch = true;
                if (!StringHelper.isBlank(state)) {
                    if (!state.equalsIgnoreCase(tempTemplate.getState())) {
                        isStateMatch = false;
                    } else {
                        Log.d("MRZ", "MRZ ::: State matched");
                        isStateMatch = true;
                    }
                }
                boolean isDocTypeMatch = true;
                if (!StringHelper.isBlank(documentType)) {
                    if (!documentType.equalsIgnoreCase(tempTemplate.getDocumentTypeCode())) {
                        isDocTypeMatch = false;
                    } else {
                        Log.d("MRZ", "MRZ ::: Doc type matched");
                        isDocTypeMatch = true;
                    }
                }
                boolean isSideMatch = true;
                if (!StringHelper.isBlank(side)) {
                    if (!side.equalsIgnoreCase(tempTemplate.getSide())) {
                        isSideMatch = false;
                    } else {
                        Log.d("MRZ", "MRZ ::: ID side matched");
                        isSideMatch = true;
                    }
                }
                // Each match replaces the previous one, so list order decides which template wins.
                if (isCountryMatch && isStateMatch && isDocTypeMatch && isSideMatch) {
                    extractTemplate = tempTemplate;
                }
            }
            if(extractTemplate != null) {
                return extractTemplate;
            }
        }
        return null;
    }

    /**
     * Applies the same matching rules as isExtractTemplate and also requires the template to have
     * MRZPresent set. For example, if two templates match country and type but only the first has
     * MRZPresent true, the first is returned even though it comes earlier in the list.
     */
    public static synchronized OCRLayoutDefs isTemplateFoundForMRZ(String countryId, String state, String documentType,String side) {
        if(OCRLayoutDefs.OCRLayoutDefsList != null && OCRLayoutDefs.OCRLayoutDefsList.size() > 0) {
            OCRLayoutDefs selectedTemplate = null;
            for(int i = 0 ; i < OCRLayoutDefs.OCRLayoutDefsList.size(); i++){
                OCRLayoutDefs tempTemplate = OCRLayoutDefs.OCRLayoutDefsList.get(i);
                boolean isCountryMatch = true;
                if (tempTemplate != null &&  !StringHelper.isBlank(countryId)) {
                    if (!countryId.equalsIgnoreCase(tempTemplate.getCountryCode())) {
                        isCountryMatch = false;
                    } else {
                        Log.d("MRZ", "MRZ ::: Country matched");
                        isCountryMatch = true;
                    }
                }
                boolean isStateMatch = true;
                if (!StringHelper.isBlank(state)) {
                    if (!state.equalsIgnoreCase(tempTemplate.getState())) {
                        isStateMatch = false;
                    } else {
                        Log.d("MRZ", "MRZ ::: State matched");
                        isStateMatch = true;
                    }
                }
                boolean isDocTypeMatch = true;
                if (!StringHelper.isBlank(documentType)) {
                    if (!documentType.equalsIgnoreCase(tempTemplate.getDocumentTypeCode())) {
                        isDocTypeMatch = false;
                    } else {
                        Log.d("MRZ", "MRZ ::: Doc type matched");
                        isDocTypeMatch = true;
                    }
                }
                boolean isSideMatch = true;
                if (!StringHelper.isBlank(side)) {
                    if (!side.equalsIgnoreCase(tempTemplate.getSide())) {
                        isSideMatch = false;
                    } else {
                        Log.d("MRZ", "MRZ ::: ID side matched");
                        isSideMatch = true;
                    }
                }
                // The MRZ flag is checked only after all four criteria pass.
                if (isCountryMatch && isStateMatch && isDocTypeMatch && isSideMatch && tempTemplate.getMRZPresent()) {
                    selectedTemplate = tempTemplate;
                }
            }
            if(selectedTemplate != null) {
                return selectedTemplate;
            }
        }
        return null;
    }

    /**
     * Applies the same matching rules as isExtractTemplate, logging under the TXT tag; the last
     * matching entry is returned, and null comes back when the list is empty or nothing matches.
     */
    public static synchronized OCRLayoutDefs isTemplateFoundForTextExtraction(String countryId, String state, String documentType,String side) {
        if(OCRLayoutDefs.OCRLayoutDefsList != null && OCRLayoutDefs.OCRLayoutDefsList.size() > 0) {
            OCRLayoutDefs selectedTemplate = null;
            for(int i = 0 ; i < OCRLayoutDefs.OCRLayoutDefsList.size(); i++){
                OCRLayoutDefs tempTemplate = OCRLayoutDefs.OCRLayoutDefsList.get(i);
                boolean isCountryMatch = true;
                if (!StringHelper.isBlank(countryId)) {
                    if (!countryId.equalsIgnoreCase(tempTemplate.getCountryCode())) {
                        isCountryMatch = false;
                    } else {
                        Log.d("TXT", "TXT ::: Country matched");
                        isCountryMatch = true;
                    }
                }
                boolean isStateMatch = true;
                if (!StringHelper.isBlank(state)) {
                    if (!state.equalsIgnoreCase(tempTemplate.getState())) {
                            isStateMatch = false;
                    } else {
                        Log.d("TXT", "TXT ::: State matched");
                        isStateMatch = true;
                    }
                }
                boolean isDocTypeMatch = true;
                if (!StringHelper.isBlank(documentType)) {
                    if (!documentType.equalsIgnoreCase(tempTemplate.getDocumentTypeCode())) {
                        isDocTypeMatch = false;
                    } else {
                        Log.d("TXT", "TXT ::: Doc type matched");
                        isDocTypeMatch = true;
                    }
                }
                boolean isSideMatch = true;
                if (!StringHelper.isBlank(side)) {
                    if (!side.equalsIgnoreCase(tempTemplate.getSide())) {
                        isSideMatch = false;
                    } else {
                        Log.d("TXT", "TXT ::: ID side matched");
                        isSideMatch = true;
                    }
                }
                if (isCountryMatch && isStateMatch && isDocTypeMatch && isSideMatch) {
                    Log.d("TXT", "TXT ::: template found");
                    selectedTemplate = tempTemplate;
                }
            }
            if(selectedTemplate != null) {
                return selectedTemplate;
            }
        }
        return null;
    }

    /**
     * Walks the response with a pull parser and stores the trimmed text of each element that
     * closes with non-blank text, keyed by tag name. Repeated Field_Values elements get numbered
     * keys Field_Values_0, Field_Values_1 and so on, so every row survives; any other repeated tag
     * keeps only its last value, at the position of its first insertion. A parse error, or a reply
     * cut off inside an element, is thrown on, so no part of a broken reply is read.
     */
    private Map<String, String> convertTransformedXMLToMap(String xml){
        Map<String, String> tempMap = new LinkedHashMap<>();
        try{
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader( xml ));

            int eventType = xmlPullParser.getEventType();
            String text = "";
            String key = "";
            int index=0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = xmlPullParser.getName();
                switch(eventType) {
                    case XmlPullParser.START_TAG:
                        // Clearing text at each start tag means an element with no text of its
                        // own, such as an empty one, stores nothing when it closes.
                        text = null;
                        // The key is the most recently opened tag; for a leaf element it equals
                        // the closing tag name, which is what the Field_Values check depends on.
                        key = tagName;
                        break;

                    case XmlPullParser.TEXT:
                        // Whitespace between tags also arrives as TEXT; trimming makes it blank so
                        // the closing parent element is skipped.
                        text = xmlPullParser.getText().trim();
                        break;

                    case XmlPullParser.END_TAG:

                        if (!StringHelper.isBlank(text)) {
                            // Strips newline and @ characters from the value, so a text of AB@C
                            // followed by a newline is stored as ABC.
                            text = text.replaceAll("[\n@]", "");
                        }

                        if( !StringHelper.isBlank(text)) {
                            if("Field_Values".equalsIgnoreCase(key)) {
                                tempMap.put(key + "_" + index, text.trim());
                                index++;
                            } else {
                                tempMap.put(tagName, text.trim());
                            }
                        }
                        // Resetting after each end tag stops a parent's closing tag from reusing
                        // the text of its last child.
                        text = "";
                        break;

                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
            if (xmlPullParser.getDepth() > 0)
                throw new XmlPullParserException("Unexpected end of document");
        }  catch (XmlPullParserException | IOException e ) {
            throw new RuntimeException(e);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return tempMap;
    }

    // Escapes characters that would otherwise break the request XML
    private static String escapeXml(String value) {
        if (value == null)
            return null;
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Builds the report request from the login id, password and merchant id, plus the stored
     * appCode, each passed through escapeXml. The fixed parameter
     * RESPONSE_TYPE=JSON asks for the template definitions as JSON, which is the form
     * parseTemplateDefJson reads. A null argument ends up as the text null inside its element,
     * because string concatenation renders null that way.
     */
    protected String generateRequestXML(String loginId, String password, String merchantId) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<Interface><Data_Interface><GetReportRQ><Security_Data><Unique_Data><Login_Data>")
                .append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>").append("<Application_Code>" + escapeXml(appCode) + "</Application_Code>")
                .append("</Login_Data></Unique_Data>")
                .append("<Password>" + escapeXml(password) + "</Password>")
                .append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>")
                .append("</Security_Data><ReportRequest_Data><Report_Name>GET_OCR_TEMPLATES</Report_Name><Report_Parameters><Parameter_Name>RESPONSE_TYPE</Parameter_Name><Parameter_Value>JSON</Parameter_Value></Report_Parameters><Report_Output><Skip_Filter>N</Skip_Filter><Report_Output_Type><On_Line>Y</On_Line></Report_Output_Type></Report_Output></ReportRequest_Data></GetReportRQ></Data_Interface></Interface>");
        return  stringBuilder.toString();
    }

    /**
     * Encrypts a request string with an AesEncryptor built with tag length 128 and iteration count
     * 50, using three values from VideoData and the UTF-8 bytes of the input. Null or empty input
     * is returned unchanged, and any exception is thrown on, so generateTemplateRequest sends
     * nothing.
     */
    private Function<String, String> encryptOp = input -> {
        String encryptedText = input;
        int iterationCount = 50;
        int tagLength =128;
        AesEncryptor aesGcmEncryptor = null;
        if(input != null && !input.isEmpty()){
            aesGcmEncryptor = new AesEncryptor(tagLength,iterationCount);
            try {

                encryptedText = aesGcmEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), input.getBytes("UTF-8"));

            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        return encryptedText;
    };

    /**
     * Uses Field_Names, a comma-separated list of column names with spaces removed, to find the
     * index of the TemplateDefinations column. Each Field_Values_n row is split on a double pipe,
     * and the cell at that index is Base64-decoded into UTF-8 text. For example, Field_Names of
     * Id, TemplateDefinations gives index 1, and a row of 7||<base64> yields the decoded second
     * cell. Each row overwrites the previous result, so only the last row with a usable value is
     * parsed.
     */
    private void readTemplate(Map<String, String> mapData) {
        if (mapData != null && !mapData.isEmpty()) {
            String tempTemplateDefsText ="" ;
            int idx = -1;
            if (mapData.containsKey("Field_Names")) {
                // If Field_Names is absent, idx stays -1 and no row is read.
                List<String> fieldName = Arrays.asList(mapData.get("Field_Names").replace(" ", "").split(","));
                idx = fieldName.indexOf("TemplateDefinations");
            }
            for (Map.Entry<String, String> entry : mapData.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!key.isEmpty() && !value.isEmpty()) {
                    if (key.contains("Field_Values")) {
                        // String.split takes a regular expression, so the pipes are escaped to
                        // split on the literal ||; the limit -1 keeps a trailing empty cell, such
                        // as a blank definition. A row with fewer cells than idx makes get
                        // throw, which ends the whole request in generateTemplateRequest's catch
                        // before isTemplateDownloaded is set.
                        List<String> fieldValues = Arrays.asList(mapData.get(key).split("\\|\\|", -1));
                        if (idx != -1) {
                            String cellText = fieldValues.get(idx);
                            if(!StringHelper.isBlank(cellText)){
                                byte[] byteData = Base64.decode(cellText,Base64.DEFAULT) ;
                                tempTemplateDefsText = new String(byteData, StandardCharsets.UTF_8);
                            }
                        }
                    }
                }
            }
            // Called even when no definition was found; empty text makes parseTemplateDefJson
            // return at once, leaving any existing templates in place.
            parseTemplateDefJson(tempTemplateDefsText);
        }
    }

    /**
     * True when the list already holds templates, for example from an earlier download, or when
     * the current task has finished its request, even if that request produced no templates.
     */
    public static boolean isTemplateMRZDownload(){
        return  ( (OCRLayoutDefs.OCRLayoutDefsList != null && OCRLayoutDefs.OCRLayoutDefsList.size() >0) || isTemplateDownloaded) ? true :false;
    }

    /**
     * Replaces only the last occurrence of oldText in value: replaceLast("ab", "X", "abcab") finds
     * index 3 and returns abcX. If oldText does not occur, value is returned unchanged.
     */
    public static String replaceLast(String oldText,String insertionStringText,String value) {
        int start = value.lastIndexOf(oldText);
        if (start == -1)
            return value;
        StringBuilder updateString = new StringBuilder(value);
        updateString.replace(start, start+oldText.length(), insertionStringText);
        return  updateString.toString();
    }

    private void generateTemplateRequest(){
        try {
            // The path is cut before its last service, so a URL ending in /service/abc becomes
            // one ending in /service/ids/; a service in the host name does not count. A URL whose
            // path has no service keeps its full text and gets service/ids/ appended. A null URL
            // throws here; the exception is logged and the URL stays null.
            this.idServerUrl = HttpRequester.idsServiceUrl(this.idServerUrl);
        }catch (Exception e){
            Log.d("GetTemplateInfoTask", "GetTemplateInfoTask Exc : " + e  );
        }
        try {
            String xmlRequest = generateRequestXML(loginId, password, merchantId);
            String encryptedRequest = encryptOp.apply(xmlRequest);
            HttpRequester httpRequester = new HttpRequester(true);
            String httpResponse = httpRequester.sendRequest(encryptedRequest, this.idServerUrl, false);
            // A blank reply skips parsing and analytics, but the downloaded flag below is still
            // set.
            if (!StringHelper.isBlank(httpResponse)) {
                Map<String, String> mapData = convertTransformedXMLToMap(httpResponse);
                readTemplate(mapData);

                // analytics
                Map<String, String> mapStatus = new HashMap<>();
                mapStatus.put("statusCode",mapData.getOrDefault("Status_Code", ""));
                mapStatus.put("statusMessage", mapData.getOrDefault("Status_Message",""));
                // The event is logged as SUCCESS only when Status_Code equals 000; a missing or
                // different code is logged as FAILED, with the code and message attached.
                AnalyticsManager.getInstance(activityContext).logDownloadSearchCompanyTemplate(
                        (mapData.getOrDefault("Status_Code", "")).equals("000") ? AnalyticsEventStatus.SUCCESS : AnalyticsEventStatus.FAILED ,
                        mapStatus);
            }
            // Reached only if nothing above threw, so a parse failure inside readTemplate that
            // escapes to the catch leaves the flag false.
            isTemplateDownloaded = true;
        }catch (Exception exe){
            exe.printStackTrace();
        }
    }

    /**
     * Parses JSON shaped as an OCRLayoutDefList object holding an
     * OCRLayoutDefs array. The shared list is replaced only after every record parses; a failure
     * leaves the existing templates in place and is thrown on. A missing field falls back to an
     * empty string, false, or an empty Size.
     */
    private void parseTemplateDefJson(String templateDefsText){
        if(StringHelper.isBlank(templateDefsText)) return;
        try{
            List<OCRLayoutDefs> parsedList = new ArrayList<>();
            try {
                JSONObject jo= new JSONObject(templateDefsText);
                JSONObject LayoutDefList = jo.getJSONObject("OCRLayoutDefList");
                JSONArray recordsArray = LayoutDefList.getJSONArray("OCRLayoutDefs");

                for(int i = 0; i < recordsArray.length(); i++){
                    JSONObject recordObject = recordsArray.getJSONObject(i);
                    String name = "";
                    boolean isMrzPresent = false;
                    String countryCode = "";
                    String documentCode = "";
                    String state = "";
                    String side = "";
                    JSONArray componentArray;
                    String templateId = "";
                    Size presetSize = new Size();

                    if(recordObject.has("Name"))
                        name = recordObject.getString("Name");

                    if(recordObject.has("MRZPresent"))
                        isMrzPresent = recordObject.getBoolean("MRZPresent");

                    if(recordObject.has("CountryCode"))
                        countryCode = recordObject.getString("CountryCode");

                    String mrzCountryCode = "";
                    if(recordObject.has("mrzCountryCode"))
                        mrzCountryCode = recordObject.getString("mrzCountryCode");

                    if(recordObject.has("DocumentTypeCode"))
                        documentCode = recordObject.getString("DocumentTypeCode");

                    if(recordObject.has("Side"))
                        side = recordObject.getString("Side");

                    if(recordObject.has("state"))
                        state = recordObject.getString("state");

                    if(recordObject.has("TemplateId"))
                        templateId = recordObject.getString("TemplateId");

                    if(recordObject.has("Size")){
                        JSONObject sizeObject = recordObject.getJSONObject("Size");
                        // Both x2 and y2 must be present in Size; otherwise getInt throws and
                        // parsing stops for this and all later records.
                        presetSize = new Size(sizeObject.getInt("x2"), sizeObject.getInt("y2"));
                    }
                    // Component may be a single object or an array; a single object is wrapped in
                    // a one-element array so the loop below handles both forms.
                    if(recordObject.has("Component") && recordObject.get("Component") instanceof JSONObject) {
                        componentArray = new JSONArray();
                        componentArray.put(recordObject.getJSONObject("Component"));
                    } else if(recordObject.has("Component")){
                        componentArray = recordObject.getJSONArray("Component");
                    } else
                        componentArray = null;

                    OCRLayoutDefs tempTemplate = new OCRLayoutDefs();
                    if(componentArray != null && componentArray.length() >0) {
                        for(int j = 0 ; j < componentArray.length(); j++){
                            JSONObject componentObject  = componentArray.getJSONObject(j);
                            if(componentObject != null) {
                                Component component = new Component();
                                if(componentObject.has("Name"))
                                    component.setName(componentObject.getString("Name"));

                                if(componentObject.has("Format"))
                                    component.setFormat(componentObject.getString("Format"));

                                if(componentObject.has("PreserveSpace"))
                                    component.setPreserveSpace(componentObject.getString("PreserveSpace"));

                                String componentType = "";
                                if(componentObject.has("Type"))
                                    componentType = componentObject.getString("Type");

                                int x1 = 0,y1 = 0,x2 = 0,y2 = 0;
                                if(componentObject.has("x1"))
                                    x1 = componentObject.getInt("x1");

                                if(componentObject.has("y1"))
                                    y1 = componentObject.getInt("y1");

                                if(componentObject.has("x2"))
                                    x2 = componentObject.getInt("x2");

                                if(componentObject.has("y2"))
                                    y2 = componentObject.getInt("y2");

                                // Missing coordinates default to 0, so a component with only x2
                                // and y2 gets a rectangle anchored at the origin.
                                component.setComponentRect(new Rect(new Point(x1,y1), new Point(x2,y2)));
                                // Components whose Type is blank or Image are dropped; the type
                                // itself is not stored on the component.
                                if(!StringHelper.isBlank(componentType) && !componentType.equalsIgnoreCase("Image"))
                                    tempTemplate.getComponents().add(component);
                            }
                        }
                    }

                    tempTemplate.setName(name);
                    tempTemplate.setMRZPresent(isMrzPresent);
                    tempTemplate.setCountryCode(countryCode);
                    tempTemplate.setMrzCountryCode(mrzCountryCode);
                    tempTemplate.setDocumentTypeCode(documentCode);
                    tempTemplate.setSide(side);
                    tempTemplate.setState(state);
                    tempTemplate.setSize(presetSize);
                    tempTemplate.setTemplateId(templateId);
                    // Templates with a blank name, or a name containing U21, are parsed but never
                    // added to the shared list.
                    if(!StringHelper.isBlank(name) && !name.contains("U21")) {
                        parsedList.add(tempTemplate);
                    }
                }
                synchronized (GetTemplateInfoTask.class) {
                    OCRLayoutDefs.OCRLayoutDefsList.clear();
                    OCRLayoutDefs.OCRLayoutDefsList.addAll(parsedList);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new IllegalStateException(ex);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            throw new IllegalStateException(ex);
        }
        // Logged only after a successful parse; the size shows only the templates that were
        // actually added.
        Log.d("Template", "Template downloaded successfully! size: "+OCRLayoutDefs.OCRLayoutDefsList.size());
    }

    /**
     * Runs on the worker thread, ignores its arguments and always returns null. The flags are set
     * before the initiated analytics event and the request, so the running state is visible for
     * the whole download.
     */
    @Override
    protected String doInBackground(String... strings) {
        isTaskRunning = true;
        isTemplateDownloaded = false;
        Map<String, String> eventData = new HashMap<>();
        eventData.put("eventDescription","Server Request Initiated");
        AnalyticsManager.getInstance(activityContext).logDownloadSearchCompanyTemplate(
                AnalyticsEventStatus.INITIATED, eventData);
        generateTemplateRequest();
        return null;
    }

    /**
     * Runs on the main thread after doInBackground returns and only clears the running flag; the
     * downloaded flag keeps whatever the request left.
     */
    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        isTaskRunning = false;
    }
}
