/*
 * Sends one liveness result to a server as an encrypted XML form update on a background thread.
 * doInBackground clears the version 3 form key and then calls submitRequest. submitRequest builds
 * the XML with buildUploadXml, encrypts it, posts it to serverUrl and parses the reply into a map.
 * The outcome is only logged: a Status_Code of 000 counts as success, and a blank reply, a reply
 * without that code or any caught exception counts as failure. Nothing is returned to the caller,
 * and onPostExecute does nothing.
 */
package com.belralor.com;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.fenmevia.utils.CommonUtils;
import com.fenmevia.videorecording.VideoData;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class FaceDataUploadTask extends AsyncTask<String, Integer, String> {
    private static  String LOG_TAG="UploadOfflinePassiveFaceDetectionTask";
    private Activity activity;
    private String loginId;
    private String appCode;
    private String password;
    private String merchantId;
    private String productId;
    private String formTag;
    private String additionalData;
    private String serverUrl;
    /**
     * Sent as Y when true and N when false inside the Live_Face_Detected element.
     */
    private boolean liveFaceDetected;

    public FaceDataUploadTask(Activity activity,
                              String loginId,
                              String appCode,
                              String password,
                              String merchantId,
                              String productId,
                              String formTag,
                              String additionalData,
                              String serverUrl,
                              boolean liveFaceDetected) {

        this.activity = activity;
        this.loginId = loginId;
        this.appCode=appCode;
        this.password = password;
        this.merchantId = merchantId;
        this.productId = productId;
        this.formTag = formTag;
        this.additionalData = additionalData;
        this.serverUrl = serverUrl;
        this.liveFaceDetected = liveFaceDetected;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        Log.d("PERFORMANCE","***PERFORMANCE UploadOfflinePassiveFaceDetectionTask.doInBackground");
        // Runs before submitRequest, so the getOrCreateFormKeyV3 call inside buildUploadXml
        // happens after the stored key has been cleared.
        FormKeyManager.clearFormKeyV3();
        submitRequest();
        // The result is always null, so onPostExecute receives null.
        return null;
    }

    @Override
    protected void onPostExecute(String response){

    }

public  void submitRequest(){
    Map responseMap = new HashMap();
    try{
        // Any exception from building, encrypting, sending or parsing goes to the catch below and
        // leaves responseMap empty, which the final check logs as a failure.
        String requestXml=buildUploadXml(loginId,appCode,password,merchantId, productId, formTag,additionalData);
        Long apiStartTime = System.currentTimeMillis();
        // The lambda is applied at once to requestXml, so sendRequest receives the encrypted text.
        // A null or empty string is passed through unencrypted.
        String response =  new HttpRequester(true).sendRequest(((Function<String, String>) (it) -> {
            String returnString = it;
            if (it != null && !it.isEmpty()) {
                AesEncryptor cipher = new AesEncryptor(128, 50);
                try {
                    returnString = cipher.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), it.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Wrapping the checked failure lets it leave the lambda; the outer catch then
                    // logs it as an unsubmitted request.
                    throw new RuntimeException(e);
                }
            }
            return returnString;
        }).apply(requestXml), this.serverUrl);

        Long apiEndTime = System.currentTimeMillis();
        Log.d("PERFORMANCE","***PERFORMANCE UploadOfflinePassiveFaceDetectionTask.execution time::: "+(apiEndTime-apiStartTime));
        if(!StringHelper.isBlank(response)) {
            responseMap = XmlResponseParser.parseCompanyParameters(response);
        }
    } catch (Exception ex) {
        ex.printStackTrace();
    }
    // For example, a map holding Status_Code 001 and a map with no Status_Code both lead to the
    // failure log.
    if(responseMap!=null&&responseMap.size()>0&& responseMap.containsKey("Status_Code") && ((String)responseMap.get("Status_Code")).equals("000")) {
        Log.d(LOG_TAG,"Request submitted successfully");
    }else{
        Log.d(LOG_TAG,"Unable to submit request");
    }
}

/**
 * Escapes markup characters with htmlEncode, so a login id of a&b is written as a&amp;b. A null
 * value stays null, and string concatenation writes it as the text null.
 */
private static String xmlText(String value){
    return value == null ? null : TextUtils.htmlEncode(value);
}

protected String buildUploadXml(String loginId,String appCode,String pass,String merchantId,String productId,String formtag,String addData){
    String additionDataXml=CommonUtils.getAdditionDataXMLNode(addData, loginId, merchantId, this.activity);
    String liveFaceDetect=this.liveFaceDetected?"Y":"N";
    StringBuilder reqxml = new StringBuilder();
    reqxml.append("<ThirdPartyFormUpdateRQ>" + "<Security_Data>" + "<Unique_Data>" + "<Login_Data>");

    // The form key is requested here, after doInBackground has cleared it. The request always asks
    // for the Draft transition and the IDS_FINAL_SUBMIT search name, and Additional_Data carries
    // the node that CommonUtils builds from additionalData.
    reqxml.append("<Login_Id>" + xmlText(loginId) + "</Login_Id>")
            .append("<Application_Code>" + xmlText(appCode) + "</Application_Code>")
            .append("</Login_Data>" + "</Unique_Data>")
            .append("<Password>" + xmlText(pass) + "</Password>")
            .append("<Merchant_Id>" + xmlText(merchantId) + "</Merchant_Id>")
            .append(GenerateTokenTask.buildAuthTokenXml())

            .append("</Security_Data>" + "<FormDetails>")
            .append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>")
            .append("<ProductId>" + xmlText(productId) + "</ProductId>")
            .append("<" + formtag + ">")
            .append("<IDmission_Image_Processing>")
            .append("<Additional_Data>")
            .append(additionDataXml)
            .append("</Additional_Data>").append("<Offline_OCR_Data>")
            .append("<Live_Face_Detected>"+liveFaceDetect+"</Live_Face_Detected>")
            .append("</Offline_OCR_Data>")
            .append("</IDmission_Image_Processing>")
            .append("</" + formtag + ">")
            .append("<Transition><Name>Draft</Name></Transition>")
            .append("<SearchName>IDS_FINAL_SUBMIT</SearchName>")
            .append("</FormDetails>")
            .append("</ThirdPartyFormUpdateRQ>");

    return reqxml.toString();
}
}
