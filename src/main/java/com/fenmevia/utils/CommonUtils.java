package com.fenmevia.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belralor.com.MapXmlBuilder;
import com.belralor.com.Recordable;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.fenmevia.appit.Idm;
import com.fenmevia.appit.WebConstants;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.gpscoordinate.GPSCoordinate;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers the screens and tasks share: operation timing, device facts and the XML nodes of the
 * requests to the verification server.
 */
public class CommonUtils {

    private static long startTime = 0;
    private static long captureStartTime = 0;

    // region Timing

    /** Marks the start of an operation (a screen opened). */
    public static void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    /** Milliseconds since the operation started. */
    public static long getEndTime() {
        return System.currentTimeMillis() - startTime;
    }

    /** Marks the moment the capture itself began (e.g. the document was first found). */
    public static void setCapturestarttime() {
        captureStartTime = System.currentTimeMillis();
    }

    public static void setCapturestarttimeNull() {
        captureStartTime = 0;
    }

    /** When the capture began; 0 while it has not. */
    public static long getCapturestarttime() {
        return captureStartTime;
    }

    /** Milliseconds the capture took so far; 0 while it has not begun. */
    public static long getCapturetime() {
        return captureStartTime == 0 ? 0 : System.currentTimeMillis() - captureStartTime;
    }

    // endregion

    // region Device

    public static String getHardwareId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getApplicationVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            Log.d("SDK", "CommonUtils.getApplicationVersionName : " + e);
            return "";
        }
    }

    public static int getTotalRAMInMB() {
        ActivityManager activityManager = (ActivityManager) Idm.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return (int) (memoryInfo.totalMem / (1024 * 1024));
    }

    /** Screen diagonal in inches. */
    public static double getDeviceScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    public static void callGC() {
        System.gc();
    }

    // endregion

    /** The number in the text, or the default when the text holds none. */
    public static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** The text of an asset file; null when the app has no such asset. */
    public static String readStringFromAssetFile(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.d("SDK", "CommonUtils.readStringFromAssetFile : " + e);
            return null;
        }
    }

    /** ARGB_8888 copy of a gray, BGR/RGB (taken as RGB) or RGBA image. */
    public static Bitmap matToBitmap_ARGB_8888(Mat mat) {
        Mat rgba = new Mat();
        if (mat.channels() == 1) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else {
            mat.copyTo(rgba);
        }
        if (rgba.depth() != CvType.CV_8U) {
            rgba.convertTo(rgba, CvType.CV_8UC4);
        }
        int width = rgba.cols();
        int height = rgba.rows();
        byte[] bytes = new byte[width * height * 4];
        rgba.get(0, 0, bytes);
        rgba.release();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r = bytes[4 * i] & 0xff, g = bytes[4 * i + 1] & 0xff, b = bytes[4 * i + 2] & 0xff, a = bytes[4 * i + 3] & 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    // region Request XML nodes

    private static String text(String value) {
        return value == null ? "" : StringEscapeUtils.escapeXml11(value);
    }

    /**
     * One element per key of a flat JSON object, values escaped; with predefined true each value
     * goes through getPredefinedValue first. Blank or malformed JSON gives "".
     */
    private static String jsonFieldsXml(String json, boolean predefined) {
        StringBuilder xml = new StringBuilder();
        if (StringHelper.isBlank(json)) {
            return "";
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = object.optString(key);
                xml.append("<").append(key).append(">").append(text(predefined ? getPredefinedValue(value) : value))
                        .append("</").append(key).append(">");
            }
        } catch (JSONException e) {
            Log.d("SDK", "CommonUtils.jsonFieldsXml : " + e);
        }
        return xml.toString();
    }

    /** The section of a product definition JSON, as a JSON string; "" when it has none. */
    private static String productSection(String productDefinitionJson, String section) {
        if (StringHelper.isBlank(productDefinitionJson)) {
            return "";
        }
        try {
            JSONObject sectionJson = new JSONObject(productDefinitionJson).optJSONObject(section);
            return sectionJson == null ? "" : sectionJson.toString();
        } catch (JSONException e) {
            Log.d("SDK", "CommonUtils.productSection : " + e);
            return "";
        }
    }

    /**
     * Content of the Additional_Data node: the host's additional data fields, the documents
     * uploaded for form fields (generic documents) and the device and capture metadata.
     */
    public static String getAdditionDataXMLNode(String additionalDataJson, String loginId, String merchantId, Activity activity) {
        return jsonFieldsXml(additionalDataJson, false) + MapXmlBuilder.buildFieldsXml()
                + "<Device_Metadata>" + text(SessionStore.getDeviceMetadata(activity).toString()) + "</Device_Metadata>";
    }

    /** As above, plus the Additional_Data defaults of the product definition. */
    public static String getAdditionDataXMLNode(String additionalDataJson, String loginId, String merchantId, Activity activity,
                                                String productDefinitionJson) {
        return getAdditionDataXMLNode(additionalDataJson, loginId, merchantId, activity)
                + jsonFieldsXml(productSection(productDefinitionJson, "Additional_Data"), true);
    }

    /**
     * Values a product definition names instead of giving: CURRENT_DATE, CURRENT_DATE_TIME,
     * DEVICE_ID, LATITUDE and LONGITUDE stand for their value now; any other value is kept.
     */
    public static String getPredefinedValue(String value) {
        if (value == null) {
            return "";
        }
        switch (value) {
            case "CURRENT_DATE":
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            case "CURRENT_DATE_TIME":
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            case "DEVICE_ID":
                return ImageProcessingSDK.getHardwareId();
            case "LATITUDE":
                return GPSCoordinate.getLatitudeInit();
            case "LONGITUDE":
                return GPSCoordinate.getLongitudeInit();
            default:
                return value;
        }
    }

    public static String getSecurityData(String loginId, String applicationCode, String password, String merchantId) {
        return "<Security_Data><Unique_Data><Login_Data>"
                + "<Login_Id>" + text(loginId) + "</Login_Id>"
                + "<Application_Code>" + text(applicationCode) + "</Application_Code>"
                + "</Login_Data></Unique_Data>"
                + "<Password>" + text(password) + "</Password>"
                + "<Merchant_Id>" + text(merchantId) + "</Merchant_Id>"
                + "</Security_Data>";
    }

    /** The form key node; an additional data "FormKey" value names the form to update instead. */
    public static String getFormKey(String additionalDataJson, String formKey) {
        String key = formKey;
        if (!StringHelper.isBlank(additionalDataJson)) {
            try {
                String given = new JSONObject(additionalDataJson).optString("FormKey");
                if (!StringHelper.isBlank(given)) {
                    key = given;
                }
            } catch (JSONException e) {
                Log.d("SDK", "CommonUtils.getFormKey : " + e);
            }
        }
        return "<FormKey>" + text(key) + "</FormKey>";
    }

    /** The device location, when one is known (both coordinates non-zero). */
    public static String getGPSCoordinate() {
        String latitude = GPSCoordinate.getLatitudeInit();
        String longitude = GPSCoordinate.getLongitudeInit();
        if (StringHelper.isBlank(latitude) || StringHelper.isBlank(longitude)
                || Float.parseFloat(latitude) == 0 || Float.parseFloat(longitude) == 0) {
            return "";
        }
        return "<GeoLocationDetail><Latitude>" + latitude + "</Latitude><Longitude>" + longitude + "</Longitude></GeoLocationDetail>";
    }

    /** Whether the ID images were captured automatically (Y) or by hand (N). */
    public static String getIsIDAutoCapture() {
        return "<Is_Auto_Capture>" + text(SessionStore.getAutoCaptureFlag()) + "</Is_Auto_Capture>";
    }

    public static String getIDmissionImageProcessing(String idType, String countryId, String stateId, String frontImage, String backImage) {
        return "<ID_Image_Processing>"
                + "<ID_Type>" + text(idType) + "</ID_Type>"
                + "<ID_Country>" + text(countryId) + "</ID_Country>"
                + "<ID_State>" + text(stateId) + "</ID_State>"
                + "<ID_Image_Front>" + text(frontImage) + "</ID_Image_Front>"
                + "<ID_Image_Back>" + text(backImage) + "</ID_Image_Back>"
                + getIsIDAutoCapture()
                + "<OS_Detected>Android</OS_Detected>"
                + "</ID_Image_Processing>";
    }

    /** The second ID document; "" when neither of its images was captured. */
    public static String getSecondaryIDmissionImageProcessing(String idType, String countryId, String stateId, String frontImage, String backImage) {
        if (StringHelper.isBlank(frontImage) && StringHelper.isBlank(backImage)) {
            return "";
        }
        return "<Secondary_ID_Image_Processing>"
                + "<ID_Type>" + text(idType) + "</ID_Type>"
                + "<ID_Country>" + text(countryId) + "</ID_Country>"
                + "<ID_State>" + text(stateId) + "</ID_State>"
                + "<ID_Image_Front>" + text(frontImage) + "</ID_Image_Front>"
                + "<ID_Image_Back>" + text(backImage) + "</ID_Image_Back>"
                + "</Secondary_ID_Image_Processing>";
    }

    /** The live face alone; "" without a face. */
    public static String getCustomerFace(String faceImage) {
        if (StringHelper.isBlank(faceImage)) {
            return "";
        }
        return "<Customer_Photo_Processing><Live_Customer_Photo>" + text(faceImage) + "</Live_Customer_Photo></Customer_Photo_Processing>";
    }

    /** The live face with the ID document photo it is matched against; "" without a face. */
    public static String getCustomerPhotoProcessing(String faceImage, String idDocument) {
        if (StringHelper.isBlank(faceImage)) {
            return "";
        }
        return "<Customer_Photo_Processing><Live_Customer_Photo>" + text(faceImage) + "</Live_Customer_Photo>"
                + "<Customer_Photo_for_Face_Matching>" + text(idDocument) + "</Customer_Photo_for_Face_Matching>"
                + "</Customer_Photo_Processing>";
    }

    public static String getCustomerIDDocument(String idDocument) {
        if (StringHelper.isBlank(idDocument)) {
            return "";
        }
        return "<Customer_ID_Document>" + text(idDocument) + "</Customer_ID_Document>";
    }

    public static String getEmployeeInformation(String employeeDataJson) {
        String fields = jsonFieldsXml(employeeDataJson, false);
        return fields.isEmpty() ? "" : "<Employee_Information>" + fields + "</Employee_Information>";
    }

    /** The employee's data with the face as the employee photo. */
    public static String updateEmployeeInformation(String employeeDataJson, String faceImage) {
        String fields = jsonFieldsXml(employeeDataJson, false);
        if (!StringHelper.isBlank(faceImage)) {
            fields += "<Employee_Photo>" + text(faceImage) + "</Employee_Photo>";
        }
        return fields.isEmpty() ? "" : "<Employee_Information>" + fields + "</Employee_Information>";
    }

    /** The employee's data with the Employee_Information defaults of a custom product. */
    public static String customizeProductExecution(String employeeDataJson, String productDefinitionJson) {
        String defaults = productSection(productDefinitionJson, "Employee_Information");
        if (StringHelper.isBlank(defaults)) {
            return "";
        }
        return "<Employee_Information>" + jsonFieldsXml(employeeDataJson, false) + jsonFieldsXml(defaults, true)
                + "</Employee_Information>";
    }

    /** Asks the server to send an OTP; "" when there is nowhere to send it. */
    public static String generateOTP(String emailId, String mobileNo, String notificationType) {
        if (StringHelper.isBlank(emailId) && StringHelper.isBlank(mobileNo)) {
            return "";
        }
        return "<Generate_and_Verify_OTP>"
                + "<To_Email>" + text(emailId) + "</To_Email>"
                + "<Contact_Number>" + text(mobileNo) + "</Contact_Number>"
                + "<Notification_Type>" + text(notificationType) + "</Notification_Type>"
                + "</Generate_and_Verify_OTP>";
    }

    public static String verifyGenerateOTP(String receivedOtp) {
        if (StringHelper.isBlank(receivedOtp)) {
            return "";
        }
        return "<Generate_and_Verify_OTP><Received_OTP>" + text(receivedOtp) + "</Received_OTP></Generate_and_Verify_OTP>";
    }

    /** The address document (the proof of address image) with the address the host gives. */
    public static String getProofOfAddress(String addressJson) {
        String image = SessionStore.getProofOfAddressImage();
        if (StringHelper.isBlank(addressJson) && StringHelper.isBlank(image)) {
            return "";
        }
        return "<Proof_of_Address><Proof_of_Address>" + text(image) + "</Proof_of_Address>"
                + jsonFieldsXml(addressJson, false) + "</Proof_of_Address>";
    }

    /** The video conference details the host handed in (WebConstants.videoConferenceInfo). */
    public static String getVideoConferenceData() {
        String info = WebConstants.videoConferenceInfo;
        String fields = jsonFieldsXml(info, false);
        return "<Video_Conference_Info>" + (fields.isEmpty() ? text(info) : fields) + "</Video_Conference_Info>";
    }

    /**
     * The fingerprint templates captured in this session, by finger: {"RIFINGER":["...",...]}.
     */
    public static String generateFingerprintJSON() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, ArrayList<Recordable>> entry : SessionStore.getDecryptedTemplates().entrySet()) {
                JSONArray templates = new JSONArray();
                for (Recordable template : entry.getValue()) {
                    templates.put(template.getData());
                }
                json.put(entry.getKey(), templates);
            }
        } catch (JSONException e) {
            Log.d("SDK", "CommonUtils.generateFingerprintJSON : " + e);
        }
        return json.toString();
    }

    private static String biometricNode(String element) {
        String fingerprints = generateFingerprintJSON();
        if ("{}".equals(fingerprints)) {
            return "";
        }
        return "<Biometric_Information><" + element + ">" + text(fingerprints) + "</" + element + "></Biometric_Information>";
    }

    /** The session's fingerprints, to enrol; "" when none were captured. */
    public static String getBiometricEnrolmentXMLNode() {
        return biometricNode("Fingerprint_Enrolment");
    }

    /** The session's fingerprints, to verify against the enrolled ones; "" when none were captured. */
    public static String getBiometricVerificationXMLNode() {
        return biometricNode("Fingerprint_Verification");
    }

    // endregion
}
