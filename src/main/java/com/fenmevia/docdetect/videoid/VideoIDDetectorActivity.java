/*
 * Runs each camera preview frame through ML Kit face detection and then a TensorFlow Lite document
 * detector, to find, score and report the best-focused ID frame for a front-then-back capture, and
 * finally uploads a history of results. onPreviewSizeChosen must run first: it loads the encrypted
 * models and allocates the frame bitmaps that processImage and runDetection reuse. processImage
 * copies a frame, lets one frame at a time through via isProcessing, and passes the result to
 * runDetection on a background thread. runDetection filters the recognitions, checks crop, ROI and
 * focus, keeps a rolling detectionHistory and reports every frame to detectionCallback.
 * setupSession must run before uploadCaptureResult, which averages the realness scores, saves the
 * history JSON and starts the upload task.
 */
package com.fenmevia.docdetect.videoid;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ImageReader;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.gte.engine.GteEngineUploadIDZipTask;
import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.IdType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.SDKHandler;
import com.fenmevia.docdetect.DetectionHistory;
import com.fenmevia.docdetect.VoiceRecordingTask;
import com.fenmevia.docdetect.ProgressDialogFragment;
import com.fenmevia.docdetect.customview.OverlayView;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.PreferenceUtils;
import com.belralor.com.BarcodeResultListener;
import com.belralor.com.BitmapRecognizer;
import com.belralor.com.BitmapRecognizer.Recognition;
import com.belralor.com.DetectionOverlay;
import com.belralor.com.DetectorFactory;
import com.belralor.com.DetectionResult;
import com.belralor.com.FileUtils;
import com.belralor.com.FocusClassifier;
import com.belralor.com.FrameCandidate;
import com.belralor.com.FrameResultCallback;
import com.belralor.com.IdModelDownloadTask;
import com.belralor.com.ModelFileReader;
import com.belralor.com.ModelIds;
import com.belralor.com.SaveOptions;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.TagLogger;
import com.belralor.com.TextRenderer;
import com.belralor.com.TfLiteProcessor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The camera activity base class supplies the frame plumbing used here: getRgbBytes,
 * readyForNextImage, runInBackground and the preview size fields. The activity also receives the
 * progress dialog's dismissal.
 */
public class VideoIDDetectorActivity extends VoiceRecordingTask implements ImageReader.OnImageAvailableListener, ProgressDialogFragment.Listener {
    private static final TagLogger logger = new TagLogger();
    public static int frameWidth = ImageProcessingSDK.dIDImageResolutionWidth, frameHeight = ImageProcessingSDK.dIDImageResolutionHeight;
    public static boolean useRealnessModel = false;
    /**
     * Upper bound on detectionHistory. Before each new candidate is added, the oldest entry is
     * dropped once the size reaches this value, so the list never holds more than 6.
     */
    public static int historySize = 6;
    /**
     * capturedFrameCount counts frames stored as candidates. skippedFrameCount counts qualifying
     * warm-up frames. resetDetectionState sets both back to zero.
     */
    public static int capturedFrameCount = 0;
    public static int skippedFrameCount = 0;
    public static int minSkipFrames = 1, maxSkipFrames = 3;
    /**
     * Guide region config. Its faceRegion is a normalised portrait rect that onPreviewSizeChosen
     * reshapes when scale > 0. runDetection then uses it for the buffer, width and crop-scale
     * checks.
     */
    public DetectionResult docRoiConfig;
    /**
     * Replaced by onInitialize. uploadCaptureResult reads its entries for realness scores and
     * writes it out as history.json.
     */
    public static DetectionHistory docDetectResult;
    /**
     * Last document box found by runDetection, in full-frame pixel coordinates.
     */
    public static RectF lastDocumentRect;
    /**
     * detectCache is a new timestamped directory for each onInitialize call and is cleaned up in
     * onDialogDismissed. gteImageCache is created only when saveGteImages is set.
     */
    protected static SaveOptions detectCache, gteImageCache;
    public static boolean saveGteImages = SDKHandler.isGTEImageSave;
    /**
     * Static capture progress shared across instances. onCreate resets it. It gates frame
     * processing and decides which frames become candidates.
     */
    protected static boolean isFrontCaptured = false, isBackCaptured = false, isVoiceStepDone = false;
    ModelFileReader realnessModel;
    ModelFileReader docModel;
    /**
     * Both flags turn true only when a stored key id, a stored key and the downloaded model file
     * all exist. Otherwise a bundled fallback model is loaded and the flag stays false.
     */
    public boolean isRealnessModelReady;
    public boolean isDocModelReady;
    private File cropDir;
    /**
     * Largest ML Kit face box, mirrored horizontally and scaled into frameBitmap coordinates.
     */
    protected RectF detectedFaceRect;
    protected RectF lastFaceRect;
    public boolean captureFlag = false;
    private FaceDetectorOptions faceDetectorOptions;
    private FaceDetector faceDetector;
    public static boolean isFocusCheckEnabled;
    public static boolean isTrainingPending;
    public static boolean isRetryAllowed;
    public String sessionId, transactionId;
    private TextRenderer textRenderer;
    private DetectionOverlay overlayRenderer;
    OverlayView trackingOverlay;
    /**
     * Rotation reported for the preview minus the screen orientation, handed to the overlay as the
     * frame orientation.
     */
    private Integer cameraOrientation;
    /**
     * frameBitmap holds the full preview frame and is overwritten on every processed frame.
     * detectorInputBitmap is its 300x300 scaled copy fed to the detector. Both are allocated in
     * onPreviewSizeChosen, which must run before processImage.
     */
    private Bitmap frameBitmap = null, detectorInputBitmap = null;
    private BitmapRecognizer detector;
    private TfLiteProcessor realnessClassifier;
    private FocusClassifier focusClassifier;
    /**
     * Receives the outcome of every processed frame. The processing path calls it directly, so it
     * must be set before frames arrive.
     */
    public BarcodeResultListener detectionCallback;

    /**
     * Builds the id from a fixed prefix, an underscore and the current epoch milliseconds. When
     * the hardware id is not blank, a second underscore and that id are appended.
     */
    public static String generateSessionId() {
        String name = "IDMTPIAID_" + new Date().getTime();
        if (!StringHelper.isBlank(ImageProcessingSDK.getHardwareId())) {
            name += "_" + ImageProcessingSDK.getHardwareId();
        }
        return name;
    }

    /**
     * isProcessing admits one frame at a time. processImage sets it. It is cleared when
     * runDetection finishes, when ML Kit fails, or when a no-face result is reported.
     */
    public boolean isInitialized, isProcessing = false;
    /**
     * Increasing frame id, shared by logs, overlay results and stored candidates.
     */
    private long frameCounter = 0L;
    /**
     * Session fields filled by setupSession. processType defaults to "KYC" and selects the
     * credential branch in uploadCaptureResult.
     */
    String processType = "KYC", transactionType = "", userToken = "", deviceToken = "", idType = "";

    @Override
    protected int getLayoutId() {
        return R.layout.camera_connection_fragment_tracking;
    }

    /**
     * Raw list of FrameCandidate objects: a rolling window of at most historySize frames that
     * passed every check.
     */
    public ArrayList detectionHistory = new ArrayList();

    @Override
    protected void onInitialize() {
        detectCache = new SaveOptions(new File(Constants.BASE_PATH + "/docdetect/" + System.currentTimeMillis()));
        if (saveGteImages) {
            gteImageCache = new SaveOptions(new File(getFilesDir(), "IDmission_GTE_Images/" + System.currentTimeMillis()));
        }
        docDetectResult = new DetectionHistory();
        isInitialized = true;
    }

    @Override
    protected void onStopCapture() {
        isInitialized = false;
        showProgressDialog();
        setCaptureEnabled(false);
    }

    public int maxPreviewWidth = 1920;

    @Override
    protected void processImage() {
        // Checked on every frame, so the readiness flags turn true as soon as the key id, the key
        // and the model file exist.
        if (useRealnessModel) {
            String encryptionIDTrainingModelPath = Constants.ENCRYPTED_ID_MODEL_PATH + "IDTrainingModel_" + SessionStore.getIdModelKeyId(getApplicationContext()) + File.separator + Constants.ENCRYPTION_ID_MODAL_NAME;
            if (!StringHelper.isBlank(SessionStore.getIdModelKeyId(getApplicationContext())) && !StringHelper.isBlank(SessionStore.getIdModelKey(getApplicationContext()))) {
                if (FileUtils.fileExists(encryptionIDTrainingModelPath)) {
                    ImageProcessingSDK.setIsIDModelDownloaded(true);
                    isRealnessModelReady = true;
                }
            }
        }
        // Copied into a final local so the background lambdas tag results with this frame's id.
        final long currentCounter = ++frameCounter;
        trackingOverlay.postInvalidate();
        // && binds tighter than ||, so this reads isProcessing || (isBackCaptured &&
        // isFrontCaptured). A skipped frame is still handed to readyForNextImage so the camera can
        // move on.
        if (isProcessing || isBackCaptured && isFrontCaptured) {
            readyForNextImage();
            return;
        }
        isProcessing = true;
        logger.info("Preparing image " + currentCounter + " for detection in bg thread.");
        // The RGB buffer is row-major with a stride of previewWidth and fills the whole
        // preview-sized bitmap.
        frameBitmap.setPixels(getRgbBytes(), 0, previewWidth, 0, 0, previewWidth, previewHeight);
        Log.d("###########", "Resize original Bitmap:Size " + frameBitmap.getWidth() + " " + frameBitmap.getHeight());
        // The camera buffer is released only after its pixels are copied into frameBitmap, so the
        // next frame can be delivered.
        readyForNextImage();
        Log.d("###########", "Resize original Bitmap:Size " + frameBitmap.getWidth() + " " + frameBitmap.getHeight());
        // The 300x300 size matches the input size given to DetectorFactory in onPreviewSizeChosen.
        detectorInputBitmap = FileUtils.scaleBitmap(frameBitmap, 300, 300);
        // Width and height are swapped. Example: a 1920x1080 frame gives a 1080x1920 faceBitmap,
        // which ML Kit is then told to rotate by 270 degrees.
        final Bitmap faceBitmap = FileUtils.scaleBitmap(frameBitmap, frameBitmap.getHeight(), frameBitmap.getWidth());
        logger.info(" ");
        // Both sides may have been captured since the first check. If so, no detection work is
        // scheduled.
        if (isBackCaptured && isFrontCaptured) return;
        runInBackground(() -> {
            final InputImage image = InputImage.fromBitmap(faceBitmap, 270);
            // The ML Kit success listener runs the result handling through runInBackground, off
            // the thread that delivers the listener.
            faceDetector.process(image).addOnSuccessListener((faces) -> {
                runInBackground(() -> {
                    // Collects this frame's flags (face count, no-face, inside, buffer, width,
                    // blur, glare) for detectionCallback.
                    FrameResultCallback callbackResult = new FrameResultCallback();
                    callbackResult.setFaceCount(faces.size());
                    callbackResult.setNoFace(faces.size() == 0);
                    if (faces.size() > 0) {
                        noFaceFrameCount = 0;
                        Face face = findLargestFace(faces);
                        // With a 270 degree rotation ML Kit reports boxes in the upright image,
                        // whose width is faceBitmap's height. The mirror below is taken around
                        // that width's centre.
                        int bitmapWidth = faceBitmap.getHeight();
                        int center = bitmapWidth / 2;
                        // Mirror the horizontal edges of the face box around the bitmap centre
                        int rightOffsetFromCenter = (face.getBoundingBox().left - center);
                        int leftOffsetFromCenter = (face.getBoundingBox().right - center);
                        face.getBoundingBox().left = center - rightOffsetFromCenter;
                        face.getBoundingBox().right = center - leftOffsetFromCenter;
                        detectedFaceRect = new RectF(face.getBoundingBox().left, face.getBoundingBox().top, face.getBoundingBox().right, face.getBoundingBox().bottom);
                        // Scales from faceBitmap to frameBitmap. Example: 1920x1080 against
                        // 1080x1920 gives x 1920/1080 ≈ 1.78 and y 1080/1920 = 0.5625.
                        float imgScaleX = frameBitmap.getWidth() * 1.0f / faceBitmap.getWidth();
                        float imgScaleY = frameBitmap.getHeight() * 1.0f / faceBitmap.getHeight();
                        detectedFaceRect = new RectF(detectedFaceRect.left * imgScaleX, detectedFaceRect.top * imgScaleY, detectedFaceRect.right * imgScaleX, detectedFaceRect.bottom * imgScaleY);
                        overlayRenderer.setDocumentRect(detectedFaceRect);
                        // Document detection runs only after face handling, and runDetection
                        // clears isProcessing when it completes.
                        runDetection(currentCounter, callbackResult);
                    } else {
                        // The no-face streak only resets when a face is found. With maxNoFaceFrames
                        // = 2, the first face-less frame still runs document detection. From the
                        // second one on, an empty result with null bitmaps is reported.
                        noFaceFrameCount++;
                        // Removes the face box from the overlay while no face is seen.
                        overlayRenderer.setDocumentRect((RectF) null);
                        if (maxNoFaceFrames <= noFaceFrameCount) {
                            Log.d("IDModel", "onIDFrameProcessed 0");
                            detectionCallback.onDetectionResult(new ArrayList(), currentCounter, null, null, null, callbackResult);
                            isProcessing = false;
                        } else {
                            // The flag is cleared, so runDetection sees this frame as not
                            // face-less. Before the front is captured, such a frame with a face
                            // count of 0 is therefore not stored as a candidate.
                            callbackResult.setNoFace(false);
                            runDetection(currentCounter, callbackResult);
                        }
                    }
                    // faceBitmap is needed only for the ML Kit input, so it is released once the
                    // result is handled. A failure to recycle is printed rather than thrown.
                    try {
                        faceBitmap.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }).addOnFailureListener((e) -> {
                // On ML Kit failure the bitmap is released and isProcessing cleared, so the next
                // frame is not blocked.
                e.printStackTrace();
                faceBitmap.recycle();
                isProcessing = false;
            });
        });
    }

    /**
     * Installs a draw callback that wipes the overlay to transparent. Any exception while
     * installing it is ignored.
     */
    protected void clearOverlay() {
        try {
            if (trackingOverlay != null)
                trackingOverlay.setDrawCallback(canvas -> canvas.drawColor(0, PorterDuff.Mode.CLEAR));
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Passing null to super means no saved instance state is restored. The static capture
        // flags are reset because they outlive any single activity instance.
        super.onCreate((Bundle) null);
        isFrontCaptured = false;
        isBackCaptured = false;
        isVoiceStepDone = false;
        resetDetectionState();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public synchronized void onDestroy() {
        // Closes the ML Kit detector, which holds native resources. The null check covers a
        // destroy before resetDetectionState built it.
        if (faceDetector != null) {
            faceDetector.close();
        }
        super.onDestroy();
    }

    @Override
    public synchronized void onResume() {
        // Same readiness check as processImage, run again each time the activity returns to the
        // foreground.
        super.onResume();
        if (useRealnessModel) {
            String encryptionIDTrainingModelPath = Constants.ENCRYPTED_ID_MODEL_PATH + "IDTrainingModel_" + SessionStore.getIdModelKeyId(getApplicationContext()) + File.separator + Constants.ENCRYPTION_ID_MODAL_NAME;
            if (!StringHelper.isBlank(SessionStore.getIdModelKeyId(getApplicationContext())) && !StringHelper.isBlank(SessionStore.getIdModelKey(getApplicationContext()))) {
                if (FileUtils.fileExists(encryptionIDTrainingModelPath)) {
                    ImageProcessingSDK.setIsIDModelDownloaded(true);
                    isRealnessModelReady = true;
                }
            }
        }
    }


    /**
     * Starts a capture pass: counters, face boxes and history are cleared and a new timestamped
     * crop directory is made. The face detector and overlay callback are then set for the current
     * capture state.
     */
    protected void resetDetectionState() {
        skippedFrameCount = 0;
        capturedFrameCount = 0;
        detectedFaceRect = null;
        lastFaceRect = null;
        detectionHistory.clear();
        cropDir = new File(Constants.BASE_PATH + "/docdetect/" + System.currentTimeMillis() + "_crop");
        cropDir.mkdirs();
        // A new fast face detector with no contours, landmarks or classification is built unless
        // both sides of the ID are captured.
        if (!isBackCaptured || !isFrontCaptured) {
            faceDetectorOptions = new FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                    .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                    .build();
            // The previous client is closed before it is replaced, so repeated resets do not leave
            // detectors open.
            if (faceDetector != null) {
                faceDetector.close();
            }
            faceDetector = FaceDetection.getClient(faceDetectorOptions);
        }
        // Once both sides are captured the overlay is cleared. Otherwise the draw callback is
        // installed only when the front is captured.
        if (isFrontCaptured && isBackCaptured) {
            clearOverlay();
        } else {
            try {
                if (trackingOverlay != null && isFrontCaptured) {
                    trackingOverlay.setDrawCallback(
                            canvas -> {
                                overlayRenderer.draw(canvas);
                                if (isDebug()) {
                                    overlayRenderer.drawResults(canvas);
                                }
                            });
                }
            } catch (Exception e) {
            }
        }
    }

    public void showProgressDialog() {
        // Not cancelable, so it stays until dismissed by code. Its dismissal calls
        // onDialogDismissed, which re-enables capture.
        DialogFragment newFragment = new ProgressDialogFragment();
        newFragment.setCancelable(false);
        newFragment.show(getSupportFragmentManager(), "missiles");
    }

    /**
     * Averages the realness scores over the history, turns them into a verification label, saves
     * the history JSON and starts the upload with credentials chosen by processType.
     */
    public void uploadCaptureResult() {
        float average_screen = 0, average_photo_copy = 0, average_real = 0;
        int position = 0;
        String idVerificationStatus = "";
        if (useRealnessModel) {
            if (docDetectResult != null && docDetectResult.entries != null) {
                for (int x = 0; x < docDetectResult.entries.size(); x++) {
                    DetectionHistory.Entry frame = docDetectResult.entries.get(x);
                    // Only the first recognition of each entry is read. Entries with no
                    // recognitions are skipped and do not count toward position.
                    List<BitmapRecognizer.Recognition> results = frame.recognitions;
                    if (results != null && results.size() > 0) {
                        // The realness scores travel in the first recognition's fields: minY holds
                        // real, minX holds screen and maxX holds photocopy.
                        Float real = results.get(0).getMinY();
                        Float screen = results.get(0).getMinX();
                        Float photoCopy = results.get(0).getMaxX();
                        average_real = average_real + real;
                        average_photo_copy = average_photo_copy + photoCopy;
                        average_screen = average_screen + screen;
                        position++;
                    }
                }
            }
            Map<String, String> idCaptureConfig = ImageProcessingSDK.getInstance().getIdCaptureConfiguration();
            // The threshold is a percentage from the capture config, with 30 as the default when
            // the key is missing or empty. Example: "45" becomes 0.45 after the division. A value
            // that is not a number makes Float.valueOf throw NumberFormatException.
            float realThreshold = (idCaptureConfig.containsKey("real_id_capture_threshold") && !TextUtils.isEmpty(idCaptureConfig.get("real_id_capture_threshold")) ? Float.valueOf(idCaptureConfig.get("real_id_capture_threshold")) : 30);
            realThreshold /= 100;
            // With no scored entries the label stays empty and all three averages stay 0.
            if (position > 0) {
                average_real = average_real / position;
                average_photo_copy = average_photo_copy / position;
                average_screen = average_screen / position;
                // Real is tested first, then photocopy, then screen only if it beats both others.
                // Example: with a 0.3 threshold, averages real 0.2, photocopy 0.1 and screen 0.7
                // give "screen". If nothing matches, the label stays empty.
                if (average_real > realThreshold) {
                    idVerificationStatus = "real";
                } else if (average_photo_copy > realThreshold) {
                    idVerificationStatus = "photo_copy";
                } else if (average_screen > average_real && average_screen > average_photo_copy) {
                    idVerificationStatus = "screen";
                }
            }
            docDetectResult.setResultType(idVerificationStatus);
            docDetectResult.setPhotoCopyScore("" + average_photo_copy);
            docDetectResult.setRealScore("" + average_real);
            docDetectResult.setScreenScore("" + average_screen);
        }
        // detectCache is set only by onInitialize, so setupSession must have run before this.
        String resultJson = docDetectResult.saveHistory(new File(detectCache.path + "/history.json"));
        if (saveGteImages) {
            docDetectResult.saveHistory(new File(gteImageCache.path + "/history.json"));
        }
        // Credential strings are picked by a case-insensitive match on processType. Any other type
        // leaves all five as empty strings.
        String previousUrl = "", userName = "", password = "", merchantId = "", clientId = "";
        if (processType.equalsIgnoreCase("DEMO")) {
            previousUrl = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "");
            userName = "sample_user_a";
            password = "DEMO_PASSWORD";
            merchantId = "DEMO_MERCHANT_ID";
            clientId = "DEMO_CLIENT_ID";
        } else if (processType.equalsIgnoreCase("UAT")) {
            previousUrl = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "");
            userName = "sample_user_b";
            password = "UAT_PASSWORD";
            merchantId = "UAT_MERCHANT_ID";
            clientId = "UAT_CLIENT_ID";
        } else if (processType.equalsIgnoreCase("KYC")) {
            previousUrl = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "");
            userName = "sample_user_a";
            password = "KYC_PASSWORD";
            merchantId = "KYC_MERCHANT_ID";
            clientId = "KYC_CLIENT_ID";
        }
        // generateSessionId makes a new id at upload time. It is not the value stored on
        // docDetectResult by setupSession.
        GteEngineUploadIDZipTask task = new GteEngineUploadIDZipTask(getApplicationContext(), previousUrl, userName, password, merchantId, generateSessionId(), clientId, detectCache, transactionType, idType, userToken, deviceToken, idVerificationStatus, processType, resultJson);
        task.execute();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onPreviewSizeChosen(final android.util.Size size, final int rotation) {
        final float textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        textRenderer = new TextRenderer(textSizePx);
        textRenderer.setTypeface(Typeface.MONOSPACE);
        overlayRenderer = new DetectionOverlay(this);
        if (docRoiConfig != null) {
            if (docRoiConfig.scale > 0) {
                float w = docRoiConfig.faceRegion.width();
                // Example: a 1920x1080 size, ROI width 0.8 and scale 1 give 1080*0.8/1920 = 0.45
                // and top (1-0.45)/2 = 0.275. Bottom is then 1-(0.275+0.3) = 0.425, and top
                // becomes 0.275-0.3 = -0.025.
                float top = (float) ((1.0 - (size.getHeight() * w * docRoiConfig.scale / size.getWidth())) / 2);
                top = Math.max(top, 0);
                float bottom = 1.0f - (top + 0.3f);
                top = top - 0.3f;
                docRoiConfig.faceRegion = new RectF(docRoiConfig.faceRegion.left, top, docRoiConfig.faceRegion.right, bottom);
                if (detectionCallback != null) {
                    // The listener is told the new normalised region together with the preview
                    // size and rotation.
                    detectionCallback.onRoiChanged(size, rotation, docRoiConfig.faceRegion);
                }
            }
            // The overlay style is set even when scale is not positive and the region is left
            // unchanged.
            overlayRenderer.overlayStyle = docRoiConfig;
        }
        String encryptionIDDocTrainingModelPath = Constants.ENCRYPTED_ID_DOC_MODEL_PATH + "IDDocTrainingModel_" + SessionStore.getIdDocModelKeyId(getApplicationContext()) + File.separator + Constants.ENCRYPTION_ID_DOC_MODAL_NAME;
        // The downloaded document model is used only when its key id, key and file all exist.
        // Otherwise a bundled fallback is read with a stored key, and isDocModelReady stays false.
        if (!StringHelper.isBlank(SessionStore.getIdDocModelKeyId(getApplicationContext())) && !StringHelper.isBlank(SessionStore.getIdDocModelKey(getApplicationContext()))
                && FileUtils.fileExists(encryptionIDDocTrainingModelPath)) {
            docModel = new ModelFileReader(encryptionIDDocTrainingModelPath, SessionStore.getIdDocModelKey(getApplicationContext()), SessionStore.getIdDocModelKeyId(getApplicationContext()));
            ImageProcessingSDK.setIsIDDocModelDownloaded(true);
            isDocModelReady = true;
        } else {
            String encryptionKey = SessionStore.loadPreferenceByKey(getApplicationContext(), ModelIds.ID_DOC_DETECT_MODEL);
            String encryptIDDocModalPath = Constants.ENCRYPTED_ID_DOC_MODEL_PATH + "IDDocModel_" + "UNIQUE_KEY_ID_7361_20230705112911" + File.separator + Constants.ENCRYPTION_ID_DOC_MODAL_NAME;
            docModel = new ModelFileReader(encryptIDDocModalPath, encryptionKey, "UNIQUE_KEY_ID_6063_20251127022450");
            isDocModelReady = false;
        }

        try {
            // The detector takes its labels from the asset dictionary, a 300 px input size and the
            // model bytes decoded by docModel.
            detector = DetectorFactory.create(getAssets(),
                    "mobile-sdk-docdetect-detection-et-al-ssd_2024-12-16_V8.tflite", "file:///android_asset/export_dict_doc.txt", 300,
                    true, docModel.getModel());
            // The realness classifier is built only when useRealnessModel is set. It uses the same
            // downloaded-or-fallback choice as the document model.
            if (useRealnessModel) {
                String encryptionIDModalPath = Constants.ENCRYPTED_ID_MODEL_PATH + "IDTrainingModel_" + SessionStore.getIdModelKeyId(getApplicationContext()) + File.separator + Constants.ENCRYPTION_ID_MODAL_NAME;
                if (!StringHelper.isBlank(SessionStore.getIdModelKeyId(getApplicationContext())) && !StringHelper.isBlank(SessionStore.getIdModelKey(getApplicationContext()))
                        && FileUtils.fileExists(encryptionIDModalPath)) {
                    realnessModel = new ModelFileReader(encryptionIDModalPath, SessionStore.getIdModelKey(getApplicationContext()), SessionStore.getIdModelKeyId(getApplicationContext()));
                    ImageProcessingSDK.setIsIDModelDownloaded(true);
                    isRealnessModelReady = true;
                } else {
                    String encryptionKey = SessionStore.loadPreferenceByKey(getApplicationContext(), ModelIds.ID_REALNESS_TRAINING_MODEL);
                    String encryptIDModalPath = Constants.ENCRYPTED_ID_MODEL_PATH + "IDTrainingModel_" + "UNIQUE_KEY_ID_7361_20230705112911" + File.separator + Constants.ENCRYPTION_ID_MODAL_NAME;
                    realnessModel = new ModelFileReader(encryptIDModalPath, encryptionKey, "UNIQUE_KEY_ID_6063_20251127022450");
                    isRealnessModelReady = false;
                }
                if (realnessModel != null) {
                    realnessClassifier = new TfLiteProcessor(this, null, realnessModel.getModel());
                }
            }
            String encryptionFocusTrainingModelPath = Constants.ENCRYPTED_FOCUS_MODEL_PATH + "FocusTrainingModel_" + SessionStore.getFocusModelKeyId(getApplicationContext()) + File.separator + Constants.ENCRYPTION_FOCUS_MODAL_NAME;
            ModelFileReader focusModel;
            // The focus model comes from the downloaded file when available, otherwise from the
            // default directory read with the stored public key. If that yields no model, a third
            // fallback path with a stored key is tried.
            if (!StringHelper.isBlank(SessionStore.getFocusModelKeyId(getApplicationContext())) && !StringHelper.isBlank(SessionStore.getFocusModelKey(getApplicationContext()))
                    && FileUtils.fileExists(encryptionFocusTrainingModelPath)) {
                focusModel = new ModelFileReader(encryptionFocusTrainingModelPath, SessionStore.getFocusModelKey(getApplicationContext()), SessionStore.getFocusModelKeyId(getApplicationContext()));
                ImageProcessingSDK.setIsFocusModelDownloaded(true);
                FocusClassifier.emptyText = Constants.ENCRYPTION_FOCUS_MODAL_NAME;
            } else {
                focusModel = new ModelFileReader(Constants.ENCRYPTED_FOCUS_MODEL_PATH + Constants.ENCRYPTION_FOCUS_DIRECTORY_NAME + File.separator + Constants.ENCRYPTION_FOCUS_MODAL_NAME, SessionStore.loadPublicKey(getApplicationContext()), SessionStore.getFocusModelKeyId(getApplicationContext()));
                FocusClassifier.emptyText = Constants.ENCRYPTION_FOCUS_MODAL_NAME;
            }
            if (focusModel.getModel() != null) {
                focusClassifier = new FocusClassifier(this, focusModel.getModel());
            } else {
                String encryptionKey = SessionStore.loadPreferenceByKey(getApplicationContext(), ModelIds.ID_FOCUS_MODEL);
                String encryptFocusModalPath = Constants.ENCRYPTED_FOCUS_MODEL_PATH + "FocusModel_" + "UNIQUE_KEY_ID_7361_20230705112911" + File.separator + Constants.ENCRYPTION_FOCUS_MODAL_NAME;
                focusModel = new ModelFileReader(encryptFocusModalPath, encryptionKey, "UNIQUE_KEY_ID_6063_20251127022450");
                FocusClassifier.emptyText = Constants.ENCRYPTION_FOCUS_MODAL_NAME;
                focusClassifier = new FocusClassifier(this, focusModel.getModel());
            }
        } catch (final IOException e) {
            e.printStackTrace();
            logger.errorWithThrowable(e, "Exception initializing classifier!");
            Toast.makeText(getApplicationContext(), "Classifier could not be initialized", Toast.LENGTH_SHORT).show();
            finish();
        }
        // The preview size must be stored before the bitmaps are created, since processImage
        // writes frames of exactly this size into frameBitmap.
        previewWidth = size.getWidth();
        previewHeight = size.getHeight();
        // Example: a rotation of 90 on a screen at orientation 0 gives 90.
        final int sensorOrientation = rotation - getScreenOrientation();
        cameraOrientation = sensorOrientation;
        logger.info("Camera orientation relative to screen canvas: %d", sensorOrientation);
        logger.info("Initializing at size %dx%d", previewWidth, previewHeight);
        frameBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        detectorInputBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        trackingOverlay = findViewById(R.id.tracking_overlay);
        // The overlay draws the tracked detections, plus the raw results when the debug mode is
        // on.
        trackingOverlay.setDrawCallback(
                canvas -> {
                    overlayRenderer.draw(canvas);
                    if (isDebug()) {
                        overlayRenderer.drawResults(canvas);
                    }
                });
        overlayRenderer.setFrameSize(previewWidth, previewHeight, cameraOrientation);
    }

    @Override
    protected Size getDesiredPreviewFrameSize() {
        return new Size(1920, 1080);
    }

    @Override
    protected void setUseNNAPI(final boolean useNnapi) {
        // The NNAPI switch is applied on the background thread, which is also where the detector
        // runs.
        runInBackground(() -> detector.setUseNnapi(useNnapi));
    }

    /**
     * Picks the face with the largest bounding-box area. On a tie the earlier face is kept, and an
     * empty list returns null. The caller only passes non-empty lists.
     */
    private Face findLargestFace(List<Face> faces) {
        Face largest = null;
        for (Face face : faces) {
            if (largest == null || largest.getBoundingBox().width() * largest.getBoundingBox().height() < face.getBoundingBox().height() * face.getBoundingBox().width()) {
                largest = face;
            }
        }
        return largest;
    }

    /**
     * Length of the current run of face-less frames. Only a found face resets it, and
     * maxNoFaceFrames is the run length at which detection stops being attempted.
     */
    private int noFaceFrameCount = 0;
    private int maxNoFaceFrames = 2;

    /**
     * Runs the document detector, maps boxes to frame pixels and checks the first in-frame
     * document against the ROI, crop scale and focus. It then stores good frames in
     * detectionHistory, reports the best candidate or this frame, and clears isProcessing.
     */
    private void runDetection(long frameId, FrameResultCallback callback) {
        runInBackground(() -> {
            logger.info("Running detection on image " + frameId);
            // Detection runs on the 300x300 scaled frame, so every box is in 300x300 coordinates
            // until rescaled.
            final List<Recognition> results = detector.recognizeImage(detectorInputBitmap);
            List<Recognition> mappedRecognitions = new LinkedList<Recognition>();
            boolean faceDetected = false;
            boolean documentDetected = false;
            boolean isPdf417Detected = false, isMRZDetected = false, isGlareDetected = false;
            float glareConfidence = 0f;
            Recognition primaryFaceRecognition = null, secondaryFaceRecognition = null;
            // Only results with confidence of at least 0.7 are classified. Glare is read at any
            // confidence. The PDF417, MRZ and glare flags copied onto a document reflect only
            // results earlier in the list.
            for (final Recognition result : results) {
                if (result.getConfidence() >= 0.7f) {
                    if ("PDF417".equalsIgnoreCase(result.getTitle())) {
                        isPdf417Detected = true;
                    } else if ("MRZ".equalsIgnoreCase(result.getTitle())) {
                        isMRZDetected = true;
                    } else if ("Primary face".equals(result.getTitle())) {
                        // The highest-confidence primary face is kept. On a tie the later result
                        // wins.
                        if (primaryFaceRecognition == null || result.getConfidence() >= primaryFaceRecognition.getConfidence()) {
                            primaryFaceRecognition = result;
                            faceDetected = true;
                        }
                    } else if ("Secondary face".equals(result.getTitle())) {
                        if (secondaryFaceRecognition == null || result.getConfidence() >= secondaryFaceRecognition.getConfidence()) {
                            secondaryFaceRecognition = result;
                        }
                    } else if (result.getLocation() != null && "Document".equals(result.getTitle()) && result.getConfidence() >= 0.7f) {
                        RectF rt = result.getLocation();
                        // The capture start time is set only on the first document seen, while it
                        // is still 0.
                        if (CommonUtils.getCapturestarttime() == 0) {
                            CommonUtils.setCapturestarttime();
                        }
                        // Boxes are rescaled from 300x300 to the frame. Example: a 1920x1080 frame
                        // gives 6.4 and 3.6, so a left edge of 50 becomes 320.
                        float imgScaleX = frameBitmap.getWidth() * 1.0f / 300.0f;
                        float imgScaleY = frameBitmap.getHeight() * 1.0f / 300.0f;
                        rt = new RectF(rt.left * imgScaleX, rt.top * imgScaleY, rt.right * imgScaleX, rt.bottom * imgScaleY);
                        // Crop scale is the box width over the frame width times the ROI height.
                        // It is set only when docRoiConfig and its faceRegion exist. Example: a 1152
                        // px box, a 1920 px frame and an ROI height of 0.8 give 1152 / 1536 =
                        // 0.75.
                        if (docRoiConfig != null && docRoiConfig.faceRegion != null) {
                            result.setCropScale((rt.width() * 100 / (frameBitmap.getWidth() * docRoiConfig.faceRegion.height())) / 100);
                        }
                        lastDocumentRect = rt;
                        result.setLocation(rt);
                        // Without the realness model, minX carries the detector confidence instead
                        // of a screen score.
                        if (!useRealnessModel) {
                            result.setMinX(result.getConfidence());
                        }
                        result.setMatched(isPdf417Detected);
                        result.setVerified(isMRZDetected);
                        result.setValid(isGlareDetected);
                        result.setMaxY(glareConfidence);
                        mappedRecognitions.add(result);
                        documentDetected = true;
                    }
                }
                if ("Glare".equalsIgnoreCase(result.getTitle())) {
                    glareConfidence = result.getConfidence();
                    isGlareDetected = true;
                }
            }
            // The inside flag follows whether the detector found a primary face, not whether the
            // box lies in the ROI.
            callback.setDocumentInside(faceDetected);
            // The overlay gets new results only on frames where a document was found.
            if (documentDetected) {
                overlayRenderer.onResults(mappedRecognitions, frameId);
                trackingOverlay.postInvalidate();
            }
            List<Recognition> checkedRecognitions = new LinkedList<>();
            for (final Recognition result : mappedRecognitions) {
                RectF location = result.getLocation();
                int width = frameBitmap.getWidth();
                int height = frameBitmap.getHeight();
                float left = location.left;
                float top = location.top;
                int nbW = (int) (location.right - left);
                int nbH = (int) (location.bottom - top);
                // The origin is clamped to 0, and width and height are cut back to the frame edge.
                // Example: frame width 1920, x 1800 and width 300 give a width of 120.
                int x = Math.max(0, (int) left);
                int y = Math.max(0, (int) top);
                if (width < x + nbW) {
                    nbW = width - x;
                }
                if (height < y + nbH) {
                    nbH = height - y;
                }

                if (("Document".equals(result.getTitle())) && result.getConfidence() >= 0.7f) {
                    // x and y must be strictly positive, so a box touching the left or top edge is
                    // not checked or cropped.
                    if (x > 0 && y > 0 && nbW > 0 && nbH > 0 &&
                            width >= (x + nbW) && height >= (y + nbH)) {
                        RectF cropRect = result.getLocation();
                        Log.d("DetectorActivity", cropRect.left + ", " + cropRect.top + " : " + cropRect.width() + "x" + cropRect.height() + " | " + frameBitmap.getWidth() + "x" + frameBitmap.getHeight());
                        cropRect.left = Math.max(cropRect.left, 0);
                        cropRect.top = Math.max(cropRect.top, 0);
                        cropRect.right = Math.max(cropRect.right, 0);
                        cropRect.bottom = Math.max(cropRect.bottom, 0);
                        // The crop is taken from the full-resolution frame. Its width and height
                        // are cut to the frame edge when the box runs past it.
                        Bitmap croppedBitmap = Bitmap.createBitmap(frameBitmap, (int) cropRect.left, (int) cropRect.top, (int) (cropRect.left + cropRect.width() > frameBitmap.getWidth() ? frameBitmap.getWidth() - Math.max(cropRect.left, 0) : cropRect.width()), (int) (cropRect.top + cropRect.height() > frameBitmap.getHeight() ? frameBitmap.getHeight() - Math.max(cropRect.top, 0) : cropRect.height()));
                        if (docRoiConfig != null && docRoiConfig.faceRegion != null) {
                            // The portrait ROI is transposed to landscape and scaled to frame
                            // pixels, so it can be compared with detector boxes.
                            RectF docLandscapeRect = transposeRect(docRoiConfig.faceRegion);
                            RectF docRoiLandscapeRect = new RectF(docLandscapeRect.left * width, docLandscapeRect.top * height,
                                    docLandscapeRect.right * width, docLandscapeRect.bottom * height);
                            float m = 0.1f;
                            if (idType.equalsIgnoreCase(IdType.PASSPORT.getIdType())) {
                                m = 0.1f;
                            }
                            // The search buffer is the ROI grown by 10% of the frame on each side
                            // and clamped to [0, 1]. The detected box must fit entirely inside it.
                            RectF bufferSearchRoi = expandRect(docRoiConfig.faceRegion, m, m, m, m);
                            RectF bufferSearchRoiLandscapeRect = transposeRect(bufferSearchRoi);
                            bufferSearchRoiLandscapeRect = new RectF(bufferSearchRoiLandscapeRect.left * width, bufferSearchRoiLandscapeRect.top * height,
                                    bufferSearchRoiLandscapeRect.right * width, bufferSearchRoiLandscapeRect.bottom * height);
                            RectF detectedRect = new RectF(x, y, x + nbW, y + nbH);
                            callback.setInsideBuffer(bufferSearchRoiLandscapeRect.contains(detectedRect));
                            // The document counts as wide enough when it covers more than 70% of
                            // the ROI width. Example: a 750 px box in a 1000 px ROI gives 75.
                            boolean isWideEnough = (detectedRect.width() / docRoiLandscapeRect.width() * 100) > 70 ? true : false;
                            callback.setDocumentWideEnough(isWideEnough);
                            // cropScale below 0.7 is flagged as blurred and above 1.2 as glare.
                            // The 0.75 example above sets neither flag.
                            if (result.getCropScale() < 0.7f) {
                                callback.setBlurred(true);
                            } else if (result.getCropScale() > 1.2) {
                                callback.setGlare(true);
                            }
                            Log.d("ID", "bufferSearchRoiLandscapeRect:" + bufferSearchRoiLandscapeRect + " detectedRect:" + detectedRect + " isDocumentInside " + callback.isDocumentInside());
                        }
                        result.setEnabled(callback.isDocumentInside());
                        // Focus is scored only for inside, unblurred, glare-free crops. Other
                        // documents are added without a focus score.
                        if (callback.isDocumentInside() && !callback.isBlurred() && !callback.isGlare()) {
                            float prob1 = 0, focusScore = 0;
                            if (croppedBitmap != null) {
                                // The second output of the focus model becomes the score stored
                                // with setScale, which pickBestFrame ranks on. With fewer than two
                                // outputs the score stays 0.
                                final float[][] focusOutput = focusClassifier.classify(croppedBitmap);
                                if (focusOutput[0].length >= 2) {
                                    prob1 = focusOutput[0][0];
                                    focusScore = focusOutput[0][1];
                                }
                            }
                            result.setScale(focusScore);
                            Log.d("IDModel", "IDModel:::: focus detected: " + result.getScale());
                            if (!useRealnessModel) {
                                result.setMinX(result.getConfidence());
                            }
                            result.setMatched(isPdf417Detected);
                            result.setVerified(isMRZDetected);
                            result.setMaxY(glareConfidence);
                            result.setValid(isGlareDetected);
                            checkedRecognitions.add(result);
                        } else {
                            checkedRecognitions.add(result);
                        }
                        if (ImageProcessingSDK.isEnableDebug()) {
                            final String msg = "";
                            if (!TextUtils.isEmpty(msg)) {
                                runOnUiThread(() -> showInference(msg));
                            }
                        }
                        // Only the first document that lies inside the frame is checked. Later
                        // documents in the list are ignored.
                        break;
                    }
                }
            }
            // A frame becomes a candidate only when it is inside, unblurred, glare-free and within
            // the buffer. Every other frame is reported below with null bitmaps.
            if (callback.isDocumentInside() && !callback.isBlurred() && !callback.isGlare() && callback.isInsideBuffer()) {
                // If no document passed detection, earlier candidates are dropped so the history
                // holds only consecutive document frames.
                if (!documentDetected) {
                    detectionHistory.clear();
                    Log.d("IDModel", "IDModel::::    removing id-frames");
                }
                // Removing before adding keeps the list at historySize or fewer. Example: at 6
                // entries one is removed, and after the add the list is back at 6.
                if (detectionHistory.size() >= historySize) {
                    detectionHistory.remove(0);
                }
                // These are warm-up frames. Before the front is captured, the first two qualifying
                // frames are skipped (count must exceed 1). After that, the first four are skipped.
                // The count is reset only in resetDetectionState.
                if ((!isFrontCaptured && skippedFrameCount > minSkipFrames) ||
                        (isFrontCaptured && skippedFrameCount > maxSkipFrames)) {
                    // Before the front is captured, a candidate is stored only when ML Kit saw no
                    // face or more than one face. Between the front and the back capture, it is
                    // stored when isTrainingPending is set or at most one face was seen.
                    if (!isFrontCaptured && (callback.isNoFace() || callback.getFaceCount() > 1)) {
                        capturedFrameCount++;
                        // frameBitmap is overwritten by the next frame, so a copy is stored. The
                        // same copy fills all three bitmap slots of the candidate.
                        Bitmap frameCopy = frameBitmap.copy(frameBitmap.getConfig(), false);
                        detectionHistory.add(new FrameCandidate(checkedRecognitions, frameId, frameCopy, frameCopy, frameCopy));
                    } else if (isFrontCaptured && !isBackCaptured && (isTrainingPending || callback.getFaceCount() <= 1)) {
                        capturedFrameCount++;
                        Bitmap frameCopy = frameBitmap.copy(frameBitmap.getConfig(), false);
                        detectionHistory.add(new FrameCandidate(checkedRecognitions, frameId, frameCopy, frameCopy, frameCopy));
                    }
                    // The best candidate is chosen from the whole history, so it may come from an
                    // earlier frame than the one just processed.
                    FrameCandidate bestFrame = pickBestFrame(detectionHistory);
                    if (bestFrame != null) {
                        Log.d("IDModel", "onIDFrameProcessed 1");
                        detectionCallback.onDetectionResult(bestFrame.getDetections(), bestFrame.getFrameId(), bestFrame.getFrameBitmap(), bestFrame.getPreviewBitmap(), frameBitmap, callback);
                    } else {
                        Log.d("IDModel", "onIDFrameProcessed 2");
                        // When no stored candidate has detections, this frame's own results and
                        // frameBitmap are reported.
                        detectionCallback.onDetectionResult(checkedRecognitions, frameId, frameBitmap, frameBitmap, frameBitmap, callback);
                    }
                } else {
                    // Only frames that pass every check count toward the warm-up.
                    skippedFrameCount++;
                }
            } else {
                Log.d("IDModel", "onIDFrameProcessed 3");
                detectionCallback.onDetectionResult(checkedRecognitions, frameId, null, null, null, callback);
            }
            // Cleared when the detection task completes, after it has finished reading frameBitmap.
            isProcessing = false;
        });
    }

    // Maps a normalised rect from portrait to landscape orientation.
    private RectF transposeRect(RectF location) {
        // Example: a portrait rect (0.1, 0.2, 0.9, 0.6) becomes (0.2, 0.1, 0.6, 0.9) in landscape.
        return new RectF(location.top, 1 - (location.left + location.width()),
                location.height() + location.top, 1 - (location.left + location.width()) + location.width());
    }

    // Picks the candidate whose first detection has the highest focus score.
    private FrameCandidate pickBestFrame(ArrayList detectionHistory) {
        Float total = 0f;
        FrameCandidate selectedFrame = null;
        // Entries that are null or have no detections are skipped. Among the rest, the one whose
        // first detection has the highest scale wins, and ties keep the earlier one. If no entry
        // qualifies, null is returned.
        for (int x = 0; x < detectionHistory.size(); x++) {
            FrameCandidate frame = (FrameCandidate) detectionHistory.get(x);
            if (frame == null || frame.getDetections() == null || frame.getDetections().size() <= 0) {
                continue;
            }
            Recognition topResult = (Recognition) frame.getDetections().get(0);
            if (selectedFrame == null || topResult.getScale() > ((Recognition) selectedFrame.getDetections().get(0)).getScale()) {
                selectedFrame = frame;
            }
        }
        Log.d("IDModel", "IDModel::::  total: " + total);
        return selectedFrame;
    }

    @Override
    public void onRetryRequested(String retryReason) {
        // A retry restarts capture through the base class with its flag set to true.
        restartCapture(true);
    }

    /**
     * onInitialize replaces docDetectResult, so the tokens are set on the fresh instance.
     */
    protected void setupSession(String userToken, String deviceToken, String idType, String transactionType, String processType) {
        // onInitialize has to come first because it creates detectCache and replaces
        // docDetectResult. The fields set below are read later by uploadCaptureResult.
        onInitialize();
        if (docDetectResult != null) {
            docDetectResult.setSessionId(userToken);
            docDetectResult.setClientId(deviceToken);
            docDetectResult.setIdType(idType);
            docDetectResult.setCustomerId(transactionType);
            // The previous URL comes from the stored model download URL preference, with an empty
            // default.
            docDetectResult.setPreviousUrl(PreferenceUtils.getPreference(VideoIDDetectorActivity.this, IdModelDownloadTask.modelUrlKey, ""));
        }
        this.processType = processType;
        this.transactionType = transactionType;
        this.userToken = userToken;
        this.deviceToken = deviceToken;
        this.idType = idType;
    }

    @Override
    public void onDialogDismissed() {
        // The timestamped cache directory is cleaned up before capture is enabled again.
        detectCache.cleanup();
        setCaptureEnabled(true);
    }

    // Grows a normalised rect by the given margins, clamped to [0, 1].
    private RectF expandRect(RectF rect, float leftPercent, float topPercent, float rightPercent, float bottomPercent) {
        // Example: (0.1, 0.2, 0.9, 0.6) grown by 0.1 on every side gives (0.0, 0.1, 1.0, 0.7). The
        // left edge is clamped at 0 and the right edge is capped at 1.
        float nbLeft = rect.left - leftPercent;
        float nbTop = rect.top - topPercent;
        nbLeft = nbLeft > 0 ? nbLeft : 0;
        nbTop = nbTop > 0 ? nbTop : 0;
        float nbRight = Math.min(rect.right + rightPercent, 1f);
        float nbBottom = Math.min(rect.bottom + bottomPercent, 1f);
        return new RectF(nbLeft, nbTop, nbRight, nbBottom);
    }
}
