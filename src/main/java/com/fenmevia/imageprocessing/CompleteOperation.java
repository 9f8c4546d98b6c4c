/*
 * Runs one complete-operation request as a short-lived activity. onCreate copies setup values from
 * intent extras into fields, starts DownloadTemplateTask and finishes at once. The task's
 * background thread runs submitOperation, which builds the XML with buildRequestXml, encrypts it,
 * posts it to IDServerUrl and parses a non-blank reply into resultMap. The outcome goes to the
 * ImageProcessingSDK instance on the UI thread: SUCCESS when resultMap has entries, otherwise the
 * stored server status or a generic error. Fields are written on the main thread before the task
 * starts and read in the background. resultMap is written in the background and read on the UI
 * thread.
 */
package com.fenmevia.imageprocessing;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.videorecording.VideoData;
import com.belralor.com.AesEncryptor;
import com.belralor.com.DebugLogger;
import com.belralor.com.FormKeyManager;
import com.belralor.com.GenerateTokenTask;
import com.belralor.com.HttpRequester;
import com.belralor.com.ProcessingDialogFragment;
import com.belralor.com.StringHelper;
import com.belralor.com.XmlResponseParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringEscapeUtils;

public class CompleteOperation extends AppCompatActivity {

    ProcessingDialogFragment helper = new ProcessingDialogFragment();
    FragmentManager fragmentManager = getSupportFragmentManager();
    String Environment = "";
    String loginId = "";
    String password = "";
    String applicationCode = "";
    String IDServerUrl = "";
    String TemplateIds = "";
    String merchantId = "";
    String productId = "";
    int appid = -1;
    /**
     * Stays empty unless a non-blank reply is parsed, and that emptiness alone decides between the
     * success and error callbacks.
     */
    Map resultMap = new HashMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // display the view
        setContentView(R.layout.template_download);
        Idm.setActivity(this, true);
        //Collecting all the setup detail
        if (getIntent().hasExtra("Environment")) {
            Environment = getIntent().getStringExtra("Environment");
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
            appid = getIntent().getIntExtra("appid", -1);
        }
        if (getIntent().hasExtra("merchantId")) {
            merchantId = getIntent().getStringExtra("merchantId");
        }
        if (getIntent().hasExtra("productId")) {
            productId = getIntent().getStringExtra("productId");
        }
        if (getIntent().hasExtra("TemplateIds")) {
            TemplateIds = getIntent().getStringExtra("TemplateIds");
        }
        if (getIntent().hasExtra("IDServerUrl")) {
            IDServerUrl = getIntent().getStringExtra("IDServerUrl");
        }
        //Submitting the complete operation request starts here
        new CompleteOperation.DownloadTemplateTask().execute();

        // The activity finishes right after starting the task. The task still runs afterwards and
        // uses this instance's fields and runOnUiThread.
        finish();
    }

    // An AsyncTask that submits the complete operation request in the background
    class DownloadTemplateTask extends AsyncTask<String, Void, String> {

        public DownloadTemplateTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // All work happens in submitOperation. The null result is ignored, since onPostExecute
            // adds nothing.
            submitOperation();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    public void submitOperation() {
        try {
            String tempStringToSend = buildRequestXml(loginId, applicationCode, password, merchantId, productId,
                    Constants.ID_TEMPLATE_PATH + File.separator + Environment);
            HttpRequester httpRequester = new HttpRequester(false);
            DebugLogger.log("CompleteOperation postData Called");
            // Encrypt the request before it is posted; an empty string is sent if encryption fails
            Function<String, String> encryptRequest = request -> {
                if (request != null && !request.isEmpty()) {
                    AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                    try {
                        // The three VideoData values are passed in getData2, getData1, getData3
                        // order. Each comes from a new VideoData instance, and changing the order
                        // changes the encryption inputs.
                        return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(),
                                request.getBytes("UTF-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
                return request;
            };
            // The reply replaces the request string. A blank reply leaves resultMap empty and
            // leads to the error callback.
            tempStringToSend = httpRequester.sendRequest(encryptRequest.apply(tempStringToSend), IDServerUrl);
            DebugLogger.log("CompleteOperation postData Complete");
            if (!StringHelper.isBlank(tempStringToSend)) {
                resultMap = XmlResponseParser.parseCompanyParameters(tempStringToSend);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // With no SDK instance, no callback is made at all, and the activity still finishes.
        if (ImageProcessingSDK.getInstance() != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // An empty map means failure: the status code kept in Constants is used when
                    // it is set, otherwise SOME_ERROR_OCCURRED.
                    if (resultMap.isEmpty()) {
                        if (Constants.ServerResponseStatusCode != null) {
                            ImageProcessingSDK.getInstance().onCompleteOperationRequestComplete(resultMap,
                                    ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
                        } else {
                            ImageProcessingSDK.getInstance().onCompleteOperationRequestComplete(resultMap,
                                    ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        }
                    } else {
                        // The form key is cleared only on this success path, before the SDK is
                        // notified.
                        FormKeyManager.clearFormKeyV3();
                        ImageProcessingSDK.getInstance().onCompleteOperationRequestComplete(resultMap,
                                ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                }
            });
        }
        finish();
    }

    /**
     * Builds the request in a fixed element order: security data, then form details with form key,
     * product id, search name and optional geolocation. Login id, password and merchant id are
     * XML-escaped, while application code and product id are inserted as given.
     */
    protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId, String productId, String Path) {
        StringBuilder ThirdPartyParameterRequestXML = new StringBuilder();
        ThirdPartyParameterRequestXML.append("<ThirdPartyFormUpdateRQ>");

        //Security data
        ThirdPartyParameterRequestXML.append("<Security_Data>")
                .append("<Unique_Data>")
                .append("<Login_Data>");
        // Puts the HttpRequester start time into the request as an XML comment inside Login_Data.
        ThirdPartyParameterRequestXML.append("<" + "!-- " +HttpRequester.getStartTime()+ " -->");
        ThirdPartyParameterRequestXML.append("<" + "Login_Id" + ">" + StringEscapeUtils.escapeXml10(loginId) + "<" + "/" + "Login_Id" + ">")
                .append("<" + "Application_Code" + ">" + applicationCode + "<" + "/" + "Application_Code" + ">")
                .append("</Login_Data>")
                .append("</Unique_Data>")
                .append("<" + "Password" + ">" + StringEscapeUtils.escapeXml10(password) + "<" + "/" + "Password" + ">")
                .append("<" + "Merchant_Id" + ">" + StringEscapeUtils.escapeXml10(merchantId) + "<" + "/" + "Merchant_Id" + ">")
                .append(GenerateTokenTask.buildAuthTokenXml())
                .append("</Security_Data>");

        //Form details
        ThirdPartyParameterRequestXML.append("<FormDetails>").append("<" + "FormKey" + ">" + FormKeyManager.getOrCreateFormKeyV3() + "<" + "/" + "FormKey" + ">");

        ThirdPartyParameterRequestXML.append("<" + "ProductId" + ">" + productId + "<" + "/" + "ProductId" + ">");
        ThirdPartyParameterRequestXML.append("<" + "SearchName" + ">" + "IDS_FINAL_SUBMIT" + "<" + "/" + "SearchName" + ">");
        // Geolocation is included only when both Init strings are non-blank and parse to a nonzero
        // float. For example, "0" with "12.3" omits the block. A non-numeric string throws here,
        // which aborts the whole request in submitOperation's catch. The original strings are
        // sent, not the parsed floats.
        if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) &&
                !StringHelper.isBlank(GPSCoordinate.getLongitudeInit()) &&
                Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0 &&
                Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
            ThirdPartyParameterRequestXML.append("<GeoLocationDetail>");
            ThirdPartyParameterRequestXML.append("<" + "Latitude" + ">" + GPSCoordinate.getLatitudeInit() + "<" + "/" + "Latitude" + ">");
            ThirdPartyParameterRequestXML.append("<" + "Longitude" + ">" + GPSCoordinate.getLongitudeInit() + "<" + "/" + "Longitude" + ">");
            ThirdPartyParameterRequestXML.append("</GeoLocationDetail>");
        }
        ThirdPartyParameterRequestXML.append("</FormDetails>")
                .append("</ThirdPartyFormUpdateRQ>");
        return ThirdPartyParameterRequestXML.toString();
    }
}
