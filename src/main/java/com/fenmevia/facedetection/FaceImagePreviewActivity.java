/*
 * Shows the outcome of a selfie capture and lets the user either retry the capture or confirm the
 * image. It reads styling, labels, server settings and the capture status from the launching
 * intent, mostly from the face detection bundle. It applies colours, sizes and typefaces to the
 * views, then picks a success or failure layout from the status. Retry starts a capture activity
 * chosen from the static retryActivityType and closes this screen. Confirm either stores the
 * static bitmaps held on FaceDetectionActivity and reports the session data to the SDK listener,
 * or reports the failure through notifyFailure. Both buttons first check a session-wide live-face
 * counter.
 */
package com.fenmevia.facedetection;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.FaceDetectionListener;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VideoIdResultListener;
import com.fenmevia.docdetect.videoid.VideoIdCaptureActivity;
import com.fenmevia.facedetection.mlkit.FaceContourDetectionActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.passivefacedetection.FaceProcessor;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionActivity;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionLandscapeActivity;
import com.fenmevia.utils.LanguageUtils;
import com.fenmevia.utils.PreferenceUtils;
import com.belralor.com.EncryptedModelStore;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.FaceDataUploadTask;
import com.belralor.com.ImageUtils2;
import com.belralor.com.DebugLogger;
import com.norvino.AnalyticsEventStatus;
import com.norvino.AnalyticsEvents;
import com.norvino.AnalyticsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceImagePreviewActivity extends AppCompatActivity {

    private static final String TAG = "FACE_PREVIEW";
    private ImageView resultImageView;
    /**
     * Static so that the static notifyFailure can read it. Each new instance overwrites it in
     * initViews, so the value from the most recent launch wins.
     */
    private static String retryActivityType;
    private ImageButton retryButton, confirmButton;
    /**
     * Read from the intent. It is null when the extra is missing, which selects the success
     * layout, because only LIVE_FACE_NOT_DETECTED and OPERATION_TIMEOUT are treated as failures.
     */
    private ResponseStatusCode responseStatusCode;
    private RelativeLayout baseFaceCapLayout;
    private TextView messageView, titleView;
    /**
     * A JSON string. On confirm it is appended to the session as selfie metadata, and a null value
     * becomes an empty JSONObject.
     */
    private String imageConfigData;
    /**
     * faceDetectionBundle must be present, because every styling read in initViews calls it
     * directly. The other two bundles are only forwarded when a retry goes to the video ID
     * capture.
     */
    private Bundle faceDetectionBundle, skipImageProcessingBundle,videoIdCaptureBundle;
    /**
     * Colour strings are hex without the leading '#', which is added when parsing. For example,
     * "FFAD36" becomes "#FFAD36" and parses to the opaque int 0xFFFFAD36.
     */
    private String faceOutlineColor = "FFAD36";
    private String detectedFaceOutlineColor = "6EB24C";
    private String outsideFaceOutlineColor = "6EB24C";
    private String retryButtonColor = "487D95";
    private String retryButtonBorderColor = "487D95";
    private String confirmButtonBorderColor = "487D95";
    private String confirmButtonColor = "487D95";
    private String confirmButtonStyleColor = "FFFFFF";
    private String infoColor = "FFFFFF";
    private String headerLabelColor = "FFFFFF";
    /**
     * Empty size strings mean the layout's own size is kept. Non-blank values are parsed with
     * Float.valueOf and used as scaled-pixel sizes.
     */
    private String headerLabelSize = "";
    private String infoSize = "";
    private String successMessageColor = "33CC33";
    private String successMessageSize = "23";
    private String dummyImageColor = "5CBAEA";
    private String retryButtonTextColor = "FFFFFF";
    private String retryButtonText = "";
    private String retryButtonTextSize="20";
    private String confirmButtonTextColor = "FFFFFF";
    private String confirmButtonText="";
    private String confirmButtonTextSize="20";
    /**
     * Alpha values run from 0 to 1. Drawable and image alphas are scaled by 255 and truncated, so
     * 1.0 gives 255 and 0.5 gives 127. View alphas are passed to setAlpha unchanged.
     */
    private float faceOutlineAlpha = 1.0f;
    private float detectedFaceOutlineAlpha = 1.0f;
    private float previewBackgroundAlpha = 1.0f;
    private float retryButtonAlpha = 1.0f;
    private float retryButtonBorderAlpha=1.0f;
    private float confirmButtonBorderAlpha=1.0f;

    private float confirmButtonAlpha = 1.0f;
    private float confirmButtonStyleAlpha = 1.0f;
    private float retryButtonTextAlpha=1.0f;
    private float confirmButtonTextAlpha=1.0f;
    private float infoAlpha = 1.0f;
    private float headerLabelAlpha = 1.0f;
    private float successMessageAlpha = 1.0f;
    private float dummyImageAlpha = 1.0f;
    /**
     * As fields, all of these colour ints start at 0, which is fully transparent. They stay 0 when
     * the hex string is blank or fails to parse.
     */
    private int faceOutlineColorValue, detectedFaceOutlineColorValue, outsideFaceOutlineColorValue,retryButtonColorValue=0;
    private int confirmButtonColorValue=0;
    private int infoColorValue=0;
    private int retryButtonBorderColorValue=0;
    private int confirmButtonBorderColorValue=0;
    private int confirmButtonStyleColorValue=0;
    private int retryButtonTextColorValue=0;
    private int confirmButtonTextColorValue=0;
    /**
     * Typeface names are matched case-insensitively against SANS_SERIF, SERIF, MONOSPACE and
     * DEFAULT_BOLD. Any other name gives Typeface.DEFAULT.
     */
    private String headerTypefaceType = "DEFAULT";
    private String successTypefaceType = "DEFAULT_BOLD";
    /**
     * Filled by applyLabels from SDK labels or string resources. Which of them get set depends on
     * retryActivityType.
     */
    private String previewMessage, headerText, notDetectedMessage, successMessage;
    private int headerTypefaceStyle = Typeface.NORMAL;
    private int headerLabelColorValue = 0;
    private int successTypefaceStyle = Typeface.BOLD;
    /**
     * These server and session values are only used as arguments to FaceDataUploadTask, when
     * offlineBackgroundCall is true on confirm.
     */
    private String loginId ="";
    private String password ="";
    private String applicationCode ="";
    private String idServerUrl ="";
    private String merchantId ="";
    private String productId ="";
    private String productName ="";
    private String additionalDataJson ="";
    /**
     * Read from IS_SUCCESS_CALL_BACK, which defaults to false, and handed to FaceDataUploadTask.
     */
    private boolean successCallback = false;
    private boolean offlineBackgroundCall = false;
    /**
     * Decides the orientation locked in onResume, and whether a passive retry opens the portrait
     * or the landscape activity.
     */
    private boolean portraitOrientation = true;
    /**
     * Starts true. It selects the stored base64 selfie rather than the static processed bitmap for
     * the preview, and the passive capture activities on retry.
     */
    private boolean passiveMode = true;
    private TextView retryButtonTextView;
    private TextView confirmButtonTextView;
    /**
     * Passed through unchanged into the session store and into the result map under
     * "Is_Auto_Capture".
     */
    private String isAutoCapture = "";
    /**
     * Forwarded as received to the passive capture activities on retry. It is 0 when the intent
     * has no Retry_Count.
     */
    private int retryCount = 0;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so any locale change it makes reaches the strings the layout
        // inflates.
        LanguageUtils.updateLanguage(getBaseContext(), ImageProcessingSDK.getLanguage());
        setContentView(R.layout.face_image_preview_layout);
        getSupportActionBar().hide();
        // Must follow setContentView, because every findViewById in initViews needs the inflated
        // layout.
        initViews();

        // Records that the preview screen opened, with an empty detail map.
        AnalyticsManager
                .getInstance(this)
                .logSelfieCaptureEvent(
                        AnalyticsEventStatus.IN_PROGRESS,
                        AnalyticsEvents.SelfieCaptureEventDescription.PREVIEW_SCREEN_OPEN,
                        new HashMap<>()
                );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on every resume from the flag that initViews read in onCreate.
        if (!portraitOrientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void initViews() {
        resultImageView = (ImageView) findViewById(R.id.result_image_preview);

        retryButton = (ImageButton) findViewById(R.id.retry_button);
        confirmButton = (ImageButton) findViewById(R.id.confirm_button);
        baseFaceCapLayout = (RelativeLayout) findViewById(R.id.base_face_cap_layout);
        messageView = (TextView) findViewById(R.id.message);
        titleView = (TextView) findViewById(R.id.image_preview_title);
        titleView.setText(R.string.face_capture_preview_header);
        retryButtonTextView = findViewById(R.id.retry_button_text_view);
        confirmButtonTextView = findViewById(R.id.confirm_button_text_view);
        // Reads all intent extras before any styling. A missing bundle here makes the first
        // getString call below throw.
        imageConfigData = getIntent().getStringExtra("IMAGE_CONFIG_DATA");
        faceDetectionBundle = getIntent().getBundleExtra("FACE_DETECTION_BUNDLE");
        skipImageProcessingBundle =  getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
        videoIdCaptureBundle = getIntent().getBundleExtra("VIDEO_ID_CAPTURE_BUNDLE");
        isAutoCapture = getIntent().getStringExtra("Is_Auto_Capture");
        responseStatusCode = (ResponseStatusCode)getIntent().getSerializableExtra("Response_Status_Code");
        // Falls back to the field's initial 0 when the launcher sent no count.
        retryCount = getIntent().getIntExtra("Retry_Count",retryCount);

        // Each read falls back to the field's current default when the key is absent, so the
        // caller only needs to send the values it overrides.
        faceOutlineColor = faceDetectionBundle.getString("FACE_OUTLINE_COLOR", faceOutlineColor);
        faceOutlineAlpha = faceDetectionBundle.getFloat("FACE_OUTLINE_COLOR_ALPHA", faceOutlineAlpha);

        detectedFaceOutlineColor = faceDetectionBundle.getString("DETECTED_FACE_OUTLINE_COLOR", detectedFaceOutlineColor);
        detectedFaceOutlineAlpha = faceDetectionBundle.getFloat("DETECTED_FACE_OUTLINE_COLOR_ALPHA", detectedFaceOutlineAlpha);
        outsideFaceOutlineColor = faceDetectionBundle.getString("fd_preview_background_color", outsideFaceOutlineColor);
        previewBackgroundAlpha = faceDetectionBundle.getFloat("fd_preview_background_color_alpha", previewBackgroundAlpha);

        retryButtonColor = faceDetectionBundle.getString("RETRY_BUTTON_COLOR", retryButtonColor);
        retryButtonAlpha = faceDetectionBundle.getFloat("RETRY_BUTTON_COLOR_ALPHA", retryButtonAlpha);
        retryButtonBorderColor = faceDetectionBundle.getString("RETRY_BUTTON_BORDER_COLOR", retryButtonBorderColor);
        retryButtonBorderAlpha = faceDetectionBundle.getFloat("RETRY_BUTTON_BORDER_COLOR_ALPHA", retryButtonBorderAlpha);
        confirmButtonBorderColor = faceDetectionBundle.getString("CONFIRM_BUTTON_BORDER_COLOR", confirmButtonBorderColor);
        confirmButtonBorderAlpha = faceDetectionBundle.getFloat("CONFIRM_BUTTON_BORDER_COLOR_ALPHA", confirmButtonBorderAlpha);
        confirmButtonColor = faceDetectionBundle.getString("CONFIRM_BUTTON_COLOR", confirmButtonColor);
        confirmButtonAlpha = faceDetectionBundle.getFloat("CONFIRM_BUTTON_COLOR_ALPHA", confirmButtonAlpha);
        confirmButtonStyleColor = faceDetectionBundle.getString("CONFIRM_BUTTON_STYLE", confirmButtonStyleColor);
        confirmButtonStyleAlpha = faceDetectionBundle.getFloat("CONFIRM_BUTTON_STYLE_ALPHA", confirmButtonStyleAlpha);

        infoColor = faceDetectionBundle.getString("fd_capture_preview_info_color", infoColor);
        infoAlpha = faceDetectionBundle.getFloat("fd_capture_preview_info_color_alpha", infoAlpha);

        headerLabelColor = faceDetectionBundle.getString("HEADER_TEXT_LABEL_COLOR", headerLabelColor);
        headerLabelAlpha = faceDetectionBundle.getFloat("HEADER_TEXT_LABEL_ALPHA", headerLabelAlpha);
        headerLabelSize = faceDetectionBundle.getString("HEADER_TEXT_LABEL_SIZE", headerLabelSize);
        infoSize = faceDetectionBundle.getString("fd_capture_preview_info_size", infoSize);
        headerTypefaceType = faceDetectionBundle.getString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
        headerTypefaceStyle = faceDetectionBundle.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);

        successMessageColor = faceDetectionBundle.getString("fd_capture_success_message_color", successMessageColor);
        successMessageAlpha = faceDetectionBundle.getFloat("fd_capture_success_message_color_alpha", successMessageAlpha);
        successMessageSize = faceDetectionBundle.getString("fd_success_message_size", successMessageSize);
        successTypefaceType = faceDetectionBundle.getString("fd_success_message_typeface_type", successTypefaceType);
        successTypefaceStyle = faceDetectionBundle.getInt("fd_success_message_typeface_style", successTypefaceStyle);

        dummyImageColor= faceDetectionBundle.getString("fd_dummy_image_color", dummyImageColor);
        dummyImageAlpha= faceDetectionBundle.getFloat("fd_dummy_image_color_alpha", dummyImageAlpha);
        // Missing keys give false here. PORTRAIT_ORIENTATION is the exception, defaulting to true.
        successCallback = faceDetectionBundle.getBoolean("IS_SUCCESS_CALL_BACK");
        portraitOrientation = faceDetectionBundle.getBoolean("PORTRAIT_ORIENTATION", true);
        loginId = faceDetectionBundle.getString("loginId", "");
        password = faceDetectionBundle.getString("password", "");
        applicationCode = faceDetectionBundle.getString("applicationCode", "");
        merchantId = faceDetectionBundle.getString("merchantId", "");
        productId = faceDetectionBundle.getString("productId", "");
        productName = faceDetectionBundle.getString("productName", "");
        idServerUrl = faceDetectionBundle.getString("IDServerUrl", "");
        additionalDataJson = faceDetectionBundle.getString("additionalDataJSON", "");
        offlineBackgroundCall = faceDetectionBundle.getBoolean("OFFLINE_BACKGROUND_CALL", offlineBackgroundCall);

        retryButtonTextColor = faceDetectionBundle.getString("RETRY_BUTTON_TEXT_COLOR", retryButtonTextColor);
        retryButtonTextAlpha = faceDetectionBundle.getFloat("RETRY_BUTTON_TEXT_COLOR_ALPHA", retryButtonTextAlpha);
        retryButtonText = faceDetectionBundle.getString("RETRY_BUTTON_TEXT", retryButtonText);
        retryButtonTextSize = faceDetectionBundle.getString("RETRY_BUTTON_TEXT_COLOR_SIZE", retryButtonTextSize);

        confirmButtonTextColor = faceDetectionBundle.getString("CONFIRM_BUTTON_TEXT_COLOR", confirmButtonTextColor);
        confirmButtonTextAlpha = faceDetectionBundle.getFloat("CONFIRM_BUTTON_TEXT_COLOR_ALPHA", confirmButtonTextAlpha);
        confirmButtonText = faceDetectionBundle.getString("CONFIRM_BUTTON_TEXT", confirmButtonText);
        confirmButtonTextSize = faceDetectionBundle.getString("CONFIRM_BUTTON_TEXT_COLOR_SIZE", confirmButtonTextSize);

        // Drives the labels, the retry routing and which callback notifyFailure uses.
        retryActivityType = faceDetectionBundle.getString("RETRY_ACTIVITY_TYPE");
        // Needs retryActivityType already set and the title and message views already found, since
        // it branches on the first and writes into both.
        applyLabels();
        Typeface messageTypeface = Typeface.DEFAULT;
        String typefaceType = faceDetectionBundle.getString("TYPEFACE_TYPE","DEFAULT");
        int messageTypefaceStyle = faceDetectionBundle.getInt("TYPEFACE_STYLE",0);
        // Typeface names compare case-insensitively, and an unknown or missing name falls back to
        // Typeface.DEFAULT. messageTypefaceStyle is a style constant for setTypeface, with 0 being
        // Typeface.NORMAL.
        if ("SANS_SERIF".equalsIgnoreCase(typefaceType)) {
            messageTypeface = Typeface.SANS_SERIF;
        } else if ("SERIF".equalsIgnoreCase(typefaceType)) {
            messageTypeface = Typeface.SERIF;
        } else if ("MONOSPACE".equalsIgnoreCase(typefaceType)) {
            messageTypeface = Typeface.MONOSPACE;
        }else if ("DEFAULT_BOLD".equalsIgnoreCase(typefaceType)) {
            messageTypeface = Typeface.DEFAULT_BOLD;
        }
        // Header typeface uses the same name mapping, but the name comes from
        // HEADER_TYPEFACE_TYPE, which defaults to "DEFAULT".
        Typeface headerTypeface = Typeface.DEFAULT;
        if ("SANS_SERIF".equalsIgnoreCase(headerTypefaceType)) {
            headerTypeface = Typeface.SANS_SERIF;
        } else if ("SERIF".equalsIgnoreCase(headerTypefaceType)) {
            headerTypeface = Typeface.SERIF;
        } else if ("MONOSPACE".equalsIgnoreCase(headerTypefaceType)) {
            headerTypeface = Typeface.MONOSPACE;
        }else if ("DEFAULT_BOLD".equalsIgnoreCase(headerTypefaceType)) {
            headerTypeface = Typeface.DEFAULT_BOLD;
        }

        // The style int, such as Typeface.BOLD, is applied on top of the chosen family, so DEFAULT
        // with BOLD renders like DEFAULT_BOLD.
        titleView.setTypeface(headerTypeface,headerTypefaceStyle);
        messageView.setTypeface(messageTypeface,messageTypefaceStyle);

        // The single-argument setTextSize uses scaled pixels. A non-numeric size string throws
        // NumberFormatException here, and nothing catches it.
        if (!StringHelper.isBlank(headerLabelSize)) {
            titleView.setTextSize(Float.valueOf(headerLabelSize));
        }
        if (!StringHelper.isBlank(infoSize)) {
            messageView.setTextSize(Float.valueOf(infoSize));
        }
        // Each colour is parsed in its own try block, so one malformed value, such as "ZZZ", is
        // logged and leaves only its own int at 0. The remaining colours still parse.
        try {
            if (!StringHelper.isBlank(faceOutlineColor)) {
                faceOutlineColorValue = Color.parseColor("#" + faceOutlineColor);
            }
        } catch (Exception e) {
            DebugLogger.debug(TAG, "Unable to parse face_outline_color " + e);
        }
        try {
            if (!StringHelper.isBlank(detectedFaceOutlineColor)) {
                detectedFaceOutlineColorValue = Color.parseColor("#" + detectedFaceOutlineColor);
            }
        } catch (Exception e) {
            DebugLogger.debug(TAG, "Unable to parse detected_face_outline_color " + e);
        }
        try {
            if (!StringHelper.isBlank(outsideFaceOutlineColor)) {
                outsideFaceOutlineColorValue = Color.parseColor("#" + outsideFaceOutlineColor);
            }
        } catch (Exception e) {
            DebugLogger.debug(TAG, "Unable to parse outside_face_outline_color " + e);
        }
        try {
            if (!StringHelper.isBlank(retryButtonColor)) {
                retryButtonColorValue = Color.parseColor("#" + retryButtonColor);
            }
        } catch (Exception e) {
            DebugLogger.debug(TAG, "Unable to parse retry_button_color " + e);
        }
        try {
            if (!StringHelper.isBlank(retryButtonBorderColor)) {
                retryButtonBorderColorValue = Color.parseColor("#" + retryButtonBorderColor);
            }
        } catch (Exception e) {
            DebugLogger.debug(TAG, "Unable to parse retryButtonColor " + e);
        }

        try {
            if (!StringHelper.isBlank(confirmButtonBorderColor)) {
                confirmButtonBorderColorValue = Color.parseColor("#" + confirmButtonBorderColor);
            }
        } catch (Exception e) {
            DebugLogger.debug(TAG, "Unable to parse retryButtonColor " + e);
        }
        try {
            if (!StringHelper.isBlank(confirmButtonColor)) {
                confirmButtonColorValue = Color.parseColor("#" + confirmButtonColor);
            }
        } catch (Exception e) {
            DebugLogger.debug(TAG, "Unable to parse confirm_button_color " + e);
        }
        try {
            if (!StringHelper.isBlank(confirmButtonStyleColor)) {
                confirmButtonStyleColorValue = Color.parseColor("#" + confirmButtonStyleColor);
            }
        } catch (Exception e) {
            DebugLogger.debug(TAG, "Unable to parse confirmButtonColor" + e);
        }

        try {
            if (!StringHelper.isBlank(infoColor)) {
                infoColorValue = Color.parseColor("#" + infoColor);
            }
        } catch (Exception e) {
            DebugLogger.debug(TAG, "Unable to parse confirm_button_color " + e);
        }
        try {
            if (!StringHelper.isBlank(retryButtonTextColor)) {
                retryButtonTextColorValue = Color.parseColor("#" + retryButtonTextColor);
            }
        } catch (Exception e) {
            DebugLogger.debug(TAG, "Unable to parse confirm_button_color " + e);
        }

        try {
            if (!StringHelper.isBlank(confirmButtonTextColor)) {
                confirmButtonTextColorValue = Color.parseColor("#" + confirmButtonTextColor);
            }
        } catch (Exception e) {
            DebugLogger.debug(TAG, "Unable to parse confirm_button_color " + e);
        }

        try {
            if (!StringHelper.isBlank(headerLabelColor)) {
                headerLabelColorValue = Color.parseColor("#" + headerLabelColor);

            }
        } catch (Exception e) {
            DebugLogger.debug(TAG, "Unable to parse text_label_color" + e);
        }
        // The layout background becomes a plain colour drawable, which getBackground returns on
        // the next line so its alpha can be set.
        baseFaceCapLayout.setBackgroundColor(outsideFaceOutlineColorValue);
        // Example: a previewBackgroundAlpha of 0.5 gives (int) 127.5 = 127.
        baseFaceCapLayout.getBackground().setAlpha((int) (255 * previewBackgroundAlpha));
        titleView.setTextColor(headerLabelColorValue);
        titleView.setAlpha(headerLabelAlpha);
        // Tints the button's icon with the parsed colour.
        retryButton.setColorFilter(retryButtonColorValue);
        // The cast requires the retry button's background in the layout to be a shape drawable.
        // The stroke is 4 pixels in the parsed border colour.
        GradientDrawable retryDrawable = (GradientDrawable) retryButton.getBackground();
        retryDrawable.setStroke(4, retryButtonBorderColorValue);
        // With no retry text, the icon stays and only its alpha is set. With text, the icon is
        // cleared, the shape is filled with the button colour and the text label is shown instead.
        if(TextUtils.isEmpty(retryButtonText)){
            retryButtonTextView.setVisibility(View.GONE);
            retryButton.setImageAlpha((int) (255 * retryButtonAlpha));
        }else{
            retryButton.setImageResource(android.R.color.transparent);
            retryDrawable.setColor(retryButtonColorValue);
            retryButtonTextView.setText(retryButtonText);
            retryButtonTextView.setTextColor(retryButtonTextColorValue);
            if (!StringHelper.isBlank(retryButtonTextSize)) {
                retryButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.valueOf(retryButtonTextSize));
            }
            retryButtonTextView.setVisibility(View.VISIBLE);
        }
        // Applies to the whole background drawable, covering both fill and stroke, and uses the
        // border alpha.
        retryDrawable.setAlpha((int) (255 * retryButtonBorderAlpha));
        retryButton.setColorFilter(retryButtonColorValue);
        // Confirm button follows the same rules as retry: a shape background with a 4-pixel
        // stroke, and an icon or text chosen by whether confirmButtonText is empty.
        GradientDrawable confirmDrawable = (GradientDrawable) confirmButton.getBackground();
        confirmDrawable.setStroke(4, confirmButtonBorderColorValue);
        if(TextUtils.isEmpty(confirmButtonText)){
            confirmButtonTextView.setVisibility(View.GONE);
            confirmButton.setImageAlpha((int) (255 * confirmButtonAlpha));
        }else{
            confirmButton.setImageResource(android.R.color.transparent);
            confirmDrawable.setColor(confirmButtonColorValue);
            confirmButtonTextView.setText(confirmButtonText);
            confirmButtonTextView.setTextColor(confirmButtonTextColorValue);

            if (!StringHelper.isBlank(confirmButtonTextSize)) {
                confirmButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.valueOf(confirmButtonTextSize));
            }
            confirmButtonTextView.setVisibility(View.VISIBLE);
        }
        confirmDrawable.setAlpha((int) (255 * confirmButtonBorderAlpha));
        confirmButton.setColorFilter(confirmButtonColorValue);
        messageView.setTextColor(infoColorValue);
        messageView.setAlpha(infoAlpha);

        // For the two failure statuses the confirm button is hidden here. In passive mode the
        // block below shows it again with the failure layout.
        if (ResponseStatusCode.LIVE_FACE_NOT_DETECTED == responseStatusCode || ResponseStatusCode.OPERATION_TIMEOUT == responseStatusCode) {
            confirmButton.setVisibility(View.GONE);
        } else {
            if (passiveMode) {
                // A blank success size leaves 0, which is then passed to setTextSize as 0 sp.
                float message_size = 0;
                if (!StringHelper.isBlank(successMessageSize)) {
                    message_size = Float.valueOf(successMessageSize);
                }
                Typeface message_type = Typeface.DEFAULT;
                if ("SANS_SERIF".equalsIgnoreCase(successTypefaceType)) {
                    message_type = Typeface.SANS_SERIF;
                } else if ("SERIF".equalsIgnoreCase(successTypefaceType)) {
                    message_type = Typeface.SERIF;
                } else if ("MONOSPACE".equalsIgnoreCase(successTypefaceType)) {
                    message_type = Typeface.MONOSPACE;
                } else if ("DEFAULT_BOLD".equalsIgnoreCase(successTypefaceType)) {
                    message_type = Typeface.DEFAULT_BOLD;
                }
                // The preview shows the base64 selfie stored under FACE_IMAGE_DATA. An empty or
                // missing preference leaves the image view as the layout set it.
                String imageString = PreferenceUtils.getPreference(this, "FACE_IMAGE_DATA", "");
                if(imageString != null && !imageString.isEmpty()) {
                    byte[] decodedString = Base64.decode(imageString, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString,0,decodedString.length);
                    resultImageView.setImageBitmap(bitmap);
                }
                // On success the title shows the success message and its own styling in place of
                // the header. The success colour is parsed here without a try block.
                titleView.setText(successMessage);
                titleView.setTypeface(message_type, successTypefaceStyle);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, message_size);
                titleView.setTextColor(Color.parseColor("#" + successMessageColor));
                titleView.setAlpha(successMessageAlpha);
            } else {
                // Non-passive success shows the static processed bitmap that FaceDetectionActivity
                // holds. The confirm handler later recycles that bitmap.
                resultImageView.setImageBitmap(FaceDetectionActivity.processedFaceBitmap);
            }
        }
        if (passiveMode) {
            // Because && binds tighter than ||, this reads as (non-null and
            // LIVE_FACE_NOT_DETECTED) or OPERATION_TIMEOUT. A null status matches neither
            // comparison.
            if (responseStatusCode != null && ResponseStatusCode.LIVE_FACE_NOT_DETECTED == responseStatusCode || ResponseStatusCode.OPERATION_TIMEOUT == responseStatusCode) {
                resultImageView.setImageDrawable(ContextCompat.getDrawable(FaceImagePreviewActivity.this, R.drawable.selfie_dummy_image));
                resultImageView.setColorFilter(Color.parseColor("#" + dummyImageColor));
                resultImageView.setAlpha(dummyImageAlpha);
                // Makes confirm visible again for the failure statuses, so the user can report the
                // failure as well as retry.
                confirmButton.setVisibility(View.VISIBLE);
                messageView.setText(notDetectedMessage);
                titleView.setText(R.string.face_capture_preview_header);
            }
        }

        // Clears the image view first, so it no longer draws a bitmap that may be recycled later.
        retryButton.setOnClickListener(v -> {
            resultImageView.setImageBitmap(null);
            // Retry limit for live face not detected reached
            if(SessionStore.getLiveFaceNotDetectedMax(Idm.getActivity()) < SessionStore.getLiveFaceNotDetectedLimit(Idm.getActivity())){

                // Taken when the stored max from SessionStore is below its limit. It reports
                // MAX_RETRY_LIMIT_REACHED_FOR_LIVE_FACE_NOT_DETECTED with an empty map and closes
                // without starting any capture.
                HashMap<String, String> errorMap = new HashMap<>();
                errorMap.put("error", "Max live face not detected reached");
                AnalyticsManager
                        .getInstance(this)
                        .logSelfieCaptureEvent(
                                AnalyticsEventStatus.ERROR,
                                AnalyticsEvents.SelfieCaptureEventDescription.PREVIEW_SCREEN_RETRY,
                                errorMap
                        );

                // The image-processing response listener is preferred. Otherwise the general SDK
                // listener is cast to FaceDetectionListener, so it must implement that interface.
                if(ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null){
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.MAX_RETRY_LIMIT_REACHED_FOR_LIVE_FACE_NOT_DETECTED));
                }else {
                    ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.MAX_RETRY_LIMIT_REACHED_FOR_LIVE_FACE_NOT_DETECTED));
                }
                finish();
                return;
            };

            // The next capture screen is chosen from retryActivityType: NEW_FD_ACTIVITY gives the
            // passive or contour screens, VIDEO_ID_ACTIVITY gives video ID capture, and anything
            // else, including null, gives FaceDetectionOpenCVFotoapparat.
            Intent intent;
            if (!StringHelper.isBlank(retryActivityType) && retryActivityType.equals("NEW_FD_ACTIVITY")) {
                if (passiveMode) {
                    if (portraitOrientation) {
                        intent = new Intent(FaceImagePreviewActivity.this, PassiveFaceDetectionActivity.class);
                        // Passive retries run in LivenessPrediction mode and carry the retry count
                        // as it arrived here.
                        intent.putExtra("APP_MODE", FaceProcessor.CaptureMode.LivenessPrediction);
                        intent.putExtra("Retry_Count", retryCount);
                    } else {
                        intent = new Intent(FaceImagePreviewActivity.this, PassiveFaceDetectionLandscapeActivity.class);
                        intent.putExtra("APP_MODE", FaceProcessor.CaptureMode.LivenessPrediction);
                        intent.putExtra("Retry_Count", retryCount);
                    }
                } else {
                    // The contour screen gets only the face detection bundle, added just after
                    // this if/else.
                    intent = new Intent(FaceImagePreviewActivity.this, FaceContourDetectionActivity.class);
                }
                intent.putExtra("FACE_DETECTION_BUNDLE", faceDetectionBundle);
            } else if (!StringHelper.isBlank(retryActivityType) && retryActivityType.equals("VIDEO_ID_ACTIVITY")){
                // The video ID screen receives all three bundles this activity was given, so it
                // can rebuild the same session.
                intent = new Intent(FaceImagePreviewActivity.this, VideoIdCaptureActivity.class);
                intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE",skipImageProcessingBundle);
                intent.putExtra("FACE_DETECTION_BUNDLE",faceDetectionBundle);
                intent.putExtra("VIDEO_ID_CAPTURE_BUNDLE",videoIdCaptureBundle);
            } else {
                // The fallback screen is started with no extras at all.
                intent = new Intent(FaceImagePreviewActivity.this, FaceDetectionOpenCVFotoapparat.class);
            }

            // The generic message is replaced for the two failure statuses. Those are logged as
            // ERROR, and any other status as INITIATED.
            HashMap<String, String> retryMap = new HashMap<>();
            retryMap.put("error", "User clicked on the preview screen retry button");
            if (ResponseStatusCode.LIVE_FACE_NOT_DETECTED == responseStatusCode) {
                retryMap.put("error", "Live face not detected");
                AnalyticsManager
                        .getInstance(this)
                        .logSelfieCaptureEvent(
                                AnalyticsEventStatus.ERROR,
                                AnalyticsEvents.SelfieCaptureEventDescription.PREVIEW_SCREEN_RETRY,
                                retryMap
                        );
            } else if (ResponseStatusCode.OPERATION_TIMEOUT == responseStatusCode) {
                retryMap.put("error", "Live face operation timeout");
                AnalyticsManager
                        .getInstance(this)
                        .logSelfieCaptureEvent(
                                AnalyticsEventStatus.ERROR,
                                AnalyticsEvents.SelfieCaptureEventDescription.PREVIEW_SCREEN_RETRY,
                                retryMap
                        );
            } else {
                AnalyticsManager
                        .getInstance(this)
                        .logSelfieCaptureEvent(
                                AnalyticsEventStatus.INITIATED,
                                AnalyticsEvents.SelfieCaptureEventDescription.PREVIEW_SCREEN_RETRY,
                                retryMap
                        );
            }

            // Finishing after starting the next screen keeps this preview out of the back stack.
            startActivity(intent);
            finish();
        });

        confirmButton.setOnClickListener(v -> {
            // Retry limit for live face not detected reached
            if(SessionStore.getLiveFaceNotDetectedMax(Idm.getActivity()) < SessionStore.getLiveFaceNotDetectedLimit(Idm.getActivity())) {
                // Same session-counter check as retry, but logged as SPOOF_DETECTED. It reports
                // the max-retry status and closes.
                HashMap<String, String> errormap = new HashMap<>();
                errormap.put("error", "Live face detected max count reached");
                AnalyticsManager
                        .getInstance(this)
                        .logSelfieCaptureEvent(
                                AnalyticsEventStatus.ERROR,
                                AnalyticsEvents.SelfieCaptureEventDescription.SPOOF_DETECTED,
                                errormap
                        );

                if(ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null){
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.MAX_RETRY_LIMIT_REACHED_FOR_LIVE_FACE_NOT_DETECTED));
                }else {
                    ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.MAX_RETRY_LIMIT_REACHED_FOR_LIVE_FACE_NOT_DETECTED));
                }
                finish();
                return;
            };

            // Disabled before any work, so a second tap cannot store or report twice.
            confirmButton.setEnabled(false);
            // Any status other than the two failures is treated as a capture to accept.
            if (ResponseStatusCode.LIVE_FACE_NOT_DETECTED != responseStatusCode && ResponseStatusCode.OPERATION_TIMEOUT != responseStatusCode) {
                // An IOException from storing is reported as IMAGE_NOT_CAPTURED with an empty map,
                // and the metadata, analytics and success callback below are skipped.
                try {
                    // Stores the three static bitmaps from FaceDetectionActivity. On an
                    // IOException the catch reports and finishes, then the finally block runs
                    // before the return.
                    storeResultImages(FaceImagePreviewActivity.this, FaceDetectionActivity.faceBitmap, FaceDetectionActivity.processedFaceBitmap, FaceDetectionActivity.ovalFaceBitmap,isAutoCapture);
                } catch (IOException e) {
                    DebugLogger.debug(TAG, "confirmButton storeResultImages Exc: " + e.getMessage());
                    if(ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null){
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                    }else {
                        ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                    }
                    finish();
                    return;
                }
                finally {
                    // Runs on success and failure alike. The static bitmaps are recycled and
                    // nulled, so later code sees null rather than a recycled bitmap.
                    if(FaceDetectionActivity.faceBitmap != null && !FaceDetectionActivity.faceBitmap.isRecycled()){
                        FaceDetectionActivity.faceBitmap.recycle();
                        FaceDetectionActivity.faceBitmap = null;
                    }

                    if(FaceDetectionActivity.processedFaceBitmap != null && !FaceDetectionActivity.processedFaceBitmap.isRecycled()){
                        FaceDetectionActivity.processedFaceBitmap.recycle();
                        FaceDetectionActivity.processedFaceBitmap = null;
                    }

                    if(FaceDetectionActivity.ovalFaceBitmap != null && !FaceDetectionActivity.ovalFaceBitmap.isRecycled()){
                        FaceDetectionActivity.ovalFaceBitmap.recycle();
                        FaceDetectionActivity.ovalFaceBitmap = null;
                    }
                    // Cleared after recycling, because in non-passive mode the view may still hold
                    // processedFaceBitmap.
                    resultImageView.setImageBitmap(null);
                }

                try {
                    final JSONObject jsonObject;
                    // A malformed config string is printed and skipped. The confirm still goes on
                    // to report success without that metadata.
                    if (this.imageConfigData == null) {
                        jsonObject = new JSONObject();
                    } else {
                        jsonObject = new JSONObject(this.imageConfigData);
                    }
                    SessionStore.appendImageMetadata("selfie", jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Result values come from SessionStore, which storeResultImages has just filled,
                // under keys taken from FaceImageType.
                HashMap<String, String> map = new HashMap<>();
                map.put(FaceImageType.FACE.getFaceImageType(), SessionStore.getDecryptedFaceData());
                map.put(FaceImageType.PROCESSED_FACE.getFaceImageType(), SessionStore.getProcessedFaceData());
                map.put(FaceImageType.OVAL_FACE.getFaceImageType(), SessionStore.getOvalFaceData());
                map.put("Is_Auto_Capture", isAutoCapture);
                // The success analytics event carries an empty map, not the image map.
                AnalyticsManager
                        .getInstance(this)
                        .logSelfieCaptureEvent(
                                AnalyticsEventStatus.SUCCESS,
                                AnalyticsEvents.SelfieCaptureEventDescription.FACE_DETECTED,
                                new HashMap<>()
                        );
                // The optional upload task is started before the listener callback, with the
                // credentials read from the bundle.
                if (offlineBackgroundCall) {
                    new FaceDataUploadTask(FaceImagePreviewActivity.this, loginId, applicationCode, password, merchantId, productId, productName, additionalDataJson, idServerUrl, successCallback).execute();
                }
                // Success is delivered through the same listener preference as the failure paths.
                if(ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null){
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(map, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                }else {
                    ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(map, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                }
                FaceImagePreviewActivity.this.finish();
            } else {
                // Failure confirm: the message names the status, the event is logged as ERROR,
                // then the listener is told the live face was not found.
                HashMap<String, String> confirmMap = new HashMap<>();
                confirmMap.put("error", "User clicked on the preview screen confirm button");
                if (ResponseStatusCode.LIVE_FACE_NOT_DETECTED == responseStatusCode) {
                    confirmMap.put("error", "Live face not detected");
                } else if (ResponseStatusCode.OPERATION_TIMEOUT == responseStatusCode) {
                    confirmMap.put("error", "Live face not detected operation timeout");
                }
                AnalyticsManager
                        .getInstance(this)
                        .logSelfieCaptureEvent(
                                AnalyticsEventStatus.ERROR,
                                AnalyticsEvents.SelfieCaptureEventDescription.PREVIEW_SCREEN_RIGHT_TICK,
                                confirmMap
                        );
                // Reads the static retryActivityType to choose between the video ID and face
                // detection callbacks.
                notifyFailure(responseStatusCode);
                FaceImagePreviewActivity.this.finish();
            }
        });
    }

    private void applyLabels() {
        // In both branches an SDK label that is non-blank overrides the matching string resource.
        if (!StringHelper.isBlank(retryActivityType) && retryActivityType.equals("VIDEO_ID_ACTIVITY")) {
            if (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_face_capture_preview_header"))) {
                headerText = ImageProcessingSDK.getLabelForKey("vid_face_capture_preview_header");
            } else {
                headerText = getString(R.string.face_capture_preview_header);
            }

            if (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_live_face_not_detected_msg"))) {
                notDetectedMessage = ImageProcessingSDK.getLabelForKey("vid_live_face_not_detected_msg");
            } else {
                notDetectedMessage = getString(R.string.live_face_not_detected_msg);
            }

            // previewMessage and successMessage are not assigned in this branch. The message view
            // gets previewMessage's current value, null on a fresh activity, which a TextView
            // shows as empty.
            messageView.setText(previewMessage);
            titleView.setText(headerText);
        } else {
            // The default branch sets all four labels: preview message, header, not-detected
            // message and success message.
            if (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("face_capture_preview_message"))) {
                previewMessage = ImageProcessingSDK.getLabelForKey("face_capture_preview_message");
            } else {
                previewMessage = getString(R.string.face_image_preview_msg);
            }
            if (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("face_capture_preview_header"))) {
                headerText = ImageProcessingSDK.getLabelForKey("face_capture_preview_header");
            } else {
                headerText = getString(R.string.face_capture_preview_header);
            }

            if (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("live_face_not_detected_msg"))) {
                notDetectedMessage = ImageProcessingSDK.getLabelForKey("live_face_not_detected_msg");
            } else {
                notDetectedMessage = getString(R.string.live_face_not_detected_msg);
            }

            if (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("face_capture_success_msg"))) {
                successMessage = ImageProcessingSDK.getLabelForKey("face_capture_success_msg");
            } else {
                successMessage = getString(R.string.face_capture_success_msg);
            }
            messageView.setText(previewMessage);
            titleView.setText(headerText);
        }
    }
    /**
     * Method to store result images to a file
     *
     * @param activity
     * @param faceBitmap
     * @param ellipseBitmap
     * @param ovalBitmap
     * @throws IOException
     */
    public static void storeResultImages(Activity activity, Bitmap faceBitmap, Bitmap ellipseBitmap, Bitmap ovalBitmap, String isAutoCapture) throws IOException {
        // Each of the ellipse and oval bitmaps is written twice. One copy is a JPEG at quality 90
        // under fixed names in Constants.ID_VALIDATION_PATH, overwriting any previous capture. The
        // other is saved through ImageUtils2 and then encrypted.
        try {
            File facePictureDirectory = new File(Constants.ID_VALIDATION_PATH);
            File ellipsepicfile = new File(facePictureDirectory + File.separator + "Ellipse_Picture_Face.jpeg");
            File ovalpicfile = new File(facePictureDirectory + File.separator + "Oval_Picture_Face.jpeg");
            FileOutputStream ellipsefileOutputStream = new FileOutputStream(ellipsepicfile);
            ellipseBitmap.compress(Bitmap.CompressFormat.JPEG, 90, ellipsefileOutputStream);
            ellipsefileOutputStream.close();
            // The session stores the path returned by encryptImage, not the plain JPEG path.
            String ellipsepicfilePath = ImageUtils2.saveBitmap(activity, ellipseBitmap, ImageUtils2.IMAGE_TYPE);
            ellipsepicfilePath = ImageUtils2.encryptImage(ellipsepicfilePath);
            File encEllipsefile = new File(ellipsepicfilePath);
            FileOutputStream ovalfileOutputStream = new FileOutputStream(ovalpicfile);
            ovalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, ovalfileOutputStream);
            ovalfileOutputStream.close();
            String ovalpicfilePath = ImageUtils2.saveBitmap(activity, ovalBitmap, ImageUtils2.IMAGE_TYPE);
            ovalpicfilePath = ImageUtils2.encryptImage(ovalpicfilePath);
            File encOvalfile = new File(ovalpicfilePath);

            DebugLogger.debug(TAG, "storeResultImages : Face : Adding file in response ");
            // The face image kept in the session is the base64 preference string, not a file.
            final String faceImageData = PreferenceUtils.getPreference(Idm.getActivity(), "FACE_IMAGE_DATA", "");
            SessionStore.setFaceImage(faceImageData);
            SessionStore.setEllipseFaceImagePath(ellipsepicfilePath);
            SessionStore.setOvalFaceImagePath(ovalpicfilePath);
            SessionStore.setAutoCapture(isAutoCapture);
            // All four files are passed to processFile: both plain JPEGs and both encrypted
            // copies.
            EncryptedModelStore.processFile(ellipsepicfile);
            EncryptedModelStore.processFile(encEllipsefile);
            EncryptedModelStore.processFile(ovalpicfile);
            EncryptedModelStore.processFile(encOvalfile);
        } catch (IOException e) {
            // Logged and rethrown, so the confirm handler can report IMAGE_NOT_CAPTURED.
            DebugLogger.error(TAG, e.getMessage());
            throw e;
        }
    }

    /**
     * Method to notify the failure of Face capture
     *
     * @param responseStatusCode
     */
    private static void notifyFailure(ResponseStatusCode responseStatusCode) {
        // Acts only for the two failure statuses, and any other status sends no callback. Both
        // statuses are reported as LIVE_FACE_NOT_DETECTED.
        if (ResponseStatusCode.LIVE_FACE_NOT_DETECTED == responseStatusCode || ResponseStatusCode.OPERATION_TIMEOUT == responseStatusCode) {
            if(ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null){
                // Video ID sessions get onVideoIdCaptureResultAvailable, and all others get
                // onFaceDetectionResultAvailable.
                if (!StringHelper.isBlank(retryActivityType) && retryActivityType.equals("VIDEO_ID_ACTIVITY")) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVideoIdCaptureResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED));
                } else {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED));
                }
            }else{
                // Without the image-processing listener, the general SDK listener is cast to
                // VideoIdResultListener or FaceDetectionListener to match the session type.
                if (!StringHelper.isBlank(retryActivityType) && retryActivityType.equals("VIDEO_ID_ACTIVITY")) {
                    ((VideoIdResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVideoIdCaptureResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED));
                }else {
                    ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED));
                }
            }
        }
    }


    /**
     * Does not call the base class, so the back key does nothing. The screen closes only through
     * the retry or confirm buttons.
     */
    @Override
    public void onBackPressed() {
        // DISABLE BACK PRESSED
    }
}
