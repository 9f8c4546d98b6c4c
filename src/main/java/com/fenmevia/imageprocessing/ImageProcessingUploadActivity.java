/*
 * Reads the launch extras into fields, then on a background AsyncTask builds a
 * ThirdPartyFormUpdateRQ XML request and sends it through NativeChecker to the ID server URL. The
 * request carries login data, ID images taken from SessionStore when FormKeyManager.idImageCache
 * has their keys, barcode, employee and additional data, and optional GPS values. Processed images
 * in the parsed response go into FormKeyManager.processedImageCache, and the rest of the map is
 * handed to ImageProcessingSDK on the UI thread. processedResults is written on the worker thread
 * and read later in the UI runnable, and onCreate calls finish() without waiting for the task.
 */
package com.fenmevia.imageprocessing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.security.NativeChecker;
import com.fenmevia.utils.CommonUtils;
import com.belralor.com.XmlResponseParser;
import com.belralor.com.FormKeyManager;
import com.belralor.com.SessionStore;
import com.belralor.com.GenerateTokenTask;
import com.belralor.com.StringHelper;
import com.belralor.com.ProcessingDialogFragment;
import com.belralor.com.CreateEmployeeTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageProcessingUploadActivity extends AppCompatActivity {
    ProcessingDialogFragment requestHelper = new ProcessingDialogFragment();
    FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * The string fields default to empty, but stateId, countryId and idType stay null when their
     * extras are absent; escapeXml then writes the text "null" for them.
     */
    String environment = "", loginId = "", password = "", applicationCode = "", idServerUrl = "",
            templateIds = "", merchantId = "", productId = "", productName = "", additionalDataJson = "",
            employeeDataJson = "",stateId,countryId,idType;
    /**
     * With the defaults, the request takes the manual online call branch, and the form key is
     * cleared after the request.
     */
    boolean finalSubmit = Boolean.FALSE,clearFormKey = Boolean.TRUE;
    /**
     * Stays -1 when the "appid" extra is missing, matching the default passed to getIntExtra.
     */
    int appId = -1;
    /**
     * Starts empty and is replaced only by a parsed non-blank response, so failures leave it
     * empty, and the callback reports an error status for that.
     */
    Map processedResults = new HashMap<>();
    private List finalSubmitServiceIds = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.template_download);
        Idm.setActivity(ImageProcessingUploadActivity.this, true);

        // Each extra is read only when present, so the field defaults above survive a missing key.
        if (getIntent().hasExtra("Environment")) {
            environment = getIntent().getStringExtra("Environment");
        }
        if (getIntent().hasExtra("loginId")) {
            loginId = getIntent().getStringExtra("loginId");
        }
        if (getIntent().hasExtra("password")) {
            password = getIntent().getStringExtra("password");
        }
        if (getIntent().hasExtra("applicationCode")) {
            applicationCode = getIntent().getStringExtra("applicationCode");
        }
        if (getIntent().hasExtra("appid")) {
            appId = getIntent().getIntExtra("appid", -1);
        }
        if (getIntent().hasExtra("merchantId")) {
            merchantId = getIntent().getStringExtra("merchantId");
        }
        if (getIntent().hasExtra("productId")) {
            productId = getIntent().getStringExtra("productId");
        }
        if (getIntent().hasExtra("productName")) {
            productName = getIntent().getStringExtra("productName");
        }
        if (getIntent().hasExtra("TemplateIds")) {
            templateIds = getIntent().getStringExtra("TemplateIds");
        }
        if (getIntent().hasExtra("IDServerUrl")) {
            idServerUrl = getIntent().getStringExtra("IDServerUrl");
        }
        if (getIntent().hasExtra("country_id")) {
            countryId = getIntent().getStringExtra("country_id");
        }
        if (getIntent().hasExtra("state_id")) {
            stateId = getIntent().getStringExtra("state_id");
        }
        if (getIntent().hasExtra("id_type")) {
            idType = getIntent().getStringExtra("id_type");
        }
        if(getIntent().hasExtra("additionalDataJSON")){
            additionalDataJson = getIntent().getStringExtra("additionalDataJSON");
        }
        if(getIntent().hasExtra("final_submit")){
            // The current field value is the fallback, so a wrong-typed extra leaves the default
            // in place.
            finalSubmit = getIntent().getBooleanExtra("final_submit",finalSubmit);
        }
        if(getIntent().hasExtra("clear_form_key")){
            clearFormKey = getIntent().getBooleanExtra("clear_form_key",clearFormKey);
        }
        if(getIntent().hasExtra("employeeDataJSON")){
            employeeDataJson = getIntent().getStringExtra("employeeDataJSON");
        }
        // Service ids whose final submit uses the IDS_FINAL_SUBMIT search name
        finalSubmitServiceIds = Arrays.asList(new String[]{"20", "25", "30"});

        // The network work runs off the main thread, and finish() is called at once, so the
        // activity does not stay open for the result; sendRequest reports back through
        // runOnUiThread.
        new UploadTask().execute();
        finish();
    }

    /**
     * Only doInBackground does work, and it always returns null, so onPostExecute receives null
     * and does nothing.
     */
    class UploadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            sendRequest();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Any exception while building, sending or parsing is caught below, after which the form key
     * clearing and the SDK callback still run with whatever processedResults holds.
     */
    public void sendRequest() {
        try {
            String country_id = this.countryId;
            String state_id = this.stateId;
            String id_type = this.idType;
            String id_front = "",id_back = "";
            // The cache is used only to test whether a front or back image exists; the image
            // strings themselves come from SessionStore, and missing ones become empty elements.
            if (FormKeyManager.idImageCache != null && !FormKeyManager.idImageCache.isEmpty()) {
                id_front = FormKeyManager.idImageCache.containsKey(ImageType.FRONT.toString()) ? SessionStore.getFrontImage() : "";
                id_back = FormKeyManager.idImageCache.containsKey(ImageType.BACK.toString()) ? SessionStore.getBackImage() : "";
            }
            String AdditionalData = CommonUtils.getAdditionDataXMLNode(additionalDataJson, loginId, merchantId, ImageProcessingUploadActivity.this);
            String biometricNode = CommonUtils.getBiometricEnrolmentXMLNode();

            // Stays empty when the JSON is blank, fails to parse, or has no Service_ID, and an
            // empty id never matches finalSubmitServiceIds.
            String serviceId = "";
            if(!StringHelper.isBlank(additionalDataJson)) {
                try {
                    JSONObject additionalDataObject = new JSONObject(additionalDataJson);
                    if(additionalDataObject.has("Service_ID")){
                        serviceId = additionalDataObject.getString("Service_ID");
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }

            // Checked before any XML is built: a name such as "ID Check" holds a space and throws
            // IllegalArgumentException, which the outer catch takes, so nothing is sent and the
            // callback gets an empty map.
            String productElement = requireXmlName(productName);

            StringBuilder xml = new StringBuilder();
            xml.append("<ThirdPartyFormUpdateRQ>");

            xml.append("<Security_Data><Unique_Data><Login_Data>");
            xml.append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>");
            xml.append("<Application_Code>" + escapeXml(applicationCode) + "</Application_Code>");
            xml.append("</Login_Data></Unique_Data>");
            xml.append("<Password>" + escapeXml(password) + "</Password>");
            xml.append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>");
            xml.append(GenerateTokenTask
                    .buildAuthTokenXml());
            xml.append("</Security_Data><FormDetails>");
            // getOrCreateFormKeyV3 is called again when sending, so the key placed here and the
            // one passed to processXmlRequest come from the same manager.
            xml.append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>");
            xml.append("<ProductId>"+ escapeXml(productId) +"</ProductId>");

            // The product name becomes the wrapping element's tag, which is why it must pass
            // requireXmlName rather than escapeXml.
            xml.append("<" + productElement + ">");
            xml.append("<IDmission_Image_Processing>");
            xml.append(ImageProcessingSDK.getCaptureSignatureNode());

            xml.append("<ID_Image_Processing>");
            xml.append("<ID_Type>" + escapeXml(id_type) + "</ID_Type>");
            xml.append("<ID_Country>" + escapeXml(country_id) + "</ID_Country>");
            xml.append("<ID_State>" + escapeXml(state_id) + "</ID_State>");

            // Image strings are appended as returned, without escapeXml, unlike the text values
            // above.
            xml.append("<ID_Image_Front>" + id_front + "</ID_Image_Front>");
            xml.append("<ID_Image_Back>" + id_back + "</ID_Image_Back>");
            xml.append(CommonUtils.getIsIDAutoCapture());
            xml.append("<OS_Detected>Android</OS_Detected>");
            xml.append("</ID_Image_Processing>");
            xml.append(BarcodeScanActivity.buildBarcodeXml());
            xml.append("<Employee_Information>");
            xml.append(CreateEmployeeTask.employeeXml(employeeDataJson));
            xml.append("</Employee_Information>");
            xml.append("<Additional_Data>"+AdditionalData+"</Additional_Data>");
            xml.append(biometricNode);

            xml.append("</IDmission_Image_Processing>");

            xml.append("</" + productElement + ">");

            // With finalSubmit set, service id "25" selects IDS_FINAL_SUBMIT, while "40" or an
            // empty id selects VALIDATE_IMAGE; without it, the request is marked as a manual
            // online call with VALIDATE_IMAGE.
            if(finalSubmit){
                xml.append("<Transition><Name>Draft</Name></Transition>");
                if(finalSubmitServiceIds.contains(serviceId)){
                    xml.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");
                }
                else{
                    xml.append("<SearchName>VALIDATE_IMAGE</SearchName>");
                }
            }
            else{
                xml.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
                xml.append("<SearchName>VALIDATE_IMAGE</SearchName>");
            }

            // The location is sent only when both values are non-empty and non-zero, so latitude
            // "0.7" is kept. A non-numeric value throws NumberFormatException, which the outer catch
            // takes, and then nothing is sent.
            if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit())
                    && Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0 && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
                xml.append("<GeoLocationDetail>");
                xml.append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>");
                xml.append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>");
                xml.append("</GeoLocationDetail>");
            }

            xml.append("</FormDetails></ThirdPartyFormUpdateRQ>");
            // The request is sent with the stored session value, the server URL and the form key.
            String response = new NativeChecker().processXmlRequest(xml.toString(), SessionStore.loadDataValue(Idm.getContext()),
                    idServerUrl, FormKeyManager.getOrCreateFormKeyV3(), false, Idm.getContext());
            // A blank response skips parsing, leaving processedResults as it was.
            if (!StringHelper.isBlank(response)) {
                processedResults = XmlResponseParser.parseCompanyParameters(response);
                // Processed images move into FormKeyManager.processedImageCache and are removed here,
                // so the map handed to the callback never contains them.
                if(processedResults.containsKey("Processed_Image")) {
                    FormKeyManager.processedImageCache.put(ImageType.FRONT_PROCESSED.toString(),(String) processedResults.get("Processed_Image"));
                    processedResults.remove("Processed_Image");

                }
                if(processedResults.containsKey("ProcessedImageID_BACK")) {
                    FormKeyManager.processedImageCache.put(ImageType.BACK_PROCESSED.toString(),(String)processedResults.get("ProcessedImageID_BACK"));
                    processedResults.remove("ProcessedImageID_BACK");
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether the request succeeded or threw, so a later request gets a new key unless
        // clear_form_key was false.
        if (clearFormKey) {
            FormKeyManager.clearFormKeyV3();
        }
        // With no SDK instance, the results are dropped and no callback is made.
        if(ImageProcessingSDK.getInstance()!=null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty map reports Constants.ServerResponseStatusCode, or
                    // SOME_ERROR_OCCURRED when that is null; any non-empty map reports SUCCESS.
                    if(processedResults.isEmpty()) {
                        if(Constants.ServerResponseStatusCode==null)
                            ImageProcessingSDK.getInstance().onImageProcessingRequestComplete(processedResults, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        else
                            ImageProcessingSDK.getInstance().onImageProcessingRequestComplete(processedResults, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
                    }else {
                        ImageProcessingSDK.getInstance().onImageProcessingRequestComplete(processedResults, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                }
            });
        }
        // Called again from the worker thread after finish() in onCreate.
        finish();
    }

    /**
     * String.valueOf turns null into "null", and htmlEncode then escapes markup characters such as
     * < > & and quotes, so values cannot open or close elements.
     */
    private static String escapeXml(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Rejects whitespace and any of < > & " ' / = by throwing IllegalArgumentException; other
     * characters pass unchanged, and an empty name passes the loop and is returned as is.
     */
    private static String requireXmlName(String name) {
        String value = String.valueOf(name);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isWhitespace(c) || "<>&\"'/=".indexOf(c) >= 0) {
                throw new IllegalArgumentException("Invalid element name: " + value);
            }
        }
        return value;
    }
}
