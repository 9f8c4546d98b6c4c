/*
 * Runs as an AsyncTask that asks the server for a face-focus model and installs it. doInBackground
 * raises the static running flag, logs an INITIATED event and calls fetchModelUrl, which builds an
 * XML request, encrypts it, posts it to serverUrl and parses the reply into responseMap. When the
 * reply carries a URL, downloadModel streams the file to a temporary path, has isModelValid load
 * it through ModelFileReader and a TFLite Interpreter, and only then renames it over the final
 * model path and records keys and preferences. onPostExecute clears the running flag and notifies
 * SDKHandler whatever the outcome, and analytics events mark each stage.
 */
package com.belralor.com;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.fenmevia.appit.Constants;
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

public class FaceFocusModelDownloader extends AsyncTask<String, String, String> {

    /**
     * Static, so they describe the last task of any instance: doInBackground sets them on the
     * worker thread and onPostExecute flips them on the main thread.
     */
    public static boolean downloadFinished=false;
    public static boolean downloadRunning=false;
    private static String LOG_TAG = "FaceFocusTrainingModelDataDownload";
    /**
     * Preference keys written only after a model passes validation and is moved into place.
     */
    public static String modelUrlKey = "SAVE_FACE_FOCUS_URL";
    public static String modelFileNameKey = "FACE_FOCUS_MODEL_FILE_NAME";
    private Activity activity;
    /**
     * Stays empty when the server reply is blank, which makes fetchModelUrl skip everything after
     * parsing.
     */
    Map responseMap = new HashMap();
    private String loginId = "";
    private String password = "";
    private String serverUrl = "";
    private String merchantId = "";
    private String applicationCode = "";
    private String keyUniqueId = "";
    /**
     * Sent to the server only when not blank, as buildPreviousKeyXml leaves the element out
     * otherwise.
     */
    private String previousKeyUniqueId = "";
    private String modelDirectory = "";

    public FaceFocusModelDownloader(Activity act, String loginId, String password, String serverUrl, String merchantId,
                               String applicationCode, String keyUniqueId, String modelDirectory,
                               String previousKeyUniqueId) {
        this.loginId = loginId;
        this.password = password;
        this.serverUrl = serverUrl;
        this.merchantId = merchantId;
        this.activity = act;
        this.applicationCode = applicationCode;
        this.keyUniqueId = keyUniqueId;
        this.modelDirectory = modelDirectory;
        this.previousKeyUniqueId = previousKeyUniqueId;
    }

    /**
     * Catches and prints every exception, so a failure here never reaches doInBackground and
     * onPostExecute still runs.
     */
    private void fetchModelUrl() {
        try {
            String xmlRequest = buildRequestXml(loginId, password, merchantId, keyUniqueId,
                    previousKeyUniqueId, applicationCode);

            // the request body is encrypted before it is sent; on failure nothing is sent
            String feedResponse = new HttpRequester(true).sendRequest(((Function<String, String>) request -> {
                        // A null or empty request is handed on unencrypted; encryption errors
                        // become a RuntimeException that the outer catch absorbs.
                        if (request != null && !request.isEmpty()) {
                            AesEncryptor encryptor = new AesEncryptor(128, 50);
                            try {
                                return encryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(),
                                        new VideoData().getData3(), request.getBytes("UTF-8"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new RuntimeException(e);
                            }
                        }
                        return request;
                    }).apply(xmlRequest),
                    serverUrl,false);

            // A blank reply leaves responseMap untouched, so on a fresh instance it stays empty.
            if(!StringHelper.isBlank(feedResponse)) {
                responseMap = XmlResponseParser.parseCompanyParameters(feedResponse);
            }

            if(!responseMap.isEmpty() && responseMap.size() > 0) {

                // The "Name" entry serves as the model version in analytics and is later stored
                // under modelFileNameKey.
                final String modelVersion = (String) responseMap.get("Name");

                if(!StringHelper.isBlank((String) responseMap.get("URL"))) {

                    // The URL arrives XML-escaped. Turning "&amp;" back into "&" keeps the query
                    // intact, e.g. "m?a=1&amp;b=2" becomes "m?a=1&b=2".
                    String weightUrl = ((String) responseMap.get("URL")).replace("&amp;", "&");
                    Log.d("URL", weightUrl);

                    final Map<String, String> paramsAnalyticsResponse = new HashMap<>();
                    paramsAnalyticsResponse.put("eventDescription", "ModelURL & Model PublicKey Response Received");
                    // getOrDefault keeps the analytics values non-null, so a reply without
                    // Status_Code reports "" instead.
                    paramsAnalyticsResponse.put("statusCode", (String) responseMap.getOrDefault("Status_Code",""));
                    paramsAnalyticsResponse.put("statusMessage", (String) responseMap.getOrDefault("Status_Message", ""));
                    paramsAnalyticsResponse.put("ModelVersion",modelVersion);
                    AnalyticsManager.getInstance(activity).logModelDownloadFaceFocusEvent(
                            AnalyticsEventStatus.IN_PROGRESS,
                            paramsAnalyticsResponse);

                    // Both paths sit in modelDirectory, so the later renameTo moves the file
                    // within one directory.
                    String modelPath = modelDirectory + File.separator + Constants.ENCRYPTION_FACE_FOCUS_MODEL_NAME;
                    String tempModelPath = modelDirectory + File.separator + "face_focus_modal_temp" + ".tflite";
                    // The boolean result is not used; the outcome is carried by SDKHandler's
                    // downloaded flag and the analytics events.
                    downloadModel(weightUrl, modelPath, tempModelPath, modelVersion);
                }
                else{
                    // With no URL nothing is downloaded and the SDKHandler flag is left as it was;
                    // only a FAILED event is logged.
                    final Map<String, String> paramsAnalytics = new HashMap<>();
                    paramsAnalytics.put("eventDescription", "Not received download url response");
                    paramsAnalytics.put("statusCode",(String) responseMap.getOrDefault("Status_Code",""));
                    paramsAnalytics.put("statusMessage", (String) responseMap.getOrDefault("Status_Message",""));
                    paramsAnalytics.put("ModelVersion",modelVersion);
                    AnalyticsManager.getInstance(activity).logModelDownloadFaceFocusEvent(
                            AnalyticsEventStatus.FAILED,
                            paramsAnalytics);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }




    @Override
    protected String doInBackground(String... uri) {
        // Flags are set before any network work; the uri arguments are not read.
        downloadRunning = true;
        downloadFinished=false;

        final Map<String, String> paramsAnalyticsResponse = new HashMap<>();
        paramsAnalyticsResponse.put("eventDescription", "Server Request Initiated");
        AnalyticsManager.getInstance(activity).logModelDownloadFaceFocusEvent(
                AnalyticsEventStatus.INITIATED,
                paramsAnalyticsResponse);
        fetchModelUrl();
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs after every doInBackground, so the SDKHandler callback fires after failures as well
        // as successes.
        downloadFinished=true;
        downloadRunning = false;
        SDKHandler.sendOnDownloadedAllModelResult(activity);

    }

    /**
     * Each caller value passes through escapeXml10, so a password such as "a<b" is sent as
     * "a&lt;b". The previous key is escaped before buildPreviousKeyXml decides whether to add it.
     */
    protected String buildRequestXml(String loginId, String password, String merchantId,
                                     String keyUniqueId, String previousKeyUniqueId,
                                     String applicationCode) {
        StringBuilder xml = new StringBuilder();
        xml.append("<ThirdPartyTrainingDataDownloadRq>")
                .append("<Security_Data>")
                .append("<Unique_Data><Login_Data>")
                .append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>")
                .append("<Application_Code>" + StringEscapeUtils.escapeXml10(applicationCode) + "</Application_Code>")
                .append("</Login_Data></Unique_Data>")
                .append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>")
                .append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>")
                .append("</Security_Data>")
                .append("<TrainingDataDetails>")
                .append("<KeyInfo>")
                .append("<KeyUniqueId>" + StringEscapeUtils.escapeXml10(keyUniqueId) + "</KeyUniqueId>")
                .append(buildPreviousKeyXml(StringEscapeUtils.escapeXml10(previousKeyUniqueId)))
                .append("</KeyInfo>")
                .append("<TrainingData><Type>FocusFaceTrainingModel</Type><ResponseType>URL</ResponseType></TrainingData>")
                .append("<Algorithm>AES/GCM/NoPadding</Algorithm>")//Fixed data
                .append("</TrainingDataDetails>")
                .append("</ThirdPartyTrainingDataDownloadRq>");
        return xml.toString();
    }

    /**
     * isDownloaded means the model was validated and moved to savePath, as
     * SDKHandler.setFaceFocusModelDownloaded and analytics report.
     */
    public boolean downloadModel(String weightUrl, String savePath, String tempModelPath, String modelFileName) {
        final Map<String, String> paramsAnalyticsResponse = new HashMap<>();
        paramsAnalyticsResponse.put("eventDescription", "Model Download Started");
        AnalyticsManager.getInstance(activity).logModelDownloadFaceFocusEvent(
                AnalyticsEventStatus.IN_PROGRESS,
                paramsAnalyticsResponse);

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        boolean isDownloaded = false;
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(weightUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Content-Encoding", "gzip");
            urlConnection.setRequestProperty("content-type", "text/xml; charset=UTF-8");
            urlConnection.setRequestProperty("Accept-Encoding-IDM-SDK", "gzip");
            urlConnection.connect();

            // A non-200 status is only logged here. For 4xx and 5xx statuses
            // HttpURLConnection.getInputStream throws an IOException, so the flow reaches the
            // catch below, which deletes the temporary file.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                final Map<String, String> params = new HashMap<>();
                params.put("error","Http Response Code " + urlConnection.getResponseCode());
                AnalyticsManager.getInstance(activity).logModelDownloadFaceFocusEvent(
                        AnalyticsEventStatus.ERROR,
                        params);
            }

            inputStream = urlConnection.getInputStream();
            // FileOutputStream truncates any temp file left over from an earlier run.
            fileOutputStream = new FileOutputStream(tempModelPath);
            byte data[] = new byte[4096];
            int count;

            // Only count bytes are written each pass, so a final partial read of, say, 1000 bytes
            // is not padded out to 4096.
            while ((count = inputStream.read(data)) != -1) {
                fileOutputStream.write(data,0, count);
            }

            // Validation uses the unique and public keys currently held in SessionStore.
            if (isModelValid(tempModelPath, SessionStore.loadUniqueKey(activity),
                    SessionStore.loadPublicKey(activity))) {
                File tempModelFile = new File(tempModelPath);
                File modelFile = new File(savePath);
                // A failed rename throws into the catch block, which deletes the temp file and
                // marks the model as not downloaded.
                if (!tempModelFile.renameTo(modelFile)) {
                    throw new IOException("Unable to move model to " + savePath);
                }

                Log.d(LOG_TAG, "#################FACE FOCUS MODEL DOWNLOAD##################");
                // The current keys are copied into the "previous" slots only after the new model
                // has been moved into place.
                SessionStore.setFaceFocusPreviousUniqueKey(activity, SessionStore.loadUniqueKey(activity));
                SessionStore.setFaceFocusPreviousPublicKey(activity, SessionStore.loadPublicKey(activity));

                // serverUrl, the request endpoint, is what gets saved under modelUrlKey, and
                // modelFileName holds the "Name" value from the reply.
                PreferenceUtils.setPreference(activity, modelUrlKey, this.serverUrl);
                PreferenceUtils.setPreference(activity, modelFileNameKey, modelFileName);

                SDKHandler.setFaceFocusModelDownloaded(true);
                // Removes every subdirectory of the encrypted model path except the one named
                // ENCRYPTION_FACE_FOCUS_DIRECTORY_NAME.
                FileUtils.clearSubdirectories(Constants.ENCRYPTED_FACE_FOCUS_MODEL_PATH, Constants.ENCRYPTION_FACE_FOCUS_DIRECTORY_NAME);
                final Map<String, String> paramsDownloadSuccessAnalytics = new HashMap<>();
                paramsDownloadSuccessAnalytics.put("eventDescription", "Model Downloaded Successfully");
                paramsDownloadSuccessAnalytics.put("modelName", modelFileName);
                AnalyticsManager.getInstance(activity).logModelDownloadFaceFocusEvent(
                        AnalyticsEventStatus.SUCCESS,
                        paramsDownloadSuccessAnalytics);
                isDownloaded = true;
            } else {
                // No rename happened, so any model already at savePath is left in place while the
                // invalid temp file is removed.
                FileUtils.deleteFile(tempModelPath);
                SDKHandler.setFaceFocusModelDownloaded(false);
                final Map<String, String> paramsDownloadDecryptErrorAnalytics = new HashMap<>();
                paramsDownloadDecryptErrorAnalytics.put("error", "Downloaded Model is Invalid");
                AnalyticsManager.getInstance(activity).logModelDownloadFaceFocusEvent(
                        AnalyticsEventStatus.ERROR,
                        paramsDownloadDecryptErrorAnalytics);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.deleteFile(tempModelPath);
            SDKHandler.setFaceFocusModelDownloaded(false);
            final Map<String, String> paramsDownloadErrorAnalytics = new HashMap<>();
            paramsDownloadErrorAnalytics.put("error", Log.getStackTraceString(e));
            AnalyticsManager.getInstance(activity).logModelDownloadFaceFocusEvent(
                    AnalyticsEventStatus.ERROR,
                    paramsDownloadErrorAnalytics);
        } finally {
            // Disconnect sits outside this try, so the connection is released even when closing a
            // stream throws.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return isDownloaded;
    }

    /**
     * Valid means ModelFileReader produced bytes and a TFLite Interpreter accepted them. The
     * interpreter is built only as this check.
     */
    public static boolean isModelValid(String focusModelPath, String uniqueKey, String publicKey) {
        // The interpreter exists only for this check, so its four-thread setting affects nothing
        // beyond validation.
        Interpreter.Options tfliteOptions = new Interpreter.Options();
        tfliteOptions.setNumThreads(4);
        // ModelFileReader takes the public key before the unique key, the reverse of this
        // method's parameter order.
        ModelFileReader model = new ModelFileReader(focusModelPath, publicKey,
                uniqueKey);
        boolean isInterpreterCreated = false;
        // A null result means the reader produced no bytes, and the method returns false without
        // building an interpreter.
        byte[] modelBytes = model.getModel();
        if (null != modelBytes) {
            // The TFLite Interpreter's ByteBuffer constructor expects a direct buffer in native
            // byte order, hence allocateDirect and nativeOrder.
            ByteBuffer buffer = ByteBuffer.allocateDirect(model.getModel().length);
            buffer.order(ByteOrder.nativeOrder());
            buffer.put(model.getModel());
            try {
                // Any exception while building the interpreter is logged and leaves the result
                // false.
                Interpreter interpreter = new Interpreter(buffer,
                        tfliteOptions);
                isInterpreterCreated = true;
                // Closed at once to release native resources, since only successful construction
                // matters.
                interpreter.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, "Unable to Load model from Path" + e.getMessage());
            }
        }
        return isInterpreterCreated;
    }

    /**
     * Returns "" for a blank id so the element is left out. The value is inserted as given, so
     * callers escape it first, as buildRequestXml does.
     */
    public static String buildPreviousKeyXml(String previousKeyUniqueId) {
        StringBuilder xml = new StringBuilder();
        if (!StringHelper.isBlank(previousKeyUniqueId)) {
            xml.append("<PreviousKeyUniqueId>" + previousKeyUniqueId + "</PreviousKeyUniqueId>");
        } else {
            xml.append("");
        }
        return xml.toString();
    }
}
