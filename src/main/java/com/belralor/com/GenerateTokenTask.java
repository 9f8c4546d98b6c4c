/*
 * Requests an auth token tied to a hardware id and keeps it for later requests. doInBackground
 * runs generateToken, which builds a Generate_Token XML, sends it through
 * NativeChecker.processXmlRequest and parses a non-blank reply. saveAuthToken copies any
 * Auth_Token entry into the TOKEN preference before the UI-thread Runnable reports the map. The
 * static buildAuthTokenXml reads that preference back, so other requests, such as the draft
 * request, can carry the token.
 */
package com.belralor.com;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.GenerateTokenListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.Response;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.security.NativeChecker;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.PreferenceUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * AsyncTask that posts a Generate_Token request, stores any returned Auth_Token under the "TOKEN"
 * preference and reports the result to an SDK listener.
 */
public class GenerateTokenTask extends AsyncTask<String, Void, String> {

    private String dataType = "";
    private String loginId = "";
    private String password = "";
    private String serverUrl = "";
    private String merchantId = "";
    private String productId = "";
    private String formTag = "";
    /**
     * Sent twice: as Hardware_Id in Security_Data and as HardWare_ID inside Generate_Token.
     */
    private String hardwareId = "";
    private Activity activity = null;


    public GenerateTokenTask(Activity activity, String loginId, String password, String serverUrl, String merchantId, String productId, String formTag, String dataType, String hardwareId) {
        this.loginId = loginId;
        this.password = password;
        this.serverUrl = serverUrl;
        this.merchantId = merchantId;
        this.productId = productId;
        this.formTag = formTag;
        this.dataType = dataType;
        this.activity = activity;
        this.hardwareId = hardwareId;


    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Called on the UI thread before doInBackground. generateToken calls it again for the
        // FormKey element and for processXmlRequest.
        FormKeyManager.getOrCreateFormKeyV3();

    }


    /**
     * As in the OTP task, the listener is called once in every case: an exception or a blank reply
     * reports the empty map with a failure status.
     */
    private void generateToken() {
        long startTime;
        long endTime;
        // Replaced only by a parsed non-blank reply; an exception anywhere in the try leaves it
        // empty.
        Map response = new HashMap();

        try {

            String additionDataStr = "";

            startTime = System.currentTimeMillis();
            additionDataStr = CommonUtils.getAdditionDataXMLNode(dataType,
                    loginId, merchantId, activity);

            StringBuilder requestXmlBuilder = new StringBuilder();
            requestXmlBuilder.append("<ThirdPartyFormUpdateRQ><Security_Data><Unique_Data>");
            requestXmlBuilder.append("<Login_Data>");
            requestXmlBuilder.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>");
            // The application code comes from Constants.APP_CODE, not from the constructor.
            requestXmlBuilder.append("<Application_Code>" + Constants.APP_CODE + "</Application_Code>");
            requestXmlBuilder.append("</Login_Data>");
            requestXmlBuilder.append("</Unique_Data>");
            requestXmlBuilder.append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>");
            requestXmlBuilder.append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>");
            requestXmlBuilder.append("<Hardware_Id>" + StringEscapeUtils.escapeXml10(hardwareId) + "</Hardware_Id>");


            requestXmlBuilder.append("</Security_Data><FormDetails>");
            requestXmlBuilder.append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>");
            requestXmlBuilder.append("<ProductId>" + StringEscapeUtils.escapeXml10(productId) + "</ProductId>");
            requestXmlBuilder.append("<" + formTag + ">");

            requestXmlBuilder.append("<IDmission_Image_Processing>");
            // The order here is the capture signature node, then Generate_Token, then the barcode
            // XML; the OTP request has no Generate_Token block.
            requestXmlBuilder.append(ImageProcessingSDK.getCaptureSignatureNode());

            requestXmlBuilder.append("<Generate_Token>");
            requestXmlBuilder.append("<HardWare_ID>" + StringEscapeUtils.escapeXml10(hardwareId) + "</HardWare_ID>");
            requestXmlBuilder.append("</Generate_Token>");

            requestXmlBuilder.append(BarcodeScanActivity.buildBarcodeXml());
            //additional data
            requestXmlBuilder.append("<Additional_Data>");
            requestXmlBuilder.append(additionDataStr);
            requestXmlBuilder.append("</Additional_Data>");
            requestXmlBuilder.append("</IDmission_Image_Processing>");
            //end additional data

            requestXmlBuilder.append("</" + formTag + ">");
            // Sends Y here, where the OTP request sends N.
            requestXmlBuilder.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
            requestXmlBuilder.append("<SearchName>Generate_Token</SearchName>");


            // Same rule as the other requests. A non-numeric coordinate throws, and the request is
            // skipped; the empty map is reported.
            if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit()) && Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0 && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
                requestXmlBuilder.append("<GeoLocationDetail>");
                requestXmlBuilder.append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>");
                requestXmlBuilder.append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>");
                requestXmlBuilder.append("</GeoLocationDetail>");
            }// capture geolocation to server


            requestXmlBuilder.append("</FormDetails></ThirdPartyFormUpdateRQ>");


            // Same NativeChecker call as the OTP task, with the session data value, server URL and
            // form key; the reply comes back as a string.
            String responseStr = new NativeChecker().processXmlRequest(requestXmlBuilder.toString(), SessionStore.loadDataValue(Idm.getContext()), serverUrl, FormKeyManager.getOrCreateFormKeyV3(), false, Idm.getContext());


            endTime = System.currentTimeMillis();
            if (!StringHelper.isBlank(responseStr)) {

                final Map parsedResponse = XmlResponseParser.parseCompanyParameters(responseStr);
                response = parsedResponse;


                // Runs on the background thread before the Runnable is posted, so the TOKEN
                // preference is written before the listener is called.
                saveAuthToken(parsedResponse, hardwareId);
            }


        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Copied to a final local because response is reassigned above, and the anonymous Runnable
        // can capture only effectively final variables.
        final Map tokenResponse = response;
        // Reports SUCCESS for any response that parses to a non-empty map, even one that holds no
        // Auth_Token. An empty map reports Constants.ServerResponseStatusCode when set, else
        // SOME_ERROR_OCCURRED.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Response status = ResponseStatusCode.getResponse(!tokenResponse.isEmpty() ? ResponseStatusCode.SUCCESS
                        : Constants.ServerResponseStatusCode == null ? ResponseStatusCode.SOME_ERROR_OCCURRED : Constants.ServerResponseStatusCode);
                // The image-processing listener is used when the SDK instance and that listener
                // exist. Otherwise the SDK response listener is cast to GenerateTokenListener and
                // must implement it.
                if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onGenerateTokenFinished(tokenResponse, status);
                } else {
                    ((GenerateTokenListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onGenerateTokenFinished(tokenResponse, status);
                }
            }
        });

        if (!response.isEmpty()) {

        } else {

        }

    }


    @Override
    protected String doInBackground(String... params) {
        // The result reaches callers only through the listener; the return value is always null.
        generateToken();
        return null;
    }


    /**
     * Scans every entry and stores under TOKEN the value of any key equal to Auth_Token, ignoring
     * case, using activity as the context. A null or empty map, or one without such a key, leaves
     * the stored token as it was; if several keys match, the last one iterated wins. Keys and
     * values are cast to String, so another type throws ClassCastException. generateToken's catch
     * swallows that exception, and because response is already set, the listener still receives
     * the parsed map.
     */
    public void saveAuthToken(Map response, String hardwareId) {
        if (response != null && !response.isEmpty()) {
            Iterator i = response.entrySet().iterator();

            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();


                String tag = (String) entry.getKey();

                String value = (String) entry.getValue();
                if (tag.equalsIgnoreCase("Auth_Token")) {
                    PreferenceUtils.setPreference(activity, "TOKEN", value);
                }
            }
        }
    }


    /**
     * Returns the Auth_Token and Hardware_Id elements when a non-blank TOKEN preference exists,
     * and an empty string otherwise. The token is read from the preference a second time for the
     * element. The hardware id comes from ImageProcessingSDK.getHardwareId, not from a task field.
     * On an exception, the trace is printed and whatever was appended so far is returned.
     */
    public static String buildAuthTokenXml() {

        StringBuilder requestXmlBuilder = new StringBuilder();

        try {

            if (!StringHelper.isBlank(PreferenceUtils.getPreference(Idm.getContext(), "TOKEN", ""))) {


                requestXmlBuilder.append("<Auth_Token>" + PreferenceUtils.getPreference(Idm.getContext(), "TOKEN", "") + "</Auth_Token>");
                requestXmlBuilder.append("<Hardware_Id>" + ImageProcessingSDK.getHardwareId() + "</Hardware_Id>");

            } else {

                requestXmlBuilder.append("");

            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }


        return requestXmlBuilder.toString();
    }

}
