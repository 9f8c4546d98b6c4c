/*
 * Runs a portrait camera screen that captures a document image. Each preview frame is converted
 * with OpenCV, cropped to the visible area and scored for light, focus and glare, and frames that
 * pass go into the shared ProcessingState queue read by DocumentDetectionThread, which calls back
 * here through QuadCallback. When the thread delivers a final frame (onFrameFinal, then onFrame)
 * or the user presses the capture button, the bitmap is routed by mode: snippet capture, barcode
 * extraction, MRZ text recognition, per-field template recognition, or straight to
 * ImagePreviewActivity. Extracted data passes between steps in the static
 * GenerateXsltTask.barcodeExtractData, and the image in
 * SkipImageProcessingActivity.capturedBitmap. onCreate settles the capture mode before setupViews,
 * and onResume needs camera permission before startCameraProcessing builds a fresh thread and
 * camera.
 */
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
import com.belralor.com.DebugLogger;
import com.belralor.com.DeviceConfig;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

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
 * Serves as the callback target of DocumentDetectionThread, which sends frame results, quality
 * flags and corner values, and as the OverlayView size listener, whose onCanvasSizeChanged supplies the
 * canvas size behind the crop and template geometry. onFrame is also called from the barcode timer
 * thread and from the camera frame processor, both off the UI thread, so view changes below are
 * posted through runOnUiThread.
 */
public class SkipImageProcessingPortraitActivity extends AppCompatActivity implements DocumentDetectionThread.QuadCallback, OverlayView.CanvasSizeListener {
    private static final String LOG_TAG = "SKIP_FOTO_PORTRAIT";
    /**
     * Other code sets this before launch; when true, createCaptureConfig clears mrzCaptureEnabled
     * even after a template match, and findMrzTemplate can then use that same template for
     * text-component mode instead.
     */
    public static boolean forceNoTemplate;
    private ImageView cameraPreviewImage;
    private CameraView cameraView;
    private Fotoapparat camera;
    private OverlayView overlayView;
    private ImageButton resizeButton;
    private ImageButton captureButton;
    private TextView titleView;
    private TextView hintView;
    /**
     * Launch bundle; besides supplying every setting in onCreate, it is forwarded unchanged to
     * SnippetCaptureActivity or ImagePreviewActivity.
     */
    private Bundle extras;
    /**
     * Compared with 6 in computeFittedRect: above that, and with a portrait-shaped target, the
     * template is drawn at 85% of the width instead of 93%.
     */
    private double deviceScreenSize;

    // config
    private int lightThreshold = 60;
    /**
     * Quality gates used in the frame processor: a frame counts as usable only if light score >
     * lightThreshold, focus score > focusThreshold and glare percent <= glarePercentThreshold.
     * glareThreshold itself is only passed on to the detection thread. All of them can be
     * overridden from the bundle.
     */
    private int focusThreshold = 15;
    private int glareThreshold = 25;
    private int glarePercentThreshold = 5;
    /**
     * Default output size in pixels; its ratio shapes the overlay template and the manual-capture
     * crop. The passport path in createCaptureConfig changes a width still equal to 1170 into
     * 1100.
     */
    private int idWidth = 1170;
    private int idHeight = 830;
    /**
     * Seconds before the manual capture button is shown. When isTimerDisabled is true, the button
     * appears on the first processed frame instead, and the frame processor then skips scoring and
     * never queues frames.
     */
    private int timerDelaySeconds = 30;
    private boolean isTimerDisabled = false;
    /**
     * Shows the light/focus/glare scores; hidden in setupViews unless SDK debug mode is on.
     */
    private TextView debugTextView;

    /**
     * Hex colour strings without the leading '#'; setupViews prepends it before Color.parseColor.
     * A blank or unparsable value leaves that colour at 0, which is fully transparent.
     */
    private String idOutlineColor = "FFAD36";
    private String detectedIdOutlineColor = "6EB24C";
    private String idOutsideOutlineColor = "487D95";
    private String detectedIdOutsideOutlineColor = "487D95";
    private String backButtonColor = "487D95";
    private String textLabelColor = "FFFFFF";
    private String headerTextLabelColor = "FFFFFF";
    private String headerTextSize = "";
    private String textSize = "";
    private String captureButtonColor = "";
    /**
     * Opacities from 0 to 1; paints receive them multiplied by 255 (0.5 becomes 127), while views
     * take them directly through setAlpha.
     */
    private float idOutlineAlpha = 1.0f;
    private float detectedIdOutlineAlpha = 1.0f;
    private float idOutsideAlpha = 1.0f;
    private float detectedIdOutsideAlpha = 1.0f;
    private float backButtonAlpha = 1.0f;
    private float textLabelAlpha = 1.0f;
    private float headerTextAlpha = 1.0f;
    private float captureButtonAlpha = 1.0f;
    /**
     * Parsed form of detectedIdOutsideOutlineColor; onDocumentState applies it to the overlay
     * background when the thread reports the document as detected.
     */
    private int detectedOutsideColor = 0;

    private Vector outlinePoints = new Vector();
    /**
     * Fires once after timerDelaySeconds to reveal the capture button; cancelled in onPause.
     */
    private Timer autoCaptureTimer;

    private boolean scanPending = false;
    /**
     * Set once a result or status is on its way out; the frame processor returns at once while it
     * is true. The MRZ retry paths and the failure branch of onFrame set it back to false so that
     * frames flow again.
     */
    private boolean resultSent = false;
    /**
     * Destination of the colour conversion for every preview frame; released at the start of each
     * frame and in onPause.
     */
    private Mat rgbFrameMat;
    /**
     * Part of the frame left visible by the centre-cropped preview; computed on the first frame
     * that succeeds and then kept for the life of the activity.
     */
    private Rect cropRect;
    /**
     * Static gate for barcode scans, both in the frame processor and in the manual capture path of
     * handleCapturedImage.
     */
    public static boolean textScanAllowed = true;

    private int idleFrameCount = 0;
    private int frameDropCount = 0;
    private String[] unsupportedModels = {
            "SM-T355Y",
            "KOB-L09",
    };
    /**
     * Persisted under "ID_CAPTURE_OUTLINE_SIZE"; true picks previewScale (0.6) and false picks 1
     * as the scale value written to preferences in the frame processor.
     */
    private boolean outlineExpanded = true;

    /**
     * Queue shared with the detection thread: the frame processor pushes cloned AnalysisResult
     * frames into it, and onPause resets it so that stale frames are dropped.
     */
    private ProcessingState resultQueue = new ProcessingState();
    /**
     * Replaced with a new thread on every resume and stopped by clearing its running flag in
     * onPause; null before the first resume, which is why onCanvasSizeChanged checks it.
     */
    private DocumentDetectionThread processingThread = null;
    /**
     * Capture metadata sent to ImagePreviewActivity as "IMAGE_CONFIG_DATA"; rebuilt on each
     * capture, with scores and "Y" on the automatic path and nulls and "N" on the manual one.
     */
    private JSONObject imageConfig = new JSONObject();

    /**
     * Typeface names go through TextStyles.parseTypeface, and styles are android Typeface
     * constants; the header pair applies to the title and the text pair to the hint.
     */
    private String textTypefaceType = "DEFAULT";
    private String headerTypefaceType = "DEFAULT";
    private int textTypefaceStyle = Typeface.NORMAL;
    private int headerTypefaceStyle = Typeface.NORMAL;
    /**
     * Any value other than "Thick" (case ignored) gives a 10 px overlay stroke; "Thick" gives 20
     * px.
     */
    private String borderType = "Thick";
    /**
     * Enabled in onCreate when a barcode XSLT template exists for this document;
     * createCaptureConfig can fold it into barcodeMrzCaptureEnabled.
     */
    private boolean barcodeScanEnabled = false;
    /**
     * Counts barcode scans started while extracted data already exists; on the scan after it
     * reaches 5 the stored data is cleared and scanned again.
     */
    private int barcodeRetryCount;
    /**
     * Rotated, vertically trimmed bitmap of the current frame that is handed to BarcodeScanTask.
     */
    private Bitmap croppedBitmap;
    /**
     * Passed to the detection thread with the barcode settings.
     */
    private int maxBarcodeScan = 5;
    /**
     * Taken from the isDone flag of onFrameFinal. Once true, frames are no longer queued, the hint
     * always shows barcodeMessage, the capture button stays hidden, and the first frame that finds
     * barcode data ends the capture with the saved frame.
     */
    private boolean captureCompleted = false;
    /**
     * Ten-second fallback started in onFrameFinal: if no barcode turns up in that time, it
     * finishes the capture with the saved frame.
     */
    private Timer barcodeScanTimer;
    /**
     * Frame and scores saved by onFrameFinal so that the barcode phase can complete later through
     * onFrame.
     */
    private Mat lastFrameMat;
    private AnalysisResult lastResult;
    private ImageView titleImageView;
    /**
     * Capture-mode flags. After createCaptureConfig at most one of mrzCaptureEnabled,
     * barcodeScanEnabled or barcodeMrzCaptureEnabled is true when a barcode template and an MRZ
     * template both match.
     */
    private boolean mrzCaptureEnabled = false;
    private boolean barcodeMrzCaptureEnabled = false;
    /**
     * Clone of the latest cropped frame, read by the capture button; it is empty until the first
     * frame is processed.
     */
    private Mat croppedFrameMat;
    /**
     * Area inside the cropped frame that is searched, recomputed on every frame and pushed to the
     * thread with setRoi. It is null until the first frame, so the thread may be built without
     * one.
     */
    private Rect searchRect;
    /**
     * Target width (numerator) and height (denominator) used by computeTemplateRect, the overlay
     * and the final resize of a manual photo.
     */
    private FormKeyManager targetSize;
    /**
     * JSON text from the MRZ step that launchImagePreview publishes or merges with barcode data.
     */
    private String extractedIdData;
    /**
     * Template found for the document; supplies the MRZ mask format, the component rectangles and
     * the resize size for text-component mode.
     */
    private OCRLayoutDefs ocrLayout;
    private String countryId;
    private String stateId;
    private String idTypeId;
    private boolean labelShadowEnabled = true;
    /**
     * When true, captured bitmaps are turned 90 degrees before use, on both the manual and the
     * automatic path.
     */
    private boolean rotateImage = true;
    /**
     * Ensures only one MRZ recognition runs at a time; a call made while it is set is dropped
     * without any callback.
     */
    private boolean isTextRecognitionRunning;
    /**
     * Created once in setupViews. dismissProgressDialog sets it to null, after which the call in
     * showProgressDialog fails inside its try, so no further dialog appears.
     */
    private ProgressDialog progressDialog;
    private CaptureConfig captureConfig;
    /**
     * Static one-shot flag: when true, the next onFrame skips MRZ recognition and clears it.
     */
    public static boolean mrzRetryPending;
    /**
     * Limits and counters for scan attempts. onFrame keeps trying MRZ recognition while
     * mrzScanCount <= maxMrzScanCount, and each automatic recognition that reads no valid MRZ adds
     * one.
     */
    private int maxMrzScanCount = 15;
    private int mrzScanCount;
    private int maxBarcodeScanCount = 10;
    private int barcodeScanCount;
    private int maxMrzBarcodeScanCount = 10;
    private int mrzBarcodeScanCount;


    /**
     * Reads the launch bundle, settles the capture mode, sizes the target and builds the views;
     * the camera starts later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is inflated and before loadLabels reads string resources, so both
        // use the SDK's language.
        LanguageUtils.updateLanguage(getBaseContext(), ImageProcessingSDK.getLanguage());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.skip_image_processing_portrait_layout);
        getSupportActionBar().hide();
        deviceScreenSize = CommonUtils.getDeviceScreenSize(this);
        // Paired with CommonUtils.getEndTime(), whose value is written into the capture metadata.
        CommonUtils.markStartTime();
        // Scale written to preferences while the outline is expanded.
        previewScale = 0.6f;
        // The launching intent must carry this bundle; each setting below is read from it, with
        // the field's current value as the default.
        extras = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
        imageType = extras.getString(WebConstants.IMAGE_TYPE);
        idWidth = extras.getInt(WebConstants.ID_WIDTH, idWidth);
        idHeight = extras.getInt(WebConstants.ID_HEIGHT, idHeight);
        isTimerDisabled = extras.getBoolean(WebConstants.DISABLE_CAPTURE_TIMER, isTimerDisabled);
        timerDelaySeconds = extras.getInt(WebConstants.CAPTURE_BUTTON_DELAY, timerDelaySeconds);
        lightThreshold = extras.getInt(WebConstants.LIGHT_THRESHOLD, lightThreshold);
        focusThreshold = extras.getInt(WebConstants.FOCUS_THRESHOLD, focusThreshold);
        glareThreshold = extras.getInt(WebConstants.GLARE_THRESHOLD, glareThreshold);
        glarePercentThreshold = extras.getInt(WebConstants.GLARE_PERCENT_THRESHOLD, glarePercentThreshold);
        rotateImage = extras.getBoolean(WebConstants.ROTATE_IMAGE, rotateImage);
        idOutlineColor = extras.getString("ID_OUTLINE_COLOR", idOutlineColor);
        idOutlineAlpha = extras.getFloat("ID_OUTLINE_ALPHA", idOutlineAlpha);
        detectedIdOutlineColor = extras.getString("DETECTED_ID_OUTLINE_COLOR", detectedIdOutlineColor);
        detectedIdOutlineAlpha = extras.getFloat("DETECTED_ID_OUTLINE_ALPHA", detectedIdOutlineAlpha);
        idOutsideOutlineColor = extras.getString("ID_OUTSIDE_OUTLINE_COLOR", idOutsideOutlineColor);
        idOutsideAlpha = extras.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", idOutsideAlpha);
        detectedIdOutsideOutlineColor = extras.getString("DETECTED_ID_OUTSIDE_OUTLINE_COLOR", detectedIdOutsideOutlineColor);
        detectedIdOutsideAlpha = extras.getFloat("DETECTED_ID_OUTSIDE_OUTLINE_ALPHA", detectedIdOutsideAlpha);
        textTypefaceType = extras.getString("TYPEFACE_TYPE", textTypefaceType);
        textTypefaceStyle = extras.getInt("TYPEFACE_STYLE", textTypefaceStyle);
        backButtonColor = extras.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = extras.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);
        textLabelColor = extras.getString("TEXT_LABEL_COLOR", textLabelColor);
        textLabelAlpha = extras.getFloat("TEXT_LABEL_ALPHA", textLabelAlpha);
        headerTextLabelColor = extras.getString("HEADER_TEXT_LABEL_COLOR", headerTextLabelColor);
        headerTextAlpha = extras.getFloat("HEADER_TEXT_LABEL_ALPHA", headerTextAlpha);
        headerTextSize = extras.getString("HEADER_TEXT_LABEL_SIZE", headerTextSize);
        textSize = extras.getString("TEXT_LABEL_SIZE", textSize);
        headerTypefaceType = extras.getString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
        headerTypefaceStyle = extras.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);
        borderType = extras.getString("ID_CAPTURE_BORDER", borderType);
        countryId = extras.getString("country_id", countryId);
        stateId = extras.getString("state_id", stateId);
        idTypeId = extras.getString("id_type", idTypeId);
        maxBarcodeScan = extras.getInt("maxBarcodeScan", maxBarcodeScan);
        labelShadowEnabled = extras.getBoolean("labelShadeEnable", labelShadowEnabled);
        captureButtonColor = extras.getString("idCaptureButtonColor", captureButtonColor);
        captureButtonAlpha = extras.getFloat("idCaptureButtonAlpha", captureButtonAlpha);
        maxMrzScanCount = extras.getInt("maxMRZScanCount", maxMrzScanCount);
        maxBarcodeScanCount = extras.getInt("maxBarcodeScanCount", maxBarcodeScanCount);
        maxMrzBarcodeScanCount = extras.getInt("maxMRZBarcodeScanCount", maxMrzBarcodeScanCount);

        // Must run after imageType is read, since the page title depends on it, and before
        // createCaptureConfig, which copies mrzAlignLabel into the config.
        loadLabels();
        // Looks for a barcode template matching the country, state, ID type and image type; when
        // one is found, barcode scanning is enabled and leftover static barcode data from an
        // earlier session is cleared.
        xsltFormat = GenerateXsltTask.getXsltNodeForBarcode(countryId, stateId, idTypeId, GenerateXsltTask.convertImageType(imageType));
        if (xsltFormat != null) {
            GenerateXsltTask.barcodeExtractData = "";
            barcodeScanEnabled = true;
            loadLabels();
        }
        // Runs before findMrzTemplate because it may set mrzCaptureEnabled or
        // barcodeMrzCaptureEnabled, and findMrzTemplate searches only when no mode is active.
        captureConfig = createCaptureConfig();
        textComponentMode = findMrzTemplate();
        if (textComponentMode) {
            GenerateXsltTask.barcodeExtractData = "";
        }

        // Both branches give the same numbers here, because captureConfig copies idWidth and
        // idHeight after the passport width change; for example, a passport with default sizes
        // gets 1100x830 either way.
        if (mrzCaptureEnabled) {
            targetSize = new FormKeyManager();
            targetSize.numerator = captureConfig.targetWidth;
            targetSize.denominator = captureConfig.targetHeight;
        } else {
            targetSize = new FormKeyManager();
            targetSize.numerator = idWidth;
            targetSize.denominator = idHeight;

        }
        // Frees the bitmap from an earlier capture, still held in the static field, before a new
        // one replaces it.
        if (SkipImageProcessingActivity.capturedBitmap != null && !SkipImageProcessingActivity.capturedBitmap.isRecycled()) {
            SkipImageProcessingActivity.capturedBitmap.recycle();
        }

        // Last step, because view setup reads captureConfig and the MRZ mode flags to decide
        // whether crop lines are drawn.
        setupViews();
    }

    /**
     * Stops the camera, releases the OpenCV buffers, empties the queue and stops the detection
     * thread. Any Throwable is only logged, so the timer cancellations below still run; onResume
     * later builds a new thread and camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (camera != null) {
                camera.stop();
            }
            ImageUtils2.releaseMat(rgbFrameMat);
            ImageUtils2.releaseMat(previewMat);
            ImageUtils2.releaseMats(outlinePoints);
            ImageUtils2.releaseMat(croppedFrameMat);
            // Drops frames still waiting, so that a new thread does not start on stale data.
            resultQueue.clear();
            // Clearing the running flag is how the thread is told to stop.
            processingThread.running.set(false);
        } catch (Throwable exc) {
            DebugLogger.error(LOG_TAG, "SkipImageProcessingFotoapparat.onPause exc : " + exc);
        }

        try {
            // Cancelled so that the button timer and the barcode fallback cannot fire after the
            // screen has gone to the background.
            if (autoCaptureTimer != null) {
                autoCaptureTimer.cancel();
            }
        } catch (Exception e) {
            DebugLogger.error(LOG_TAG, "SkipImageProcessingFotoapparat.onPause myTimer : " + e);
        }

        try {
            if (barcodeScanTimer != null) {
                barcodeScanTimer.cancel();
            }
        } catch (Exception e) {
            DebugLogger.error(LOG_TAG, "SkipImageProcessingFotoapparat.onPause barcodeExtractionTimer : " + e);
        }

        CommonUtils.callGC();
    }

    /**
     * Request code 0 matches the request made in onResume. An empty result, as when the request is
     * interrupted, is ignored; a denial reports PERMISSION_NOT_GRANTED to the SDK listener and
     * finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraProcessing();
            } else {
                sendResponseStatus(ResponseStatusCode.PERMISSION_NOT_GRANTED);
            }
        }
    }

    /**
     * Each resume either asks for camera permission, with the flow continuing in
     * onRequestPermissionsResult, or starts processing straight away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Schedules the button reveal after timerDelaySeconds seconds, converted to milliseconds
        // (30 becomes 30000), again on every resume, since onPause cancels it.
        if (!isTimerDisabled) {
            try {
                TimerTask myTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        showCaptureButton();
                    }
                };
                autoCaptureTimer = new Timer();
                autoCaptureTimer.schedule(myTimerTask, timerDelaySeconds * 1000);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            startCameraProcessing();
        }
    }

    /**
     * Returns true and stores the template only when no barcode or MRZ mode is active and at least
     * one of country, state or ID type is non-blank. With forceNoTemplate set, the same lookup
     * that createCaptureConfig made finds the template again here and turns on text-component
     * mode.
     */
    private boolean findMrzTemplate() {
        OCRLayoutDefs template = null;
        if (!mrzCaptureEnabled && !barcodeScanEnabled && !barcodeMrzCaptureEnabled &&
                (!StringHelper.isBlank(countryId) || !StringHelper.isBlank(stateId) || !StringHelper.isBlank(idTypeId))) {
            template = GetTemplateInfoTask.isTemplateFoundForMRZ(countryId, stateId, idTypeId, GenerateXsltTask.convertImageType(imageType));
        }
        if (template != null) {
            ocrLayout = template;
            return true;
        }
        return false;
    }

    /**
     * Builds and starts a fresh detection thread with the current settings, then starts the camera
     * if OpenCV loads and a back camera exists. Any failure shows the same "back camera not found"
     * toast.
     */
    private void startCameraProcessing() {
        if (processingThread != null && processingThread.isAlive() && processingThread.running.get())
            return;
        processingThread = new DocumentDetectionThread(resultQueue,
                this,
                searchRect,
                focusThreshold,
                glareThreshold,
                glarePercentThreshold,
                barcodeScanEnabled,
                xsltFormat, maxBarcodeScan,
                mrzCaptureEnabled,
                false,
                maxMrzScanCount,
                barcodeMrzCaptureEnabled,
                textComponentMode);
        // The thread starts before it knows the output size; the overlay size set below, and later
        // by onCanvasSizeChanged, reaches it through public fields.
        processingThread.setPriority(Thread.MAX_PRIORITY);
        processingThread.start();

        // Overlay size from the last onCanvasSizeChanged; it is 0 on the first resume if the overlay
        // has not been measured yet.
        processingThread.outputHeight = cameraHeight;
        processingThread.outputWidth = cameraWidth;
        processingThread.rotated = true;

        try {
            // An id of -1 means no back camera. OpenCV must load before any Mat is created; if it
            // does not, camera stays null and no preview runs.
            int backCameraId = DeviceConfig.getBackCameraId();
            if (backCameraId > -1) {
                boolean initialized = OpenCVLoader.initDebug();
                if (initialized) {
                    rgbFrameMat = new Mat();
                    croppedFrameMat = new Mat();
                    initCamera();
                }
            } else {
                Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
            }

            if (camera != null) {
                camera.start();
            }

        } catch (Throwable exc) {
            DebugLogger.error(LOG_TAG, "SkipImageProcessingFotoapparat.onResume exc : " + exc);
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decides whether MRZ capture applies and where the MRZ band lies. A passport with a template
     * uses the band from 72% to 100% of the frame width; any other matched template uses 63% to
     * 100%. For a 1000 px wide frame that gives the crop from x=720 (width 280) or from x=630
     * (width 370).
     */
    private CaptureConfig createCaptureConfig(){
        CaptureConfig captureConfig = new CaptureConfig();
        // The template is looked up only when at least one identifier is given; otherwise
        // ocrLayout stays null and neither MRZ branch applies.
        if (!StringHelper.isBlank(countryId) || !StringHelper.isBlank(stateId) || !StringHelper.isBlank(idTypeId)) {
            ocrLayout = GetTemplateInfoTask.isTemplateFoundForMRZ(countryId, stateId, idTypeId, GenerateXsltTask.convertImageType(imageType));
        }
        if (IdType.PASSPORT.getIdType().equalsIgnoreCase(idTypeId) && ocrLayout != null){
            // Only the default width is adjusted; a width given in the bundle is kept.
            if (idWidth == 1170){
                idWidth = 1100;
            }
            captureConfig.isPassport = true;
            captureConfig.cropStartPercent = 72.0f;
            captureConfig.cropEndPercent = 100.0f;
            captureConfig.targetWidth = idWidth;
            captureConfig.targetHeight = idHeight;
            captureConfig.alignmentMessage = mrzAlignLabel;
            mrzCaptureEnabled = true;
        } else if (ocrLayout != null){
            captureConfig.isTemplateMatched = true;
            captureConfig.cropStartPercent = 63.0f;
            captureConfig.cropEndPercent = 100.0f;
            captureConfig.targetWidth = idWidth;
            captureConfig.targetHeight = idHeight;
            captureConfig.alignmentMessage = mrzAlignLabel;
            mrzCaptureEnabled = true;
        }
        // Applied after the template branches, so the crop band is still set but MRZ capture stays
        // off.
        if (forceNoTemplate) {
            mrzCaptureEnabled = false;
        }
        // When a barcode template and an MRZ template both match, the two are merged into one
        // combined mode; the retry flag and the thread's static captureDone are reset so that the
        // session starts clean.
        if (barcodeScanEnabled && mrzCaptureEnabled) {
            barcodeMrzCaptureEnabled = true;
            mrzCaptureEnabled = false;
            barcodeScanEnabled = false;
            mrzRetryPending = false;
            DocumentDetectionThread.captureDone = false;
        }
        return captureConfig;
    }

    /**
     * Configures the camera: centre-cropped preview into cameraView, highest photo resolution when
     * the device has over 1024 MB of RAM (otherwise lowest), the first focus mode the device
     * supports in the listed order, and PreviewFrameProcessor for every preview frame. Camera
     * errors only show a toast.
     */
    private Fotoapparat buildCamera() {
        return Fotoapparat
                .with(this)
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .photoResolution(AspectRatioSelectorsKt.standardRatio(CommonUtils.getTotalRAMInMB() > 1024
                        ? ResolutionSelectorsKt.highestResolution() : ResolutionSelectorsKt.lowestResolution()))
                .lensPosition(LensPositionSelectorsKt.back())
                .focusMode(SelectorsKt.firstAvailable(
                        FocusModeSelectorsKt.continuousFocusVideo(),
                        FocusModeSelectorsKt.autoFocus(),
                        FocusModeSelectorsKt.fixed()
                ))
                .sensorSensitivity(DeviceConfig.highSensitivity
                        ? SensorSensitivitySelectorsKt.highestSensorSensitivity()
                        : SensorSensitivitySelectorsKt.lowestSensorSensitivity())
                .frameProcessor(new PreviewFrameProcessor())
                .logger(LoggersKt.loggers(
                        LoggersKt.logcat(),
                        LoggersKt.fileLogger(SkipImageProcessingPortraitActivity.this)
                ))
                .cameraErrorCallback(new CameraErrorListener() {
                    @Override
                    public void onError(CameraException e) {
                        Toast.makeText(SkipImageProcessingPortraitActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                .build();
    }

    private void initCamera() {
        camera = buildCamera();
    }


    /**
     * Shows the shared dialog with the custom layout. setContentView is called after show(), since
     * the dialog window exists only once it is shown.
     */
    private void showProgressDialog() {
        try {
            progressDialog.show();
            progressDialog.setContentView(R.layout.custom_progress_dialog);
        } catch (Exception ex) {
            Log.d("SKIP_FOTO_PORTRAIT", "" + ex);
        }
    }

    /**
     * Swaps the resize icon to match outlineExpanded.
     */
    private void updateExpandButton() {
        if (outlineExpanded) {
            resizeButton.setBackgroundColor(Color.TRANSPARENT);
            resizeButton.setImageDrawable(ContextCompat.getDrawable(SkipImageProcessingPortraitActivity.this, R.drawable.expand));
        } else {
            resizeButton.setBackgroundColor(Color.TRANSPARENT);
            resizeButton.setImageDrawable(ContextCompat.getDrawable(SkipImageProcessingPortraitActivity.this, R.drawable.compress));
        }
    }

    /**
     * May be called from the timer thread or the frame processor, so the change is posted to the
     * UI thread. It never shows the button once the barcode phase has completed the capture.
     */
    private void showCaptureButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!captureCompleted) {
                    captureButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Finds the views, chooses which of the header, centre or bottom title, hint and image views
     * to use from the SDK alignment settings, wires the buttons, then applies the
     * configured colours, opacities, stroke width and visibility flags to the overlay and labels.
     */
    private void setupViews() {
        cameraView = (CameraView) findViewById(R.id.camera_view);
        cameraPreviewImage = (ImageView) findViewById(R.id.camera_preview_image);
        overlayView = (OverlayView) findViewById(R.id.overlay_view);
        overlayView.setOnCanvasSizeFound(this);
        ImageButton exitButton = (ImageButton) findViewById(R.id.exit_img_button);
        resizeButton = (ImageButton) findViewById(R.id.resize_outline_window_button);
        // The resize button is always hidden, but its state is still loaded and styled below.
        resizeButton.setVisibility(View.GONE);
        captureButton = (ImageButton) findViewById(R.id.capture_btn);
        TextView headerTitleView = (TextView) findViewById(R.id.header_textview_1);
        TextView headerHintView = (TextView) findViewById(R.id.header_textview_2);
        ImageView headerTitleImageView = (ImageView) findViewById(R.id.page_title_image_header);

        TextView centerTitleView = (TextView) findViewById(R.id.center_textview_1);
        TextView centerHintView = (TextView) findViewById(R.id.center_textview_2);
        ImageView centerTitleImageView = (ImageView) findViewById(R.id.page_title_image_center);

        TextView bottomTitleView = (TextView) findViewById(R.id.bottom_textview_1);
        TextView bottomHintView = (TextView) findViewById(R.id.bottom_textview_2);
        ImageView bottomTitleImageView = (ImageView) findViewById(R.id.page_title_image_bottom);

        debugTextView = (TextView) findViewById(R.id.bottom_portrait_textview3);

        progressDialog = new ProgressDialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Each alignment check is independent; the last one that matches wins. The title image
        // view is set only when the alignment is "Top", "Center" or "Bottom".
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Top")) {
            titleImageView = headerTitleImageView;
            if (ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                titleImageView.setImageBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap());
            }
        }

        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Center")) {
            titleImageView = centerTitleImageView;
            if (ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                titleImageView.setImageBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap());
            }
        }

        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Bottom")) {
            titleImageView = bottomTitleImageView;
            if (ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                titleImageView.setImageBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap());
            }
        }

        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Top")) {
            titleView = headerTitleView;
        }
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Center")) {
            titleView = centerTitleView;
        }
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Bottom")) {
            titleView = bottomTitleView;
        }
        Typeface typefaceHeader = TextStyles.parseTypeface(headerTypefaceType);
        titleView.setTypeface(typefaceHeader, headerTypefaceStyle);
        // A non-blank size must parse as a float; this line has no try around it.
        if (!StringHelper.isBlank(headerTextSize)) { titleView.setTextSize(Float.valueOf(headerTextSize)); }

        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Top")) {
            hintView = headerHintView;
        }
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Center")) {
            hintView = centerHintView;
        }
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Bottom")) {
            hintView = bottomHintView;
        }
        Typeface typefaceText = TextStyles.parseTypeface(textTypefaceType);
        hintView.setTypeface(typefaceText, textTypefaceStyle);
        if (!StringHelper.isBlank(textSize)) { hintView.setTextSize(Float.valueOf(textSize)); }

        if (!ImageProcessingSDK.isEnableDebug()) {
            debugTextView.setVisibility(View.GONE);
        }

        // Leaving reports IMAGE_NOT_CAPTURED to the listener and finishes; the back key is
        // disabled in onBackPressed, so this is the only way out.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResponseStatus(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });

        outlineExpanded = PreferenceUtils.getPreference(this, "ID_CAPTURE_OUTLINE_SIZE", outlineExpanded);
        resizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outlineExpanded = !outlineExpanded;
                PreferenceUtils.setPreference(SkipImageProcessingPortraitActivity.this, "ID_CAPTURE_OUTLINE_SIZE", outlineExpanded);
                updateExpandButton();
            }
        });

        // Manual capture. The thread's running flag is cleared first so that it stops taking
        // frames. If a processed preview frame exists, its search area is used at once; otherwise
        // a full photo is taken, shrunk through the size limit, rotated, cropped to the centred
        // template and scaled to the target size.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureButton.setVisibility(View.GONE);
                try {
                    processingThread.running.set(false);
                    try {
                        if (!croppedFrameMat.empty()) {
                            // searchRect is relative to the cropped frame, the same area the
                            // thread searches.
                            Bitmap b = ImageUtils2.matToBitmapArgb(croppedFrameMat.submat(searchRect));
                            if (rotateImage) {
                                b = ImageUtils2.rotateBitmap(b, 90);
                            }
                            // Null scores and "N" mark a manual capture in the metadata; onFrame
                            // writes the real scores and "Y".
                            imageConfig = ImagePreviewActivity.buildMetaDataJson(null, null, null, "N", String.valueOf(CommonUtils.getEndTime()));
                            handleCapturedImage(b, true);
                            return;
                        }
                    } catch (CvException cvException) {
                        DebugLogger.log(LOG_TAG, "captureButton exc: " + cvException);
                    }

                    showProgressDialog();
                    // The camera stops right after the shot is requested; the bitmap then arrives
                    // asynchronously in whenDone.
                    PhotoResult result = camera.takePicture();
                    camera.stop();
                    result.toBitmap().whenDone(new WhenDoneListener<BitmapPhoto>() {
                        @Override
                        public void whenDone(BitmapPhoto bitmapPhoto) {
                            if (bitmapPhoto != null && bitmapPhoto.bitmap != null) {
                                Bitmap b = bitmapPhoto.bitmap;
                                // Encoding to Base64 under ImageUtils2.sizeLimit and decoding
                                // again gives a bitmap that fits that size limit.
                                b = ImageUtils2.decodeBase64ToBitmap(ImageUtils2.compressToSizeBase64(SkipImageProcessingPortraitActivity.this, b, ImageUtils2.sizeLimit));
                                if (rotateImage) {
                                    b = ImageUtils2.rotateBitmap(b, 90);
                                }
                                // Centred crop in the template ratio, worked through in
                                // computeFittedRect, then stretched to exactly the target size,
                                // for example 1170x830.
                                Rect croppedRect = computeTemplateRect(b.getWidth(), b.getHeight(), targetSize);
                                b = Bitmap.createBitmap(b, croppedRect.x, croppedRect.y, croppedRect.width, croppedRect.height);
                                Bitmap resized = Bitmap.createScaledBitmap(b, targetSize.numerator, targetSize.denominator, true);
                                imageConfig = ImagePreviewActivity.buildMetaDataJson(null, null, null, "N", String.valueOf(CommonUtils.getEndTime()));
                                handleCapturedImage(resized, true);
                                dismissProgressDialog();
                            } else {
                                dismissProgressDialog();
                                Toast.makeText(SkipImageProcessingPortraitActivity.this, R.string.unable_to_capture_image, Toast.LENGTH_LONG).show();
                                camera.start();
                                captureButton.setVisibility(View.VISIBLE);
                            }
                            dismissProgressDialog();
                        }
                    });
                } catch (Exception e) {
                    Log.d("SKIP_FOTO_PORTRAIT", "" + e);
                    Toast.makeText(SkipImageProcessingPortraitActivity.this, getString(R.string.unable_to_capture_image), Toast.LENGTH_LONG).show();
                    captureButton.setVisibility(View.VISIBLE);
                }
            }
        });

        if (DeviceConfig.getBackCameraId() > -1) {
            OpenCVLoader.initDebug();
        } else {
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }

        // Each colour is parsed in its own try, so one bad value only leaves that colour at 0
        // (transparent) without affecting the others.
        int idOutlineColorCode = 0;
        int detectedIdOutlineColorCode = 0;
        int idOutsideOutlineColorCode = 0;
        int backButtonColorCode = 0;
        int textLabelColorCode = 0;
        int headTextColorCode = 0;
        int captureButtonColorCode = 0;
        try {
            if(!StringHelper.isBlank(idOutlineColor)) {
                idOutlineColorCode = Color.parseColor("#" + idOutlineColor);
            }
        } catch (Exception ex) {
            DebugLogger.log(LOG_TAG, "Unable to parse face_outline_color " + ex);
        }
        try {
            if(!StringHelper.isBlank(detectedIdOutlineColor)) {
                detectedIdOutlineColorCode = Color.parseColor("#" + detectedIdOutlineColor);
            }
        } catch (Exception ex) {
            DebugLogger.log(LOG_TAG, "Unable to parse detected_id_outline_color " + ex);
        }
        try {
            if(!StringHelper.isBlank(idOutsideOutlineColor)) {
                idOutsideOutlineColorCode = Color.parseColor("#" + idOutsideOutlineColor);
            }
        } catch (Exception ex) {
            DebugLogger.log(LOG_TAG, "Unable to parse id_outside_outline_color " + ex);
        }
        try {
            if(!StringHelper.isBlank(detectedIdOutsideOutlineColor)) {
                detectedOutsideColor = Color.parseColor("#" + detectedIdOutsideOutlineColor);
            }
        } catch (Exception ex) {
            DebugLogger.log(LOG_TAG, "Unable to parse id_outside_outline_color " + ex);
        }
        try {
            if(!StringHelper.isBlank(backButtonColor)) {
                backButtonColorCode = Color.parseColor("#" + backButtonColor);
            }
        } catch (Exception ex) {
            DebugLogger.log(LOG_TAG, "Unable to parse back_button_color " + ex);
        }
        try {
            if(!StringHelper.isBlank(textLabelColor)) {
                textLabelColorCode = Color.parseColor("#" + textLabelColor);
            }
        } catch (Exception ex) {
            DebugLogger.log(LOG_TAG, "Unable to parse text_label_color " + ex);
        }
        try {
            if(!StringHelper.isBlank(headerTextLabelColor)) {
                headTextColorCode = Color.parseColor("#" + headerTextLabelColor);
            }
        } catch (Exception ex) {
            DebugLogger.log(LOG_TAG, "Unable to parse text_label_color " + ex);
        }
        try {
            if(!StringHelper.isBlank(captureButtonColor)) {
                captureButtonColorCode = Color.parseColor("#" + captureButtonColor);
            }
        } catch (Exception ex) {
            DebugLogger.log(LOG_TAG, "Unable to parse capture_button_color " + ex);
        }
        try {
            if (!borderType.equalsIgnoreCase("Thick")) {
                borderWidth = 10f;
            } else {
                borderWidth = 20f;
            }
        } catch (Exception ex) {
            DebugLogger.log(LOG_TAG, "Unable to get Border Type " + ex);
        }
        // The alpha is set after each colour because Paint.setColor also replaces the alpha with
        // the colour's own.
        overlayView.greenPaint.setColor(idOutlineColorCode);
        overlayView.greenPaint.setAlpha((int) (idOutlineAlpha * 255));
        overlayView.sidesPaint.setColor(detectedIdOutlineColorCode);
        overlayView.sidesPaint.setAlpha((int) (detectedIdOutlineAlpha * 255));
        overlayView.backgroundPaint.setColor(idOutsideOutlineColorCode);
        overlayView.backgroundPaint.setAlpha((int) (idOutsideAlpha * 255));
        overlayView.showShade = false;
        overlayView.mirrored = false;
        overlayView.strokeWidth = borderWidth;
        // In MRZ and combined modes the overlay draws lines at the band limits chosen in
        // createCaptureConfig, showing the user where the MRZ must sit.
        if (mrzCaptureEnabled || barcodeMrzCaptureEnabled) {
            overlayView.showLines = true;
            overlayView.lineTopPercent = captureConfig.cropStartPercent;
            overlayView.lineBottomPercent = captureConfig.cropEndPercent;
        }
        exitButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        exitButton.setColorFilter(backButtonColorCode);
        exitButton.setAlpha(backButtonAlpha);
        updateExpandButton();
        resizeButton.setColorFilter(idOutlineColorCode);
        resizeButton.setAlpha(idOutlineAlpha);
        titleView.setText(pageTitleLabel);
        titleView.setTextColor(headTextColorCode);
        titleView.setAlpha(headerTextAlpha);
        hintView.setTextColor(textLabelColorCode);
        hintView.setAlpha(textLabelAlpha);
        captureButton.setColorFilter(captureButtonColorCode);
        captureButton.setAlpha(captureButtonAlpha);

        if (ImageProcessingSDK.hideIdCaptureTitle) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }
        if (ImageProcessingSDK.hideIdCaptureHintMsg) {
            hintView.setVisibility(View.GONE);
        } else {
            hintView.setVisibility(View.VISIBLE);
        }
        if (ImageProcessingSDK.hideIdCaptureTitleImg) {
            titleImageView.setVisibility(View.GONE);
        } else {
            titleImageView.setVisibility(View.VISIBLE);
        }

        if (!labelShadowEnabled) {
            titleView.setShadowLayer(0,0,0,Color.TRANSPARENT);
            hintView.setShadowLayer(0,0,0,Color.TRANSPARENT);
        }
    }

    private String lightLabel;
    private String focusLabel;
    private String glareLabel;
    private String alignDocumentLabel;
    private String subjectTooDarkLabel;
    private String outOfFocusLabel;
    private String tooMuchGlareLabel;
    private String mrzAlignLabel;
    private String barcodeAlignLabel;
    private String barcodeNotFoundLabel;
    private String imageType;
    private String pageTitleLabel;
    private float borderWidth;
    private boolean barcodeScanInProgress;
    private String captureBarcodeLabel;
    private String barcodeMessage;
    private XsltFormat xsltFormat;
    private boolean textComponentMode;
    Map extractedFieldMap = new LinkedHashMap<>();
    private HashMap textFieldValues = new HashMap<>();
    private Mat previewMat;

    /**
     * Each label uses the SDK's label for its key when that is non-blank, and the bundled string
     * resource otherwise. Proof-of-address captures get their own default page title.
     */
    private void loadLabels() {
        lightLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("light")) ? ImageProcessingSDK.getLabelForKey("light") : getString(R.string.light);
        focusLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("focus")) ? ImageProcessingSDK.getLabelForKey("focus") : getString(R.string.focus);
        glareLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("glare")) ? ImageProcessingSDK.getLabelForKey("glare") : getString(R.string.glare);
        alignDocumentLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_document_img_capture")) ? ImageProcessingSDK.getLabelForKey("align_document_img_capture") : getString(R.string.align_document_img_capture);
        subjectTooDarkLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture")) ? ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture") : getString(R.string.subject_is_too_dark_img_capture);
        outOfFocusLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture")) ? ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture") : getString(R.string.out_of_focus_img_capture);
        tooMuchGlareLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture")) ? ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture") : getString(R.string.too_much_glare_img_capture);
        mrzAlignLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_id_and_mrz_inside_rectangle")) ? ImageProcessingSDK.getLabelForKey("align_id_and_mrz_inside_rectangle") : getString(R.string.align_id_and_mrz_inside_rectangle);
        barcodeAlignLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle")) ? ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle") : getString(R.string.align_barcode_inside_rectangle);
        barcodeNotFoundLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("barcode_mrz_not_found")) ? ImageProcessingSDK.getLabelForKey("barcode_mrz_not_found") : getString(R.string.barcode_mrz_not_found);
        if (imageType.equalsIgnoreCase(ImageType.POA_IMAGE.toString())) {
            pageTitleLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : getString(R.string.address_capturing_identification);
        } else {
            pageTitleLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : getString(R.string.capturing_identification);
        }
        captureBarcodeLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode")) ? ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode") : getString(R.string.capturing_id_scanbarcode);
        // With a template, the PDF417 message is chosen only if the template lists that format,
        // otherwise barcodeMessage is left as it was; without a template, the generic barcode
        // message is used.
        if (xsltFormat != null) {
            if (xsltFormat.getBarcodeTypeFromTemplate() != null && xsltFormat.getBarcodeTypeFromTemplate().size() > 0 && xsltFormat.getBarcodeTypeFromTemplate().contains(GenerateTemplateTask.PDF_417_Format)) {
                barcodeMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode_pdf_417_msg")) ? ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode_pdf_417_msg") : getString(R.string.capturing_id_scanbarcode_pdf_417_msg);
            }
        } else {
            barcodeMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode_msg"))? ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode_msg") : getString(R.string.capturing_id_scanbarcode_msg);
        }
    }

    /**
     * Decides which text the hint view shows, in priority order: once the barcode phase has
     * completed the capture, it shows barcodeMessage whatever is passed in; once the thread's
     * static captureDone is set, it shows the given message; in MRZ or combined mode before that,
     * it shows the alignment message instead of quality hints; otherwise it shows the given
     * message.
     */
    private void showHintMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (captureCompleted) {
                    hintView.setText(barcodeMessage);
                } else if (DocumentDetectionThread.captureDone) {
                    hintView.setText(message);
                } else {
                    if (mrzCaptureEnabled || barcodeMrzCaptureEnabled){
                        hintView.setText(captureConfig.alignmentMessage);
                    } else {
                        hintView.setText(message);
                    }
                }
            }
        });
    }


    /**
     * Overlay canvas size reported by onCanvasSizeChanged and used as the on-screen preview size in
     * computeCropRect.
     */
    private int cameraWidth;
    private int cameraHeight;
    private float previewScale;


    /**
     * Called by the camera for every preview frame, off the UI thread. It converts the frame,
     * crops it to the visible area, rebuilds the search area, scores quality, starts barcode scans
     * and queues good frames for the detection thread. Both CvException and any other Exception
     * are logged and the frame is skipped.
     */
    private class PreviewFrameProcessor implements FrameProcessor {

        @Override
        public void process(@NonNull Frame frame) {
            if (resultSent) {
                return;
            }
            try {
                // The buffer is read as YUV 4:2:0 with full-size luma rows followed by half as
                // many chroma rows, so a 1280x720 frame becomes a single-channel Mat of 1080 rows
                // by 1280 columns.
                int previewImageType = CvType.CV_8UC1;
                // Released before reuse; cvtColor below allocates it again.
                ImageUtils2.releaseMat(rgbFrameMat);
                CommonUtils.callGC();
                Mat mat = new Mat(
                        frame.getSize().height + frame.getSize().height / 2,
                        frame.getSize().width,
                        previewImageType
                );
                mat.put(0, 0, frame.getImage());
                // YUV preview frame to a four-channel image
                Imgproc.cvtColor(mat, rgbFrameMat, 95, 4);
                ImageUtils2.releaseMat(mat);
                if (rgbFrameMat.empty()) {
                    showOutlinePoints(new Vector(), rgbFrameMat);
                    return;
                }
                // If the overlay has not been measured yet, the size is 0 and computeCropRect
                // divides by zero; the exception is caught below, cropRect stays null and the next
                // frame tries again.
                if (cropRect == null) {
                    cropRect = computeCropRect(rgbFrameMat.width(), rgbFrameMat.height());
                }

                float scale = outlineExpanded ? previewScale : 1f;
                if (lastCameraWidth != cameraWidth || lastCameraHeight != cameraHeight || cameraAspectRatio != scale) {
                    PreferenceUtils.setPreference(SkipImageProcessingPortraitActivity.this, "CAMERA_WIDTH", "" + cameraWidth);
                    PreferenceUtils.setPreference(SkipImageProcessingPortraitActivity.this, "CAMERA_HEIGHT", "" + cameraHeight);
                    PreferenceUtils.setPreference(SkipImageProcessingPortraitActivity.this, "CAMERA_ASPECT_RATION", "" + scale);
                }

                // The submat shares pixels with rgbFrameMat; the clone lets the capture button
                // keep a copy that survives the next frame's release.
                Mat croppedRgbFrame = new Mat();
                croppedRgbFrame = rgbFrameMat.submat(cropRect);
                ImageUtils2.releaseMat(croppedFrameMat);
                croppedFrameMat = croppedRgbFrame.clone();

                Point topLeftPoint = null;
                Point bottomRightPoint = null;

                // Margins in pixels from the overlay percentages: top% scales the width and left%
                // the height. A 1280x678 crop with 10% and 5% gives x=128 and y=33, so the search
                // area runs from (128,33) to (1152,645).
                int marginX = (int) (croppedRgbFrame.width() * overlayView.getTopPercentage() / 100f);
                int marginY = (int) (croppedRgbFrame.height() * overlayView.getLeftPercentage() / 100f);

                topLeftPoint = new Point(marginX, marginY);
                bottomRightPoint = new Point(croppedRgbFrame.width() - marginX, croppedRgbFrame.height() - marginY);
                searchRect = new Rect(topLeftPoint, bottomRightPoint);
                processingThread.setRoi(searchRect);

                // With the timer disabled, no scoring or queueing takes place; only the manual
                // button leads to a capture.
                if (isTimerDisabled) {
                    showCaptureButton();
                    ImageUtils2.releaseMat(croppedRgbFrame);
                } else {
                    // Quarter-size copies converted RGBA -> BGR -> HSV; channel 2 is the value plane
                    Mat smallRes2 = new Mat();
                    // Light is measured on the whole cropped frame, while focus and glare are
                    // measured on the search area only.
                    Vector<Mat> smallFrameChannels = new Vector<Mat>();
                    Imgproc.resize(croppedRgbFrame, smallRes2, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
                    Imgproc.cvtColor(smallRes2, smallRes2, Imgproc.COLOR_RGBA2BGR);
                    Imgproc.cvtColor(smallRes2, smallRes2, Imgproc.COLOR_BGR2HSV_FULL);
                    Core.split(smallRes2, smallFrameChannels);
                    Mat searchArea = croppedRgbFrame.submat(searchRect);
                    Mat smallResult = new Mat();
                    Vector<Mat> smallSearchChannels = new Vector<Mat>();
                    Imgproc.resize(searchArea, smallResult, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
                    Imgproc.cvtColor(smallResult, smallResult, Imgproc.COLOR_RGBA2BGR);
                    Imgproc.cvtColor(smallResult, smallResult, Imgproc.COLOR_BGR2HSV_FULL);
                    Core.split(smallResult, smallSearchChannels);
                    int lightScore = ImageUtils2.meanIntensity(smallFrameChannels.get(2));
                    int focusScore = ImageUtils2.sharpnessScore(smallSearchChannels.get(2));
                    double glarePerc = computeGlarePercent(smallSearchChannels.get(2), true, lightScore, focusScore);

                    DebugLogger.log(LOG_TAG, "Threshold Light Score: " + lightScore);
                    DebugLogger.log(LOG_TAG, "Threshold Focus Score: " + focusScore);
                    DebugLogger.log(LOG_TAG, "Threshold Glare% Score: " + glarePerc);

                    Log.d("SKIP_FOTO", "QUAD :::  Focus Score: " + focusScore);

                    showScoreLabels(lightScore, focusScore, glarePerc);

                    // Only the first failing gate chooses the hint: a light score of 55 against a
                    // threshold of 60 shows "too dark" even if focus also fails. Frames that fail
                    // a gate are simply not queued.
                    if (lightScore <= lightThreshold) {
                        showHintMessage(subjectTooDarkLabel);
                    } else if (focusScore <= focusThreshold) {
                        showHintMessage(outOfFocusLabel);
                    } else if (glarePerc > glarePercentThreshold) {
                        showHintMessage(tooMuchGlareLabel);
                    } else {
                        // At most one background barcode scan at a time. The full frame is
                        // rotated, then trimmed by the top percentage at both ends: a height of
                        // 1280 with 10% keeps rows 128 to 1151.
                        if (barcodeScanEnabled && textScanAllowed && !barcodeScanInProgress) {
                            croppedBitmap = ImageUtils2.yuvFrameToBitmap(frame);
                            croppedBitmap = ImageUtils2.rotateBitmap(croppedBitmap, 90);
                            int cropY = (int) (croppedBitmap.getHeight() * overlayView.getTopPercentage() / 100F);
                            croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, cropY, croppedBitmap.getWidth(), croppedBitmap.getHeight() - cropY * 2);
                            // Checked before the count is raised: after five scans that find data
                            // already stored, the sixth clears it and rescans, so stale barcode
                            // data does not last forever.
                            if (barcodeRetryCount == 5) {
                                DebugLogger.log(LOG_TAG, "SkipImageProcessingPortraitActivity BARCODE : RESET THE PREVIOUS RESULT");
                                GenerateXsltTask.barcodeExtractData = "";
                                barcodeRetryCount = 0;
                            }
                            if (!StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                barcodeRetryCount = barcodeRetryCount + 1;
                            }
                            barcodeScanInProgress = true;
                            new BarcodeScanTask(croppedBitmap, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        if (!captureCompleted) {
                            // The clones go to the thread, so the local Mats can be released below
                            // without affecting queued frames.
                            resultQueue.add(new AnalysisResult(croppedRgbFrame.clone(), smallRes2.clone(), focusScore, lightScore, glarePerc));
                        } else {
                            // In the barcode phase, the first frame after data appears cancels the
                            // ten-second fallback and finishes at once with the frame saved by
                            // onFrameFinal.
                            if (!StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                try {
                                    barcodeScanTimer.cancel();
                                } catch (Exception ex) {
                                }
                                onFrame(lastFrameMat, lastResult);
                            }
                        }
                    }

                    ImageUtils2.releaseMat(smallRes2);
                    ImageUtils2.releaseMats(smallFrameChannels);
                    ImageUtils2.releaseMat(croppedRgbFrame);
                    ImageUtils2.releaseMat(smallResult);
                    ImageUtils2.releaseMats(smallSearchChannels);
                    ImageUtils2.releaseMat(searchArea);
                    // Draws the rectangles the thread detected most recently.
                    showOutlinePoints(processingThread.getLastRects(), null);
                }
            } catch (CvException cvException) {
                DebugLogger.error(LOG_TAG, "SkipImageProcessingFotoapparat.processFrame exc : " + cvException);
            } catch (Exception exc) {
                DebugLogger.error(LOG_TAG, "SkipImageProcessingFotoapparat.processFrame exc : " + exc);
            }
        }
    }

    private int lastCameraWidth, lastCameraHeight;
    private float cameraAspectRatio = 1;

    /**
     * Template crop that fits the width first.
     */
    private Rect computeTemplateRect(int w, int h, FormKeyManager templateSize) {
        return computeFittedRect(w, h, templateSize, true);
    }

    /**
     * Centres a rectangle in the template ratio inside w x h at 85% or 93% of the width; if the
     * height then overflows (y < 0), it fits the height instead. Example with ratio 1.41 and scale
     * 0.93: 1080x1920 gives width 1004.4 and height 712.3 at (37.8, 603.8); 1080x500 overflows (y
     * about -106), so the height fit gives width 655.7 and height 465 at (212.2, 17.5).
     */
    private Rect computeFittedRect(int w, int h, FormKeyManager templateSize, boolean zoomToFitWidth) {
        double targetRatio = templateSize.getRatio();
        double scale;
        if (deviceScreenSize > 6 && idHeight > idWidth) {
            scale = 0.85;
        } else {
            scale = 0.93;
        }

        double zoomedWidth = 0, zoomedHeight = 0;
        if (zoomToFitWidth) {
            zoomedWidth = w * scale;
            zoomedHeight = zoomedWidth / targetRatio;
        } else {
            zoomedHeight = scale * h;
            zoomedWidth = zoomedHeight * targetRatio;
        }

        double x = (w - zoomedWidth) / 2;
        double y = (h - zoomedHeight) / 2;
        Point topLeft = new Point(x, y);
        Point bottomRight = new Point(x + zoomedWidth, y + zoomedHeight);

        if (y < 0) {
            return computeFittedRect(w, h, templateSize, false);
        }
        return new Rect(topLeft, bottomRight);
    }

    private Rect templateRect;


    /**
     * Stores the overlay size, rebuilds the template outline for it and passes the size to the
     * thread if one is running.
     */
    @Override
    public void onCanvasSizeChanged(int width, int height) {
        this.cameraWidth = width;
        this.cameraHeight = height;
        updateOverlayTemplate(width, height, targetSize, this.previewScale);
        if (processingThread != null) {
            processingThread.outputHeight = this.cameraHeight;
            processingThread.outputWidth = this.cameraWidth;
        }
    }

    /**
     * Sizes the overlay's inner template rectangle from computeTemplateRect and its outer
     * rectangle from the full canvas, then limits the hint to 95% of the template width (1004 px
     * becomes 953 px).
     */
    private void updateOverlayTemplate(final int width, final int height, final FormKeyManager targetSize2, final float scale) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                templateRect = computeTemplateRect(width, height, targetSize2);
                overlayView.innerRect = new RectF(0, 0, templateRect.width, templateRect.height);
                overlayView.setTemplate(targetSize2);
                overlayView.showFaceOverlay = true;
                overlayView.showDetectedRects = true;
                overlayView.outerRect = new RectF(0, 0, width, height);
                overlayView.invalidate();
                hintView.setWidth((int) (overlayView.innerRect.width() * 0.95f));
            }
        });
    }


    /**
     * Finds the part of the landscape frame that stays visible once the preview is scaled to fill
     * the portrait overlay, in whole percent. Example: a 1280x720 frame with a 1080x2200 overlay
     * scales to 2200x1237; the overflow (1237 - 1080) / 2 = 78 is 3% of 2200, which is 21 rows of
     * 720, giving Rect(0, 21, 1280, 678).
     */
    private Rect computeCropRect(int w, int h) {
        // Overlay height and width go in swapped, because the frame is landscape while the screen
        // is portrait.
        Size previewSize = computePreviewSize(cameraHeight, cameraWidth, w, h);
        int cropYY = (int) ((previewSize.height - cameraWidth) / 2.0);

        android.graphics.Rect bounds = new android.graphics.Rect(0, 0, w, h);
        android.graphics.Rect viewport = new android.graphics.Rect(-cropYY, 0, (int) (previewSize.width - cropYY), (int) previewSize.height);
        int top = viewport.top;
        int left = viewport.left;

        android.graphics.Rect full = new android.graphics.Rect(0, 0, (int) previewSize.width, (int) previewSize.height);
        int fullHeight = full.bottom;
        int fullWidth = full.right;
        int topRel = Math.abs(top) * 100 / fullHeight;
        int leftRel = Math.abs(left) * 100 / fullWidth;

        int leftF = topRel * bounds.right / 100;
        int topF = leftRel * bounds.bottom / 100;
        int width = bounds.right - leftF * 2;
        int height = bounds.bottom - topF * 2;

        return new Rect(leftF, topF, width, height);
    }

    /**
     * Turns a copy of the value plane by two quarter turns and measures glare on it. With isSmall
     * true, as in the only call here, the whole copy is measured; with false it is first cropped
     * to the template rectangle.
     */
    private double computeGlarePercent(Mat mat, boolean isSmall, int lightScore, int focusScore) {
        Mat mat2 = mat.clone();
        Mat clonedMat = mat2;
        mat2 = ImageUtils2.rotateMatQuarterTurns(mat2, 2);
        Mat rotatedMat = mat2;
        if (!isSmall) {
            Rect croppedRect2 = computeTemplateRect(mat2.width(), mat2.height(), targetSize);
            mat2 = new Mat(mat2, croppedRect2);
        }
        double glarePerc = ImageUtils2.glarePercentage(mat2, lightScore, focusScore);
        ImageUtils2.releaseMat(mat2);
        ImageUtils2.releaseMat(rotatedMat);
        ImageUtils2.releaseMat(clonedMat);
        return glarePerc;
    }

    /**
     * Hands the detected rectangles to the overlay and redraws it on the UI thread.
     */
    private void showOutlinePoints(final Vector detectedRects, final Mat mat) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.detectedRects = detectedRects;
                overlayView.invalidate();
            }
        });
    }

    /**
     * Pads the scores for the debug line: light 7 becomes "007", and glare 3.6 is rounded to "04".
     */
    private void showScoreLabels(final int lightScore, final int focusScore, final double glarePerc) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NumberFormat formatter = new DecimalFormat("000");
                String lightScoreStr = formatter.format(lightScore);
                String focusScoreStr = formatter.format(focusScore);
                formatter = new DecimalFormat("00");
                String glarePercStr = formatter.format(glarePerc);
                debugTextView.setText(lightLabel + ": " + lightScoreStr + " " + focusLabel + ": " + focusScoreStr + " " + glareLabel + "%: " + glarePercStr);
            }
        });
    }

    /**
     * Routes a finished bitmap. Snippet captures are stored as Base64 and go to
     * SnippetCaptureActivity; with fromCaptureButton (the manual path), barcode mode runs a scan
     * with a progress dialog and MRZ modes crop the band and run recognition; everything else goes
     * to the preview. In barcode mode nothing happens when textScanAllowed is false.
     */
    private void handleCapturedImage(Bitmap b, boolean fromCaptureButton) {
        if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
            SessionStore.setSnippetImage(ImageUtils2.stripNewlines(ImageUtils2.bitmapToBase64(b)));
            ImageProcessingSDK.getInstance().clearSnippetData();
            Intent i = new Intent(this, SnippetCaptureActivity.class);
            i.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", extras);
            startActivity(i);
            finish();
        } else if (barcodeScanEnabled && fromCaptureButton) {
            if (textScanAllowed) {
                new BarcodeScanTask(b, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (mrzCaptureEnabled && fromCaptureButton || barcodeMrzCaptureEnabled && fromCaptureButton) {
            Bitmap mrzBitmap = b;
            // Turned back 270 degrees so that the band runs along the width. For a 1170 px width
            // with the passport band, the crop starts at 842 and is 327 px wide; it is then turned
            // 90 degrees before recognition.
            mrzBitmap = ImageUtils2.rotateBitmap(mrzBitmap, 270);

            Mat sourceMat = new Mat();
            Utils.bitmapToMat(mrzBitmap, sourceMat);
            int originalWidth = sourceMat.width();
            int originalHeight = sourceMat.height();
            int cropStartX = (int) (captureConfig.cropStartPercent / 100f * originalWidth);
            int cropWidth = (int) (originalWidth * (captureConfig.cropEndPercent - captureConfig.cropStartPercent) / 100f);
            Mat mrzMat = new Mat(sourceMat, new Rect(cropStartX, 0, cropWidth, originalHeight));
            Bitmap croppedBitmap = ImageUtils2.matToBitmapArgb(mrzMat);
            croppedBitmap = ImageUtils2.rotateBitmap(croppedBitmap, 90);
            recognizeTextFromImage(croppedBitmap, b, false, fromCaptureButton);
        } else {
            launchImagePreview(b);
        }
    }


    /**
     * Corner values from the thread are only stored; they show on the next overlay redraw.
     */
    @Override
    public void onGlareCorners(int topLeft, int topRight, int bottomLeft, int bottomRight) {
        overlayView.glareTopLeft = topLeft;
        overlayView.glareTopRight = topRight;
        overlayView.glareBottomLeft = bottomLeft;
        overlayView.glareBottomRight = bottomRight;
    }

    @Override
    public void onSharpnessCorners(int topLeft, int topRight, int bottomLeft, int bottomRight) {
        overlayView.focusTopLeft = topLeft;
        overlayView.focusTopRight = topRight;
        overlayView.focusBottomLeft = bottomLeft;
        overlayView.focusBottomRight = bottomRight;
    }


    /**
     * Joins every non-blank element of every line and block into one string separated by single
     * spaces, trimming each element; the lines "JOHN" and "SMITH" become "JOHN SMITH". An empty
     * result means no text was found.
     */
    private String getTextSingleLine(Text text) {
        StringBuilder result = new StringBuilder();
        List<Text.TextBlock> blocks = text.getTextBlocks();
        if (blocks.size() == 0) {
            return result.toString();
        }
        for (int i = 0; i < blocks.size(); i++) {
            List<Text.Line> lines = blocks.get(i).getLines();
            for (int j = 0; j < lines.size(); j++) {
                List<Text.Element> elements = lines.get(j).getElements();
                for (int k = 0; k < elements.size(); k++) {
                    Text.Element element = elements.get(k);
                    if (element != null && !StringHelper.isBlank(element.getText())) {
                        String textElement = element.getText().trim();
                        if (StringHelper.isBlank(result.toString())) {
                            result.append(textElement);
                        } else {
                            result.append(" ");
                            result.append(textElement);
                        }
                    }
                }
            }
        }
        return result.toString();
    }

    /**
     * Publishes the extracted data for this mode in GenerateXsltTask.barcodeExtractData, then
     * opens ImagePreviewActivity with the bundle, metadata, per-mode error messages and mode
     * flags, and finishes. The bitmap goes through the static
     * SkipImageProcessingActivity.capturedBitmap rather than the intent.
     */
    private void launchImagePreview(Bitmap b) {
        if (barcodeMrzCaptureEnabled) {
            barcodeScanEnabled = false;
            // The escaped MRZ fields and the barcode fields are merged under "IDData", and barcode
            // values win on duplicate keys. "{}" means neither source had a field, so the static
            // data is cleared rather than stored as an empty object.
            JSONObject idDataObject = buildIdDataJson(parseIdDataToMap(extractedIdData), parseIdDataJson(GenerateXsltTask.barcodeExtractData));
            if (idDataObject.toString().equalsIgnoreCase("{}")) {
                GenerateXsltTask.barcodeExtractData = "";
            } else {
                GenerateXsltTask.barcodeExtractData = idDataObject.toString();
            }
        } else if (mrzCaptureEnabled) {
            GenerateXsltTask.barcodeExtractData = extractedIdData;
        } else if (textComponentMode){
            GenerateXsltTask.barcodeExtractData = buildIdDataJson(textFieldValues, null).toString();
        }
        SkipImageProcessingActivity.capturedBitmap = b;
        Intent i = new Intent(this, ImagePreviewActivity.class);
        i.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", extras);
        i.putExtra("IMAGE_CONFIG_DATA", imageConfig.toString());
        i.putExtra("BARCODE_ERROR_MESSAGE", GenerateXsltTask.barcodeScanErrorMessage(barcodeScanEnabled));
        i.putExtra("MRZ_ERROR_MESSAGE", GenerateXsltTask.mrzScanErrorMessage(mrzCaptureEnabled, GenerateXsltTask.barcodeExtractData));
        i.putExtra("BARCODE_MRZ_ERROR_MESSAGE", GenerateXsltTask.mrzScanErrorMessage(barcodeMrzCaptureEnabled, GenerateXsltTask.barcodeExtractData));
        i.putExtra("SCAN_BARCODE_DATA", barcodeScanEnabled);
        i.putExtra("SCAN_MRZ_DATA", mrzCaptureEnabled);
        i.putExtra("SCAN_BARCODE_MRZ_DATA", barcodeMrzCaptureEnabled);
        i.putExtra("SCAN_TEXT_COMPONENT_DATA", textComponentMode);
        startActivity(i);
        finish();
    }

    /**
     * Reads the string values under the top-level "IDData" object: {"IDData":{"a":"1"}} gives
     * {a=1}. Blank input or any parse error gives an empty map.
     */
    public static HashMap parseIdDataToMap(String idData) {
        HashMap hashMap = new HashMap();
        if (!StringHelper.isBlank(idData)) {
            try {
                JSONObject jsonObject = new JSONObject(idData);
                jsonObject = jsonObject.getJSONObject("IDData");
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    hashMap.put(key, jsonObject.getString(key));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return hashMap;
    }

    /**
     * True switches the overlay background to the detected colour and turns the side highlight on;
     * false only turns the highlight off. The retry paths call it with false to reset the outline.
     */
    @Override
    public void onDocumentState(boolean hasDoc) {
        if (hasDoc) {
            overlayView.backgroundPaint.setColor(detectedOutsideColor);
            overlayView.backgroundPaint.setAlpha((int) (detectedIdOutsideAlpha * 255));
        }
        overlayView.setSidesOn(hasDoc);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.invalidate();
            }
        });
    }

    /**
     * Side flags from the thread are stored and appear on the next redraw.
     */
    @Override
    public void onGlareResult(boolean topLeftSide, boolean topRightSide, boolean bottomLeftSide, boolean bottomRightSide) {
        overlayView.flagTopLeft = topLeftSide;
        overlayView.sideFlagTopRight = topRightSide;
        overlayView.sideFlagBottomLeft = bottomLeftSide;
        overlayView.sideFlagBottomRight = bottomRightSide;
    }

    /**
     * The glare hint takes priority over focus; when neither fails, the user is asked to align the
     * document. showHintMessage can still replace the text, depending on the mode.
     */
    @Override
    public void onQualityResult(final boolean tooMuchGlare, final boolean outOfFocus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tooMuchGlare) {
                    showHintMessage(tooMuchGlareLabel);
                } else if (outOfFocus) {
                    showHintMessage(outOfFocusLabel);
                } else {
                    showHintMessage(alignDocumentLabel);
                }
            }
        });
    }

    /**
     * The thread's final frame. If the capture button is hidden, the frame is saved, the screen
     * switches to the barcode phase with a smaller box and a ten-second fallback to onFrame is
     * started. If the button is visible, the thread is told to keep running in barcode mode
     * instead.
     */
    @Override
    public void onFrameFinal(final Mat mat, final AnalysisResult result, boolean isDone) {
        if (captureButton.getVisibility() != View.VISIBLE) {
            lastFrameMat = mat;
            lastResult = result;
            captureCompleted = isDone;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    overlayView.showLines=false;
                    titleView.setText(captureBarcodeLabel);
                    showHintMessage(barcodeMessage);
                    FormKeyManager targetSize2 = new FormKeyManager();
                    // Wide box from the shorter side: 1170x830 becomes 830x415.
                    if (targetSize.numerator > targetSize.denominator) {
                        targetSize2.numerator = targetSize.denominator;
                        targetSize2.denominator = targetSize.denominator / 2;
                    } else {
                        targetSize2.numerator = targetSize.numerator;
                        targetSize2.denominator = targetSize.numerator / 2;
                    }
                    updateOverlayTemplate(cameraWidth, cameraHeight, targetSize2, previewScale);
                }
            });
            try {
                TimerTask myTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Log.d("BARCODE", "BARCODE timer ends");
                        onFrame(mat, result);
                    }
                };
                barcodeScanTimer = new Timer();
                barcodeScanTimer.schedule(myTimerTask, 10 * 1000);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            processingThread.finished.set(false);
            processingThread.barcodeMode = true;
        }
    }

    /**
     * Finishes an automatic capture: builds the metadata, stops frame processing, compresses and
     * rotates the frame, then runs MRZ recognition, per-field text recognition or the normal
     * hand-off. Any exception re-opens frame processing and resets the outline, so the next good
     * frame tries again.
     */
    @Override
    public void onFrame(Mat mat, AnalysisResult analysisResult) {
        Log.d("SDK", ":::::::::::::::sendSuccessResult");
        try {
            DecimalFormat df = new DecimalFormat("#.00");
            // The "#.00" pattern gives two decimals and no leading zero below 1: 3.456 becomes
            // "3.46" and 0.5 becomes ".50".
            String glarePerc = df.format(analysisResult.glarePercent);
            imageConfig = ImagePreviewActivity.buildMetaDataJson(String.valueOf(analysisResult.focusScore), String.valueOf(analysisResult.lightScore), glarePerc, "Y", String.valueOf(CommonUtils.getEndTime()));
            resultSent = true;
            Bitmap b = ImageUtils2.matToBitmapArgb(mat);
            b = ImageUtils2.decodeBase64ToBitmap(ImageUtils2.compressToSizeBase64(this, b, ImageUtils2.sizeLimit));
            if (rotateImage) {
                b = ImageUtils2.rotateBitmap(b, 90);
            }
            boolean isMrzScanReq = false;
            if (mrzCaptureEnabled || barcodeMrzCaptureEnabled){
                // On this path a recognition that reads no valid MRZ only counts the attempt and
                // re-opens frame processing. Once mrzScanCount exceeds maxMrzScanCount, the next final frame goes
                // straight to handleCapturedImage, which without fromCaptureButton opens the preview.
                if ((captureConfig.isPassport || captureConfig.isTemplateMatched) && mrzScanCount <= maxMrzScanCount){
                    isMrzScanReq = true;
                }
            }
            if (mrzRetryPending) {
                mrzRetryPending = false;
                isMrzScanReq = false;
            }
            if (isMrzScanReq){
                Mat sourceMat = mat;
                int originalWidth = sourceMat.width();
                int originalHeight = sourceMat.height();
                // The band is cut from the unrotated Mat: for a width of 1000 and the passport
                // band, the crop is x=720, width 280, at full height.
                int cropStartX = (int) (captureConfig.cropStartPercent / 100f * originalWidth);
                int cropWidth = (int) (originalWidth * (captureConfig.cropEndPercent - captureConfig.cropStartPercent) / 100f);
                Mat mrzMat = new Mat(sourceMat, new Rect(cropStartX, 0, cropWidth, originalHeight));
                Bitmap croppedBitmap = ImageUtils2.matToBitmapArgb(mrzMat);
                croppedBitmap = ImageUtils2.rotateBitmap(croppedBitmap, 90);
                recognizeTextFromImage(croppedBitmap, b, false, false);
            } else {
                if (textComponentMode) {
                    ImageUtils2.rotateMatQuarterTurns(mat, 2);
                    Mat resized = new Mat();
                    // The frame is resized to the template's size so that each component rectangle
                    // lines up with the fields.
                    Imgproc.resize(mat, resized, ocrLayout.getSize());
                    new TextRecognitionTask(resized, ocrLayout, b).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    handleCapturedImage(b, false);
                }
            }
        } catch (Exception e) {
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception ::: " + e);
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception occurred continuing process");
            resultSent = false;
            onDocumentState(false);
        }
    }

    /**
     * Back is disabled; the exit button is the only way out.
     */
    @Override
    public void onBackPressed() {
        // Do nothing.
    }

    /**
     * Reports IMAGE_NOT_CAPTURED or PERMISSION_NOT_GRANTED to the listener for the current image
     * type, then finishes. Both callers run on the UI thread, so runOnUiThread runs the listener
     * call at once, before finish(). Other status codes and unlisted image types send nothing but
     * still close the screen.
     */
    public void sendResponseStatus(final ResponseStatusCode responseStatusCode) {
        resultSent = true;
        if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Preferred route: the combined response listener, when the SDK has one
                    // registered.
                    if ((responseStatusCode == (ResponseStatusCode.IMAGE_NOT_CAPTURED))) {

                        HashMap<String, String> responseParams = new HashMap<>();

                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) ||
                                imageType.equals(ImageType.BACK.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) ||
                                imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    } else if (responseStatusCode == (ResponseStatusCode.PERMISSION_NOT_GRANTED)) {

                        HashMap<String, String> responseParams = new HashMap<>();

                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) ||
                                imageType.equals(ImageType.BACK.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) ||
                                imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    // Fallback route: the SDK's general listener, cast to the interface for the
                    // image type; front, back and secondary sides all go to the auto-capture
                    // callback.
                    if ((responseStatusCode == (ResponseStatusCode.IMAGE_NOT_CAPTURED))) {
                        HashMap<String, String> responseParams = new HashMap<>();

                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) ||
                                imageType.equals(ImageType.BACK.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) ||
                                imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    } else if (responseStatusCode == (ResponseStatusCode.PERMISSION_NOT_GRANTED)) {
                        HashMap<String, String> responseParams = new HashMap<>();

                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) ||
                                imageType.equals(ImageType.BACK.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) ||
                                imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(responseParams, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                    }
                }
            });
        }
        finish();
    }

    /**
     * Scales the full size so its width equals the first argument: 1280x720 with 2200 gives
     * 2200x1237.
     */
    private Size computePreviewSize(int cameraWidth, int cameraHeight, int fullWidth, int fullHeight) {
        float previewScale = cameraWidth / (float) fullWidth;
        return new Size((int) (fullWidth * previewScale), (int) (fullHeight * previewScale));
    }


    /**
     * Runs ML Kit text recognition on the MRZ band and cleans the text: template mask, punctuation
     * removed, upper case, « turned into <, and the passport line fix. With both flags false (the
     * automatic path), a result without a valid MRZ counts one attempt and resumes scanning;
     * otherwise the data is stored and the preview opens, or in combined mode on the automatic
     * path scanning resumes for the barcode. A failure resumes scanning without adding to the
     * count.
     */
    private void recognizeTextFromImage(final Bitmap mrzBitmap, final Bitmap decodedBitmap, final boolean emptySelection, final boolean canMove) {
        if (!isTextRecognitionRunning) {
            isTextRecognitionRunning = true;
            InputImage image = InputImage.fromBitmap(mrzBitmap, 0);
            TextRecognizer recognizer = TextRecognition.getClient();
            recognizer.process(image)
                    .addOnSuccessListener(new OnSuccessListener<Text>() {
                        @Override
                        public void onSuccess(Text visionText) {
                            String text = getTextMultiLine(visionText);
                            if (!StringHelper.isBlank(text)) {
                                DebugLogger.log(LOG_TAG, "extractTextFromImage ##### original: " + text);
                                Component mrzComponent = ocrLayout.getMrzComponent();
                                if (mrzComponent != null) {
                                    text = MaskFormatter.applyMask(text, mrzComponent.getFormat());
                                }
                                // Removes ; ' , : . - ! and ?, so "P<AB.C" becomes "P<ABC".
                                text = text.replaceAll("[;',:\\.\\-\\!\\?]", "").trim().toUpperCase().replaceAll("«", "<");
                                if (captureConfig.isPassport) {
                                    String[] lines = text.split("\n");
                                    // When three lines are read, a digit at the end of the third
                                    // line joins lines two and three ("A", "B", "C9" becomes
                                    // "A\nBC9"); otherwise the third line is dropped.
                                    if (lines.length == 3) {
                                        Log.d(LOG_TAG, "extractTextFromImage PP correction : before TEXT: " + text);
                                        String lastLine = lines[2];
                                        char chkDigitChar = lastLine.charAt(lastLine.length() - 1);
                                        String temp = chkDigitChar + "";
                                        try {
                                            int chool = Integer.parseInt(temp);
                                            text = lines[0] + "\n" + lines[1] + lines[2];
                                        } catch (NumberFormatException nfe) {
                                            text = lines[0] + "\n" + lines[1];
                                        }
                                        Log.d(LOG_TAG, "extractTextFromImage PP correction : after TEXT: " + text);
                                    }
                                }
                                Log.d(LOG_TAG, "extractTextFromImage ##### processed: " + text);
                            }
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject = MrzParser.parse(text);
                            } catch (Exception e) {
                                try {
                                    e.printStackTrace();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Log.d("SKIP_FOTO_PORTRAIT", "extractTextFromImage ##### exception: " + ex);
                                }
                            }
                            Log.d(LOG_TAG, "extractTextFromImage   plain: " + text);
                            Log.d(LOG_TAG, "extractTextFromImage  parsed: ");

                            if (!emptySelection && !canMove && !MrzParser.isValid(jsonObject)) {
                                isTextRecognitionRunning = false;
                                mrzScanCount+=1;
                                resultSent = false;
                                onDocumentState(false);
                                mrzRetryPending = false;
                                if (barcodeMrzCaptureEnabled) {
                                    barcodeScanEnabled = true;
                                }
                            } else {
                                extractedIdData = jsonObject.toString();
                                extractedIdData = StringEscapeUtils.unescapeXml(extractedIdData);
                                if (barcodeMrzCaptureEnabled && !canMove) {
                                    mrzRetryPending = true;
                                    barcodeScanEnabled = true;
                                    onDocumentState(false);
                                    resultSent = false;
                                } else {
                                    launchImagePreview(decodedBitmap);
                                    mrzRetryPending = false;
                                }
                            }
                        }
                    })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    e.printStackTrace();
                                    isTextRecognitionRunning = false;
                                    resultSent = false;
                                    onDocumentState(false);
                                    mrzRetryPending = false;
                                    if (emptySelection) {
                                        extractedIdData = "";
                                    }
                                }
                            })
                    .addOnCompleteListener(task -> recognizer.close());
        }
    }

    /**
     * Scans a bitmap for the template's barcode in the background and leaves the result in the
     * static GenerateXsltTask.barcodeExtractData. With showProgress (the manual path), it also
     * shows the dialog, stops the camera and opens the preview when done.
     */
    class BarcodeScanTask extends AsyncTask<String, Void, String> {
        private Bitmap bitmap;
        private boolean showProgress;

        public BarcodeScanTask(Bitmap bitmap, boolean showProgress) {
            this.bitmap = bitmap;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            barcodeScanInProgress = true;
            if (showProgress) {
                showProgressDialog();
                try {
                    camera.stop();
                } catch (Exception ex) {

                }
            }
        }

        /**
         * A failed first scan is retried once at double size (800x500 becomes 1600x1000); the
         * doubled bitmap replaces the field and is what the manual path sends to the preview.
         */
        @Override
        protected String doInBackground(String... params) {
            GenerateXsltTask.scanAndStoreBarcodeData(bitmap, xsltFormat);
            if (StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                DebugLogger.log(LOG_TAG, "SkipImageProcessingFotoapparat BarcodeExtractionTask : RESIZE AND TRY ");
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2, bitmap.getHeight() * 2, true);
                GenerateXsltTask.scanAndStoreBarcodeData(bitmap, xsltFormat);
            }
            DebugLogger.log(LOG_TAG, "SkipImageProcessingFotoapparat BarcodeExtractionTask BARCODE data: " + GenerateXsltTask.barcodeExtractData);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Cleared here so that the frame processor can start the next background scan.
            barcodeScanInProgress = false;

            if (showProgress) {
                dismissProgressDialog();
                launchImagePreview(bitmap);
            }
        }
    }

    /**
     * Always sets the field to null, even when dismiss fails, so the dialog object is never
     * reused.
     */
    @SuppressWarnings("deprecation")
    private void dismissProgressDialog() {
        try {
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            Log.d("SKIP_FOTO_PORTRAIT", "IllegalArgumentException: " + e);
        } catch (Exception e) {
            Log.d("SKIP_FOTO_PORTRAIT", "Exception: " + e);
        } finally {
            progressDialog = null;
        }
    }

    /**
     * Builds MRZ-style text: each recognized line starts a new output line once the text is
     * non-empty, and its elements are joined with their spaces removed, so the elements "AB<" and
     * "CD" give "AB<CD".
     */
    private String getTextMultiLine(Text text) {
        StringBuilder result = new StringBuilder();
        List<Text.TextBlock> blocks = text.getTextBlocks();
        if (blocks.size() == 0) {
            return result.toString();
        }
        for (int i = 0; i < blocks.size(); i++) {
            List<Text.Line> lines = blocks.get(i).getLines();
            for (int j = 0; j < lines.size(); j++) {
                if (!StringHelper.isBlank(result.toString())) {
                    result.append("\n");
                }
                List<Text.Element> elements = lines.get(j).getElements();
                for (int k = 0; k < elements.size(); k++) {
                    Text.Element element = elements.get(k);
                    if (element != null && !StringHelper.isBlank(element.getText())) {
                        String textElement = element.getText().trim().replaceAll(" ", "");
                        if (StringHelper.isBlank(result.toString())) {
                            result.append(textElement);
                        } else {
                            result.append(textElement);
                        }
                    }
                }
            }
        }
        return result.toString();
    }

    /**
     * Same parsing as parseIdDataToMap: string values under "IDData", or an empty map on blank
     * input or an error.
     */
    public static HashMap parseIdDataJson(String idData) {
        HashMap hashMap = new HashMap();
        if (!StringHelper.isBlank(idData)) {
            try {
                JSONObject jsonObject = new JSONObject(idData);
                jsonObject = jsonObject.getJSONObject("IDData");
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    hashMap.put(key, jsonObject.getString(key));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return hashMap;
    }

    /**
     * Wraps both maps under "IDData". Values from the first map are XML-escaped ("A&B" becomes
     * "A&amp;B"), values from the second are kept as they are and win on duplicate keys. With no
     * fields, the result is an empty object, shown as "{}". Values must be strings; an error
     * leaves whatever was added so far.
     */
    public static JSONObject buildIdDataJson(HashMap hashMapDataFields, HashMap hashMapExtractedFields) {
        JSONObject jsonObjectParent = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            if (hashMapDataFields != null && hashMapDataFields.size() > 0) {
                Set<String> keySet = hashMapDataFields.keySet();
                for (String key : keySet) {
                    jsonObject.put(key, StringEscapeUtils.escapeXml10((String) hashMapDataFields.get(key)));
                }
            }
            if (hashMapExtractedFields != null && hashMapExtractedFields.size() > 0) {
                Set<String> keySet = hashMapExtractedFields.keySet();
                for (String key : keySet) {
                    jsonObject.put(key, (String) hashMapExtractedFields.get(key));
                }
            }
            if (jsonObject.length() > 0) {
                jsonObjectParent.put("IDData", jsonObject);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jsonObjectParent;
    }

    /**
     * Result of createCaptureConfig: which MRZ case matched, the band limits as percentages of the
     * frame width, the output size and the hint shown while aligning.
     */
    private class CaptureConfig {
        public boolean isPassport;
        public boolean isTemplateMatched;
        public float cropStartPercent;
        public float cropEndPercent;
        public int targetWidth, targetHeight;
        public String alignmentMessage;
    }

    /**
     * Reads each template component separately. Every component is marked pending, cropped from
     * the resized frame and sent to ML Kit; each success or failure marks it done and calls
     * onDataExtracted, which continues only when none are pending. Failures leave that field
     * without a value.
     */
    class TextRecognitionTask extends AsyncTask<String, Void, String> {
        private Bitmap bitmap;
        private Mat mat;
        private OCRLayoutDefs layoutDefs;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog();
                }
            });
        }

        private TextRecognitionTask(Mat mat, OCRLayoutDefs layoutDefs, Bitmap bitmap){
            this.mat = mat;
            this.layoutDefs = layoutDefs;
            this.bitmap = bitmap;
        }

        /**
         * Returns as soon as all requests are started; the results arrive later in the listeners,
         * which is why onPostExecute does nothing.
         */
        @Override
        protected String doInBackground(String... params) {
            ArrayList<Component> componentArrayList = layoutDefs.getComponents();
            final HashMap statusMap = new HashMap<>();
            final HashMap valueMap = new HashMap<>();
            for (Component component : componentArrayList) {
                statusMap.put(component.getName(), false);
            }
            for (Component component : componentArrayList){
                final String componentName = component.getName();
                Log.d("TEXT", "TEXT::: text: name: " + componentName);
                Bitmap smallBitmap = ImageUtils2.matToBitmapArgb(mat.submat(component.getComponentRect()));
                InputImage image = InputImage.fromBitmap(smallBitmap, 0);
                TextRecognizer recognizer = TextRecognition.getClient();
                recognizer.process(image)
                        .addOnSuccessListener(new OnSuccessListener<Text>() {
                            @Override
                            public void onSuccess(Text visionText) {
                                String text = getTextSingleLine(visionText);
                                Log.d("TEXT", "TEXT::: text: name: " + componentName + " value: " + text);
                                synchronized (statusMap) {
                                    statusMap.put(componentName, true);
                                    valueMap.put(componentName, text);
                                    onDataExtracted(bitmap, statusMap, valueMap);
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        synchronized (statusMap) {
                            statusMap.put(componentName, true);
                            onDataExtracted(bitmap, statusMap, valueMap);
                        }
                    }
                }).addOnCompleteListener(task -> recognizer.close());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Waits until every component is marked done, then stores the values and opens the preview on
     * the UI thread. handleCapturedImage without fromCaptureButton falls through to
     * launchImagePreview, which publishes textFieldValues.
     */
    private void onDataExtracted(final Bitmap bitmap, HashMap statusMap, final HashMap valueMap){
        if (statusMap.values().contains(false)){
            return;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textFieldValues = valueMap;
                    dismissProgressDialog();
                    handleCapturedImage(bitmap, false);
                }
            });
        }
    }
}
