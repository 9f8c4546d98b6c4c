/*
 * Runs a live smile check on camera frames and reports the result either through a preview screen
 * or straight to the SDK listener. onCreate reads thresholds and the camera choice from the intent
 * bundle, then loads labels and calls initViews, which wires the buttons, enables one camera view
 * and builds the Haar cascades. Each frame goes through onCameraFrame: light and focus checks,
 * face detection, then mouth, eye and nose detection in fixed face sub-regions. Feature geometry
 * is compared with reference values taken on the third good frame. Two consecutive frames inside
 * the smile window publish the stored frame through static bitmaps and notifyResult, whose
 * finished flag stops further processing.
 */
package com.fenmevia.facedetection;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmevia.acquisitionapp.views.CameraJavaView;
import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.FaceDetectionListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.LanguageUtils;
import com.belralor.com.DebugLogger;
import com.belralor.com.DeviceConfig;
import com.belralor.com.FileUtils;
import com.belralor.com.FormKeyManager;
import com.belralor.com.ImageUtils2;
import com.belralor.com.StringHelper;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Frame callbacks change views only through runOnUiThread helpers (showStatus, updateHintImages,
 * updateScoreText, notifyResult), so the detection code itself never touches a view directly.
 */
public class FaceDetectionActivity extends Activity implements CameraBridgeViewBase.CvCameraViewListener2,
        Camera.PictureCallback {

    /**
     * Result images are shared through static fields with FaceImagePreviewActivity and the
     * no-preview store path. onCreate recycles any left from an earlier run, and ovalFaceBitmap
     * is always assigned the same object as processedFaceBitmap.
     */
    public static Bitmap processedFaceBitmap;
    public static Bitmap faceBitmap;
    public static Bitmap ovalFaceBitmap;
    /**
     * Read from the bundle in onCreate. When true, a success opens the preview activity; when
     * false, notifyResult stores the images and calls the listener itself.
     */
    boolean showPreviewScreen = true;
    /**
     * These per-frame Mats are released and recreated at the start of every onCameraFrame.
     * fullFrameCopy holds the transposed frame before halving, and resizedFrameCopy holds the
     * halved frame before anything is drawn on it.
     */
    private Mat rgbaFrame;
    private Mat grayFrame;
    private Mat fullFrameCopy;
    private Mat outputFrame;
    private Mat resizedFrameCopy;
    /**
     * The cascades are built in initViews only after OpenCV loads. A cascade that stays null makes
     * its detect method return null, so no face or feature is ever found.
     */
    private CascadeClassifier faceCascade;
    private CascadeClassifier mouthCascade;
    private CascadeClassifier eyeCascade;
    private CascadeClassifier haarEyeCascade;
    private CascadeClassifier noseCascade;
    /**
     * This full-resolution clone is taken on the third good frame. It, and not the frame that
     * later passes the smile test, becomes the result image.
     */
    private Mat bestFrame;
    private CameraJavaView frontCameraView;
    private CameraJavaView backCameraView;
    private ImageButton flashButton;
    private ImageButton cameraSwitchButton;
    private ImageButton rotateLeftButton;
    private ImageButton rotateRightButton;
    private ImageButton backImageButton;
    private TextView statusView;
    private TextView thresholdView;
    private ImageView lightHintView;
    private ImageView smileHintView;
    /**
     * The bundle can override these defaults. A light score at or below lightThreshold marks a
     * frame dark, and a focus score at or below focusThreshold marks it blurry. smileThreshold is
     * the lower edge of a smile window 25 points wide.
     */
    private int lightThreshold = 60;
    private int focusThreshold = 20;
    private int smileThreshold = 15;
    boolean launchFrontCamera = true;
    private double noseMovementLimit = 1.5;
    /**
     * These are allowed changes, in percentage points against the reference frame:
     * heightJitterLimit for the eye-nose height percentage and noseXJitterLimit for the nose X
     * position.
     */
    private double heightJitterLimit = 2.0;
    private double noseXJitterLimit = 1.5;
    private int previewWidth = 1280;
    private int previewHeight = 720;
    private double scaleRatio = 0.4;
    private int rotationDegrees = 0;
    private int defaultRotation = 44;
    private String orientation = "portrait";
    private boolean useBackCamera = true;
    private Camera.Size pictureSize = null;
    private boolean flashOn = false;
    /**
     * Set lazily to 20% of the halved frame's width and height on the first processed frame and
     * then kept. A camera switch does not recompute them.
     */
    private int minFaceHeight = 0;
    private int minFaceWidth = 0;
    /**
     * Holds the HSV planes from Core.split, released at the start of each frame. Index 2 is the
     * value plane that both the light score and the focus score read.
     */
    private Vector channels = new Vector();
    /**
     * Set by notifyResult. Once true, onCameraFrame skips all detection and only transposes frames
     * back for display.
     */
    private boolean finished = false;
    /**
     * Each consecutive-frame counter must exceed its limit, not just reach it, before the global
     * reset fires. For example, with darkFrameLimit 5 it takes six dark frames in a row.
     */
    private int darkFrameCount = 0;
    private int darkFrameLimit = 5;
    private int noFaceCount = 0;
    private int noFaceLimit = 10;
    private int heightJitterCount = 0;
    private int heightJitterLimitCount = 10;
    private int noseMovementCount = 0;
    private int noseMovementLimitCount = 10;
    /**
     * Counts consecutive frames inside the smile window. Only the out-of-window branch clears it;
     * resetCounters leaves it alone.
     */
    private int stableFrameCount = 0;
    private double lastRatioA = 0.0;
    private double lastRatioB = 0.0;
    /**
     * Reference values captured on the third good frame, all in percent: eye-nose distance of
     * frame height, nose-mouth distance of eye-nose distance, and nose X of frame width.
     * resetCounters zeroes them.
     */
    private double referenceHeightPercent = 0.0;
    private double referenceNoseMouthDiff = 0.0;
    private double referenceNosePosition = 0.0;
    /**
     * Holds the latest smile measure across frames, so the score text keeps showing it on frames
     * where not all three features were found.
     */
    private double noseMouthDiff = 0.0;
    /**
     * Counts frames with mouth, eyes and nose all found since the last reset. At 3 the reference
     * is captured; above 3 each frame is compared with it, and detectEyes switches cascade.
     */
    private int goodFrameCount = 0;
    private double lastRatioC = 0.0;
    private int unusedCountA = 0;
    private int unusedCountB = 0;
    /**
     * The intent's extras, passed unchanged to the preview activity on success.
     */
    private Bundle faceBundle;
    private String lightLabel;
    private String focusLabel;
    private String smileLabel;
    private String outOfFocusText;
    private String tooDarkText;
    private String cameraMovementText;
    private String moveCloserText;
    private String smilePleaseText;
    private String faceDetectedText;
    /**
     * Filled in onCreate before loadLabels, because wrapText uses it to choose words per line.
     * Above 5.0 it also lowers the minimum face percentage from 8.5 to 8.0.
     */
    private double screenSize = 0.0;
    /**
     * Built on success with the light, focus, smile and time values, and sent to the preview
     * activity as a string extra.
     */
    private JSONObject resultData = new JSONObject();

    /**
     * Returns the frame to display in the camera's own orientation. Processing runs on a
     * transposed, halved copy, which is scaled up by 2 and transposed again before return.
     */
    @Override
    public Mat onCameraFrame(final CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        // The previous frame's Mats are freed here rather than at the end, because outputFrame is
        // returned to the caller and has to outlive this call.
        ImageUtils2.releaseMat(rgbaFrame);
        ImageUtils2.releaseMat(grayFrame);
        ImageUtils2.releaseMat(fullFrameCopy);
        ImageUtils2.releaseMat(outputFrame);
        ImageUtils2.releaseMat(resizedFrameCopy);
        ImageUtils2.releaseMats(channels);

        rgbaFrame = new Mat();
        grayFrame = new Mat();

        // Transposing swaps width and height, so a 1280x720 landscape frame becomes 720x1280 for
        // portrait processing.
        Core.transpose(inputFrame.rgba(), rgbaFrame);
        // Flip code 0 mirrors around the horizontal axis of the transposed image. The view's
        // static isFlipped flag decides whether the front camera still needs this flip.
        if (!useBackCamera && !CameraJavaView.isFlipped) {  //Flip front camera frames when the view does not
            Core.flip(rgbaFrame, rgbaFrame, 0);
        }

        if (!finished) {  //Do not process frames after the finished event
            // The full-resolution copy is taken before halving so that bestFrame can keep full
            // detail.
            fullFrameCopy = rgbaFrame.clone();

            // Halving in place turns 720x1280 into 360x640. Every detection coordinate and
            // percentage below refers to this smaller frame.
            Imgproc.resize(rgbaFrame, rgbaFrame, new Size(), 0.5, 0.5, Imgproc.INTER_LINEAR);
            // An unmarked copy, used to wipe the mask and ellipses when the face turns out too
            // small.
            resizedFrameCopy = rgbaFrame.clone();

            Imgproc.cvtColor(rgbaFrame, grayFrame, Imgproc.COLOR_RGBA2GRAY);

            // Light and focus are measured on a further quarter-size copy (90x160 in the example),
            // converted to HSV_FULL so that channel 2 holds brightness.
            Mat hsvMat = new Mat();
            Imgproc.resize(rgbaFrame, hsvMat, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
            Imgproc.cvtColor(hsvMat, hsvMat, Imgproc.COLOR_BGRA2RGB);
            Imgproc.cvtColor(hsvMat, hsvMat, Imgproc.COLOR_BGR2HSV_FULL);
            Core.split(hsvMat, channels);
            ImageUtils2.releaseMat(hsvMat);

            //Dark score check
            int lightScore = ImageUtils2.meanIntensity((Mat) channels.get(2));
            DebugLogger.debug("FACE_DETECT", "Reset: Light Score: " + lightScore);

            boolean isDark = false;
            // Only consecutive dark frames add up; a single brighter frame sets darkFrameCount
            // back to zero.
            if (lightScore <= lightThreshold) {
                darkFrameCount++;
                isDark = true;
            } else {
                darkFrameCount = 0;
            }

            //Out of focus check
            int focusScore = ImageUtils2.sharpnessScore((Mat) channels.get(2));
            DebugLogger.debug("FACE_DETECT", "Reset: Focus Score: " + focusScore);

            boolean outOfFocus = false;
            // Focus has no counter, unlike light: one blurry frame alone skips face processing.
            if (focusScore <= focusThreshold) {
                outOfFocus = true;
            }

            //Status hints
            if (darkFrameCount > darkFrameLimit) {
                DebugLogger.debug("FACE_DETECT", "Reset: too dark");
                showStatus(tooDarkText);
                updateHintImages(R.drawable.light_gray, R.drawable.smile_gray);
            } else if (outOfFocus) {
                showStatus(outOfFocusText);
                updateHintImages(R.drawable.light_gray, R.drawable.smile_gray);
            } else if (goodFrameCount < 3) {
                showStatus(moveCloserText);
                updateHintImages(R.drawable.light_green, R.drawable.smile_orange);
            }

            //Global reset
            if (darkFrameCount > darkFrameLimit || noFaceCount > noFaceLimit ||
                    heightJitterCount > heightJitterLimitCount ||
                    noseMovementCount > noseMovementLimitCount) {
                // This runs before face processing, using counters left by earlier frames.
                // resetCounters does not clear darkFrameCount, so during a long dark streak the
                // reset repeats on every dark frame until a bright one arrives.
                resetCounters();
            }

            // Face processing
            if ((!isDark) && (!outOfFocus)) {
                // Dark or blurry frames never reach detection, so noFaceCount does not grow on
                // them.
                DebugLogger.debug("FACE_DETECT", "Face: processing frames");

                // For a 360x640 frame this sets a minimum face size of 72x128.
                if (minFaceWidth <= 0) {
                    minFaceWidth = (int) (rgbaFrame.width() * 0.2);
                }

                if (minFaceHeight <= 0) {
                    minFaceHeight = (int) (rgbaFrame.height() * 0.2);
                }

                // Returns the largest face found, in grayFrame coordinates, or null.
                Rect faceRect = detectFace(grayFrame, minFaceWidth, minFaceHeight);

                if (faceRect != null) {
                    DebugLogger.debug("FACE_DETECT", "Face: Face detected");
                    // The mask is painted on rgbaFrame, but every search below runs on grayFrame,
                    // so the drawing cannot affect detection.
                    drawFaceMask(faceRect);
                    noFaceCount = 0;     //Reset loop count

                    // faceBlock is a view into grayFrame's pixels, so the mouth and nose blocks
                    // cut from it also share grayFrame's data.
                    Mat faceBlock = grayFrame.submat(faceRect);  //Face region

                    //-----Mouth detection
                    int mouthTop = (int) Math.round(faceRect.height * 0.5);  //Mouth is searched in the bottom half of the face
                    // For a 200x200 face, mouthTop is 100 and the block covers face rows 100 to
                    // 199. Mouth coordinates come back relative to this block, and drawMouth adds
                    // the face's top-left and mouthTop back.
                    Mat mouthBlock = new Mat(faceBlock, new Rect(0, mouthTop, faceRect.width, faceRect.height - mouthTop));
                    Rect mouthRect = detectMouth(mouthBlock);
                    boolean mouthFound = false;
                    ImageUtils2.releaseMat(mouthBlock);
                    if (mouthRect != null) {
                        // The rectangle is replaced by its frame-coordinate version, which the
                        // nose-mouth distance below depends on.
                        mouthRect = drawMouth(faceRect, mouthRect, 0, mouthTop);  //Draw the ellipse detection area for the mouth
                        DebugLogger.debug("FACE_DETECT", "Face: Mouth detected");
                        mouthFound = true;
                    }

                    //-----Eyes detection
                    int eyeWidth = (faceRect.width - faceRect.width * 2 / 16) / 2;
                    // The eye windows are laid out in grayFrame coordinates. For a 200x200 face:
                    // eyeWidth = (200-25)/2 = 87, eyeStartX = 12, windows start 44 rows down and
                    // are 66 rows tall, the left one at face.x+12 and the right one at face.x+99.
                    int eyeStartX = faceRect.width / 16;
                    int eyeHeight = (int) (faceRect.height / 4.5);
                    int eyeLength = faceRect.height / 3;
                    Rect eye1Area = new Rect(faceRect.x + eyeStartX, faceRect.y + eyeHeight, eyeWidth, eyeLength);
                    Rect eye2Area = new Rect(faceRect.x + eyeStartX + eyeWidth, faceRect.y + eyeHeight, eyeWidth, eyeLength);
                    // Both windows fit inside the face rectangle (12+87+87 = 186 of 200 columns,
                    // 44+66 = 110 of 200 rows), so they stay inside grayFrame.
                    Mat eye1Block = new Mat(grayFrame, eye1Area);
                    Mat eye2Block = new Mat(grayFrame, eye2Area);
                    Rect eye1Rect = detectEyes(eye1Block);
                    Rect eye2Rect = detectEyes(eye2Block);
                    boolean eyesFound = false;
                    Rect rightEye = new Rect();
                    // Both eyes are required. rightEye takes the rectangle drawEye returns for the
                    // first window, and its top and height set the eye level used below.
                    if ((eye1Rect != null) && (eye2Rect != null)) {
                        rightEye = drawEye(faceRect, eye1Rect, eye1Area.x, eye1Area.y);
                        drawEye(faceRect, eye2Rect, eye2Area.x, eye2Area.y);
                        DebugLogger.debug("FACE_DETECT", "Face: Eyes detected");
                        eyesFound = true;
                    }
                    ImageUtils2.releaseMat(eye1Block);
                    ImageUtils2.releaseMat(eye2Block);

                    //-----Nose detection
                    int noseTop = (int) (Math.round(faceRect.height * 0.4));
                    // The nose block starts 40% down the face and spans half its height (rows 80
                    // to 179 of a 200-row face), so it overlaps the mouth block.
                    Mat noseBlock = new Mat(faceBlock, new Rect(0, noseTop, faceRect.width, (int) (faceRect.height *
                            0.5)));
                    Rect noseRect = detectNose(noseBlock);
                    boolean noseFound = false;
                    ImageUtils2.releaseMat(noseBlock);
                    if (noseRect != null) {
                        DebugLogger.debug("FACE_DETECT", "Face: Nose Detected");
                        noseRect = drawNose(faceRect, noseRect, 0, noseTop);  //Draw the ellipse detection area for the nose
                        noseFound = true;
                    }

                    ImageUtils2.releaseMat(faceBlock);

                    // Geometry is evaluated only when all three features are present. Otherwise
                    // goodFrameCount and the jitter counters stay as they are.
                    if (mouthFound && eyesFound && noseFound) {
                        goodFrameCount++;

                        double rightEyeCenter = rightEye.tl().y + (rightEye.height / 2);  //Middle of the eye area on the Y axis
                        DebugLogger.debug("FACE_DETECT", "Current Frame: rightEyeCenter : " + rightEyeCenter);
                        double noseCenter = noseRect.tl().y + (noseRect.height / 2);  //Middle of the nose area on the Y axis
                        DebugLogger.debug("FACE_DETECT", "Current Frame: noseCenter : " + noseCenter);
                        double nose_eye_dif = noseCenter - rightEyeCenter;  //Distance between the eyes and the nose as a measure of face size
                        // Example: an eye center at y 260 and a nose center at y 300 in a 640-row
                        // frame give nose_eye_dif 40 and a height percentage of 6.25.
                        double current_Frame_Face_Height_Percentage = (nose_eye_dif / rgbaFrame.height()) * 100;  //Eye-nose distance as a percentage of the image height
                        DebugLogger.debug("FACE_DETECT", "Current Frame: nose_eye_dif : " + nose_eye_dif + " mRgba.height() : " + rgbaFrame.height());  //Debug purpose
                        DebugLogger.debug("FACE_DETECT", "Current Frame: current_Frame_Face_Height_Percentage : " + current_Frame_Face_Height_Percentage);  //Debug purpose

                        double current_Frame_Nose_Center_Width = noseRect.tl().x + (noseRect.width / 2);  //Nose center on the X axis
                        double currentFrameNosePosition = (current_Frame_Nose_Center_Width / rgbaFrame.width()) * 100;  //Nose X position as a percentage of the image width
                        DebugLogger.debug("FACE_DETECT", "Current Frame: noseRect.tl().x : " + noseRect.tl().x + " mRgba.width() : " + rgbaFrame.width());  //Debug purpose
                        DebugLogger.debug("FACE_DETECT", "Current Frame: currentFrameNosePosition : " + currentFrameNosePosition);  //Debug purpose

                        double dif_Nose_Mouth = mouthRect.tl().y - noseRect.tl().y;  //Difference between the mouth and nose on the Y axis
                        // Example: mouth top 340, nose top 290 and nose_eye_dif 40 give 50/40*100
                        // = 125. With double division, a zero nose_eye_dif gives an infinite or
                        // NaN value, which never lands inside the smile window.
                        double current_Frame_Nose_Mouth_Dif_Percentage = (dif_Nose_Mouth / nose_eye_dif) * 100;  //Nose-mouth distance as a percentage of the eye-nose distance
                        DebugLogger.debug("FACE_DETECT", "Current Frame: Nose : mouthRectInFrame.tl().y : " + mouthRect.tl().y + " noseRectInFrame.tl().y : " + noseRect.tl().y);  //Debug purpose
                        DebugLogger.debug("FACE_DETECT", "Current Frame: Nose : current_Frame_Nose_Mouth_Dif_Percentage: " + current_Frame_Nose_Mouth_Dif_Percentage);  //Debug purpose

                        //Adjust distance check
                        double faceSizePercent = screenSize > 5.0 ? 8.0 : 8.5;  //Minimum percentage value of the face on the Y axis
                        // In the 6.25 example the face is below 8.0 or 8.5, so this branch runs.
                        // resetCounters zeroes goodFrameCount, which skips the reference and
                        // comparison blocks below for this frame.
                        if (current_Frame_Face_Height_Percentage < faceSizePercent) {  //Face too small: restore the unmarked frame and reset
                            ImageUtils2.releaseMat(rgbaFrame);
                            // Restoring the unmarked copy takes this frame's mask and ellipses off
                            // the display.
                            rgbaFrame = resizedFrameCopy.clone();
                            resetCounters();
                        }

                        // The reference is captured exactly once per run of good frames, because
                        // goodFrameCount only grows until a reset.
                        if (goodFrameCount == 3)  //Third good frame: store the reference values
                        {
                            showStatus(smilePleaseText);
                            updateHintImages(R.drawable.light_green, R.drawable.face_smile_orange);
                            // The stored frame is the full-resolution one, taken before halving
                            // and before any drawing.
                            ImageUtils2.releaseMat(bestFrame);
                            bestFrame = fullFrameCopy.clone();

                            referenceHeightPercent = current_Frame_Face_Height_Percentage;
                            DebugLogger.debug("FACE_DETECT", "Frame 2nd: faceRect.height : " + faceRect.height + " mRgba.height() : " + rgbaFrame.height());  //Debug purpose
                            DebugLogger.debug("FACE_DETECT", "Frame 2nd: second_Frame_Face_Height_Percentage : " + referenceHeightPercent);  //Debug purpose
                            referenceNosePosition = currentFrameNosePosition;
                            DebugLogger.debug("FACE_DETECT", "Frame 2nd: noseRect.tl().x : " + noseRect.tl().x + " mRgba.width() : " + rgbaFrame.width());  //Debug purpose
                            DebugLogger.debug("FACE_DETECT", "Frame 2nd: secondFrameNosePosition : " + referenceNosePosition);  //Debug purpose
                            referenceNoseMouthDiff = current_Frame_Nose_Mouth_Dif_Percentage;
                            DebugLogger.debug("FACE_DETECT", "Frame 2nd: Nose : mouthRectInFrame.tl().y : " + mouthRect.tl().y + " noseRectInFrame.tl().y : " + noseRect.tl().y + " faceRect.height : " + faceRect.height);
                            DebugLogger.debug("FACE_DETECT", "Frame 2nd: Nose : second_Frame_Nose_Mouth_Dif_Percentage: " + referenceNoseMouthDiff);
                        }

                        if (goodFrameCount > 3)  //Compare against the reference values
                        {
                            //Height adjust comparison
                            double Height_Percentage_Absolute_Difference = Math.abs(current_Frame_Face_Height_Percentage - referenceHeightPercent);  //Change of the eye-nose distance since the reference frame
                            // Example: a reference of 10.0 and a current value of 11.5 give 1.5,
                            // which is within the default heightJitterLimit of 2.0.
                            DebugLogger.debug("FACE_DETECT", "Current Frame: Height_Percentage_Absolute_Difference : " + Height_Percentage_Absolute_Difference);  //Debug purpose

                            double nose_X_Movement_Percentage = Math.abs(currentFrameNosePosition - referenceNosePosition);  //Movement of the nose on the X axis since the reference frame
                            DebugLogger.debug("FACE_DETECT", "Current Frame: nose_X_Movement_Percentage : " + nose_X_Movement_Percentage);  //Debug purpose

                            //Smile verification
                            noseMouthDiff = Math.abs(current_Frame_Nose_Mouth_Dif_Percentage - referenceNoseMouthDiff);  //Difference between the nose-mouth percentage of the current frame and the reference one

                            DebugLogger.debug("FACE_DETECT", "Current Frame: Nose : Nose_Mouth_Absolute_Diff_Percentage Between Frames: " + noseMouthDiff);

                            //Correction for faces far from the camera
                            if (current_Frame_Face_Height_Percentage < 14) {
                                // At 10% the factor is 14/10 = 1.4; at 12% it is about 1.17.
                                // Anything below 10% is capped at 1.4, so a raw difference of 12
                                // at 10% becomes 16.8.
                                double correction_value = 14 / current_Frame_Face_Height_Percentage;
                                correction_value = correction_value > 1.4 ? 1.4 : correction_value;
                                noseMouthDiff = noseMouthDiff * correction_value;  //Smaller faces get a larger smile value
                            }

                            // These counters track consecutive frames over the limit. Once one
                            // passes heightJitterLimitCount or noseMovementLimitCount, the global
                            // reset at the top of the next frame clears the reference.
                            if (Height_Percentage_Absolute_Difference > heightJitterLimit)  //If the height difference is greater than the set value.
                            {
                                heightJitterCount++;
                            } else {
                                heightJitterCount = 0;
                            } //Resets the counter

                            if (nose_X_Movement_Percentage > noseXJitterLimit)  //If greater than the horizontal camera movement
                            {
                                noseMovementCount++;
                            } else {
                                noseMovementCount = 0;
                            } //Resets the counter

                            // With smileThreshold 15 the window is 15 up to but not including 40,
                            // and both movement values must stay within their limits. For example,
                            // a corrected difference of 20 with a height change of 1.0 and a nose
                            // move of 0.8 qualifies.
                            if ((noseMouthDiff >= smileThreshold) && (noseMouthDiff < smileThreshold + 25) && (
                                    Height_Percentage_Absolute_Difference <= heightJitterLimit) &&
                                    (nose_X_Movement_Percentage <= noseXJitterLimit)) {
                                stableFrameCount++;
                                // Two consecutive qualifying frames are needed; the first one only
                                // increments the count.
                                if (stableFrameCount > 1) {
                                    DebugLogger.debug("FACE_DETECT", "Face detected");
                                    updateScoreText(lightScore, focusScore, noseMouthDiff);
                                    showStatus(faceDetectedText);
                                    updateHintImages(R.drawable.light_green, R.drawable.smile_green);
                                    // Keeps at most two decimals, so 17.456 is stored as "17.46".
                                    String smilePercentage = new DecimalFormat("#.##").format(noseMouthDiff);
                                    // The end time pairs with CommonUtils.markStartTime called in
                                    // onCreate.
                                    resultData = buildMetaData(String.valueOf(lightScore), String.valueOf(focusScore), smilePercentage, String.valueOf(CommonUtils.getEndTime()));

                                    // The result comes from bestFrame, taken at the reference
                                    // capture, not from the current smiling frame.
                                    Bitmap raw = ImageUtils2.matToBitmapArgb(bestFrame);
                                    // This full-resolution image has everything outside the face
                                    // painted light gray.
                                    Bitmap processed = processBitmap(raw);
                                    try {
                                        faceBitmap = raw;
                                        processedFaceBitmap = processed;
                                        ovalFaceBitmap = processedFaceBitmap;
                                    } catch (Exception e) {
                                        DebugLogger.debug("FACE_DETECT", "onCameraFrame storeResultImages Exc: " + e.getMessage());
                                    }
                                    // notifyResult sets finished, so frames that arrive after this
                                    // skip detection.
                                    finishWithSuccess();
                                }
                            } else {
                                //Camera/Head movement warning
                                stableFrameCount = 0;
                                //Camera/Head check. And after, Smile Check
                                if ((Height_Percentage_Absolute_Difference > heightJitterLimit) || (
                                        nose_X_Movement_Percentage > noseXJitterLimit)) {
                                    // Reaching this branch has already zeroed stableFrameCount, so
                                    // the two-frame requirement starts over. Zeroing the smile
                                    // value also makes the score text show 00 for this frame.
                                    noseMouthDiff = 0.0; // this will reset smile
                                    showStatus(cameraMovementText);
                                    updateHintImages(R.drawable.light_green, R.drawable.smile_orange);
                                } else {
                                    // With no movement over the limits, the smile was simply
                                    // outside the window, either too small or 25 points or more
                                    // above the threshold.
                                    showStatus(smilePleaseText);
                                    updateHintImages(R.drawable.light_green, R.drawable.face_smile_orange);
                                }
                            }
                        }
                    }  //If 3 features have been found

                } else {
                    // Counts only frames that passed the light and focus checks but had no face.
                    // Past noFaceLimit, the next frame resets progress.
                    noFaceCount++;
                }

            } // !isDark && !outOfFocus

            // Scores are refreshed on every unfinished frame, whether or not features were found.
            updateScoreText(lightScore, focusScore, noseMouthDiff);

            // Scaling by 2 undoes the earlier halving, so the transpose below restores the
            // camera's size: 360x640 becomes 720x1280, then 1280x720.
            Imgproc.resize(rgbaFrame, rgbaFrame, new Size(), 2.0, 2.0, Imgproc.INTER_LINEAR);
        } //!finished

        // Once finished, rgbaFrame was never halved, so this transpose only undoes the first one.
        outputFrame = new Mat();
        Core.transpose(rgbaFrame, outputFrame);
        return outputFrame;
    }

    /**
     * Opens the active camera, hides the flash and switch buttons when the hardware lacks them,
     * and applies a picture size. Any exception here is logged and the method returns without
     * rethrowing.
     */
    @Override
    public void onCameraViewStarted(int width, int height) {
        try {
            if (useBackCamera) {
                backCameraView.setCameraService(this, DeviceConfig.getBackCameraId());
                backCameraView.openCamera();

                if (!backCameraView.hasFlash()) {  //If haven't flash
                    flashButton.setVisibility(View.GONE);
                }

                // Only the back-camera path checks for multiple cameras.
                if (!backCameraView.hasMultipleCameras()) {  //If just one camera then hide button
                    cameraSwitchButton.setVisibility(View.GONE);
                }

                // The picture size is chosen once and reused; the camera switch handler nulls it
                // so the next camera gets its own.
                if (pictureSize == null) {
                    List psizes = backCameraView.getPictureResolutionList();
                    // Picks the supported size closest to DeviceConfig's target width and height.
                    pictureSize = DeviceConfig.closestPictureSize(psizes, DeviceConfig.targetWidth, DeviceConfig.targetHeight);
                }
                backCameraView.setPictureResolution(pictureSize);

            } else {
                frontCameraView.setCameraService(this, DeviceConfig.getFrontCameraId());
                frontCameraView.openCamera();

                if (!frontCameraView.hasFlash()) {  //If haven't flash
                    flashButton.setVisibility(View.GONE);
                }

                if (pictureSize == null) {
                    List psizes = frontCameraView.getPictureResolutionList();
                    pictureSize = DeviceConfig.closestPictureSize(psizes, DeviceConfig.targetWidth, DeviceConfig.targetHeight);
                }
                frontCameraView.setPictureResolution(pictureSize);
            }
            Log.d("SDK", ":::getClosestCameraSize mPictureSize Width " + pictureSize.width+" Height "+pictureSize.height);
         } catch (Exception ex){
                DebugLogger.error("FACE_DETECT", "Exception : onCameraViewStarted : " + ex.getMessage());
        }

    }

    /**
     * bestFrame is released here as well, so a result must already be turned into a bitmap before
     * the view stops.
     */
    @Override
    public void onCameraViewStopped() {
        ImageUtils2.releaseMat(rgbaFrame);
        ImageUtils2.releaseMat(grayFrame);
        ImageUtils2.releaseMat(fullFrameCopy);
        ImageUtils2.releaseMat(bestFrame);
        ImageUtils2.releaseMat(resizedFrameCopy);
        ImageUtils2.releaseMats(channels);
    }

    /**
     * Order matters here. The language is set before setContentView inflates strings, screenSize
     * before loadLabels (wrapText uses it), and thresholds and camera choice before initViews
     * enables a view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Idm.setActivity(this, true);

        LanguageUtils.updateLanguage(getBaseContext(), ImageProcessingSDK.getLanguage());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.face_detect_surface_view);


        screenSize = CommonUtils.getDeviceScreenSize(this);
        DebugLogger.debug("FACE_DETECT", "Screen Size : " + screenSize);

        // Bitmaps left in the static fields by an earlier run are recycled before a new capture
        // starts.
        if (faceBitmap != null && !faceBitmap.isRecycled()) {
            faceBitmap.recycle();
        }

        if (processedFaceBitmap != null && !processedFaceBitmap.isRecycled()) {
            processedFaceBitmap.recycle();
        }

        Intent intent = getIntent();
        // getBundleExtra returns null when the caller left out FACE_DETECTION_BUNDLE, and the
        // getInt calls below would then throw. Callers must supply the bundle.
        faceBundle = intent.getBundleExtra("FACE_DETECTION_BUNDLE");

        lightThreshold = faceBundle.getInt("LIGHT_THRESHOLD", lightThreshold);
        focusThreshold = faceBundle.getInt("FOCUS_THRESHOLD", focusThreshold);
        smileThreshold = faceBundle.getInt("SMILE_THRESHOLD", smileThreshold);
        launchFrontCamera = faceBundle.getBoolean("LAUNCH_FRONT_CAMERA", launchFrontCamera);
        showPreviewScreen = faceBundle.getBoolean("SHOW_PREVIEW_SCREEN", showPreviewScreen);

        // A true LAUNCH_FRONT_CAMERA selects the front view. Anything else, including the default
        // when the key is missing, depends on the field's initial true.
        if (launchFrontCamera) {
            useBackCamera = false;
        } else {
            useBackCamera = true;
        }

        loadLabels();

        initViews();

        // Marks the start of the operation; the end time is read on success for the metadata.
        CommonUtils.markStartTime();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // disableView is called on both views whichever one is active, so neither keeps its camera
        // while paused.
        if (frontCameraView != null) { frontCameraView.disableView(); }
        if (backCameraView != null) { backCameraView.disableView(); }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Any picture callback just asks the active view for another capture through captureStill.
        captureStill();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cascades exist only when OpenCV loaded, which is also when initViews enables a view.
        if (faceCascade != null) {
            if (useBackCamera) {
                if (backCameraView != null && DeviceConfig.getBackCameraId() > -1) {
                    backCameraView.enableView();
                }
            } else if (frontCameraView != null && DeviceConfig.getFrontCameraId() > -1) {
                frontCameraView.enableView();
            }
        }
    }

    /**
     * Posts to the UI thread so it can be called from frame processing. The text is set only when
     * it differs, so the same text is not re-applied every frame.
     */
    private void showStatus(final String status) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!statusView.getText().equals(status)) {
                    statusView.setText(status);
                }
            }
        });
    }

    /**
     * Searches with a scale step of 1.13, at least 2 neighbors and a 15x15 minimum, and keeps the
     * largest hit by area. Returns null when the cascade is missing, src is empty or nothing is
     * found. Coordinates are relative to src.
     */
    private Rect detectNose(Mat src) {
        Rect result = null;
        if (noseCascade != null) {
            if (src.empty()) return result;
            MatOfRect noses = new MatOfRect();

            noseCascade.detectMultiScale(src, noses, 1.13, 2, 6, new Size(15, 15), new Size());
            Rect[] nosesArray = noses.toArray();
            for (int j = 0; j < nosesArray.length; j++) {
                Rect r = nosesArray[j];
                if ((result == null) || (result.area() < r.area())) {
                    result = r;
                }
            }
            noses.release();
        }
        return result;
    }

    /**
     * Clears good-frame progress, failure counters and the reference values. darkFrameCount,
     * stableFrameCount and noseMouthDiff are left unchanged.
     */
    private void resetCounters() {
        goodFrameCount = 0;
        noFaceCount = 0;
        heightJitterCount = 0;
        noseMovementCount = 0;
        referenceHeightPercent = 0.0;
        referenceNoseMouthDiff = 0.0;
        referenceNosePosition = 0.0;
    }

    /**
     * Needs useBackCamera already set by onCreate, because it decides which view is shown and
     * enabled.
     */
    public void initViews() {
        backCameraView = findViewById(R.id.back_camera_view);
        frontCameraView = findViewById(R.id.front_camera_view);
        flashButton = findViewById(R.id.flash_toggle);
        cameraSwitchButton = findViewById(R.id.camera_switch);
        rotateLeftButton = findViewById(R.id.rot_left);
        rotateRightButton = findViewById(R.id.rot_right);
        backImageButton = findViewById(R.id.back_img_button);
        statusView = findViewById(R.id.status);
        thresholdView = findViewById(R.id.threshold_values);
        lightHintView = findViewById(R.id.light_hint_imgview);
        smileHintView = findViewById(R.id.smile_hint_imgview);

        // The front view is pinned to camera index 1.
        frontCameraView.setCameraIndex(1);  //Front camera index

        if (useBackCamera) {
            backCameraView.setVisibility(CameraJavaView.VISIBLE);
            frontCameraView.setVisibility(CameraJavaView.GONE);
        } else {
            backCameraView.setVisibility(CameraJavaView.GONE);
            frontCameraView.setVisibility(CameraJavaView.VISIBLE);
        }

        // Both views get this listener, so either one can drive onCameraFrame after a switch.
        backCameraView.setCvCameraViewListener(this);
        frontCameraView.setCvCameraViewListener(this);

        // Everything needing native OpenCV happens only after initDebug succeeds: enabling a view
        // and building the cascades. If it fails, no view is enabled and no cascade exists.
        if (OpenCVLoader.initDebug()) {
            DebugLogger.debug("FACE_DETECT", "OpenCV initialized successfully");
            if (useBackCamera) {
                // An id of -1 or below means no such camera; the user gets a toast and the view
                // stays disabled.
                if (DeviceConfig.getBackCameraId() > -1) {
                    DebugLogger.debug("FACE_DETECT", "Enabling back camera view");
                    backCameraView.enableView();
                    cameraSwitchButton.setImageResource(R.drawable.cam_switch_back);
                } else {
                    Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
                }
            }
            else {
                if (DeviceConfig.getFrontCameraId() > -1) {
                    DebugLogger.debug("FACE_DETECT", "Enabling front camera view");
                    frontCameraView.enableView();
                    cameraSwitchButton.setImageResource(R.drawable.cam_switch_front);
                } else {
                    Toast.makeText(this, getString(R.string.front_camera_not_found), Toast.LENGTH_LONG).show();
                }
            }
            flashButton.setImageResource(R.drawable.cam_flash_off);

            rotateLeftButton.setImageResource(R.drawable.cam_rot_left);
            rotateRightButton.setImageResource(R.drawable.cam_rot_right);

            // Each cascade file is deleted right after its classifier is built. The classifier
            // works from what it already loaded, and another launch needs the files written again
            // before this runs.
            new File(Constants.CASCADE_PATH).mkdirs();
            FileUtils.copyAssets("cascade", Constants.CASCADE_PATH, this);
            faceCascade = new CascadeClassifier(Constants.FACE_CASCADE_FILEPATH);
            DebugLogger.debug("FACE_DETECT", "faceCascade initialized successfully");
            FileUtils.deleteIfExists(new File(Constants.FACE_CASCADE_FILEPATH));

            // detectEyes needs both eye cascades loaded and switches between them based on
            // goodFrameCount.
            eyeCascade = new CascadeClassifier(Constants.EYE_TREE_EYEGLASSES_CASCADE_FILEPATH);
            FileUtils.deleteIfExists(new File(Constants.EYE_TREE_EYEGLASSES_CASCADE_FILEPATH));

            haarEyeCascade = new CascadeClassifier(Constants.HAAR_CASCADE_EYE_FILEPATH);
            FileUtils.deleteIfExists(new File(Constants.HAAR_CASCADE_EYE_FILEPATH));

            mouthCascade = new CascadeClassifier(Constants.MOUTH_FILEPATH);
            FileUtils.deleteIfExists(new File(Constants.MOUTH_FILEPATH));

            noseCascade = new CascadeClassifier(Constants.NOSE_CASCADE_FILEPATH);
            FileUtils.deleteIfExists(new File(Constants.NOSE_CASCADE_FILEPATH));
        }

        // This button is the only shown way to cancel, because onBackPressed is empty. It reports
        // LIVE_FACE_NOT_DETECTED.
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelWithFailure();
            }
        });

        // The rotation direction is mirrored for the front camera. These handlers only change
        // rotationDegrees.
        rotateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!useBackCamera) {
                    rotationDegrees -= 90;
                } else {
                    rotationDegrees += 90;
                }
            }
        });

        rotateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!useBackCamera) {
                    rotationDegrees += 90;
                } else {
                    rotationDegrees -= 90;
                }
            }
        });

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the back view's flash is toggled. Any mode other than off or torch is
                // treated like off and switches to torch.
                if (Camera.Parameters.FLASH_MODE_OFF.equalsIgnoreCase(backCameraView.getFlash())) {
                    backCameraView.setFlash(Camera.Parameters.FLASH_MODE_TORCH);
                    flashButton.setImageResource(R.drawable.cam_flash_on);
                } else if (Camera.Parameters.FLASH_MODE_TORCH.equalsIgnoreCase(backCameraView.getFlash())) {
                    backCameraView.setFlash(Camera.Parameters.FLASH_MODE_OFF);
                    flashButton.setImageResource(R.drawable.cam_flash_off);
                } else {
                    backCameraView.setFlash(Camera.Parameters.FLASH_MODE_TORCH);
                    flashButton.setImageResource(R.drawable.cam_flash_on);
                }
            } //onClick
        });

        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The active view is disabled before the other is enabled, and pictureSize is
                // cleared so onCameraViewStarted picks a size for the new camera.
                rotationDegrees = 0;
                if (useBackCamera) {

                    flashButton.setVisibility(CameraJavaView.GONE);

                    backCameraView.setVisibility(CameraJavaView.GONE);
                    backCameraView.disableView();
                    pictureSize = null;  //For recalculation next time

                    frontCameraView.setCvCameraViewListener(FaceDetectionActivity.this);
                    frontCameraView.setVisibility(CameraJavaView.VISIBLE);
                    frontCameraView.enableView();

                    useBackCamera = false;
                    cameraSwitchButton.setImageResource(R.drawable.cam_switch_front);

                } else {

                    flashButton.setVisibility(CameraJavaView.VISIBLE);

                    frontCameraView.setVisibility(CameraJavaView.GONE);
                    frontCameraView.disableView();
                    pictureSize = null;  //For recalculation next time

                    backCameraView.setCvCameraViewListener(FaceDetectionActivity.this);
                    backCameraView.setVisibility(CameraJavaView.VISIBLE);
                    backCameraView.enableView();

                    useBackCamera = true;
                    cameraSwitchButton.setImageResource(R.drawable.cam_switch_back);
                }
            }
        });
        // The switch button is hidden here whatever the camera count. The score text shows only
        // when SDK debug is enabled.
        cameraSwitchButton.setVisibility(CameraJavaView.GONE);
        if (!ImageProcessingSDK.isEnableDebug()) {
            thresholdView.setVisibility(View.GONE);
        }

    }

    /**
     * Asks whichever view is active for a still picture.
     */
    public void captureStill() {
        if (useBackCamera) {
            backCameraView.takePicture();
        } else {
            frontCameraView.takePicture();
        }
    }

    /**
     * Converts a mouth rectangle from mouth-block to frame coordinates by adding the face's
     * top-left and the block offsets, draws the lower half-ellipse, and returns the converted
     * rectangle. On an exception it returns an empty Rect. Example: face at (80,150), offset 100,
     * mouth (50,20,100,40) give top-left (130,270) and center (180,290).
     */
    public Rect drawMouth(Rect face, Rect mouth, int xOffset, int yOffset) {
        Rect mouthRect = new Rect();
        try {
            Point topLeft = new Point(face.tl().x + xOffset + mouth.x, face.tl().y + yOffset + mouth.y);
            Point center = new Point(topLeft.x + mouth.width / 2, topLeft.y + mouth.height / 2);
            // The start and end angles 0 to 180 draw the lower half of an ellipse whose half-axes
            // are 60% of the mouth width and 40% of its height.
            Imgproc.ellipse(rgbaFrame, center, new Size(mouth.width * 0.6, mouth.height * 0.4), 0, 0, 180, new Scalar(0, 250, 0, 80), 2, Imgproc.LINE_AA, 0);
            Point bottomRight = new Point(face.tl().x + xOffset + mouth.br().x, face.tl().y + yOffset + mouth.br().y);
            mouthRect = new Rect(topLeft, bottomRight);
        } catch (Exception ex) {
            DebugLogger.error("FACE_DETECT", "Exception : drawMouth: " + ex.getMessage());
        }
        return mouthRect;
    }

    /**
     * Converts the result bitmap to a Mat, masks everything outside the face, and returns a new
     * RGB_565 bitmap; the input bitmap stays as it was.
     */
    private Bitmap processBitmap(Bitmap srcBitmap) {
        Mat mat = new Mat();
        Utils.bitmapToMat(srcBitmap, mat);
        Bitmap processed = processMat(mat);
        ImageUtils2.releaseMat(mat);
        return processed;
    }

    private Bitmap processMat(Mat m) {
        // The full-resolution search uses a 30% minimum, for example 216x384 for a 720x1280 image.
        // If no face is found, the null rectangle makes applyFaceMask throw; it catches the
        // exception, and the image comes back unmasked.
        applyFaceMask(m, detectFace(m, (int) (m.width() * 0.3), (int) (m.height() * 0.3)));
        return ImageUtils2.matToBitmapRgb565(m);
    }

    /**
     * When called off the UI thread, notifyResult only queues its UI work, so finish() is
     * requested before the preview starts or the listener is called.
     */
    private void finishWithSuccess() {
        notifyResult(ResponseStatusCode.SUCCESS);
        finish();
    }

    /**
     * Keeps the largest hit of at least 30x30, or returns null when a cascade is missing, src is
     * empty or nothing is found.
     */
    private Rect detectEyes(Mat src) {
        Rect result = null;
        if ((eyeCascade != null) && (haarEyeCascade != null)) {
            if (src.empty()) return result;
            MatOfRect eyes = new MatOfRect();
            // haarEyeCascade is used until the reference is taken; eyeCascade is used once
            // goodFrameCount passes 3.
            if (goodFrameCount > 3) {
                eyeCascade.detectMultiScale(src, eyes, 1.15, 2, 6, new Size(30, 30), new Size());
            } else {
                haarEyeCascade.detectMultiScale(src, eyes, 1.15, 2, 6, new Size(30, 30), new Size());
            }
            Rect[] eyesArray = eyes.toArray();
            for (int j = 0; j < eyesArray.length; j++) {
                Rect r = eyesArray[j];
                if ((result == null) || (result.area() < r.area())) {
                    result = r;
                }
            }
            eyes.release();
        }
        return result;
    }

    /**
     * Non-blank SDK labels override the bundled strings.
     */
    private void loadLabels() {
        lightLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("light")) ? ImageProcessingSDK.getLabelForKey("light") : getString(R.string.light);
        focusLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("focus")) ? ImageProcessingSDK.getLabelForKey("focus") : getString(R.string.focus);
        smileLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("smile")) ? ImageProcessingSDK.getLabelForKey("smile") : getString(R.string.smile);

        outOfFocusText = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("out_of_focus_fc_detect")) ? ImageProcessingSDK.getLabelForKey("out_of_focus_fc_detect") : getString(R.string.out_of_focus_fc_detect);
        tooDarkText = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("subject_is_too_dark_fc_detect")) ? ImageProcessingSDK.getLabelForKey("subject_is_too_dark_fc_detect") : getString(R.string.subject_is_too_dark_fc_detect);
        moveCloserText = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_camera_closer_to_your_face")) ? ImageProcessingSDK.getLabelForKey("move_camera_closer_to_your_face") : getString(R.string.move_camera_closer_to_your_face);
        cameraMovementText = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("camera_movement_fc_detect")) ? ImageProcessingSDK.getLabelForKey("camera_movement_fc_detect") : getString(R.string.camera_movement_fc_detect);

        smilePleaseText = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("smile_please")) ? ImageProcessingSDK.getLabelForKey("smile_please") : getString(R.string.smile_please);
        faceDetectedText = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("face_detected")) ? ImageProcessingSDK.getLabelForKey("face_detected") : getString(R.string.face_detected);

        // Only the status texts are wrapped; the three score labels stay on one line inside the
        // score text.
        outOfFocusText = wrapText(outOfFocusText);
        tooDarkText = wrapText(tooDarkText);
        moveCloserText = wrapText(moveCloserText);
        cameraMovementText = wrapText(cameraMovementText);
        smilePleaseText = wrapText(smilePleaseText);
        faceDetectedText = wrapText(faceDetectedText);

    }

    /**
     * Posts both hint drawables together on the UI thread, so frame processing can call it
     * directly.
     */
    private void updateHintImages(final int lightImageResId, final int smileImageResId) {
        runOnUiThread(new Runnable() {
            public void run() {
                lightHintView.setBackgroundResource(lightImageResId);
                smileHintView.setBackgroundResource(smileImageResId);
            }
        });
    }

    private void updateScoreText(final int lightScoreValue, final int focusScoreValue, final double noseMouthDiffValue) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Pads light and focus to three digits and the smile value to two. For example,
                // light 7, focus 45 and smile 5.6 show as 007, 045 and 06; values of 1000 or more
                // print in full.
                NumberFormat lightNf = new DecimalFormat("000");
                String lightScore = lightNf.format(lightScoreValue);
                NumberFormat focusNf = new DecimalFormat("000");
                String focusScore = focusNf.format(focusScoreValue);
                NumberFormat smileNf = new DecimalFormat("00");
                String smileScore = smileNf.format(noseMouthDiffValue);
                String text = lightLabel + ": " + lightScore + " " + focusLabel + ": " + focusScore + " " + smileLabel + "%: " + smileScore;
                thresholdView.setText(text);
            }
        });
    }

    /**
     * Finds faces with a scale step of 1.1, at least 2 neighbors and the given minimum size, and
     * keeps the largest. Returns null when the cascade is missing, src is empty or nothing is
     * found.
     */
    private Rect detectFace(Mat src, int minWidth, int minHeight) {
        Rect result = null;
        if (faceCascade != null) {
            if (src.empty()) return result;
            MatOfRect faces = new MatOfRect();
            faceCascade.detectMultiScale(src, faces, 1.1, 2, 2, new Size(minWidth, minHeight), new Size());
            Rect[] facesArray = faces.toArray();
            for (int j = 0; j < facesArray.length; j++) {
                Rect r = facesArray[j];
                if ((result == null) || (result.area() < r.area())) {
                    result = r;
                }
            }
            faces.release();
        }
        return result;
    }

    /**
     * Paints light gray over everything outside an ellipse centered on the face, in place on src.
     * The half-axes are 52% of the face width and 70% of its height, so a 200x200 face keeps a
     * 104x140 ellipse. Exceptions are logged and src is returned anyway.
     */
    private Mat applyFaceMask(Mat src, Rect face) {
        try {
            double centerX = face.x + (face.width / 2);
            double centerY = face.y + (face.height / 2);
            Point center = new Point(centerX, centerY);

            Mat grayFill = new Mat(src.size(), src.type());
            Imgproc.rectangle(grayFill, new Point(0, 0), new Point(src.width(), src.height()), new Scalar(247, 247, 247), -1);

            // Inverting ones makes the mask nonzero everywhere. The filled black ellipse then
            // zeroes the face area, so copyTo writes gray only outside it.
            Mat mask = Mat.ones(src.size(), src.type());
            Core.bitwise_not(mask, mask);
            Imgproc.ellipse(mask, center, new Size(face.width * 0.52, face.height * 0.7), 0, 0, 360, new Scalar(0, 0, 0), -1, -1, 0);

            //Fill everything outside the face ellipse
            grayFill.copyTo(src, mask);
            // Both temporary Mats are freed after the copy; src holds the result.
            ImageUtils2.releaseMat(mask);
            ImageUtils2.releaseMat(grayFill);
        } catch (Exception ex) {
            DebugLogger.error("FACE_DETECT", "Exception : drawFace: " + ex.getMessage());
        }
        return src;
    }

    /**
     * Does the same masking as applyFaceMask, but on rgbaFrame for the live display. It runs after
     * grayFrame is built, so detection never sees the gray fill.
     */
    private void drawFaceMask(Rect face) {
        try {
            double centerX = face.x + (face.width / 2);
            double centerY = face.y + (face.height / 2);
            Point center = new Point(centerX, centerY);

            Mat grayFill = new Mat(rgbaFrame.size(), rgbaFrame.type());
            Imgproc.rectangle(grayFill, new Point(0, 0), new Point(rgbaFrame.width(), rgbaFrame.height()), new Scalar(247, 247, 247), -1);

            Mat mask = Mat.ones(rgbaFrame.size(), rgbaFrame.type());
            Core.bitwise_not(mask, mask);
            Imgproc.ellipse(mask, center, new Size(face.width * 0.52, face.height * 0.7), 0, 0, 360, new Scalar(0, 0, 0), -1, -1, 0);

            //Fill everything outside the face ellipse
            grayFill.copyTo(rgbaFrame, mask);
            ImageUtils2.releaseMat(mask);
            ImageUtils2.releaseMat(grayFill);
        } catch (Exception ex) {
            DebugLogger.error("FACE_DETECT", "Exception : drawFace: " + ex.getMessage());
        }
    }

    /**
     * Here the offsets are already frame coordinates, the top-left of the eye window in grayFrame,
     * so the face position is not added. Draws a lower half-ellipse with half-axes of 70% of the
     * eye width and 40% of its height.
     */
    public Rect drawEye(Rect face, Rect eye, int xOffset, int yOffset) {
        Rect eyeRect = new Rect();
        try {
            Point topLeft = new Point(xOffset + eye.x, yOffset + eye.y);
            Point center = new Point(topLeft.x + eye.width / 2, topLeft.y + eye.height / 2);
            Imgproc.ellipse(rgbaFrame, center, new Size(eye.width * 0.7, eye.height * 0.4), 0, 0, 180, new Scalar(0, 250, 0, 80), 2, Imgproc.LINE_AA, 0);
            // The returned Rect starts at the eye's top-left in the frame, and onCameraFrame reads
            // its top and height as the eye level.
            Point bottomRight = new Point(xOffset + eye.br().x, yOffset + eye.br().y);
            eyeRect = new Rect(topLeft, bottomRight);
        } catch (Exception ex) {
            DebugLogger.error("FACE_DETECT", "Exception : drawMouth: " + ex.getMessage());
        }
        return eyeRect;
    }

    /**
     * A user cancel reports LIVE_FACE_NOT_DETECTED through the same path as other results.
     */
    private void cancelWithFailure() {
        notifyResult(ResponseStatusCode.LIVE_FACE_NOT_DETECTED);
        finish();
    }

    /**
     * Sets finished and clears counters at once on the calling thread, then does the rest on the
     * UI thread. On success it either opens the preview or stores, recycles and reports with
     * FormKeyManager.faceImageCache. Failures report an empty map. The image-processing listener is
     * preferred; otherwise the SDK listener is cast to FaceDetectionListener.
     */
    public void notifyResult(final ResponseStatusCode status) {
        finished = true;
        resetCounters();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ResponseStatusCode.SUCCESS == status) {
                    if (showPreviewScreen) {
                        Intent iPreviewImage = new Intent(FaceDetectionActivity.this,
                                FaceImagePreviewActivity.class);
                        iPreviewImage.putExtra("FACE_DETECTION_BUNDLE", faceBundle);
                        iPreviewImage.putExtra("IMAGE_CONFIG_DATA", resultData.toString());
                        FaceDetectionActivity.this.startActivity(iPreviewImage);
                    } else {
                        try {
                            // The "N" flag is passed as given. The finally block recycles the
                            // bitmaps even when storing throws, and the static fields still refer
                            // to them afterwards. A failed store is reported instead of success.
                            FaceImagePreviewActivity.storeResultImages(FaceDetectionActivity.this, faceBitmap, processedFaceBitmap, ovalFaceBitmap, "N");
                        } catch (IOException e) {
                            DebugLogger.debug("FACE_DETECT", "confirmButton storeResultImages Exc: " + e.getMessage());
                            notifyResult(ResponseStatusCode.IMAGE_NOT_CAPTURED);
                            return;
                        } finally {
                            if (faceBitmap != null && !faceBitmap.isRecycled()) {
                                faceBitmap.recycle();
                            }
                            if (processedFaceBitmap != null && !processedFaceBitmap.isRecycled()) {
                                processedFaceBitmap.recycle();
                            }
                            if (ovalFaceBitmap != null && !ovalFaceBitmap.isRecycled()) {
                                ovalFaceBitmap.recycle();
                            }
                        }

                        // Success without a preview is reported only after the images have been
                        // stored and recycled.
                        if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(FormKeyManager.faceImageCache, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        } else {
                            ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(FormKeyManager.faceImageCache, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        }
                    }
                } else {
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(status));
                    } else {
                        ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(status));
                    }
                }
            }
        });
    }

    /**
     * Splits on single spaces and inserts a line break after every third word, or every fourth
     * above 5.5 inches. Example with 3: "Move camera closer to your face" becomes "Move camera
     * closer\nto your face\n". Each word ends in a space or newline; blank input is returned as
     * is.
     */
    private String wrapText(String str) {

        if (StringHelper.isBlank(str)) {
            return str;
        }

        StringBuilder wrapped = new StringBuilder();
        String words[] = str.split(" ");

        int wordsPerLine = 3;
        if (screenSize > 5.5) {
            wordsPerLine = 4;
        }
        for (int i = 0; i < words.length; i++) {
            // The i == 0 check stops a break after the first word when wordsPerLine is 1. With
            // 3 or 4 the modulo alone decides.
            if (i == 0 || (i + 1) % wordsPerLine != 0) {
                wrapped.append(words[i] + " ");
            } else {
                wrapped.append(words[i] + "\n");
            }
        }
        return wrapped.toString();
    }

    /**
     * Left empty so the system back key does nothing; the on-screen back button cancels instead.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Adds only non-blank values, all as strings, under focus, light, smilePercentage and
     * operationTime. A JSONException is logged and the partly filled object is returned.
     */
    public static JSONObject buildMetaData(String lightMeterReading, String focusMeterReading,
            String smilePercentage, String operationTime) {
        JSONObject metaJSON = new JSONObject();
        try {
            if (!StringHelper.isBlank(focusMeterReading)) {
                metaJSON.put("focus", focusMeterReading);
            }

            if (!StringHelper.isBlank(lightMeterReading)) {
                metaJSON.put("light", lightMeterReading);
            }

            if (!StringHelper.isBlank(smilePercentage)) {
                metaJSON.put("smilePercentage", smilePercentage);
            }

            if (!StringHelper.isBlank(operationTime)) {
                metaJSON.put("operationTime", operationTime);
            }

        } catch (JSONException je) {
            Log.d("MetaData JSON",
                    "getAdditionalDataJSON Exc : " + je);
        }

        return metaJSON;

    }


    /**
     * Same conversion as drawMouth, using the nose block offset, with a smaller lower half-ellipse
     * (40% by 30%).
     */
    private Rect drawNose(Rect face, Rect nose, int xOffset, int yOffset) {
        Rect noseRect = new Rect();
        try {
            Point topLeft = new Point(face.tl().x + xOffset + nose.x, face.tl().y + yOffset + nose.y);
            Point center = new Point(topLeft.x + nose.width / 2, topLeft.y + nose.height / 2);
            Imgproc.ellipse(rgbaFrame, center, new Size(nose.width * 0.4, nose.height * 0.3), 0, 0, 180, new Scalar(0, 250, 0, 80), 2, Imgproc.LINE_AA, 0);
            Point bottomRight = new Point(face.tl().x + xOffset + nose.br().x, face.tl().y + yOffset + nose.br().y);
            noseRect = new Rect(topLeft, bottomRight);
        } catch (Exception ex) {
            DebugLogger.error("FACE_DETECT", "Exception : drawMouth: " + ex.getMessage());
        }
        return noseRect;
    }

    private Rect detectMouth(Mat src) {
        Rect result = null;
        if (mouthCascade != null) {
            if (src.empty()) return result;
            MatOfRect mouths = new MatOfRect();
            // Needs at least 10 overlapping hits at a scale step of 1.2, with size limits from 30%
            // by 10% of the block up to the whole block. For a 200x100 block that is 60x10 to
            // 200x100. The largest hit wins.
            mouthCascade.detectMultiScale(src, mouths, 1.2, 10, 0, new Size(0.3 * src.width(), 0.1 * src.height()), new Size(src.width(), src.height()));
            Rect[] mouthsArray = mouths.toArray();
            for (int j = 0; j < mouthsArray.length; j++) {
                Rect r = mouthsArray[j];
                if ((result == null) || (result.area() < r.area())) {
                    result = r;
                }
            }
            mouths.release();
        }
        return result;
    }
}
