/*
 * Sends a draft form update in the background and reports nothing back. doInBackground runs
 * submitDraft, which turns a non-blank bank statement value into an upload payload, builds the
 * request XML in buildDraftXml, encrypts it with AesEncryptor and posts it to serverUrl through
 * HttpRequester. A non-blank reply is parsed into a map, and only a non-empty map clears the bank
 * statement image held in SessionStore. No listener is called, doInBackground returns null, and
 * failures inside submitDraft are printed and swallowed.
 */
package com.belralor.com;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.videorecording.VideoData;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringEscapeUtils;

public class DraftSubmitTask extends AsyncTask<String, Void, String> {

    private String dataType = "";
    private String loginId = "";
    private String password = "";
    private String appCode = "";
    private String serverUrl = "";
    private String merchantId = "";
    private String productId = "";
    private String formTag = "";
    private String bankStatement = "";
    private Activity activity = null;

    public DraftSubmitTask(Activity activity, String loginId, String password, String appCode, String serverUrl, String merchantId, String productId, String formTag, String bankStatement, String dataType) {
        this.loginId = loginId;
        this.password = password;
        this.appCode = appCode;
        this.serverUrl = serverUrl;
        this.merchantId = merchantId;
        this.productId = productId;
        this.formTag = formTag;
        this.bankStatement = bankStatement;
        this.dataType = dataType;
        this.activity = activity;

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground. The returned key is discarded here, and
        // buildDraftXml calls the same method again to put the key into the request.
        FormKeyManager.getOrCreateFormKeyV3();

    }


    public void submitDraft() {

        // Stays empty unless a non-blank reply is parsed, so any exception below leaves the
        // session image untouched.
        Map response = new HashMap();

        try {

            if (!StringHelper.isBlank(bankStatement)) {

                // Reassigns the field, so buildDraftXml receives the converted payload rather than
                // the constructor's value. A blank value is passed through unchanged.
                bankStatement = ImageUtils2.buildImageUploadJson(bankStatement, FormKeyManager.getOrCreateFormKeyV3());

            }


            String request = buildDraftXml(loginId, appCode, password, merchantId, productId, formTag, bankStatement, dataType);


            HttpRequester httpRequester = new HttpRequester(true);
            // Returns "" for null or empty input. When encryption throws, the request is abandoned
            // in submitDraft's catch.
            Function<String, String> encryptRequest = data -> {


                String encryptedRequest = "";
                if (data != null && !data.isEmpty()) {
                    AesEncryptor aesEncryptor = new AesEncryptor(128, 50);

                    try {

                        // encrypt receives three values from fresh VideoData getters and the UTF-8
                        // bytes of the XML.
                        encryptedRequest = aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), data.getBytes("UTF-8"));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        throw new RuntimeException(exception);
                    }
                }

                return encryptedRequest;


            };


            String requestToServer = encryptRequest.apply(request);

            // A blank reply skips parsing, so response stays empty and the stored bank statement
            // image is kept.
            String responseStr = httpRequester.sendRequest(requestToServer, serverUrl);


            //store response in a map
            if (!StringHelper.isBlank(responseStr)) {

                response = XmlResponseParser.parseCompanyParameters(responseStr);


            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }


        // Clearing depends only on the parsed map being non-empty, not on any status value inside
        // it, so a reply that parses to error fields still clears the image.
        if (!response.isEmpty()) {

            SessionStore.setBankStatementImage("");

        }
    }


    @Override
    protected String doInBackground(String... params) {
        // The result is not passed on; the return value is always null.
        submitDraft();

        return null;
    }


    /**
     * Takes its values as parameters, which shadow the same-named fields; only activity is read
     * from a field. Login id, app code, password, merchant id and product id go through
     * escapeXml10. formTag, the bank statement payload, the form key, the helper-built nodes and
     * the coordinates are inserted as given.
     */
    protected String buildDraftXml(String loginId, String appCode, String password, String merchantId, String productId, String formTag, String bankStatement, String dataType) {
        String additionDataStr = "";

        additionDataStr = CommonUtils.getAdditionDataXMLNode(dataType,
                loginId, merchantId, activity);

        StringBuilder requestXmlBuilder = new StringBuilder();
        requestXmlBuilder.append("<ThirdPartyFormUpdateRQ><Security_Data><Unique_Data>");
        requestXmlBuilder.append("<Login_Data>");
        requestXmlBuilder.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>");
        requestXmlBuilder.append("<Application_Code>" + StringEscapeUtils.escapeXml10(appCode) + "</Application_Code>");
        requestXmlBuilder.append("</Login_Data>");
        requestXmlBuilder.append("</Unique_Data>");
        requestXmlBuilder.append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>");
        requestXmlBuilder.append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>");
        // Adds Auth_Token and Hardware_Id only when GenerateTokenTask has stored a non-blank TOKEN
        // preference; otherwise it adds nothing.
        requestXmlBuilder.append(GenerateTokenTask.buildAuthTokenXml());


        requestXmlBuilder.append("</Security_Data><FormDetails>");
        requestXmlBuilder.append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>");
        requestXmlBuilder.append("<ProductId>" + StringEscapeUtils.escapeXml10(productId) + "</ProductId>");
        requestXmlBuilder.append("<" + formTag + ">");

        requestXmlBuilder.append("<IDmission_Image_Processing>");
        requestXmlBuilder.append(ImageProcessingSDK.getCaptureSignatureNode());
        requestXmlBuilder.append(BarcodeScanActivity.buildBarcodeXml());
        requestXmlBuilder.append("<Additional_Data>");
        requestXmlBuilder.append("<Bank_Statement>" + bankStatement + "</Bank_Statement>");
        requestXmlBuilder.append(additionDataStr);
        requestXmlBuilder.append("</Additional_Data>");
        requestXmlBuilder.append("</IDmission_Image_Processing>");

        requestXmlBuilder.append("</" + formTag + ">");
        requestXmlBuilder.append("<Transition><Name>Draft</Name></Transition>");
        requestXmlBuilder.append("<SearchName>IDS_DRAFT</SearchName>");

        // Location is added only when both coordinates are non-blank and parse to non-zero floats.
        // A non-numeric coordinate throws NumberFormatException out of this method, and
        // submitDraft's catch then sends nothing.
        if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit()) && Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0 && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
            requestXmlBuilder.append("<GeoLocationDetail>");
            requestXmlBuilder.append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>");
            requestXmlBuilder.append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>");
            requestXmlBuilder.append("</GeoLocationDetail>");
        }// capture geolocation to server


        requestXmlBuilder.append("</FormDetails></ThirdPartyFormUpdateRQ>");

        return requestXmlBuilder.toString();
    }


}
