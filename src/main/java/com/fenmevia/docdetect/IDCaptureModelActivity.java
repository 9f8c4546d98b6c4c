/*
 * Runs a camera screen that waits for a photo of an identity document, extracts a barcode, MRZ or
 * text fields from it when the intent settings ask for them, and hands the image and data to the
 * SDK listener or to a preview screen. onCreate reads the SKIP_IMAGE_PROCESSING_BUNDLE extra, and
 * buildCaptureConfig turns it into at most one extraction mode on detectionConfig. Each frame
 * enters onDetectionResult, which checks darkness, position, glare, score and focus, keeps good
 * frames in resultCollector and starts extraction tasks or the ML Kit tilt check. Task callbacks
 * and timers pass results to sendCaptureResult, where claimFinalResult lets only the first
 * through.
 */
package com.fenmevia.docdetect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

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
import com.fenmevia.appit.Idm;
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
import com.fenmevia.image.helper.ExifUtils;
import com.fenmevia.imageprocessing.ImagePreviewActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.SkipImageProcessingActivity;
import com.fenmevia.passivefacedetection.FaceAnalyzer;
import com.fenmevia.snippet.SnippetCaptureActivity;
import com.fenmevia.utils.CommonUtils;
import com.belralor.com.BarcodeExtractionTask;
import com.belralor.com.BarcodeResultListener;
import com.belralor.com.BitmapRecognizer;
import com.belralor.com.DebugLogger;
import com.belralor.com.DetectionResult;
import com.belralor.com.FilePathResolver;
import com.belralor.com.FileUtils;
import com.belralor.com.FormKeyManager;
import com.belralor.com.FrameResultCallback;
import com.belralor.com.ImageUtils;
import com.belralor.com.ImageUtils2;
import com.belralor.com.LayoutResultListener;
import com.belralor.com.MrzExtractionTask;
import com.belralor.com.MrzResultListener;
import com.belralor.com.ResultCollector;
import com.belralor.com.ServerResponseListener;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.OcrTextTask;
import com.belralor.com.TextStyles;
import com.norvino.AnalyticsEventStatus;
import com.norvino.AnalyticsEvents;
import com.norvino.AnalyticsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;

/**
 * Implements the barcode, MRZ, server-response and layout callbacks, so the extraction tasks it
 * starts report back to this activity. The static fields below are shared by every instance in the
 * process, not kept per screen.
 */
public class IDCaptureModelActivity extends DocumentDetectionActivity implements BarcodeResultListener, MrzResultListener, ServerResponseListener, LayoutResultListener {

    /**
     * Set by onCreate when OpenCVLoader.initDebug succeeds and never cleared. It is static so the
     * static saveFrameImage can choose between OpenCV rotation and ImageUtils2.rotateBitmap.
     */
    static boolean openCvLoaded;
    /**
     * Counts rejected frames for the whole process. incrementFailureCount shows the align-document
     * hint once it passes 2, and onDetectionResult sets it back to 0 only when a document is
     * inside and wide enough. onCreate does not reset it, so a count left by an earlier screen
     * carries over. The scan timer sends its result only while this is below 2.
     */
    private static int failureCount;
    /**
     * Hint text and warning flag built up while one frame is processed. onDetectionResult resets
     * them at the start of each automatic frame and hands them to showHintText at the end, so a
     * message lasts for one frame only.
     */
    private static String statusMessage = "";
    private static boolean showStatusMessage;
    /**
     * fallbackFrameCount counts plain-mode frames (no barcode, MRZ or text extraction) that need
     * neither the angle check nor the scan timer. onCreate resets it, and when it reaches
     * maxFallbackFrames, 6, the best collected frame is sent.
     */
    private static int maxFallbackFrames = 6;
    private static int fallbackFrameCount;
    private ImageButton exitButton, captureButton, uploadButton;
    /**
     * Counts BarcodeExtractionTask launches from detectIdAngle. The test is limit >= count before
     * the increment, so with maxBarcodeScan at 10 launches happen at counts 0 through 10, eleven
     * in all, before a frame is sent without barcode data.
     */
    int barcodeScanCount;
    private String alignDocumentMessage;
    private String alignBarcodeMessage;
    /**
     * Counts level MRZ frames seen by onMrzFrameProcessed. It is compared with maxMrzScanCount in
     * MRZ mode and with maxMrzBarcodeScanCount in the combined mode.
     */
    int mrzFrameCount;
    private String mrzNotDetectedMessage;
    /**
     * Once true, showHintText stops touching the views. claimFinalResult, finishWithStatus and the
     * REAL_ID_NOT_DETECTED branch of onDetectionResult set it; only claimFinalResult does so under
     * the activity lock.
     */
    private boolean finalResultSent;
    /**
     * Counts frames whose average score is under the real-ID threshold while the model check is
     * on. The first 6 are only counted, and the seventh reports REAL_ID_NOT_DETECTED.
     */
    private int inferenceFrameCount;
    private String moveIdCloserMessage;
    private String moveIdAwayMessage;
    private String glareMessage;
    private String notInFocusMessage;
    private ProgressDialog progressDialog;
    private String modelDownloadingMessage;
    /**
     * Saved when the combined MRZ and barcode mode starts an MRZ task, so that onMrzFrameProcessed
     * can later hand this recognition and focus score to detectIdAngle, which starts the barcode
     * step.
     */
    private BitmapRecognizer.Recognition pendingFrameResult;
    private int pendingLaplaceScore;
    private TextView hintMessageView, debugDataView;
    private LinearLayout hintMessageLayout;
    /**
     * Counts level frames in the plain branch of detectIdAngle that fail the focus test. At 10 the
     * fallback bitmap is sent.
     */
    int unusableFrameCount;
    private String successMessage, securityKeyMessage, imageSizeErrorMessage, tooDarkMessage;

    /**
     * Set when a combined-mode merge finds non-empty barcode or MRZ data. Both go to the preview
     * as IS_BARCODE_MRZ_* extras and into barcodeMrzScanErrorMessage. In MRZ mode a false
     * mrzFromBarcodeDetected sets the MRZ-not-detected text on each accepted frame.
     */
    private boolean barcodeMrzDetected, mrzFromBarcodeDetected;
    /**
     * Created by the first accepted frame whose recognition needs the scan timer. Its task sends
     * the best frame after mrzBarcodeScanTime seconds, or sets this field back to null when
     * failureCount is 2 or more so a later frame can start a new one.
     */
    private Timer barcodeMrzTimer;
    /**
     * Set by showRealIdButton. While true, onDetectionResult only waits for a tap, and
     * sendCaptureResult stops deferring results for the real-ID frame collection.
     */
    private boolean captureButtonShown;
    private String pageTitle, idType, countryId, stateId, imageType;
    private TextView headerMessageView;
    /**
     * Set by a tap on the capture button and never cleared, so every following frame sends a crop;
     * claimFinalResult lets only the first of them through.
     */
    private boolean manualCaptureRequested;

    /**
     * Percent limit on a recognition's glare score. readIntentConfig turns 0 into 25, which
     * onDetectionResult divides down to 0.25.
     */
    private int glareThreshold;

    /**
     * The launching bundle. It is forwarded unchanged to the preview and snippet screens so they
     * see the same settings.
     */
    private Bundle skipBundle;
    /**
     * Percent the average score must reach when the real-ID model is on. readIntentConfig turns 0
     * into 50 for front sides and 30 for back sides, so 50 means a score of at least 0.5.
     */
    private int realIdCapturingThreshold;
    private boolean enableImageResize;
    private BarcodeExtractionTask barcodeTask;
    private MrzExtractionTask mrzTask;
    private OcrTextTask textTask;
    /**
     * Which of these three are non-null decides the mode in buildCaptureConfig: xsltFormat comes
     * from the barcode template lookup, mrzLayoutDefs from the MRZ lookup, and textLayoutDefs
     * selects text extraction only when the other two are null. The text branch of detectIdAngle
     * also scales frames to the size of textLayoutDefs.
     */
    private XsltFormat xsltFormat;
    private OCRLayoutDefs mrzLayoutDefs;
    private OCRLayoutDefs textLayoutDefs;

    /**
     * Incremented for every barcode callback, including those with a blank result.
     */
    int receivedBarcodeCount;
    /**
     * Seconds the scan timer waits. It is multiplied by 1000 for Timer.schedule, and the default
     * of 0 schedules the task at once.
     */
    int mrzBarcodeScanTime;

    /**
     * Raw map holding the largest MRZ field map seen so far. A new map replaces it when it has at
     * least as many entries, so on a tie the later map wins.
     */
    Map mrzData;
    /**
     * Set by hasValidResult in dispatchCaptureResult and launchImagePreview; finishWithStatus
     * passes it on to restoreImages.
     */
    private boolean compressImage;
    /**
     * Read from FIELD_NAME and sent back as fieldName in generic document results and to
     * storeGenericDocument.
     */
    private String fieldName;

    /**
     * These flags are filled by handleCaptureResult before it calls finishWithStatus(SUCCESS),
     * which reads them to pick the response data key. On other paths they keep their false
     * defaults or values from an earlier call.
     */
    boolean barcodeErrorFlag;
    boolean mrzErrorFlag;
    boolean mrzScanFlag;
    boolean barcodeScanFlag;
    boolean mrzBarcodeErrorFlag;
    boolean mrzBarcodeScanFlag;
    boolean textExtractFlag;
    /**
     * Throttle counter for showHintText: it counts up to 3, and the call that reaches 3 resets it
     * and skips the view update.
     */
    int textUpdateCount;

    private Bitmap unusedBitmap = null;

    public int maxDebugFrames = 10;

    /**
     * Barcode and MRZ strings found while sendCaptureResult is still deferring. A later call with
     * an empty value uses them instead. onCreate resets both to empty.
     */
    private String pendingBarcode = "", pendingMrz = "";

    /**
     * Metadata for the current capture built by buildImageMetaJson. Several paths overwrite it
     * outright, while handleCaptureResult, dispatchCaptureResult and launchImagePreview fill it
     * from frameAnalysis only while it still prints as {}.
     */
    private JSONObject imageConfigData = new JSONObject();
    /**
     * Colours are hex digits without the leading #, which parseColor adds; Color.parseColor
     * accepts six digits (RRGGBB) or eight (AARRGGBB). The bundle may override each one in
     * readIntentConfig.
     */
    private String captureButtonColor = "FFFFFF";
    private String backButtonColor = "487D95";
    private String textLabelColor = "FFFFFF";
    private String headerTextColor = "FFFFFF";
    private String idOutlineColor = "FFFFFF";
    private String detectedIdOutlineColor = "6EB24C";
    private String outsideOutlineColor = "FFFFFF";
    private String backgroundColor = "FFFFFF";
    private String previewBackgroundColor = "FFFFFF";
    /**
     * Alphas run from 0 to 1. Most go to View.setAlpha, while backgroundAlpha is turned into a
     * two-digit hex prefix in buildCaptureConfig.
     */
    private float captureButtonAlpha = 1;
    private float backButtonAlpha = 1;
    private float textLabelAlpha = 1;
    private float idOutlineAlpha = 1;
    private float detectedIdOutlineAlpha = 1;
    private float outsideOutlineAlpha = 1;
    private float headerTextAlpha = 1;
    private float backgroundAlpha = 1;
    private float previewBackgroundAlpha = 1;
    /**
     * Typeface names are parsed by TextStyles.parseTypeface; the style ints go straight to
     * TextView.setTypeface, where 0 is Typeface.NORMAL.
     */
    private String typefaceType = "DEFAULT", headerTypefaceType = "DEFAULT";
    private int typefaceStyle = 0, headerTypefaceStyle = 0;
    /**
     * Text sizes held as strings. Blank keeps the size from the layout, and a non-blank value must
     * parse as a float or setupViews throws NumberFormatException.
     */
    private String labelTextSize = "", headerTextSize = "";
    /**
     * When false, setupViews removes the text shadow from both the hint and the header.
     */
    private boolean labelShadeEnabled = true;


    /**
     * Copied into detectionConfig.hasGlare by buildCaptureConfig.
     */
    private boolean disableRectDraw = true;
    /**
     * When true, onCreate sets the session params and dispatchCaptureResult calls uploadResults.
     * onCreate forces it to true when saveAllImages is on.
     */
    private boolean uploadDocData = true;
    /**
     * Limits read from the bundle: MRZ frames in MRZ mode, barcode task launches in barcode mode,
     * and both MRZ frames and barcode launches in the combined mode.
     */
    private int maxMrzScanCount = 15;
    private int maxBarcodeScan = 10;
    private int maxMrzBarcodeScanCount = 10;
    /**
     * Focus threshold in percent. onDetectionResult compares a recognition's scale with this value
     * divided by 100, so 30 means 0.3.
     */
    private int laplaceFocusScore = 30;
    /**
     * Passed as the last argument of FaceAnalyzer.analyzeAdaptiveBrightness in the focus check.
     */
    private float saturationScore = 1.0f;
    /**
     * Formats debug numbers with at most two decimals and drops trailing zeros, so 1.0 prints as
     * 1.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.##");
    /**
     * Output aspect. buildCaptureConfig sets detectionConfig.scale to height over width, 800 /
     * 1170 ≈ 0.684 by default; passport modes first cut the width by 10 percent.
     */
    private int targetWidth = 1170, targetHeight = 800;
    /**
     * Holds the frames accepted so far together with their focus scale. Result senders take
     * getBestBitmap, getBestScore or getFallbackBitmap from it instead of using the current frame.
     */
    private ResultCollector resultCollector = new ResultCollector();
    /**
     * True for snippet capture, where the capture button is shown at once. setupViews forces it
     * true for the SNIPPET_CAPTURE type and false for GENERIC_DOCUMENT.
     */
    private boolean snippetCaptureModal = false;
    /**
     * Seconds before the manual capture button appears. Any value below 0, -1 by default, means it
     * is never scheduled and showRealIdButton does nothing.
     */
    private int realIdTimeout = -1;
    private boolean genericFileUploadEnable = false;
    private boolean isEnablePreviewScreen = true;
    /**
     * Counts accepted but blurred frames. The thresholds of 7 and 10 in onDetectionResult and of 2
     * and 10 in detectIdAngle depend on it, and onCreate resets it.
     */
    private int blurFrameCount = 0;
    /**
     * ENABLE opens the preview on success and on a real-ID failure, ENABLE_WHEN_FAILED only on a
     * real-ID failure, and any other value finishes without a preview. Compared ignoring case.
     */
    private String previewScreen = "ENABLE";

    /**
     * Keys of the data entry in the success map built by finishWithStatus.
     */
    private String barcodeDataKey = "barcode_data";
    private String mrzDataKey = "mrz_data";
    private String extractDataKey = "extract_data";

    /**
     * Combined-mode MRZ result as JSON. It stays empty until the first level MRZ frame, then holds
     * {} until the MRZ is valid or the frame limit is reached.
     */
    private String mrzJsonData = "";

    /**
     * Both run their tasks on Timer threads. onPause cancels them, and realIdButtonTimer is also
     * set back to null so onResume can schedule it again.
     */
    private Timer barcodeExtractionTimer, realIdButtonTimer;


    /**
     * Handles the file picker opened by openFilePicker with request code 1. Every branch reports
     * through sendGenericDocumentResult, which finishes the activity, except a file over 2 MB,
     * which only shows a toast and leaves the camera screen open. A cancelled pick, or any other
     * request code, reports IMAGE_NOT_CAPTURED.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == RESULT_OK && null != data && null != data.getData()) {

            Uri uri = data.getData();

            // PDFs are told apart by the extension of the display name, not by MIME type.
            if (isPdfUri(this, uri)) {
                String path = FilePathResolver.resolve(this, uri);
                try {
                    File file = new File(path);
                    // File.length returns 0 for a file that does not exist, so such a path passes
                    // the size check.
                    long length = file.length();

                    // 2 * 1024 * 1024 is 2,097,152 bytes, and a file of exactly that size is still
                    // accepted.
                    if (length > 2 * 1024 * 1024) {
                        // Show error message if PDF is larger than 2MB
                        Toast.makeText(getApplicationContext(), imageSizeErrorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // The whole file is read into one base64 string in memory.
                        String filePathBase64Data = FileUtils.fileToBase64(file);
                        // After reading, a copy ending in "/tmp" is deleted, and the base64 content
                        // is passed in the filePath argument.
                        if (path.endsWith("/tmp")) {
                            FileUtils.deleteFile(path);
                        }
                        // A null bitmap with the base64 text in filePath makes
                        // sendGenericDocumentResult take its PDF branch.
                        sendGenericDocumentResult(ResponseStatusCode.SUCCESS, null, filePathBase64Data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any read failure ends the screen with IMAGE_NOT_CAPTURED.
                    sendGenericDocumentResult(ResponseStatusCode.IMAGE_NOT_CAPTURED, null, null);
                }

            } else {
                Bitmap bitmap = null;
                try {

                    // The full image is decoded before the size check, so an oversized file is
                    // still decoded once before the toast is shown.
                    bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);

                    // For images, too, the size is measured on the picked file.
                    String path = FilePathResolver.resolve(this, uri);
                    // When the resolver returns null the URI's own path is measured; if that path
                    // does not exist, the length is 0 and the image is accepted.
                    long length = new File(path == null ? uri.getPath() : path).length();
                    if (path != null && path.endsWith("/tmp")) {
                        FileUtils.deleteFile(path);
                    }
                    if (length > 2 * 1024 * 1024) {
                        // Show error message if image is larger than 2MB
                        Toast.makeText(getApplicationContext(), imageSizeErrorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // A null decode is reported as IMAGE_NOT_CAPTURED rather than as success.
                        if (null != bitmap) {
                            sendGenericDocumentResult(ResponseStatusCode.SUCCESS, bitmap, null);
                        } else {
                            sendGenericDocumentResult(ResponseStatusCode.IMAGE_NOT_CAPTURED, bitmap, null);
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    sendGenericDocumentResult(ResponseStatusCode.IMAGE_NOT_CAPTURED, bitmap, null);
                }
            }

        } else {
            sendGenericDocumentResult(ResponseStatusCode.IMAGE_NOT_CAPTURED, null, null);
        }

    }

    /**
     * Blank names give false. The match ignores case, so Scan.PDF passes while scan.pdf.jpg does
     * not.
     */
    private boolean isPdfFile(String filePath) {

        return !StringHelper.isBlank(filePath) && filePath.toLowerCase().endsWith(".pdf");

    }

    /**
     * Back goes through the exit button, so it logs the same cancel event and ends with
     * OPERATION_CANCEL.
     */
    @Override
    public void onBackPressed() {
        exitButton.performClick();
    }

    /**
     * Order matters here: readIntentConfig fills imageType, colours and IDs that loadLabels and
     * buildCaptureConfig read, and setupViews needs detectionConfig and pageTitle from the two
     * calls before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means a recreated activity starts the capture
        // from scratch.
        super.onCreate(null);

        // Registers this activity with Idm; onDestroy clears it again.
        Idm.setActivity(this, true);
        // Makes this activity the receiver of the per-frame detection results.
        documentResultListener = this;
        // The static fallbackFrameCount could still hold a count from an earlier screen, so it is
        // reset here along with the blur count and pending strings; failureCount is not reset.
        fallbackFrameCount = 0;
        blurFrameCount = 0;
        pendingBarcode = "";
        pendingMrz = "";
        CommonUtils.markStartTime();

        // openCvLoaded stays false when the OpenCV native libraries fail to load, and
        // saveFrameImage then rotates with ImageUtils2 instead.
        if (OpenCVLoader.initDebug()) {
            openCvLoaded = true;
        }

        readIntentConfig();

        loadLabels();
        detectionConfig = buildCaptureConfig();
        setupViews();

        // In saveAllImages mode sendCaptureResult and dispatchCaptureResult return at once, so the
        // screen only ends through this done button or the exit button.
        if (saveAllImages) {
            uploadDocData = true;
            ((Button) findViewById(R.id.done_button)).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.done_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Clears isCapturing before the dialog opens.
                    isCapturing = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(IDCaptureModelActivity.this);
                    builder.setMessage("Do you want to submit data for training?");
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            IDCaptureModelActivity.this.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both choices end with IMAGE_NOT_CAPTURED; only OK uploads
                                    // the collected data first.
                                    uploadResults();
                                    finishWithStatus(ResponseStatusCode.IMAGE_NOT_CAPTURED);
                                }
                            });

                    builder.setNegativeButton(
                            IDCaptureModelActivity.this.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finishWithStatus(ResponseStatusCode.IMAGE_NOT_CAPTURED);
                                }
                            });
                    builder.create().show();
                }
            });
        } else {
            ((Button) findViewById(R.id.done_button)).setVisibility(View.GONE);
        }

        // Session parameters are set only when data upload is on, with the image type as
        // GenerateXsltTask converts it.
        if (uploadDocData) {
            setSessionParams(countryId, stateId, idType, GenerateXsltTask.convertImageType(imageType), environment);
        }

        // Logs the screen-open analytics event with no extra attributes.
        AnalyticsManager.getInstance(this).logIDCaptureEvent(AnalyticsEventStatus.IN_PROGRESS, AnalyticsEvents.IDCaptureEventDescription.CAMERA_SCREEN_OPEN, new HashMap<String, String>());
    }

    /**
     * Clears the activity that onCreate registered with Idm.
     */
    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        Idm.setActivity(null, false);
    }

    /**
     * Cancels all three timers so no timer thread posts a result after the screen is paused. Each
     * cancel sits in its own try, so one failure does not stop the others.
     */
    @Override
    public synchronized void onPause() {

        super.onPause();

        try {
            if (barcodeMrzTimer != null) {
                barcodeMrzTimer.cancel();
            }
        } catch (Exception e) {
            DebugLogger.error("ID_CAPTURE_MODEL", "IDCaptureModelActivity.onPause barcodeMRZWaitingTime : " + e);
        }
        try {

            if (barcodeExtractionTimer != null) {
                barcodeExtractionTimer.cancel();
            }
        } catch (Exception e) {
            DebugLogger.error("ID_CAPTURE_MODEL", "IDCaptureModelActivity.onPause barcodeExtractionTimer : " + e);
        }
        try {

            // Only realIdButtonTimer is set back to null, which lets onResume schedule a fresh
            // full delay when the button has not appeared yet.
            if (realIdButtonTimer != null) {
                realIdButtonTimer.cancel();
                realIdButtonTimer = null;
            }
        } catch (Exception e) {
            DebugLogger.error("ID_CAPTURE_MODEL", "IDCaptureModelActivity.onPause myTimer : " + e);
        }

        // Dismisses any progress dialog that is still showing while the model check is on.
        if (idModelEnabled) {
            dismissProgressDialog();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public synchronized void onStop() {
        super.onStop();
    }

    /**
     * Resets the capture start time and, on a resume after a pause, restarts the manual-capture
     * delay.
     */
    @Override
    public synchronized void onResume() {
        CommonUtils.setCapturestarttimeNull();
        super.onResume();

        if (idModelEnabled) {
            int dAlpha = ImageProcessingSDK.dAlpha;
        }

        // On the first resume after onCreate the timer already exists from setupViews, so nothing
        // is scheduled twice. Snippet mode and an already visible button also skip it.
        if (realIdButtonTimer == null && !snippetCaptureModal && realIdTimeout >= 0 && !captureButtonShown) {
            scheduleRealIdButton();
        }


    }

    /**
     * Turns a JSON string shaped like {"IDData":{...}} into a raw map of string values. A blank
     * input gives an empty map; on a parse error the exception is printed and the entries added
     * before it are returned. Example: {"IDData":{"Name":"A"}} gives {Name=A}.
     */
    public static HashMap parseBarcodeData(String receviedData) {
        HashMap data = new HashMap();

        try {

            if (!StringHelper.isBlank(receviedData)) {
                JSONObject barcodeObj = new JSONObject(receviedData);
                JSONObject IDDataObj = barcodeObj.getJSONObject("IDData");
                for (Iterator iterator = IDDataObj.keys(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    // getString stores each value in string form, so numbers become their text.
                    Object value = IDDataObj.getString(key);
                    data.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;

    }

    /**
     * Same parsing as parseBarcodeData. Here it reads mrzJsonData, whose keys carry the _MRZ
     * suffix added in onMrzFrameProcessed; a {} input gives an empty map because IDData is missing
     * and the exception is caught.
     */
    public static HashMap parseMrzData(String receviedData) {
        HashMap data = new HashMap();

        try {
            if (!StringHelper.isBlank(receviedData)) {
                JSONObject barcodeObj = new JSONObject(receviedData);
                JSONObject IDDataObj = barcodeObj.getJSONObject("IDData");
                for (Iterator iterator = IDDataObj.keys(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    Object value = IDDataObj.getString(key);
                    data.put(key, value);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;

    }

    /**
     * Shows the raw MRZ text in the debug view, posted to the UI thread because views may only be
     * changed there.
     */
    private void showMrzDebugText(final String text) {
        runOnUiThread(() -> debugDataView.setText(text));
    }

    /**
     * Builds the capture settings for the detector: colours, the crop region, the output aspect
     * and one extraction mode chosen by which templates exist for the country, state, ID type and
     * side. It also sets xsltFormat and mrzLayoutDefs and may shorten targetWidth, so it must run
     * after readIntentConfig and before setupViews.
     */
    private DetectionResult buildCaptureConfig() {
        final DetectionResult captureConfig = new DetectionResult();

        // Crop region as fractions of the rotated frame: 2% to 98% across and 25% to 75% down. For
        // a 1000 × 2000 frame the manual crop starts at (20, 500) and is 960 × 1000.
        captureConfig.faceRegion = new RectF(0.02f, 0.25f, 0.98f, 0.75f);

        // These DetectionResult fields carry parsed colours: width gets the label colour, height
        // the ID outline colour, and orientation, further down, the detected outline colour.
        captureConfig.width = this.parseColor(textLabelColor);
        captureConfig.height = this.parseColor(idOutlineColor);
        // Below an alpha of 0.1 the colour is used without an alpha prefix. Otherwise alpha × 255
        // is written in front as two hex digits. Example: 0.5 with "FFFFFF" gives "#80FFFFFF".
        if (backgroundAlpha >= 0.1) {
            final StringBuilder sb1 = new StringBuilder();
            sb1.append("#");
            sb1.append(String.format("%02X", Math.round(backgroundAlpha * 255)));
            sb1.append(backgroundColor);
            captureConfig.rawText = sb1.toString();
        } else {
            final StringBuilder sb2 = new StringBuilder();
            sb2.append("#");
            sb2.append(backgroundColor);
            captureConfig.rawText = sb2.toString();
        }
        captureConfig.orientation = this.parseColor(detectedIdOutlineColor);
        captureConfig.hasGlare = this.disableRectDraw;

        // A non-null result means a barcode template exists for this country, state, ID type and
        // side.
        this.xsltFormat = GenerateXsltTask.getXsltNodeForBarcode(this.countryId, this.stateId, this.idType, GenerateXsltTask.convertImageType(this.imageType));
        // The MRZ template lookup runs only when at least one of country, state or ID type is set;
        // otherwise mrzLayoutDefs stays null.
        if (!StringHelper.isBlank(this.countryId) || !StringHelper.isBlank(this.stateId) || !StringHelper.isBlank(this.idType)) {
            this.mrzLayoutDefs = GetTemplateInfoTask.isTemplateFoundForMRZ(this.countryId, this.stateId, this.idType, GenerateXsltTask.convertImageType(this.imageType));
            // passports always carry an MRZ, even without a template
            if (this.mrzLayoutDefs == null && IdType.PASSPORT.getIdType().equalsIgnoreCase(this.idType)) {
                this.mrzLayoutDefs = new OCRLayoutDefs();
            }
        }
        // Modes are tried in order and only the first match sets a flag: MRZ plus barcode,
        // passport MRZ, other MRZ, barcode, then text. With no template at all no flag is set, and
        // the plain flow in onDetectionResult runs.
        if (this.mrzLayoutDefs != null && this.xsltFormat != null) {
            captureConfig.isMrzBarcode = true;
            captureConfig.statusText = "align_id_and_mrz_inside_rectangle";
            if (IdType.PASSPORT.getIdType().equalsIgnoreCase(this.idType)) {
                // Passports in the combined mode use confidence 75 and a 10 percent width cut,
                // 1170 becoming 1053, so the scale below becomes 800 / 1053 ≈ 0.760.
                captureConfig.confidence = 75.0F;
                captureConfig.skewAngle = 100.0F;
                this.targetWidth = (int) (this.targetWidth - this.targetWidth * 0.1);
            } else {
                // Other ID types in the combined mode use confidence 63 and keep the full width.
                captureConfig.confidence = 63.0F;
                captureConfig.skewAngle = 100.0F;

            }
        } else if (IdType.PASSPORT.getIdType().equalsIgnoreCase(this.idType) && this.mrzLayoutDefs != null) {
            // Reached only when no barcode template exists: a passport with an MRZ template, or
            // with the empty one made above.
            captureConfig.isPassport = true;
            captureConfig.confidence = 75.0F;
            captureConfig.skewAngle = 100.0F;
            captureConfig.statusText = "align_id_and_mrz_inside_rectangle";
            this.targetWidth = (int) (this.targetWidth - this.targetWidth * 0.1);
        } else if (this.mrzLayoutDefs != null) {
            // Any other ID type with an MRZ template and no barcode template.
            captureConfig.isNationalId = true;
            captureConfig.confidence = 63.0F;
            captureConfig.skewAngle = 100.0F;
            captureConfig.statusText = "align_id_and_mrz_inside_rectangle";
        } else if (this.xsltFormat != null) {
            // A barcode template with no MRZ template.
            captureConfig.isBarcode = true;
            captureConfig.statusText = "align_id_and_mrz_inside_rectangle";

        } else if (this.mrzLayoutDefs == null && this.xsltFormat == null && this.textLayoutDefs != null) {
            // Text extraction is chosen only when textLayoutDefs is set and neither of the other
            // templates exists.
            captureConfig.isScanned = true;
            captureConfig.statusText = "align_id_inside_rectangle";
        }

        // Height over width as a float: 800 / 1170 ≈ 0.684 with the defaults.
        captureConfig.scale = this.targetHeight / (float) this.targetWidth;
        return captureConfig;
    }

    private void openFilePicker() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] mimeTypes = {"image/*", "application/pdf"};
        galleryIntent.setType("*/*");
        galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, galleryIntent);
        chooser.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

        startActivityForResult(chooser, 1);

    }

    /**
     * Copies every setting from the launching bundle into fields, keeping each field's current
     * value as the default for an absent key. Precondition: the intent must carry
     * SKIP_IMAGE_PROCESSING_BUNDLE with an image type, or the calls below and later uses of
     * imageType throw NullPointerException.
     */
    private void readIntentConfig() {
        skipBundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
        imageType = skipBundle.getString(WebConstants.IMAGE_TYPE);
        targetWidth = skipBundle.getInt(WebConstants.KEY_IMAGE_WIDTH, targetWidth);
        targetHeight = skipBundle.getInt(WebConstants.KEY_IMAGE_HEIGHT, targetHeight);
        backButtonColor = skipBundle.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = skipBundle.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);
        captureButtonColor = skipBundle.getString("idCaptureButtonColor", captureButtonColor);
        captureButtonAlpha = skipBundle.getFloat("idCaptureButtonAlpha", captureButtonAlpha);
        idOutlineColor = skipBundle.getString("ID_OUTLINE_COLOR", idOutlineColor);
        idOutlineAlpha = skipBundle.getFloat("ID_OUTLINE_ALPHA", idOutlineAlpha);
        outsideOutlineColor = skipBundle.getString("ID_OUTSIDE_OUTLINE_COLOR", outsideOutlineColor);
        outsideOutlineAlpha = skipBundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", outsideOutlineAlpha);
        detectedIdOutlineColor = skipBundle.getString("DETECTED_ID_OUTLINE_COLOR", detectedIdOutlineColor);
        detectedIdOutlineAlpha = skipBundle.getFloat("DETECTED_ID_OUTLINE_ALPHA", detectedIdOutlineAlpha);
        typefaceType = skipBundle.getString("TYPEFACE_TYPE", typefaceType);
        typefaceStyle = skipBundle.getInt("TYPEFACE_STYLE", typefaceStyle);
        labelTextSize = skipBundle.getString("TEXT_LABEL_SIZE", labelTextSize);
        textLabelColor = skipBundle.getString("TEXT_LABEL_COLOR", textLabelColor);
        textLabelAlpha = skipBundle.getFloat("TEXT_LABEL_ALPHA", textLabelAlpha);
        labelShadeEnabled = skipBundle.getBoolean("labelShadeEnable", labelShadeEnabled);
        headerTypefaceType = skipBundle.getString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
        headerTypefaceStyle = skipBundle.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);
        headerTextSize = skipBundle.getString("HEADER_TEXT_LABEL_SIZE", headerTextSize);
        headerTextAlpha = skipBundle.getFloat("HEADER_TEXT_LABEL_ALPHA", headerTextAlpha);
        headerTextColor = skipBundle.getString("HEADER_TEXT_LABEL_COLOR", headerTextColor);
        backgroundColor = skipBundle.getString("id_capture_background_color", backgroundColor);
        backgroundAlpha = skipBundle.getFloat("id_capture_background_color_alpha", backgroundAlpha);
        previewBackgroundColor = skipBundle.getString("ID_PREVIEW_BG_COLOR", previewBackgroundColor);
        previewBackgroundAlpha = skipBundle.getFloat("ID_PREVIEW_BG_COLOR_ALPHA", previewBackgroundAlpha);
        countryId = skipBundle.getString("country_id", countryId);
        stateId = skipBundle.getString("state_id", stateId);
        idType = skipBundle.getString("id_type", idType);
        maxMrzScanCount = skipBundle.getInt("maxMRZScanCount", maxMrzScanCount);
        maxBarcodeScan = skipBundle.getInt("maxBarcodeScan", maxBarcodeScan);
        maxMrzBarcodeScanCount = skipBundle.getInt("maxMRZBarcodeScanCount", maxMrzBarcodeScanCount);
        laplaceFocusScore = skipBundle.getInt("laplaceFocusScore", laplaceFocusScore);
        saturationScore = skipBundle.getFloat("idSaturationScore", saturationScore);
        disableRectDraw = skipBundle.getBoolean("idDisableRectDrawing", disableRectDraw);
        uploadDocData = skipBundle.getBoolean("idUploadIDData", uploadDocData);
        saveAllImages = skipBundle.getBoolean("idEnableDoNotCapture", saveAllImages);
        environment = skipBundle.getString("idDataUploadEnvironment", environment);
        mrzBarcodeScanTime = skipBundle.getInt("mrzBarcodeScanTime", mrzBarcodeScanTime);
        previewScreen = skipBundle.getString("idPreviewScreen", previewScreen);
        snippetCaptureModal = skipBundle.getBoolean(WebConstants.KEY_SNIPPET_CAPTURE, snippetCaptureModal);
        realIdTimeout = skipBundle.getInt(WebConstants.KEY_MANUAL_CAPTURE_DELAY, realIdTimeout);
        idModelEnabled = skipBundle.getBoolean("id_enable_real_id_check", idModelEnabled);
        genericFileUploadEnable = skipBundle.getBoolean("id_generic_file_upload_enable", genericFileUploadEnable);
        fieldName = skipBundle.getString("FIELD_NAME", fieldName);
        realIdCapturingThreshold = skipBundle.getInt("id_real_id_capturing_threshold", realIdCapturingThreshold);
        glareThreshold = skipBundle.getInt(WebConstants.KEY_GLARE_THRESHOLD, glareThreshold);
        // Zero, whether absent or sent as 0, means the default of 25 percent.
        if (glareThreshold == 0)
            glareThreshold = 25;
        // An absent or zero threshold becomes 50 for FRONT and FRONT_SECONDARY and 30 for BACK and
        // BACK_SECONDARY; other image types keep 0. FRONT and BACK are matched ignoring case, the
        // secondary types exactly.
        if (realIdCapturingThreshold == 0) {
            if (imageType.equalsIgnoreCase(ImageType.FRONT.toString()) || imageType.equals(ImageType.FRONT_SECONDARY.toString())) {
                realIdCapturingThreshold = skipBundle.getInt("id_real_id_capturing_threshold", 50);
                if (realIdCapturingThreshold == 0)
                    realIdCapturingThreshold = 50;
            } else if (imageType.equalsIgnoreCase(ImageType.BACK.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                realIdCapturingThreshold = skipBundle.getInt("id_real_id_capturing_threshold", 30);
                if (realIdCapturingThreshold == 0)
                    realIdCapturingThreshold = 30;
            }

        }
        enableImageResize = skipBundle.getBoolean("id_enable_image_resize", enableImageResize);
        isGteImageSaveEnabled = skipBundle.getBoolean("SAVE_GTE_IMAGES", isGteImageSaveEnabled);
        Log.d("", "");
    }

    /**
     * Binds and styles the buttons and text views and applies the image-type overrides to the
     * snippet and real-ID settings. It reads detectionConfig, so buildCaptureConfig must run
     * first.
     */
    private void setupViews() {


        // Frees a bitmap that a previous screen left in the shared static field.
        if (null != SkipImageProcessingActivity.capturedBitmap && !SkipImageProcessingActivity.capturedBitmap.isRecycled()) {
            SkipImageProcessingActivity.capturedBitmap.recycle();
        }
        exitButton = (ImageButton) findViewById(R.id.exit_img_button);

        exitButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        exitButton.setColorFilter(parseColor(backButtonColor));
        exitButton.setAlpha(backButtonAlpha);

        // The exit button logs a cancel event and ends with OPERATION_CANCEL; onBackPressed clicks
        // it too.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsManager.getInstance(IDCaptureModelActivity.this).logIDCaptureEvent(AnalyticsEventStatus.CANCEL, AnalyticsEvents.IDCaptureEventDescription.CANCEL_BUTTON_PRESSED, new HashMap<String, String>());
                finishWithStatus(ResponseStatusCode.OPERATION_CANCEL);
            }
        });

        captureButton = (ImageButton) findViewById(R.id.capture_img_btn);
        captureButton.setColorFilter(parseColor(captureButtonColor));
        captureButton.setAlpha(captureButtonAlpha);
        // A tap hides the button and raises manualCaptureRequested; the next frame in
        // onDetectionResult crops and sends the image.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                captureButton.setVisibility(View.GONE);
                manualCaptureRequested = true;
            }
        });

        uploadButton = (ImageButton) findViewById(R.id.upload_img_btn);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();

            }
        });

        // Snippet capture turns on snippet mode and flags it on detectionConfig for the detector.
        if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
            snippetCaptureModal = true;
            if (null != detectionConfig) {
                detectionConfig.snippetCapture = true;
            }
        }

        // A generic document turns off the real-ID model and snippet mode, overriding the values
        // from the bundle.
        if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
            idModelEnabled = false;
            snippetCaptureModal = false;
            if (null != detectionConfig) {
                detectionConfig.genericDocument = true;
            }
        }

        // Snippet mode asks to show the capture button at once; otherwise it appears after
        // realIdTimeout seconds. showRealIdButton still needs realIdTimeout at 0 or above, so with
        // the default -1 neither path shows it.
        if (snippetCaptureModal) {
            showRealIdButton();
        } else if (realIdTimeout >= 0) {
            scheduleRealIdButton();
        }

        hintMessageView = (TextView) findViewById(R.id.hint_message_center);
        Typeface typeface = TextStyles.parseTypeface(typefaceType);
        hintMessageView.setTypeface(typeface, typefaceStyle);
        // Float.valueOf throws NumberFormatException on a size that is not a number.
        if (!StringHelper.isBlank(labelTextSize)) {
            hintMessageView.setTextSize(Float.valueOf(labelTextSize));
        }

        //mrz data
        debugDataView = (TextView) findViewById(R.id.debug_data_txtview);

        hintMessageLayout = (LinearLayout) findViewById(R.id.hint_message_layout);


        // pageTitle comes from loadLabels, which must run before this.
        headerMessageView = (TextView) findViewById(R.id.header_message);
        headerMessageView.setText(pageTitle);
        Typeface headerTypeFace = TextStyles.parseTypeface(headerTypefaceType);
        headerMessageView.setTypeface(headerTypeFace, headerTypefaceStyle);
        headerMessageView.setTextColor(parseColor(headerTextColor));
        headerMessageView.setAlpha(headerTextAlpha);
        if (!StringHelper.isBlank(headerTextSize)) {
            headerMessageView.setTextSize(Float.valueOf(headerTextSize));
        }
        // A radius of 0 removes the text shadow set by the layout.
        if (!labelShadeEnabled) {
            hintMessageView.setShadowLayer(0, 0, 0, 0);
            headerMessageView.setShadowLayer(0, 0, 0, 0);
        }

    }


    /**
     * Loads each user-facing text from the SDK label table and falls back to the bundled string
     * resource when the label is blank. It needs imageType, because proof-of-address screens get
     * their own default title.
     */
    private void loadLabels() {
        moveIdCloserMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_id_closer")) ? ImageProcessingSDK.getLabelForKey("move_id_closer") : getString(R.string.move_id_closer);
        moveIdAwayMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_id_away")) ? ImageProcessingSDK.getLabelForKey("move_id_away") : getString(R.string.move_id_away);
        glareMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture")) ? ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture") : getString(R.string.too_much_glare_img_capture);
        alignBarcodeMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle")) ? ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle") : getString(R.string.align_barcode_inside_rectangle);
        alignDocumentMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_document_inside_rectangle")) ? ImageProcessingSDK.getLabelForKey("align_document_inside_rectangle") : getString(R.string.align_document_inside_rectangle);
        modelDownloadingMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("id_model_downloading")) ? ImageProcessingSDK.getLabelForKey("id_model_downloading") : getString(R.string.id_model_downloading);
        mrzNotDetectedMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("mrz_not_detected")) ? ImageProcessingSDK.getLabelForKey("mrz_not_detected") : getString(R.string.mrz_not_detected);
        notInFocusMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("not_in_focus")) ? ImageProcessingSDK.getLabelForKey("not_in_focus") : getString(R.string.blur_image_msg);

        if (imageType.equalsIgnoreCase(ImageType.POA_IMAGE.toString())) {
            pageTitle = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : getString(R.string.address_capturing_identification);

        } else {
            pageTitle = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : getString(R.string.capturing_identification);

        }
        successMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("id_capture_success_message")) ? ImageProcessingSDK.getLabelForKey("id_capture_success_message") : getString(R.string.id_capture_success_message);
        securityKeyMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("id_security_key_not_present")) ? ImageProcessingSDK.getLabelForKey("id_security_key_not_present") : getString(R.string.id_security_key_not_present);
        imageSizeErrorMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("upload_image_size_error_message")) ? ImageProcessingSDK.getLabelForKey("upload_image_size_error_message") : getString(R.string.upload_image_size_error_message);
        tooDarkMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture")) ? ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture") : getString(R.string.subject_is_too_dark_img_capture);
    }

    /**
     * Counts a rejected frame; the align-document hint appears from the third call on. Example:
     * starting from 0, the first two calls set nothing, and the third makes failureCount 3 and
     * sets the message and warning flag.
     */
    private void incrementFailureCount() {
        failureCount++;
        if (failureCount > 2) {
            statusMessage = alignDocumentMessage;
            showStatusMessage = true;
        }
    }

    /**
     * Runs on the UI thread and ignores any exception from dismissing, so it can be called from
     * the frame callback at any time.
     */
    private void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (final Exception e) {
                }
            }
        });
    }

    /**
     * Called from the timer thread, so the view change is posted to the UI thread. Setting
     * captureButtonShown switches onDetectionResult into manual mode.
     */
    private void showRealIdButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (realIdTimeout >= 0) {
                    captureButtonShown = true;
                    captureButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Adds a # and parses with Color.parseColor. A blank or unparsable string logs a warning and
     * returns 0, which is fully transparent. Example: 487D95 gives an opaque colour, and 80FFFFFF
     * a half-transparent white.
     */
    int parseColor(String colorHexString) {
        int color = 0;
        try {
            if (!StringHelper.isBlank(colorHexString)) {
                StringBuilder colorHexWithAlpha = new StringBuilder();
                colorHexWithAlpha.append("#").append(colorHexString);
                color = Color.parseColor(colorHexWithAlpha.toString());
            }

        } catch (Exception e) {
            DebugLogger.logWarning("ID_CAPTURE_MODEL", "Unable to parse color_string " + e);
        }
        return color;

    }

    /**
     * Final step for FRONT and BACK images, run on the UI thread. A success opens the preview when
     * previewScreen is ENABLE; otherwise it stores the image and extracted data in SessionStore
     * and ends with finishWithStatus(SUCCESS). Real-ID failures and timeouts, and any other
     * status, finish with a listener callback.
     */
    private void handleCaptureResult(final Bitmap bitmap, final String barcode, final String mrz, final String text, final String barcodeMrz, final ResponseStatusCode statusCode, final String score, final BitmapRecognizer.Recognition frameAnalysis) {


        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (ResponseStatusCode.SUCCESS == statusCode) {

                    if (previewScreen.equalsIgnoreCase("ENABLE")) {
                        launchImagePreview(bitmap, barcode, mrz, text, barcodeMrz, statusCode, score, frameAnalysis);
                    } else {
                        try {
                            if (null != frameAnalysis) {
                                // Metadata is filled from this recognition only if no earlier path
                                // has built it already.
                                if (null != frameAnalysis.getAverageScore() && "{}".equals(imageConfigData.toString())) {
                                    imageConfigData = buildImageMetaJson("Y", String.valueOf(CommonUtils.getEndTime()), String.valueOf(CommonUtils.getCapturetime()), String.valueOf(frameAnalysis.getAverageScore()), String.valueOf(frameAnalysis.getPhotoCopyScore()), String.valueOf(frameAnalysis.getScreenScore()), String.valueOf(frameAnalysis.getConfidence()));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The static field hands the bitmap to addCaptureTimestamp below and to
                        // the finally block.
                        SkipImageProcessingActivity.capturedBitmap = bitmap;
                        // These flags record which extraction ran and whether its result was
                        // rejected; finishWithStatus reads them to choose the data key.
                        barcodeErrorFlag = GenerateXsltTask.barcodeScanErrorMessage(detectionConfig.isBarcode, barcode);
                        mrzErrorFlag = GenerateXsltTask.mrzScanErrorMessage(detectionConfig.isPassport || detectionConfig.isNationalId, mrz);
                        mrzScanFlag = detectionConfig.isPassport || detectionConfig.isNationalId;
                        barcodeScanFlag = detectionConfig.isBarcode;
                        mrzBarcodeErrorFlag = GenerateXsltTask.mrzScanErrorMessage(detectionConfig.isMrzBarcode, barcodeMrz);
                        mrzBarcodeScanFlag = detectionConfig.isMrzBarcode;
                        textExtractFlag = detectionConfig.isScanned;
                        // The fallback order is barcode, then MRZ, then combined MRZ and barcode,
                        // then text. Nulls become "". The value is kept in a static field, and
                        // finishWithStatus reads it and then clears it.
                        GenerateXsltTask.barcodeExtractData = barcode == null ? "" : barcode;

                        if (StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                            GenerateXsltTask.barcodeExtractData = mrz == null ? "" : mrz;
                            if (StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                GenerateXsltTask.barcodeExtractData = barcodeMrz == null ? "" : barcodeMrz;
                            }
                            if (StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                GenerateXsltTask.barcodeExtractData = text == null ? "" : text;
                            }
                        }

                        // The result is saved as barcode data when no MRZ was scanned, no step was
                        // rejected and the data is non-blank. Otherwise the combined mode still
                        // saves it as barcode data, a valid MRZ saves it as MRZ data, and anything
                        // else saves nothing.
                        if (mrzScanFlag || mrzErrorFlag || barcodeErrorFlag || mrzBarcodeErrorFlag || StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                            if (mrzBarcodeScanFlag) {
                                SessionStore.saveBarcodeResult(GenerateXsltTask.barcodeExtractData);
                            } else if (mrzScanFlag && !mrzErrorFlag) {
                                SessionStore.saveMrzResult(GenerateXsltTask.barcodeExtractData);
                            }
                        } else {
                            SessionStore.saveBarcodeResult(GenerateXsltTask.barcodeExtractData);
                        }

                        try {
                            // The metadata is appended for this image type before the image is
                            // timestamped and the result is posted.
                            JSONObject imageMeta = new JSONObject(imageConfigData.toString());
                            SessionStore.appendImageMetadata(imageType, imageMeta);
                            // addCaptureTimestamp recycles capturedBitmap. The finally block checks
                            // isRecycled() first, so it never recycles the bitmap twice.
                            addCaptureTimestamp(SkipImageProcessingActivity.capturedBitmap);
                            // finishWithStatus reads the flags and barcodeExtractData set above,
                            // so it has to come after them.
                            finishWithStatus(ResponseStatusCode.SUCCESS);

                        } catch (Exception e) {
                            Log.d("SDK", "isEnablePreviewScreen : " + e);
                        } finally {
                            if (null != SkipImageProcessingActivity.capturedBitmap && !SkipImageProcessingActivity.capturedBitmap.isRecycled()) {
                                SkipImageProcessingActivity.capturedBitmap.recycle();
                            }
                        }
                        finish();
                    }

                } else if (ResponseStatusCode.REAL_ID_NOT_DETECTED == statusCode || ResponseStatusCode.OPERATION_TIMEOUT == statusCode) {
                    // For a real-ID failure or a timeout the image is still stored and
                    // finishWithStatus(SUCCESS) runs first. After that the preview opens when
                    // previewScreen is ENABLE or ENABLE_WHEN_FAILED, and otherwise the listener
                    // also receives REAL_ID_NOT_DETECTED.
                    try {
                        JSONObject imageMeta = new JSONObject(imageConfigData.toString());
                        SessionStore.appendImageMetadata(imageType, imageMeta);
                        addCaptureTimestamp(SkipImageProcessingActivity.capturedBitmap);
                        finishWithStatus(ResponseStatusCode.SUCCESS);
                    } catch (Exception e) {
                        Log.d("SDK", "isEnablePreviewScreen : " + e);
                    }
                    if (previewScreen.equalsIgnoreCase("ENABLE") || previewScreen.equalsIgnoreCase("ENABLE_WHEN_FAILED")) {
                        launchImagePreview(bitmap, barcode, mrz, text, "", statusCode, score, frameAnalysis);

                    } else {
                        try {
                            if (null != frameAnalysis) {
                                if (null != frameAnalysis.getAverageScore() && "{}".equals(imageConfigData.toString())) {
                                    imageConfigData = buildImageMetaJson("Y", String.valueOf(CommonUtils.getEndTime()), String.valueOf(CommonUtils.getCapturetime()), String.valueOf(frameAnalysis.getAverageScore()), String.valueOf(frameAnalysis.getPhotoCopyScore()), String.valueOf(frameAnalysis.getScreenScore()), String.valueOf(frameAnalysis.getConfidence()));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The ImageProcessingResponseListener is used when the SDK has one;
                        // otherwise the SDK response listener must be an AutoImageCaptureListener,
                        // or the cast throws. Both a timeout and a real-ID failure are reported
                        // here as REAL_ID_NOT_DETECTED.
                        if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(ResponseStatusCode.REAL_ID_NOT_DETECTED));
                        } else {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(ResponseStatusCode.REAL_ID_NOT_DETECTED));
                        }
                        finish();
                    }
                } else {
                    // Any other status goes to the listener unchanged, with an empty data map.
                    try {
                        if (null != frameAnalysis) {
                            if (null != frameAnalysis.getAverageScore() && "{}".equals(imageConfigData.toString())) {
                                imageConfigData = buildImageMetaJson("Y", String.valueOf(CommonUtils.getEndTime()), String.valueOf(CommonUtils.getCapturetime()), String.valueOf(frameAnalysis.getAverageScore()), String.valueOf(frameAnalysis.getPhotoCopyScore()), String.valueOf(frameAnalysis.getScreenScore()), String.valueOf(frameAnalysis.getConfidence()));
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(statusCode));
                    } else {
                        ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(statusCode));
                    }
                    finish();
                }
            }
        });
    }

    /**
     * For the current side only, decodes the stored base64 image, copies it with
     * ImageUtils.copyArgb and stores the re-encoded copy. Callers pass compressImage, so this runs
     * when hasValidResult accepted the extracted data. Types other than the four ID sides, and a
     * blank stored image, are left alone.
     */
    private void restoreImages(boolean enableImageResize) {
        if (enableImageResize) {

            if (imageType.equals(ImageType.FRONT.toString())) {
                String frontImage = SessionStore.getFrontImage();
                if (!StringHelper.isBlank(frontImage)) {
                    byte[] compressImage = Base64.decode(frontImage, Base64.DEFAULT);
                    Bitmap frontBmp = BitmapFactory.decodeByteArray(compressImage, 0, compressImage.length);
                    Bitmap copy = ImageUtils.copyArgb(frontBmp);
                    String imageData = ImageUtils2.bitmapToBase64(copy);
                    SessionStore.setFrontImage(imageData);
                }

            } else if (imageType.equals(ImageType.BACK.toString())) {
                String backImage = SessionStore.getBackImage();
                if (!StringHelper.isBlank(backImage)) {
                    byte[] compressImage = Base64.decode(backImage, Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(compressImage, 0, compressImage.length);
                    Bitmap copy = ImageUtils.copyArgb(bmp);
                    String imageData = ImageUtils2.bitmapToBase64(copy);
                    SessionStore.setBackImage(imageData);
                }

            } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString())) {
                String frontImage = SessionStore.getFrontSecondaryImage();
                if (!StringHelper.isBlank(frontImage)) {
                    byte[] compressImage = Base64.decode(frontImage, Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(compressImage, 0, compressImage.length);
                    Bitmap copy = ImageUtils.copyArgb(bmp);
                    String imageData = ImageUtils2.bitmapToBase64(copy);
                    SessionStore.setFrontSecondaryImage(imageData);
                }

            } else if (imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                String backImage = SessionStore.getBackSecondaryImage();
                if (!StringHelper.isBlank(backImage)) {
                    byte[] compressImage = Base64.decode(backImage, Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(compressImage, 0, compressImage.length);
                    Bitmap copy = ImageUtils.copyArgb(bmp);
                    String imageData = ImageUtils2.bitmapToBase64(copy);
                    SessionStore.setBackSecondaryImage(imageData);
                }

            }
        }

    }

    /**
     * Called for each camera frame with the detector's recognitions. In manual mode it only waits
     * for a tap; in barcode-only mode it crops the barcode region and runs barcode extraction.
     * Otherwise it rejects dark frames, checks each recognition for position, glare, average
     * score, crop ratio and focus, stores accepted frames in resultCollector and starts the
     * extraction for the mode. The hint built along the way is shown at the end.
     */
    @Override
    public void onDetectionResult(final List results, final long frameNumber, final Bitmap frame, final Bitmap fullFrame, final Bitmap screenFrame, final FrameResultCallback resultCallback) {

        if (idModelEnabled) {
            dismissProgressDialog();
        }

        // Stays empty unless debug mode adds the brightness figures.
        String qualityScore = "";

        // While the manual button is visible, hints are cleared and automatic capture is off; the
        // method returns here even when no tap has come yet.
        if (captureButtonShown) {
            showHintText("", "", true);
            if (manualCaptureRequested) {

                // Frames come in sideways, so they are turned 90 degrees before the crop, and the
                // faceRegion fractions apply to the rotated width and height.
                Bitmap frameClone = ImageUtils2.rotateBitmap(frame, 90);

                int w = frameClone.getWidth();
                int h = frameClone.getHeight();
                final Bitmap frameBmp = Bitmap.createBitmap(frameClone, (int) (w * detectionConfig.faceRegion.left), (int) (h * detectionConfig.faceRegion.top),

                        (int) (w * (detectionConfig.faceRegion.right - detectionConfig.faceRegion.left)), (int) (h * (detectionConfig.faceRegion.bottom - detectionConfig.faceRegion.top)));
                // Manual captures carry metadata with empty score fields.
                imageConfigData = buildImageMetaJson("N", String.valueOf(CommonUtils.getEndTime()), String.valueOf(CommonUtils.getCapturetime()), "", "", "", "");
                // The first recognition, if any, goes along only for its scores.
                final BitmapRecognizer.Recognition topResult = (results.size() > 0) ? (BitmapRecognizer.Recognition) results.get(0) : null;
                sendCaptureResult(frameBmp, "", "", "", "", "", topResult);
            }
            return;
        }
        // Each automatic frame starts with an empty message and the warning flag set; the checks
        // below clear or replace them.
        showStatusMessage = true;
        statusMessage = "";

        // Barcode-only mode always shows the align-barcode hint and never checks darkness, focus
        // or position.
        if (detectionConfig.barcodeOnly) {

            // The barcodeRegion fractions crop the rotated frame the same way faceRegion does.
            Bitmap frameClone = ImageUtils2.rotateBitmap(frame, 90);
            int w = frameClone.getWidth();
            int h = frameClone.getHeight();


            if (detectionConfig.barcodeOnly) {
                final Bitmap frameBmp = Bitmap.createBitmap(frameClone, (int) (w * detectionConfig.barcodeRegion.left), (int) (h * detectionConfig.barcodeRegion.top),

                        (int) (w * (detectionConfig.barcodeRegion.right - detectionConfig.barcodeRegion.left)), (int) (h * (detectionConfig.barcodeRegion.bottom - detectionConfig.barcodeRegion.top)));

                if (StringHelper.isBlank(statusMessage)) {
                    statusMessage = alignBarcodeMessage;
                }
                showStatusMessage = true;

                showHintText(statusMessage, "", true);

                if (barcodeTask != null && barcodeTask.running) {
                    Log.d("BARCODE", "##### BARCODE ONLY #####  task already running");
                } else {
                    // This path passes 4 as the last task argument, while detectIdAngle passes 1.
                    // A task that is still running makes this frame be skipped.
                    barcodeTask = new BarcodeExtractionTask(this, frameBmp, xsltFormat, 4);
                    barcodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    Log.d("BARCODE", "##### BARCODE ONLY #####  start barcode extraction");
                }
            }

        } else {

            // A fresh analyzer per frame. Darkness is judged on the full frame, and an exception
            // from the check counts as not dark.
            FaceAnalyzer analyzer = new FaceAnalyzer();
            analyzer.setFaces(results);
            boolean tooDark;
            try {
                tooDark = analyzer.checkDarkness(fullFrame);
            } catch (Exception e) {
                e.printStackTrace();
                tooDark = false;
            }
            // A dark frame shows only the dark hint, and nothing else is checked for it.
            if (tooDark) {
                statusMessage = tooDarkMessage;

                showStatusMessage = true;
            } else {

                // Recognitions are checked only when the detector callback says the document is
                // inside; the warning flag is cleared so a check below can set it again.
                if (resultCallback.isDocumentInside()) {
                    showStatusMessage = false;
                    qualityScore = "";
                    // Each recognition with a location is checked in turn. The loop ends early on
                    // a position or glare problem and moves to the next recognition once a frame
                    // has been handled.
                    for (BitmapRecognizer.Recognition resultItem : (List<BitmapRecognizer.Recognition>) results) {
                        if (null != resultItem.getLocation()) {
                            RectF idOutlineRect = resultItem.getLocation();
                            if (null != idOutlineRect) {
                                int x = (int) idOutlineRect.left;
                                int y = (int) idOutlineRect.top;
                                int w = (int) (idOutlineRect.right - idOutlineRect.left);
                                int h = (int) (idOutlineRect.bottom - idOutlineRect.top);


                                // Required average score: realIdCapturingThreshold percent with
                                // the model on (50 gives 0.5), and 0.7 without it.
                                float pictureThreshold = idModelEnabled ? realIdCapturingThreshold / 100.0f : 0.7f;

                                // Local copy passed to detectIdAngle; in passport mode it is
                                // lowered by 100, so 30 becomes -70. lscoref keeps the unlowered
                                // value as a fraction, 0.3.
                                int laplaceFocusScore = this.laplaceFocusScore;
                                float lscoref = laplaceFocusScore / 100.0f;
                                if (detectionConfig.isPassport) laplaceFocusScore -= 100;
                                // The default glare limit is 25 / 100 = 0.25.
                                float glareLimit = glareThreshold / 100.0f;


                                // Position problems take priority over glare, and any of these
                                // three ends the loop with its hint.
                                if (resultCallback.isTooFar()) {
                                    statusMessage = moveIdCloserMessage;
                                    showStatusMessage = true;
                                } else if (resultCallback.isTooClose()) {
                                    statusMessage = moveIdAwayMessage;
                                    showStatusMessage = true;
                                } else if (resultItem.hasGlare() && resultItem.getGlareScore() > glareLimit) {

                                    statusMessage = glareMessage;
                                    showStatusMessage = true;

                                }

                                if (showStatusMessage) {
                                    break;
                                }
                                // A score at or above the threshold goes on to the crop and focus
                                // checks; below it, the model path or a failure count follows.
                                if (null != resultItem.getAverageScore() && resultItem.getAverageScore() >= pictureThreshold) {

                                    // Only recognitions whose document-to-ROI ratio is 0.8 to 1.1
                                    // inclusive go on to focus and extraction.
                                    if (resultItem.getCropScale() >= 0.8f && resultItem.getCropScale() <= 1.1) {
                                        // The analyzer gets this recognition's scale before the
                                        // brightness-based focus test, which also takes 254 and
                                        // saturationScore.
                                        analyzer.lastScore = resultItem.getScale();
                                        analyzer.setFaces(results);
                                        boolean isFocused = analyzer.analyzeAdaptiveBrightness(fullFrame, 254, saturationScore);
                                        // The not-in-focus hint is set for a low scale or a failed
                                        // test only while fewer than 7 blurred frames have been
                                        // counted.
                                        if ((!(resultItem.getScale() > lscoref) || !isFocused) && blurFrameCount < 7) {
                                            statusMessage = notInFocusMessage;
                                            showStatusMessage = true;
                                        }

                                        // Accepted frames reset the failure count and are rotated
                                        // upright from the full frame.
                                        if (resultCallback.isDocumentInside() && resultCallback.isDocumentWideEnough()) {
                                            failureCount = 0;
                                            Bitmap frameClone = ImageUtils2.rotateBitmap(fullFrame, 90);

                                            Bitmap faceImage;
                                            // The recognition box is in frame coordinates, so it
                                            // is scaled to screenFrame. Example: a frame 480 wide
                                            // and a screenFrame 1080 wide give 2.25, so a box at x
                                            // 100 starts at 225.
                                            if (null != screenFrame) {
                                                float scaleWidth = screenFrame.getWidth() * 1.0f / frame.getWidth();
                                                float scaleHeight = screenFrame.getHeight() * 1.0f / frame.getHeight();
                                                faceImage = Bitmap.createBitmap(screenFrame, (int) (x * scaleWidth), (int) (y * scaleHeight), (int) (w * scaleWidth), (int) (h * scaleHeight));
                                                Log.d("", "");
                                            } else faceImage = null;
                                            // Every accepted frame, sharp or not, is added with
                                            // its scale so the collector can later pick the best.
                                            resultCollector.addFrame(resultItem.getScale().floatValue(), frameClone, faceImage);

                                            // give blurred frames a few more chances before accepting them
                                            if (blurFrameCount <= 10 && resultItem.getScale() < lscoref) {
                                                // blurFrameCount grows by one per blurred frame:
                                                // counts 1 to 6 show the focus hint, 7 to 11 clear
                                                // it, and both skip extraction. Once the count is 11
                                                // the test fails and blurred frames go on to
                                                // extraction.
                                                blurFrameCount += 1;
                                                if (blurFrameCount < 7) {
                                                    statusMessage = notInFocusMessage;
                                                    showStatusMessage = true;
                                                    continue;
                                                }
                                                statusMessage = "";
                                                showStatusMessage = false;
                                                continue;
                                            }

                                            // A sharp frame that also passes the brightness test
                                            // clears the warning.
                                            if (resultItem.getScale() > lscoref && isFocused) {
                                                showStatusMessage = false;
                                            }


                                            try {
                                                // The first frame whose recognition asks for a scan
                                                // timer starts it. When it fires it sends the best
                                                // collected frame, and in the combined mode merges
                                                // the MRZ data gathered so far with empty barcode
                                                // data. With mrzBarcodeScanTime at 5 the delay is
                                                // 5000 ms.
                                                if (resultItem.needsScanTimer() && barcodeMrzTimer == null) {
                                                    TimerTask doAsynchronousTask = new TimerTask() {
                                                        @Override
                                                        public void run() {
                                                            Log.d("BARCODE", "BARCODE MRZ timer ends");
                                                            // A result is sent only while failureCount is under
                                                            // 2; otherwise the field is cleared so the next
                                                            // suitable frame starts another timer. The send runs
                                                            // on the timer thread, and claimFinalResult keeps it
                                                            // from competing with other senders.
                                                            if (failureCount < 2) {
                                                                imageConfigData = buildImageMetaJson("Y", String.valueOf(CommonUtils.getEndTime()), String.valueOf(CommonUtils.getCapturetime()), String.valueOf(resultItem.getAverageScore()), String.valueOf(resultItem.getPhotoCopyScore()), String.valueOf(resultItem.getScreenScore()), String.valueOf(resultItem.getConfidence()));
                                                                if (detectionConfig.isMrzBarcode) {
                                                                    // Only the MRZ data collected so far goes into
                                                                    // IDData here; the barcode part is empty.
                                                                    HashMap mrzData = parseMrzData(mrzJsonData);
                                                                    HashMap barcodeMrzData = parseBarcodeData("");
                                                                    Log.d("ID_CAPTURE_MODEL", "#########BARCODEDATA###########" + barcodeMrzData);
                                                                    Log.d("ID_CAPTURE_MODEL", "#########MRZEDATA#############" + mrzData);

                                                                    if (!StringHelper.isBlank(mrzJsonData.replace("{}", ""))) {
                                                                        mrzFromBarcodeDetected = true;
                                                                    }
                                                                    if (!StringHelper.isBlank(("").replace("{}", ""))) {
                                                                        barcodeMrzDetected = true;
                                                                    }

                                                                    JSONObject idDataJson = buildIdDataJson(mrzData, barcodeMrzData);
                                                                    String IDData = !idDataJson.toString().equalsIgnoreCase("{}") ? idDataJson.toString() : "";
                                                                    sendCaptureResult(resultCollector.getBestBitmap(), "", "", "", IDData, resultCollector.getBestScore(), resultItem);
                                                                } else {
                                                                    sendCaptureResult(resultCollector.getBestBitmap(), "", "", "", "", resultCollector.getBestScore(), resultItem);
                                                                }
                                                            } else {
                                                                barcodeMrzTimer = null;
                                                            }
                                                        }
                                                    };
                                                    barcodeMrzTimer = new Timer();
                                                    int msPerSecond = 1000;
                                                    barcodeMrzTimer.schedule(doAsynchronousTask, mrzBarcodeScanTime * msPerSecond);
                                                    Log.d("BARCODE", "BARCODE MRZ timer start");
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // Barcode and text modes first run the ML Kit tilt
                                            // check, which then starts their extraction.
                                            if (detectionConfig.isBarcode) {
                                                detectIdAngle(frameClone, resultItem, laplaceFocusScore, analyzer, faceImage);
                                            } else if (detectionConfig.isPassport || detectionConfig.isNationalId) {
                                                // MRZ modes run MrzExtractionTask on the upright
                                                // frame, and a task still running makes this frame
                                                // be skipped. The result comes back in
                                                // onMrzFrameProcessed.
                                                if (mrzTask != null && mrzTask.running) {
                                                    Log.d("MRZ", "##### MRZ #####  task already running");
                                                } else {
                                                    mrzTask = new MrzExtractionTask(this, frameClone, mrzLayoutDefs, detectionConfig, analyzer, faceImage, resultItem, frame);
                                                    mrzTask.start();
                                                    Log.d("MRZ", "##### MRZ #####  start mrz extraction");
                                                }
                                                // Until combined-mode MRZ data has been seen the MRZ
                                                // hint text is set, though with the warning flag
                                                // off.
                                                if (!mrzFromBarcodeDetected) {
                                                    statusMessage = mrzNotDetectedMessage;
                                                    showStatusMessage = false;
                                                }


                                            } else if (detectionConfig.isScanned) {
                                                detectIdAngle(frameClone, resultItem, laplaceFocusScore, analyzer, faceImage);

                                            } else if (detectionConfig.isMrzBarcode) {
                                                if (mrzTask != null && mrzTask.running) {
                                                    Log.d("BARCODE_MRZ", "##### MRZ #####  task already running");
                                                } else {
                                                    // The combined mode starts with the MRZ; the saved
                                                    // recognition and focus score let
                                                    // onMrzFrameProcessed start the barcode step later.
                                                    pendingFrameResult = resultItem;
                                                    pendingLaplaceScore = laplaceFocusScore;
                                                    mrzTask = new MrzExtractionTask(this, frameClone, mrzLayoutDefs, detectionConfig, analyzer, null, resultItem, frame);
                                                    mrzTask.start();
                                                    Log.d("BARCODE_MRZ", "##### MRZ #####  start mrz extraction");
                                                }
                                            } else {
                                                // Plain mode: a recognition that wants the angle
                                                // check or the scan timer runs detectIdAngle; any
                                                // other counts toward maxFallbackFrames, and the
                                                // sixth such frame sends the best collected frame.
                                                if (resultItem.needsAngleCheck() || resultItem.needsScanTimer()) {
                                                    detectIdAngle(frameClone, resultItem, laplaceFocusScore, analyzer, faceImage);

                                                } else {
                                                    fallbackFrameCount++;
                                                    if (fallbackFrameCount >= maxFallbackFrames) {
                                                        sendCaptureResult(resultCollector.getBestBitmap(), "", "", "", "", resultCollector.getBestScore(), resultItem);
                                                    }
                                                }
                                            }
                                            // Handled frames skip the failure count below.
                                            continue;
                                        }
                                        // A document inside but not wide enough counts as a
                                        // failure.
                                        incrementFailureCount();
                                    } else if (StringHelper.isBlank(statusMessage)) {
                                        // A crop ratio outside 0.8 to 1.1 counts as a failure only
                                        // when no focus hint was set.
                                        incrementFailureCount();
                                    }
                                } else if (idModelEnabled) {

                                    // With the model on, a low score is tolerated for 6 frames; on
                                    // the seventh REAL_ID_NOT_DETECTED is sent once, marked
                                    // photo_copy when the photocopy score beats the screen score
                                    // and screen otherwise. Example: 0.6 against 0.3 gives
                                    // photo_copy.
                                    if (inferenceFrameCount < 6) {
                                        inferenceFrameCount += 1;
                                        Log.d("INFERENCE", "FRAME COUNT::: ");
                                    } else {
                                        statusMessage = "";
                                        showStatusMessage = false;
                                        if (ImageProcessingSDK.isEnableDebug()) {
                                            qualityScore = "Mean: " + decimalFormat.format(analyzer.meanBrightness) + "\nAbove: " + decimalFormat.format(analyzer.brightPercent) + "\nThresh: " + decimalFormat.format(analyzer.adjustedThreshold);
                                            if (results.size() > 0) {
                                                BitmapRecognizer.Recognition topResult = (BitmapRecognizer.Recognition) results.get(0);
                                                qualityScore += "\nAverage: " + topResult.getAverageScore();
                                            }
                                        }

                                        showHintText(statusMessage, qualityScore, showStatusMessage);
                                        if (!finalResultSent) {
                                            // The flag is set here directly, so later frames and
                                            // callbacks cannot send a second result.
                                            finalResultSent = true;
                                            String screenType = resultItem.getPhotoCopyScore().floatValue() > resultItem.getScreenScore().floatValue() ? "photo_copy" : "screen";
                                            dispatchCaptureResult(null, "", "", "", "", ResponseStatusCode.REAL_ID_NOT_DETECTED, "", screenType, resultItem);
                                        }
                                    }

                                    // After the count, a document inside clears the hint;
                                    // otherwise the frame counts as a failure.
                                    if (resultCallback.isDocumentInside()) {
                                        statusMessage = "";
                                        showStatusMessage = false;
                                    } else {
                                        incrementFailureCount();
                                    }
                                } else if (StringHelper.isBlank(statusMessage)) {
                                    incrementFailureCount();
                                }
                            }
                        }
                    }
                } else {
                    // A document outside the region counts as a failure.
                    incrementFailureCount();
                }

                // No recognitions adds one more failure directly, without the hint check in
                // incrementFailureCount.
                if (results.isEmpty()) {
                    failureCount++;


                }
            }

            // Debug mode shows the analyzer's mean brightness, bright share and threshold, plus
            // the top average score, under the hint.
            if (ImageProcessingSDK.isEnableDebug()) {
                qualityScore = "Mean: " + decimalFormat.format(analyzer.meanBrightness) + "\nAbove: " + decimalFormat.format(analyzer.brightPercent) + "\nThresh: " + decimalFormat.format(analyzer.adjustedThreshold);
                if (results.size() > 0) {
                    BitmapRecognizer.Recognition topResult = (BitmapRecognizer.Recognition) results.get(0);
                    qualityScore += "\nAverage: " + topResult.getAverageScore();
                }
            }
        }
        // One hint update per frame, from the message and flag built above.
        showHintText(statusMessage, qualityScore, showStatusMessage);
    }

    /**
     * Saves a frame as a JPEG named by time in the session directory after turning it 90 degrees
     * clockwise, and records its recognitions. Only the first recognition's box is mapped into the
     * rotated frame, in place. Example: input 640 × 480 with box (100, 50, 300, 150) becomes (330,
     * 100, 430, 300). Null or empty results save nothing.
     */
    public static void saveFrameImage(final Bitmap input, List results, long time) {
        if (results != null && results.size() > 0) {
            RectF r = ((BitmapRecognizer.Recognition) results.get(0)).getLocation();
            Bitmap output;
            // OpenCV rotation is used when its libraries loaded in onCreate.
            if (openCvLoaded) {
                output = ImageUtils2.rotateBitmapCv(input, Core.ROTATE_90_CLOCKWISE);
            } else {
                output = ImageUtils2.rotateBitmap(input, 90);
            }

            // Rotating clockwise moves the old bottom edge to the new left: x = height − bottom, y
            // = left, and width and height swap.
            float x = input.getHeight() - r.bottom;
            float y = r.left;
            float width = r.height();
            float height = r.width();

            ((BitmapRecognizer.Recognition) results.get(0)).setLocation(new RectF(x, y, x + width, y + height));

            final File imgFile = new File(sessionDirectory.path + "/" + time + ".jpg");
            // Quality 100 keeps the JPEG as close to the frame as the format allows; a write
            // failure is printed and the frame result is still saved.
            try (FileOutputStream os = new FileOutputStream(imgFile)) {
                output.compress(Bitmap.CompressFormat.JPEG, 100, os);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The recognitions, with the first box now rotated, are saved under the same time as
            // the image.
            detectionResult.saveFrameResult(time, results);
        }
    }

    /**
     * Places the hint box below the top of the crop region. The margin is based on screen width: a
     * screen 1080 wide gives 1080 × (0.25 + 0.02) ≈ 291 px, and about 486 px in debug mode.
     */
    @Override
    public void onRoiChanged(Size screenBounds, int rotation, RectF roi) {
        int screenWidth = screenBounds.getWidth();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        float topOffset;
        if (ImageProcessingSDK.isEnableDebug()) {
            topOffset = 0.2f;
        } else {
            topOffset = 0.02f;
        }
        params.topMargin = (int) (screenWidth * (detectionConfig.faceRegion.top + topOffset));
        params.leftMargin = 10;
        params.rightMargin = 10;
        hintMessageLayout.setLayoutParams(params);
    }

    /**
     * Barcode task callback. A blank barcode is ignored and capture goes on. A non-blank one is
     * sent with the best collected frame, not the frame given here: as the barcode argument in
     * barcode modes, or merged with the MRZ data so far into IDData JSON as the combined argument.
     */
    @Override
    public void onBarcodeDetected(Bitmap frame, String barcode) {
        receivedBarcodeCount++;
        if (!StringHelper.isBlank(barcode)) {
            // Barcode results replace any earlier metadata, with empty score fields.
            imageConfigData = buildImageMetaJson("Y", String.valueOf(CommonUtils.getEndTime()), String.valueOf(CommonUtils.getCapturetime()), "", "", "", "");
            if (detectionConfig.isMrzBarcode) {

                HashMap mrzData = parseMrzData(mrzJsonData);
                HashMap barcodeData = parseBarcodeData(barcode);
                Log.d("ID_CAPTURE_MODEL", "#########BARCODEDATA###########" + barcodeData);
                Log.d("ID_CAPTURE_MODEL", "#########MRZEDATA#############" + mrzData);

                // mrzJsonData holds {} until the MRZ step finishes, so removing {} and testing for
                // blank tells whether MRZ data exists.
                if (!StringHelper.isBlank(mrzJsonData.replace("{}", ""))) {
                    mrzFromBarcodeDetected = true;
                }
                if (!StringHelper.isBlank((barcode).replace("{}", ""))) {
                    barcodeMrzDetected = true;
                }
                JSONObject idDataJson = buildIdDataJson(mrzData, barcodeData);
                // An empty merge prints as {} and is sent as an empty string instead.
                String IDData = !idDataJson.toString().equalsIgnoreCase("{}") ? idDataJson.toString() : "";
                sendCaptureResult(resultCollector.getBestBitmap(), "", "", "", IDData, resultCollector.getBestScore(), null);
            } else {
                sendCaptureResult(resultCollector.getBestBitmap(), barcode, "", "", "", resultCollector.getBestScore(), null);
            }
            Log.d("BARCODE", "##### BARCODE #####  send image and barcode data");
        }
    }

    /**
     * MRZ task callback for one frame. A tilted frame counts as a failure. A level frame keeps the
     * fullest MRZ map, and once that is valid or the frame limit is reached builds
     * {"IDData":{...}} with suffixed keys. Outside the combined mode the result is sent; in the
     * combined mode it is stored in mrzJsonData and the barcode step starts.
     */
    @Override
    public void onMrzFrameProcessed(Bitmap frame, Map mrzData, double rotationAngle, FaceAnalyzer analyzer, Bitmap colorFrame) {

        boolean isWarning = true;
        // Angles just above 0 or just below 360 count as level: 3 and 358 pass, while 10 fails.
        if (!(rotationAngle < 5.0) && !(rotationAngle > 355.0)) {
            if (StringHelper.isBlank("")) {
                incrementFailureCount();
            }
        } else {
            String mrz;
            // Only level frames count toward the MRZ frame limit.
            mrzFrameCount++;
            JSONObject mrzJSON = new JSONObject();

            if (mrzData != null && mrzData.size() > 0) {
                Log.d("ID_CAPTURE_MODEL", "onMRZFrameProcessed   count size: " + mrzData.size());
                // Debug mode shows the raw MRZ text.
                if (ImageProcessingSDK.isEnableDebug()) {
                    String text = (String) mrzData.get("MRZData");
                    if (!StringHelper.isBlank(text)) {
                        showMrzDebugText(text);
                    }
                }

                // keep the most complete MRZ result seen so far
                if (this.mrzData == null) {
                    this.mrzData = mrzData;
                } else if (mrzData.size() >= this.mrzData.size()) {
                    this.mrzData = mrzData;
                }
            }
            boolean mrzValid = false;
            try {
                // An MRZ is valid only when the kept map has MRZValid set to Y, in any case.
                if (this.mrzData != null && !this.mrzData.isEmpty() && this.mrzData.containsKey("MRZValid")) {

                    mrzValid = "Y".equalsIgnoreCase((String) this.mrzData.get("MRZValid"));

                } else {
                    mrzValid = false;
                }

                // Until the MRZ is valid or the limit is reached, mrzJSON stays empty; after that
                // every key gets the _MRZ suffix, so Name becomes Name_MRZ. If no map was ever
                // kept, the null map throws, the exception is caught and mrzJSON stays {}.
                if (!mrzValid && mrzFrameCount < maxMrzScanCount) {
                    Log.d("ID_CAPTURE_MODEL", "onMRZFrameProcessed   count: " + mrzFrameCount);
                } else {
                    Log.d("ID_CAPTURE_MODEL", "onMRZFrameProcessed   count final: " + this.mrzData.size());
                    JSONObject mrzQualityData = new JSONObject();
                    for (Iterator<String> iterator = this.mrzData.keySet().iterator(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        String value = (String) this.mrzData.get(key);
                        mrzQualityData.put(key + "_MRZ", value);
                    }
                    mrzJSON.put("IDData", mrzQualityData);
                }
            } catch (Exception e) {
                Log.d("ID_CAPTURE_MODEL", "onMRZFrameProcessed   count: " + mrzFrameCount);
            }


            // Outside the combined MRZ and barcode mode, a valid MRZ is sent at once with XML
            // entities unescaped. Without one, the result is sent after maxMrzScanCount
            // frames, 15 by default, as raw JSON.
            if (!detectionConfig.isMrzBarcode) {
                if (mrzValid) {
                    // unescapeXml turns entities such as &amp; back into their characters before
                    // the MRZ JSON is sent.
                    mrz = StringEscapeUtils.unescapeXml(mrzJSON.toString());
                    imageConfigData = buildImageMetaJson("Y", String.valueOf(CommonUtils.getEndTime()), String.valueOf(CommonUtils.getCapturetime()), "", "", "", "");


                    if (mrzValid) {
                        sendCaptureResult(resultCollector.getBestBitmap(), "", mrz, "", "", resultCollector.getBestScore(), null);
                    } else {
                        sendCaptureResult(resultCollector.getBestBitmap(), "", mrz, "", "", resultCollector.getBestScore(), null);
                    }
                } else if (mrzFrameCount >= maxMrzScanCount) {
                    mrz = mrzJSON.toString();
                    sendCaptureResult(resultCollector.getBestBitmap(), "", mrz, "", "", resultCollector.getBestScore(), null);
                }
            } else {
                // The combined mode stores the MRZ JSON on every level frame, {} until ready, and
                // once the MRZ is valid or maxMrzBarcodeScanCount frames have passed runs
                // detectIdAngle with the saved recognition, which starts barcode extraction.
                mrz = StringEscapeUtils.unescapeXml(mrzJSON.toString());
                imageConfigData = buildImageMetaJson("Y", String.valueOf(CommonUtils.getEndTime()), String.valueOf(CommonUtils.getCapturetime()), "", "", "", "");
                mrzJsonData = StringEscapeUtils.unescapeXml(mrz);

                if (mrzValid || mrzFrameCount >= maxMrzBarcodeScanCount) {
                    detectIdAngle(frame, pendingFrameResult, pendingLaplaceScore, analyzer, colorFrame);
                }
            }
            isWarning = false;
        }
        // The warning flag stays set only for tilted frames; debug mode adds the brightness
        // figures and the angle.
        showHintText("", ImageProcessingSDK.isEnableDebug() ? "Mean: " + decimalFormat.format(analyzer.meanBrightness) + "\nAbove: " + decimalFormat.format(analyzer.brightPercent) + "\nThresh: " + decimalFormat.format(analyzer.adjustedThreshold) + "\nAngle: " + decimalFormat.format(rotationAngle) : "", isWarning);
    }

    /**
     * Wraps the received field map as {"IDData":{...}} and sends it as the text result with the
     * best collected frame. Values must be strings or the cast throws ClassCastException; a JSON
     * error leaves the result {} or partly filled.
     */
    @Override
    public void onBarcodeFieldsParsed(Bitmap frame, Map data) {
        JSONObject textJSON = new JSONObject();
        JSONObject fieldsJSON = new JSONObject();
        String textResult;
        try {
            for (Iterator iterator = data.keySet().iterator(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                String value = (String) data.get(key);
                fieldsJSON.put(key, value);

            }
            textJSON.put("IDData", fieldsJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        imageConfigData = buildImageMetaJson("Y", String.valueOf(CommonUtils.getEndTime()), String.valueOf(CommonUtils.getCapturetime()), "", "", "", "");
        textResult = textJSON.toString();

        sendCaptureResult(resultCollector.getBestBitmap(), "", "", textResult, "", resultCollector.getBestScore(), null);


    }

    /**
     * Shows the capture button after realIdTimeout seconds on a timer thread: 10 gives 10000 ms,
     * and 0 shows it at once. Timer.schedule rejects a negative delay, and that exception is only
     * printed.
     */
    private void scheduleRealIdButton() {
        try {
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    showRealIdButton();
                }
            };
            realIdButtonTimer = new Timer();
            int msPerSecond = 1000;
            realIdButtonTimer.schedule(timerTask, realIdTimeout * msPerSecond);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Test-and-set on the activity lock: the first caller gets true and every later one false. It
     * guards senders on the camera, timer and task threads; paths that set finalResultSent
     * directly also make later calls here return false.
     */
    private synchronized boolean claimFinalResult() {
        if (finalResultSent) {
            return false;
        }
        finalResultSent = true;
        return true;
    }

    /**
     * Common exit for captured results. In saveAllImages mode nothing is sent, and while the
     * real-ID model still collects frames results are only remembered. Otherwise it fills an empty
     * barcode or MRZ from remembered values, claims the single final result, shows the success
     * hint and dispatches with SUCCESS. The bitmap must not be null, since its size is logged.
     */
    private void sendCaptureResult(Bitmap bitmap, String barcode, String mrz, String text, String barcodeMrz, String score, BitmapRecognizer.Recognition frameAnalysis) {
        if (saveAllImages) {
            return;
        }

        // keep collecting frames for the real ID check, remembering any results found so far
        if (recentResults.size() < maxIdFrames && idModelEnabled && !captureButtonShown) {
            // Non-empty results overwrite earlier pending ones, so the latest one wins.
            if (!TextUtils.isEmpty(barcode)) {
                pendingBarcode = barcode;
            }
            if (!TextUtils.isEmpty(mrz)) {
                pendingMrz = mrz;
            }
            return;
        }

        String finalMrz = mrz;
        // Example: pendingBarcode B with an empty barcode gives B, while a non-empty barcode is
        // always kept.
        final String finalBarcode = !TextUtils.isEmpty(pendingBarcode) && TextUtils.isEmpty(barcode) ? pendingBarcode : barcode;

        if (!TextUtils.isEmpty(pendingMrz) && TextUtils.isEmpty(mrz)) {
            finalMrz = pendingMrz;
        }

        if (claimFinalResult()) {
            final String finalFinalMrz = finalMrz;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GenerateXsltTask.barcodeScanErrorMessage(detectionConfig.isBarcode, finalBarcode);
                    GenerateXsltTask.mrzScanErrorMessage(detectionConfig.isPassport || detectionConfig.isNationalId, finalFinalMrz);
                    // Barcode-only mode hides the hint; other modes show the success text on its
                    // own background.
                    if (detectionConfig.barcodeOnly) {
                        hintMessageLayout.setVisibility(View.GONE);
                    } else {
                        hintMessageLayout.setVisibility(View.VISIBLE);
                        hintMessageView.setText(successMessage);
                        hintMessageLayout.setBackground(getDrawable(R.drawable.background_success_message_style));
                    }
                }
            });

            Log.d("################", "FINAL BITMAP:SIZE:  " + bitmap.getWidth() + " " + bitmap.getHeight());
            // The result type passed here is real.
            dispatchCaptureResult(bitmap, finalBarcode, finalFinalMrz, text, barcodeMrz, ResponseStatusCode.SUCCESS, score, "real", frameAnalysis);
        }

    }

    /**
     * Routes a result by image type. It uploads session data when enabled; then snippet images go
     * to SnippetCaptureActivity as base64, FRONT and BACK go through handleCaptureResult, and
     * every other type opens ImagePreviewActivity with the result and flags as extras. In
     * saveAllImages mode nothing happens.
     */
    private void dispatchCaptureResult(final Bitmap bitmap, final String barcode, final String mrz, final String text, final String barcodeMrz, final ResponseStatusCode statusCode, final String score, String resultType, final BitmapRecognizer.Recognition frameAnalysis) {
        if (saveAllImages) {
            return;
        }
        if (uploadDocData) uploadResults();

        if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
            // Newlines are stripped from the base64 text before it is stored.
            String imageData = ImageUtils2.stripNewlines(ImageUtils2.bitmapToBase64(bitmap));
            SessionStore.setSnippetImage(imageData);
            ImageProcessingSDK.getInstance().clearSnippetData();
            Intent snippetActivity = new Intent(this, SnippetCaptureActivity.class);
            snippetActivity.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipBundle);
            // The snippet screen gets the same bundle, and this screen finishes.
            startActivity(snippetActivity);
            finish();
        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
            handleCaptureResult(bitmap, barcode, mrz, text, barcodeMrz, statusCode, score, frameAnalysis);
        } else {
            // The first non-blank result is parsed and tested by hasValidResult, and the outcome
            // goes to the preview as IS_COMPRESS_IMAGE.
            JSONObject jsonObject = resolveJsonPayload(barcode, mrz, text, barcodeMrz);
            compressImage = hasValidResult(jsonObject);
            // The bitmap reaches the preview through the shared static field, not through the
            // intent.
            SkipImageProcessingActivity.capturedBitmap = bitmap;
            Intent intent = new Intent(this, ImagePreviewActivity.class);
            intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipBundle);
            try {
                if (null != frameAnalysis) {
                    if (null != frameAnalysis.getAverageScore() && "{}".equals(imageConfigData.toString())) {
                        imageConfigData = buildImageMetaJson("Y", String.valueOf(CommonUtils.getEndTime()), String.valueOf(CommonUtils.getCapturetime()), String.valueOf(frameAnalysis.getAverageScore()), String.valueOf(frameAnalysis.getPhotoCopyScore()), String.valueOf(frameAnalysis.getScreenScore()), String.valueOf(frameAnalysis.getConfidence()));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            intent.putExtra("IMAGE_CONFIG_DATA", imageConfigData.toString());
            intent.putExtra("BARCODE_ERROR_MESSAGE", GenerateXsltTask.barcodeScanErrorMessage(detectionConfig.isBarcode, barcode));
            intent.putExtra("MRZ_ERROR_MESSAGE", GenerateXsltTask.mrzScanErrorMessage(detectionConfig.isPassport || detectionConfig.isNationalId, mrz));
            intent.putExtra("BARCODE_MRZ_ERROR_MESSAGE", GenerateXsltTask.barcodeMrzScanErrorMessage(detectionConfig.isMrzBarcode, mrzFromBarcodeDetected, barcodeMrzDetected));
            intent.putExtra("SCAN_BARCODE_DATA", detectionConfig.isBarcode);
            intent.putExtra("SCAN_MRZ_DATA", detectionConfig.isPassport || detectionConfig.isNationalId);
            intent.putExtra("SCAN_BARCODE_MRZ_DATA", detectionConfig.isMrzBarcode);
            intent.putExtra("SCAN_TEXT_COMPONENT_DATA", detectionConfig.isScanned);
            intent.putExtra("BARCODE_RESULT", barcode);
            intent.putExtra("MRZ_RESULT", mrz);
            intent.putExtra("TEXT_RESULT", text);
            intent.putExtra("MRZ_BARCODE_RESULT", barcodeMrz);
            intent.putExtra("IS_BARCODE_MRZ_BARCODE_DETECT", barcodeMrzDetected);
            intent.putExtra("IS_BARCODE_MRZ_MRZ_DETECT", mrzFromBarcodeDetected);
            intent.putExtra("RESPONSE_STATUS_CODE", statusCode);
            intent.putExtra("RESULT_FRAME_FOCUS_SCORE", score);
            intent.putExtra("IS_COMPRESS_IMAGE", compressImage);
            intent.putExtra("IS_IMAGE_RESIZE", enableImageResize);
            // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing preview instance in
            // the task instead of stacking a new one on them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Opens ImagePreviewActivity for FRONT and BACK results with the same extras as
     * dispatchCaptureResult, after resetting the capture start time, then finishes this screen.
     */
    private void launchImagePreview(final Bitmap bitmap, final String barcode, final String mrz, final String text, final String barcodeMrz, final ResponseStatusCode statusCode, final String score, final BitmapRecognizer.Recognition frameAnalysis) {
        JSONObject jsonObject = resolveJsonPayload(barcode, mrz, text, barcodeMrz);
        compressImage = hasValidResult(jsonObject);
        SkipImageProcessingActivity.capturedBitmap = bitmap;

        Intent intent = new Intent(this, ImagePreviewActivity.class);
        intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipBundle);
        try {
            if (null != frameAnalysis) {
                if (null != frameAnalysis.getAverageScore() && "{}".equals(imageConfigData.toString())) {
                    imageConfigData = buildImageMetaJson("Y", String.valueOf(CommonUtils.getEndTime()), String.valueOf(CommonUtils.getCapturetime()), String.valueOf(frameAnalysis.getAverageScore()), String.valueOf(frameAnalysis.getPhotoCopyScore()), String.valueOf(frameAnalysis.getScreenScore()), String.valueOf(frameAnalysis.getConfidence()));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonUtils.setCapturestarttimeNull();
        intent.putExtra("IMAGE_CONFIG_DATA", imageConfigData.toString());
        intent.putExtra("BARCODE_ERROR_MESSAGE", GenerateXsltTask.barcodeScanErrorMessage(detectionConfig.isBarcode, barcode));
        intent.putExtra("MRZ_ERROR_MESSAGE", GenerateXsltTask.mrzScanErrorMessage(detectionConfig.isPassport || detectionConfig.isNationalId, mrz));
        intent.putExtra("BARCODE_MRZ_ERROR_MESSAGE", GenerateXsltTask.barcodeMrzScanErrorMessage(detectionConfig.isMrzBarcode, mrzFromBarcodeDetected, barcodeMrzDetected));
        intent.putExtra("SCAN_BARCODE_DATA", detectionConfig.isBarcode);
        intent.putExtra("SCAN_MRZ_DATA", detectionConfig.isPassport || detectionConfig.isNationalId);
        intent.putExtra("SCAN_BARCODE_MRZ_DATA", detectionConfig.isMrzBarcode);
        intent.putExtra("SCAN_TEXT_COMPONENT_DATA", detectionConfig.isScanned);
        intent.putExtra("BARCODE_RESULT", barcode);
        intent.putExtra("MRZ_RESULT", mrz);
        intent.putExtra("TEXT_RESULT", text);
        intent.putExtra("MRZ_BARCODE_RESULT", barcodeMrz);
        intent.putExtra("IS_BARCODE_MRZ_BARCODE_DETECT", barcodeMrzDetected);
        intent.putExtra("IS_BARCODE_MRZ_MRZ_DETECT", mrzFromBarcodeDetected);
        intent.putExtra("RESPONSE_STATUS_CODE", statusCode);
        intent.putExtra("RESULT_FRAME_FOCUS_SCORE", score);
        intent.putExtra("IS_COMPRESS_IMAGE", compressImage);
        intent.putExtra("IS_IMAGE_RESIZE", enableImageResize);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }

    /**
     * Writes the capture time in milliseconds into the image's EXIF as a small JSON string and
     * stores the base64 result as the front or back image. BACK uses ID_Back_Capture_TS and every
     * other type ID_Front_Capture_TS, but only FRONT and BACK are stored. The bitmap is recycled
     * at the end, so callers must not use it afterwards.
     */
    private void addCaptureTimestamp(Bitmap bitmap) {
        Date timestamp = new Date();
        String captureTimeStampJSON = "{\"ID_Front_Capture_TS\": " + "\"" + timestamp.getTime() + "\"}";

        if (imageType.equals(ImageType.BACK.toString())) {
            captureTimeStampJSON = "{\"ID_Back_Capture_TS\": " + "\"" + timestamp.getTime() + "\"}";
        }

        String base64EncodedData = ExifUtils.addDateTimeToExif(bitmap, timestamp, this, captureTimeStampJSON);

        if (imageType.equals(ImageType.FRONT.toString())) {
            SessionStore.setFrontImage(base64EncodedData);
            // A new front image drops the cached back image when the SDK flag asks for it.
            if (ImageProcessingSDK.clear_back_image) {
                FormKeyManager.idImageCache.remove(ImageType.BACK.toString());
            }
        } else if (imageType.equals(ImageType.BACK.toString())) {
            SessionStore.setBackImage(base64EncodedData);
        }

        bitmap.recycle();
    }

    /**
     * Ends the screen and reports statusCode: to the ImageProcessingResponseListener when one is
     * set, otherwise to the SDK response listener cast to the type that fits the image type.
     * runOnUiThread runs the callback at once on the UI thread and queues it from other threads.
     * Cancel, not-captured and permission codes send an empty map; SUCCESS sends image and data
     * for FRONT and BACK and an empty map for other types. Other codes post nothing.
     */
    public void finishWithStatus(ResponseStatusCode statusCode) {
        try {
            // Setting the flag first stops hint updates and makes claimFinalResult refuse any
            // later result.
            finalResultSent = true;
            if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (statusCode == ResponseStatusCode.OPERATION_CANCEL) {
                            HashMap<String, String> frontResponseMap = new HashMap<>();
                            if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));

                            } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));

                            } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));

                            } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));

                            } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));

                            } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                            } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                            }
                        } else if (statusCode == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                            HashMap<String, String> frontResponseMap = new HashMap<>();
                            if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));

                            } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));

                            } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));

                            } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));

                            } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));

                            } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                            } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                            }
                        } else if (statusCode == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
                            HashMap<String, String> frontResponseMap = new HashMap<>();
                            if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                            } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                            } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                            } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                            } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                            } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                            } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                            }
                        } else if (statusCode == ResponseStatusCode.SUCCESS) {

                            HashMap<String, String> responseMap = new HashMap<>();
                            if (imageType.equals(ImageType.FRONT.toString())) {

                                // Data key priority: text extraction sends extract_data, a clean
                                // MRZ sends mrz_data, a clean combined result sends extract_data,
                                // and a clean barcode sends the session barcode as barcode_data.
                                // The static barcodeExtractData is cleared after use, except on
                                // the barcode branch, which reads SessionStore.
                                if (barcodeScanFlag || mrzScanFlag || mrzBarcodeScanFlag || textExtractFlag) {
                                    if (textExtractFlag) {
                                        responseMap.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else if (mrzScanFlag && !mrzErrorFlag && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                        responseMap.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else if (mrzBarcodeScanFlag && !mrzBarcodeErrorFlag && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                        responseMap.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else if (!barcodeErrorFlag && !StringHelper.isBlank(SessionStore.getBarcodeData())) {
                                        responseMap.put(barcodeDataKey, SessionStore.getBarcodeData());
                                    }
                                }
                                try {
                                    JSONObject imageJSON = new JSONObject(imageConfigData.toString());
                                    // The auto-capture entry is added only when the metadata holds
                                    // an isAutoCapture key.
                                    if (imageJSON.has("isAutoCapture")) {
                                        String isAutoCapture = imageJSON.getString("isAutoCapture");
                                        SessionStore.setFrontAutoCapture(isAutoCapture);
                                        responseMap.put("Is_Auto_Capture_Front", isAutoCapture);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The image goes under the image-type name as key, read back from
                                // SessionStore after addCaptureTimestamp stored it.
                                responseMap.put(imageType.toString(), SessionStore.getFrontImage());
                            } else if (imageType.equals(ImageType.BACK.toString())) {
                                if (barcodeScanFlag || mrzScanFlag || mrzBarcodeScanFlag || textExtractFlag) {
                                    if (textExtractFlag) {
                                        responseMap.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else if (mrzScanFlag && !mrzErrorFlag && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                        responseMap.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else if (mrzBarcodeScanFlag && !mrzBarcodeErrorFlag && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                        responseMap.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else if (!barcodeErrorFlag && !StringHelper.isBlank(SessionStore.getBarcodeData())) {
                                        responseMap.put(barcodeDataKey, SessionStore.getBarcodeData());
                                    }
                                }
                                try {
                                    JSONObject imageMetaJSON = new JSONObject(imageConfigData.toString());
                                    if (imageMetaJSON.has("isAutoCapture")) {
                                        String isAutoCapture = imageMetaJSON.getString("isAutoCapture");
                                        SessionStore.setBackAutoCapture(isAutoCapture);
                                        responseMap.put("Is_Auto_Capture_Back", isAutoCapture);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                responseMap.put(imageType.toString(), SessionStore.getBackImage());
                            }

                            // restoreImages runs after the map is built, so the map holds the
                            // stored image as it was before the copy.
                            restoreImages(compressImage);
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // In this branch cancel and not-captured share one path and pass
                        // statusCode through unchanged.
                        if (statusCode == ResponseStatusCode.IMAGE_NOT_CAPTURED || statusCode == ResponseStatusCode.OPERATION_CANCEL) {
                            HashMap<String, String> frontResponseMap = new HashMap<>();
                            if (imageType.equals(ImageType.POA_IMAGE.toString())) {

                                ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(statusCode));

                            } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                                ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(statusCode));

                            } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                                ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(statusCode));

                            } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                                ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(statusCode));

                            } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                                ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(statusCode));

                            } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                                ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(statusCode));
                            } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                                ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(statusCode));
                            }
                        } else if (statusCode == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
                            HashMap<String, String> frontResponseMap = new HashMap<>();
                            if (imageType.equals(ImageType.POA_IMAGE.toString())) {

                                ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                            } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                                ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                            } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                                ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                            } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                                ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                            } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                                ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                            } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                                ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                            } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                                ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                            }
                        } else if (statusCode == ResponseStatusCode.SUCCESS) {

                            HashMap<String, String> responseMap = new HashMap<>();
                            if (imageType.equals(ImageType.FRONT.toString())) {
                                if (barcodeScanFlag || mrzScanFlag || mrzBarcodeScanFlag || textExtractFlag) {
                                    if (textExtractFlag) {
                                        responseMap.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else if (mrzScanFlag && !mrzErrorFlag && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                        responseMap.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else if (mrzBarcodeScanFlag && !mrzBarcodeErrorFlag && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                        responseMap.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else if (!barcodeErrorFlag && !StringHelper.isBlank(SessionStore.getBarcodeData())) {
                                        responseMap.put(barcodeDataKey, SessionStore.getBarcodeData());
                                    }
                                }
                                try {
                                    JSONObject imageJSON = new JSONObject(imageConfigData.toString());
                                    if (imageJSON.has("isAutoCapture")) {
                                        String isAutoCapture = imageJSON.getString("isAutoCapture");
                                        SessionStore.setFrontAutoCapture(isAutoCapture);
                                        responseMap.put("Is_Auto_Capture_Front", isAutoCapture);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                responseMap.put(imageType.toString(), SessionStore.getFrontImage());
                            } else if (imageType.equals(ImageType.BACK.toString())) {
                                if (barcodeScanFlag || mrzScanFlag || mrzBarcodeScanFlag || textExtractFlag) {
                                    if (textExtractFlag) {
                                        responseMap.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else if (mrzScanFlag && !mrzErrorFlag && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                        responseMap.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else if (mrzBarcodeScanFlag && !mrzBarcodeErrorFlag && !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                        responseMap.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
                                        GenerateXsltTask.barcodeExtractData = "";
                                    } else if (!barcodeErrorFlag && !StringHelper.isBlank(SessionStore.getBarcodeData())) {
                                        responseMap.put(barcodeDataKey, SessionStore.getBarcodeData());
                                    }
                                }
                                try {
                                    JSONObject imageMetaJSON = new JSONObject(imageConfigData.toString());
                                    if (imageMetaJSON.has("isAutoCapture")) {
                                        String isAutoCapture = imageMetaJSON.getString("isAutoCapture");
                                        SessionStore.setBackAutoCapture(isAutoCapture);
                                        responseMap.put("Is_Auto_Capture_Back", isAutoCapture);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                responseMap.put(imageType.toString(), SessionStore.getBackImage());
                            }
                            restoreImages(compressImage);
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        }
                    }
                });
            }
            // An exception before this line skips finish and is only printed.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Joins the status message and debug text with a newline and shows them on the UI thread
     * unless the final result was sent. detectionConfig.isValid is set to the inverse of the
     * warning flag on every call, even those the throttle skips. An empty text hides the hint box.
     */
    private void showHintText(final String statusMessage, final String qualityText, final boolean isWarning) {
        final String finalMessage = statusMessage + (StringHelper.isBlank(qualityText) ? "" : "\n" + qualityText);
        runOnUiThread(() -> {

            if (!finalResultSent) {
                detectionConfig.isValid = !isWarning;
                // only refresh the hint on two of every three updates
                if (++textUpdateCount >= 3) {
                    textUpdateCount = 0;
                    return;
                }

                hintMessageView.setText(finalMessage);

                if (StringHelper.isBlank(hintMessageView.getText().toString())) {
                    hintMessageLayout.setVisibility(View.GONE);

                } else {
                    hintMessageLayout.setVisibility(View.VISIBLE);

                }
            }
        });
    }

    /**
     * Runs ML Kit text recognition on the upright frame to estimate its tilt from the largest text
     * block. The result arrives on the success listener, which by default runs on the main thread.
     * A level frame is added to the collector and then, by mode, starts barcode or text extraction
     * or sends a frame; a tilted one counts as a failure. The recognizer is closed in both
     * listeners.
     */
    private void detectIdAngle(Bitmap frameClone, BitmapRecognizer.Recognition resultItem, int laplaceFocusScore, FaceAnalyzer analyzer, Bitmap faceImage) {

        // Rotation 0, because the caller has already turned the frame upright.
        InputImage image = InputImage.fromBitmap(frameClone, 0);

        TextRecognizer recognizer = TextRecognition.getClient();
        recognizer.process(image).addOnSuccessListener(new OnSuccessListener<Text>() {
            @Override
            public void onSuccess(Text text) {
                recognizer.close();
                boolean isWarning = true;

                double angle = calculateIdAngle(text);
                Log.d("ID DETECT ANGLE:  ", "############### FINAL ID DETECT ANGLE ###############" + angle);
                String qualityScore = "";

                if (ImageProcessingSDK.isEnableDebug()) {
                    qualityScore = "Mean: " + decimalFormat.format(analyzer.meanBrightness) + "\nAbove: " + decimalFormat.format(analyzer.brightPercent) + "\nThresh: " + decimalFormat.format(analyzer.adjustedThreshold) + "\nAngle: " + decimalFormat.format(angle);
                }

                // Level means below 5 or above 355 degrees. Example: corners (0, 0) and (100, 5)
                // give atan2(-5, 100) ≈ -2.86, which calculateIdAngle returns as about 357.14, so
                // the frame counts as level.
                if (!(angle < 5.0) && !(angle > 355.0)) {
                    if (StringHelper.isBlank("")) {
                        incrementFailureCount();
                    }
                } else {
                    resultCollector.addFrame(resultItem.getScale().floatValue(), frameClone, faceImage);

                    if (detectionConfig.isBarcode) {
                        // Barcode mode allows up to maxBarcodeScan + 1 launches, one at a time;
                        // after that the current frame is sent with no barcode.
                        if (maxBarcodeScan >= barcodeScanCount) {
                            if (barcodeTask != null && barcodeTask.running) {
                                Log.d("BARCODE", "##### BARCODE #####  task already running");
                            } else {
                                barcodeScanCount++;
                                barcodeTask = new BarcodeExtractionTask(IDCaptureModelActivity.this, frameClone, xsltFormat, 1);
                                barcodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                Log.d("BARCODE", "##### BARCODE #####  start barcode extraction");
                            }
                        } else {
                            imageConfigData = buildImageMetaJson("Y", String.valueOf(CommonUtils.getEndTime()), String.valueOf(CommonUtils.getCapturetime()), String.valueOf(resultItem.getAverageScore()), String.valueOf(resultItem.getPhotoCopyScore()), String.valueOf(resultItem.getScreenScore()), String.valueOf(resultItem.getConfidence()));
                            sendCaptureResult(frameClone, "", "", "", "", "", resultItem);
                        }
                    } else if (detectionConfig.isScanned) {

                        if (textTask != null && textTask.done) {
                            Log.d("TEXT", "##### TEXT #####  task already running");
                        } else {
                            // The frame is scaled to the text template's width and height before
                            // OCR, and the task also gets the unscaled frame.
                            Bitmap scaled = Bitmap.createScaledBitmap(frameClone, (int) textLayoutDefs.getSize().width, (int) textLayoutDefs.getSize().height, true);
                            textTask = new OcrTextTask(IDCaptureModelActivity.this, scaled, frameClone, textLayoutDefs);
                            textTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            Log.d("TEXT", "##### TEXT #####  start Text extraction");
                        }

                    } else if (detectionConfig.isMrzBarcode) {
                        // Combined mode: the barcode step after the MRZ, with the same
                        // launch-limit rule using maxMrzBarcodeScanCount.
                        if (maxMrzBarcodeScanCount >= barcodeScanCount) {
                            if (barcodeTask != null && barcodeTask.running) {
                                Log.d("BARCODE_MRZ", "##### BARCODE #####  task already running");
                            } else {
                                barcodeScanCount++;
                                barcodeTask = new BarcodeExtractionTask(IDCaptureModelActivity.this, frameClone, xsltFormat, 1);
                                barcodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                Log.d("BARCODE_MRZ", "##### BARCODE #####  start barcode extraction");
                            }
                        } else {
                            imageConfigData = buildImageMetaJson("Y", String.valueOf(CommonUtils.getEndTime()), String.valueOf(CommonUtils.getCapturetime()), String.valueOf(resultItem.getAverageScore()), String.valueOf(resultItem.getPhotoCopyScore()), String.valueOf(resultItem.getScreenScore()), String.valueOf(resultItem.getConfidence()));
                            sendCaptureResult(frameClone, "", "", "", "", "", resultItem);
                        }
                    } else if ((resultItem.getScale() * 100) > laplaceFocusScore && blurFrameCount > 2) {
                        imageConfigData = buildImageMetaJson("Y", String.valueOf(CommonUtils.getEndTime()), String.valueOf(CommonUtils.getCapturetime()), String.valueOf(resultItem.getAverageScore()), String.valueOf(resultItem.getPhotoCopyScore()), String.valueOf(resultItem.getScreenScore()), String.valueOf(resultItem.getConfidence()));
                        sendCaptureResult(frameClone, "", "", "", "", "", resultItem);
                    } else {
                        // Otherwise the frame counts as unusable; 10 of them, or more than 10
                        // blurred frames, send the fallback bitmap.
                        unusableFrameCount++;
                        if (unusableFrameCount >= 10 || blurFrameCount > 10) {
                            imageConfigData = buildImageMetaJson("Y", String.valueOf(CommonUtils.getEndTime()), String.valueOf(CommonUtils.getCapturetime()), String.valueOf(resultItem.getAverageScore()), String.valueOf(resultItem.getPhotoCopyScore()), String.valueOf(resultItem.getScreenScore()), String.valueOf(resultItem.getConfidence()));
                            sendCaptureResult(resultCollector.getFallbackBitmap(), "", "", "", "", resultCollector.getBestScore(), resultItem);
                        }
                    }
                    isWarning = false;
                }

                // The hint is cleared, and the warning flag stays set only for a tilted frame.
                showHintText("", qualityScore, isWarning);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                recognizer.close();
            }
        });
    }

    /**
     * Estimates the tilt of the largest text block from the line through its first two corner
     * points. Area is the width from corner 0 to 1 times the height from corner 1 to 2; only
     * positive areas can win, and ties keep the earlier block. No blocks, or none with positive
     * area, give 0, which callers treat as level. The angle is moved into (0, 360].
     */
    public static double calculateIdAngle(Text text) {

        List<Text.TextBlock> blocks = text.getTextBlocks();
        float largestBlockArea = 0;
        Text.TextBlock largestBlockInfo = null;

        if (blocks.size() == 0) {
            return 0;
        }

        // Find the largest text block
        for (int i = 0; i < blocks.size(); i++) {
            Text.TextBlock block = blocks.get(i);

            Point[] cornerPoints = block.getCornerPoints();

            Log.d("ID DETECT:  ","############### ID BLOCK CORNER POINT #################"+i);
            Log.d("ID DETECT:  ","############### ID BLOCK CORNER POINT 0 ###############"+cornerPoints[0]);
            Log.d("ID DETECT:  ","############### ID BLOCK CORNER POINT 1 ###############"+cornerPoints[1]);
            Log.d("ID DETECT:  ","############### ID BLOCK CORNER POINT 2 ###############"+cornerPoints[2]);
            Log.d("ID DETECT:  ","############### ID BLOCK CORNER POINT 3 ###############"+cornerPoints[3]);

            if(cornerPoints.length > 0){

                Point cornerPointTL = cornerPoints[0];
                Point cornerPointTR = cornerPoints[1];
                Point cornerPointBR = cornerPoints[2];

                // Example: corners (10, 20), (110, 22) and (110, 62) give 100 × 40 = 4000.
                float currentBlockAreaInfo = (float) (cornerPointTR.x-cornerPointTL.x)*(cornerPointBR.y-cornerPointTR.y);

                Log.d("ID DETECT:  ","############### ID AREA OF BLOCK #################"+currentBlockAreaInfo);

                if (currentBlockAreaInfo > largestBlockArea) {
                    largestBlockArea = currentBlockAreaInfo;
                    largestBlockInfo = block;
                }
            }
        }

        // Calculate the angle of the largest block's top edge
        Text.TextBlock block = largestBlockInfo;
        Point[] largestCornerPoints;
        if (block != null) {
            largestCornerPoints = block.getCornerPoints();
        } else {
            return 0;
        }

        if(largestCornerPoints.length>0){

            Point cornerPointTL = largestCornerPoints[0];
            Point cornerPointTR = largestCornerPoints[1];

            Log.d("ID DETECT:  ","############### ID BIGGEST BLOCK CORNER POINT 0 ###############"+largestCornerPoints[0]);
            Log.d("ID DETECT:  ","############### ID BIGGEST BLOCK CORNER POINT 1 ###############"+largestCornerPoints[1]);
            Log.d("ID DETECT:  ","############### ID BIGGEST BLOCK CORNER POINT 2 ###############"+largestCornerPoints[2]);
            Log.d("ID DETECT:  ","############### ID BIGGEST BLOCK CORNER POINT 3 ###############"+largestCornerPoints[3]);

            double angle = calculateLineAngle(cornerPointTL,cornerPointTR);
            Log.d("ID DETECT:  ","############### ID CALCULATE ANGLE ###############"+angle);

            // Positive angles are returned as they are; 0 and negatives get 360 added, so -1.15
            // becomes 358.85 and 0 becomes 360.
            if (angle > 0) {
                if (!(angle > 0))
                    angle = angle + 360;
                if (!(angle > 0)){
                    return 0;
                }
            } else {
                if (!(angle > 0))
                    angle = angle + 360;
                if (!(angle > 0))
                    return angle;
            }
            return angle;
        }
        return 0;
    }

    /**
     * Angle of the line from TL to TR in degrees, in (-180, 180]. The y difference is TL minus TR
     * because image y grows downward, so a right end higher on screen gives a positive angle.
     * Example: TL (0, 10) and TR (100, 0) give atan2(10, 100) ≈ 5.71.
     */
    public static double calculateLineAngle(Point cornerPointTL,Point cornerPointTR){
        return Math.toDegrees(Math.atan2(cornerPointTL.y - cornerPointTR.y, cornerPointTR.x - cornerPointTL.x));
    }

    /**
     * Builds capture metadata: the four scores as strings, operationTime when non-blank,
     * captureTime, and the edges of DocumentDetectionActivity.lastDocumentRect under detectedRect
     * when it is set. It also resets the capture start time as a side effect. A null score is
     * written as the text null.
     */
    public static JSONObject buildImageMetaJson(String autoCapture, String operationTime, String captureTime, String averageScore, String photoCopyScore, String screenScore, String confidence) {
        CommonUtils.setCapturestarttimeNull();
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("avg_score", "" + averageScore);
            resultJson.put("photo_copy", "" + photoCopyScore);
            resultJson.put("screen", "" + screenScore);
            resultJson.put("confidence", "" + confidence);
            if (!StringHelper.isBlank(operationTime)) {
                resultJson.put("operationTime", operationTime);
            }

            resultJson.put("captureTime", captureTime);

            if(DocumentDetectionActivity.lastDocumentRect!=null){
                JSONObject detectedRectData = new JSONObject();
                detectedRectData.put("right",String.valueOf(DocumentDetectionActivity.lastDocumentRect.right));
                detectedRectData.put("top",String.valueOf(DocumentDetectionActivity.lastDocumentRect.top));
                detectedRectData.put("left",String.valueOf(DocumentDetectionActivity.lastDocumentRect.left));
                detectedRectData.put("bottom",String.valueOf(DocumentDetectionActivity.lastDocumentRect.bottom));
                resultJson.put("detectedRect",detectedRectData);
            }

        } catch (JSONException e) {
            Log.d("MetaData JSON", "getAdditionalDataJSON Exc : " + e);

        }

        return resultJson;
    }

    /**
     * Merges the MRZ and barcode maps into {"IDData":{...}}. MRZ values are XML-escaped, so &
     * becomes &amp;, barcode values are not, and a barcode key equal to an MRZ key overwrites it.
     * With both maps empty the result is {}, which callers send as an empty string.
     */
    public static JSONObject buildIdDataJson(HashMap mrzData, HashMap barcodeData) {
        JSONObject resultJSON = new JSONObject();
        JSONObject idDataJSON = new JSONObject();
        try {

            if (mrzData != null && mrzData.size() > 0) {
                for (Iterator iterator = mrzData.keySet().iterator(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    String value = (String) mrzData.get(key);

                    value = StringEscapeUtils.escapeXml10(value);
                    idDataJSON.put(key, value);
                }

            }

            if (barcodeData != null && barcodeData.size() > 0) {
                for (Iterator iterator = barcodeData.keySet().iterator(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    Object value = (String) barcodeData.get(key);
                    idDataJSON.put(key, value);
                }

            }
            if (idDataJSON.length() > 0) {
                resultJSON.put("IDData", idDataJSON);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultJSON;
    }

    /**
     * Reports a picked file on the UI thread and finishes. On SUCCESS a bitmap with a blank
     * filePath is sent as base64 IMAGE and then recycled; otherwise filePath is taken as the
     * already encoded content and sent as PDF. The map holds the stored document under the
     * image-type key, plus fieldName and format. Any other status sends an empty map with
     * IMAGE_NOT_CAPTURED.
     */
    public void sendGenericDocumentResult(final ResponseStatusCode statusCode, Bitmap bitmap, String filePath) {

        if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (statusCode == ResponseStatusCode.SUCCESS) {

                        JSONObject imageJSON = buildImageMetaJson("N", String.valueOf(CommonUtils.getEndTime()), String.valueOf(CommonUtils.getCapturetime()), "", "", "", "");
                        SessionStore.appendImageMetadata(imageType, imageJSON);
                        String inputString, fileType;
                        if (bitmap != null && StringHelper.isBlank(filePath)) {
                            inputString = ImageUtils2.stripNewlines(ImageUtils2.bitmapToBase64(bitmap));
                            fileType = "IMAGE";
                            bitmap.recycle();
                        } else {
                            inputString = ImageUtils2.stripNewlines(filePath);
                            fileType = "PDF";
                        }

                        SessionStore.storeGenericDocument(inputString, fieldName, fileType);
                        HashMap<String, String> genericDoc = new HashMap<>();
                        genericDoc.put(imageType, SessionStore.getGenericDocument());
                        genericDoc.put("fieldName", fieldName);
                        genericDoc.put("format", fileType);
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(genericDoc, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));


                    } else {
                        HashMap<String, String> frontResponseMap = new HashMap<>();

                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                    }

                }
            });
        } else {
            // Without a response listener the SDK listener must be a
            // GenericDocumentResultListener, or the cast throws.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (statusCode == ResponseStatusCode.SUCCESS) {

                        JSONObject imageJSON = buildImageMetaJson("N", String.valueOf(CommonUtils.getEndTime()), String.valueOf(CommonUtils.getCapturetime()), "", "", "", "");
                        SessionStore.appendImageMetadata(imageType, imageJSON);
                        String inputString, fileType;
                        if (bitmap != null && StringHelper.isBlank(filePath)) {
                            inputString = ImageUtils2.stripNewlines(ImageUtils2.bitmapToBase64(bitmap));
                            fileType = "IMAGE";
                            bitmap.recycle();
                        } else {
                            inputString = ImageUtils2.stripNewlines(filePath);
                            fileType = "PDF";
                        }

                        SessionStore.storeGenericDocument(inputString, fieldName, fileType);
                        HashMap<String, String> genericDoc = new HashMap<>();
                        genericDoc.put(imageType, SessionStore.getGenericDocument());
                        genericDoc.put("fieldName", fieldName);
                        genericDoc.put("format", fileType);
                        ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(genericDoc, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));


                    } else {
                        HashMap<String, String> frontResponseMap = new HashMap<>();

                        ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(frontResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                    }

                }
            });
        }
        // finish is called right after the callback has run or been queued.
        finish();
    }

    /**
     * Queries the content provider for the display name and decides by its extension. Both the
     * name and size columns must exist; a null URI or context, or no cursor, gives false. The
     * cursor is closed in every case.
     */
    public boolean isPdfUri(Context context, Uri uri) {
        if (uri == null || context == null) return false;

        Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
        if (returnCursor != null) {
            try {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                returnCursor.moveToFirst();
                if (nameIndex >= 0 && sizeIndex >= 0) {
                    String name = returnCursor.getString(nameIndex);
                    return isPdfFile(name);
                }
            } finally {
                returnCursor.close();
            }
        }
        return false;
    }

    /**
     * Decides IS_COMPRESS_IMAGE. Unless a passport, national ID, barcode or combined mode is set,
     * the four ID sides always pass. Otherwise the JSON must be non-empty and hold under IDData
     * BarcodeDataParsed Y for barcode mode, both MRZValid_MRZ Y and BarcodeDataParsed Y for the
     * combined mode, or MRZValid_MRZ Y for MRZ modes. Missing keys, null JSON and non-ID types
     * give false. Example: {"IDData":{"MRZValid_MRZ":"Y"}} passes for a passport.
     */
    public boolean hasValidResult(JSONObject extractDataJSON) {
        boolean isIdImage = imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString()) || imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString());
        if (!detectionConfig.isPassport && !detectionConfig.isNationalId && !detectionConfig.isBarcode && !detectionConfig.isMrzBarcode) {
            if (isIdImage) {
                return true;
            }
        } else if (isIdImage && (extractDataJSON != null) && (extractDataJSON.length() > 0)) {
            if (!detectionConfig.isPassport && !detectionConfig.isNationalId) {
                if (detectionConfig.isBarcode) {
                    try {
                        if (extractDataJSON.getJSONObject("IDData").has("BarcodeDataParsed")
                                && extractDataJSON.getJSONObject("IDData").getString("BarcodeDataParsed").equals("Y")) {
                            return true;
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    if (!detectionConfig.isMrzBarcode) {
                        return true;
                    }
                    try {
                        if (extractDataJSON.getJSONObject("IDData").has("MRZValid_MRZ")
                                && extractDataJSON.getJSONObject("IDData").getString("MRZValid_MRZ").equals("Y")
                                && extractDataJSON.getJSONObject("IDData").has("BarcodeDataParsed")
                                && extractDataJSON.getJSONObject("IDData").getString("BarcodeDataParsed").equals("Y")) {
                            return true;
                        }
                    } catch (JSONException e) {
                    }
                }
            } else {
                try {
                    if (extractDataJSON.getJSONObject("IDData").has("MRZValid_MRZ")
                            && extractDataJSON.getJSONObject("IDData").getString("MRZValid_MRZ").equals("Y")) {
                        return true;
                    }
                } catch (JSONException e) {
                }
            }
        }
        return false;
    }

    /**
     * Picks the first non-blank of the barcode, MRZ, combined and text results, treating null as
     * empty, and parses it; the text result comes last, after the combined one. An all-blank
     * input, or text that is not a JSON object, prints the exception and returns null.
     */
    public static JSONObject resolveJsonPayload(String barcodeDataValue, String mrzDataValue, String textDataValue, String barcodeMrzDataValue) {
        String finalDataString = barcodeDataValue;
        if (finalDataString == null)
            finalDataString = "";

        if (StringHelper.isBlank(finalDataString)) {
            finalDataString = mrzDataValue;
            if (finalDataString == null)
                finalDataString = "";
            if (StringHelper.isBlank(finalDataString)) {
                finalDataString = barcodeMrzDataValue;
                if (finalDataString == null)
                    finalDataString = "";
                if (StringHelper.isBlank(finalDataString)) {
                    finalDataString = textDataValue;
                    if (finalDataString == null)
                        finalDataString = "";
                }
            }
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(finalDataString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
