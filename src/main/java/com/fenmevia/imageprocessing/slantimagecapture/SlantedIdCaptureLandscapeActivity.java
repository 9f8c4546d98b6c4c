/*
 * Captures an ID document held at a slant, with Fotoapparat supplying preview frames and OpenCV
 * analysing them. onCreate reads thresholds and styling from the launching bundle and lays out the
 * overlay. onResume checks the camera permission, and startCamera then starts a
 * DocumentDetectionThread and the camera, whose frames reach PreviewFrameProcessor. Each frame is
 * scored for light, focus and glare, and the sides of a fixed slanted quad are searched for edges.
 * When the corners line up, the crop goes through onFrame to a preview screen. The resultSent flag
 * stops frame work once a result or exit is under way, and a capture button offers a manual path
 * to the same preview.
 */
package com.fenmevia.imageprocessing.slantimagecapture;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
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
import com.belralor.com.DebugLogger;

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
import java.util.concurrent.atomic.AtomicBoolean;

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
 * Implements the detection thread's QuadCallback so per-corner sharpness, focus, glare and quality
 * results land on the overlay. The frame callback runs on Fotoapparat's frame-processing thread
 * rather than the UI thread, so every view change it causes is posted with runOnUiThread.
 */
public class SlantedIdCaptureLandscapeActivity
        extends AppCompatActivity
        implements DocumentDetectionThread.QuadCallback {

    // ── Inner class ──────────────────────────────────────────────────

    /**
     * Frame processor passed to Fotoapparat.
     * Converts each preview frame to a Mat, crops it to the detection
     * region, runs quad edge detection, and fires onFrame when the
     * slant alignment checks pass.
     */
    private class PreviewFrameProcessor implements FrameProcessor {

        /**
         * Runs once per preview frame. It releases the previous frame and converts the new one,
         * computes the crop region once, and derives the inner cropRect from the overlay
         * percentages for the detection thread. In manual mode it stops there. Otherwise it scores
         * quality, detects edges around the slanted quad, checks corner alignment and calls
         * onFrame on success. Any OpenCV or other exception is logged, that frame is dropped, and
         * the next frame starts over.
         */
        @Override
        public void process(Frame frame) {
            // onFrame, finishWithStatus and the capture button set resultSent, and after that every
            // later frame is ignored, so only one result leaves this screen. onFrame clears the
            // flag again if delivery fails, which lets detection resume.
            if (resultSent) {
                return;
            }
            try {
                // Release previous frame mat
                ImageUtils2.releaseMat(frameMat);
                CommonUtils.callGC();
                frameMat = ImageUtils2.yuvFrameToMat(frame);

                // An empty conversion clears the drawn contours and skips all analysis. Returning
                // here also keeps a zero-sized frame away from computeCropRect, which divides by
                // the frame width and height.
                if (frameMat.empty()) {
                    showContours(new Vector(), frameMat);
                    return;
                }

                // The region is computed from the first non-empty frame and then reused, so it
                // assumes later frames keep the same size. computeCropRect yields the whole frame;
                // for example, 1280x720 gives Rect(0, 0, 1280, 720).
                if (cropRegion == null) {
                    cropRegion = computeCropRect(
                            frameMat.width(),
                            frameMat.height());
                }

                Mat unused = new Mat();
                Mat roiMat = frameMat.submat(cropRegion);
                // roiMat is a view into frameMat's pixels and is released at the end of this call,
                // so a deep copy is kept in cropMat. The capture button reads the last analysed
                // region from cropMat after frameMat has moved on to newer frames.
                Mat previousCropMat = cropMat;
                cropMat = roiMat.clone();
                ImageUtils2.releaseMat(previousCropMat);
                overlayView.referenceWidth = frameMat.width();
                overlayView.referenceHeight = frameMat.height();

                // The inner rectangle trims the overlay's left and top percentages from both sides
                // symmetrically, and the int casts truncate. Example: a 1280x720 region with 10%
                // left and 5% top gives offsets 128 and 36, so cropRect spans (128,36) to
                // (1152,684), which is 1024x648.
                int cropXRounded = (int) (roiMat.width()
                        * overlayView.getLeftPercentage() / 100.0f);
                int cropYRounded = (int) (roiMat.height()
                        * overlayView.getTopPercentage() / 100.0f);
                Point cropTopLeft = new Point(
                        cropXRounded, cropYRounded);
                Point cropBottomRight = new Point(
                        roiMat.width() - cropXRounded,
                        roiMat.height() - cropYRounded);
                cropRect = new Rect(cropTopLeft, cropBottomRight);
                // The detection thread is handed the fresh rectangle on every frame. startCamera
                // constructed it while cropRect was still null, so this call is where it first
                // receives a region.
                processingThread.setRoi(cropRect);

                // In manual capture mode only the capture button is shown
                if (manualCapture) {
                    showCaptureButton();
                    ImageUtils2.releaseMat(roiMat);
                    return;
                }

                // Downscale to 25% for fast quality analysis
                Mat smallMat = new Mat();
                Vector<Mat> channels = new Vector<>();
                Imgproc.resize(roiMat, smallMat,
                        new Size(), 0.25, 0.25,
                        Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(smallMat, smallMat,
                        Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(smallMat, smallMat,
                        Imgproc.COLOR_BGR2HSV_FULL);
                Core.split(smallMat, channels);

                // The same downscale and colour conversion is repeated on the inner cropRect only.
                // Focus and glare therefore reflect the document area, while light is measured
                // over the whole region.
                Mat cropSmallMat = roiMat.submat(cropRect);
                Mat cropSmallSmaller = new Mat();
                Vector<Mat> cropChannels = new Vector<>();
                Imgproc.resize(cropSmallMat, cropSmallSmaller,
                        new Size(), 0.25, 0.25,
                        Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(cropSmallSmaller, cropSmallSmaller,
                        Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(cropSmallSmaller, cropSmallSmaller,
                        Imgproc.COLOR_BGR2HSV_FULL);
                Core.split(cropSmallSmaller, cropChannels);

                // Collect quality metrics
                int lightScore = ImageUtils2.meanIntensity(
                        channels.get(2));
                int focusScore = ImageUtils2.sharpnessScore(
                        cropChannels.get(2));
                double glarePercent = measureGlare(
                        cropChannels.get(2), true,
                        lightScore, focusScore);

                DebugLogger.logInfo("SKIP_FOTO",
                        "Light Score: " + lightScore);
                DebugLogger.logInfo("SKIP_FOTO",
                        "Focus Score: " + focusScore);
                DebugLogger.logInfo("SKIP_FOTO",
                        "Glare% Score: " + glarePercent);
                Log.d("SKIP_FOTO", "QUAD :::  Focus Score: "
                        + focusScore);

                // The scores go to the debug text view, which bindViews hides unless SDK debugging
                // is enabled. The log lines above run in either case.
                showScores(lightScore, focusScore, glarePercent);

                showHintMessage(alignHintText);

                // Build the slant quad from the frame dimensions and ratios
                double quadTargetWidth = (int) Math.round(
                        frameMat.cols() * quadWidthRatio);
                // height = width / aspect ratio
                int quadTargetHeight = (int) Math.round(
                        quadTargetWidth / quadAspectRatio);

                // A fresh MatOfPoint2f has zero area, so the quad is built on the first analysed
                // frame only and then reused for every frame after. startCamera allocates a new
                // empty quadPoints, which makes the next start rebuild it with quadAngle.
                double quadArea = quadPoints.size().width
                        * quadPoints.size().height;
                if (quadArea == 0.0d) {
                    quadPoints = FrameUtils.buildSlantedQuad(
                            new Size(quadTargetWidth, quadTargetHeight),
                            frameMat.size(), quadAngle);
                }

                ArrayList<ScalableCornerBox> cornerSearchBoxes = new ArrayList<>();
                List<Point> quadCornerStarts = quadPoints.toList();
                // The search distance is a fixed fraction of the quad width: 832 × 0.078125 = 65
                // px, and the int cast truncates. The same value goes to detectEdges and to every
                // EdgeSegment drawn on the overlay.
                int detectionBoxDistance = (int) (quadTargetWidth * quadPaddingRatio);
                ArrayList<ScalableCornerBox> cornerSearchBoxes2 = new ArrayList<>();
                SlantEdgeDetector cornerDetector =
                        new SlantEdgeDetector(analysisScale);

                ArrayList<ScalableCornerBox> detectedCornerBoxes = cornerDetector.detectEdges(
                        frameMat,
                        quadCornerStarts,
                        detectionBoxDistance,
                        lineScoreThreshold
                );

                boolean edgesPassThreshold = true;
                // Each detected box stands for one side, drawn from corner cursor to the next
                // corner. `++cursor % size` increments first and then wraps, so with four corners
                // a cursor of 3 yields 4 % 4 = 0, closing the quad back at the first corner. That
                // increment is also what advances the loop. A side is valid only when its scale
                // strictly exceeds lineScoreThreshold, so 0.72 passes and 0.70 does not.
                int cursor = 0;
                while (cursor < detectedCornerBoxes.size()) {
                    ScalableCornerBox thisEdgeBox = detectedCornerBoxes
                            .get(cursor);
                    edgesPassThreshold = thisEdgeBox.scale
                            > lineScoreThreshold
                            && edgesPassThreshold;
                    boolean edgeValid = thisEdgeBox.scale
                            <= lineScoreThreshold? false: true;
                    overlayView.quadSegments.add(
                            new Segment(
                                    edgeValid,
                                    quadCornerStarts.get(cursor),
                                    quadCornerStarts.get(
                                            ++cursor
                                                    % quadCornerStarts.size()),
                                    detectionBoxDistance));
                    overlayView.cornerPoints =
                            cornerDetector.corners;
                }

                // Corners are read by position 0–3 in the order these names give. If the detector
                // returns fewer than four, the get throws, the generic catch below logs it, and
                // the frame is dropped.
                Point detectedTopLeft = cornerDetector.corners.get(0);
                Point detectedTopRight = cornerDetector.corners.get(1);
                Point detectedBottomRight = cornerDetector.corners.get(2);
                Point detectedBottomLeft = cornerDetector.corners.get(3);

                // The checks go by the code. topAligned requires the top-left and bottom-left y
                // values to differ by less than 15 px. bottomAligned applies the same test to
                // top-right and bottom-right y. Both bounds are exclusive: y values of 212 and 220
                // (a gap of 8) pass, while 235 and 220 (a gap of exactly 15) fail. leftWidth is
                // bottom-left x minus bottom-right x, and rightWidth is top-right x minus top-left
                // x.
                double topAlignY = detectedBottomLeft.y;
                double bottomAlignY = detectedBottomRight.y;
                double bottomAlignLow = bottomAlignY - 15.0;
                double bottomAlignHigh = bottomAlignY + 15.0;
                double leftWidth = detectedBottomLeft.x
                        - detectedBottomRight.x;
                double rightWidth = detectedTopRight.x
                        - detectedTopLeft.x;

                // topAligned
                boolean topAligned =
                        topAlignY - 15.0 < detectedTopLeft.y
                                && topAlignY + 15.0 > detectedTopLeft.y;

                // bottomAligned
                boolean bottomAligned =
                        bottomAlignLow < detectedTopRight.y
                                && bottomAlignHigh > detectedTopRight.y;

                // rightLeftAligned: the shorter width must exceed 70% of the longer one
                double shortSide;
                // Both widths must be positive, and the shorter must exceed 70% of the longer.
                // Widths of 300 and 400 pass because 300 > 280; widths of 270 and 400 fail. A zero
                // or negative width leaves rightLeftAligned false whatever the other width is.
                double longSide;
                boolean rightLeftAligned = false;
                if (leftWidth > 0.0 && rightWidth > 0.0) {
                    shortSide = leftWidth;
                    longSide = rightWidth;
                    if (leftWidth > rightWidth) {
                        shortSide = rightWidth;
                        longSide = leftWidth;
                    }

                    if (shortSide > longSide * 0.7) {
                        rightLeftAligned = true;
                    }
                }

                Log.d("SLANT", "SLANT Upper: " + topAligned + " Lower: " + bottomAligned + " RightLeft: " + rightLeftAligned);

                // Delivery depends only on the three alignment checks; the light, focus and glare
                // scores travel along as metadata in the AnalysisResult, with empty mats in its
                // image slots. onDocumentState recolours the overlay first. onFrame then receives
                // the inner crop of cropMat and sets resultSent, so the next frame returns at the
                // top.
                if (topAligned && bottomAligned && rightLeftAligned) {
                    onDocumentState(true);
                    onFrame(cropMat.submat(cropRect), new AnalysisResult(new Mat(), new Mat(), focusScore, lightScore, glarePercent));
                }

                // These per-frame temporaries are released on both the success and failure paths.
                // frameMat is kept until the next frame replaces it, and cropMat is kept for the
                // capture button and released in onPause.
                ImageUtils2.releaseMat(smallMat);
                ImageUtils2.releaseMats(channels);
                ImageUtils2.releaseMat(roiMat);
                ImageUtils2.releaseMat(cropSmallSmaller);
                ImageUtils2.releaseMats(cropChannels);
                ImageUtils2.releaseMat(cropSmallMat);

                // Render contour overlay on screen
                showContours(
                        processingThread.getLastRects(),
                        null
                );

            } catch (CvException cv) {
                // An OpenCV error is logged like any other exception and the frame is dropped.
                // Nothing is retried, because the next preview frame runs the whole pipeline
                // again.
                DebugLogger.error("SKIP_FOTO",
                        "SlantedIdCaptureLandscapeActivity.processFrame exc : " + cv);
            } catch (Exception exc) {
                DebugLogger.error("SKIP_FOTO",
                        "SlantedIdCaptureLandscapeActivity.processFrame exc : " + exc);
            }
        }
    }

    // ── Layout & view references ─────────────────────────────────────

    private CameraView cameraView;
    private OverlayView overlayView;
    private ImageView previewImage;
    private TextView debugTextView;
    private ImageButton captureButton;
    private ImageButton exitButton;
    private ImageButton exitPortraitButton;
    private ImageButton resizeOutlineButton;

    // Hint and title text views
    private TextView headerLandscapeView;
    private TextView centerHintView;
    private TextView centerHintView2;
    private TextView bottomLandscapeView2;
    private TextView bottomLandscapeView1;
    private TextView hintView2;

    private TextView headerTitleView;
    private TextView headerPortraitView2;
    private TextView centerPortraitView;
    private TextView titleView2;
    private TextView bottomPortraitView1;
    private TextView bottomPortraitView2;

    private View processingLayout;
    private ProgressDialog progressDialog;
    private ImageView titleImageView;

    // ── Fotoapparat camera ───────────────────────────────────────────

    private Fotoapparat fotoapparat;

    // ── OpenCV Mats ──────────────────────────────────────────────────

    private Mat mainMat;
    private Mat auxMat;
    private Mat frameMat;  // most recent Fotoapparat preview frame
    /**
     * Holds a deep copy of the last analysed region. The capture button crops it with cropRect,
     * and onPause releases it.
     */
    private Mat cropMat;
    /**
     * Holds the corner points of the slanted search quad. It is built once, when its area is zero,
     * and reset by startCamera.
     */
    private MatOfPoint2f quadPoints;

    // ── Detection region & processing thread ─────────────────────────

    private Rect cropRegion;
    /**
     * The inner document area inside cropRegion, recomputed each frame from the overlay
     * percentages and shared with the detection thread.
     */
    private Rect cropRect;
    private DocumentDetectionThread processingThread;
    private AtomicBoolean processingFlag =
            new AtomicBoolean(false);
    /**
     * Released in onPause together with the other mats.
     */
    private Vector contours = new Vector();

    // ── Screen & template geometry ───────────────────────────────────

    private int screenWidth;
    private int screenHeight;
    private float previewRatio;
    private Camera.Size previewSize = null;

    /**
     * These defaults can be overridden by the bundle. onCreate copies them into templateSpec,
     * which sizes the overlay template and the scaling of a manually captured photo.
     */
    private int templateWidth = 1170;
    private int templateHeight = 830;

    // ── Timing & capture state ───────────────────────────────────────

    private int timeoutSeconds = 30;
    /**
     * Manual-capture flag. When true, every frame just shows the capture button and skips
     * analysis, and no timeout timer is created.
     */
    private boolean manualCapture = false;
    private boolean resultReady = false;
    /**
     * Set once a result is being delivered or the screen is exiting; the frame processor checks it
     * first on every frame.
     */
    private boolean resultSent = false;
    private Timer timeoutTimer;

    // ── Image type & activity config ─────────────────────────────────

    private boolean isPortrait = true;
    private String imageType;
    /**
     * The launching bundle, forwarded unchanged to the preview or snippet screen.
     */
    private Bundle skipBundle;
    /**
     * Capture metadata built by ImagePreviewActivity.buildMetaDataJson, passed to the preview
     * screen as a string.
     */
    private JSONObject imageConfig = new JSONObject();

    // ── Thresholds ───────────────────────────────────────────────────

    private int minLightScore = 60;
    private int minFocusScore = 15;
    private int minGlareScore = 25;

    /**
     * Passed to the detection thread's constructor in startCamera.
     */
    private int lineSpacing = 5;

    // ── Quality state ────────────────────────────────────────────────

    private int lastLight = 0;
    private int lastFocus = 0;

    // ── Edge detection thresholds ────────────────────────────────────

    /** Minimum edge score for a side of the quad to count as detected. */
    double lineScoreThreshold = 0.7;
    /** Target quad width as a fraction of frame width. */
    private double quadWidthRatio = 0.65;
    /** Target quad width/height ratio. */
    private double quadAspectRatio = 1.80;
    /** Edge search distance as a fraction of quad width. */
    double quadPaddingRatio = 0.078125; // 25/320
    /** Slant angle passed to the quad builder. */
    private double quadAngle = 35;

    /**
     * Passed to the SlantEdgeDetector constructor on every analysed frame.
     */
    private double analysisScale = 0.25;

    // ── Labels ───────────────────────────────────────────────────────

    private String lightLabel;
    private String focusLabel;
    private String glareLabel;
    private String tooDarkHintText;
    private String alignHintText;
    private String tooMuchGlareHintText;
    private String outOfFocusHintText;
    private String pageTitleText;

    // ── Style / customisation fields ────────────────────────────────

    private String idOutlineColor = "FFAD36";
    private String detectedOutlineColor = "6EB24C";
    private String outsideOutlineColor = "487D95";
    private String detectedOutsideOutlineColor = "487D95";
    private String backButtonColor = "487D95";
    private String textLabelColor = "FFFFFF";
    private String headerTextColor = "FFFFFF";
    private String headerTextSize = "";
    private String textLabelSize = "";

    /**
     * Alphas run from 0 to 1 and are multiplied by 255 when applied to paints.
     */
    private float outlineAlpha = 1.0f;
    private float detectedOutlineAlpha = 1.0f;
    private float outsideOutlineAlpha = 1.0f;
    private float detectedOutsideOutlineAlpha = 1.0f;
    private float backButtonAlpha = 1.0f;
    private float textLabelAlpha = 1.0f;
    private float headerTextAlpha = 1.0f;
    private float borderThickness;
    private String borderType = "Thick";

    /**
     * Parsed from detectedOutsideOutlineColor and applied by onDocumentState when a document is
     * detected. It stays 0 when that string is blank or fails to parse.
     */
    private int detectedOutsideOutlineColorValue = 0;

    private float defaultAlpha = 0.0f;
    private String[] tabletModels =
            {"SM-T355Y", "KOB-L09"};
    private double deviceScreenSize;
    /**
     * Persisted under the preference key ID_CAPTURE_OUTLINE_SIZE and toggled by the resize button,
     * which bindViews hides.
     */
    private boolean outlineExpanded = true;

    private String typefaceType = "DEFAULT";
    private String headerTypefaceType = "DEFAULT";
    private int typefaceStyle = Typeface.NORMAL;
    private int headerTypefaceStyle = Typeface.NORMAL;

    /**
     * Template size with the width stored as denominator and the height as numerator, used by the
     * overlay and by computeTemplateRect.
     */
    private FormKeyManager templateSpec;

    /**
     * State object shared with the processing thread.
     */
    private ProcessingState sdkResultHolder = new ProcessingState();

    /**
     * Computed bounding rectangle of the drawn template overlay.
     */
    private Rect templateRect;

    // ── Lifecycle ────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtils.updateLanguage(
                getBaseContext(), ImageProcessingSDK.getLanguage());

        // Keep the screen on and go full screen
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The layout must be set before bindViews looks up its views below.
        setContentView(R.layout.skip_image_processing_fotoapparat);
        getSupportActionBar().hide();
        deviceScreenSize = CommonUtils.getDeviceScreenSize(
                SlantedIdCaptureLandscapeActivity.this);

        // Records the start time that later metadata pairs with CommonUtils.getEndTime.
        CommonUtils.markStartTime();

        // Read device display metrics
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // A fixed ratio passed to layoutOverlay as its offset argument.
        previewRatio = 0.8f;

        // Unpack configuration bundle from the host intent.
        skipBundle = getIntent().getBundleExtra(
                "SKIP_IMAGE_PROCESSING_BUNDLE");
        imageType = skipBundle
                .getString(WebConstants.IMAGE_TYPE);
        templateWidth = skipBundle
                .getInt(WebConstants.TEMPLATE_WIDTH, templateWidth);
        templateHeight = skipBundle
                .getInt(WebConstants.TEMPLATE_HEIGHT, templateHeight);
        manualCapture = skipBundle
                .getBoolean(WebConstants.MANUAL_CAPTURE, manualCapture);
        timeoutSeconds = skipBundle
                .getInt(WebConstants.CAPTURE_TIMEOUT, timeoutSeconds);
        minLightScore = skipBundle
                .getInt(WebConstants.MIN_LIGHT_THRESHOLD, minLightScore);
        minFocusScore = skipBundle
                .getInt(WebConstants.MIN_FOCUS_THRESHOLD, minFocusScore);
        minGlareScore = skipBundle
                .getInt(WebConstants.MIN_GLARE_THRESHOLD, minGlareScore);
        lineSpacing = skipBundle
                .getInt(WebConstants.LINE_SPACING, lineSpacing);
        isPortrait = skipBundle
                .getBoolean(WebConstants.PORTRAIT_MODE, isPortrait);

        // Styling / customisation parameters from bundle extras.
        idOutlineColor = skipBundle.getString(
                "ID_OUTLINE_COLOR",
                idOutlineColor);
        outlineAlpha = skipBundle.getFloat(
                "ID_OUTLINE_ALPHA",
                outlineAlpha);
        detectedOutlineColor = skipBundle.getString(
                "DETECTED_ID_OUTLINE_COLOR",
                detectedOutlineColor);
        detectedOutlineAlpha = skipBundle.getFloat(
                "DETECTED_ID_OUTLINE_ALPHA",
                detectedOutlineAlpha);
        outsideOutlineColor = skipBundle.getString(
                "ID_OUTSIDE_OUTLINE_COLOR",
                outsideOutlineColor);
        outsideOutlineAlpha = skipBundle.getFloat(
                "ID_OUTSIDE_OUTLINE_ALPHA",
                outsideOutlineAlpha);
        detectedOutsideOutlineColor =
                skipBundle.getString(
                        "DETECTED_ID_OUTSIDE_OUTLINE_COLOR",
                        detectedOutsideOutlineColor);
        detectedOutsideOutlineAlpha =
                skipBundle.getFloat(
                        "DETECTED_ID_OUTSIDE_OUTLINE_ALPHA",
                        detectedOutsideOutlineAlpha);
        typefaceType = skipBundle.getString(
                "TYPEFACE_TYPE",
                typefaceType);
        typefaceStyle = skipBundle.getInt(
                "TYPEFACE_STYLE",
                typefaceStyle);
        backButtonColor = skipBundle.getString(
                "BACK_BUTTON_COLOR",
                backButtonColor);
        backButtonAlpha = skipBundle.getFloat(
                "BACK_BUTTON_COLOR_ALPHA",
                backButtonAlpha);
        textLabelColor = skipBundle.getString(
                "TEXT_LABEL_COLOR",
                textLabelColor);
        textLabelAlpha = skipBundle.getFloat(
                "TEXT_LABEL_ALPHA",
                textLabelAlpha);
        headerTextColor = skipBundle.getString(
                "HEADER_TEXT_LABEL_COLOR",
                headerTextColor);
        headerTextAlpha = skipBundle.getFloat(
                "HEADER_TEXT_LABEL_ALPHA",
                headerTextAlpha);
        headerTextSize = skipBundle.getString(
                "HEADER_TEXT_LABEL_SIZE",
                headerTextSize);
        textLabelSize = skipBundle.getString(
                "TEXT_LABEL_SIZE",
                textLabelSize);
        headerTypefaceType = skipBundle.getString(
                "HEADER_TYPEFACE_TYPE",
                headerTypefaceType);
        headerTypefaceStyle = skipBundle.getInt(
                "HEADER_TYPEFACE_STYLE",
                headerTypefaceStyle);
        borderType = skipBundle.getString(
                "ID_CAPTURE_BORDER",
                borderType);

        // Build the template overlay specification.
        templateSpec = new FormKeyManager();
        // The template width is stored as the denominator and the height as the numerator, so
        // later code reading numerator and denominator gets height and width in that order.
        templateSpec.denominator = templateWidth;
        templateSpec.numerator = templateHeight;

        // Release any previously captured bitmap.
        if (SkipImageProcessingActivity
                .capturedBitmap != null
                && !SkipImageProcessingActivity
                .capturedBitmap.isRecycled()) {
            SkipImageProcessingActivity
                    .capturedBitmap.recycle();
        }

        // setLabels must run before bindViews, which writes pageTitleText into the title view.
        // layoutOverlay comes last because it uses the overlay and hint views, and it posts its
        // work to the UI thread.
        setLabels();
        bindViews();
        layoutOverlay(screenWidth, screenHeight,
                templateSpec, previewRatio);

    }

    @Override
    protected void onPause() {
        // All cleanup steps share one try, so a throw at any step skips the steps after it and is
        // only logged. The camera is stopped first so no new frame touches the mats while they are
        // released. The detection thread is signalled through its running flag, and the shared
        // state is reset for the next start.
        super.onPause();
        try {
            if (fotoapparat != null) {
                fotoapparat.stop();
            }
            ImageUtils2.releaseMat(mainMat);
            ImageUtils2.releaseMat(auxMat);
            ImageUtils2.releaseMats(contours);
            ImageUtils2.releaseMat(cropMat);

            sdkResultHolder.clear();
            processingThread.running.set(false);
            CommonUtils.callGC();
        } catch (Throwable throwable) {
            DebugLogger.error("SKIP_FOTO",
                    "SlantedIdCaptureLandscapeActivity.onPause exc : "
                            + throwable);
        }
    }

    @Override
    protected void onDestroy() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Request code 0 matches the request made in onResume. An empty grantResults array, as
        // delivered when the request is interrupted, is ignored and the screen stays open without
        // a camera.
        if (requestCode == 0 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // onResume follows this callback and starts the camera itself.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    startCamera();
                }
            } else {
                finishWithStatus(
                        ResponseStatusCode.PERMISSION_NOT_GRANTED);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Granted starts the camera at once; otherwise permission is requested and
        // onRequestPermissionsResult continues, finishing with PERMISSION_NOT_GRANTED on a refusal.
        if (ContextCompat.checkSelfPermission(
                SlantedIdCaptureLandscapeActivity.this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    SlantedIdCaptureLandscapeActivity.this,
                    new String[]
                            {Manifest.permission.CAMERA}, 0);
        } else {
            startCamera();
        }
    }

    /**
     * Each text prefers the SDK's label for its key and falls back to the bundled string resource
     * when that label is blank. Proof-of-address captures get a different default page title from
     * all other image types.
     */
    private void setLabels() {
        lightLabel = !StringHelper.isBlank(
                ImageProcessingSDK
                        .getLabelForKey("light"))
                ? ImageProcessingSDK
                .getLabelForKey("light")
                : getString(R.string.light);
        focusLabel = !StringHelper.isBlank(
                ImageProcessingSDK
                        .getLabelForKey("focus"))
                ? ImageProcessingSDK
                .getLabelForKey("focus")
                : getString(R.string.focus);
        glareLabel = !StringHelper.isBlank(
                ImageProcessingSDK
                        .getLabelForKey("glare"))
                ? ImageProcessingSDK
                .getLabelForKey("glare")
                : getString(R.string.glare);
        alignHintText = !StringHelper.isBlank(
                ImageProcessingSDK.getLabelForKey(
                        "align_document_img_capture"))
                ? ImageProcessingSDK.getLabelForKey(
                "align_document_img_capture")
                : getString(R.string.align_document_img_capture);
        tooDarkHintText = !StringHelper.isBlank(
                ImageProcessingSDK.getLabelForKey(
                        "subject_is_too_dark_img_capture"))
                ? ImageProcessingSDK.getLabelForKey(
                "subject_is_too_dark_img_capture")
                : getString(R.string.subject_is_too_dark_img_capture);
        outOfFocusHintText = !StringHelper.isBlank(
                ImageProcessingSDK.getLabelForKey(
                        "out_of_focus_img_capture"))
                ? ImageProcessingSDK.getLabelForKey(
                "out_of_focus_img_capture")
                : getString(R.string.out_of_focus_img_capture);
        tooMuchGlareHintText = !StringHelper.isBlank(
                ImageProcessingSDK.getLabelForKey(
                        "too_much_glare_img_capture"))
                ? ImageProcessingSDK.getLabelForKey(
                "too_much_glare_img_capture")
                : getString(R.string.too_much_glare_img_capture);
        if (imageType.equalsIgnoreCase(
                ImageType.POA_IMAGE.toString())) {
            pageTitleText = !StringHelper.isBlank(
                    ImageProcessingSDK
                            .getLabelForKey(
                                    "page_title_image_capture"))
                    ? ImageProcessingSDK
                    .getLabelForKey(
                            "page_title_image_capture")
                    : getString(R.string.address_capturing_identification);
        } else {
            pageTitleText = !StringHelper.isBlank(
                    ImageProcessingSDK
                            .getLabelForKey(
                                    "page_title_image_capture"))
                    ? ImageProcessingSDK
                    .getLabelForKey(
                            "page_title_image_capture")
                    : getString(R.string.capturing_identification);
        }
    }

    // ── Camera lifecycle ─────────────────────────────────────────────

    private void startCamera() {
        // A new detection thread is created and started on every call, and onResume calls this
        // each time the screen resumes. cropRect is still null on the first start; the frame
        // processor supplies it later through setRoi.
        processingThread =
                new DocumentDetectionThread(
                        sdkResultHolder,
                        this,
                        cropRect,
                        minFocusScore,
                        minGlareScore,
                        lineSpacing,
                        false,
                        null, 0, false, false, 0, false, false);
        processingThread.setPriority(Thread.MAX_PRIORITY);
        processingThread.start();
        processingThread.outputHeight = screenHeight;
        processingThread.outputWidth = screenWidth;
        processingThread.rotated = false;

        try {
            // The mats and the camera are created only when a back camera exists and OpenCV
            // initialises. When OpenCVLoader.initDebug fails, no camera is built on this call.
            // Fresh mats, including an empty quadPoints, make the first frame rebuild the quad.
            if (DeviceConfig.getBackCameraId() > -1) {
                if (OpenCVLoader.initDebug()) {
                    mainMat = new Mat();
                    cropMat = new Mat();
                    frameMat = new Mat();
                    quadPoints = new MatOfPoint2f();
                    initFotoapparat();
                }
            } else {
                Toast.makeText(
                        SlantedIdCaptureLandscapeActivity.this,
                        getString(R.string.back_camera_not_found),
                        Toast.LENGTH_LONG).show();
            }
            // This also restarts a camera built on an earlier call, so a resume after onPause
            // starts the existing Fotoapparat again.
            if (fotoapparat != null) {
                fotoapparat.start();
            }

        } catch (Throwable throwable) {
            // Any failure during camera setup is logged and reported with the same
            // back-camera-not-found message as a missing camera.
            DebugLogger.error("SKIP_FOTO",
                    "SlantedIdCaptureLandscapeActivity.onResume exc : "
                            + throwable);
            Toast.makeText(
                    SlantedIdCaptureLandscapeActivity.this,
                    getString(R.string.back_camera_not_found),
                    Toast.LENGTH_LONG).show();
        }
    }

    // ── Fotoapparat setup ────────────────────────────────────────────

    private void initFotoapparat() {
        fotoapparat = buildFotoapparat();
    }

    /** Shows the progress dialog with the custom layout. */
    private void showProgressDialog() {
        // Any exception from showing the dialog is logged and ignored, so a dialog failure never
        // stops the photo capture that follows.
        try {
            progressDialog.show();
            progressDialog.setContentView(R.layout.custom_progress_dialog);
        } catch (Exception ex) {
            Log.d("SKIP_FOTO", "" + ex);
        }
    }

    /** Shows the expand or compress icon on the resize button. */
    private void updateResizeButton() {
        // The icon reflects the stored preference: expanded shows the expand icon and collapsed
        // shows the compress icon, both on a transparent background.
        if (outlineExpanded) {
            resizeOutlineButton.setBackgroundColor(Color.TRANSPARENT);
            resizeOutlineButton.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.expand));
        } else {
            resizeOutlineButton.setBackgroundColor(Color.TRANSPARENT);
            resizeOutlineButton.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.compress));
        }
    }

    /** Makes the manual capture button visible (UI thread). */
    private void showCaptureButton() {
        // This can be called from the frame thread on every frame in manual mode, or from the
        // timeout Timer's thread, so the visibility change is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                captureButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void bindViews() {
        // Lookups assume the shared layout set in onCreate; several fields assigned here are
        // reassigned further down according to the SDK's alignment settings.
        cameraView = (CameraView) findViewById(R.id.camera_view);
        previewImage = (ImageView) findViewById(R.id.camera_preview_image);
        overlayView = (OverlayView) findViewById(R.id.overlay_view);
        // Puts the overlay into its slanted-document drawing mode.
        overlayView.hideCorners = true;
        centerHintView = (TextView) findViewById(R.id.center_textview_1);
        centerHintView2 = (TextView) findViewById(R.id.center_textview_2);
        exitButton = (ImageButton) findViewById(R.id.exit);
        exitPortraitButton = (ImageButton) findViewById(R.id.exit_portrait);
        processingLayout = findViewById(R.id.processingDocumentLayout);
        ImageView titleImageTop =
                (ImageView) findViewById(R.id.page_title_image_header);
        ImageView titleImageCenter =
                (ImageView) findViewById(R.id.page_title_image_header1);
        ImageView titleImageBottom =
                (ImageView) findViewById(R.id.page_title_image_header2);
        ImageView portraitTitleImageTop =
                (ImageView) findViewById(R.id.portrait_page_title_image_header1);
        ImageView portraitTitleImageBottom =
                (ImageView) findViewById(R.id.portrait_page_title_image_header2);
        bottomPortraitView1 = (TextView) findViewById(R.id.bottom_portrait_textview1);
        centerPortraitView = (TextView) findViewById(R.id.center_portrait_textview1);
        bottomPortraitView2 = (TextView) findViewById(R.id.bottom_portrait_textview2);
        headerPortraitView2 = (TextView) findViewById(R.id.header_portrait_textview2);
        headerTitleView = (TextView) findViewById(R.id.header_portrait_textview1);
        bottomLandscapeView2 = (TextView) findViewById(R.id.bottom_landscape_txtview_2);
        bottomLandscapeView1 = (TextView) findViewById(R.id.bottom_landscape_txtview_1);
        headerLandscapeView = (TextView) findViewById(R.id.header_landscape_textview2);
        TextView poweredByPortraitLabel =
                (TextView) findViewById(R.id.powered_by_label_portrait);
        TextView poweredByLandscapeLabel =
                (TextView) findViewById(R.id.powered_by_label_landscape);
        resizeOutlineButton =
                (ImageButton) findViewById(R.id.resize_outline_window_button);
        // The resize button is hidden, although its click handler and preference are still wired
        // below.
        resizeOutlineButton.setVisibility(View.GONE);
        if (isPortrait) {
            poweredByPortraitLabel.setVisibility(View.VISIBLE);
        } else {
            poweredByLandscapeLabel.setVisibility(View.VISIBLE);
        }
        // Portrait and landscape use different exit buttons and debug text views. In landscape,
        // headerTitleView is also switched to the landscape header before the title alignment
        // below can reassign it.
        if (isPortrait) {
            exitButton.setVisibility(View.GONE);
            exitPortraitButton.setVisibility(View.VISIBLE);
            debugTextView = (TextView) findViewById(R.id.bottom_portrait_textview3);
        } else {
            exitButton.setVisibility(View.VISIBLE);
            exitPortraitButton.setVisibility(View.GONE);
            debugTextView = (TextView) findViewById(R.id.bottom_landscape_txtview_3);
            headerTitleView = (TextView) findViewById(R.id.header_landscape_textview1);
        }
        // The progress dialog has a transparent, indeterminate window and cannot be cancelled, so
        // the user cannot dismiss it while a full photo is being converted.
        progressDialog = new ProgressDialog(this);
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Title image placement
        boolean titleImageOnTop =
                ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Top");
        Bitmap bottomTitleBitmap = null;
        if (titleImageOnTop) {
            Bitmap topTitleBitmap;
            if (isPortrait) {
                if (ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                    topTitleBitmap = ImageUtils2.rotateBitmap(
                            ImageProcessingSDK.getTitleImageCaptureBitmap(), 270);
                } else {
                    topTitleBitmap = null;
                }
                titleImageView = portraitTitleImageTop;
            } else {
                topTitleBitmap = ImageProcessingSDK.getTitleImageCaptureBitmap();
                titleImageView = titleImageTop;
            }
            if (topTitleBitmap != null) {
                titleImageView.setImageBitmap(topTitleBitmap);
            }
        }
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Center")) {
            titleImageView = titleImageCenter;
            if (isPortrait) {
                titleImageCenter.setRotation(270.0f);
            }
            if (ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                titleImageView.setImageBitmap(
                        ImageProcessingSDK.getTitleImageCaptureBitmap());
            }
        }
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Bottom")) {
            if (isPortrait) {
                if (ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                    bottomTitleBitmap = ImageUtils2.rotateBitmap(
                            ImageProcessingSDK.getTitleImageCaptureBitmap(), 270);
                }
                titleImageView = portraitTitleImageBottom;
            } else {
                bottomTitleBitmap = ImageProcessingSDK.getTitleImageCaptureBitmap();
                titleImageView = titleImageBottom;
            }
            if (bottomTitleBitmap != null) {
                titleImageView.setImageBitmap(bottomTitleBitmap);
            }
        }

        // Title text placement
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Top")) {
            titleView2 = headerTitleView;
        }
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Center")) {
            titleView2 = centerHintView2;
            headerTitleView = centerPortraitView;
        }
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Bottom")) {
            titleView2 = bottomLandscapeView1;
            headerTitleView = bottomPortraitView1;
        }
        Typeface headerTypeface = TextStyles.parseTypeface(headerTypefaceType);
        headerTitleView.setTypeface(headerTypeface, headerTypefaceStyle);
        titleView2.setTypeface(headerTypeface, headerTypefaceStyle);

        // Hint text placement
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Top")) {
            hintView2 = headerLandscapeView;
            centerHintView = headerPortraitView2;
        }
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Center")) {
            hintView2 = centerHintView;
        }
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Bottom")) {
            hintView2 = bottomLandscapeView2;
            centerHintView = bottomPortraitView2;
        }
        Typeface hintTypeface = TextStyles.parseTypeface(typefaceType);
        centerHintView.setTypeface(hintTypeface, typefaceStyle);
        hintView2.setTypeface(hintTypeface, typefaceStyle);

        if (!ImageProcessingSDK.isEnableDebug()) {
            debugTextView.setVisibility(View.GONE);
        }

        // Both exit buttons report IMAGE_NOT_CAPTURED, the only status for which finishWithStatus
        // notifies a listener.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithStatus(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });
        exitPortraitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithStatus(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });

        // The stored preference overrides the field's default before the resize button's icon is
        // chosen.
        outlineExpanded = PreferenceUtils.getPreference(
                this, "ID_CAPTURE_OUTLINE_SIZE", outlineExpanded);
        resizeOutlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                outlineExpanded = !outlineExpanded;
                PreferenceUtils.setPreference(
                        SlantedIdCaptureLandscapeActivity.this,
                        "ID_CAPTURE_OUTLINE_SIZE", outlineExpanded);
                updateResizeButton();
            }
        });

        captureButton = (ImageButton) findViewById(R.id.capture_btn);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Use the last preview frame when one is available
                    try {
                        // The fast path reuses the last analysed region. cropMat is non-empty only
                        // after at least one frame has been processed since startCamera allocated
                        // it. The region is cropped with cropRect, rotated 90 degrees in portrait,
                        // tagged "N" with no scores, and sent to the preview. A CvException here
                        // falls through to taking a full photo instead.
                        if (!cropMat.empty()) {
                            Bitmap croppedBitmap = ImageUtils2.matToBitmapArgb(
                                    cropMat.submat(cropRect));
                            Bitmap previewBitmap = isPortrait
                                    ? ImageUtils2.rotateBitmap(croppedBitmap, 90)
                                    : croppedBitmap;
                            imageConfig = ImagePreviewActivity.buildMetaDataJson(
                                    null, null, null, "N",
                                    String.valueOf(CommonUtils.getEndTime()));
                            resultSent = true;
                            openPreview(previewBitmap);
                            return;
                        }
                    } catch (CvException cv) {
                        DebugLogger.logInfo("SKIP_FOTO", "captureButton exc: " + cv);
                    }
                    // Otherwise take a full photo
                    showProgressDialog();
                    PhotoResult photoResult = fotoapparat.takePicture();
                    fotoapparat.stop();
                    photoResult.toBitmap().whenDone(new WhenDoneListener<BitmapPhoto>() {
                        @Override
                        public void whenDone(BitmapPhoto photo) {
                            Bitmap photoBitmap;
                            if (photo != null && (photoBitmap = photo.bitmap) != null) {
                                // The photo is compressed through a base64 round trip to stay
                                // under ImageUtils2.sizeLimit, then cropped to the centred
                                // template rectangle for the compressed size. It is scaled to
                                // numerator wide by denominator high; with the default template
                                // that is 830 wide and 1170 high.
                                Bitmap compressed = ImageUtils2.decodeBase64ToBitmap(
                                        ImageUtils2.compressToSizeBase64(
                                                SlantedIdCaptureLandscapeActivity.this,
                                                photoBitmap, ImageUtils2.sizeLimit));
                                Rect rect = computeTemplateRect(compressed.getWidth(),
                                        compressed.getHeight(), templateSpec);
                                Bitmap scaled = Bitmap.createScaledBitmap(
                                        Bitmap.createBitmap(compressed, rect.x, rect.y,
                                                rect.width, rect.height),
                                        templateSpec.numerator,
                                        templateSpec.denominator, true);
                                imageConfig = ImagePreviewActivity.buildMetaDataJson(
                                        null, null, null, "N",
                                        String.valueOf(CommonUtils.getEndTime()));
                                openPreview(scaled);
                                dismissProgressDialog();
                            } else {
                                // A missing photo or bitmap closes the dialog and shows a toast.
                                // The camera starts again, so the user can retry.
                                dismissProgressDialog();
                                Toast.makeText(SlantedIdCaptureLandscapeActivity.this,
                                        R.string.unable_to_capture_image,
                                        Toast.LENGTH_LONG).show();
                                fotoapparat.start();
                            }
                            // This second dismiss is harmless because dismissProgressDialog checks
                            // isShowing first.
                            dismissProgressDialog();
                        }
                    });
                } catch (Exception ex) {
                    // Any exception from the click handler, such as a camera that was never built,
                    // ends in the same unable-to-capture toast.
                    Log.d("SKIP_FOTO", "" + ex);
                    Context context = SlantedIdCaptureLandscapeActivity.this;
                    Toast.makeText(context,
                            context.getString(R.string.unable_to_capture_image),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // Show the capture button after the timeout unless manual capture is on
        if (!manualCapture) {
            try {
                TimerTask showButtonTask = new TimerTask() {
                    @Override
                    public void run() {
                        showCaptureButton();
                    }
                };
                timeoutTimer = new Timer();
                timeoutTimer.schedule(showButtonTask, timeoutSeconds * 1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (DeviceConfig.getBackCameraId() > -1) {
            OpenCVLoader.initDebug();
        } else {
            Toast.makeText(this, getString(R.string.back_camera_not_found),
                    Toast.LENGTH_LONG).show();
        }

        // Each hex string gets a '#' prefix before parsing, so "FFAD36" becomes "#FFAD36". An
        // eight-digit value also carries alpha, as Color.parseColor accepts #AARRGGBB. A blank or
        // unparsable string yields 0, which is fully transparent.
        int outlineColorValue;
        try {
            if (!StringHelper.isBlank(idOutlineColor)) {
                outlineColorValue = Color.parseColor("#" + idOutlineColor);
            } else {
                outlineColorValue = 0;
            }
        } catch (Exception ex) {
            DebugLogger.logInfo("SKIP_FOTO", "Unable to parse face_outline_color " + ex);
            outlineColorValue = 0;
        }
        int detectedOutlineColorValue;
        try {
            if (!StringHelper.isBlank(detectedOutlineColor)) {
                detectedOutlineColorValue = Color.parseColor("#" + detectedOutlineColor);
            } else {
                detectedOutlineColorValue = 0;
            }
        } catch (Exception ex) {
            DebugLogger.logInfo("SKIP_FOTO", "Unable to parse detected_id_outline_color " + ex);
            detectedOutlineColorValue = 0;
        }
        int outsideColorValue;
        try {
            if (!StringHelper.isBlank(outsideOutlineColor)) {
                outsideColorValue = Color.parseColor("#" + outsideOutlineColor);
            } else {
                outsideColorValue = 0;
            }
        } catch (Exception ex) {
            DebugLogger.logInfo("SKIP_FOTO", "Unable to parse id_outside_outline_color " + ex);
            outsideColorValue = 0;
        }
        // Unlike the others, this value goes into a field. A blank or bad string leaves the field
        // at its previous value, which is 0 on a fresh activity, and onDocumentState applies it
        // when a document is detected.
        try {
            if (!StringHelper.isBlank(detectedOutsideOutlineColor)) {
                detectedOutsideOutlineColorValue = Color.parseColor("#" + detectedOutsideOutlineColor);
            }
        } catch (Exception ex) {
            DebugLogger.logInfo("SKIP_FOTO", "Unable to parse id_outside_outline_color " + ex);
        }
        int backButtonColorValue;
        try {
            if (!StringHelper.isBlank(backButtonColor)) {
                backButtonColorValue = Color.parseColor("#" + backButtonColor);
            } else {
                backButtonColorValue = 0;
            }
        } catch (Exception ex) {
            DebugLogger.logInfo("SKIP_FOTO", "Unable to parse back_button_color " + ex);
            backButtonColorValue = 0;
        }
        int textLabelColorValue;
        try {
            if (!StringHelper.isBlank(textLabelColor)) {
                textLabelColorValue = Color.parseColor("#" + textLabelColor);
            } else {
                textLabelColorValue = 0;
            }
        } catch (Exception ex) {
            DebugLogger.logInfo("SKIP_FOTO", "Unable to parse text_label_color " + ex);
            textLabelColorValue = 0;
        }
        int headerTextColorValue;
        try {
            if (!StringHelper.isBlank(headerTextColor)) {
                headerTextColorValue = Color.parseColor("#" + headerTextColor);
            } else {
                headerTextColorValue = 0;
            }
        } catch (Exception ex) {
            DebugLogger.logInfo("SKIP_FOTO", "Unable to parse text_label_color " + ex);
            headerTextColorValue = 0;
        }
        try {
            // "Thick", in any letter case, gives a 20 px border and any other value gives 10 px.
            // The default borderType is "Thick".
            if (!borderType.equalsIgnoreCase("Thick")) {
                borderThickness = 10.0f;
            } else {
                borderThickness = 20.0f;
            }
        } catch (Exception ex) {
            DebugLogger.logInfo("SKIP_FOTO", "Unable to get Border Type " + ex);
        }

        // Alphas map from the 0–1 range to 0–255 with truncation, so 0.5 gives 127 and 1.0 gives
        // 255. Setting the alpha after the colour overrides any alpha carried in an eight-digit
        // hex value.
        overlayView.greenPaint.setColor(outlineColorValue);
        overlayView.greenPaint.setAlpha((int) (outlineAlpha * 255.0f));
        overlayView.sidesPaint.setColor(detectedOutlineColorValue);
        overlayView.sidesPaint.setAlpha((int) (detectedOutlineAlpha * 255.0f));
        overlayView.backgroundPaint.setColor(outsideColorValue);
        overlayView.backgroundPaint.setAlpha((int) (outsideOutlineAlpha * 255.0f));
        overlayView.showLines = false;
        overlayView.strokeWidth = borderThickness;

        exitButton.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        exitButton.setColorFilter(backButtonColorValue);
        exitButton.setAlpha(backButtonAlpha);
        exitPortraitButton.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow_portrait));
        // The portrait exit button and the resize button are tinted with the outline colour and
        // alpha, not the back-button colour used for the landscape exit button.
        exitPortraitButton.setColorFilter(outlineColorValue);
        exitPortraitButton.setAlpha(outlineAlpha);
        updateResizeButton();
        resizeOutlineButton.setColorFilter(outlineColorValue);
        resizeOutlineButton.setAlpha(outlineAlpha);

        headerTitleView.setTextColor(headerTextColorValue);
        headerTitleView.setAlpha(headerTextAlpha);
        titleView2.setTextColor(headerTextColorValue);
        titleView2.setAlpha(headerTextAlpha);
        centerHintView.setTextColor(textLabelColorValue);
        centerHintView.setAlpha(textLabelAlpha);
        hintView2.setTextColor(textLabelColorValue);
        hintView2.setAlpha(textLabelAlpha);

        // Sizes are parsed as floats and passed to TextView.setTextSize, which treats them as
        // scaled pixels.
        if (!StringHelper.isBlank(headerTextSize)) {
            headerTitleView.setTextSize(Float.parseFloat(headerTextSize));
            titleView2.setTextSize(Float.parseFloat(headerTextSize));
        }
        if (!StringHelper.isBlank(textLabelSize)) {
            centerHintView.setTextSize(Float.parseFloat(textLabelSize));
            hintView2.setTextSize(Float.parseFloat(textLabelSize));
        }

        // Only the title view used in the current orientation receives the page title text.
        if (isPortrait) {
            headerTitleView.setText(pageTitleText);
        } else {
            titleView2.setText(pageTitleText);
        }

        // The hide flags take priority. Otherwise, if neither view of a pair is visible yet, for
        // example because the layout starts them hidden, both are made visible.
        if (ImageProcessingSDK.hideIdCaptureTitle) {
            headerTitleView.setVisibility(View.GONE);
            titleView2.setVisibility(View.GONE);
        } else if (headerTitleView.getVisibility() != View.VISIBLE
                && titleView2.getVisibility() != View.VISIBLE) {
            headerTitleView.setVisibility(View.VISIBLE);
            titleView2.setVisibility(View.VISIBLE);
        }
        if (ImageProcessingSDK.hideIdCaptureHintMsg) {
            centerHintView.setVisibility(View.GONE);
            hintView2.setVisibility(View.GONE);
        } else if (centerHintView.getVisibility() != View.VISIBLE
                && hintView2.getVisibility() != View.VISIBLE) {
            centerHintView.setVisibility(View.VISIBLE);
            hintView2.setVisibility(View.VISIBLE);
        }
        if (ImageProcessingSDK.hideIdCaptureTitleImg) {
            titleImageView.setVisibility(View.GONE);
        } else if (titleImageView.getVisibility() != View.VISIBLE) {
            titleImageView.setVisibility(View.VISIBLE);
        }
    }

    private Fotoapparat buildFotoapparat() {
        // Devices with more than 1024 MB of RAM request the highest photo resolution within the
        // standard aspect ratio, and others the lowest. Focus uses the first supported mode among
        // continuous video, auto and fixed. Every preview frame goes to a new
        // PreviewFrameProcessor, logging goes to both logcat and a file, and camera errors are
        // shown as a toast with the exception text.
        double totalRam = CommonUtils.getTotalRAMInMB();
        return Fotoapparat

                .with(this)
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .photoResolution(
                        AspectRatioSelectorsKt.standardRatio(
                                totalRam > 1024
                                        ? ResolutionSelectorsKt.highestResolution()
                                        : ResolutionSelectorsKt.lowestResolution()))
                .lensPosition(LensPositionSelectorsKt.back())
                .focusMode(SelectorsKt.firstAvailable(
                        FocusModeSelectorsKt.continuousFocusVideo(),
                        FocusModeSelectorsKt.autoFocus(),
                        FocusModeSelectorsKt.fixed()))
                .sensorSensitivity(DeviceConfig.highSensitivity
                        ? SensorSensitivitySelectorsKt.highestSensorSensitivity()
                        : SensorSensitivitySelectorsKt.lowestSensorSensitivity())
                .frameProcessor(new PreviewFrameProcessor())
                .logger(LoggersKt.loggers(LoggersKt.logcat(),
                        LoggersKt.fileLogger(SlantedIdCaptureLandscapeActivity.this)))
                .cameraErrorCallback(new CameraErrorListener() {
                    @Override
                    public void onError(CameraException e) {
                        Toast.makeText(
                                SlantedIdCaptureLandscapeActivity.this,
                                e.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                .build();
    }

    // ── UI helpers ───────────────────────────────────────────────────

    /** Passes the detected rectangles to the overlay and redraws it. */
    private void showContours(
            final Vector rects, Mat overlayMat) {
        // The vector is handed to the overlay on the UI thread and the overlay is redrawn there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.detectedRects = rects;
                overlayView.invalidate();
            }
        });
    }

    // ── Callbacks from DocumentDetectionThread ───────────────────────

    /**
     * Called when a frame is ready to deliver.
     */
    @Override
    public void onFrame(
            Mat frame,
            AnalysisResult result) {
        // Called from the frame processor once the corners align. It formats the scores into
        // metadata marked "Y", compresses the crop, rotates it in portrait and opens the preview,
        // which finishes this screen.
        Log.d("SDK", ":::::::::::::::sendSuccessResult");
        try {
            // "#.00" always keeps two decimals but drops a leading zero, so 3.456 becomes "3.46"
            // and 0.5 becomes ".50".
            double glarePercent = result.glarePercent;
            DecimalFormat decimalFormat =
                    new DecimalFormat("#.00");
            String glarePercentStr = decimalFormat.format(glarePercent);

            imageConfig = ImagePreviewActivity.buildMetaDataJson(
                    String.valueOf(result.lightScore),
                    String.valueOf(result.focusScore),
                    glarePercentStr,
                    "Y",
                    String.valueOf(
                            CommonUtils.getEndTime()));
            // resultSent is set before the slow conversion, so frames arriving meanwhile are
            // ignored. If anything below throws, the flag is cleared and onDocumentState(false)
            // resets the overlay, so the next aligned frame can try again.
            resultSent = true;

            // The bitmap makes a base64 round trip to fit ImageUtils2.sizeLimit before it is
            // handed to the preview.
            Bitmap bmp = ImageUtils2.decodeBase64ToBitmap(
                    ImageUtils2.compressToSizeBase64(this, ImageUtils2.matToBitmapArgb(frame), ImageUtils2.sizeLimit));
            if (isPortrait) {
                bmp = ImageUtils2.rotateBitmap(bmp, 90);
            }
            openPreview(bmp);
        } catch (Exception e) {
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception ::: " + e);
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception occurred continuing process");
            resultSent = false;
            onDocumentState(false);

        }

    }

    /**
     * The values are only stored on the overlay; they appear on its next invalidate, for example
     * from showContours or onDocumentState.
     */
    @Override
    public void onSharpnessCorners(int topLeft, int topRight, int bottomLeft, int bottomRight) {
        overlayView.focusTopLeft = topLeft;
        overlayView.focusTopRight = topRight;
        overlayView.focusBottomLeft = bottomLeft;
        overlayView.focusBottomRight = bottomRight;
    }

    /**
     * Intentionally empty: this screen delivers its result through onFrame.
     */
    @Override
    public void onFrameFinal(Mat frame, AnalysisResult result, boolean allPass) {
    }

    /**
     * Reports the status to the host app listener and closes the activity.
     *
     * @param status  the ResponseStatusCode describing the outcome.
     */
    public void finishWithStatus(
            final ResponseStatusCode status) {
        // resultSent is set first so the frame processor stops before the screen closes. Only
        // IMAGE_NOT_CAPTURED produces a callback, always with an empty map. Any other status, such
        // as PERMISSION_NOT_GRANTED, just finishes. imageType is matched case-sensitively, and an
        // unlisted type gets no callback.
        resultSent = true;
        if (ImageProcessingSDK.getInstance() != null
                && ImageProcessingSDK.getInstance()
                .getImageProcessingResponseListener() != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (status == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        final HashMap<String, String> map = new HashMap<>();

                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance()
                                    .getImageProcessingResponseListener()
                                    .onCaptureProofOfAddressResultAvailable(
                                            map,
                                            ResponseStatusCode.getResponse(status));
                        } else if (imageType.equals(
                                ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance()
                                    .getImageProcessingResponseListener()
                                    .onCaptureBankStatementResultAvailable(
                                            map,
                                            ResponseStatusCode.getResponse(status));
                        } else if (imageType.equals(
                                ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance()
                                    .getImageProcessingResponseListener()
                                    .onCaptureBirthCertificateResultAvailable(
                                            map,
                                            ResponseStatusCode.getResponse(status));
                        } else if (imageType.equals(ImageType.FRONT.toString())
                                || imageType.equals(ImageType.BACK.toString())) {
                            ImageProcessingSDK.getInstance()
                                    .getImageProcessingResponseListener()
                                    .onAutoImageCaptureResultAvailable(
                                            map,
                                            ResponseStatusCode.getResponse(status));
                        } else if (imageType.equals(
                                ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance()
                                    .getImageProcessingResponseListener()
                                    .onCaptureGenericDocumentResultAvailable(
                                            map,
                                            ResponseStatusCode.getResponse(status));
                        } else if (imageType.equals(
                                ImageType.SNIPPET_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance()
                                    .getImageProcessingResponseListener()
                                    .onSnippetImageCaptureResultAvailable(
                                            map,
                                            ResponseStatusCode.getResponse(status));
                        }
                    }
                }
            });
        } else {
            // Without an image-processing response listener, the SDK response listener is cast to
            // the interface for imageType. It must implement that interface, or the cast throws on
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (status == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        final HashMap<String, String> map = new HashMap<>();

                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener)
                                    ImageProcessingSDK.getInstance()
                                            .getSDKResponseListener())
                                    .onCaptureProofOfAddressResultAvailable(
                                            map,
                                            ResponseStatusCode.getResponse(status));
                        } else if (imageType.equals(
                                ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener)
                                    ImageProcessingSDK.getInstance()
                                            .getSDKResponseListener())
                                    .onCaptureBankStatementResultAvailable(
                                            map,
                                            ResponseStatusCode.getResponse(status));
                        } else if (imageType.equals(
                                ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener)
                                    ImageProcessingSDK.getInstance()
                                            .getSDKResponseListener())
                                    .onCaptureBirthCertificateResultAvailable(
                                            map,
                                            ResponseStatusCode.getResponse(status));
                        } else if (imageType.equals(ImageType.FRONT.toString())
                                || imageType.equals(ImageType.BACK.toString())) {
                            ((AutoImageCaptureListener)
                                    ImageProcessingSDK.getInstance()
                                            .getSDKResponseListener())
                                    .onAutoImageCaptureResultAvailable(
                                            map,
                                            ResponseStatusCode.getResponse(status));
                        } else if (imageType.equals(
                                ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener)
                                    ImageProcessingSDK.getInstance()
                                            .getSDKResponseListener())
                                    .onCaptureGenericDocumentResultAvailable(
                                            map,
                                            ResponseStatusCode.getResponse(status));
                        } else if (imageType.equals(
                                ImageType.SNIPPET_CAPTURE.toString())) {
                            ((SnippetCaptureResultListener)
                                    ImageProcessingSDK.getInstance()
                                            .getSDKResponseListener())
                                    .onSnippetImageCaptureResultAvailable(
                                            map,
                                            ResponseStatusCode.getResponse(status));
                        }
                    }
                }
            });
        }
        // When called on the UI thread, as from the exit buttons, runOnUiThread runs the callback
        // immediately, so the listener hears before finish. From another thread the callback is
        // posted and runs after this line.
        SlantedIdCaptureLandscapeActivity.this.finish();

    }

    private void openPreview(Bitmap bmp) {
        // Snippet captures are stored as base64 with newlines stripped and passed on through
        // SessionStore. All other types pass the bitmap through the static capturedBitmap along
        // with the metadata JSON. Both forward the launch bundle and finish this screen.
        if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
            SessionStore.setSnippetImage(ImageUtils2.stripNewlines(
                    ImageUtils2.bitmapToBase64(bmp)));
            Intent intent =
                    new Intent(this, SnippetCaptureActivity.class);
            intent.putExtra(
                    "SKIP_IMAGE_PROCESSING_BUNDLE",
                    skipBundle);
            startActivity(intent);
            this.finish();
        } else {
            SkipImageProcessingActivity
                    .capturedBitmap = bmp;
            Intent intent =
                    new Intent(this, ImagePreviewActivity.class);
            intent.putExtra(
                    "SKIP_IMAGE_PROCESSING_BUNDLE",
                    skipBundle);
            intent.putExtra(
                    "IMAGE_CONFIG_DATA",
                    imageConfig.toString());
            startActivity(intent);
            this.finish();
        }
    }

    @Override
    public void onDocumentState(boolean isDetected) {
        OverlayView v = overlayView;
        if (isDetected) {
            v.backgroundPaint
                    .setColor(detectedOutsideOutlineColorValue);
            v.backgroundPaint.setAlpha(
                    (int) (detectedOutsideOutlineAlpha * 255));
        }
        v.setSidesOn(isDetected);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.invalidate();
            }
        });
    }


    @Override
    public void onGlareResult(boolean tlGlare, boolean trGlare, boolean blGlare, boolean brGlare) {
        overlayView.flagTopLeft = tlGlare;
        overlayView.sideFlagTopRight = trGlare;
        overlayView.sideFlagBottomLeft = blGlare;
        overlayView.sideFlagBottomRight = brGlare;
    }

    @Override
    public void onGlareCorners(int topLeftGlare, int topRightGlare, int bottomLeftGlare, int bottomRightGlare) {
        overlayView.glareTopLeft = topLeftGlare;
        overlayView.glareTopRight = topRightGlare;
        overlayView.glareBottomLeft = bottomLeftGlare;
        overlayView.glareBottomRight = bottomRightGlare;
    }

    @Override
    public void onQualityResult(final boolean tooMuchGlare, final boolean outOfFocus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tooMuchGlare) {
                    showHintMessage(tooMuchGlareHintText);
                } else if (outOfFocus) {
                    showHintMessage(outOfFocusHintText);
                }
            }
        });
    }

    /**
     * Computes the crop region used for edge detection from the frame
     * size; with the frame rect at the origin the margins are zero.
     */
    private Rect computeCropRect(int frameWidth, int frameHeight) {
        // All three rectangles start at the origin and span the frame, so innerLeft and innerTop are 0,
        // both margins are 0, and the full frame comes back: 1280x720 gives (0, 0, 1280, 720).
        // With a nonzero margin the width would lose twice the inset; for example, 10% of 1280 is
        // 128, leaving 1024.
        android.graphics.Rect fullFrame =
                new android.graphics.Rect(0, 0,
                        frameWidth, frameHeight);
        android.graphics.Rect tmpInner =
                new android.graphics.Rect(0, 0,
                        frameWidth, frameHeight);

        int innerLeft = tmpInner.left;
        int innerTop = tmpInner.top;

        android.graphics.Rect tmpOuter =
                new android.graphics.Rect(0, 0,
                        frameWidth, frameHeight);
        int outerRight = tmpOuter.right;
        int outerBottom = tmpOuter.bottom;

        int marginX = (Math.abs(innerLeft) * 100) / outerRight;
        int marginY = (Math.abs(innerTop) * 100) / outerBottom;
        int insetX = (fullFrame.right * marginX) / 100;
        int insetY =
                (fullFrame.bottom * marginY) / 100;

        return new Rect(insetX, insetY,
                fullFrame.right - (insetX * 2),
                fullFrame.bottom - (insetY * 2));
    }

    /**
     * Applies the template overlay specification to the overlay view.
     *
     * @param width
     *            view width in px.
     * @param height
     *            view height in px.
     * @param key
     *            template specification.
     * @param offset
     *            preview offset ratio.
     */
    private void layoutOverlay(final int width,
                               final int height,
                               final FormKeyManager key,
                               float offset) {
        // Runs on the UI thread because onCreate calls it. The inner rectangle keeps the template
        // rect's size but sits at the origin, and the outer rectangle covers the whole screen. The
        // hint view is set to 95% of the inner size: its width in landscape, or its height in
        // portrait after rotating it 270 degrees. An inner width of 1785 gives 1695.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                templateRect =
                        computeTemplateRect(width, height, key);
                overlayView.innerRect =
                        new RectF(0, 0,
                                templateRect.width,
                                templateRect.height);
                overlayView.setTemplate(key);
                overlayView.showFaceOverlay = true;
                overlayView.showDetectedRects = true;
                overlayView.outerRect =
                        new RectF(0, 0, width, height);
                overlayView.invalidate();
                if (isPortrait) {
                    centerHintView.setRotation(270);
                    centerHintView.setWidth((int)
                            (overlayView
                                    .innerRect.height() * 0.95f));
                } else {
                    hintView2.setWidth((int)
                            (overlayView
                                    .innerRect.width() * 0.95f));
                }
            }
        });
    }

    /** Wrapper that defaults to width-based fitting. */
    private Rect computeTemplateRect(int w, int h,
                                     FormKeyManager key) {
        // Tries width-based fitting first; computeTemplateRectFit falls back to height-based
        // fitting on its own.
        return computeTemplateRectFit(w, h, key, true);
    }

    /**
     * Computes a centred rectangle matching the template aspect ratio.
     * Falls back to height-based fitting if the rect does not fit vertically.
     */
    private Rect computeTemplateRectFit(int w, int h,
                                        FormKeyManager key, boolean sizeFromWidth) {
        // The fill factor is 0.93, or 0.85 on screens larger than 6 with a taller-than-wide
        // template. Example with a ratio of 1.41 on 1920x1080: width fitting gives 1785.6 by
        // 1266.4, whose top is negative, so height fitting gives 1004.4 high and 1004.4 × 1.41 =
        // 1416.2 wide. Height fitting uses h × 0.93, never more than h, so the top stays at or
        // above 0 and the recursion happens at most once.
        double ratio = key.getRatio();
        double fillFactor = 0.93;
        if (deviceScreenSize > 6
                && templateHeight > templateWidth) {
            fillFactor = 0.85;
        }
        double rectW;
        double rectH;
        if (sizeFromWidth) {
            rectW = w * fillFactor;
            rectH = rectW / ratio;
        } else {
            rectH = h * fillFactor;
            rectW = rectH * ratio;
        }
        Point tl = new Point((w - rectW) / 2.0, (h - rectH) / 2.0);
        Point br = new Point(tl.x + rectW, tl.y + rectH);

        if (tl.y < 0) {
            return computeTemplateRectFit(w, h, key, false);
        }

        return new Rect(tl, br);
    }

    /**
     * Measures glare either within the template rect or the given mat.
     */
    private double measureGlare(Mat mat,
                                boolean useTemplateRegion,
                                int light, int focus) {
        // When the flag is false, the mat is first narrowed to the centred template rectangle for
        // its own size. The only caller passes true, so glare is measured over the whole mat it is
        // given.
        if (!useTemplateRegion) {
            Rect t = computeTemplateRect(
                    mat.width(), mat.height(), templateSpec);
            mat = new Mat(mat, t);
        }
        return ImageUtils2.glarePercentage(mat, light, focus);
    }

    /**
     * Displays light, focus, and glare scores in the debug text view (UI thread).
     */
    private void showScores(int light, int focus, double glarePercent) {
        // Light and focus are zero-padded to three digits and glare to two, with the default
        // rounding, so 7 shows as "007" and a glare of 3.7 as "04".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NumberFormat nf = new DecimalFormat("000");
                String lightStr = nf.format(light);
                String focusStr = nf.format(focus);
                String glareStr =
                        new DecimalFormat("00").format(glarePercent);
                String text = lightLabel + ": " + lightStr
                        + " " + focusLabel + ": " + focusStr
                        + " " + glareLabel + "%: " + glareStr;
                debugTextView.setText(text);
            }
        });
    }

    /**
     * Updates the on-screen hint message in the appropriate text view (UI thread).
     */
    private void showHintMessage(final String message) {
        // Posted to the UI thread, so calls from the frame thread apply in the order they were
        // made.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isPortrait) {
                    centerHintView.setText(message);
                } else {
                    hintView2.setText(message);
                }
            }
        });
    }

    /** Dismisses the progress dialog if it is currently showing. */
    private void dismissProgressDialog() {
        // Checking isShowing makes repeated calls harmless, and any window exception is only
        // logged.
        try {
            if (progressDialog != null
                    && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            Log.d("SKIP_FOTO", "" + ex);
        }
    }

    /**
     * super is not called, so the system back action does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        // Back press is disabled; the exit buttons close the screen.
    }


}
