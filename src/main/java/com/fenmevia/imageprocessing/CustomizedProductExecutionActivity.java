/*
 * Runs one custom product request as a short-lived activity. onCreate copies setup values and JSON
 * payloads from intent extras into fields, starts ProductExecutionTask and finishes at once. The
 * background thread runs submitRequest, which builds employee, additional-data and custom-section
 * fragments and wraps them in a request XML. It passes that XML to NativeChecker.processXmlRequest
 * with the stored session value, URL and form key, and parses a non-blank reply into resultMap.
 * The form key is then cleared when clearFormKey is set. The result goes to the ImageProcessingSDK
 * instance on the UI thread: SUCCESS for a non-empty map, otherwise the stored server status or a
 * generic error.
 */
package com.fenmevia.imageprocessing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.security.NativeChecker;
import com.fenmevia.utils.CommonUtils;
import com.belralor.com.CreateEmployeeTask;
import com.belralor.com.FormKeyManager;
import com.belralor.com.GenerateTokenTask;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.XmlResponseParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

public class CustomizedProductExecutionActivity extends AppCompatActivity {
    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String IDServerUrl = "";
    private String merchantId = "";
    private String productId = "";
    private String productName = "";
    private String additionalDataJSON = "";
    private String employeeDataJSON = "";
    private String productDefinitionJSON = "";
    /**
     * False sends IsManualOnlineCall Y; true sends a Draft transition instead.
     */
    private boolean finalSubmit = false;
    /**
     * Defaults to true, so unless the caller passes false, the form key is cleared after every
     * attempt, whether it succeeded or failed.
     */
    private boolean clearFormKey = true;
    private int appid = -1;
    private Map resultMap = new HashMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Idm.setActivity(this, true);
        //Collecting all the setup detail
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
        if (getIntent().hasExtra("productName")) {
            productName = getIntent().getStringExtra("productName");
        }
        if (getIntent().hasExtra("IDServerUrl")) {
            IDServerUrl = getIntent().getStringExtra("IDServerUrl");
        }
        if (getIntent().hasExtra("additionalDataJSON")) {
            additionalDataJSON = getIntent().getStringExtra("additionalDataJSON");
        }
        if (getIntent().hasExtra("final_submit")) {
            // The current field value is the fallback, so the default holds if the extra is not a
            // boolean.
            finalSubmit = getIntent().getBooleanExtra("final_submit", finalSubmit);
        }
        if (getIntent().hasExtra("clear_form_key")) {
            clearFormKey = getIntent().getBooleanExtra("clear_form_key", clearFormKey);
        }
        if (getIntent().hasExtra("employeeDataJSON")) {
            employeeDataJSON = getIntent().getStringExtra("employeeDataJSON");
        }
        if (getIntent().hasExtra("productDefinitionJSON")) {
            productDefinitionJSON = getIntent().getStringExtra("productDefinitionJSON");
        }
        //Submitting the custom product request starts here
        new ProductExecutionTask().execute();
        finish();
    }

    // An AsyncTask that submits the custom product request in the background
    class ProductExecutionTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            submitRequest();
            return null;
        }
    }

    private void submitRequest() {

        try {
            // The three fragments are built first. An exception from any of them skips the whole
            // request, leaving resultMap empty.
            String additionDataXMLNode = CommonUtils.getAdditionDataXMLNode(additionalDataJSON, loginId, merchantId, this, productDefinitionJSON);
            String employeeInformationXML = CreateEmployeeTask.buildEmployeeXml(employeeDataJSON, productDefinitionJSON);
            String customProductXML = getCustomProductExecutionXML(productDefinitionJSON);
            StringBuilder ThirdPartyParameterRequestXML = new StringBuilder();
            ThirdPartyParameterRequestXML.append("<ThirdPartyFormUpdateRQ>");

            //Security data
            ThirdPartyParameterRequestXML.append("<Security_Data>")
                    .append("<Unique_Data>")
                    .append("<Login_Data>");
            ThirdPartyParameterRequestXML.append("<" + "Login_Id" + ">" + StringEscapeUtils.escapeXml10(loginId) + "<" + "/" + "Login_Id" + ">")
                    .append("<" + "Application_Code" + ">" + applicationCode + "<" + "/" + "Application_Code" + ">")
                    .append("</Login_Data>")
                    .append("</Unique_Data>")
                    .append("<" + "Password" + ">" + StringEscapeUtils.escapeXml10(password) + "<" + "/" + "Password" + ">")
                    .append("<" + "Merchant_Id" + ">" + merchantId + "<" + "/" + "Merchant_Id" + ">")
                    .append(GenerateTokenTask.buildAuthTokenXml())
                    .append("</Security_Data>");

            //Form details
            ThirdPartyParameterRequestXML.append("<FormDetails>").append("<" + "FormKey" + ">" + FormKeyManager.getOrCreateFormKeyV3() + "<" + "/" + "FormKey" + ">");

            ThirdPartyParameterRequestXML.append("<" + "ProductId" + ">" + productId + "<" + "/" + "ProductId" + ">");

            // productName becomes the outer element name as given, so it must be a valid XML name.
            // The empty-string default would yield the tags <> and </>.
            ThirdPartyParameterRequestXML.append("<" + productName + ">")
                    .append("<" + "IDmission_Image_Processing" + ">")
                    .append("<" + "Employee_Information" + ">")
                    .append(employeeInformationXML)
                    .append("<" + "/" + "Employee_Information" + ">")
                    .append("<" + "Additional_Data" + ">")
                    .append(additionDataXMLNode)
                    .append("<" + "/" + "Additional_Data" + ">")
                    .append(customProductXML)
                    .append("<" + "/" + "IDmission_Image_Processing" + ">")
                    .append("<" + "/" + productName + ">");
            // The two branches are exclusive, so each request carries exactly one of the Draft
            // transition or the manual online call flag.
            if (finalSubmit) {
                ThirdPartyParameterRequestXML.append("<Transition><Name>Draft</Name></Transition>");
            } else {
                ThirdPartyParameterRequestXML.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
            }
            ThirdPartyParameterRequestXML.append("<" + "SearchName" + ">" + "IDS_FINAL_SUBMIT" + "<" + "/" + "SearchName" + ">");
            // Geolocation is included only when both Init strings are non-blank and parse to a
            // nonzero float. A non-numeric string throws here, and the request is never sent.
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
            String tempStringToSend = ThirdPartyParameterRequestXML.toString();
            NativeChecker nativeChecker = new NativeChecker();
            // The reply from processXmlRequest replaces the request string. A blank reply leaves
            // resultMap empty and leads to the error callback.
            tempStringToSend = nativeChecker.processXmlRequest(tempStringToSend, SessionStore.loadDataValue(Idm.getContext()), IDServerUrl, FormKeyManager.getOrCreateFormKeyV3(), false, Idm.getContext());

            if (!StringHelper.isBlank(tempStringToSend)) {
                resultMap = XmlResponseParser.parseCompanyParameters(tempStringToSend);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This runs after the catch, so with clearFormKey set the key is cleared even when
        // building or sending failed.
        if (clearFormKey) {
            FormKeyManager.clearFormKeyV3();
        }
        if (ImageProcessingSDK.getInstance() != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // An empty map means failure: the status code kept in Constants is used when
                    // it is set, otherwise SOME_ERROR_OCCURRED.
                    if (resultMap.isEmpty()) {
                        if (Constants.ServerResponseStatusCode != null) {
                            ImageProcessingSDK.getInstance().onExecuteCustomProductRequestComplete(resultMap,
                                    ResponseStatusCode.getResponse(Constants.ServerResponseStatusCode));
                        } else {
                            ImageProcessingSDK.getInstance().onExecuteCustomProductRequestComplete(resultMap,
                                    ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        }
                    } else {
                        ImageProcessingSDK.getInstance().onExecuteCustomProductRequestComplete(resultMap,
                                ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                }
            });
        }
        finish();
    }

    /**
     * Turns each top-level object in productDefinitionJSON, except Additional_Data and
     * Employee_Information, into an element of the same name. Its children are the object's keys,
     * and their values pass through CommonUtils.getPredefinedValue. Example:
     * {"Sec":{"A":"x"},"n":5} gives "<Sec><A>…</A></Sec>", with the value from
     * getPredefinedValue("x"), and "n" is dropped. Keys follow the order JSONObject.keys yields
     * and are not escaped. Blank input returns an empty string.
     */
    public static String getCustomProductExecutionXML(String productDefinitionJSON) {

        StringBuilder customProductXML = new StringBuilder();
        if (!StringHelper.isBlank(productDefinitionJSON)) {
            try {
                JSONObject productJSON = new JSONObject(productDefinitionJSON);
                if (productJSON.length() > 0) {
                    Iterator<String> iterator = productJSON.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (!key.equals("Additional_Data") && !key.equals("Employee_Information")) {
                            // optJSONObject gives null for arrays, strings and numbers, so those
                            // top-level entries are skipped.
                            JSONObject jsonObject = productJSON.optJSONObject(key);
                            if (jsonObject != null) {
                                Iterator<String> tempIterator = jsonObject.keys();
                                StringBuilder sectionFields = new StringBuilder();
                                while (tempIterator.hasNext()) {
                                    String furtherKey = tempIterator.next();
                                    // optString turns a nested object or array into its JSON text
                                    // before getPredefinedValue sees it.
                                    sectionFields.append("<" + furtherKey + ">" + CommonUtils.getPredefinedValue(jsonObject.optString(furtherKey)) + "</" + furtherKey + ">");
                                }
                                customProductXML.append("<" + key + ">" + sectionFields.toString() + "</" + key + ">");
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // After an exception, the sections appended so far are still returned, so invalid
                // JSON gives an empty string.
                Log.e("SDK", "getCustomProductExecutionXML custom product exc: " + ex);
            }
        }
        return customProductXML.toString();
    }
}
