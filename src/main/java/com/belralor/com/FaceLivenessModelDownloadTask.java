/*
 * Downloads and installs the encrypted passive face liveness model on an AsyncTask worker thread.
 * doInBackground calls requestModelUrl, which builds a credentials XML request, encrypts it, sends
 * it to serverUrl and parses the reply for a model URL and a Name used as the version.
 * downloadModel streams that URL to a temporary file and keeps it only if isModelValid can decrypt
 * it with the SessionStore keys and load it into TensorFlow Lite. It then renames the file over
 * the saved model and records keys, server URL and version. onPostExecute, on the main thread,
 * resets the shared static flags and notifies SDKHandler.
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
 * doInBackground ignores the execute arguments and returns null, so onPostExecute always receives
 * null; results are reported through analytics, preferences and ImageProcessingSDK instead.
 */
public class FaceLivenessModelDownloadTask extends AsyncTask<String, String, String> {

    private static String TAG = "PassiveTrainingModelDataDownload";
    /**
     * Preference key under which downloadModel stores serverUrl once a model has been validated
     * and moved into place.
     */
    public static String saveUrlKey = "SAVE_URL";
    /**
     * Preference key for the server's Name value of the model that was last installed.
     */
    public static String modelFileNameKey = "MODEL_FILE_NAME";
    private String loginId = "";
    private String password = "";
    private String serverUrl = "";
    private String merchantId = "";
    private String applicationCode = "";
    private String keyUniqueId = "";
    /**
     * May be blank; buildPreviousKeyXml then leaves the PreviousKeyUniqueId element out of the
     * request.
     */
    private String previousKeyUniqueId = "";
    /**
     * Directory holding both the temporary download and the final model file, so the closing
     * rename stays within one directory.
     */
    private String saveDirectory = "";
    /**
     * Starts as an empty map, so a blank server reply, which skips parsing, leads requestModelUrl
     * to stop without downloading.
     */
    Map responseData = new HashMap();
    /**
     * Static, so every instance of this class shares it: set true at the start of doInBackground
     * on the worker thread and back to false in onPostExecute.
     */
    public static boolean downloadInProgress = false;
    /**
     * Turns true in onPostExecute whether or not a model was saved, so it marks that a run ended,
     * not that it succeeded.
     */
    public static boolean downloadFinished = false;
    private Activity activity;

    public FaceLivenessModelDownloadTask(Activity activity, String loginId, String password, String serverUrl,
                                         String merchantId, String applicationCode, String keyUniqueId, String saveDirectory, String previousKeyUniqueId) {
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
     * Every exception here, from encryption, the request or parsing, is caught and printed, so
     * doInBackground still returns and onPostExecute still runs; downloadModel handles its own
     * failures.
     */
    private void requestModelUrl() {
        try {
            String requestXml = buildRequestXml(loginId, password, merchantId,
                    keyUniqueId, previousKeyUniqueId, applicationCode);
            // Encrypts the request XML. A null or empty body is sent as is, and an encryption
            // failure stops the request; the catch below handles it.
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
                    // Function.apply cannot throw checked exceptions, so the failure is wrapped to
                    // leave the lambda.
                    throw new RuntimeException(e);
                }
                return encryptedData;
            }).apply(requestXml), serverUrl, false);
            if (!StringHelper.isBlank(responseXml))
                responseData = XmlResponseParser.parseCompanyParameters(responseXml);
            if (!responseData.isEmpty() && responseData.size() > 0) {
                // Name serves as the model version: it goes into analytics and, after a successful
                // install, into the modelFileNameKey preference.
                String faceLivenessModelVersion = (String) responseData.get("Name");
                // No URL means nothing to download; the FAILED event carries Status_Code and
                // Status_Message, each defaulting to an empty string when the reply lacks it.
                if (StringHelper.isBlank((String) responseData.get("URL"))) {
                    Map modelDownloadQueryParams = new HashMap();
                    modelDownloadQueryParams.put("eventDescription", "Not received download url response");
                    modelDownloadQueryParams.put("statusCode", responseData.getOrDefault("Status_Code", ""));
                    modelDownloadQueryParams.put("statusMessage", responseData.getOrDefault("Status_Message", ""));
                    modelDownloadQueryParams.put("ModelVersion", faceLivenessModelVersion);
                    AnalyticsManager.getInstance(activity).logModelDownloadFaceLivenessEvent(AnalyticsEventStatus.FAILED, modelDownloadQueryParams);
                    return;
                }
                // Undo XML escaping in the URL, e.g. "m?a=1&amp;b=2" becomes "m?a=1&b=2".
                String faceLivenessModelUrl = ((String) responseData.get("URL")).replace("&amp;", "&");
                Log.d("URL", faceLivenessModelUrl);
                Map modelDownloadQueryParams = new HashMap();
                modelDownloadQueryParams.put("eventDescription", "ModelURL & Model PublicKey Response Received");
                modelDownloadQueryParams.put("statusCode", responseData.getOrDefault("Status_Code", ""));
                modelDownloadQueryParams.put("statusMessage", responseData.getOrDefault("Status_Message", ""));
                modelDownloadQueryParams.put("ModelVersion",faceLivenessModelVersion);
                AnalyticsManager.getInstance(activity).logModelDownloadFaceLivenessEvent(AnalyticsEventStatus.IN_PROGRESS, modelDownloadQueryParams);
                // Final location, named by Constants; a model already there stays until a new one
                // passes validation.
                String passiveModelPath = saveDirectory + File.separator + Constants.ENCRYPTION_FACE_MODAL_NAME;
                // The temp file sits in the same directory so downloadModel can move it into place
                // with a rename.
                String tempModelPath = saveDirectory + File.separator + "face_modal_temp.tflite";
                // The returned boolean is dropped; the outcome is reported through analytics and
                // ImageProcessingSDK.setIsModelDownloaded.
                this.downloadModel(faceLivenessModelUrl, passiveModelPath, tempModelPath, faceLivenessModelVersion);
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
        // Flags are set on the worker thread before any network work, so code polling them sees
        // the task as running from here.
        downloadInProgress = true;
        downloadFinished = false;
        Map modelDownloadQueryParams = new HashMap();
        modelDownloadQueryParams.put("eventDescription", "Server Request Initiated");
        AnalyticsManager.getInstance(activity).logModelDownloadFaceLivenessEvent(AnalyticsEventStatus.INITIATED, modelDownloadQueryParams);
        requestModelUrl();
        return null;
    }


    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Runs on the main thread after doInBackground returns, including when the download
        // failed.
        downloadFinished = true;
        downloadInProgress = false;
        // Sent after every run; success is signalled separately through
        // ImageProcessingSDK.setIsModelDownloaded.
        SDKHandler.sendOnDownloadedAllModelResult(activity);
    }

    /**
     * Each caller value is escaped with escapeXml10 so markup characters cannot break the
     * structure, e.g. a password a<b is sent as a&lt;b. Type PassiveFaceTrainingModel selects this
     * model and ResponseType URL matches requestModelUrl reading a URL entry from the reply.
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
        // Escaping happens before buildPreviousKeyXml, which inserts the value unescaped; a null
        // id stays null after escapeXml10.
        requestXmlBuilder.append(buildPreviousKeyXml(StringEscapeUtils.escapeXml10(previousKeyUniqueId)));
        requestXmlBuilder.append("</KeyInfo><TrainingData><Type>PassiveFaceTrainingModel</Type>");
        requestXmlBuilder.append("<ResponseType>URL</ResponseType></TrainingData>");
        requestXmlBuilder.append("<Algorithm>AES/GCM/NoPadding</Algorithm>");
        requestXmlBuilder.append("</TrainingDataDetails></ThirdPartyTrainingDataDownloadRq>");
        return requestXmlBuilder.toString();
    }

    /**
     * Returns true only when the model was validated and moved into place, as
     * ImageProcessingSDK.setIsModelDownloaded also signals.
     */
    public boolean downloadModel(String urlPath, String outputFile, String tempOutputFile, String modelVersion) {

        Map modelDownloadQueryParams = new HashMap();
        modelDownloadQueryParams.put("eventDescription","Model Download Started");
        AnalyticsManager.getInstance(activity).logModelDownloadFaceLivenessEvent(AnalyticsEventStatus.IN_PROGRESS,modelDownloadQueryParams);
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean fileCreated = false;
        try {

            URL url = new URL(urlPath);
            connection = (HttpURLConnection)
                    url.openConnection();
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("content-type", "text/xml; charset=UTF-8");
            connection.setRequestProperty("Accept-Encoding-IDM-SDK", "gzip");
            connection.connect();

            // A non-200 status is logged but does not stop the method: for 400 and above
            // getInputStream throws and the catch cleans up, while other codes fall through to
            // reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Map modelDownloadQueryParams1 = new HashMap();
                modelDownloadQueryParams1.put("error","Http Response Code "+connection.getResponseCode());
                AnalyticsManager.getInstance(activity).logModelDownloadFaceLivenessEvent(AnalyticsEventStatus.ERROR,modelDownloadQueryParams1);
            }
            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(tempOutputFile);
            int read = 0;
            byte[] bytes = new byte[4096];
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            // FileOutputStream does no buffering, so the temp file is complete here even though
            // the stream closes in finally. The keys come from SessionStore.
            if (isModelValid(tempOutputFile, SessionStore.loadUniqueKey(activity), SessionStore.loadPublicKey(activity))) {
                File modelFile = new File(tempOutputFile);
                // Only here does the saved model change; if the rename fails the IOException goes
                // to the catch, which deletes the temp file and reports failure.
                if (!modelFile.renameTo(new File(outputFile)))
                    throw new IOException("Unable to move model file to " + outputFile);
                Log.d(TAG,"#################FACE MODEL DOWNLOAD##################");
                // Stored only after the move, so the previous-key values are the keys that
                // decrypted the model now on disk.
                SessionStore.setFacePreviousKey(activity,SessionStore.loadUniqueKey(activity));
                SessionStore.setFacePreviousPublicKey(activity,SessionStore.loadPublicKey(activity));
                PreferenceUtils.setPreference(activity, FaceLivenessModelDownloadTask.saveUrlKey, serverUrl);
                PreferenceUtils.setPreference(activity, modelFileNameKey, modelVersion);
                ImageProcessingSDK.setIsModelDownloaded(true);
                FileUtils.clearSubdirectories(Constants.ENCRYPTED_FACE_MODEL_PATH, Constants.ENCRYPTION_DIRECTORY_NAME);
                Map modelDownloadQueryParams1 = new HashMap();
                modelDownloadQueryParams1.put("eventDescription","Model Downloaded Successfully");
                modelDownloadQueryParams1.put("modelName",modelVersion);
                AnalyticsManager.getInstance(activity).logModelDownloadFaceLivenessEvent(AnalyticsEventStatus.SUCCESS,modelDownloadQueryParams1);
                fileCreated = true;
            } else {
                // A model that fails validation is removed and the flag set false; any earlier
                // saved model file stays as it was.
                FileUtils.deleteFile(tempOutputFile);
                ImageProcessingSDK.setIsModelDownloaded(false);
                Map modelDownloadQueryParams1 = new HashMap();
                modelDownloadQueryParams1.put("error","Downloaded Model is Invalid");
                AnalyticsManager.getInstance(activity).logModelDownloadFaceLivenessEvent(AnalyticsEventStatus.ERROR,modelDownloadQueryParams1);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Removes any partly written temp file after network, file or rename failures.
            FileUtils.deleteFile(tempOutputFile);
            ImageProcessingSDK.setIsModelDownloaded(false);
            Map modelDownloadQueryParams1 = new HashMap();
            modelDownloadQueryParams1.put("error",Log.getStackTraceString(e));
            AnalyticsManager.getInstance(activity).logModelDownloadFaceLivenessEvent(AnalyticsEventStatus.ERROR,modelDownloadQueryParams1);
        } finally {
            // Close failures are only printed; disconnect still runs because it is outside this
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
     * Valid means decryption produced bytes and an Interpreter could be constructed from them. The
     * interpreter is then closed.
     */
    public static boolean isModelValid(String modelPath, String uniqueKey, String publicKey) {
        boolean valid = false;
        //Load the model and initialize the interpreter
        Interpreter.Options options = new Interpreter.Options();
        options.setNumThreads(4);
        // ModelFileReader expects publicKey ahead of uniqueKey, opposite to this method's
        // parameters.
        ModelFileReader encryptedModelFile = new ModelFileReader(modelPath, publicKey, uniqueKey);
        // A null result from ModelFileReader makes the model invalid without creating an
        // interpreter.
        if (encryptedModelFile.getModel() != null) {
            // Copies the decrypted bytes into a direct buffer in native byte order, the form the
            // TensorFlow Lite ByteBuffer constructor takes.
            ByteBuffer tfliteModel = ByteBuffer.allocateDirect(encryptedModelFile.getModel().length);
            tfliteModel.order(ByteOrder.nativeOrder());
            tfliteModel.put(encryptedModelFile.getModel());
            try {
                // Only construction is tested, no inference runs; close frees the native
                // interpreter at once.
                new Interpreter(tfliteModel, options).close();
                valid = true;
            } catch (Exception e) {
                Log.d(TAG, "Unable to Load model from Path" + e.getMessage());
            }
        }
        return valid;
    }

    /**
     * Returns the element only for a non-blank id, e.g. k1 gives
     * <PreviousKeyUniqueId>k1</PreviousKeyUniqueId>; a blank id gives an empty string and the
     * request has no such element. The value is inserted as given, so callers escape it first.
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
