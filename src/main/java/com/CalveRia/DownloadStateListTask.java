/*
 * Fetches the states of one country from the ID service on a worker thread and reports them to a
 * result listener. doInBackground calls downloadStateListRequest. That method resolves the service
 * URL, builds a STATES report request carrying countryCode, encrypts and sends it, then parses the
 * XML reply with convertTransformedXMLToMap. A non-blank reply that parses replaces both the
 * instance resultMap and the static stateListdata, so all tasks share the latest list. When built
 * with the callback flag, the task then posts the outcome to the UI thread, whether or not the
 * request succeeded.
 */
package com.CalveRia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.fenmevia.appit.Constants;
import com.fenmevia.client.DownloadStateResultListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.videorecording.VideoData;
import com.belralor.com.AesEncryptor;
import com.belralor.com.HttpRequester;
import com.belralor.com.StringHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * As an AsyncTask, each instance can be executed once. The request, the parsing and the callback
 * posting all run from doInBackground.
 */
public class DownloadStateListTask extends AsyncTask<String, String, String> {

    private Activity activityContext;
    private boolean isProgressVisible;
    private String loginId = "";
    private String password = "";
    private String idServerUrl = "";
    private String merchantId = "";
    private String appCode = "";
    private boolean isCallBack;
    /**
     * Written as the STATES_COUNTRY_CODE report parameter and escaped like the other request
     * values.
     */
    private String countryCode;
    /**
     * Starts empty, so a failed, blank or unparsable reply leaves it empty and the callback
     * reports an error status. Package-private.
     */
    LinkedHashMap<String, String> resultMap = new LinkedHashMap();
    private ProgressDialog progressDialog;
    /**
     * Shared by every instance. After a successful parse it points at the same map object as that
     * task's resultMap.
     */
    public static LinkedHashMap<String,String> stateListdata = new LinkedHashMap<>();

    public DownloadStateListTask(Activity activity, String loginId, String password, String idServerUrl, String merchantId, String countryCode, boolean isProgressVisible,
                                 boolean isCallback, String appCode) {
        this.loginId = loginId;
        this.password = password;
        this.idServerUrl = idServerUrl;
        this.merchantId = merchantId;
        this.activityContext = activity;
        this.isCallBack = isCallback;
        this.appCode = appCode;
        this.countryCode = countryCode;
        this.isProgressVisible = isProgressVisible;
        progressDialog = new ProgressDialog(activity);
    }

    /**
     * Keeps only the text of Field_Values elements. Each text is split on commas: the first part
     * is the key and the third part the value, with no case change; the second part is ignored.
     * Example: "k,m,v" gives "k" -> "v". Fewer than three parts throws
     * ArrayIndexOutOfBoundsException, which downloadStateListRequest catches. A repeated key
     * overwrites its value but keeps its first position.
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
                    // currentTag is the last opened element, not the one being closed. Resetting
                    // data to "" afterwards keeps an enclosing element from reusing a child's
                    // text.
                    case XmlPullParser.END_TAG:
                        if (!StringHelper.isBlank(data))
                            data = data.replaceAll("[\n@]", "");
                        // Newlines and '@' characters are removed before the blank test, so text
                        // made only of them is dropped.
                        if (!StringHelper.isBlank(data)) {
                            if ("Field_Values".equalsIgnoreCase(currentTag)) {
                                // Parts are not trimmed, so "k, m, v" gives the key "k" and the
                                // value " v".
                                xmlAsMap.put(data.split(",")[0], data.split(",")[2]);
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
            e.printStackTrace();
            // The stack trace is printed and the error rethrown unchecked;
            // downloadStateListRequest catches it, so both maps keep their previous contents.
            throw new IllegalStateException(e);
        }
        return xmlAsMap;
    }

    /**
     * Runs on the worker thread. The callback is posted after the try block, so the listener is
     * told even when building, encrypting, sending or parsing failed.
     */
    private void downloadStateListRequest() {
        try {
            // If resolving the URL throws, the failure is only logged and the request goes to the
            // URL as given.
            idServerUrl = HttpRequester.idsServiceUrl(idServerUrl);
        } catch (Exception e) {
            Log.d("DownloadStateListTask", "DownloadStateListTask Exc : " + e);
        }
        try {
            // countryCode and appCode are read from fields inside generateRequestXML; only the
            // three credential values are passed.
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
            // A blank or unparsable response leaves resultMap and stateListdata unchanged.
            if (!StringHelper.isBlank(data)) {
                // The cast holds because convertTransformedXMLToMap always builds a LinkedHashMap.
                resultMap = (LinkedHashMap<String, String>) convertTransformedXMLToMap(data);
                // Both fields now reference one map object, so a change made through either is
                // visible through the other.
                stateListdata = resultMap;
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
                    // DownloadStateResultListener and used instead.
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        // A non-empty map reports SUCCESS. An empty map reports
                        // Constants.ServerResponseStatusCode, or SOME_ERROR_OCCURRED when that is
                        // null. Example: two parsed rows give SUCCESS with two entries, while a
                        // send that threw leaves the initial empty map and an error status.
                        if (resultMap.isEmpty()) {
                            if (Constants.ServerResponseStatusCode == null) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onDownloadStateResultAvailable(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                            } else {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onDownloadStateResultAvailable(resultMap, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
                            }
                        } else {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onDownloadStateResultAvailable(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        }
                    } else {
                        // Same status rules as above, applied to the fallback listener.
                        if (resultMap.isEmpty()) {
                            if (Constants.ServerResponseStatusCode == null) {
                                ((DownloadStateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onDownloadStateResultAvailable(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                            } else {
                                ((DownloadStateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onDownloadStateResultAvailable(resultMap, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
                            }
                        } else {
                            ((DownloadStateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onDownloadStateResultAvailable(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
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
        // Example: "<a&b>" becomes "&lt;a&amp;b&gt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Builds the STATES report request with the escaped credentials, application code and country
     * code. Example: countryCode "X'Y" is written as <Parameter_Value>X&apos;Y</Parameter_Value>.
     * The result is plain XML; encryption happens in downloadStateListRequest.
     */
    protected String generateRequestXML(String loginId, String password, String merchantId) {
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<Interface><Data_Interface><GetReportRQ><Security_Data><Unique_Data><Login_Data>");
        xmlBuilder.append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>").append("<Application_Code>" + escapeXml(appCode) + "</Application_Code>").
                append("</Login_Data></Unique_Data>").append("<Password>" + escapeXml(password) + "</Password>").append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>")
                .append("</Security_Data><ReportRequest_Data><Report_Name>STATES</Report_Name><Report_Parameters><Parameter_Name>STATES_COUNTRY_CODE</Parameter_Name>").append("<Parameter_Value>" + escapeXml(countryCode) + "</Parameter_Value>").append("</Report_Parameters><Report_Output><Skip_Filter>N</Skip_Filter><Report_Output_Type><On_Line>Y</On_Line></Report_Output_Type></Report_Output></ReportRequest_Data></GetReportRQ></Data_Interface></Interface>");
        return xmlBuilder.toString();
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        // Does the whole job synchronously on the worker thread, including posting the callback.
        downloadStateListRequest();
        // No value is produced, so onPostExecute receives null.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

    }
}
