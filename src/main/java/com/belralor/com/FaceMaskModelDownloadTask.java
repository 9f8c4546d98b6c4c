/*
 * Fetches and installs the encrypted face mask TensorFlow Lite model off the main thread.
 * doInBackground logs a start event and calls requestModelUrl, which sends an encrypted XML
 * request with the stored credentials and key ids to serverUrl and reads the reply's URL and Name.
 * downloadModel saves the URL's body beside the target as a .tmp file and keeps it only if
 * isModelValid can decrypt and load it with the SessionStore keys. It then renames the file into
 * place and records the keys, server URL and version. onPostExecute, on the main thread, updates
 * the static status flags and notifies SDKHandler.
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

/**
 * Arguments passed to execute are ignored and doInBackground returns null, so the result type
 * carries nothing; outcomes go to analytics, preferences and ImageProcessingSDK.
 */
public class FaceMaskModelDownloadTask extends AsyncTask<String, String, String> {

    private static String TAG = "PassiveFaceMaskTrainingModelDataDownload";
    /**
     * Preference key for serverUrl, written only after a face mask model passes validation and is
     * renamed into place.
     */
    public static String saveFaceMaskUrlKey = "SAVE_FACE_MASK_URL";
    /**
     * Preference key for the reply's Name of the installed face mask model.
     */
    public static String faceMaskModelFileNameKey = "FACE_MASK_MODEL_FILE_NAME";
    private String loginId = "";
    private String password = "";
    private String serverUrl = "";
    private String merchantId = "";
    private String applicationCode = "";
    private String keyUniqueId = "";
    /**
     * When blank, buildPreviousKeyXml drops the PreviousKeyUniqueId element from the request.
     */
    private String previousKeyUniqueId = "";
    /**
     * Target directory for the model; its .tmp sibling is created there during the download.
     */
    private String saveDirectory = "";
    /**
     * Empty until a non-blank reply is parsed; requestModelUrl stops when it is still empty.
     */
    Map responseData = new HashMap();
    /**
     * Static and shared by all instances: set true when doInBackground starts and false in
     * onPostExecute.
     */
    public static boolean downloadInProgress = false;
    /**
     * Becomes true at the end of every run, failed or not; it does not say a model was installed.
     */
    public static boolean downloadFinished = false;
    private Activity activity;

    public FaceMaskModelDownloadTask(Activity activity, String loginId, String password, String serverUrl,
                                     String merchantId, String applicationCode, String keyUniqueId,
                                     String saveDirectory, String previousKeyUniqueId) {
        this.loginId = loginId;
        this.password = password;
        this.serverUrl = serverUrl;
        this.merchantId = merchantId;
        this.activity = activity;
        this.applicationCode = applicationCode;
        this.keyUniqueId = keyUniqueId;
        this.saveDirectory = saveDirectory;
        this.previousKeyUniqueId = previousKeyUniqueId;
    }

    /**
     * Failures in building, encrypting, sending or parsing the request are caught and printed
     * here, so the task still finishes normally and onPostExecute runs.
     */
    private void requestModelUrl() {
        try {
            String requestXml = buildRequestXml(loginId, password, merchantId,
                    keyUniqueId, previousKeyUniqueId, applicationCode);
            // The request XML is encrypted before sending. A null or empty body passes through
            // unencrypted, and if encryption throws, the request is aborted: the catch below
            // handles it.
            String responseXml = new HttpRequester(true).sendRequest(((Function<String, String>) (String data) -> {
                if (data == null || data.isEmpty())
                    return data;
                String encryptedData = "";
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    encryptedData = aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(),
                            new VideoData().getData3(), data.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    // The lambda is a Function, which cannot throw checked exceptions, so the
                    // error is rethrown unchecked.
                    throw new RuntimeException(e);
                }
                return encryptedData;
            }).apply(requestXml), serverUrl, false);
            if (!StringHelper.isBlank(responseXml))
                responseData = XmlResponseParser.parseCompanyParameters(responseXml);
            // An empty map ends the run here with no further analytics event.
            if (!responseData.isEmpty() && responseData.size() > 0) {
                // Name is used as the model version in analytics and in the
                // faceMaskModelFileNameKey preference.
                String faceMaskModelVersion = (String) responseData.get("Name");
                // A reply without a URL logs FAILED with the server's status code and message,
                // empty strings when missing, and returns before any download.
                if (StringHelper.isBlank((String) responseData.get("URL"))) {
                    Map modelDownloadQueryParams = new HashMap();
                    modelDownloadQueryParams.put("eventDescription", "Not received download url response");
                    modelDownloadQueryParams.put("statusCode", responseData.getOrDefault("Status_Code", ""));
                    modelDownloadQueryParams.put("statusMessage", responseData.getOrDefault("Status_Message", ""));
                    modelDownloadQueryParams.put("ModelVersion", faceMaskModelVersion);
                    AnalyticsManager.getInstance(activity).logModelDownloadFaceMaskEvent(AnalyticsEventStatus.FAILED, modelDownloadQueryParams);
                    return;
                }
                // The URL arrives as XML text, so escaped ampersands are restored, e.g.
                // "m?a=1&amp;b=2" becomes "m?a=1&b=2".
                String facemaskModelUrl = ((String) responseData.get("URL")).replace("&amp;", "&");
                Log.d("URL", facemaskModelUrl);
                Map modelDownloadQueryParams = new HashMap();
                modelDownloadQueryParams.put("eventDescription", "ModelURL & Model PublicKey Response Received");
                modelDownloadQueryParams.put("statusCode", responseData.getOrDefault("Status_Code", ""));
                modelDownloadQueryParams.put("statusMessage", responseData.getOrDefault("Status_Message", ""));
                modelDownloadQueryParams.put("ModelVersion",faceMaskModelVersion);
                AnalyticsManager.getInstance(activity).logModelDownloadFaceMaskEvent(AnalyticsEventStatus.IN_PROGRESS, modelDownloadQueryParams);
                // Only the final path is built here; downloadModel derives its temporary file from
                // it.
                String facemaskModelPath = saveDirectory + File.separator + Constants.ENCRYPTION_FACE_MASK_MODAL_NAME;
                // The boolean result is not read; success shows in
                // ImageProcessingSDK.setIsFaceMaskModelDownloaded and analytics.
                this.downloadModel(facemaskModelUrl, facemaskModelPath, faceMaskModelVersion);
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
    protected String doInBackground(String... strings) {
        // Set on the worker thread before the request, so pollers see the task running from this
        // point.
        downloadInProgress = true;
        downloadFinished = false;
        Map modelDownloadQueryParams = new HashMap();
        modelDownloadQueryParams.put("eventDescription", "Server Request Initiated");
        AnalyticsManager.getInstance(activity).logModelDownloadFaceMaskEvent(AnalyticsEventStatus.INITIATED,modelDownloadQueryParams);
        requestModelUrl();
        return null;
    }


    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        downloadFinished = true;
        downloadInProgress = false;
        // Called after every run; whether a model was installed is signalled through
        // ImageProcessingSDK.setIsFaceMaskModelDownloaded.
        SDKHandler.sendOnDownloadedAllModelResult(activity);
    }

    /**
     * Caller values are XML-escaped with escapeXml10, e.g. a login id a&b is sent as a&amp;b, so
     * they cannot break the markup. Type FaceMaskTrainingModel selects this model; ResponseType
     * URL fits requestModelUrl reading a URL from the reply.
     */
    protected String buildRequestXml(String loginId, String password, String merchantId,
                                     String keyUniqueId, String previousKeyUniqueId,
                                     String applicationCode) {
        StringBuilder requestXmlBuilder = new StringBuilder("<ThirdPartyTrainingDataDownloadRq>");
        requestXmlBuilder.append("<Security_Data><Unique_Data><Login_Data>");
        requestXmlBuilder.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>");
        requestXmlBuilder.append("<Application_Code>" + StringEscapeUtils.escapeXml10(applicationCode) + "</Application_Code>");
        requestXmlBuilder.append("</Login_Data></Unique_Data>");
        requestXmlBuilder.append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>");
        requestXmlBuilder.append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>");
        requestXmlBuilder.append("</Security_Data><TrainingDataDetails><KeyInfo>");
        requestXmlBuilder.append("<KeyUniqueId>" + StringEscapeUtils.escapeXml10(keyUniqueId) + "</KeyUniqueId>");
        // Escaped here because buildPreviousKeyXml inserts its argument as is; escapeXml10 keeps a
        // null id null.
        requestXmlBuilder.append(buildPreviousKeyXml(StringEscapeUtils.escapeXml10(previousKeyUniqueId)));
        requestXmlBuilder.append("</KeyInfo><TrainingData><Type>FaceMaskTrainingModel</Type>");
        requestXmlBuilder.append("<ResponseType>URL</ResponseType></TrainingData>");
        requestXmlBuilder.append("<Algorithm>AES/GCM/NoPadding</Algorithm>");
        requestXmlBuilder.append("</TrainingDataDetails></ThirdPartyTrainingDataDownloadRq>");
        return requestXmlBuilder.toString();
    }

    /**
     * Returns true only when the model was validated and moved into place, as
     * ImageProcessingSDK.setIsFaceMaskModelDownloaded also signals.
     */
    public boolean downloadModel(String urlPath, String outputFile, String modelVersion) {

        Map modelDownloadQueryParams = new HashMap();
        modelDownloadQueryParams.put("eventDescription","Model Download Started");
        AnalyticsManager.getInstance(activity).logModelDownloadFaceMaskEvent(AnalyticsEventStatus.IN_PROGRESS,modelDownloadQueryParams);
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean fileCreated = false;
        // The temp path is the target plus .tmp, e.g. dir/m becomes dir/m.tmp, so the rename stays
        // within one directory.
        String tempFile = outputFile + ".tmp";
        try {

            URL url = new URL(urlPath);
            connection = (HttpURLConnection)
                    url.openConnection();
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("content-type", "text/xml; charset=UTF-8");
            connection.setRequestProperty("Accept-Encoding-IDM-SDK", "gzip");
            connection.connect();

            // A non-200 status is only logged. For error statuses getInputStream throws below,
            // which sends control to the catch block that deletes the partial download.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Map modelDownloadQueryParams1 = new HashMap();
                modelDownloadQueryParams1.put("error","Http Response Code "+connection.getResponseCode());
                AnalyticsManager.getInstance(activity).logModelDownloadFaceMaskEvent(AnalyticsEventStatus.ERROR,modelDownloadQueryParams1);
            }
            inputStream = connection.getInputStream();
            // Writes to a temporary file beside the model path; any previous model is replaced
            // only after the new one is validated.
            outputStream = new FileOutputStream(tempFile);
            int read = 0;
            byte[] bytes = new byte[4096];
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            // FileOutputStream is unbuffered, so every byte is already in the file although the
            // stream is not yet closed. Validation uses the keys held in SessionStore.
            if (isModelValid(tempFile, SessionStore.loadUniqueKey(activity), SessionStore.loadPublicKey(activity))) {
                // Closed before the rename; the second close in finally has no effect, as
                // Closeable allows.
                outputStream.close();
                // The saved model changes only here; a failed rename throws to the catch, which
                // deletes the temp file and reports failure.
                if (!new File(tempFile).renameTo(new File(outputFile))) {
                    throw new IOException("Unable to move model to " + outputFile);
                }
                Log.d(TAG,"#################FACE MASK MODEL DOWNLOAD##################");
                // Recorded only after the move, so these previous keys are the ones that decrypted
                // the model now on disk.
                SessionStore.setFaceMaskPreviousUniqueKey(activity,SessionStore.loadUniqueKey(activity));
                SessionStore.setFaceMaskPreviousPublicKey(activity,SessionStore.loadPublicKey(activity));
                // The server URL and version saved next describe that same installed model.
                PreferenceUtils.setPreference(activity, FaceMaskModelDownloadTask.saveFaceMaskUrlKey, serverUrl);
                PreferenceUtils.setPreference(activity, faceMaskModelFileNameKey, modelVersion);
                ImageProcessingSDK.setIsFaceMaskModelDownloaded(true);
                FileUtils.clearSubdirectories(Constants.ENCRYPTED_FACE_MASK_MODEL_PATH, Constants.ENCRYPTION_FACE_MASK_DIRECTORY_NAME);
                Map modelDownloadQueryParams1 = new HashMap();
                modelDownloadQueryParams1.put("eventDescription","Model Downloaded Successfully");
                modelDownloadQueryParams1.put("modelName",modelVersion);
                AnalyticsManager.getInstance(activity).logModelDownloadFaceMaskEvent(AnalyticsEventStatus.SUCCESS,modelDownloadQueryParams1);
                fileCreated = true;
            } else {
                // The rejected download is deleted; any model previously saved at outputFile is
                // left unchanged.
                FileUtils.deleteFile(tempFile);
                ImageProcessingSDK.setIsFaceMaskModelDownloaded(false);
                Map modelDownloadQueryParams1 = new HashMap();
                modelDownloadQueryParams1.put("error","Downloaded Model is Invalid");
                AnalyticsManager.getInstance(activity).logModelDownloadFaceMaskEvent(AnalyticsEventStatus.ERROR,modelDownloadQueryParams1);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Removes a partly written temp file after network, file or rename failures.
            FileUtils.deleteFile(tempFile);
            ImageProcessingSDK.setIsFaceMaskModelDownloaded(false);
            Map modelDownloadQueryParams1 = new HashMap();
            modelDownloadQueryParams1.put("error",Log.getStackTraceString(e));
            AnalyticsManager.getInstance(activity).logModelDownloadFaceMaskEvent(AnalyticsEventStatus.ERROR,modelDownloadQueryParams1);
        } finally {
            // Close errors are only printed; disconnect runs regardless since it sits outside this
            // inner try.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        return fileCreated;
    }

    /**
     * Returns true only when ModelFileReader yields bytes and a TensorFlow Lite Interpreter can be
     * built from them; the interpreter is closed at once and no inference runs.
     */
    public static boolean isModelValid(String modelPath, String uniqueKey, String publicKey) {
        boolean valid = false;
        //Load the model and initialize the interpreter
        Interpreter.Options options = new Interpreter.Options();
        options.setNumThreads(4);
        // Argument order differs from this method's own: the public key goes second and the unique
        // key third.
        ModelFileReader encryptedModelFile = new ModelFileReader(modelPath, publicKey, uniqueKey);
        // A null model fails the check before any interpreter is created.
        if (encryptedModelFile.getModel() != null) {
            // The Interpreter ByteBuffer constructor takes a direct buffer in native byte order,
            // so the decrypted bytes are copied into one.
            ByteBuffer tfliteModel = ByteBuffer.allocateDirect(encryptedModelFile.getModel().length);
            tfliteModel.order(ByteOrder.nativeOrder());
            tfliteModel.put(encryptedModelFile.getModel());
            try {
                new Interpreter(tfliteModel, options).close();
                valid = true;
            } catch (Exception e) {
                Log.d(TAG, "Unable to Load model from Path" + e.getMessage());
            }
        }
        return valid;
    }

    /**
     * Emits <PreviousKeyUniqueId>k1</PreviousKeyUniqueId> for an id k1 and an empty string for a
     * blank id, so the request then has no such element; the id is inserted as given, so callers
     * escape it first.
     */
    public static String buildPreviousKeyXml(String previousKeyUniqueId) {
        StringBuilder previousKeyXmlBuilder = new StringBuilder();
        if (!StringHelper.isBlank(previousKeyUniqueId))
            previousKeyXmlBuilder.append("<PreviousKeyUniqueId>" + previousKeyUniqueId + "</PreviousKeyUniqueId>");
        else
            previousKeyXmlBuilder.append("");
        return previousKeyXmlBuilder.toString();
    }
}
