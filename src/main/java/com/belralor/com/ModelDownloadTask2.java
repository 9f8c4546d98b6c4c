/*
 * Runs a model download in the background. doInBackground raises the static progress flags and
 * calls downloadModel, which builds an XML request, encrypts and posts it, and parses the reply
 * into responseMap. When the reply carries a URL, downloadFile streams the model into a temporary
 * file and checks through isModelValid that it builds a TensorFlow Lite interpreter. Only then
 * does it rename the file into place and record keys and preferences. Each stage reports to
 * AnalyticsManager, and onPostExecute clears isDownloading and notifies SDKHandler whether or not
 * the download succeeded.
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

public class ModelDownloadTask2 extends AsyncTask<String, Void, String> {
    /**
     * Each value starts as an empty string and is replaced by the constructor; previousKeyUniqueId
     * reaches the request only when it is not blank.
     */
    private String loginId = "", password = "", serverUrl = "", merchantId = "", applicationCode = "", keyUniqueId = "", previousKeyUniqueId = "", modelDirectory = "";
    /**
     * Starts empty and is replaced only by a non-blank server reply, so a blank reply leaves it
     * empty and downloadModel stops after the request.
     */
    Map responseMap = new HashMap();

    /**
     * Preference keys under which a successful download stores the server URL and the model name.
     */
    public static String modelFileNamePrefKey = "ID_DOC_MODEL_FILE_NAME", saveUrlPrefKey = "SAVE_URL_ID_DOC_MODEL";
    private static String logTag = "IDDocTrainingModelDataDownload";
    private Activity activity;
    /**
     * Static, so every instance shares them: doInBackground sets isDownloading and clears
     * isDownloadComplete, and onPostExecute reverses both.
     */
    public static boolean isDownloading = false;
    public static boolean isDownloadComplete = false;


    public ModelDownloadTask2(Activity activity, String loginId, String password, String serverUrl, String merchantId, String applicationCode, String keyUniqueId,String modelDirectory,String previousKeyUniqueId) {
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

    /**
     * Any exception from building, encrypting, sending or parsing is printed and ends the method,
     * so onPostExecute still runs with nothing downloaded; with a URL the outcome is left to
     * downloadFile, and without one a FAILED event is logged.
     */
    private void downloadModel() {
        try {
            String xmlRequest = buildRequestXml(loginId, password, merchantId, keyUniqueId,previousKeyUniqueId, applicationCode);
            // The request XML is encrypted before sending. A null or empty request is sent
            // unchanged, and an encryption failure sends nothing: the catch below handles it.
            String xmlResponse = new HttpRequester(true).sendRequest(((Function<String, String>) request -> {
                if (request == null || request.isEmpty()) return request;
                AesEncryptor encryptor = new AesEncryptor(128, 50);
                try {
                    return encryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(),
                            request.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }).apply(xmlRequest), serverUrl, false);
            if(!StringHelper.isBlank(xmlResponse)) {
                this.responseMap = XmlResponseParser.parseCompanyParameters(xmlResponse);
            }
            // Continues whenever the map has any entry, even without Name; modelName is then null,
            // and that null goes to ModelVersion and to downloadFile.
            if (!responseMap.isEmpty() && responseMap.size() > 0) {
                String modelName = (String) responseMap.get("Name");
                if (!StringHelper.isBlank((String) responseMap.get("URL"))) {
                    // The URL arrives XML-escaped. For example, "a?x=1&amp;y=2" becomes
                    // "a?x=1&y=2".
                    String downloadUrl = ((String) responseMap.get("URL")).replace("&amp;", "&");
                    Log.d("URL", downloadUrl);
                    Map<String,String> modelData = new HashMap<>();
                    modelData.put("eventDescription","ModelURL & Model PublicKey Response Received");

                    String errorCode = "",errorMsg = "";
                    // Missing status fields default to empty strings, so the analytics map gets
                    // text rather than null for them.
                    errorCode = (String) responseMap.getOrDefault("Status_Code","");
                    errorMsg = (String) responseMap.getOrDefault("Status_Message","");

                    modelData.put("statusCode",errorCode);
                    modelData.put("statusMessage",errorMsg);
                    modelData.put("ModelVersion",modelName);

                    AnalyticsManager.getInstance(activity).logModelDownloadIdDocDetectionEvent(AnalyticsEventStatus.IN_PROGRESS,modelData);
                    // The model always ends up under the same file name in modelDirectory,
                    // replacing any earlier file once the new one is validated.
                    downloadFile(downloadUrl, modelDirectory + File.separator + Constants.ENCRYPTION_ID_DOC_MODAL_NAME, modelName);
                }
                else{
                    // Carries the same status fields as the URL branch, but is reported as FAILED
                    // because there is nothing to fetch.
                    Map<String,String> modelData = new HashMap<>();
                    modelData.put("eventDescription","Not received download url response");

                    String errorCode = "",errorMsg = "";
                    errorCode = (String) responseMap.getOrDefault("Status_Code","");
                    errorMsg = (String) responseMap.getOrDefault("Status_Message","");

                    modelData.put("statusCode",errorCode);
                    modelData.put("statusMessage",errorMsg);
                    modelData.put("ModelVersion",modelName);

                    AnalyticsManager.getInstance(activity).logModelDownloadIdDocDetectionEvent(AnalyticsEventStatus.FAILED,modelData);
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
    protected String doInBackground(String... urls) {
        // Set before any network work, so code that polls the flags sees the download as running
        // during the whole request.
        isDownloading = true;
        isDownloadComplete = false;
        Map<String,String> modelData = new HashMap<>();
        modelData.put("eventDescription","Server Request Initiated");
        AnalyticsManager.getInstance(activity).logModelDownloadIdDocDetectionEvent(AnalyticsEventStatus.INITIATED, modelData);
        downloadModel();
        // Always null; the outcome is carried by the static flags, the preferences,
        // ImageProcessingSDK and analytics rather than by the task result.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Completion is signalled even after a failed download; success is reflected only in the
        // downloaded flag that downloadFile sets on ImageProcessingSDK.
        isDownloadComplete = true;
        isDownloading = false;
        SDKHandler.sendOnDownloadedAllModelResult(activity);
    }

    /**
     * Returns true only when the fetched bytes build an Interpreter.
     */
    public static boolean isModelValid(String modelPath , String uniqueKey , String publicKey) {
        Interpreter.Options options = new Interpreter.Options();
        options.setNumThreads(4);
        // ModelFileReader gets the path and both keys; a null model from it returns false without
        // building anything.
        ModelFileReader modelFileFetcher = new ModelFileReader(modelPath , publicKey , uniqueKey);
        boolean isValid = false;
        if (modelFileFetcher.getModel()!=null){
            ByteBuffer byteBuffer =
                    ByteBuffer.allocateDirect(modelFileFetcher.getModel().length);
            byteBuffer.order(ByteOrder.nativeOrder());
            byteBuffer.put(modelFileFetcher.getModel());
            try {
                // The interpreter is closed right away, because only whether construction throws
                // matters; an exception is logged and leaves isValid false.
                Interpreter interpreter = new Interpreter(byteBuffer, options);
                isValid = true;
                interpreter.close();
            }
            catch (Exception e) {
                Log.d(logTag,"Unable to Load model from Path"+e.getMessage());
            }
        }
        return isValid;
    }

    /**
     * Each caller value passes through escapeXml10, so a password such as a<b&c is sent as
     * a&lt;b&amp;c; the Type, ResponseType and Algorithm elements are fixed text.
     */
    protected String buildRequestXml(String loginId, String password, String merchantId, String keyUniqueId, String previousKeyUniqueId , String applicationCode) {
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<ThirdPartyTrainingDataDownloadRq>")
                .append("<Security_Data>")
                .append("<Unique_Data>")
                .append("<Login_Data>")
                .append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>")
                .append("<Application_Code>" + StringEscapeUtils.escapeXml10(applicationCode) + "</Application_Code>")
                .append("</Login_Data>")
                .append("</Unique_Data>")
                .append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>")
                .append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>")
                .append("</Security_Data>")

                .append("<TrainingDataDetails>")
                .append("<KeyInfo>")
                .append("<KeyUniqueId>"+StringEscapeUtils.escapeXml10(keyUniqueId)+"</KeyUniqueId>")
                .append(buildPreviousKeyXml(StringEscapeUtils.escapeXml10(previousKeyUniqueId)))
                .append("</KeyInfo>")
                .append("<TrainingData>")
                .append("<Type>EncDocDetectionTrainingModel</Type>")
                .append("<ResponseType>URL</ResponseType>")
                .append("</TrainingData>")
                .append("<Algorithm>AES/GCM/NoPadding</Algorithm>")
                .append("</TrainingDataDetails>")

                .append("</ThirdPartyTrainingDataDownloadRq>");
        return xmlBuilder.toString();
    }

    /**
     * Inserts the text as given, without escaping, so callers pass it already escaped, as
     * buildRequestXml does; k1 gives <PreviousKeyUniqueId>k1</PreviousKeyUniqueId>, and a blank
     * key gives an empty string, leaving the element out.
     */
    public static String buildPreviousKeyXml(String previousKeyUniqueId) {
        StringBuilder xmlBuilder = new StringBuilder();
        if(!StringHelper.isBlank(previousKeyUniqueId))
        {
            xmlBuilder.append("<PreviousKeyUniqueId>" + previousKeyUniqueId + "</PreviousKeyUniqueId>");
        }
        else{
            xmlBuilder.append("");
        }
        return xmlBuilder.toString();
    }

    /**
     * Returns true only when the downloaded model was validated and moved into place.
     */
    public boolean downloadFile(String urlString, String fileName, String modelName) {
        boolean isDownloaded = false;
        InputStream in = null;
        FileOutputStream out = null;
        HttpURLConnection conn = null;
        // The download goes first to fileName plus .tmp, so m becomes m.tmp and a failed or
        // invalid download leaves the file at fileName untouched.
        String tempFileName = fileName + ".tmp";

        Map<String,String> downloadMap = new HashMap<>();
        downloadMap.put("eventDescription","Model Download Started");

        AnalyticsManager.getInstance(activity).logModelDownloadIdDocDetectionEvent(AnalyticsEventStatus.IN_PROGRESS, downloadMap);

        try {
            URL url = new URL(urlString);

            // Open a connection to the URL and set appropriate headers
            conn = (HttpURLConnection) url.openConnection();
            // Only these fixed headers are set; with no output enabled the connection sends a GET
            // with no body.
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.setRequestProperty("content-type", "text/xml; charset=UTF-8");
            conn.setRequestProperty("Accept-Encoding-IDM-SDK", "gzip");

            conn.connect();

            // A non-200 status is only logged here; the code still calls getInputStream, which
            // throws for error statuses such as 404 and lands in the catch below.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Map<String,String> errorMap = new HashMap<>();
                errorMap.put("error","Http Response Code "+conn.getResponseCode() );
                AnalyticsManager.getInstance(activity).logModelDownloadIdDocDetectionEvent(AnalyticsEventStatus.ERROR, errorMap);
            }
            in = conn.getInputStream();
            // Written beside the model, so an existing model stays until the new one is validated.
            out = new FileOutputStream(tempFileName);
            // Copies chunks of up to 4096 bytes until read returns -1; a 10,000-byte model takes
            // at least three reads, for example 4096, 4096 and 1808 bytes.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Closed before validation so every byte is on disk when isModelValid reads the file;
            // the second close in finally then has no further effect.
            out.close();

            // Validation uses the keys SessionStore holds now, the same ones recorded below as the
            // previous keys on success.
            String uniqueKey = SessionStore.loadUniqueKey(activity);
            String publicKey = SessionStore.loadPublicKey(activity);

            // Validate model file
            if (isModelValid(tempFileName, uniqueKey, publicKey)) {
                // A failed rename throws, so the catch deletes the temporary file and clears the
                // downloaded flag instead of reporting success.
                if (!new File(tempFileName).renameTo(new File(fileName))) {
                    throw new IOException("Unable to move model to " + fileName);
                }
                Log.d(logTag,"#################ID DOC MODEL DOWNLOAD##################");

                // The keys that validated this model are stored as the previous keys before the
                // preferences and the downloaded flag are updated.
                SessionStore.setIdDocPreviousKey(activity,SessionStore.loadUniqueKey(activity));
                SessionStore.setIdDocPreviousPublicKey(activity,SessionStore.loadPublicKey(activity));
                // Save the values in preferences
                PreferenceUtils.setPreference(activity,saveUrlPrefKey, serverUrl);
                PreferenceUtils.setPreference(activity,modelFileNamePrefKey, modelName);
                ImageProcessingSDK.setIsIDDocModelDownloaded(true);
                FileUtils.clearSubdirectories(Constants.ENCRYPTED_ID_DOC_MODEL_PATH, Constants.ENCRYPTION_ID_DOC_DIRECTORY_NAME);

                Map<String,String> successMap = new HashMap<>();
                successMap.put("eventDescription","Model Downloaded Successfully");
                successMap.put("modelName",modelName);

                AnalyticsManager.getInstance(activity).logModelDownloadIdDocDetectionEvent(AnalyticsEventStatus.SUCCESS, successMap);
                isDownloaded = true;
            } else {
                // An invalid model is deleted and the downloaded flag cleared; the file already at
                // fileName is left in place.
                FileUtils.deleteFile(tempFileName);
                ImageProcessingSDK.setIsIDDocModelDownloaded(false);

                Map<String,String> errorMap = new HashMap<>();
                errorMap.put("error","Downloaded Model is Invalid" );
                AnalyticsManager.getInstance(activity).logModelDownloadIdDocDetectionEvent(AnalyticsEventStatus.ERROR, errorMap);
            }
        } catch (Exception e) {
            // Any failure of the network, I/O or rename removes the temporary file and clears the
            // downloaded flag, and the full stack trace goes into the ERROR event.
            e.printStackTrace();
            FileUtils.deleteFile(tempFileName);
            ImageProcessingSDK.setIsIDDocModelDownloaded(false);

            Map<String,String> errorMap = new HashMap<>();
            errorMap.put("error",Log.getStackTraceString(e) );
            AnalyticsManager.getInstance(activity).logModelDownloadIdDocDetectionEvent(AnalyticsEventStatus.ERROR, errorMap);
        } finally {
            // The streams close before the connection disconnects; a failure while closing is
            // printed and does not change the return value.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return isDownloaded;
    }

}
