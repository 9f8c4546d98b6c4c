/*
 * Sends a fingerprint verification form to serverUrl in the background and reports the result on
 * the UI thread. doInBackground runs submitVerification, which builds the XML with
 * buildVerificationXml, encrypts it with AesEncryptor, posts it through HttpRequester and parses a
 * non-blank reply with XmlResponseParser into the result field. The Runnable posted afterwards
 * reads that field. An empty map goes to the listener as an error. A non-empty one goes as
 * success, after the form key is cleared if clearOnSuccess is set.
 */
package com.belralor.com;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenmevia.appit.Constants;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.FingerprintVerificationListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.videorecording.VideoData;

import java.util.HashMap;
import java.util.Map;

public class FingerprintVerificationTask extends AsyncTask<String, Integer, String> {

    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String serverUrl = "";
    private String merchantId = "";
    private String productId = "";
    private String formTag = "";
    private String additionalData = "";
    /**
     * True adds the Draft transition; false marks the request with IsManualOnlineCall set to Y
     * instead.
     */
    private boolean draft = false;
    /**
     * When true, a non-empty result clears the form key before the listener is called; an empty
     * result never clears it.
     */
    private boolean clearOnSuccess = true;
    private Activity activity;
    /**
     * A field rather than a local because the posted Runnable reads it after the background work
     * ends; it stays the empty map unless a non-blank reply is parsed.
     */
    Map result = new HashMap();

    public FingerprintVerificationTask(Activity activity, String loginId, String password, String applicationCode, String serverUrl, String merchantId, String productId, String formTag, String additionalData, boolean draft, boolean clearOnSuccess) {
        this.activity = activity;
        this.loginId = loginId;
        this.password = password;
        this.applicationCode = applicationCode;
        this.serverUrl = serverUrl;
        this.merchantId = merchantId;
        this.productId = productId;
        this.formTag = formTag;
        this.additionalData = additionalData;
        this.draft = draft;

        this.clearOnSuccess = clearOnSuccess;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        FormKeyManager.getOrCreateFormKeyV3();
    }

    /**
     * Runs on the background thread. Building, encrypting, sending and parsing all sit in one try,
     * and the UI Runnable is posted after it, so every run ends in a listener call.
     */
    private void submitVerification() {
        try {
            String requestBody = buildVerificationXml(loginId, applicationCode, password, merchantId, productId, formTag, additionalData, draft);

            // Encrypt the request body before sending it
            if (requestBody != null && !requestBody.isEmpty()) {
                // buildVerificationXml never returns an empty string, so this step runs on every
                // submission. The XML is encoded as UTF-8 bytes, and the three VideoData values
                // come from new instances.
                AesEncryptor encryptor = new AesEncryptor(128, 50);
                try {
                    requestBody = encryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(),
                            requestBody.getBytes("UTF-8"));
                } catch (Exception e1) {
                    // If encryption fails, nothing is sent, neither the plain XML nor an empty
                    // body; the catch below handles it.
                    e1.printStackTrace();
                    throw new RuntimeException(e1);
                }
            }

            HttpRequester requester = new HttpRequester(true);
            // The encrypted string is posted as the body; a blank reply leaves result empty, which
            // the UI step reports as a failure.
            String response = requester.sendRequest(requestBody , serverUrl);

            // Parse the XML response
            if (!StringHelper.isBlank(response)) {
                result = XmlResponseParser.parseCompanyParameters(response);
            }

        } catch (
                Exception e) {
            // Build, network, parse and coordinate parsing errors all land here too, leaving
            // result empty.
            e.printStackTrace();
        }


        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // An empty map is the failure signal. The status comes from
                // Constants.ServerResponseStatusCode when it is set; otherwise SOME_ERROR_OCCURRED
                // is used.
                if (result.isEmpty()) {
                    // The image-processing listener is preferred when the SDK instance has one.
                    // Otherwise the code needs a non-null SDK instance whose response listener
                    // implements FingerprintVerificationListener, or the call throws.
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        if (Constants.ServerResponseStatusCode == null) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
                                    .onFingerprintVerificationFinished(result,
                                            ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        } else {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
                                    .onFingerprintVerificationFinished(result,
                                            ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
                        }
                    } else {//Normal SDK Response
                        if (Constants.ServerResponseStatusCode == null) {

                            ((FingerprintVerificationListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintVerificationFinished(result,
                                    ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        } else {
                            ((FingerprintVerificationListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintVerificationFinished(result,
                                    ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
                        }
                    }
                } else {
                    if (clearOnSuccess) {
                        FormKeyManager.clearFormKeyV3();
                    }

                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
                                .onFingerprintVerificationFinished(result, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    } else {
                        //Normal SDK Response
                        ((FingerprintVerificationListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintVerificationFinished(result, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                }
            }
        });
    }

    @Override
    protected String doInBackground(String... strings) {
        // Parameters are ignored and null is returned; results reach callers only through the
        // listener.
        submitVerification();
        return null;
    }

    /**
     * Login id, application code, password, merchant id and product id pass through xmlText.
     * formTag, the form key and the helper nodes are inserted as given, so formTag must be a valid
     * XML element name.
     */
    protected String buildVerificationXml(String loginId, String applicationCode, String password, String merchantId, String productId, String formTag, String additionalData, boolean draft) {
        String additionalXml = CommonUtils.getAdditionDataXMLNode(additionalData, loginId, merchantId, activity);

        String biometricVerificationNode = CommonUtils.getBiometricVerificationXMLNode();

        StringBuilder xmlBuilder = new StringBuilder();
        // Start structure
        xmlBuilder.append("<ThirdPartyFormUpdateRQ><Security_Data><Unique_Data><Login_Data>");
        xmlBuilder.append("<Login_Id>" + xmlText(loginId) + "</Login_Id>");
        xmlBuilder.append("<Application_Code>" + xmlText(applicationCode) + "</Application_Code>");
        xmlBuilder.append("</Login_Data></Unique_Data>");
        xmlBuilder.append("<Password>" + xmlText(password) + "</Password>");
        xmlBuilder.append("<Merchant_Id>" + xmlText(merchantId) + "</Merchant_Id>");
        xmlBuilder.append("</Security_Data><FormDetails>");
        xmlBuilder.append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>");
        xmlBuilder.append("<ProductId>" + xmlText(productId) + "</ProductId>");
        xmlBuilder.append("<" + formTag + ">");
        xmlBuilder.append("<IDmission_Image_Processing>");
        xmlBuilder.append(ImageProcessingSDK.getCaptureSignatureNode());
        xmlBuilder.append(BarcodeScanActivity.buildBarcodeXml());
        xmlBuilder.append("<Additional_Data>");
        xmlBuilder.append(additionalXml);
        xmlBuilder.append("</Additional_Data>");
        // The biometric verification node comes last inside the image-processing element, after
        // Additional_Data.
        xmlBuilder.append(biometricVerificationNode);
        xmlBuilder.append("</IDmission_Image_Processing>");
        xmlBuilder.append("</" + formTag + ">");
        // Add transition based on draft flag
        if (draft) {
            xmlBuilder.append("<Transition><Name>Draft</Name></Transition>");
        } else {
            xmlBuilder.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
        }

        // CustomerBioVerification is used for both draft and final requests.
        xmlBuilder.append("<SearchName>CustomerBioVerification</SearchName>");

        // Geo location
        if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit())
                && Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0 && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
            // Added only when both coordinates are non-blank and parse to non-zero floats, so
            // "0.0" with "12.5" drops it; a non-numeric value throws, and the run is reported as
            // failed.
            xmlBuilder.append("<GeoLocationDetail>").append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>")
                    .append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>").append("</GeoLocationDetail>");
        }

        xmlBuilder.append("</FormDetails></ThirdPartyFormUpdateRQ>");
        return xmlBuilder.toString();
    }

    /**
     * Null passes through and prints as null in the XML; other text has &, <, >, quote and
     * apostrophe replaced by entities through TextUtils.htmlEncode.
     */
    private static String xmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }


}
