/*
 * Fetches and installs a model file in the background. doInBackground marks the download as
 * running, logs the start and calls fetchModelInfo, which builds an XML request, encrypts it,
 * sends it to serverUrl and parses the reply into responseFields. When the reply carries a URL,
 * downloadModel streams the file to a ".tmp" path, checks that it loads in a TensorFlow Lite
 * interpreter, then renames it into place and records keys and preferences. The static progress
 * flags are shared by all instances; onPostExecute resets them and notifies SDKHandler whether or
 * not the download succeeded. Analytics events mark each stage.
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

public class ModelDownloadTask extends AsyncTask<String, Integer, String> {

	private String loginId = "";
	private String password = "";
	private String serverUrl = "";
	private String merchantId = "";
	private String applicationCode = "";
	private String keyUniqueId = "";
	private String storageDir = "";
	private String previousKeyId = "";
	private static String logTag = "FPModelDataDownload";

	private Activity activity;
	public static String modelFileNameKey = "FP_MODEL_FILE_NAME";
	public static String saveUrlKey = "SAVE_URL_FP_MODEL";


	/**
	 * Static, so they describe the most recent task of any instance; set on the worker thread and
	 * reset on the main thread.
	 */
	public static boolean downloadInProgress = false;
	public static boolean downloadComplete = false;
	/**
	 * Replaced only when a non-blank response parses; otherwise it stays empty and fetchModelInfo
	 * does nothing further.
	 */
	Map responseFields = new HashMap();

	/**
	 * The activity serves as the Context for analytics, preferences and stored keys.
	 */
	public ModelDownloadTask( Activity activity,String loginId, String password, String serverUrl, String merchantId, String applicationCode, String keyUniqueId, String storageDir, String previousKeyId) {
		this.loginId = loginId;
		this.password = password;
		this.serverUrl = serverUrl;
		this.merchantId = merchantId;
		this.activity = activity;
		this.applicationCode = applicationCode;
		this.keyUniqueId = keyUniqueId;
		this.storageDir = storageDir;
		this.previousKeyId = previousKeyId;
	}

	/**
	 * Every exception here is caught and only printed, so a failed request ends quietly and
	 * onPostExecute still runs.
	 */
	private void fetchModelInfo() {
		try {
			String requestString = buildDownloadRequestXml(loginId, password, merchantId, keyUniqueId, previousKeyId, applicationCode);

			// A non-empty request is AES-encrypted before it is sent. If encryption throws, nothing
			// is sent; the catch below handles it.
			String responseData = new HttpRequester(true).sendRequest(((Function<String, String>)
					urlToSend -> {
						if (urlToSend != null && !urlToSend.isEmpty()) {
							String encVal = "";
							AesEncryptor encryptor = new AesEncryptor(128, 50);
							try {
								encVal = encryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), urlToSend.getBytes("UTF-8"));
							} catch (Exception e) {
								e.printStackTrace();
								throw new RuntimeException(e);
							}
							urlToSend = encVal;
						}
						return urlToSend;
					}).apply(requestString), serverUrl, false);

			// A blank response leaves responseFields unchanged.
			if (!StringHelper.isBlank(responseData)) {
				responseFields = XmlResponseParser.parseCompanyParameters(responseData);
			}

			if (!(responseFields.isEmpty()) && responseFields.size()>0) {

				// The "Name" field is used as the model version, reported in events and saved as a
				// preference on success.
				String modelVersion = (String) responseFields.get("Name");
				if (!StringHelper.isBlank((String) responseFields.get("URL"))) {

					// The URL arrives XML-escaped. Turning "&amp;" back into "&" keeps its query
					// parameters separate.
					String downloadUrl = ((String) responseFields.get("URL")).replace("&amp;", "&");
					Log.d("URL", downloadUrl);

					Map<String, String> params = new HashMap<>();
					params.put("eventDescription", "ModelURL & Model PublicKey Response Received");
					params.put("statusCode", (String) responseFields.getOrDefault("Status_Code",""));
					params.put("statusMessage", (String) responseFields.getOrDefault("Status_Message",""));
					params.put("ModelVersion", modelVersion);

					AnalyticsManager.getInstance(activity).logModelDownloadFingerprintEvent(AnalyticsEventStatus.IN_PROGRESS, params);
					// The file goes to storageDir joined with a fixed file name.
					downloadModel(downloadUrl, storageDir + File.separator + Constants.ENCRYPTION_FP_MODAL_NAME, modelVersion);
				} else {

					// A reply without a URL only logs a failed event; the download flag is not
					// changed here.
					Map<String, String> params = new HashMap<>();
					params.put("eventDescription", "Not received download url response");
					params.put("statusCode", (String) responseFields.getOrDefault("Status_Code",""));
					params.put("statusMessage", (String) responseFields.getOrDefault("Status_Message",""));
					params.put("ModelVersion", modelVersion);

					AnalyticsManager.getInstance(activity).logModelDownloadFingerprintEvent(AnalyticsEventStatus.FAILED, params);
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
	protected String doInBackground(String... strings) {

		// Set before any network work so other code can see a download is under way.
		downloadInProgress = true;
		downloadComplete = false;

		Map<String, String> params = new HashMap<>();
		params.put("eventDescription", "Server Request Initiated");

		AnalyticsManager.getInstance(activity).logModelDownloadFingerprintEvent(AnalyticsEventStatus.INITIATED, params);
		fetchModelInfo();

		return null;
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);
		// Runs after success and failure alike, since doInBackground always returns null.
		downloadComplete = true;
		downloadInProgress = false;
		SDKHandler.sendOnDownloadedAllModelResult(activity);
	}

	/**
	 * Reads the model through ModelFileReader with the given key values; a null result means
	 * invalid. Otherwise the bytes go into a direct buffer in native byte order, as the
	 * Interpreter requires, and the model counts as valid only if an Interpreter can be built from
	 * it; it is closed at once.
	 */
	public static boolean validateModel(String filePath, String uniqueId, String publicKey) {
		boolean isValid = false;
		Interpreter.Options options = new Interpreter.Options();
		options.setNumThreads(4);
		ModelFileReader modelFileLoader = new ModelFileReader(filePath, publicKey, uniqueId);
		byte[] modelBytes = modelFileLoader.getModel();
		if (modelBytes != null) {
			ByteBuffer modelBuffer = ByteBuffer.allocateDirect(modelFileLoader.getModel().length);
			modelBuffer.order(ByteOrder.nativeOrder());
			modelBuffer.put(modelFileLoader.getModel());
			try {
				new Interpreter(modelBuffer, options).close();
				isValid = true;
			} catch (Exception e) {
				Log.d(logTag, "Unable to Load model from Path" + e.getMessage());
			}
		}
		return isValid;
	}

	public boolean downloadModel(String downloadURL, String modelPath, String modelVersion) {
		boolean success = false;

		Map<String, String> shortParams = new HashMap<>();
		shortParams.put("eventDescription", "Model Download Started");

		AnalyticsManager.getInstance(activity).logModelDownloadFingerprintEvent(AnalyticsEventStatus.IN_PROGRESS, shortParams);

		HttpURLConnection urlConnection = null;
		InputStream input = null;
		FileOutputStream output = null;
		// Writing to a temporary path keeps any model already at modelPath in place until the new
		// file passes validation.
		String tempPath = modelPath + ".tmp";
		try {
			URL url = new URL(downloadURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestProperty("Content-Encoding", "gzip");
			urlConnection.setRequestProperty("content-type", "text/xml; charset=UTF-8");
			urlConnection.setRequestProperty("Accept-Encoding-IDM-SDK", "gzip");
			urlConnection.connect();

			// A non-OK status logs an error event; for status 400 or above the next getInputStream
			// call throws and the catch below cleans up.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {

				Map<String, String> params = new HashMap<>();
				params.put("error", "Http Response Code " + urlConnection.getResponseCode());
				AnalyticsManager.getInstance(activity).logModelDownloadFingerprintEvent(AnalyticsEventStatus.ERROR, params);

			}

			input = urlConnection.getInputStream();
			output = new FileOutputStream(tempPath);
			// Copies the body in 4 KB chunks until read returns -1.
			byte data[] = new byte[4096];
			int bytesRead;
			while ((bytesRead = input.read(data)) != -1) {
				output.write(data, 0, bytesRead);
			}

			// Closed before validation so the file on disk is complete; the finally block closes
			// it again harmlessly.
			output.close();
			/* The following condition is to validate the model */
			if (!validateModel(tempPath, SessionStore.loadUniqueKey(activity), SessionStore.loadPublicKey(activity))) {
				FileUtils.deleteFile(tempPath);
				SDKHandler.setFPModelDownloaded(false);

				Map<String, String> params = new HashMap<>();
				params.put("error", "Downloaded Model is Invalid");
				AnalyticsManager.getInstance(activity).logModelDownloadFingerprintEvent(AnalyticsEventStatus.ERROR, params);
					}
					/* The following else block is executed if model is downloaded and validated */
			else {
				Log.d(logTag, "#################FP Detection MODEL DOWNLOAD##################");
				// A failed rename throws, so the catch deletes the temporary file and marks the
				// model as not downloaded.
				if (!new File(tempPath).renameTo(new File(modelPath))) {
					throw new IOException("Unable to move model to " + modelPath);
				}

				// Records the key values this model was validated with.
				SessionStore.setFpPreviousKey(activity, SessionStore.loadUniqueKey(activity));
				SessionStore.setFpPreviousPublicKey(activity, SessionStore.loadPublicKey(activity));

				PreferenceUtils.setPreference(activity, saveUrlKey, serverUrl);

				PreferenceUtils.setPreference(activity, modelFileNameKey, modelVersion);
				SDKHandler.setFPModelDownloaded(true);

				/* To clear data from encrypted model path */
				FileUtils.clearSubdirectories(Constants.ENCRYPTED_FP_MODEL_PATH, Constants.ENCRYPTION_FP_DIRECTORY_NAME);

				Map<String, String> params = new HashMap<>();
				params.put("eventDescription", "Model Downloaded Successfully");
				params.put("modelName", modelVersion);
				AnalyticsManager.getInstance(activity).logModelDownloadFingerprintEvent(AnalyticsEventStatus.SUCCESS, params);
				success = true;
			}

		} catch (final Exception e) {
			e.printStackTrace();
			FileUtils.deleteFile(tempPath);
			SDKHandler.setFPModelDownloaded(false);

			Map<String, String> params = new HashMap<>();
			params.put("error", Log.getStackTraceString(e));
			AnalyticsManager.getInstance(activity).logModelDownloadFingerprintEvent(AnalyticsEventStatus.ERROR, params);
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return success;
	}

	/**
	 * Only loginId and password are XML-escaped; the other values are inserted as given.
	 */
	protected String buildDownloadRequestXml(String loginId, String password, String merchantId, String keyUniqueId, String previousKeyId, String applicationCode) {
		StringBuilder sb = new StringBuilder();
		sb.append("<ThirdPartyTrainingDataDownloadRq>");
		sb.append("<Security_Data>");
		sb.append("<Unique_Data>");
		sb.append("<Login_Data>");

		sb.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>");
		sb.append("<Application_Code>" + applicationCode + "</Application_Code>");

		sb.append("</Login_Data>");
		sb.append("</Unique_Data>");

		sb.append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>");

		sb.append("<Merchant_Id>" + merchantId + "</Merchant_Id>");
		sb.append("</Security_Data>");

		sb.append("<TrainingDataDetails>");
		sb.append("<KeyInfo>");
		sb.append("<KeyUniqueId>" + keyUniqueId + "</KeyUniqueId>");
		sb.append(buildPreviousKeyXml(previousKeyId));
		sb.append("</KeyInfo>");

		sb.append("<TrainingData>");

		sb.append("<Type>" + "FPDetectionTrainingModel" + "</Type>");
		sb.append("<ResponseType>" + "URL" + "</ResponseType>");

		sb.append("</TrainingData>");

		sb.append("<Algorithm>AES/GCM/NoPadding</Algorithm>");


		sb.append("</TrainingDataDetails>");
		sb.append("</ThirdPartyTrainingDataDownloadRq>");

		return sb.toString();
	}

/**
 * Returns an empty string for a blank id, so the element is left out of the request entirely.
 */
public static String buildPreviousKeyXml(String previousKeyId) {
		StringBuilder sb = new StringBuilder();
		if (!StringHelper.isBlank(previousKeyId)) {
			sb.append("<PreviousKeyUniqueId>" + previousKeyId + "</PreviousKeyUniqueId>");
		} else {
			sb.append("");
		}
		return sb.toString();
	}
}
