/*
 * Receives the face-matching request settings as Intent extras in onCreate and hands the work to a
 * background AsyncTask. postFaceMatch reads the face, front-ID and back-ID images from
 * SessionStore and the FormKeyManager caches. It builds a ThirdPartyFormUpdateRQ XML document,
 * posts it through NativeChecker and parses the reply into matchResult. It then runs the SDK
 * listener's onFaceMatchingRequestComplete on the UI thread. Fields set in onCreate are the shared
 * state the background work reads, so they must be filled before the task starts.
 */
package com.fenmevia.facedetection;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.IDImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.security.NativeChecker;
import com.fenmevia.utils.CommonUtils;
import com.belralor.com.CreateEmployeeTask;
import com.belralor.com.DebugLogger;
import com.belralor.com.FormKeyManager;
import com.belralor.com.GenerateTokenTask;
import com.belralor.com.ProcessingDialogFragment;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.XmlResponseParser;

import java.util.HashMap;
import java.util.Map;

public class FaceMatchingActivity extends AppCompatActivity {

    ProcessingDialogFragment processingDialog=new ProcessingDialogFragment();
    FragmentManager fragmentManager = getSupportFragmentManager();
    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String serverUrl = "";
    private String merchantId = "";
    private String productId = "";
    private String productName = "";
    private String faceImageType = "";
    private String idImageType = "";
    private String additionalDataJson = "";
    private String employeeDataJson = "";
    boolean finalSubmit=false;
    boolean clearFormKey=true;
    /**
     * Stays -1 when the "appid" extra is absent.
     */
    private int appId=-1;
    /**
     * Starts empty, and stays empty unless a non-blank server reply is parsed; the callback treats
     * an empty map as failure.
     */
    private Map matchResult = new HashMap();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Idm.setActivity(this, true);
        this.setContentView(R.layout.activity_face_matching);

        // Each extra overwrites its field only when present, so any missing extra leaves the
        // default empty string or flag.
        if (this.getIntent().hasExtra("faceImageType")) {
            faceImageType = this.getIntent().getStringExtra("faceImageType");
        }
        if (this.getIntent().hasExtra("idImageType")) {
            idImageType = this.getIntent().getStringExtra("idImageType");
        }
        if (this.getIntent().hasExtra("loginId")) {
            loginId = this.getIntent().getStringExtra("loginId");
        }
        if (this.getIntent().hasExtra("password")) {
            password = this.getIntent().getStringExtra("password");
        }
        if (this.getIntent().hasExtra("applicationCode")) {
            applicationCode = this.getIntent().getStringExtra("applicationCode");
        }
        if (this.getIntent().hasExtra("appid")) {
            appId = this.getIntent().getIntExtra("appid",-1);
        }
        if (this.getIntent().hasExtra("merchantId")) {
            merchantId = this.getIntent().getStringExtra("merchantId");
        }
        if (this.getIntent().hasExtra("productId")) {
            productId = this.getIntent().getStringExtra("productId");
        }
        if (this.getIntent().hasExtra("productName")) {
            productName = this.getIntent().getStringExtra("productName");
        }
        if (this.getIntent().hasExtra("IDServerUrl")) {
            serverUrl = this.getIntent().getStringExtra("IDServerUrl");

        }
        if (this.getIntent().hasExtra("additionalDataJSON")) {
            additionalDataJson = this.getIntent().getStringExtra("additionalDataJSON");
        }
        if (this.getIntent().hasExtra("final_submit")) {
            // The current field value is passed as the fallback, so a present but unreadable extra
            // keeps false here and true for clear_form_key.
            finalSubmit = this.getIntent().getBooleanExtra("final_submit",finalSubmit);
        }if (this.getIntent().hasExtra("clear_form_key")) {
            clearFormKey = this.getIntent().getBooleanExtra("clear_form_key",clearFormKey);
        }

        if (this.getIntent().hasExtra("employeeDataJSON")) {
            employeeDataJson = this.getIntent().getStringExtra("employeeDataJSON");
        }

        // The request runs on a background thread because it makes a network call and must not
        // block the main thread.
        new PostDataTask().execute();

        // The activity closes without waiting for the task; the outcome reaches the caller only
        // through the SDK listener callback, not through this screen.
        finish();
    }

    /**
     * A thin wrapper that runs postFaceMatch off the main thread; it returns null, and its pre and
     * post hooks add nothing.
     */
    class PostDataTask extends AsyncTask<String,String,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            postFaceMatch();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    public void postFaceMatch() {
        String frontCaptureImageData = "";
        String backCaptureImageData = "";
        String faceImageData = "";

        // A PROCESSED_ID_FRONT type takes the front image from the processed-image cache under the
        // FRONT_PROCESSED key; any other value, including the empty default, uses the stored raw
        // front image.
        if(idImageType.equals(IDImageType.PROCESSED_ID_FRONT.getIDImageType()))
            frontCaptureImageData = FormKeyManager.processedImageCache.get(ImageType.FRONT_PROCESSED.toString());
        else {
            frontCaptureImageData = SessionStore.getFrontImage();
        }

        backCaptureImageData = "";

        // The back image is sent only when the ID cache holds a BACK entry; otherwise
        // ID_Image_Back is written empty.
        if (FormKeyManager.idImageCache.containsKey(ImageType.BACK.toString())) {
            backCaptureImageData = SessionStore.getBackImage();
        }
        // The face source follows faceImageType: processed face, oval face, or the decrypted face
        // data for any other value, including the empty default.
        if (faceImageType.equals(FaceImageType.PROCESSED_FACE.getFaceImageType())) {
            faceImageData = SessionStore.getProcessedFaceData();
        }
        else if (faceImageType.equals(FaceImageType.OVAL_FACE.getFaceImageType())) {
            faceImageData=SessionStore.getOvalFaceData();
        }

        else {
            faceImageData =SessionStore.getDecryptedFaceData();
        }

        try {
            // region Additional Data node.
            String additionDataXMLNode = CommonUtils.getAdditionDataXMLNode(additionalDataJson,loginId,merchantId,FaceMatchingActivity.this);
            // endregion Additional Data node.
            String biometricEnrolmentXMLNode = CommonUtils.getBiometricEnrolmentXMLNode();
            //region FormKey
            String UniqueFormKey = CommonUtils.getFormKey(additionalDataJson ,FormKeyManager.getOrCreateFormKeyV3());
            //endregion FormKey
            StringBuilder xml = new StringBuilder();
            xml.append("<ThirdPartyFormUpdateRQ><Security_Data><Unique_Data><Login_Data>");
            // Credential and identifier values go through escapeXml, but the image data, form key
            // and product name are appended as they are.
            xml.append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>").append("<Application_Code>" + escapeXml(applicationCode) + "</Application_Code>").append("</Login_Data></Unique_Data>");
            xml.append("<Password>" + escapeXml(password) + "</Password>");
            xml.append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>");
            xml.append(GenerateTokenTask.buildAuthTokenXml());
            // productName becomes an element name here and closes the same element after
            // IDmission_Image_Processing, so both tags depend on this one value.
            xml.append("</Security_Data><FormDetails>").append(UniqueFormKey).append("<ProductId>" + escapeXml(productId) + "</ProductId>").append("<" + productName + ">");
            xml.append("<IDmission_Image_Processing>");
            //Signature Node
            xml.append(ImageProcessingSDK.getCaptureSignatureNode());
            xml.append("<Customer_Photo_Processing>");
            xml.append("<Live_Customer_Photo>" + faceImageData + "</Live_Customer_Photo>");
            xml.append("<Customer_Photo_for_Face_Matching>" + frontCaptureImageData + "</Customer_Photo_for_Face_Matching>");
            xml.append("</Customer_Photo_Processing>")
                    .append("<ID_Image_Processing>").append("<ID_Image_Back>" + backCaptureImageData + "</ID_Image_Back>")
                    .append(CommonUtils.getIsIDAutoCapture()).append("</ID_Image_Processing>")
                    .append(BarcodeScanActivity.buildBarcodeXml());
            xml.append("<Employee_Information>").append(CreateEmployeeTask.employeeXml(employeeDataJson)).append("</Employee_Information>");

            // region Additional Data node.
            xml.append("<Additional_Data>").append(additionDataXMLNode).append("</Additional_Data>");
            // endregion Additional Data node.

            xml.append(biometricEnrolmentXMLNode);
            xml.append("</IDmission_Image_Processing>");

            // region final tag
            xml.append("</" + productName + ">");
            // A final submit adds a Draft transition; otherwise the request is marked as a manual
            // online call.
            if (finalSubmit) {
                xml.append("<Transition><Name>Draft</Name></Transition>");
            } else {
                xml.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
            }
            xml.append("<SearchName>FACE_TO_FACE_MATCH</SearchName>");

            // Coordinates are added only if both are non-blank and parse to a non-zero float. A
            // non-numeric value makes parseFloat throw, and the catch below then skips sending the
            // whole request.
            if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit())
                    && Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0 && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
                //GPSCoordinates
                xml.append("<GeoLocationDetail>").append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>")
                        .append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>")
                        .append("</GeoLocationDetail>");
            }

            xml.append("</FormDetails></ThirdPartyFormUpdateRQ>");
            // endregion final tag.

            NativeChecker myTest = new NativeChecker();
            // The same form key from getOrCreateFormKeyV3 is embedded in the XML and passed to
            // processXmlRequest alongside the stored data value and server URL.
            String data = xml.toString();
            // Post XML to targeted server using NativeChecker processXmlRequest function to get response and let it be saved in String result //
            String result = myTest.processXmlRequest(data, SessionStore.loadDataValue(Idm.getContext()), serverUrl, FormKeyManager.getOrCreateFormKeyV3(), false,Idm.getContext());

            DebugLogger.log("FaceMatchingActivity postData Callback");

            // A blank or null reply leaves matchResult empty, which the callback reports as an
            // error status.
            if (!StringHelper.isBlank(result)) {
                matchResult = XmlResponseParser.parseCompanyParameters(result);
            }
            DebugLogger.log("FaceMatchingActivity postData convertTransformedXMLToMap completed");

        } catch (Exception e) {
            // Any failure while building, sending or parsing is only printed. Control falls
            // through, so the form key handling and the callback still run, normally with an empty
            // result.
            e.printStackTrace();
        }
        // The form key is cleared after every attempt, successful or not, unless the caller passed
        // clear_form_key=false to keep it.
        if (clearFormKey) {
            FormKeyManager.clearFormKeyV3();
        }

        //Sending call back.
        if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
            // The listener is invoked on the UI thread because this method runs inside
            // doInBackground. It is skipped when the SDK instance or its listener is null.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Status selection: an empty result uses the server's status code from
                    // Constants if one was recorded, else SOME_ERROR_OCCURRED. Any non-empty
                    // result reports SUCCESS.
                    if (matchResult.isEmpty()) {
                        if (Constants.ServerResponseStatusCode == null) {
                            ImageProcessingSDK.getInstance().onFaceMatchingRequestComplete(matchResult, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        } else {
                            ImageProcessingSDK.getInstance().onFaceMatchingRequestComplete(matchResult, ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
                        }
                    } else {
                        ImageProcessingSDK.getInstance().onFaceMatchingRequestComplete(matchResult, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                }
            });
        }
        finish();
    }

    /**
     * A null value is returned as null. Otherwise TextUtils.htmlEncode turns characters such as <,
     * >, &, quotes and apostrophes into entities so they cannot break the XML structure.
     */
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
}
