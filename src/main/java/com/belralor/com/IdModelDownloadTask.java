/*
 * Fetches an encrypted ID-capture model from a server and installs it only after checking that it
 * loads. doInBackground marks the shared static flags as running, logs an analytics event and
 * calls requestModelUrl. requestModelUrl posts an encrypted request built by buildRequestXml and
 * reads a download URL and version name from the parsed reply. downloadModel streams that URL into
 * a temporary file, checks it with isModelValid, and only then renames it over the saved model and
 * records the current keys and preferences. Each stage reports to AnalyticsManager, and
 * onPostExecute clears the running flag and notifies SDKHandler on the UI thread.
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

public class IdModelDownloadTask extends AsyncTask<String, Integer, String> {
    private static String LOG_TAG = "IDTrainingModelDataDownload";
    private String loginId = "";
    private String password = "";
    private String serverUrl = "";
    private String merchantId = "";
    private String applicationCode = "";
    private String keyUniqueId = "";
    private String previousKeyUniqueId = "";
    private String modelDirectory = "";

    /**
     * Preference keys under which a successful download stores the request endpoint and the model
     * version name.
     */
    public static String modelUrlKey = "SAVE_URL_ID_MODEL";
    public static String modelFileNameKey = "ID_MODEL_FILE_NAME";
    /**
     * These are static, so every instance shares them. doInBackground sets running to true and
     * finished to false, and onPostExecute reverses both after the work ends, whether or not a
     * model was installed.
     */
    public static boolean downloadFinished = false;
    public static boolean downloadRunning = false;
    /**
     * Filled from the parsed reply in requestModelUrl. It stays empty when the reply is blank,
     * which skips every analytics branch there.
     */
    Map responseMap = new HashMap();

    private Activity activity;

    public IdModelDownloadTask(Activity activity, String loginId, String password, String serverUrl, String merchantId, String applicationCode, String keyUniqueId, String modelDirectory, String previousKeyUniqueId) {
        this.loginId = loginId;
        this.password = password;
        this.serverUrl = serverUrl;
        this.activity = activity;
        this.merchantId = merchantId;
        this.applicationCode = applicationCode;
        this.keyUniqueId = keyUniqueId;
        this.modelDirectory = modelDirectory;
        this.previousKeyUniqueId = previousKeyUniqueId;
    }

    /**
     * Any exception raised here, including one from encrypting the request, is caught at the end
     * and only printed, so the task still goes on to onPostExecute.
     */
    private void requestModelUrl() {

        try {
            String requestXml = this.buildRequestXml(this.loginId, this.password, this.merchantId, this.keyUniqueId, this.previousKeyUniqueId, this.applicationCode);

            // Before sending, the request XML is encrypted with an AesEncryptor built with 128 and
            // 50 and three values from VideoData; a null or empty string would be sent unchanged.
            // An encryption failure is rethrown unchecked and ends requestModelUrl through its
            // catch.
            String response = new HttpRequester(true).sendRequest(((Function<String, String>) (it) -> {
                String returnString = it;
                if (it != null && !it.isEmpty()) {
                    AesEncryptor cipher = new AesEncryptor(128, 50);
                    try {
                        returnString = cipher.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), it.getBytes("UTF-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                }
                return returnString;
            }).apply(requestXml), this.serverUrl, false);
            if (!StringHelper.isBlank(response)) {
                responseMap = XmlResponseParser.parseCompanyParameters(response);
            }
            // An empty map means no reply was parsed; in that case no analytics event is logged
            // here and no download starts.
            if (!responseMap.isEmpty() && responseMap.size() > 0) {
                // The version name may be null. It is still passed on as ModelVersion and as the
                // name that a successful download stores.
                String versionName = (String) responseMap.get("Name");

                if (!StringHelper.isBlank((String) responseMap.get("URL"))) {
                    // Turns each &amp; in the parsed value back into &; for example, a?x=1&amp;y=2
                    // becomes a?x=1&y=2.
                    String url = ((String) responseMap.get("URL")).replace("&amp;", "&");
                    Log.d("URL", url);
                    Map<String, String> eventDetails = new HashMap();
                    eventDetails.put("eventDescription", "ModelURL & Model PublicKey Response Received");
                    eventDetails.put("statusCode", (String) responseMap.getOrDefault("Status_Code", ""));
                    eventDetails.put("statusMessage", (String) responseMap.getOrDefault("Status_Message", ""));
                    eventDetails.put("ModelVersion", versionName);

                    AnalyticsManager analyticsManager = AnalyticsManager.getInstance(activity);
                    analyticsManager.logModelDownloadIdRealnessEvent(AnalyticsEventStatus.IN_PROGRESS, eventDetails);
                    // The download writes to id_model_temp.tflite in the model directory and
                    // replaces the saved model file only after validation. A failed download
                    // therefore never touches the saved path.
                    downloadModel(url, this.modelDirectory + File.separator + Constants.ENCRYPTION_ID_MODAL_NAME,
                            this.modelDirectory + File.separator + "id_model_temp.tflite", versionName);
                } else {

                    // Logged as FAILED when the reply parsed but carried a blank URL, together
                    // with whatever status code and message it held.
                    Map eventDetails = new HashMap();
                    eventDetails.put("eventDescription", "Not received download url response");
                    eventDetails.put("statusCode", (String) responseMap.getOrDefault("Status_Code", ""));
                    eventDetails.put("statusMessage", (String) responseMap.getOrDefault("Status_Message", ""));
                    eventDetails.put("ModelVersion", versionName);

                    AnalyticsManager analyticsManager = AnalyticsManager.getInstance(activity);
                    analyticsManager.logModelDownloadIdRealnessEvent(AnalyticsEventStatus.FAILED, eventDetails);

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
    protected String doInBackground(String... params) {
        // Set before any network work, so anything reading the static flags sees a download in
        // progress.
        downloadRunning = true;
        downloadFinished = false;

        Map<String, String> eventDetails = new HashMap();
        eventDetails.put("eventDescription", "Server Request Initiated");

        AnalyticsManager analyticsManager = AnalyticsManager.getInstance(activity);
        analyticsManager.logModelDownloadIdRealnessEvent(AnalyticsEventStatus.INITIATED, eventDetails);
        requestModelUrl();
        return null;
    }


    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // Runs on the UI thread after doInBackground returns null, whatever the outcome of the
        // download.
        downloadFinished = true;
        downloadRunning = false;
        SDKHandler.sendOnDownloadedAllModelResult(activity);
    }

    /**
     * Every caller value passes through escapeXml10, so characters such as < and & become
     * entities. The previous key is escaped before buildPreviousKeyXml decides whether to add it.
     * The fixed elements ask for the IDCaptureTrainingModel type returned as a URL and name
     * AES/GCM/NoPadding as the algorithm.
     */
    protected String buildRequestXml(String loginId, String password, String merchantId, String keyUniqueId, String previousKeyUniqueId, String applicationCode) {

        StringBuilder xml = new StringBuilder();
        xml.append("<ThirdPartyTrainingDataDownloadRq>");
        xml.append("<Security_Data>");
        xml.append("<Unique_Data>");
        xml.append("<Login_Data>");
        xml.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>")
                .append("<Application_Code>" + StringEscapeUtils.escapeXml10(applicationCode) + "</Application_Code>")
                .append("</Login_Data>")
                .append("</Unique_Data>")
                .append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>")
                .append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>")
                .append("</Security_Data>");
        xml.append("<TrainingDataDetails>");
        xml.append("<KeyInfo>");
        xml.append("<KeyUniqueId>" + StringEscapeUtils.escapeXml10(keyUniqueId) + "</KeyUniqueId>");
        xml.append(buildPreviousKeyXml(StringEscapeUtils.escapeXml10(previousKeyUniqueId)));
        xml.append("</KeyInfo>");
        xml.append("<TrainingData>");
        xml.append("<Type>IDCaptureTrainingModel</Type>");
        xml.append("<ResponseType>URL</ResponseType>");
        xml.append("</TrainingData>");
        xml.append("<Algorithm>AES/GCM/NoPadding</Algorithm>");
        xml.append("</TrainingDataDetails>");
        xml.append("</ThirdPartyTrainingDataDownloadRq>");
        return xml.toString();

    }


    /**
     * Returns true only when the file was downloaded, validated and renamed into place. Every
     * other path returns false after deleting the temporary file and marking the ID model as not
     * downloaded.
     */
    public boolean downloadModel(String serverURL, String modelSavePath, String tempModel, String modelName) {
        Map<String, String> eventDetails = new HashMap();
        eventDetails.put("eventDescription", "Model Download Started");

        AnalyticsManager analyticsManager = AnalyticsManager.getInstance(activity);
        analyticsManager.logModelDownloadIdRealnessEvent(AnalyticsEventStatus.IN_PROGRESS, eventDetails);

        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        HttpURLConnection httpConn = null;
        boolean result = false;
        try {
            URL url = new URL(serverURL);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestProperty("Content-Encoding", "gzip");
            httpConn.setRequestProperty("content-type", "text/xml; charset=UTF-8");
            httpConn.setRequestProperty("Accept-Encoding-IDM-SDK", "gzip");
            httpConn.connect();

            //log http response code.
            if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {

                // A status other than 200 is only reported to analytics. The code then goes on to
                // read the input stream, and if that throws, the catch below handles it.
                Map<String, String> errorDetails = new HashMap();
                errorDetails.put("error", "Http Response Code " + httpConn.getResponseCode());

                AnalyticsManager analyticsObject = AnalyticsManager.getInstance(activity);
                analyticsObject.logModelDownloadIdRealnessEvent(AnalyticsEventStatus.ERROR, errorDetails);
            }

            inputStream = httpConn.getInputStream();
            fileOutputStream = new FileOutputStream(tempModel);
            int read = 0;
            byte[] data = new byte[4096];
            // Copies in 4096-byte chunks and writes only the count returned by each read, until
            // read returns -1 at the end of the stream.
            while ((read = inputStream.read(data)) != -1) {
                fileOutputStream.write(data, 0, read);
            }

            // The keys are loaded from SessionStore at this point, so the file is checked against
            // the keys held now. After a successful move, those same keys are saved as the
            // previous keys.
            if (isModelValid(tempModel, SessionStore.loadUniqueKey(this.activity), SessionStore.loadPublicKey(this.activity))) {

                File tempModelFile = new File(tempModel);
                File savedModelFile = new File(modelSavePath);
                // renameTo returns false instead of throwing, so the failure is turned into an
                // IOException to reach the cleanup in the catch block.
                if (!tempModelFile.renameTo(savedModelFile)) {
                    throw new IOException("Unable to move model to " + modelSavePath);
                }
                Log.d(LOG_TAG, "#################ID MODEL DOWNLOAD##################");
                SessionStore.setIdPreviousUniqueKey(this.activity, SessionStore.loadUniqueKey(this.activity));
                SessionStore.setIdPreviousPublicKey(this.activity, SessionStore.loadPublicKey(this.activity));

                // Stores this.serverUrl, the endpoint the request was posted to, under
                // modelUrlKey, and the version name from the reply under modelFileNameKey.
                PreferenceUtils.setPreference(this.activity, modelUrlKey, this.serverUrl);
                PreferenceUtils.setPreference(this.activity, modelFileNameKey, modelName);
                ImageProcessingSDK.setIsIDModelDownloaded(true);
                FileUtils.clearSubdirectories(Constants.ENCRYPTED_ID_MODEL_PATH, Constants.ENCRYPTION_ID_DIRECTORY_NAME);

                //Analytics Call for success
                Map<String, String> successDetails = new HashMap();
                successDetails.put("eventDescription", "Model Downloaded Successfully");
                successDetails.put("modelName", modelName);
                AnalyticsManager analyticsObjectDownloading = AnalyticsManager.getInstance(activity);
                analyticsObjectDownloading.logModelDownloadIdRealnessEvent(AnalyticsEventStatus.SUCCESS, successDetails);
                result = true;
                return result;
            } else {
                FileUtils.deleteFile(tempModel);
                ImageProcessingSDK.setIsIDModelDownloaded(false);
                //Analytics Call for Invalid Model
                Map<String, String> errorDetails = new HashMap();
                errorDetails.put("error", "Downloaded Model is Invalid");

                AnalyticsManager analyticsObjectInvalid = AnalyticsManager.getInstance(activity);
                analyticsObjectInvalid.logModelDownloadIdRealnessEvent(AnalyticsEventStatus.ERROR, errorDetails);
                return false;
            }
        } catch (Exception e) {
            // Any failure, including the IOException from a failed rename, deletes the temporary
            // file, marks the ID model as not downloaded and sends the stack trace to analytics;
            // result stays false.
            e.printStackTrace();
            FileUtils.deleteFile(tempModel);
            ImageProcessingSDK.setIsIDModelDownloaded(false);
            //Analytics Call for Exception
            Map<String, String> errorDetails = new HashMap();
            errorDetails.put("error", Log.getStackTraceString(e));
            AnalyticsManager analyticsObjectModelDownload = AnalyticsManager.getInstance(activity);
            analyticsObjectModelDownload.logModelDownloadIdRealnessEvent(AnalyticsEventStatus.ERROR, errorDetails);
        } finally {
            // The finally block runs even after the returns inside the try, so both streams are
            // closed and the connection is disconnected on every path.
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
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        return result;

    }


    /**
     * The model counts as valid only when ModelFileReader yields bytes and a TensorFlow Lite
     * Interpreter can be built from them. The interpreter is closed at once because it serves only
     * as a load check. A null model or a constructor exception both give false.
     */
    public static boolean isModelValid(String tempFile, String uniqueKey, String publicKey) {
        org.tensorflow.lite.Interpreter.Options tfliteOptions = new org.tensorflow.lite.Interpreter.Options();
        tfliteOptions.setNumThreads(4);
        boolean valid = false;
        ModelFileReader reader = new ModelFileReader(tempFile, publicKey, uniqueKey);
        if (reader.getModel() != null) {
            // The Interpreter accepts a model ByteBuffer only when it is a direct buffer in native
            // byte order, which is why allocateDirect and nativeOrder are used.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(reader.getModel().length);
            byteBuffer.order(ByteOrder.nativeOrder());
            byteBuffer.put(reader.getModel());
            try {
                new org.tensorflow.lite.Interpreter(byteBuffer, tfliteOptions).close();
                valid = true;

            } catch (Exception e) {
                Log.d(LOG_TAG, "Unable to Load model from Path" + e.getMessage());
            }

        }
        return valid;
    }

    /**
     * Returns an empty string for a blank id, which leaves the element out. Otherwise the value is
     * inserted as given, so callers escape it first. For example, k1 gives
     * <PreviousKeyUniqueId>k1</PreviousKeyUniqueId>.
     */
    public static String buildPreviousKeyXml(String previousKeyUniqueId) {
        StringBuilder returnXml = new StringBuilder();
        if (!StringHelper.isBlank(previousKeyUniqueId)) {
            returnXml.append("<PreviousKeyUniqueId>" + previousKeyUniqueId + "</PreviousKeyUniqueId>");
        } else {
            returnXml.append("");
        }
        return returnXml.toString();
    }
}
