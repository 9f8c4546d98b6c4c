/*
 * Shows a captured document image so the user can accept or reject it, then moves an accepted
 * image into session storage and the host app's result callback. onCreate reads capture flags and
 * a configuration Bundle from the launching Intent, works out labels, colours and typefaces, and
 * displays the bitmap held in a static field of SkipImageProcessingActivity. Retry reopens the
 * capture screen that suits the image type, the detection path and the orientation. Confirm stores
 * scan results and metadata in SessionStore, saves the image through saveCapturedImage, and
 * reports it through notifyResult, which also starts upload tasks for some document types. Other
 * screens share state with this one through static fields: the captured bitmap, and
 * GenerateXsltTask.barcodeExtractData, which this screen reads, overwrites and clears.
 */
package com.fenmevia.imageprocessing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.CalveRia.GenerateXsltTask;
import com.fenmevia.appit.WebConstants;
import com.fenmevia.client.AutoImageCaptureListener;
import com.fenmevia.client.BankStatementResultListener;
import com.fenmevia.client.BirthCertificateResultListener;
import com.fenmevia.client.GenericDocumentResultListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ProofOfAddressResultListener;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.SnippetCaptureResultListener;
import com.fenmevia.docdetect.IDCaptureModelActivity;
import com.fenmevia.docdetect.IDCaptureModelLandscapeActivity;
import com.fenmevia.docdetect.videoid.VideoIdCaptureActivity;
import com.fenmevia.image.helper.ExifUtils;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCaptureLandscapeActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCapturePortraitActivity;
import com.fenmevia.snippet.SnippetCaptureActivity;
import com.fenmevia.utils.LanguageUtils;
import com.belralor.com.FormKeyManager;
import com.belralor.com.ImageRecord;
import com.belralor.com.AddressProofTask;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.DraftSubmitTask;
import com.belralor.com.FormUpdateTask;
import com.belralor.com.ImageUtils;
import com.belralor.com.ImageUtils2;
import com.belralor.com.DebugLogger;
import com.norvino.AnalyticsEventStatus;
import com.norvino.AnalyticsEvents;
import com.norvino.AnalyticsManager;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that the back action never closes. It ends only through the retry and confirm handlers,
 * and each of them calls finish() after it opens the next step or reports a result.
 */
public class ImagePreviewActivity extends AppCompatActivity {

    private ImageView previewImage;
    private ImageButton retryButton, confirmButton;
    private RelativeLayout baseLayout;
    /**
     * Server credentials and product details copied from the skip-image-processing Bundle.
     * notifyResult passes them unchanged to the upload tasks it starts. The empty-string defaults
     * are replaced by whatever the Bundle holds, which is null when a key is absent, because these
     * reads use the one-argument getString.
     */
    private String loginId = "", password = "", applicationCode = "", idServerUrl = "", merchantId = "", productId = "", productName = "", additionalDataJson = "";
    private TextView titleText, messageText, errorMessageText;
    /**
     * Holds both configuration and styling for the capture flow. The same Bundle object is
     * forwarded to the next capture or snippet screen, so any key it carries travels on with it.
     */
    private Bundle skipImageProcessingBundle;
    /**
     * String form of an ImageType constant, compared with equals throughout the class. It must be
     * non-null once onCreate has read it, or every click handler and notifyResult would throw a
     * NullPointerException.
     */
    private String imageType;
    private String fieldName = "";
    /**
     * imageConfigData is a JSON object string from the Intent. It is parsed again each time it is
     * needed, both to append metadata and to read isAutoCapture. The message strings stay null
     * until loadLabels fills them.
     */
    private String typefaceType, imageConfigData = "", previewHeader, previewMessage, barcodeErrorMessage, mrzErrorMessage, barcodeMrzErrorMessage, successMessage, realIdNotDetectedMessage;
    private int typefaceStyle;
    private boolean portrait;
    private String confirmButtonText = "";
    /**
     * Text sizes are stored as strings and parsed with Float.valueOf when applied, in sp units. A
     * value such as "20" gives 20sp; a non-numeric value throws NumberFormatException where it is
     * parsed.
     */
    private String confirmTextSize = "20";
    private Bundle faceDetectionBundle;
    private TextView retryButtonTextView, confirmButtonTextView;
    /**
     * Alphas are floats in the range 0 to 1 and are scaled by 255 before use: 1.0 gives 255, and
     * 0.5 gives (int)127.5 = 127.
     */
    private float retryTextColorAlpha = 1.0f,
            confirmTextColorAlpha = 1.0f;
    /**
     * Colours are hex digit strings without the leading '#', which is added before
     * Color.parseColor. Six digits such as "FFFFFF" parse to opaque white, and any Bundle value
     * overrides these defaults.
     */
    private String retryTextColor = "FFFFFF";
    private String retryButtonText = "";
    private String retryTextSize = "20";
    private String confirmTextColor = "FFFFFF";
    private String outlineColor = "6EB24C";
    private String previewBackgroundColor = "FFFFFF";
    private String retryButtonColor = "487D95";
    private String retryButtonBorderColor = "487D95";
    private String confirmButtonColor = "487D95";
    private String confirmButtonBorderColor = "487D95";
    private String confirmButtonStyle = "FFFFFF";
    //Text label color
    private String textLabelColor = "FFFFFF";
    private String headerTextLabelColor = "FFFFFF";
    private String headerTextLabelSize = "";
    private String textLabelSize = "";
    /**
     * Colour and alpha for the title when it shows the success message. They are parsed on the
     * spot inside the status branches of initViews, separately from the colour block that parses
     * the other values.
     */
    private String successMessageColor = "33CC33";
    /**
     * Tint and alpha for the placeholder drawable shown when the status is REAL_ID_NOT_DETECTED.
     */
    private String dummyImageColor = "5CBAEA";
    private float outlineAlpha = 1.0f, previewBackgroundAlpha = 1.0f, retryButtonAlpha = 1.0f, retryButtonBorderAlpha = 1.0f, confirmButtonBorderAlpha = 1.0f,
            confirmButtonAlpha = 1.0f, confirmButtonStyleAlpha = 1.0f, textLabelAlpha = 1.0f, headerTextLabelAlpha = 1.0f, successMessageAlpha = 1.0f, dummyImageAlpha = 1.0f;
    //Typeface
    private String headerTypefaceType = "DEFAULT";
    /**
     * A Typeface style constant such as Typeface.BOLD. It is applied on top of the header typeface
     * picked from headerTypefaceType.
     */
    private int headerTypefaceStyle = Typeface.NORMAL;
    private boolean showTitle = true;
    /**
     * Status flags from the Intent. They choose the title and message texts in initViews and
     * decide which extracted data, if any, is added to the result map in notifyResult.
     */
    private boolean barcodeError = false;
    /**
     * Map keys under which barcode, MRZ and generic extracted data are handed to the host
     * callback.
     */
    private String barcodeDataKey = "barcode_data";
    /**
     * Focus score string that is appended to the title only when SDK debug mode is on.
     */
    private String resultFrameFocusScore;
    private String mrzDataKey = "mrz_data";
    private String extractDataKey = "extract_data";
    private boolean mrzError = false;
    private boolean scanMrzData = false;
    private boolean barcodeMrzError = false;
    private boolean scanBarcodeMrzData = false;
    /**
     * Record which half of a combined barcode-plus-MRZ scan succeeded. They pick the specific
     * error text when barcodeMrzError is set.
     */
    private boolean isBarcodeMrzBarcodeDetect = false;
    private boolean isBarcodeMrzMrzDetect = false;
    private boolean scanTextComponentData = false;
    private boolean scanBarcodeData = false;
    /**
     * compressImage decides whether resizeStoredImage re-encodes the stored ID side before the
     * callback.
     */
    private boolean compressImage = false;
    private boolean imageResize = false;
    /**
     * Null when the Intent has no RESPONSE_STATUS_CODE. REAL_ID_NOT_DETECTED switches the screen
     * to placeholder mode and changes what confirm does.
     */
    private ResponseStatusCode responseStatusCode;

    /**
     * Applies the SDK language before inflating, so string resources in the layout resolve in that
     * locale. It then keeps the screen on in full screen and hides the action bar, a call that
     * assumes the activity theme supplies one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtils.updateLanguage(getBaseContext(), ImageProcessingSDK.getLanguage());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.image_preview_layout);
        getSupportActionBar().hide();
        initViews();
    }

    /**
     * Does all of the screen's setup in order: Intent extras, Bundle values, labels, status texts,
     * typefaces, colours, the bitmap or placeholder, then the two click handlers. Later steps
     * overwrite texts and colours set by earlier ones, so moving a step changes what the user
     * sees.
     */
    private void initViews() {
        previewImage = findViewById(R.id.result_image_preview);
        retryButton = findViewById(R.id.retry_button);
        confirmButton = findViewById(R.id.confirm_button);
        baseLayout = findViewById(R.id.base_img_cap_layout);
        titleText = findViewById(R.id.image_preview_title);
        messageText = findViewById(R.id.message);
        errorMessageText = findViewById(R.id.error_message);
        // Temporary title; loadLabels replaces it with the host label or the same resource.
        titleText.setText(R.string.check_readability);

        retryButtonTextView = findViewById(R.id.retry_button_text_view);
        confirmButtonTextView = findViewById(R.id.confirm_button_text_view);
        // Empty when the extra is missing. The JSON parses that use it sit inside try blocks, so a
        // missing config only skips metadata and auto-capture values.
        imageConfigData = StringHelper.isBlank(getIntent().getStringExtra("IMAGE_CONFIG_DATA")) ? "" : getIntent().getStringExtra("IMAGE_CONFIG_DATA");
        // Each boolean read falls back to the field's initial value, false, when the extra is
        // absent.
        barcodeError = getIntent().getBooleanExtra("BARCODE_ERROR_MESSAGE", barcodeError);
        mrzError = getIntent().getBooleanExtra("MRZ_ERROR_MESSAGE", mrzError);
        scanMrzData = getIntent().getBooleanExtra("SCAN_MRZ_DATA", scanMrzData);
        scanBarcodeData = getIntent().getBooleanExtra("SCAN_BARCODE_DATA", scanBarcodeData);
        barcodeMrzError = getIntent().getBooleanExtra("BARCODE_MRZ_ERROR_MESSAGE", barcodeMrzError);
        scanBarcodeMrzData = getIntent().getBooleanExtra("SCAN_BARCODE_MRZ_DATA", scanBarcodeMrzData);
        isBarcodeMrzBarcodeDetect = getIntent().getBooleanExtra("IS_BARCODE_MRZ_BARCODE_DETECT", isBarcodeMrzBarcodeDetect);
        isBarcodeMrzMrzDetect = getIntent().getBooleanExtra("IS_BARCODE_MRZ_MRZ_DETECT", isBarcodeMrzMrzDetect);
        scanTextComponentData = getIntent().getBooleanExtra("SCAN_TEXT_COMPONENT_DATA", scanTextComponentData);
        resultFrameFocusScore = getIntent().getStringExtra("RESULT_FRAME_FOCUS_SCORE");
        compressImage = getIntent().getBooleanExtra("IS_COMPRESS_IMAGE", compressImage);
        imageResize = getIntent().getBooleanExtra("IS_IMAGE_RESIZE", imageResize);
        responseStatusCode = (ResponseStatusCode) getIntent().getSerializableExtra("RESPONSE_STATUS_CODE");
        // Only on the new detection path does this screen overwrite the static
        // GenerateXsltTask.barcodeExtractData from the Intent. On the other path it keeps whatever
        // an earlier screen stored there, and the confirm handler reads that value.
        if(ImageProcessingSDK.callNewIdDetection) {
            String barcodeData = getIntent().getStringExtra("BARCODE_RESULT");
            String mrzData = getIntent().getStringExtra("MRZ_RESULT");
            String textOcrData = getIntent().getStringExtra("TEXT_RESULT");
            String mrzBarcodeData = getIntent().getStringExtra("MRZ_BARCODE_RESULT");
            // The first non-blank result wins: barcode, then MRZ, then MRZ+barcode, then text
            barcodeData = barcodeData == null ? "" : barcodeData;
            GenerateXsltTask.barcodeExtractData = barcodeData;
            if (StringHelper.isBlank(barcodeData)) {
                mrzData = mrzData == null ? "" : mrzData;
                GenerateXsltTask.barcodeExtractData = mrzData;
                if (StringHelper.isBlank(mrzData)) {
                    mrzBarcodeData = mrzBarcodeData == null ? "" : mrzBarcodeData;
                    GenerateXsltTask.barcodeExtractData = mrzBarcodeData;
                    if (StringHelper.isBlank(mrzBarcodeData)) {
                        textOcrData = textOcrData == null ? "" : textOcrData;
                        GenerateXsltTask.barcodeExtractData = textOcrData;
                    }
                }
            }
        }
        // The skip bundle is required. getBundleExtra returns null for a missing extra, and the
        // reads below dereference it at once.
        skipImageProcessingBundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
        // Used only when retry opens video ID capture, which receives it with the skip bundle.
        faceDetectionBundle = getIntent().getBundleExtra("FACE_DETECTION_BUNDLE");
        imageType = skipImageProcessingBundle.getString(WebConstants.IMAGE_TYPE);
        loginId = skipImageProcessingBundle.getString("loginId");
        password = skipImageProcessingBundle.getString("password");
        applicationCode = skipImageProcessingBundle.getString("applicationCode");
        merchantId = skipImageProcessingBundle.getString("merchantId");
        productId = skipImageProcessingBundle.getString("productId");
        productName = skipImageProcessingBundle.getString("productName");
        idServerUrl = skipImageProcessingBundle.getString("IDServerUrl");
        // The two-argument getString returns the default both when the key is absent and when it
        // maps to null, so every styling value below keeps its field default unless the Bundle
        // supplies a value.
        additionalDataJson = skipImageProcessingBundle.getString("additionalDataJSON", "");
        outlineColor = skipImageProcessingBundle.getString("ID_OUTLINE_COLOR", outlineColor);
        outlineAlpha = skipImageProcessingBundle.getFloat("ID_OUTLINE_ALPHA", outlineAlpha);
        previewBackgroundColor = skipImageProcessingBundle.getString("ID_PREVIEW_BG_COLOR", previewBackgroundColor);
        previewBackgroundAlpha = skipImageProcessingBundle.getFloat("ID_PREVIEW_BG_COLOR_ALPHA", previewBackgroundAlpha);
        showTitle = skipImageProcessingBundle.getBoolean(WebConstants.SHOW_TITLE, showTitle);
        retryButtonColor = skipImageProcessingBundle.getString("RETRY_BUTTON_COLOR", retryButtonColor);
        retryButtonAlpha = skipImageProcessingBundle.getFloat("RETRY_BUTTON_COLOR_ALPHA", retryButtonAlpha);
        retryButtonBorderColor = skipImageProcessingBundle.getString("RETRY_BUTTON_BORDER_COLOR", retryButtonBorderColor);
        retryButtonBorderAlpha = skipImageProcessingBundle.getFloat("RETRY_BUTTON_BORDER_COLOR_ALPHA", retryButtonBorderAlpha);
        confirmButtonColor = skipImageProcessingBundle.getString("CONFIRM_BUTTON_COLOR", confirmButtonColor);
        confirmButtonAlpha = skipImageProcessingBundle.getFloat("CONFIRM_BUTTON_COLOR_ALPHA", confirmButtonAlpha);
        confirmButtonBorderColor = skipImageProcessingBundle.getString("CONFIRM_BUTTON_BORDER_COLOR", confirmButtonBorderColor);
        confirmButtonBorderAlpha = skipImageProcessingBundle.getFloat("CONFIRM_BUTTON_BORDER_COLOR_ALPHA", confirmButtonBorderAlpha);
        confirmButtonStyle = skipImageProcessingBundle.getString("CONFIRM_BUTTON_STYLE", confirmButtonStyle);
        confirmButtonStyleAlpha = skipImageProcessingBundle.getFloat("CONFIRM_BUTTON_STYLE_ALPHA", confirmButtonStyleAlpha);
        textLabelColor = skipImageProcessingBundle.getString("TEXT_LABEL_COLOR", textLabelColor);
        textLabelAlpha = skipImageProcessingBundle.getFloat("TEXT_LABEL_ALPHA", textLabelAlpha);
        headerTextLabelColor = skipImageProcessingBundle.getString("HEADER_TEXT_LABEL_COLOR", headerTextLabelColor);
        headerTextLabelAlpha = skipImageProcessingBundle.getFloat("HEADER_TEXT_LABEL_ALPHA", headerTextLabelAlpha);
        headerTextLabelSize = skipImageProcessingBundle.getString("HEADER_TEXT_LABEL_SIZE", headerTextLabelSize);
        textLabelSize = skipImageProcessingBundle.getString("TEXT_LABEL_SIZE", textLabelSize);
        headerTypefaceType = skipImageProcessingBundle.getString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
        headerTypefaceStyle = skipImageProcessingBundle.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);
        successMessageColor = skipImageProcessingBundle.getString("id_capture_success_message_color", successMessageColor);
        successMessageAlpha = skipImageProcessingBundle.getFloat("id_capture_success_message_color_alpha", successMessageAlpha);
        dummyImageColor = skipImageProcessingBundle.getString("id_dummy_image_color", dummyImageColor);
        dummyImageAlpha = skipImageProcessingBundle.getFloat("id_dummy_image_color_alpha", dummyImageAlpha);
        // Read for generic documents. notifyResult calls toString on it for that type, so those
        // captures need FIELD_NAME present in the Bundle.
        fieldName = skipImageProcessingBundle.getString("FIELD_NAME");
        portrait = skipImageProcessingBundle.getBoolean("PORTRAIT_ORIENTATION");

        // May be null. The equalsIgnoreCase checks below then all fail and the body typeface stays
        // Typeface.DEFAULT.
        typefaceType = skipImageProcessingBundle.getString("TYPEFACE_TYPE");
        // getInt returns 0 when the key is absent, which equals Typeface.NORMAL.
        typefaceStyle = skipImageProcessingBundle.getInt("TYPEFACE_STYLE");
        retryTextColor = skipImageProcessingBundle.getString("RETRY_BUTTON_TEXT_COLOR", retryTextColor);
        retryTextColorAlpha = skipImageProcessingBundle.getFloat("RETRY_BUTTON_TEXT_COLOR_ALPHA", retryTextColorAlpha);
        retryButtonText = skipImageProcessingBundle.getString("RETRY_BUTTON_TEXT", retryButtonText);
        retryTextSize = skipImageProcessingBundle.getString("RETRY_BUTTON_TEXT_COLOR_SIZE", retryTextSize);
        confirmTextColor = skipImageProcessingBundle.getString("CONFIRM_BUTTON_TEXT_COLOR", confirmTextColor);
        confirmTextColorAlpha = skipImageProcessingBundle.getFloat("CONFIRM_BUTTON_TEXT_COLOR_ALPHA", confirmTextColorAlpha);
        confirmButtonText = skipImageProcessingBundle.getString("CONFIRM_BUTTON_TEXT", confirmButtonText);
        confirmTextSize = skipImageProcessingBundle.getString("CONFIRM_BUTTON_TEXT_COLOR_SIZE", confirmTextSize);
        // Must run before the status branches, because they overwrite the title and message texts
        // that loadLabels sets.
        loadLabels();
        // Only one branch runs, in this priority: barcode error, MRZ error, combined
        // barcode-plus-MRZ error, then any non-null status other than REAL_ID_NOT_DETECTED. The
        // barcode branch sets no error text because loadLabels already put barcodeErrorMessage
        // there.
        if (barcodeError) {
            errorMessageText.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.GONE);
            titleText.setText(successMessage);
            titleText.setTextColor(Color.parseColor("#" + successMessageColor));
            titleText.setAlpha(successMessageAlpha);
        } else if (mrzError) {
            errorMessageText.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.GONE);
            errorMessageText.setText(mrzErrorMessage);
            // If the success colour fails to parse, the exception is printed here and the title
            // keeps the success text without the new colour and alpha.
            try {
                titleText.setText(successMessage);
                titleText.setTextColor(Color.parseColor("#" + successMessageColor));
                titleText.setAlpha(successMessageAlpha);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (barcodeMrzError) {
            errorMessageText.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.GONE);
            // Neither half detected shows the combined message. Only the barcode found shows the
            // MRZ message, and only the MRZ found shows the barcode message. When both are found,
            // the error view keeps the barcode text from loadLabels.
            if (!isBarcodeMrzBarcodeDetect && !isBarcodeMrzMrzDetect) {
                errorMessageText.setText(barcodeMrzErrorMessage);
            } else {
                if (!isBarcodeMrzMrzDetect)
                    errorMessageText.setText(mrzErrorMessage);
                else if (!isBarcodeMrzBarcodeDetect)
                    errorMessageText.setText(barcodeErrorMessage);
            }
            titleText.setText(successMessage);
            titleText.setTextColor(Color.parseColor("#" + successMessageColor));
            titleText.setAlpha(successMessageAlpha);
        } else if (responseStatusCode != null && ResponseStatusCode.REAL_ID_NOT_DETECTED != responseStatusCode) {
            errorMessageText.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            titleText.setText(successMessage);
            titleText.setTextColor(Color.parseColor("#" + successMessageColor));
            titleText.setAlpha(successMessageAlpha);
        }
        // Runs after every branch, so the error view is hidden. In the three error branches the
        // message view was also set to GONE, which leaves only the title visible.
        errorMessageText.setVisibility(View.GONE);
        // Matching ignores case. An unmatched name, null included, leaves Typeface.DEFAULT, and
        // the style from the Bundle is applied on top by setTypeface.
        Typeface typeface = Typeface.DEFAULT;
        if ("sans_serif".equalsIgnoreCase(typefaceType)) {
            typeface = Typeface.SANS_SERIF;
        } else if ("serif".equalsIgnoreCase(typefaceType)) {
            typeface = Typeface.SERIF;
        } else if ("monospace".equalsIgnoreCase(typefaceType)) {
            typeface = Typeface.MONOSPACE;
        } else if ("default_bold".equalsIgnoreCase(typefaceType)) {
            typeface = Typeface.DEFAULT_BOLD;
        }
        // Same mapping for the title. Its name defaults to "DEFAULT", which matches none of these
        // and so also gives Typeface.DEFAULT.
        Typeface headerTypeface = Typeface.DEFAULT;
        if ("sans_serif".equalsIgnoreCase(headerTypefaceType)) {
            headerTypeface = Typeface.SANS_SERIF;
        } else if ("serif".equalsIgnoreCase(headerTypefaceType)) {
            headerTypeface = Typeface.SERIF;
        } else if ("monospace".equalsIgnoreCase(headerTypefaceType)) {
            headerTypeface = Typeface.MONOSPACE;
        } else if ("default_bold".equalsIgnoreCase(headerTypefaceType)) {
            headerTypeface = Typeface.DEFAULT_BOLD;
        }
        titleText.setTypeface(headerTypeface, headerTypefaceStyle);
        messageText.setTypeface(typeface, typefaceStyle);
        errorMessageText.setTypeface(typeface, typefaceStyle);
        // The one-argument setTextSize uses sp, so "18" gives 18sp. These parses are not caught,
        // so a non-numeric size throws out of onCreate.
        if (!StringHelper.isBlank(headerTextLabelSize)) {
            titleText.setTextSize(Float.valueOf(headerTextLabelSize));
        }
        if (!StringHelper.isBlank(textLabelSize)) {
            messageText.setTextSize(Float.valueOf(textLabelSize));
        }
        if (!StringHelper.isBlank(textLabelSize)) {
            errorMessageText.setTextSize(Float.valueOf(textLabelSize));
        }
        // Each parsed colour stays 0, fully transparent, when its string is blank or fails to
        // parse. Every parse has its own try so one bad value doesn't block the rest. Example:
        // "6EB24C" becomes "#6EB24C", an opaque colour with alpha FF.
        int poutlineColor = 0, previewBgColor = 0, reButtonColor = 0, reButtonBorderColor = 0;
        int cfButtonColor = 0, cfButtonStyle = 0, textLabelclr = 0, headerTextLabelclr = 0, confirmButtonBorderClr = 0, reTextColor = 0, cfTextColor = 0;
        try {
            if (!StringHelper.isBlank(outlineColor))
                poutlineColor = Color.parseColor("#" + outlineColor);
        } catch (Exception e) {
            DebugLogger.log("IMAGE_PREVIEW", "Unable to parse face_outline_color " + e);
        }
        try {
            if (!StringHelper.isBlank(previewBackgroundColor))
                previewBgColor = Color.parseColor("#" + previewBackgroundColor);
        } catch (Exception e) {
            DebugLogger.log("IMAGE_PREVIEW", "Unable to parse face_outline_color " + e);
        }
        try {
            if (!StringHelper.isBlank(retryButtonColor))
                reButtonColor = Color.parseColor("#" + retryButtonColor);
        } catch (Exception e) {
            DebugLogger.log("IMAGE_PREVIEW", "Unable to parse retryButtonColor " + e);
        }
        try {
            if (!StringHelper.isBlank(retryButtonBorderColor))
                reButtonBorderColor = Color.parseColor("#" + retryButtonBorderColor);
        } catch (Exception e) {
            DebugLogger.log("IMAGE_PREVIEW", "Unable to parse retryButtonColor " + e);
        }
        try {
            if (!StringHelper.isBlank(confirmButtonColor))
                cfButtonColor = Color.parseColor("#" + confirmButtonColor);
        } catch (Exception e) {
            DebugLogger.log("IMAGE_PREVIEW", "Unable to parse confirmButtonColor" + e);
        }
        try {
            if (!StringHelper.isBlank(confirmButtonStyle))
                cfButtonStyle = Color.parseColor("#" + confirmButtonStyle);
        } catch (Exception e) {
            DebugLogger.log("IMAGE_PREVIEW", "Unable to parse confirmButtonColor" + e);
        }
        try {
            if (!StringHelper.isBlank(textLabelColor))
                textLabelclr = Color.parseColor("#" + textLabelColor);
        } catch (Exception e) {
            DebugLogger.log("IMAGE_PREVIEW", "Unable to parse text_label_color" + e);
        }
        try {
            if (!StringHelper.isBlank(headerTextLabelColor))
                headerTextLabelclr = Color.parseColor("#" + headerTextLabelColor);
        } catch (Exception e) {
            DebugLogger.log("IMAGE_PREVIEW", "Unable to parse text_label_color" + e);
        }
        try {
            if (!StringHelper.isBlank(retryButtonBorderColor))
                reButtonBorderColor = Color.parseColor("#" + retryButtonBorderColor);
        } catch (Exception e) {
            DebugLogger.log("IMAGE_PREVIEW", "Unable to parse retryButtonColor " + e);
        }
        try {
            if (!StringHelper.isBlank(confirmButtonBorderColor))
                confirmButtonBorderClr = Color.parseColor("#" + confirmButtonBorderColor);
        } catch (Exception e) {
            DebugLogger.log("IMAGE_PREVIEW", "Unable to parse retryButtonColor " + e);
        }
        try {
            if (!StringHelper.isBlank(retryTextColor))
                reTextColor = Color.parseColor("#" + retryTextColor);
        } catch (Exception e) {
            DebugLogger.log("IMAGE_PREVIEW", "Unable to parse confirm_button_color " + e);
        }
        try {
            if (!StringHelper.isBlank(confirmTextColor))
                cfTextColor = Color.parseColor("#" + confirmTextColor);
        } catch (Exception e) {
            DebugLogger.log("IMAGE_PREVIEW", "Unable to parse confirm_button_color " + e);
        }
        // A success title, matched by case-insensitive text, is forced to bold 23sp and keeps its
        // success colour. setTypeface(null, BOLD) replaces the header typeface chosen earlier. Any
        // other title gets the header colour and alpha from the Bundle.
        if (titleText.getText().toString().equalsIgnoreCase(successMessage)) {
            titleText.setTypeface(null, Typeface.BOLD);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        } else {
            titleText.setTextColor(headerTextLabelclr);
            titleText.setAlpha(headerTextLabelAlpha);
        }
        // The body and error views share the label colour and alpha. An unparseable colour leaves
        // them transparent.
        messageText.setTextColor(textLabelclr);
        messageText.setAlpha(textLabelAlpha);
        errorMessageText.setTextColor(textLabelclr);
        errorMessageText.setAlpha(textLabelAlpha);
        // setBackgroundColor gives the layout a colour drawable, and its alpha is set from the 0
        // to 1 value. An alpha of 0.5 gives 127, about half opacity.
        baseLayout.setBackgroundColor(previewBgColor);
        baseLayout.getBackground().setAlpha((int) (previewBackgroundAlpha * 255));
        // Tints the retry icon with the button colour. It is applied again after the text branch
        // below.
        retryButton.setColorFilter(reButtonColor);
        // The cast requires the retry button's background to be a GradientDrawable, or a
        // ClassCastException ends onCreate. The stroke is 4 pixels wide in the border colour.
        GradientDrawable gRetryDrawable = (GradientDrawable) retryButton.getBackground();
        gRetryDrawable.setStroke(4, reButtonBorderColor);
        // With no retry text the icon stays and only its alpha changes, so 0.8 gives 204. With
        // text, the icon is replaced by transparent, the shape is filled with the button colour
        // and the label is shown over it.
        if (TextUtils.isEmpty(retryButtonText)) {
            retryButtonTextView.setVisibility(View.GONE);
            retryButton.setImageAlpha((int) (retryButtonAlpha * 255));
        } else {
            retryButton.setImageResource(android.R.color.transparent);
            gRetryDrawable.setColor(reButtonColor);
            retryButtonTextView.setText(retryButtonText);
            retryButtonTextView.setTextColor(reTextColor);
            if (!StringHelper.isBlank(retryTextSize)) {
                // Parsed in sp. It must be numeric, because a NumberFormatException here is not
                // caught.
                float size = Float.valueOf(retryTextSize);
                retryButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
            retryButtonTextView.setVisibility(View.VISIBLE);

        }
        // setAlpha applies to the whole shape, so the border alpha also fades the fill set in the
        // text case.
        gRetryDrawable.setAlpha((int) (retryButtonBorderAlpha * 255));
        retryButton.setColorFilter(reButtonColor);

        // Same pattern as retry, and it carries the same GradientDrawable requirement for the
        // confirm button background.
        GradientDrawable gConfirmtDrawable = (GradientDrawable) confirmButton.getBackground();
        gConfirmtDrawable.setStroke(4, confirmButtonBorderClr);

        // Empty confirm text keeps the icon at the confirm alpha. Otherwise a filled shape with
        // the confirm colour shows the label text.
        if (TextUtils.isEmpty(confirmButtonText)) {
            confirmButtonTextView.setVisibility(View.GONE);
            confirmButton.setImageAlpha((int) (confirmButtonAlpha * 255));
        } else {
            confirmButton.setImageResource(android.R.color.transparent);
            gConfirmtDrawable.setColor(cfButtonColor);
            confirmButtonTextView.setText(confirmButtonText);
            confirmButtonTextView.setTextColor(cfTextColor);
            if (!StringHelper.isBlank(confirmTextSize)) {
                float size = Float.valueOf(confirmTextSize);
                confirmButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
            confirmButtonTextView.setVisibility(View.VISIBLE);
        }
        gConfirmtDrawable.setAlpha((int) (confirmButtonBorderAlpha * 255));
        confirmButton.setColorFilter(cfButtonColor);
        // The bitmap is a static field shared with the capture screen. Without it confirm is
        // hidden, since there is nothing to save, except in the REAL_ID_NOT_DETECTED case below,
        // which shows it again without needing an image.
        if (SkipImageProcessingActivity.capturedBitmap != null) {
            previewImage.setImageBitmap(SkipImageProcessingActivity.capturedBitmap);
        } else {
            confirmButton.setVisibility(View.GONE);
        }
        // Placeholder mode: it shows confirm, the normal message view and a tinted dummy drawable
        // instead of the capture, replaces the message with the real-ID text, and clears the
        // title.
        if (responseStatusCode != null && ResponseStatusCode.REAL_ID_NOT_DETECTED == responseStatusCode) {
            confirmButton.setVisibility(View.VISIBLE);
            errorMessageText.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            // setMargins takes pixels, so the 50-pixel side insets look smaller on denser screens.
            ViewGroup.MarginLayoutParams params = new RelativeLayout.LayoutParams(previewImage.getLayoutParams());
            params.setMargins(50, 0, 50, 0);
            previewImage.setLayoutParams(params);
            previewImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.id_capture_dummy_image));
            previewImage.setColorFilter(Color.parseColor("#" + dummyImageColor));
            previewImage.setAlpha(dummyImageAlpha);
            messageText.setText(realIdNotDetectedMessage);
            // With the title cleared, the debug focus line below is skipped, because it only
            // extends a non-blank title.
            titleText.setText("");
        }

        // Example: title "Check" and score "0.82" become "Check\nFocus: 0.82". Both debug mode and
        // a non-blank score are needed.
        if (ImageProcessingSDK.isEnableDebug() && !StringHelper.isBlank(resultFrameFocusScore)) {
            String title = titleText.getText().toString();
            if (!StringHelper.isBlank(title)) {
                title = title + "\nFocus: " + resultFrameFocusScore;
                titleText.setText(title);
            }
        }
        // Drops the preview's bitmap reference, records metadata for the rejected attempt, then
        // opens the capture screen for the image type, logs a retry event and finishes this
        // screen.
        retryButton.setOnClickListener(v -> {
            previewImage.setImageBitmap(null);
            // A null or malformed config string throws inside this try and is only printed, so
            // retry still proceeds.
            try {
                JSONObject imageConfigJson = new JSONObject(imageConfigData);
                SessionStore.appendImageMetadata(imageType, imageConfigJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent;
            // Slanted captures get the skip bundle. Video ID front and back get both bundles. All other
            // types get the skip bundle, and callNewIdDetection chooses between the model-based
            // screens and the older ones, each with a portrait and a landscape form.
            if (imageType.equals(com.fenmevia.client.ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                if (portrait){
                    intent = new Intent(this, SlantedIdCapturePortraitActivity.class);
                } else {
                    intent = new Intent(this, SlantedIdCaptureLandscapeActivity.class);
                }
                intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipImageProcessingBundle);
            } else if (imageType.equals(com.fenmevia.client.ImageType.VIDEO_ID_FRONT.toString())
                    || imageType.equals(com.fenmevia.client.ImageType.VIDEO_ID_BACK.toString())) {
                intent = new Intent(this, VideoIdCaptureActivity.class);
                intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipImageProcessingBundle);
                intent.putExtra("FACE_DETECTION_BUNDLE", faceDetectionBundle);
            } else {
                if (ImageProcessingSDK.callNewIdDetection){
                    if (portrait)
                        intent = new Intent(this, IDCaptureModelActivity.class);
                    else
                        intent = new Intent(this, IDCaptureModelLandscapeActivity.class);
                } else {
                    if (portrait)
                        intent = new Intent(this, SkipImageProcessingPortraitActivity.class);
                    else
                        intent = new Intent(this, SkipImageProcessingFotoapparat.class);
                }
                intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipImageProcessingBundle);
            }
            // The analytics reason tells a real-ID retry apart from an ordinary user retry, and
            // both are logged under the same retry event.
            HashMap<String, String> data = new HashMap<>();
            if (responseStatusCode != null && ResponseStatusCode.REAL_ID_NOT_DETECTED == responseStatusCode) {
                    data.put("error", "Real id not detected");
            } else    {
                    data.put("error", "User click on retry button to capture image again");
            }
            AnalyticsManager.getInstance(ImagePreviewActivity.this).logIDCaptureEvent(AnalyticsEventStatus.INITIATED, AnalyticsEvents.IDCaptureEventDescription.PREVIEW_SCREEN_RETRY, data);
            // The new capture screen is started before finish, so it replaces this one in the back
            // stack.
            startActivity(intent);
            finish();
        });
        // Holds the two outcomes of accepting: a REAL_ID_NOT_DETECTED report with no image, or a
        // save followed by a success report.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap can't save or report the same image twice while
                // this handler runs.
                confirmButton.setEnabled(false);
                previewImage.setImageBitmap(null);
                // No image is saved here. The host gets REAL_ID_NOT_DETECTED with an empty map,
                // through the image-processing response listener when one exists, otherwise
                // through the generic SDK listener, which must implement AutoImageCaptureListener
                // for the cast.
                if (responseStatusCode != null && ResponseStatusCode.REAL_ID_NOT_DETECTED == responseStatusCode) {
                    try {
                        JSONObject imageConfigJson = new JSONObject(imageConfigData);
                        SessionStore.appendImageMetadata(imageType, imageConfigJson);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(ResponseStatusCode.REAL_ID_NOT_DETECTED));
                    } else {
                        AutoImageCaptureListener listener = (AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                        listener.onAutoImageCaptureResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(ResponseStatusCode.REAL_ID_NOT_DETECTED));

                    }
                    HashMap<String, String> data = new HashMap<>();
                    data.put("error", "REAL_ID_NOT_DETECTED");
                    AnalyticsManager.getInstance(ImagePreviewActivity.this).logIDCaptureEvent(AnalyticsEventStatus.ERROR, AnalyticsEvents.IDCaptureEventDescription.PREVIEW_SCREEN_RIGHT_TICK, data);
                    finish();
                } else {
                    // The && terms group together before ||, so the barcode branch runs either
                    // when no scan is in error, MRZ scanning is off and extract data is non-blank,
                    // or whenever scanBarcodeMrzData is set. Example: scanBarcodeMrzData true with
                    // mrzError true still saves the data as a barcode result.
                    if (!scanMrzData && !mrzError && !barcodeError && !barcodeMrzError
                            && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData) || scanBarcodeMrzData) {
                        SessionStore.saveBarcodeResult(GenerateXsltTask.barcodeExtractData);
                        AnalyticsManager.getInstance(ImagePreviewActivity.this).logIDCaptureEvent(AnalyticsEventStatus.IN_PROGRESS, AnalyticsEvents.IDCaptureEventDescription.BARCODE_DETECTED, new HashMap<>());
                    } else if (scanMrzData && !mrzError) {
                        SessionStore.saveMrzResult(GenerateXsltTask.barcodeExtractData);
                        AnalyticsManager.getInstance(ImagePreviewActivity.this).logIDCaptureEvent(AnalyticsEventStatus.IN_PROGRESS, AnalyticsEvents.IDCaptureEventDescription.MRZ_DETECTED, new HashMap<>());
                    }
                    // Order matters: metadata, then saveCapturedImage, which stores the image and
                    // recycles the bitmap, then notifyResult, which reads the stored image back.
                    // A config that fails to parse only skips the metadata. Any other exception
                    // skips the remaining steps and is only logged, and the success event and
                    // finish still follow.
                    try {
                        try {
                            JSONObject imageConfigJson = new JSONObject(imageConfigData);
                            SessionStore.appendImageMetadata(imageType, imageConfigJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        saveCapturedImage(SkipImageProcessingActivity.capturedBitmap);
                        notifyResult(ResponseStatusCode.SUCCESS);
                    } catch (Exception e) {
                        Log.d("SDK", "confirmButton clicked: " + e);
                    } finally {
                        // Usually saveCapturedImage has already recycled the bitmap, and the
                        // isRecycled check skips it then. This also frees a bitmap left unrecycled
                        // when saving threw first.
                        if (SkipImageProcessingActivity.capturedBitmap != null && !SkipImageProcessingActivity.capturedBitmap.isRecycled()) {
                            SkipImageProcessingActivity.capturedBitmap.recycle();
                        }
                    }
                    AnalyticsManager.getInstance(ImagePreviewActivity.this).logIDCaptureEvent(AnalyticsEventStatus.SUCCESS, AnalyticsEvents.IDCaptureEventDescription.PREVIEW_SCREEN_RIGHT_TICK, new HashMap<>());
                    finish();
                }
            }
        });
        // Logged once per screen opening, after both click handlers are in place.
        AnalyticsManager.getInstance(ImagePreviewActivity.this).logIDCaptureEvent(AnalyticsEventStatus.IN_PROGRESS, AnalyticsEvents.IDCaptureEventDescription.PREVIEW_SCREEN_OPEN, new HashMap<>());
    }

    /**
     * Each text uses the host-supplied label from ImageProcessingSDK.getLabelForKey when it isn't
     * blank, and the bundled string resource otherwise. It then sets the initial title, message
     * and error texts, which initViews may overwrite by status.
     */
    private void loadLabels() {
        previewHeader = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("id_capture_preview_header")) ? ImageProcessingSDK.getLabelForKey("id_capture_preview_header") : getString(R.string.check_readability);
        previewMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("id_capture_preview_message")) ? ImageProcessingSDK.getLabelForKey("id_capture_preview_message") : getString(R.string.image_preview_msg);
        barcodeErrorMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("barcode_detected_error_message")) ? ImageProcessingSDK.getLabelForKey("barcode_detected_error_message") : getString(R.string.barcode_error_message);
        mrzErrorMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("mrz_error_message")) ? ImageProcessingSDK.getLabelForKey("mrz_error_message") : getString(R.string.mrz_error_message);
        barcodeMrzErrorMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("barcode_mrz_error_message")) ? ImageProcessingSDK.getLabelForKey("barcode_mrz_error_message") : getString(R.string.barcode_mrz_error_message);
        successMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("id_capture_success_message")) ? ImageProcessingSDK.getLabelForKey("id_capture_success_message") : getString(R.string.id_capture_success_message);
        realIdNotDetectedMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("real_id_not_detected")) ? ImageProcessingSDK.getLabelForKey("real_id_not_detected") : getString(R.string.real_id_not_detected);
        titleText.setText(previewHeader);
        messageText.setText(previewMessage);
        errorMessageText.setText(barcodeErrorMessage);
    }

    /**
     * Stamps the bitmap with a capture timestamp in its EXIF data, stores the resulting string in
     * the SessionStore slot for the image type, and recycles the bitmap, so the caller must not
     * draw or reuse it afterwards.
     */
    private void saveCapturedImage(Bitmap captureBitmap) {
        Date captureTS = new Date();
        // The default key covers FRONT and every type not matched below. The milliseconds are
        // written as a quoted JSON string, so for BACK a getTime() of 1234 gives
        // {"ID_Back_Capture_TS": "1234"}.
        String exifData = "{\"ID_Front_Capture_TS\": " + "\"" + captureTS.getTime() + "\"" + "}";
        if (imageType.equals(ImageType.BACK.toString())) {
            exifData = "{\"ID_Back_Capture_TS\": " + "\"" + captureTS.getTime() + "\"" + "}";
        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString())) {
            exifData = "{\"Secondary_ID_Front_Capture_TS\": " + "\"" + captureTS.getTime() + "\"" + "}";
        } else if (imageType.equals(ImageType.BACK_SECONDARY.toString())) {
            exifData = "{\"Secondary_ID_Back_Capture_TS\": " + "\"" + captureTS.getTime() + "\"" + "}";
        }
        // The returned string is what every branch below stores, either as it is or after
        // ImageUtils2.stripNewlines.
        String imageTs = ExifUtils.addDateTimeToExif(captureBitmap, captureTS, this, exifData);
        // FRONT and BACK store the EXIF string unchanged. The other listed types pass it through
        // ImageUtils2.stripNewlines first. A type not listed is stamped but stored nowhere.
        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
            SessionStore.setProofOfAddressImage(ImageUtils2.stripNewlines(imageTs));
        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
            SessionStore.setBankStatementImage(ImageUtils2.stripNewlines(imageTs));
        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
            // Generic documents are added together with fieldName and the kind "IMAGE".
            SessionStore.storeGenericDocument(ImageUtils2.stripNewlines(imageTs), fieldName, "IMAGE");
        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
            SessionStore.setBirthCertificateImage(ImageUtils2.stripNewlines(imageTs));
        } else if (imageType.equals(ImageType.FRONT.toString())) {
            SessionStore.setFrontImage(imageTs);
            // When the SDK's clear_back_image flag is set, a new front capture removes the cached
            // BACK record from FormKeyManager.
            if (ImageProcessingSDK.clear_back_image) {
                FormKeyManager.idImageCache.remove(ImageType.BACK.toString());
            }
        } else if (imageType.equals(ImageType.BACK.toString())) {
            SessionStore.setBackImage(imageTs);
        } else if (imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
            SessionStore.setSlantedImage(ImageUtils2.stripNewlines(imageTs));
        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
            SessionStore.setSnippetImage(ImageUtils2.stripNewlines(imageTs));
        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString())) {
            SessionStore.setFrontSecondaryImage(ImageUtils2.stripNewlines(imageTs));
        } else if (imageType.equals(ImageType.BACK_SECONDARY.toString())) {
            SessionStore.setBackSecondaryImage(ImageUtils2.stripNewlines(imageTs));
        }
        // Recycled even when no branch stored the image, so the static bitmap is unusable after
        // this call in every case.
        captureBitmap.recycle();
    }

    /**
     * Reports the stored image to the host on the UI thread. With an image-processing response
     * listener, every callback goes to it; otherwise the generic SDK listener is cast to the
     * interface for the type. For SUCCESS, proof of address, bank statement and birth certificate
     * also start a task, snippet captures open the snippet screen instead of calling back, and ID
     * sides build a map of image and scan data. Other statuses send an empty map with
     * IMAGE_NOT_CAPTURED.
     */
    public void notifyResult(final ResponseStatusCode status) {
        if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
            // runOnUiThread runs the action at once when it is called on the UI thread, as it is
            // from the confirm click. The callback therefore completes before the confirm handler
            // calls finish.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (status == ResponseStatusCode.SUCCESS) {
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            //proof of address
                            AddressProofTask addressProofTask = new AddressProofTask(ImagePreviewActivity.this, loginId, password,
                                    applicationCode, idServerUrl, merchantId, productId, productName, SessionStore.getProofOfAddressImage(), additionalDataJson);
                            // The callback follows straight after execute, with the image read
                            // back from SessionStore. It carries the stored image, not any result
                            // of the task.
                            addressProofTask.execute();
                            HashMap<String, String> multipleImageBytesData = new HashMap<>();
                            String imageBytes = SessionStore.getProofOfAddressImage();
                            // The map key is the image type string itself, so the host finds the
                            // image under, for example, the POA_IMAGE name.
                            multipleImageBytesData.put(imageType.toString(), imageBytes);
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            //draft submit
                            DraftSubmitTask draftSubmitTask = new DraftSubmitTask(ImagePreviewActivity.this, loginId, password, applicationCode, idServerUrl,
                                    merchantId, productId, productName, SessionStore.getBankStatementImage(), additionalDataJson);
                            draftSubmitTask.execute();
                            HashMap<String, String> multipleImageBytesData = new HashMap<>();
                            String imageBytes = SessionStore.getBankStatementImage();
                            multipleImageBytesData.put(imageType.toString(), imageBytes);
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            //form update
                            FormUpdateTask updateTask = new FormUpdateTask(ImagePreviewActivity.this, loginId, password, applicationCode, idServerUrl,
                                    merchantId, productId, productName, SessionStore.getBirthCertificateImage(), additionalDataJson);
                            updateTask.execute();
                            HashMap<String, String> multipleImageBytesData = new HashMap<>();
                            String imageBytes = SessionStore.getBirthCertificateImage();
                            multipleImageBytesData.put(imageType.toString(), imageBytes);
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            HashMap<String, String> multipleImageBytesData = new HashMap<>();
                            String imageBytes = SessionStore.getGenericDocument();
                            multipleImageBytesData.put(imageType.toString(), imageBytes);
                            // fieldName must be non-null here, or toString throws before the host
                            // is called.
                            multipleImageBytesData.put("fieldName", fieldName.toString());
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            //snippet capture
                            Intent intent = new Intent(ImagePreviewActivity.this, SnippetCaptureActivity.class);
                            intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipImageProcessingBundle);
                            startActivity(intent);
                        } else if (imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            HashMap<String, String> multipleImageBytesData = new HashMap<>();
                            String imageBytes = SessionStore.getSlantedImage();
                            multipleImageBytesData.put(imageType.toString(), imageBytes);
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        } else {
                            // The record is looked up by type name. Only the fallback branch for
                            // other types dereferences it, so those types need a cached
                            // ImageRecord or they throw.
                            ImageRecord record = FormKeyManager.idImageCache.get(imageType.toString());
                            HashMap<String, String> multipleImageBytesData = new HashMap<>();
                            // Secondary sides copy isAutoCapture into SessionStore and into the
                            // map under the key shown. A config without that key adds nothing, and
                            // a parse error is printed and skipped.
                            if (imageType.equals(ImageType.FRONT_SECONDARY.toString())) {
                                try {
                                    JSONObject imageConfigJson = new JSONObject(imageConfigData);
                                    if (imageConfigJson.has("isAutoCapture")) {
                                        String isAutoCapture = imageConfigJson.getString("isAutoCapture");
                                        SessionStore.setFrontSecondaryAutoCapture(isAutoCapture);
                                        multipleImageBytesData.put("Is_Auto_Capture_Front", isAutoCapture);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String imageBytes = SessionStore.getFrontSecondaryImage();
                                multipleImageBytesData.put(imageType.toString(), imageBytes);
                            } else if (imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                                try {
                                    JSONObject imageConfigJson = new JSONObject(imageConfigData);
                                    if (imageConfigJson.has("isAutoCapture")) {
                                        String isAutoCapture = imageConfigJson.getString("isAutoCapture");
                                        SessionStore.setBackSecondaryAutoCapture(isAutoCapture);
                                        multipleImageBytesData.put("Is_Auto_Capture_Back", isAutoCapture);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String imageBytes = SessionStore.getBackSecondaryImage();
                                multipleImageBytesData.put(imageType.toString(), imageBytes);
                            } else if (imageType.equals(ImageType.FRONT.toString())) {
                                // Extracted data is added only when a scan mode is on. The
                                // priority is text data, then MRZ with no MRZ error, then
                                // barcode-plus-MRZ. The first two that apply move the static field
                                // into the map and clear it so a later capture can't reuse it.
                                // Otherwise the SessionStore barcode is used unless barcodeError
                                // is set. Example: scanTextComponentData true adds extract_data
                                // even when it is blank.
                                if (scanBarcodeData || scanMrzData || scanBarcodeMrzData || scanTextComponentData) {
                                    if (scanTextComponentData) {
                                        multipleImageBytesData.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else if (scanMrzData && !mrzError && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                        multipleImageBytesData.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else if (scanBarcodeMrzData && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                        multipleImageBytesData.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else {
                                        if (!barcodeError && !StringHelper.isBlank(SessionStore.getBarcodeData())) {
                                            multipleImageBytesData.put(barcodeDataKey, SessionStore.getBarcodeData());
                                        }
                                    }
                                }
                                // The auto-capture flag is stored for the front and reported under
                                // Is_Auto_Capture_Front. It is only added when the config JSON
                                // holds the key.
                                try {
                                    JSONObject imageConfigJson = new JSONObject(imageConfigData);
                                    if (imageConfigJson.has("isAutoCapture")) {
                                        String isAutoCapture = imageConfigJson.getString("isAutoCapture");
                                        SessionStore.setFrontAutoCapture(isAutoCapture);
                                        multipleImageBytesData.put("Is_Auto_Capture_Front", isAutoCapture);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Read from SessionStore after saveCapturedImage wrote it, so this
                                // is the EXIF-stamped string.
                                String imageBytes = SessionStore.getFrontImage();
                                multipleImageBytesData.put(imageType.toString(), imageBytes);
                            } else if (imageType.equals(ImageType.BACK.toString())) {
                                // Same priority and clearing as the front side, applied to the
                                // back image.
                                if (scanBarcodeData || scanMrzData || scanBarcodeMrzData || scanTextComponentData) {
                                    if (scanTextComponentData) {
                                        multipleImageBytesData.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else if (scanMrzData && !mrzError && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                        multipleImageBytesData.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else if (scanBarcodeMrzData && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                        multipleImageBytesData.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else {
                                        if (!barcodeError && !StringHelper.isBlank(SessionStore.getBarcodeData())) {
                                            multipleImageBytesData.put(barcodeDataKey, SessionStore.getBarcodeData());
                                        }
                                    }
                                }
                                try {
                                    JSONObject imageConfigJson = new JSONObject(imageConfigData);
                                    if (imageConfigJson.has("isAutoCapture")) {
                                        String isAutoCapture = imageConfigJson.getString("isAutoCapture");
                                        SessionStore.setBackAutoCapture(isAutoCapture);
                                        multipleImageBytesData.put("Is_Auto_Capture_Back", isAutoCapture);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String imageBytes = SessionStore.getBackImage();
                                multipleImageBytesData.put(imageType.toString(), imageBytes);
                            } else {
                                // Types other than the four ID sides skip the scan-mode check. MRZ
                                // comes first, then barcode-plus-MRZ when there is no combined
                                // error, then the session barcode when there is no barcode error.
                                if (scanMrzData && !mrzError && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) { //mrzData id
                                    multipleImageBytesData.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
                                    GenerateXsltTask.barcodeExtractData = "";
                                } else if (scanBarcodeMrzData && !barcodeMrzError && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                    multipleImageBytesData.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
                                    GenerateXsltTask.barcodeExtractData = "";
                                } else {
                                    if (!barcodeError && !StringHelper.isBlank(SessionStore.getBarcodeData())) {
                                        multipleImageBytesData.put(barcodeDataKey, SessionStore.getBarcodeData());
                                    }
                                }
                                // The image comes from the cached record rather than SessionStore,
                                // for example a type saveCapturedImage stores nowhere.
                                String imageBytes = record.data;
                                multipleImageBytesData.put(imageType.toString(), imageBytes);
                            }
                            // Runs after the map has taken the stored string. The host receives
                            // the image as it was stored before this call, while SessionStore ends
                            // up holding the re-encoded copy when compression is on.
                            resizeStoredImage(compressImage);
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        }
                    } else {
                        // Any non-SUCCESS status reports IMAGE_NOT_CAPTURED with an empty map,
                        // using the callback that matches the type.
                        HashMap<String, String> multipleImageBytesData = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    }
                }
            });
        } else {
            // Same flow without an image-processing response listener. Each callback goes through
            // the generic SDK listener cast to the interface for the type, and a listener that
            // doesn't implement it throws ClassCastException.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (status == ResponseStatusCode.SUCCESS) {
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            //proof of address
                            AddressProofTask addressProofTask = new AddressProofTask(ImagePreviewActivity.this, loginId, password,
                                    applicationCode, idServerUrl, merchantId, productId, productName, SessionStore.getProofOfAddressImage(), additionalDataJson);
                            addressProofTask.execute();
                            HashMap<String, String> multipleImageBytesData = new HashMap<>();
                            String imageBytes = SessionStore.getProofOfAddressImage();
                            multipleImageBytesData.put(imageType.toString(), imageBytes);
                            // The host must have registered a ProofOfAddressResultListener for
                            // this cast to succeed.
                            ProofOfAddressResultListener resultListener = (ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                            resultListener.onCaptureProofOfAddressResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            //draft submit
                            DraftSubmitTask draftSubmitTask = new DraftSubmitTask(ImagePreviewActivity.this, loginId, password, applicationCode, idServerUrl,
                                    merchantId, productId, productName, SessionStore.getBankStatementImage(), additionalDataJson);
                            draftSubmitTask.execute();
                            HashMap<String, String> multipleImageBytesData = new HashMap<>();
                            String imageBytes = SessionStore.getBankStatementImage();
                            multipleImageBytesData.put(imageType.toString(), imageBytes);
                            BankStatementResultListener resultListener = (BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                            resultListener.onCaptureBankStatementResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            //form update
                            FormUpdateTask updateTask = new FormUpdateTask(ImagePreviewActivity.this, loginId, password, applicationCode, idServerUrl,
                                    merchantId, productId, productName, SessionStore.getBirthCertificateImage(), additionalDataJson);
                            updateTask.execute();
                            HashMap<String, String> multipleImageBytesData = new HashMap<>();
                            String imageBytes = SessionStore.getBirthCertificateImage();
                            multipleImageBytesData.put(imageType.toString(), imageBytes);
                            BirthCertificateResultListener resultListener = (BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                            resultListener.onCaptureBirthCertificateResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            HashMap<String, String> multipleImageBytesData = new HashMap<>();
                            String imageBytes = SessionStore.getGenericDocument();
                            multipleImageBytesData.put(imageType.toString(), imageBytes);
                            multipleImageBytesData.put("fieldName", fieldName.toString());
                            // Generic documents need a GenericDocumentResultListener, and
                            // fieldName must be non-null for the toString call above.
                            GenericDocumentResultListener resultListener = (GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                            resultListener.onCaptureGenericDocumentResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            //snippet capture
                            Intent intent = new Intent(ImagePreviewActivity.this, SnippetCaptureActivity.class);
                            intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipImageProcessingBundle);
                            startActivity(intent);
                        } else if (imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            HashMap<String, String> multipleImageBytesData = new HashMap<>();
                            String imageBytes = SessionStore.getSlantedImage();
                            multipleImageBytesData.put(imageType.toString(), imageBytes);
                            // Slanted captures report through the auto-capture interface with the
                            // slanted image from SessionStore.
                            AutoImageCaptureListener resultListener = (AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                            resultListener.onAutoImageCaptureResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        } else {
                            ImageRecord record = FormKeyManager.idImageCache.get(imageType.toString());
                            HashMap<String, String> multipleImageBytesData = new HashMap<>();
                            if (imageType.equals(ImageType.FRONT_SECONDARY.toString())) {
                                try {
                                    JSONObject imageConfigJson = new JSONObject(imageConfigData);
                                    if (imageConfigJson.has("isAutoCapture")) {
                                        String isAutoCapture = imageConfigJson.getString("isAutoCapture");
                                        SessionStore.setFrontSecondaryAutoCapture(isAutoCapture);
                                        multipleImageBytesData.put("Is_Auto_Capture_Front", isAutoCapture);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String imageBytes = SessionStore.getFrontSecondaryImage();
                                multipleImageBytesData.put(imageType.toString(), imageBytes);
                            } else if (imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                                try {
                                    JSONObject imageConfigJson = new JSONObject(imageConfigData);
                                    if (imageConfigJson.has("isAutoCapture")) {
                                        String isAutoCapture = imageConfigJson.getString("isAutoCapture");
                                        SessionStore.setBackSecondaryAutoCapture(isAutoCapture);
                                        multipleImageBytesData.put("Is_Auto_Capture_Back", isAutoCapture);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String imageBytes = SessionStore.getBackSecondaryImage();
                                multipleImageBytesData.put(imageType.toString(), imageBytes);
                            } else if (imageType.equals(ImageType.FRONT.toString())) {
                                // On this path ID sides try MRZ first, then barcode-plus-MRZ when
                                // there is no combined error, then the session barcode, with no
                                // check that a scan mode is on and no text-data case.
                                if (scanMrzData && !mrzError && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                    multipleImageBytesData.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
                                    GenerateXsltTask.barcodeExtractData = "";
                                } else if (scanBarcodeMrzData && !barcodeMrzError && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                    multipleImageBytesData.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
                                    GenerateXsltTask.barcodeExtractData = "";
                                } else {
                                    if (!barcodeError && !StringHelper.isBlank(SessionStore.getBarcodeData())) {
                                        multipleImageBytesData.put(barcodeDataKey, SessionStore.getBarcodeData());
                                    }
                                }
                                try {
                                    JSONObject imageConfigJson = new JSONObject(imageConfigData);
                                    if (imageConfigJson.has("isAutoCapture")) {
                                        String isAutoCapture = imageConfigJson.getString("isAutoCapture");
                                        SessionStore.setFrontAutoCapture(isAutoCapture);
                                        multipleImageBytesData.put("Is_Auto_Capture_Front", isAutoCapture);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String imageBytes = SessionStore.getFrontImage();
                                multipleImageBytesData.put(imageType.toString(), imageBytes);
                            } else if (imageType.equals(ImageType.BACK.toString())) {
                                // The back side follows the same three-step choice, and each
                                // choice that uses the static field clears it afterwards.
                                if (scanMrzData && !mrzError && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                    multipleImageBytesData.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
                                    GenerateXsltTask.barcodeExtractData = "";
                                } else if (scanBarcodeMrzData && !barcodeMrzError && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                    multipleImageBytesData.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
                                    GenerateXsltTask.barcodeExtractData = "";
                                } else {
                                    if (!barcodeError && !StringHelper.isBlank(SessionStore.getBarcodeData())) {
                                        multipleImageBytesData.put(barcodeDataKey, SessionStore.getBarcodeData());
                                    }
                                }
                                try {
                                    JSONObject imageConfigJson = new JSONObject(imageConfigData);
                                    if (imageConfigJson.has("isAutoCapture")) {
                                        String isAutoCapture = imageConfigJson.getString("isAutoCapture");
                                        SessionStore.setBackAutoCapture(isAutoCapture);
                                        multipleImageBytesData.put("Is_Auto_Capture_Back", isAutoCapture);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String imageBytes = SessionStore.getBackImage();
                                multipleImageBytesData.put(imageType.toString(), imageBytes);
                            } else {
                                if (scanMrzData && !mrzError && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) { //mrzData id
                                    multipleImageBytesData.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
                                    GenerateXsltTask.barcodeExtractData = "";
                                } else if (scanBarcodeMrzData && !barcodeMrzError && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                    multipleImageBytesData.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
                                    GenerateXsltTask.barcodeExtractData = "";
                                } else {
                                    if (!barcodeError && !StringHelper.isBlank(SessionStore.getBarcodeData())) {
                                        multipleImageBytesData.put(barcodeDataKey, SessionStore.getBarcodeData());
                                    }
                                }
                                // As on the other path, types outside the ID sides need a cached
                                // ImageRecord.
                                String imageBytes = record.data;
                                multipleImageBytesData.put(imageType.toString(), imageBytes);
                            }
                            // The map already holds the pre-resize string, as on the listener
                            // path.
                            resizeStoredImage(compressImage);
                            AutoImageCaptureListener resultListener = (AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                            resultListener.onAutoImageCaptureResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        }
                    } else {
                        // Failure reports pass an empty map. SNIPPET_CAPTURE needs a
                        // SnippetCaptureResultListener on this path.
                        HashMap<String, String> multipleImageBytesData = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ProofOfAddressResultListener resultListener = (ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                            resultListener.onCaptureProofOfAddressResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            BankStatementResultListener resultListener = (BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                            resultListener.onCaptureBankStatementResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            BirthCertificateResultListener resultListener = (BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                            resultListener.onCaptureBirthCertificateResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            GenericDocumentResultListener resultListener = (GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                            resultListener.onCaptureGenericDocumentResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            SnippetCaptureResultListener resultListener = (SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                            resultListener.onSnippetImageCaptureResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else {
                            AutoImageCaptureListener resultListener = (AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                            resultListener.onAutoImageCaptureResultAvailable(multipleImageBytesData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    }
                }
            });
        }
    }

    /**
     * Static helper that puts each non-blank argument into a JSON object under a short key, so
     * blank or null values are left out and all-blank input gives {}. lightingValue is stored as
     * "light". Example: ("80", "", null, "true", "120") gives
     * {"light":"80","isAutoCapture":"true","operationTime":"120"}.
     */
    public static JSONObject buildMetaDataJson(String lightingValue, String focusValue, String glareValue, String isAutoCapture, String operationTime) {
        JSONObject json = new JSONObject();
        try {
            if (!StringHelper.isBlank(focusValue)) {
                json.put("focus", focusValue);
            }
            if (!StringHelper.isBlank(lightingValue)) {
                json.put("light", lightingValue);
            }
            if (!StringHelper.isBlank(glareValue)) {
                json.put("glare", glareValue);
            }
            if (!StringHelper.isBlank(isAutoCapture)) {
                json.put("isAutoCapture", isAutoCapture);
            }
            if (!StringHelper.isBlank(operationTime)) {
                json.put("operationTime", operationTime);
            }
        } catch (JSONException e) {
            // A JSONException is only logged, and the object built up to that point is returned.
            Log.d("MetaData JSON", "getAdditionalDataJSON Exc : " + e);
        }
        return json;
    }

    /**
     * Returns the slanted image, encrypted with the form key, inside a Third_Document_Image
     * element, or an empty string when no slanted image is stored. The form key is fetched or
     * created only when there is an image to encrypt.
     */
    public static String buildThirdDocumentXml() {
        StringBuilder xmlBuilder = new StringBuilder();
        String base64String = SessionStore.getSlantedImage();
        if (!StringHelper.isBlank(base64String)) {
            String encryptedString = ImageUtils2.buildImageUploadJson(base64String, FormKeyManager.getOrCreateFormKeyV3());
            xmlBuilder.append("<Third_Document_Image>" + encryptedString + "</Third_Document_Image>");
        }
        return xmlBuilder.toString();
    }

    // Re-encodes the stored image for the current side through ImageUtils, keeping its EXIF data when present
    private void resizeStoredImage(boolean compressImageStatus) {
        // Does nothing when compression is off, when the type is not one of the four ID sides, or
        // when the stored string is blank.
        if (compressImageStatus) {
            if (imageType.equals(ImageType.FRONT.toString())) {
                String imageBytes = SessionStore.getFrontImage();
                if (!StringHelper.isBlank(imageBytes)) {
                    // The Base64 string is decoded to bytes and then to a bitmap for
                    // ImageUtils.resizeBitmap. The original bytes are kept so their EXIF block can
                    // still be read, since a decoded Bitmap carries no EXIF.
                    byte[] decodeImageBytes = Base64.decode(imageBytes, Base64.DEFAULT);
                    Bitmap capturedImageBitmap = BitmapFactory.decodeByteArray(decodeImageBytes, 0, decodeImageBytes.length);
                    Bitmap capturedImageBitmapReSize = ImageUtils.resizeBitmap(capturedImageBitmap);
                    ExifInterface exif = ExifUtils.extractExifFromByteArray(decodeImageBytes);
                    String resizeImageBytes;
                    // With EXIF found, ExifUtils re-encodes the resized bitmap with that EXIF
                    // attached. Otherwise ImageUtils2.bitmapToBase64 encodes it plain. Either result
                    // replaces the stored front image.
                    if (exif != null) {
                        resizeImageBytes = ExifUtils.applyExifToResizedImage(this, capturedImageBitmapReSize, exif);
                    } else {
                        resizeImageBytes = ImageUtils2.bitmapToBase64(capturedImageBitmapReSize);
                    }
                    SessionStore.setFrontImage(resizeImageBytes);
                }
            } else if (imageType.equals(ImageType.BACK.toString())) {
                // Same decode, resize and re-encode steps for the stored back image.
                String imageBytes = SessionStore.getBackImage();
                if (!StringHelper.isBlank(imageBytes)) {
                    byte[] decodeImageBytes = Base64.decode(imageBytes, Base64.DEFAULT);
                    Bitmap capturedImageBitmap = BitmapFactory.decodeByteArray(decodeImageBytes, 0, decodeImageBytes.length);
                    Bitmap capturedImageBitmapReSize = ImageUtils.resizeBitmap(capturedImageBitmap);
                    ExifInterface exif = ExifUtils.extractExifFromByteArray(decodeImageBytes);
                    String resizeImageBytes;
                    if (exif != null) {
                        resizeImageBytes = ExifUtils.applyExifToResizedImage(this, capturedImageBitmapReSize, exif);
                    } else {
                        resizeImageBytes = ImageUtils2.bitmapToBase64(capturedImageBitmapReSize);
                    }
                    SessionStore.setBackImage(resizeImageBytes);
                }
            } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString())) {
                // Same steps for the secondary front image.
                String imageBytes = SessionStore.getFrontSecondaryImage();
                if (!StringHelper.isBlank(imageBytes)) {
                    byte[] decodeImageBytes = Base64.decode(imageBytes, Base64.DEFAULT);
                    Bitmap capturedImageBitmap = BitmapFactory.decodeByteArray(decodeImageBytes, 0, decodeImageBytes.length);
                    Bitmap capturedImageBitmapReSize = ImageUtils.resizeBitmap(capturedImageBitmap);
                    ExifInterface exif = ExifUtils.extractExifFromByteArray(decodeImageBytes);
                    String resizeImageBytes;
                    if (exif != null) {
                        resizeImageBytes = ExifUtils.applyExifToResizedImage(this, capturedImageBitmapReSize, exif);
                    } else {
                        resizeImageBytes = ImageUtils2.bitmapToBase64(capturedImageBitmapReSize);
                    }
                    SessionStore.setFrontSecondaryImage(resizeImageBytes);
                }
            } else if (imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                // Same steps for the secondary back image.
                String imageBytes = SessionStore.getBackSecondaryImage();
                if (!StringHelper.isBlank(imageBytes)) {
                    byte[] decodeImageBytes = Base64.decode(imageBytes, Base64.DEFAULT);
                    Bitmap capturedImageBitmap = BitmapFactory.decodeByteArray(decodeImageBytes, 0, decodeImageBytes.length);
                    Bitmap capturedImageBitmapReSize = ImageUtils.resizeBitmap(capturedImageBitmap);
                    ExifInterface exif = ExifUtils.extractExifFromByteArray(decodeImageBytes);
                    String resizeImageBytes;
                    if (exif != null) {
                        resizeImageBytes = ExifUtils.applyExifToResizedImage(this, capturedImageBitmapReSize, exif);
                    } else {
                        resizeImageBytes = ImageUtils2.bitmapToBase64(capturedImageBitmapReSize);
                    }
                    SessionStore.setBackSecondaryImage(resizeImageBytes);
                }
            }
        }
    }

    /**
     * Left empty without calling super, so the system back action never closes this screen. The
     * user has to pick retry or confirm.
     */
    @Override
    public void onBackPressed() {

    }
}
