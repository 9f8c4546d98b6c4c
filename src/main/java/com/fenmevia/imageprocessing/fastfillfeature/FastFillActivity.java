/*
 * Runs a camera screen that reads an identity document's machine-readable zone, its barcode, or
 * both, and hands the extracted fields to the SDK's result listener. onCreate reads the intent
 * bundle, looks up barcode and MRZ templates to pick one ScanConfig mode, and styles the overlay.
 * After the camera permission, onResume starts a DocumentDetectionThread and a Fotoapparat camera
 * whose FrameAnalyzer checks light, focus and glare on each preview frame. A good frame either
 * feeds a background barcode scan or goes into frameQueue, from which the detection thread calls
 * back onFrame, where ML Kit text recognition runs on a cropped, rotated strip. The finished,
 * ocrInProgress and barcodeInProgress flags and the static GenerateXsltTask.barcodeExtractData
 * carry state between these threads, and finishWithResult ends the screen, delivers the merged
 * result JSON and submits an encrypted XML request in the background.
 */
package com.fenmevia.imageprocessing.fastfillfeature;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.CalveRia.Component;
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
import com.fenmevia.appit.WebConstants;
import com.fenmevia.client.AutoFillResultListener;
import com.fenmevia.client.IdType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.DocumentDetectionThread;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.LanguageUtils;
import com.fenmevia.videorecording.VideoData;
import com.belralor.com.AesEncryptor;
import com.belralor.com.DeviceConfig;
import com.belralor.com.XmlResponseParser;
import com.belralor.com.FormKeyManager;
import com.belralor.com.MrzParser;
import com.belralor.com.SessionStore;
import com.belralor.com.GenerateTokenTask;
import com.belralor.com.StringHelper;
import com.belralor.com.MaskFormatter;
import com.belralor.com.HttpRequester;
import com.belralor.com.AnalysisResult;
import com.belralor.com.ProcessingState;
import com.belralor.com.ImageUtils2;
import com.belralor.com.DebugLogger;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.LoggersKt;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.selector.AspectRatioSelectorsKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;
import io.fotoapparat.view.CameraView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * The detection thread reports through the QuadCallback methods below (onFrame, onDocumentState
 * and the glare and sharpness callbacks), and the overlay view reports its canvas size through
 * onSizeFound, which drives the crop layout.
 */
public class FastFillActivity extends AppCompatActivity implements DocumentDetectionThread.QuadCallback, FastFillView.OnSizeFoundListener {
    private Bundle extras;
    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String merchantId = "";
    private String productId = "";
    private String productName = "";
    private String serverUrl = "";
    private String additionalDataJson = "";
    /**
     * Colours are hex strings without a leading '#'; parseColor adds it, so "FFFFFF" becomes
     * "#FFFFFF". readExtras can replace each one from the launch bundle.
     */
    private String idOutlineColor = "FFFFFF";
    private String detectedIdOutlineColor = "6EB24C";
    private String idOutsideOutlineColor = "487D95";
    private String detectedIdOutsideOutlineColor = "487D95";
    private String backButtonColor = "FFFFFF";
    private String captureButtonColor = "";
    /**
     * Alphas run from 0 to 1 and are multiplied by 255 when applied, so 1f becomes 255 and 0.5f
     * becomes 127 after the integer cast.
     */
    private float idOutlineAlpha = 1f;
    private float detectedIdOutlineAlpha = 1f;
    private float idOutsideOutlineAlpha = 1f;
    private float detectedIdOutsideOutlineAlpha = 1f;
    private float backButtonAlpha = 1f;
    private float captureButtonAlpha = 1f;
    private String idCaptureBorder = "";
    /**
     * Set in readExtras to 20 when idCaptureBorder is "Thick" in any letter case and to 10
     * otherwise; used as the overlay stroke width.
     */
    private float borderWidth;
    /**
     * Template size defaults, both overridable by extras. buildScanConfig narrows the default
     * width of 1170 to 1100 for passports and halves the height for barcode-only scans.
     */
    private int previewWidth = 1170;
    private int previewHeight = 800;
    /**
     * Size of the overlay canvas, set by onSizeFound; both stay 0 until the overlay has been
     * measured, and computeAnalysisRect depends on them.
     */
    private int frameWidth, frameHeight;
    private FastFillView overlayView;
    private TextView headerLabel, centerLabel, footerLabel;
    private ImageButton exitButton;
    /**
     * Crop rectangle in overlay coordinates, recomputed on the UI thread each time the canvas size
     * is reported.
     */
    private Rect overlayRect;

    /**
     * Region of the converted frame that all analysis uses; computed on the first non-empty frame
     * that gets that far and then kept for the life of the activity.
     */
    private Rect analysisRect;

    private CameraView cameraView;
    private Fotoapparat camera;
    /**
     * Once true, FrameAnalyzer drops every frame. Set by finishWithResult, by a barcode hit in
     * onFrame, and by buildScanConfig when no template exists.
     */
    private boolean finished = false;
    private String tooDarkMessage;
    private String glareMessage;
    private String outOfFocusMessage;
    private String alignDocumentMessage;
    private String alignMrzMessage;
    private String alignBarcodeMessage;
    private String barcodeNotFoundMessage;
    /**
     * Shared with the detection thread: FrameAnalyzer adds frames that pass the quality checks,
     * the thread consumes them, and onPause clears it.
     */
    private ProcessingState frameQueue = new ProcessingState();
    private DocumentDetectionThread scanThread = null;
    private String countryId;
    private String stateId;
    private String idType;
    private String idSide;
    private double screenSize;

    /**
     * Quality limits used by FrameAnalyzer: a frame is too dark when mean brightness is at or
     * below lightThreshold, out of focus when the sharpness score is at or below focusThreshold,
     * and too glary when the glare percentage exceeds glareThreshold. The last three are also
     * passed to the detection thread.
     */
    private int lightThreshold = 70;
    private int focusThreshold = 12;
    private int contrastThreshold = 35;
    private int glareThreshold = 25;

    //for OCR
    private int ocrRetryCount; // Running OCR attempts per session
    /**
     * Clone of the analysis region from the latest frame; replaced on every analysed frame and
     * released in onPause.
     */
    private Mat roiMat;         // ROI Mat
    /**
     * Four-channel conversion of the current preview frame, reused across frames; allocated in
     * startScanning only after OpenCV loads.
     */
    private Mat frameMat;       // Frame Mat
    /**
     * Lets runOcr run only one recognition pass at a time; it stays set after a pass that finishes
     * the screen.
     */
    private boolean ocrInProgress = false;  // Indicates if OCR Is running on a current frame
    private OCRLayoutDefs layoutDefs;       // MRZ layout template
    /**
     * Inner rectangle within the analysis region, derived from the overlay's top and left
     * percentages; rebuilt per frame and handed to the detection thread.
     */
    private Rect roiRect;                   // OpenCV Rectangle defining the tracking box on the current frame
    private Bitmap croppedBitmap;
    private CountDownTimer countdownTimer;
    /**
     * Barcode result copied from GenerateXsltTask.barcodeExtractData; finishWithResult parses it
     * as JSON holding an IDData object.
     */
    private String barcodeData;
    /**
     * MrzParser output as a JSON string, or empty after a final pass whose recognition failed;
     * parsed the same way as barcodeData.
     */
    private String ocrJson;
    private Vector matList = new Vector<>();
    private XsltFormat xsltFormat;          // Configuration for Barcode OCR
    private ScanConfig scanConfig;          // Determines what type of process (Barcode, MRZ)
    private FormKeyManager template;
    /**
     * Upper limits on scan passes, overridable by extras. maxMrzScanCount bounds failed OCR passes
     * for passports and ID cards; maxMrzBarcodeScanCount bounds frames without a barcode in the
     * combined mode before a last MRZ read.
     */
    private int maxMrzScanCount = 10;
    private int maxBarcodeScanCount = 10;
    private int maxMrzBarcodeScanCount = 10;
    private int barcodeAttempts;
    /**
     * Counts every onFrame call in the combined MRZ-and-barcode mode, whether or not OCR actually
     * ran for that frame.
     */
    private int mrzAttempts;
    private boolean barcodeInProgress = false;  // Indicates if barcode scan Is running on a current frame

    /**
     * Scan mode chosen once in buildScanConfig: exactly one of the four flags is set, along with
     * the overlay target size, the prompt, and the horizontal band of the frame, in percent, that
     * onFrame hands to OCR.
     */
    private class ScanConfig {
        public String message;
        // Target dimensions used for the overlay template
        public int targetWidth;
        public int targetHeight;
        // Horizontal crop of the frame, in percent
        public float cropStartPercent;
        public float cropEndPercent;
        public boolean isMrzBarcode;
        public boolean isPassport;
        public boolean isNid;
        public boolean isBarcode;

        /**
         * Names the mode for the result metadata; flags are checked in the order passport, ID
         * card, barcode, combined, and an empty string comes back when none is set.
         */
        private String getScanMode() {
            if (isPassport) {
                return "MRZ_PASSPORT";
            } else if (isNid) {
                return "MRZ_NID";
            } else if (isBarcode) {
                return "BARCODE";
            } else if (isMrzBarcode) {
                return "MRZ_BARCODE";
            }
            return "";
        }
    }


    /**
     * Order matters here: readExtras must run before buildScanConfig, which needs the document
     * identifiers and sizes, and loadLabels must too, because the config copies a prompt string.
     * initViews comes last since it reads the config's crop percentages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageUtils.updateLanguage(getBaseContext(), ImageProcessingSDK.getLanguage());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.fastfill_portrait_layout);
        getSupportActionBar().hide();

        readExtras();

        loadLabels();

        CommonUtils.markStartTime();

        screenSize = CommonUtils.getDeviceScreenSize(this);

        // The barcode result lives in a static field, so it is cleared here; otherwise a value
        // left from an earlier screen would make FrameAnalyzer finish at once in barcode mode.
        GenerateXsltTask.barcodeExtractData = "";
        scanConfig = buildScanConfig();

        // The template's aspect ratio comes from the scan target size
        template = new FormKeyManager();
        // computeCropRectFor treats the template's ratio as width over height, so with the 1170 by
        // 800 defaults the overlay crop is about 1.46 times as wide as it is tall.
        template.denominator = scanConfig.targetHeight;
        template.numerator = scanConfig.targetWidth;
        initViews();

    }

    /**
     * Stops the countdown and camera first so no new frames arrive, frees the Mats and the queue,
     * then tells the detection thread to stop and joins it. Any exception is logged and swallowed,
     * so a failure partway skips the remaining steps.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            cancelTimer();
            if (camera != null) {
                camera.stop();
            }
            ImageUtils2.releaseMat(frameMat);
            ImageUtils2.releaseMats(matList);
            ImageUtils2.releaseMat(roiMat);
            frameQueue.clear();
            scanThread.running.set(false);
            // Waiting for the thread to exit lets onResume see it as not alive and build a fresh
            // one.
            scanThread.join();
            CommonUtils.callGC();
        } catch (Throwable ex) {
            DebugLogger.error("FastFillActivity", "SkipImageProcessingFotoapparat.onPause exc : " + ex);
        }
    }

    /**
     * Request code 0 matches the request made in onResume. A grant starts scanning, and
     * barcode-only scans also get a 30-second limit after which the screen is cancelled; a denial
     * ends the screen with PERMISSION_NOT_GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanning();
                if (scanConfig.isBarcode) {
                    startCountdown(30);
                }
            } else {
                finishWithResult(ResponseStatusCode.PERMISSION_NOT_GRANTED);
            }
        }
    }

    /**
     * Runs submitRequest off the UI thread; the outcome is only logged inside submitRequest and
     * nothing is reported back to the screen.
     */
    class SubmitRequestTask extends AsyncTask<String, Void, String> {

        public SubmitRequestTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            submitRequest();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the camera permission this only requests it, and scanning then starts from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    0);
        } else if (scanThread == null || !scanThread.isAlive()) {
            // A new detection thread and camera are built on resume, unless the permission
            // callback has already started them.
            startScanning();
            if (scanConfig.isBarcode) {
                startCountdown(30);
            }
        }
    }

    /**
     * For each prompt, a non-blank label from the SDK wins; otherwise the bundled string resource
     * is used.
     */
    private void loadLabels() {
        if (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_document_img_capture"))) {
            alignDocumentMessage = ImageProcessingSDK.getLabelForKey("align_document_img_capture");
        } else {
            alignDocumentMessage = getString(R.string.align_document_img_capture);
        }
        if (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture"))) {
            tooDarkMessage = ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture");
        } else {
            tooDarkMessage = getString(R.string.subject_is_too_dark_img_capture);
        }
        if (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture"))) {
            outOfFocusMessage = ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture");
        } else {
            outOfFocusMessage = getString(R.string.out_of_focus_img_capture);
        }
        if (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture"))) {
            glareMessage = ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture");
        } else {
            glareMessage = getString(R.string.too_much_glare_img_capture);
        }
        if (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_id_and_mrz_inside_rectangle"))) {
            alignMrzMessage = ImageProcessingSDK.getLabelForKey("align_id_and_mrz_inside_rectangle");
        } else {
            alignMrzMessage = getString(R.string.align_id_and_mrz_inside_rectangle);
        }
        if (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle"))) {
            alignBarcodeMessage = ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle");
        } else {
            alignBarcodeMessage = getString(R.string.align_barcode_inside_rectangle);
        }
        if (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("barcode_mrz_not_found"))) {
            barcodeNotFoundMessage = ImageProcessingSDK.getLabelForKey("barcode_mrz_not_found");
        } else {
            barcodeNotFoundMessage = getString(R.string.barcode_mrz_not_found);
        }
    }

    /**
     * Builds a new detection thread on the shared queue with the current ROI and thresholds, then
     * the camera. The output size is set after start, and onSizeFound keeps it current. With no
     * back camera a toast is shown, and if OpenCV does not load no new camera is built.
     */
    private void startScanning() {
        scanThread = new DocumentDetectionThread(frameQueue, this, roiRect, focusThreshold, contrastThreshold, glareThreshold, false, null, 0, true, false, 0, false, false);
        scanThread.setPriority(Thread.MAX_PRIORITY);
        scanThread.start();
        scanThread.outputHeight = frameHeight;
        scanThread.outputWidth = frameWidth;
        scanThread.rotated = true;

        try {
            // The frame Mats are allocated before the camera is built so FrameAnalyzer has a
            // target from its first frame.
            if (DeviceConfig.getBackCameraId() > -1) {
                boolean openCvInitialized = OpenCVLoader.initDebug();
                if (openCvInitialized) {
                    frameMat = new Mat();
                    roiMat = new Mat();
                    initCamera();
                }
            } else {
                Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
            }
            if (camera != null) {
                camera.start();
            }
        } catch (Throwable ex) {
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }
    }

    private void initCamera() {
        camera = buildCamera();
    }

    /**
     * Does nothing when no countdown was ever started.
     */
    private void cancelTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * Scans one cropped bitmap for a barcode in the background; the result is written to the
     * static GenerateXsltTask.barcodeExtractData, which FrameAnalyzer checks on the following
     * frames.
     */
    class BarcodeExtractionTask extends AsyncTask<String, Void, String> {
        private Bitmap bitmap;

        public BarcodeExtractionTask(Bitmap bitmap) {
            super();
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            barcodeInProgress = true;
            // FrameAnalyzer also sets the flag before execution so the very next frame sees it;
            // each started task counts one attempt.
            barcodeAttempts += 1;
        }

        @Override
        protected String doInBackground(String... strings) {
            GenerateXsltTask.scanAndStoreBarcodeData(bitmap, xsltFormat);
            // A blank result triggers one retry at double size, e.g. 600 by 400 becomes 1200 by
            // 800.
            if (StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                DebugLogger.debug("FastFillActivity", "FastFillActivity BarcodeExtractionTask : RESIZE AND TRY ");
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2, bitmap.getHeight() * 2, true);
                GenerateXsltTask.scanAndStoreBarcodeData(bitmap, xsltFormat);
            }
            DebugLogger.debug("FastFillActivity", "FastFillActivity BarcodeExtractionTask BARCODE data: " + GenerateXsltTask.barcodeExtractData);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Clearing the flag lets the next good frame start another scan when nothing was
            // found.
            barcodeInProgress = false;
        }
    }

    /**
     * Holds the operation time when one is given, plus the scan mode name; a JSON error is logged
     * and the partly filled object is returned.
     */
    public JSONObject buildMetaData(String timeTaken) {
        JSONObject metaData = new JSONObject();
        try {
            if (!StringHelper.isBlank(timeTaken)) {
                metaData.put("operationTime", timeTaken);
            }
            metaData.put("scanMode", scanConfig.getScanMode());
        } catch (JSONException e) {
            android.util.Log.d("MetaData JSON", "getAdditionalDataJSON Exc : " + e);
        }
        return metaData;
    }

    /**
     * Builds the submit XML, encrypts it, posts it to serverUrl and parses the reply into a map.
     * Success means only a Status_Code of "000"; every outcome, including any exception, ends in a
     * log line and nothing is returned.
     */
    public void submitRequest() {
        Map<String, String> parsedDataMap = new HashMap<String, String>();
        try {
            long submitStartTime = java.lang.System.currentTimeMillis();
            String cacheOrderXML = buildSubmitXml(loginId, applicationCode, password, merchantId, productId, productName, additionalDataJson);
            // A null or empty payload is passed through as is; otherwise it is encrypted with
            // bytes from VideoData, and an exception yields an empty string.
            Function<String, String> encryptionCallBack = e -> {
                if (e != null && !e.isEmpty()) {
                    AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                    try {
                        byte[] serverSeed = new VideoData().getData2();
                        byte[] clientSeed = new VideoData().getData1();
                        byte[] aesKey = new VideoData().getData3();
                        return aesEncryptor.encrypt(serverSeed, clientSeed, aesKey, e.getBytes("UTF-8"));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return "";
                    }
                }
                return e;
            };

            HttpRequester httpRequester = new HttpRequester(true);

            String encXML = encryptionCallBack.apply(cacheOrderXML);
            String responseXml = httpRequester.sendRequest(encXML, serverUrl);

            if (!StringHelper.isBlank(responseXml)) {
                parsedDataMap = XmlResponseParser.parseCompanyParameters(responseXml);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The map stays empty when the response is blank or parsing throws, and that is logged as
        // a failure.
        if (parsedDataMap != null && parsedDataMap.size() > 0 && parsedDataMap.containsKey("Status_Code") && parsedDataMap.get("Status_Code").equals("000")) {
            android.util.Log.d("FastFillActivity", "Request submitted successfully");
        } else {
            android.util.Log.d("FastFillActivity", "Unable to submit request");
        }
    }

    /**
     * Looks up the views, wires the exit button to cancel, and styles the overlay from the extras.
     * The scan mode's crop percentages become the overlay's top and bottom line positions.
     */
    private void initViews() {
        cameraView = findViewById(R.id.camera_view);
        overlayView = findViewById(R.id.overlay_view);
        overlayView.setOnCanvasSizeFound(this);
        headerLabel = (TextView) this.findViewById(R.id.header_textview_label);
        centerLabel = (TextView) this.findViewById(R.id.center_textview_label);
        footerLabel = (TextView) this.findViewById(R.id.footer_textview_label);
        exitButton = (ImageButton) findViewById(R.id.exit_img_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult(ResponseStatusCode.OPERATION_CANCEL);
            }
        });

        // Only logs or warns here; the camera itself is built in startScanning.
        if (DeviceConfig.getBackCameraId() > -1) {
            android.util.Log.d("FastFillActivity", "Back camera available");
            boolean openCvInitialized = OpenCVLoader.initDebug();
            if (openCvInitialized) {
                android.util.Log.d("FastFillActivity", "OpenCV initialized");
            }
        } else {
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }

        overlayView.framePaint.setColor(parseColor(idOutlineColor));
        overlayView.framePaint.setAlpha((int) (idOutlineAlpha * 255f));

        overlayView.sidesPaint.setColor(parseColor(detectedIdOutlineColor));
        overlayView.sidesPaint.setAlpha((int) (detectedIdOutlineAlpha * 255f));

        overlayView.backgroundPaint.setColor(parseColor(idOutsideOutlineColor));
        overlayView.backgroundPaint.setAlpha((int) (idOutsideOutlineAlpha * 255f));

        overlayView.drawDimFill = false;
        overlayView.mirrored = false;
        overlayView.strokeWidth = borderWidth;

        overlayView.topLinePercent = scanConfig.cropStartPercent;
        overlayView.bottomLinePercent = scanConfig.cropEndPercent;

        exitButton.setImageDrawable(ContextCompat.getDrawable(FastFillActivity.this, R.drawable.back_cancel_arrow));
        exitButton.setColorFilter(parseColor(backButtonColor));
        exitButton.setAlpha((backButtonAlpha));
    }

    /**
     * Scales the target size so its width matches sourceWidth, keeping the target's proportions.
     * Example: source width 1080 with a 540 by 960 target gives factor 2.0 and a size of 1080 by
     * 1920.
     */
    private Size computeScaledSize(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        float scaleFactor = sourceWidth / (float) targetWidth;

        int finalWidth = (int) (targetWidth * scaleFactor);
        int finalHeight = (int) (targetHeight * scaleFactor);

        return new Size(finalWidth, finalHeight);
    }

    /**
     * Reads the launch bundle stored under FASTFILL_BUNDLE; every read dereferences it, so the
     * intent must carry that bundle. Missing keys keep the field defaults.
     */
    private void readExtras() {
        extras = getIntent().getBundleExtra("FASTFILL_BUNDLE");
        loginId = extras.getString("loginId", "");
        password = extras.getString("password", "");
        applicationCode = extras.getString("applicationCode", "");
        merchantId = extras.getString("merchantId", "");
        productId = extras.getString("productId", "");
        productName = extras.getString("productName", "");
        serverUrl = extras.getString("IDServerUrl", "");
        additionalDataJson = extras.getString("additionalDataJSON", "");
        previewWidth = extras.getInt(WebConstants.TARGET_WIDTH_KEY, previewWidth);
        previewHeight = extras.getInt(WebConstants.TARGET_HEIGHT_KEY, previewHeight);
        idOutlineColor = extras.getString("ID_OUTLINE_COLOR", idOutlineColor);
        idOutlineAlpha = extras.getFloat("ID_OUTLINE_ALPHA", idOutlineAlpha);
        detectedIdOutlineColor = extras.getString("DETECTED_ID_OUTLINE_COLOR", detectedIdOutlineColor);
        detectedIdOutlineAlpha = extras.getFloat("DETECTED_ID_OUTLINE_ALPHA", detectedIdOutlineAlpha);
        idOutsideOutlineColor = extras.getString("ID_OUTSIDE_OUTLINE_COLOR", idOutsideOutlineColor);
        idOutsideOutlineAlpha = extras.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", idOutsideOutlineAlpha);
        detectedIdOutsideOutlineColor = extras.getString("DETECTED_ID_OUTSIDE_OUTLINE_COLOR", detectedIdOutsideOutlineColor);
        detectedIdOutsideOutlineAlpha = extras.getFloat("DETECTED_ID_OUTSIDE_OUTLINE_ALPHA", detectedIdOutsideOutlineAlpha);
        backButtonColor = extras.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = extras.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);
        captureButtonColor = extras.getString("idCaptureButtonColor", captureButtonColor);
        captureButtonAlpha = extras.getFloat("idCaptureButtonAlpha", captureButtonAlpha);
        idCaptureBorder = extras.getString("ID_CAPTURE_BORDER", idCaptureBorder);
        // Any value other than "Thick", in any case, including an empty one, gives the thinner
        // border of 10.
        borderWidth = idCaptureBorder.equalsIgnoreCase("Thick") ? 20f : 10f;
        countryId = extras.getString("country_id", idType);
        stateId = extras.getString("state_id", idType);
        idType = extras.getString("id_type", idType);
        idSide = extras.getString("id_side", idSide);
        // When the extra is absent, the field's default limit is kept.
        maxMrzScanCount = extras.getInt("maxMRZScanCount", maxMrzScanCount);
        maxBarcodeScanCount = extras.getInt("maxBarcodeScanCount", maxBarcodeScanCount);
        maxMrzBarcodeScanCount = extras.getInt("maxMRZBarcodeScanCount", maxMrzBarcodeScanCount);
    }

    /**
     * Picks the mode from two template lookups. Both a barcode XSLT and an MRZ layout give the
     * combined mode, and a barcode XSLT alone gives barcode mode. An MRZ layout alone gives
     * passport mode when the ID type is passport and ID-card mode otherwise. With neither, the
     * screen is marked finished and shows a dialog that only its button can dismiss, which ends
     * the screen as cancelled.
     */
    private ScanConfig buildScanConfig() {
        ScanConfig config = new ScanConfig();
        xsltFormat = GenerateXsltTask.getXsltNodeForBarcode(countryId, stateId, idType, GenerateXsltTask.convertImageType(idSide));
        layoutDefs = GetTemplateInfoTask.isTemplateFoundForMRZ(countryId, stateId, idType, GenerateXsltTask.convertImageType(idSide));
        if (xsltFormat != null && layoutDefs != null) {
            config.isMrzBarcode = true;
            // The MRZ modes hand OCR only the band from 63 percent (72 for passports) to 100
            // percent of the frame width; a 1000-pixel-wide frame gives a strip starting at x 630
            // and 370 wide.
            config.cropStartPercent = 63.0f;
            config.cropEndPercent = 100.0f;
            config.targetWidth = previewWidth;
            config.targetHeight = previewHeight;
            config.message = alignMrzMessage;
        } else if (xsltFormat != null) {
            config.isBarcode = true;
            config.cropStartPercent = 0.0f;
            config.cropEndPercent = 100.0f;
            config.targetWidth = previewWidth;
            // Barcode targets are half as tall: 1170 by 800 becomes 1170 by 400.
            config.targetHeight = previewHeight / 2;
            config.message = alignBarcodeMessage;
        } else if (idType.equalsIgnoreCase(IdType.PASSPORT.getIdType()) && layoutDefs != null) {
            // Only the default width is narrowed, so an extra that sets any other width is kept as
            // given.
            if (previewWidth == 1170) {
                previewWidth = 1100;
            }
            config.isPassport = true;
            config.cropStartPercent = 72.0f;
            config.cropEndPercent = 100.0f;
            config.targetWidth = previewWidth;
            config.targetHeight = previewHeight;
            config.message = alignMrzMessage;
        } else if (layoutDefs != null) {
            config.isNid = true;
            config.cropStartPercent = 63.0f;
            config.cropEndPercent = 100.0f;
            config.targetWidth = previewWidth;
            config.targetHeight = previewHeight;
            config.message = alignMrzMessage;
        } else { // neither a barcode nor an MRZ template was found
            config.isNid = true;
            config.cropStartPercent = 0.0f;
            config.cropEndPercent = 100.0f;
            config.targetWidth = previewWidth;
            config.targetHeight = previewHeight;
            // Set before the dialog so FrameAnalyzer ignores frames while the message is shown.
            finished = true;
            new AlertDialog.Builder(this).setMessage(barcodeNotFoundMessage).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finishWithResult(ResponseStatusCode.OPERATION_CANCEL);
                }
            }).setCancelable(false).show();
        }
        return config;
    }

    /**
     * Wraps the stored session value in Data_Parsed "Y" and Extracted_Data elements, or returns an
     * empty string when nothing is stored, so the submit XML then leaves out both elements.
     */
    public static String buildExtractedDataXml() {
        StringBuilder builder = new StringBuilder();
        final String OFFLINE_DATA_ELEMENT_NAME = "Data_Parsed";
        final String EXTRACTED_DATA_ELEMENT_NAME = "Extracted_Data";
        String offlineOCRData = SessionStore.getEncryptionKey();
        if (!StringHelper.isBlank(offlineOCRData)) {
            builder.append("<" + OFFLINE_DATA_ELEMENT_NAME + ">" + "Y" + "</" + OFFLINE_DATA_ELEMENT_NAME + ">");
            builder.append("<" + EXTRACTED_DATA_ELEMENT_NAME + ">" + offlineOCRData + "</" + EXTRACTED_DATA_ELEMENT_NAME + ">");
        }
        return builder.toString();
    }

    /**
     * Can be called from any thread because the label update is posted to the UI thread.
     */
    private void showMessage(String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                centerLabel.setText(msg);
            }
        });
    }

    /**
     * Back is ignored; the screen is left through the exit button, the countdown, a result or a
     * permission denial.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * May arrive more than once; each call recomputes the overlay crop and, when the detection
     * thread exists, its output size.
     */
    @Override
    public void onSizeFound(int width, int height) {
        this.frameWidth = width;
        this.frameHeight = height;
        applyCropToOverlay(width, height, template);
        if (scanThread != null) {
            scanThread.outputHeight = frameHeight;
            scanThread.outputWidth = frameWidth;
        }
    }

    // Compute crop rect centered for display target
    private Rect computeCropRect(int displayTargetWidth, int displayTargetHeight, FormKeyManager template) {
        return computeCropRectFor(displayTargetWidth, displayTargetHeight, template, true);
    }

    /**
     * Centres a rectangle with the template's ratio inside the display size, sizing it from the
     * width first and, if that is too tall, from the height. Example with ratio 1.4625 and f 0.93:
     * 1000 by 800 gives 930 by about 636 at (35, 82). 1000 by 500 would start near y -68, so the
     * retry gives about 680 by 465 at (160, 17.5). The height-first pass always fits vertically
     * because f is below 1, so it recurses at most once.
     */
    private Rect computeCropRectFor(int displayTargetWidth, int displayTargetHeight, FormKeyManager template, boolean isFirst) {
        double ratio = template.getRatio();

        // size selection factor
        double f;
        // A screenSize above 6.0 with a template taller than wide uses 85 percent of the span;
        // everything else uses 93 percent.
        if (screenSize > 6.0 && previewHeight > previewWidth) {
            f = 0.85;
        } else {
            f = 0.93;
        }

        double cropWidth, cropHeight;

        if (isFirst) {
            // compute based on width first
            cropWidth = displayTargetWidth * f;
            cropHeight = cropWidth / ratio;
        } else {
            // compute based on height fallback
            cropHeight = displayTargetHeight * f;
            cropWidth = cropHeight * ratio;
        }

        Point topLeft = new Point((displayTargetWidth - cropWidth) / 2.0, (displayTargetHeight - cropHeight) / 2.0);
        Point bottomRight = new Point(topLeft.x + cropWidth, topLeft.y + cropHeight);

        // Validate crop vertically
        if (topLeft.y < 0) {
            // Retry using height as primary
            return computeCropRectFor(
                    displayTargetWidth,
                    displayTargetHeight,
                    template,
                    false
            );
        }

        return new Rect(topLeft, bottomRight);
    }

    /**
     * Marks the screen finished and stops the countdown, posts result delivery to the UI thread,
     * then finishes the activity. The posted code reads ocrJson and barcodeData, so callers set
     * those first. Delivery goes to the image-processing listener when one is set and otherwise to
     * the SDK listener cast to AutoFillResultListener; statuses other than the three handled here
     * send nothing.
     */
    public void finishWithResult(final ResponseStatusCode status) {
        cancelTimer();
        finished = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == ResponseStatusCode.OPERATION_CANCEL) {
                    HashMap<String, String> resultDataMap = new HashMap<String, String>();
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoFillResultAvailable(resultDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                    } else {
                        ((AutoFillResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoFillResultAvailable(resultDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                    }
                } else if (status == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
                    HashMap<String, String> resultDataMap = new HashMap<String, String>();
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoFillResultAvailable(resultDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                    } else {
                        ((AutoFillResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoFillResultAvailable(resultDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                    }
                } else if (status == ResponseStatusCode.SUCCESS) {
                    // On success the OCR and barcode fields are merged and stored in SessionStore,
                    // and the server submission starts in the background before the listener is
                    // told.
                    SessionStore.appendImageMetadata("AUTOFILL", buildMetaData(String.valueOf(CommonUtils.getEndTime())));
                    HashMap idDataHashMap = parseIdData(ocrJson);
                    HashMap idDataBarcodeHashMap = parseBarcodeData(barcodeData);
                    HashMap<String, String> resultDataMap = new HashMap<String, String>();
                    String resultJson = buildResultJson(idDataHashMap, idDataBarcodeHashMap).toString();
                    resultDataMap.put("RESULT", resultJson);
                    SessionStore.setAutoFillResult(resultJson);
                    new SubmitRequestTask().execute();
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoFillResultAvailable(resultDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    } else {
                        ((AutoFillResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoFillResultAvailable(resultDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }

                }
            }
        });
        finish();
    }

    /**
     * Returns 0, fully transparent, for a blank or unparsable value, so a bad extra hides that
     * element instead of failing.
     */
    private int parseColor(String value) {
        int selectedColor = 0;
        try {
            if (!StringHelper.isBlank(value)) {
                selectedColor = Color.parseColor("#" + value);
            }
        } catch (Exception ex) {
            DebugLogger.debug("FastFillActivity", "Unable to parse face_outline_color " + ex);
        }
        return selectedColor;
    }

    /**
     * On the UI thread, the frame bounds take the crop's size at origin 0,0, and the three labels
     * get 95 percent of that width, e.g. 883 for a 930-wide crop.
     */
    private void applyCropToOverlay(final int width, final int height, final FormKeyManager template) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayRect = computeCropRect(width, height, template);
                overlayView.frameBounds = new RectF(0, 0, overlayRect.width, overlayRect.height);
                overlayView.setTemplate(template);
                overlayView.drawTemplateOverlay = true;
                overlayView.drawDetectedRects = true;
                overlayView.viewBounds = new RectF(0, 0, width, height);
                overlayView.invalidate();
                headerLabel.setWidth((int) (overlayView.frameBounds.width() * 0.95f));
                centerLabel.setWidth((int) (overlayView.frameBounds.width() * 0.95f));
                footerLabel.setWidth((int) (overlayView.frameBounds.width() * 0.95f));
            }
        });
    }

    /**
     * Stores per-region sharpness for the overlay to draw; it shows on the next invalidate.
     */
    @Override
    public void onSharpnessCorners(int region0Focus, int region1Focus, int region2Focus, int region3Focus) {
        overlayView.region0Focus = region0Focus;
        overlayView.region1Focus = region1Focus;
        overlayView.region2Focus = region2Focus;
        overlayView.region3Focus = region3Focus;
    }

    /**
     * Maps the overlay size onto the frame to find the analysis region. innerRect.top is always 0,
     * so dx and dw are 0 and the region always spans the full width, trimmed by dh at top and
     * bottom. Example: canvas 1080 by 2000 and frame 1280 by 720 give a scaled size of 2000 by
     * 1125, xOffset 22, dy 1 and dh 7, so the region starts at (0, 7) and is 1280 by 706. Before
     * onSizeFound the sizes are 0 and the integer division throws; FrameAnalyzer catches it and
     * tries again on the next frame.
     */
    private Rect computeAnalysisRect(int displayW, int displayH) {
        // size of frame after scaling (ROI = actual preview area)
        Size scaled = computeScaledSize(frameHeight, frameWidth, displayW, displayH);

        // Centered scaled rect
        int xOffset = (int)((scaled.height - frameWidth)/2.0);
        android.graphics.Rect displayRect = new android.graphics.Rect(0, 0, displayW, displayH);
        android.graphics.Rect innerRect = new android.graphics.Rect(
                -xOffset,  // shift left
                0,
                (int)(scaled.width - xOffset),
                (int)(scaled.height)
        );
        android.graphics.Rect scaledRect = new android.graphics.Rect(0, 0, (int) scaled.width, (int) scaled.height);

        // compute offsets
        int dx = Math.abs(innerRect.top) * 100 / scaledRect.bottom;
        int dy = Math.abs(innerRect.left) * 100 / scaledRect.right;

        int dw = displayRect.right * dx / 100;
        int dh = displayRect.bottom * dy / 100;

        return new Rect(dw, dh, displayRect.right - (dw * 2), displayRect.bottom - (dh * 2));
    }

    /**
     * Expects a JSON object with an IDData member and copies every entry as a string. Blank input
     * gives an empty map, and a parse failure keeps whatever entries were copied before it.
     */
    private HashMap parseIdData(String ocrJSON) {
        HashMap idDataHashMap = new HashMap<String, String>();
        if (!StringHelper.isBlank(ocrJSON)) {
            JSONObject rootObject;
            try {
                rootObject = new JSONObject(ocrJSON);
                JSONObject idDataObject = rootObject.getJSONObject("IDData");
                Iterator<String> idDataKeys = idDataObject.keys();
                while (idDataKeys.hasNext()) {
                    String key = idDataKeys.next();
                    String value = idDataObject.getString(key);
                    idDataHashMap.put(key, value);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return idDataHashMap;
    }

    /**
     * Uses the highest photo resolution at standard ratio when the device reports more than 1024
     * MB of RAM and the lowest otherwise. It picks the back lens, the first available of
     * continuous-video, auto and fixed focus, and the sensitivity named by
     * DeviceConfig.highSensitivity. Each preview frame goes to FrameAnalyzer, and camera errors
     * show as toasts.
     */
    private Fotoapparat buildCamera() {
        double resolutionScore = CommonUtils.getTotalRAMInMB();
        return Fotoapparat.with(this).into(cameraView).previewScaleType(ScaleType.CenterCrop).photoResolution(
                AspectRatioSelectorsKt.standardRatio(resolutionScore > 1024 ? ResolutionSelectorsKt.highestResolution() : ResolutionSelectorsKt.lowestResolution()))
                .lensPosition(LensPositionSelectorsKt.back())
                .focusMode(SelectorsKt.firstAvailable(
                        FocusModeSelectorsKt.continuousFocusVideo(), FocusModeSelectorsKt.autoFocus(), FocusModeSelectorsKt.fixed()
                )).sensorSensitivity(DeviceConfig.highSensitivity ? SensorSensitivitySelectorsKt.highestSensorSensitivity() : SensorSensitivitySelectorsKt.lowestSensorSensitivity())
                .frameProcessor(new FrameAnalyzer())
                .logger(LoggersKt.loggers(LoggersKt.logcat(), LoggersKt.fileLogger(this)))
                .cameraErrorCallback(new CameraErrorListener() {
                    @Override
                    public void onError(@NonNull CameraException e) {
                        Toast.makeText(FastFillActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                    }
                }).build();
    }

    /**
     * The outside colour switches to the detected colour only when a document is present and is
     * not switched back here; the sides flag follows every report.
     */
    @Override
    public void onDocumentState(boolean isDocumentPresent) {
        if (isDocumentPresent) {
            overlayView.backgroundPaint.setColor(parseColor(detectedIdOutsideOutlineColor));
            overlayView.backgroundPaint.setAlpha((int) (detectedIdOutsideOutlineAlpha * 255f));
        }
        overlayView.setSidesOn(isDocumentPresent);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.invalidate();
            }
        });
    }

    /**
     * Called by the detection thread for a frame it accepted. In the combined mode each call scans
     * the rotated frame for a barcode. A hit makes this OCR pass the final one, while a miss runs
     * a plain MRZ pass until mrzAttempts passes maxMrzBarcodeScanCount, after which a final pass
     * runs anyway. Passport and ID-card modes run OCR until ocrRetryCount passes maxMrzScanCount
     * and then cancel; barcode-only mode does nothing here.
     */
    @Override
    public void onFrame(Mat frame, AnalysisResult frameData) {
        android.util.Log.d("FastFillActivity", ":::::::::::::::sendSuccessResult");
        boolean needMRZ, needBarcode;
        needMRZ = false;
        needBarcode = false;
        if (scanConfig.isMrzBarcode) {
            // With the default limit of 10, the first ten frames without a barcode get plain MRZ
            // passes and the eleventh gets the final one.
            mrzAttempts += 1;
            Bitmap srcBitmap = ImageUtils2.matToBitmapArgb(frame);
            Bitmap dstBitmap = ImageUtils2.rotateBitmap(srcBitmap, 90);
            GenerateXsltTask.scanAndStoreBarcodeData(dstBitmap, xsltFormat);
            if (StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                DebugLogger.debug("FastFillActivity", "FastFillActivity sendSuccessResult : RESIZE AND TRY ");
                dstBitmap = Bitmap.createScaledBitmap(dstBitmap, dstBitmap.getWidth() * 2, dstBitmap.getHeight() * 2, true);
                GenerateXsltTask.scanAndStoreBarcodeData(dstBitmap, xsltFormat);
            }
            DebugLogger.debug("FastFillActivity", "FastFillActivity sendSuccessResult BARCODE data: " + GenerateXsltTask.barcodeExtractData);
            needBarcode = !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData);
            if (needBarcode) {
                // Stops FrameAnalyzer from analysing further frames, but the OCR pass below still
                // has to run to deliver the result.
                finished = true;
                barcodeData = GenerateXsltTask.barcodeExtractData;
            } else if (mrzAttempts <= maxMrzBarcodeScanCount) {
                // In this mode runOcr never finishes on a plain pass, because its validity check
                // applies only to passport and ID-card modes; it just releases its flag and counts
                // a retry.
                needMRZ = true;
            } else {
                // out of barcode attempts: read the MRZ and finish
                needMRZ = true;
                needBarcode = true;
            }
        } else if (scanConfig.isPassport || scanConfig.isNid) {
            // With the default of 10, passes run while the failure count is 0 through 10, so
            // eleven failed passes are allowed before the next frame cancels.
            if (ocrRetryCount <= maxMrzScanCount) {
                needMRZ = true;
            } else {
                finishWithResult(ResponseStatusCode.OPERATION_CANCEL);
            }
        }
        // The band spans the chosen width percentages over the frame's full height and is turned
        // 90 degrees before OCR; if a pass is still running, runOcr drops this frame.
        if (needMRZ || needBarcode) {
            int cropWidth = frame.width();
            int cropHeight = frame.height();

            int startX = (int) ((scanConfig.cropStartPercent / 100.0f) * cropWidth);
            int cropW = (int) (cropWidth * (scanConfig.cropEndPercent - scanConfig.cropStartPercent) / 100.0f);

            Rect cropRect = new Rect(startX, 0, cropW, cropHeight);
            Bitmap croppedPortrait = ImageUtils2.matToBitmapArgb(new Mat(frame, cropRect));
            croppedPortrait = ImageUtils2.rotateBitmap(croppedPortrait, 90);
            if (needBarcode) {
                runOcr(croppedPortrait, true);
            } else {
                runOcr(croppedPortrait, false);
            }
        }
    }

    /**
     * Stores per-region glare flags for the overlay to draw on its next invalidate.
     */
    @Override
    public void onGlareResult(boolean region0, boolean region1, boolean region2, boolean region3) {
        overlayView.region0Detected = region0;
        overlayView.region1Detected = region1;
        overlayView.region2Detected = region2;
        overlayView.region3Detected = region3;
    }

    /**
     * Stores per-region glare amounts for the overlay to draw on its next invalidate.
     */
    @Override
    public void onGlareCorners(int region0Glare, int region1Glare, int region2Glare, int region3Glare) {
        overlayView.region0Glare = region0Glare;
        overlayView.region1Glare = region1Glare;
        overlayView.region2Glare = region2Glare;
        overlayView.region3Glare = region3Glare;
    }

    /**
     * No action is taken for this callback in this screen.
     */
    @Override
    public void onFrameFinal(Mat frame, AnalysisResult frameData, boolean isSquare) {
    }

    /**
     * Glare takes priority over focus, and with neither the align prompt is shown.
     */
    @Override
    public void onQualityResult(final boolean tooMuchGlare, final boolean outOfFocus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tooMuchGlare) {
                    showMessage(glareMessage);
                } else if (outOfFocus) {
                    showMessage(outOfFocusMessage);
                } else {
                    showMessage(alignDocumentMessage);
                }
            }
        });
    }

    /**
     * Replaces the overlay's detected rectangles on the UI thread and redraws.
     */
    private void updateContours(final Vector rects, Mat processedMat) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.detectedRects = rects;
                overlayView.invalidate();

            }
        });
    }

    /**
     * Has no effect; FrameAnalyzer calls it with each analysed frame's scores.
     */
    private void recordScores(int light, int focus, double glare) {
    }

    /**
     * Works on a clone turned by two quarter turns; the template crop is applied only when
     * shouldCrop is false, and the one caller passes true, so the whole input is measured. Both
     * temporary Mats are released before returning.
     */
    private double measureGlare(Mat m, boolean shouldCrop, int lightLevel, int focusScore) {
        Mat cloned = m.clone();
        Mat rotated = ImageUtils2.rotateMatQuarterTurns(cloned, 2);
        if (!shouldCrop) {
            // crop to the template rect
            Rect r = computeCropRect(rotated.width(), rotated.height(), template);
            rotated = new Mat(rotated, r);
        }
        double glarePercentage = ImageUtils2.glarePercentage(rotated, lightLevel, focusScore);
        ImageUtils2.releaseMat(rotated);
        ImageUtils2.releaseMat(cloned);
        return glarePercentage;
    }

    /**
     * Runs one ML Kit text-recognition pass on the bitmap, returning at once while another pass is
     * in flight. needBarcode marks a final pass that finishes the screen whatever the text, while
     * other passes finish only on a valid passport or ID-card MRZ. The recognizer is closed when
     * the task completes either way.
     */
    private void runOcr(Bitmap frame, boolean needBarcode) {
        if (ocrInProgress) {
            return;
        }
        ocrInProgress = true;
        InputImage image = InputImage.fromBitmap(frame, 0);

        TextRecognizer recognizer = TextRecognition.getClient();
        recognizer.process(image).addOnSuccessListener(new OnSuccessListener<Text>() {
            public void processText(Text visionText) {
                final String extractedData = extractText(visionText);

                String plainText = extractedData;

                if (!StringHelper.isBlank(extractedData)) {
                    android.util.Log.d("FastFillActivity", "extractTextFromImage ##### original: " + extractedData);
                    // When the MRZ layout has a component, its format is applied as a mask before
                    // cleanup.
                    final Component component = layoutDefs.getMrzComponent();
                    if (component != null) {
                        plainText = MaskFormatter.applyMask(extractedData, component.getFormat());
                    }
                    // Punctuation is stripped, the text trimmed and upper-cased, and the guillemet
                    // replaced with "<", e.g. "AB«CD" becomes "AB<CD".
                    plainText = plainText.replaceAll("[;',:\\.\\-\\!\\?]", "");
                    plainText = plainText.trim().toUpperCase();
                    plainText = plainText.replaceAll("\u00AB", "<");
                    if (scanConfig.isPassport) {

                        // String.split drops trailing empty strings, so with three elements the
                        // third line is never empty. Example: "A", "B", "C5" become "A\nBC5",
                        // while "A", "B", "CX" become "A\nB".
                        String[] array = plainText.split("\n");
                        if (array.length == 3) { // a third line ending in a digit is joined to the second, otherwise dropped
                            android.util.Log.d("FastFillActivity", "extractTextFromImage PP correction : before TEXT: " + plainText);
                            String lastLine = array[2];
                            String lastChar = lastLine.charAt(lastLine.length() - 1) + "";
                            try {
                                int asInt = Integer.parseInt(lastChar);
                                plainText = array[0] + "\n" + array[1] + array[2];
                            } catch (NumberFormatException e) {
                                plainText = array[0] + "\n" + array[1];
                            }
                            android.util.Log.d("FastFillActivity", "extractTextFromImage PP correction : after TEXT: " + plainText);
                        }
                    }
                    android.util.Log.d("FastFillActivity", "extractTextFromImage ##### processed: " + plainText);
                }

                // If parsing throws, the empty object stays; it is then not valid and counts as a
                // failed pass unless this is the final one.
                JSONObject mrzParsedData = new JSONObject();
                try {
                    mrzParsedData = MrzParser.parse(plainText);
                } catch (Exception ex) {
                    try {
                        ex.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        android.util.Log.d("FastFillActivity", "extractTextFromImage ##### exception: " + e);
                    }
                }
                android.util.Log.d("FastFillActivity", "extractTextFromImage   plain: " + plainText);
                android.util.Log.d("FastFillActivity", "extractTextFromImage  parsed: ");
                String extractedDataAsJson = mrzParsedData.toString();
                // On the final pass, or a valid passport or ID MRZ, the OCR JSON is stored and the
                // result delivered. On other passes the flag is released so a later frame can try
                // again.
                if (needBarcode || ((scanConfig.isPassport || scanConfig.isNid) && MrzParser.isValid(mrzParsedData))) {
                    ocrJson = extractedDataAsJson;
                    finishWithResult(ResponseStatusCode.SUCCESS);
                } else {
                    ocrInProgress = false;
                    // Only failed validations count toward maxMrzScanCount; a recognition failure
                    // releases the flag without counting.
                    ocrRetryCount++;
                }
            }

            @Override
            public void onSuccess(Text text) {
                processText(text);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On a final pass a recognition failure still delivers success, with empty OCR
                // data and whatever barcode data was found.
                ocrInProgress = false;
                e.printStackTrace();
                if (needBarcode) {
                    ocrJson = "";
                    finishWithResult(ResponseStatusCode.SUCCESS);
                }
            }
        }).addOnCompleteListener(task -> recognizer.close());
    }

    /**
     * Joins lines with newlines and concatenates the elements of a line with spaces removed, e.g.
     * elements "AB" and "C D" give "ABCD". A newline is added before every line once any text
     * exists, so a line with no text leaves an empty line.
     */
    private String extractText(Text visionText) {
        StringBuilder builder = new StringBuilder();
        List<Text.TextBlock> textBlocks = visionText.getTextBlocks();
        if (textBlocks.size() == 0) {
            return builder.toString();
        }
        for (int j = 0; j < textBlocks.size(); j++) {
            List<Text.Line> lines = textBlocks.get(j).getLines();
            for (int k = 0; k < lines.size(); k++) {
                if (!StringHelper.isBlank(builder.toString())) {
                    builder.append("\n");
                }
                List<Text.Element> elements = lines.get(k).getElements();
                for (int l = 0; l < elements.size(); l++) {
                    Text.Element element = elements.get(l);
                    if (element != null && !StringHelper.isBlank(element.getText())) {
                        String trimmedText = element.getText().trim();
                        if (StringHelper.isBlank(builder.toString())) {
                            builder.append(trimmedText.replaceAll(" ", ""));
                        } else {
                            builder.append(trimmedText.replaceAll(" ", ""));
                        }
                    }
                }
            }
        }
        return builder.toString();
    }

    /**
     * Same shape as parseIdData, but each key gets a "_BARCODE" suffix, e.g. "Name" becomes
     * "Name_BARCODE", so barcode fields never overwrite OCR fields when the two are merged.
     */
    private HashMap parseBarcodeData(String barcodeData) {
        HashMap idDataHashMap = new HashMap<String, String>();
        if (!StringHelper.isBlank(barcodeData)) {
            JSONObject rootObject;
            try {
                rootObject = new JSONObject(barcodeData);
                JSONObject idDataObject = rootObject.getJSONObject("IDData");
                Iterator<String> idDataKeys = idDataObject.keys();
                while (idDataKeys.hasNext()) {
                    String key = idDataKeys.next();
                    String value = idDataObject.getString(key);
                    idDataHashMap.put(key + "_BARCODE", value);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return idDataHashMap;
    }

    /**
     * Puts both maps into one IDData object; null or empty maps add nothing. If any put throws,
     * IDData is not attached and an empty object comes back.
     */
    private JSONObject buildResultJson(HashMap idDataHashMap, HashMap idDataBarcodeHashMap) {
        JSONObject resultJson = new JSONObject();
        JSONObject idDataObject = new JSONObject();
        try {
            String value;
            if (idDataHashMap != null && idDataHashMap.size() > 0) {
                for (Object key : idDataHashMap.keySet()) {
                    // Values are XML-escaped even though they go into JSON, so "&" is stored as
                    // "&amp;".
                    value = StringEscapeUtils.escapeXml10((String) idDataHashMap.get((String) key));
                    idDataObject.put((String) key, value);
                }
            }

            if (idDataBarcodeHashMap != null && idDataBarcodeHashMap.size() > 0) {
                for (Object key : idDataBarcodeHashMap.keySet()) {
                    value = StringEscapeUtils.escapeXml10((String) idDataBarcodeHashMap.get((String) key));
                    idDataObject.put((String) key, value);
                }
            }

            resultJson.put("IDData", idDataObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Fires once after totalSeconds, e.g. 30 gives 30000 ms with a log line each second, and then
     * cancels the screen unless cancelTimer stops it first.
     */
    private void startCountdown(int totalSeconds) {
        countdownTimer = new CountDownTimer(totalSeconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                android.util.Log.d("FastFillActivity", "Timer:: barcode seconds remaining: " + millisUntilFinished / 1000);
            }

            public void onFinish() {
                android.util.Log.d("FastFillActivity", "Timer:: barcode done!");
                finishWithResult(ResponseStatusCode.OPERATION_CANCEL);
            }
        }.start();
    }

    /**
     * Builds the form-update request. The extracted document type, country and state come from the
     * extraction template when one exists, otherwise from the barcode XSLT, otherwise they are
     * empty. Text values are XML-escaped; productName is used as an element name, so it has to be
     * a valid XML name, and the additional-data, token and extracted-data fragments are inserted
     * as built.
     */
    protected String buildSubmitXml(String loginId, String applicationCode, String password, String merchantId, String productId, String productName, String additionalDataJson) {
        String additionDataXMLNode = CommonUtils.getAdditionDataXMLNode(additionalDataJson, loginId, merchantId, this);
        OCRLayoutDefs extractTemplate = GetTemplateInfoTask.isExtractTemplate(countryId, stateId, idType, GenerateXsltTask.convertImageType(idSide));
        XsltFormat xsltNodeForBarcode = GenerateXsltTask.getXsltNodeForBarcode(countryId, stateId, idType, GenerateXsltTask.convertImageType(idSide));
        String documentTypeCode;
        String countryCode;
        String state;
        if (extractTemplate != null) {
            documentTypeCode = extractTemplate.getDocumentTypeCode();
            countryCode = extractTemplate.getCountryCode();
            state = extractTemplate.getState();
        } else if (xsltNodeForBarcode != null) {
            documentTypeCode = xsltNodeForBarcode.getDocumentTypeId();
            countryCode = xsltNodeForBarcode.getCountryCode();
            state = xsltNodeForBarcode.getState();
        } else {
            documentTypeCode = "";
            state = "";
            countryCode = "";
        }
        StringBuilder builder = new StringBuilder("<ThirdPartyFormUpdateRQ><Security_Data><Unique_Data><Login_Data>");
        builder.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>").append("<Application_Code>" + StringEscapeUtils.escapeXml10(applicationCode) + "</Application_Code>")
                .append("</Login_Data></Unique_Data>").append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>")
                .append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>").append(GenerateTokenTask.buildAuthTokenXml()).append("</Security_Data><FormDetails>")
                .append("<FormKey>" + FormKeyManager.getFormKey() + "</FormKey>").append("<ProductId>" + StringEscapeUtils.escapeXml10(productId) + "</ProductId>")
                .append("<" + productName + ">").append("<IDmission_Image_Processing><Additional_Data>")
                .append(additionDataXMLNode).append("</Additional_Data><Offline_OCR_Data>")
                .append("<ID_Type>" + StringEscapeUtils.escapeXml10(idType) + "</ID_Type>").append("<ID_Country>" + StringEscapeUtils.escapeXml10(countryId) + "</ID_Country>")
                .append("<ID_State>" + StringEscapeUtils.escapeXml10(stateId) + "</ID_State>")
                .append("<Extracted_ID_Type>" + StringEscapeUtils.escapeXml10(documentTypeCode) + "</Extracted_ID_Type>")
                .append("<Extracted_ID_Country>" + StringEscapeUtils.escapeXml10(countryCode) + "</Extracted_ID_Country>")
                .append("<Extracted_State>" + StringEscapeUtils.escapeXml10(state) + "</Extracted_State>").append(buildExtractedDataXml())
                .append("</Offline_OCR_Data></IDmission_Image_Processing>").append("</" + productName + ">")
                .append("<Transition><Name>Draft</Name></Transition><SearchName>IDS_FINAL_SUBMIT</SearchName></FormDetails></ThirdPartyFormUpdateRQ>");
        return builder.toString();
    }

    /**
     * Converts each preview frame, measures light, focus and glare in the analysis region, and
     * shows a prompt for the first failing check. A good frame either drives the barcode scan or
     * is queued for the detection thread.
     */
    private class FrameAnalyzer implements FrameProcessor {
        @Override
        public void process(@NonNull Frame frame) {
            if (finished) {
                return; // stop processing after final success
            }
            try {
                ImageUtils2.releaseMat(frameMat);
                CommonUtils.callGC();
                // The frame bytes fill a single-channel Mat with half again as many rows as the
                // frame height, e.g. 720 rows become 1080, which is then converted into the
                // four-channel frameMat.
                Mat mat = new Mat(frame.getSize().height + frame.getSize().height / 2, frame.getSize().width, CvType.CV_8UC1);
                mat.put(0, 0, frame.getImage());
                Imgproc.cvtColor(mat, frameMat, 95, 4);
                ImageUtils2.releaseMat(mat);
                if (frameMat.empty()) {
                    // An empty conversion clears the drawn rectangles and skips the frame.
                    updateContours(new Vector(), frameMat);
                    return;
                }
                if (analysisRect == null) {
                    analysisRect = computeAnalysisRect(frameMat.width(), frameMat.height());
                }
                Mat newMat = new Mat();
                Mat trackingBoxMat = frameMat.submat(analysisRect);
                ImageUtils2.releaseMat(roiMat);
                // Cloned because trackingBoxMat is a view into frameMat and is released at the end
                // of this frame.
                roiMat = trackingBoxMat.clone();

                // Get Tracking box Top Left (TL) X,Y & Bottom Right (TL) X,Y based on Top and Left Percentage

                int topY = (int) (trackingBoxMat.width() * overlayView.getTopPercentage() / 100.0f);
                int leftX = (int) (trackingBoxMat.height() * overlayView.getLeftPercentage() / 100.0f);
                // The x offset comes from the box width times the top percentage and the y offset
                // from its height times the left percentage, trimmed equally on both sides: a 1280
                // by 706 box with 10 and 5 percent gives (128, 35) to (1152, 671).
                Point trackingBoxTopLeft = new Point(topY, leftX);
                Point trackingBoxBottomRight = new Point(trackingBoxMat.width() - topY, trackingBoxMat.height() - leftX);

                roiRect = new Rect(trackingBoxTopLeft, trackingBoxBottomRight);
                scanThread.setRoi(roiRect);
                Mat resizeMat = new Mat();
                Vector<Mat> resizeSplit = new Vector<>();
                // The whole box and the inner rectangle are both shrunk to a quarter and converted
                // to HSV; channel 2, the value channel, gives brightness for the box and sharpness
                // and glare for the inner part.
                Imgproc.resize(trackingBoxMat, resizeMat, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(resizeMat, resizeMat, Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(resizeMat, resizeMat, Imgproc.COLOR_BGR2HSV_FULL);
                Core.split(resizeMat, resizeSplit);
                Mat submat = trackingBoxMat.submat(roiRect);
                Mat submatResize = new Mat();
                Vector<Mat> submatSplit = new Vector<>();
                Imgproc.resize(submat, submatResize, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(submatResize, submatResize, Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(submatResize, submatResize, Imgproc.COLOR_BGR2HSV_FULL);
                Core.split(submatResize, submatSplit);
                int lightLevel = ImageUtils2.meanIntensity(resizeSplit.get(2));
                int focusScore = ImageUtils2.sharpnessScore(submatSplit.get(2));
                double glarePercentage = measureGlare(submatSplit.get(2), true, lightLevel, focusScore);
                DebugLogger.debug("FastFillActivity", "Threshold Light Score: " + lightLevel);
                DebugLogger.debug("FastFillActivity", "Threshold Focus Score: " + focusScore);
                DebugLogger.debug("FastFillActivity", "Threshold Glare% Score: " + glarePercentage);
                Log.d("SKIP_FOTO", "QUAD :::  Focus Score: " + focusScore);
                recordScores(lightLevel, focusScore, glarePercentage);
                // Checked in the order dark, blurry, glare, so only the first failing prompt shows
                // and the frame goes no further.
                if (lightLevel <= lightThreshold) {
                    showMessage(tooDarkMessage);
                } else if (focusScore <= focusThreshold) {
                    showMessage(outOfFocusMessage);
                } else if (glarePercentage > glareThreshold) {
                    showMessage(glareMessage);
                } else {
                    if (scanConfig.isBarcode) {
                        // A result left by an earlier background scan ends the screen on this
                        // frame.
                        if (!StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                            barcodeData = GenerateXsltTask.barcodeExtractData;
                            finishWithResult(ResponseStatusCode.SUCCESS);
                        } else if (!barcodeInProgress) {
                            croppedBitmap = ImageUtils2.yuvFrameToBitmap(frame);
                            croppedBitmap = ImageUtils2.rotateBitmap(croppedBitmap, 90);
                            // Trims the rotated frame top and bottom by the overlay's top
                            // percentage: a height of 1280 with 10 percent gives offset 128 and
                            // keeps rows 128 to 1151.
                            int offset = (int) (croppedBitmap.getHeight() * overlayView.getTopPercentage() / 100.0f);
                            croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, offset, croppedBitmap.getWidth(), croppedBitmap.getHeight() - (2 * offset));
                            barcodeInProgress = true;
                            new BarcodeExtractionTask(croppedBitmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        // The Mats are cloned because the originals are released below; the queued
                        // AnalysisResult keeps the clones for the detection thread.
                        AnalysisResult frameData = new AnalysisResult(trackingBoxMat.clone(), resizeMat.clone(), focusScore, lightLevel, glarePercentage);
                        frameQueue.add(frameData);
                    }
                }

                //Release memory
                ImageUtils2.releaseMat(resizeMat);
                // Frees this frame's temporaries; frameMat and roiMat are kept for the next frame.
                ImageUtils2.releaseMats(resizeSplit);
                ImageUtils2.releaseMat(trackingBoxMat);
                ImageUtils2.releaseMat(submatResize);
                ImageUtils2.releaseMats(submatSplit);
                ImageUtils2.releaseMat(submat);
                // Redraws with the detection thread's latest rectangles even when the frame failed
                // a quality check.
                updateContours(scanThread.getLastRects(), null);
            } catch (CvException ex) {
                // OpenCV and other errors are logged and the frame is dropped; the next frame
                // starts over.
                DebugLogger.error("FastFillActivity", "SkipImageProcessingFotoapparat.processFrame exc : " + ex);
            } catch (Exception ex) {
                DebugLogger.error("FastFillActivity", "SkipImageProcessingFotoapparat.processFrame exc : " + ex);
            }
        }
    }
}
