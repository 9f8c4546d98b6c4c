/*
 * Builds an XML form-update request, encrypts it, posts it and parses the reply into company
 * parameters. When the task runs, onPreExecute calls FormKeyManager.getOrCreateFormKeyV3 on the UI
 * thread, then doInBackground runs submitForm on the worker thread. submitForm may wrap the birth
 * certificate data, asks buildRequestXml for the request text, passes it through the local
 * encryptor and hands the result to HttpRequester. If the parsed reply holds any parameter,
 * submitForm clears slot C in SessionStore. Every failure is caught and printed, so the task's
 * result is always null.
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

/**
 * The result type is unused because doInBackground always returns null; all request inputs come
 * from the constructor fields.
 */
public class FormUpdateTask extends AsyncTask<String, String, String> {
    /**
     * submitForm overwrites birthCertificateData in place with the output of
     * ImageUtils2.buildImageUploadJson, so the field no longer holds the caller's value after a
     * run.
     */
    private String loginId, password, applicationCode, merchantId, productId, formNodeName, additionalData,
            birthCertificateData, serverUrl;
    private Activity activity;

    public FormUpdateTask(Activity activity, String loginId, String password, String applicationCode, String serverUrl,
                          String merchantId, String productId, String formNodeName, String birthCertificateData, String additionalData) {
        this.loginId = loginId;
        this.password = password;
        this.applicationCode = applicationCode;
        this.serverUrl = serverUrl;
        this.merchantId = merchantId;
        this.productId = productId;
        this.formNodeName = formNodeName;
        this.birthCertificateData = birthCertificateData;
        this.additionalData = additionalData;
        this.activity = activity;
    }

    /**
     * Any exception in building, encrypting, sending or parsing is caught below. That leaves
     * params as the empty map created here, so the session slot is left untouched.
     */
    public void submitForm() {
        Map<String, String> params = new HashMap<>();
        try {
            String responseXml = "";
            String xmlString = "";
            // Blank certificate data is not wrapped; it goes into the Birth_Certificate element as
            // given.
            if (!StringHelper.isBlank(birthCertificateData)) {
                birthCertificateData = ImageUtils2.buildImageUploadJson(birthCertificateData, FormKeyManager.getOrCreateFormKeyV3());
            }
            xmlString = buildRequestXml(loginId, applicationCode, password, merchantId, productId, formNodeName, birthCertificateData, additionalData);
            // Encrypts non-empty request data; empty or null data is passed through unchanged
            Function<String, String> formEncryptor = data -> {
                if (data == null || data.isEmpty()) {
                    return data;
                } else {
                    AesEncryptor enc = new AesEncryptor(128, 50);
                    try {
                        return enc.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), data.getBytes("UTF-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An encryption failure aborts the request; submitForm's catch handles it.
                        throw new RuntimeException(e);
                    }
                }
            };
            String encData = formEncryptor.apply(xmlString);
            // The already-encrypted body is posted to serverUrl.
            responseXml = new HttpRequester(true).sendRequest(encData, this.serverUrl);
            // A blank reply skips parsing, so params stays empty.
            if (!StringHelper.isBlank(responseXml)) {
                params = XmlResponseParser.parseCompanyParameters(responseXml);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // params starts as an empty HashMap, so this check never sees null. Slot C is cleared only
        // when a reply was parsed into at least one entry.
        if (!params.isEmpty()) {
            SessionStore.setBirthCertificateImage("");
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        FormKeyManager.getOrCreateFormKeyV3();
    }

    @Override
    protected String doInBackground(String... strings) {
        submitForm();
        return null;
    }

    /**
     * The parameters shadow the fields of the same names. The login id, password and merchant id
     * are XML-escaped; the other values are inserted as given, so they must already be valid XML
     * text. formName becomes the element name that wraps the image-processing section.
     */
    protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId, String productId, String formName, String birthCertificate, String additionalData) {
        String additionalDataNode = CommonUtils.getAdditionDataXMLNode(additionalData, loginId, merchantId, activity);
        StringBuilder requestXml = new StringBuilder();
        // Security_Data carries the login, password, merchant id and the auth token fragment.
        // FormDetails carries the form key, the product id, the form-named section and a fixed
        // Draft transition.
        requestXml.append("<ThirdPartyFormUpdateRQ><Security_Data><Unique_Data><Login_Data>")
                .append("<Login_Id>" + StringEscapeUtils.escapeXml11(loginId) + "</Login_Id>")
                .append("<Application_Code>" + applicationCode + "</Application_Code>")
                .append("</Login_Data></Unique_Data>")
                .append("<Password>" + StringEscapeUtils.escapeXml11(password) + "</Password>")
                .append("<Merchant_Id>" + StringEscapeUtils.escapeXml11(merchantId) + "</Merchant_Id>")
                .append(GenerateTokenTask.buildAuthTokenXml())
                .append("</Security_Data><FormDetails>")
                .append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>")
                .append("<ProductId>" + productId + "</ProductId>")
                .append("<" + formName + ">")
                .append("<IDmission_Image_Processing>")
                .append(ImageProcessingSDK.getCaptureSignatureNode())
                .append(BarcodeScanActivity.buildBarcodeXml())
                .append("<Additional_Data>")
                .append("<Birth_Certificate>" + birthCertificate+ "</Birth_Certificate>")
                .append(additionalDataNode)
                .append("</Additional_Data></IDmission_Image_Processing>")
                .append("</" + formName + ">")
                .append("<Transition><Name>Draft</Name></Transition><SearchName>IDS_DRAFT</SearchName>");

        // Location is added only when both coordinates are non-blank and non-zero, so latitude
        // "0.7" keeps the block as "12.3" does. Non-numeric text makes Float.parseFloat throw, and
        // submitForm's catch then abandons the request.
        if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit())
                && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit())
                && Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0
                && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
            requestXml.append("<GeoLocationDetail>")
                    .append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>")
                    .append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>")
                    .append("</GeoLocationDetail>");
        }
        requestXml.append("</FormDetails></ThirdPartyFormUpdateRQ>");
        return requestXml.toString();
    }

}
