/*
 * Runs an active liveness face capture on a camera preview: every camera frame goes to
 * FaceFrameProcessor, which finds faces with ML Kit, checks that exactly one face sits inside the
 * on-screen outline and that light, focus and glare pass their thresholds, then locks a reference
 * head pose and asks for a random turn left, right, up or down. When the head angle passes the
 * configured delta on three frames in a row, the frame saved at lock time is masked and outlined,
 * stored in static fields of FaceDetectionActivity, and reported through sendResult. sendResult
 * either opens a preview screen or calls the SDK listener directly. onCreate must run its steps in
 * order (intent extras, labels, view styles, then the camera source), and onResume obtains the
 * camera permission before any preview starts. Fields such as insideOutlineCount, captureLocked
 * and goodFrameCount carry the test state from one frame to the next, and resetCounters clears
 * most of them.
 */
package com.fenmevia.facedetection.mlkit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.FaceDetectionListener;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.facedetection.FaceDetectionActivity;
import com.fenmevia.facedetection.FaceImagePreviewActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.LanguageUtils;
import com.belralor.com.VisionProcessorBase;
import com.belralor.com.ViewInitializer;
import com.belralor.com.FrameMetadata;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.ImageUtils;
import com.belralor.com.CameraSource;
import com.belralor.com.DeviceConfig;
import com.belralor.com.ImageUtils2;
import com.belralor.com.DebugLogger;
import com.belralor.com.FaceAngles;

import io.fotoapparat.view.CameraView;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Active liveness face capture: once the face is inside the outline, the user is asked to turn
 * the head in a random direction and the face is captured when the turn is detected.
 */
public final class FaceContourDetectionActivity extends Activity {

    private static final String TAG = "FaceContourDetectionActivity";

    /**
     * Percent of the base view's right and bottom coordinates inset on each side of the two
     * outline image views when they are laid out in applyViewStyles.
     */
    static private int facePaddingScale;

    /**
     * Margins, in percent of the frame, that isFaceInsideOutline treats as the border the face box
     * must stay inside; verticalMarginPercent is used only while useVerticalMargin is true,
     * otherwise the horizontal margin also serves vertically.
     */
    static private int horizontalMarginPercent = 5;
    static private int verticalMarginPercent = 10;
    /**
     * Percent tolerances that isFaceInsideOutline adds to the margins to build the inner box: the
     * face's left and top must fall before it, and the face must be wider and taller than the
     * outer box minus it.
     */
    static private int faceWidthTolerance = 40;
    static private int faceHeightTolerance = 40;

    private static boolean processingFrame;

    /**
     * Display size in pixels, written once in onCreate; the height-to-width ratio chooses the
     * camera preview resolution.
     */
    public static int screenWidth;
    public static int screenHeight;

    private TextView footerTextOne;
    private TextView footerTextTwo;
    private TextView thresholdText;
    private TextView hintTextView;
    private TextView titleTextView;
    private ImageView lightHintIcon;
    private ImageView smileHintIcon;
    private ImageView lightHintIconFooter;
    private ImageView smileHintIconFooter;
    private ImageView pageTitleImageHeader;
    private ImageView pageTitleImageFooter;
    /**
     * Once true, every later call to processFaces returns before touching the overlay, so no
     * second result can be produced.
     */
    private boolean captureFinished;
    private ImageView activeHintIcon;
    /**
     * Set on entry to processFaces and cleared at its normal end; while it is set, incoming frames
     * only update the manual capture button and then return.
     */
    private boolean frameBusy;
    private ImageView activeSmileIcon;
    private ImageView activeTitleImage;
    /**
     * The arrow bounce runnable posted on uiHandler; hideArrows removes it along with any other
     * pending callbacks.
     */
    private Runnable hintRunnable;
    private ImageView testAnimation;
    private ImageView testAnimationLeft;
    private ImageView testAnimationRight;
    private ImageView testAnimationUp;
    private ImageView testAnimationDown;
    private ImageButton backButton;
    private Bitmap resultBitmap;
    private String faceContoursMode;
    private RelativeLayout faceDetectionBaseView;
    /**
     * Face box inside lockedFrameBitmap, recorded at lock time and used to place the oval mask on
     * the delivered image.
     */
    private Rect faceRect;
    /**
     * False until the head angle first falls inside the 35–70% window of checkTurnInRange; only
     * after that are frames tested for a completed turn.
     */
    private boolean turnTestStarted;
    private ImageView faceOutlineView;
    /**
     * Absolute angle change from the reference, written by both turn checks and shown only in the
     * debug threshold text.
     */
    private float turnDifference;
    private ImageView faceOutsideOutlineView;
    /**
     * Set only by the SHOW_CUSTOM_UI extra; together with an image id it switches the outline
     * views to caller-supplied drawables.
     */
    private boolean showCustomUi;
    private ImageButton cameraSwitchButton;
    private Mat openCvImage;
    private CameraSourcePreview cameraPreview;
    private GraphicOverlay graphicOverlay;
    /**
     * Colour ints parsed from the hex strings in applyViewStyles; a value stays 0 when its string
     * is blank or cannot be parsed.
     */
    private int faceOutlineColorValue;
    private String lightLabel;
    private int faceOutlineDetectedColorValue;
    private String focusLabel;
    private int outsideOutlineColorValue;
    private String smileLabel;
    private int outsideOutlineDetectedColorValue;
    private String tooDarkLabel;
    /**
     * Pixel size applied to custom arrow views, computed in readIntentExtras from the height of
     * the custom left arrow image.
     */
    private int arrowSize;
    private String outOfFocusLabel;
    private String moveCloserLabel;
    private String cameraMovementLabel;
    private String smilePleaseLabel;
    /**
     * Countdown started only when manual capture is enabled; when it finishes it sets initDone,
     * which lets the capture button appear.
     */
    private CountDownTimer initTimer;
    private String faceDetectedLabel;
    private ImageButton captureButton;
    private String keepSteadyLabel;
    private String pageTitle;

    //Liveness test labels
    private String turnLeftLabel;
    private String turnRightLabel;
    private String moveUpLabel;
    private String moveDownLabel;
    private String lookStraightLabel;
    private String glareLabel;

    private CameraView cameraView;
    private TextView headerTextOneView;
    private TextView headerTextTwoView;
    private TextView headerTextThreeView;
    /**
     * Caller configuration read in readIntentExtras; on success it is passed on, with an added
     * retry marker, to the preview activity.
     */
    private Bundle detectionBundle;

    /**
     * Created once in initCameraSource; restartCameraSource releases it and sets it back to null
     * if the preview fails to start.
     */
    private CameraSource cameraSource = null;
    private String cameraErrorMessage = "";
    private double screenSize = 0;
    /**
     * Flag toggled by the offset methods on every bounce, so the arrow swaps between its two
     * margins once per second.
     */
    private boolean hintsOnStartSide = true;
    private Vector frameHistory = new Vector<>();
    /**
     * Defaults that readIntentExtras can override: light is compared with the mean V channel,
     * focus with the sharpness score plus 5, glare with the glare percentage of the face crop.
     */
    private int lightThreshold = 60;
    private int focusThreshold = 20;
    private int glareThreshold = 5;
    private int smileThreshold = 15;
    /**
     * Requested facing from the caller; it is forced false when the device has no front camera, it
     * follows the camera switch button, and it chooses the mirrored masking path when a result is
     * built.
     */
    private boolean launchFrontCamera = true;
    private boolean feedbackEnabled = true;

    /**
     * Hex colours without the leading '#'; applyViewStyles adds it before parsing, so "FFAD36"
     * becomes "#FFAD36".
     */
    private String faceOutlineColor = "FFAD36";
    private String faceOutlineDetectedColor = "6EB24C";
    private String outsideOutlineColor = "6EB24C";
    private String outsideOutlineDetectedColor = "487D95";
    private String backButtonColor = "487D95";
    private String textLabelColor = "FFFFFF";
    private String headerTextLabelColor = "FFFFFF";
    /**
     * Text sizes as strings; a blank value keeps the size set in the layout, any other value is
     * parsed as a float.
     */
    private String headerTextSize = "";
    private String textLabelSize = "";
    private String captureButtonColor = "";
    /**
     * Opacities in the range 0 to 1; overlayOutlines scales them to paint alpha, so 0.5 becomes
     * 127.
     */
    private float faceOutlineAlpha = 1;
    private float faceOutlineDetectedAlpha = 1;
    private float outsideOutlineAlpha = 1;
    private float outsideOutlineDetectedAlpha = 1;
    private float backButtonAlpha = 1;
    private float textLabelAlpha = 1;
    private float headerTextLabelAlpha = 1;
    private float captureButtonAlpha = 1;

    /**
     * Count of consecutive frames with low overall light; the dark hint appears once it exceeds
     * the limit, on the sixth dark frame with the default of 5.
     */
    private int lowLightCount = 0;
    private int lowLightLimit = 5;
    /**
     * Failure counters compared with their limits on every single-face frame; if any counter, or
     * lowLightCount, goes over its limit, resetCounters runs.
     */
    private int focusFailCount = 0;
    private int focusFailLimit = 10;
    private int glareFailCount = 0;
    private int glareFailLimit = 3;
    private int outsideCount = 0;
    private int outsideLimit = 3;
    private double turnStartX = 0;
    private double turnStartY = 0;
    private float turnDeltaValue = 0;
    private float previousTurnDelta = 0;
    private int insideOutlineCountUnused = 0;
    private double detectedFaceRatio = 0;
    private double faceOffsetX = 0;
    private double faceOffsetY = 0;
    /**
     * Consecutive frames that passed checkTurnCompleted; the result is produced when it exceeds 2,
     * on the third such frame, and any failing frame sets it back to 0.
     */
    private int goodFrameCount = 0;
    private double turnScaleX = 4.0;
    private double turnScaleY = 4.0;
    private boolean countersReset = false;
    private boolean resultDelivered = false;
    /**
     * Cached once in applyViewStyles from the threshold text's visibility, so updateThresholdText
     * does not have to query the view each frame.
     */
    private boolean debugVisible = false;
    /**
     * Shows the camera switch button; applyViewStyles forces it false unless the device has both a
     * front and a back camera.
     */
    private boolean allowBothCameras = false;
    private int hintIndex = 0;
    private int hintCount = 0;
    /**
     * When true, the vertical margin and padding are computed separately from the horizontal ones
     * in both the outline layout and isFaceInsideOutline.
     */
    private boolean useVerticalMargin = true;
    private int backButtonColorValue = 0;
    private int textLabelColorValue = 0;
    private int captureButtonColorValue = 0;
    /**
     * Metadata sent as IMAGE_CONFIG_DATA to the preview activity; it is rebuilt by buildMetaData
     * just before a success is reported.
     */
    private JSONObject imageConfigData = new JSONObject();

    public int faceWidth = 0;
    public int faceHeight = 0;
    /**
     * Angle change from the reference pose needed to pass each direction, in the units of
     * FaceAngles.headX and headY; readIntentExtras can override them from the bundle or from plain
     * intent extras.
     */
    public int leftDelta = 30;
    public int rightDelta = 30;
    public int upDelta = 8;
    public int downDelta = 12;
    public int spareIndex = 0;
    public int spareCounter = 0;
    /**
     * Step numbers that match the literals 1–4 used by checkTurnCompleted, checkTurnInRange,
     * showTestStep and directionName for left, right, up and down.
     */
    public int turnLeftStep = 1;
    public int turnRightStep = 2;
    public int moveUpStep = 3;
    public int moveDownStep = 4;
    /**
     * Direction currently being tested, 0 until the first lock; with 0 both turn checks return
     * false and record a difference of 0.
     */
    public int currentTestStep = 0;
    /**
     * Head angles at the moment of lock; every turn is measured as the current angle minus these
     * values.
     */
    public float referenceX = 0, referenceY = 0;

    private boolean outlineCheckPending = false;
    private boolean cameraReady = false;
    private boolean previewReady = false;
    /**
     * True from the fourth steady centred frame until ResetCaptureTask, resetCounters or a camera
     * switch clears it; while it is true the face counts as inside the outline even if it leaves
     * it.
     */
    boolean captureLocked = false;
    /**
     * Centred frames seen since the last reset; they do not have to be consecutive, because a
     * frame where the head is off-centre leaves the count unchanged.
     */
    int insideOutlineCount = 0;
    /**
     * Incremented on every single-face frame; showHint changes the text only after this exceeds 3
     * and then sets it to zero, so the text changes at most once in every four such frames.
     */
    int consecutiveFaceFrames = 0;
    /**
     * Face-crop scores, -1 until the first crop succeeds; if a later crop fails they keep the
     * values from an earlier frame.
     */
    private int faceLightScore = -1;
    private int faceFocusScore = -1;
    private int faceGlareScore = -1;
    private int focusScore = 0;
    /**
     * Facing actually in use, as opposed to the requested one; it decides whether left and right
     * arrows are shown mirrored.
     */
    private boolean frontCameraActive = false;
    /**
     * Handler bound to the looper of the thread that constructs the activity; it runs the arrow
     * bounce.
     */
    private Handler uiHandler = new Handler();

    /**
     * Typeface names recognised case-insensitively as SANS_SERIF, SERIF, MONOSPACE or
     * DEFAULT_BOLD; any other value falls back to Typeface.DEFAULT.
     */
    private String typefaceName = "DEFAULT";
    private String headerTypefaceName = "DEFAULT";
    private int typefaceStyle = Typeface.NORMAL;
    private int headerTypefaceStyle = Typeface.NORMAL;
    private int headerTextColorValue = 0;

    /**
     * Drawable ids of custom outline images; -1 selects the built-in tinted drawables.
     */
    private int outlineImageId = -1;
    private int outsideOutlineImageId = -1;

    /**
     * Frames of an optional outline animation, each shown for progressDelay milliseconds.
     */
    private ArrayList<Integer> progressImageIds = new ArrayList<>();
    private int progressDelay = 500;

    /**
     * Custom arrow drawables; -1 selects the built-in arrow, which is tinted with the outline
     * colour.
     */
    private int leftArrowId = -1;
    private int upArrowId = -1;
    private int rightArrowId = -1;
    private int downArrowId = -1;
    private int cameraSwitchIconId = -1;

    private boolean labelShadowEnabled = true;
    /**
     * Set when the manual capture countdown finishes; until then the capture button stays
     * invisible.
     */
    private boolean initDone = false;
    /**
     * Reported as "Y" or "N" with the result; the manual capture button sets it to false.
     */
    private boolean autoCapture = true;
    private boolean manualCaptureEnabled = false;
    private int manualCaptureTime = 60;
    /**
     * Most recent frame that contained a face after initDone, kept only while manual capture is
     * enabled.
     */
    private Bitmap lastFrameBitmap = null;
    /** The box of the face in lastFrameBitmap, which a manual capture masks around. */
    private Rect lastFrameFaceRect;
    private double lastLightScore = 0;
    /**
     * "ENABLE", compared case-insensitively, sends a success to the preview activity; any other
     * value stores the images and calls the listener directly.
     */
    private String previewScreenMode = "ENABLE";

    @Override
    public void onBackPressed() {
        backButton.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Idm.setActivity(this, true);
        LanguageUtils.updateLanguage(getBaseContext(), ImageProcessingSDK.getLanguage());
        // Keeps the display awake while the user holds still or turns the head, since the test can
        // last at least 15 seconds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.face_contour_detection_activity_layout);

        // Must run first, because applyViewStyles parses the colours read here and
        // initCameraSource reads launchFrontCamera.
        readIntentExtras();
        screenSize = CommonUtils.getDeviceScreenSize(this);
        DebugLogger.debug(TAG, "Screen Size : "+ screenSize);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        // Screens with a height-to-width ratio below 1.6 get a 640x480 preview: 1024x768 gives
        // 1.33 and switches, 1920x1080 gives 1.78 and keeps the default, 1280x800 gives exactly
        // 1.6 and also keeps it.
        float screenRatio = screenHeight / (float)screenWidth;
        if (screenRatio < 1.6) {
            // Use a smaller preview size on wide screens
            CameraSource.previewWidth = 640;
            CameraSource.previewHeight = 480;
        }

        // loadLabels runs before applyViewStyles because the title view's text is set from
        // pageTitle there.
        loadLabels();
        applyViewStyles();

        // Paired with CommonUtils.getEndTime(), whose value is stored as operationTime in the
        // result metadata.
        CommonUtils.markStartTime();

        cameraPreview = (CameraSourcePreview) findViewById(R.id.firePreview);
        if (cameraPreview == null) {
            DebugLogger.debug(TAG, "Preview is null");
        }

        graphicOverlay = (GraphicOverlay) findViewById(R.id.fireFaceOverlay);
        if (graphicOverlay == null) {
            DebugLogger.debug(TAG, "graphicOverlay is null");
        }

        // Runs after applyViewStyles because it sets the image on cameraSwitchButton, which
        // applyViewStyles looks up.
        initCameraSource();

        if (manualCaptureEnabled) {
            startManualCaptureTimer(this.manualCaptureTime);
        }


        // Manual capture builds the same three images as an automatic capture, but from the latest
        // face frame and its face box instead of the locked frame.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap does nothing until a frame with a face has arrived after the countdown.
                if (lastFrameBitmap != null) {

                    autoCapture = false;

                    Bitmap maskedCapturedImage = null;
                    if (launchFrontCamera) {
                        maskedCapturedImage  = cropCapturedFace(lastFrameBitmap, lastFrameFaceRect);
                    }
                    else {
                        maskedCapturedImage = maskOutsideFaceBitmap(lastFrameBitmap, lastFrameFaceRect);
                    }
                    Bitmap capturedFaceOverlay = overlayOutlines(lastFrameBitmap);
                    try {
                        FaceDetectionActivity.faceBitmap = lastFrameBitmap;
                        FaceDetectionActivity.processedFaceBitmap = capturedFaceOverlay;
                        FaceDetectionActivity.ovalFaceBitmap =  maskedCapturedImage;
                    } catch (Exception e1) {
                        DebugLogger.debug(TAG, "onCameraFrame storeResultImages Exc: " + e1.getMessage());
                    }
                    // The metadata records the reference angles from the lock, not the angles of
                    // the frame that was captured.
                    String dirs = directionName(currentTestStep) + "- X: "+ referenceX+ " Y: "+ referenceY;

                    imageConfigData = buildMetaData(String.valueOf(lastLightScore), String.valueOf(focusScore), dirs, String.valueOf(CommonUtils.getEndTime()));
                    finishWithSuccess();
                }
            }
        });


    }

    /**
     * Frame processor installed on the camera source: detectInImage sends each image to an ML Kit
     * detector in fast mode with all contours, and onSuccess passes the frame bitmap and result
     * list on to processFaces.
     */
    public class FaceFrameProcessor extends VisionProcessorBase {

        private static final String TAG = "FaceContourDetectorProc";

        private Mat frameMat;
        /**
         * Timer that releases the capture lock 15 seconds after lock; it is cancelled when the
         * turn succeeds or a new lock replaces it.
         */
        Timer faceLostTimer;
        /**
         * H, S and V channels of the quarter-size frame; the previous frame's Mats are released
         * before the vector is filled again.
         */
        private Vector channelVector = new Vector<>();
        private int frameCounter = 1;
        private Bitmap cachedBitmap = null;
        private double lightScore = 0;
        private double lastFocusScore = 0;
        private int processedCount = 1;
        private boolean frameInsideOutline = true;
        /**
         * Frame saved at the moment of lock, while the head was straight; this frame, not the
         * turned one, is the delivered image.
         */
        private Bitmap lockedFrameBitmap = null;
        private final FaceDetector detector = FaceDetection.getClient(new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST).setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL).build());

        @Override
        protected void onSuccess(Bitmap bitmap, Object objects, FrameMetadata frameMetadata, GraphicOverlay overlay) {
            // The result object is cast to a raw List whose elements are cast to Face one at a
            // time in processFaces.
            processFaces(bitmap, (List) objects, frameMetadata, overlay);
        }

        @Override
        public void stop() {
            // Closes the ML Kit detector, which frees its resources; the processor cannot detect
            // after this.
            detector.close();
        }

        @Override
        protected Task detectInImage(InputImage image) {
            return detector.process(image);
        }

        /**
         * Runs the whole per-frame pipeline: capture-button upkeep, re-entry guard, overlay
         * drawing, whole-frame light and focus checks, face-crop light and glare checks, then
         * either the centring and lock phase or the turn test phase.
         */
        protected void processFaces(Bitmap bitmap, List faces, FrameMetadata frameMetadata, GraphicOverlay graphOverlay) {
            // Runs before the busy guard so the capture button's visibility follows every frame,
            // even frames that are not processed further.
            if (manualCaptureEnabled && initDone && !faces.isEmpty() && (faces.size() > 0)) {
                lastFrameBitmap = bitmap;
                Face face = (Face) faces.get(0);
                lastFrameFaceRect = new Rect(new Point(face.getBoundingBox().left, face.getBoundingBox().top), new Point(face.getBoundingBox().right, face.getBoundingBox().bottom));
                captureButton.setVisibility(View.VISIBLE);
            }
            else {
                captureButton.setVisibility(View.INVISIBLE);
            }

            // Guards against overlapping calls; early returns below leave the flag set.
            if (frameBusy) {
                return;
            }
            frameBusy = true;

            if (captureFinished) {
                // result has been delivered, ignore further frames
                return;
            }

            // The overlay is cleared and redrawn on every processed frame, so graphics from an
            // earlier frame never remain.
            graphOverlay.clear();

            if (bitmap != null) {
                graphOverlay.add(new peekCorners(graphOverlay, bitmap));
            }

            // pick the largest face
            int selected = 0;
            // With several faces, selected becomes the index of the largest box, and ties keep the
            // earlier one: areas 100, 400, 400 give index 1.
            if (faces.size() > 1) {
                int largestFaceArea = 0;
                for (int index = 0; index < faces.size(); index++) {
                    Face candidate = (Face) faces.get(index);
                    int faceArea = candidate.getBoundingBox().width() * candidate.getBoundingBox().height();
                    if (faceArea > largestFaceArea) {
                        selected = index;
                        largestFaceArea = faceArea;
                    }
                }
            }

            // The test continues only with exactly one face; with none or with several, the else
            // branch hides the arrows and resets the counters.
            if (!faces.isEmpty() && (faces.size() == 1)) {
                consecutiveFaceFrames++;

                Face obj = (Face) faces.get(selected);
                // While locked, the face counts as inside regardless of its position, so turning
                // the head out of the outline does not break the test.
                boolean inside = isFaceInsideOutline(obj, bitmap);
                if (inside || captureLocked) {
                    inside = true;
                }

                graphOverlay.add(new FaceContourGraphic(graphOverlay, obj, inside, faceContoursMode));

                outlineCheckPending = false;

                DebugLogger.debug(TAG, "FACE : frame : processFrame-start");


                // Mats hold native memory, so the previous frame's Mat and channels are released
                // before new ones are allocated.
                ImageUtils2.releaseMat(frameMat);
                ImageUtils2.releaseMats(channelVector);
                frameMat = new Mat();
                Utils.bitmapToMat(bitmap, frameMat);

                if (frameMat.empty() == true) {
                    return;
                }

                try {
                    // Scale down image and convert it to HSV
                    Mat workingImage = new Mat();

                    // Quarter scale on each axis cuts the pixel count sixteenfold, 1280x720 to
                    // 320x180, before the colour conversions.
                    Imgproc.resize(frameMat, workingImage, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);

                    // bitmapToMat produces RGBA; the conversion to BGR and then HSV_FULL puts hue
                    // in 0..255, and channel 2 (V) is the brightness that the light and focus
                    // scores read.
                    Imgproc.cvtColor(workingImage, workingImage, Imgproc.COLOR_RGBA2BGR);
                    Imgproc.cvtColor(workingImage, workingImage, Imgproc.COLOR_BGR2HSV_FULL);

                    Core.split(workingImage, channelVector);
                    ImageUtils2.releaseMat(workingImage);

                } catch (CvException e){
                    DebugLogger.debug(TAG, "FACE : CvException "+ e);
                    return;
                }

                boolean isLowLight = false;
                boolean isLowFocus = false;


                lightScore =  ImageUtils2.meanIntensity((Mat) channelVector.get(2));
                DebugLogger.debug(TAG, "FACE : Light Score  : "+ lightScore);
                lastLightScore = lightScore;

                // The whole-frame check counts a score equal to the threshold as dark: with 60, a
                // score of 60 fails.
                if(lightScore <= lightThreshold) {
                    isLowLight = true;
                    lowLightCount++;
                }else{
                    lowLightCount = 0;
                }

                focusScore =  ImageUtils2.sharpnessScore((Mat) channelVector.get(2)) ;
                DebugLogger.debug(TAG,"FACE : Focus Score: "+ focusScore);
                // Five is added to the raw sharpness score before the comparison, so a raw 15
                // becomes 20 and still fails the default threshold of 20.
                focusScore = focusScore + 5;
                DebugLogger.debug(TAG,"FACE : Focus Score Updated: "+ focusScore);

                if(focusScore <= focusThreshold) {
                    isLowFocus = true;
                }

                // Darkness takes priority over focus, but only after a dark streak, whereas the
                // focus hint appears on the first blurry frame.
                if (lowLightCount > lowLightLimit) {
                    DebugLogger.debug(TAG, "FACE : low light");
                    showHint(tooDarkLabel);
                } else if ( isLowFocus) {
                    DebugLogger.debug(TAG, "FACE : low focus");
                    showHint(outOfFocusLabel);
                }

                // resetCounters does not clear lowLightCount, so once a dark streak is past its
                // limit every further dark frame triggers another reset.
                if ((lowLightCount > lowLightLimit)
                        || (focusFailCount> focusFailLimit)
                        || (glareFailCount> glareFailLimit)
                        || (outsideCount> outsideLimit)) {

                    DebugLogger.debug(TAG, "FACE : reset all counter");
                    resetCounters();
                }

                // Only frames that pass both whole-frame checks go on to the face crop and the
                // pose logic.
                if ((isLowLight == false) && (isLowFocus == false)) {

                    DebugLogger.debug(TAG, "FACE : frame : processing frames for face-detect");

                    Face goodFace = null;
                    Bitmap capturedImage = null;
                    Vector faceChannelVector = null;
                    try {
                        // Bitmap.createBitmap throws when the face box reaches outside the frame,
                        // which ML Kit boxes can do near the edges; the outer catch then leaves
                        // capturedImage null.
                        capturedImage = Bitmap.createBitmap(bitmap, obj.getBoundingBox().left,
                                obj.getBoundingBox().top,
                                obj.getBoundingBox().width(),
                                obj.getBoundingBox().height());
                        try {
                            Mat faceMat = new Mat();
                            Utils.bitmapToMat(capturedImage, faceMat);

                            // A scale of 1.0 keeps the crop at full size, so this only converts it
                            // to HSV and splits the channels.
                            faceChannelVector = resizeAndSplitChannels(faceMat, 1.0, 1.0);

                            ImageUtils2.releaseMat(faceMat);
                        } catch (Exception e2) {
                            // do nothing
                        }
                    } catch (Exception e1) {
                        capturedImage = null;
                    }
                    if (capturedImage != null) {
                        faceLightScore =  ImageUtils2.meanIntensity((Mat) faceChannelVector.get(2));
                        faceFocusScore =  ImageUtils2.sharpnessScore((Mat) faceChannelVector.get(2)) ;
                        // Glare is computed from the V channel of the face crop, using the crop's
                        // light and focus scores.
                        faceGlareScore = (int)ImageUtils2.glarePercentage((Mat)faceChannelVector.get(2), faceLightScore, faceFocusScore);
                    }
                    if (faceChannelVector != null) {
                        ImageUtils2.releaseMats(faceChannelVector);
                    }
                    DebugLogger.debug(TAG, "FACE : Face Focus lightScore " + lightScore +" faceLight " + faceLightScore);
                    DebugLogger.debug(TAG, "FACE : Face Focus faceFocus " + faceFocusScore );
                    DebugLogger.debug(TAG, "FACE : Face Focus faceGlare " + faceGlareScore );
                    // A light score of -1 or 0 means no usable crop score, so the face is dropped
                    // for this frame.
                    if (faceLightScore == -1 || faceLightScore==0) {
                        obj = null;
                    }
                    // the cropped face must also be bright enough
                    if (faceLightScore < lightThreshold ) {

                        DebugLogger.debug(TAG, "FACE : Face Focus Fail");

                        showHint(tooDarkLabel);
                        obj = null;
                    }
                    // goodFace is taken from obj, so a face already dropped for darkness stays
                    // null even when the glare is low.
                    if (faceGlareScore > glareThreshold) {
                        DebugLogger.debug(TAG, "FACE : Face Glare Fail");
                        // Display the glare warning message here.
                        showHint(glareLabel);
                    } else {
                        goodFace = obj;
                    }

                    // Cleared on every frame that passes the whole-frame checks, so the focus
                    // failure limit counts only consecutive blurry frames.
                    focusFailCount = 0;

                    if (goodFace != null) {
                        DebugLogger.debug(TAG, "FACE : Face not null");

                        // FaceAngles holds the head angles as strings; they are parsed with the
                        // app language's number format.
                        float x = parseLocalizedFloat(FaceAngles.headX);
                        float y = parseLocalizedFloat(FaceAngles.headY);

                        // Lock phase: the head must be within 10 units of straight on both axes
                        // and inside the outline; on the fourth such frame the pose is locked.
                        if ((captureLocked == false) && (Math.abs(x) < 10) && (Math.abs(y) < 10)
                                && inside
                        ) {
                            DebugLogger.debug(TAG, "FACE : Face Inside Outline Area");
                            showHint(lookStraightLabel);

                            insideOutlineCount++;
                            if (insideOutlineCount > 3) {
                                captureLocked = true;
                                turnTestStarted = false;

                                // The current frame and face box are kept so that the result can
                                // be built later from this straight-on image.
                                lockedFrameBitmap = bitmap;
                                Point topLeft = new Point(goodFace.getBoundingBox().left, goodFace.getBoundingBox().top);
                                Point bottomRight = new Point(goodFace.getBoundingBox().right, goodFace.getBoundingBox().bottom);
                                faceRect = new Rect(topLeft, bottomRight);

                                faceWidth = goodFace.getBoundingBox().width();
                                faceHeight = goodFace.getBoundingBox().height();

                                // Reference pose for the turn: a left test with leftDelta 30 and
                                // referenceX 2 needs x below -28.
                                referenceX = x;
                                referenceY = y;

                                showRandomTestStep();

                                // release the capture lock if the test is not completed in time
                                ResetCaptureTask captureTask = new ResetCaptureTask();
                                // The task first runs 15 seconds after lock and cancels itself, so
                                // it runs once; because insideOutlineCount is still above 3, the
                                // next centred frame locks again with a new random direction.
                                if (faceLostTimer != null) {
                                    faceLostTimer.cancel();
                                }
                                faceLostTimer = new Timer();
                                faceLostTimer.schedule(captureTask, 15000L, 100L);

                            }
                        } else if (captureLocked && (!FaceAngles.paused)) {

                            // Test if the face moves to specified direction.
                            showTestStep(currentTestStep);
                            DebugLogger.debug(TAG, "FACE : All component DETECTED");
                            boolean testResults = false;
                            // Two phases: a frame in the 35–70% window starts the turn (with
                            // leftDelta 30, x between -10.5 and -21 from the reference), and only
                            // later frames can pass the full delta test.
                            if (turnTestStarted == false) {
                                turnTestStarted = checkTurnInRange(FaceAngles.headX, FaceAngles.headY);
                            } else {
                                testResults = checkTurnCompleted(FaceAngles.headX, FaceAngles.headY);
                            }
                            DebugLogger.debug(TAG, "FACE : Current Frame: testResults : "+ testResults);
                            // While the turn has not started, testResults stays false, so
                            // goodFrameCount is set back to 0 on those frames too.
                            if (testResults && (turnTestStarted == true)) {

                                goodFrameCount++;
                                if (goodFrameCount > 2) {
                                    DebugLogger.debug(TAG,"FACE : Face detected");

                                    // Cancelled so the lock is not released while the result is
                                    // being built and delivered.
                                    faceLostTimer.cancel();

                                    testAnimation.setVisibility(View.GONE);
                                    testAnimationLeft.setVisibility(View.GONE);
                                    testAnimationRight.setVisibility(View.GONE);
                                    testAnimationUp.setVisibility(View.GONE);
                                    testAnimationDown.setVisibility(View.GONE);

                                    showHint(faceDetectedLabel);
                                    // Set before the images are built so that any frame arriving
                                    // meanwhile returns early.
                                    captureFinished = true;

                                    applyOutlineTint(R.drawable.light_green, R.drawable.smile_green,
                                            faceOutlineDetectedColorValue, faceOutlineDetectedAlpha,
                                            outsideOutlineDetectedColorValue, outsideOutlineDetectedAlpha);

                                    new DecimalFormat("#.##").format(detectedFaceRatio);
                                    // Unlike manual capture, the automatic path records the
                                    // current turned angles in the metadata.
                                    String dirs = directionName(currentTestStep) + "- X: "+ x+ " Y: "+ y;
                                    imageConfigData = buildMetaData(String.valueOf(lightScore), String.valueOf(focusScore), dirs, String.valueOf(CommonUtils.getEndTime()));

                                    resultBitmap = lockedFrameBitmap;

                                    Bitmap maskedCapturedImage = null;
                                    // Front-camera frames are mirrored, masked and mirrored back;
                                    // back-camera frames are masked directly.
                                    if (launchFrontCamera) {
                                         maskedCapturedImage  = cropCapturedFace(resultBitmap, faceRect);
                                    }
                                    else {
                                         maskedCapturedImage = maskOutsideFaceBitmap(resultBitmap, faceRect);
                                    }
                                    Bitmap capturedFaceOverlay = overlayOutlines(resultBitmap);
                                    try {
                                        // These static fields are what sendResult later hands to
                                        // the preview activity or stores for the listener.
                                        FaceDetectionActivity.faceBitmap = resultBitmap;
                                        FaceDetectionActivity.processedFaceBitmap = capturedFaceOverlay;
                                        FaceDetectionActivity.ovalFaceBitmap =  maskedCapturedImage;
                                    } catch (Exception e1) {
                                        DebugLogger.debug(TAG, "onCameraFrame storeResultImages Exc: " + e1.getMessage());
                                    }


                                    finishWithSuccess();
                                }
                            } else {
                                DebugLogger.debug(TAG, "FACE : Reset good image detected counter");
                                goodFrameCount = 0;
                            }

                        } else {
                            showHint(lookStraightLabel);
                        }

                    }
                } else {
                    // Counts frames that failed the whole-frame light or focus check; more than
                    // focusFailLimit of them triggers resetCounters.
                    focusFailCount++;
                    frameInsideOutline = false;
                    DebugLogger.debug(TAG, "FACE : Face OUTSIDE Outline Area");
                }


            }
            else {
                // Without exactly one face the centring count, the lock and the failure counters
                // all start over.
                insideOutlineCount = 0;
                hideArrows();
                resetCounters();
            }

            updateThresholdText();

            DebugLogger.debug(TAG, "FACE : frame : processFrame-end");
            // Reached only on the normal path; each early return above skips these lines.
            processingFrame = false;

            graphOverlay.postInvalidate();

            frameBusy = false;
        }

        @Override
        protected void onFailure(Exception e) {
            // Only logs; processFaces is not called, so no counters change.
            DebugLogger.error(TAG, "Face detection failed " + e);
        }

    }


    /**
     * Releases the capture lock.
     */
    class ResetCaptureTask extends TimerTask {
        @Override
        public void run() {

            captureLocked = false;
            this.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraPreview.stop();
        hideArrows();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0 && grantResults.length > 0) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                sendResult(ResponseStatusCode.PERMISSION_NOT_GRANTED);
                finish();
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc != PackageManager.PERMISSION_GRANTED) {

            // The permission is always requested. A denial is reported as PERMISSION_NOT_GRANTED
            // in onRequestPermissionsResult and the activity ends.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA
            }, 0);
            return;
        }

        startCamera();
    }


    /**
     * Every setting is read from the FACE_DETECTION_BUNDLE extra, so it must be present; fields
     * keep their declared defaults for any key that is missing.
     */
    public void readIntentExtras() {
        Intent intent = getIntent();
        detectionBundle = intent.getBundleExtra("FACE_DETECTION_BUNDLE");

        // A bundle value of 0 counts as unset and falls back to a plain intent extra, then to the
        // field default: no bundle value and an intent extra of 25 gives 25, neither gives 30, so
        // a delta of 0 cannot be set.
        int leftDeltaI = detectionBundle.getInt("LEFT_DELTA", 0);
        DebugLogger.debug(TAG,"FACE : leftDeltaI "+ leftDeltaI);
        if (leftDeltaI == 0) {
            leftDeltaI = getIntent().getIntExtra("LEFT_DELTA", leftDelta);
            DebugLogger.debug(TAG,"FACE : leftDeltaI2 "+ leftDeltaI);
        }
        leftDelta = leftDeltaI;

        int rightDeltaI = detectionBundle.getInt("RIGHT_DELTA", 0);

        if (rightDeltaI == 0) {
            rightDeltaI = getIntent().getIntExtra("RIGHT_DELTA", rightDelta);
        }
        rightDelta = rightDeltaI;

        int upDeltaI = detectionBundle.getInt("UP_DELTA", 0);
        if (upDeltaI == 0) {
            upDeltaI = getIntent().getIntExtra("UP_DELTA", upDelta);
        }
        upDelta = upDeltaI;

        int downDeltaI = detectionBundle.getInt("DOWN_DELTA", 0);
        if (downDeltaI == 0) {
            downDeltaI = getIntent().getIntExtra("DOWN_DELTA", downDelta);
        }
        downDelta = downDeltaI;

        lightThreshold = detectionBundle.getInt("LIGHT_THRESHOLD", lightThreshold);
        glareThreshold = detectionBundle.getInt("GLARE_THRESHOLD", glareThreshold);
        focusThreshold = detectionBundle.getInt("FOCUS_THRESHOLD", focusThreshold);

        smileThreshold = detectionBundle.getInt("SMILE_THRESHOLD", smileThreshold);

        launchFrontCamera = detectionBundle.getBoolean("LAUNCH_FRONT_CAMERA", launchFrontCamera);

        faceOutlineColor = detectionBundle.getString("FACE_OUTLINE_COLOR", faceOutlineColor);
        faceOutlineAlpha = detectionBundle.getFloat("FACE_OUTLINE_COLOR_ALPHA", faceOutlineAlpha);

        faceOutlineDetectedColor = detectionBundle.getString("DETECTED_FACE_OUTLINE_COLOR", faceOutlineDetectedColor);
        faceOutlineDetectedAlpha = detectionBundle.getFloat("DETECTED_FACE_OUTLINE_COLOR_ALPHA", faceOutlineDetectedAlpha);

        outsideOutlineColor = detectionBundle.getString("OUTSIDE_FACE_OUTLINE_COLOR", outsideOutlineColor);
        outsideOutlineAlpha = detectionBundle.getFloat("OUTSIDE_FACE_OUTLINE_COLOR_ALPHA", outsideOutlineAlpha);

        outsideOutlineDetectedColor = detectionBundle.getString("DETECTED_OUTSIDE_FACE_OUTLINE_COLOR", outsideOutlineDetectedColor);
        outsideOutlineDetectedAlpha = detectionBundle.getFloat("DETECTED_OUTSIDE_FACE_OUTLINE_COLOR_ALPHA", outsideOutlineDetectedAlpha);

        // Without a default argument a missing key reads as false.
        allowBothCameras = detectionBundle.getBoolean("ALLOW_BOTH_CAMERA");

        typefaceName = detectionBundle.getString("TYPEFACE_TYPE", typefaceName);

        typefaceStyle = detectionBundle.getInt("TYPEFACE_STYLE", typefaceStyle);

        backButtonColor = detectionBundle.getString("BACK_BUTTON_COLOR", backButtonColor);

        backButtonAlpha = detectionBundle.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);

        textLabelColor = detectionBundle.getString("TEXT_LABEL_COLOR", textLabelColor);

        textLabelAlpha = detectionBundle.getFloat("TEXT_LABEL_ALPHA", textLabelAlpha);

        // Passed to FaceContourGraphic with every frame; "All" is used when the key is absent.
        faceContoursMode = detectionBundle.getString("FACE_CONTOURS", "All");

        headerTextLabelColor = detectionBundle.getString("HEADER_TEXT_LABEL_COLOR", headerTextLabelColor);
        headerTextLabelAlpha =detectionBundle.getFloat("HEADER_TEXT_LABEL_ALPHA", headerTextLabelAlpha);
        headerTextSize = detectionBundle.getString("HEADER_TEXT_LABEL_SIZE", headerTextSize);
        textLabelSize = detectionBundle.getString("TEXT_LABEL_SIZE", textLabelSize);
        headerTypefaceName = detectionBundle.getString("HEADER_TYPEFACE_TYPE", headerTypefaceName);
        headerTypefaceStyle = detectionBundle.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);

        this.labelShadowEnabled = detectionBundle.getBoolean("fdLabelShadeEnable", labelShadowEnabled);
        captureButtonColor = detectionBundle.getString("idCaptureButtonColor", captureButtonColor);
        this.captureButtonAlpha = detectionBundle.getFloat("idCaptureButtonAlpha", this.captureButtonAlpha);

        manualCaptureEnabled = detectionBundle.getBoolean("enable_manual_capture_button", this.manualCaptureEnabled);
        manualCaptureTime = detectionBundle.getInt("manual_capture_time", this.manualCaptureTime);
        this.previewScreenMode = detectionBundle.getString("fd_preview_screen", this.previewScreenMode);

        // "Y" turns custom UI on, any other non-blank text turns it off, and blank leaves it
        // unchanged.
        String showCustomUiText = detectionBundle.getString("SHOW_CUSTOM_UI", "");
        if (!StringHelper.isBlank(showCustomUiText)) {
            showCustomUi = showCustomUiText.equals("Y") ? true : false;
        }

        // The id arrives as text and is parsed into an int drawable resource id.
        String outlineImgIdText = detectionBundle.getString("FACE_OUTLINE_IMG_ID", "");
        if (!StringHelper.isBlank(outlineImgIdText)) {
            outlineImageId = Integer.parseInt(outlineImgIdText);
        }

        String outsideOutlineImgIdText = detectionBundle.getString("FACE_OUTSIDE_OUTLINE_IMG_ID", "");
        if (!StringHelper.isBlank(outsideOutlineImgIdText)) {
            outsideOutlineImageId = Integer.parseInt(outsideOutlineImgIdText);
        }

        // A comma-separated list of drawable ids; entries that fail to parse are skipped, so
        // "12,x,34" gives the two frames 12 and 34.
        String progressImageIdListText = detectionBundle.getString("FACE_PROGRESS_IMAGES", "");
        if (!StringHelper.isBlank(progressImageIdListText)) {
            String[] pids = progressImageIdListText.split(",");
            if ((pids != null) && (pids.length > 0)) {
                for(int i = 0; i < pids.length; i++) {
                    try {
                        int pid = Integer.parseInt(pids[i]);
                        progressImageIds.add(pid);
                    } catch(Exception ex) {
                        // do nothing
                    }
                }
            }
        }

        String progressDelayText = detectionBundle.getString("FACE_PROGRESS_BAR_DELAY", "");
        if (!StringHelper.isBlank(progressDelayText)) {
            progressDelay = Integer.parseInt(progressDelayText);
        }

        // Exactly four ids in the order left, up, right, down; any other count is ignored, and an
        // entry that fails to parse becomes -1.
        String arrowListText = detectionBundle.getString("FACE_TURN_ARROW_LIST", "");
        if (!StringHelper.isBlank(arrowListText)) {
            String[] arrrowIds = arrowListText.split(",");
            if (arrrowIds.length == 4) {
                leftArrowId = CommonUtils.parseInt(arrrowIds[0], -1);
                upArrowId = CommonUtils.parseInt(arrrowIds[1], -1);
                rightArrowId = CommonUtils.parseInt(arrrowIds[2], -1);
                downArrowId = CommonUtils.parseInt(arrrowIds[3], -1);
                if (leftArrowId > -1) {
                    // Get the dimensions of the bitmap
                    BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
                    // inJustDecodeBounds reads only the image size without allocating pixels; that
                    // height, treated as dp, sets arrowSize, so 48 at density 2.0 gives 96 pixels.
                    bmpOptions.inJustDecodeBounds = true;

                    BitmapFactory.decodeResource(getResources(), leftArrowId, bmpOptions);

                    int arrowHeight = bmpOptions.outHeight;

                    arrowSize = (int)dpToPixels(getApplicationContext(), arrowHeight);
                }
            }

        }

        String cameraSwtichIconText = detectionBundle.getString("FACE_TOGGLE_CAMERA_ICON", "");
        if (!StringHelper.isBlank(cameraSwtichIconText)) {
            cameraSwitchIconId = Integer.parseInt(cameraSwtichIconText);
        }
    }

    /**
     * Applies the caller's styling to the layout and wires the back and camera switch buttons; it
     * relies on readIntentExtras and loadLabels having run, and defers placing the outline views
     * until layout.
     */
    public void applyViewStyles() {
        // A camera id of -1 from DeviceConfig means that camera is absent.
        if (this.launchFrontCamera && DeviceConfig.getFrontCameraId() == -1) {
            // no front camera on this device
            this.launchFrontCamera = false;
        }


        if (this.allowBothCameras == true) {
            if (DeviceConfig.getFrontCameraId() == -1 || DeviceConfig.getBackCameraId() == -1) {
                // no front or back camera on this device
                this.allowBothCameras = false;
            }
        }
        // Each colour is parsed separately, so one bad value leaves only its own colour int at 0.
        try {
            if (!StringHelper.isBlank(faceOutlineColor)) {
                faceOutlineColorValue = Color.parseColor("#" + faceOutlineColor);
            }
        } catch (Exception ex) {
            DebugLogger.debug(TAG, "Unable to parse face_outline_color " + ex);
        }

        try {
            if (!StringHelper.isBlank(faceOutlineDetectedColor)) {
                faceOutlineDetectedColorValue = Color.parseColor("#" + faceOutlineDetectedColor);
            }
        } catch (Exception ex) {
            DebugLogger.debug(TAG, "Unable to parse detected_face_outline_color " + ex);
        }

        try {
            if (!StringHelper.isBlank(outsideOutlineColor)) {
                outsideOutlineColorValue = Color.parseColor("#" + outsideOutlineColor);
            }
        } catch (Exception ex) {
            DebugLogger.debug(TAG, "Unable to parse outside_face_outline_color " + ex);
        }

        try {
            if (!StringHelper.isBlank(outsideOutlineDetectedColor)) {
                outsideOutlineDetectedColorValue = Color.parseColor("#" + outsideOutlineDetectedColor);
            }
        } catch (Exception ex) {
            DebugLogger.debug(TAG, "Unable to parse detected_outside_face_outline_color " + ex);
        }

        try {
            if (!StringHelper.isBlank(backButtonColor)) {
                backButtonColorValue = Color.parseColor("#" + backButtonColor);
            }
        } catch (Exception ex) {
            DebugLogger.debug(TAG, "Unable to parse back_button_color " + ex);
        }

        try {
            if (!StringHelper.isBlank(textLabelColor)) {
                textLabelColorValue = Color.parseColor("#" + textLabelColor);
            }
        } catch (Exception ex) {
            DebugLogger.debug(TAG, "Unable to parse text_label_color " + ex);
        }

        try {
            if (!StringHelper.isBlank(headerTextLabelColor)) {
                headerTextColorValue = Color.parseColor("#" + headerTextLabelColor);
            }
        } catch (Exception ex) {
            DebugLogger.debug(TAG, "Unable to parse text_label_color " + ex);
        }

        try {
            if (!StringHelper.isBlank(captureButtonColor)) {
                captureButtonColorValue = Color.parseColor("#" + captureButtonColor);
            }
        } catch (Exception ex) {
            DebugLogger.debug(TAG, "Unable to parse capture_button_color " + ex);
        }

        this.faceDetectionBaseView =(RelativeLayout)findViewById(R.id.face_detection_baseview);

        this.cameraView = (CameraView)findViewById(R.id.camera_view);

        ViewInitializer.initialize(findViewById(R.id.faceView));
        thresholdText =(TextView) findViewById(R.id.threshold);

        lightHintIcon = (ImageView)findViewById(R.id.light_hint_imgview);
        smileHintIcon = (ImageView)findViewById(R.id.smile_hint_imgview);

        lightHintIconFooter = (ImageView)findViewById(R.id.light_hint_imgview_footer);
        smileHintIconFooter = (ImageView)findViewById(R.id.smile_hint_imgview_footer);

        backButton = (ImageButton) findViewById(R.id.back_img_button);

        cameraSwitchButton = (ImageButton)findViewById(R.id.camera_switch);

        faceOutlineView = new ImageView(this);
        faceOutsideOutlineView = new ImageView(this);

        headerTextOneView = (TextView)findViewById(R.id.header_text_1);

        headerTextTwoView = (TextView)findViewById(R.id.header_text_2);

        headerTextThreeView = (TextView)findViewById(R.id.header_text_3);

        footerTextOne = (TextView)findViewById(R.id.footer_text_1);

        footerTextTwo = (TextView)findViewById(R.id.footer_text_2);

        pageTitleImageHeader = (ImageView)findViewById(R.id.page_title_image_header);
        pageTitleImageFooter = (ImageView)findViewById(R.id.page_title_image_footer);

        testAnimation =(ImageView) findViewById(R.id.test_animation);

        testAnimationLeft =(ImageView) findViewById(R.id.test_animation_l);

        testAnimationRight =(ImageView) findViewById(R.id.test_animation_r);

        testAnimationUp =(ImageView) findViewById(R.id.test_animation_u);

        testAnimationDown =(ImageView) findViewById(R.id.test_animation_d);

        captureButton = (ImageButton)findViewById(R.id.capture_btn);


        // SDK flags decide whether the title, hint, icons and title image use the header or the
        // footer views.
        titleTextView = ImageProcessingSDK.isFdTitleOnTop() ? headerTextOneView : footerTextOne;
        hintTextView = ImageProcessingSDK.isFdHintOnTop() ? headerTextTwoView : footerTextTwo;

        activeHintIcon = ImageProcessingSDK.isFdHintIconOnTop() ? lightHintIcon : lightHintIconFooter;
        activeSmileIcon = ImageProcessingSDK.isFdHintIconOnTop() ? smileHintIcon : smileHintIconFooter;

        activeTitleImage = ImageProcessingSDK.isFdTitleImageOnTop() ? pageTitleImageHeader : pageTitleImageFooter;

        captureButton.setColorFilter(captureButtonColorValue);
        captureButton.setAlpha(captureButtonAlpha);

        if (ImageProcessingSDK.hideFaceTitle) {
            titleTextView.setVisibility(View.GONE);
        }
        else {
            if(titleTextView.getVisibility() != View.VISIBLE) {

                titleTextView.setVisibility(View.VISIBLE);
            }
        }

        if (ImageProcessingSDK.hideFacehintMsg) {
            hintTextView.setVisibility(View.GONE);
        }
        else {
            if(hintTextView.getVisibility() != View.VISIBLE) {

                hintTextView.setVisibility(View.VISIBLE);
            }
        }
        // Unrecognised names keep Typeface.DEFAULT; the style int comes separately from the
        // bundle.
        Typeface hintTypeface = Typeface.DEFAULT;
        if("SANS_SERIF".equalsIgnoreCase(typefaceName)){
            hintTypeface = Typeface.SANS_SERIF;
        }else if("SERIF".equalsIgnoreCase(typefaceName)){
            hintTypeface = Typeface.SERIF;
        }else if("MONOSPACE".equalsIgnoreCase(typefaceName)){
            hintTypeface = Typeface.MONOSPACE;
        }else if("DEFAULT_BOLD".equalsIgnoreCase(typefaceName)){
            hintTypeface = Typeface.DEFAULT_BOLD;
        }

        Typeface titleTypeface = Typeface.DEFAULT;
        if("SANS_SERIF".equalsIgnoreCase(headerTypefaceName)){
            titleTypeface = Typeface.SANS_SERIF;
        }else if("SERIF".equalsIgnoreCase(headerTypefaceName)){
            titleTypeface = Typeface.SERIF;
        }else if("MONOSPACE".equalsIgnoreCase(headerTypefaceName)){
            titleTypeface = Typeface.MONOSPACE;
        }else if("DEFAULT_BOLD".equalsIgnoreCase(headerTypefaceName)){
            titleTypeface = Typeface.DEFAULT_BOLD;
        }

        titleTextView.setTypeface(titleTypeface, headerTypefaceStyle);

        hintTextView.setTypeface(hintTypeface, typefaceStyle);

        // TextView.setTextSize(float) takes sp units, so "18" means 18sp.
        if (!StringHelper.isBlank(headerTextSize)) {
            titleTextView.setTextSize(Float.valueOf(headerTextSize));
        }

        if (!StringHelper.isBlank(textLabelSize)) {
            hintTextView.setTextSize(Float.valueOf(textLabelSize));
        }

        if (ImageProcessingSDK.hideFacehintIcon) {

            activeHintIcon.setVisibility(View.GONE);
            activeSmileIcon.setVisibility(View.GONE);
        } else {

            // Both icons are shown only when neither is visible; if exactly one is visible,
            // nothing changes.
            if(activeHintIcon.getVisibility() != View.VISIBLE && activeSmileIcon.getVisibility() != View.VISIBLE) {

                activeHintIcon.setVisibility(View.VISIBLE);
                activeSmileIcon.setVisibility(View.VISIBLE);
            }
        }

        if (ImageProcessingSDK.hideFacetitleImage) {
            activeTitleImage.setVisibility(View.GONE);
        }
        else {
            if(activeTitleImage.getVisibility() != View.VISIBLE) {

                activeTitleImage.setVisibility(View.VISIBLE);
            }
        }
        titleTextView.setText(pageTitle);

        if (ImageProcessingSDK.getFdTitleImageBitmap() != null) {
            activeTitleImage.setImageBitmap(ImageProcessingSDK.getFdTitleImageBitmap());
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithCancel();
            }
        });

        if(!ImageProcessingSDK.isEnableDebug()){
            thresholdText.setVisibility(View.GONE);
        }
        // When debug is enabled the layout's own visibility of the threshold text decides whether
        // debug output is shown.
        debugVisible = (thresholdText.getVisibility() == View.VISIBLE);

        // Posted so it runs after layout, when getGlobalVisibleRect returns real bounds; with
        // facePaddingScale 10 on bounds to 1080x1920 the outline becomes 864x1536, offset by 108
        // and 192.
        faceDetectionBaseView.post(new Runnable() {
            @Override
            public void run() {
                android.graphics.Rect bounds = new android.graphics.Rect();
                faceDetectionBaseView.getGlobalVisibleRect(bounds);

                int left = bounds.left;
                int top = bounds.top;
                int right = bounds.right;
                int bottom = bounds.bottom;

                DebugLogger.debug(TAG,"FACE : faceDetectionBaseView : "+"left: "+left +" top: "+ top +" right: "+ right +" bottom: "+ bottom);

                int horizontalPadding = (facePaddingScale * right) / 100;
                int verticalPadding = horizontalPadding;

                if (useVerticalMargin) {
                    verticalPadding = (facePaddingScale * bottom) / 100;
                }

                DebugLogger.debug(TAG,"FACE : faceDetectionBaseView2 :  xPadding: "+horizontalPadding +" yPadding: "+ verticalPadding);

                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(right - horizontalPadding * 2, bottom - verticalPadding * 2);
                layoutParam.setMargins(left + horizontalPadding, top + verticalPadding, 0, 0);

                // Custom outline images are used untinted; the built-in ones get the configured
                // colour and alpha.
                if ((showCustomUi) && (outlineImageId > -1)) {
                    faceOutlineView.setImageDrawable(ContextCompat.getDrawable(FaceContourDetectionActivity.this, outlineImageId));
                }
                else {
                    faceOutlineView.setImageDrawable(ContextCompat.getDrawable(FaceContourDetectionActivity.this, R.drawable.face_outline_black));
                    faceOutlineView.setColorFilter(faceOutlineColorValue);
                    faceOutlineView.setAlpha(faceOutlineAlpha);
                }
                faceOutlineView.setLayoutParams(layoutParam);
                faceOutlineView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                faceDetectionBaseView.addView(faceOutlineView);

                if ( (showCustomUi) && (outsideOutlineImageId > -1)) {

                    faceOutsideOutlineView.setImageDrawable(ContextCompat.getDrawable(FaceContourDetectionActivity.this, outsideOutlineImageId));
                }
                else {
                    faceOutsideOutlineView.setImageDrawable(ContextCompat.getDrawable(FaceContourDetectionActivity.this, R.drawable.face_outline_border_white));
                    faceOutsideOutlineView.setColorFilter(outsideOutlineColorValue);
                    faceOutsideOutlineView.setAlpha(outsideOutlineAlpha);
                }
                // Both views share one set of layout params, and the outside outline is added
                // second, so it draws on top of the face outline.
                faceOutsideOutlineView.setLayoutParams(layoutParam);
                faceOutsideOutlineView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                faceDetectionBaseView.addView(faceOutsideOutlineView);

                // Started after the outline drawable is set, so a configured animation replaces
                // that drawable.
                startProgressAnimation();
            }
        });

        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        backButton.setColorFilter(backButtonColorValue);
        backButton.setAlpha(backButtonAlpha);

        hintTextView.setTextColor(textLabelColorValue);
        hintTextView.setAlpha(textLabelAlpha);

        titleTextView.setTextColor(headerTextColorValue);
        titleTextView.setAlpha(headerTextLabelAlpha);

        // Zero radius and colour clear the shadow from both labels.
        if(labelShadowEnabled == false){
            int shadowRadius = 0;
            float shadowDx = 0;
            float shadowDy = 0;
            int shadowColor = 0;
            titleTextView.setShadowLayer(shadowRadius,shadowDx,shadowDy,shadowColor);
            hintTextView.setShadowLayer(shadowRadius,shadowDx,shadowDy,shadowColor);
        }

        // Switching cameras toggles the facing and icon, stops the preview, drops any lock, and
        // restarts; the turn has to be redone on the new camera.
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (manualCaptureEnabled && initDone) {
                    captureButton.setVisibility(View.VISIBLE);
                }
                else {
                    captureButton.setVisibility(View.INVISIBLE);
                }

                hideArrows();

                if (cameraSource != null) {
                    if (frontCameraActive) {

                        cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
                        if (cameraSwitchIconId > -1) {
                            cameraSwitchButton.setImageResource(cameraSwitchIconId);
                        }
                        else {
                            cameraSwitchButton.setImageResource(R.drawable.cam_switch_front);
                        }

                        launchFrontCamera = false;
                        frontCameraActive = false;
                    }
                    else {
                        cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
                        if (cameraSwitchIconId > -1) {
                            cameraSwitchButton.setImageResource(cameraSwitchIconId);
                        }
                        else {
                            cameraSwitchButton.setImageResource(R.drawable.cam_switch_back);
                        }

                        launchFrontCamera = true;
                        frontCameraActive = true;
                    }
                }

                // The preview must stop before restartCameraSource starts it with the new facing.
                cameraPreview.stop();
                insideOutlineCount = 0;
                captureLocked = false;
                goodFrameCount = 0;

                restartCameraSource();


            }
        });

        if(this.allowBothCameras == true){
            cameraSwitchButton.setVisibility(View.VISIBLE);
        }else{
            cameraSwitchButton.setVisibility(View.GONE);
        }

    }

    /**
     * Creates the camera source only once, with facing and switch icon taken from
     * launchFrontCamera, and installs a new FaceFrameProcessor on each call.
     */
    private void initCameraSource() {
        if (cameraSource == null) {
            cameraSource = new CameraSource(this, graphicOverlay);
            if (launchFrontCamera) {
                cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
                if (cameraSwitchIconId > -1) {
                    cameraSwitchButton.setImageResource(cameraSwitchIconId);
                } else {
                    cameraSwitchButton.setImageResource(R.drawable.cam_switch_front);
                }
                frontCameraActive = true;
            } else {
                cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
                if (cameraSwitchIconId > -1) {
                    cameraSwitchButton.setImageResource(cameraSwitchIconId);
                } else {
                    cameraSwitchButton.setImageResource(R.drawable.cam_switch_back);
                }
                frontCameraActive = false;
            }
        }

        try {
            cameraSource.setFrameProcessor(new FaceFrameProcessor());
        } catch (Exception e) {
            DebugLogger.error(TAG, "can not create camera source");
        }
    }

    /**
     * Both finish helpers report through sendResult and then close the activity.
     */
    private void finishWithSuccess() {
        sendResult(ResponseStatusCode.SUCCESS);
        finish();
    }

    private void finishWithCancel() {
        // A user cancel is reported with the status LIVE_FACE_NOT_DETECTED.
        sendResult(ResponseStatusCode.LIVE_FACE_NOT_DETECTED);
        finish();
    }

    /**
     * Marks the result as delivered, clears the counters, and then delivers on the UI thread: a
     * success goes to the preview screen or to the listener, and any other status reaches the
     * listener with an empty image map.
     */
    public void sendResult(ResponseStatusCode statusCode) {
        resultDelivered = true;
        resetCounters();

        final ResponseStatusCode responseStatus = statusCode;

        FaceContourDetectionActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(ResponseStatusCode.SUCCESS == responseStatus ) {
                    if(previewScreenMode.equalsIgnoreCase("ENABLE")) {
                        Intent intent = new Intent(FaceContourDetectionActivity.this, FaceImagePreviewActivity.class);
                        // The bundle is marked with NEW_FD_ACTIVITY before it is forwarded along
                        // with the metadata and the auto-capture flag.
                        detectionBundle.putString("RETRY_ACTIVITY_TYPE", "NEW_FD_ACTIVITY");
                        intent.putExtra("FACE_DETECTION_BUNDLE", detectionBundle);
                        intent.putExtra("IMAGE_CONFIG_DATA", imageConfigData.toString());
                        intent.putExtra("Is_Auto_Capture", autoCapture ? "Y" : "N");
                        startActivity(intent);
                    }else{
                        try {

                            // Runs before the SessionStore getters below, which supply the images
                            // placed in the result map.
                            FaceImagePreviewActivity.storeResultImages(FaceContourDetectionActivity.this,
                                    FaceDetectionActivity.faceBitmap,
                                    FaceDetectionActivity.processedFaceBitmap,
                                    FaceDetectionActivity.ovalFaceBitmap,
                                    autoCapture ? "Y" : "N");
                        } catch (IOException e1) {
                            DebugLogger.debug(TAG, "confirmButton storeResultImages Exc: " + e1.getMessage());
                            // A storage failure is reported again through sendResult with
                            // IMAGE_NOT_CAPTURED, which takes the non-success branch and sends an
                            // empty map.
                            sendResult(ResponseStatusCode.IMAGE_NOT_CAPTURED);
                            return;
                        }

                        HashMap<String, String> resultImages = new HashMap<String, String>();
                        resultImages.put(FaceImageType.FACE.getFaceImageType(), SessionStore.getDecryptedFaceData());
                        resultImages.put(FaceImageType.PROCESSED_FACE.getFaceImageType(), SessionStore.getProcessedFaceData());
                        resultImages.put(FaceImageType.OVAL_FACE.getFaceImageType(), SessionStore.getOvalFaceData());
                        resultImages.put("Is_Auto_Capture", autoCapture ? "Y" : "N");

                        // The response listener is preferred; if the SDK instance has none, the
                        // SDK response listener is cast to FaceDetectionListener.
                        if (ImageProcessingSDK.getInstance() != null
                                && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
                                    .onFaceDetectionResultAvailable(resultImages, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        }
                        else {
                            ((FaceDetectionListener) ImageProcessingSDK.getInstance()
                                    .getSDKResponseListener()).onFaceDetectionResultAvailable(resultImages, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        }
                        finish();
                    }
                } else {
                    if (ImageProcessingSDK.getInstance() != null
                            && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
                                .onFaceDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(responseStatus));
                    }
                    else {
                        ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener())
                                .onFaceDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(responseStatus));
                    }
                }
            }
        });

    }

    /**
     * Crops the frame to the part of it the preview actually shows and draws both outline images
     * stretched over it, giving the processed face image.
     */
    private Bitmap overlayOutlines(final Bitmap bitmap) {
        Bitmap outsideOutline = BitmapFactory.decodeResource(getResources(), R.drawable.face_outline_border_white);
        Bitmap faceOutline = BitmapFactory.decodeResource(getResources(), R.drawable.face_outline_black);

        // SRC_ATOP tints only the opaque pixels of each outline image; the outside outline uses
        // its normal colour and the face outline uses its detected colour.
        Paint outsidePaint = new Paint();
        outsidePaint.setColor(outsideOutlineColorValue);
        outsidePaint.setAlpha((int) (outsideOutlineAlpha * 255.0F));
        outsidePaint.setColorFilter(new PorterDuffColorFilter(outsideOutlineColorValue, PorterDuff.Mode.SRC_ATOP));

        Paint faceOutlinePaint = new Paint();
        faceOutlinePaint.setColor(faceOutlineDetectedColorValue);
        faceOutlinePaint.setAlpha((int) (faceOutlineDetectedAlpha * 255.0F));
        faceOutlinePaint.setColorFilter(new PorterDuffColorFilter(faceOutlineDetectedColorValue, PorterDuff.Mode.SRC_ATOP));


        android.graphics.Rect dstRect1 = new android.graphics.Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        android.graphics.Rect srcRect1 = new android.graphics.Rect(0, 0, outsideOutline.getWidth(), outsideOutline.getHeight());
        android.graphics.Rect srcRect2 = new android.graphics.Rect(0, 0, faceOutline.getWidth(), faceOutline.getHeight());

        int previewLeft = cameraPreview.getLeft();
        int previewTop = cameraPreview.getTop();
        int previewRight = cameraPreview.getRight();
        int previewBottom = cameraPreview.getBottom();

        previewRight = cameraPreview.getRight();
        previewBottom = cameraPreview.getBottom();

        // The preview view can extend past its parent, leaving left or top negative; that
        // overhang, as an integer percent of the right or bottom edge, is cropped from both sides
        // of the frame.
        int previewMinX = Math.abs(previewLeft);
        int previewMinY = Math.abs(previewTop);

        int previewMinXPercentage = (previewMinX  * 100) / previewRight;
        int previewMinYPercentage = (previewMinY  *100) / previewBottom;

        // With left -60, right 1200 and a 720-wide frame: 60*100/1200 = 5%, so 36 pixels are cut
        // from each side and 648 remain.
        int shareableImageHorizontalPadding = (previewMinXPercentage * dstRect1.right/100);
        int shareableImageVerticalPadding = (previewMinYPercentage * dstRect1.bottom/100);

        // crop the frame to the visible part of the preview
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, shareableImageHorizontalPadding,
                shareableImageVerticalPadding,
                dstRect1.right - shareableImageHorizontalPadding*2,
                dstRect1.bottom - shareableImageVerticalPadding*2
        );
        android.graphics.Rect dstRect2 = new android.graphics.Rect(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());

        Canvas canvas = new Canvas(croppedBitmap);
        canvas.drawBitmap(outsideOutline, srcRect1, dstRect2, outsidePaint);
        canvas.drawBitmap(faceOutline, srcRect2, dstRect2, faceOutlinePaint);

        return croppedBitmap;
    }

    /**
     * Flips the bitmap horizontally, masks it with the face box, and flips the result back, so the
     * mask is applied in mirrored coordinates.
     */
    private Bitmap cropCapturedFace(final Bitmap bitmap, Rect faceRect) {
        Bitmap mirroredBitmap = ImageUtils.mirror(bitmap);
        Bitmap maskedCapturedImage = maskOutsideFaceBitmap(mirroredBitmap, faceRect);
        return ImageUtils.mirror(maskedCapturedImage);
    }
    /**
     * Converts to a Mat, masks it in place, and returns it as an RGB565 bitmap; the Mat is
     * released afterwards.
     */
    private Bitmap maskOutsideFaceBitmap(final Bitmap bitmap, Rect faceRect) {
        Mat faceMat = new Mat();
        Utils.bitmapToMat(bitmap, faceMat);

        Mat maskedCapturedImage = maskOutsideFace(faceMat, faceRect);
        Bitmap maskedCapturedImageBitmap = ImageUtils2.matToBitmapRgb565(maskedCapturedImage);
        ImageUtils2.releaseMat(maskedCapturedImage);
        return maskedCapturedImageBitmap;
    }
    /**
     * Paints everything outside an oval around the face box with gray 247 and keeps the oval,
     * whose semi-axes are 52% of the box width and 55% of its height.
     */
    private Mat maskOutsideFace(Mat inputImage, Rect faceRect) {
         try {
             // Integer division happens before the conversion to double: a box at x 100 with width
             // 201 gives a centre x of 200.
             double xCenter = faceRect.x + faceRect.width / 2;
             double yCenter = faceRect.y + faceRect.height / 2;
             Point faceCenter = new Point(xCenter, yCenter);
             Mat maskedImage = new Mat(inputImage.size(), inputImage.type());

             Imgproc.rectangle(maskedImage, new Point(0, 0), new Point(inputImage.width(), inputImage.height()),
                     new Scalar(247, 247, 247), -1);

             // ones followed by bitwise_not gives a mask that is nonzero everywhere; the filled
             // black oval then zeroes the face area, so copyTo paints gray only outside it.
             Mat maskInv = Mat.ones(inputImage.size(), inputImage.type());
             Core.bitwise_not(maskInv, maskInv);

             Imgproc.ellipse(maskInv, faceCenter, new Size(0.52 * faceRect.width, 0.55 * faceRect.height), 0, 0, 360,
                     new Scalar(0, 0, 0), -1, -1, 0);

             maskedImage.copyTo(inputImage, maskInv);
             ImageUtils2.releaseMat(maskInv);
             ImageUtils2.releaseMat(maskedImage);

          } catch (Exception e) {
             // On failure the input is returned as it is at that point, possibly unmasked.
             DebugLogger.error(TAG, "Exception : drawFace: " + e.getMessage());
          }
        return inputImage;
    }

    /**
     * Resizes by the given factors, converts RGB to HSV_FULL and returns the three channels; it
     * releases matObject itself, and the caller must release the returned channels.
     */
    private Vector resizeAndSplitChannels(Mat matObject,  double xImageScale,  double yImageScale) {
        Mat resizedMat = new Mat();
        Mat hsvImage = new Mat();
        Vector<Mat> channelVector = new Vector<>();

        Imgproc.resize(matObject, resizedMat, new Size(), xImageScale, yImageScale, Imgproc.INTER_LINEAR);
        ImageUtils2.releaseMat(matObject);

        // convert to HSV
        Imgproc.cvtColor(resizedMat, hsvImage, Imgproc.COLOR_RGB2HSV_FULL);
        ImageUtils2.releaseMat(resizedMat);

        Core.split(hsvImage, channelVector);
        ImageUtils2.releaseMat(hsvImage);

        return channelVector;
    }

    /**
     * Converts the face box into integer percentages of the frame and tests it against the outer
     * box set by the margins and the inner box set by the tolerances.
     */
    private boolean isFaceInsideOutline(Face face, Bitmap bitmap){

        // Each percentage uses int arithmetic and truncates before being stored as a float: left
        // 150 on a 720-wide frame gives 20, not 20.8.
        float faceLeftX= ((face.getBoundingBox().left * 100) / bitmap.getWidth());
        float faceTopY = ((face.getBoundingBox().top * 100) / bitmap.getHeight());

        float faceWidthPercentage= ((face.getBoundingBox().width() * 100) / bitmap.getWidth());
        float faceHeightPercentage= ((face.getBoundingBox().height() * 100) / bitmap.getHeight());

        float faceRightPercentage= faceLeftX + faceWidthPercentage;
        float faceBottomPercentage= faceTopY + faceHeightPercentage;

        int verticalMargin = horizontalMarginPercent;
        if (useVerticalMargin) {
            verticalMargin = verticalMarginPercent;
        }

        // With the defaults and useVerticalMargin true, the outer box is 90% wide and 80% tall and
        // the inner box is 45% wide and 50% tall.
        int outerBoundingBoxWidthPercentage=100-(horizontalMarginPercent*2);
        int outerBoundingBoxHeightPercentage=100-(verticalMargin*2);

        int innerBoundingBoxWidthPercentage=faceWidthTolerance+horizontalMarginPercent;
        int innerBoundingBoxHeightPercentage=faceHeightTolerance+verticalMargin;

        // Worked example for 720x1280 with box 150,300,400x500: left 20, top 23, width 55, height
        // 39; right 75 < 95 and bottom 62 < 90 pass; 55 ≤ 90 and 39 ≤ 80 pass; 20 < 50, 23 < 60,
        // 55 > 45 and 39 > 30 pass, so the face is inside.
        if((faceLeftX >= horizontalMarginPercent && faceTopY >=  verticalMargin)
                && faceRightPercentage < (horizontalMarginPercent +outerBoundingBoxWidthPercentage)
                && faceBottomPercentage < verticalMargin+outerBoundingBoxHeightPercentage){

            //Verify face width smaller than OuterBoundingBoxWidth
            if(faceWidthPercentage <= outerBoundingBoxWidthPercentage && faceHeightPercentage <= outerBoundingBoxHeightPercentage){

                //Verify inner bounding box inside face
                if(faceLeftX < horizontalMarginPercent + innerBoundingBoxWidthPercentage
                        && faceTopY < verticalMargin + innerBoundingBoxHeightPercentage
                        && faceWidthPercentage > outerBoundingBoxWidthPercentage-innerBoundingBoxWidthPercentage
                        && faceHeightPercentage > outerBoundingBoxHeightPercentage-innerBoundingBoxHeightPercentage) {

                    return true;
                }

            }

        }
        return false;
    }

    /**
     * Checks whether the head has moved past the full delta from the reference in the current
     * direction, and records the absolute change in turnDifference; an unknown step returns false
     * with a difference of 0.
     */
    private boolean checkTurnCompleted(String xValue, String yValue) {
        float x = parseLocalizedFloat(xValue);
        float y = parseLocalizedFloat(yValue);

        boolean testResult = false;
        float delta;

        if (1 == currentTestStep) {
            DebugLogger.debug(TAG,"FACE : checkTestResult : LEFT X "+ x +referenceX);
            float turnDelta = x - referenceX;
            delta = Math.abs(turnDelta);
            // Example with leftDelta 30 and referenceX 2: x of -29 gives a change of -31, which is
            // below -30 and passes; -28 gives -30 and does not.
            if (turnDelta < -leftDelta) { //left ==  x value is negative
                testResult = true;
            }
        } else if (2 == currentTestStep) {
            DebugLogger.debug(TAG,"FACE : checkTestResult : RIGHT X "+ x +referenceX);
            float turnDelta = x - referenceX;
            delta = Math.abs(turnDelta);
            if (turnDelta > rightDelta) { //right ==  x value is positive
                testResult = true;
            }
        } else if (3 == currentTestStep) {
            DebugLogger.debug(TAG,"FACE : checkTestResult : UP Y "+ y +referenceY);
            float turnDelta = y - referenceY;
            delta = Math.abs(turnDelta);
            if (turnDelta > upDelta) { //up == y value is positive
                testResult = true;
            }
        } else if (4 == currentTestStep) {
            DebugLogger.debug(TAG,"FACE : checkTestResult : DOWN Y "+ y +referenceY);
            float turnDelta = y - referenceY;
            delta = Math.abs(turnDelta);
            if (turnDelta < -downDelta) { //down == y value is negative
                testResult = true;
            }
        } else {
            delta = 0;
        }

        turnDifference = delta;
        return testResult;
    }

    /**
     * Maps the step numbers 1–4 to the direction names stored in the metadata; any other value
     * gives an empty string.
     */
    private String directionName( int which ) {
        if (1 == which) {
            return "Left";
        } else if (2 == which ) {
            return "Right";
        } else if (3 == which) {
            return "Up";
        } else if (4 == which) {
            return "Down";
        }
        return "";
    }

    // the turn has started when the face is between 35% and 70% of the required delta
    private boolean checkTurnInRange(String xValue, String yValue) {
        float x = parseLocalizedFloat(xValue);
        float y = parseLocalizedFloat(yValue);

        boolean testResult = false;
        float delta;

        if (1 == currentTestStep) {
            DebugLogger.debug(TAG,"FACE : checkTestResult : LEFT X "+ x +referenceX);
            float turnDelta = x - referenceX;
            delta = Math.abs(turnDelta);
            float limit = -leftDelta;
            // Both bounds are strict: with leftDelta 30, a change of -10.5 or -21 does not count,
            // but -15 does.
            if (turnDelta < 0.35f * limit && turnDelta > limit * 0.7f) { //left ==  x value is negative
                testResult = true;
            }
        } else if (2 == currentTestStep) {
            DebugLogger.debug(TAG,"FACE : checkTestResult : RIGHT X "+ x +referenceX);
            float turnDelta = x - referenceX;
            delta = Math.abs(turnDelta);
            float limit = rightDelta;
            // With rightDelta 30 the start window is above 10.5 and below 21; with upDelta 8 it is
            // above 2.8 and below 5.6.
            if (turnDelta > 0.35f * limit && turnDelta < limit * 0.7f) { //right ==  x value is positive
                testResult = true;
            }
        } else if (3 == currentTestStep) {
            DebugLogger.debug(TAG,"FACE : checkTestResult : UP Y "+ y +referenceY);
            float turnDelta = y - referenceY;
            delta = Math.abs(turnDelta);
            float limit = upDelta;
            if (turnDelta > 0.35f * limit && turnDelta < limit * 0.7f) { //up == y value is positive
                testResult = true;
            }
        } else if (4 == currentTestStep) {
            DebugLogger.debug(TAG,"FACE : checkTestResult : DOWN Y "+ y +referenceY);
            float turnDelta = y - referenceY;
            delta = Math.abs(turnDelta);
            float limit = -downDelta;
            // With downDelta 12, the change must lie strictly between -4.2 and -8.4.
            if (turnDelta < 0.35f * limit && turnDelta > limit * 0.7f) { //down == y value is negative
                testResult = true;
            }
        } else {
            delta = 0;
        }

        turnDifference = delta;
        return testResult;
    }




    private void showRandomTestStep() {

        // nextInt(4) returns 0..3, so each of the four steps 1..4 is equally likely.
        currentTestStep = new SecureRandom().nextInt(4) + 1;

        showTestStep(currentTestStep);
    }

    /**
     * Shows the hint and one arrow for the step; for the back camera, left and right arrows are
     * swapped to match the mirrored view, while up and down are the same for both cameras.
     */
    private void showTestStep(int testStep) {
        hideArrows();

        float scale = getApplicationContext().getResources().getDisplayMetrics().density;

        if (1 == testStep) {

            showHint(turnLeftLabel);

            if (frontCameraActive) {
                // turn left
                if (leftArrowId > -1) {
                    // Custom arrows are resized to arrowSize and left untinted; built-in arrows
                    // keep their layout size and get the outline colour and alpha.
                    testAnimationLeft.getLayoutParams().height = arrowSize;
                    testAnimationLeft.getLayoutParams().width = arrowSize;
                    testAnimationLeft.setImageDrawable(ContextCompat.getDrawable(this, leftArrowId));
                } else {
                    testAnimationLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.arrow_left));
                    testAnimationLeft.setColorFilter(faceOutlineColorValue);
                    testAnimationLeft.setAlpha(faceOutlineAlpha);
                }
                testAnimationLeft.setVisibility(View.VISIBLE);
            }
            else {
                //turn right by mirror
                if (rightArrowId > -1) {
                    testAnimationRight.getLayoutParams().height = arrowSize;
                    testAnimationRight.getLayoutParams().width = arrowSize;
                    testAnimationRight.setImageDrawable(ContextCompat.getDrawable(this, rightArrowId));
                } else {
                    testAnimationRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.arrow_right));
                    testAnimationRight.setColorFilter(faceOutlineColorValue);
                    testAnimationRight.setAlpha(faceOutlineAlpha);
                }
                testAnimationRight.setVisibility(View.VISIBLE);
            }
        } else if (2 == testStep) {
            showHint(turnRightLabel);
            if (frontCameraActive) {
                //turn right
                if (rightArrowId > -1) {
                    testAnimationRight.getLayoutParams().height = arrowSize;
                    testAnimationRight.getLayoutParams().width = arrowSize;
                    testAnimationRight.setImageDrawable(ContextCompat.getDrawable(this, rightArrowId));
                } else {
                    testAnimationRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.arrow_right));
                    testAnimationRight.setColorFilter(faceOutlineColorValue);
                    testAnimationRight.setAlpha(faceOutlineAlpha);
                }
                testAnimationRight.setVisibility(View.VISIBLE);
            }
            else {
                // turn left by mirror
                if (leftArrowId > -1) {
                    testAnimationLeft.getLayoutParams().height = arrowSize;
                    testAnimationLeft.getLayoutParams().width = arrowSize;
                    testAnimationLeft.setImageDrawable(ContextCompat.getDrawable(this, leftArrowId));
                } else {
                    testAnimationLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.arrow_left));
                    testAnimationLeft.setColorFilter(faceOutlineColorValue);
                    testAnimationLeft.setAlpha(faceOutlineAlpha);
                }
                testAnimationLeft.setVisibility(View.VISIBLE);
            }
        } else if (3 == testStep) {
            showHint(moveUpLabel);
            if (upArrowId > -1) {
                testAnimationUp.getLayoutParams().height = arrowSize;
                testAnimationUp.getLayoutParams().width = arrowSize;
                testAnimationUp.setImageDrawable(ContextCompat.getDrawable(this, upArrowId));
            } else {
                testAnimationUp.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.arrow_up));
                testAnimationUp.setColorFilter(faceOutlineColorValue);
                testAnimationUp.setAlpha(faceOutlineAlpha);
            }
            testAnimationUp.setVisibility(View.VISIBLE);
        } else if (4 == testStep) {
            showHint(moveDownLabel);
            if (downArrowId > -1) {
                testAnimationDown.getLayoutParams().height = arrowSize;
                testAnimationDown.getLayoutParams().width = arrowSize;
                testAnimationDown.setImageDrawable(ContextCompat.getDrawable(this, downArrowId));
            } else {
                testAnimationDown.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.arrow_down));
                testAnimationDown.setColorFilter(faceOutlineColorValue);
                testAnimationDown.setAlpha(faceOutlineAlpha);
            }
            testAnimationDown.setVisibility(View.VISIBLE);

        }

        scheduleArrowUpdates( testStep);
    }

    /**
     * Each label prefers an SDK-supplied text and falls back to the app's string resource when
     * that text is blank.
     */
    private void loadLabels() {
        glareLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_face_capture")) ? ImageProcessingSDK
                .getLabelForKey("too_much_glare_face_capture") : getString(R.string.too_much_glare_face_capture);

        lightLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("light")) ? ImageProcessingSDK.getLabelForKey("light")
                : getString(R.string.light);
        focusLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("focus")) ? ImageProcessingSDK.getLabelForKey("focus")
                : getString(R.string.focus);
        smileLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("smile")) ? ImageProcessingSDK.getLabelForKey("smile")
                : getString(R.string.smile);
        outOfFocusLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("out_of_focus_fc_detect")) ? ImageProcessingSDK
                .getLabelForKey("out_of_focus_fc_detect") : getString(R.string.out_of_focus_fc_detect);
        tooDarkLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("subject_is_too_dark_fc_detect")) ? ImageProcessingSDK
                .getLabelForKey("subject_is_too_dark_fc_detect") : getString(R.string.subject_is_too_dark_fc_detect);
        moveCloserLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_camera_closer_to_your_face")) ? ImageProcessingSDK
                .getLabelForKey("move_camera_closer_to_your_face") : getString(R.string.move_camera_closer_to_your_face);
        cameraMovementLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("camera_movement_fc_detect")) ? ImageProcessingSDK
                .getLabelForKey("camera_movement_fc_detect") : getString(R.string.camera_movement_fc_detect);
        smilePleaseLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("smile_please")) ? ImageProcessingSDK
                .getLabelForKey("smile_please") : getString(R.string.smile_please);

        faceDetectedLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("face_detected")) ? ImageProcessingSDK
                .getLabelForKey("face_detected") : getString(R.string.face_detected);

        keepSteadyLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("keep_face_steady")) ? ImageProcessingSDK
                .getLabelForKey("keep_face_steady") : getString(R.string.keep_face_steady);

        pageTitle = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("page_title_face_detection")) ? ImageProcessingSDK
                .getLabelForKey("page_title_face_detection") : getString(R.string.detecting_face);

        cameraErrorMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("camera_error"))
                ? ImageProcessingSDK.getLabelForKey("camera_error") : getString(R.string.camera_error);

        //Liveness test labels
        turnLeftLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("turn_left")) ? ImageProcessingSDK
                .getLabelForKey("turn_left") : getString(R.string.turn_left);

        turnRightLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("turn_right")) ? ImageProcessingSDK
                .getLabelForKey("turn_right") : getString(R.string.turn_right);

        moveUpLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_up")) ? ImageProcessingSDK
                .getLabelForKey("move_up") : getString(R.string.move_up);

        moveDownLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_down")) ? ImageProcessingSDK
                .getLabelForKey("move_down") : getString(R.string.move_down);

        lookStraightLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("look_straight")) ? ImageProcessingSDK
                .getLabelForKey("look_straight") : getString(R.string.look_straight);

        glareLabel = passThroughLabel(glareLabel);
        outOfFocusLabel = passThroughLabel(outOfFocusLabel);
        tooDarkLabel = passThroughLabel(tooDarkLabel);
        moveCloserLabel = passThroughLabel(moveCloserLabel);
        cameraMovementLabel = passThroughLabel(cameraMovementLabel);
        smilePleaseLabel = passThroughLabel(smilePleaseLabel);
        faceDetectedLabel = passThroughLabel(faceDetectedLabel);
        keepSteadyLabel = passThroughLabel(keepSteadyLabel);
    }


    /**
     * Returns its argument unchanged.
     */
    private String passThroughLabel(String strLabel) {
        return strLabel;
    }

    /**
     * Posts the update to the UI thread, where it applies only after more than three single-face
     * frames; a direction hint that passes this check also hides all five animation views.
     */
    private void showHint(final String hint) {

        FaceContourDetectionActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (consecutiveFaceFrames > 3) {
                    if(hint.equals(turnLeftLabel) || hint.equals(turnRightLabel) || hint.equals(moveUpLabel) || hint.equals(moveDownLabel)) {
                        testAnimation.setVisibility(View.GONE);
                        testAnimationLeft.setVisibility(View.GONE);
                        testAnimationRight.setVisibility(View.GONE);
                        testAnimationUp.setVisibility(View.GONE);
                        testAnimationDown.setVisibility(View.GONE);
                    }
                    consecutiveFaceFrames = 0;

                    // Sets the text only when it differs, so a repeated hint does not reset the
                    // view.
                    if (!hintTextView.getText().equals(hint)) {
                        hintTextView.setText(hint);
                    }
                }
            }
        });
    }


    /**
     * The first bounce runs 50 ms after scheduling and each later one a second after the previous
     * one; it keeps running until hideArrows removes all callbacks from uiHandler.
     */
    private void scheduleArrowUpdates(final int testStep) {
        // move the arrow back and forth every second

        hintRunnable = new Runnable() {
            @Override
            public void run() {

                    if (testStep == 1) {  // left
                        if (frontCameraActive) {
                            // turn left
                            if (hintsOnStartSide) {
                                offsetLeftArrowStart();
                            } else {
                                offsetLeftArrowEnd();
                            }
                        } else {
                            //turn right by mirror
                            if (hintsOnStartSide) {
                                offsetRightArrowStart();
                            } else {
                                offsetRightArrowEnd();
                            }
                        }
                    } else if (testStep == 2) { // right
                        if (frontCameraActive) {
                            //turn right
                            if (hintsOnStartSide) {
                                offsetRightArrowStart();
                            } else {
                                offsetRightArrowEnd();
                            }
                        } else {
                            // turn left by mirror
                            if (hintsOnStartSide) {
                                offsetLeftArrowStart();
                            } else {
                                offsetLeftArrowEnd();
                            }
                        }
                    } else if (testStep == 3) { // up
                        if (hintsOnStartSide) {
                            offsetUpArrowTop();
                        } else {
                            offsetUpArrowBottom();

                        }
                    } else if (testStep == 4) { // down

                        if (hintsOnStartSide) {
                            offsetDownArrowTop();
                        } else {
                            offsetDownArrowBottom();

                        }
                    }

                // Re-posting itself keeps the loop going; hintsOnStartSide chooses the opposite
                // margin on each run.
                uiHandler.postDelayed(this, 1000);
            }
        };

        uiHandler.postDelayed(hintRunnable, 50);
    }
    /**
     * Each offset method sets a 20-pixel margin on one side of its arrow and flips
     * hintsOnStartSide, so consecutive runs alternate between the two positions.
     */
    private void offsetRightArrowStart() {
        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) testAnimationRight.getLayoutParams();
        params1.setMargins(20, 0, 0, 0);
        testAnimationRight.setLayoutParams(params1);
        hintsOnStartSide = false;

    }

    private void offsetLeftArrowStart() {
        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) testAnimationLeft.getLayoutParams();
        params1.setMargins(20, 0, 0, 0);
        testAnimationLeft.setLayoutParams(params1);
        hintsOnStartSide = false;
    }

    private void offsetRightArrowEnd() {
        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) testAnimationRight.getLayoutParams();
        params1.setMargins(0, 0, 20, 0);
        testAnimationRight.setLayoutParams(params1);
        hintsOnStartSide = true;
    }

    private void offsetLeftArrowEnd() {
        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) testAnimationLeft.getLayoutParams();
        params1.setMargins(0, 0, 20, 0);
        testAnimationLeft.setLayoutParams(params1);
        hintsOnStartSide = true;
    }

    private void offsetUpArrowTop() {
        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) testAnimationUp.getLayoutParams();
        params1.setMargins(0, 20, 0, 0);
        testAnimationUp.setLayoutParams(params1);
        hintsOnStartSide = false;
    }

    private void offsetDownArrowTop() {
        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) testAnimationDown.getLayoutParams();
        params1.setMargins(0, 20, 0, 0);
        testAnimationDown.setLayoutParams(params1);
        hintsOnStartSide = false;
    }

    private void offsetUpArrowBottom() {
        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) testAnimationUp.getLayoutParams();
        params1.setMargins(0, 0, 0, 20);
        testAnimationUp.setLayoutParams(params1);
        hintsOnStartSide = true;
    }

    private void offsetDownArrowBottom() {
        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) testAnimationDown.getLayoutParams();
        params1.setMargins(0, 0, 0, 20);
        testAnimationDown.setLayoutParams(params1);
        hintsOnStartSide = true;
    }

    /**
     * Clears the failure counters, the centring count and the lock; goodFrameCount, lowLightCount,
     * turnTestStarted and consecutiveFaceFrames are left unchanged.
     */
    private void resetCounters() {
        insideOutlineCountUnused = 0;
        focusFailCount = 0;
        glareFailCount = 0;
        outsideCount = 0;
        turnStartX = 0;
        turnStartY = 0;

        countersReset=false;

        turnDeltaValue = 0;

        insideOutlineCount = 0;
        captureLocked = false;
    }

    /**
     * Adds only non-blank values, so light "80", focus "25", direction "Left- X: -3.0 Y: 1.0" and
     * a time yield four keys plus face_detection_method "Active"; the direction text is stored
     * under the key smilePercentage.
     */
    public static JSONObject buildMetaData(String lightScore, String focusScore, String faceTurnScore, String operationTime) {

        JSONObject retJObj=new JSONObject();
        try {
            if (!StringHelper.isBlank(focusScore)) {
                retJObj.put("focus", focusScore);
            }
            if (!StringHelper.isBlank(lightScore)) {
                retJObj.put("light", lightScore);
            }
            if (!StringHelper.isBlank(faceTurnScore)) {
                retJObj.put("smilePercentage", faceTurnScore);
            }
            if (!StringHelper.isBlank(operationTime)) {
                retJObj.put("operationTime", operationTime);
            }

            retJObj.put("face_detection_method", "Active");

        } catch (JSONException e) {
            Log.d("MetaData JSON", "getAdditionalDataJSON Exc : "+e);
        }
        return retJObj;

    }

    /**
     * Applies only the colour and alpha arguments, to the two outline views, on the UI thread.
     */
    private void applyOutlineTint(final int lightIcon, final int smileIcon, final int outlineColor, final float outlineOpacity, final int outsideColor, final float outsideOpacity) {

       runOnUiThread(new Runnable() {
            @Override
            public void run() {
                faceOutlineView.setColorFilter(outlineColor);
                faceOutlineView.setAlpha(outlineOpacity);

                faceOutsideOutlineView.setColorFilter(outsideColor);
                faceOutsideOutlineView.setAlpha(outsideOpacity);
            }
        });
    }

    /**
     * Starts the preview with the current source; on an IOException the source is released and set
     * to null, and later calls then skip the start.
     */
    private void restartCameraSource() {
        if (cameraSource != null) {
            try {
                if (cameraPreview == null) {
                    DebugLogger.debug(TAG, "resume: Preview is null");
                }
                if (graphicOverlay == null) {
                    DebugLogger.debug(TAG, "resume: graphOverlay is null");
                }
                cameraPreview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                DebugLogger.error(TAG, "Unable to start camera source.");
                cameraSource.release();
                cameraSource = null;
            }
        }
    }


    /**
     * Starts the preview and then loads OpenCV; catching Throwable also covers native library load
     * errors, which are shown to the user as the camera error message.
     */
    private void startCamera() {

        this.restartCameraSource();

        try {
            if (OpenCVLoader.initDebug()) {

                openCvImage = new Mat();
            }
        }catch (Throwable th) {

            DebugLogger.error(TAG, "FaceContourDetectionActivity.onResume exc : "+th);
            Toast.makeText(this, cameraErrorMessage, Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Hides the four direction arrows and removes every pending callback on uiHandler, which stops
     * the bounce loop.
     */
    private void hideArrows(){
        testAnimationLeft.setVisibility(View.GONE);
        testAnimationRight.setVisibility(View.GONE);
        testAnimationUp.setVisibility(View.GONE);
        testAnimationDown.setVisibility(View.GONE);

        uiHandler.removeCallbacksAndMessages(null);
    }

    private void cancelInitTimer() {
        if (initTimer != null) {
            initTimer.cancel();
        }
    }


    /**
     * The duration is computed in int milliseconds, so 60 seconds gives 60000 ms with a tick each
     * second; values above 2147483 seconds wrap around.
     */
    private void startManualCaptureTimer(final int maxSeconds) {

        initTimer = new CountDownTimer(maxSeconds * 1000, 1000) {  //convert seconds to milliseconds.
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("FACE_DETECT", "Timer:: init seconds remaining: " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                Log.d("FACE_DETECT", "Timer:: init done!");
                // From now on, the next frame that contains a face shows the capture button.
                initDone = true;
                cancelInitTimer();
            }
        }.start();
    }


    /**
     * Updates the debug text only when it is visible, posting to the UI thread because frames may
     * arrive on other threads.
     */
    private void updateThresholdText() {
        if (debugVisible) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    thresholdText.setText("Turn Difference :  "+ turnDifference
                            + "\n"+"Face Light "+faceLightScore+" | Face Glare "+faceGlareScore+" "+"|| Focus "+focusScore);
                }
            });
        }
    }

    /**
     * Parses the angle text: the second language test is a separate if, so every language except
     * "my" ends in the else branch, which tries Float.parseFloat and then the Spanish format, for
     * example "-7,25" gives -7.25.
     */
    private float parseLocalizedFloat(String text) {
        float value = 0;
        // For "es", a Spanish parse of "12,5" gives 12.5; the else branch below then fails on
        // Float.parseFloat and parses it the same way, so the value is the same.
        if (ImageProcessingSDK.getLanguage().equals("es")) {
            // Spanish
            try {
                NumberFormat format = NumberFormat.getInstance(Locale.forLanguageTag("es"));
                Number number = format.parse(text);
                value = number.floatValue();
            } catch (Exception ex) {
                try {
                    value = Float.parseFloat(text);
                } catch (Exception e) {
                    value = 0;
                }
            }
        }
        // For "my", the Myanmar format is tried first and Float.parseFloat second; if both fail
        // the value stays 0, as does any text, even null, that no branch can parse.
        if (ImageProcessingSDK.getLanguage().equals("my")) {
            // Myanmar
            try {
                NumberFormat format = NumberFormat.getInstance(Locale.forLanguageTag("my"));
                Number number = format.parse(text);
                value = number.floatValue();
            } catch (Exception ex) {
                try {
                    value = Float.parseFloat(text);
                } catch (Exception e) {
                    // keep the previous value
                }
            }
        } else {
            try {
                value = Float.parseFloat(text);
            } catch (Exception ex) {
                try {
                    NumberFormat format = NumberFormat.getInstance(Locale.forLanguageTag("es"));
                    Number number = format.parse(text);
                    value = number.floatValue();
                } catch (Exception e) {
                    // keep the previous value
                }
            }
        }
        return value;
    }


    /**
     * Builds a looping frame animation from the configured ids, each shown for progressDelay ms,
     * and places it on the face outline view; with no ids the outline drawable is kept.
     */
    private void startProgressAnimation() {

        if (!progressImageIds.isEmpty() && (progressImageIds.size() > 0)) {
            AnimationDrawable frameAnimation = new AnimationDrawable();

            for (Integer imageId : progressImageIds) {
                frameAnimation.addFrame(getResources().getDrawable((int) imageId), progressDelay);
            }

            faceOutlineView.setImageDrawable(frameAnimation);
            frameAnimation.start();
        }
    }

    /**
     * Converts dp to pixels with the display density: 24 dp at density 3.0 gives 72 pixels.
     */
    public static float dpToPixels(Context context, float dpValue) {
        return dpValue * context.getResources().getDisplayMetrics().density;
    }
}
