/*
 * Fetches and installs an encrypted focus detection model in the background. The credentials and
 * key IDs are built into XML, encrypted, and posted to the server. A download URL and model name
 * are read from the parsed reply. The model is streamed to a temporary file, checked by loading it
 * into a TensorFlow Lite interpreter, and only then renamed to its final path, with keys and
 * preferences recorded. Two static flags expose progress to other code, and analytics events are
 * logged at each stage.
 */
package com.belralor.com;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.fenmevia.appit.Constants;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.SDKHandler;
import com.fenmevia.utils.PreferenceUtils;
import com.fenmevia.videorecording.VideoData;
import com.norvino.AnalyticsEventStatus;
import com.norvino.AnalyticsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringEscapeUtils;
import org.tensorflow.lite.Interpreter;

public class ModelDownloadTask3 extends AsyncTask<String, Void, String> {

    private String loginId, password, serverUrl, merchantId, applicationCode, keyUniqueId, previousKeyUniqueId, modelDirectory = "";
    private Activity activity;
    /**
     * Starts as an empty map so that a blank server reply leaves it empty and skips the download;
     * otherwise it is replaced by the parsed reply.
     */
    Map response = new HashMap();
    /**
     * Set true by onPostExecute even when no model was stored, so it means the task finished, not
     * that it succeeded.
     */
    public static boolean downloadComplete = false;
    /**
     * Set true at the start of doInBackground and cleared in onPostExecute.
     */
    public static boolean downloadInProgress = false;
    private static String logTag = "FocusModelDataDownload";
    /**
     * Preference key under which the server-supplied model name is saved after a successful
     * download.
     */
    public static String fileNameKey = "FOCUS_MODEL_FILE_NAME";

    /**
     * Preference key under which serverUrl is saved after a successful download.
     */
    public static String saveUrlKey = "SAVE_URL_FOCUS_MODEL";

    public ModelDownloadTask3(Activity activity, String loginId, String password, String serverUrl, String merchantId,
                              String applicationCode, String keyUniqueId, String modelDirectory, String previousKeyUniqueId) {
        this.loginId = loginId;
        this.password = password;
        this.serverUrl = serverUrl;
        this.merchantId = merchantId;
        this.activity = activity;
        this.applicationCode = applicationCode;
        this.keyUniqueId = keyUniqueId;
        this.modelDirectory = modelDirectory;
        this.previousKeyUniqueId = previousKeyUniqueId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The execute arguments are ignored and null is always returned. The flags are set before the
     * INITIATED event and the fetch, so observers see the task as running from the start.
     */
    protected String doInBackground(String... arg0) {
        downloadComplete = false;
        downloadInProgress = true;
        Map<String, String> event = new HashMap<>();
        event.put("eventDescription", "Server Request Initiated");
        AnalyticsManager.getInstance(activity).logModelDownloadIdFocusEvent(AnalyticsEventStatus.INITIATED, event);

        fetchModelUrlAndDownload();

        return null;
    }

    /**
     * Runs on the UI thread after the background work. Failures inside fetchModelUrlAndDownload
     * are caught there, so this runs and notifies the SDK on both success and failure.
     */
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        downloadComplete = true;
        downloadInProgress = false;
        // notify the sdk to complete focus final results callback
        SDKHandler.sendOnDownloadedAllModelResult(activity);

    }


    /**
     * Steps run in order: build XML, encrypt, send, parse, then download. Any exception is only
     * printed, so the task still completes normally.
     */
    private void fetchModelUrlAndDownload() {
        try {
            String xmlData = buildRequestXml(loginId, password, merchantId, keyUniqueId, previousKeyUniqueId, applicationCode);
            // the request body is encrypted before it is sent; nothing is sent if encryption fails
            String requestData = ((Function<String, String>) xml -> {
                if (xml != null && !xml.isEmpty()) {
                    AesEncryptor encryptor = new AesEncryptor(128, 50);
                    try {
                        return encryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(),
                                xml.getBytes("UTF-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                }
                // Null or empty XML is passed on unencrypted.
                return xml;
            }).apply(xmlData);
            String responseXml = new HttpRequester(true).sendRequest(requestData, serverUrl, false);
            // A blank reply skips parsing and leaves response as it was.
            if (!StringHelper.isBlank(responseXml)) {
                response = XmlResponseParser.parseCompanyParameters(responseXml);
            }

            // Both conditions test the same thing; a map with at least one entry continues.
            if (!response.isEmpty() && response.size() > 0) {
                // The "Name" value is used as the model version in analytics and later stored
                // under fileNameKey.
                String modelVersion = (String) response.getOrDefault("Name", "");
                if (!StringHelper.isBlank((String) response.get("URL"))) {
                    // The URL arrives XML-escaped. Only &amp; is unescaped.
                    String downloadUrl = ((String) response.get("URL")).replace("&amp;", "&");
                    Log.d("URL", downloadUrl);
                    Map<String, String> responseEvent = new HashMap<>();
                    responseEvent.put("eventDescription", "ModelURL & Model PublicKey Response Received");
                    responseEvent.put("statusCode", (String) response.getOrDefault("Status_Code", ""));
                    responseEvent.put("statusMessage", (String) response.getOrDefault("Status_Message", ""));
                    responseEvent.put("ModelVersion", modelVersion);
                    AnalyticsManager.getInstance(activity).logModelDownloadIdFocusEvent(AnalyticsEventStatus.IN_PROGRESS, responseEvent);
                    // The file is written to a temporary name in modelDirectory and moved to the
                    // final name only after validation. The boolean result is not used here.
                    downloadFile(downloadUrl, this.modelDirectory + File.separator + Constants.ENCRYPTION_FOCUS_MODAL_NAME,
                            this.modelDirectory + File.separator + "docdetect-focus_2023-06-24_v15.tflite", modelVersion);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every caller value is escaped with escapeXml10, so "a&b" is sent as "a&amp;b". The training
     * data type, response type and algorithm are fixed values.
     */
    protected String buildRequestXml(String loginId, String password,
                                     String merchantId, String keyUniqueId,
                                     String previousKeyUniqueId, String applicationCode) {
        StringBuilder xmlBuffer = new StringBuilder();
        xmlBuffer.append("<ThirdPartyTrainingDataDownloadRq>");
        xmlBuffer.append("<Security_Data>");
        xmlBuffer.append("<Unique_Data>");
        xmlBuffer.append("<Login_Data>");
        xmlBuffer.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>");
        xmlBuffer.append("<Application_Code>" + StringEscapeUtils.escapeXml10(applicationCode) + "</Application_Code>");
        xmlBuffer.append("</Login_Data>");
        xmlBuffer.append("</Unique_Data>");
        xmlBuffer.append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>");
        xmlBuffer.append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>");
        xmlBuffer.append("</Security_Data>");
        xmlBuffer.append("<TrainingDataDetails>");
        xmlBuffer.append("<KeyInfo>");
        // The optional previous-key element sits right after KeyUniqueId inside KeyInfo.
        xmlBuffer.append("<KeyUniqueId>" + StringEscapeUtils.escapeXml10(keyUniqueId) + "</KeyUniqueId>").append(buildPreviousKeyXml(previousKeyUniqueId));
        xmlBuffer.append("</KeyInfo>");
        xmlBuffer.append("<TrainingData><Type>FocusTrainingModel_448</Type><ResponseType>URL</ResponseType></TrainingData>");
        xmlBuffer.append("<Algorithm>AES/GCM/NoPadding</Algorithm>");
        xmlBuffer.append("</TrainingDataDetails>");
        xmlBuffer.append("</ThirdPartyTrainingDataDownloadRq>");

        return xmlBuffer.toString();
    }


    /**
     * Returns an empty string when StringHelper.isBlank reports the ID blank, so the element is
     * left out entirely.
     */
    public static String buildPreviousKeyXml(String previousKeyUniqueId) {
        StringBuilder xmlBuffer = new StringBuilder();
        if (!StringHelper.isBlank(previousKeyUniqueId))
            xmlBuffer.append("<PreviousKeyUniqueId>" + StringEscapeUtils.escapeXml10(previousKeyUniqueId) + "</PreviousKeyUniqueId>");
        else
            xmlBuffer.append("");

        return xmlBuffer.toString();
    }


    /**
     * Streams the model to tempFileName, validates it with the stored unique and public keys, and
     * renames it to fileName. Returns true only when the model is valid and the rename succeeds;
     * every failure deletes the temporary file and marks the model as not downloaded.
     */
    public boolean downloadFile(String fileURL, String fileName, String tempFileName, String modelName) {

        //adding analytics for downloadModelRequest
        Map<String, String> event = new HashMap<>();
        event.put("eventDescription", "Model Download Started");
        AnalyticsManager.getInstance(activity).logModelDownloadIdFocusEvent(AnalyticsEventStatus.IN_PROGRESS, event);

        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        HttpURLConnection httpConn = null;
        try {
            URL url = new URL(fileURL);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestProperty("Content-Encoding", "gzip");
            httpConn.setRequestProperty("content-type", "text/xml; charset=UTF-8");
            httpConn.setRequestProperty("Accept-Encoding-IDM-SDK", "gzip");
            httpConn.connect();
            int responseCode = httpConn.getResponseCode();
            // Execution continues past this check. For statuses of 400 and above, getInputStream
            // throws, and the catch block handles it.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                //adding analytics for downloadModelError
                Map<String, String> errorEvent = new HashMap<>();
                String errorMsg = "Http Response Code " + responseCode;
                errorEvent.put("error", errorMsg);
                AnalyticsManager.getInstance(activity).logModelDownloadIdFocusEvent(AnalyticsEventStatus.ERROR, errorEvent);
            }

            inputStream = httpConn.getInputStream();
            // Reads in 4096-byte chunks and writes only bytesRead bytes, since the last read is
            // usually shorter than the buffer.
            int bufferSize = 4096;

            outputStream = new FileOutputStream(tempFileName);
            byte[] inBuf = new byte[bufferSize];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(inBuf)) != -1) {
                outputStream.write(inBuf, 0, bytesRead);
            }
            // Both keys are read from SessionStore at validation time; after success, the same
            // values are saved as the previous focus keys.
            boolean isValidModel = isModelValid(tempFileName, SessionStore.loadUniqueKey(activity), SessionStore.loadPublicKey(activity));
            if (isValidModel) {
                File encryptedModel = new File(tempFileName);
                // renameTo reports failure by returning false; throwing sends control to the catch
                // block, which deletes the temporary file and returns false.
                if (!encryptedModel.renameTo(new File(fileName))) {
                    throw new IOException("Unable to move model to " + fileName);
                }
                Log.d(logTag, "#################ID FOCUS MODEL DOWNLOAD##################");
                SessionStore.setFocusPreviousUniqueKey(activity, SessionStore.loadUniqueKey(activity));
                SessionStore.setFocusPreviousPublicKey(SessionStore.loadPublicKey(activity), activity);

                PreferenceUtils.setPreference(activity, saveUrlKey, serverUrl);
                PreferenceUtils.setPreference(activity, fileNameKey, modelName);

                ImageProcessingSDK.setIsFocusModelDownloaded(true);
                // clear subdirectories from folder once model is successfully downloaded
                FileUtils.clearSubdirectories(Constants.ENCRYPTED_FOCUS_MODEL_PATH, Constants.ENCRYPTION_FOCUS_DIRECTORY_NAME);
                //adding analytics for downloadModelSuccess
                Map<String, String> successEvent = new HashMap<>();
                successEvent.put("eventDescription", "Model Downloaded Successfully");
                successEvent.put("modelName", modelName);
                AnalyticsManager.getInstance(activity).logModelDownloadIdFocusEvent(AnalyticsEventStatus.SUCCESS, successEvent);
            } else {
                FileUtils.deleteFile(tempFileName);
                ImageProcessingSDK.setIsFocusModelDownloaded(false);
                //adding analytics for downloadModelError
                Map<String, String> errorEvent = new HashMap<>();
                String errorMsg = "Downloaded Model is Invalid";
                errorEvent.put("error", errorMsg);
                AnalyticsManager.getInstance(activity).logModelDownloadIdFocusEvent(AnalyticsEventStatus.ERROR, errorEvent);
            }

            // true means the model was validated and kept.
            return isValidModel;
        } catch (Exception e) {
            // Covers connection, read, write, validation and rename failures alike.
            e.printStackTrace();
            FileUtils.deleteFile(tempFileName);
            ImageProcessingSDK.setIsFocusModelDownloaded(false);
            //adding analytics for downloadModelError
            Map<String, String> errorEvent = new HashMap<>();
            String errorMsg = Log.getStackTraceString(e);
            errorEvent.put("error", errorMsg);
            AnalyticsManager.getInstance(activity).logModelDownloadIdFocusEvent(AnalyticsEventStatus.ERROR, errorEvent);
            return false;
        } finally {
            // Streams are closed on every path. A failed close is only printed, and the connection
            // is still disconnected afterwards.
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }

    /**
     * Passes the key arguments to ModelFileReader in the order path, publicKey, uniqueKey. A null
     * result from getModel means invalid. Otherwise the bytes go into a direct buffer in native
     * order, the form the Interpreter ByteBuffer constructor accepts. The model is valid only if
     * an Interpreter can be built from them; it is closed at once, so the thread count affects
     * this check alone.
     */
    public static boolean isModelValid(String modelPath, String uniqueKey, String publicKey) {
        Interpreter.Options interpreterOptions = new Interpreter.Options();
        interpreterOptions.setNumThreads(4);
        boolean isValidModel = false;
        ModelFileReader modelFileReader = new ModelFileReader(modelPath, publicKey, uniqueKey);
        byte[] modelBytes = modelFileReader.getModel();
        if (modelBytes != null) {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(modelFileReader.getModel().length);
            byteBuffer.order(ByteOrder.nativeOrder());
            byteBuffer.put(modelFileReader.getModel());
            try {
                new Interpreter(byteBuffer, interpreterOptions).close();
                isValidModel = true;
            } catch (Exception e) {
                Log.d(logTag, "Unable to Load model from Path" + e.getMessage());
            }
        }

        return isValidModel;
    }

}
