/*
 * Submits a fingerprint enrolment form in the background and reports the outcome on the UI thread.
 * doInBackground runs submitForm, which picks face data from SessionStore, builds the request XML
 * with employee, biometric enrolment and face nodes, and hands it with a stored data value and the
 * form key to NativeChecker.processXmlRequest. A non-blank reply is parsed into the result field.
 * The Runnable then posted to the activity reads that field and calls
 * onFingerprintEnrolmentFinished on one of two listeners: as a failure when the map is empty, as
 * success otherwise.
 */
package com.belralor.com;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.FingerprintEnrolmentListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.security.NativeChecker;
import com.fenmevia.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class FingerprintEnrolmentTask extends AsyncTask<String, Integer, String> {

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
    private String employeeInfo = "";
    private String faceImageType = "";
    private Activity activity;
    /**
     * A field rather than a local because the posted Runnable reads it after the background work
     * ends; it stays the empty map unless a non-blank reply is parsed.
     */
    Map result = new HashMap();

    public FingerprintEnrolmentTask(Activity activity, String loginId, String password, String applicationCode, String serverUrl, String merchantId, String productId, String formTag, String additionalData, boolean draft, boolean clearOnSuccess, String employeeInfo) {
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
        this.employeeInfo = employeeInfo;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        FormKeyManager.getOrCreateFormKeyV3();
    }

    /**
     * Everything up to the parsed reply runs on the background thread inside one try. The Runnable
     * is posted after the catch, so the listener hears of every run, failed or not.
     */
    private void submitForm() {
        try {
            // The PROCESSED_FACE value selects the processed face data, OVAL_FACE selects the oval
            // face data, and any other value selects the decrypted face data.
            String faceData = faceImageType.equals(FaceImageType.PROCESSED_FACE.getFaceImageType()) ? SessionStore.getProcessedFaceData() : (faceImageType.equals(FaceImageType.OVAL_FACE.getFaceImageType()) ? SessionStore.getOvalFaceData() : SessionStore.getDecryptedFaceData());

            String additionalXml = CommonUtils.getAdditionDataXMLNode(additionalData, loginId, merchantId, activity);

            String biometricEnrolmentNode = CommonUtils.getBiometricEnrolmentXMLNode();

            String customerFaceNode = CommonUtils.getCustomerFace(faceData);

            StringBuilder xmlBuilder = new StringBuilder();
            // Start structure
            xmlBuilder.append("<ThirdPartyFormUpdateRQ><Security_Data><Unique_Data><Login_Data>");
            // Credential and product values go through xmlText; formTag, the form key and the
            // helper nodes are inserted as given, so formTag must be a valid XML element name.
            xmlBuilder.append("<Login_Id>" + xmlText(loginId) + "</Login_Id>");
            xmlBuilder.append("<Application_Code>" + xmlText(applicationCode) + "</Application_Code>");
            xmlBuilder.append("</Login_Data></Unique_Data>");
            xmlBuilder.append("<Password>" + xmlText(password) + "</Password>");
            xmlBuilder.append("<Merchant_Id>" + xmlText(merchantId) + "</Merchant_Id>");
            xmlBuilder.append(GenerateTokenTask.buildAuthTokenXml());
            xmlBuilder.append("</Security_Data><FormDetails>");
            xmlBuilder.append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>");
            xmlBuilder.append("<ProductId>" + xmlText(productId) + "</ProductId>");
            xmlBuilder.append("<" + formTag + ">");
            xmlBuilder.append("<IDmission_Image_Processing>");
            xmlBuilder.append(ImageProcessingSDK.getCaptureSignatureNode());
            xmlBuilder.append(BarcodeScanActivity.buildBarcodeXml());
            // employeeInfo is converted by CreateEmployeeTask.employeeXml and wrapped here,
            // between the barcode node and Additional_Data.
            xmlBuilder.append("<Employee_Information>").append(  CreateEmployeeTask.employeeXml(employeeInfo)).append("</Employee_Information>");

            xmlBuilder.append("<Additional_Data>");
            xmlBuilder.append(additionalXml);
            xmlBuilder.append("</Additional_Data>");
            xmlBuilder.append(biometricEnrolmentNode);

            xmlBuilder.append(customerFaceNode);
            xmlBuilder.append("</IDmission_Image_Processing>");
            xmlBuilder.append("</" + formTag + ">");

            // Add transition based on draft flag
            if (draft) {
                xmlBuilder.append("<Transition><Name>Draft</Name></Transition>");
            } else {
                xmlBuilder.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
            }

            // The search name is IDS_FINAL_SUBMIT whether or not the request is a draft.
            xmlBuilder.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");

            // Geo location
            if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit())
                    && Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0 && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
                // Added only when both coordinates are non-blank and parse to non-zero floats, so
                // "0.0" with "12.5" drops it; a non-numeric value throws inside the try, and the
                // run is reported as failed.
                xmlBuilder.append("<GeoLocationDetail>").append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>")
                        .append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>").append("</GeoLocationDetail>");
            }

            xmlBuilder.append("</FormDetails></ThirdPartyFormUpdateRQ>");


            NativeChecker checker = new NativeChecker();
            // The XML is passed as plain text, together with SessionStore.loadDataValue, serverUrl
            // and the current form key; the reply comes back as a string.
            String response = checker.processXmlRequest(xmlBuilder.toString(), SessionStore.loadDataValue(Idm.getContext()),
                    serverUrl, FormKeyManager.getOrCreateFormKeyV3(),false,
                    Idm.getContext());
            // Parse the XML response
            if (!StringHelper.isBlank(response)) {
                result = XmlResponseParser.parseCompanyParameters(response);
            }

        } catch (
                Exception e) {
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
                    // implements FingerprintEnrolmentListener, or the call throws.
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        if (Constants.ServerResponseStatusCode == null) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
                                    .onFingerprintEnrolmentFinished(result,
                                            ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        } else {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
                                    .onFingerprintEnrolmentFinished(result,
                                            ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
                        }
                    } else {//Normal SDK Response

                        if (Constants.ServerResponseStatusCode == null) {
                            ((FingerprintEnrolmentListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintEnrolmentFinished(result,
                                    ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        } else {
                            ((FingerprintEnrolmentListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintEnrolmentFinished(result,
                                    ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
                        }
                    }
                } else {
                    if (clearOnSuccess) {
                        FormKeyManager.clearFormKeyV3();
                    }

                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
                                .onFingerprintEnrolmentFinished(result, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    } else {
                        //Normal SDK Response
                        ((FingerprintEnrolmentListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintEnrolmentFinished(result, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                }
            }
        });
    }

    @Override
    protected String doInBackground(String... strings) {
        // Parameters are ignored and null is returned; results reach callers only through the
        // listener.
        submitForm();
        return null;
    }

    /**
     * Null passes through and prints as null in the XML; other text has &, <, >, quote and
     * apostrophe replaced by entities through TextUtils.htmlEncode.
     */
    private static String xmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
}
