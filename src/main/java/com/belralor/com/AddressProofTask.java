/*
 * Submits an address proof form from a background thread. onPreExecute calls
 * FormKeyManager.getOrCreateFormKeyV3 first, and submitAddressProof calls it again for the image
 * upload JSON and inside buildAddressProofXml for the FormKey element. submitAddressProof then
 * encrypts the XML with AesEncryptor, posts it to serverUrl with HttpRequester and parses a
 * non-blank reply with XmlResponseParser into a map local to that method. Every failure on that
 * path is caught and printed, and the task itself returns null.
 */
package com.belralor.com;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.videorecording.VideoData;

import java.util.HashMap;
import java.util.Map;

public class AddressProofTask extends AsyncTask<String, Integer, String> {

    private String loginId;
    private String password;
    private String applicationCode;
    private String serverUrl;
    private String merchantId;
    private String productId;
    private String formTag;
    /**
     * Holds the caller's image data until submitAddressProof replaces it with the upload JSON, so
     * a second call on the same instance would wrap that JSON again.
     */
    private String proofOfAddress;
    private String additionalData;
    private Activity activity;

    public AddressProofTask(Activity activity,String loginId, String password, String applicationCode, String serverUrl,
                            String merchantId, String productId, String formTag, String proofOfAddress, String additionalData) {
        this.loginId = loginId;
        this.password = password;
        this.applicationCode = applicationCode;
        this.serverUrl = serverUrl;
        this.merchantId = merchantId;
        this.productId = productId;
        this.formTag = formTag;
        this.proofOfAddress = proofOfAddress;
        this.additionalData = additionalData;
        this.activity = activity;
    }

    public void submitAddressProof() {

        Map result = new HashMap();
        try {
            // A blank proof is not wrapped and goes into the XML as given; a null one appears as
            // the text null through string concatenation.
            if (!StringHelper.isBlank(proofOfAddress)) {
                proofOfAddress = ImageUtils2.buildImageUploadJson(proofOfAddress, FormKeyManager.getOrCreateFormKeyV3());
            }

            // Build XML
            String requestBody = buildAddressProofXml(loginId, applicationCode, password, merchantId, productId, formTag, proofOfAddress, additionalData);

            // Encrypt the request body before sending it
            if (requestBody != null && !requestBody.isEmpty()) {
                // buildAddressProofXml always returns a non-empty string, so encryption runs on
                // every submission.
                AesEncryptor encryptor = new AesEncryptor(128, 50);
                try {
                    // The XML is encoded as UTF-8 bytes first, so non-ASCII text has one defined
                    // byte form; the three VideoData values come from new instances on each call.
                    requestBody = encryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(),
                            requestBody.getBytes("UTF-8"));
                } catch (Exception e1) {
                    // If encryption fails, nothing is sent, neither the plain XML nor an empty
                    // body; the catch below handles it.
                    e1.printStackTrace();
                    throw new RuntimeException(e1);
                }
            }

            // Send to server
            HttpRequester requester = new HttpRequester(true);
            String response = requester.sendRequest(requestBody , serverUrl);

            // Parse the XML response
            if (!StringHelper.isBlank(response)) {
                result = XmlResponseParser.parseCompanyParameters(response);
            }
        } catch (Exception e) {
            // Network, parse and geolocation number errors also end here, with result still the
            // empty map it started as.
            e.printStackTrace();
        }

        if (result.isEmpty()) {
        } else {
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        submitAddressProof();
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        FormKeyManager.getOrCreateFormKeyV3();
    }

    /**
     * Credential and product values pass through xmlText, while formTag, proofOfAddress, the form
     * key and the helper nodes go in as given, so formTag must be a valid XML element name. Every
     * request carries the Draft transition and the IDS_DRAFT search name.
     */
    protected String buildAddressProofXml(String loginId, String applicationCode, String password, String merchantId, String productId, String formTag, String proofOfAddress, String additionalData) {
        StringBuilder xml = new StringBuilder();
        // Start structure
        String additionalXml = CommonUtils.getAdditionDataXMLNode(additionalData, loginId, merchantId, activity);
        xml.append("<ThirdPartyFormUpdateRQ><Security_Data><Unique_Data><Login_Data>");
        xml.append("<Login_Id>" + xmlText(loginId) + "</Login_Id>");
        xml.append("<Application_Code>" + xmlText(applicationCode) + "</Application_Code>");
        xml.append("</Login_Data></Unique_Data>");
        xml.append("<Password>" + xmlText(password) + "</Password>");
        xml.append("<Merchant_Id>" + xmlText(merchantId) + "</Merchant_Id>");
        xml.append(GenerateTokenTask.buildAuthTokenXml());
        xml.append("</Security_Data><FormDetails>");
        xml.append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>");
        xml.append("<ProductId>" + xmlText(productId) + "</ProductId>");
        xml.append("<" + formTag + ">");
        xml.append("<IDmission_Image_Processing>");
        xml.append(ImageProcessingSDK.getCaptureSignatureNode());
        xml.append("<Proof_of_Address>");
        // The proof sits in a Proof_of_Address element nested inside another of the same name.
        xml.append("<Proof_of_Address>" + proofOfAddress + "</Proof_of_Address>");
        xml.append("</Proof_of_Address>");
        xml.append(BarcodeScanActivity.buildBarcodeXml());
        xml.append("<Additional_Data>");
        xml.append(additionalXml);
        xml.append("</Additional_Data></IDmission_Image_Processing>");
        xml.append("</" + formTag + ">");

        xml.append("<Transition><Name>Draft</Name></Transition>");
        xml.append("<SearchName>IDS_DRAFT</SearchName>");

        // Geo location, if available
        if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit())
                && Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0 && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
            // Reached only when both coordinates are non-blank and each parses to a non-zero
            // float, so "0.0" with "12.5" leaves the element out. A non-numeric value makes
            // Float.parseFloat throw, which ends the whole submission in the caller's catch.
            xml.append("<GeoLocationDetail>").append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>")
                    .append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>").append("</GeoLocationDetail>");
        }

        xml.append("</FormDetails></ThirdPartyFormUpdateRQ>");
        return xml.toString();
    }

    /**
     * A null value stays null and prints as null when concatenated; otherwise TextUtils.htmlEncode
     * replaces &, <, >, quote and apostrophe with entities, so "a&b" becomes "a&amp;b".
     */
    private static String xmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }


}
