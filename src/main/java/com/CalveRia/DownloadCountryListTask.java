/*
 * Fetches a country list from the ID service on a worker thread and reports it to a result
 * listener. doInBackground calls downloadCountryListRequest. That method resolves the service URL,
 * builds the report request with generateRequestXML, encrypts and sends it, then turns the XML
 * reply into a map with convertTransformedXMLToMap. A non-blank reply that parses replaces both
 * the instance resultMap and the static countriesListdata, so all tasks share the latest list.
 * When built with the callback flag, the task then posts the outcome to the UI thread, whether or
 * not the request succeeded.
 */
package com.CalveRia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.fenmevia.appit.Constants;
import com.fenmevia.client.DownloadCountryResultListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.videorecording.VideoData;
import com.belralor.com.AesEncryptor;
import com.belralor.com.HttpRequester;
import com.belralor.com.StringHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * As an AsyncTask, each instance can be executed once. All the work and the callback posting
 * happen inside doInBackground.
 */
public class DownloadCountryListTask extends AsyncTask<String, String, String> {

    private Activity activityContext;
    private boolean isProgressVisible;
    private String loginId = "";
    private String password = "";
    private String idServerUrl = "";
    private String merchantId = "";
    private String appCode = "";
    private boolean isCallBack;
    /**
     * Starts empty. A failed, blank or unparsable reply leaves it empty, so the callback reports
     * an error status rather than SUCCESS. Package-private.
     */
    LinkedHashMap<String, String> resultMap = new LinkedHashMap();
    private ProgressDialog progressDialog;
    /**
     * Shared by every instance. After a successful parse it points at the same map object as that
     * task's resultMap. A failed run leaves the previous list in place.
     */
    public static LinkedHashMap<String,String> countriesListdata = new LinkedHashMap<>();

    public DownloadCountryListTask(Activity activity, String loginId, String password, String idServerUrl, String merchantId, Boolean isProgressVisible,
                                   boolean isCallback, String appCode) {
        this.loginId = loginId;
        this.password = password;
        this.idServerUrl = idServerUrl;
        this.merchantId = merchantId;
        this.activityContext = activity;
        this.isProgressVisible = isProgressVisible;
        this.isCallBack = isCallback;
        this.appCode = appCode;
        progressDialog = new ProgressDialog(activity);
    }

    /**
     * Walks the reply as pull-parser events and keeps only the text of Field_Values elements. Each
     * text is split on commas: the second part becomes the key, and the first part, upper-cased
     * with Locale.ROOT so the device language has no effect, becomes the value. Example: "ab,Xy"
     * gives "Xy" -> "AB". Text with fewer than two parts throws ArrayIndexOutOfBoundsException,
     * which is not caught here and reaches the caller's catch. A repeated key overwrites the
     * earlier value but keeps its first position in the LinkedHashMap.
     */
    private Map<String, String> convertTransformedXMLToMap(String xmlData) {
        Map<String, String> xmlAsMap = new LinkedHashMap<>();
        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
            // With namespace processing on, getName returns the local name, so a prefixed
            // Field_Values tag still matches.
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(xmlData));
            String data = "";
            String currentTag = "";
            int event = xmlPullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = xmlPullParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // Clearing the text at each opening tag means a closing tag only sees text
                        // read since the most recent opening tag.
                        data = null;
                        currentTag = name;
                        break;
                    // currentTag is the most recently opened element, not the one being closed.
                    // Resetting data to "" after every closing tag keeps an enclosing element from
                    // reusing a child's text.
                    case XmlPullParser.END_TAG:
                        if (!StringHelper.isBlank(data))
                            data = data.replaceAll("[\n@]", "");
                        // Newlines and '@' characters are stripped before the blank test, so text
                        // made only of them is dropped.
                        if (!StringHelper.isBlank(data)) {
                            if ("Field_Values".equalsIgnoreCase(currentTag)) {
                                // The parts are not trimmed, so "a, b" yields the key " b" and the
                                // value "A".
                                xmlAsMap.put(data.split(",")[1], data.split(",")[0].toUpperCase(Locale.ROOT));
                            }
                        }
                        data = "";
                        break;
                    case XmlPullParser.TEXT:
                        data = xmlPullParser.getText();
                        break;
                }
                event = xmlPullParser.next();
            }
            // A reply cut off inside an element ends with that element still open.
            if (xmlPullParser.getDepth() > 0)
                throw new XmlPullParserException("Unexpected end of document");
        } catch (XmlPullParserException | IOException e) {
            // Parser and read errors become an unchecked exception, which
            // downloadCountryListRequest catches, so both maps keep their previous contents.
            throw new RuntimeException(e);
        }
        return xmlAsMap;
    }

    /**
     * Runs on the AsyncTask worker thread. The callback is posted after the try block, so the
     * listener is told even when building, encrypting, sending or parsing failed.
     */
    private void downloadCountryListRequest() {
        try {
            // If resolving the URL throws, the failure is only logged and the request goes to the
            // URL as given.
            idServerUrl = HttpRequester.idsServiceUrl(idServerUrl);
        } catch (Exception e) {
            Log.d("DownloadCountryListTask", "DownloadCountryListTask Exc : " + e);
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
            // generateRequestXML always returns a non-empty string, so the XML is always encrypted
            // before sending.
            String data = requestBuilder.sendRequest(encryptData.apply(xmlRequest), idServerUrl, false);
            // A blank or unparsable response leaves both resultMap and countriesListdata as they were.
            if (!StringHelper.isBlank(data)) {
                // The cast holds because convertTransformedXMLToMap always builds a LinkedHashMap.
                resultMap = (LinkedHashMap<String, String>) convertTransformedXMLToMap(data);
                // Both fields now reference one map object, so a change made through either is
                // seen through the other.
                countriesListdata = resultMap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isCallBack) {
            // Listener methods are invoked on the UI thread, not the worker thread.
            activityContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Prefers the SDK's image-processing response listener. When the SDK instance
                    // or that listener is null, the general SDK response listener is cast to
                    // DownloadCountryResultListener and used instead.
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        // A non-empty map reports SUCCESS. An empty map reports the code held in
                        // Constants.ServerResponseStatusCode, or SOME_ERROR_OCCURRED when that is
                        // null. Example: a reply with three Field_Values rows gives SUCCESS and
                        // three entries, while a send that threw leaves the initial empty map and
                        // an error status.
                        if (resultMap.isEmpty()) {
                            if (Constants.ServerResponseStatusCode == null) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onDownloadCountryResultAvailable(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                            } else {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onDownloadCountryResultAvailable(resultMap, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
                            }
                        } else {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onDownloadCountryResultAvailable(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        }
                    } else {
                        // Same status rules as above, applied to the fallback listener.
                        if (resultMap.isEmpty()) {
                            if (Constants.ServerResponseStatusCode == null) {
                                ((DownloadCountryResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onDownloadCountryResultAvailable(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                            } else {
                                ((DownloadCountryResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onDownloadCountryResultAvailable(resultMap, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
                            }

                        } else {
                            ((DownloadCountryResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onDownloadCountryResultAvailable(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        }
                    }

                }
            });
        }
    }

    // Escapes XML special characters so values cannot alter the request structure
    private static String escapeXml(String value) {
        // A null value stays null, and the concatenation in generateRequestXML then writes the
        // text "null".
        if (value == null) {
            return null;
        }
        // '&' must be replaced first. Otherwise the '&' of "&lt;" and the other entities added
        // later would be escaped again into "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Builds the GET_COUNTRYLIST_WITH_COUNTRYCODES report request with login id, application code,
     * password and merchant id escaped into it. Example: loginId "a&b" is written as
     * <Login_Id>a&amp;b</Login_Id>. The result is plain XML; encryption happens in
     * downloadCountryListRequest.
     */
    protected String generateRequestXML(String loginId, String password, String merchantId) {
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<Interface><Data_Interface><GetReportRQ><Security_Data><Unique_Data><Login_Data>");
        xmlBuilder.append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>").append("<Application_Code>" + escapeXml(appCode) + "</Application_Code>").
                append("</Login_Data></Unique_Data>").append("<Password>" + escapeXml(password) + "</Password>").append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>")
                .append("</Security_Data><ReportRequest_Data><Report_Name>GET_COUNTRYLIST_WITH_COUNTRYCODES</Report_Name><Report_Output><Skip_Filter>N</Skip_Filter><Report_Output_Type><On_Line>Y</On_Line></Report_Output_Type></Report_Output></ReportRequest_Data></GetReportRQ></Data_Interface></Interface>");
        return xmlBuilder.toString();
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        // Does the whole job synchronously on the worker thread, including posting the callback to
        // the UI thread.
        downloadCountryListRequest();
        // No value is produced, so onPostExecute receives null.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

    }
}
