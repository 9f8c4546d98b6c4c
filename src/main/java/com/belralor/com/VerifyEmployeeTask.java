/*
 * Builds an XML form-update request for employee verification on a background thread, sends it
 * through NativeChecker, parses the reply into a map and reports the map to a listener on the UI
 * thread. The constructor stores the credentials and form data in fields. onPreExecute calls
 * FormKeyManager.getOrCreateFormKeyV3 before doInBackground runs postEmployeeVerification, which
 * calls it twice more: once for the FormKey element and once for processXmlRequest. The result map
 * is filled during the background work and read by the UI-thread callback that is posted once the
 * request attempt ends. Status codes come from ResponseStatusCode constants or from the static
 * Constants.ServerResponseStatusCode.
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
import com.fenmevia.client.VerifyEmployeeListener;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.security.NativeChecker;
import com.fenmevia.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no usable parameters or progress, and doInBackground returns null, so outcomes reach
 * callers only through the listener callbacks posted from postEmployeeVerification.
 */
public class VerifyEmployeeTask extends AsyncTask<String, Void, String> {
    private String serviceJson = "";
    private String loginId = "";
    private String password = "";
    private String secureKey = "";
    private String merchantId = "";
    private String productId = "";
    private String formName = "";
    private String employeePhoto = "";
    private String employeeCode = "";
    private boolean isDraft = false;
    /**
     * Compared case-insensitively with the Service_ID read from serviceJson to choose the
     * IDS_FINAL_SUBMIT search name instead of Verify_Employee.
     */
    private String finalSubmitServiceId = "305";
    private Activity activity;
    /**
     * Raw map that stays empty until a non-blank response is parsed; if it is still empty at
     * callback time, the listener gets an error code instead of SUCCESS.
     */
    private Map result = new HashMap();

    public VerifyEmployeeTask(Activity activity, String loginId, String password,
                              String secureKey, String merchantId, String productId, String formName,String employeePhoto,String employeeCode, String serviceJson,
                              boolean isDraft) {
        this.loginId = loginId;
        this.password = password;
        this.secureKey = secureKey;
        this.merchantId = merchantId;
        this.productId = productId;
        this.formName = formName;
        this.serviceJson = serviceJson;
        this.activity = activity;
        this.isDraft = isDraft;
        this.employeePhoto = employeePhoto;
        this.employeeCode = employeeCode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the calling thread before the background work starts, so the form key is
        // requested before the request XML is built.
        FormKeyManager.getOrCreateFormKeyV3();
    }

    private void postEmployeeVerification() {
        try {

            String additionDataXMLNode = "";
            String biometricVerificationXMLNode = "";

            additionDataXMLNode = CommonUtils.getAdditionDataXMLNode(serviceJson, loginId, merchantId, activity);

            biometricVerificationXMLNode = CommonUtils.getBiometricVerificationXMLNode();

            // Stays empty when serviceJson is blank, malformed or lacks Service_ID; an empty ID
            // never matches finalSubmitServiceId, so the search name falls back to
            // Verify_Employee.
            String serviceID = "";
            if (!StringHelper.isBlank(serviceJson)) {
                try {
                    JSONObject jsonObject = new JSONObject(serviceJson);
                    if (jsonObject.has("Service_ID")) {
                        serviceID = jsonObject.getString("Service_ID");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            StringBuilder xmlRequestBuilder = new StringBuilder();
            xmlRequestBuilder
                    .append("<ThirdPartyFormUpdateRQ><Security_Data><Unique_Data><Login_Data>");

            // Caller-supplied values pass through xmlText so characters like < and & are
            // entity-encoded; the form name is encoded too because it is used as an element name.
            // The nodes from the helper calls are appended as returned.
            xmlRequestBuilder.append("<Login_Id>" + xmlText(loginId) + "</Login_Id>")
                    .append("<Application_Code>"
                            + Constants.APP_CODE
                            + "</Application_Code>")
                    .append("</Login_Data></Unique_Data>")
                    .append("<Password>" + xmlText(password) + "</Password>")
                    .append("<Merchant_Id>" + xmlText(merchantId) + "</Merchant_Id>")
                    .append(GenerateTokenTask.buildAuthTokenXml())
                    .append("</Security_Data><FormDetails>")
                    .append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>")
                    .append("<ProductId>" + xmlText(productId) + "</ProductId>")
                    .append("<" + xmlText(this.formName) + ">")
                    .append("<IDmission_Image_Processing>")
                    .append(ImageProcessingSDK.getCaptureSignatureNode())
                    .append( employeeInfoXml(this.employeeCode, this.employeePhoto))
                    .append(BarcodeScanActivity.buildBarcodeXml())
                    .append("<Additional_Data>")
                    .append(additionDataXMLNode)
                    .append("</Additional_Data>")
                    .append(biometricVerificationXMLNode)
                    .append("</IDmission_Image_Processing>")
                    .append("</" + xmlText(this.formName) + ">");

            // Exactly one of the two is appended: drafts get a Draft transition, and any other
            // submission is flagged as a manual online call.
            if (this.isDraft){
                xmlRequestBuilder.append("<Transition><Name>Draft</Name></Transition>");
            }else{
                xmlRequestBuilder.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
            }

            if (serviceID.equalsIgnoreCase(finalSubmitServiceId)) {
                xmlRequestBuilder.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");
            } else {
                xmlRequestBuilder.append("<SearchName>Verify_Employee</SearchName>");
            }

            // Location is added only when both coordinates are present; the raw strings, not the
            // parsed floats, go into the XML.
            if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit())
                    && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit())) {

                // A coordinate that parses to exactly zero skips the block. Non-numeric text
                // throws into the catch below, leaving result empty.
                if (Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0 && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
                    xmlRequestBuilder.append("<GeoLocationDetail>")
                            .append("<Latitude>" + GPSCoordinate.getLatitudeInit()
                                    + "</Latitude>")
                            .append("<Longitude>"
                                    + GPSCoordinate.getLongitudeInit()
                                    + "</Longitude>")
                            .append("</GeoLocationDetail>");
                }
            }

            xmlRequestBuilder.append("</FormDetails></ThirdPartyFormUpdateRQ>");
            String inputData = xmlRequestBuilder.toString();

            // Sends the finished XML together with the stored session value, the secure key and
            // the form key; a blank response leaves result empty.
            NativeChecker nativeChecker = new NativeChecker();
            String response = nativeChecker.processXmlRequest(inputData, SessionStore.loadDataValue(Idm.getContext()), secureKey,
                    FormKeyManager.getOrCreateFormKeyV3(), false,Idm.getContext());

            if (!StringHelper.isBlank(response)) {
                result = XmlResponseParser
                        .parseCompanyParameters(response);
            }

            DebugLogger.log("VerifyEmployeeActivity postData convertTransformedXMLToMap completed");

        } catch (Exception e) {
            // Any failure while building, sending or parsing ends up here and is only printed, so
            // the callback below still runs with whatever result holds.
            e.printStackTrace();
        }
        // Runs after the try block whether or not it succeeded, and delivers the outcome on the
        // activity's UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Prefers the image-processing response listener when one is registered; otherwise
                // it casts the SDK response listener to VerifyEmployeeListener. Both branches
                // apply the same status rules.
                if (ImageProcessingSDK.getInstance() != null
                        && (ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)) {

                    // An empty result reports Constants.ServerResponseStatusCode when that value
                    // is non-null and SOME_ERROR_OCCURRED otherwise; a non-empty result reports
                    // SUCCESS.
                    if (result.isEmpty()) {
                        if (Constants.ServerResponseStatusCode == null) {
                            ImageProcessingSDK.getInstance()
                                    .getImageProcessingResponseListener()
                                    .onVerifyEmployeeFinished(result,
                                            ResponseStatusCode
                                                    .getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        } else {
                            ImageProcessingSDK.getInstance()
                                    .getImageProcessingResponseListener()
                                    .onVerifyEmployeeFinished(result,
                                            ResponseStatusCode
                                                    .getResponse(Constants.ServerResponseStatusCode));
                        }
                    } else {
                        ImageProcessingSDK.getInstance()
                                .getImageProcessingResponseListener()
                                .onVerifyEmployeeFinished(result,
                                        ResponseStatusCode
                                                .getResponse(ResponseStatusCode.SUCCESS)
                                );
                    }

                } else {

                    if (result.isEmpty()) {
                        if (Constants.ServerResponseStatusCode == null) {
                            ((VerifyEmployeeListener) ImageProcessingSDK
                                    .getInstance().getSDKResponseListener()).onVerifyEmployeeFinished(result,
                                    ResponseStatusCode
                                            .getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        } else {
                            ((VerifyEmployeeListener) ImageProcessingSDK
                                    .getInstance().getSDKResponseListener()).onVerifyEmployeeFinished(result,
                                    ResponseStatusCode
                                            .getResponse(Constants.ServerResponseStatusCode));
                        }
                    } else {
                        ((VerifyEmployeeListener) ImageProcessingSDK
                                .getInstance().getSDKResponseListener()).onVerifyEmployeeFinished(result,
                                ResponseStatusCode
                                        .getResponse(ResponseStatusCode.SUCCESS));
                    }
                }

            }
        });

    }

    @Override
    protected String doInBackground(String... strings) {
        // All work happens here, including posting the UI callback, so the null return value
        // carries nothing.
        postEmployeeVerification();
        return null;
    }

    /**
     * Employee_Code is always written, even when it is empty, while Employee_Photo is written only
     * when the photo is not blank. Example: code E1 with a blank photo gives
     * <Employee_Information><Employee_Code>E1</Employee_Code></Employee_Information>.
     */
    public static String employeeInfoXml(String employeeCode, String employeePhoto){
        StringBuilder infoXml = new StringBuilder();
        infoXml.append("<Employee_Information>");
        infoXml.append("<Employee_Code>" + xmlText(employeeCode) + "</Employee_Code>");
        if (!StringHelper.isBlank(employeePhoto)) {
            infoXml.append("<Employee_Photo>" + xmlText(employeePhoto) + "</Employee_Photo>");
        }
        infoXml.append("</Employee_Information>");

        return infoXml.toString();
    }

    /**
     * Entity-encodes text with TextUtils.htmlEncode, so a&b becomes a&amp;b; a null input comes
     * back as null.
     */
    private static String xmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
}
