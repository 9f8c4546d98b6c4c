/*
 * Shows one instruction screen before an ID, selfie or four-finger capture, then hands off to the
 * matching capture activity. onCreate reads the "INSTRUCTION_BUNDLE" extra, logs an analytics
 * event, copies styling overrides into fields, resolves text in loadLabels and then calls
 * bindViews. bindViews styles the views, wires the buttons, queues one InstructionStep, starts any
 * frame animation and finally calls showNextOrLaunch. showNextOrLaunch is the shared exit point:
 * while pendingSteps holds a step it shows and removes it, and once the list is empty it starts
 * the capture activity with the same bundle and finishes. For frame animations a Handler posts
 * cycleFrame every 500 ms, and onDestroy removes those callbacks.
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
import com.fenmevia.passivefacedetection.PassiveFaceDetectionActivity;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionLandscapeActivity;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.LanguageUtils;
import com.belralor.com.StringHelper;
import com.belralor.com.ImageUtils;
import com.belralor.com.TextStyles;
import com.belralor.com.DebugLogger;
import com.norvino.AnalyticsEventStatus;
import com.norvino.AnalyticsEvents;
import com.norvino.AnalyticsManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * onBackPressed does nothing, so the screen can be left only through the continue button or the
 * two hand buttons, each of which ends in showNextOrLaunch.
 */
public class InstructionActivity extends Activity {
    /**
     * Holds this same instance so the anonymous click listeners can use it as the Context for
     * analytics and intents.
     */
    private Activity activity;
    /**
     * Read from the caller's intent. The hand buttons write into it, and it is then forwarded
     * whole to the capture activity, so every key the caller set also reaches that screen.
     */
    private Bundle instructionBundle;

    /**
     * Bundle.getInt yields 0 when the key is absent, and bindViews treats any value not above 0 as
     * a request for the type's default drawable.
     */
    private int imageResId;
    private int imageResId2;
    /**
     * Expected to be "ID_INSTRUCTION", "FACE_INSTRUCTION" or "FP_INSTRUCTION", compared
     * case-insensitively. bindViews and showNextOrLaunch call equalsIgnoreCase on it without a
     * null check, so it must be set in the bundle.
     */
    private String instructionType;
    private String idInstructionText;        // taken from overridden labels or resources
    private String faceInstructionText;
    private String passiveFaceInstructionText;
    private String keepStraightText;
    private String fpInstructionText;
    private String faceContinueText;
    private String idContinueText;
    private String fpContinueText;
    /**
     * Colour fields hold six hex digits with no leading '#'. bindViews adds the '#' before
     * Color.parseColor, so "487D95" becomes the opaque colour #487D95.
     */
    private String idOutlineColor = "487D95";
    private String previewBgColor = "487D95";
    private String textLabelColor = "FFFFFF";
    private String instBtnColor = "FFFFFF";
    private String instBtnTxtColor = "487D95";
    /**
     * Sizes are numeric text such as "18". An empty string keeps the size defined in the layout.
     */
    private String textLabelSize = "";
    private String buttonTextSize = "";
    /**
     * Read from "IS_FOR_VIDEO_ID". For the face type it replaces the asset GIF with the
     * eight-frame animation drawn on imageView.
     */
    private boolean isForVideo;

    /**
     * Picks the portrait or the landscape capture activity in showNextOrLaunch. It stays false,
     * meaning landscape, when the bundle lacks the key.
     */
    private boolean portraitOrientation;
    /**
     * Alpha fields run from 0 to 1. The button alphas are multiplied by 255 to become a drawable
     * alpha or a colour alpha byte.
     */
    private float idOutlineAlpha = 1.0f;
    private float previewBgAlpha = 1.0f;
    private float textLabelAlpha = 1.0f;
    private float instBtnAlpha = 1.0f;
    private float instBtnTxtAlpha = 1.0f;

    /**
     * Name passed to TextStyles.parseTypeface. The style is a Typeface constant and is applied to
     * both the label and the button.
     */
    private String typefaceType = "DEFAULT";
    private int typefaceStyle = Typeface.NORMAL;

    private RelativeLayout container;
    private GifDecoderView gifView;
    private ImageView imageView;
    private TextView textView;
    private Button continueButton;
    private LinearLayout fpLayout;
    private ImageView leftHandButton;
    private ImageView rightHandButton;

    /**
     * Created only for the video face and finger types and null otherwise, which is why onDestroy
     * checks it.
     */
    private Handler handler;
    /**
     * Frames shown in order by cycleFrame. They are loaded only for the video face type and the
     * finger type.
     */
    private Drawable frame0;
    private Drawable frame1;
    private Drawable frame2;
    private Drawable frame3;
    private Drawable frame4;
    private Drawable frame5;
    private Drawable frame6;
    private Drawable frame7;
    /**
     * Index of the next frame to show. cycleFrame keeps it within 0 to 7.
     */
    private int frameIndex = 0;

    // instruction steps shown before launching the capture screen
    private ArrayList pendingSteps = new ArrayList();

    /**
     * Pairs an image resource with its text. showNextOrLaunch puts resId on gifView and the text
     * on textView.
     */
    private class InstructionStep {
        int resId;
        String text;

        public InstructionStep(int resId, String text) {
            this.resId = resId;
            this.text = text;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the SDK language to the base context before setContentView, so the layout and
        // the getString fallbacks in loadLabels resolve in that language.
        LanguageUtils.updateLanguage(getBaseContext(), ImageProcessingSDK.getLanguage());
        setContentView(R.layout.instruction_layout);

        // The bundle must be present, because every read below goes through it without a null
        // check.
        instructionBundle = getIntent().getBundleExtra("INSTRUCTION_BUNDLE");
        activity = this;

        // resources and flags
        imageResId = instructionBundle.getInt("INSTRUCTION_IMAGE_RES_ID");
        imageResId2 = instructionBundle.getInt("INSTRUCTION_IMAGE_RES_ID_2");
        instructionType = instructionBundle.getString("INSTRUCTION_TYPE");
        isForVideo = instructionBundle.getBoolean("IS_FOR_VIDEO_ID");

        // analytics
        if (instructionType != null) {
            // Only the face and ID types log an event here, and nothing is logged for finger
            // instructions. This null check guards only this block.
            if (instructionType.equalsIgnoreCase("FACE_INSTRUCTION")) {
                AnalyticsManager.getInstance(activity).logSelfieCaptureEvent(AnalyticsEventStatus.IN_PROGRESS,
                        AnalyticsEvents.SelfieCaptureEventDescription.INSTRUCTION_SCREEN_SHOWN, new HashMap<>());
            } else if (instructionType.equalsIgnoreCase("ID_INSTRUCTION")) {
                AnalyticsManager.getInstance(activity).logIDCaptureEvent(AnalyticsEventStatus.IN_PROGRESS,
                        AnalyticsEvents.IDCaptureEventDescription.INSTRUCTION_SCREEN_SHOWN, new HashMap<>());
            }
        }

        // styling / config
        idOutlineColor = instructionBundle.getString("ID_OUTSIDE_OUTLINE_COLOR", idOutlineColor);
        idOutlineAlpha = instructionBundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", idOutlineAlpha);
        previewBgColor = instructionBundle.getString("INSTRUCTION_PREVIEW_BACKGROUND_COLOR", previewBgColor);
        previewBgAlpha = instructionBundle.getFloat("INSTRUCTION_PREVIEW_BACKGROUND_COLOR_ALPHA", previewBgAlpha);
        portraitOrientation = instructionBundle.getBoolean("PORTRAIT_ORIENTATION", portraitOrientation);
        textLabelColor = instructionBundle.getString("TEXT_LABEL_COLOR", textLabelColor);
        textLabelAlpha = instructionBundle.getFloat("TEXT_LABEL_ALPHA", textLabelAlpha);
        instBtnColor = instructionBundle.getString("INST_BTN_COLOR", instBtnColor);
        instBtnAlpha = instructionBundle.getFloat("INST_BTN_ALPHA", instBtnAlpha);
        // The default here is the current idOutlineColor, which may already have been overridden a
        // few lines above, rather than this field's own initial value. With no overrides both are
        // "487D95".
        instBtnTxtColor = instructionBundle.getString("INST_BTN_TXT_COLOR", idOutlineColor);
        instBtnTxtAlpha = instructionBundle.getFloat("INST_BTN_TXT_ALPHA", instBtnTxtAlpha);
        typefaceType = instructionBundle.getString("TYPEFACE_TYPE", typefaceType);
        typefaceStyle = instructionBundle.getInt("TYPEFACE_STYLE", typefaceStyle);
        textLabelSize = instructionBundle.getString("TEXT_LABEL_SIZE", textLabelSize);
        // Unlike the other keys, the button text size is read from a lowercase key.
        buttonTextSize = instructionBundle.getString("fd_instruction_button_txt_size", buttonTextSize);

        // Labels must load before bindViews, which puts them on the continue button and into the
        // queued step.
        loadLabels();
        bindViews();
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting frame runnable. Without this it would keep rescheduling itself
        // and setting images on imageView after the activity is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // gifView is bound for every type, so after bindViews this stops any GIF playback
        // regardless of mode.
        if (gifView != null) {
            gifView.stopGif();
        }

        super.onDestroy();
    }

    // labels overridden through the SDK take precedence over the string resources
    private void loadLabels() {
        // For each label, the SDK override wins when StringHelper.isBlank says it is not blank,
        // and otherwise the string resource is used. The override is looked up twice per key, once
        // to test it and once to use it.
        idInstructionText = (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("id_capture_instruction")))
                ? ImageProcessingSDK.getLabelForKey("id_capture_instruction")
                : getString(R.string.id_capture_instruction);

        faceInstructionText = (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("face_detection_instruction")))
                ? ImageProcessingSDK.getLabelForKey("face_detection_instruction")
                : getString(R.string.face_detection_instruction);

        passiveFaceInstructionText = (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("passive_face_detection_instruction")))
                ? ImageProcessingSDK.getLabelForKey("passive_face_detection_instruction")
                : getString(R.string.passive_face_detection_instruction);

        keepStraightText = (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("face_detection_keep_mobile_straight")))
                ? ImageProcessingSDK.getLabelForKey("face_detection_keep_mobile_straight")
                : getString(R.string.face_detection_keep_mobile_straight);

        fpInstructionText = (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fp_capture_instruction")))
                ? ImageProcessingSDK.getLabelForKey("fp_capture_instruction")
                : getString(R.string.fp_capture_instruction);

        faceContinueText = (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("face_capture_instruction_continue")))
                ? ImageProcessingSDK.getLabelForKey("face_capture_instruction_continue")
                : getString(R.string.face_capture_instruction_continue);

        idContinueText = (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("id_capture_instruction_continue")))
                ? ImageProcessingSDK.getLabelForKey("id_capture_instruction_continue")
                : getString(R.string.id_capture_instruction_continue);

        fpContinueText = (!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fp_capture_instruction_continue")))
                ? ImageProcessingSDK.getLabelForKey("fp_capture_instruction_continue")
                : getString(R.string.fp_capture_instruction_continue);
    }

    /**
     * Uses the fields set in onCreate and loadLabels, so it must run after both. It ends by
     * calling showNextOrLaunch, which puts the queued step on screen.
     */
    private void bindViews() {
        container = (RelativeLayout) findViewById(R.id.instruction_container);
        gifView = (GifDecoderView) findViewById(R.id.instruction_image);
        imageView = (ImageView) findViewById(R.id.instruction_image_iv);
        textView = (TextView) findViewById(R.id.instruction_text);
        continueButton = (Button) findViewById(R.id.continue_btn);
        fpLayout = (LinearLayout) findViewById(R.id.continue_btn_4f);
        leftHandButton = (ImageView) findViewById(R.id.continue_btn_4f_lefthand);
        rightHandButton = (ImageView) findViewById(R.id.continue_btn_4f_righthand);

        // text label and button styling
        int colorTextLabel = 0;
        // A blank or unparsable colour leaves the value at 0, which is fully transparent black.
        // The label then becomes invisible instead of falling back to a default colour.
        try {
            if (!StringHelper.isBlank(textLabelColor)) {
                colorTextLabel = Color.parseColor("#" + textLabelColor);
            }
        } catch (Exception ex) {
            DebugLogger.log("INSTRUCTION", "Unable to parse text_label_color " + ex);
        }

        Typeface typeface = TextStyles.parseTypeface(typefaceType);
        textView.setTextColor(colorTextLabel);
        textView.setAlpha(textLabelAlpha);
        textView.setTypeface(typeface, typefaceStyle);

        if (!StringHelper.isBlank(textLabelSize)) {
            // TextView.setTextSize(float) reads the value as scaled pixels, so "18" gives 18sp.
            // Float.valueOf throws NumberFormatException on non-numeric text, and nothing here
            // catches it.
            textView.setTextSize(Float.valueOf(textLabelSize));
        }

        if (!StringHelper.isBlank(buttonTextSize)) {
            continueButton.setTextSize(Float.valueOf(buttonTextSize));
        }

        int colorInstBtn = 0;
        try {
            if (!StringHelper.isBlank(instBtnColor)) {
                colorInstBtn = Color.parseColor("#" + instBtnColor);
            }
        } catch (Exception ex) {
            DebugLogger.log("INSTRUCTION", "Unable to parse inst_btn_color " + ex);
        }

        int colorInstBtnTxt = 0;
        try {
            if (!StringHelper.isBlank(instBtnTxtColor)) {
                colorInstBtnTxt = Color.parseColor("#" + instBtnTxtColor);
            }
        } catch (Exception ex) {
            DebugLogger.log("INSTRUCTION", "Unable to parse inst_btn_txt_color " + ex);
        }

        // This one drawable instance becomes the background of the continue button and both hand
        // buttons, so the tint and alpha set on it show on all three.
        Drawable buttonBackground = getResources().getDrawable(R.drawable.round_shape_btn);
        // SRC_ATOP paints the colour only where the rounded shape is already drawn, so the button
        // keeps its outline.
        buttonBackground.setColorFilter(colorInstBtn, PorterDuff.Mode.SRC_ATOP);
        // Example: instBtnAlpha 0.5 gives (int) 127.5, which is 127, about half opacity.
        buttonBackground.setAlpha((int) (instBtnAlpha * 255));
        continueButton.setBackground(buttonBackground);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The analytics event is logged before showNextOrLaunch, because that call may
                // start the capture screen and finish this one.
                if (instructionType.equalsIgnoreCase("FACE_INSTRUCTION")) {
                    AnalyticsManager.getInstance(activity).logSelfieCaptureEvent(AnalyticsEventStatus.IN_PROGRESS,
                            AnalyticsEvents.SelfieCaptureEventDescription.INSTRUCTION_SCREEN_CONTINUE, new HashMap<>());
                } else if (instructionType.equalsIgnoreCase("ID_INSTRUCTION")) {
                    AnalyticsManager.getInstance(activity).logIDCaptureEvent(AnalyticsEventStatus.IN_PROGRESS,
                            AnalyticsEvents.IDCaptureEventDescription.INSTRUCTION_SCREEN_CONTINUE, new HashMap<>());
                }
                showNextOrLaunch();
            }
        });

        leftHandButton.setBackground(buttonBackground);
        // The view alpha multiplies the drawable alpha already set from the same value. At 0.5 the
        // hand buttons therefore show at about a quarter opacity, while continueButton gets only
        // the drawable alpha.
        leftHandButton.setAlpha(instBtnAlpha);
        leftHandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag goes into the shared bundle, which showNextOrLaunch forwards as
                // "FINGER_CAPTURE_BUNDLE".
                instructionBundle.putBoolean("captureLeftHand", true);
                showNextOrLaunch();
            }
        });

        rightHandButton.setBackground(buttonBackground);
        rightHandButton.setAlpha(instBtnAlpha);
        rightHandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instructionBundle.putBoolean("captureLeftHand", false);
                showNextOrLaunch();
            }
        });

        int colorIdOutline = 0;
        try {
            if (!StringHelper.isBlank(idOutlineColor)) {
                colorIdOutline = Color.parseColor("#" + idOutlineColor);
            }
        } catch (Exception ex) {
            DebugLogger.log("INSTRUCTION", "Unable to parse id_outside_outline_color " + ex);
        }

        int colorPreviewBg = 0;
        try {
            if (!StringHelper.isBlank(previewBgColor)) {
                colorPreviewBg = Color.parseColor("#" + previewBgColor);
            }
        } catch (Exception ex) {
            DebugLogger.log("INSTRUCTION", "Unable to parse id_outside_outline_color " + ex);
        }

        // ID and finger screens colour the container with the outline colour, and face screens use
        // the preview background colour. The container alpha also fades every child view,
        // including the text and the buttons.
        if (instructionType.equalsIgnoreCase("ID_INSTRUCTION")) {
            container.setBackgroundColor(colorIdOutline);
            container.setAlpha(idOutlineAlpha);
            continueButton.setVisibility(View.VISIBLE);
            fpLayout.setVisibility(View.GONE);
            continueButton.setText(idContinueText);
        } else if (instructionType.equalsIgnoreCase("FACE_INSTRUCTION")) {
            container.setBackgroundColor(colorPreviewBg);
            container.setAlpha(previewBgAlpha);
            continueButton.setVisibility(View.VISIBLE);
            fpLayout.setVisibility(View.GONE);
            continueButton.setText(faceContinueText);

            // In video mode imageView replaces the GIF view, because cycleFrame draws the frames
            // on imageView.
            if (isForVideo) {
                imageView.setVisibility(View.VISIBLE);
                gifView.setVisibility(View.GONE);
            }
        } else if (instructionType.equalsIgnoreCase("FP_INSTRUCTION")) {
            container.setBackgroundColor(colorIdOutline);
            container.setAlpha(idOutlineAlpha);
            // The finger screen hides continue and shows the two hand buttons instead. Either hand
            // button then leads to the launch.
            continueButton.setVisibility(View.GONE);
            fpLayout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            gifView.setVisibility(View.GONE);
            continueButton.setText(fpContinueText);
        }

        // Replaces the alpha byte of the parsed colour. For example, instBtnTxtAlpha 1.0 gives
        // 255, fully opaque.
        continueButton.setTextColor(ColorUtils.setAlphaComponent(colorInstBtnTxt, (int) (instBtnTxtAlpha * 255)));
        continueButton.setTypeface(typeface, typefaceStyle);

        // queue the instruction step for this type and prepare its animation
        if (instructionType.equalsIgnoreCase("ID_INSTRUCTION")) {
            // The local name hides the field. A caller-supplied id above 0 wins, and otherwise the
            // default ID drawable is used.
            int imageResId = (this.imageResId > 0) ? this.imageResId : R.drawable.id_capture_instruction;
            pendingSteps.add(new InstructionStep(imageResId, idInstructionText));
        } else if (instructionType.equalsIgnoreCase("FACE_INSTRUCTION")) {
            int imageResId = (this.imageResId > 0) ? this.imageResId : R.drawable.face_detection_instruction;
            // The face step shows passiveFaceInstructionText, whether or not video mode is on.
            pendingSteps.add(new InstructionStep(imageResId, passiveFaceInstructionText));

            if (isForVideo) {
                // use scaled or standard frames based on RAM
                if (CommonUtils.getTotalRAMInMB() < 2000) {
                    frame0 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.vid_instruction_0));
                    frame1 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.vid_instruction_1));
                    frame2 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.vid_instruction_2));
                    frame3 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.vid_instruction_3));
                    frame4 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.vid_instruction_4));
                    frame5 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.vid_instruction_5));
                    frame6 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.vid_instruction_6));
                    frame7 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.vid_instruction_7));
                } else {
                    frame0 = ContextCompat.getDrawable(this, R.drawable.vid_instruction_0);
                    frame1 = ContextCompat.getDrawable(this, R.drawable.vid_instruction_1);
                    frame2 = ContextCompat.getDrawable(this, R.drawable.vid_instruction_2);
                    frame3 = ContextCompat.getDrawable(this, R.drawable.vid_instruction_3);
                    frame4 = ContextCompat.getDrawable(this, R.drawable.vid_instruction_4);
                    frame5 = ContextCompat.getDrawable(this, R.drawable.vid_instruction_5);
                    frame6 = ContextCompat.getDrawable(this, R.drawable.vid_instruction_6);
                    frame7 = ContextCompat.getDrawable(this, R.drawable.vid_instruction_7);
                }

                // The no-argument Handler binds to the looper of the current thread, which is the
                // main thread in onCreate. The runnable reposts itself every 500 ms, so the eight
                // frames repeat every 4 seconds until onDestroy clears the handler.
                handler = new Handler();
                final Runnable r = new Runnable() {
                    public void run() {
                        cycleFrame();
                        handler.postDelayed(this, 500);
                    }
                };

                // A zero delay lets frame0 appear as soon as the main queue reaches it, without
                // waiting 500 ms.
                handler.postDelayed(r, 0);
            } else {
                // Without video, the face screen plays the GIF from the app assets in gifView.
                loadGif();
            }
        } else if (instructionType.equalsIgnoreCase("FP_INSTRUCTION")) {
            // finger instruction: animate the eight finger frames
            int imageResId = (this.imageResId > 0) ? this.imageResId : R.drawable.fp_instruction_0;
            // The finger step falls back to the first finger frame as its image, the same drawable
            // the animation starts from.
            pendingSteps.add(new InstructionStep(imageResId, fpInstructionText));

            // The same RAM threshold as the video face frames decides whether the finger frames
            // are scaled.
            if (CommonUtils.getTotalRAMInMB() < 2000) {
                frame0 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_0));
                frame1 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_1));
                frame2 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_2));
                frame3 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_3));
                frame4 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_4));
                frame5 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_5));
                frame6 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_6));
                frame7 = ImageUtils.scaleDrawable(this, ContextCompat.getDrawable(this, R.drawable.fp_instruction_7));
            } else {
                frame0 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_0);
                frame1 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_1);
                frame2 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_2);
                frame3 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_3);
                frame4 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_4);
                frame5 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_5);
                frame6 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_6);
                frame7 = ContextCompat.getDrawable(this, R.drawable.fp_instruction_7);
            }

            // The same self-reposting 500 ms cycle as the video face branch. After this branch the
            // method calls showNextOrLaunch, which consumes the step just queued.
            handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    cycleFrame();
                    handler.postDelayed(this, 500);
                }
            };

            handler.postDelayed(r, 0);
        }

        // show first
        showNextOrLaunch();
    }

    /**
     * The override does not call super, so a back press neither finishes the activity nor returns
     * to the caller.
     */
    @Override
    public void onBackPressed() {
        // block back
    }

    /**
     * Opens the instruction GIF from the app assets and hands the stream to gifView. If opening
     * fails, the stack trace is printed and playGif receives null.
     */
    private void loadGif() {
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open("passive_fd_instruction.gif");
        } catch (IOException e) {
            e.printStackTrace();
        }
        gifView.playGif(inputStream);
    }

    // shows the current animation frame and advances to the next, wrapping after the eighth
    private void cycleFrame() {
        // Trace: when frameIndex is 7, frame7 is shown and the index resets to 0, so the next call
        // shows frame0 again. An index outside 0 to 7 matches no case and changes nothing.
        switch (frameIndex) {
            case 0:
                imageView.setImageDrawable(frame0);
                frameIndex++;
                break;
            case 1:
                imageView.setImageDrawable(frame1);
                frameIndex++;
                break;
            case 2:
                imageView.setImageDrawable(frame2);
                frameIndex++;
                break;
            case 3:
                imageView.setImageDrawable(frame3);
                frameIndex++;
                break;
            case 4:
                imageView.setImageDrawable(frame4);
                frameIndex++;
                break;
            case 5:
                imageView.setImageDrawable(frame5);
                frameIndex++;
                break;
            case 6:
                imageView.setImageDrawable(frame6);
                frameIndex++;
                break;
            case 7:
                imageView.setImageDrawable(frame7);
                frameIndex = 0;
                break;
        }
    }

    // show next instruction step or launch the actual module when no steps remain
    private void showNextOrLaunch() {
        // An empty list means the step has already been shown. bindViews queues exactly one step
        // and then consumes it, so the first tap on continue or a hand button takes this branch.
        if (pendingSteps.isEmpty()) {
            if (instructionType.equalsIgnoreCase("ID_INSTRUCTION")) {
                // The "" default keeps equalsIgnoreCase from running on null when no retry type
                // was given. The match ignores case.
                if (instructionBundle.getString("RETRY_ACTIVITY_TYPE", "").equalsIgnoreCase("SLANT_IMAGE_ACTIVITY")) {
                    Intent intent;
                    if (portraitOrientation) {
                        intent = new Intent(activity, SlantedIdCapturePortraitActivity.class);
                    } else {
                        intent = new Intent(activity, SlantedIdCaptureLandscapeActivity.class);
                    }

                    intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", instructionBundle);
                    activity.startActivity(intent);
                } else {
                    Intent intent;
                    // A static SDK flag chooses the model-based ID capture over the
                    // skip-image-processing screens, and each choice has a portrait and a
                    // landscape variant.
                    if (ImageProcessingSDK.callNewIdDetection) {
                        if (portraitOrientation) {
                            intent = new Intent(activity, IDCaptureModelActivity.class);
                        } else {
                            intent = new Intent(activity, IDCaptureModelLandscapeActivity.class);
                        }
                    } else {
                        if (portraitOrientation) {
                            intent = new Intent(activity, SkipImageProcessingPortraitActivity.class);
                        } else {
                            intent = new Intent(activity, SkipImageProcessingFotoapparat.class);
                        }
                    }

                    // Every ID route passes the bundle under the same key,
                    // "SKIP_IMAGE_PROCESSING_BUNDLE".
                    intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", instructionBundle);
                    activity.startActivity(intent);
                }
            } else if (instructionType.equalsIgnoreCase("FACE_INSTRUCTION")) {
                // There is no default here, so isBlank guards the equals call below. That
                // comparison is case-sensitive, unlike the ID branch.
                String retryActivity = instructionBundle.getString("RETRY_ACTIVITY_TYPE");
                Intent faceDetection;

                if (!StringHelper.isBlank(retryActivity) && retryActivity.equals("NEW_FD_ACTIVITY")) {
                    if (portraitOrientation) {
                        faceDetection = new Intent(activity, PassiveFaceDetectionActivity.class);
                        // Both passive face orientations request the LivenessPrediction capture
                        // mode.
                        faceDetection.putExtra("APP_MODE", com.fenmevia.passivefacedetection.FaceProcessor.CaptureMode.LivenessPrediction);
                    } else {
                        faceDetection = new Intent(activity, PassiveFaceDetectionLandscapeActivity.class);
                        faceDetection.putExtra("APP_MODE", com.fenmevia.passivefacedetection.FaceProcessor.CaptureMode.LivenessPrediction);
                    }
                } else {
                    // Any other or missing retry type falls back to the OpenCV face detection
                    // screen.
                    faceDetection = new Intent(activity, FaceDetectionOpenCVFotoapparat.class);
                }

                faceDetection.putExtra("FACE_DETECTION_BUNDLE", instructionBundle);
                activity.startActivity(faceDetection);
            } else if (instructionType.equalsIgnoreCase("FP_INSTRUCTION")) {
                // The bundle carries the captureLeftHand flag that the tapped hand button set.
                Intent fingerCapture = new Intent(activity, FingerDetectionModelActivity.class);
                fingerCapture.putExtra("FINGER_CAPTURE_BUNDLE", instructionBundle);
                activity.startActivity(fingerCapture);
            }

            // finish runs for every type, including one that matches no branch and so launches
            // nothing. This removes the instruction screen from the back stack behind the capture
            // screen.
            finish();
        } else {
            // consume next step
            InstructionStep nextStep = (InstructionStep) pendingSteps.get(0);
            // The step image always goes to gifView, even in video and finger modes where gifView
            // is hidden and imageView shows the frames.
            gifView.setImageResource(nextStep.resId);
            textView.setText(nextStep.text);
            // Removed only after it is displayed, so the next call sees an empty list and launches
            // the capture activity.
            pendingSteps.remove(0);
        }
    }
}
