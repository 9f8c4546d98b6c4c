/*
 * Shows one instruction screen before an ID, face or fingerprint capture, then hands off to the
 * matching capture activity. onCreate reads the type, styling and orientation from the
 * INSTRUCTION_BUNDLE extra, loadLabels resolves the texts, and setupViews styles the views, queues
 * one InstructionItem, starts any frame animation and calls advance once to display that item. A
 * later button tap calls advance again; with the queue now empty, it starts the capture activity
 * with the same bundle and finishes. A Handler loop shows eight drawables in turn through
 * showNextFrame and is cancelled in onDestroy.
 */
package com.fenmevia.imageprocessing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.docdetect.IDCaptureModelActivity;
import com.fenmevia.docdetect.IDCaptureModelLandscapeActivity;
import com.fenmevia.facedetection.FaceDetectionOpenCVFotoapparat;
import com.fenmevia.facedetection.GifDecoderView;
import com.fenmevia.fourFingCapture.FingerDetectionModelActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCaptureLandscapeActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCapturePortraitActivity;
import com.fenmevia.passivefacedetection.FaceProcessor;
import com.fenmevia.passivefacedetection.VideoIDFaceDetectionActivity;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.LanguageUtils;
import com.belralor.com.DebugLogger;
import com.belralor.com.ImageUtils;
import com.belralor.com.StringHelper;
import com.belralor.com.TextStyles;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Back presses are swallowed, so the screen is left only through advance, which always ends in
 * finish once the queue is empty.
 */
public class VideoIdInstructionActivity extends Activity {

        private RelativeLayout container;
        private ImageView instructionImageView;

        /**
         * Holds the static instruction image set by advance and, for a face screen outside video
         * ID, the animated GIF. It is hidden whenever the frame animation uses
         * instructionImageView instead.
         */
        private GifDecoderView instructionGif;
        private TextView instructionText;
        private Button continueButton;
        private ImageView leftHandButton;
        private ImageView rightHandButton;
        private LinearLayout fourFingerContinueLayout;
        /**
         * Read for every setting in onCreate and later forwarded whole to the capture activity, so
         * keys put into it here, such as captureLeftHand, reach that activity.
         */
        private Bundle instructionBundle;
        /**
         * Zero when the key is absent, since getInt defaults to 0; setupViews then falls back to a
         * built-in drawable.
         */
        private int imageResId;
        private int imageResId2;
        private boolean isForVideoId;
        private String instructionType;
        private Activity activity;

        // color as hex without prefixing with '#'
        private String idOutlineColor = "487D95";
        private String previewBackgroundColor = "487D95";
        private String textLabelColor = "FFFFFF";
        private String instButtonColor = "FFFFFF";
        private String instButtonTextColor  = "487D95";

        private String textLabelSize = "";
        private String buttonTextSize  = "";

        /**
         * Alpha values run from 0 to 1. Where a Drawable or colour needs 0 to 255 they are
         * multiplied by 255 and truncated, so 0.5 becomes 127.
         */
        private float idOutlineAlpha = 1f;
        private float previewBackgroundAlpha = 1f;
        private float textLabelAlpha = 1f;
        private float instButtonAlpha = 1f;
        private float instButtonTextAlpha = 1f;

        private String typefaceType = "DEFAULT";
        private int typefaceStyle = Typeface.NORMAL;
        // selects the portrait or landscape capture screen
        private boolean portraitOrientation;

        private String idCaptureInstructionText;
        private String faceDetectionInstructionText;
        private String passiveFaceInstructionText;
        private String fpCaptureInstructionText;
        private String faceKeepStraightText;
        private String faceContinueText;
        private String idContinueText;
        private String fpContinueText;

        /**
         * Eight animation frames, filled only for the video ID face screen and the fingerprint
         * screen, and shown in order by showNextFrame.
         */
        private Drawable instructionFrame0;
        private Drawable instructionFrame1;
        private Drawable instructionFrame2;
        private Drawable instructionFrame3;
        private Drawable instructionFrame4;
        private Drawable instructionFrame5;
        private Drawable instructionFrame6;
        private Drawable instructionFrame7;
        /**
         * Created only when the frame animation runs; it stays null otherwise, which is why
         * onDestroy checks it.
         */
        private Handler handler;

        /**
         * Index of the next frame to show, kept between 0 and 7 by showNextFrame.
         */
        private int frameIndex = 0;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs before setContentView and loadLabels, so any locale change it makes is already
            // in place when the layout and string resources are resolved.
            LanguageUtils.updateLanguage(getBaseContext(), ImageProcessingSDK.getLanguage());
            setContentView(R.layout.instruction_layout);

            // The bundle must be present, because every read below dereferences it directly.
            instructionBundle = getIntent().getBundleExtra("INSTRUCTION_BUNDLE");
            activity = this;
            imageResId = instructionBundle.getInt("INSTRUCTION_IMAGE_RES_ID");
            imageResId2 = instructionBundle.getInt("INSTRUCTION_IMAGE_RES_ID_2");
            // INSTRUCTION_TYPE must be set: setupViews and advance call equalsIgnoreCase on it
            // without a null check.
            instructionType = instructionBundle.getString("INSTRUCTION_TYPE");
            isForVideoId = instructionBundle.getBoolean("IS_FOR_VIDEO_ID");
            idOutlineColor = instructionBundle.getString("ID_OUTSIDE_OUTLINE_COLOR", idOutlineColor);
            idOutlineAlpha = instructionBundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", idOutlineAlpha);

            previewBackgroundColor = instructionBundle.getString("INSTRUCTION_PREVIEW_BACKGROUND_COLOR", previewBackgroundColor);
            previewBackgroundAlpha = instructionBundle.getFloat("INSTRUCTION_PREVIEW_BACKGROUND_COLOR_ALPHA", previewBackgroundAlpha);
            // Defaults to false when the key is absent, so advance then picks the landscape
            // capture activities.
            portraitOrientation = instructionBundle.getBoolean("PORTRAIT_ORIENTATION", portraitOrientation);

            textLabelColor = instructionBundle.getString("TEXT_LABEL_COLOR", textLabelColor);
            textLabelAlpha = instructionBundle.getFloat("TEXT_LABEL_ALPHA", textLabelAlpha);

            instButtonColor = instructionBundle.getString("INST_BTN_COLOR", instButtonColor);
            instButtonAlpha = instructionBundle.getFloat("INST_BTN_ALPHA", instButtonAlpha);
            instButtonTextColor = instructionBundle.getString("INST_BTN_TXT_COLOR", idOutlineColor);
            instButtonTextAlpha = instructionBundle.getFloat("INST_BTN_TXT_ALPHA", instButtonTextAlpha);

            typefaceType = instructionBundle.getString("TYPEFACE_TYPE", typefaceType);
            typefaceStyle = instructionBundle.getInt("TYPEFACE_STYLE", typefaceStyle);

            textLabelSize = instructionBundle.getString("TEXT_LABEL_SIZE", textLabelSize);
            // Both sizes are strings and are turned into floats in setupViews, so they must hold
            // plain numbers such as "18".
            buttonTextSize = instructionBundle.getString("fd_instruction_button_txt_size", buttonTextSize);

            // Labels must be loaded before setupViews, because setupViews copies them into the
            // button and the queued item.
            loadLabels();
            setupViews();

        }

        @Override
        protected void onDestroy() {
            // Drops the pending frame Runnable, which would otherwise keep reposting itself every
            // 500 ms after the activity is gone.
            if(handler != null){
                handler.removeCallbacksAndMessages(null);
            }
            if(instructionGif != null)
                instructionGif.stopGif();
            super.onDestroy();
        }

        @Override
        public void onBackPressed() {
        }

        /**
         * Each label takes the SDK's text for the key when that text is not blank, and otherwise
         * the app's string resource. For example, a blank id_capture_instruction label yields
         * R.string.id_capture_instruction.
         */
        private void loadLabels() {
            this.idCaptureInstructionText = StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("id_capture_instruction")) ? getString(R.string.id_capture_instruction) : ImageProcessingSDK.getLabelForKey("id_capture_instruction");
            this.faceDetectionInstructionText = StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("face_detection_instruction")) ? getString(R.string.face_detection_instruction) : ImageProcessingSDK.getLabelForKey("face_detection_instruction");
            this.passiveFaceInstructionText = StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_instruction_screen_msg")) ? getString(R.string.passive_face_detection_instruction) : ImageProcessingSDK.getLabelForKey("vid_instruction_screen_msg");
            this.faceKeepStraightText = StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("face_detection_keep_mobile_straight")) ? getString(R.string.face_detection_keep_mobile_straight) : ImageProcessingSDK.getLabelForKey("face_detection_keep_mobile_straight");
            this.fpCaptureInstructionText = StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fp_capture_instruction")) ? getString(R.string.fp_capture_instruction) : ImageProcessingSDK.getLabelForKey("fp_capture_instruction");
            this.faceContinueText = StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("face_capture_instruction_continue")) ? getString(R.string.face_capture_instruction_continue) : ImageProcessingSDK.getLabelForKey("face_capture_instruction_continue");
            this.idContinueText = StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("id_capture_instruction_continue")) ? getString(R.string.id_capture_instruction_continue) : ImageProcessingSDK.getLabelForKey("id_capture_instruction_continue");
            this.fpContinueText = StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fp_capture_instruction_continue")) ? getString(R.string.fp_capture_instruction_continue) : ImageProcessingSDK.getLabelForKey("fp_capture_instruction_continue");
        }

        private void setupViews() {
            container = findViewById(R.id.instruction_container);
            instructionGif =findViewById(R.id.instruction_image);
            instructionImageView = findViewById(R.id.instruction_image_iv);
            instructionText =findViewById(R.id.instruction_text);
            continueButton =findViewById(R.id.continue_btn);
            fourFingerContinueLayout = findViewById(R.id.continue_btn_4f);
            leftHandButton = findViewById(R.id.continue_btn_4f_lefthand);
            rightHandButton = findViewById(R.id.continue_btn_4f_righthand);
            // Stays 0, a fully transparent colour, when the colour string is blank or fails to
            // parse; the failure is only logged.
            int textColor = 0;
            try {
                if (!StringHelper.isBlank(textLabelColor)) {
                    // Colours are stored without '#', so it is added here; "FFFFFF" becomes
                    // "#FFFFFF", which parses to opaque white.
                    textColor = Color.parseColor("#" + textLabelColor);
                }
            } catch (Exception e) {
                DebugLogger.log("INSTRUCTION", "Unable to parse text_label_color " + e);
            }
            Typeface typeface = TextStyles.parseTypeface(typefaceType);
            instructionText.setTextColor(textColor);
            instructionText.setAlpha(textLabelAlpha);
            instructionText.setTypeface(typeface, typefaceStyle);
            if (!StringHelper.isBlank(textLabelSize))
                instructionText.setTextSize(Float.valueOf(textLabelSize));
            if (!StringHelper.isBlank(buttonTextSize)) {
                this.continueButton.setTextSize(Float.valueOf(buttonTextSize));
            }

            int instBtnBgColor = 0;
            try {
                if (!StringHelper.isBlank(instButtonColor)) {
                    instBtnBgColor = Color.parseColor("#" + instButtonColor);
                }
            } catch (Exception e) {
                DebugLogger.log("INSTRUCTION", "Unable to parse inst_btn_color " + e);
            }

            int instBtnTxtColor = 0;
            try {
                if (!StringHelper.isBlank(instButtonTextColor)) {
                    instBtnTxtColor = Color.parseColor("#" + instButtonTextColor);
                }
            } catch (Exception e) {
                DebugLogger.log("INSTRUCTION", "Unable to parse inst_btn_txt_color " + e);
            }
            // One Drawable instance backs all three buttons, so the colour filter and alpha set on
            // it apply to each of them.
            final Drawable continueBtnBg = getResources().getDrawable(R.drawable.round_shape_btn);

            // SRC_ATOP tints only the drawable's visible pixels, keeping the round shape while
            // replacing its colour.
            continueBtnBg.setColorFilter(instBtnBgColor, PorterDuff.Mode.SRC_ATOP);
            continueBtnBg.setAlpha((int)(instButtonAlpha * 255));
            this.continueButton.setBackground(continueBtnBg);
            this.continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    advance();
                }
            });
            leftHandButton.setBackground(continueBtnBg);
            // The hand buttons also get view alpha on top of the drawable alpha, so with
            // instButtonAlpha 0.5 the drawable is drawn at 127/255 and then faded by half again,
            // about a quarter opacity.
            leftHandButton.setAlpha(instButtonAlpha);
            leftHandButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				// Written into the shared bundle before advance, so the fingerprint capture
    				// activity receives which hand was chosen.
    				instructionBundle.putBoolean("captureLeftHand", true);
    				advance();
    			}
    		});
            rightHandButton.setBackground(continueBtnBg);
            rightHandButton.setAlpha(instButtonAlpha);
            rightHandButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				instructionBundle.putBoolean("captureLeftHand", false);
    				advance();
    			}
    		});
            int outlineColor = 0;
            try {
                if (!StringHelper.isBlank(idOutlineColor)) {
                    outlineColor = Color.parseColor("#" + idOutlineColor);
                }
            } catch (Exception e) {
                DebugLogger.log("INSTRUCTION", "Unable to parse id_outside_outline_color " + e);
            }

            int previewBgColor = 0;
            try {
                if (!StringHelper.isBlank(previewBackgroundColor)) {
                    previewBgColor = Color.parseColor("#" + previewBackgroundColor);
                }
            } catch (Exception e) {
                DebugLogger.log("INSTRUCTION", "Unable to parse id_outside_outline_color " + e);
            }

            // Type comparison ignores case, so "id_instruction" also matches. A type matching none
            // of the three branches leaves the screen unstyled and queues nothing.
            if (instructionType.equalsIgnoreCase("ID_INSTRUCTION")) {
                this.container.setBackgroundColor(outlineColor);
                // View alpha applies to the container and everything drawn inside it, so the text
                // and buttons fade with it.
                this.container.setAlpha(idOutlineAlpha);
                this.continueButton.setVisibility(View.VISIBLE);
                this.fourFingerContinueLayout.setVisibility(View.GONE);
                this.continueButton.setText(idContinueText);
            } else if (instructionType.equalsIgnoreCase("FACE_INSTRUCTION")) {
                this.container.setBackgroundColor(previewBgColor);
                this.container.setAlpha(previewBackgroundAlpha);
                this.continueButton.setVisibility(View.VISIBLE);
                this.fourFingerContinueLayout.setVisibility(View.GONE);
                this.continueButton.setText(faceContinueText);

                // Video ID uses the frame animation in instructionImageView, so the GIF view is
                // hidden in its place.
                if (isForVideoId) {
                    this.instructionImageView.setVisibility(View.VISIBLE);
                    this.instructionGif.setVisibility(View.GONE);
                }
            } else if (instructionType.equalsIgnoreCase("FP_INSTRUCTION")) {
                this.container.setBackgroundColor(outlineColor);
                this.container.setAlpha(idOutlineAlpha);
                // Fingerprint screens replace the single continue button with the left-hand and
                // right-hand buttons. The text set on the hidden button is not seen.
                this.continueButton.setVisibility(View.GONE);
                this.fourFingerContinueLayout.setVisibility(View.VISIBLE);
                this.instructionImageView.setVisibility(View.VISIBLE);
                this.instructionGif.setVisibility(View.GONE);
                this.continueButton.setText(fpContinueText);
            }
            // The parsed colour's own alpha is replaced by the configured one. "487D95" at alpha 1
            // gives 0xFF487D95; at alpha 0.5 the top byte becomes 0x7F.
            this.continueButton.setTextColor(ColorUtils.setAlphaComponent(instBtnTxtColor, (int)(instButtonTextAlpha * 255)));
            this.continueButton.setTypeface(typeface, typefaceStyle);

            if (instructionType.equalsIgnoreCase("ID_INSTRUCTION")) {
                // A resource id from the bundle is used only if positive; 0, the value when the
                // key is absent, selects the default drawable.
                int imageRes = imageResId > 0 ? imageResId : R.drawable.id_capture_instruction;
                pendingItems.add(new InstructionItem(imageRes, idCaptureInstructionText));
            } else if (instructionType.equalsIgnoreCase("FACE_INSTRUCTION")) {
                int imageRes = imageResId > 0 ? imageResId : R.drawable.face_detection_instruction;
                pendingItems.add(new InstructionItem(imageRes, passiveFaceInstructionText));
                if(isForVideoId){
                    // On devices reporting under 2000 MB of RAM, each frame goes through
                    // ImageUtils.scaleDrawable before being kept, while other devices keep the
                    // drawables as loaded.
                    if(CommonUtils.getTotalRAMInMB() < 2000) {
                        instructionFrame0 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.vid_instruction_0));
                        instructionFrame1 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.vid_instruction_1));
                        instructionFrame2 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.vid_instruction_2));
                        instructionFrame3 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.vid_instruction_3));
                        instructionFrame4 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.vid_instruction_4));
                        instructionFrame5 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.vid_instruction_5));
                        instructionFrame6 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.vid_instruction_6));
                        instructionFrame7 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.vid_instruction_7));
                    }else{
                        instructionFrame0 = ContextCompat.getDrawable(this, R.drawable.vid_instruction_0);
                        instructionFrame1 = ContextCompat.getDrawable(this, R.drawable.vid_instruction_1);
                        instructionFrame2 = ContextCompat.getDrawable(this, R.drawable.vid_instruction_2);
                        instructionFrame3 = ContextCompat.getDrawable(this, R.drawable.vid_instruction_3);
                        instructionFrame4 = ContextCompat.getDrawable(this, R.drawable.vid_instruction_4);
                        instructionFrame5 = ContextCompat.getDrawable(this, R.drawable.vid_instruction_5);
                        instructionFrame6 = ContextCompat.getDrawable(this, R.drawable.vid_instruction_6);
                        instructionFrame7 = ContextCompat.getDrawable(this, R.drawable.vid_instruction_7);
                    }
                    handler = new Handler();
                    // The Runnable reposts itself after each frame, so the animation runs until
                    // onDestroy removes it: eight frames at 500 ms give a four-second cycle.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            showNextFrame();
                            handler.postDelayed(this, 500);
                        }
                    };
                    // A zero delay shows the first frame on the next pass of the main looper
                    // rather than synchronously here.
                    handler.postDelayed(r, 0);
                }else{
                    // Outside video ID, the face screen plays the GIF from assets instead of the
                    // frame animation.
                    loadInstructionGif();
                }
            } else if (instructionType.equalsIgnoreCase("FP_INSTRUCTION")) {
                int imageRes = imageResId > 0 ? imageResId : R.drawable.fp_instruction_0;
                pendingItems.add(new InstructionItem(imageRes, fpCaptureInstructionText));
                if(CommonUtils.getTotalRAMInMB() < 2000) {
                    instructionFrame0 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_0));
                    instructionFrame1 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_1));
                    instructionFrame2 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_2));
                    instructionFrame3 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_3));
                    instructionFrame4 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_4));
                    instructionFrame5 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_5));
                    instructionFrame6 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_6));
                    instructionFrame7 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_7));
                }else{
                    instructionFrame0 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_0);
                    instructionFrame1 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_1);
                    instructionFrame2 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_2);
                    instructionFrame3 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_3);
                    instructionFrame4 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_4);
                    instructionFrame5 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_5);
                    instructionFrame6 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_6);
                    instructionFrame7 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_7);
                }

                // Same self-reposting 500 ms loop as the video ID face branch, drawing the
                // fingerprint frames.
                handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        showNextFrame();
                        handler.postDelayed(this, 500);
                    }
                };
                handler.postDelayed(r, 0);
            }
            // This first call always finds the item queued just above and displays it. For an
            // unknown type the queue is empty, so the call launches nothing and finishes the
            // activity straight away.
            advance();
        }



        /**
         * Opens the GIF from the APK assets and hands the stream to instructionGif to play.
         */
        private void loadInstructionGif() {
            InputStream is = null;
            try {
                is = getAssets().open("passive_fd_instruction.gif");
            } catch (IOException e) {
                e.printStackTrace();
            }

            instructionGif.playGif(is);
        }
        /**
         * Shows the frame at frameIndex and moves the index on, wrapping from 7 back to 0, so the
         * ticks show 0, 1, 2, ... 7, 0. The default case is not reached while the index stays in 0
         * to 7.
         */
        private void showNextFrame(){

            switch(frameIndex){
                case 0:
                    instructionImageView.setImageDrawable(instructionFrame0);
                    frameIndex++;
                    break;

                case 1:
                    instructionImageView.setImageDrawable(instructionFrame1);
                    frameIndex++;
                    break;

                case 2:
                    instructionImageView.setImageDrawable(instructionFrame2);
                    frameIndex++;
                    break;

                case 3:
                    instructionImageView.setImageDrawable(instructionFrame3);
                    frameIndex++;
                    break;

                case 4:
                    instructionImageView.setImageDrawable(instructionFrame4);
                    frameIndex++;
                    break;

                case 5:
                    instructionImageView.setImageDrawable(instructionFrame5);
                    frameIndex++;
                    break;

                case 6:
                    instructionImageView.setImageDrawable(instructionFrame6);
                    frameIndex++;
                    break;

                case 7:
                    instructionImageView.setImageDrawable(instructionFrame7);
                    frameIndex = 0;
                    break;
                default:
                    break;
            }

        }

        /**
         * A queue of InstructionItem objects, taken from the front by advance. It is a raw list,
         * so advance casts each element it reads.
         */
        private ArrayList pendingItems = new ArrayList<>();

        /**
         * With items queued, it shows the first one and removes it. With the queue empty, it
         * starts the capture activity for the instruction type, passing the whole bundle, and
         * finishes this screen.
         */
        private void advance() {
            if (pendingItems.isEmpty()) {
                if (instructionType.equalsIgnoreCase("ID_INSTRUCTION")) {
                    // The empty-string default keeps the comparison working when
                    // RETRY_ACTIVITY_TYPE is absent; that case then falls through to the normal ID
                    // capture choice.
                    if (instructionBundle.getString("RETRY_ACTIVITY_TYPE", "").equalsIgnoreCase("SLANT_IMAGE_ACTIVITY")) {
                        Intent intent;
                        if (this.portraitOrientation) {
                            intent = new Intent(activity, SlantedIdCapturePortraitActivity.class);
                        } else {
                            intent = new Intent(activity, SlantedIdCaptureLandscapeActivity.class);
                        }
                        intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", instructionBundle);
                        activity.startActivity(intent);
                    }else {
                        // A global SDK flag chooses between the model-based ID capture activities
                        // and the SkipImageProcessing ones. In every ID branch,
                        // portraitOrientation picks the portrait or landscape variant.
                        if (ImageProcessingSDK.callNewIdDetection) {
                            Intent intent;
                            if (this.portraitOrientation) {
                                intent = new Intent(activity, IDCaptureModelActivity.class);
                            } else {
                                intent = new Intent(activity, IDCaptureModelLandscapeActivity.class);
                            }
                            intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", instructionBundle);
                            activity.startActivity(intent);
                        } else {

                            Intent intent;
                            if (this.portraitOrientation) {
                                intent = new Intent(activity, SkipImageProcessingPortraitActivity.class);
                            } else {
                                intent = new Intent(activity, SkipImageProcessingFotoapparat.class);
                            }
                            intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", instructionBundle);
                            activity.startActivity(intent);
                        }
                    }
                } else if (instructionType.equalsIgnoreCase("FACE_INSTRUCTION")) {
                    Intent intent;
                    String retryActivityType = instructionBundle.getString("RETRY_ACTIVITY_TYPE");
                    // Unlike the ID check, this comparison is case-sensitive and guarded against a
                    // null or blank value. Only an exact "NEW_FD_ACTIVITY" selects
                    // VideoIDFaceDetectionActivity in liveness prediction mode.
                    if(!StringHelper.isBlank(retryActivityType) && retryActivityType.equals("NEW_FD_ACTIVITY")){
                        intent = new Intent(activity, VideoIDFaceDetectionActivity.class);
                        intent.putExtra("APP_MODE", FaceProcessor.CaptureMode.LivenessPrediction);
                    }else{
                        intent = new Intent(activity, FaceDetectionOpenCVFotoapparat.class);
                    }
                    // Each capture activity receives the same bundle under its own extra key:
                    // SKIP_IMAGE_PROCESSING_BUNDLE for ID, FACE_DETECTION_BUNDLE for face and
                    // FINGER_CAPTURE_BUNDLE for fingerprint.
                    intent.putExtra("FACE_DETECTION_BUNDLE", instructionBundle);
                    activity.startActivity(intent);
                } else if (instructionType.equalsIgnoreCase("FP_INSTRUCTION")) {
                    Intent intent = new Intent(activity, FingerDetectionModelActivity.class);
                    intent.putExtra("FINGER_CAPTURE_BUNDLE", instructionBundle);
                    activity.startActivity(intent);
                }
                // Finishing here removes the instruction screen, so leaving the capture screen
                // does not return to it.
                finish();
            } else {
                InstructionItem item = (InstructionItem) pendingItems.get(0);
                // The item's image goes to instructionGif even when that view has been hidden for
                // the frame animation.
                instructionGif.setImageResource(item.imageRes);
                this.instructionText.setText(item.text);
                pendingItems.remove(0);
            }

        }

        /**
         * Pairs a drawable resource id with the text shown alongside it. As an inner class, each
         * instance also holds a reference to this activity.
         */
        class InstructionItem {
            int imageRes;
            String text;

            public InstructionItem(int imgRes, String txt) {
                imageRes = imgRes;
                text = txt;
            }
        }
    }
