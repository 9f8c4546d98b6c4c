/*
 * Asks the server to generate an OTP for an email or phone contact and passes the outcome to an
 * SDK listener. doInBackground runs generateOtp, which builds a Generate_OTP request XML, sends it
 * through NativeChecker.processXmlRequest and parses a non-blank reply into otpResult. The map is
 * written on the background thread and then read by a Runnable posted to the activity's UI thread.
 * That Runnable chooses the status and calls onGenerateOTPFinished, and it is posted even when the
 * request fails. The activity must be non-null, because it is used both to build the additional
 * data and to post the result.
 */
package com.belralor.com;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.GenerateOTPListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.security.NativeChecker;
import com.fenmevia.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class GenerateOtpTask extends AsyncTask<String, Void, String> {

    private String dataType = "";
    private String loginId = "";
    private String password = "";
    private String serverUrl = "";
    private String merchantId = "";
    private String productId = "";
    private String formTag = "";
    private String email = "";
    private String contactNumber = "";
    private String notificationType = "";
    private Activity activity = null;
    /**
     * Starts as an empty map and is replaced only by a parsed non-blank reply. The UI-thread
     * Runnable treats an empty map as failure.
     */
    private Map otpResult = new HashMap();

    public GenerateOtpTask(Activity activity, String loginId, String password, String serverUrl, String merchantId, String productId, String formTag, String dataType, String email, String contactNumber, String notificationType) {
        this.loginId = loginId;
        this.password = password;
        this.serverUrl = serverUrl;
        this.merchantId = merchantId;
        this.productId = productId;
        this.formTag = formTag;
        this.dataType = dataType;
        this.activity = activity;
        this.email = email;
        this.contactNumber = contactNumber;
        this.notificationType = notificationType;


    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Called on the UI thread before doInBackground. generateOtp calls it again for the
        // FormKey element and for processXmlRequest.
        FormKeyManager.getOrCreateFormKeyV3();

    }


    private void generateOtp() {

        try {

            String additionDataStr = "";

            // Built before the rest of the XML from dataType, loginId, merchantId and the
            // activity, then placed inside Additional_Data after the OTP block.
            additionDataStr = CommonUtils.getAdditionDataXMLNode(dataType,
                    loginId, merchantId, activity);

            StringBuilder requestXmlBuilder = new StringBuilder();
            requestXmlBuilder.append("<ThirdPartyFormUpdateRQ><Security_Data><Unique_Data>");
            requestXmlBuilder.append("<Login_Data>");
            requestXmlBuilder.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>");
            // The application code comes from Constants.APP_CODE, because the constructor takes
            // none.
            requestXmlBuilder.append("<Application_Code>" + Constants.APP_CODE + "</Application_Code>");
            requestXmlBuilder.append("</Login_Data>");
            requestXmlBuilder.append("</Unique_Data>");
            requestXmlBuilder.append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>");
            requestXmlBuilder.append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>");
            requestXmlBuilder.append("</Security_Data><FormDetails>");
            requestXmlBuilder.append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>");
            requestXmlBuilder.append("<ProductId>" + StringEscapeUtils.escapeXml10(productId) + "</ProductId>");
            requestXmlBuilder.append("<" + formTag + ">");
            requestXmlBuilder.append("<IDmission_Image_Processing>");
            requestXmlBuilder.append(ImageProcessingSDK.getCaptureSignatureNode());
            requestXmlBuilder.append(BarcodeScanActivity.buildBarcodeXml());
            //additional data
            requestXmlBuilder.append("<Generate_and_Verify_OTP>");
            // The three contact values are escaped, so characters such as & or < in an email
            // address cannot break the element structure.
            requestXmlBuilder.append("<To_Email>" + StringEscapeUtils.escapeXml10(email) + "</To_Email>");
            requestXmlBuilder.append("<Contact_Number>" + StringEscapeUtils.escapeXml10(contactNumber) + "</Contact_Number>");
            requestXmlBuilder.append("<Notification_Type>" + StringEscapeUtils.escapeXml10(notificationType) + "</Notification_Type>");
            requestXmlBuilder.append("</Generate_and_Verify_OTP>");

            requestXmlBuilder.append("<Additional_Data>");
            requestXmlBuilder.append(additionDataStr);
            requestXmlBuilder.append("</Additional_Data>");

            requestXmlBuilder.append("</IDmission_Image_Processing>");


            //end additional data

            requestXmlBuilder.append("</" + formTag + ">");
            // Sends N here, where the token request sends Y.
            requestXmlBuilder.append("<IsManualOnlineCall>N</IsManualOnlineCall>");
            requestXmlBuilder.append("<SearchName>Generate_OTP</SearchName>");


            // Location is sent only when both coordinates are non-blank and non-zero, so "0.4"
            // is sent too. A non-numeric string throws NumberFormatException, which the outer
            // catch swallows, so no request is sent.
            if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit()) && Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0 && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
                requestXmlBuilder.append("<GeoLocationDetail>");
                requestXmlBuilder.append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>");
                requestXmlBuilder.append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>");
                requestXmlBuilder.append("</GeoLocationDetail>");
            }// capture geolocation to server
            requestXmlBuilder.append("</FormDetails></ThirdPartyFormUpdateRQ>");


            // The XML, the value SessionStore.loadDataValue returns, the server URL and the form
            // key go to NativeChecker, which returns the reply as a string. A blank reply leaves
            // otpResult empty.
            String responseStr = new NativeChecker().processXmlRequest(requestXmlBuilder.toString(), SessionStore.loadDataValue(Idm.getContext()), serverUrl, FormKeyManager.getOrCreateFormKeyV3(), false, Idm.getContext());


            if (!StringHelper.isBlank(responseStr)) {
                // The parsed map replaces the field as a whole. If parsing yields an empty map,
                // the result is reported like a failure.
                otpResult = XmlResponseParser.parseCompanyParameters(responseStr);


            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }


        // Posted after the try block, so the listener is reached on the UI thread whether the
        // request succeeded, failed to send or threw while being built.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A non-empty map reports SUCCESS. An empty map reports
                // Constants.ServerResponseStatusCode when it is set, otherwise
                // SOME_ERROR_OCCURRED. For example, a blank reply with no server code recorded
                // yields SOME_ERROR_OCCURRED with an empty map.
                if (otpResult.isEmpty()) {

                    if(Constants.ServerResponseStatusCode==null) {

                        // In each branch, the image-processing listener is used when the SDK
                        // instance and that listener exist. Otherwise the SDK response listener is
                        // cast to GenerateOTPListener, so it must implement that interface or a
                        // ClassCastException is thrown on the UI thread.
                        if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {

                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onGenerateOTPFinished(otpResult, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));

                        }else{
                            ((GenerateOTPListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onGenerateOTPFinished(otpResult, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));

                        }


                    }else{

                        if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {

                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onGenerateOTPFinished(otpResult, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));

                        }else{
                            ((GenerateOTPListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onGenerateOTPFinished(otpResult, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));

                        }



                    }

                } else {

                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {

                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onGenerateOTPFinished(otpResult, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));

                    }else{
                        ((GenerateOTPListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onGenerateOTPFinished(otpResult, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));

                    }


                }
            }
        });


    }


    @Override
    protected String doInBackground(String... params) {
        // generateOtp posts the result itself; this method always returns null.
        generateOtp();

        if (!otpResult.isEmpty()) {

        } else {

        }
        return null;
    }


}
