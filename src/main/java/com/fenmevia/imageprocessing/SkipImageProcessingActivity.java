/*
 * Runs a live camera screen that waits for a document to fill a guide box, grades each preview
 * frame for light, focus and glare, and hands the chosen image to ImagePreviewActivity. onCreate
 * reads thresholds, output size and colours from the intent bundle and builds the views, and
 * onCameraViewStarted derives the guide rectangle. onCameraFrame then scores every frame, looks
 * for document edges inside that rectangle and, once they line up, crops the frame and calls
 * sendSuccessResult. A timer reveals a manual capture button, and its photo arrives in
 * onPictureTaken. Both paths end in openPreview, which passes the bitmap through the static
 * capturedBitmap field and finishes this activity; the exit buttons instead report
 * IMAGE_NOT_CAPTURED to the SDK listener.
 */
package com.fenmevia.imageprocessing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenmevia.acquisitionapp.views.OpenCVCameraView;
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
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.LanguageUtils;
import com.belralor.com.FormKeyManager;
import com.belralor.com.StringHelper;
import com.belralor.com.ImageUtils;
import com.belralor.com.DeviceConfig;
import com.belralor.com.ImageUtils2;
import com.belralor.com.DebugLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * The activity is its own frame, touch, autofocus and picture callback, so all camera results land
 * in this one object and share its fields. Frame analysis does not touch views directly: every
 * view change it causes is posted through runOnUiThread.
 */
public class SkipImageProcessingActivity extends AppCompatActivity implements CameraBridgeViewBase.CvCameraViewListener2, View.OnTouchListener, Camera.AutoFocusCallback, Camera.PictureCallback {

    // Template config
    private FormKeyManager captureConfig;
    private OpenCVCameraView cameraView;
    /**
     * True while an autofocus request is pending. requestAutoFocus sets it and onAutoFocus clears
     * it whatever the outcome, so taps made during focusing start no second request.
     */
    private AtomicBoolean autoFocusBusy = new AtomicBoolean(false);

    // Frame data
    private int frameWidth = 830;
    /**
     * Output size in pixels of the final image, overridable by the IMAGE_WIDTH and IMAGE_HEIGHT
     * extras. Both values are copied into captureConfig, whose ratio shapes the guide box;
     * onPictureTaken also scales the photo to exactly this size.
     */
    private int frameHeight = 1170;
    /**
     * Guide rectangle in full-resolution preview-frame pixels, set once in onCameraViewStarted.
     * onCameraFrame measures detected edges against it, so it must be set before frames are
     * scored.
     */
    private Rect roiRect;
    /**
     * Frame returned for display. rectangles are drawn onto it, and it is released at the start of
     * the next frame.
     */
    private Mat currentFrame;
    /**
     * Clone taken before any rectangle is drawn, so crops cut from it never contain the coloured
     * outlines.
     */
    private Mat frameCopy;
    /**
     * Crop of frameCopy picked as the result. It is also the fallback image when an auto-taken
     * photo fails the focus check in onPictureTaken.
     */
    private Mat capturedMat;

    // Capture logic
    public static Bitmap capturedBitmap;
    /**
     * Intent bundle kept so openPreview can forward it unchanged to the preview screen.
     */
    private Bundle extrasBundle;
    /**
     * Metadata JSON sent to ImagePreviewActivity as IMAGE_CONFIG_DATA: the scores of the last
     * frame that passed light, focus and glare with flag "Y", or nulls with flag "N" after the
     * capture button.
     */
    private JSONObject imageConfig = new JSONObject();
    private OverlayView overlayView;
    /**
     * Seconds before the manual capture button is revealed. initViews multiplies it by 1000 for
     * the timer, so 30 gives 30000 ms.
     */
    private int timeoutSeconds = 30;
    private Timer autoRevealTimer;
    /**
     * Counts frames whose edges matched the guide box but whose focus was not above
     * sharpFocusThreshold. It is not reset when a later frame fails, so it sums matches over the
     * whole session.
     */
    private int stableFrameCount = 0;
    /**
     * Highest sharpness seen among those matching frames. A new crop replaces capturedMat only
     * when a frame beats it.
     */
    private int bestFocusScore = 0;

    // OpenCV utils
    private Vector channelMats = new Vector<>();

    // Quality thresholds
    private int lightThreshold = 60;
    /**
     * Frame scores must satisfy: mean brightness above lightThreshold, sharpness above
     * focusThreshold. Both scores come from the V channel of the quarter-size frame, and each can
     * be overridden from the bundle.
     */
    private int focusThreshold = 15;
    /**
     * A matching frame whose sharpness is above this value is captured at once; frames between
     * focusThreshold and this value wait for the stable-frame count instead.
     */
    private int sharpFocusThreshold = 25;
    /**
     * Largest glare percentage still accepted. The check uses <=, so with 2 a frame at exactly 2%
     * passes.
     */
    private int glareThreshold = 2;

    /**
     * Name of an ImageType value taken from the bundle. finishWithStatus compares it against those
     * names to pick the listener callback.
     */
    private String imageType;
    private boolean optionFlag = false;
    /**
     * Chooses portrait or landscape views, the hint view that receives text and the rotation
     * applied to the final bitmap.
     */
    private boolean isPortrait = true;

    // Language message strings
    private String lightLabel, focusLabel, glareLabel, alignMessage, tooDarkMessage, outOfFocusMessage, tooMuchGlareMessage, pageTitleText;

    // UI views
    private TextView titleView, activeTitleView;
    private TextView headerLandscapeView, bottomLandscapeTitleView;
    private TextView headerPortraitHintView, bottomPortraitTitleView, centerPortraitTitleView;
    private TextView bottomLandscapeHintView, bottomPortraitHintView;
    private ImageView titleImageView;
    private TextView scoreText;
    private ImageButton exitButton, exitPortraitButton, captureButton;
    private TextView activeHintView, centerHintView, centerTitleView;
    private View processingLayout;

    // UI color configs
    private String idOutlineColor = "FFAD36";
    /**
     * Outline colours as hex digits without the leading '#'; initViews prefixes '#' before
     * parsing. The bundle can replace each of them.
     */
    private String detectedIdOutlineColor = "6EB24C";
    private String idOutsideOutlineColor = "487D95";
    private String detectedIdOutsideOutlineColor = "487D95";
    /**
     * Opacity from 0 to 1, multiplied by 255 when applied to a paint, so 1f gives 255 and 0.5f
     * gives 127.
     */
    private float idOutlineAlpha = 1f;
    private float detectedIdOutlineAlpha = 1f;
    private float idOutsideOutlineAlpha = 1f;
    private float detectedIdOutsideOutlineAlpha = 1f;
    /**
     * Parsed form of detectedIdOutsideOutlineColor. setOverlayDetected applies it to the overlay
     * background once a document is captured; it stays 0 if the string is blank or fails to parse.
     */
    private int detectedOutsideColor = 0;

    // State flags
    private boolean pictureRequested = false;
    /**
     * Chooses what a matched frame does. When true, takePicture requests a full-resolution photo;
     * otherwise the preview crop goes to sendSuccessResult at once. pictureRequested marks that
     * the photo was asked for by detection rather than by the capture button, which changes how
     * onPictureTaken treats it.
     */
    private boolean useCameraCapture = false;
    /**
     * Set by sendSuccessResult so later frames skip analysis. It is cleared again only when
     * sending fails.
     */
    private boolean resultSent = false;

    // Picture resolution
    private Camera.Size pictureSize = null;

    // ----------------- Callbacks -----------------

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Clears the busy flag whether focusing succeeded or not, so the next tap can ask again.
        this.autoFocusBusy.set(false);
    }

    /**
     * Scores each preview frame and drives auto-capture. The frame is shrunk to a quarter and
     * converted to HSV, and the V plane is graded for light, focus and glare. Only if all three
     * pass does it look for document edges in the H, S and V planes in turn, stopping at the first
     * rectangle that lines up with roiRect. The returned Mat is what the camera view displays.
     */
    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame frame) {
        // Mats from the previous frame are released here rather than at the end, because the
        // returned frame is still being displayed after this method returns.
        ImageUtils2.releaseMat(this.currentFrame);
        ImageUtils2.releaseMat(this.frameCopy);
        ImageUtils2.releaseMats(this.channelMats);
        this.currentFrame = frame.rgba();
        // The null test guards the rotation only; the 180 degree turn keeps detection and crops in
        // upright coordinates.
        if (this.cameraView.isUpsideDown && this.currentFrame != null) {
            // frames from an upside-down camera are turned by 180 degrees
            Core.rotate(this.currentFrame, this.currentFrame, Core.ROTATE_180);
        }
        // After a result is sent, frames are only displayed, not analysed.
        if (!this.resultSent) {
            this.frameCopy = this.currentFrame.clone();
            Mat resize = new Mat();
            // Scale factors 0.25 with an empty target size let OpenCV derive the size, e.g.
            // 1280x720 becomes 320x180. The RGBA frame goes through BGR first because the HSV
            // conversion used here expects three channels.
            Imgproc.resize(this.currentFrame, resize, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
            Imgproc.cvtColor(resize, resize, Imgproc.COLOR_RGBA2BGR);
            Imgproc.cvtColor(resize, resize, Imgproc.COLOR_BGR2HSV_FULL);
            // Ratios that map small-frame coordinates back to full-frame ones; for 1280 over 320
            // wratio is 4.0.
            double wratio = ((double) this.currentFrame.width()) / ((double) resize.width());
            double hratio = ((double) this.currentFrame.height()) / ((double) resize.height());
            // channelMats now holds the H, S and V planes in that order. Index 2, the V plane, is
            // the one all three quality scores read.
            Core.split(resize, this.channelMats);
            ImageUtils2.releaseMat(resize);
            int meanIntensity = ImageUtils2.meanIntensity((Mat) this.channelMats.get(2));
            DebugLogger.log("SKIP_IMAGE", "Light Score: " + meanIntensity);
            // Strictly greater: a mean of exactly lightThreshold counts as too dark.
            boolean lightOk = meanIntensity > this.lightThreshold;
            int sharpnessScore = ImageUtils2.sharpnessScore((Mat) this.channelMats.get(2));
            DebugLogger.log("SKIP_IMAGE", "Focus Score: " + sharpnessScore);
            boolean focusOk = sharpnessScore > this.focusThreshold;
            double glarePercentage = measureGlarePercent((Mat) this.channelMats.get(2));
            DebugLogger.log("SKIP_IMAGE", "Glare% Score: " + glarePercentage);
            boolean glareOk = glarePercentage <= ((double) this.glareThreshold);
            showScores(meanIntensity, sharpnessScore, glarePercentage);
            // Only one hint is shown, in priority order darkness, focus, glare; when all pass the
            // user is told to align the document.
            if (!lightOk) {
                showHint(this.tooDarkMessage);
            } else if (!focusOk) {
                showHint(this.outOfFocusMessage);
            } else if (!glareOk) {
                showHint(this.tooMuchGlareMessage);
            } else {
                showHint(this.alignMessage);
            }
            // Edge search is skipped for poor frames, so no rectangle is drawn and no capture can
            // happen on them.
            if (!lightOk || !focusOk || !glareOk) {
                return this.currentFrame;
            }
            imageConfig = ImagePreviewActivity.buildMetaDataJson(String.valueOf(meanIntensity), String.valueOf(sharpnessScore), new DecimalFormat("#.00").format(glarePercentage), "Y", String.valueOf(CommonUtils.getEndTime()));
            int i;
            Rect nextRect;
            // Index i of this list is the outline colour for channel i: red for H, green for S,
            // blue for V on the RGBA frame.
            List colorList = buildColorList();
            Rect detectedRect = null;
            for (i = 0; i < 3; i++) {
                Mat channel = (Mat) this.channelMats.get(i);
                // Each plane is searched inside roiRect. Returned rectangles are already in
                // full-frame coordinates, so they can be drawn on currentFrame directly.
                nextRect = detectEdgesRect(channel, wratio, hratio, this.roiRect);
                ImageUtils2.releaseMat(channel);
                if (nextRect != null) {
                    Point point = new Point(nextRect.tl().x, nextRect.tl().y);
                    Point point2 = new Point(nextRect.br().x, nextRect.br().y);
                    Scalar scalar = (Scalar) colorList.get(i);
                    Imgproc.rectangle(this.currentFrame, point, point2, scalar, 2);
                }
                // A rectangle is drawn whenever edges are found, but only one close enough to the
                // guide box ends the loop and is used.
                if (isRectStable(this.roiRect, nextRect)) {
                    detectedRect = nextRect;
                    break;
                }
            }
            if (detectedRect != null) {
                // The crop widens the document rectangle by 10% of its width on each side and 5%
                // of its height top and bottom, clamped to the frame. Example: a 400x250 rectangle
                // at (100,200) gives left 60, top 187.5, right 540 and bottom 462.5.
                double left = detectedRect.tl().x - (((double) detectedRect.width) * 0.1);
                if (left < 0) {
                    left = 0;
                }
                double top = detectedRect.tl().y - (((double) detectedRect.height) * 0.05);
                if (top < 0) {
                    top = 0;
                }
                double right = detectedRect.br().x + (((double) detectedRect.width) * 0.1);
                if (right > ((double) this.frameCopy.width())) {
                    right = (double) this.frameCopy.width();
                }
                double bottom = detectedRect.br().y + (((double) detectedRect.height) * 0.05);
                if (bottom > ((double) this.frameCopy.height())) {
                    bottom = (double) this.frameCopy.height();
                }
                Rect selectedRect = new Rect(new Point(left, top), new Point(right, bottom));
                // A sharp frame is captured immediately; a softer one is counted, and its crop is
                // kept only if it is the sharpest so far.
                if (sharpnessScore > this.sharpFocusThreshold) {
                    DebugLogger.log("SKIP_IMAGE", "Image Captured 1");
                    // The crop is a region of frameCopy, built from the unannotated clone.
                    ImageUtils2.releaseMat(this.capturedMat);
                    this.capturedMat = new Mat(this.frameCopy, selectedRect);
                    ImageUtils2.releaseMat(this.frameCopy);
                    setOverlayDetected(true);
                    // pictureRequested ensures only one photo is asked for even though frames keep
                    // arriving while the camera works.
                    if (this.useCameraCapture) {
                        if (!this.pictureRequested) {
                            this.pictureRequested = true;
                            takePicture();
                        }
                    } else {
                        sendSuccessResult(this.capturedMat);
                    }
                } else {
                    // Reached for frames that match but are not sharp enough for an immediate
                    // capture.
                    this.stableFrameCount++;
                    if (this.bestFocusScore < sharpnessScore) {
                        this.bestFocusScore = sharpnessScore;
                        ImageUtils2.releaseMat(this.capturedMat);
                        this.capturedMat = new Mat(this.frameCopy, selectedRect);
                        ImageUtils2.releaseMat(this.frameCopy);
                    }
                    // Greater than 10, so the 11th matching frame triggers capture using the
                    // best-focused crop gathered so far.
                    if (this.stableFrameCount > 10) {
                        DebugLogger.log("SKIP_IMAGE", "Image Captured 2");
                        ImageUtils2.releaseMat(this.frameCopy);
                        setOverlayDetected(true);
                        if (this.useCameraCapture) {
                            if (!this.pictureRequested) {
                                this.pictureRequested = true;
                                takePicture();
                            }
                        } else {
                            sendSuccessResult(this.capturedMat);
                        }
                    }
                }
            }
        }
        // Returned for display with any outlines drawn on it.
        return this.currentFrame;
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        // scale converts frame pixels into overlay view pixels for the inner rectangle size.
        float scale = this.cameraView.getScale();
        // The back camera is opened here instead of in onCreate because frame width and height are
        // only known once the view has started.
        this.cameraView.initCamera(this, DeviceConfig.getBackCameraId());
        this.cameraView.configureCamera();
        // The guide box is derived from the frame size and captureConfig's ratio, so it follows
        // the requested output shape.
        this.roiRect = computeCropRect(width, height, this.captureConfig);
        this.overlayView.innerRect = new RectF(0.0f, 0.0f, ((float) this.roiRect.width) * scale, ((float) this.roiRect.height) * scale);
        this.overlayView.setTemplate(this.captureConfig);
        this.overlayView.showFaceOverlay = true;
        this.overlayView.showDetectedRects = true;
        this.overlayView.invalidate();
        // The best picture size is chosen only when the camera reports some. Otherwise pictureSize
        // stays null and the camera keeps its own resolution.
        List<Camera.Size> supportedSizes = this.cameraView.getPictureResolutionList();
        if (null != supportedSizes && supportedSizes.size() > 0) {
            this.pictureSize = DeviceConfig.closestPictureSize(supportedSizes, DeviceConfig.targetWidth, DeviceConfig.targetHeight);
            Log.d("SDK", ":::getBestResolution mPictureSize Width " + this.pictureSize.width + " Height " + this.pictureSize.height);
            this.cameraView.setPictureResolution(this.pictureSize);
        }
        // In portrait the centre hint is turned 270 degrees, so its text runs along the box's
        // height and is limited to 95% of it; in landscape the active hint is limited to 95% of
        // the box width.
        if (isPortrait) {
            this.centerHintView.setRotation(270.0F);
            this.centerHintView.setWidth((int)(this.overlayView.innerRect.height() * 0.95F));
        }else{
            this.activeHintView.setWidth((int)(this.overlayView.innerRect.width() * 0.95F));
        }
    }

    @Override
    public void onCameraViewStopped() {
        // Releases the Mats that outlive a single frame when the preview stops.
        ImageUtils2.releaseMat(this.currentFrame);
        ImageUtils2.releaseMat(this.capturedMat);
        ImageUtils2.releaseMats(this.channelMats);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the SDK language before the layout is inflated, so string resources resolve in
        // that language.
        LanguageUtils.updateLanguage(getBaseContext(), ImageProcessingSDK.getLanguage());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.skip_image_processing_layout);
        getSupportActionBar().hide();
        // The intent must carry this bundle and an IMAGE_TYPE entry, because both are read without
        // a null check. Every other value falls back to the field's default when absent.
        extrasBundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
        imageType = extrasBundle.getString(WebConstants.IMAGE_TYPE);
        this.frameHeight = extrasBundle.getInt(WebConstants.IMAGE_HEIGHT, this.frameHeight);
        this.frameWidth = extrasBundle.getInt(WebConstants.IMAGE_WIDTH, this.frameWidth);
        this.optionFlag = extrasBundle.getBoolean(WebConstants.OPTION_FLAG, this.optionFlag);
        this.timeoutSeconds = extrasBundle.getInt(WebConstants.TIMEOUT_SECONDS, this.timeoutSeconds);
        this.lightThreshold = extrasBundle.getInt(WebConstants.LIGHT_THRESHOLD, this.lightThreshold);
        this.focusThreshold = extrasBundle.getInt(WebConstants.FOCUS_THRESHOLD, this.focusThreshold);
        this.sharpFocusThreshold = extrasBundle.getInt(WebConstants.SHARP_FOCUS_THRESHOLD, this.sharpFocusThreshold);
        this.glareThreshold = extrasBundle.getInt(WebConstants.GLARE_THRESHOLD, this.glareThreshold);
        isPortrait = extrasBundle.getBoolean(WebConstants.IS_PORTRAIT, isPortrait);
        idOutlineColor = extrasBundle.getString("ID_OUTLINE_COLOR", idOutlineColor);
        idOutlineAlpha = extrasBundle.getFloat("ID_OUTLINE_ALPHA", idOutlineAlpha);
        detectedIdOutlineColor = extrasBundle.getString("DETECTED_ID_OUTLINE_COLOR", detectedIdOutlineColor);
        detectedIdOutlineAlpha = extrasBundle.getFloat("DETECTED_ID_OUTLINE_ALPHA", detectedIdOutlineAlpha);
        idOutsideOutlineColor = extrasBundle.getString("ID_OUTSIDE_OUTLINE_COLOR", idOutsideOutlineColor);
        idOutsideOutlineAlpha = extrasBundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", idOutsideOutlineAlpha);
        detectedIdOutsideOutlineColor  = extrasBundle.getString("DETECTED_ID_OUTSIDE_OUTLINE_COLOR", detectedIdOutsideOutlineColor);
        detectedIdOutsideOutlineAlpha = extrasBundle.getFloat("DETECTED_ID_OUTSIDE_OUTLINE_ALPHA", detectedIdOutsideOutlineAlpha);
        // captureConfig only receives the output size here; computeCropRect later uses its ratio
        // for every crop box.
        this.captureConfig = new FormKeyManager();
        this.captureConfig.denominator = this.frameHeight;
        this.captureConfig.numerator = this.frameWidth;
        // Frees the bitmap left by an earlier capture before a new one can replace it, as the
        // preview screen reads it through this static field.
        if (null != SkipImageProcessingActivity.capturedBitmap && !SkipImageProcessingActivity.capturedBitmap.isRecycled()) {
            SkipImageProcessingActivity.capturedBitmap.recycle();
        }
        loadLabels();
        initViews();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops a pending capture-button reveal. A cancelled java.util.Timer cannot schedule
        // again, so onResume creates a new one.
        this.autoRevealTimer.cancel();
        this.autoRevealTimer = null;
        CommonUtils.callGC();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.autoRevealTimer == null) {
            scheduleAutoReveal();
        }
    }

    private void scheduleAutoReveal() {
        try {
            // The task runs on the timer thread, so showCaptureButton posts its view change to the
            // UI thread.
            this.autoRevealTimer = new Timer();
            this.autoRevealTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    showCaptureButton();
                }
            }, (long) (this.timeoutSeconds * 1000));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPictureTaken(byte[] imageData, Camera c) {
        // Shows the processing overlay while the photo is decoded, checked and cropped.
        this.processingLayout.setVisibility(View.VISIBLE);
        // The bytes are the camera's encoded picture. Decoding returns null on bad data, in which
        // case openPreview still receives null.
        Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (null != bmp) {
            // Round-trips through a size-limited base64 encoding, so the bitmap kept is the
            // compressed version.
            bmp = ImageUtils2.decodeBase64ToBitmap(ImageUtils2.compressToSizeBase64(this, bmp, ImageUtils2.sizeLimit));
            boolean isImageFocusedEnough = false;
            // Only photos requested by auto-detection are re-checked for focus. A manual capture
            // from the button clears pictureRequested first, so it skips this block.
            if (this.pictureRequested) {
                Mat origMat = new Mat();
                Utils.bitmapToMat(bmp, origMat);
                Mat matTemp = new Mat();
                // Scoring mirrors onCameraFrame: quarter size, HSV, then sharpness of the V plane.
                // This check uses >= focusThreshold, while live frames need strictly greater.
                Imgproc.resize(origMat, matTemp, new Size(), 0.25f, 0.25f, Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(matTemp, matTemp, Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(matTemp, matTemp, Imgproc.COLOR_BGR2HSV_FULL);
                Vector channelMats = new Vector<>();
                Core.split(matTemp, channelMats);
                int sharpnessScore = ImageUtils2.sharpnessScore((Mat) channelMats.get(2));
                ImageUtils2.releaseMat(origMat);
                ImageUtils2.releaseMat(matTemp);
                ImageUtils2.releaseMats(channelMats);
                if (sharpnessScore >= this.focusThreshold) {
                    isImageFocusedEnough = true;
                } else {
                    isImageFocusedEnough = false;
                }
            }
            // Manual photos and auto photos that pass focus are cropped to the guide box and
            // scaled to the output size. Auto photos that fail fall back to the preview crop in
            // capturedMat.
            if (!this.pictureRequested || (this.pictureRequested && isImageFocusedEnough)) {
                if (null != bmp) {
                    // The crop box is recomputed for the photo's own size, because it usually
                    // differs from the preview frame size.
                    Rect rect = computeCropRect(bmp.getWidth(), bmp.getHeight(), this.captureConfig);
                    Bitmap croppedBmp = Bitmap.createBitmap(bmp, rect.x, rect.y, rect.width, rect.height);
                    bmp = Bitmap.createScaledBitmap(croppedBmp, this.captureConfig.numerator, this.captureConfig.denominator, true);
                }
            } else {
                bmp = ImageUtils2.matToBitmapArgb(this.capturedMat);
            }
            // The code passed to rotateBitmapCv depends on orientation and isUpsideDown; an
            // upright landscape photo is left as is.
            if (isPortrait) {
                if (this.cameraView.isUpsideDown) {
                    bmp = ImageUtils2.rotateBitmapCv(bmp, Core.ROTATE_90_COUNTERCLOCKWISE);
                } else {
                    bmp = ImageUtils2.rotateBitmapCv(bmp, Core.ROTATE_90_CLOCKWISE);
                }
            }else{
                if (this.cameraView.isUpsideDown) {
                    bmp = ImageUtils2.rotateBitmapCv(bmp, Core.ROTATE_180);
                }
            }
        }
        // Always ends the activity through the preview screen, even when decoding failed.
        openPreview(bmp);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns false so the touch is not consumed. A tap asks for autofocus only when the
        // camera supports it and the view is enabled; the action bar is hidden in onCreate, so
        // that test normally passes.
        if (!getSupportActionBar().isShowing() && this.cameraView.isAutoFocusSupported() && this.cameraView.isEnabled())
            requestAutoFocus();
        return false;
    }

    /**
     * Binds the views for the chosen orientation, wires the buttons, starts the reveal timer and
     * the camera, and applies the configured colours and visibility. It relies on onCreate having
     * already filled isPortrait, the labels and the colour strings.
     */
    private void initViews() {
        this.cameraView = (OpenCVCameraView) findViewById(R.id.camera_surface_view);
        this.cameraView.setCvCameraViewListener(this);
        this.overlayView = (OverlayView) findViewById(R.id.overlay_view);
        this.centerHintView = (TextView) findViewById(R.id.center_textview_1);
        this.centerTitleView = (TextView) findViewById(R.id.center_textview_2);
        this.exitButton = (ImageButton) findViewById(R.id.exit);
        this.exitPortraitButton = (ImageButton) findViewById(R.id.exit_portrait);
        this.processingLayout = findViewById(R.id.processingDocumentLayout);
        ImageView headerImageMessageViewLandscapeTop = (ImageView) findViewById(R.id.page_title_image_header);
        ImageView headerImageMessageViewCenter = (ImageView) findViewById(R.id.page_title_image_header1);
        ImageView headerImageMessageViewLandscapeBottom = (ImageView) findViewById(R.id.page_title_image_header2);

        ImageView headerImageMessageViewPortraitTop = (ImageView) findViewById(R.id.portrait_page_title_image_header1);
        ImageView headerImageMessageViewPortraitBottom = (ImageView) findViewById(R.id.portrait_page_title_image_header2);

        bottomPortraitTitleView = (TextView) findViewById(R.id.bottom_portrait_textview1);
        centerPortraitTitleView = (TextView) findViewById(R.id.center_portrait_textview1);
        bottomPortraitHintView = (TextView) findViewById(R.id.bottom_portrait_textview2);
        headerPortraitHintView = (TextView) findViewById(R.id.header_portrait_textview2);
        titleView = (TextView) findViewById(R.id.header_portrait_textview1);

        bottomLandscapeHintView = (TextView) findViewById(R.id.bottom_landscape_txtview_2);
        bottomLandscapeTitleView = (TextView) findViewById(R.id.bottom_landscape_txtview_1);
        headerLandscapeView = (TextView) findViewById(R.id.header_landscape_textview2);

        // Each orientation has its own exit button and score line; only the matching set is shown.
        if (isPortrait) {
            this.exitButton.setVisibility(View.GONE);
            this.exitPortraitButton.setVisibility(View.VISIBLE);
            this.scoreText = (TextView) findViewById(R.id.bottom_portrait_textview3);

        } else {
            this.exitButton.setVisibility(View.VISIBLE);
            this.exitPortraitButton.setVisibility(View.GONE);
            this.scoreText = (TextView) findViewById(R.id.bottom_landscape_txtview_3);
            titleView = (TextView) findViewById(R.id.header_landscape_textview1);
        }

        // The SDK's title-image alignment picks which image view is used; portrait images are
        // turned 270 degrees either by rotating the bitmap or by rotating the view. titleImageView
        // stays unset unless one of Top, Center or Bottom matches.
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Top")) {
            Bitmap mBitmap = null;
            if (isPortrait) {
                if(ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                    mBitmap = ImageUtils2.rotateBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap(), 270);
                }
                this.titleImageView = headerImageMessageViewPortraitTop;
            } else {
                mBitmap = ImageProcessingSDK.getTitleImageCaptureBitmap();
                this.titleImageView = headerImageMessageViewLandscapeTop;
            }
            if (null != mBitmap) {
                this.titleImageView.setImageBitmap(mBitmap);
            }
        }

        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Center")) {
            this.titleImageView = headerImageMessageViewCenter;

            if (isPortrait) {
                headerImageMessageViewCenter.setRotation(270);
                if(ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                    this.titleImageView.setImageBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap());
                }
            } else {
                if(ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                    this.titleImageView.setImageBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap());
                }
            }
        }

        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Bottom")) {

            Bitmap mBitmap = null;
            if (isPortrait) {
                if(ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                    mBitmap = ImageUtils2.rotateBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap(), 270);
                }
                this.titleImageView = headerImageMessageViewPortraitBottom;
            } else {
                mBitmap = ImageProcessingSDK.getTitleImageCaptureBitmap();
                this.titleImageView = headerImageMessageViewLandscapeBottom;
            }

            if (null != mBitmap) {
                this.titleImageView.setImageBitmap(mBitmap);
            }
        }

        // titleView is the title used in portrait and activeTitleView the one used in landscape.
        // Each alignment sets the pair that sits in that position.
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Top")) {
            activeTitleView = titleView;
        }

        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Center")) {
            activeTitleView = centerTitleView;
            titleView = centerPortraitTitleView;
        }

        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Bottom")) {
            activeTitleView = bottomLandscapeTitleView;
            titleView = bottomPortraitTitleView;
        }

        // Same pairing for hints: centerHintView receives hint text in portrait and activeHintView
        // in landscape, as showHint does. Center keeps centerHintView on the centre text view.
        if(ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Top")){
            activeHintView = headerLandscapeView;
            centerHintView = headerPortraitHintView;
        }

        if(ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Center")){
            activeHintView = centerHintView;
        }

        if(ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Bottom")){
            activeHintView = bottomLandscapeHintView;
            centerHintView = bottomPortraitHintView;
        }

        // The light, focus and glare score line is shown only in debug mode.
        if(!ImageProcessingSDK.isEnableDebug()){
            scoreText.setVisibility(View.GONE);
        }

        // Both exit buttons report that no image was captured and close the screen.
        this.exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithStatus(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });

        this.exitPortraitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithStatus(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });

        this.captureButton = (ImageButton) findViewById(R.id.capture_btn);
        // Disabling the button blocks repeat taps while the photo is taken. Clearing
        // pictureRequested makes onPictureTaken crop the full photo without the focus test.
        this.captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureButton.setEnabled(false);
                pictureRequested = false;
                imageConfig = ImagePreviewActivity.buildMetaDataJson(null, null, null, "N", String.valueOf(CommonUtils.getEndTime()));
                takePicture();
            }
        });
        scheduleAutoReveal();
        // Without a back camera only a toast is shown and the camera view is never enabled.
        // initDebug loads OpenCV in-process, and the preview starts only if that succeeds.
        if (DeviceConfig.getBackCameraId() <= -1) {
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        } else if (OpenCVLoader.initDebug()) {
            this.cameraView.enableView();
            this.cameraView.setOnTouchListener(this);
        }
        // Each colour defaults to 0 and stays 0 when its string is blank or parseColor throws. A
        // colour int of 0 is fully transparent until the alpha below is applied.
        int idOutlineColorCode = 0;
        try {
            if (!StringHelper.isBlank(this.idOutlineColor)) {
                idOutlineColorCode = Color.parseColor("#" + this.idOutlineColor);
            }
        } catch (Exception e2) {
            DebugLogger.log("SKIP_IMAGE", "Unable to parse face_outline_color " + e2);
        }
        int detectedIdOutlineColorCode = 0;
        try {
            if (!StringHelper.isBlank(this.detectedIdOutlineColor)) {
                detectedIdOutlineColorCode = Color.parseColor("#" + this.detectedIdOutlineColor);
            }
        } catch (Exception e3) {
            DebugLogger.log("SKIP_IMAGE", "Unable to parse detected_id_outline_color " + e3);
        }
        int idOutsideOutlineColorCode = 0;
        try {
            if (!StringHelper.isBlank(this.idOutsideOutlineColor)) {
                idOutsideOutlineColorCode = Color.parseColor("#" + this.idOutsideOutlineColor);
            }
        } catch (Exception e4) {
            DebugLogger.log("SKIP_IMAGE", "Unable to parse id_outside_outline_color " + e4);
        }
        try {
            if (!StringHelper.isBlank(this.detectedIdOutsideOutlineColor)) {
                this.detectedOutsideColor = Color.parseColor("#" + this.detectedIdOutsideOutlineColor);
            }
        } catch (Exception e5) {
            DebugLogger.log("SKIP_IMAGE", "Unable to parse id_outside_outline_color " + e5);
        }
        // The overlay shows the guide outline in the idOutlineColor paint, detected sides in the
        // detected paint, and the area outside in the background paint; setOverlayDetected later
        // swaps the background paint.
        this.overlayView.greenPaint.setColor(idOutlineColorCode);
        this.overlayView.greenPaint.setAlpha((int) (this.idOutlineAlpha * 255.0f));
        this.overlayView.sidesPaint.setColor(detectedIdOutlineColorCode);
        this.overlayView.sidesPaint.setAlpha((int) (this.detectedIdOutlineAlpha * 255.0f));
        this.overlayView.backgroundPaint.setColor(idOutsideOutlineColorCode);
        this.overlayView.backgroundPaint.setAlpha((int) (this.idOutsideOutlineAlpha * 255.0f));
        this.overlayView.showShade = false;

        this.exitButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        // The exit arrows take the guide outline colour and opacity.
        this.exitButton.setColorFilter(idOutlineColorCode);
        this.exitButton.setAlpha(idOutlineAlpha);

        this.exitPortraitButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow_portrait));
        this.exitPortraitButton.setColorFilter(idOutlineColorCode);
        this.exitPortraitButton.setAlpha(idOutlineAlpha);

        // The title text goes to whichever view the current orientation uses.
        if(isPortrait) {
            titleView.setText(pageTitleText);
        }else{
            activeTitleView.setText(pageTitleText);
        }

        // Hidden flags take priority; otherwise both views of a pair are shown only if neither is
        // visible yet.
        if (ImageProcessingSDK.hideIdCaptureTitle) {
            titleView.setVisibility(View.GONE);
            activeTitleView.setVisibility(View.GONE);

        } else {
            if(titleView.getVisibility() != View.VISIBLE && activeTitleView.getVisibility() != View.VISIBLE){
                titleView.setVisibility(View.VISIBLE);
                activeTitleView.setVisibility(View.VISIBLE);
            }
        }

        if (ImageProcessingSDK.hideIdCaptureHintMsg) {
            centerHintView.setVisibility(View.GONE);
            activeHintView.setVisibility(View.GONE);

        } else {
            if(centerHintView.getVisibility() != View.VISIBLE && activeHintView.getVisibility() != View.VISIBLE){
                centerHintView.setVisibility(View.VISIBLE);
                activeHintView.setVisibility(View.VISIBLE);
            }
        }

        if (ImageProcessingSDK.hideIdCaptureTitleImg) {
            titleImageView.setVisibility(View.GONE);

        } else {
            if(titleImageView.getVisibility() != View.VISIBLE){
                titleImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each text is an SDK label override when non-blank, else the string resource. The lookup runs
     * twice per key, once to test and once to use.
     */
    private void loadLabels() {
        this.lightLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("light")) ? ImageProcessingSDK.getLabelForKey("light") : getString(R.string.light);
        this.focusLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("focus")) ? ImageProcessingSDK.getLabelForKey("focus") : getString(R.string.focus);
        this.glareLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("glare")) ? ImageProcessingSDK.getLabelForKey("glare") : getString(R.string.glare);
        this.alignMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_document_img_capture")) ? ImageProcessingSDK.getLabelForKey("align_document_img_capture") : getString(R.string.align_document_img_capture);
        this.tooDarkMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture")) ? ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture") : getString(R.string.subject_is_too_dark_img_capture);
        this.outOfFocusMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture")) ? ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture") : getString(R.string.out_of_focus_img_capture);
        this.tooMuchGlareMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture")) ? ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture") : getString(R.string.too_much_glare_img_capture);
        this.pageTitleText = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : getString(R.string.capturing_identification);
    }

    /**
     * Returns a new list per frame with one drawing colour per HSV plane, in the same index order
     * as channelMats.
     */
    private List buildColorList() {
        List colors = new Vector();
        colors.add(new Scalar(255.0d, 0.0d, 0.0d));
        colors.add(new Scalar(0.0d, 255.0d, 0.0d));
        colors.add(new Scalar(0.0d, 0.0d, 255.0d));
        return colors;
    }

    /**
     * Called from the timer thread, so the view change is posted to the UI thread.
     */
    private void showCaptureButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SkipImageProcessingActivity.this.captureButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The picture arrives later in onPictureTaken; callers set pictureRequested beforehand to mark
     * how it was asked for.
     */
    public void takePicture() {
        this.cameraView.takePicture((Camera.PictureCallback) this);
    }

    /**
     * The check and set run on the UI thread from onTouch, and the flag is cleared only by
     * onAutoFocus.
     */
    public void requestAutoFocus() {
        if (!this.autoFocusBusy.get()) {
            this.autoFocusBusy.set(true);
            this.cameraView.autoFocus((Camera.AutoFocusCallback) this);
        }
    }

    /**
     * Default form fits the box to 93% of the image width first.
     */
    private Rect computeCropRect(int imgW, int imgH, FormKeyManager config) {
        return computeCropRect(imgW, imgH, config, true);
    }

    /**
     * Returns a box with captureConfig's ratio, centred in the image. With wdDom true the width is
     * 93% of the image width and the height follows from the ratio. If that box is taller than the
     * image (top above 0), it retries with the height at 93% of the image height and the width set
     * to ratio times that height. Example with ratio 1.5 on 1280x720: 1190.4x793.6 gives
     * top -36.8, so the retry gives 1004.4x669.6 at (137.8, 25.2).
     */
    private Rect computeCropRect(int imgW, int imgH, FormKeyManager config, boolean wdDom) {
        double aspectRatio = config.getRatio();
        double boxW;
        double boxH;
        if (wdDom) {
            boxW = ((double) imgW) * 0.93d;
            boxH = boxW / aspectRatio;
        } else {
            boxH = ((double) imgH) * 0.93d;
            boxW = aspectRatio * boxH;
        }
        Point tl = new Point((((double) imgW) - boxW) / 2.0d, (((double) imgH) - boxH) / 2.0d);
        Point br = new Point(tl.x + boxW, tl.y + boxH);
        // Recursion happens at most once: the height-led branch always gives a top of 3.5% of the
        // image height, which is never negative.
        if (tl.y < 0.0d) {
            return computeCropRect(imgW, imgH, config, false);
        }
        return new Rect(tl, br);
    }

    /**
     * Returns the share of the guide box, in percent, covered by near-white blobs in the given
     * single-channel plane. Any exception yields 0, which counts as no glare.
     */
    private double measureGlarePercent(Mat grayMat) {
        try {
            Mat mask = new Mat();
            Rect regionRect = computeCropRect(grayMat.width(), grayMat.height(), this.captureConfig);
            Mat region = new Mat(grayMat, regionRect);
            // A binary threshold: pixels above 250 become 255 and the rest 0.
            Imgproc.threshold(region, mask, 250.0d, 255.0d, Imgproc.THRESH_BINARY);
            Vector<MatOfPoint> contours = new Vector();
            // Only outer contours are kept, so a blob's area is counted once even if it has
            // holes.
            Imgproc.findContours(mask, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            double glareArea = 0.0d;
            for (MatOfPoint c : contours) {
                double a = Imgproc.contourArea(c);
                // Blobs of 5 pixels or less are ignored as noise.
                if (a > 5.0d) {
                    glareArea += a;
                }
                c.release();
            }
            // Example: 1200 glare pixels in a 300x200 box of 60000 pixels give 2.0%.
            double glarePercent = (glareArea * 100.0d) / regionRect.area();
            ImageUtils2.releaseMat(mask);
            ImageUtils2.releaseMat(region);
            return glarePercent;
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0d;
        }
    }

    /**
     * Posts to the UI thread because it is called from the frame callback. "000" pads to three
     * digits and "00" rounds to a whole number, so 87, 32 and 1.4 show as Light: 087 Focus: 032
     * Glare%: 01.
     */
    private void showScores(final int light, final int focus, final double glarePercent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NumberFormat f3 = new DecimalFormat("000");
                String lightText = f3.format(light);
                String focusText = f3.format(focus);
                String glareText = new DecimalFormat("00").format(glarePercent);
                SkipImageProcessingActivity.this.scoreText.setText(SkipImageProcessingActivity.this.lightLabel + ": " + lightText + " " + SkipImageProcessingActivity.this.focusLabel + ": " + focusText + " " + SkipImageProcessingActivity.this.glareLabel + "%: " + glareText);
            }
        });
    }

    /**
     * Runs on the UI thread; portrait writes to centerHintView and landscape to activeHintView,
     * matching the pairs chosen in initViews.
     */
    private void showHint(final String hint) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isPortrait) {
                    SkipImageProcessingActivity.this.centerHintView.setText(hint);
                }else{
                    activeHintView.setText(hint);
                }
            }
        });
    }

    /**
     * The paint and side flag change on the calling thread, but the redraw is posted to the UI
     * thread because this is called from frame analysis.
     */
    private void setOverlayDetected(boolean detected) {
        overlayView.backgroundPaint.setColor(detectedOutsideColor);
        overlayView.backgroundPaint.setAlpha((int) (detectedIdOutsideOutlineAlpha * 255.0f));
        overlayView.setSidesOn(detected);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.invalidate();
            }
        });
    }

    /**
     * Finds the outermost strong brightness steps in one plane of the small frame. The search
     * window is roiRect mapped to small-frame pixels, enlarged to 1.4 times its size and shifted
     * back by 20% of that size, then clamped to the image. Returns the rectangle in full-frame
     * pixels, or null if any of the four edges is missing.
     */
    public Rect detectEdgesRect(Mat img, double wratio, double hratio, Rect searchRoi) {
        Log.d("SDK", ":::searchRoi.width " + searchRoi.width + " searchRoi.height: " + searchRoi.height);
        // Example: a 1080x670 box at (100,25) with both ratios 4 gives a 378x234 window at
        // (-50,-40). Clamping to a 320x180 image turns that into the whole image.
        int vh = (int) ((((double) searchRoi.height) / hratio) * 1.4d);
        int vw = (int) ((((double) searchRoi.width) / wratio) * 1.4d);
        int cx = ((int) (searchRoi.tl().x / wratio)) - ((int) ((0.2d) * ((double) vw)));
        int cy = ((int) (searchRoi.tl().y / hratio)) - ((int) ((0.2d) * ((double) vh)));
        // Origin is clamped first, so the width and height limits below are measured from the
        // clamped origin.
        if (cx < 0) {
            cx = 0;
        }
        if (cy < 0) {
            cy = 0;
        }
        if (vh > img.height() - cy) {
            vh = img.height() - cy;
        }
        if (vw > img.width() - cx) {
            vw = img.width() - cx;
        }
        Log.d("SDK", ":::x " + cx + " y: " + cy);
        Log.d("SDK", ":::width " + vw + " height: " + vh);
        Log.d("SDK", ":::im.width " + img.width() + " im.height: " + img.height());
        int i;
        int xedge = -1;
        // mean brightness difference between neighbouring columns and rows
        double[] colDiff = new double[(vw - 1)];
        // colDiff[i] compares column i with column i+1 of the window, so there are one fewer
        // entries than columns; rowDiff does the same for rows.
        for (i = 0; i < colDiff.length; i++) {
            colDiff[i] = Math.abs(Core.mean(new Mat(img, new Rect(i + cx, cy, 1, vh))).val[0] - Core.mean(new Mat(img, new Rect((i + cx) + 1, cy, 1, vh))).val[0]);
        }
        int yedge = -1;
        double[] rowDiff = new double[(vh - 1)];
        for (i = 0; i < rowDiff.length; i++) {
            rowDiff[i] = Math.abs(Core.mean(new Mat(img, new Rect(cx, i + cy, vw, 1))).val[0] - Core.mean(new Mat(img, new Rect(cx, (i + cy) + 1, vw, 1))).val[0]);
        }
        int foundleft = -1;
        int x = 0;
        // A step above 9 levels between neighbours counts as an edge. Left and top are the first
        // such steps and right and bottom the last, so features inside the document do not shrink
        // the rectangle.
        while (x < colDiff.length) {
            if (colDiff[x] > 9.0d) {
                foundleft = x + cx;
                break;
            }
            x++;
        }

        // An edge at index x is recorded as the first column of its pair, offset by the window
        // origin to give small-frame coordinates.
        int foundright = -1;
        x = colDiff.length - 1;
        while (x >= 0) {
            if (colDiff[x] > 9.0d) {
                foundright = x + cx;
                break;
            }
            x--;
        }
        int foundtop = -1;
        x = 0;
        while (x < rowDiff.length) {
            if (rowDiff[x] > 9.0d) {
                foundtop = x + cy;
                break;
            }
            x++;
        }
        int foundbottom = -1;
        x = rowDiff.length - 1;
        while (x >= 0) {
            if (rowDiff[x] > 9.0d) {
                foundbottom = x + cy;
                break;
            }
            x--;
        }
        // All four edges must be found; xedge and yedge stay -1 otherwise, which makes the method
        // return null.
        if (!(foundleft == -1 || foundright == -1 || foundtop == -1 || foundbottom == -1)) {
            xedge = foundleft;
            yedge = foundtop;
        }
        if (yedge == -1 || xedge == -1) {
            return null;
        }
        // Multiplying by the ratios returns full-frame coordinates, e.g. small-frame column 25
        // with wratio 4 becomes 100.
        return new Rect(new Point(((double) xedge) * wratio, ((double) yedge) * hratio), new Point(((double) foundright) * wratio, ((double) foundbottom) * hratio));
    }

    /**
     * A detected rectangle matches when each side lies within 3% of the guide size outside the
     * guide, or 10% inside it. Example with a guide at x 100, width 1080: the left side must be
     * between 67.6 and 208 and the right side between 1072 and 1212.4. A null rectangle never
     * matches.
     */
    private boolean isRectStable(Rect roiRect, Rect docRect) {
        boolean stable = true;
        if (docRect == null) {
            return false;
        }
        // The first three sides return early; the top side only clears the flag, with the same
        // result.
        if (docRect.x < roiRect.x - ((double) roiRect.width) * 0.03d || docRect.x > roiRect.x + ((double) roiRect.width) * 0.1d) {
            return false;
        } else if (docRect.br().x > roiRect.br().x + ((double) roiRect.width) * 0.03d || docRect.br().x < roiRect.br().x - ((double) roiRect.width) * 0.1d) {
            return false;
        } else if (docRect.br().y > roiRect.br().y + ((double) roiRect.height) * 0.03d || docRect.br().y < roiRect.br().y - ((double) roiRect.height) * 0.1d) {
            return false;
        } else if (docRect.y < roiRect.y - ((double) roiRect.height) * 0.03d || docRect.y > roiRect.y + ((double) roiRect.height) * 0.1d) {
            stable = false;
        }
        return stable;
    }

    /**
     * Reports the status to whichever listener the SDK holds and closes the screen. Only
     * IMAGE_NOT_CAPTURED produces a callback, and it carries an empty map. The callback is chosen
     * by imageType; a type outside the listed ones gets no callback.
     */
    public void finishWithStatus(final ResponseStatusCode status) {
        // The image processing listener is used when present; otherwise the general SDK listener
        // is cast to the interface that fits the image type.
        if(ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (status == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        HashMap<String, String> map = new HashMap();
                        if (SkipImageProcessingActivity.this.imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(map, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (SkipImageProcessingActivity.this.imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(map, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (SkipImageProcessingActivity.this.imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(map, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (SkipImageProcessingActivity.this.imageType.equals(ImageType.FRONT.toString()) || SkipImageProcessingActivity.this.imageType.equals(ImageType.BACK.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(map, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (SkipImageProcessingActivity.this.imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(map, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    }
                }
            });
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (status == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        HashMap<String, String> map = new HashMap();
                        if (SkipImageProcessingActivity.this.imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(map, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (SkipImageProcessingActivity.this.imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(map, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (SkipImageProcessingActivity.this.imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(map, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (SkipImageProcessingActivity.this.imageType.equals(ImageType.FRONT.toString()) || SkipImageProcessingActivity.this.imageType.equals(ImageType.BACK.toString())) {
                            ((AutoImageCaptureListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(map, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (SkipImageProcessingActivity.this.imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(map, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    }
                }
            });
        }
        // runOnUiThread runs the callback at once when already on the UI thread, as from the exit
        // buttons, so the listener is told before finish.
        finish();
    }

    /**
     * The bitmap goes through the static field rather than the intent; onCreate recycles it on the
     * next run. The same bundle is forwarded so the preview screen gets the same settings.
     */
    private void openPreview(Bitmap bmp) {
        capturedBitmap = bmp;
        Intent prev = new Intent(this, ImagePreviewActivity.class);
        prev.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", this.extrasBundle);
        prev.putExtra("IMAGE_CONFIG_DATA", imageConfig.toString());
        startActivity(prev);
        finish();
    }

    /**
     * Converts the chosen preview crop, compresses it to the size limit, turns it 90 degrees in
     * portrait and opens the preview.
     */
    private void sendSuccessResult(Mat capturedMat) {
        Log.d("SDK", ":::::::::::::::sendSuccessResult");
        try {
            // Set first so frames arriving during the conversion are not analysed and cannot send
            // a second result.
            this.resultSent = true;
            Bitmap pBmp = ImageUtils2.matToBitmapArgb(capturedMat);
            pBmp = ImageUtils2.decodeBase64ToBitmap(ImageUtils2.compressToSizeBase64(this, pBmp, ImageUtils2.sizeLimit));
            if(isPortrait) {
                pBmp = ImageUtils2.rotateBitmap(pBmp, 90);
            }
            openPreview(pBmp);
        } catch (Exception e) {
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception ::: " + e);
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception occurred continuing process");
            // On failure analysis resumes: the flag is cleared and the overlay's sides are turned
            // off so the next matching frame can try again.
            this.resultSent = false;
            setOverlayDetected(false);
        }
    }

    /**
     * Back does nothing here; the exit buttons are the way out, and they report
     * IMAGE_NOT_CAPTURED.
     */
    @Override
    public void onBackPressed() {
        return;
    }
}
