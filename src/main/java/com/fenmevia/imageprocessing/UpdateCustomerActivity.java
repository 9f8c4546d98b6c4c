/*
 * Builds an XML update request from intent extras and session-held data, posts it to the server
 * off the main thread, and reports the parsed reply to an SDK listener on the UI thread. onCreate
 * copies the extras into fields and starts SubmitTask, whose background step runs submitUpdate.
 * That method picks a face image by faceImageType, assembles the request, sends it through
 * NativeChecker and fills responseMap. The callback's status depends on whether responseMap is
 * empty and on the static Constants.ServerResponseStatusCode.
 */
package com.fenmevia.imageprocessing;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.UpdateCustomerListener;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.security.NativeChecker;
import com.fenmevia.utils.CommonUtils;
import com.belralor.com.XmlResponseParser;
import com.belralor.com.FormKeyManager;
import com.belralor.com.SessionStore;
import com.belralor.com.GenerateTokenTask;
import com.belralor.com.StringHelper;
import com.belralor.com.HttpRequester;

import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang3.StringEscapeUtils;

public class UpdateCustomerActivity extends AppCompatActivity {
	String environment = "";

	/**
	 * The request fields default to empty strings (appId to -1), so a missing intent extra leaves
	 * a defined value; onCreate sets them once, before the task starts.
	 */
	String loginId = "";
	String password = "";
	String applicationCode = "";
	String serverUrl = "";
	String templateIds = "";
	String merchantId = "";
	String productId = "";
	int appId = -1;
	String additionalDataJson = "";
	String productName = "";
	String faceImageType = "";
	/**
	 * Stays empty unless the server returned a non-blank reply that parsed; the callback treats an
	 * empty map as failure.
	 */
	Map responseMap = new HashMap();

	/**
	 * Runs on the AsyncTask worker thread. All the work that can throw sits inside the try, so the
	 * callback below is still posted, with whatever responseMap holds, even when building or
	 * sending fails.
	 */
	public void submitUpdate() {
		try {
			//posting data to server
			String liveImage;
			// faceImageType is matched against the PROCESSED_FACE and OVAL_FACE values; any other
			// value, including the empty default when no extra was passed, falls back to the
			// decrypted face data.
			if (faceImageType.equals(FaceImageType.PROCESSED_FACE.getFaceImageType())) {
				liveImage = SessionStore.getProcessedFaceData();
			} else if (faceImageType.equals(FaceImageType.OVAL_FACE.getFaceImageType())) {
				liveImage = SessionStore.getOvalFaceData();
			} else {
				liveImage = SessionStore.getDecryptedFaceData();
			}
			String additionalDataNode = "";
			// The additional-data node is built only for non-blank JSON; otherwise the
			// Additional_Data element below is written empty.
			if (!StringHelper.isBlank(additionalDataJson)) {
				additionalDataNode = CommonUtils.getAdditionDataXMLNode(additionalDataJson, loginId, merchantId, this);
			}
			String biometricNode = CommonUtils.getBiometricEnrolmentXMLNode();
			StringBuilder buf = new StringBuilder();
			// Caller-supplied identity values go through escapeXml10, so a login id containing &
			// or < becomes entities. productName is written as the element name itself, so it must
			// already be a valid XML name, and the fragments from the SDK, barcode, token and
			// photo helpers are appended as returned.
			buf.append("<ThirdPartyFormUpdateRQ><Security_Data><Unique_Data><Login_Data>");
			buf.append("<!-- " + HttpRequester.getStartTime() + " -->");
			buf.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>");
			buf.append("<Application_Code>" + StringEscapeUtils.escapeXml10(applicationCode) + "</Application_Code>");
			buf.append("</Login_Data></Unique_Data>");
			buf.append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>");
			buf.append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>");
			buf.append(GenerateTokenTask.buildAuthTokenXml());
			buf.append("</Security_Data><FormDetails>");
			buf.append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>");
			buf.append("<ProductId>" + StringEscapeUtils.escapeXml10(productId) + "</ProductId>");
			buf.append("<" + productName + ">");

			/*************** Capture Signature ***************/
			buf.append("<IDmission_Image_Processing>");
			buf.append(ImageProcessingSDK.getCaptureSignatureNode());
			/*********BARCODE XML**************/
			buf.append(BarcodeScanActivity.buildBarcodeXml());
			/********** ADDITIONAL DATA ************/
			buf.append("<Additional_Data>");
			buf.append(additionalDataNode);
			buf.append("</Additional_Data>");
			buf.append(biometricNode);
			buf.append(buildCustomerPhotoXml(liveImage));
			buf.append("</IDmission_Image_Processing>");
			buf.append("</" + productName + ">");
			buf.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");
			// Geolocation is added only when both coordinates are non-blank and parse to a
			// non-zero float, so a latitude of "0.0" drops the whole element. A value that is not
			// a number makes parseFloat throw, the catch below skips sending, and the callback
			// then sees an empty map.
			if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit()) && (Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0) && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
				buf.append("<GeoLocationDetail>");
				buf.append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>");
				buf.append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>");
				buf.append("</GeoLocationDetail>");
			}
			buf.append("</FormDetails></ThirdPartyFormUpdateRQ>");
			NativeChecker nativechecker = new NativeChecker();
			// The assembled XML goes to serverUrl together with the stored session value and the
			// form key. A blank reply leaves responseMap empty.
			String response = nativechecker.processXmlRequest(buf.toString(), SessionStore.loadDataValue(Idm.getContext()), serverUrl, FormKeyManager.getOrCreateFormKeyV3(), false, Idm.getContext());
			if (!StringHelper.isBlank(response))
				responseMap = XmlResponseParser.parseCompanyParameters(response);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Status mapping: a non-empty map reports SUCCESS. An empty map reports
		// Constants.ServerResponseStatusCode when set, otherwise SOME_ERROR_OCCURRED. The
		// image-processing response listener is used when the SDK instance and that listener
		// exist; otherwise the SDK response listener is cast to UpdateCustomerListener.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (responseMap.isEmpty()) {
					if (Constants.ServerResponseStatusCode == null) {
						if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onUpdateCustomerFinished(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
						} else {
							((UpdateCustomerListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onUpdateCustomerFinished(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
						}
					} else {
						if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onUpdateCustomerFinished(responseMap, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
						} else {
							((UpdateCustomerListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onUpdateCustomerFinished(responseMap, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
						}
					}
				} else {
					if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
						ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onUpdateCustomerFinished(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
					} else {
						((UpdateCustomerListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onUpdateCustomerFinished(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
					}
				}
			}
		});
		// The Runnable is already queued on the UI thread at this point, so finishing here does
		// not stop the callback from being delivered.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_customer);
		Idm.setActivity(this, true);
		// Each extra is copied only when present, so absent keys keep the field defaults. The keys
		// are case-sensitive and inconsistent in style, e.g. "Environment" and "appid" next to
		// "loginId".
		if (getIntent().hasExtra("Environment")) {
			environment = getIntent().getStringExtra("Environment");
		}
		if (getIntent().hasExtra("loginId")) {
			loginId = getIntent().getStringExtra("loginId");
		}
		if (getIntent().hasExtra("password")) {
			password = getIntent().getStringExtra("password");
		}
		if (getIntent().hasExtra("applicationCode")) {
			applicationCode = getIntent().getStringExtra("applicationCode");
		}
		if (getIntent().hasExtra("appid")) {
			appId = getIntent().getIntExtra("appid", -1);
		}
		if (getIntent().hasExtra("merchantId")) {
			merchantId = getIntent().getStringExtra("merchantId");
		}
		if (getIntent().hasExtra("productId")) {
			productId = getIntent().getStringExtra("productId");
		}
		if (getIntent().hasExtra("productName")) {
			productName = getIntent().getStringExtra("productName");
		}
		if (getIntent().hasExtra("TemplateIds")) {
			templateIds = getIntent().getStringExtra("TemplateIds");
		}
		if (getIntent().hasExtra("IDServerUrl")) {
			serverUrl = getIntent().getStringExtra("IDServerUrl");
		}
		if (getIntent().hasExtra("additionalDataJSON")) {
			additionalDataJson = getIntent().getStringExtra("additionalDataJSON");
		}
		if (getIntent().hasExtra("faceImageType")) {
			faceImageType = getIntent().getStringExtra("faceImageType");
		}
		// submitUpdate does network I/O, so it runs in SubmitTask rather than here. The activity
		// is finished right after starting the task, and the task keeps running.
		new SubmitTask().execute();
		finish();
	}

	/**
	 * Only doInBackground does work; its result is always null, and the pre- and post-execute
	 * hooks just call super.
	 */
	class SubmitTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			submitUpdate();
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
		}
	}

	/**
	 * Returns "" for a blank image, so the photo element is omitted from the request. Otherwise,
	 * for an image string "abc", the output is Customer_Photo_Processing wrapping
	 * Live_Customer_Photo "abc" and Is_Auto_Capture holding the session flag; neither value is
	 * escaped.
	 */
	public static String buildCustomerPhotoXml(String liveFaceImage) {
		StringBuilder xmlAttachments = new StringBuilder();
		if (!StringHelper.isBlank(liveFaceImage)) {
			xmlAttachments.append("<Customer_Photo_Processing>");
			xmlAttachments.append("<Live_Customer_Photo>" + liveFaceImage + "</Live_Customer_Photo>");
			xmlAttachments.append("<Is_Auto_Capture>" + SessionStore.getAutoCaptureFlag() + "</Is_Auto_Capture>");
			xmlAttachments.append("</Customer_Photo_Processing>");
		}
		return xmlAttachments.toString();
	}

}
