package com.fenmevia.imageprocessing;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.CalveRia.Component;
import com.CalveRia.GenerateTemplateTask;
import com.CalveRia.GenerateXsltTask;
import com.CalveRia.GetTemplateInfoTask;
import com.CalveRia.OCRLayoutDefs;
import com.CalveRia.XsltFormat;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.fenmevia.acquisitionapp.views.OverlayView;
import com.fenmevia.appit.WebConstants;
import com.fenmevia.client.AutoImageCaptureListener;
import com.fenmevia.client.BankStatementResultListener;
import com.fenmevia.client.BirthCertificateResultListener;
import com.fenmevia.client.GenericDocumentResultListener;
import com.fenmevia.client.IdType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ProofOfAddressResultListener;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.SnippetCaptureResultListener;
import com.fenmevia.snippet.SnippetCaptureActivity;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.LanguageUtils;
import com.fenmevia.utils.PreferenceUtils;
import com.belralor.com.AnalysisResult;
import com.belralor.com.DeviceConfig;
import com.belralor.com.DebugLogger;
import com.belralor.com.FormKeyManager;
import com.belralor.com.ImageUtils;
import com.belralor.com.ImageUtils2;
import com.belralor.com.MaskFormatter;
import com.belralor.com.MrzParser;
import com.belralor.com.ProcessingState;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Serves two callback roles: OverlayView reports its canvas size through onCanvasSizeChanged, and the
 * analysis thread reports detection, quality and final frames through the QuadCallback methods,
 * several of which arrive off the UI thread and post their view work with runOnUiThread.
 */
public class SkipImageProcessingFotoapparat extends AppCompatActivity
        implements DocumentDetectionThread.QuadCallback, OverlayView.CanvasSizeListener {

    /**
     * Public and static, so its value outlives one activity instance and can be changed from
     * outside; both handleCapturedBitmap and FrameAnalyzer read it before they start a
     * BarcodeScanTask.
     */
    public static boolean allowBarcodeScan = true;
    private Bundle bundle;
    private ImageButton exitPortraitButton;
    private ImageButton exitLandscapeButton;
    private ImageView titleImageView;
    private TextView hintTextView;
    private TextView headerTitleView;
    private TextView headerLandscapeView;
    private TextView headerPortraitHintView;
    private TextView secondaryTitleView;
    private TextView secondaryHintView;
    private TextView centerPortraitView;
    private TextView centerTitleView;
    private TextView bottomLandscapeHintView;
    private TextView bottomLandscapeTitleView;
    private TextView bottomPortraitTitleView;
    private TextView bottomPortraitHintView;
    private TextView debugInfoView;
    private ImageButton resizeOutlineButton;
    private Camera.Size cameraSize = null;
    private double screenSize;
    private View processingLayout;
    private ImageButton captureButton;
    private boolean manualCapture = false;
    private CameraView cameraView;
    private ImageView cameraPreviewImage;

    private OverlayView overlayView;
    private Fotoapparat camera;
    private AtomicBoolean frameReady = new AtomicBoolean(false);
    /**
     * Template size used for the overlay and for cropping: onCreate puts the width in denominator
     * and the height in numerator, and calcIdRect derives the on-screen rectangle from its ratio.
     */
    private FormKeyManager previewSize;
    /**
     * Released as a set of Mats in onPause; nothing else in the frame path writes to it.
     */
    private Vector detectedContour = new Vector<>();
    private boolean outlineDetected = false;
    private Rect idRect;
    /**
     * Once true, FrameAnalyzer.process returns at once, so no further frames are scored. It is set
     * by onFrame and sendFailureResult, and cleared again whenever OCR fails or a retry is needed
     * so scanning resumes.
     */
    private boolean resultReady = false;
    private Timer captureTimer;
    /**
     * Lets only one ML Kit request run at a time. It is cleared on recognition failure and in the
     * retry branch; on the branch that sends the result it stays set, because the activity then
     * finishes.
     */
    private boolean textRecognitionRunning;
    private String extractedData;
    private TemplateInfo templateInfo;
    private int frameCounter = 0;
    private int pendingCount = 0;
    private ProgressDialog progressDialog;
    /**
     * Target of the YUV conversion for every frame; FrameAnalyzer releases it at the start of each
     * call, so any submat taken from it is only good until the next frame.
     */
    private Mat rgbFrameMat;
    /**
     * Independent clone of the cropped frame, kept so the manual capture button can cut the ROI
     * out of the latest frame without taking a new photo.
     */
    private Mat cropFrame;
    /**
     * Only released in onPause; nothing shown here fills it.
     */
    private Mat frameBuffer;
    /**
     * Set to 0.8 in onCreate; FrameAnalyzer uses it as the current scale while the outline is
     * expanded and 1.0 otherwise, and stores that value in preferences.
     */
    private float cropScale;
    private float borderWidth;
    /**
     * Computed lazily from the first frame's size and then reused for every later frame, so it
     * assumes the frame size and canvas size stay the same for the life of the activity.
     */
    private Rect frameCropRect;
    /**
     * Region of interest inside the cropped frame, rebuilt on every frame from the overlay's edge
     * percentages and handed to the analysis thread with setRoi. startCamera passes whatever value
     * it holds at that time, which is unset before the first frame.
     */
    private Rect roiRect;
    /**
     * Size of the overlay canvas reported by onCanvasSizeChanged, not the camera frame size;
     * calcCropRect and positionOverlay both rely on it.
     */
    private int cameraWidth;
    private int cameraHeight;
    private int lastWidth;
    private int lastHeight;
    /**
     * Quality thresholds: a frame passes only if light score is above minLightScore, focus score
     * is above minFocusScore and glare percent is at most maxGlarePercent. blurThreshold is only
     * forwarded to the analysis thread.
     */
    private int minLightScore = 60;
    private int minFocusScore = 15;
    private int blurThreshold = 25;
    private int maxGlarePercent = 5;
    private boolean portrait = true;
    /**
     * Default template size in pixels (1170 by 830); the bundle may replace both, and they feed
     * previewSize and the MRZ template.
     */
    private int idWidth = 1170;
    private int idHeight = 830;
    /**
     * In auto mode the capture button appears after this many seconds, scheduled in milliseconds
     * as seconds times 1000, so 30 gives 30000.
     */
    private int captureTimeoutSeconds = 30;

    /**
     * Colours are hex strings without a leading '#'; initViews adds the '#' before
     * Color.parseColor, and a blank or unparsable value leaves the colour at 0, which is fully
     * transparent.
     */
    private String idOutlineColor = "FFAD36";
    private String detectedIdOutlineColor = "6EB24C";
    private String idOutsideOutlineColor = "487D95";
    private String detectedIdOutsideOutlineColor = "487D95";
    private String backButtonColor = "487D95";
    private String textLabelColor = "FFFFFF";
    private String headerTextLabelColor = "FFFFFF";
    private String countryId;
    private String stateId;
    private String idType;
    private String headerTextLabelSize = "";
    private String textLabelSize = "";
    private String captureButtonColor = "";

    /**
     * Alphas range from 0 to 1 and are multiplied by 255 for the paints, so 1.0 gives 255 and 0.5
     * gives 127 after truncation.
     */
    private float idOutlineAlpha = 1f;
    private float detectedIdOutlineAlpha = 1f;
    private float idOutsideOutlineAlpha = 1f;
    private float detectedIdOutsideOutlineAlpha = 1f;
    private float backButtonAlpha = 1f;

    private float textLabelAlpha = 1f;
    private float headerTextLabelAlpha = 1f;
    private float captureButtonAlpha = 1f;
    /**
     * Parsed form of detectedIdOutsideOutlineColor; onDocumentState(true) swaps it into the
     * overlay's background paint.
     */
    private int detectedOutsideColor = 0;
    /**
     * Compared with the current scale on each frame, together with lastWidth and lastHeight, to
     * decide whether to write the camera size preferences.
     */
    private float lastAspectRatio = 0f;
    private String[] tabletModels = {"SM-T355Y", "KOB-L09"};
    /**
     * Whether the outline uses cropScale or full scale; restored from and saved to the
     * ID_CAPTURE_OUTLINE_SIZE preference.
     */
    private boolean outlineExpanded = true;
    /**
     * Queue shared with the analysis thread: FrameAnalyzer adds an AnalysisResult for each frame
     * that passes quality checks, and onPause clears it.
     */
    private ProcessingState frameQueue = new ProcessingState();
    /**
     * A new thread is built by startCamera unless one is still running, so each resume gets a fresh thread.
     */
    private DocumentDetectionThread analysisThread = null;
    /**
     * Frame and result saved by onFrameFinal for fast mode, so FrameAnalyzer or the barcode timer
     * can call onFrame with them later.
     */
    private AnalysisResult lastResult;
    private Mat lastFrame;
    /**
     * Metadata JSON sent to ImagePreviewActivity as IMAGE_CONFIG_DATA: onFrame fills in the three
     * scores with flag "Y", and the manual capture path passes nulls with flag "N".
     */
    private JSONObject imageConfig = new JSONObject();
    private String typefaceType = "DEFAULT";
    private String headerTypefaceType = "DEFAULT";
    private int typefaceStyle = Typeface.NORMAL;
    private int headerTypefaceStyle = Typeface.NORMAL;
    /**
     * "Thick", in any case, gives a 20-pixel overlay stroke; any other value gives 10.
     */
    private String idCaptureBorder = "Thick";
    /**
     * Enabled in onCreate when an XSLT barcode format exists for the country, state and id type.
     * loadTemplateInfo clears it again when MRZ is also available, and the combined case runs as
     * barcodeMrzMode.
     */
    private boolean scanBarcode = false;

    /**
     * Forwarded to the analysis thread as one of its constructor arguments.
     */
    private int maxBarcodeScan = 5;

    private String imageType;
    private XsltFormat xsltFormat;
    /**
     * Set by onFrameFinal. While true, the capture button is never shown, showMessage always shows
     * the scan-barcode text, and FrameAnalyzer stops queueing frames and waits for barcode data
     * instead.
     */
    private boolean fastMode = false;

    private String tooDarkMessage;
    private String outOfFocusMessage;
    private String tooMuchGlareMessage;
    private String barcodeAlignMessage;
    private String barcodeMrzErrorMessage;
    private String barcodeNotFoundMessage;
    private boolean labelShadowEnabled = true;
    /**
     * After loadTemplateInfo these two are never both true: barcode plus MRZ becomes
     * barcodeMrzMode and clears mrzMode.
     */
    private boolean barcodeMrzMode = false;
    private boolean mrzMode = false;
    private OCRLayoutDefs ocrLayoutDefs;
    /**
     * onFrame runs OCR on a frame only while mrzScanCount is at most maxMrzScanCount. Each OCR
     * pass that neither checks nor sends adds one, so once the budget is used up, frames go
     * straight to handleCapturedBitmap.
     */
    private int maxMrzScanCount = 10;
    private int mrzScanCount;

    private int maxBarcodeScanCount = 10;
    private int defaultBarcodeScanCount;

    private int maxMrzBarcodeScanCount = 10;
    private int defaultMrzBarcodeScanCount;

    private String titleText;
    private String captureBarcodeMessage;
    private String scanBarcodeMessage;
    private String lightLabel;
    private String focusLabel;
    private String glareLabel;
    private String alignDocumentMessage;
    /**
     * Latest preview frame converted for the background barcode scan; a new one is made on each
     * qualifying frame while no scan is running.
     */
    private Bitmap barcodeBitmap;
    Map extraParams = new LinkedHashMap<>();
    /**
     * Counts qualifying frames on which barcode data was already stored. When it reaches 5 the
     * stored data is cleared and the count restarts, so after five such frames the sixth wipes the
     * data and forces a fresh read.
     */
    private int barcodeRetryCount;
    /**
     * Ten-second fallback from onFrameFinal that calls onFrame with the saved frame if no barcode
     * data arrives first.
     */
    private Timer barcodeExtractionTimer;
    /**
     * Set before a BarcodeScanTask is started and cleared in onPostExecute, so FrameAnalyzer never
     * starts a second scan while one is running.
     */
    private boolean barcodeScanRunning;

    /**
     * Reads every setting from the SKIP_IMAGE_PROCESSING_BUNDLE extra before building any views,
     * because initViews, loadTemplateInfo and the overlay all read these fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is inflated, so the SDK language is applied to the base context
        // first.
        LanguageUtils.updateLanguage(getBaseContext(), ImageProcessingSDK.getLanguage());
        // Keeps the screen awake for the whole capture, since in auto mode the user may hold still
        // for a long time without touching it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.skip_image_processing_fotoapparat);
        this.getSupportActionBar().hide();
        screenSize = CommonUtils.getDeviceScreenSize(SkipImageProcessingFotoapparat.this);

        // Called once here; the later CommonUtils.getEndTime() values are what goes into the image
        // metadata JSON.
        CommonUtils.markStartTime();

        cropScale = 0.8f;
        // The bundle extra is required: every line below reads from it without a null check.
        bundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
        // imageType is later compared with equals and equalsIgnoreCase without null checks, so the
        // bundle must supply it.
        imageType = bundle.getString(WebConstants.IMAGE_TYPE);
        idWidth = bundle.getInt(WebConstants.ID_WIDTH, idWidth);
        idHeight = bundle.getInt(WebConstants.ID_HEIGHT, idHeight);
        manualCapture = bundle.getBoolean(WebConstants.MANUAL_CAPTURE, manualCapture);
        captureTimeoutSeconds = bundle.getInt(WebConstants.AUTO_CAPTURE_TIMEOUT_SECS, captureTimeoutSeconds);
        minLightScore = bundle.getInt(WebConstants.LIGHT_SCORE, minLightScore);
        minFocusScore = bundle.getInt(WebConstants.FOCUS_SCORE, minFocusScore);
        blurThreshold = bundle.getInt(WebConstants.FOCUS_THRESHOLD, blurThreshold);
        maxGlarePercent = bundle.getInt(WebConstants.MAX_GLARE_PERCENT, maxGlarePercent);
        portrait = bundle.getBoolean(WebConstants.ID_PORTRAIT, portrait);
        idOutlineColor = bundle.getString("ID_OUTLINE_COLOR", idOutlineColor);
        idOutlineAlpha = bundle.getFloat("ID_OUTLINE_ALPHA", idOutlineAlpha);
        detectedIdOutlineColor = bundle.getString("DETECTED_ID_OUTLINE_COLOR", detectedIdOutlineColor);
        detectedIdOutlineAlpha = bundle.getFloat("DETECTED_ID_OUTLINE_ALPHA", detectedIdOutlineAlpha);
        idOutsideOutlineColor = bundle.getString("ID_OUTSIDE_OUTLINE_COLOR", idOutsideOutlineColor);
        idOutsideOutlineAlpha = bundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", idOutsideOutlineAlpha);
        detectedIdOutsideOutlineColor = bundle.getString("DETECTED_ID_OUTSIDE_OUTLINE_COLOR", detectedIdOutsideOutlineColor);
        detectedIdOutsideOutlineAlpha = bundle.getFloat("DETECTED_ID_OUTSIDE_OUTLINE_ALPHA", detectedIdOutsideOutlineAlpha);
        typefaceType = bundle.getString("TYPEFACE_TYPE", typefaceType);
        typefaceStyle = bundle.getInt("TYPEFACE_STYLE", typefaceStyle);
        backButtonColor = bundle.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = bundle.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);
        textLabelColor = bundle.getString("TEXT_LABEL_COLOR", textLabelColor);
        textLabelAlpha = bundle.getFloat("TEXT_LABEL_ALPHA", textLabelAlpha);
        headerTextLabelColor = bundle.getString("HEADER_TEXT_LABEL_COLOR", headerTextLabelColor);
        headerTextLabelAlpha = bundle.getFloat("HEADER_TEXT_LABEL_ALPHA", headerTextLabelAlpha);
        headerTextLabelSize = bundle.getString("HEADER_TEXT_LABEL_SIZE", headerTextLabelSize);
        textLabelSize = bundle.getString("TEXT_LABEL_SIZE", textLabelSize);
        headerTypefaceType = bundle.getString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
        headerTypefaceStyle = bundle.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);
        idCaptureBorder = bundle.getString("ID_CAPTURE_BORDER", idCaptureBorder);
        countryId = bundle.getString("country_id", countryId);
        stateId = bundle.getString("state_id", stateId);
        idType = bundle.getString("id_type", idType);
        maxBarcodeScan = bundle.getInt("maxBarcodeScan", maxBarcodeScan);
        labelShadowEnabled = bundle.getBoolean("labelShadeEnable", labelShadowEnabled);
        captureButtonColor = bundle.getString("idCaptureButtonColor", captureButtonColor);
        captureButtonAlpha = bundle.getFloat("idCaptureButtonAlpha", captureButtonAlpha);

        maxMrzScanCount = bundle.getInt("maxMRZScanCount", maxMrzScanCount);
        maxBarcodeScanCount = bundle.getInt("maxBarcodeScanCount", defaultBarcodeScanCount);
        maxMrzBarcodeScanCount = bundle.getInt("maxMRZBarcodeScanCount", defaultMrzBarcodeScanCount);

        // At this point xsltFormat is still null, so loadLabels takes its else branch and sets the
        // generic scan-barcode message.
        loadLabels();

        // Looks up the barcode template for this document. A non-null result turns on barcode
        // scanning, and the shared static barcodeExtractData is emptied so data from an earlier
        // capture is not carried over.
        xsltFormat = GenerateXsltTask.getXsltNodeForBarcode(countryId, stateId, idType, GenerateXsltTask.convertImageType(imageType));

        if (xsltFormat != null) {
            GenerateXsltTask.barcodeExtractData = "";
            scanBarcode = true;
            loadLabels();
        }

        // Must run after scanBarcode is known, because loadTemplateInfo merges barcode and MRZ
        // scanning into barcodeMrzMode and may change mrzMode.
        templateInfo = loadTemplateInfo();

        // Both branches give the same numbers, because loadTemplateInfo copies idWidth and
        // idHeight into the template: the width goes to denominator and the height to numerator.
        if (mrzMode) {
            previewSize = new FormKeyManager();
            previewSize.denominator = templateInfo.templateWidth;
            previewSize.numerator = templateInfo.templateHeight;
        } else {
            previewSize = new FormKeyManager();
            previewSize.denominator = idWidth;
            previewSize.numerator = idHeight;
        }
        // Frees the bitmap an earlier capture left in the shared static field; sendImageResult
        // puts the new one there.
        if ((SkipImageProcessingActivity.capturedBitmap != null) && !SkipImageProcessingActivity.capturedBitmap.isRecycled())
            SkipImageProcessingActivity.capturedBitmap.recycle();
        // Runs last, because it reads the colours, alignment settings, modes and templateInfo set
        // above.
        initViews();
    }

    /**
     * Stops the camera, releases the OpenCV buffers, empties the shared queue and stops the
     * analysis thread, then cancels both timers so none of them fires after the screen goes away.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // All camera and Mat cleanup shares one try, so an exception at any step skips the rest of
        // this block. The timers have their own try blocks, so they are still cancelled.
        try {
            if (camera != null)
                camera.stop();
            ImageUtils2.releaseMat(rgbFrameMat);
            ImageUtils2.releaseMat(frameBuffer);
            ImageUtils2.releaseMats(detectedContour);
            ImageUtils2.releaseMat(cropFrame);
            this.frameQueue.clear();
            this.analysisThread.running.set(false);
        } catch (Throwable t) {
            DebugLogger.error("SKIP_FOTO", "SkipImageProcessingFotoapparat.onPause exc : " + t);
        }
        // Stops the pending task that would reveal the capture button after the timeout.
        try {
            if (captureTimer != null)
                captureTimer.cancel();
        } catch (Exception ignore) {
            DebugLogger.error("SKIP_FOTO", "SkipImageProcessingFotoapparat.onPause myTimer : " + ignore);
        }
        // Stops the ten-second barcode fallback, which would otherwise call onFrame with a frame
        // whose buffers were released above.
        try {
            if (barcodeExtractionTimer != null)
                barcodeExtractionTimer.cancel();
        } catch (Exception ignore) {
            DebugLogger.error("SKIP_FOTO", "SkipImageProcessingFotoapparat.onPause barcodeExtractionTimer : " + ignore);
        }
        CommonUtils.callGC();
    }

    /**
     * Matches the request made with code 0 in onResume. An empty result, as when the request is
     * interrupted, does nothing; a grant starts the camera; a denial reports
     * PERMISSION_NOT_GRANTED, which also finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startCamera();
                else {
                    this.sendFailureResult(ResponseStatusCode.PERMISSION_NOT_GRANTED);
                }
            }
        }
    }

    /**
     * Runs on every return to the foreground. Since onPause stops the thread and camera, each
     * resume either starts them again or asks for permission first, and a later grant comes back
     * through onRequestPermissionsResult.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // In auto mode the capture button appears after the timeout as a fallback. The timer
        // thread calls showCaptureButton, which posts the change to the UI thread.
        if (!manualCapture) {
            try {
                TimerTask myTask = new TimerTask() {
                    @Override
                    public void run() {
                        showCaptureButton();
                    }
                };
                captureTimer = new Timer();
                captureTimer.schedule(myTask, captureTimeoutSeconds * 1000);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA
            }, 0);
        } else {
            startCamera();
        }
    }

    /**
     * Builds and starts the analysis thread before the camera, so the queue has a consumer by the
     * time FrameAnalyzer adds the first frame.
     */
    private void startCamera() {
        if (this.analysisThread != null && this.analysisThread.isAlive() && this.analysisThread.running.get())
            return;
        this.analysisThread = new DocumentDetectionThread(
                this.frameQueue,
                this,
                roiRect,
                minFocusScore,
                blurThreshold,
                maxGlarePercent,
                scanBarcode,
                xsltFormat,
                maxBarcodeScan,
                mrzMode,
                false,
                maxMrzScanCount,
                barcodeMrzMode,
                false
        );
        // The thread reads outputWidth and outputHeight after it has started; they start at the
        // last known canvas size, and onCanvasSizeChanged updates them when the overlay reports a new
        // one.
        this.analysisThread.setPriority(Thread.MAX_PRIORITY);
        this.analysisThread.start();
        this.analysisThread.outputHeight = cameraHeight;
        this.analysisThread.outputWidth = cameraWidth;
        this.analysisThread.rotated = false;
        try {
            // An index of -1 means no back camera was found: then no camera is built, only a toast
            // is shown, and the null check below skips start.
            if (DeviceConfig.getBackCameraId() > -1) {
                // OpenCV must be loaded before any Mat is made; if loading fails, the Mats and
                // camera are not created on this call.
                boolean loaded = OpenCVLoader.initDebug();
                if (loaded) {
                    rgbFrameMat = new Mat();
                    cropFrame = new Mat();
                    this.initCamera();
                }
            } else {
                Toast.makeText(this, this.getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
            }
            // Starts the camera built above. If initCamera was skipped on this resume, the
            // instance from an earlier resume is started again.
            if (this.camera != null)
                this.camera.start();
        } catch (Throwable t) {
            DebugLogger.error("SKIP_FOTO", "SkipImageProcessingFotoapparat.onResume exc : " + t);
            Toast.makeText(this, this.getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }
    }

    private void initCamera() {

        this.camera = this.buildFotoapparat();

    }

    /**
     * setContentView has to follow show, because the dialog's window content is set up when it is
     * shown. dismissProgressDialog nulls the field, so any call after the first dismissal throws
     * inside the try and shows nothing.
     */
    private void showProgressDialog() {
        try {
            progressDialog.show();
            progressDialog.setContentView(R.layout.custom_progress_dialog);
        } catch (Exception ex) {
            Log.d("SKIP_FOTO", "" + ex);
        }
    }

    /**
     * The icon shows the action a tap would take: expand while the outline is expanded, compress
     * otherwise.
     */
    private void updateOutlineButtonIcon() {
        if (this.outlineExpanded) {
            this.resizeOutlineButton.setBackgroundColor(Color.TRANSPARENT);
            this.resizeOutlineButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.expand));
        } else {
            this.resizeOutlineButton.setBackgroundColor(Color.TRANSPARENT);
            this.resizeOutlineButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.compress));
        }
    }

    /**
     * Called from the timer thread and from the frame processor, so the visibility change is
     * posted to the UI thread; in fast mode the button stays hidden.
     */
    private void showCaptureButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!fastMode)
                    captureButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Binds the portrait and landscape views, picks which TextViews carry the title and hint from
     * the SDK alignment settings, styles them and wires the buttons; onResume schedules the
     * auto-capture fallback timer.
     */
    private void initViews() {
        this.cameraView = findViewById(R.id.camera_view);
        this.cameraPreviewImage = findViewById(R.id.camera_preview_image);
        this.overlayView = findViewById(R.id.overlay_view);
        // Registers this activity to receive onCanvasSizeChanged, which gives positionOverlay the
        // canvas size.
        this.overlayView.setOnCanvasSizeFound(this);
        this.hintTextView = findViewById(R.id.center_textview_1);
        this.centerTitleView = findViewById(R.id.center_textview_2);
        exitLandscapeButton = findViewById(R.id.exit);
        exitPortraitButton = findViewById(R.id.exit_portrait);
        processingLayout = findViewById(R.id.processingDocumentLayout);
        ImageView headerImageMessageViewLandscapeTop = findViewById(R.id.page_title_image_header);
        ImageView headerImageMessageViewCenter = findViewById(R.id.page_title_image_header1);
        ImageView headerImageMessageViewLandscapeBottom = findViewById(R.id.page_title_image_header2);
        ImageView headerImageMessageViewPortraitTop = findViewById(R.id.portrait_page_title_image_header1);
        ImageView headerImageMessageViewPortraitBottom = findViewById(R.id.portrait_page_title_image_header2);
        this.bottomPortraitTitleView = findViewById(R.id.bottom_portrait_textview1);
        this.centerPortraitView = findViewById(R.id.center_portrait_textview1);
        this.bottomPortraitHintView = findViewById(R.id.bottom_portrait_textview2);
        this.headerPortraitHintView = findViewById(R.id.header_portrait_textview2);
        this.headerTitleView = findViewById(R.id.header_portrait_textview1);
        this.bottomLandscapeHintView = findViewById(R.id.bottom_landscape_txtview_2);
        this.bottomLandscapeTitleView = findViewById(R.id.bottom_landscape_txtview_1);
        this.headerLandscapeView = findViewById(R.id.header_landscape_textview2);
        TextView poweredByPortrait = findViewById(R.id.powered_by_label_portrait);
        TextView poweredByLandscape = findViewById(R.id.powered_by_label_landscape);
        resizeOutlineButton = findViewById(R.id.resize_outline_window_button);
        // The outline resize button is always hidden here, though its click handler and preference
        // are still set up below.
        resizeOutlineButton.setVisibility(View.GONE);

        // Only the label for the current orientation is made visible; the other keeps the
        // visibility it has in the layout.
        if (portrait==true) {
            poweredByPortrait.setVisibility(View.VISIBLE);
        }
        else
        {
            poweredByLandscape.setVisibility(View.VISIBLE);
        }
        // The debug score line also depends on orientation; in landscape the title view is moved
        // to the landscape header as well.
        if (portrait==true) {
            this.exitLandscapeButton.setVisibility(View.GONE);
            this.exitPortraitButton.setVisibility(View.VISIBLE);
            this.debugInfoView = findViewById(R.id.bottom_portrait_textview3);
        } else {
            this.exitLandscapeButton.setVisibility(View.VISIBLE);
            this.exitPortraitButton.setVisibility(View.GONE);
            this.debugInfoView = findViewById(R.id.bottom_landscape_txtview_3);
            this.headerTitleView = findViewById(R.id.header_landscape_textview1);
        }

        // Indeterminate and not cancelable, so the user cannot dismiss it while a photo or barcode
        // scan is being processed.
        progressDialog = new ProgressDialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        Bitmap titleBitmapLandscape = null;
        Bitmap titleBitmapPortrait = null;

         // For Top and Bottom the portrait title bitmap is rotated 270 degrees, matching the
         // 270-degree rotation positionOverlay gives the portrait hint text. A bitmap is set only
         // if one exists.
         if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Top")) {
            if (portrait) {
                if(ImageProcessingSDK.getTitleImageCaptureBitmap()!=null) {
                    titleBitmapPortrait = ImageUtils2.rotateBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap(), 270);
                }
                titleImageView = headerImageMessageViewPortraitTop;
            } else {
                titleBitmapLandscape = ImageProcessingSDK.getTitleImageCaptureBitmap();
                titleImageView = headerImageMessageViewLandscapeTop;
            }
             if(titleBitmapLandscape!=null || titleBitmapPortrait!=null){
                 titleImageView.setImageBitmap(portrait ? titleBitmapPortrait : titleBitmapLandscape);
             }

        }

        // The centred title image rotates the view itself by 270 degrees in portrait rather than
        // the bitmap.
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Center")) {
          titleImageView = headerImageMessageViewCenter;
            if (portrait==true) {
                headerImageMessageViewCenter.setRotation(270);
            }
            if(ImageProcessingSDK.getTitleImageCaptureBitmap()!=null) {
                titleImageView.setImageBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap());
            }
        }

        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Bottom")) {
            if(portrait){
                if(ImageProcessingSDK.getTitleImageCaptureBitmap()!=null) {
                    titleBitmapPortrait = ImageUtils2.rotateBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap(), 270);
                }
                titleImageView = headerImageMessageViewPortraitBottom;
            }
            else{
                titleBitmapLandscape = ImageProcessingSDK.getTitleImageCaptureBitmap();
                titleImageView = headerImageMessageViewLandscapeBottom;

            }
            if(titleBitmapLandscape!=null || titleBitmapPortrait!=null){
                titleImageView.setImageBitmap(portrait ? titleBitmapPortrait : titleBitmapLandscape);
            }

        }

        // headerTitleView carries the title in portrait and secondaryTitleView in landscape;
        // Center and Bottom overwrite the header view chosen earlier in this method.
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Top"))
        {
            secondaryTitleView = headerTitleView;
        }
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Center"))
        {
            secondaryTitleView = centerTitleView;
            headerTitleView = centerPortraitView;
        }
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Bottom"))
        {
            secondaryTitleView = bottomLandscapeTitleView;
            headerTitleView = bottomPortraitTitleView;
        }

        Typeface headerTypeface = TextStyles.parseTypeface(headerTypefaceType);
        secondaryTitleView.setTypeface(headerTypeface, headerTypefaceStyle);
        headerTitleView.setTypeface(headerTypeface, headerTypefaceStyle);

        // hintTextView is the portrait hint and secondaryHintView the landscape hint. Center keeps
        // the view bound to center_textview_1 and uses it for both.
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Top")) {
            secondaryHintView = headerLandscapeView;
            hintTextView = headerPortraitHintView;
        }
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Center"))
        {
            secondaryHintView = hintTextView;

        }
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Bottom"))  {
            secondaryHintView = bottomLandscapeHintView;
            hintTextView = bottomPortraitHintView;
        }
        Typeface headerBodyTypeface = TextStyles.parseTypeface(typefaceType);
        hintTextView.setTypeface(headerBodyTypeface, typefaceStyle);
        secondaryHintView.setTypeface(headerBodyTypeface, typefaceStyle);

        // Only the view is hidden; showScores still writes to it on every frame.
        if (ImageProcessingSDK.isEnableDebug() == false) {
            this.debugInfoView.setVisibility(View.GONE);
        }

        // Leaving through either back arrow reports IMAGE_NOT_CAPTURED to the SDK listener and
        // finishes.
        exitLandscapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFailureResult(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });

        exitPortraitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFailureResult(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });

        // Restores the outline size from the last session before the icon is updated at the end of
        // this method.
        outlineExpanded = PreferenceUtils.getPreference(this, "ID_CAPTURE_OUTLINE_SIZE", outlineExpanded);

        resizeOutlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outlineExpanded = !outlineExpanded;
                PreferenceUtils.setPreference(SkipImageProcessingFotoapparat.this, "ID_CAPTURE_OUTLINE_SIZE", outlineExpanded);
                updateOutlineButtonIcon();
            }
        });

        captureButton = findViewById(R.id.capture_btn);
        // Manual capture: it stops frame analysis, then first tries to cut the ROI out of the
        // latest cropped preview frame. Only when that frame is empty or OpenCV throws does it
        // take a full photo through Fotoapparat.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden at once so a second tap cannot start another capture.
                captureButton.setVisibility(View.GONE);
                try {
                    // Stops the analysis thread, so it delivers no more onFrame calls while the
                    // manual capture is handled.
                    analysisThread.running.set(false);
                    try {
                        if (!cropFrame.empty()) {
                            // Portrait rotates 90 degrees, the same turn onFrame gives
                            // auto-captured frames, so both paths produce the same orientation.
                            Bitmap roiBitmap = ImageUtils2.matToBitmapArgb(cropFrame.submat(roiRect));
                            if (portrait)
                                roiBitmap = ImageUtils2.rotateBitmap(roiBitmap, 90);

                            // No scores are measured on this path, so the metadata has nulls with
                            // flag "N", unlike the "Y" and scores written by onFrame.
                            imageConfig = ImagePreviewActivity.buildMetaDataJson(null, null, null,"N", String.valueOf(CommonUtils.getEndTime()));
                            // Passes true for fromCaptureButton, so a manual shot goes through the
                            // barcode or MRZ routes in handleCapturedBitmap.
                            handleCapturedBitmap(roiBitmap,true);
                            return;
                        }
                    } catch (CvException me) {
                        DebugLogger.debug("SKIP_FOTO", "captureButton exc: " + me);
                    }
                    // Fallback path: the camera is stopped right after takePicture so the preview
                    // freezes while the photo is converted off the UI thread.
                    showProgressDialog();
                    PhotoResult photoResult = null;
                    photoResult = camera.takePicture();
                    camera.stop();
                    photoResult.toBitmap().whenDone(new WhenDoneListener<BitmapPhoto>() {
                        @Override
                        public void whenDone(@Nullable BitmapPhoto result) {
                            if (result != null && result.bitmap != null) {
                                // The photo is scaled to ImageUtils2.sizeLimit and prepared, then
                                // cut to the same centred template rectangle the overlay shows,
                                // calculated this time for the photo's own size.
                                Bitmap bmp = ImageUtils2.decodeBase64ToBitmap(ImageUtils2.compressToSizeBase64(SkipImageProcessingFotoapparat.this, result.bitmap, ImageUtils2.sizeLimit));
                                Rect cropRect = calcIdRect(bmp.getWidth(), bmp.getHeight(), previewSize);
                                Bitmap cropBmp = Bitmap.createBitmap(bmp, cropRect.x, cropRect.y, cropRect.width, cropRect.height);
                                // Output is numerator pixels wide by denominator high, so with the
                                // default sizes the result is 830 by 1170.
                                Bitmap rsBmp = Bitmap.createScaledBitmap(cropBmp, previewSize.numerator, previewSize.denominator, true);
                                imageConfig = ImagePreviewActivity.buildMetaDataJson(null, null, null,"N", String.valueOf(CommonUtils.getEndTime()));
                                handleCapturedBitmap(rsBmp, true);
                                dismissProgressDialog();
                            } else {
                                dismissProgressDialog();
                                Toast.makeText(SkipImageProcessingFotoapparat.this, R.string.unable_to_capture_image, Toast.LENGTH_LONG).show();
                                camera.start();
                                captureButton.setVisibility(View.VISIBLE);
                            }
                            // The second dismiss does nothing, because the first already set the
                            // dialog field to null.
                            dismissProgressDialog();
                        }
                    });
                } catch (Exception ex) {
                    Log.d("SKIP_FOTO", "" + ex);
                    Toast.makeText(SkipImageProcessingFotoapparat.this, getString(R.string.unable_to_capture_image), Toast.LENGTH_LONG).show();
                    captureButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Loads OpenCV here too, so it is available before the first frame even if startCamera has
        // not finished yet.
        if (DeviceConfig.getBackCameraId() > -1) {
            OpenCVLoader.initDebug();
        } else {
            Toast.makeText(SkipImageProcessingFotoapparat.this, this.getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }
        // Locals start at 0, which is fully transparent, so a blank or bad colour string makes
        // that element invisible instead of failing.
        int idOutlineColorCode = 0;
        int detectedIdOutlineColorCode = 0;
        int idOutsideOutlineColorCode = 0;
        int backButtonIconColor = 0;
        int textLabelIconColor = 0;
        int headerTextLabelIconColor = 0;
        int captureButtonColorCode = 0;

        // Id outline color
        try {
            // The stored strings have no '#', so "FFAD36" is parsed as "#FFAD36"; parseColor
            // throws on anything other than six or eight hex digits, and that is caught and
            // logged.
            if (StringHelper.isBlank(this.idOutlineColor) == false)
                idOutlineColorCode = Color.parseColor("#" + this.idOutlineColor);
        } catch (Exception ex) {
            DebugLogger.debug("SKIP_FOTO", "Unable to parse face_outline_color " + ex);
        }

        // Detected Id Outline Color
        try {
            if (StringHelper.isBlank(this.detectedIdOutlineColor) == false)
                detectedIdOutlineColorCode = Color.parseColor("#" + this.detectedIdOutlineColor);
        } catch (Exception ex) {
            DebugLogger.debug("SKIP_FOTO", "Unable to parse detected_id_outline_color " + ex);
        }

        // Id Outside Outline Color
        try {
            if (StringHelper.isBlank(this.idOutsideOutlineColor) == false)
                idOutsideOutlineColorCode = Color.parseColor("#" + this.idOutsideOutlineColor);
        } catch (Exception ex) {
            DebugLogger.debug("SKIP_FOTO", "Unable to parse id_outside_outline_color " + ex);
        }

        // Detected Id Outside Outline Color
        try {
            if (StringHelper.isBlank(this.detectedIdOutsideOutlineColor) == false)
                detectedOutsideColor = Color.parseColor("#" + this.detectedIdOutsideOutlineColor);
        } catch (Exception ex) {
            DebugLogger.debug("SKIP_FOTO", "Unable to parse id_outside_outline_color " + ex);
        }

        // BackButton Icon color
        try {
            if (StringHelper.isBlank(this.backButtonColor) == false)
                backButtonIconColor = Color.parseColor("#" + this.backButtonColor);
        } catch (Exception ex) {
            DebugLogger.debug("SKIP_FOTO", "Unable to parse back_button_color " + ex);
        }

        // Label color
        try {
            if (StringHelper.isBlank(this.textLabelColor) == false)
                textLabelIconColor = Color.parseColor("#" + this.textLabelColor);
        } catch (Exception ex) {
            DebugLogger.debug("SKIP_FOTO", "Unable to parse text_label_color " + ex);
        }

        // Header Label color
        try {
            if (StringHelper.isBlank(this.headerTextLabelColor) == false)
                headerTextLabelIconColor = Color.parseColor("#" + this.headerTextLabelColor);
        } catch (Exception ex) {
            DebugLogger.debug("SKIP_FOTO", "Unable to parse text_label_color " + ex);
        }

        // Capture Icon color
        try {
            if (StringHelper.isBlank(this.captureButtonColor) == false)
                captureButtonColorCode = Color.parseColor("#" + this.captureButtonColor);
        } catch (Exception ex) {
            DebugLogger.debug("SKIP_FOTO", "Unable to parse capture_button_color " + ex);
        }

        // The same value becomes the overlay stroke width below, so it controls how thick the
        // outline is drawn.
        try {
            if (idCaptureBorder.equalsIgnoreCase("Thick")) {
                borderWidth = 20.0f;
            } else {
                borderWidth = 10.0f;
            }
        } catch (Exception e) {
            DebugLogger.debug("SKIP_FOTO", "Unable to get Border Type " + e);
        }


        // greenPaint draws the idle outline from idOutlineColor, sidesPaint the detected outline,
        // and backgroundPaint the area outside the ID; each alpha is scaled from 0 to 1 into 0 to
        // 255.
        this.overlayView.greenPaint.setColor(idOutlineColorCode);
        this.overlayView.greenPaint.setAlpha((int) (255 * idOutlineAlpha));

        this.overlayView.sidesPaint.setColor(detectedIdOutlineColorCode);
        this.overlayView.sidesPaint.setAlpha((int) (255 * detectedIdOutlineAlpha));

         this.overlayView.backgroundPaint.setColor(idOutsideOutlineColorCode);
        this.overlayView.backgroundPaint.setAlpha((int) (255 * idOutsideOutlineAlpha));

        // The overlay shade is turned off; only the outline and the outside area are drawn.
        this.overlayView.showShade = false;

        this.overlayView.strokeWidth = borderWidth;

        // In MRZ modes the overlay draws guide lines at the template's crop percentages: 72 and
        // 100 for a passport, 63 and 100 for other templates.
        if (mrzMode || barcodeMrzMode) {
            this.overlayView.showLines = true;
            this.overlayView.lineTopPercent = templateInfo.cropLeftPercent;
            this.overlayView.lineBottomPercent = templateInfo.cropRightPercent;
        }

        exitLandscapeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        exitLandscapeButton.setColorFilter(backButtonIconColor);
        exitLandscapeButton.setAlpha(backButtonAlpha);

        exitPortraitButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow_portrait));
        exitPortraitButton.setColorFilter(backButtonIconColor);
        exitPortraitButton.setAlpha(backButtonAlpha);

        // Applies the parsed capture colour; if the colour was blank it stays 0, which is
        // transparent.
        this.captureButton.setColorFilter(captureButtonColorCode);
        this.captureButton.setAlpha(captureButtonAlpha);

        updateOutlineButtonIcon();
        resizeOutlineButton.setColorFilter(idOutlineColorCode);
        resizeOutlineButton.setAlpha(idOutlineAlpha);
        this.headerTitleView.setTextColor(headerTextLabelIconColor);
        this.headerTitleView.setAlpha(headerTextLabelAlpha);
        this.secondaryTitleView.setTextColor(headerTextLabelIconColor);
        this.secondaryTitleView.setAlpha(headerTextLabelAlpha);
        this.hintTextView.setTextColor(textLabelIconColor);
        this.hintTextView.setAlpha(textLabelAlpha);
        this.secondaryHintView.setTextColor(textLabelIconColor);
        this.secondaryHintView.setAlpha(textLabelAlpha);

        // Clears any shadow set in the layout by giving it zero radius and a transparent colour.
        if (labelShadowEnabled==false) {
            headerTitleView.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            secondaryTitleView.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            hintTextView.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            secondaryHintView.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        }

        // The size strings must parse as floats, such as "18"; setTextSize(float) treats the value
        // as scaled pixels.
        if (StringHelper.isBlank(headerTextLabelSize) == false) {
            this.headerTitleView.setTextSize(Float.valueOf(headerTextLabelSize));
            this.secondaryTitleView.setTextSize(Float.valueOf(headerTextLabelSize));
        }

        if (StringHelper.isBlank(textLabelSize) == false) {
            this.hintTextView.setTextSize(Float.valueOf(textLabelSize));
            this.secondaryHintView.setTextSize(Float.valueOf(textLabelSize));
        }

        // The title text goes only to the view for the current orientation.
        if (portrait==true) {
            this.headerTitleView.setText(this.titleText);
        } else {
            this.secondaryTitleView.setText(this.titleText);
        }

        // When not hidden, both title views are forced visible only if neither already is, so a
        // layout that shows one of them keeps that choice.
        if (ImageProcessingSDK.hideIdCaptureTitle) {
            this.headerTitleView.setVisibility(View.GONE);
            this.secondaryTitleView.setVisibility(View.GONE);
        }else{
            if(this.headerTitleView.getVisibility()!=View.VISIBLE && this.secondaryTitleView.getVisibility()!=View.VISIBLE){
                this.headerTitleView.setVisibility(View.VISIBLE);
                this.secondaryTitleView.setVisibility(View.VISIBLE);
            }

        }

        // Same rule for the hint: made visible only when neither hint view is visible yet.
        if (ImageProcessingSDK.hideIdCaptureHintMsg) {
            this.hintTextView.setVisibility(View.GONE);
            this.secondaryHintView.setVisibility(View.GONE);
        }
        else{
            if(this.hintTextView.getVisibility()!=View.VISIBLE && this.secondaryHintView.getVisibility()!=View.VISIBLE){

                this.hintTextView.setVisibility(View.VISIBLE);
                this.secondaryHintView.setVisibility(View.VISIBLE);
            }

        }
        // titleImageView is set only by the alignment branches above, so this step depends on
        // idTitleImgMsgAlignment being Top, Center or Bottom.
        if (ImageProcessingSDK.hideIdCaptureTitleImg) {

            this.titleImageView.setVisibility(View.GONE);
        }else {
            if (this.titleImageView.getVisibility()!=View.VISIBLE)
            {
            this.titleImageView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Each text comes from the SDK label override when that label is not blank, and from the app's
     * string resource otherwise.
     */
    private void loadLabels() {
        this.lightLabel = (!(StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("light"))) ? ImageProcessingSDK.getLabelForKey("light") : this.getString(R.string.light));
        this.focusLabel = (!(StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("focus"))) ? ImageProcessingSDK.getLabelForKey("focus") : this.getString(R.string.focus));
        this.glareLabel = (!(StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("glare"))) ? ImageProcessingSDK.getLabelForKey("glare") : this.getString(R.string.glare));
        this.alignDocumentMessage = (!(StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_document_img_capture"))) ? ImageProcessingSDK.getLabelForKey("align_document_img_capture") : this.getString(R.string.align_document_img_capture));
        this.tooDarkMessage = (!(StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture"))) ? ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture") : this.getString(R.string.subject_is_too_dark_img_capture));
        this.outOfFocusMessage = (!(StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture"))) ? ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture") : this.getString(R.string.out_of_focus_img_capture));
        this.tooMuchGlareMessage = (!(StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture"))) ? ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture") : this.getString(R.string.too_much_glare_img_capture));
        this.barcodeMrzErrorMessage = (!(StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_id_and_mrz_inside_rectangle"))) ? ImageProcessingSDK.getLabelForKey("align_id_and_mrz_inside_rectangle") : this.getString(R.string.align_id_and_mrz_inside_rectangle));
        this.barcodeAlignMessage = (!(StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle"))) ? ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle") : this.getString(R.string.align_barcode_inside_rectangle));
        this.barcodeNotFoundMessage = (!(StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("barcode_mrz_not_found"))) ? ImageProcessingSDK.getLabelForKey("barcode_mrz_not_found") : this.getString(R.string.barcode_mrz_not_found));

        // Proof-of-address captures use a different default title; an SDK override replaces either
        // default.
        if (this.imageType.equalsIgnoreCase(ImageType.POA_IMAGE.toString()))
            this.titleText = (!(StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture"))) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : this.getString(R.string.address_capturing_identification));
        else
            this.titleText = (!(StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture"))) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : this.getString(R.string.capturing_identification));


        this.captureBarcodeMessage = (!(StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode"))) ? ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode") : this.getString(R.string.capturing_id_scanbarcode));

        // With a barcode template, the PDF417-specific message is set only when the template lists
        // that format, so other barcode types leave scanBarcodeMessage untouched.
        if (xsltFormat != null) {
            if (xsltFormat.getBarcodeTypeFromTemplate() != null && xsltFormat.getBarcodeTypeFromTemplate().size() > 0 && xsltFormat.getBarcodeTypeFromTemplate().contains(GenerateTemplateTask.PDF_417_Format)) {
                this.scanBarcodeMessage = (!(StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode_pdf_417_msg"))) ? ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode_pdf_417_msg") : this.getString(R.string.capturing_id_scanbarcode_pdf_417_msg));
            }
        } else {
            this.scanBarcodeMessage = (!(StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode_msg"))) ? ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode_msg") : this.getString(R.string.capturing_id_scanbarcode_msg));
        }
    }

    /**
     * Scales the frame size (w1, h1) to match width w0: for a 1600-wide canvas and a 1280x720
     * frame, scale is 1.25 and the result is 1600x900. h0 is not used.
     */
    private Size calcPreviewSize(int w0, int h0, int w1, int h1) {
        float scale = w0 / (float) w1;
        int w = (int) (w1 * scale);
        int h = (int) (h1 * scale);
        return new Size(w, h);
    }


    /**
     * Chooses the MRZ template and mode flags. It reads scanBarcode and changes mrzMode,
     * barcodeMrzMode and two static flags from other classes, so it must run once, after the
     * barcode lookup in onCreate.
     */
    private TemplateInfo loadTemplateInfo() {
        TemplateInfo ti = new TemplateInfo();

        // An OCR layout is looked up only if at least one of country, state or id type is given;
        // otherwise ocrLayoutDefs stays null and no MRZ mode is turned on.
        if (StringHelper.isBlank(this.countryId) == false || StringHelper.isBlank(this.stateId) == false || StringHelper.isBlank(this.idType) == false) {
            this.ocrLayoutDefs = GetTemplateInfoTask.isTemplateFoundForMRZ(this.countryId, this.stateId, this.idType, GenerateXsltTask.convertImageType(imageType));
        }
        if (IdType.PASSPORT.getIdType().equalsIgnoreCase(this.idType) && this.ocrLayoutDefs != null) {
            ti.isPassport = true;
            // The MRZ band covers 72 to 100 percent along the width after the 270-degree rotation
            // done before cropping.
            ti.cropLeftPercent = 72.0f;
            ti.cropRightPercent = 100.0f;
            ti.templateWidth = this.idWidth;
            ti.templateHeight = this.idHeight;
            ti.mrzAlignMessage = this.barcodeMrzErrorMessage;
            mrzMode = true;
        } else if (this.ocrLayoutDefs != null) {
            ti.isOtherTemplate = true;
            // Non-passport templates use a wider band, starting at 63 percent.
            ti.cropLeftPercent = 63.0f;
            ti.cropRightPercent = 100.0f;
            ti.templateWidth = this.idWidth;
            ti.templateHeight = this.idHeight;
            ti.mrzAlignMessage = this.barcodeMrzErrorMessage;
            mrzMode = true;
        }
        // A static switch on the portrait activity turns MRZ off even when a template exists.
        if (SkipImageProcessingPortraitActivity.forceNoTemplate)
            mrzMode = false;

        // Barcode plus MRZ becomes its own combined mode. The shared retry flag and the thread's
        // captureDone flag are reset so a previous session does not affect this one.
        if (scanBarcode && mrzMode) {
            barcodeMrzMode = true;
            mrzMode = false;
            scanBarcode = false;
            SkipImageProcessingPortraitActivity.mrzRetryPending = false;
            DocumentDetectionThread.captureDone = false;
        }

        return ti;
    }

    /**
     * Resolution follows device memory (the highest standard-ratio size above 1024 MB of RAM,
     * otherwise the lowest). Focus uses the first supported mode of continuous video, auto, then
     * fixed. Every preview frame goes to FrameAnalyzer, and camera errors are shown as a toast.
     */
    private Fotoapparat buildFotoapparat() {
        return Fotoapparat
                .with(this)
                .into(cameraView)           // view which will draw the camera preview
                .previewScaleType(ScaleType.CenterCrop)  // we want the preview to fill the view
                .photoResolution(AspectRatioSelectorsKt.standardRatio(CommonUtils.getTotalRAMInMB() > 1024 ? ResolutionSelectorsKt.highestResolution() : ResolutionSelectorsKt.lowestResolution()))
                .lensPosition(LensPositionSelectorsKt.back())       // we want back camera
                .focusMode(SelectorsKt.firstAvailable(         // use the first focus mode which is supported by device
                        FocusModeSelectorsKt.continuousFocusVideo(),
                        FocusModeSelectorsKt.autoFocus(),
                        FocusModeSelectorsKt.fixed()
                ))
                .sensorSensitivity(DeviceConfig.highSensitivity ? SensorSensitivitySelectorsKt.highestSensorSensitivity() : SensorSensitivitySelectorsKt.lowestSensorSensitivity())
                .frameProcessor(new FrameAnalyzer())
                .logger(LoggersKt.loggers(LoggersKt.logcat(), LoggersKt.fileLogger(SkipImageProcessingFotoapparat.this)))
                .cameraErrorCallback(new CameraErrorListener() {
                    @Override
                    public void onError(CameraException e) {
                        Toast.makeText(SkipImageProcessingFotoapparat.this, e.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                .build();
    }

    /**
     * Canvas size comes from OverlayView. It updates the overlay rectangle and the thread's output
     * size; the thread may not exist yet if this arrives before startCamera.
     */
    @Override
    public void onCanvasSizeChanged(int w, int h) {
        cameraWidth = w;
        cameraHeight = h;
        this.positionOverlay(w, h, previewSize, cropScale);

        if (this.analysisThread != null) {
            this.analysisThread.outputHeight = cameraHeight;
            this.analysisThread.outputWidth = cameraWidth;
        }
    }

    /**
     * Hands the latest contour set to the overlay on the UI thread; the Mat argument is not read.
     */
    private void drawContour(Vector contour, Mat frame) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.detectedRects = contour;
                overlayView.invalidate();
            }
        });
    }

    /**
     * Final auto-capture step, called by the analysis thread, the barcode fallback timer and fast
     * mode. It freezes frame processing, turns the frame into a bitmap, and either runs MRZ OCR as
     * a check or passes the bitmap on for the result.
     */
    @Override
    public void onFrame(Mat frame, AnalysisResult result) {
        Log.d("SDK", ":::::::::::::::sendSuccessResult");
        try {
            // "#.00" always keeps two decimals, so a glare of 3.456 becomes "3.46" and 0.5 becomes
            // ".50".
            DecimalFormat singleDoubleFormat = new DecimalFormat("#.00");
            String s_glarePercent = singleDoubleFormat.format(result.glarePercent);
            imageConfig = ImagePreviewActivity.buildMetaDataJson(String.valueOf(result.lightScore), String.valueOf(result.focusScore), s_glarePercent, "Y", String.valueOf(CommonUtils.getEndTime()));
            // Set before the slow bitmap work so FrameAnalyzer stops adding frames while this one
            // is handled.
            resultReady = true;
            Bitmap bfull = ImageUtils2.matToBitmapArgb(frame);
            bfull = ImageUtils2.decodeBase64ToBitmap(ImageUtils2.compressToSizeBase64(this, bfull, ImageUtils2.sizeLimit));
            // Portrait output is turned 90 degrees, the same as the manual capture path.
            if (portrait) bfull = ImageUtils2.rotateBitmap(bfull, 90);
            boolean process;
            // OCR runs only in an MRZ mode with a template and while the scan budget lasts; once
            // mrzScanCount is above maxMrzScanCount, the frame is sent without any MRZ check.
            if ((mrzMode || barcodeMrzMode) && (templateInfo.isPassport || templateInfo.isOtherTemplate)
                    && mrzScanCount <= maxMrzScanCount) {
                process = true;
            } else
                process = false;
            // A retry set by the combined barcode and MRZ path uses up exactly one frame: the flag
            // is cleared and this frame skips OCR.
            if (SkipImageProcessingPortraitActivity.mrzRetryPending) {
                SkipImageProcessingPortraitActivity.mrzRetryPending = false;
                process = false;
            }
            if (process) {
                // Rotating 270 degrees before cropping lets the band be cut along the width. With
                // a width of 1170 and a passport template, x is 842 and the band is 327 wide.
                Bitmap b = ImageUtils2.rotateBitmap(bfull, 270);
                Mat mat = new Mat();
                Utils.bitmapToMat(b, mat);
                int width = mat.width();
                int height = mat.height();
                // crop the MRZ band between the template's left and right percentages
                Rect rect = new Rect(
                        (int) (templateInfo.cropLeftPercent / 100f * width), //x
                        0, //y
                        (int) (width * (templateInfo.cropRightPercent - templateInfo.cropLeftPercent) / 100f),
                        height
                );

                Mat bmat = new Mat(mat, rect);
                Bitmap ebmp = ImageUtils2.matToBitmapArgb(bmat);
                ebmp = ImageUtils2.rotateBitmap(ebmp, 90);
                // Both boolean arguments are false, so a read without a valid MRZ only counts an
                // attempt and re-arms scanning; a valid one sends the image with its data.
                extractTextFromImage(ebmp, bfull, false, false);
            } else {
                // With fromCaptureButton false, handleCapturedBitmap skips the barcode and MRZ
                // routes, so only snippet captures differ from a direct send.
                handleCapturedBitmap(bfull,false);
            }
        } catch (Exception ex) {
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception ::: " + ex);
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception occurred continuing process");
            // On any failure frame processing resumes: resultReady is cleared and the overlay goes
            // back to the not-detected state.
            resultReady = false;
            this.onDocumentState(false);
        }
    }

    /**
     * Stores four corner values on the overlay without redrawing; they appear on the overlay's
     * next invalidate.
     */
    @Override
    public void onSharpnessCorners(int tl, int tr, int bl, int br) {
        overlayView.focusTopLeft = tl;
        overlayView.focusTopRight = tr;
        overlayView.focusBottomLeft = bl;
        overlayView.focusBottomRight = br;
    }

    /**
     * Works out which part of the camera frame is visible under the CenterCrop preview and returns
     * it in frame pixels. It is called once, from the first frame.
     */
    private Rect calcCropRect(int cw, int ch) {
        // The frame is scaled to the canvas width, so any extra height is cropped equally at the
        // top and bottom.
        Size cps = calcPreviewSize(cameraWidth, cameraHeight, cw, ch);

        // Example: canvas 1600x720 and frame 1280x720 give a scaled height of 900, so offy is (900
        // - 720) / 2 = 90.
        int offy = (int) ((cps.height - (cameraHeight)) / 2d);

        android.graphics.Rect orig = new android.graphics.Rect(0, 0, cw, ch);
        android.graphics.Rect roi = new android.graphics.Rect(0, -offy, (int) cps.width, (int) (cps.height - offy));

        int left = roi.left;
        int top = roi.top;

        android.graphics.Rect scaled = new android.graphics.Rect(0, 0, (int) cps.width, (int) cps.height);

        int right = scaled.right;
        int bottom = scaled.bottom;

        // The offset becomes a whole percentage: 90 * 100 / 900 = 10, so l is 0 and t is 10 in the
        // example.
        int l = (Math.abs(left) * 100) / right;
        int t = (Math.abs(top) * 100) / bottom;

        left = l * orig.right / 100;
        top = t * orig.bottom / 100;

        // The percentage is mapped back to frame pixels: top = 10 * 720 / 100 = 72, giving a
        // 1280x576 rectangle at y 72 that covers the visible middle of the frame.
        return new Rect(left, top, orig.right - 2 * left, orig.bottom - 2 * top);
    }

    /**
     * Reports a failure to whichever SDK listener is registered and then always finishes the
     * activity.
     */
    public void sendFailureResult(ResponseStatusCode statusCode) {
        // Stops FrameAnalyzer straight away, because the listener call is only posted and runs
        // later.
        resultReady = true;

        // Uses the general response listener when one is registered. Otherwise the SDK response
        // listener is cast to the interface for this image type, so its type must match the
        // capture being run.
        if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only IMAGE_NOT_CAPTURED and PERMISSION_NOT_GRANTED produce a callback; any
                    // other code, or an image type not listed, finishes without one. The data map
                    // is always empty.
                    if (statusCode == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        HashMap idData = new HashMap();

                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    } else if (statusCode == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
                        HashMap idData = new HashMap();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                    }
                }
            });
        } else {
            // The same mapping from image type to callback, through the type-specific listener
            // interfaces.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (statusCode == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        HashMap idData = new HashMap();

                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    } else if (statusCode == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
                        HashMap idData = new HashMap();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(idData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                    }
                }
            });
        }
        // Runs before the posted callback does, since the callback waits on the UI thread queue.
        finish();
    }


    /**
     * Picks the route for a captured bitmap in a fixed order: snippet first whatever the capture
     * mode, then barcode, then MRZ, and a plain send otherwise.
     */
    private void handleCapturedBitmap(Bitmap bmp,boolean fromCaptureButton) {
        // Snippet captures skip the preview screen: the compressed image is stored as Base64 in
        // SessionStore and SnippetCaptureActivity gets the same bundle.
        if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
            SessionStore.setSnippetImage(ImageUtils2.bitmapToBase64(bmp));
            ImageProcessingSDK.getInstance().clearSnippetData();
            Intent intent = new Intent(this, SnippetCaptureActivity.class);          // creating the intent
            intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", bundle);      // sending the bundle to the activity
            startActivity(intent);
            finish();
        } else if (scanBarcode && fromCaptureButton==true) {
            if(allowBarcodeScan)
                new BarcodeScanTask(bmp, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if ((mrzMode && fromCaptureButton) || (barcodeMrzMode && fromCaptureButton)) {
            // Same band crop as in onFrame, but here mrzCheck is true, so a successful read sends
            // the full bitmap as the result.
            Bitmap b = ImageUtils2.rotateBitmap(bmp, 270);
            Mat mat = new Mat();
            Utils.bitmapToMat(b, mat);
            int width = mat.width();
            int height = mat.height();
            // crop the MRZ band between the template's left and right percentages
            Rect rect = new Rect(
                    (int) (templateInfo.cropLeftPercent / 100f * width), //x
                    0, //y
                    (int) (width * (templateInfo.cropRightPercent - templateInfo.cropLeftPercent) / 100f),
                    height
            );

            Mat bmat = new Mat(mat, rect);
            Bitmap ebmp = ImageUtils2.matToBitmapArgb(bmat);
            ebmp = ImageUtils2.rotateBitmap(ebmp, 90);
            extractTextFromImage(ebmp, bmp, false, fromCaptureButton   );
        } else
            sendImageResult(bmp);
    }

    /**
     * Stores the MRZ and barcode text in the shared static GenerateXsltTask.barcodeExtractData,
     * then passes the bitmap through a static field and the mode flags and error messages through
     * extras to ImagePreviewActivity.
     */
    private void sendImageResult(Bitmap bmp) {
        // Combined mode merges the OCR fields and the barcode fields into one JSON, and turns
        // scanBarcode off so the preview reports the combined result and not a barcode-only error.
        if (barcodeMrzMode) {
            this.scanBarcode = false;
            JSONObject idJson = SkipImageProcessingPortraitActivity.buildIdDataJson(SkipImageProcessingPortraitActivity.parseIdDataToMap(extractedData), SkipImageProcessingPortraitActivity.parseIdDataJson(GenerateXsltTask.barcodeExtractData));
            // An empty merge, "{}", is stored as an empty string, so later checks treat it as no
            // data.
            if (idJson.toString().equalsIgnoreCase("{}")) {
                GenerateXsltTask.barcodeExtractData = "";
            } else {
                GenerateXsltTask.barcodeExtractData = idJson.toString();
            }
        } else if (mrzMode) {
            // MRZ-only mode passes the recognised text on unchanged.
            GenerateXsltTask.barcodeExtractData = extractedData;
        }
        // The bitmap goes through a static field instead of the intent; onCreate recycles it at
        // the start of the next capture.
        SkipImageProcessingActivity.capturedBitmap = bmp;
        Intent intent = new Intent(SkipImageProcessingFotoapparat.this, ImagePreviewActivity.class);          // creating the intent
        intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", bundle);      // sending the bundle to the activity
        intent.putExtra("IMAGE_CONFIG_DATA", imageConfig.toString());      // sending the image metadata to the activity
        // The error messages are built from the current flags and stored data, so they must be
        // computed after barcodeExtractData is updated above.
        intent.putExtra("BARCODE_ERROR_MESSAGE", GenerateXsltTask.barcodeScanErrorMessage(this.scanBarcode));      // sending Barcode Error to the activity
        intent.putExtra("MRZ_ERROR_MESSAGE", GenerateXsltTask.mrzScanErrorMessage(mrzMode, GenerateXsltTask.barcodeExtractData));      // sending MRZ Error to the activity
        intent.putExtra("BARCODE_MRZ_ERROR_MESSAGE", GenerateXsltTask.mrzScanErrorMessage(barcodeMrzMode, GenerateXsltTask.barcodeExtractData));      // sending MRZ Barcode Error to the activity
        intent.putExtra("SCAN_BARCODE_DATA", this.scanBarcode);  // sending Scan_Barcode flag to the activity
        intent.putExtra("SCAN_MRZ_DATA", mrzMode);  // sending Scan_MRZ flag to the activity
        intent.putExtra("SCAN_BARCODE_MRZ_DATA", barcodeMrzMode);  // sending Scan_BARCODE_MRZ flag to the activity
        // Finishing straight after starting the preview removes this screen from the back stack.
        startActivity(intent);
        finish();
    }

    /**
     * Called by the analysis thread. When a document is detected, the outside area switches to the
     * detected colour; paint changes happen on the calling thread and only the redraw is posted.
     */
    @Override
    public void onDocumentState(boolean on) {
        // Only the detected state changes the background paint; false leaves the last colour as it
        // is.
        if (on) {
            overlayView.backgroundPaint.setColor(detectedOutsideColor);
            overlayView.backgroundPaint.setAlpha((int) (255 * detectedIdOutsideOutlineAlpha));
        }

        // setSidesOn is called for both states, so the outline shows whether a document is
        // detected.
        overlayView.setSidesOn(on);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.invalidate();
            }
        });
    }

    /**
     * Stores the four corner flags on the overlay without redrawing.
     */
    @Override
    public void onGlareResult(boolean r1, boolean r2, boolean r3, boolean r4) {
        overlayView.flagTopLeft = r1;
        overlayView.sideFlagTopRight = r2;
        overlayView.sideFlagBottomLeft = r3;
        overlayView.sideFlagBottomRight = r4;
    }

    /**
     * Stores the four corner values in the overlay's glare fields without redrawing.
     */
    @Override
    public void onGlareCorners(int tl, int tr, int bl, int br) {
        overlayView.glareTopLeft = tl;
        overlayView.glareTopRight = tr;
        overlayView.glareBottomLeft = bl;
        overlayView.glareBottomRight = br;
    }

    /**
     * Glare takes precedence: only a frame without too much glare can show the out-of-focus
     * message.
     */
    @Override
    public void onQualityResult(boolean tooMuchGlare, boolean outOfFocus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tooMuchGlare)
                    showMessage(tooMuchGlareMessage);
                else if (outOfFocus)
                    showMessage(outOfFocusMessage);
            }
        });
    }

    /**
     * Called by the analysis thread when it has a final frame. If the manual button is hidden, it
     * starts a barcode phase: a narrow strip overlay, new texts, and a ten-second fallback that
     * captures the saved frame anyway.
     */
    @Override
    public void onFrameFinal(Mat frame, AnalysisResult result, boolean fastMode) {
        // When the manual button is already showing, the frame is dropped; the thread's finished
        // flag is cleared and its barcodeMode set instead.
        if (captureButton.getVisibility() != View.VISIBLE) {
            this.lastFrame = frame;
            this.lastResult = result;
            this.fastMode = fastMode;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    overlayView.showLines = false;
                    if (portrait) {
                        headerTitleView.setText(captureBarcodeMessage);
                    } else {
                        headerTitleView.setText(captureBarcodeMessage);
                    }
                    showMessage(scanBarcodeMessage);
                    // The strip keeps the template's smaller side and uses a third of it for the
                    // other side: with 830 and 1170, numerator stays 830 and denominator becomes
                    // 276.
                    FormKeyManager ps2 = new FormKeyManager(); //create new size
                    if (previewSize.numerator > previewSize.denominator) {
                        ps2.numerator = previewSize.denominator;
                        ps2.denominator = previewSize.denominator / 3;
                    } else {
                        ps2.numerator = previewSize.numerator;
                        ps2.denominator = previewSize.numerator / 3;
                    }
                    // The overlay is resized for the strip; FrameAnalyzer reads the overlay
                    // percentages on the next frame, so the ROI follows.
                    positionOverlay(cameraWidth, cameraHeight, ps2, cropScale);
                }
            });
            // If no barcode data arrives within ten seconds, the timer thread calls onFrame with
            // the saved frame, so capture always completes.
            try {
                TimerTask myTask = new TimerTask() {
                    @Override
                    public void run() {
                        Log.d("BARCODE", "BARCODE timer ends");
                        onFrame(frame, result);
                    }
                };
                barcodeExtractionTimer = new Timer();
                // Fast mode in FrameAnalyzer cancels this timer when barcode data arrives, so
                // onFrame is normally reached only once.
                barcodeExtractionTimer.schedule(myTask, 10 * 1000);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // The capture button is visible here, so this frame is not kept.
            this.analysisThread.finished.set(false);
            this.analysisThread.barcodeMode = true;
        }
    }

    /**
     * Works on the UI thread because calcIdRect result and overlay fields are read during drawing.
     * cropScale is accepted but not read.
     */
    private void positionOverlay(int w, int h, FormKeyManager size, float cropScale) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The rectangle is centred in the canvas; innerRect keeps only its size at the
                // origin, and the overlay gets the template ratio through setTemplate.
                idRect = calcIdRect(w, h, size);
                overlayView.innerRect = new RectF(0, 0, idRect.width, idRect.height);
                overlayView.setTemplate(size);
                overlayView.showFaceOverlay = true;
                overlayView.showDetectedRects = true;
                overlayView.outerRect = new RectF(0, 0, w, h);
                overlayView.invalidate();
                // The portrait hint is rotated 270 degrees, so its width is limited by the
                // rectangle's height; with a height of 700 it gets 665 pixels.
                if (portrait) {
                    hintTextView.setRotation(270);
                    hintTextView.setWidth((int) (overlayView.innerRect.height() * 0.95f));

                } else {
                    secondaryHintView.setWidth((int) (overlayView.innerRect.width() * 0.95f));
                }
            }
        });
    }

    /**
     * Always tries to fit by width first; calcIdRectFit falls back to fitting by height when that
     * overflows.
     */
    private Rect calcIdRect(int w, int h, FormKeyManager size) {
        return calcIdRectFit(w, h, size, true);
    }
    /**
     * Centres a rectangle with the template ratio inside a cw by ch area, using a fraction k of
     * the width, or of the height when fitting by height.
     */
    private Rect calcIdRectFit(int cw, int ch, FormKeyManager size, boolean fit) {
        double ar = size.getRatio();
        // Uses 93 percent of the fitting side, or 85 percent when screenSize is above 6 and the
        // template is taller than wide.
        double k = 0.93d;
        if (screenSize > 6 && idHeight>idWidth)
            k = 0.85d;

        double w, h;
        // Width fit example: cw 2000 and ratio 1.41 give w 1860 and h 1319; in a 900-high area
        // that puts tl.y at -209.
        if (fit) {
            w = cw * k;
            h = w / ar;
        } else {
            h = ch * k;
            w = h * ar;
        }
        Point tl = new Point((cw - w) / 2d, (ch - h) / 2d);
        Point br = new Point(tl.x + w, tl.y + h);
        // A negative top means the rectangle overflows, so it recomputes by height: in the example
        // h becomes 837 and w becomes 837 * 1.41 = 1180. The height fit does not check again, so
        // there is no loop.
        if (tl.y < 0) return calcIdRectFit(cw, ch, size, false);
        else return new Rect(tl, br);
    }

    /**
     * isSmall means the Mat already covers only the ID; otherwise it is cropped to the template
     * rectangle first. FrameAnalyzer always passes true.
     */
    private double calcGlareScore(Mat mat, boolean isSmall, int lightScore, int focusScore) {
        Mat mat0 = mat;
        if (!isSmall) {
            Rect roi = calcIdRect(mat.width(), mat.height(), previewSize);
            mat0 = new Mat(mat, roi);
        }
        return ImageUtils2.glarePercentage(mat0, lightScore, focusScore);
    }

    /**
     * Writes the live scores to the debug line on the UI thread, even when that line is hidden.
     */
    private void showScores(int light, int focus, double glare) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Light and focus are zero-padded to three digits, so 7 shows as "007".
                NumberFormat mf = new DecimalFormat("000");
                String s_light = mf.format(light);
                String s_focus = mf.format(focus);
                // Glare is rounded to a whole number with at least two digits, so 3.6 shows as
                // "04".
                String s_glare = new DecimalFormat("00").format(glare);
                debugInfoView.setText(lightLabel + ": " + s_light + " " + focusLabel + ": " + s_focus + " " + glareLabel + "%: " + s_glare);
            }
        });
    }

    /**
     * Chooses the hint to show and writes it to the view for the current orientation.
     */
    private void showMessage(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The order sets precedence: fast mode always shows the scan-barcode text; after
                // the thread sets captureDone, the given message is shown; in MRZ modes the MRZ
                // alignment text replaces quality messages.
                if (fastMode) {
                    if (portrait) {
                        hintTextView.setText(scanBarcodeMessage);
                    } else {
                        secondaryHintView.setText(scanBarcodeMessage);
                    }
                } else if (DocumentDetectionThread.captureDone) {
                    if (portrait) {
                        hintTextView.setText(message);
                    } else {
                        secondaryHintView.setText(message);
                    }
                } else if (mrzMode || barcodeMrzMode) {
                    if (portrait) {
                        hintTextView.setText(templateInfo.mrzAlignMessage);
                    } else {
                        secondaryHintView.setText(templateInfo.mrzAlignMessage);
                    }
                } else {
                    if (portrait) {
                        hintTextView.setText(message);
                    } else {
                        secondaryHintView.setText(message);
                    }
                }
            }
        });
    }

    /**
     * Always nulls the field in finally, so the dialog cannot be shown again afterwards.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (IllegalArgumentException iae) {
            Log.d("SKIP_FOTO", "IllegalArgumentException: " + iae);
        } catch (Exception ex) {
            Log.d("SKIP_FOTO", "Exception: " + ex);
        } finally {
            progressDialog = null;
        }
    }

    /**
     * Runs ML Kit text recognition on the MRZ band, cleans the text, and then either counts a
     * failed attempt and resumes scanning, stores the data for a retry, or sends the full bitmap.
     */
    private void extractTextFromImage(Bitmap bmp, final Bitmap fallback, final boolean barcodeMrz,boolean mrzCheck) {
        // A call made while a recognition is running is ignored, and its bitmaps are not
        // processed.
        if (textRecognitionRunning == false) {
            this.textRecognitionRunning = true;
            // Rotation 0 because the band was already turned back upright before this call.
            final InputImage image = InputImage.fromBitmap(bmp, 0);
            TextRecognizer recognizer = TextRecognition.getClient();
            Task<Text> result = recognizer
                    .process(image)
                    .addOnSuccessListener(new OnSuccessListener<Text>() {
                        @Override
                        public void onSuccess(Text visionText) {
                            // Lines are joined with newlines and spaces inside each line removed,
                            // so the mask and MRZ line checks work on compact text.
                            String original = joinTextBlocks(visionText);
                            if (!StringHelper.isBlank(original)) {
                                Log.d("SKIP_FOTO", "extractTextFromImage ##### original: " + original);

                                // ocrLayoutDefs is read without a null check, so this must only
                                // run when loadTemplateInfo found a layout, which is how every MRZ
                                // mode gets turned on.
                                Component comp = ocrLayoutDefs.getMrzComponent();
                                if (comp != null) {
                                    original = MaskFormatter.applyMask(original, comp.getFormat());
                                }

                                // Strips the punctuation listed here, then trims and uppercases.
                                original = original.replaceAll("[;',:\\.\\-\\!\\?]", "");
                                original = original.trim().toUpperCase();
                                // The guillemet is turned into '<', the MRZ filler character.
                                original = original.replaceAll("\u00AB","<");

                                // Passports are expected to have two MRZ lines; when recognition
                                // gives three, the third is kept only if it ends in a digit.
                                if (templateInfo.isPassport) {
                                    String[] mrzLines = original.split("\n");
                                    if (mrzLines.length == 3) {
                                        Log.d("SKIP_FOTO", "extractTextFromImage PP correction : before TEXT: " + original);
                                        String third = mrzLines[2];

                                        // Example: lines A, B and "12" merge into "A\nB12" because
                                        // the last character parses as a digit; lines A, B and "X"
                                        // give "A\nB".
                                        String s3 = "" + third.charAt(third.length() - 1);
                                        boolean addNumericCode = true;
                                        int i = 0;
                                        try {
                                            i = Integer.parseInt(s3);
                                        } catch (NumberFormatException e) {
                                            addNumericCode = false;
                                        }
                                        // A digit-ending third line is joined to the second
                                        // without a newline, making the second line longer.
                                        if (addNumericCode)
                                            original = mrzLines[0] + "\n" + mrzLines[1] + mrzLines[2];
                                        else
                                            original = mrzLines[0] + "\n" + mrzLines[1];
                                        Log.d("SKIP_FOTO", "extractTextFromImage PP correction : after TEXT: " + original);
                                    }
                                }

                                Log.d("SKIP_FOTO", "extractTextFromImage ##### processed: " + original);
                            }
                            JSONObject json = new JSONObject();
                            try {
                                // Parse errors are caught and only printed, so any text still
                                // reaches the branches below.
                                json = MrzParser.parse(original);
                            } catch (Exception ex) {
                                try {
                                    ex.printStackTrace();
                                } catch (Exception ex2) {
                                    ex2.printStackTrace();
                                    Log.d("SKIP_FOTO", "extractTextFromImage ##### exception: " + ex2);
                                }
                            }
                            Log.d("SKIP_FOTO", "extractTextFromImage   plain: " + original);
                            Log.d("SKIP_FOTO", "extractTextFromImage  parsed: ");
                            // OCR run as a check from onFrame that reads no valid MRZ: the attempt
                            // is counted against maxMrzScanCount, and frames, overlay and the retry
                            // flag are reset so scanning continues; combined mode re-enables
                            // barcode scanning.
                            if (!mrzCheck && !barcodeMrz && !MrzParser.isValid(json)) {
                                textRecognitionRunning = false;
                                mrzScanCount++;
                                resultReady = false;
                                onDocumentState(false);
                                SkipImageProcessingPortraitActivity.mrzRetryPending = false;
                                if (barcodeMrzMode)
                                    scanBarcode = true;
                            } else {
                                // Result kept with XML entities unescaped, for sendImageResult to
                                // store.
                                extractedData = json.toString();
                                extractedData = StringEscapeUtils.unescapeXml(extractedData);
                                // Combined mode without a final check marks a pending retry, so
                                // onFrame skips OCR on its next frame, and re-enables barcode
                                // scanning.
                                if (barcodeMrzMode && !mrzCheck) {
                                    SkipImageProcessingPortraitActivity.mrzRetryPending = true;
                                    scanBarcode = true;
                                    onDocumentState(false);
                                    resultReady = false;
                                } else {
                                    // The final check sends the full-frame bitmap and not the band
                                    // that was read.
                                    sendImageResult(fallback);
                                    SkipImageProcessingPortraitActivity.mrzRetryPending = false;
                                }
                            }
                        }
                    })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    e.printStackTrace();
                                    // A failed recognition resumes scanning without counting an
                                    // attempt, so failures do not use up the MRZ budget.
                                    textRecognitionRunning = false;
                                    resultReady = false;
                                    onDocumentState(false);
                                    if (barcodeMrz)
                                        extractedData = "";
                                }
                            })
                    .addOnCompleteListener(task -> recognizer.close());
        }
    }

    /**
     * Flattens ML Kit's block, line and element tree into one newline-separated string; no blocks
     * gives "".
     */
    private String joinTextBlocks(Text textblocks){
        StringBuilder sb = new StringBuilder();
        List<Text.TextBlock> blocks = textblocks.getTextBlocks();
        int bS = blocks.size();
        if( bS==0)return sb.toString();
        for(int i=0;i<bS;i++) {
            Text.TextBlock textBlock = blocks.get(i);
            List<Text.Line> lines = textBlock.getLines();
            int lS = lines.size();
            for(int j=0;j<lS;j++) {
                Text.Line line = lines.get(j);
                // A newline is added before each line only once the text is non-blank, so there is
                // never a leading newline and blank lines at the start are dropped.
                if(!StringHelper.isBlank(sb.toString()))sb.append("\n");
                List<Text.Element> el = line.getElements();
                int eS = el.size();
                for(int k=0;k<eS;k++) {
                    Text.Element e = el.get(k);
                    if( e==null || StringHelper.isBlank(e.getText()))continue;
                    // Elements are trimmed and spaces removed, then joined with nothing between
                    // them: elements "AB" and "CD" on one line become "ABCD".
                    String sm = e.getText().trim().replaceAll(" ","");
                    if(StringHelper.isBlank( sb.toString() ) )sb.append( sm );
                    else sb.append(sm);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Back does nothing, so the only ways out are the exit arrows, a capture, or a failure result.
     */
    @Override
    public void onBackPressed() { }

    /**
     * MRZ template settings from loadTemplateInfo; the crop percentages mark where the band starts
     * and ends along the width of the rotated image.
     */
    private class TemplateInfo {
        public boolean isPassport;
        public boolean isOtherTemplate;
        public float cropLeftPercent;
        public float cropRightPercent;
        public int templateHeight;
        public int templateWidth;
        public String mrzAlignMessage;
    }


    /**
     * Handles each Fotoapparat preview frame: it crops to the visible area, scores quality on
     * quarter-size copies, updates messages, may start a background barcode scan, and queues
     * passing frames for the analysis thread. UI work is posted with runOnUiThread.
     */
    private class FrameAnalyzer implements FrameProcessor {

        @Override
        public void process(Frame frame) {
            // After onFrame or a failure result, frames are dropped until resultReady is cleared
            // again.
            if (resultReady)
                return;
            try {
                // The previous frame's rgbFrameMat is released here, so anything that must outlive a
                // frame is cloned first.
                ImageUtils2.releaseMat(rgbFrameMat);
                CommonUtils.callGC();
                // The YUV 4:2:0 buffer is one byte per pixel plus half as many chroma rows, so a
                // 1280x720 frame fills a single-channel Mat with 1080 rows and 1280 columns.
                Mat yuvMat = new Mat(frame.getSize().height + frame.getSize().height / 2, frame.getSize().width, CvType.CV_8UC1);
                yuvMat.put(0, 0, frame.getImage());
                Imgproc.cvtColor(yuvMat, rgbFrameMat, 95, 4);
                ImageUtils2.releaseMat(yuvMat);
                // An empty conversion clears the drawn contours and skips the frame.
                if (rgbFrameMat.empty()) {
                    drawContour(new Vector(), rgbFrameMat);
                    return;
                }
                // Worked out once from the first frame; later frames of another size reuse the
                // same crop.
                if (frameCropRect == null)
                    frameCropRect = calcCropRect(rgbFrameMat.width(), rgbFrameMat.height());

                float currentScale;
                if (outlineExpanded)
                    currentScale = cropScale;
                else
                    currentScale = 1.0f;

                // Saves the canvas size and scale to preferences whenever they differ from the
                // last recorded values.
                if ((lastWidth != cameraWidth || lastHeight != cameraHeight) || lastAspectRatio != currentScale) {
                    PreferenceUtils.setPreference(SkipImageProcessingFotoapparat.this, "CAMERA_WIDTH", "" + cameraWidth);
                    PreferenceUtils.setPreference(SkipImageProcessingFotoapparat.this, "CAMERA_HEIGHT", "" + cameraHeight);
                    PreferenceUtils.setPreference(SkipImageProcessingFotoapparat.this, "CAMERA_ASPECT_RATION", "" + currentScale);
                }

                Mat rotGray0 = new Mat();
                // The submat shares memory with rgbFrameMat, which is released on the next frame.
                Mat croppedRgbFrame = rgbFrameMat.submat(frameCropRect);

                // The clone survives that release, so the capture button can still use it.
                ImageUtils2.releaseMat(cropFrame);
                cropFrame = croppedRgbFrame.clone();

                // The ROI comes from the overlay's edge percentages: a 1280-wide crop with a 5
                // percent left edge loses 64 pixels on each side.
                int xOffPix = (int) (croppedRgbFrame.width() * overlayView.getLeftPercentage() / 100.0f);
                int yOffPix = (int) (croppedRgbFrame.height() * overlayView.getTopPercentage() / 100.0f);
                Point roiTL = new Point(xOffPix, yOffPix);
                Point roiBR = new Point(croppedRgbFrame.width() - xOffPix, croppedRgbFrame.height() - yOffPix);
                // Passed to the thread on every frame, so it follows overlay changes such as the
                // barcode strip.
                roiRect = new Rect(roiTL, roiBR);
                analysisThread.setRoi(roiRect);

                // Manual mode only reveals the button; no scoring or queueing is done.
                if (manualCapture) {
                    showCaptureButton();
                    ImageUtils2.releaseMat(croppedRgbFrame);
                    return;
                }

                Mat smallFrameHsv = new Mat();
                Vector<Mat> smallFrameChannels = new Vector<>();
                // Scoring works on quarter-size copies, so a 1280x576 crop becomes 320x144, which
                // keeps per-frame cost low.
                Imgproc.resize(croppedRgbFrame, smallFrameHsv, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(smallFrameHsv, smallFrameHsv, Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(smallFrameHsv, smallFrameHsv, Imgproc.COLOR_BGR2HSV_FULL);
                Core.split(smallFrameHsv, smallFrameChannels);

                // Focus and glare use only the ROI; light uses the whole visible crop.
                Mat searchArea = croppedRgbFrame.submat(roiRect);
                Mat smallSearchHsv = new Mat();
                Vector<Mat> smallSearchChannels = new Vector<>();
                Imgproc.resize(searchArea, smallSearchHsv, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(smallSearchHsv, smallSearchHsv, Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(smallSearchHsv, smallSearchHsv, Imgproc.COLOR_BGR2HSV_FULL);
                Core.split(smallSearchHsv, smallSearchChannels);

                // All three scores are read from channel index 2 of the converted images.
                int lightScore = ImageUtils2.meanIntensity(smallFrameChannels.get(2));
                int focusScore = ImageUtils2.sharpnessScore(smallSearchChannels.get(2));
                double glarePercent = calcGlareScore(smallSearchChannels.get(2), true, lightScore, focusScore);

                DebugLogger.debug("SKIP_FOTO", "Light Score: " + lightScore);
                DebugLogger.debug("SKIP_FOTO", "Focus Score: " + focusScore);
                DebugLogger.debug("SKIP_FOTO", "Glare% Score: " + glarePercent);

                Log.d("SKIP_FOTO", "QUAD :::  Focus Score: " + focusScore);
                showScores(lightScore, focusScore, glarePercent);
                // Checks run in a fixed order (darkness, then focus, then glare), and only the
                // first failure is shown; only a frame passing all three goes on.
                if (lightScore <= minLightScore) {
                    showMessage(tooDarkMessage);
                } else if (focusScore <= minFocusScore) {
                    showMessage(outOfFocusMessage);
                } else if (glarePercent > maxGlarePercent) {
                    showMessage(tooMuchGlareMessage);
                } else {
                    showMessage(alignDocumentMessage);

                    // A barcode scan runs in the background on the raw frame, at most one at a
                    // time, and fills the shared barcode data without stopping preview.
                    if (scanBarcode && allowBarcodeScan && barcodeScanRunning == false) {
                        barcodeBitmap = ImageUtils2.yuvFrameToBitmap(frame);
                        // The reset happens before the count, so a full cycle is five frames with
                        // data, then a clear.
                        if(barcodeRetryCount==5)
                        {
                            DebugLogger.debug("SKIP_FOTO", "SkipImageProcessingFotoapparat BARCODE : RESET THE PREVIOUS RESULT");
                            GenerateXsltTask.barcodeExtractData = "";
                            barcodeRetryCount = 0;
                        }
                        // Only frames on which data is already stored are counted.
                        if(!StringHelper.isBlank(GenerateXsltTask.barcodeExtractData))
                            barcodeRetryCount++;
                        barcodeScanRunning = true;
                        new BarcodeScanTask(barcodeBitmap, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    // The thread gets clones, because the Mats here are released below when this
                    // call ends.
                    if (fastMode == false) {
                        frameQueue.add(new AnalysisResult(croppedRgbFrame.clone(), smallFrameHsv.clone(), focusScore, lightScore, glarePercent));
                    } else {
                        // In fast mode the first frame with barcode data cancels the fallback
                        // timer and captures the frame saved by onFrameFinal.
                        if (!StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                            try {
                                barcodeExtractionTimer.cancel();
                            } catch (Exception ignore) {
                            }
                            onFrame(lastFrame, lastResult);
                        }
                    }
                }

                // release the per-frame buffers and redraw the detected contours
                ImageUtils2.releaseMat(smallFrameHsv);
                ImageUtils2.releaseMats(smallFrameChannels);
                ImageUtils2.releaseMat(croppedRgbFrame);
                ImageUtils2.releaseMat(smallSearchHsv);
                ImageUtils2.releaseMats(smallSearchChannels);
                ImageUtils2.releaseMat(searchArea);
                // The thread's latest contours are drawn on every scored frame, whatever the
                // quality result.
                drawContour(analysisThread.getLastRects(), null);
            } catch (CvException me) {
                DebugLogger.error("SKIP_FOTO", "SkipImageProcessingFotoapparat.processFrame exc : " + me);
            } catch (Exception ex) {
                DebugLogger.error("SKIP_FOTO", "SkipImageProcessingFotoapparat.processFrame exc : " + ex);
            }
        }
    }


    /**
     * Runs the barcode reader off the UI thread in two modes: a silent per-frame scan that only
     * fills GenerateXsltTask.barcodeExtractData, and a final scan with a progress dialog that then
     * sends the image result.
     */
    class BarcodeScanTask extends AsyncTask<String, Integer, String> {
        private Bitmap bitmap;
        private boolean showProgress;

        /**
         * show selects the final mode, which stops the camera and sends this bitmap when the scan
         * ends.
         */
        public BarcodeScanTask(Bitmap bmp, boolean show) {
            bitmap = bmp;
            showProgress = show;
        }

        /**
         * Sets barcodeScanRunning here as well, so the final scan from handleCapturedBitmap also
         * stops FrameAnalyzer from starting another scan.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            barcodeScanRunning = true;
            // Stopping the camera freezes the preview while the final scan runs; errors when
            // stopping are ignored.
            if (showProgress) {
                showProgressDialog();
                try {
                    camera.stop();
                } catch (Exception ignore) {
                }
            }
        }

        /**
         * No result is returned; the reader stores its output in the static barcodeExtractData,
         * which FrameAnalyzer and sendImageResult read.
         */
        @Override
        protected String doInBackground(String... params) {
            GenerateXsltTask.scanAndStoreBarcodeData(bitmap, xsltFormat);
            DebugLogger.debug("SKIP_FOTO", "SkipImageProcessingFotoapparat BarcodeExtractionTask BARCODE data: " + GenerateXsltTask.barcodeExtractData);
            return null;
        }

        /**
         * Runs on the UI thread after the scan.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Cleared first, so the next qualifying frame can start a new silent scan.
            barcodeScanRunning = false;
            // Only the final scan sends a result; silent scans just leave their data for
            // FrameAnalyzer to pick up.
            if (showProgress) {
                dismissProgressDialog();
                sendImageResult(bitmap);

            }

        }
    }

}
