/*
 * Builds an XML employee-update request from stored face data, the employee JSON, session
 * credentials and optional location, sends it through NativeChecker on the background thread, and
 * reports the parsed reply to an SDK listener on the UI thread. The constructor only stores its
 * arguments. AsyncTask runs onPreExecute on the UI thread before doInBackground, so
 * getOrCreateFormKeyV3 is first called there and again for the FormKey element and the
 * processXmlRequest call. The request also reads shared state from SessionStore, GPSCoordinate and
 * Constants.ServerResponseStatusCode.
 */
package com.belralor.com;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.Response;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.UpdateEmployeeListener;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.security.NativeChecker;
import com.fenmevia.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String params are ignored and doInBackground always returns null, so callers get the outcome
 * only through the listener callback.
 */
public class UpdateEmployeeTask extends AsyncTask<String, Integer, String> {
    private String loginId;
    private String password;
    private String secureKey;
    private String merchantId;
    private String productId;
    private String formName;
    private String serviceJson;
    private Activity activity;
    /**
     * True appends a Draft transition to the request; false appends IsManualOnlineCall Y instead.
     */
    private boolean isDraft;
    private String employeeInfo;
    private String employeeCode;
    /**
     * Compared with the FaceImageType strings to choose which SessionStore face data is sent.
     */
    private String faceImageType;
    private String finalSubmitServiceId;

    /**
     * No argument is checked here; a null faceImageType fails only later, inside the background
     * try block.
     */
    public UpdateEmployeeTask(Activity activity,
                              String loginId,
                              String password,
                              String secureKey,
                              String merchantId,
                              String productId,
                              String formName,
                              String faceImageType,
                              String employeeCode,
                              String finalSubmitServiceId,
                              String employeeInfo,
                              String serviceJson,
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
        this.employeeInfo = employeeInfo;
        this.employeeCode = employeeCode;
        this.faceImageType = faceImageType;
        this.finalSubmitServiceId = finalSubmitServiceId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        FormKeyManager.getOrCreateFormKeyV3();
    }

    @Override
    protected String doInBackground(String... params) {
        // The result is reported from postEmployeeVerification through runOnUiThread, not through
        // onPostExecute.
        postEmployeeVerification();
        return null;
    }


    private void postEmployeeVerification() {
        Map responseMap = new HashMap();

        try {
            // PROCESSED_FACE selects processed data and OVAL_FACE oval data; any other value falls
            // through to the decrypted face data. A null faceImageType throws here, the catch
            // leaves the map empty, and a failure status is reported.
            String faceData = this.faceImageType.equals(FaceImageType.PROCESSED_FACE.getFaceImageType()) ? SessionStore.getProcessedFaceData() : this.faceImageType.equals(FaceImageType.OVAL_FACE.getFaceImageType()) ? SessionStore.getOvalFaceData() : SessionStore.getDecryptedFaceData();
            String addDataXml = CommonUtils.getAdditionDataXMLNode(this.serviceJson, this.loginId, this.merchantId, this.activity);
            String biometricEnrolmentXML = CommonUtils.getBiometricEnrolmentXMLNode();
            StringBuilder reqXml = new StringBuilder();
            reqXml.append("<ThirdPartyFormUpdateRQ>" + "<Security_Data>" + "<Unique_Data>" + "<Login_Data>");

            // Login id, password and merchant id are escaped with escapeXml11, but productId is
            // inserted raw and formName is used unescaped as the opening and closing element name,
            // so it must be a valid XML name.
            reqXml.append("<Login_Id>" + StringEscapeUtils.escapeXml11(this.loginId) + "</Login_Id>")
                    .append("<Application_Code>" + Constants.APP_CODE + "</Application_Code>")
                    .append("</Login_Data>" + "</Unique_Data>")
                    .append("<Password>" + StringEscapeUtils.escapeXml11(this.password) + "</Password>")
                    .append("<Merchant_Id>" + StringEscapeUtils.escapeXml11(this.merchantId) + "</Merchant_Id>")
                    .append(GenerateTokenTask.buildAuthTokenXml())
                    .append("</Security_Data>" + "<FormDetails>")
                    .append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>")
                    .append("<ProductId>" + this.productId + "</ProductId>")
                    .append("<" + this.formName + ">")
                    .append("<IDmission_Image_Processing>")
                    .append(ImageProcessingSDK.getCaptureSignatureNode())
                    .append("<Employee_Information>")
                    .append(employeeInfoXml(this.employeeInfo))
                    .append(employeePhotoXml(faceData))
                    .append("</Employee_Information>")
                    .append(CommonUtils.getCustomerFace(faceData))
                    .append(BarcodeScanActivity.buildBarcodeXml())
                    .append("<Additional_Data>")
                    .append(addDataXml)
                    .append("</Additional_Data>")
                    .append(biometricEnrolmentXML)
                    .append("</IDmission_Image_Processing>")
                    .append("</" + this.formName + ">");

            if (this.isDraft) {
                reqXml.append("<Transition><Name>Draft</Name></Transition>");
            } else {
                reqXml.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
            }
            // SearchName is appended in both the draft and the non-draft case.
            reqXml.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");
            // The conditions short-circuit left to right, so parseFloat only sees non-blank text.
            // Latitude "0.0" with longitude "77.5" omits the element because latitude equals 0.
            // Non-numeric text makes parseFloat throw, which jumps to the catch and skips sending
            // the request.
            if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit())
                    && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit())
                    && Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0
                    && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
                reqXml.append("<GeoLocationDetail>")
                        .append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>")
                        .append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>")
                        .append("</GeoLocationDetail>");
            }
            reqXml.append("</FormDetails>" + "</ThirdPartyFormUpdateRQ>");
            NativeChecker checker = new NativeChecker();
            // The same form key source used in the FormKey element is passed here alongside the
            // stored data value and the secure key.
            String responseXml = checker.processXmlRequest(reqXml.toString(), SessionStore.loadDataValue(Idm.getContext()), this.secureKey, FormKeyManager.getOrCreateFormKeyV3(), false, Idm.getContext());
            // A blank reply keeps the empty map, which selects a failure status below.
            if (!StringHelper.isBlank(responseXml)) {
                // If parsing throws, responseMap keeps its empty map and the result is reported as
                // a failure.
                responseMap = XmlResponseParser.parseCompanyParameters(responseXml);
            }


        } catch (Exception exception) {
            // Every exception is only printed; the callback below still runs.
            exception.printStackTrace();
        }

        // A final copy is needed because the anonymous Runnable cannot capture responseMap, which
        // is reassigned above.
        final Map employeeResponse = responseMap;

        // Posted also after an exception or a blank reply: an empty map reports
        // Constants.ServerResponseStatusCode when set, else SOME_ERROR_OCCURRED.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any non-empty map counts as SUCCESS, whatever keys the parsed reply holds.
                Response status = ResponseStatusCode.getResponse(!employeeResponse.isEmpty() ? ResponseStatusCode.SUCCESS
                        : Constants.ServerResponseStatusCode == null ? ResponseStatusCode.SOME_ERROR_OCCURRED : Constants.ServerResponseStatusCode);
                // The image processing response listener is preferred when both the SDK instance
                // and that listener exist; otherwise the general SDK listener is cast to
                // UpdateEmployeeListener.
                if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener()!=null) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onUpdateEmployeeFinished(employeeResponse, status);
                }else{
                    ((UpdateEmployeeListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onUpdateEmployeeFinished(employeeResponse, status);
                }
            }
        });

        responseMap.isEmpty();

    }

    /**
     * Passes a null service JSON, so only the customer keys are written.
     */
    public static String employeeInfoXml(String customerInfoData) {
        return employeeInfoXml(customerInfoData, (String) null);
    }

    /**
     * Customer keys become elements with escaped values, for example {"Name":"A&B"} gives
     * <Name>A&amp;B</Name>. The service JSON's Employee_Information entries follow, with values
     * run through getPredefinedValue and not escaped. A key present in both sources produces two
     * elements.
     */
    public static String employeeInfoXml(String customerInfoData, String serviceJson) {
        JSONObject productJson = new JSONObject();
        // A blank serviceJson keeps the empty object; a parse failure or a missing
        // Employee_Information object is replaced by an empty one, so the second loop adds
        // nothing.
        if (!StringHelper.isBlank(serviceJson)) {
            try {
                productJson = (new JSONObject(serviceJson)).optJSONObject("Employee_Information");
            } catch (Exception exception) {
                Log.e("SDK", "getCreateEmployeeNode custom product exc: " + exception);
            }

            if (productJson == null) {
                productJson = new JSONObject();
            }
        }

        StringBuilder customerData = new StringBuilder();

        try {
            // Invalid customerInfoData throws here and the method returns an empty string; a
            // failure later in the loop returns the elements appended so far.
            JSONObject customerJson = new JSONObject(customerInfoData);
            Iterator it = customerJson.keys();

            String key;
            String value;
            while (it.hasNext()) {
                key = (String) it.next();
                value = customerJson.getString(key);
                customerData.append("<" + key + ">" + StringEscapeUtils.escapeXml11(value) + "</" + key + ">");
            }

            it = productJson.keys();

            while (it.hasNext()) {
                key = (String) it.next();
                // optString gives an empty string rather than throwing, so this loop cannot fail
                // on a bad value.
                value = productJson.optString(key);
                value = CommonUtils.getPredefinedValue(value);
                customerData.append("<" + key + ">").append(value).append("</" + key + ">");
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return customerData.toString();
    }


    /**
     * A blank photo yields an empty string, so no Employee_Photo element is added; other data is
     * inserted exactly as given.
     */
    public static String employeePhotoXml(String photoData) {

        StringBuilder customerData = new StringBuilder();

        if (!StringHelper.isBlank(photoData)) {
            customerData.append("<Employee_Photo>" + photoData + "</Employee_Photo>");
        }

        return customerData.toString();
    }

}
