/*
 * Holds the SDK's settings and listeners as a lazily created singleton plus static fields. The
 * static flags and strings carry capture-screen options and model download state, which any code
 * can read without the instance. The instance holds the host's listeners, the server account, the
 * capture configuration maps and the snippet data. The results of the server request screens pass
 * through its seven on...RequestComplete methods, which forward to the
 * ImageProcessingResponseListener only when one is set and otherwise drop the result. Until
 * setServerDetails is called, getUrl and the credential getters return null.
 */
package com.fenmevia.client;

import android.content.Context;
import android.graphics.Bitmap;

import com.fenmevia.appit.Idm;
import com.fenmevia.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK as the host app sees it: it takes the host's listeners and settings, and the screens and
 * tasks report their results through it.
 * <p>
 * Results go to the {@link ImageProcessingResponseListener} when the host set one; otherwise each
 * screen casts {@link #getSDKResponseListener()} to the single-result listener it reports to.
 */
public class ImageProcessingSDK {

    /** Preference key of the server url the models were last downloaded from. */
    public static final String PREVIOUS_URL = "PREVIOUS_URL";

    // Capture screen options.
    public static boolean callNewIdDetection = false;
    /**
     * These are public statics that callers write directly. A value lasts for the life of the
     * process and is shared by every screen that reads it.
     */
    public static boolean clear_back_image = false;
    public static boolean hideFaceTitle = false;
    public static boolean hideFacehintMsg = false;
    public static boolean hideFacehintIcon = false;
    public static boolean hideFacetitleImage = false;
    public static boolean hideIdCaptureTitle = false;
    public static boolean hideIdCaptureHintMsg = false;
    public static boolean hideIdCaptureTitleImg = false;
    /** "Top", "Center" or "Bottom". */
    public static String idTitleAlignment = "Top";
    public static String idHintMsgAlignment = "Top";
    public static String idTitleImgMsgAlignment = "Top";
    /**
     * These defaults hold until a caller overwrites them. Width 1920 and height 1080 give a 16:9
     * landscape resolution.
     */
    public static int dAlpha = 255;
    public static int dIDImageResolutionWidth = 1920;
    public static int dIDImageResolutionHeight = 1080;

    // Model download state, set by the download tasks.
    public static boolean isModelDownloaded = false;
    /**
     * Each flag starts false and is set through its setIs...Downloaded setter.
     * SDKHandler.sendOnDownloadedAllModelResult reads all five, together with its own two flags,
     * to decide whether every model is in.
     */
    public static boolean isIDModelDownloaded = false;
    public static boolean isIDDocModelDownloaded = false;
    public static boolean isFocusModelDownloaded = false;
    public static boolean isFaceMaskModelDownloaded = false;

    /**
     * enableDebug is what VoiceRecordingTask.isDebug reports. language starts as English until
     * setLanguage changes it.
     */
    private static boolean enableDebug = false;
    private static String language = "en";
    private static Bitmap titleImageCaptureBitmap;
    private static Bitmap fdTitleImageBitmap;
    /**
     * These four placement flags start true and have only getters here.
     */
    private static boolean fdTitleOnTop = true;
    private static boolean fdHintOnTop = true;
    private static boolean fdHintIconOnTop = true;
    private static boolean fdTitleImageOnTop = true;
    /**
     * These start as empty strings rather than null, so readers can use them without a null check.
     * The getters return blank until the fields are filled.
     */
    private static String captureSignatureNode = "";
    private static String companyId = "";
    private static String companyName = "";
    private static String fdShowCaseUserEmailId = "";

    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static ImageProcessingSDK instance;

    /**
     * These are two separate routes for results. This class forwards only to
     * imageProcessingResponseListener. sdkResponseListener is kept as a plain Object so the host
     * may implement any subset of the single-result interfaces.
     */
    private ImageProcessingResponseListener imageProcessingResponseListener;
    private Object sdkResponseListener;
    private TestModelResultListener testModelResultListener;

    private String loginID;
    private String password;
    private String merchantID;
    private String productID;
    private String productName;
    private String url;
    /**
     * Both maps are null until set. The setters store the caller's map itself, so later changes
     * the caller makes to it show through the getters.
     */
    private Map<String, String> idCaptureConfiguration;
    private Map<String, String> faceCaptureConfiguration;
    /**
     * The map is final and created once, so clearSnippetData empties this same map rather than
     * replacing it.
     */
    private final Map<String, String> snippetData = new HashMap<>();

    /**
     * The constructor is private, so getInstance is the only way to get the object.
     */
    private ImageProcessingSDK() {
    }

    /**
     * synchronized makes the null check and the creation one step, so two threads calling at the
     * same time still share one instance.
     */
    public static synchronized ImageProcessingSDK getInstance() {
        if (instance == null) {
            instance = new ImageProcessingSDK();
        }
        return instance;
    }

    /**
     * The app's string resource named by the key, in the language the SDK context is set to;
     * blank when the app has no such string.
     */
    public static String getLabelForKey(String key) {
        Context context = Idm.getContext();
        // A missing SDK context or a null key returns blank before any resource lookup.
        if (context == null || key == null) {
            return "";
        }
        // getIdentifier returns 0 when the app has no string resource of that name, and that case
        // maps to blank. For example, an unknown key gives "", while a defined key gives its text
        // for the current locale.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    public static boolean isEnableDebug() {
        return enableDebug;
    }

    public static void setEnableDebug(boolean enable) {
        enableDebug = enable;
    }

    public static String getLanguage() {
        return language;
    }

    /** Language of the SDK's screens and messages, e.g. "en" or "es". */
    public static void setLanguage(String lang) {
        language = lang;
    }

    public static String getHardwareId() {
        // This takes the context from Idm and passes it on without the null check that
        // getLabelForKey makes.
        return CommonUtils.getHardwareId(Idm.getContext());
    }

    public static Bitmap getTitleImageCaptureBitmap() {
        return titleImageCaptureBitmap;
    }

    public static Bitmap getFdTitleImageBitmap() {
        return fdTitleImageBitmap;
    }

    public static boolean isFdTitleOnTop() {
        return fdTitleOnTop;
    }

    public static boolean isFdHintOnTop() {
        return fdHintOnTop;
    }

    public static boolean isFdHintIconOnTop() {
        return fdHintIconOnTop;
    }

    public static boolean isFdTitleImageOnTop() {
        return fdTitleImageOnTop;
    }

    /** Signature node added to the request XML; blank when the host hands in no signature. */
    public static String getCaptureSignatureNode() {
        return captureSignatureNode;
    }

    public static String getCompanyId() {
        return companyId;
    }

    public static String getCompanyName() {
        return companyName;
    }

    public static String getFDShowCaseUserEmailId() {
        return fdShowCaseUserEmailId;
    }

    public static void setIsModelDownloaded(boolean downloaded) {
        isModelDownloaded = downloaded;
    }

    public static void setIsIDModelDownloaded(boolean downloaded) {
        isIDModelDownloaded = downloaded;
    }

    public static void setIsIDDocModelDownloaded(boolean downloaded) {
        isIDDocModelDownloaded = downloaded;
    }

    public static void setIsFocusModelDownloaded(boolean downloaded) {
        isFocusModelDownloaded = downloaded;
    }

    public static void setIsFaceMaskModelDownloaded(boolean downloaded) {
        isFaceMaskModelDownloaded = downloaded;
    }

    public ImageProcessingResponseListener getImageProcessingResponseListener() {
        return imageProcessingResponseListener;
    }

    /** The host's listener for every result. */
    public void setImageProcessingResponseListener(ImageProcessingResponseListener listener) {
        // This replaces any earlier listener. Passing null stops the seven request results from
        // being forwarded.
        this.imageProcessingResponseListener = listener;
    }

    public Object getSDKResponseListener() {
        return sdkResponseListener;
    }

    /** The host's listener when it implements only the single-result listeners it needs. */
    public void setSDKResponseListener(Object listener) {
        // The listener is stored untyped, so its type is checked only where it is later cast.
        this.sdkResponseListener = listener;
    }

    public TestModelResultListener getTestModelResultListener() {
        return testModelResultListener;
    }

    public void setTestModelResultListener(TestModelResultListener listener) {
        this.testModelResultListener = listener;
    }

    public String getLoginID() {
        return loginID;
    }

    public String getPassword() {
        return password;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public String getProductID() {
        return productID;
    }

    public String getProductName() {
        return productName;
    }

    public String getUrl() {
        return url;
    }

    /** The account and server the SDK's own requests use. */
    public void setServerDetails(String url, String loginID, String password, String merchantID,
                                 String productID, String productName) {
        // All six fields are assigned together. A null argument leaves its field null.
        this.url = url;
        this.loginID = loginID;
        this.password = password;
        this.merchantID = merchantID;
        this.productID = productID;
        this.productName = productName;
    }

    public Map<String, String> getIdCaptureConfiguration() {
        return idCaptureConfiguration;
    }

    public void setIdCaptureConfiguration(Map<String, String> configuration) {
        this.idCaptureConfiguration = configuration;
    }

    public Map<String, String> getFaceCaptureConfiguration() {
        return faceCaptureConfiguration;
    }

    public void setFaceCaptureConfiguration(Map<String, String> configuration) {
        this.faceCaptureConfiguration = configuration;
    }

    /** Drops the snippets cut from an earlier snippet capture. */
    public void clearSnippetData() {
        snippetData.clear();
    }

    // Results of the SDK's server screens, handed on to the host's listener.

    public void onCompleteOperationRequestComplete(Map<String, String> result, Response response) {
        // The result is forwarded only when a listener is set; with none, it is dropped. The six
        // methods below follow the same pattern.
        if (imageProcessingResponseListener != null) {
            imageProcessingResponseListener.onCompleteOperationRequestComplete(result, response);
        }
    }

    public void onCustomerVerificationRequestComplete(Map<String, String> result, Response response) {
        if (imageProcessingResponseListener != null) {
            imageProcessingResponseListener.onCustomerVerificationRequestComplete(result, response);
        }
    }

    public void onExecuteCustomProductRequestComplete(Map<String, String> result, Response response) {
        if (imageProcessingResponseListener != null) {
            imageProcessingResponseListener.onExecuteCustomProductRequestComplete(result, response);
        }
    }

    public void onFaceMatchingRequestComplete(Map<String, String> result, Response response) {
        if (imageProcessingResponseListener != null) {
            imageProcessingResponseListener.onFaceMatchingRequestComplete(result, response);
        }
    }

    public void onImageProcessingAndFaceMatchingRequestComplete(Map<String, String> result, Response response) {
        if (imageProcessingResponseListener != null) {
            imageProcessingResponseListener.onImageProcessingAndFaceMatchingRequestComplete(result, response);
        }
    }

    public void onImageProcessingAndVideoMatchingRequestComplete(Map<String, String> result, Response response) {
        if (imageProcessingResponseListener != null) {
            imageProcessingResponseListener.onImageProcessingAndVideoMatchingRequestComplete(result, response);
        }
    }

    public void onImageProcessingRequestComplete(Map<String, String> result, Response response) {
        if (imageProcessingResponseListener != null) {
            imageProcessingResponseListener.onImageProcessingRequestComplete(result, response);
        }
    }
}
