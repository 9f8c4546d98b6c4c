/*
 * Downloads a list of barcode XSLT templates from a server and uses them to turn PDF417 barcode
 * text into key/value ID data. An AsyncTask builds an escaped XML login request, encrypts it,
 * sends it, flattens the XML reply into a map and appends one XsltFormat per Field_Values row to
 * the static XsltFormat.XsltList, then reports the map to a listener on the UI thread. The static
 * helpers read that list: getXsltNodeForBarcode first needs a matching entry in
 * Template.templateList, and convertXsltToBarcodeData runs the chosen Base64 stylesheet over the
 * barcode text. Results are wrapped as JSON under an IDData key and either kept in the static
 * barcodeExtractData or returned. The static flags and lists are shared by every instance and
 * caller, so entries added by a download are visible to lookups only after readXsltFormat has run.
 */
package com.CalveRia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.fenmevia.appit.Constants;
import com.fenmevia.client.DownloadXsltResultListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.videorecording.VideoData;
import com.belralor.com.AesEncryptor;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.XmlUtils;
import com.belralor.com.BarcodeReader;
import com.belralor.com.HttpRequester;
import com.belralor.com.ImageUtils2;
import com.norvino.AnalyticsEventStatus;
import com.norvino.AnalyticsManager;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GenerateXsltTask extends AsyncTask<String, String, String> {
    /**
     * Login values for the request; idServerUrl is replaced in place by the resolved service URL
     * at the start of generateXsltRequest.
     */
    private String loginId = "";
    private String password = "";
    private String idServerUrl = "";
    private String merchantId = "";
    private String appCode = "";
    /**
     * Starts as an empty HashMap and is replaced by the parsed reply only when the server answers
     * with a non-blank body. The UI-thread callback reads it, and its emptiness decides which
     * status code is reported.
     */
    Map<String, String> resultMap = new HashMap<>();
    private boolean isCallBack;
    private Activity activityContext;
    /**
     * Static, so it is shared by all instances: set true when background work starts and false in
     * onPostExecute.
     */
    public static boolean isTaskRunning = false;
    /**
     * Set true only after a request finishes without an exception, even if the reply held no
     * template rows; isXsltBarcodeDataDownloaded reads it.
     */
    private static boolean isCalveRiaDownloaded;

    /**
     * Holds the last JSON written by saveConvertBarcodeData; barcodeScanErrorMessage(boolean)
     * treats a blank value as no barcode found.
     */
    public static String barcodeExtractData = "";

    public GenerateXsltTask(Activity activityContext, String loginId, String password, String idServerUrl, String merchantId, boolean isCallBack, String appCode) {
        this.loginId = loginId;
        this.password = password;
        this.idServerUrl = idServerUrl;
        this.merchantId = merchantId;
        this.activityContext = activityContext;
        this.isCallBack = isCallBack;
        this.appCode = appCode;
        // Each new task clears the shared download flag, so a download that finished earlier no
        // longer counts until this one finishes.
        isCalveRiaDownloaded = false;
    }

    @Override
    protected String doInBackground(String... inputs) {
        // The inputs are ignored; all request data comes from the constructor, and the null return
        // is only passed to onPostExecute.
        isTaskRunning = true;
        isCalveRiaDownloaded = false;
        Map<String,String> eventData = new HashMap<>();
        eventData.put("eventDescription","Server Request Initiated");
        AnalyticsManager.getInstance(activityContext).logDownloadTemplate(AnalyticsEventStatus.INITIATED,eventData);

        generateXsltRequest();

        return null;
    }

    private void generateXsltRequest() {
        try {
            // If resolving fails, the assignment never happens and the request is sent to the URL
            // exactly as given.
            idServerUrl = HttpRequester.idsServiceUrl(idServerUrl);

        } catch (Exception ex) {
            Log.d("DownloadXsltTask", "GenerateXsltTask Exc : " + ex);
        }

        try {
            String requestXml = generateRequestXML(loginId, password, merchantId);

            HttpRequester requestObj = new HttpRequester(true);

            // Null or empty input is passed through unencrypted. If encryption throws, the request
            // is aborted; the catch below handles it.
            Function<String, String> encryptParameters = (input) -> {
                if (input == null || input.isEmpty())
                    return input;
                // encrypting the request
                AesEncryptor aesObj = new AesEncryptor(128, 50);
                try {
                    // A fresh VideoData supplies each of the three byte arrays; they are passed to
                    // encrypt in salt, IV, key order.
                    byte[] saltBytes = new VideoData().getData2();
                    byte[] ivBytes = new VideoData().getData1();
                    byte[] keyBytes = new VideoData().getData3();
                    return aesObj.encrypt(saltBytes, ivBytes, keyBytes, input.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            };

            // Only non-blank replies are parsed; a blank reply leaves resultMap empty but still
            // sets the download flag below.
            String responseString = requestObj.sendRequest(encryptParameters.apply(requestXml), idServerUrl, false);
            if (!StringHelper.isBlank(responseString)) {
                Map<String, String> mapResult = convertTransformedXMLToMap(responseString);
                resultMap = mapResult;
                // Must run after resultMap is assigned, because it reads the Field_Names and
                // Field_Values_n keys of that map.
                readXsltFormat(resultMap);

                Map<String,String> mapEvent = new HashMap<>();
                mapEvent.put("statusCode",resultMap.getOrDefault("Status_Code",""));
                mapEvent.put("statusMessage",resultMap.getOrDefault("Status_Message",""));
                // Status code "000" is logged as SUCCESS; any other value, including a missing
                // code that defaults to "", is logged as FAILED.
                AnalyticsManager.getInstance(activityContext).logDownloadTemplate(resultMap.getOrDefault("Status_Code","").equals("000")?AnalyticsEventStatus.SUCCESS:AnalyticsEventStatus.FAILED,mapEvent);

            }
            isCalveRiaDownloaded = true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The callback runs whether or not the request succeeded; an exception earlier only
        // changes what resultMap holds.
        if (isCallBack) {
            activityContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The image-processing listener is preferred; when it is absent, the SDK
                    // response listener is cast to DownloadXsltResultListener and used instead.
                    if(ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null){
                        // Status choice: non-empty map gives SUCCESS; an empty map gives
                        // Constants.ServerResponseStatusCode when it is set, else
                        // SOME_ERROR_OCCURRED.
                        if (resultMap.isEmpty()) {
                            if(Constants.ServerResponseStatusCode == null)
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onDownloadXsltResultAvailable(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                            else
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onDownloadXsltResultAvailable(resultMap, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));

                        }
                        else
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onDownloadXsltResultAvailable(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));

                    }
                    else {
                        if (resultMap.isEmpty())
                            if(Constants.ServerResponseStatusCode == null)
                            ((DownloadXsltResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onDownloadXsltResultAvailable(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                            else
                            ((DownloadXsltResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onDownloadXsltResultAvailable(resultMap, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));

                        else
                            ((DownloadXsltResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onDownloadXsltResultAvailable(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                }
            });
        }
    }

    /**
     * Each caller value is XML 1.0-escaped before insertion, so a password "a<b" is sent as
     * "a&lt;b" and cannot break the element structure. The report name GET_XSLT_DATA is fixed, and
     * the application code comes from the appCode field rather than a parameter.
     */
    protected String generateRequestXML(String confirmed_id_username, String confirmed_id_password, String confirmed_id_merchantId) {
        StringBuilder xmlBuilder = new StringBuilder("<Interface><Data_Interface><GetReportRQ><Security_Data><Unique_Data><Login_Data>");
        xmlBuilder
                .append("<Login_Id>" + StringEscapeUtils.escapeXml10(confirmed_id_username) + "</Login_Id>")
                .append("<Application_Code>" + StringEscapeUtils.escapeXml10(appCode) + "</Application_Code>")
                .append("</Login_Data></Unique_Data>")
                .append("<Password>" + StringEscapeUtils.escapeXml10(confirmed_id_password) + "</Password>")
                .append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(confirmed_id_merchantId) + "</Merchant_Id>")
                .append("</Security_Data><ReportRequest_Data><Report_Name>GET_XSLT_DATA</Report_Name><Report_Output><Skip_Filter>N</Skip_Filter><Report_Output_Type><On_Line>Y</On_Line></Report_Output_Type></Report_Output></ReportRequest_Data></GetReportRQ></Data_Interface></Interface>");

        return xmlBuilder.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs on the UI thread after doInBackground returns, so the flag stays true during the
        // whole request and the callback posting.
        isTaskRunning = false;

    }


    /**
     * Turns the flattened reply into XsltFormat rows. Field_Names is a comma list that fixes the
     * column index of each known header. For example, "code,xslt,side" gives code 0, xslt 1, side
     * 2 and -1 for the rest. Each Field_Values_n row is split the same way and read at those
     * indexes. A header missing from Field_Names leaves its value "" in every row. Rows are
     * appended to the shared static list in the map's iteration order, which is document order for
     * the LinkedHashMap built by convertTransformedXMLToMap.
     */
    private void readXsltFormat(Map<String, String> resultMap) {
        String codeHeader = "";
        String matchPatternHeader = "";
        String xsltHeader = "";
        String disableHeader = "";
        String documentTypeHeader = "";
        String countryCodeHeader = "";
        String stateHeader = "";
        String sideHeader = "";
        int codeHeaderIndex = -1;
        int matchPatternHeaderIndex = -1;
        int xsltHeaderIndex = -1;
        int disableHeaderIndex = -1;
        int documentTypeHeaderIndex = -1;
        int countryCodeHeaderIndex = -1;
        int stateHeaderIndex = -1;
        int sideHeaderIndex = -1;
        if (resultMap != null && !resultMap.isEmpty()) {
            if (resultMap.containsKey("Field_Names")) {
                String fieldNames = resultMap.get("Field_Names");
                // Split without a limit, so trailing empty header names are dropped; only the
                // positions of the named headers matter.
                List<String> headerList = Arrays.asList(fieldNames.split(","));
                codeHeaderIndex = headerList.indexOf("code");
                matchPatternHeaderIndex = headerList.indexOf("match_pattern");
                xsltHeaderIndex = headerList.indexOf("xslt");
                disableHeaderIndex = headerList.indexOf("is_disabled");
                documentTypeHeaderIndex = headerList.indexOf("document_type_id");
                countryCodeHeaderIndex = headerList.indexOf("country_code");
                stateHeaderIndex = headerList.indexOf("state");
                sideHeaderIndex = headerList.indexOf("side");
            }
            for (Map.Entry<String, String> singleEntry : resultMap.entrySet()) {
                String key = singleEntry.getKey();
                String value = singleEntry.getValue();
                // Keys come from convertTransformedXMLToMap as "Field_Values_0", "Field_Values_1"
                // and so on; the Field_Names entry itself does not contain this text.
                if (!key.isEmpty() && !value.isEmpty() && key.contains("Field_Values")) {
                    String row = resultMap.get(key);
                    // split keeps trailing empty fields: "a,b,," gives ["a","b","",""]. A row
                    // shorter than a header index throws here. The exception leaves
                    // generateXsltRequest's try after resultMap has already been assigned.
                    List<String> fieldValues = Arrays.asList(row.split(",", -1));
                    if (codeHeaderIndex != -1)
                        codeHeader = fieldValues.get(codeHeaderIndex);

                    if (matchPatternHeaderIndex != -1)
                        matchPatternHeader = fieldValues.get(matchPatternHeaderIndex);

                    if (xsltHeaderIndex != -1)
                        xsltHeader = fieldValues.get(xsltHeaderIndex);

                    if (disableHeaderIndex != -1)
                        disableHeader = fieldValues.get(disableHeaderIndex);

                    if (documentTypeHeaderIndex != -1)
                        documentTypeHeader = fieldValues.get(documentTypeHeaderIndex);

                    if(countryCodeHeaderIndex != -1)
                        countryCodeHeader = fieldValues.get(countryCodeHeaderIndex);

                    if (stateHeaderIndex != -1)
                        stateHeader = fieldValues.get(stateHeaderIndex);

                    if (sideHeaderIndex != -1)
                        sideHeader = fieldValues.get(sideHeaderIndex);

                    // The last constructor argument is the side column, which
                    // getXsltNodeForBarcode later compares with values such as "ID_BACK".
                    XsltFormat.XsltList.add(new XsltFormat(codeHeader, matchPatternHeader, xsltHeader, disableHeader, documentTypeHeader, countryCodeHeader, stateHeader, sideHeader ));
                }
            }
        }
    }

    /**
     * Returns true only when a PDF417 code was read, the node's stylesheet produced data and the
     * JSON was stored in barcodeExtractData. A blank read leaves the map empty, so the result is
     * false and the stored value is left unchanged.
     */
    public static boolean scanAndStoreBarcodeData(Bitmap bitmap, XsltFormat xsltNode) {
        Map<String, String> resultMap = new HashMap<>();

        String rawValue = new BarcodeReader().readPdf417(bitmap);
        if (!StringHelper.isBlank(rawValue))
            resultMap = convertXsltToBarcodeData(rawValue, xsltNode, "PDF417");

        return saveConvertBarcodeData(resultMap);

    }

    /**
     * Accepts only a PDF417 barcode with a non-blank raw value; any other input yields "". Both
     * lookups ask for a driving-licence back with no state, so each returns the last matching
     * template row for its country.
     */
    public static String scanAndReturnBarcodeData(Barcode barcode) {
        Map<String, String> resultMap = new HashMap<>();
        if (barcode != null && !StringHelper.isBlank(barcode.getRawValue()) && Barcode.FORMAT_PDF417 == barcode.getFormat()) {

            XsltFormat canNode = getXsltNodeForBarcode("CAN", "", "DL","ID_BACK");
            XsltFormat usNode = getXsltNodeForBarcode("USA", "", "DL","ID_BACK");

            // Canadian template first; fall back to the US template if the state is not a Canadian province
            Map<String, String> canData = new HashMap<>();
            try {
                canData = convertXsltToBarcodeData(barcode.getRawValue(), canNode, "PDF417");
            } catch (Exception e ){
                e.printStackTrace();
            }

            // Any successful transform adds BarcodeDataParsed, so a non-empty map means the
            // Canadian stylesheet produced output. For example, State "ON" keeps the Canadian
            // result, while State "NY" or a missing State reruns the text with the US template.
            if(canData.size() > 0){
                if (listCanadaState().contains(canData.get("State")))
                    resultMap.putAll(canData);
                else{
                    Map<String, String> usData = convertXsltToBarcodeData(barcode.getRawValue(), usNode, "PDF417");
                    if(usData.size() > 0)
                        resultMap.putAll(usData);
                }

            } else {
                Map<String, String> usData = convertXsltToBarcodeData(barcode.getRawValue(), usNode, "PDF417");
                if(usData.size() > 0)
                    resultMap.putAll(usData);
            }

        }
        // Returns {"IDData":{...}} for a parsed result and "" when nothing was parsed.
        return convertBarcodeDataToString(resultMap);


    }

    /**
     * Wraps the map as {"IDData":{...}}; for example, {"State":"ON"} becomes
     * {"IDData":{"State":"ON"}}. An existing IDData key is removed first, which changes the
     * caller's map. On a JSON failure the static value is left as it was and false is returned.
     */
    public static boolean saveConvertBarcodeData(Map<String, String> resultMap) {
        boolean isFound = false;

        if (resultMap != null && !resultMap.isEmpty()) {
            resultMap.remove("IDData");
            try {
                JSONObject jsonObject = new JSONObject(resultMap);
                JSONObject finalObject = new JSONObject();
                finalObject.put("IDData", jsonObject);

                barcodeExtractData = finalObject.toString();
                isFound = true;
            } catch (Exception e) {
                Log.d("Barcode", "setScannedBarcodeData Exception::::   " + e);
            }

        }
        return isFound;
    }

    /**
     * Same wrapping as saveConvertBarcodeData, but the JSON is returned instead of stored; an
     * empty map or a failure gives "".
     */
    private static String convertBarcodeDataToString(Map<String, String> resultMap) {
        if (resultMap != null && !resultMap.isEmpty()) {
            resultMap.remove("IDData");
            try {
                JSONObject jsonObject = new JSONObject(resultMap);
                JSONObject finalObject = new JSONObject();
                finalObject.put("IDData", jsonObject);

                return finalObject.toString();
            } catch (Exception e) {
                Log.d("Barcode", "setScannedBarcodeData Exception::::   " + e);
            }

        }
        return "";
    }

    /**
     * Flattens the reply XML into a map keyed by element name and holding only leaf text. A start
     * tag resets the pending text, and a text event stores it. At the end tag, non-blank text is
     * kept after removing newlines and '@' and trimming, so a parent whose child already cleared
     * the text is skipped.
     */
    private Map<String, String> convertTransformedXMLToMap(String resultXML) {
        XmlPullParserFactory pullParserFactory;

        String parsedData = "", tagName = "";
        // LinkedHashMap keeps document order, which readXsltFormat relies on when it appends
        // template rows.
        Map<String, String> mapResponse = new LinkedHashMap<>();

        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();

            parser.setInput(new StringReader(resultXML));
            int eventType = parser.getEventType();
            int counter = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {

                String name = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Null rather than "" marks that no text has been seen since this element
                        // opened.
                        parsedData = null;
                        tagName = name;
                        break;
                    case XmlPullParser.TEXT:
                        parsedData = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (!StringHelper.isBlank(parsedData)) {
                            parsedData = parsedData.replaceAll("[\n@]", "");
                        }
                        if (!StringHelper.isBlank(parsedData)) {
                            // Repeated Field_Values elements get numbered keys, so
                            // "<Field_Values>a</Field_Values><Field_Values>b</Field_Values>"
                            // yields Field_Values_0=a and Field_Values_1=b instead of overwriting.
                            if ("Field_Values".equalsIgnoreCase(tagName)) {
                                mapResponse.put(tagName + "_" + counter, parsedData.trim());
                                counter += 1;
                            } else {
                                // Other repeated names overwrite, so only the last Status_Code or
                                // Field_Names value is kept.
                                mapResponse.put(name, parsedData.trim());
                            }
                        }
                        // Cleared so that the closing tag of an enclosing element does not store
                        // this child's text again.
                        parsedData = "";
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            // A reply cut off inside an element ends with that element still open.
            if (parser.getDepth() > 0)
                throw new XmlPullParserException("Unexpected end of document");
        } catch (XmlPullParserException | IOException e) {
            // A parse error is thrown on, so no row of a broken reply is stored or reported.
            throw new RuntimeException(e);
        }

        return mapResponse;
    }

    /**
     * Builds a new list on each call; contains() is case-sensitive, so "on" or a null State does
     * not match any of the ten codes.
     */
    public static ArrayList<String> listCanadaState() {
        ArrayList<String> canadaStateList = new ArrayList<>();
        canadaStateList.add("ON");
        canadaStateList.add("QC");
        canadaStateList.add("NS");
        canadaStateList.add("NB");
        canadaStateList.add("MB");
        canadaStateList.add("BC");
        canadaStateList.add("PE");
        canadaStateList.add("SK");
        canadaStateList.add("AB");
        canadaStateList.add("NL");
        return canadaStateList;
    }

    /**
     * A null node passes a null stylesheet on, which gives an empty map from the overload below.
     */
    public static Map<String, String> convertXsltToBarcodeData(String barCodeData, XsltFormat xsltNode, String barCodeType) {
        // Honduran ID backs carry control characters that break the transform
        String data = xsltNode != null && "HND".equalsIgnoreCase(xsltNode.getCountryCode())
                && "ID_BACK".equalsIgnoreCase(xsltNode.getSide()) ? barCodeData.replaceAll("\\p{C}", "") : barCodeData;
        return convertXsltToBarcodeData(data, xsltNode != null ? xsltNode.getXslt() : null, barCodeType);
    }

    /**
     * Turns barcode text into a map through a Base64-encoded XSLT. The text is XML-escaped and
     * each comma is swapped for the ~COMMA~ marker before wrapping. After the transform, commas
     * and markers both become spaces, so "SMITH,JOHN" comes out as "SMITH JOHN". When the parse is
     * non-empty, BarcodeDataParsed=Y and BarCodeDataParsed_<type>=Y are added. Any Throwable is
     * logged and an empty map is returned, because nothing is added before the parse succeeds.
     */
    public static Map<String, String> convertXsltToBarcodeData(String barCodeData, String xslt, String barCodeType) {
        Map<String, String> parsedData = new LinkedHashMap<>();
        try {
            String encodedData = StringEscapeUtils.escapeXml10(barCodeData);
            encodedData = encodedData.replace(",", "~COMMA~");
            encodedData = XmlUtils.wrapAsXmlRecords(encodedData);
            encodedData = XmlUtils.stripInvalidChars(encodedData);
            if (!StringHelper.isBlank(encodedData) && !StringHelper.isBlank(xslt)) {
                // The stylesheet is decoded and compiled on every call; no Transformer is kept
                // between calls.
                byte[] byteArray = Base64.decode(xslt, Base64.DEFAULT);
                StringReader reader = new StringReader(new String(byteArray));
                StreamSource streamSource = new StreamSource(reader);
                Transformer transformer = TransformerFactory.newInstance().newTransformer(streamSource);

                StringReader stringReader = new StringReader(encodedData);
                StreamSource barcodeXmlSource = new StreamSource(stringReader);

                StringWriter writer = new StringWriter();
                transformer.transform(barcodeXmlSource, new StreamResult(writer));
                String transformedResult = writer.toString();
                // Commas produced by the stylesheet are also replaced, so no comma can reach the
                // parsed values.
                transformedResult = transformedResult.replaceAll(",", " ");
                transformedResult = transformedResult.replace("~COMMA~", " ");
                Map<String, String> parsedMap = XmlUtils.parseXmlToMap(transformedResult);

                if (parsedMap != null && !parsedMap.isEmpty()) {
                    parsedData.putAll(parsedMap);

                    parsedData.put("BarcodeDataParsed", "Y");

                    if (barCodeType != null && !barCodeType.isEmpty()) {
                        parsedData.put("BarCodeDataParsed_" + barCodeType, "Y");
                    }
                }
            }

        } catch (Throwable e) {
            Log.d("Barcode", "Exception::::   " + e);
        }

        return parsedData;
    }

    /**
     * Returns null unless Template.templateList holds an entry matching all four criteria. Then
     * the XsltFormat rows are scanned for the same document type, country and side, ignoring case.
     * A row with the requested state wins at once; otherwise the last matching row is used. For
     * example, with rows USA/"" and USA/CA and state "CA", the CA row is returned, while with
     * state "" the last USA row is.
     */
    public static XsltFormat getXsltNodeForBarcode(String countryCode, String state, String documentTypeId, String side) {
        XsltFormat stateObject = null;
        XsltFormat defaultObject = null;

        Template matchingTemplate = isTemplateFoundForBarcode(countryCode, state, documentTypeId, side);

        if (matchingTemplate != null && XsltFormat.XsltList != null && XsltFormat.XsltList.size() > 0) {
            for (int i = 0; i < XsltFormat.XsltList.size(); i++) {
                XsltFormat singleXsltNode = XsltFormat.XsltList.get(i);
                if (singleXsltNode.getDocumentTypeId().equalsIgnoreCase(documentTypeId)
                        && singleXsltNode.getCountryCode().equalsIgnoreCase(countryCode) &&
                        singleXsltNode.getSide().equalsIgnoreCase(side)) {
                    if (!StringHelper.isBlank(state) && !StringHelper.isBlank(singleXsltNode.getState())
                            && singleXsltNode.getState().equalsIgnoreCase(state)) {
                        stateObject = singleXsltNode;
                        break;

                    } else {
                        defaultObject = singleXsltNode;
                    }
                }
            }
        }

        if (stateObject != null) {
            // Copies the template's barcode type into the chosen row; the row is an entry of the
            // shared static list, so the value stays set for later callers.
            stateObject.setBarcodeTypeFromTemplate(matchingTemplate.getBarcodeType());
            return stateObject;
        } else if (defaultObject != null) {
            defaultObject.setBarcodeTypeFromTemplate(matchingTemplate.getBarcodeType());
            return defaultObject;
        } else
            return null;
    }

    /**
     * True if any template row is loaded, or if a request finished without an exception even when
     * it returned no rows.
     */
    public static boolean isXsltBarcodeDataDownloaded() {
        return (XsltFormat.XsltList != null && XsltFormat.XsltList.size() > 0) || isCalveRiaDownloaded;
    }

    /**
     * Compares case-insensitively with the enum names: BACK gives "ID_BACK", FRONT gives
     * "ID_FRONT", and anything else gives "".
     */
    public static String convertImageType(String imageType) {
        String type = "";
        if (imageType.equalsIgnoreCase(ImageType.BACK.toString()))
            type = "ID_BACK";
        else if (imageType.equalsIgnoreCase(ImageType.FRONT.toString()))
            type = "ID_FRONT";
        return type;
    }

    private static Mat sharpenMat(Mat original) {
        int kernel_size = 3;
        int[][] arr = new int[][]{
                {-1, -1, -1},
                {-1, 9, -1},
                {-1, -1, -1}
        };

        Mat kernel = new Mat(kernel_size, kernel_size, CvType.CV_32FC1);
        for (int i = 0; i < kernel_size; i++) {
            for (int j = 0; j < kernel_size; j++) {
                double[] val = new double[1];
                val[0] = arr[i][j];
                kernel.put(i, j, val);
            }
        }

        Mat destinationMat = new Mat();
        try {
            Imgproc.filter2D(original, destinationMat, -1, kernel);
        } catch (Exception e) {
            destinationMat = original.clone();
        }

        ImageUtils2.releaseMat(kernel);
        ImageUtils2.releaseMat(original);
        return destinationMat;
    }

    /**
     * Builds an XML fragment for a later request. Example outcomes: with G and H, the merged JSON
     * from getBarcodeMRZData is inserted as is, its values already escaped; with only H, just
     * OCR_Metadata with escaped H and no Barcode_already_detected element; with neither, "".
     */
    public static String getParsedBarcodeData() {
        StringBuilder responseBuffer = new StringBuilder("");

        String barcodeDataG = SessionStore.getAutoFillResult();
        String barcodeDataH = SessionStore.getPlainH();
        // When both values exist, they are merged into one JSON object with escaped values.
        // G alone is escaped as one whole string. Barcode_already_detected is then emitted.
        if (!StringHelper.isBlank(barcodeDataG) && !StringHelper.isBlank(barcodeDataH))
            barcodeDataG = getBarcodeMRZData(barcodeDataG, barcodeDataH);
        else if (!StringHelper.isBlank(barcodeDataG))
            barcodeDataG = StringEscapeUtils.escapeXml10(barcodeDataG);
        if (!StringHelper.isBlank(barcodeDataG)) {
            responseBuffer.append("<Barcode_already_detected>Y</Barcode_already_detected>");
            responseBuffer.append("<OCR_Metadata>" + barcodeDataG + "</OCR_Metadata>");
        } else if (!StringHelper.isBlank(barcodeDataH)) {
            responseBuffer.append("<OCR_Metadata>" + StringEscapeUtils.escapeXml10(barcodeDataH) + "</OCR_Metadata>");
        }
        return responseBuffer.toString();
    }

    /**
     * Merges the IDData objects of both JSON strings into one {"IDData":{...}} object. G is read
     * first and H second, so a key present in both ends with H's value. A string that fails to
     * parse or lacks IDData adds nothing, and the other side is still merged. For example, a value
     * "A&B" is stored as "A&amp;B".
     */
    public static String getBarcodeMRZData(String barcodeDataG, String barcodeDataH) {
        JSONObject finalObjectData = new JSONObject();
        JSONObject barcodeData = new JSONObject();

        if (!StringHelper.isBlank(barcodeDataG)) {
            try {
                JSONObject objectG = new JSONObject(barcodeDataG);
                JSONObject objectData = objectG.getJSONObject("IDData");
                Iterator<String> iterator = objectData.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = StringEscapeUtils.escapeXml11(objectData.optString(key));
                    barcodeData.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!StringHelper.isBlank(barcodeDataH)) {
            try {
                JSONObject objectH = new JSONObject(barcodeDataH);
                JSONObject objectData = objectH.getJSONObject("IDData");
                Iterator<String> iterator = objectData.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Values from both sides are XML 1.1-escaped.
                    String value = StringEscapeUtils.escapeXml11(objectData.optString(key));
                    barcodeData.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            finalObjectData.put("IDData", barcodeData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return !StringHelper.isBlank(finalObjectData.toString()) ? finalObjectData.toString() : "";
    }

    /**
     * True means an error: a barcode or MRZ is required and either the back image or the barcode
     * is missing. For example, required with back found but no barcode gives true, and not
     * required always gives false.
     */
    public static boolean barcodeMrzScanErrorMessage(boolean isBarcodeMRZRequired, boolean isBackFound, boolean isBarcodeDetected) {
        if (isBarcodeMRZRequired && (!isBackFound || !isBarcodeDetected))
            return true;
        else
            return false;

    }

    /**
     * Finds the first template in list order that matches every non-blank criterion, ignoring
     * case; a blank criterion matches anything. If country, state and document type are all blank,
     * null is returned without a search, whatever the side. For example, ("CAN","","DL","ID_BACK")
     * accepts a template of any state.
     */
    public static Template isTemplateFoundForBarcode(String countryCode, String state, String docType, String imageType) {
        Template barcodeTemplate = null;

        if (!(StringHelper.isBlank(countryCode) && StringHelper.isBlank(state) && StringHelper.isBlank(docType))) {
            if (Template.templateList != null && Template.templateList.size() > 0) {
                for (int i = 0; i < Template.templateList.size(); i++) {
                    boolean isCountryFound = false;
                    boolean isStateFound = false;
                    boolean isDocTypeFound = false;
                    boolean isSideFound = false;
                    Template singleTemplateNode = Template.templateList.get(i);
                    if (!StringHelper.isBlank(countryCode)) {
                        if (countryCode.equalsIgnoreCase(singleTemplateNode.getCountryCode())) {
                            isCountryFound = true;
                            Log.d("BARCODE", "BARCODE ::: Country matched");
                        }
                    } else
                        isCountryFound = true;
                    if (!StringHelper.isBlank(state)) {
                        if (state.equalsIgnoreCase(singleTemplateNode.getState()))
                        {
                            isStateFound = true;
                            Log.d("BARCODE", "BARCODE ::: State matched");
                        }
                    } else
                        isStateFound = true;
                    if (!StringHelper.isBlank(docType)) {
                        if (docType.equalsIgnoreCase(singleTemplateNode.getDocumentTypeId()))
                        {
                            isDocTypeFound = true;
                            Log.d("BARCODE", "BARCODE ::: Doc type matched");
                        }
                    } else
                        isDocTypeFound = true;

                    if (!StringHelper.isBlank(imageType)) {
                        if (imageType.equalsIgnoreCase(singleTemplateNode.getSide()))
                        {
                            isSideFound = true;
                            Log.d("BARCODE", "BARCODE ::: ID side matched");
                        }
                    } else
                        isSideFound = true;

                    if (isCountryFound && isStateFound && isDocTypeFound && isSideFound) {
                        barcodeTemplate = singleTemplateNode;
                        break;
                    }
                }
            }
        }
        return barcodeTemplate;
    }

    /**
     * True when a barcode is required but saveConvertBarcodeData has not stored any data.
     */
    public static boolean barcodeScanErrorMessage(boolean isBarcodeRequired) {
        if (isBarcodeRequired && StringHelper.isBlank(barcodeExtractData))
            return true;
        else
            return false;
    }

    /**
     * Same check as above, applied to a value supplied by the caller instead of the static
     * barcodeExtractData.
     */
    public static boolean barcodeScanErrorMessage(boolean isBarcodeRequired, String barcodeData) {
        if (isBarcodeRequired && StringHelper.isBlank(barcodeData))
            return true;
        else
            return false;
    }

    /**
     * True when MRZ or barcode data is required but the parsed text is blank.
     */
    public static boolean mrzScanErrorMessage(boolean isBarcodeMRZRequired, String parsedData) {
        if (isBarcodeMRZRequired && StringHelper.isBlank(parsedData))
            return true;
        else
            return false;

    }



}
