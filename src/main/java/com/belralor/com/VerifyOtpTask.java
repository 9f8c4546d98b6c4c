/*
 * An AsyncTask that sends an OTP verification request and reports the result to the SDK's
 * listener. onPreExecute asks FormKeyManager for the form key before the background work starts.
 * The background step builds a ThirdPartyFormUpdateRQ XML document from the constructor values,
 * other SDK parts and optional initial GPS data. It sends the document through NativeChecker
 * together with stored session data and the license key, and parses a non-blank reply into the
 * shared response map. The result is then posted to the UI thread, where the map's state and
 * Constants.ServerResponseStatusCode decide which status code the listener receives.
 */
package com.belralor.com;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VerifyOTPListener;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.security.NativeChecker;
import com.fenmevia.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class VerifyOtpTask extends AsyncTask<String, String, String> {

    private String additionData = "";
    private String loginId = "";
    private String password = "";
    private String licenseKey = "";
    private String merchantId = "";
    private String productId = "";
    private String formTag = "";
    private String receivedOtp = "";
    /**
     * The Activity that this task uses to post its result.
     */
    private Activity activity;
    /**
     * Starts empty and stays empty when the request fails or the reply is blank; an empty map is
     * what selects the error path.
     */
    Map response = new HashMap<>();

    public VerifyOtpTask(Activity activity, String loginId, String password, String licenseKey, String merchantId, String productId, String formTag,
                         String additionData, String receivedOtp) {
        this.loginId = loginId;
        this.password = password;
        this.licenseKey = licenseKey;
        this.merchantId = merchantId;
        this.productId = productId;
        this.formTag = formTag;
        this.additionData = additionData;
        this.activity = activity;
        this.receivedOtp = receivedOtp;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground; the returned key is not kept here.
        FormKeyManager.getOrCreateFormKeyV3();
    }


    @Override
    protected String doInBackground(String... params) {
        sendVerifyOtpRequest();
        // Returns null because the result is passed to the listener from sendVerifyOtpRequest, not
        // through onPostExecute.
        return null;
    }

    private void sendVerifyOtpRequest() {
        try {
            // Built first, so if it throws, no request is sent but the error callback still runs.
            final String additionDataNode = CommonUtils
                    .getAdditionDataXMLNode(additionData, loginId, merchantId, activity);
            StringBuilder sb = new StringBuilder();
            sb.append("<ThirdPartyFormUpdateRQ>");
            sb.append("<Security_Data>");
            sb.append("<Unique_Data>");
            // User values go through xmlText, while APP_CODE and the form key are inserted as they
            // are.
            sb.append("<Login_Data>").append("<Login_Id>" + xmlText(loginId) + "</Login_Id>")
                    .append("<Application_Code>" + Constants.APP_CODE + "</Application_Code>")
                    .append("</Login_Data>");
            sb.append("</Unique_Data>").append("<Password>" + xmlText(password) + "</Password>")
                    .append("<Merchant_Id>" + xmlText(merchantId) + "</Merchant_Id>");

            sb.append("</Security_Data>");
            sb.append("<FormDetails>").append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>")
                    .append("<ProductId>" + xmlText(productId) + "</ProductId>");
            // formTag is used unescaped as an element name, so it must already be a valid XML
            // name.
            sb.append("<" + formTag + ">");
            sb.append("<IDmission_Image_Processing>");
            // These two fragments come from other SDK components and are inserted as ready-made
            // XML.
            sb.append(ImageProcessingSDK.getCaptureSignatureNode());
            sb.append(BarcodeScanActivity.buildBarcodeXml());
            sb.append("<Generate_and_Verify_OTP>").append("<Received_OTP>" + xmlText(receivedOtp) + "</Received_OTP>").append("</Generate_and_Verify_OTP>");
            sb.append("<Additional_Data>").append(additionDataNode).append("</Additional_Data>");
            sb.append("</IDmission_Image_Processing>");
            sb.append("</" + formTag + ">");
            sb.append("<IsManualOnlineCall>N</IsManualOnlineCall><SearchName>" + "Verify_OTP" + "</SearchName>");

            //Send the device Initial Latitude and Longitude here
            if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit())
                    && Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0 && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
                // Location is sent only when both values are non-blank and non-zero. A non-numeric
                // value throws, which skips the request but still reports the empty result.
                sb.append("<GeoLocationDetail>")
                        .append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>")
                        .append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>")
                        .append("</GeoLocationDetail>");
            }

            sb.append("</FormDetails>").append("</ThirdPartyFormUpdateRQ>");
            NativeChecker nativeChecker = new NativeChecker();

            // The reply comes back as a string; the stored session data and license key go with
            // the request.
            String responseString = nativeChecker.processXmlRequest(sb.toString(),
                    SessionStore.loadDataValue(Idm.getContext()), licenseKey,
                    FormKeyManager.getOrCreateFormKeyV3(), false,Idm.getContext());

            // Only a non-blank reply is parsed; otherwise the map stays empty.
            if (!StringHelper.isBlank(responseString)) {
                response = XmlResponseParser.parseCompanyParameters(responseString);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The callback is posted on every path, including after a caught exception.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Any non-empty map is reported as SUCCESS, whatever its entries are.
                if (!response.isEmpty()) {
                    // The image processing response listener is preferred. Otherwise the SDK
                    // response listener is cast to VerifyOTPListener, so it has to implement that
                    // interface.
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVerifyOTPFinished(response, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    } else {
                        ((VerifyOTPListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVerifyOTPFinished(response, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                } else {
                    // With an empty map, a missing server status gives SOME_ERROR_OCCURRED;
                    // otherwise the recorded server status code is passed on.
                    if (Constants.ServerResponseStatusCode == null) {
                        if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVerifyOTPFinished(response, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));

                        } else {
                            ((VerifyOTPListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVerifyOTPFinished(response, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        }
                    } else {

                        if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVerifyOTPFinished(response, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
                        } else {
                            ((VerifyOTPListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVerifyOTPFinished(response, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
                        }
                    }
                }
            }
        });


        response.isEmpty();
    }

    /**
     * Null stays null, which string concatenation then writes as the text "null". Any other value
     * has its markup characters escaped, so "a<b" becomes "a&lt;b".
     */
    private static String xmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }


}
