/*
 * Runs a one-off key download on an AsyncTask worker thread and stores the results in preferences.
 * doInBackground raises the static running flag and calls downloadModelKeys. That method builds an
 * XML request, encrypts it, posts it to a URL derived from a stored preference, parses the reply
 * with XmlResponseParser, saves each returned key id against a ModelIds constant, logs analytics
 * events and finally reports through the callback. onPostExecute then clears running on the main
 * thread, and both static flags are shared by every instance of the task.
 */
package com.belralor.com;

import android.app.Activity;
import android.os.AsyncTask;

import com.gte.engine.ResultCallBack;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.utils.PreferenceUtils;
import com.fenmevia.videorecording.VideoData;
import com.norvino.AnalyticsEventStatus;
import com.norvino.AnalyticsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringEscapeUtils;

public class DataDownloadTask extends AsyncTask<String, Integer, String> {
    /**
     * Static, so shared by every task instance; it becomes true when background work starts and
     * false only in onPostExecute, after the callback has already fired.
     */
    public static boolean running = false;
    /**
     * Static; reset to false when background work begins and set true at the end of
     * downloadModelKeys whether or not the request produced any keys.
     */
    public static boolean finished = false;
    private String loginId = "";
    private String password = "";
    private String serverUrl = "";
    private String merchantId = "";
    private String applicationCode = "";
    private Activity activity;
    private ResultCallBack callback;


    /**
     * Only stores the arguments; nothing runs until the task is executed, and the serverUrl given
     * here is replaced inside downloadModelKeys.
     */
    public DataDownloadTask(Activity activity, String loginId, String password, String serverUrl, String merchantId, String applicationCode, ResultCallBack callback) {
        this.loginId = loginId;
        this.password = password;
        this.serverUrl = serverUrl;
        this.merchantId = merchantId;
        this.activity = activity;
        this.applicationCode = applicationCode;
        this.callback = callback;
    }

    /**
     * Params are ignored and the whole download runs synchronously here, so the callback is
     * invoked from this worker thread before onPostExecute runs.
     */
    @Override
    protected String doInBackground(String... params) {
        DataDownloadTask.finished = false;
        DataDownloadTask.running = true;
        downloadModelKeys();

        return "done";
    }


    /**
     * Runs on the main thread after doInBackground returns, which is why running is cleared only
     * here.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        DataDownloadTask.finished = true;
        DataDownloadTask.running = false;
    }

    /**
     * Replaced by the parsed company parameters of each non-blank response; stays an empty HashMap
     * when no usable response arrives.
     */
    Map responseMap = new HashMap<String, String>();

    /**
     * Any Exception raised along the way is caught below and only printed, so the finished flag
     * and the callback still run and the caller learns the attempt ended.
     */
    private void downloadModelKeys() {
        try {
            // Takes the previously stored URL preference and swaps "upsert" for
            // "getUniqueKeyData", e.g. a stored ".../upsert" becomes ".../getUniqueKeyData"; an
            // absent preference gives an empty URL.
            serverUrl = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "").replace("upsert", "getUniqueKeyData");
            String requestXml = buildRequestXml(loginId, password, merchantId, applicationCode);
            HttpRequester httpRequester = new HttpRequester(true);

            // Encryption.
            Function<String, String> encryptor = content -> {
                // Null or empty content is returned unchanged, so an empty request body would be
                // sent without encryption.
                if (content == null || content.isEmpty()) {
                    return content;
                }
                try {
                    // Uses the same AesEncryptor(128, 50) settings and VideoData key material as
                    // CipherHelper, but takes the String result of encrypt.
                    return new AesEncryptor(128, 50).encrypt(
                            new VideoData().getData2(),
                            new VideoData().getData1(),
                            new VideoData().getData3(),
                            content.getBytes("UTF-8"
                            ));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Wrapping in RuntimeException lets the checked failure leave the Function;
                    // the outer catch then abandons the whole download.
                    throw new RuntimeException(ex);
                }
            };

            // One map is reused for every analytics event of this run and cleared before each
            // later event.
            Map<String, String> eventData = new HashMap<>();
            eventData.put("eventDescription", "Server Request Initiated");
            // INITIATED is logged before the request is sent, so it is recorded even when the
            // request then fails.
            AnalyticsManager.getInstance(activity).logModelDownloadPublicKey(AnalyticsEventStatus.INITIATED, eventData);

            // Executing HTTP request and response
            String encryptedRequest = encryptor.apply(requestXml);
            String response = httpRequester.sendRequest(encryptedRequest, serverUrl, false);
            // A blank response ends the attempt with no result event; only INITIATED has been
            // logged.
            if (!StringHelper.isBlank(response)) {
                // Both parsers read the same response text independently; the status code and
                // message used below are the Status_Code and Status_Message element texts that
                // parseCompanyParameters records at their end tags.
                responseMap = XmlResponseParser.parseCompanyParameters(response);
                List<KeyInfo> keyInfos = XmlResponseParser.parseKeyInfoList(response);

                // A response yielding no parameters skips key handling and logs no result event at
                // all.
                if (!responseMap.isEmpty() && responseMap.size() > 0) {

                    if (!keyInfos.isEmpty() && keyInfos.size() > 0) {
                        for (KeyInfo info : keyInfos) {
                            // Unknown model types are skipped silently; a KeyInfo without a
                            // ModelType makes this switch throw on null, which the outer catch
                            // absorbs, skipping the remaining keys and the result event.
                            switch (info.getModelType()) {

                                case "IDCaptureTrainingModel":
                                    SessionStore.savePreferenceByKey(activity, info.getKeyUniqueId(), ModelIds.ID_REALNESS_TRAINING_MODEL);
                                    break;
                                case "EncDocDetectionTrainingModel":
                                    SessionStore.savePreferenceByKey(activity, info.getKeyUniqueId(), ModelIds.ID_DOC_DETECT_MODEL);
                                    break;
                                case "FocusTrainingModel_448":
                                    SessionStore.savePreferenceByKey(activity, info.getKeyUniqueId(), ModelIds.ID_FOCUS_MODEL);
                                    break;
                                case "PassiveFaceTrainingModel":
                                    SessionStore.savePreferenceByKey(activity, info.getKeyUniqueId(), ModelIds.PASSIVE_FACE_TRAINING_MODEL);
                                    break;
                                case "FocusFaceTrainingModel":
                                    SessionStore.savePreferenceByKey(activity, info.getKeyUniqueId(), ModelIds.FACE_FOCUS_MODEL);
                                    break;
                                case "FaceMaskTrainingModel":
                                    SessionStore.savePreferenceByKey(activity, info.getKeyUniqueId(), ModelIds.PASSIVE_FACE_MASK_TRAINING_MODEL);
                                    break;
                                case "FPDetectionTrainingModel":
                                    SessionStore.savePreferenceByKey(activity, info.getKeyUniqueId(), ModelIds.FP_DETECTION_MODEL);
                                    break;
                            }
                        }
                        // SUCCESS is logged once for the whole list, after every recognised key id
                        // has been saved.
                        eventData.clear();
                        eventData.put("eventDescription", "Received public key data");
                        eventData.put("statusCode", (String) responseMap.getOrDefault("Status_Code", ""));
                        eventData.put("statusMessage", (String) responseMap.getOrDefault("Status_Message", ""));
                        AnalyticsManager.getInstance(activity).logModelDownloadPublicKey(AnalyticsEventStatus.SUCCESS, eventData);
                    } else {
                        // FAILED here means the reply parsed into parameters but held no complete
                        // KeyInfo element.
                        eventData.clear();
                        eventData.put("eventDescription", "Not received public key data");
                        eventData.put("statusCode", (String) responseMap.getOrDefault("Status_Code", ""));
                        eventData.put("statusMessage", (String) responseMap.getOrDefault("Status_Message", ""));
                        AnalyticsManager.getInstance(activity).logModelDownloadPublicKey(AnalyticsEventStatus.FAILED, eventData);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DataDownloadTask.finished = true;
        // Passes the static finished flag just set to true, from the worker thread.
        callback.onResultCallBack(finished);
    }

    /**
     * Lays out Security_Data (Login_Data with Login_Id and Application_Code inside Unique_Data,
     * then Password and Merchant_Id) followed by TrainingDataDetails; Login_Id, Password and
     * Merchant_Id go through escapeXml10, so "a&b" becomes "a&amp;b".
     */
    protected String buildRequestXml(String loginId, String password, String merchantId, String applicationCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("<ThirdPartyUniqueDataDownloadRQ>").append("<Security_Data>").append("<Unique_Data>");
        sb.append("<Login_Data>").append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId)+ "</Login_Id>").append("<Application_Code>" + applicationCode +"</Application_Code>").append("</Login_Data>")
                .append("</Unique_Data>");
        sb.append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>").append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>").append("</Security_Data>");

        // Requests seven KeyInfo entries with fixed ids, one for each model type handled by the
        // switch in downloadModelKeys.
        sb.append("<TrainingDataDetails>").append("<KeyInfo><KeyUniqueId>UNIQUE_KEY_ID_6063_20251127022450</KeyUniqueId><ModelType>IDCaptureTrainingModel</ModelType></KeyInfo>").append("<KeyInfo><KeyUniqueId>UNIQUE_KEY_ID_6063_20251127022450</KeyUniqueId><ModelType>EncDocDetectionTrainingModel</ModelType></KeyInfo>").append("<KeyInfo><KeyUniqueId>UNIQUE_KEY_ID_6063_20251127022450</KeyUniqueId><ModelType>FocusTrainingModel_448</ModelType></KeyInfo>").append("<KeyInfo><KeyUniqueId>UNIQUE_KEY_ID_6063_20251127022450</KeyUniqueId><ModelType>PassiveFaceTrainingModel</ModelType></KeyInfo>").append("<KeyInfo><KeyUniqueId>UNIQUE_KEY_ID_6063_20251127022450</KeyUniqueId><ModelType>FocusFaceTrainingModel</ModelType></KeyInfo>").append("<KeyInfo><KeyUniqueId>UNIQUE_KEY_ID_6063_20251127022450</KeyUniqueId><ModelType>FaceMaskTrainingModel</ModelType></KeyInfo>").append("<KeyInfo><KeyUniqueId>UNIQUE_KEY_ID_6592_20250211010347</KeyUniqueId><ModelType>FPDetectionTrainingModel</ModelType></KeyInfo>").append("</TrainingDataDetails>");
        sb.append("</ThirdPartyUniqueDataDownloadRQ>");

        return sb.toString();
    }
}
