/*
 * Builds an XML form-update request for proof of address and sends it through the native request
 * processor on the background thread. The request combines the constructor's credentials, form
 * settings and address JSON with static session values: the proof image, the capture signature
 * node, the barcode node and the GPS coordinates. The parsed reply goes to an SDK listener on the
 * UI thread. onPreExecute calls getOrCreateFormKeyV3 before doInBackground runs, and
 * postAddressVerification calls it again for the FormKey element and for the processing call.
 * doInBackground does all the work through postAddressVerification and returns null, so the
 * AsyncTask result carries nothing.
 */
package com.belralor.com;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.Response;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VerifyAddressListener;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.security.NativeChecker;
import com.fenmevia.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a proof-of-address verification request and reports the parsed response to the SDK listener.
 */

public class VerifyAddressTask extends AsyncTask<String, Void, String> {

    /**
     * The constructor stores these values as given, with no checks. When they are written into the
     * request, the string fields pass through xmlText. The exceptions are secureKey, which goes
     * straight to processXmlRequest, and additionalData, which is wrapped by CommonUtils.
     */
    private String loginId;
    private String password;
    private String secureKey;
    private String merchantId;
    private String productId;
    private String formName;
    private String additionalData;
    /**
     * Must be a JSON object; jsonToXml turns each top-level key into a child element of
     * Proof_of_Address, and malformed text adds no elements.
     */
    private String addressJson;
    private Activity activity;
    /**
     * Together with addressMatching, selects the SearchName element built by searchNameXml.
     */
    private boolean addressExtraction;
    private boolean addressMatching;
    /**
     * True adds a Draft transition; false adds IsManualOnlineCall instead, so exactly one of the
     * two is sent.
     */
    private boolean isDraft;

    public VerifyAddressTask(Activity activity, String loginId, String password,
                             String secureKey, String merchantId, String productId, String formName,String addressJson, String additionalData,
                             boolean addressExtraction, boolean addressMatching, boolean isDraft) {
        this.loginId = loginId;
        this.password = password;
        this.secureKey = secureKey;
        this.merchantId = merchantId;
        this.productId = productId;
        this.formName = formName;
        this.additionalData = additionalData;
        this.addressJson = addressJson;
        this.activity = activity;
        this.addressExtraction = addressExtraction;
        this.addressMatching = addressMatching;
        this.isDraft = isDraft;
    }

    /**
     * Runs on the background thread. The listener is called once in every case: a blank response
     * or any caught exception reports the empty map with a failure status.
     */
    private void postAddressVerification() {
        // Starts empty and changes only when a non-blank reply is parsed; its emptiness later
        // decides the status passed to the listener.
        Map responseMap = new HashMap();
        try {

            // The returned node is inserted inside Additional_Data exactly as returned, without
            // passing through xmlText.
            String additionDataXMLNode = CommonUtils.getAdditionDataXMLNode(
                    additionalData, loginId,
                    merchantId, activity);

            StringBuilder xmlRequestBuilder = new StringBuilder();
            xmlRequestBuilder
                    .append("<ThirdPartyFormUpdateRQ><Security_Data><Unique_Data><Login_Data>");
            // User values are escaped, but constants and the nodes returned by other classes are
            // appended verbatim. A null value passed through xmlText is concatenated as the text
            // "null". formName becomes both the opening and closing element name around the
            // image-processing block.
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
                    .append("<Proof_of_Address>")
                    .append("<Proof_of_Address>"+ SessionStore.getProofOfAddressImage() + "</Proof_of_Address>")
                    .append(jsonToXml(addressJson))
                    .append("</Proof_of_Address>")
                    .append(BarcodeScanActivity.buildBarcodeXml())
                    .append("<Additional_Data>")
                    .append(additionDataXMLNode)
                    .append("</Additional_Data></IDmission_Image_Processing>")
                    .append("</" + xmlText(this.formName) + ">");

            if (this.isDraft){
                xmlRequestBuilder.append("<Transition><Name>Draft</Name></Transition>");
            }else{
                xmlRequestBuilder.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
            }

            // Placed after the transition element and before the optional GeoLocationDetail, which
            // stays the last child of FormDetails.
            xmlRequestBuilder.append(searchNameXml(addressExtraction,addressMatching));

            // A coordinate that parses to exactly zero leaves the block out. Both coordinates
            // must pass. Text that is not a number throws NumberFormatException; the outer catch
            // takes it, so no request is sent and the empty map is reported.
            if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit())
                    && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit())) {
                if (Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0 && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
                    // The original coordinate strings are written, not the parsed floats, so text
                    // such as "12.50" keeps its form.
                    xmlRequestBuilder.append("<GeoLocationDetail>")
                            .append("<Latitude>" + GPSCoordinate.getLatitudeInit()
                                    + "</Latitude>")
                            .append("<Longitude>" + GPSCoordinate.getLongitudeInit()
                                    + "</Longitude>")
                            .append("</GeoLocationDetail>");
                }
            }

            xmlRequestBuilder.append("</FormDetails></ThirdPartyFormUpdateRQ>");
            String inputData = xmlRequestBuilder.toString();

            NativeChecker nativeChecker = new NativeChecker();
            // The returned string is the server reply used below. The call runs on this background
            // thread and receives the stored session data, secureKey and the form key.
            String response = nativeChecker.processXmlRequest(inputData, SessionStore.loadDataValue(Idm.getContext()), secureKey,
                    FormKeyManager.getOrCreateFormKeyV3(), false,Idm.getContext());


            // A blank reply keeps the empty map, which selects a failure status below.
            if (!StringHelper.isBlank(response)) {
                // An unparsable or empty reply leaves this map empty, and the UI callback treats
                // that the same as a blank reply.
                responseMap = XmlResponseParser.parseCompanyParameters(response);
            }


            if (!responseMap.isEmpty()) {

            }
        } catch (Exception e) {
            // Exceptions are only printed; execution still reaches the callback with whatever map
            // existed at that point.
            e.printStackTrace();
        }

        // A final reference is needed because the anonymous Runnable below captures it.
        final Map addressResponse = responseMap;
        // Callbacks are delivered on the UI thread, also after an exception. The image processing
        // response listener is used when one is set; otherwise the SDK response listener is cast
        // to VerifyAddressListener. A non-empty map gives SUCCESS; an empty one gives
        // Constants.ServerResponseStatusCode when it is set, else SOME_ERROR_OCCURRED.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Response status = ResponseStatusCode.getResponse(!addressResponse.isEmpty() ? ResponseStatusCode.SUCCESS
                        : Constants.ServerResponseStatusCode == null ? ResponseStatusCode.SOME_ERROR_OCCURRED : Constants.ServerResponseStatusCode);
                if (ImageProcessingSDK.getInstance() != null
                        && (ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)) {

                    ImageProcessingSDK.getInstance()
                            .getImageProcessingResponseListener()
                            .onVerifyAddressFinished(addressResponse, status);

                } else {
                    ((VerifyAddressListener) ImageProcessingSDK
                            .getInstance().getSDKResponseListener())
                            .onVerifyAddressFinished(addressResponse, status);
                }

            }
        });
    }

    @Override
    protected String doInBackground(String... params) {
        // Everything, including the UI callback, happens inside this call; the null return carries
        // no result.
        postAddressVerification();
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The returned key is discarded; the call only ensures a key exists before the background
        // work starts.
        FormKeyManager.getOrCreateFormKeyV3();
    }
    /**
     * Each top-level key becomes an element named by the escaped key, and each value is read as
     * text and escaped. For example, {"City":"A&B"} gives <City>A&amp;B</City>. A JSONException is
     * caught and printed, and the method returns whatever was appended before the failure, which
     * is an empty string when the text does not parse at all.
     */
    public static String jsonToXml(String jsonString) {
        StringBuilder xmlBuilder = new StringBuilder();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = xmlText(jsonObject.getString(key));
                String elementName = xmlText(key);
                xmlBuilder.append("<" + elementName + ">")
                        .append(value)
                        .append("</" + elementName + ">");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return xmlBuilder.toString();
    }

    private static String xmlText(String value) {
        // Null stays null; any other text has the HTML/XML special characters replaced by
        // entities, so values cannot open or close elements.
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * All four flag combinations are covered, so exactly one SearchName element is returned. Both
     * flags false gives IDS_DRAFT. Matching alone gives THIRD_PARTY_ADDRESS_VERIFICATION.
     * Extraction alone gives Address_Extraction,Address_Matching, and both flags true give the
     * same list with THIRD_PARTY_ADDRESS_VERIFICATION added.
     */
    public static String searchNameXml(boolean addressExtraction, boolean addressMatching){
        StringBuilder xmlRequestBuilder = new StringBuilder();
        if (!addressExtraction && !addressMatching){
            xmlRequestBuilder.append("<SearchName>IDS_DRAFT</SearchName>");
        }else if (addressExtraction && addressMatching){
            xmlRequestBuilder.append("<SearchName>Address_Extraction,Address_Matching"
                            + ",THIRD_PARTY_ADDRESS_VERIFICATION</SearchName>");
        }else if (!addressExtraction && addressMatching){
            xmlRequestBuilder.append("<SearchName>THIRD_PARTY_ADDRESS_VERIFICATION</SearchName>");
        }else if (addressExtraction && !addressMatching){
            xmlRequestBuilder.append("<SearchName>Address_Extraction,Address_Matching</SearchName>");
        }
        return xmlRequestBuilder.toString();
    }
}
