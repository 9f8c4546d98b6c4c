/*
 * Runs document detection on live camera frames and reports each result to a listener.
 * onPreviewSizeChosen must run before any frame is handled: it loads the encrypted detector, focus
 * and optional realness models, allocates the preview and 300x300 detection bitmaps, and builds
 * the matrices between them. processImage copies a frame, runs the detector off the UI thread,
 * crops the first confident document box, checks it against the on-screen region of interest, and
 * scores it for focus and, when idModelEnabled, for photo copy, real and screen. Static fields
 * such as detectionResult, sessionDirectory, the counters and lastDocumentRect are shared beyond
 * one instance; onInitialize and onCreate reset them. uploadResults averages the recorded history
 * into a result type, writes history.json and hands the session folder to an upload task.
 */
package com.fenmevia.docdetect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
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

import com.gte.engine.GteEngineUploadIDZipTask;
import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.appit.WebConstants;
import com.fenmevia.client.IdType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.SDKHandler;
import com.fenmevia.docdetect.customview.OverlayView;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.PreferenceUtils;
import com.belralor.com.BarcodeResultListener;
import com.belralor.com.BitmapRecognizer;
import com.belralor.com.BitmapRecognizer.Recognition;
import com.belralor.com.DetectionOverlay;
import com.belralor.com.DetectionResult;
import com.belralor.com.FileUtils;
import com.belralor.com.FocusClassifier;
import com.belralor.com.FrameCandidate;
import com.belralor.com.FrameResultCallback;
import com.belralor.com.ImageUtils;
import com.belralor.com.ImageUtils2;
import com.belralor.com.IdModelDownloadTask;
import com.belralor.com.ModelFileReader;
import com.belralor.com.ModelIds;
import com.belralor.com.SaveOptions;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.DetectorFactory;
import com.belralor.com.TagLogger;
import com.belralor.com.TextRenderer;
import com.belralor.com.TfLiteProcessor;
import com.belralor.com.YuvImageUtils;
import com.norvino.AnalyticsEventStatus;
import com.norvino.AnalyticsEvents;
import com.norvino.AnalyticsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Abstract capture screen. It is also the listener for ProgressDialogFragment, whose dismiss and
 * retry callbacks re-enable or restart capture after onStopCapture shows the dialog.
 */
public abstract class DocumentDetectionActivity extends VoiceRecordingTask implements ImageReader.OnImageAvailableListener, ProgressDialogFragment.Listener {

  private static final TagLogger logger = new TagLogger();
  /**
   * Created only when idModelEnabled is set at preview setup. Its process output is read as one
   * row holding photo copy, real and screen scores, in that order.
   */
  private TfLiteProcessor idRealnessClassifier;
  /**
   * Its classify output is read as one row, and the value at index 1 becomes the focus score that
   * selectBestResult compares.
   */
  private FocusClassifier focusClassifier;
  /**
   * Receives onRoiChanged during setup and onDetectionResult for every processed frame.
   * processImage calls it without a null check, so it must be set before frames arrive.
   */
  public BarcodeResultListener documentResultListener;
  /**
   * Holds the normalized region of interest (faceRegion), its aspect ratio and the rotateFrame,
   * skipDetection, forwardResultsDirectly and skipFrameSelection switches. processImage reads
   * rotateFrame directly, so this must be non-null once frames flow.
   */
  public DetectionResult detectionConfig;
  ModelFileReader idRealnessModelLoader;
  ModelFileReader idDocModelLoader;
  /**
   * Set from the same key-id, key and file checks that also update ImageProcessingSDK, so the two
   * stay in step.
   */
  public boolean isIdModelDownloaded;
  public boolean isIdDocModelDownloaded;
  /**
   * Static defaults from the SDK. getDesiredPreviewFrameSize overwrites them from the launch
   * bundle, and the new values persist for later instances.
   */
  public static int imageWidth = ImageProcessingSDK.dIDImageResolutionWidth;
  public static int imageHeight = ImageProcessingSDK.dIDImageResolutionHeight;
  /**
   * Static switch for the realness model: when false the detector confidence stands in as the real
   * score, and no frame is ever added to recentResults.
   */
  public static boolean idModelEnabled = false;
  /**
   * Timestamped folder for this session, replaced on each onInitialize. It is passed to the
   * realness classifier and to the upload task, and onDialogDismissed cleans it up.
   */
  protected static SaveOptions sessionDirectory;
  /**
   * Set only when isGteImageSaveEnabled is on. saveCroppedImages and uploadResults write into it
   * only under the same flag.
   */
  protected static SaveOptions gteImageDirectory;
  public static DetectionHistory detectionResult;
  /**
   * Used both as the cap on frames saved per session and as the size of the recentResults window.
   */
  public static int maxIdFrames = 6;
  /**
   * Counts scored realness results. A frame is saved while the count is at most maxIdFrames, so
   * with 6 only the first six scored frames are written unless saveAllImages is set.
   */
  public static int savedImageCount = 0;
  /**
   * Static count of realness inferences. Scores are only used once it exceeds minInferenceCount,
   * so with 2 the first two inferences are discarded and the third is the first kept.
   */
  public static int inferenceCount = 0;
  public static int minInferenceCount = 2;
  /**
   * Read once when the class loads, so later changes to SDKHandler.isGTEImageSave do not reach
   * this field.
   */
  public static boolean isGteImageSaveEnabled = SDKHandler.isGTEImageSave;
  /**
   * Preview rotation minus the screen orientation; the overlay uses it when mapping frame
   * coordinates.
   */
  private Integer cameraOrientation;
  private File cropDirectory;
  /**
   * Full-size ARGB copy of the current camera frame. It is reused for every frame, so anything
   * kept past one frame must copy it.
   */
  private Bitmap previewBitmap = null;
  /**
   * Fixed 300x300 input for the detector, matching the size passed to DetectorFactory.create and
   * to both transform matrices.
   */
  private Bitmap detectionBitmap = null;
  /**
   * frameToDetectionMatrix maps preview pixels into the 300x300 input. detectionToFrameMatrix is
   * its inverse and maps detector boxes back to preview pixels in the unrotated path.
   */
  private Matrix frameToDetectionMatrix;
  private Matrix detectionToFrameMatrix;
  private BitmapRecognizer objectDetector;
  /**
   * True between onInitialize and onStopCapture. Frame images are saved only while it is set.
   */
  public boolean isCapturing = false;
  /**
   * Static copy of the last document box in preview pixels, written each time a confident document
   * is mapped.
   */
  public static RectF lastDocumentRect;
  private DetectionOverlay roiOverlayRenderer;
  private TextRenderer textPaint;
  OverlayView trackingOverlay;
  /**
   * Guards the single background job. While it is true, new frames are released at once and
   * dropped.
   */
  private boolean isProcessingFrame = false;
  private long frameCount = 0;
  /**
   * Session values supplied by setSessionParams. environment selects the upload settings in
   * uploadResults and starts as "KYC".
   */
  String environment = "KYC";
  String customerId = "";
  String sessionId = "";
  String clientId = "";
  String idType = "";
  /**
   * Sliding window of FrameCandidate objects from recent scored frames. It is cleared when a frame
   * has no document and capped at maxIdFrames, then searched by selectBestResult.
   */
  public ArrayList recentResults = new ArrayList<>();
  public int defaultPreviewWidth = 1920;
  /**
   * When set, lifts the maxIdFrames cap on saved frame images.
   */
  public boolean saveAllImages = false;
  /**
   * Builds an id from a fixed prefix and the current epoch milliseconds, then appends "_" and the
   * hardware id only when that id is not blank. Each call gives a new value, so the upload id
   * differs from the sessionId field.
   */
  public static String generateSessionId() {
    String sessionId = "IDMTPIAID_" + new Date().getTime();
    if (!StringHelper.isBlank(ImageProcessingSDK.getHardwareId())) {
      sessionId += "_" + ImageProcessingSDK.getHardwareId();
    }
    return sessionId;
  }

  /**
   * Called once the camera preview size is known. It loads the models, fits the region of interest
   * to the preview and allocates the bitmaps and matrices that processImage depends on, so it must
   * finish before the first frame is processed.
   */
  @Override
  public void onPreviewSizeChosen(final Size size, final int rotation) {
    // Converts 10 density-independent pixels to screen pixels for the overlay text.
    float textSizePx = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
    textPaint = new TextRenderer(textSizePx);
    textPaint.setTypeface(Typeface.MONOSPACE);
    roiOverlayRenderer = new DetectionOverlay(this);

    if (detectionConfig != null) {
      // Fits the ROI vertically to the wanted aspect ratio. With a 1920x1080 preview, an ROI width
      // of 0.8 and a ratio of 1.5, the ROI height is 1080*0.8*1.5/1920 = 0.675, so padding =
      // (1-0.675)/2 = 0.1625 and the ROI spans 0.1625 to 0.8375. A result below zero is clamped to
      // 0.
      if (detectionConfig.roiAspectRatio > 0) {
        float padding = (float) Math.max((1.0 - (size.getHeight() * detectionConfig.faceRegion.width() * detectionConfig.roiAspectRatio / size.getWidth())) / 2.0, 0);
        detectionConfig.faceRegion = new RectF(detectionConfig.faceRegion.left, padding, detectionConfig.faceRegion.right, 1 - padding);
        if (documentResultListener != null) {
          // Lets the listener redraw its own guide with the resized ROI.
          documentResultListener.onRoiChanged(size, rotation, detectionConfig.faceRegion);
        }
      }
      roiOverlayRenderer.overlayStyle = detectionConfig;

    }
    // Path of a downloaded detection model, named by the key id stored in SessionStore.
    String modelPath = Constants.ENCRYPTED_ID_DOC_MODEL_PATH + "IDDocTrainingModel_" + SessionStore.getIdDocModelKeyId(getApplicationContext()) + File.separator + Constants.ENCRYPTION_ID_DOC_MODAL_NAME;

    // The downloaded model is used only if its key id, its key and its file all exist. Otherwise
    // the bundled fallback is read with the key stored under ID_DOC_DETECT_MODEL, and the
    // downloaded flag is cleared.
    if (!StringHelper.isBlank(SessionStore.getIdDocModelKeyId(getApplicationContext())) && !StringHelper.isBlank(SessionStore.getIdDocModelKey(getApplicationContext())) && FileUtils.fileExists(modelPath)) {
      idDocModelLoader = new ModelFileReader(modelPath, SessionStore.getIdDocModelKey(getApplicationContext()), SessionStore.getIdDocModelKeyId(getApplicationContext()));
      ImageProcessingSDK.setIsIDDocModelDownloaded(true);
      isIdDocModelDownloaded = true;
    } else {
      String encryptionKey = SessionStore.loadPreferenceByKey(getApplicationContext(), ModelIds.ID_DOC_DETECT_MODEL);
      modelPath = Constants.ENCRYPTED_ID_DOC_MODEL_PATH + "IDDocModel_" + "UNIQUE_KEY_ID_7361_20230705112911" + File.separator + Constants.ENCRYPTION_ID_DOC_MODAL_NAME;
      idDocModelLoader = new ModelFileReader(modelPath, encryptionKey, "UNIQUE_KEY_ID_6063_20251127022450");
      isIdDocModelDownloaded = false;
    }
    try {
      // Builds the SSD detector from the asset model name, the label file, input size 300 and the
      // decrypted model bytes. The input size must match detectionBitmap and the matrices built
      // below.
      objectDetector = DetectorFactory.create(
        getAssets(),
        "mobile-sdk-docdetect-detection-et-al-ssd_2024-12-16_V8.tflite",
        "file:///android_asset/export_dict_doc.txt",
        300,
        true,
        idDocModelLoader.getModel());
      // The realness model uses the same downloaded-or-fallback choice as the detector, but it is
      // loaded only when idModelEnabled is set.
      if (idModelEnabled) {
        modelPath = Constants.ENCRYPTED_ID_MODEL_PATH + "IDTrainingModel_" + SessionStore.getIdModelKeyId(getApplicationContext()) + File.separator + Constants.ENCRYPTION_ID_MODAL_NAME;

        if (!StringHelper.isBlank(SessionStore.getIdModelKeyId(getApplicationContext())) && !StringHelper.isBlank(SessionStore.getIdModelKey(getApplicationContext())) && FileUtils.fileExists(modelPath)) {
          idRealnessModelLoader = new ModelFileReader(modelPath, SessionStore.getIdModelKey(getApplicationContext()), SessionStore.getIdModelKeyId(getApplicationContext()));
          ImageProcessingSDK.setIsIDModelDownloaded(true);
          isIdModelDownloaded = true;
        } else {
          String encryptionKey = SessionStore.loadPreferenceByKey(getApplicationContext(), ModelIds.ID_REALNESS_TRAINING_MODEL);
          modelPath = Constants.ENCRYPTED_ID_MODEL_PATH + "IDTrainingModel_" + "UNIQUE_KEY_ID_7361_20230705112911" + File.separator + Constants.ENCRYPTION_ID_MODAL_NAME;
          idRealnessModelLoader = new ModelFileReader(modelPath, encryptionKey, "UNIQUE_KEY_ID_6063_20251127022450");
          isIdModelDownloaded = false;
        }

        if (idRealnessModelLoader != null) {
          idRealnessClassifier = new TfLiteProcessor(this, null, idRealnessModelLoader.getModel());
        }
      }

      // Focus model: a downloaded copy is used when its key id, key and file exist; otherwise a
      // bundled copy is read with the stored public key.
      modelPath = Constants.ENCRYPTED_FOCUS_MODEL_PATH + "FocusTrainingModel_" + SessionStore.getFocusModelKeyId(getApplicationContext()) + File.separator + Constants.ENCRYPTION_FOCUS_MODAL_NAME;
      ModelFileReader focusModelLoader;
      if (!StringHelper.isBlank(SessionStore.getFocusModelKeyId(getApplicationContext())) && !StringHelper.isBlank(SessionStore.getFocusModelKey(getApplicationContext())) && FileUtils.fileExists(modelPath)) {
        focusModelLoader = new ModelFileReader(modelPath, SessionStore.getFocusModelKey(getApplicationContext()), SessionStore.getFocusModelKeyId(getApplicationContext()));
        ImageProcessingSDK.setIsFocusModelDownloaded(true);
        FocusClassifier.emptyText = Constants.ENCRYPTION_FOCUS_MODAL_NAME;
      } else {
        focusModelLoader = new ModelFileReader(Constants.ENCRYPTED_FOCUS_MODEL_PATH + Constants.ENCRYPTION_FOCUS_DIRECTORY_NAME + File.separator + Constants.ENCRYPTION_FOCUS_MODAL_NAME, SessionStore.loadPublicKey(getApplicationContext()), SessionStore.getFocusModelKeyId(getApplicationContext()));
        FocusClassifier.emptyText = Constants.ENCRYPTION_FOCUS_MODAL_NAME;
      }
      // If that loader yields no model, a third copy is read with the key stored under
      // ID_FOCUS_MODEL, so focusClassifier is built in every case that does not throw.
      if (focusModelLoader.getModel() != null) {
        focusClassifier = new FocusClassifier(this, focusModelLoader.getModel());
      } else {
        String focusModelKey = SessionStore.loadPreferenceByKey(getApplicationContext(), ModelIds.ID_FOCUS_MODEL);
        String focusModelPath = Constants.ENCRYPTED_FOCUS_MODEL_PATH + "FocusModel_" + "UNIQUE_KEY_ID_7361_20230705112911" + File.separator + Constants.ENCRYPTION_FOCUS_MODAL_NAME;
        focusModelLoader = new ModelFileReader(focusModelPath, focusModelKey, "UNIQUE_KEY_ID_6063_20251127022450");
        FocusClassifier.emptyText = Constants.ENCRYPTION_FOCUS_MODAL_NAME;
        focusClassifier = new FocusClassifier(this, focusModelLoader.getModel());
      }

    } catch (final IOException e) {
      e.printStackTrace();
      logger.errorWithThrowable(e, "Exception initializing classifier!");
      Toast.makeText(getApplicationContext(), "Classifier could not be initialized", Toast.LENGTH_SHORT).show();
      finish();
    }

    previewWidth = size.getWidth();
    previewHeight = size.getHeight();
    // Difference between the camera sensor rotation and the current screen rotation, passed on to
    // the overlay.
    cameraOrientation = rotation - getScreenOrientation();
    logger.info("Camera orientation relative to screen canvas: %d", cameraOrientation);
    logger.info("Initializing at size %dx%d", previewWidth, previewHeight);
    previewBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
    detectionBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);

    // Preview-to-300x300 transform with a 90-degree rotation. Its inverse, built next, turns
    // detector boxes back into preview pixels.
    frameToDetectionMatrix =
      YuvImageUtils.createTransformMatrix(
        previewWidth,
        previewHeight,
        300,
        300,
        90,
        true, -1, -1);
    detectionToFrameMatrix = new Matrix();
    frameToDetectionMatrix.invert(detectionToFrameMatrix);
    trackingOverlay = (OverlayView) findViewById(R.id.tracking_overlay);
    // The ROI guide is always drawn; detector boxes are drawn on top only in debug mode.
    trackingOverlay.setDrawCallback(canvas -> {
      roiOverlayRenderer.draw(canvas);
      if (isDebug())
        roiOverlayRenderer.drawResults(canvas);
    });

    roiOverlayRenderer.setFrameSize(previewWidth, previewHeight, cameraOrientation);
  }

  /**
   * Chooses the camera size. Without the skip bundle it asks for 1920x1080. With the bundle, the
   * generic-document and snippet flows still get 1920x1080, and the others get the bundle's
   * resolution, which also overwrites the static imageWidth and imageHeight. The bundle is
   * expected to carry IMAGE_TYPE, since flow is dereferenced directly.
   */
  @Override
  protected Size getDesiredPreviewFrameSize() {
    Bundle skipBundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
    if (skipBundle != null) {
      imageWidth = skipBundle.getInt("id_image_resolution_width", imageWidth);
      imageHeight = skipBundle.getInt("id_image_resolution_height", imageHeight);
      String flow = skipBundle.getString(WebConstants.IMAGE_TYPE);
      if (flow.equals(ImageType.GENERIC_DOCUMENT.toString()) || flow.equals(ImageType.SNIPPET_CAPTURE.toString())) {
        return new Size(1920, 1080);
      }else {
        return new Size(imageWidth, imageHeight);
      }
    } else {
      return new Size(1920, 1080);
    }
  }

  /**
   * Starts a new session: a timestamped session folder, the optional GTE folder, a new history
   * object and isCapturing set to true. setSessionParams calls this before it stores its values.
   */
  @Override
  protected void onInitialize() {
    sessionDirectory = new SaveOptions(new File(Constants.BASE_PATH + "/docdetect/" + System.currentTimeMillis()));
    if (isGteImageSaveEnabled) {
      gteImageDirectory = new SaveOptions(new File(getFilesDir(), "DocCapture_GTE_Images/" + System.currentTimeMillis()));
    }
    detectionResult = new DetectionHistory();
    isCapturing = true;
  }

  /**
   * Stops frame saving, shows the modal progress dialog and disables capture. onDialogDismissed
   * undoes the last step.
   */
  @Override
  protected void onStopCapture() {
    isCapturing = false;
    showProgressDialog();
    setCaptureEnabled(false);
  }

  /**
   * Per-frame entry point. It copies the frame into previewBitmap, releases the camera image and,
   * unless a job is already running, queues detection in the background. The work has two paths: a
   * rotated path that turns the frame 90 degrees and scales it to 300x300, and a second path that
   * also draws the frame through frameToDetectionMatrix. Each path finds the first usable document
   * box, checks it against the ROI, scores it, and reports it directly or through the
   * recentResults window.
   */
  @Override
  protected void processImage() {
    // Rechecks on every frame whether a downloaded realness model has appeared, so the SDK flag
    // and isIdModelDownloaded track files fetched during capture.
    if (idModelEnabled) {
      String modelPath = Constants.ENCRYPTED_ID_MODEL_PATH + "IDTrainingModel_" + SessionStore.getIdModelKeyId(getApplicationContext()) + File.separator + Constants.ENCRYPTION_ID_MODAL_NAME;

      if (!StringHelper.isBlank(SessionStore.getIdModelKeyId(getApplicationContext())) && !StringHelper.isBlank(SessionStore.getIdModelKey(getApplicationContext())) && FileUtils.fileExists(modelPath)) {
        ImageProcessingSDK.setIsIDModelDownloaded(true);
        isIdModelDownloaded = true;
      }
    }
    frameCount++;

    // The overlay is redrawn even for frames that are dropped below.
    trackingOverlay.postInvalidate();

    // Only one detection job runs at a time. Frames that arrive meanwhile are released to the
    // camera and skipped.
    if (isProcessingFrame) {
      readyForNextImage();
      return;
    }
    isProcessingFrame = true;
    logger.info("Preparing image " + frameCount + " for detection in bg thread.");

    // Fills the reused previewBitmap from the RGB buffer of the base class, using the preview
    // width as the row stride.
    previewBitmap.setPixels(getRgbBytes(), 0, previewWidth, 0, 0, previewWidth, previewHeight);
    Log.d("###########", "Resize original Bitmap:Size " + previewBitmap.getWidth() + " " + previewBitmap.getHeight());

    final long currFrame = frameCount;
    // The camera image can be returned now because its pixels already sit in previewBitmap. The
    // capture number is kept in currFrame because frameCount keeps rising while the job runs.
    readyForNextImage();
    if (detectionConfig.rotateFrame) {
      try {
        Log.d("###########", "Resize Bitmap is not required ");
        Log.d("###########", "Resize original Bitmap:Size " + previewBitmap.getWidth() + " " + previewBitmap.getHeight());
        // Rotates by 90 degrees, then scales to 300x300 without keeping the aspect ratio, so each
        // axis has its own scale factor when boxes are mapped back.
        detectionBitmap = Bitmap.createScaledBitmap(ImageUtils2.rotateBitmap(previewBitmap, 90), 300, 300, true);
        logger.info(" ");
        // All detection state is local to this job except previewBitmap, detectionBitmap and the
        // shared fields.
        runInBackground(() -> {
          logger.info("Running detection on image " + currFrame);
          boolean hasPdf417Recognition = false, hasIdDocumentRecognition = false;
          List<Recognition> detectedIdFrameCandidates = new LinkedList<>();
          FrameResultCallback frameResultCallback = new FrameResultCallback();
          boolean hasMrzRecognition = false;
          boolean hasGlareDetection = false;
          float glareConfidence = 0.0f;
          // With skipDetection set, no candidates are built, and an empty list is forwarded
          // directly to the listener below.
          if (detectionConfig == null || !detectionConfig.skipDetection) {
            List<Recognition> result = objectDetector.recognizeImage(detectionBitmap);
            // First pass sets frame-wide flags. PDF417 and MRZ count only at confidence 0.7 or
            // more, while any Glare item counts, and glareConfidence keeps the score of the last
            // Glare item in the list.
            for (final Recognition recognition : result) {
              if (recognition.getConfidence() >= 0.7f) {
                if ("PDF417".equalsIgnoreCase(recognition.getTitle())) {
                  hasPdf417Recognition = true;
                }
                if ("MRZ".equalsIgnoreCase(recognition.getTitle())) {
                  hasMrzRecognition = true;
                }
              }

              if ("Glare".equalsIgnoreCase(recognition.getTitle())) {
                glareConfidence = recognition.getConfidence();
                hasGlareDetection = true;
              }
            }
            // Second pass keeps Document boxes at confidence 0.7 or more, maps each into preview
            // pixels, gives it a crop scale and stamps it with the frame-wide flags.
            for (final Recognition recognition : result) {
              RectF location = recognition.getLocation();

              if (location != null && "Document".equals(recognition.getTitle()) && recognition.getConfidence() >= 0.7f) {
                // The capture start time is recorded only at the first confident document; later
                // frames leave it unchanged.
                if (CommonUtils.getCapturestarttime() == 0) {
                  CommonUtils.setCapturestarttime();
                }
                if (detectionConfig != null && detectionConfig.rotateFrame) {
                  // Turns the box from the rotated 300x300 space back to the unrotated orientation
                  // before it is scaled to preview size.
                  location = mirrorRect(location, detectionBitmap);

                  // Scales each axis separately from 300 back to preview pixels. For 1920x1080
                  // that is 6.4 horizontally and 3.6 vertically. The (int) casts below truncate,
                  // unlike the same step in the unrotated branch of processImage.
                  float scaleWidth = 1.0f * previewBitmap.getWidth() / 300;
                  float scaleHeight = 1.0f * previewBitmap.getHeight() / 300;
                  location = new RectF(
                          (int) (location.left * scaleWidth),
                          (int) (location.top * scaleHeight),
                          (int) (location.right * scaleWidth),
                          (int) (location.bottom * scaleHeight)
                  );
                  // The ratio reduces to document width / (preview width * ROI height), because
                  // rotateRect turns the portrait ROI height into its landscape width. A 1536-px
                  // document on a 1920 preview with ROI height 0.8 gives 1536/1536 = 1.0.
                  float ratioDocumentToROI = (100 * location.width()) / (previewBitmap.getWidth() * detectionConfig.faceRegion.height()) / 100;
                  recognition.setCropScale(ratioDocumentToROI);
                  lastDocumentRect = location;
                } else {
                  // The ROI is taken as horizontally centred, so its side margins total left*2*300
                  // detector pixels. With left 0.1 the margin is 60 and the ROI spans 240 px, so a
                  // box 216 px wide gives a crop scale of 0.9.
                  float paddingInPixel300 = 0;
                  if(detectionConfig != null && detectionConfig.faceRegion != null)
                     paddingInPixel300 = detectionConfig.faceRegion.left * 2 * 300;
                  float ratioDocumentToROI = (location.right - location.left)/(300 - paddingInPixel300);
                  recognition.setCropScale(ratioDocumentToROI);
                  // mapRect rewrites location in place into preview pixels, which is why the crop
                  // scale is taken from the 300-space width first.
                  detectionToFrameMatrix.mapRect(location);
                  lastDocumentRect = location;
                }
                recognition.setLocation(location);

                // Without the realness model, the detector confidence is the only real score
                // available.
                if (!idModelEnabled) {
                  recognition.setRealScore(recognition.getConfidence());
                }

                if (hasPdf417Recognition)
                  recognition.setBarcodeDetected(true);
                else
                  recognition.setBarcodeDetected(false);

                if (hasMrzRecognition)
                  recognition.setMrzDetected(true);
                else
                  recognition.setMrzDetected(false);

                if (hasGlareDetection) {
                  recognition.setGlareDetected(true);
                } else {
                  recognition.setGlareDetected(false);
                }
                recognition.setGlareValue(glareConfidence);
                // Every confident document is kept here, but the crop loop below uses only the
                // first one that fits the frame.
                detectedIdFrameCandidates.add(recognition);
                hasIdDocumentRecognition = true;
              }
            }
          }
          List<Recognition> checkedRecognitions = new LinkedList<>();
          boolean ismatch = false;
          Bitmap croppedBitmap = null;
          // Only the first candidate that passes the bounds test is processed; the break at the end
          // of the loop body ends the loop.
          for (final Recognition recognition : detectedIdFrameCandidates) {
            // location is the recognition's own RectF, so the edge padding added below also
            // changes the box the listener receives.
            final RectF location = recognition.getLocation();
            int canvasWidth = previewBitmap.getWidth();
            int canvasHeight = previewBitmap.getHeight();
            int boxLeft = (int) location.left;
            int boxTop = (int) location.top;
            int boxWidth = (int) (location.right - location.left);
            int boxHeight = (int) (location.bottom - location.top);
            // Clamps the box to the frame. With a box at left 1800 and width 200 on a 1920-wide
            // frame, offsetLeft stays 1800 and cropWidth is cut to 120.
            int offsetLeft = Math.max(0, boxLeft);
            int offsetTop = Math.max(0, boxTop);
            int cropWidth = boxWidth;
            if (canvasWidth < cropWidth + offsetLeft) {
              cropWidth = canvasWidth - offsetLeft;
            }

            int cropHeight = boxHeight;
            if (canvasHeight < cropHeight + offsetTop) {
              cropHeight = canvasHeight - offsetTop;
            }

            // A box whose left or top was clamped to 0 fails the strict greater-than-zero tests,
            // so boxes touching the top or left edge are skipped with no crop and no report.
            if ("Document".equals(recognition.getTitle()) && recognition.getConfidence() >= 0.7f && offsetLeft > 0 && offsetTop > 0 && cropWidth > 0 && cropHeight > 0 && canvasWidth >= offsetLeft + cropWidth && canvasHeight >= offsetTop + cropHeight) {
              Log.d("DetectorActivity", location.left + ", " + location.top + " : " + location.width() + "x" + location.height() + " | " + previewBitmap.getWidth() + "x" + previewBitmap.getHeight());
              // Grows the box by 5 px on each side. Left and top stop at 0, while right and bottom
              // overflow is handled by the width and height chosen in createBitmap.
              location.left = Math.max(location.left - 5, 0);
              location.top = Math.max(location.top - 5, 0);
              location.right = Math.max(location.right + 5, 0);
              location.bottom = Math.max(location.bottom + 5, 0);

              // Crop size is shrunk when the padded box runs past the frame. With left 1795 and
              // right 1925 on a 1920 frame, the 130-px width becomes 1920-1795 = 125.
              croppedBitmap = Bitmap.createBitmap(
                      previewBitmap,
                      (int) location.left,
                      (int) location.top,
                      (int) (location.left + location.width() > previewBitmap.getWidth() ? previewBitmap.getWidth() - Math.max(location.left, 0) : location.width()),
                      (int) (location.top + location.height() > previewBitmap.getHeight() ? previewBitmap.getHeight() - Math.max(location.top, 0) : location.height())
              );

              if (detectionConfig != null && detectionConfig.faceRegion != null) {
                // Converts the portrait-normalized ROI into landscape frame coordinates and then
                // into pixels.
                RectF searchRoiLandscapeRect = rotateRect(detectionConfig.faceRegion);
                RectF searchRoiLandscapePixel = new RectF(searchRoiLandscapeRect.left * canvasWidth,
                        searchRoiLandscapeRect.top * canvasHeight,
                        searchRoiLandscapeRect.right * canvasWidth,
                        searchRoiLandscapeRect.bottom * canvasHeight);
                RectF bufferSearchRoiLandscapeRect = new RectF(0, 0, 0, 0);
                // The tolerance band is added in portrait terms before rotation. Passports get
                // 0.15 extra at the top, other IDs 0.03 at the sides and 0.05 at top and bottom.
                if (IdType.PASSPORT.getIdType().equalsIgnoreCase(idType)) {
                  bufferSearchRoiLandscapeRect = expandRect(detectionConfig.faceRegion, 0.05f, 0.15f, 0.05f, 0.05f);
                } else {
                  bufferSearchRoiLandscapeRect = expandRect(detectionConfig.faceRegion, 0.03f, 0.05f, 0.03f, 0.05f);
                }
                bufferSearchRoiLandscapeRect = rotateRect(bufferSearchRoiLandscapeRect);
                RectF bufferSearchRoiLandscapePixel = new RectF(bufferSearchRoiLandscapeRect.left * canvasWidth,
                        bufferSearchRoiLandscapeRect.top * canvasHeight,
                        bufferSearchRoiLandscapeRect.right * canvasWidth,
                        bufferSearchRoiLandscapeRect.bottom * canvasHeight);
                RectF detectedRect = new RectF(offsetLeft, offsetTop, offsetLeft + cropWidth, offsetTop + cropHeight);
                // The inside test uses the clamped box without the 5 px padding, checked against
                // the expanded band.
                frameResultCallback.setDocumentInside(bufferSearchRoiLandscapePixel.contains(detectedRect));
                float detectedRectWidth = detectedRect.width();
                float searchRoiWidth = searchRoiLandscapePixel.width();
                // A document counts as wide enough above 80 percent of the ROI width. With a
                // 1536-px ROI, a 1300-px document gives about 84.6 percent and passes.
                float docPercentageInWidth = (detectedRectWidth / searchRoiWidth) * 100;
                frameResultCallback.setDocumentWideEnough(docPercentageInWidth > 80);
                // Between 0.8 and 1.05 neither flag is set. This branch still runs focus and
                // realness checks when the document is too far or too close; the unrotated branch
                // does not.
                if (recognition.getCropScale() < 0.8f) {
                  frameResultCallback.setTooFar(true);
                } else if (recognition.getCropScale() > 1.05) {
                  frameResultCallback.setTooClose(true);
                }
                Log.d("ID", "bufferSearchRoiLandscapeRect:" + bufferSearchRoiLandscapePixel + " detectedRect:" + detectedRect + " isDocumentInside " + frameResultCallback.isDocumentInside());

              }

              // Copies the inside flag onto the recognition. When no faceRegion is set, it copies
              // whatever flag the new callback holds.
              recognition.setDocumentInside(frameResultCallback.isDocumentInside());
              String inferenceText = "";
              // Focus and realness scoring happen only for documents inside the band; other
              // documents are still reported, but without scores.
              if (frameResultCallback.isDocumentInside()) {
                float focusScore = 0.0f;
                if (croppedBitmap != null) {

                  // The focus model runs on the padded crop. After both assignments, focusScore
                  // holds the value at index 1.
                  float[][] outputFocus = focusClassifier.classify(croppedBitmap);
                  if (outputFocus[0].length >= 2) {
                    focusScore = outputFocus[0][0];
                    focusScore = outputFocus[0][1];
                  }
                }
                // The focus score is stored in scale, which selectBestResult compares to pick the
                // sharpest candidate.
                recognition.setScale(focusScore);
                // The overlay receives every confident document of this frame, not just the one
                // cropped.
                roiOverlayRenderer.onResults(detectedIdFrameCandidates, currFrame);
                trackingOverlay.postInvalidate();
                Log.d("IDModel", "IDModel:::: focus detected: " + recognition.getScale());
                if (!idModelEnabled) {
                  recognition.setRealScore(recognition.getConfidence());
                }

                if (hasPdf417Recognition)
                  recognition.setBarcodeDetected(true);
                else
                  recognition.setBarcodeDetected(false);

                if (hasMrzRecognition)
                  recognition.setMrzDetected(true);
                else
                  recognition.setMrzDetected(false);

                // Rotated copies are made in both cases and are the ones saved to disk later. The
                // classifier gets the unrotated frame and crop when rotateFrame is set, and the
                // rotated copies otherwise.
                if (idModelEnabled) {
                  final Bitmap tempBitmap = ImageUtils2.rotateBitmap(previewBitmap, 90);
                  final Bitmap tempCroppedBitmap = ImageUtils2.rotateBitmap(croppedBitmap, 90);
                  float[][] output;
                  if (detectionConfig.rotateFrame) {
                    output = idRealnessClassifier.process(previewBitmap, croppedBitmap, false, frameCount, sessionDirectory);
                  } else {
                    output = idRealnessClassifier.process(tempBitmap, tempCroppedBitmap, false, frameCount, sessionDirectory);
                  }

                  // Shared across frames. Together with minInferenceCount it skips the first
                  // scores of a session.
                  inferenceCount++;
                  Map<String, String> results = new LinkedHashMap<>();
                  // Builds one "label: value" line per output for the debug overlay.
                  for (int j = 0; j < output[0].length; j++) {
                    inferenceText += (String) idRealnessClassifier.labels.get(j) + ": " + String.format("%.2f", output[0][j]) + "\n";
                    results.put((String) idRealnessClassifier.labels.get(j), String.valueOf(output[0][j]));
                  }

                  // Scores are used only with at least three outputs and after the warm-up count.
                  // Index 0 is photo copy, 1 is real and 2 is screen.
                  if (output[0].length >= 3 && inferenceCount > minInferenceCount) {
                    float photo_copy = output[0][0];
                    float real = output[0][1];
                    float screen = output[0][2];

                    Log.d("INFERENCE", "INFERENCE " + "PHOTO_COPY::: " + idRealnessClassifier.labels.get(0) + ": " + String.format("%.2f", photo_copy));
                    Log.d("INFERENCE", "INFERENCE " + "REAL:::   " + idRealnessClassifier.labels.get(1) + ": " + String.format("%.2f", real));
                    Log.d("INFERENCE", "INFERENCE " + "SCREEN:::         " + idRealnessClassifier.labels.get(2) + ": " + String.format("%.2f", screen));

                    recognition.setPhotoCopyScore(photo_copy);
                    recognition.setRealScore(real);
                    recognition.setScreenScore(screen);
                    recognition.setGlareValue(glareConfidence);
                    recognition.setGlareDetected(hasGlareDetection);
                    // Only this path sets ismatch, so only realness-scored frames are copied and
                    // added to recentResults.
                    checkedRecognitions.add(recognition);
                    ismatch = true;
                    savedImageCount++;
                    // Saves while capturing, up to maxIdFrames frames unless saveAllImages is set.
                    if (isCapturing && (savedImageCount <= maxIdFrames || saveAllImages)) {
                      Log.d("ZIP", "Storing image for zip -Portrait");
                      // One timestamp names the saved full frame and the cropped pair so they can
                      // be matched later.
                      long saveTimeStamp = System.currentTimeMillis();
                      IDCaptureModelActivity.saveFrameImage(previewBitmap, checkedRecognitions, saveTimeStamp);
                      saveCroppedImages(tempBitmap, tempCroppedBitmap, saveTimeStamp);
                    }
                  }
                } else {
                  // Without the realness model, the inside document is reported with its focus and
                  // flags, but ismatch stays false.
                  checkedRecognitions.add(recognition);
                }

              } else {
                // Documents outside the band still update the overlay and are reported, without
                // scores.
                roiOverlayRenderer.onResults(detectedIdFrameCandidates, currFrame);
                trackingOverlay.postInvalidate();
                checkedRecognitions.add(recognition);
              }

              // Shows the debug text on the UI thread. The string is copied into a final local so
              // the lambda can capture it.
              if (ImageProcessingSDK.isEnableDebug() && !TextUtils.isEmpty(inferenceText)) {
                String finalInferenceText = inferenceText;
                runOnUiThread(() -> {
                  showInference(finalInferenceText);
                });
              }
              // Stops after the first document that passed the bounds test.
              break;
            }
          }
          // previewBitmap is overwritten by later frames, so a scored frame keeps its own copy for
          // the candidate window.
          Bitmap frameCopy = ismatch ? previewBitmap.copy(previewBitmap.getConfig(), false) : null;
          // Cleared before the listener runs, so the next frame can start while the listener is
          // still working.
          isProcessingFrame = false;

          // These modes skip the window and report this frame's own results.
          if (detectionConfig != null && (detectionConfig.skipDetection || detectionConfig.forwardResultsDirectly || detectionConfig.skipFrameSelection)) {
            documentResultListener.onDetectionResult(checkedRecognitions, currFrame, previewBitmap, croppedBitmap, null, frameResultCallback);
          } else {
            if (idModelEnabled) {
              // A frame with no confident document empties the window, so averages only cover runs
              // of frames in which a document was seen.
              if (!hasIdDocumentRecognition) {
                recentResults.clear();
                Log.d("IDModel", "IDModel::::    removing id-frames");

              }

              // Keeps the window at maxIdFrames. With 6 entries, the oldest is removed before a
              // seventh is added.
              if (recentResults.size() >= maxIdFrames) {
                recentResults.remove(0);
              }

              if (ismatch) {
                // The candidate keeps the frame copy, but detectionBitmap is the shared field that
                // later frames overwrite.
                FrameCandidate candidate = new FrameCandidate(checkedRecognitions, currFrame, frameCopy, detectionBitmap, croppedBitmap);
                recentResults.add(candidate);
              }

              // Pick the candidate with the highest focus score and give it the averaged scores
              FrameCandidate selectedResult = selectBestResult(recentResults);

              // The chosen candidate's detections, bitmaps and frame id are sent with the current
              // frame's callback flags.
              if (selectedResult != null) {
                documentResultListener.onDetectionResult(
                        selectedResult.getDetections(),
                        selectedResult.getFrameId(),
                        selectedResult.getPreviewBitmap(),
                        selectedResult.getCroppedBitmap(),
                        null,
                        frameResultCallback);
              } else {
                // Used when the window holds no candidate with detections.
                documentResultListener.onDetectionResult(checkedRecognitions, currFrame, previewBitmap, croppedBitmap, null, frameResultCallback);
              }
            } else {
              documentResultListener.onDetectionResult(checkedRecognitions, currFrame, previewBitmap, croppedBitmap, null, frameResultCallback);
            }
          }
        });
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    } else {
      try {
        // Created on the calling thread, then filled by the background job for the analytics
        // event.
        Map<String, String> analyticsConfigMap = new HashMap<>();
        Log.d("###########", "Resize Bitmap is not required ");
        Log.d("###########", "Resize original Bitmap:Size " + previewBitmap.getWidth() + " " + previewBitmap.getHeight());
        // Non-rotated frames are drawn through frameToDetectionMatrix into the existing 300x300
        // bitmap, which rotates and scales in one step.
        if (detectionConfig != null && detectionConfig.rotateFrame) {
          detectionBitmap = Bitmap.createScaledBitmap(ImageUtils2.rotateBitmap(previewBitmap, 90), 300, 300, true);
        } else {
          final Canvas canvas = new Canvas(detectionBitmap);
          canvas.drawBitmap(previewBitmap, frameToDetectionMatrix, null);
        }

        logger.info(" ");
        runInBackground(() -> {
          logger.info("Running detection on image " + currFrame);
          boolean hasPdf417Recognition = false;
          boolean hasMrzRecognition = false;
          boolean hasGlareDetection = false;
          boolean hasIdDocumentRecognition = false;
          float glareConfidence = 0.0f;
          List<Recognition> detectedIdFrameCandidates = new LinkedList<>();
          FrameResultCallback frameResultCallback = new FrameResultCallback();
          if (detectionConfig == null || !detectionConfig.skipDetection) {
            List<Recognition> result = objectDetector.recognizeImage(detectionBitmap);
            for (final Recognition recognition : result) {
              if (recognition.getConfidence() >= 0.7f) {
                if ("PDF417".equalsIgnoreCase(recognition.getTitle())) {
                  hasPdf417Recognition = true;
                }
                if ("MRZ".equalsIgnoreCase(recognition.getTitle())) {
                  hasMrzRecognition = true;
                }
              }
              if ("Glare".equalsIgnoreCase(recognition.getTitle())) {
                glareConfidence = recognition.getConfidence();
                hasGlareDetection = true;
              }
            }
            for (final Recognition recognition : result) {
              RectF location = recognition.getLocation();
              if (location != null && "Document".equals(recognition.getTitle()) && recognition.getConfidence() >= 0.7f) {
                if (CommonUtils.getCapturestarttime() == 0) {
                  CommonUtils.setCapturestarttime();
                }
                // Same mapping as the rotated path, but the preview coordinates keep their
                // fractions.
                if (detectionConfig != null && detectionConfig.rotateFrame) {
                  location = mirrorRect(location, detectionBitmap);
                  float scaleWidth = 1.0f * previewBitmap.getWidth() / 300;
                  float scaleHeight = 1.0f * previewBitmap.getHeight() / 300;
                  location = new RectF(
                          location.left * scaleWidth,
                          location.top * scaleHeight,
                          location.right * scaleWidth,
                          location.bottom * scaleHeight
                  );
                  float ratioDocumentToROI = (100 * location.width()) / (previewBitmap.getWidth() * detectionConfig.faceRegion.height()) / 100;
                  recognition.setCropScale(ratioDocumentToROI);
                  lastDocumentRect = location;
                } else {
                  float paddingInPixel300 = 0;
                  if(detectionConfig != null && detectionConfig.faceRegion != null)
                    paddingInPixel300 = detectionConfig.faceRegion.left * 2 * 300;
                  // This is the same centred-ROI ratio as in the rotated branch, computed before
                  // mapRect overwrites location.
                  float ratioDocumentToROI = (location.right - location.left)/(300 - paddingInPixel300);
                  recognition.setCropScale(ratioDocumentToROI);
                  detectionToFrameMatrix.mapRect(location);
                  lastDocumentRect = location;
                }
                recognition.setLocation(location);
                if (!idModelEnabled) {
                  recognition.setRealScore(recognition.getConfidence());
                }

                if (hasPdf417Recognition)
                  recognition.setBarcodeDetected(true);
                else
                  recognition.setBarcodeDetected(false);

                if (hasMrzRecognition)
                  recognition.setMrzDetected(true);
                else
                  recognition.setMrzDetected(false);

                if (hasGlareDetection) {
                  recognition.setGlareDetected(true);
                } else {
                  recognition.setGlareDetected(false);
                }
                recognition.setGlareValue(glareConfidence);
                detectedIdFrameCandidates.add(recognition);
                hasIdDocumentRecognition = true;
              }
            }
          }
          List<Recognition> checkedRecognitions = new LinkedList<>();
          boolean ismatch = false;
          Bitmap croppedBitmap = null;
          for (final Recognition recognition : detectedIdFrameCandidates) {
            final RectF location = recognition.getLocation();
            int canvasWidth = previewBitmap.getWidth();
            int canvasHeight = previewBitmap.getHeight();
            int boxLeft = (int) location.left;
            int boxTop = (int) location.top;
            int boxWidth = (int) (location.right - location.left);
            int boxHeight = (int) (location.bottom - location.top);
            int offsetLeft = Math.max(0, boxLeft);
            int offsetTop = Math.max(0, boxTop);
            int cropWidth = boxWidth;
            if (canvasWidth < cropWidth + offsetLeft) {
              cropWidth = canvasWidth - offsetLeft;
            }

            int cropHeight = boxHeight;
            if (canvasHeight < cropHeight + offsetTop) {
              cropHeight = canvasHeight - offsetTop;
            }

            // Same edge rule as the rotated path: a box clamped to the top or left edge is not
            // cropped or reported.
            if ("Document".equals(recognition.getTitle()) && recognition.getConfidence() >= 0.7f && offsetLeft > 0 && offsetTop > 0 && cropWidth > 0 && cropHeight > 0 && canvasWidth >= offsetLeft + cropWidth && canvasHeight >= offsetTop + cropHeight) {
              Log.d("DetectorActivity", location.left + ", " + location.top + " : " + location.width() + "x" + location.height() + " | " + previewBitmap.getWidth() + "x" + previewBitmap.getHeight());
              // Unlike the rotated path, the box is only clamped at 0 here and gets no 5 px
              // padding.
              location.left = Math.max(location.left, 0);
              location.top = Math.max(location.top, 0);
              location.right = Math.max(location.right, 0);
              location.bottom = Math.max(location.bottom, 0);

              croppedBitmap = Bitmap.createBitmap(
                      previewBitmap,
                      (int) location.left,
                      (int) location.top,
                      (int) (location.left + location.width() > previewBitmap.getWidth() ? previewBitmap.getWidth() - Math.max(location.left, 0) : location.width()),
                      (int) (location.top + location.height() > previewBitmap.getHeight() ? previewBitmap.getHeight() - Math.max(location.top, 0) : location.height())
              );


              if (detectionConfig != null && detectionConfig.faceRegion != null) {
                RectF searchRoiLandscapeRect = rotateRect(detectionConfig.faceRegion);
                RectF searchRoiLandscapePixel = new RectF(searchRoiLandscapeRect.left * canvasWidth,
                        searchRoiLandscapeRect.top * canvasHeight,
                        searchRoiLandscapeRect.right * canvasWidth,
                        searchRoiLandscapeRect.bottom * canvasHeight);
                RectF bufferSearchRoiLandscapeRect = new RectF(0, 0, 0, 0);
                if (IdType.PASSPORT.getIdType().equalsIgnoreCase(idType)) {
                  // A tighter tolerance band than the rotated path: 0.01 on each side, and 0.1 at
                  // the top for passports.
                  bufferSearchRoiLandscapeRect = expandRect(detectionConfig.faceRegion, 0.01f, 0.1f, 0.01f, 0.01f);
                } else {
                  bufferSearchRoiLandscapeRect = expandRect(detectionConfig.faceRegion, 0.01f, 0.01f, 0.01f, 0.01f);
                }
                bufferSearchRoiLandscapeRect = rotateRect(bufferSearchRoiLandscapeRect);
                RectF bufferSearchRoiLandscapePixel = new RectF(bufferSearchRoiLandscapeRect.left * canvasWidth,
                        bufferSearchRoiLandscapeRect.top * canvasHeight,
                        bufferSearchRoiLandscapeRect.right * canvasWidth,
                        bufferSearchRoiLandscapeRect.bottom * canvasHeight);
                RectF detectedRect = new RectF(offsetLeft, offsetTop, offsetLeft + cropWidth, offsetTop + cropHeight);
                frameResultCallback.setDocumentInside(bufferSearchRoiLandscapePixel.contains(detectedRect));
                float detectedRectWidth = detectedRect.width();
                float searchRoiWidth = searchRoiLandscapePixel.width();
                float docPercentageInWidth = (detectedRectWidth / searchRoiWidth) * 100;
                // This path needs more than 70 percent of the ROI width.
                frameResultCallback.setDocumentWideEnough(docPercentageInWidth > 70);

                if (recognition.getCropScale() < 0.8f) {
                  frameResultCallback.setTooFar(true);
                } else if (recognition.getCropScale() > 1.05) {
                  frameResultCallback.setTooClose(true);
                }
                Log.d("ID", "bufferSearchRoiLandscapeRect:" + bufferSearchRoiLandscapePixel + " detectedRect:" + detectedRect + " isDocumentInside " + frameResultCallback.isDocumentInside());
              }

              recognition.setDocumentInside(frameResultCallback.isDocumentInside());
              String inferenceText = "";
              // Here a document that is too far (scale below 0.8) or too close (above 1.05) is
              // also kept out of focus and realness scoring.
              if (frameResultCallback.isDocumentInside() && !frameResultCallback.isTooFar() && !frameResultCallback.isTooClose()) {
                float focusScore = 0.0f;
                if (croppedBitmap != null) {
                  float[][] outputFocus = focusClassifier.classify(croppedBitmap);
                  if (outputFocus[0].length >= 2) {
                    focusScore = outputFocus[0][0];
                    focusScore = outputFocus[0][1];
                  }
                }
                recognition.setScale(focusScore);
                roiOverlayRenderer.onResults(detectedIdFrameCandidates, currFrame);
                trackingOverlay.postInvalidate();
                Log.d("IDModel", "IDModel:::: focus detected: " + recognition.getScale());
                if (!idModelEnabled) {
                  recognition.setRealScore(recognition.getConfidence());
                }

                if (hasPdf417Recognition)
                  recognition.setBarcodeDetected(true);
                else
                  recognition.setBarcodeDetected(false);

                if (hasMrzRecognition)
                  recognition.setMrzDetected(true);
                else
                  recognition.setMrzDetected(false);

                if (idModelEnabled) {
                  final Bitmap tempBitmap = ImageUtils2.rotateBitmap(previewBitmap, 90);
                  // As in the rotated path, the rotated copies are always saved, and the
                  // classifier gets them only when rotateFrame is off.
                  final Bitmap tempCroppedBitmap = ImageUtils2.rotateBitmap(croppedBitmap, 90);
                  float[][] output;
                  if (detectionConfig.rotateFrame) {
                    output = idRealnessClassifier.process(previewBitmap, croppedBitmap, false, frameCount, sessionDirectory);
                  } else {
                    output = idRealnessClassifier.process(tempBitmap, tempCroppedBitmap, false, frameCount, sessionDirectory);
                  }

                  inferenceCount++;
                  Map<String, String> results = new LinkedHashMap<>();
                  for (int j = 0; j < output[0].length; j++) {
                    inferenceText += (String) idRealnessClassifier.labels.get(j) + ": " + String.format("%.2f", output[0][j]) + "\n";
                    results.put((String) idRealnessClassifier.labels.get(j), String.valueOf(output[0][j]));
                  }

                  if (output[0].length >= 3 && inferenceCount > minInferenceCount) {
                    float photo_copy = output[0][0];
                    float real = output[0][1];
                    float screen = output[0][2];
                    recognition.setGlareDetected(hasGlareDetection);

                    Log.d("INFERENCE", "INFERENCE " + "PHOTO_COPY::: " + idRealnessClassifier.labels.get(0) + ": " + String.format("%.2f", photo_copy));
                    Log.d("INFERENCE", "INFERENCE " + "REAL:::   " + idRealnessClassifier.labels.get(1) + ": " + String.format("%.2f", real));
                    Log.d("INFERENCE", "INFERENCE " + "SCREEN:::         " + idRealnessClassifier.labels.get(2) + ": " + String.format("%.2f", screen));
                    recognition.setPhotoCopyScore(photo_copy);
                    recognition.setRealScore(real);
                    recognition.setScreenScore(screen);
                    recognition.setGlareValue(glareConfidence);
                    // The realness and focus values are added to the analytics map only for frames
                    // that were scored.
                    analyticsConfigMap.put("REAL_ID_CONFIDENCE", ""+real);
                    analyticsConfigMap.put("PHOTO_COPY_CONFIDENCE", ""+photo_copy);
                    analyticsConfigMap.put("SCREEN_CONFIDENCE", ""+screen);
                    analyticsConfigMap.put("ID_FOCUS_SCORE", ""+focusScore);

                    checkedRecognitions.add(recognition);
                    ismatch = true;
                    savedImageCount++;
                    if (isCapturing && (savedImageCount <= maxIdFrames || saveAllImages)) {
                      Log.d("ZIP", "Storing image for zip -Portrait");
                      long saveTimeStamp = System.currentTimeMillis();
                      IDCaptureModelActivity.saveFrameImage(previewBitmap, checkedRecognitions, saveTimeStamp);
                      saveCroppedImages(tempBitmap, tempCroppedBitmap, saveTimeStamp);
                    }
                  }
                } else {
                  checkedRecognitions.add(recognition);
                }
              } else {
                // Documents outside the band or at the wrong distance are reported without scores.
                checkedRecognitions.add(recognition);
              }

              if (ImageProcessingSDK.isEnableDebug() && !TextUtils.isEmpty(inferenceText)) {
                String finalInferenceText = inferenceText;
                runOnUiThread(() -> {
                  showInference(finalInferenceText);
                });
              }
              break;
            }
          }
          // Copies the scored frame for the window because the next frame overwrites
          // previewBitmap.
          Bitmap frameCopy = ismatch ? previewBitmap.copy(previewBitmap.getConfig(), false) : null;
          isProcessingFrame = false;
          if (detectionConfig != null && (detectionConfig.skipDetection || detectionConfig.forwardResultsDirectly || detectionConfig.skipFrameSelection)) {
            documentResultListener.onDetectionResult(checkedRecognitions, currFrame, previewBitmap, croppedBitmap, null, frameResultCallback);
          } else {
            if (idModelEnabled) {
              if (!hasIdDocumentRecognition) {
                recentResults.clear();
                Log.d("IDModel", "IDModel::::    removing id-frames");
              }

              if (recentResults.size() >= maxIdFrames) {
                recentResults.remove(0);
              }

              if (ismatch) {
                FrameCandidate candidate = new FrameCandidate(checkedRecognitions, currFrame, frameCopy, detectionBitmap, croppedBitmap);
                recentResults.add(candidate);
              }

              // Pick the candidate with the highest focus score and give it the averaged scores
              FrameCandidate selectedResult = selectBestResult(recentResults);

              if (selectedResult != null) {
                documentResultListener.onDetectionResult(
                        selectedResult.getDetections(),
                        selectedResult.getFrameId(),
                        selectedResult.getPreviewBitmap(),
                        selectedResult.getCroppedBitmap(),
                        null,
                        frameResultCallback);
              } else {
                documentResultListener.onDetectionResult(checkedRecognitions, currFrame, previewBitmap, croppedBitmap, null, frameResultCallback);
              }
            } else {
              documentResultListener.onDetectionResult(checkedRecognitions, currFrame, previewBitmap, croppedBitmap, null, frameResultCallback);
            }
          }

          // Each frame handled on this path logs an in-progress ID_DETECTED event, including
          // frames with no document, after the listener has been called.
          analyticsConfigMap.put("isBarcodeDetected", ""+hasPdf417Recognition);
          analyticsConfigMap.put("isMRZDetected", ""+hasMrzRecognition);
          analyticsConfigMap.put("isRealIdDataFound", ""+ismatch);
          analyticsConfigMap.put("isGlareDetected", ""+hasGlareDetection);
          analyticsConfigMap.put("glareDetectedValue", ""+glareConfidence);

          AnalyticsManager.getInstance(this).
                  logIDCaptureEvent(
                          AnalyticsEventStatus.IN_PROGRESS,
                          AnalyticsEvents.IDCaptureEventDescription.ID_DETECTED,
                          analyticsConfigMap
                  );
        });
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Passing null to super.onCreate means no saved instance state is restored. The static counters
   * and the window are reset because static fields outlive earlier instances.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(null);
    savedImageCount = 0;
    inferenceCount = 0;
    recentResults.clear();
    // Creates a timestamped crop folder under the base path.
    cropDirectory = new File(Constants.BASE_PATH + "/docdetect/" + System.currentTimeMillis() + "_crop");
    cropDirectory.mkdirs();
  }

  @Override
  public synchronized void onPause() {
    super.onPause();
  }

  /**
   * On return to the screen, the downloaded-model flag is rechecked in the same way as
   * processImage does for every frame.
   */
  @Override
  public synchronized void onResume() {
    super.onResume();
    if (idModelEnabled) {
      String modelPath = Constants.ENCRYPTED_ID_MODEL_PATH + "IDTrainingModel_" + SessionStore.getIdModelKeyId(getApplicationContext()) + File.separator + Constants.ENCRYPTION_ID_MODAL_NAME;

      if (!StringHelper.isBlank(SessionStore.getIdModelKeyId(getApplicationContext())) && !StringHelper.isBlank(SessionStore.getIdModelKey(getApplicationContext())) && FileUtils.fileExists(modelPath)) {
        ImageProcessingSDK.setIsIDModelDownloaded(true);
        isIdModelDownloaded = true;
      }
    }
  }

  /**
   * Shows the dialog that cannot be cancelled. Its dismiss and retry callbacks go to
   * onDialogDismissed and onRetryRequested.
   */
  public void showProgressDialog() {
    ProgressDialogFragment dialog = new ProgressDialogFragment();
    dialog.setCancelable(false);
    dialog.show(getSupportFragmentManager(), "missiles");
  }

  @Override
  protected int getLayoutId() {
    return R.layout.camera_connection_fragment_tracking;
  }

  /**
   * Summarizes the session and starts the upload. It needs detectionResult and sessionDirectory
   * from onInitialize, because both are dereferenced whether or not idModelEnabled is set.
   */
  public void uploadResults() {
    String resultType = "";
    if (idModelEnabled) {
      float realScore = 0;
      float photo_copyScore = 0;
      float screenScore = 0;
      int count = 0;
      // Averages the first recognition of each history entry. Entries without recognitions are
      // skipped and are not counted.
      if (detectionResult != null && detectionResult.entries != null) {
        Vector<DetectionHistory.Entry> entries = detectionResult.entries;
        for (int i = 0; i < entries.size(); i++) {
          DetectionHistory.Entry currentEntry = entries.get(i);
          if (currentEntry.recognitions != null && currentEntry.recognitions.size() > 0) {
            Float photoCopy = ((Recognition) currentEntry.recognitions.get(0)).getPhotoCopyScore();
            // The average score stands in as the real score in this summary.
            Float real = ((Recognition) currentEntry.recognitions.get(0)).getAverageScore();
            Float screen = ((Recognition) currentEntry.recognitions.get(0)).getScreenScore();

            photo_copyScore += photoCopy;
            realScore += real;
            screenScore += screen;
            count++;
          }
        }
      }

      Map<String, String> idCaptureConfig = ImageProcessingSDK.getInstance().getIdCaptureConfiguration();
      // The threshold defaults to 30 percent. A configured value replaces it, and one that is not
      // numeric makes Float.valueOf throw NumberFormatException.
      float threshold = 30;
      if (idCaptureConfig.containsKey("real_id_capture_threshold")
              && !TextUtils.isEmpty(idCaptureConfig.get("real_id_capture_threshold"))) {
        threshold = Float.valueOf(idCaptureConfig.get("real_id_capture_threshold"));
      }

      threshold = threshold / 100.0f;

      // Real wins first, then photo copy, then screen if it beats both. With averages real 0.25,
      // photo copy 0.45, screen 0.30 and threshold 0.30, real fails and photo copy passes, giving
      // "photo_copy". With no counted entries the type stays "" and the scores stay 0.
      if (count > 0) {
        photo_copyScore = photo_copyScore / count;
        realScore = realScore / count;
        screenScore = screenScore / count;
        if (realScore > threshold) {
          resultType = "real";
        } else if (photo_copyScore > threshold) {
          resultType = "photo_copy";
        } else if (screenScore > realScore && screenScore > photo_copyScore) {
          resultType = "screen";
        } else {
          resultType = "";
        }
      }
      detectionResult.setResultType(resultType);
      detectionResult.setPhotoCopyScore("" + photo_copyScore);
      detectionResult.setRealScore("" + realScore);
      detectionResult.setScreenScore("" + screenScore);

    }

    // saveHistory writes history.json into the session folder and returns the text sent with the
    // upload. A second copy goes to the GTE folder when that is enabled.
    String resultToSend = detectionResult.saveHistory(new File(sessionDirectory.path + "/history.json"));
    if (isGteImageSaveEnabled) {
      detectionResult.saveHistory(new File(gteImageDirectory.path + "/history.json"));
    }

    String gteEngineUrl, username, password, merchantCode, appCode;
    // Each known environment has its own merchant, app and login values, and the URL comes from
    // the stored PREVIOUS_URL preference. Any other environment leaves all of them empty.
    if (environment.equalsIgnoreCase("DEMO")) {
      merchantCode = "DEMO_MERCHANT_ID";
      appCode = "DEMO_APP_CODE";
      gteEngineUrl = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "");
      username = "DEMO_USERNAME";
      password = "DEMO_PASSWORD";
    } else if (environment.equalsIgnoreCase("UAT")) {
      merchantCode = "UAT_MERCHANT_ID";
      appCode = "UAT_APP_CODE";
      gteEngineUrl = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "");
      username = "UAT_USERNAME";
      password = "UAT_PASSWORD";
    } else if (environment.equalsIgnoreCase("KYC")) {
      merchantCode = "KYC_MERCHANT_ID";
      appCode = "KYC_APP_CODE";
      gteEngineUrl = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "");
      username = "KYC_USERNAME";
      password = "KYC_PASSWORD";
    } else {
      gteEngineUrl = "";
      username = "";
      password = "";
      merchantCode = "";
      appCode = "";
    }

    // The task receives a new generateSessionId value alongside the sessionId given to
    // setSessionParams, plus the session folder and the computed result type.
    GteEngineUploadIDZipTask task = new GteEngineUploadIDZipTask(
      getApplicationContext(),
      gteEngineUrl,
      username,
      password,
      merchantCode,
      generateSessionId(),
      appCode,
      sessionDirectory,
      customerId,
      idType,
      sessionId,
      clientId,
      resultType,
      environment,
      resultToSend);
    task.execute();
  }

  @Override
  protected void setUseNNAPI(final boolean isChecked) {
    // Runs on the background handler used for detection jobs.
    runInBackground(() -> objectDetector.setUseNnapi(isChecked));
  }

  /**
   * Files are written only when GTE saving is on, the only case where gteImageDirectory is set.
   * Write errors are logged and not rethrown.
   */
  private void saveCroppedImages(Bitmap fullBitmap, Bitmap croppedBitmap, long timestamp) {
    if (isGteImageSaveEnabled) {
      // Writes <timestamp>.jpg and <timestamp>_cropped.jpg at JPEG quality 100, matching the
      // timestamp given to saveFrameImage.
      File file = new File(gteImageDirectory.path + "/" + timestamp + ".jpg");
      try (FileOutputStream out = new FileOutputStream(file)) {
        fullBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
      } catch (IOException e) {
        e.printStackTrace();
      }

      file = new File(gteImageDirectory.path + "/" + timestamp + "_cropped.jpg");
      try (FileOutputStream out = new FileOutputStream(file)) {
        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  // Rotates a normalized rect by 90 degrees
  private RectF rotateRect(RectF location) {
    // For the ROI (0.1, 0.2, 0.9, 0.8): left becomes 0.2, top becomes 1-(0.1+0.8) = 0.1, and the
    // result is (0.2, 0.1, 0.8, 0.9), with width and height swapped.
    float left = location.top;
    float top = 1.0f - (location.left + location.width());
    return new RectF(
            left,
            top,
            left + location.height(),
            top + location.width()
    );
  }

  // Grows a normalized rect by the given paddings, clamped to [0, 1]
  private RectF expandRect(RectF location, float paddingLeft, float paddingTop, float paddingRight, float paddingBottom) {
    // For passport padding (0.05, 0.15, 0.05, 0.05) on (0.1, 0.2, 0.9, 0.8) the result is (0.05,
    // 0.05, 0.95, 0.85). The negated greater-than tests also turn NaN into 0.
    float leftExpanded = location.left - paddingLeft;
    float topExpanded = location.top - paddingTop;

    if (!(leftExpanded > 0)) {
      leftExpanded = 0;
    }

    if (!(topExpanded > 0)) {
      topExpanded = 0;
    }

    float rightExpanded = Math.min(location.right + paddingRight, 1);
    float bottomExpanded = Math.min(location.bottom + paddingBottom, 1);

    return new RectF(leftExpanded, topExpanded, rightExpanded, bottomExpanded);
  }

  // Rotates a rect in bitmap pixel coordinates by 90 degrees
  private RectF mirrorRect(RectF location, Bitmap bitmap) {
    // On a 300-wide bitmap, the box (30, 60, 130, 210) becomes left 60, top 300-130 = 170, giving
    // (60, 170, 210, 270).
    float left = location.top;
    float top = bitmap.getWidth() - (location.left + location.width());
    return new RectF(
            left,
            top,
            left + location.height(),
            top + location.width()
    );
  }

  /**
   * Picks the candidate whose first recognition has the highest focus score (scale); on a tie the
   * earlier one is kept. It also averages real, photo copy and screen scores over the window and
   * writes those averages into the winner's first recognition. It returns null when no entry has
   * detections.
   */
  private FrameCandidate selectBestResult(ArrayList recentResults) {
    Float totalRealScore = 0f;
    Float totalPhotoCopy = 0f;
    Float totalScreen = 0f;

    FrameCandidate sharpestCandidate = null;

    for (Object detection : recentResults) {
      FrameCandidate frameCandidate = (FrameCandidate) detection;
      if (frameCandidate == null || frameCandidate.getDetections() == null || frameCandidate.getDetections().size() <= 0)
        continue;

      final Recognition topResult = (Recognition) frameCandidate.getDetections().get(0);
      // Candidates with null or empty detections were skipped above, so the comparison only sees
      // entries that have a first recognition.
      if (sharpestCandidate == null || topResult.getScale() > ((Recognition) sharpestCandidate.getDetections().get(0)).getScale()) {
        sharpestCandidate = frameCandidate;
      }
      // Only entries with an average score add to the totals, but every entry in the list counts
      // in the divisor below.
      if (topResult != null && topResult.getAverageScore() != null) {
        totalRealScore += topResult.getAverageScore();
        totalPhotoCopy += topResult.getPhotoCopyScore();
        totalScreen += topResult.getScreenScore();
      }
    }
    Log.d("IDModel", "IDModel::::  total: " + totalRealScore);

    // Three entries with average scores 0.9, 0.6 and 0.3 give 1.8/3 = 0.6. For an empty list the
    // division gives NaN, which is only logged, because no candidate exists to receive it.
    Float averageRealScore = totalRealScore / recentResults.size();
    Float averagePhotoCopy = totalPhotoCopy / recentResults.size();
    Float averageScreen = totalScreen / recentResults.size();
    if (sharpestCandidate != null) {
      if (sharpestCandidate.getDetections() != null && sharpestCandidate.getDetections().size() > 0) {
        ((Recognition) sharpestCandidate.getDetections().get(0)).setRealScore(averageRealScore);
        ((Recognition) sharpestCandidate.getDetections().get(0)).setPhotoCopyScore(averagePhotoCopy);
        ((Recognition) sharpestCandidate.getDetections().get(0)).setScreenScore(averageScreen);
      }
    }

    Log.d("IDModel", "IDModel::::    size: " + recentResults.size());
    Log.d("IDModel", "IDModel:::: average: " + averageRealScore);

    return sharpestCandidate;
  }

  @Override
  public void onClick(View v) {

  }

  /**
   * Sent by the progress dialog. It restarts capture through the base class.
   */
  @Override
  public void onRetryRequested(String taskId) {

    restartCapture(true);
  }

  /**
   * Calls onInitialize first so a new session folder and history exist, then copies the values
   * into the history and into the fields that uploadResults reads. The history's previous URL
   * comes from the model URL preference.
   */
  protected void setSessionParams(String sessionId,
                                  String clientId,
                                  String idType,
                                  String customerId,
                                  String environment) {
    onInitialize();
    if (DocumentDetectionActivity.detectionResult != null) {
      DocumentDetectionActivity.detectionResult.setSessionId(sessionId);
      DocumentDetectionActivity.detectionResult.setClientId(clientId);
      DocumentDetectionActivity.detectionResult.setIdType(idType);
      DocumentDetectionActivity.detectionResult.setCustomerId(customerId);
      DocumentDetectionActivity.detectionResult.setPreviousUrl(PreferenceUtils.getPreference(DocumentDetectionActivity.this, IdModelDownloadTask.modelUrlKey, ""));

    }

    this.environment = environment;
    this.customerId = customerId;
    this.sessionId = sessionId;
    this.clientId = clientId;
    this.idType = idType;
  }

  /**
   * Deletes the session folder's contents through cleanup, then re-enables capture, undoing
   * onStopCapture.
   */
  @Override
  public void onDialogDismissed() {
    sessionDirectory.cleanup();
    setCaptureEnabled(true);
  }
}
