/*
 * An AsyncTask that builds an IDS_DRAFT form request and encrypts it with AesEncryptor using
 * VideoData values. The encrypted request goes out through HttpRequester with the given key, and
 * the reply is parsed into a map. The map is handed to an SDK listener on the UI thread with a
 * status. onPreExecute creates the form key first, and doInBackground then runs sendVerifyToken.
 */
package com.belralor.com;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenmevia.appit.Constants;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.Response;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VerifyTokenListener;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.videorecording.VideoData;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringEscapeUtils;

public class VerifyTokenTask extends AsyncTask<String, Void, String> {

    private String loginId;
    private Activity activity;
    /**
     * Passed as the second argument to sendRequest along with the encrypted request.
     */
    private String key;
    private String password;
    private String merchantId;
    private String productId;
    private String formNodeName;
    private String additionData;
    private String extraData;

    public VerifyTokenTask(Activity activity, String loginId, String password, String key, String merchantId, String productId, String formNodeName, String additionData, String extraData) {
        this.loginId = loginId;
        this.password = password;
        this.key = key;
        this.merchantId = merchantId;
        this.productId = productId;
        this.formNodeName = formNodeName;
        this.additionData = additionData;
        this.activity = activity;
        this.extraData = extraData;
    }

    /**
     * Runs on the worker thread. Any exception while building, encrypting or sending is printed,
     * and then, as after a blank response, the listener is called with the empty map.
     */
    private void sendVerifyToken() {
        Map<String, String> resultMap = new HashMap<>();
        try {
            // Constants.APP_CODE is passed as the application code, which buildVerifyRequest then
            // escapes.
            String verifyRequest = buildVerifyRequest(loginId, Constants.APP_CODE, password, merchantId, productId, formNodeName, extraData);
            // The lambda is cast to Function and applied to the request at once. A null or empty
            // request is passed on unchanged, and anything else is encrypted first.
            String response = new HttpRequester(true)
                    .sendRequest(((Function<String, String>) s -> {
                        if (s != null && !s.isEmpty()) {
                            AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                            String encryptedString = "";
                            try {
                                // The request is encrypted from its UTF-8 bytes with the three
                                // VideoData values. A failure is rethrown as a RuntimeException,
                                // which the outer catch handles, so nothing is sent.
                                encryptedString = aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), s.getBytes("UTF-8"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new RuntimeException(e);
                            }
                            return encryptedString;
                        }
                        return s;
                    })
                    .apply(verifyRequest), key);
            // A blank reply leaves resultMap empty, which the callback reports as a failure
            // status.
            if (!StringHelper.isBlank(response)) {
                resultMap = XmlResponseParser.parseCompanyParameters(response);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        final Map<String, String> result = resultMap;
        // Listener callbacks must run on the UI thread. The map is copied into a final
        // local so the Runnable can capture it. Always posted, even after an exception or a
        // blank reply: an empty map reports Constants.ServerResponseStatusCode when set, else
        // SOME_ERROR_OCCURRED.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A non-empty map gives SUCCESS. An empty map gives the stored server status code,
                // or SOME_ERROR_OCCURRED if none is stored.
                Response status = ResponseStatusCode.getResponse(!result.isEmpty() ? ResponseStatusCode.SUCCESS
                        : Constants.ServerResponseStatusCode == null ? ResponseStatusCode.SOME_ERROR_OCCURRED : Constants.ServerResponseStatusCode);
                // The image-processing response listener is preferred when it is set. Otherwise
                // the SDK response listener is cast to VerifyTokenListener.
                if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVerifyTokenFinished(result, status);

                } else
                    ((VerifyTokenListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVerifyTokenFinished(result, status);
            }
        });
        if (!resultMap.isEmpty()) {

        }
    }

    /**
     * Runs on the UI thread before doInBackground, so a form key exists before buildVerifyRequest
     * reads it.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        //create the formKey
        FormKeyManager.getOrCreateFormKeyV3();
    }

    /**
     * Returns null; callers get the result only through the listener.
     */
    @Override
    protected String doInBackground(String... strings) {
        sendVerifyToken();
        return null;
    }

    /**
     * Additional data comes from the additionData field rather than from a parameter. Unlike the
     * employee request, this one has no employee, biometric or face nodes, always sets
     * IsManualOnlineCall to Y, and searches IDS_DRAFT.
     */
    protected String buildVerifyRequest(String loginId, String appCode, String pwd, String merchantId, String productId, String formnodeName, String extraData) {
        String additionalInfo =
                CommonUtils.getAdditionDataXMLNode(additionData, loginId, merchantId, activity);
        StringBuilder requestString = new StringBuilder();
        requestString.append("<ThirdPartyFormUpdateRQ><Security_Data><Unique_Data>");
        requestString.append("<Login_Data>");
        requestString.append("<Login_Id>").append(StringEscapeUtils.escapeXml11(loginId)).append("</Login_Id>");
        // Here the application code is escaped like the other user values, so "A&B" becomes
        // A&amp;B.
        requestString.append("<Application_Code>").append(StringEscapeUtils.escapeXml11(appCode)).append("</Application_Code>");
        requestString.append("</Login_Data>");
        requestString.append("</Unique_Data>");
        requestString.append("<Password>").append(StringEscapeUtils.escapeXml11(pwd)).append("</Password>");
        requestString.append("<Merchant_Id>").append(StringEscapeUtils.escapeXml11(merchantId)).append("</Merchant_Id>");
        // The auth token XML closes out the security block ahead of FormDetails.
        requestString.append(GenerateTokenTask.buildAuthTokenXml());

        requestString.append("</Security_Data><FormDetails>");
        requestString.append("<FormKey>").append(FormKeyManager.getOrCreateFormKeyV3()).append("</FormKey>");
        requestString.append("<ProductId>").append(StringEscapeUtils.escapeXml11(productId)).append("</ProductId>");
        // formnodeName becomes the wrapping element name and is closed after the image-processing
        // block.
        requestString.append("<").append(formnodeName).append(">");
        requestString.append("<IDmission_Image_Processing>");
        requestString.append(ImageProcessingSDK.getCaptureSignatureNode());
        requestString.append(BarcodeScanActivity.buildBarcodeXml());
        requestString.append("<Additional_Data>").append(additionalInfo).append("</Additional_Data>");
        requestString.append("</IDmission_Image_Processing>");
        requestString.append("</").append(formnodeName).append(">");
        requestString.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
        requestString.append("<SearchName>").append("IDS_DRAFT").append("</SearchName>");

        // Add Geolocation details, if they are not blank
        if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit())
                && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit())
                && Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0 && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
            // Reached only when both coordinates parse to nonzero values. A non-numeric value throws
            // NumberFormatException, which reaches the catch in sendVerifyToken, and then no
            // request is sent.
            requestString
                    .append("<GeoLocationDetail>")
                    .append("<Latitude>")
                    .append(GPSCoordinate.getLatitudeInit())
                    .append("</Latitude>")
                    .append("<Longitude>")
                    .append(GPSCoordinate.getLongitudeInit())
                    .append("</Longitude>").append("</GeoLocationDetail>");
        }
        // Closes FormDetails and the root element, opened at the start of the request, so the
        // string is complete before it is encrypted.
        requestString.append("</FormDetails></ThirdPartyFormUpdateRQ>");
        return requestString.toString();
    }

}
