/*
 * Activity that reads a JSON string extra, builds one XML form-update request from it plus images
 * and data held in shared static stores, sends it from a background task, and hands the parsed
 * reply to a registered listener on the UI thread. onCreate copies every setting into fields,
 * starts ServiceCallTask once, and finishes itself at once; submitRequest then runs on the task's
 * worker thread. The Service_ID inside additionalDataJSON decides which employee, face, biometric,
 * video and document nodes go into the request and which parser reads the reply. When
 * clear_form_key is "Y", the form key in FormKeyManager is cleared after each run.
 */
package com.fenmevia.imageprocessing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.appit.WebConstants;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.GenericApiCallResponseListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.security.NativeChecker;
import com.fenmevia.utils.CommonUtils;
import com.belralor.com.SessionStore;
import com.belralor.com.FormKeyManager;
import com.belralor.com.StringHelper;
import com.belralor.com.VerifyAddressTask;
import com.belralor.com.VerifyEmployeeTask;
import com.belralor.com.ImageUtils2;
import com.belralor.com.XmlResponseParser;
import com.norvino.AnalyticsEventStatus;
import com.norvino.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericServiceCallActivity extends AppCompatActivity {
    private String environment = "";
    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String idServerUrl = "";
    private String templateIds = "";
    private String merchantId = "";
    private String productId = "";
    private String productName = "";
    private String faceImageType = "";
    private String additionalDataJson = "";
    private String employeeDataJson = "";
    private String emailId = "";
    private String notificationType = "";
    private String mobileNo = "";
    private String receivedOtp = "";
    private String productDefinitionJson = "";
    private String idType = "";
    private String countryId = "";
    private String stateId = "";

    private String idTypeSecondary = "";
    private String countryIdSecondary = "";
    private String stateIdSecondary = "";

    private String addressJson = "";
    private String empCode = "";
    /**
     * onCreate always overwrites this initial true: it becomes true only when clear_form_key is
     * "Y" and is false otherwise.
     */
    private boolean clearFormKey = true;

    private boolean doExtract = false;
    private boolean doVerify = false;
    private String serviceCallJson = "";
    /**
     * Stays null when the extra is missing or is not valid JSON; the getters below then return
     * their defaults.
     */
    private JSONObject serviceCallObject = null;
    private String serviceId = "";
    /**
     * Overwritten in onCreate by the serviceCallType key; the value here is only its default.
     */
    private String serviceCallType = "GENERIC_CALL";

    /**
     * Filled by submitRequest on the worker thread and read there only after the inner try
     * succeeds.
     */
    private StringBuilder xmlBuilder;

    /**
     * Starts empty and is replaced only when the server returns a non-blank reply, so an empty map
     * on the UI thread means either no reply or a failure while building or sending.
     */
    private Map responseMap = new HashMap<>();

    /**
     * Together with running, keeps onCreate from starting a second task while one runs; both are
     * reset in onPostExecute and onCancelled.
     */
    private boolean canStart = true;
    private boolean running=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.template_download);
        Idm.setActivity(this,true);
        if(getIntent().hasExtra("Environment")){
            environment=getIntent().getStringExtra("Environment");
        }

        // With no extra, serviceCallJson stays "", new JSONObject("") throws, and every field
        // keeps the default given below.
        if(getIntent().hasExtra("serviceCallJson")){
            serviceCallJson=getIntent().getStringExtra("serviceCallJson");
        }
        try{
            serviceCallObject = new JSONObject(serviceCallJson);
        }catch (JSONException e){
            e.printStackTrace();
        }

        //get all data
        loginId = getJsonString(serviceCallObject, "loginId", "");
        password= getJsonString(serviceCallObject, "password","");
        applicationCode=getJsonString(serviceCallObject,"applicationCode","");
        merchantId =getJsonString(serviceCallObject,"merchantId","");
        productId=getJsonString(serviceCallObject,"productId","");
        productName=getJsonString(serviceCallObject,"productName","");
        templateIds= getJsonString(serviceCallObject, "TemplateIds", "");
        idServerUrl= getJsonString(serviceCallObject, "IDServerUrl","");
        countryId= getJsonString(serviceCallObject, "country_id", "");
        stateId= getJsonString(serviceCallObject, "state_id", "");
        // getJsonString returns its default when the key is missing or blank, so a request without
        // id_type is built with "NSP".
        idType=getJsonString(serviceCallObject, "id_type","NSP");

        countryIdSecondary = getJsonString(serviceCallObject, "country_id_secondary", "");
        stateIdSecondary = getJsonString(serviceCallObject, "state_id_secondary", "");
        idTypeSecondary = getJsonString(serviceCallObject, "id_type_secondary", "");

        additionalDataJson=getJsonString(serviceCallObject, "additionalDataJSON","");
        // Only the exact value "Y" (any case) sets true; "N", "yes" or a missing key all give
        // false.
        clearFormKey = getJsonBoolean(serviceCallObject,"clear_form_key",false);

        employeeDataJson=getJsonString(serviceCallObject,"employeeDataJSON","");
        emailId=getJsonString(serviceCallObject,"emailId","");
        mobileNo=getJsonString(serviceCallObject,"mobileNo","");
        notificationType=getJsonString(serviceCallObject,"notificationType","");
        receivedOtp=getJsonString(serviceCallObject,"receivedOTP","");
        productDefinitionJson=getJsonString(serviceCallObject,"productDefinitionJSON","");

        addressJson = getJsonString(serviceCallObject, "addressJson", "");

        // Passing the field as the default keeps it false when doExtract is absent.
        doExtract=getJsonBoolean(serviceCallObject,"doExtract",doExtract);
        doVerify=getJsonBoolean(serviceCallObject,"doVerify",doVerify);
        faceImageType=getJsonString(serviceCallObject,"faceImageType","");
        empCode=getJsonString(serviceCallObject,"empCode","");
        serviceCallType= getJsonString(serviceCallObject, "serviceCallType", serviceCallType);

        // Both flags are set here, before the task is queued, so they are already blocked when
        // onPreExecute runs later.
        if(!running && canStart) {
            running=true;
            canStart=false;
            try {
                new ServiceCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // The activity finishes straight after queuing the task; the task still reads this
        // instance's fields from submitRequest.
        finish();
    }



    /**
     * Function to submit final request.
     */
    public void submitRequest() {


        // The outer try catches everything so that the listener block below is always reached;
        // with an empty responseMap it reports an error.
        try {
            try {

                // Locals copied once from the fields; the XML nodes below are built from these
                // copies.
                final String idType = GenericServiceCallActivity.this.idType;
                final String countryId = this.countryId;
                final String stateId = this.stateId;

                final String idTypeSecondary = this.idTypeSecondary;
                final String countryIdSecondary = this.countryIdSecondary;
                final String stateIdSecondary = this.stateIdSecondary;

                final String addressJson = this.addressJson;

                // Each of these stays "" unless the idImageCache holds a key for that side, so a
                // missing back side adds an empty string to the document node.
                String frontImage = "";
                String backImage = "";

                // Fetch front image.
                if (FormKeyManager.idImageCache != null && !FormKeyManager.idImageCache.isEmpty()) {

                    // Checking if front image contains or not.
                    if (FormKeyManager.idImageCache.containsKey(ImageType.FRONT.toString())) {

                        frontImage = SessionStore.getFrontImage();
                    }

                    // Checking if back image contains or not.
                    if (FormKeyManager.idImageCache.containsKey(ImageType.BACK.toString())) {

                        backImage = SessionStore.getBackImage();
                    }
                }

                String secondaryFrontImage = "";
                /* This is added to send secondary doc images*/
                String secondaryBackImage = "";
                // Secondary images are wrapped with the current form key by buildImageUploadJson,
                // and only when SessionStore holds a non-blank value for that side.
                if (!StringHelper.isBlank(SessionStore.getFrontSecondaryImage())) {
                    secondaryFrontImage = ImageUtils2.buildImageUploadJson(SessionStore.getFrontSecondaryImage(), FormKeyManager.getOrCreateFormKeyV3());
                }
                if (!StringHelper.isBlank(SessionStore.getBackSecondaryImage())) {
                    secondaryBackImage = ImageUtils2.buildImageUploadJson(SessionStore.getBackSecondaryImage(), FormKeyManager.getOrCreateFormKeyV3());
                }

                // Fetch Customer_Id_Document image.
                String idDocument = SessionStore.getFrontImage();

                //fetch face image
                String faceImage;
                // faceImageType is matched against the enum's string values; "" or any other value
                // falls through to the decrypted face data.
                if (faceImageType.equals(FaceImageType.PROCESSED_FACE.getFaceImageType())) {
                    faceImage = SessionStore.getProcessedFaceData();
                } else if (faceImageType.equals(FaceImageType.OVAL_FACE.getFaceImageType())) {
                    faceImage = SessionStore.getOvalFaceData();
                } else {
                    faceImage = SessionStore.getDecryptedFaceData();
                }

                //service ID String data
                if (!StringHelper.isBlank(additionalDataJson)) {
                    // A malformed additionalDataJSON is only logged, and serviceId then keeps its
                    // value, "" on the first run.
                    try {
                        JSONObject jsonObject = new JSONObject(additionalDataJson);
                        if (jsonObject.has("Service_ID")) {
                            serviceId = jsonObject.getString("Service_ID");
                        }
                    } catch (JSONException de) {
                        de.printStackTrace();
                    }
                }

                /*
                 * If serviceId is 75, customer face image will send in Employee_information node and will not send in customer photo processing node.
                 * */
                String employeeUpdatedInfo = "", employeeInformation = "", getEmployeeInfo = "";
                // Only one of the three employee strings is filled: for example serviceId "75"
                // fills employeeUpdatedInfo with the face image, "305" fills employeeInformation
                // from empCode, and "" fills getEmployeeInfo from employeeDataJson.
                if (serviceId.equalsIgnoreCase("75") || serviceId.equalsIgnoreCase("190")) {
                    employeeUpdatedInfo = CommonUtils.updateEmployeeInformation(employeeDataJson, faceImage);
                } else if (serviceId.equalsIgnoreCase("305")) {
                    employeeInformation = VerifyEmployeeTask.employeeInfoXml(empCode, faceImage);
                } else {
                    getEmployeeInfo = CommonUtils.getEmployeeInformation(employeeDataJson);
                }

                /*
                 * If serviceId is 75, customer face image will send in Employee_information node and will not send in customer photo processing node.
                 * */
                String customerPhotoProcessing = "", customerFaceOvalNode = "";
                // For the listed IDs the face goes in its own node; for any other ID, including
                // "", it is paired with the front image in the photo-processing node.
                if (serviceId.equalsIgnoreCase("70") || serviceId.equalsIgnoreCase("105") || serviceId.equalsIgnoreCase("106")
                        || serviceId.equalsIgnoreCase("75") || serviceId.equalsIgnoreCase("185") || serviceId.equalsIgnoreCase("175")
                        || serviceId.equalsIgnoreCase("180") || serviceId.equalsIgnoreCase("65") || serviceId.equalsIgnoreCase("305")) {
                    customerFaceOvalNode = CommonUtils.getCustomerFace(faceImage);
                } else {
                    customerPhotoProcessing = CommonUtils.getCustomerPhotoProcessing(faceImage, idDocument);
                }

                //biometric
                String biometricEnrollment = "";
                String biometricVerification = "";
                // Each request has either an enrolment or a verification node, never both: "75"
                // gets enrolment, while "105", "106", "305", "185" and "190" get verification.
                if (!serviceId.equalsIgnoreCase("105") && !serviceId.equalsIgnoreCase("106") && !serviceId.equalsIgnoreCase("305") && !serviceId.equalsIgnoreCase("185") && !serviceId.equalsIgnoreCase("190")) {
                    biometricEnrollment = CommonUtils.getBiometricEnrolmentXMLNode();
                } else {
                    biometricVerification = CommonUtils.getBiometricVerificationXMLNode();
                }

                String videoConferencingInfo = "";
                // Video data is added only for these four IDs and only when
                // WebConstants.videoConferenceInfo is non-blank.
                if (serviceId.equalsIgnoreCase("500") || serviceId.equalsIgnoreCase("505") || serviceId.equalsIgnoreCase("510") || serviceId.equalsIgnoreCase("515")) {
                    if (!StringHelper.isBlank(WebConstants.videoConferenceInfo)) {
                        videoConferencingInfo = CommonUtils.getVideoConferenceData();
                    }
                }

                //customer id doc node.
                String customerIdDocNode = "";
                if (serviceId.equalsIgnoreCase("500")) {
                    customerIdDocNode = CommonUtils.getCustomerIDDocument(idDocument);
                }

                //IDmission documents node
                String idMissionImageProcessing = "";
                // ID "360" leaves out the primary document node; the secondary node below is
                // always built, even from empty values.
                if (!serviceId.equalsIgnoreCase("360")) {
                    idMissionImageProcessing = CommonUtils.getIDmissionImageProcessing(idType, countryId, stateId, frontImage, backImage);
                }

                //security node
                String securityNode = CommonUtils.getSecurityData(loginId, applicationCode, password, merchantId);

                //secondary doc node
                String secondaryIDmissionDocs = CommonUtils.getSecondaryIDmissionImageProcessing(idTypeSecondary, countryIdSecondary, stateIdSecondary, secondaryFrontImage, secondaryBackImage);
                //capture signature node
                String captureSignatureNode = "";
                // The regex "\\\\" matches one literal backslash, so every backslash is removed
                // from the signature node.
                captureSignatureNode = ImageProcessingSDK.getCaptureSignatureNode().replaceAll("\\\\", "");
                String barcodeNode = BarcodeScanActivity.buildBarcodeXml();
                String gPSCoordinateNode = CommonUtils.getGPSCoordinate();
                String additionalDataNode = CommonUtils.getAdditionDataXMLNode(additionalDataJson, loginId, merchantId, this);
                String generateOTPNode = CommonUtils.generateOTP(emailId, mobileNo, notificationType);
                String verifyOTPNode = CommonUtils.verifyGenerateOTP(receivedOtp);
                String customProductDefinitionNode = CustomizedProductExecutionActivity.getCustomProductExecutionXML(productDefinitionJson);
                String customizedProdExecNode = CommonUtils.customizeProductExecution(employeeDataJson, productDefinitionJson);
                String proofOfAddressNode = CommonUtils.getProofOfAddress(addressJson);
                VerifyAddressTask.searchNameXml(doExtract, doVerify);

                // The form key is passed with additionalDataJSON; getOrCreateFormKeyV3 is called
                // here too, as for the secondary images and the send below.
                String formKeyData=CommonUtils.getFormKey(additionalDataJson,FormKeyManager.getOrCreateFormKeyV3());

                // When the plain employee node is present and the customized node also holds
                // Employee_Information, the customized node is dropped so that only one of them is
                // appended.
                if (!TextUtils.isEmpty(getEmployeeInfo) && customizedProdExecNode.contains("Employee_Information")) {
                    customizedProdExecNode = "";
                }
                // Same rule for the photo node: a custom product definition that already carries
                // Customer_Photo_Processing replaces the generic one.
                if (!TextUtils.isEmpty(customProductDefinitionNode) && customProductDefinitionNode.contains("Customer_Photo_Processing")) {
                    customerPhotoProcessing = "";
                }

                // A new builder on each call, so a retried call never appends to an earlier
                // request.
                xmlBuilder = new StringBuilder();
                /*
                 * Start making the request chunk.
                 * */
                xmlBuilder.append("<ThirdPartyFormUpdateRQ>");
                xmlBuilder.append(securityNode);
                xmlBuilder.append("<FormDetails>");
                xmlBuilder.append(formKeyData);
                xmlBuilder.append("<ProductId>" + productId + "</ProductId>");
                // productName is used as an element name, so it must be a valid XML name; an empty
                // one yields "<>" and "</>".
                xmlBuilder.append("<" + productName + ">");
                // Node order inside this element follows the appends below; empty strings from
                // skipped branches add nothing.
                xmlBuilder.append("<IDmission_Image_Processing>");
                xmlBuilder.append(idMissionImageProcessing);
                xmlBuilder.append(secondaryIDmissionDocs);
                xmlBuilder.append(captureSignatureNode);
                xmlBuilder.append(customerPhotoProcessing);
                xmlBuilder.append(customerIdDocNode);
                xmlBuilder.append(barcodeNode);
                xmlBuilder.append(getEmployeeInfo);
                xmlBuilder.append(generateOTPNode);
                xmlBuilder.append(verifyOTPNode);
                xmlBuilder.append(customizedProdExecNode);

                xmlBuilder.append(employeeUpdatedInfo);
                xmlBuilder.append(employeeInformation);
                xmlBuilder.append("<Additional_Data>").append(additionalDataNode).append("</Additional_Data>");

                xmlBuilder.append(biometricEnrollment).append(biometricVerification).append(videoConferencingInfo);
                xmlBuilder.append(customerFaceOvalNode);
                xmlBuilder.append(customProductDefinitionNode);
                xmlBuilder.append(proofOfAddressNode);
                xmlBuilder.append("</IDmission_Image_Processing>");
                xmlBuilder.append("</" + productName + ">");
                // Every request names the Draft transition and the IDS_FINAL_SUBMIT search name,
                // whatever the service ID.
                xmlBuilder.append("<Transition><Name>Draft</Name></Transition>");
                xmlBuilder.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");
                xmlBuilder.append(gPSCoordinateNode);
                xmlBuilder.append("</FormDetails>");
                xmlBuilder.append("</ThirdPartyFormUpdateRQ>");
            } catch (Exception e) {
                // Finishes the activity and rethrows so that the outer catch skips sending;
                // responseMap is still empty, so the UI block reports an error.
                finish();
                throw e;
            }
            HashMap<String,String> params = new HashMap<String,String>();
            params.put("status", "Request Submitted to server");
            // Logged before the send, so an in-progress event is recorded even if the call then
            // throws.
            AnalyticsManager.getInstance(this).logFinalSubmitEvent(AnalyticsEventStatus.IN_PROGRESS, null, params);
            // Runs synchronously on the worker thread; the returned string is the raw server reply
            // and may be blank.
            String response = new NativeChecker().processXmlRequest(xmlBuilder.toString(), SessionStore.loadDataValue(Idm.getContext()), idServerUrl, FormKeyManager.getOrCreateFormKeyV3(), false, Idm.getContext());

            // A blank reply skips parsing and leaves responseMap empty for the error branch below.
            if (!StringHelper.isBlank(response)) {
                // IDs "51" and "175" use the de-duplication parser; all others use the
                // company-parameters parser.
                if (serviceId.equalsIgnoreCase("51") || serviceId.equalsIgnoreCase("175")) {
                    responseMap = XmlResponseParser.parseDeDuplicationResponse(response);
                } else {
                    responseMap = XmlResponseParser.parseCompanyParameters(response);
                }
                // Processed front and back images are moved into processedImageCache and removed from the
                // map, so the listener never receives them in the response map.
                if (responseMap.containsKey("Processed_Image")) {
                    // The value is cast to String, so the parser must store these entries as
                    // strings.
                    FormKeyManager.processedImageCache.put(ImageType.FRONT_PROCESSED.toString(), (String) responseMap.get("Processed_Image"));
                    responseMap.remove("Processed_Image");
                }

                if (responseMap.containsKey("ProcessedImageID_BACK")) {
                    FormKeyManager.processedImageCache.put(ImageType.BACK_PROCESSED.toString(), (String) responseMap.get("ProcessedImageID_BACK"));
                    responseMap.remove("ProcessedImageID_BACK");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // submitRequest runs on the task's worker thread, so runOnUiThread queues this lambda,
            // and the finally block below does not wait for it.
            runOnUiThread(() -> {

                // Ended here and again in onPostExecute or onCancelled.
                ProgressTracker.endStep(ProgressTracker.ProgressStep.PROCESS_GENERIC_API_CALL);
                // The status code for the listener comes from Constants.ServerResponseStatusCode,
                // set outside this class; when it is null the listener gets SOME_ERROR_OCCURRED
                // instead.
                if (responseMap.isEmpty()) {
                    Map<String, String> params = new HashMap<>();
                    params.put("error", "http error code : " + Constants.ServerResponseStatusCode);
                    AnalyticsManager.getInstance(this).logFinalSubmitEvent(AnalyticsEventStatus.FAILED, null, params);
                    if (Constants.ServerResponseStatusCode == null) {
                        // The image-processing listener is preferred; only when it or the SDK
                        // instance is missing is the SDK listener cast to
                        // GenericApiCallResponseListener.
                        if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().genericApiCallResponse(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        else {
                            ((GenericApiCallResponseListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).genericApiCallResponse(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        }

                    } else {
                        if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().genericApiCallResponse(responseMap, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
                        else {
                            ((GenericApiCallResponseListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).genericApiCallResponse(responseMap, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
                        }
                    }

                    return;
                }

                // Status_Code may be absent, giving null in params and a FAILED analytics event.
                String statusCode = (String) responseMap.get("Status_Code");
                String statusMessage = (String) responseMap.getOrDefault("Status_Message", "");
                Map<String, String> params = new HashMap<String, String>();
                params.put("statusCode", statusCode);
                params.put("successMessage", statusMessage);

                // Only "000" counts as success for analytics; the listener still receives SUCCESS
                // for any non-empty map, with the server's own code left inside the map.
                AnalyticsEventStatus analyticsEventStatus = "000".equals(statusCode) ? AnalyticsEventStatus.SUCCESS : AnalyticsEventStatus.FAILED;
                AnalyticsManager.getInstance(this).logFinalSubmitEvent(analyticsEventStatus, null, params);
                if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().genericApiCallResponse(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                else {
                    ((GenericApiCallResponseListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).genericApiCallResponse(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                }

            });
        } catch (Exception m) {
            m.printStackTrace();
        } finally {
            // Runs once the lambda is queued, whether or not the request succeeded.
            if (clearFormKey) {
                FormKeyManager.clearFormKeyV3();
            }
            finish();
        }
    }
    /**
     * optString with "" plus the isBlank check means a missing key, a JSON null handled by
     * optString and a whitespace-only value all return defaultValue.
     */
    private String getJsonString(JSONObject object, String key, String defaultValue) {
        String value = "";
        if (object != null) {
            value = object.optString(key, "");
        }
        return (!StringHelper.isBlank(value)) ? value : defaultValue;
    }

    /**
     * Returns true only for "Y" in any case, false for any other non-blank value, and defaultValue
     * when the key is missing or blank.
     */
    private boolean getJsonBoolean(JSONObject object, String key, boolean defaultValue) {

        String value = getJsonString(object, key, "");
        if (!StringHelper.isBlank(value)) {
            return value.equalsIgnoreCase("Y") ? true : false;
        }
        return defaultValue;
    }
    /**
     * Runs submitRequest off the UI thread on the thread pool executor that onCreate selects; its
     * result string is always null.
     */
    class ServiceCallTask extends AsyncTask<String, String, String> {

        public ServiceCallTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Repeats the flags set in onCreate.
            running=true;
            canStart=false;
        }

        @Override
        protected String doInBackground(String... args) {
            Log.d("PERFORMANCE", "***PERFORMANCE GenericServiceCallActivity.doInBackground" );
            // Blocks this worker thread for the whole build, network call and parse.
            submitRequest();
            return null;
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            // Clearing the flags lets a later onCreate start a new task.
            running=false;
            canStart=true;
            ProgressTracker.endStep(ProgressTracker.ProgressStep.PROCESS_GENERIC_API_CALL);

        }

        @Override
        protected void onPostExecute(String s) {
            // Called after doInBackground returns; the listener lambda queued by submitRequest was
            // posted earlier, so in most runs it runs before this step-ending call.
            running=false;
            canStart=true;
            ProgressTracker.endStep(ProgressTracker.ProgressStep.PROCESS_GENERIC_API_CALL);
        }
    }
}
