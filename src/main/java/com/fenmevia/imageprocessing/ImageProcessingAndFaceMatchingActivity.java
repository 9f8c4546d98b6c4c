/*
 * Builds one XML form-update request holding the ID image values, a live face image and the front
 * image for face matching, then reports the parsed reply to the SDK's face-matching callback.
 * onCreate copies intent extras into fields, fills the service id list and starts SubmitTask,
 * whose worker thread runs sendRequest. sendRequest reads FormKeyManager, SessionStore and
 * GPSCoordinate static state. It picks the search name from finalSubmit and the Service_ID in the
 * additional data JSON, posts the XML through NativeChecker and stores processed image ids in
 * FormKeyManager.processedImageCache. The res field carries the reply to the callback posted on
 * the UI thread.
 */
package com.fenmevia.imageprocessing;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.security.NativeChecker;
import com.fenmevia.utils.CommonUtils;
import com.belralor.com.CreateEmployeeTask;
import com.belralor.com.FormKeyManager;
import com.belralor.com.GenerateTokenTask;
import com.belralor.com.ProcessingDialogFragment;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.XmlResponseParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageProcessingAndFaceMatchingActivity extends AppCompatActivity {

	String countryId;
	String stateId;
	String idType;
	String additionalDataJson = "";
	String employeeDataJson = "";
	boolean finalSubmit = false;
	boolean clearFormKey = true;
	/**
	 * Stays an empty map on blank output or any exception, which the UI callback reports as an
	 * error.
	 */
	Map res = new HashMap();
	ProcessingDialogFragment helper = new ProcessingDialogFragment();
	FragmentManager fragmentManager = getSupportFragmentManager();
	String environment = "";
	String loginId = "";
	String password = "";
	String applicationCode = "";
	String serverUrl = "";
	String templateIds = "";
	String merchantId = "";
	String productId = "";
	String productName;
	int appId = -1;
	/**
	 * onCreate reads no extra for this field, so with the empty default sendRequest takes the
	 * decrypted face data branch.
	 */
	String faceImageType = "";

	/**
	 * Compared against the Service_ID string from the additional data JSON; it is replaced with
	 * the three listed ids in onCreate.
	 */
	private List validServiceIds = new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_download);
		Idm.setActivity(this, true);
		// Only extras that are present overwrite a field; countryId, stateId, idType and
		// productName stay null when their extras are missing.
		if (this.getIntent().hasExtra("Environment"))
			environment = this.getIntent().getStringExtra("Environment");
		if (this.getIntent().hasExtra("loginId"))
			loginId = this.getIntent().getStringExtra("loginId");

		if (this.getIntent().hasExtra("password"))
			password = this.getIntent().getStringExtra("password");

		if (this.getIntent().hasExtra("applicationCode"))
			applicationCode = this.getIntent().getStringExtra("applicationCode");
		if (this.getIntent().hasExtra("appid"))
			appId = this.getIntent().getIntExtra("appid", -1);

		if (this.getIntent().hasExtra("merchantId"))
			merchantId = this.getIntent().getStringExtra("merchantId");

		if (this.getIntent().hasExtra("productId"))
			productId = this.getIntent().getStringExtra("productId");

		if (this.getIntent().hasExtra("productName"))
			productName = this.getIntent().getStringExtra("productName");

		if (this.getIntent().hasExtra("TemplateIds"))
			templateIds = this.getIntent().getStringExtra("TemplateIds");

		if (this.getIntent().hasExtra("IDServerUrl"))
			serverUrl = this.getIntent().getStringExtra("IDServerUrl");

		if (this.getIntent().hasExtra("country_id"))
			countryId = this.getIntent().getStringExtra("country_id");

		if (this.getIntent().hasExtra("state_id"))
			stateId = this.getIntent().getStringExtra("state_id");

		if (this.getIntent().hasExtra("id_type"))
			idType = this.getIntent().getStringExtra("id_type");

		if (this.getIntent().hasExtra("additionalDataJSON"))
			additionalDataJson = this.getIntent().getStringExtra("additionalDataJSON");

		if (this.getIntent().hasExtra("final_submit"))
			finalSubmit = this.getIntent().getBooleanExtra("final_submit",finalSubmit);

		if (this.getIntent().hasExtra("clear_form_key"))
			clearFormKey = this.getIntent().getBooleanExtra("clear_form_key",clearFormKey);

		if (this.getIntent().hasExtra("employeeDataJSON"))
			employeeDataJson = this.getIntent().getStringExtra("employeeDataJSON");

		// Service ids whose draft submissions are sent as final submits
		validServiceIds = new ArrayList<>(Arrays.asList("10", "50", "55"));

		// The request runs on the worker thread, and the activity finishes right after starting
		// it; the callback does not depend on this screen.
		new SubmitTask().execute();

		finish();
	}

	/**
	 * The task returns null and onPostExecute is empty, so results flow only through runOnUiThread
	 * in sendRequest.
	 */
	class SubmitTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
		}

		@Override
		protected String doInBackground(String... args) {
			sendRequest();

			return null;
		}
	}

	/**
	 * All request steps share one try, so a failure at any point still reaches form-key clearing
	 * and the callback, with res unchanged.
	 */
	public void sendRequest() {
		try {
			String frontImageId = "";
			String backImageId = "";
			if(FormKeyManager.idImageCache!=null && !FormKeyManager.idImageCache.isEmpty()) {
				if(FormKeyManager.idImageCache.containsKey(ImageType.FRONT.toString()))
					frontImageId = SessionStore.getFrontImage();
				if(FormKeyManager.idImageCache.containsKey(ImageType.BACK.toString()))
					backImageId = SessionStore.getBackImage();
			}

			// Fetched whether or not the image cache holds a front entry, unlike frontImageId,
			// which stays empty without that key.
			String faceMatchPhoto = SessionStore.getFrontImage();

			String liveImage = "";
			if(faceImageType.equals(FaceImageType.PROCESSED_FACE.getFaceImageType())){
				liveImage = SessionStore.getProcessedFaceData();
			}
			else if(faceImageType.equals(FaceImageType.OVAL_FACE.getFaceImageType())){
				liveImage = SessionStore.getOvalFaceData();
			}
			else{
				liveImage = SessionStore.getDecryptedFaceData();
			}

			String additionDataXMLNode = CommonUtils.getAdditionDataXMLNode(additionalDataJson, loginId, merchantId,this);

			String biometricEnrolmentXml = CommonUtils.getBiometricEnrolmentXMLNode();
			// serviceId stays "" when the JSON is blank, lacks Service_ID or fails to parse; an
			// empty id matches no entry in validServiceIds.
			String serviceId="";
			if (!StringHelper.isBlank(additionalDataJson))
				try {
					JSONObject json = new JSONObject(additionalDataJson);
					if (json.has("Service_ID")) {
						serviceId = json.getString("Service_ID");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			StringBuilder currXml = new StringBuilder();
			currXml.append("<ThirdPartyFormUpdateRQ><Security_Data>");
			// escapeXml10 is applied only to the login id, password and merchant id; the remaining
			// values and the helper-built nodes are appended as they are.
			currXml.append( "<Unique_Data><Login_Data>")
					.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>")
					.append( "<Application_Code>" + applicationCode + "</Application_Code>")
					.append( "</Login_Data></Unique_Data>")
					.append( "<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>")
					.append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>")
					.append(GenerateTokenTask.buildAuthTokenXml())

					.append( "</Security_Data><FormDetails>")
					.append( "<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>")
					.append("<ProductId>" + productId + "</ProductId>")
					.append("<" + productName + ">")
					.append("<IDmission_Image_Processing><ID_Image_Processing>")
					.append("<ID_Type>" + idType + "</ID_Type>")
					.append("<ID_Country>" + countryId + "</ID_Country>")
					.append("<ID_State>" + stateId + "</ID_State>")
					.append("<ID_Image_Front>" + frontImageId + "</ID_Image_Front>")
					.append("<ID_Image_Back>" + backImageId + "</ID_Image_Back>")
					.append(CommonUtils.getIsIDAutoCapture())
					.append("<OS_Detected>Android</OS_Detected></ID_Image_Processing>")
					.append( ImageProcessingSDK.getCaptureSignatureNode())

					.append("<Customer_Photo_Processing>")
					.append("<Live_Customer_Photo>" + liveImage + "</Live_Customer_Photo>")
					.append("<Customer_Photo_for_Face_Matching>" + faceMatchPhoto + "</Customer_Photo_for_Face_Matching>")
					.append("<Is_Auto_Capture>" + SessionStore.getAutoCaptureFlag() + "</Is_Auto_Capture>")
					.append("</Customer_Photo_Processing>")


					.append(BarcodeScanActivity.buildBarcodeXml())

					.append("<Employee_Information>")


					.append(CreateEmployeeTask.employeeXml(employeeDataJson))

					.append("</Employee_Information>")
					.append("<Additional_Data>")
					.append(additionDataXMLNode)
					.append("</Additional_Data>")
					.append(biometricEnrolmentXml).append("</IDmission_Image_Processing>");

			// Must match the opening element built from productName; a null value produces <null>
			// and </null>.
			currXml.append("</" + productName + ">");
			// With finalSubmit true and Service_ID "50", the request carries Draft plus
			// IDS_FINAL_SUBMIT; with "20" it carries Draft plus VALIDATE_IMAGE,FACE_TO_FACE_MATCH.
			// With finalSubmit false, the manual call flag and the validate search name are sent
			// whatever the id.
			if (finalSubmit) {
				currXml.append("<Transition><Name>Draft</Name></Transition>");
				if(validServiceIds.contains(serviceId)) {
					currXml.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");
				}else {
					currXml.append("<SearchName>VALIDATE_IMAGE,FACE_TO_FACE_MATCH</SearchName>");
				}
			}

			else {
				currXml.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
				currXml.append("<SearchName>VALIDATE_IMAGE,FACE_TO_FACE_MATCH</SearchName>");
			}
			// Coordinates are parsed here without a local catch. A non-numeric value throws
			// NumberFormatException, which the outer catch handles, so no request is sent. A zero
			// value only drops the geo block.
			if(!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit()) && (Float.parseFloat(GPSCoordinate.getLatitudeInit())) != 0
					&& (Float.parseFloat(GPSCoordinate.getLongitudeInit())) != 0) {
				currXml.append("<GeoLocationDetail>")
						.append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>")
						.append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>").append("</GeoLocationDetail>");
			}
			currXml.append("</FormDetails></ThirdPartyFormUpdateRQ>");
			NativeChecker nativeChecker = new NativeChecker();
			String sessionToken = SessionStore.loadDataValue(Idm.getContext());
			// Sends the XML with the stored session token, the server URL and the form key, and
			// returns the reply text that is parsed below.
			String output = nativeChecker.processXmlRequest(currXml.toString(), sessionToken, serverUrl, FormKeyManager.getOrCreateFormKeyV3(), false, Idm.getContext());

			// The two processed image ids move from res into processedImageCache, so the callback
			// map no longer holds those keys.
			if (!StringHelper.isBlank(output)) {
				res = XmlResponseParser.parseCompanyParameters(output);
				if(res.containsKey("Processed_Image")){
					FormKeyManager.processedImageCache.put(ImageType.FRONT_PROCESSED.toString(), (String) res.get("Processed_Image"));
					res.remove("Processed_Image");
				}
				if(res.containsKey("ProcessedImageID_BACK")){
					FormKeyManager.processedImageCache.put(ImageType.BACK_PROCESSED.toString(), (String) res.get("ProcessedImageID_BACK"));
					res.remove("ProcessedImageID_BACK");
				}
			}
		}catch (Exception e2){
			e2.printStackTrace();
		}
		// Runs after the try, so the key is cleared on success and failure alike when clearFormKey
		// is true.
		if (clearFormKey) {
			FormKeyManager.clearFormKeyV3();
		}
		// No callback is posted when the SDK instance is null. An empty res reports the stored
		// server status, or a generic error when none is stored, while a non-empty res reports
		// SUCCESS.
		if(ImageProcessingSDK.getInstance() != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(res.isEmpty()) {
						if (Constants.ServerResponseStatusCode == null)
							ImageProcessingSDK.getInstance().onImageProcessingAndFaceMatchingRequestComplete(res, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
						else
							ImageProcessingSDK.getInstance().onImageProcessingAndFaceMatchingRequestComplete(res, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
					} else
						ImageProcessingSDK.getInstance().onImageProcessingAndFaceMatchingRequestComplete(res, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
				}
			});
		}

		finish();
	}
}
