/*
 * An AsyncTask that builds a ThirdPartyFormUpdateRQ XML request and sends it through
 * NativeChecker.processXmlRequest. The request carries login data, the form key, employee fields,
 * barcode, additional data, biometric and face nodes. The reply is parsed into a map, which is
 * handed to an SDK listener on the UI thread with a status. onPreExecute creates the form key on
 * the UI thread before doInBackground builds and sends the request. The task reads shared static
 * state from SessionStore, GPSCoordinate, Constants.ServerResponseStatusCode and the
 * ImageProcessingSDK instance.
 */
package com.belralor.com;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.CreateEmployeeListener;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.Response;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.security.NativeChecker;
import com.fenmevia.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateEmployeeTask extends AsyncTask<String, Void, String> {

    private String loginId;
    private Activity activity;
    private String serverUrl;
    private String merchantId;
    private String productId;
    private String formNodeName;
    private String additionalInfo;
    private String additionData;
    /**
     * Picks which SessionStore face data goes into the request; it starts as "" and nothing in
     * this class assigns it again.
     */
    private String faceImageType = "";
    /**
     * When true the request carries a Draft transition; when false it carries IsManualOnlineCall
     * Y.
     */
    private boolean isDraft;
    private String secondaryInfo;
    private String employeeInfo;
    private String password;

    public CreateEmployeeTask(Activity activity, String loginId, String pwd, String serverUrl, String merchantId, String productId, String formNodeName, String additionalInfo, String secondaryInfo, String employeeInfo, String additionData, boolean isDraft) {
        this.loginId = loginId;
        this.password = pwd;
        this.serverUrl = serverUrl;
        this.merchantId = merchantId;
        this.productId = productId;
        this.formNodeName = formNodeName;
        this.additionData = additionData;
        this.activity = activity;
        this.isDraft = isDraft;
        this.employeeInfo = employeeInfo;
        this.additionalInfo = additionalInfo;
        this.secondaryInfo = secondaryInfo;


    }

    /**
     * Runs on the worker thread. Any exception while building or sending is printed; then, as
     * after a blank response, the listener is called with the empty map.
     */
    private void submitEmployeeForm() {
        Map<String, String> resultMap = new HashMap<>();
        long startTime = System.currentTimeMillis();
        try {
            String faceData = "";
            // faceImageType is never null here, so equals cannot throw. Any value other than the
            // processed or oval type falls through to the decrypted face data.
            if( faceImageType.equals(FaceImageType.PROCESSED_FACE.getFaceImageType()))
                faceData = SessionStore.getProcessedFaceData();
            else if( faceImageType.equals(FaceImageType.OVAL_FACE.getFaceImageType()))
                faceData = SessionStore.getOvalFaceData();
            else
                faceData = SessionStore.getDecryptedFaceData();

            // Builds the Additional_Data body from additionData, loginId and merchantId before the
            // envelope is assembled, so its result is ready to insert.
            String additionalXml =
                    CommonUtils.getAdditionDataXMLNode(additionData, loginId, merchantId, activity);
            String bioEnrollXmlNode = CommonUtils.getBiometricEnrolmentXMLNode();
            String customerFaceNode=CommonUtils.getCustomerFace(faceData);
            // The envelope is nested as Security_Data (login, password, merchant, auth token)
            // followed by FormDetails. Every tag opened below is closed further down, so any
            // reordering must keep the pairs matched.
            StringBuilder requestString = new StringBuilder();
            requestString.append("<ThirdPartyFormUpdateRQ><Security_Data><Unique_Data>");
            requestString.append("<Login_Data>");
            // User-supplied values pass through escapeXml11, so "A&B" is written as A&amp;B.
            // Application_Code is a constant and is appended as is.
            requestString.append("<Login_Id>").append(StringEscapeUtils.escapeXml11(loginId)).append("</Login_Id>");
            requestString.append("<Application_Code>").append(Constants.APP_CODE).append("</Application_Code>");
            requestString.append("</Login_Data>");
            requestString.append("</Unique_Data>");
            requestString.append("<Password>").append(StringEscapeUtils.escapeXml11(password)).append("</Password>");
            requestString.append("<Merchant_Id>").append(StringEscapeUtils.escapeXml11(merchantId)).append("</Merchant_Id>");
            requestString.append(GenerateTokenTask.buildAuthTokenXml());

            requestString.append("</Security_Data><FormDetails>");
            // The form key is fetched again for the send call below, in addition to the call made
            // in onPreExecute.
            requestString.append("<FormKey>").append(FormKeyManager.getOrCreateFormKeyV3()).append("</FormKey>");
            requestString.append("<ProductId>").append(StringEscapeUtils.escapeXml11(productId)).append("</ProductId>");
            // formNodeName is used as the element name that wraps the image-processing block, and
            // it is closed again after that block.
            requestString.append("<").append(formNodeName).append(">");
            requestString.append("<IDmission_Image_Processing>");
            requestString.append(ImageProcessingSDK.getCaptureSignatureNode());
            // employeeXml passes null product details, so only the keys of employeeInfo become
            // elements.
            requestString.append("<Employee_Information>"+employeeXml(employeeInfo)+ "</Employee_Information>");

            requestString.append(BarcodeScanActivity.buildBarcodeXml());
            requestString.append("<Additional_Data>").append(additionalXml).append("</Additional_Data>");
            requestString.append(bioEnrollXmlNode);
            requestString.append(customerFaceNode);
            requestString.append("</IDmission_Image_Processing>");
            requestString.append("</").append(formNodeName).append(">");
            // The flag chooses exactly one of the two elements: drafts get the Draft transition
            // and final submissions get IsManualOnlineCall Y.
            if (isDraft)
                requestString.append("<Transition><Name>Draft</Name></Transition>");
            else
                requestString.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
            // The search name is fixed for this task, whatever the value of isDraft.
            requestString.append("<SearchName>").append("IDS_FINAL_SUBMIT").append("</SearchName>");


            // Add Geolocation details, if they are not blank
            if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit())
                    && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit())
                    && Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0 && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
                // Reached only when both coordinates parse to a nonzero value. A non-numeric value
                // throws into the catch below: nothing is sent, and the empty map is reported.
                requestString
                        .append("<GeoLocationDetail>")
                        .append("<Latitude>")
                        .append(GPSCoordinate.getLatitudeInit())
                        .append("</Latitude>")
                        .append("<Longitude>")
                        .append(GPSCoordinate.getLongitudeInit())
                        .append("</Longitude>").append("</GeoLocationDetail>");
            }
            requestString.append("</FormDetails></ThirdPartyFormUpdateRQ>");


            // The finished XML is sent with the SessionStore data value, the server URL, the form
            // key and the app context. The reply comes back as a string.
            String responseStr = new NativeChecker().processXmlRequest(requestString.toString(), SessionStore.loadDataValue(Idm.getContext()), serverUrl, FormKeyManager.getOrCreateFormKeyV3(), false,Idm.getContext());
            // A blank reply leaves resultMap empty, which the UI callback reports as a failure
            // status.
            if (!StringHelper.isBlank(responseStr)) {
                resultMap = XmlResponseParser.parseCompanyParameters(responseStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final Map<String, String> result = resultMap;
        // Posted also after an exception or a blank reply: an empty map reports
        // Constants.ServerResponseStatusCode when set, else SOME_ERROR_OCCURRED.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A non-empty map gives SUCCESS. An empty map gives the stored server status code,
                // or SOME_ERROR_OCCURRED if none is stored.
                Response status = ResponseStatusCode.getResponse(!result.isEmpty() ? ResponseStatusCode.SUCCESS
                        : Constants.ServerResponseStatusCode == null ? ResponseStatusCode.SOME_ERROR_OCCURRED : Constants.ServerResponseStatusCode);
                // The image-processing response listener is preferred when it is set. Otherwise
                // the SDK response listener is cast to CreateEmployeeListener and called instead.
                if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCreateEmployeeFinished(result, status);
                } else
                    ((CreateEmployeeListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCreateEmployeeFinished(result, status);
            }
        });
        if (!resultMap.isEmpty()) {
        }
    }

    /**
     * Runs on the UI thread before doInBackground, so a form key exists before the request is
     * built.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        //create the formKey
        FormKeyManager.getOrCreateFormKeyV3();
    }

    /**
     * Returns null; the result reaches callers only through the listener posted by
     * submitEmployeeForm.
     */
    @Override
    protected String doInBackground(String... strings) {
        submitEmployeeForm();
        return null;
    }
    /**
     * Emits one flat element per userData key, then one per key of productDetails'
     * Employee_Information, with those values passed through getPredefinedValue. Values are
     * escaped, so {"Name":"A&B"} gives <Name>A&amp;B</Name>. Keys are not escaped. Blank or
     * unparsable productDetails, or a missing Employee_Information, adds nothing. If userData is
     * not a JSON object, the result is an empty string.
     */
    public static String buildEmployeeXml(String userData, String productDetails) {
        // Starts empty, so a null or blank productDetails (as passed by employeeXml) adds no
        // product elements.
        JSONObject employeeJson = new JSONObject();
        if (!StringHelper.isBlank(productDetails)){
            try {
                // optJSONObject returns null when Employee_Information is missing; that null is
                // replaced with an empty object below.
                employeeJson = new JSONObject(productDetails).optJSONObject("Employee_Information");
            } catch (Exception exc) {
                Log.e("SDK", "getCreateEmployeeNode custom product exc: "+exc);
            }
            // Also covers the case where the parse threw, because employeeJson was already set to
            // null or left as the empty object.
            if (employeeJson == null) employeeJson = new JSONObject();
        }

        StringBuilder buf = new StringBuilder();
        try {
            JSONObject jsonDetails = new JSONObject(userData);
            Iterator<String> keys = jsonDetails.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = StringEscapeUtils.escapeXml11(jsonDetails.getString(key));
                buf.append("<").append(key).append(">").append(value).append("</").append(key).append(">");
            }
            // Product keys are appended after all userData keys, so a key present in both sets
            // produces two elements.
            Iterator<String> productKeys = employeeJson.keys();
            while (productKeys.hasNext()) {
                String key = productKeys.next();
                // Each product value is passed through getPredefinedValue before escaping, and
                // optString turns a missing value into "".
                String value = StringEscapeUtils.escapeXml11(CommonUtils.getPredefinedValue(employeeJson.optString(key)));
                buf.append("<").append(key).append(">").append(value).append("</").append(key).append(">");
            }
        } catch (JSONException e) {
            e.printStackTrace();
       }
        return buf.toString();
    }

    /**
     * Shortcut for callers that have no product details.
     */
    public static String employeeXml(String userData) {
        return buildEmployeeXml(userData,null);
    }
}
