/*
 * Runs a portrait camera screen that captures an ID card held at a slant, either automatically or
 * through a manual capture button. Automatic capture happens when the card's four detected corners
 * match a slanted template quadrilateral. onCreate reads sizes, thresholds and colours from the
 * intent bundle and sizes the on-screen outline. onResume checks the camera permission, then
 * starts a DocumentDetectionThread and a Fotoapparat camera; its FrameAnalyzer turns each preview
 * frame into an OpenCV Mat, scores light, focus and glare, and tests the slant geometry. The frame
 * callback, the capture button and the QuadCallback methods share the crop Mat, analysisRect and
 * the overlay. A capture ends in launchNextScreen, while cancellation and permission refusal end
 * in sendResultCode; both finish the activity.
 */
package com.fenmevia.imageprocessing.slantimagecapture;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.fenmevia.acquisitionapp.views.OverlayView;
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
import com.fenmevia.imageprocessing.DocumentDetectionThread;
import com.fenmevia.imageprocessing.ImagePreviewActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.SkipImageProcessingActivity;
import com.fenmevia.snippet.SnippetCaptureActivity;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.LanguageUtils;
import com.fenmevia.utils.PreferenceUtils;
import com.belralor.com.AnalysisResult;
import com.belralor.com.DebugLogger;
import com.belralor.com.DeviceConfig;
import com.belralor.com.FormKeyManager;
import com.belralor.com.FrameUtils;
import com.belralor.com.Segment;
import com.belralor.com.ImageUtils;
import com.belralor.com.ImageUtils2;
import com.belralor.com.ProcessingState;
import com.belralor.com.ScalableCornerBox;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.TextStyles;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.LoggersKt;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.BitmapPhoto;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.selector.AspectRatioSelectorsKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;
import io.fotoapparat.view.CameraView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Implements QuadCallback so the analysis thread can push corner scores, glare flags and quality
 * hints back into the overlay. The frame callback also calls onDocumentState and onFrame directly
 * when the slant test passes.
 */
public class SlantedIdCapturePortraitActivity extends AppCompatActivity implements DocumentDetectionThread.QuadCallback {

    private static final String TAG = "SKIP_FOTO_PORTRAIT";

    private ImageView cameraPreviewImage;

    private OverlayView overlayView;
    private TextView hintTextView;
    private TextView debugTextView;
    private ProgressDialog progressDialog;
    private TextView titleTextView;
    private ImageView titleImageView;
    private Bundle configBundle;


    private int screenWidth;
    private int screenHeight;

    private String imageType;

    /**
     * Set to 0.6 in onCreate and passed to applyTemplateLayout; the outline size itself comes from
     * computeOutlineRect.
     */
    private float previewScale;
    /**
     * Filled from CommonUtils.getDeviceScreenSize. computeOutlineRectFit compares it against 6 to
     * pick a smaller outline percentage for templates taller than they are wide.
     */
    private double screenSize;
    /**
     * Holds templateWidth as numerator and templateHeight as denominator. computeOutlineRectFit
     * uses its getRatio() as width divided by height when sizing the outline, and the manual photo
     * path scales its crop to numerator by denominator.
     */
    private FormKeyManager templateConfig;
    private int detectionMargin = 60;
    /**
     * These three values are forwarded to the DocumentDetectionThread constructor in
     * startCameraPipeline. The defaults stay in place unless the bundle carries WebConstants.h,
     * WebConstants.i or WebConstants.j.
     */
    private int cornerTolerance = 15;
    private int edgeSpacing = 25;
    private int lineThickness = 5;
    /**
     * When true, every captured bitmap is rotated by 90 degrees before it is handed to the next
     * screen. This applies to the preview-crop, full-photo and automatic paths alike.
     */
    private boolean rotateCapture = true;
    /**
     * The default template size is 1170 by 830. The manual full-photo path rescales its crop to
     * exactly these dimensions, so the output size follows the bundle values WebConstants.b and
     * WebConstants.c.
     */
    private int templateWidth = 1170;
    private int templateHeight = 830;

    /**
     * Delay before the capture button appears when auto capture is on. initViews multiplies it by
     * 1000 for Timer.schedule, so 30 becomes 30000 ms.
     */
    private int captureTimeoutSeconds = 30;
    /**
     * When true, FrameAnalyzer shows the capture button on the first usable frame and skips all
     * scoring and slant detection.
     */
    private boolean autoCaptureDisabled = false;

    private Rect outlineRect;
    private CameraView cameraView;
    private ImageButton resizeOutlineButton;

    /**
     * Colours are hex strings without a leading '#'. initViews prefixes '#' before
     * Color.parseColor, and a blank or unparsable value leaves the resulting colour int at 0.
     */
    private String idOutlineColor = "FFAD36";
    private String detectedOutlineColor = "6EB24C";
    private String outsideOutlineColor = "487D95";
    private String detectedOutsideOutlineColor = "487D95";
    private String backButtonColor = "487D95";
    private String textLabelColor = "FFFFFF";
    private String headerTextColor = "FFFFFF";

    private String headerTextSize = "";
    private String textSize = "";

    /**
     * Alpha values are expected in 0 to 1. They are multiplied by 255 for Paint.setAlpha, or
     * passed straight to View.setAlpha for buttons and labels.
     */
    private float idOutlineAlpha = 1.0f;
    private float detectedOutlineAlpha = 1.0f;
    private float outsideOutlineAlpha = 1.0f;
    private float detectedOutsideAlpha = 1.0f;
    private float backButtonAlpha = 1.0f;
    private float textLabelAlpha = 1.0f;
    private float headerTextAlpha = 1.0f;
    /**
     * Parsed once in initViews from detectedOutsideOutlineColor. onDocumentState(true) applies it
     * to the overlay background paint.
     */
    private int detectedOutsideColor = 0;

    /**
     * Allocated in startCameraPipeline only after OpenCV has loaded, and released in onPause along
     * with the other native Mats.
     */
    private Mat previewMat;
    private Mat resultMat;

    private float borderScale = 1.0f;

    /**
     * Released as a group in onPause.
     */
    private Vector<Mat> matBuffer = new Vector<>();
    private Fotoapparat fotoapparat;
    private boolean unusedFlag = false;
    /**
     * Once true, FrameAnalyzer.process returns immediately, so no further frames are analysed.
     * onFrame and sendResultCode set it; a failed conversion in onFrame sets it back to false so
     * detection resumes.
     */
    private boolean captureDone = false;
    /**
     * Holds the latest preview frame. The previous frame is released before the next one replaces
     * it, and the frame is rotated to portrait when it arrives landscape.
     */
    private Mat frameMat;
    /**
     * Clone of the previewRect crop of the latest frame, taken before the portrait rotation. The
     * capture button reads it first and falls back to a full photo only when it is empty or
     * cropping throws.
     */
    private Mat cropMat;

    /**
     * Computed from the first frame's size and then reused for every later frame.
     */
    private Rect previewRect;
    private int frameCounter = 0;
    private int lastFrameCounter = 0;
    private String[] blacklistedDevices = new String[]{"SM-T355Y","KOB-L09"};

    private String lightLabel;
    private String focusLabel;
    private String glareLabel;
    private String alignLabel;
    private String tooDarkLabel;
    private String outOfFocusLabel;
    private String tooMuchGlareLabel;

    private String pageTitleLabel;

    /**
     * Persisted under the preference key "ID_CAPTURE_OUTLINE_SIZE" and flipped by the resize
     * button. updateResizeButton picks the button icon from it.
     */
    private boolean outlineExpanded = true;
    /**
     * Shared with the analysis thread through its constructor and reset in onPause.
     */
    private ProcessingState processingState = new ProcessingState();
    /**
     * Null until startCameraPipeline runs. That method creates a new thread on every call, and
     * onResume calls it each time the permission check passes.
     */
    private DocumentDetectionThread analysisThread = null;
    /**
     * Capture metadata built just before launchNextScreen. The preview screen receives it as the
     * string extra IMAGE_CONFIG_DATA, and the snippet path does not pass it on.
     */
    private JSONObject imageConfig = new JSONObject();
    /**
     * Only created when auto capture is enabled. It fires once to reveal the manual capture
     * button, and onPause cancels it.
     */
    private Timer captureTimer;


    private String typefaceType = "DEFAULT";
    private String headerTypefaceType = "DEFAULT";
    private int typefaceStyle = Typeface.NORMAL;
    private int headerTypefaceStyle = Typeface.NORMAL;

    /**
     * "Thick", in any letter case, gives a 20 px overlay stroke. Any other value gives 10 px.
     */
    private String idCaptureBorder = "Thick";

    private float strokeWidth;
    /**
     * Recomputed on every frame from the overlay's percentages and handed to the analysis thread
     * through setRoi. The capture button and the slant path both crop cropMat with it.
     */
    private Rect analysisRect;


    /**
     * Minimum scale an edge box must exceed to count as matched. The bundle stores a whole
     * percent, so WebConstants.k = 70 becomes 0.70 here.
     */
    double ratioThreshold = 0.70;
    /**
     * Angle handed to FrameUtils.buildSlantedQuad when the template quadrilateral is first built.
     */
    private double cornerAngle = 45.0;
    private double analysisScale = 0.25;
    /**
     * Template quad width is frame columns times widthRatio, and height is that width divided by
     * aspectRatio. For a 720-column portrait frame this gives round(468.0) = 468 and round(260.0)
     * = 260.
     */
    private double widthRatio = 0.65;
    private double aspectRatio = 1.80;
    /**
     * Fraction of the template width used as the edge segment length. With quadWidth = 468 that is
     * 36.5625, truncated to 36.
     */
    double segmentRatio = 0.078125;
    /**
     * Starts empty and is built once, lazily, on the first analysed frame. Later frames reuse the
     * same quadrilateral.
     */
    private MatOfPoint2f templatePoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the SDK language before the layout and labels are loaded, so strings read
        // afterwards come from that locale.
        LanguageUtils.updateLanguage(getBaseContext(), ImageProcessingSDK.getLanguage());
        // Keeps the screen awake and drops the status bar while the camera is running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.skip_image_processing_portrait_layout);
        getSupportActionBar().hide();

        screenSize = CommonUtils.getDeviceScreenSize(this);
        // Marks the start time that the CommonUtils.getEndTime() calls later write into the
        // capture metadata.
        CommonUtils.markStartTime();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);


        // Raw pixel sizes of the display. They size the outline in applyTemplateLayout and are
        // passed to the analysis thread.
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
        previewScale = 0.6f;

        // The bundle extra is required: without it configBundle is null and the next line throws
        // NullPointerException.
        configBundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
        // imageType decides the default title label, whether a capture goes to the snippet or the
        // preview screen, and which listener method sendResultCode calls.
        imageType = configBundle.getString(WebConstants.IMAGE_TYPE);
        templateWidth = configBundle.getInt(WebConstants.b, templateWidth);
        templateHeight = configBundle.getInt(WebConstants.c, templateHeight);
        autoCaptureDisabled = configBundle.getBoolean(WebConstants.d, autoCaptureDisabled);
        captureTimeoutSeconds = configBundle.getInt(WebConstants.f, captureTimeoutSeconds);
        detectionMargin = configBundle.getInt(WebConstants.g, detectionMargin);
        cornerTolerance = configBundle.getInt(WebConstants.h, cornerTolerance);
        edgeSpacing = configBundle.getInt(WebConstants.i, edgeSpacing);
        lineThickness = configBundle.getInt(WebConstants.j, lineThickness);
        // Converts the percentage integer to a fraction, for example 85 becomes 0.85. The fallback
        // of 70 matches the field default.
        ratioThreshold = (double) configBundle.getInt(WebConstants.k, 70) / 100;
        rotateCapture = configBundle.getBoolean(WebConstants.l, rotateCapture);

        // Each style value keeps its field default when the bundle has no entry for its key.
        idOutlineColor = configBundle.getString("ID_OUTLINE_COLOR",idOutlineColor);
        idOutlineAlpha = configBundle.getFloat("ID_OUTLINE_ALPHA",idOutlineAlpha);

        detectedOutlineColor = configBundle.getString("DETECTED_ID_OUTLINE_COLOR",detectedOutlineColor);
        detectedOutlineAlpha = configBundle.getFloat("DETECTED_ID_OUTLINE_ALPHA",detectedOutlineAlpha);

        outsideOutlineColor = configBundle.getString("ID_OUTSIDE_OUTLINE_COLOR",outsideOutlineColor);
        outsideOutlineAlpha = configBundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA",outsideOutlineAlpha);

        detectedOutsideOutlineColor = configBundle.getString("DETECTED_ID_OUTSIDE_OUTLINE_COLOR", detectedOutsideOutlineColor);
        detectedOutsideAlpha = configBundle.getFloat("DETECTED_ID_OUTSIDE_OUTLINE_ALPHA",detectedOutsideAlpha);

        typefaceType  = configBundle.getString("TYPEFACE_TYPE", typefaceType);
        typefaceStyle = configBundle.getInt("TYPEFACE_STYLE", typefaceStyle);

        backButtonColor = configBundle.getString("BACK_BUTTON_COLOR",backButtonColor);
        backButtonAlpha = configBundle.getFloat("BACK_BUTTON_COLOR_ALPHA",backButtonAlpha);

        textLabelColor = configBundle.getString("TEXT_LABEL_COLOR",textLabelColor);
        textLabelAlpha = configBundle.getFloat("TEXT_LABEL_ALPHA",textLabelAlpha);

        headerTextColor = configBundle.getString("HEADER_TEXT_LABEL_COLOR",headerTextColor);
        headerTextAlpha = configBundle.getFloat("HEADER_TEXT_LABEL_ALPHA",headerTextAlpha);

        headerTextSize = configBundle.getString("HEADER_TEXT_LABEL_SIZE",headerTextSize);
        textSize = configBundle.getString("TEXT_LABEL_SIZE",textSize);

        headerTypefaceType        = configBundle.getString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
        headerTypefaceStyle       = configBundle.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);

        idCaptureBorder = configBundle.getString("ID_CAPTURE_BORDER",idCaptureBorder);

        // The template's width and height become the numerator and denominator that drive outline
        // sizing.
        templateConfig = new FormKeyManager();
        templateConfig.denominator = templateHeight;
        templateConfig.numerator = templateWidth;

        // Frees the bitmap left in the shared static field by an earlier capture before this
        // screen can store a new one there.
        if(SkipImageProcessingActivity.capturedBitmap != null && !SkipImageProcessingActivity.capturedBitmap.isRecycled()){
            SkipImageProcessingActivity.capturedBitmap.recycle();
        }

        // The order matters. loadLabels must run first because initViews writes pageTitleLabel
        // into the title view, and initViews must run before applyTemplateLayout because that
        // method uses overlayView and hintTextView.
        loadLabels();

        initViews();

        applyTemplateLayout(screenWidth, screenHeight, templateConfig, previewScale);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // All teardown steps share one try block, so an exception in any step skips the remaining
        // steps and is only logged.
        try {
            if (fotoapparat != null) {
                // Stopping the camera first ends frame delivery before the Mats it writes into are
                // released.
                fotoapparat.stop();
            }

            ImageUtils2.releaseMat(previewMat);
            ImageUtils2.releaseMat(resultMat);

            ImageUtils2.releaseMats(matBuffer);

            ImageUtils2.releaseMat(cropMat);
            ImageUtils2.releaseMat(frameMat);
            ImageUtils2.releaseMat(templatePoints);
            // Resets the shared state and clears the thread's running flag so the analysis loop
            // can end.
            processingState.clear();
            analysisThread.running.set(false);
            if (captureTimer != null) {
                captureTimer.cancel();
                captureTimer = null;
            }

            CommonUtils.callGC();

        } catch (Throwable exc) {
            DebugLogger.error(TAG, "SkipImageProcessingFotoapparat.onPause exc : " + exc);
        }
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 matches the one passed to requestPermissions in onResume. An empty
        // grantResults array, as delivered for an interrupted request, leads to no action.
        if (requestCode == 0) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // onResume starts the pipeline when the result arrives before it.
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        startCameraPipeline();
                    }
                } else {
                    sendResultCode(ResponseStatusCode.PERMISSION_NOT_GRANTED);
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (!autoCaptureDisabled && captureTimer == null) {
            captureTimer = new Timer();
            captureTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    showCaptureButton();
                }
            }, captureTimeoutSeconds * 1000);
        }

        // With the permission granted the camera pipeline starts straight away. Otherwise the code
        // asks for it, and a refusal is reported as PERMISSION_NOT_GRANTED from
        // onRequestPermissionsResult, which also finishes the activity.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0
            );
        } else {
            startCameraPipeline();
        }
    }

    /**
     * Each label takes the SDK override for its key when that is not blank and falls back to the
     * bundled string resource otherwise.
     */
    private void loadLabels() {
        lightLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("light")) ? ImageProcessingSDK.getLabelForKey("light") : getString(R.string.light);
        focusLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("focus")) ? ImageProcessingSDK.getLabelForKey("focus") : getString(R.string.focus);
        glareLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("glare")) ? ImageProcessingSDK.getLabelForKey("glare") : getString(R.string.glare);
        alignLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_document_img_capture")) ? ImageProcessingSDK.getLabelForKey("align_document_img_capture") : getString(R.string.align_document_img_capture);
        tooDarkLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture")) ? ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture") : getString(R.string.subject_is_too_dark_img_capture);
        outOfFocusLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture")) ? ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture") : getString(R.string.out_of_focus_img_capture);
        tooMuchGlareLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture")) ? ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture") : getString(R.string.too_much_glare_img_capture);

        // Proof-of-address captures fall back to a different default title. Every other image type
        // shares the general identification title.
        if (imageType.equalsIgnoreCase(ImageType.POA_IMAGE.toString())) {
            pageTitleLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : getString(R.string.address_capturing_identification);
        } else {
            pageTitleLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : getString(R.string.capturing_identification);
        }
    }

    /**
     * Starts the analysis thread, then loads OpenCV and builds the camera. Mats and the camera
     * exist only when a back camera is found and OpenCV loads.
     */
    private void startCameraPipeline() {
        // analysisRect is still null on the first start because only FrameAnalyzer assigns it.
        // Each frame later supplies the region through setRoi.
        analysisThread = new DocumentDetectionThread(processingState,this, analysisRect, cornerTolerance, edgeSpacing, lineThickness, false, null, 0, false, false, 0, false, false);
        analysisThread.setPriority(Thread.MAX_PRIORITY);
        analysisThread.start();

        // The screen size and portrait flag are written onto the thread after start() has already
        // been called.
        analysisThread.outputHeight = screenHeight;
        analysisThread.outputWidth = screenWidth;
        analysisThread.rotated = true;

        try {
            if (DeviceConfig.getBackCameraId() > -1) {
                // Native Mats cannot be created before OpenCV has loaded, so allocation and camera
                // construction only happen on success.
                boolean success = OpenCVLoader.initDebug();
                if (success) {
                    previewMat = new Mat();
                    cropMat = new Mat();
                    frameMat = new Mat();
                    templatePoints = new MatOfPoint2f();
                    startFotoapparat();
                }
            } else {
                Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
            }

            // Starts the preview only when the camera was built. A missing back camera or failed
            // OpenCV load leaves the Toast as the only feedback.
            if (fotoapparat != null) {
                fotoapparat.start();
            }
        } catch (Throwable th) {
            DebugLogger.error(TAG, "SkipImageProcessingFotoapparat.onResume exc : " + th);
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }
    }

    private void startFotoapparat() {
        fotoapparat = buildFotoapparat();
    }


    /**
     * Shows the dialog and then replaces its default content with the custom progress layout;
     * failures are only logged.
     */
    private void showProgressDialog() {
        try {
            progressDialog.show();
            progressDialog.setContentView(R.layout.custom_progress_dialog);
        } catch (Exception e) {
            Log.d(TAG, "" + e);
        }
    }

    /**
     * The button shows the expand icon while the outline is expanded and the compress icon
     * otherwise, always on a transparent background.
     */
    private void updateResizeButton() {
        if (outlineExpanded) {
            resizeOutlineButton.setBackgroundColor(Color.TRANSPARENT);
            resizeOutlineButton.setImageDrawable(ContextCompat.getDrawable(SlantedIdCapturePortraitActivity.this, R.drawable.expand));
        } else {
            resizeOutlineButton.setBackgroundColor(Color.TRANSPARENT);
            resizeOutlineButton.setImageDrawable(ContextCompat.getDrawable(SlantedIdCapturePortraitActivity.this, R.drawable.compress));
        }
    }

    /**
     * Called from the Timer thread and from the frame callback, so the visibility change is posted
     * to the UI thread.
     */
    private void showCaptureButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                captureButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private ImageButton captureButton;
    /**
     * Binds the views, chooses which title, hint and image views to use from the SDK alignment
     * settings, wires the buttons and the reveal timer, and applies the configured colours, fonts
     * and visibility.
     */
    private void initViews() {
        cameraView = findViewById(R.id.camera_view);
        cameraPreviewImage = findViewById(R.id.camera_preview_image);
        overlayView = findViewById(R.id.overlay_view);
        overlayView.hideCorners = true;
        ImageButton exitButton = findViewById(R.id.exit_img_button);
        resizeOutlineButton = findViewById(R.id.resize_outline_window_button);

        TextView headerTextView1 = findViewById(R.id.header_textview_1);
        TextView headerTextView2 = findViewById(R.id.header_textview_2);
        ImageView pageTitleImageHeader = findViewById(R.id.page_title_image_header);

        TextView centerTextView1 = findViewById(R.id.center_textview_1);
        TextView centerTextView2 = findViewById(R.id.center_textview_2);
        ImageView pageTitleImageCenter = findViewById(R.id.page_title_image_center);

        TextView bottomTextView1 = findViewById(R.id.bottom_textview_1);
        TextView bottomTextView2 = findViewById(R.id.bottom_textview_2);
        ImageView pageTitleImageBottom = findViewById(R.id.page_title_image_bottom);

        debugTextView = findViewById(R.id.bottom_portrait_textview3);

        // The resize button is hidden here, though its listener and icon are still set up further
        // down.
        resizeOutlineButton.setVisibility(View.GONE);
        captureButton = findViewById(R.id.capture_btn);
        progressDialog = new ProgressDialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Exactly one of Top, Center or Bottom selects the title image view. Any other value
        // leaves titleImageView null, which the visibility call at the end of this method
        // dereferences.
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Top")){
            titleImageView = pageTitleImageHeader;
            if(ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                titleImageView.setImageBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap());
            }
        }

        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Center")){
            titleImageView = pageTitleImageCenter;
            if(ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                titleImageView.setImageBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap());
            }
        }

        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Bottom")){
            titleImageView = pageTitleImageBottom;
            if(ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                titleImageView.setImageBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap());
            }
        }

        // The title alignment must be Top, Center or Bottom; otherwise titleTextView stays null
        // and the setTypeface call below throws.
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Top")) {
            titleTextView = headerTextView1;
        }

        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Center")){
            titleTextView = centerTextView1;
        }

        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Bottom")){
            titleTextView = bottomTextView1;
        }

        Typeface fontFamily = TextStyles.parseTypeface(headerTypefaceType);
        titleTextView.setTypeface(fontFamily,headerTypefaceStyle);

        // The size string is parsed with Float.valueOf, so a non-numeric value throws
        // NumberFormatException here.
        if(!StringHelper.isBlank(headerTextSize)) {
            titleTextView.setTextSize(Float.valueOf(headerTextSize));
        }

        // Same alignment rule as the title: an unmatched value leaves hintTextView null before
        // setTypeface is called on it.
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Top")) {
            hintTextView = headerTextView2;
        }

        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Center")){
            hintTextView = centerTextView2;
        }

        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Bottom")){
            hintTextView = bottomTextView2;
        }

        fontFamily = TextStyles.parseTypeface(typefaceType);
        hintTextView.setTypeface(fontFamily,typefaceStyle);

        if(!StringHelper.isBlank(textSize)) {
            hintTextView.setTextSize(Float.valueOf(textSize));
        }

        // The light, focus and glare readout is visible only in debug mode.
        if (!ImageProcessingSDK.isEnableDebug()){
            debugTextView.setVisibility(View.GONE);
        }

        // The exit button is the only way out, since onBackPressed does nothing. It reports
        // IMAGE_NOT_CAPTURED to the listener.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResultCode(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });

        outlineExpanded = PreferenceUtils.getPreference(SlantedIdCapturePortraitActivity.this, "ID_CAPTURE_OUTLINE_SIZE", outlineExpanded);
        resizeOutlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outlineExpanded = !outlineExpanded;
                PreferenceUtils.setPreference(SlantedIdCapturePortraitActivity.this, "ID_CAPTURE_OUTLINE_SIZE", outlineExpanded);
                updateResizeButton();
            }
        });

        // Manual capture tries the current preview crop first and falls back to taking a full
        // photo.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    try {
                        // Fast path: crops the latest preview frame to analysisRect with no camera
                        // round-trip. The metadata records "N" and carries no scores.
                        if (!cropMat.empty()) {
                            Bitmap result;
                            synchronized (SlantedIdCapturePortraitActivity.this) {
                                result = ImageUtils2.matToBitmapArgb(cropMat.submat(analysisRect));
                            }
                            if (rotateCapture) {
                                result = ImageUtils2.rotateBitmap(result, 90);
                            }

                            imageConfig = ImagePreviewActivity.buildMetaDataJson(null,null,null,"N",String.valueOf(CommonUtils.getEndTime()));

                            captureDone = true;
                            launchNextScreen(result);

                            return;
                        }
                    } catch (CvException cvException) {
                        DebugLogger.log(TAG, "captureButton exc: " + cvException);
                    }

                    showProgressDialog();
                    // Takes a still picture and stops the preview. The bitmap arrives later in
                    // whenDone.
                    PhotoResult photoResult = fotoapparat.takePicture();
                    fotoapparat.stop();
                    photoResult.toBitmap()
                            .whenDone(new WhenDoneListener<BitmapPhoto>() {
                                @Override
                                public void whenDone(BitmapPhoto bitmapPhoto) {
                                    if (bitmapPhoto == null || bitmapPhoto.bitmap == null) {
                                        dismissProgressDialog();
                                        Toast.makeText(SlantedIdCapturePortraitActivity.this, R.string.unable_to_capture_image, Toast.LENGTH_LONG).show();
                                        fotoapparat.start();
                                    } else {
                                        // Compresses the photo to ImageUtils2.sizeLimit through a
                                        // base64 round-trip, then decodes it back into a bitmap
                                        // before rotating and cropping.
                                        Bitmap result = ImageUtils2.decodeBase64ToBitmap(ImageUtils2.compressToSizeBase64(SlantedIdCapturePortraitActivity.this, bitmapPhoto.bitmap, ImageUtils2.sizeLimit));

                                        if (rotateCapture) {
                                            result = ImageUtils2.rotateBitmap(result, 90);
                                        }

                                        // Crops the centred outline fitted to the photo, then
                                        // scales it to the template size. For a 1000 by 2000
                                        // bitmap and a ratio of 1.5 the crop is 930 by 620 at (35,
                                        // 690).
                                        Rect rect = computeOutlineRect(result.getWidth(), result.getHeight(), templateConfig);
                                        result = Bitmap.createScaledBitmap(Bitmap.createBitmap(result, rect.x, rect.y, rect.width, rect.height), templateConfig.numerator, templateConfig.denominator, true);

                                        imageConfig = ImagePreviewActivity.buildMetaDataJson(null,null,null,"N",String.valueOf(CommonUtils.getEndTime()));

                                        launchNextScreen(result);

                                        dismissProgressDialog();
                                    }
                                    dismissProgressDialog();
                                }
                            });
                } catch (Exception e) {
                    Log.d(TAG, "" + e);
                    Toast.makeText(SlantedIdCapturePortraitActivity.this, getString(R.string.unable_to_capture_image), Toast.LENGTH_LONG).show();
                }
            }
        });

        // When auto capture is on, the capture button appears only after captureTimeoutSeconds
        // have passed. When auto capture is off, FrameAnalyzer shows it on the first frame
        // instead.
        if (!autoCaptureDisabled) {
            try {
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        showCaptureButton();
                    }
                };

                captureTimer = new Timer();
                captureTimer.schedule(timerTask, captureTimeoutSeconds * 1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (DeviceConfig.getBackCameraId() > -1) {
            OpenCVLoader.initDebug();
        } else {
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }

        // A blank or unparsable colour leaves the int at 0, which is fully transparent. The error
        // is only logged.
        int idOutlineColorInt = 0;
        if (!StringHelper.isBlank(idOutlineColor)) {
            try {
                idOutlineColorInt = Color.parseColor("#" + idOutlineColor);
            } catch (Exception ignore) {
                DebugLogger.log(TAG, "Unable to parse face_outline_color " + ignore);
            }
        }

        int detectedIdOutlineColorInt = 0;
        if (!StringHelper.isBlank(detectedOutlineColor)) {
            try {
                detectedIdOutlineColorInt = Color.parseColor("#" + detectedOutlineColor);
            } catch (Exception ignore) {
                DebugLogger.log(TAG, "Unable to parse detected_id_outline_color " + ignore);
            }
        }

        int idOustideOutlineColorInt = 0;
        if (!StringHelper.isBlank(outsideOutlineColor)) {
            try {
                idOustideOutlineColorInt = Color.parseColor("#" + outsideOutlineColor);
            } catch (Exception ignore) {
                DebugLogger.log(TAG, "Unable to parse id_outside_outline_color " + ignore);
            }
        }

        try {
            if (!StringHelper.isBlank(detectedOutsideOutlineColor)) {
                detectedOutsideColor = Color.parseColor("#" + detectedOutsideOutlineColor);
            }
        } catch (Exception ignore) {
            DebugLogger.log(TAG, "Unable to parse id_outside_outline_color " + ignore);
        }

        int backButtonColorInt = 0;
        if (!StringHelper.isBlank(backButtonColor)) {
            try {
                backButtonColorInt = Color.parseColor("#" + backButtonColor);
            } catch (Exception ignore) {
                DebugLogger.log(TAG, "Unable to parse back_button_color " + ignore);
            }
        }

        int textLabelColorInt = 0;
        if (!StringHelper.isBlank(textLabelColor)) {
            try {
                textLabelColorInt = Color.parseColor("#" + textLabelColor);
            } catch (Exception ignore) {
                DebugLogger.log(TAG, "Unable to parse text_label_color " + ignore);
            }
        }

        int headerTextColorInt = 0;
        if (!StringHelper.isBlank(headerTextColor)) {
            try {
                headerTextColorInt = Color.parseColor("#" + headerTextColor);
            } catch (Exception ignore) {
                DebugLogger.log(TAG, "Unable to parse text_label_color " + ignore);
            }
        }

        // A "Thick" border draws a 20 px stroke; any other value draws 10 px.
        try {
            if(!idCaptureBorder.equalsIgnoreCase("Thick")){
                strokeWidth = 10.0f;
            }else {
                strokeWidth = 20.0f;
            }

        } catch (Exception ignore) {
            DebugLogger.log(TAG, "Unable to get Border Type " + ignore);
        }

        // greenPaint draws the idle outline, sidesPaint the detected sides and backgroundPaint the
        // area outside the outline. Each paint takes its alpha scaled from 0 to 1 up to 0 to 255.
        overlayView.greenPaint.setColor(idOutlineColorInt);
        overlayView.greenPaint.setAlpha((int)(idOutlineAlpha * 255));

        overlayView.sidesPaint.setColor(detectedIdOutlineColorInt);
        overlayView.sidesPaint.setAlpha((int)(detectedOutlineAlpha * 255));

        overlayView.backgroundPaint.setColor(idOustideOutlineColorInt);
        overlayView.backgroundPaint.setAlpha((int) (outsideOutlineAlpha * 255));
        // The shade and mirroring are off because this is a back-camera document capture.
        overlayView.showShade = false;
        overlayView.mirrored = false;
        overlayView.strokeWidth = strokeWidth;
        exitButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        exitButton.setColorFilter(backButtonColorInt);
        exitButton.setAlpha(backButtonAlpha);
        updateResizeButton();
        resizeOutlineButton.setColorFilter(idOutlineColorInt);
        resizeOutlineButton.setAlpha(idOutlineAlpha);

        titleTextView.setText(pageTitleLabel);
        titleTextView.setTextColor(headerTextColorInt);
        titleTextView.setAlpha(headerTextAlpha);

        hintTextView.setTextColor(textLabelColorInt);
        hintTextView.setAlpha(textLabelAlpha);

        // Visibility of the title, hint and title image follows the SDK's hide flags.
        if(ImageProcessingSDK.hideIdCaptureTitle){
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setVisibility(View.VISIBLE);
        }

        if(ImageProcessingSDK.hideIdCaptureHintMsg){
            hintTextView.setVisibility(View.GONE);
        } else {
            hintTextView.setVisibility(View.VISIBLE);
        }


        if(ImageProcessingSDK.hideIdCaptureTitleImg){
            titleImageView.setVisibility(View.GONE);
        } else {
            titleImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the back-camera session with centre-crop preview and FrameAnalyzer as the per-frame
     * hook, without starting it.
     */
    private Fotoapparat buildFotoapparat() {
        return Fotoapparat
                .with(this)
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .photoResolution(AspectRatioSelectorsKt.standardRatio(CommonUtils.getTotalRAMInMB() > 1024d ? ResolutionSelectorsKt.highestResolution() : ResolutionSelectorsKt.lowestResolution()))
                .lensPosition(LensPositionSelectorsKt.back())
                .focusMode(SelectorsKt.firstAvailable(
                        FocusModeSelectorsKt.continuousFocusVideo(),
                        FocusModeSelectorsKt.autoFocus(),
                        FocusModeSelectorsKt.fixed()
                ))
                .sensorSensitivity(DeviceConfig.highSensitivity ? SensorSensitivitySelectorsKt.highestSensorSensitivity() : SensorSensitivitySelectorsKt.lowestSensorSensitivity())
                .frameProcessor(new FrameAnalyzer())
                .logger(LoggersKt.loggers(LoggersKt.logcat(), LoggersKt.fileLogger(this)))
                .cameraErrorCallback(new CameraErrorListener() {
                    // Camera errors are shown as a Toast containing the exception text; the screen
                    // stays open.
                    @Override
                    public void onError(CameraException e) {
                        Toast.makeText(SlantedIdCapturePortraitActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                .build();
    }

    /**
     * Per-frame pipeline that converts the frame, crops and rotates it, scores light, focus and
     * glare, detects edges along the slanted template, and triggers capture when the slant
     * geometry holds. UI updates go through runOnUiThread.
     */
    private class FrameAnalyzer implements FrameProcessor {

        @Override
        public void process(Frame frame) {
            // Once a result has been sent, frames are ignored so that no second capture starts.
            if (captureDone) return;

            try {

                // Releases the previous frame's native memory before overwriting the reference.
                ImageUtils2.releaseMat(frameMat);
                CommonUtils.callGC();
                frameMat = ImageUtils2.yuvFrameToMat(frame);

                // An empty frame clears the drawn rectangles and is skipped.
                if (frameMat.empty()) {
                    showSegments(new Vector<>(), frameMat);
                    return;
                }

                if (previewRect == null) {
                    previewRect = computeInsetRect(frameMat.width(), frameMat.height());
                }
                Mat croppedFullSize = new Mat();

                // croppedFullSize is a submat view into frameMat. The clone in cropMat keeps its
                // own copy, taken before the rotation below, for the capture button to use.
                croppedFullSize = frameMat.submat(previewRect);
                synchronized (SlantedIdCapturePortraitActivity.this) {
                    ImageUtils2.releaseMat(cropMat);
                    cropMat = croppedFullSize.clone();
                }
                // Landscape sensor frames are turned to portrait so that the overlay reference
                // size and the template quad use portrait coordinates.
                if (frameMat.cols()>frameMat.rows()) {
                    Core.rotate(frameMat, frameMat, Core.ROTATE_90_CLOCKWISE);

                }
                overlayView.referenceWidth = frameMat.width();
                overlayView.referenceHeight = frameMat.height();

                // Insets the analysis rectangle by overlay percentages. The top percentage scales
                // the width and the left percentage scales the height: width 1280 with 10% gives w
                // = 128 and p2.x = 1152.
                int w = (int) (croppedFullSize.width() * overlayView.getTopPercentage() / 100f);
                int h = (int) (croppedFullSize.height() * overlayView.getLeftPercentage() / 100f);

                Point p1 = new Point(w, h);
                Point p2 = new Point(croppedFullSize.width() - w, croppedFullSize.height() - h);
                analysisRect = new Rect(p1, p2);
                // The analysis thread reads this region on its next pass.
                analysisThread.setRoi(analysisRect);

                // In manual-only mode the button is shown, the view is released and no scoring
                // happens.
                if (autoCaptureDisabled) {
                    showCaptureButton();
                    ImageUtils2.releaseMat(croppedFullSize);

                    return;
                }

                Mat resizedFullSize = new Mat();
                Vector<Mat> hsvChannels = new Vector<>();

                // Works on a quarter-size HSV copy of the whole crop. Index 2 of the split
                // channels is the value (brightness) plane.
                Imgproc.resize(croppedFullSize, resizedFullSize, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(resizedFullSize, resizedFullSize, Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(resizedFullSize, resizedFullSize, Imgproc.COLOR_BGR2HSV_FULL);
                Core.split(resizedFullSize, hsvChannels);

                // The same quarter-size HSV conversion is applied to the analysisRect region
                // alone.
                Mat resizedROI = croppedFullSize.submat(analysisRect);
                Mat resizedRoiHsv = new Mat();
                Vector<Mat> roiHsvChannels = new Vector<>();
                Imgproc.resize(resizedROI, resizedRoiHsv, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);

                Imgproc.cvtColor(resizedRoiHsv, resizedRoiHsv, Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(resizedRoiHsv, resizedRoiHsv, Imgproc.COLOR_BGR2HSV_FULL);
                Core.split(resizedRoiHsv, roiHsvChannels);

                // Light is the mean brightness of the whole crop, while focus and glare are
                // measured on the region's brightness plane. Glare is also passed the light and
                // focus scores.
                int lightScore = ImageUtils2.meanIntensity(hsvChannels.get(2));
                int focusScore = ImageUtils2.sharpnessScore(roiHsvChannels.get(2));
                double glarePercent = measureGlare(roiHsvChannels.get(2), true, lightScore, focusScore);

                DebugLogger.log(TAG, "Threshold Light Score: " + lightScore);
                DebugLogger.log(TAG, "Threshold Focus Score: " + focusScore);
                DebugLogger.log(TAG, "Threshold Glare% Score: " + glarePercent);


                Log.d("SKIP_FOTO", "QUAD :::  Focus Score: " + focusScore);
                showScores(lightScore, focusScore, glarePercent);
                // Clears the hint every frame. The analysis thread's onQualityResult then writes a
                // new one.
                showHint("");

                // Template quad size from the portrait frame width. For example, 720 columns give
                // 468 by 260.
                int quadWidth = (int) Math.round((frameMat.cols()) * widthRatio);
                int quadHeight = (int) Math.round(quadWidth / aspectRatio);
                // An empty MatOfPoint2f has a size product of 0, so the slanted template is built
                // only once.
                if (templatePoints.size().width*templatePoints.size().height==0.0) {
                    templatePoints = FrameUtils.buildSlantedQuad(
                            new Size(quadWidth, quadHeight),
                            frameMat.size(),
                            cornerAngle
                    );
                }

                ArrayList<Point> corners = new ArrayList<>();

                List<Point> templatePointList = templatePoints.toList();

                int segmentLength = (int) (quadWidth * segmentRatio);

                ArrayList<ScalableCornerBox> scalableCornerBoxes = new ArrayList<>();
                // Detects edges along each template side at analysisScale. Each returned
                // ScalableCornerBox carries a scale that is compared against ratioThreshold.
                SlantEdgeDetector slantEdgeDetector = new SlantEdgeDetector(analysisScale);
                scalableCornerBoxes = slantEdgeDetector.detectEdges(frameMat,templatePointList,segmentLength,ratioThreshold);

                boolean highScoreScales = true;
                // Adds one EdgeSegment per side, marked as matched when its scale beats
                // ratioThreshold. Side i runs from template point i to point i+1, and the modulo
                // closes the shape, so with four points side 3 runs from point 3 back to point 0.
                for (int i = 0; i < scalableCornerBoxes.size(); i++) {
                    ScalableCornerBox corner = scalableCornerBoxes.get(i);
                    highScoreScales = highScoreScales && corner.scale > ratioThreshold;

                    boolean isSteep = corner.scale > ratioThreshold;

                    overlayView.quadSegments.add(new Segment(isSteep, templatePointList.get(i), templatePointList.get((i + 1) % templatePointList.size()), segmentLength));
                    overlayView.cornerPoints = slantEdgeDetector.corners;
                }

                // The detector's corners are read in the order top-left, top-right, bottom-left,
                // bottom-right. Fewer than four corners throws, the generic catch below logs it,
                // and the frame is dropped.
                Point tL = slantEdgeDetector.corners.get(0);
                Point tR = slantEdgeDetector.corners.get(1);
                Point bL = slantEdgeDetector.corners.get(2);
                Point bR = slantEdgeDetector.corners.get(3);

                // The card counts as slanted when opposite corners sit at matching heights and both widths are similar
                double topTolerance = 15;
                double bottomTolerance = 15;
                double sideTolerance = 0.7;
                double rightHeight = bR.y;
                double leftHeight = bL.y;
                double leftHeightHigh = leftHeight + topTolerance;
                double leftHeightLow = leftHeight - topTolerance;
                double widthLeft = (bR.x - bL.x);
                double widthRight = (tR.x - tL.x);

                boolean isTopSlanded = false;
                boolean isBottomSlanded = false;
                boolean isRightLeftSlanded = false;

                // Strict ±15 px band: with bR.y = 400, tL.y = 410 sets isTopSlanded and tL.y = 415
                // does not.
                if ((rightHeight - bottomTolerance) < tL.y && (rightHeight + bottomTolerance) > tL.y) {
                    isTopSlanded = true;
                }
                // The same strict ±15 px band, checking tR.y against bL.y.
                if (leftHeightLow < tR.y && leftHeightHigh > tR.y) {
                    isBottomSlanded = true;
                }

                // widthLeft is measured between the bottom corners and widthRight between the top
                // corners. Both must be positive, and the smaller must exceed 70% of the larger:
                // 300 and 240 pass because 240 > 210, while 300 and 200 fail.
                if (widthLeft > 0 && widthRight > 0) {
                    if (widthLeft > widthRight) {
                        if (widthRight > (widthLeft * sideTolerance)) {
                            isRightLeftSlanded = true;
                        }
                    } else {
                        if (widthLeft > (widthRight * sideTolerance)) {
                            isRightLeftSlanded = true;
                        }
                    }
                }

                Log.d("SLANT","SLANT Upper: "+ isTopSlanded + " Lower: "+ isBottomSlanded + " RightLeft: "+ isRightLeftSlanded);

                // All three checks must hold. The overlay is then switched to its detected state
                // and the analysisRect crop of cropMat goes to onFrame with this frame's scores;
                // the two Mats in AnalysisResult are new and empty.
                if(isTopSlanded && isBottomSlanded && isRightLeftSlanded){
                    onDocumentState(true);
                    onFrame(cropMat.submat(analysisRect), new AnalysisResult(new Mat(), new Mat(), focusScore, lightScore, glarePercent));
                }

                // Frees this frame's temporaries. resizedROI and croppedFullSize are views, so
                // releasing them drops only their headers.
                ImageUtils2.releaseMat(resizedFullSize);
                ImageUtils2.releaseMats(hsvChannels);
                ImageUtils2.releaseMat(croppedFullSize);

                ImageUtils2.releaseMat(resizedRoiHsv);
                ImageUtils2.releaseMats(roiHsvChannels);
                ImageUtils2.releaseMat(resizedROI);

                // Draws whatever rectangles the analysis thread last reported.
                showSegments(analysisThread.getLastRects(), null);

            } catch (CvException cvException) {
                DebugLogger.error(TAG, "SlantedIdCapturePortraitActivity.processFrame exc : " + cvException);
            } catch (Exception e) {
                DebugLogger.error(TAG, "SlantedIdCapturePortraitActivity.processFrame exc : " + e);
            }
        }
    }

    /**
     * Both rectangles equal (0, 0, w, h), so top and left are 0. The result is Rect(0, 0, w, h),
     * the whole frame: for 1280 by 720, 0 * 100 / 720 = 0 and the width stays 1280 - 0.
     */
    private Rect computeInsetRect(int w, int h) {
        android.graphics.Rect outer = new android.graphics.Rect(0, 0, w, h);

        android.graphics.Rect textHintRect = new android.graphics.Rect(0, 0, w, h);
        int topY = textHintRect.top;
        int leftY = textHintRect.left;
        int bottomY = textHintRect.bottom;
        int rightY = textHintRect.right;

        topY = Math.abs(topY) * 100 / bottomY;
        leftY = Math.abs(leftY) * 100 / rightY;

        topY = topY * outer.right / 100;
        leftY = leftY * outer.bottom / 100;

        return new Rect(topY, leftY, outer.right - topY * 2, outer.bottom - leftY * 2);

    }

    /**
     * Stores the four corner values on the overlay without redrawing. They appear on the next
     * invalidate, for example from showSegments.
     */
    @Override
    public void onGlareCorners(final int tL, final int tR, final int bL, final int bR) {
        overlayView.glareTopLeft = tL;
        overlayView.glareTopRight = tR;
        overlayView.glareBottomLeft = bL;
        overlayView.glareBottomRight = bR;
    }

    /**
     * Stores the corner scores on the overlay for the next redraw; this callback does not
     * invalidate.
     */
    @Override
    public void onSharpnessCorners(int topLeft, int topRight, int bottomLeft, int bottomRight) {
        overlayView.focusTopLeft = topLeft;
        overlayView.focusTopRight = topRight;
        overlayView.focusBottomLeft = bottomLeft;
        overlayView.focusBottomRight = bottomRight;
    }

    /**
     * Runs on the UI thread because it touches views. The outline size sets the overlay's inner
     * rectangle and the screen size its outer one.
     */
    private void applyTemplateLayout(final int screenWidth, final int screenHeight, final FormKeyManager config, final float previewScale) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                outlineRect = computeOutlineRect(screenWidth, screenHeight, config);

                overlayView.innerRect = new RectF(0, 0, outlineRect.width, outlineRect.height);

                overlayView.setTemplate(config);
                overlayView.showFaceOverlay = true;
                overlayView.showDetectedRects = true;
                overlayView.outerRect = new RectF(0, 0, screenWidth, screenHeight);
                overlayView.invalidate();

                // The hint is limited to 95% of the outline width, so an outline 930 px wide gives
                // an 883 px hint.
                hintTextView.setWidth((int) (overlayView.innerRect.width() * 0.95f));
            }
        });
    }

    /**
     * Fits the template to the width first; computeOutlineRectFit falls back to fitting the height
     * when the outline would be too tall.
     */
    private Rect computeOutlineRect(int w, int h, FormKeyManager config) {
        return computeOutlineRectFit(w, h, config, true);
    }

    /**
     * Returns a rectangle centred in w by h with the template's aspect ratio. It normally spans
     * 93% of the width, or 85% on screens above size 6 when the template is taller than it is
     * wide.
     */
    private Rect computeOutlineRectFit(int w, int h, FormKeyManager config, boolean scaleToWidth) {
        double rw = 0;
        double rh = 0;
        double ratio = config.getRatio();

        double percent = 0.93;
        if (screenSize > 6 && templateHeight > templateWidth) {
            percent = 0.85;
        }

        // Width fit: rw = w * percent and rh = rw / ratio. Height fit: rh = h * percent and
        // rw = rh * ratio.
        if (scaleToWidth) {
            rw = w * percent;
            rh = rw / ratio;
        } else {
            rh = h * percent;
            rw = rh * ratio;

        }

        Point tL = new Point((w - rw) / 2, (h - rh) / 2);
        Point bR = new Point(tL.x + rw, tL.y + rh);

        // Example: for w = 1000, h = 600 and ratio 1.5, the width fit gives 930 by 620 and tL.y =
        // -10, so the height fit gives rh = 558, rw = 837 and tL = (81.5, 21). That branch always
        // yields a positive tL.y, so the recursion stops after one step.
        if (tL.y < 0) {
            // Too wide for the screen, scale by height instead
            return computeOutlineRectFit(w, h, config, false);
        } else {
            return new Rect(tL, bR);
        }
    }

    /**
     * Clones the plane and turns it by two quarter turns, which is 180 degrees. When fullFrame is
     * false the centred outline is cropped, and the glare percentage is then computed with the
     * light and focus scores. This class only calls it with fullFrame true.
     */
    private double measureGlare(Mat src, boolean fullFrame, int lightScore, int focusScore) {
        Mat srcClone = src.clone();
        Mat flippedMat = ImageUtils2.rotateMatQuarterTurns(srcClone, 2);
        if (!fullFrame) {
            Rect outlineRect = computeOutlineRect(flippedMat.width(), flippedMat.height(), templateConfig);
            flippedMat = new Mat(flippedMat, outlineRect);
        }
        double glare = ImageUtils2.glarePercentage(flippedMat, lightScore, focusScore);
        ImageUtils2.releaseMat(flippedMat);
        ImageUtils2.releaseMat(srcClone);
        return glare;
    }

    /**
     * Only the segment list is used; the Mat argument is ignored. The list is swapped in on the UI
     * thread before the redraw.
     */
    private void showSegments(final Vector segments, final Mat rgbaFrame) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.detectedRects = segments;
                overlayView.invalidate();
            }
        });
    }

    /**
     * Zero-pads light and focus to three digits and glare to two, rounding the glare fraction: 7
     * becomes "007" and 4.6 becomes "05".
     */
    private void showScores(final int lightScore, final int focusScore, final double glarePercent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NumberFormat formatter = new DecimalFormat("000");
                String lightText = formatter.format(lightScore);
                String focusText = formatter.format(focusScore);
                formatter = new DecimalFormat("00");
                String glareText = formatter.format(glarePercent);
                String hint = lightLabel+": " + lightText + " "+focusLabel+": " + focusText + " "+ glareLabel+"%: " + glareText;
                debugTextView.setText(hint);
            }
        });
    }

    /**
     * Posts the text to the UI thread, so it is safe to call from the frame or analysis thread.
     */
    private void showHint(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hintTextView.setText(s);
            }
        });
    }

    /**
     * Snippet captures are stored as base64 with newlines stripped via SessionStore, and
     * SnippetCaptureActivity is opened. Every other type puts the bitmap into the shared static
     * field and opens ImagePreviewActivity with the metadata. Both paths pass the original bundle
     * and finish this screen.
     */
    private void launchNextScreen(Bitmap result) {
        if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
            SessionStore.setSnippetImage(ImageUtils2.stripNewlines(ImageUtils2.bitmapToBase64(result)));
            Intent snippetCaptureIntent = new Intent(SlantedIdCapturePortraitActivity.this, SnippetCaptureActivity.class);
            snippetCaptureIntent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE",configBundle);
            startActivity(snippetCaptureIntent);
            finish();
        } else {
            SkipImageProcessingActivity.capturedBitmap = result;
            Intent imagePreviewActivityIntent = new Intent(SlantedIdCapturePortraitActivity.this, ImagePreviewActivity.class);
            imagePreviewActivityIntent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE",configBundle);
            imagePreviewActivityIntent.putExtra("IMAGE_CONFIG_DATA",imageConfig.toString());
            startActivity(imagePreviewActivityIntent);
            finish();
        }
    }

    /**
     * The paint changes run on the caller's thread and only the redraw is posted to the UI thread.
     * A false state turns the sides off but leaves whatever background colour was last set.
     */
    @Override
    public void onDocumentState(boolean detected) {
        if (detected) {
            overlayView.backgroundPaint.setColor(detectedOutsideColor);
            overlayView.backgroundPaint.setAlpha((int) (detectedOutsideAlpha * 255));
        }

        overlayView.setSidesOn(detected);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.invalidate();
            }
        });

    }

    /**
     * The four glare flags are stored on the overlay without a redraw and show on the next
     * invalidate.
     */
    @Override
    public void onGlareResult(final boolean flagTopLeft, final boolean flagTopRight, final boolean flagBottomLeft, final boolean flagBottomRight) {

        overlayView.flagTopLeft = flagTopLeft;
        overlayView.sideFlagTopRight = flagTopRight;
        overlayView.sideFlagBottomLeft = flagBottomLeft;
        overlayView.sideFlagBottomRight = flagBottomRight;

    }

    /**
     * Glare takes priority over blur, and the alignment prompt shows only when neither is flagged.
     * showHint posts to the UI thread again on its own.
     */
    @Override
    public void onQualityResult(final boolean catchGlare, final boolean catchBlur) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (catchGlare) {
                    showHint(tooMuchGlareLabel);
                } else if (catchBlur) {
                    showHint(outOfFocusLabel);
                } else {
                    showHint(alignLabel);
                }
            }
        });
    }

    /**
     * Turns an accepted frame into the final capture, recording its scores in the metadata with
     * "Y".
     */
    @Override
    public void onFrame(Mat frame, final AnalysisResult result) {
        Log.d("SDK", ":::::::::::::::sendSuccessResult");
        final Mat finalFrame = frame;
        try {
            DecimalFormat df = new DecimalFormat("#.00");
            // "#.00" keeps two decimals and may drop the leading zero: 3.456 becomes "3.46" and
            // 0.5 becomes ".50".
            String formattedGlare = df.format(result.glarePercent);
            imageConfig = ImagePreviewActivity.buildMetaDataJson(String.valueOf(result.lightScore), String.valueOf(result.focusScore), formattedGlare, "Y", String.valueOf(CommonUtils.getEndTime()));

            // Set before the slow conversion so that frames arriving in the meantime are ignored.
            captureDone = true;
            // Converts the Mat to an ARGB bitmap, compresses it to sizeLimit through base64, and
            // decodes it again before the optional rotation.
            Bitmap resultBitmap = ImageUtils2.decodeBase64ToBitmap(ImageUtils2.compressToSizeBase64(SlantedIdCapturePortraitActivity.this,
                    ImageUtils2.matToBitmapArgb(finalFrame), ImageUtils2.sizeLimit));
            if (rotateCapture) {
                resultBitmap = ImageUtils2.rotateBitmap(resultBitmap, 90);
            }

            launchNextScreen(resultBitmap);
        } catch (Exception ex) {
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception ::: " + ex);
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception occurred continuing process");
            captureDone = false;
            onDocumentState(false);
        }
    }

    @Override
    public void onFrameFinal(Mat frame, AnalysisResult result, boolean caputred) {
        // Not used by this screen
    }

    /**
     * Reports a non-capture outcome to the host and closes the screen. Only IMAGE_NOT_CAPTURED and
     * PERMISSION_NOT_GRANTED produce a callback, each with an empty response map. The listener is
     * the image-processing response listener when one is registered, otherwise the generic SDK
     * listener cast to the interface that matches imageType.
     */
    public void sendResultCode(final ResponseStatusCode statusCode) {
        // Stops frame analysis before the callback is posted.
        captureDone = true;
        if(ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null){

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (statusCode == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        HashMap<String, String> response = new HashMap<>();

                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT.toString())
                                || imageType.equals(ImageType.BACK.toString())
                                || imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString())
                                || imageType.equals(ImageType.BACK_SECONDARY.toString())
                                || imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    } else if (statusCode == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
                        HashMap<String, String> response = new HashMap<>();

                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT.toString())
                                || imageType.equals(ImageType.BACK.toString())
                                || imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString())
                                || imageType.equals(ImageType.BACK_SECONDARY.toString())
                                || imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                    }
                }
            });

        } else {
            // The generic SDK listener path: the cast must match imageType, so a listener of
            // another type throws ClassCastException on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (statusCode == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        HashMap<String, String> response = new HashMap<>();

                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT.toString())
                                || imageType.equals(ImageType.BACK.toString())
                                || imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString())
                                || imageType.equals(ImageType.BACK_SECONDARY.toString())
                                || imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    } else if (statusCode == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
                        HashMap<String, String> response = new HashMap<>();

                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT.toString())
                                || imageType.equals(ImageType.BACK.toString())
                                || imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString())
                                || imageType.equals(ImageType.BACK_SECONDARY.toString())
                                || imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                    }

                }
            });

        }
        // finish() runs right away, before the posted listener callback has run.
        finish();
    }

    /**
     * Closes the progress dialog after a manual photo; any exception is only logged.
     */
    private void dismissProgressDialog() {
        try {
            if (null != progressDialog || progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        } catch (Exception e) {
            Log.d(TAG, "" + e);
        }
    }

    /**
     * Leaving the screen goes only through the exit button, which reports IMAGE_NOT_CAPTURED, or
     * through a terminal result.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

}
