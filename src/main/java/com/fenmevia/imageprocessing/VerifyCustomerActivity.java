/*
 * Sends a customer verification request and hands the parsed reply to the SDK. onCreate copies
 * intent extras into fields and starts SubmitTask, whose background step calls submitVerification.
 * That method reads the Service_ID from the additional-data JSON to choose the SearchName, then
 * builds the request. It posts the request through NativeChecker and parses the reply into
 * responseMap. The result reaches ImageProcessingSDK.onCustomerVerificationRequestComplete on the
 * UI thread, and only when an SDK instance exists.
 */
package com.fenmevia.imageprocessing;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.security.NativeChecker;
import com.fenmevia.utils.CommonUtils;
import com.belralor.com.XmlResponseParser;
import com.belralor.com.FormKeyManager;
import com.belralor.com.SessionStore;
import com.belralor.com.GenerateTokenTask;
import com.belralor.com.StringHelper;
import com.belralor.com.DebugLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCustomerActivity extends AppCompatActivity {
	/**
	 * Request fields default to empty strings (appId to -1) so an absent extra still gives a
	 * defined value; they are filled once in onCreate.
	 */
	private String loginId = "";
	private String password = "";
	private String applicationCode = "";
	private String serverUrl = "";
	private String merchantId = "";
	private String productId = "";
	private String productName = "";
	private String biometricType = "";
	private String additionalDataJson = "";
	private int appId = -1;
	/**
	 * Left empty unless a non-blank server reply was parsed; emptiness selects an error status in
	 * the callback.
	 */
	private Map responseMap = new HashMap();
	/**
	 * The two Service_ID values for which SearchName becomes IDS_FINAL_SUBMIT; the comparison
	 * ignores case.
	 */
	private String serviceIdFirst = "105", serviceIdSecond = "106";

	/**
	 * Only doInBackground does work, by calling submitVerification; it returns null and
	 * onPostExecute does nothing.
	 */
	class SubmitTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			submitVerification();
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Idm.setActivity(VerifyCustomerActivity.this, true);
		setContentView(R.layout.activity_face_matching);
		// Each extra is read only if present, so missing keys keep the defaults above.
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
		if (getIntent().hasExtra("IDServerUrl")) {
			serverUrl = getIntent().getStringExtra("IDServerUrl");
		}
		if (getIntent().hasExtra("additionalDataJSON")) {
			additionalDataJson = getIntent().getStringExtra("additionalDataJSON");
		}
		if (getIntent().hasExtra("biometricType")) {
			biometricType = getIntent().getStringExtra("biometricType");
		}
		// The network call runs in SubmitTask off the main thread. The activity is finished
		// immediately and shows no interaction of its own.
		new SubmitTask().execute();
		finish();
	}

	public void submitVerification() {

		// Read before the try and always the decrypted face data; this flow has no face-image-type
		// choice.
		String liveImage = SessionStore.getDecryptedFaceData();
		try {
			// Built even when additionalDataJson is blank, whatever the helper returns for that
			// case.
			String additionalDataNode = CommonUtils.getAdditionDataXMLNode(additionalDataJson, this.loginId, merchantId, this);
			String biometricNode = CommonUtils.getBiometricVerificationXMLNode();
			String additionalDataJSON = additionalDataJson;
			String serviceId = "";
			// serviceId stays "" when the JSON is blank, lacks Service_ID or fails to parse. The
			// JSONException is caught here, so malformed JSON still lets the request go out with
			// the default SearchName.
			if (!StringHelper.isBlank(additionalDataJSON)) {
				try {
					JSONObject jsonObject = new JSONObject(additionalDataJSON);
					if (jsonObject.has("Service_ID")) {
						serviceId = jsonObject.getString("Service_ID");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			StringBuilder buf = new StringBuilder();
			buf.append("<ThirdPartyFormUpdateRQ><Security_Data><Unique_Data><Login_Data>");
			buf.append("<Login_Id>" + StringEscapeUtils.escapeXml10(this.loginId) + "</Login_Id>");
			buf.append("<Application_Code>" + StringEscapeUtils.escapeXml10(this.applicationCode) + "</Application_Code>");
			buf.append("</Login_Data></Unique_Data>");
			buf.append("<Password>" + StringEscapeUtils.escapeXml10(this.password) + "</Password>");
			buf.append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>");
			buf.append(GenerateTokenTask.buildAuthTokenXml());
			buf.append("</Security_Data><FormDetails>");
			buf.append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>");
			buf.append("<ProductId>" + StringEscapeUtils.escapeXml10(this.productId) + "</ProductId>");
			// productName is used directly as an element name, so it must already be a valid XML
			// name. The photo element comes before Additional_Data in this request.
			buf.append("<" + productName + ">");

			/*************** Capture Signature ***************/
			buf.append("<IDmission_Image_Processing>");
			buf.append(ImageProcessingSDK.getCaptureSignatureNode());
			/*********BARCODE XML**************/
			buf.append(BarcodeScanActivity.buildBarcodeXml());
			buf.append(buildCustomerPhotoXml(liveImage));
			/********** ADDITIONAL DATA ************/
			buf.append("<Additional_Data>");
			buf.append(additionalDataNode);
			buf.append("</Additional_Data>");
			buf.append(biometricNode);
			buf.append("</IDmission_Image_Processing>");
			buf.append("</" + productName + ">");
			buf.append("<Transition><Name>Draft</Name></Transition>");
			// Example: a Service_ID equal to serviceIdFirst or serviceIdSecond gives
			// IDS_FINAL_SUBMIT. Any other value, including "", gives
			// "SearchCustomer,VerifyCustomer".
			if (serviceId.equalsIgnoreCase(serviceIdFirst) || serviceId.equalsIgnoreCase(serviceIdSecond)) {
				buf.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");
			} else {
				buf.append("<SearchName>SearchCustomer,VerifyCustomer</SearchName>");
			}
			// Added only for non-blank, non-zero coordinates. A non-numeric value throws in
			// parseFloat, the catch skips sending, and responseMap stays empty.
			if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit()) && (Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0) && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
				buf.append("<GeoLocationDetail>");
				buf.append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>");
				buf.append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>");
				buf.append("</GeoLocationDetail>");
			}
			buf.append("</FormDetails></ThirdPartyFormUpdateRQ>");


			NativeChecker nativeChecker = new NativeChecker();
			// A blank result leaves responseMap empty, which the callback reports as an error
			// status.
			String result = nativeChecker.processXmlRequest(buf.toString(), SessionStore.loadDataValue(Idm.getContext()), serverUrl, FormKeyManager.getOrCreateFormKeyV3(), false, Idm.getContext());
			DebugLogger.log("VerifyCustomerActivity postData Callback");
			if (!StringHelper.isBlank(result)) {
				responseMap = XmlResponseParser.parseCompanyParameters(result);
			}
			DebugLogger.log("VerifyCustomerActivity postData convertTransformedXMLToMap completed");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Without an SDK instance nothing is reported and the activity just finishes. Otherwise a
		// non-empty map gives SUCCESS. An empty map gives Constants.ServerResponseStatusCode when
		// set, or SOME_ERROR_OCCURRED.
		if (ImageProcessingSDK.getInstance() != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (responseMap.isEmpty()) {
						if (Constants.ServerResponseStatusCode == null) {
							ImageProcessingSDK.getInstance().onCustomerVerificationRequestComplete(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
						} else {
							ImageProcessingSDK.getInstance().onCustomerVerificationRequestComplete(responseMap, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
						}
					} else {
						ImageProcessingSDK.getInstance().onCustomerVerificationRequestComplete(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
					}

				}
			});
		}
		finish();
	}

	/**
	 * Returns the photo element with the image and auto-capture flag unescaped, or an empty string
	 * for a blank image, so nothing is inserted into the request.
	 */
	public String buildCustomerPhotoXml(String liveFaceImage) {
		StringBuilder xmlAttachments = new StringBuilder();
		if (!StringHelper.isBlank(liveFaceImage)) {
			xmlAttachments.append("<Customer_Photo_Processing>");
			xmlAttachments.append("<Live_Customer_Photo>" + liveFaceImage + "</Live_Customer_Photo>");
			xmlAttachments.append("<Is_Auto_Capture>" + SessionStore.getAutoCaptureFlag() + "</Is_Auto_Capture>");
			xmlAttachments.append("</Customer_Photo_Processing>");
		} else {
			xmlAttachments.append("");
		}
		return xmlAttachments.toString();
	}
}
