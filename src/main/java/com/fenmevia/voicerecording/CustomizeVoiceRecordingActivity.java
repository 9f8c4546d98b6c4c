/*
 * Records a voice clip on a background RecordingTask, then lets the user play, pause, stop, record
 * again, delete or save it, with colours, sizes, position and timing taken from a "voiceBundle"
 * intent extra. onCreate asks for RECORD_AUDIO, and setupViews runs only once that permission is
 * held: it finds the views, loads labels, applies the bundle, wires the listeners, resets state
 * and, with auto play on, starts recording. The record button's tag holds a RecordingAction code,
 * and its click handler switches on that code, so every state method sets the icon and the tag
 * together. Playback uses a MediaPlayer paired with a CountdownTask, and both share the static
 * CountdownTask.savedSeconds to pause and resume. Saving reports the result to the SDK listener
 * and starts VoiceUploadTask, which builds request XML, encrypts it and posts it to serverUrl.
 */
package com.fenmevia.voicerecording;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenmevia.appit.Constants;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VoiceRecordingListener;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.LanguageUtils;
import com.fenmevia.videorecording.VideoData;
import com.belralor.com.AesEncryptor;
import com.belralor.com.CountdownTask;
import com.belralor.com.DebugLogger;
import com.belralor.com.FileUtils;
import com.belralor.com.FormKeyManager;
import com.belralor.com.GenerateTokenTask;
import com.belralor.com.ImageUtils2;
import com.belralor.com.HttpRequester;
import com.belralor.com.StringHelper;

import java.io.File;
import java.util.HashMap;
import java.util.function.Function;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Records a voice clip with caller-styled controls, lets the user play, pause, redo or delete it,
 * and reports the result through the SDK listener. Saving also uploads the clip.
 * RecordingTask delivers the finished recording through onVoiceRecordingFinish.
 */
public class CustomizeVoiceRecordingActivity extends AppCompatActivity implements RecordingTask.RecordingListener {
    /**
     * Path of the finished recording, set by onVoiceRecordingFinish and cleared to "" by
     * resetRecording; a blank value makes playRecording show a toast instead of playing, and
     * buildRequestXml reads the file at this path.
     */
    private String filePath;
    private String voiceButtonColor, backgroundColor;
    /**
     * Alphas come from the bundle and default to 1.0, fully opaque.
     */
    private float voiceButtonAlpha, backgroundAlpha, textLabelAlpha, titleLabelAlpha;
    private Bundle voiceBundle;
    /**
     * Timing and the three sizes are kept as strings and parsed with Integer.valueOf in
     * applyBundle, so a value such as "18.5" throws NumberFormatException there.
     */
    private String timing, displayPosition, textLabelColor, titleLabelColor, titleLabelSize, textLabelSize, counterLabelSize;
    private boolean autoPlay = true, titleLabelTop = true;
    /**
     * A colour value left at 0, because its hex string was blank or failed to parse, is applied as
     * transparent black. recordingTime starts at 15, but applyBundle always replaces it.
     */
    private int playColorValue = 0, backgroundColorValue = 0, textLabelColorValue = 0, titleLabelColorValue = 0, recordingTime = 15;
    private String headerLabel, startLabel, playLabel, pauseLabel, stopLabel, deleteLabel, saveLabel, retryLabel;

    /**
     * Each code is stored as the record button's tag, and the click handler switches on the raw
     * ints 1 to 5, so renumbering a constant changes which branch a click takes.
     */
    private enum RecordingAction {
        RECORDING_START(1), RECORDING_STOP(2), RECORDING_PLAY(3), RECORDING_PAUSE(4), RECORDING_DELETE(5);

        private int code;

        private RecordingAction(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    private String outputPath = Constants.ID_VALIDATION_PATH + File.separator + "voice_recording.mp3";

    /**
     * Created in playRecording and released in onPause, or in showStoppedState if it is playing;
     * while it is null, the next play builds a fresh player that starts from the beginning.
     */
    private MediaPlayer mediaPlayer;

    private ImageView playImage;
    private ImageView stopImage;
    private ImageView pauseImage;
    private ImageView micImage;
    private ImageView recordButton;
    private ImageView reRecordButton;
    private ImageView deleteButton;
    private ImageView doneButton;
    private TextView minuteText;
    private TextView secondText;
    private TextView statusText;
    private TextView minuteRerecordingText;
    private TextView secondRerecordingText;

    /**
     * Result map from RecordingTask; non-null only after a recording finished with a FILEPATH
     * entry, and the done button tests it to choose SUCCESS or an error status.
     */
    private HashMap resultData;

    private LinearLayout recordingLayout;
    private LinearLayout rerecordingLayout;
    private LinearLayout playLayout;
    private LinearLayout pauseLayout;
    /**
     * The current recording; startRecording refuses to start another while this one exists and is
     * not stopped.
     */
    private RecordingTask recordingTask;
    private CountdownTask countdownTask;
    private TextView headerText, footerText, playText, stopText, deleteText, saveText, replayText, timeSeparator, pauseText, timeSeparatorRerecording;
    /**
     * Credentials and identifiers for the upload, read from intent extras in onCreate; each keeps
     * "" when its extra is absent.
     */
    String environment = "";
    String loginId = "";
    String password = "";
    String applicationCode = "";
    String serverUrl = "";
    String formKey = "";
    String merchantId = "";
    String productId = "";
    String productName = "";
    String extraParam = "";
    String additionalDataJson = "";
    private static final int PERMISSION_REQUEST_CODE_AUDIO = 0;


    /**
     * The intent extras are read after the permission branch, so they are filled in even while the
     * permission dialog is showing. Any upload happens only on a later save click.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language is set before setContentView, so it is already changed when the layout is
        // inflated.
        LanguageUtils.updateLanguage(getBaseContext(), ImageProcessingSDK.getLanguage());
        setContentView(R.layout.customize_voice_recording_layout);
        getSupportActionBar().hide();
        CommonUtils.markStartTime();
        // Without the permission, setupViews is deferred to onRequestPermissionsResult, so none of
        // the view fields are set until the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSION_REQUEST_CODE_AUDIO);
        } else {
            setupViews();
        }
        if (getIntent().hasExtra("Environment")) {
            environment = getIntent().getStringExtra("Environment");
        }

        if (getIntent().hasExtra("loginId")) {
            loginId = getIntent().getStringExtra("loginId");
        }
        if (getIntent().hasExtra("password")) {
            password = getIntent().getStringExtra("password");

        }
            if (getIntent().hasExtra("applicationCode")) {
            applicationCode = getIntent().getStringExtra("applicationCode");

        }
        if (getIntent().hasExtra("merchantId")) {
            merchantId = getIntent().getStringExtra("merchantId");

        }

        if (getIntent().hasExtra("productId")) {
            productId = getIntent().getStringExtra("productId");

        }
        if (getIntent().hasExtra("productName")) {
            productName = getIntent().getStringExtra("productName");
        }

        if (getIntent().hasExtra("IDServerUrl")) {
            serverUrl = getIntent().getStringExtra("IDServerUrl");
        }

        if (getIntent().hasExtra("additionalDataJSON")) {
            additionalDataJson = getIntent().getStringExtra("additionalDataJSON");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * A grant runs the view setup that onCreate skipped. A refusal reports PERMISSION_NOT_GRANTED
     * and closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE_AUDIO) {
            // An empty result array, which happens when the request is interrupted, is treated as
            // a refusal.
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupViews();
                } else {

                    // The SDK's image processing listener is preferred when it exists; otherwise
                    // the general SDK listener is cast to VoiceRecordingListener. resultData is
                    // still null here because no recording has run.
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVoiceRecordingFinished(resultData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                    else
                        ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(resultData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                    finish();
                }
            }
        }
    }

    /**
     * With back ignored, the screen closes itself only through delete, save, or a refused
     * permission.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * Called by RecordingTask when a recording ends. It switches to the completed stopped state,
     * which copies the final timer and shows save, delete and retry. Data is kept only when it
     * carries FILEPATH; otherwise the path and result are cleared, so a later save reports
     * SOME_ERROR_OCCURRED.
     */
    @Override
    public void onVoiceRecordingFinish(HashMap data) {
        showStoppedState(true);
        if (data != null && data.containsKey("FILEPATH")) {
            filePath = (String) data.get("FILEPATH");
            resultData = data;
        } else {
            filePath = "";
            resultData = null;
        }
    }

    /**
     * Each label uses the SDK's override for its key when that override is non-blank, and
     * otherwise the packaged string resource. This must run before applyBundle, which copies these
     * labels into the views.
     */
    private void loadLabels() {
        headerLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("voice_title_label_message")) ? ImageProcessingSDK.getLabelForKey("voice_title_label_message") : getString(R.string.voice_title_label_message);
        startLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("voice_start")) ? ImageProcessingSDK.getLabelForKey("voice_start") : getString(R.string.voice_start);
        playLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("voice_play")) ? ImageProcessingSDK.getLabelForKey("voice_play") : getString(R.string.voice_play);
        pauseLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("voice_pause")) ? ImageProcessingSDK.getLabelForKey("voice_pause") : getString(R.string.voice_pause);
        stopLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("voice_stop")) ? ImageProcessingSDK.getLabelForKey("voice_stop") : getString(R.string.voice_stop);
        deleteLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("voice_delete")) ? ImageProcessingSDK.getLabelForKey("voice_delete") : getString(R.string.voice_delete);
        saveLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("voice_save")) ? ImageProcessingSDK.getLabelForKey("voice_save") : getString(R.string.voice_save);
        retryLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("voice_retry")) ? ImageProcessingSDK.getLabelForKey("voice_retry") : getString(R.string.voice_retry);
    }

    /**
     * The "voiceBundle" extra must be present: getBundleExtra gives null without it, and the first
     * getString call then throws. All view fields must already be found, since this method styles
     * them.
     */
    private void applyBundle() {
        voiceBundle = this.getIntent().getBundleExtra("voiceBundle");
        voiceButtonColor = voiceBundle.getString("voiceButtonColor", "FFFFFF");
        voiceButtonAlpha = voiceBundle.getFloat("voiceButtonColorAlpha", 1.0f);
        backgroundColor = voiceBundle.getString("voiceBackgroundColor", "F2F7FA");
        backgroundAlpha = voiceBundle.getFloat("voiceBackgroundColorAlpha", 1.0f);
        timing = voiceBundle.getString("timing", "15");
        displayPosition = voiceBundle.getString("voiceDisplayPosition", "Center");
        autoPlay = voiceBundle.getBoolean("voiceAutoPlay", true);
        titleLabelTop = voiceBundle.getBoolean("voiceTitleLabelTop", true);
        textLabelColor = voiceBundle.getString("voiceTextLabelColor", "000000");
        textLabelAlpha = voiceBundle.getFloat("voiceTextLabelColorAlpha", 1.0f);
        titleLabelColor = voiceBundle.getString("voiceTitleLabelColor", "FFFFFF");
        titleLabelAlpha = voiceBundle.getFloat("voiceTitleLabelColorAlpha", 1.0f);
        titleLabelSize = voiceBundle.getString("voiceTitleLabelSize", "18");
        textLabelSize = voiceBundle.getString("voiceTextLabelSize", "16");
        counterLabelSize = voiceBundle.getString("voiceCounterLabelSize", "40");

        // On the two listed models, one is added to the configured timing, so "15" becomes a
        // recordingTime of 16; other devices use the value as given.
        if (Build.MODEL.equalsIgnoreCase("Nexus 6") || Build.MODEL.equalsIgnoreCase("SM-T813")) {
            recordingTime = Integer.valueOf(timing) + 1;
        } else {
            recordingTime = Integer.valueOf(timing);
        }

        // Colours are hex strings without a leading '#', which is added here, so "F2F7FA" parses
        // as "#F2F7FA". A malformed string throws IllegalArgumentException, which is logged, and
        // the value stays 0.
        try {
            if (!StringHelper.isBlank(voiceButtonColor))
                playColorValue = Color.parseColor("#" + voiceButtonColor);
        } catch (Exception e) {
            DebugLogger.log("VoiceRecordingActivity", "Unable to parse playButtonColor " + e);
        }

        try {
            if (!StringHelper.isBlank(backgroundColor))
                backgroundColorValue = Color.parseColor("#" + backgroundColor);
        } catch (Exception e) {
            DebugLogger.log("VoiceRecordingActivity", "Unable to parse backgroundColor " + e);
        }

        try {
            if (!StringHelper.isBlank(textLabelColor))
                textLabelColorValue = Color.parseColor("#" + textLabelColor);
        } catch (Exception e) {
            DebugLogger.log("VoiceRecordingActivity", "Unable to parse textLabelColor " + e);
        }

        try {
            if (!StringHelper.isBlank(titleLabelColor))
                titleLabelColorValue = Color.parseColor("#" + titleLabelColor);
        } catch (Exception e) {
            DebugLogger.log("VoiceRecordingActivity", "Unable to parse titleLabelColor " + e);
        }

        // All buttons share one tint and alpha. The header and footer take the title colour, and
        // every other label and timer digit takes the text colour.
        playImage.setColorFilter(playColorValue);
        playImage.setAlpha(voiceButtonAlpha);

        stopImage.setColorFilter(playColorValue);
        stopImage.setAlpha(voiceButtonAlpha);

        recordButton.setColorFilter(playColorValue);
        recordButton.setAlpha(voiceButtonAlpha);

        reRecordButton.setColorFilter(playColorValue);
        reRecordButton.setAlpha(voiceButtonAlpha);

        deleteButton.setColorFilter(playColorValue);
        deleteButton.setAlpha(voiceButtonAlpha);

        doneButton.setColorFilter(playColorValue);
        doneButton.setAlpha(voiceButtonAlpha);

        pauseImage.setColorFilter(playColorValue);
        pauseImage.setAlpha(voiceButtonAlpha);

        headerText.setTextColor(titleLabelColorValue);
        headerText.setAlpha(titleLabelAlpha);

        footerText.setTextColor(titleLabelColorValue);
        footerText.setAlpha(titleLabelAlpha);

        statusText.setTextColor(textLabelColorValue);
        statusText.setAlpha(textLabelAlpha);

        playText.setTextColor(textLabelColorValue);
        playText.setAlpha(textLabelAlpha);

        pauseText.setTextColor(textLabelColorValue);
        pauseText.setAlpha(textLabelAlpha);

        stopText.setTextColor(textLabelColorValue);
        stopText.setAlpha(textLabelAlpha);

        deleteText.setTextColor(textLabelColorValue);
        deleteText.setAlpha(textLabelAlpha);

        saveText.setTextColor(textLabelColorValue);
        saveText.setAlpha(textLabelAlpha);

        replayText.setTextColor(textLabelColorValue);
        replayText.setAlpha(textLabelAlpha);

        minuteRerecordingText.setTextColor(textLabelColorValue);
        minuteRerecordingText.setAlpha(textLabelAlpha);

        secondRerecordingText.setTextColor(textLabelColorValue);
        secondRerecordingText.setAlpha(textLabelAlpha);

        minuteText.setTextColor(textLabelColorValue);
        minuteText.setAlpha(textLabelAlpha);

        secondText.setTextColor(textLabelColorValue);
        secondText.setAlpha(textLabelAlpha);

        timeSeparator.setTextColor(textLabelColorValue);
        timeSeparator.setAlpha(textLabelAlpha);

        timeSeparatorRerecording.setTextColor(textLabelColorValue);
        timeSeparatorRerecording.setAlpha(textLabelAlpha);

        // Both the recording and rerecording panels get the same placement.
        alignView(recordingLayout, displayPosition);
        alignView(rerecordingLayout, displayPosition);

        // Each size string is parsed as an integer and passed to setTextSize(float), which Android
        // treats as scaled pixels, so "40" gives 40sp digits.
        minuteText.setTextSize(Integer.valueOf(counterLabelSize));
        secondText.setTextSize(Integer.valueOf(counterLabelSize));
        minuteRerecordingText.setTextSize(Integer.valueOf(counterLabelSize));
        secondRerecordingText.setTextSize(Integer.valueOf(counterLabelSize));
        timeSeparator.setTextSize(Integer.valueOf(counterLabelSize));
        timeSeparatorRerecording.setTextSize(Integer.valueOf(counterLabelSize));

        headerText.setTextSize(Integer.valueOf(titleLabelSize));
        footerText.setTextSize(Integer.valueOf(titleLabelSize));

        statusText.setTextSize(Integer.valueOf(textLabelSize));
        playText.setTextSize(Integer.valueOf(textLabelSize));
        stopText.setTextSize(Integer.valueOf(textLabelSize));
        deleteText.setTextSize(Integer.valueOf(textLabelSize));
        saveText.setTextSize(Integer.valueOf(textLabelSize));
        replayText.setTextSize(Integer.valueOf(textLabelSize));
        pauseText.setTextSize(Integer.valueOf(textLabelSize));

        // Header and footer carry the same title text below, and only one of them is shown, chosen
        // by voiceTitleLabelTop.
        if (titleLabelTop) {
            headerText.setVisibility(View.VISIBLE);
            footerText.setVisibility(View.GONE);
        } else {
            headerText.setVisibility(View.GONE);
            footerText.setVisibility(View.VISIBLE);
        }

        // Each panel gets its own drawable, with the same fill and a corner radius of 15 pixels.
        // The alpha is set on the layout, so it fades the panel's children as well.
        GradientDrawable content = new GradientDrawable();
        content.setShape(GradientDrawable.RECTANGLE);
        content.setColor(backgroundColorValue);
        content.setCornerRadius(15);

        recordingLayout.setBackgroundDrawable(content);
        recordingLayout.setAlpha(backgroundAlpha);

        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setShape(GradientDrawable.RECTANGLE);
        bgShape.setColor(backgroundColorValue);
        bgShape.setCornerRadius(15);

        rerecordingLayout.setBackgroundDrawable(bgShape);
        rerecordingLayout.setAlpha(backgroundAlpha);

        headerText.setText(headerLabel);
        footerText.setText(headerLabel);
        playText.setText(playLabel);
        stopText.setText(stopLabel);
        deleteText.setText(deleteLabel);
        saveText.setText(saveLabel);
        replayText.setText(retryLabel);
        pauseText.setText(pauseLabel);
        statusText.setText(startLabel);
    }

    /**
     * Tag 4 makes the next record button click call playRecording(true). The player is paused, not
     * released, so resuming continues from the same position unless onPause has released it in
     * between.
     */
    private void showPausedState() {
        recordButton.setImageResource(R.drawable.voice_play);
        recordButton.setTag(RecordingAction.RECORDING_PAUSE.getCode());
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        statusText.setText(startLabel);
        recordingLayout.setVisibility(View.GONE);
        rerecordingLayout.setVisibility(View.VISIBLE);
        playImage.setImageResource(R.drawable.voice_play);
        pauseLayout.setVisibility(View.GONE);
        playLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A task that exists but is stopped, or no task at all, lets a new recording begin. Tag 1
     * makes the next record button click call showStoppedState(false), which stops this task. The
     * task runs on the thread pool executor rather than AsyncTask's serial default, so it does not
     * queue behind a CountdownTask started with execute().
     */
    private void startRecording() {
        if (recordingTask != null && !recordingTask.isStopped()) {
            Toast.makeText(CustomizeVoiceRecordingActivity.this, getString(R.string.voice_record_already_running_msg), Toast.LENGTH_LONG).show();
        } else {
            recordButton.setImageResource(R.drawable.voice_stop);
            recordButton.setTag(RecordingAction.RECORDING_START.getCode());
            statusText.setText(stopLabel);
            recordingLayout.setVisibility(View.VISIBLE);
            rerecordingLayout.setVisibility(View.GONE);
            recordingTask = new RecordingTask(CustomizeVoiceRecordingActivity.this, recordingTime, this);
            recordingTask.setDisplayViews(minuteText, secondText);
            recordingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Order matters here: the views must be found before loadLabels and applyBundle use them, and
     * resetRecording must set tag 5 before any click arrives or startRecording sets tag 1. Without
     * auto play, the first record button click starts recording through tag 5.
     */
    private void setupViews() {
        recordingLayout = (LinearLayout) findViewById(R.id.linear_layout_recording);
        rerecordingLayout = (LinearLayout) findViewById(R.id.linear_layout_rerecording_view);
        playLayout = (LinearLayout) findViewById(R.id.layout_play);
        pauseLayout = (LinearLayout) findViewById(R.id.layout_pause);
        recordButton = (ImageView) findViewById(R.id.recording_button);
        reRecordButton = (ImageView) findViewById(R.id.re_record_button);
        deleteButton = (ImageView) findViewById(R.id.delete_recording_button);
        doneButton = (ImageView) findViewById(R.id.done_button);
        minuteText = (TextView) findViewById(R.id.minute);
        secondText = (TextView) findViewById(R.id.second);
        playImage = (ImageView) findViewById(R.id.image_view_play);
        stopImage = (ImageView) findViewById(R.id.image_view_stop);
        pauseImage = (ImageView) findViewById(R.id.image_view_pause);
        micImage = (ImageView) findViewById(R.id.image_view_mic);
        statusText = (TextView) findViewById(R.id.text_view_recording_status);
        minuteRerecordingText = (TextView) findViewById(R.id.minute_rerecording_view);
        secondRerecordingText = (TextView) findViewById(R.id.second_rerecording_view);
        headerText = (TextView) findViewById(R.id.text_view_header);
        footerText = (TextView) findViewById(R.id.text_view_footer);
        playText = (TextView) findViewById(R.id.text_view_play);
        stopText = (TextView) findViewById(R.id.text_view_stop);
        deleteText = (TextView) findViewById(R.id.text_view_delete);
        saveText = (TextView) findViewById(R.id.text_view_save);
        replayText = (TextView) findViewById(R.id.text_view_replay);
        timeSeparator = (TextView) findViewById(R.id.time_separator);
        pauseText = (TextView) findViewById(R.id.text_view_pause);
        timeSeparatorRerecording = (TextView) findViewById(R.id.time_separator_rerecording_view);

        loadLabels();

        applyBundle();

        // The recorded length shown on the recording timer becomes the countdown target through
        // CountdownTask.toTotalSeconds. A nonzero savedSeconds, left from an earlier pause,
        // resumes both the countdown and the player; otherwise both start from zero with a fresh
        // player.
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minuteRerecordingText.setText("00");
                secondRerecordingText.setText("00");
                reRecordButton.setEnabled(true);
                // The timer texts must hold integers; they read "00" after a reset, and
                // RecordingTask updates them while recording.
                String timeSeconds = CountdownTask.toTotalSeconds(Integer.valueOf(minuteText.getText().toString()), Integer.valueOf(secondText.getText().toString()));
                if (CountdownTask.savedSeconds != 0) {
                    countdownTask = new CountdownTask(CustomizeVoiceRecordingActivity.this, CountdownTask.savedSeconds, Integer.parseInt(timeSeconds));
                    playRecording(true);
                } else {
                    countdownTask = new CountdownTask(CustomizeVoiceRecordingActivity.this, 0, Integer.valueOf(timeSeconds));
                    playRecording(false);
                }
                countdownTask.setDisplayViews(minuteRerecordingText, secondRerecordingText);
                countdownTask.execute();
            }
        });

        // savedSeconds is not reset here, unlike in stop and completion, so the next play click
        // takes the resume branch when it is nonzero.
        pauseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countdownTask != null) {
                    countdownTask.cancel(true);
                    countdownTask.stopCountdown();
                }
                reRecordButton.setEnabled(true);
                showPausedState();
            }
        });

        // showStoppedState(false) stops and releases the player only while it is playing, and
        // resetting savedSeconds makes the next play click start from zero.
        stopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countdownTask != null) {
                    countdownTask.cancel(true);
                    countdownTask.stopCountdown();
                }
                showStoppedState(false);
                CountdownTask.savedSeconds = 0;
                reRecordButton.setEnabled(true);
                minuteRerecordingText.setText("00");
                secondRerecordingText.setText("00");
                playLayout.setVisibility(View.VISIBLE);
                pauseLayout.setVisibility(View.GONE);
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is unboxed to int, so it must have been set first; resetRecording does
                // this during setup. The codes are set as follows: 1 by startRecording, 2 by the
                // completed stopped state, 3 by playRecording, 4 by showPausedState and 5 by
                // resetRecording.
                int button = (int) recordButton.getTag();

                switch (button) {
                    case 1:     // Stop Button
                        showStoppedState(false);
                        break;

                    case 2:     // Play Button
                        playRecording(false);
                        break;

                    case 3:     // Pause Button
                        showPausedState();
                        break;

                    case 4:     // Resume Button
                        playRecording(true);
                        break;

                    case 5:     // Start Recording Button
                        startRecording();
                        break;
                }
            }
        });

        reRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting clears the path and result and sets tag 5. With auto play a new
                // recording starts at once; otherwise the recording panel waits for a record
                // button click.
                resetRecording();
                if (autoPlay) {
                    startRecording();
                }

                rerecordingLayout.setVisibility(View.GONE);
                recordingLayout.setVisibility(View.VISIBLE);
                if (countdownTask != null) {
                    countdownTask.stopCountdown();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling reports OPERATION_CANCEL with an empty map, not null, and then closes
                // the screen.
                resetRecording();
                if (countdownTask != null) {
                    countdownTask.stopCountdown();
                }
                CountdownTask.savedSeconds = 0;
                if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVoiceRecordingFinished(new HashMap(), ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                else
                    ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(new HashMap(), ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                finish();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The upload runs in the background and is not awaited: SUCCESS is reported and
                // the activity finishes right away, whatever the upload's outcome. Without a
                // result, SOME_ERROR_OCCURRED is reported with null data.
                if (resultData != null) {
                    new VoiceUploadTask().execute();
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVoiceRecordingFinished(resultData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    else
                        ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(resultData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));

                } else {
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVoiceRecordingFinished(resultData, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                    else
                        ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(resultData, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                }
                finish();
            }
        });

        // This sets the initial tag of 5 that the record button handler needs before any click.
        resetRecording();

        // If auto play set, start right away
        if (autoPlay) {
            startRecording();
        }
    }

    /**
     * The view's layout params are cast to RelativeLayout.LayoutParams, so its parent must be a
     * RelativeLayout. "Top" and "Bottom" match in any case; any other value, including the default
     * "Center", centres the view.
     */
    private void alignView(View view, String position) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                view.getLayoutParams();

        if (position.equalsIgnoreCase("Top")) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else if (position.equalsIgnoreCase("Bottom")) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * Reads the recording at filePath as Base64, strips CR and LF runs, and stores the result in
     * the static VoiceRecordingActivity.voiceData. If reading throws, the assignment does not
     * happen and voiceData keeps its previous value. The voice JSON, the barcode XML, the
     * additional data and an optional location are then wrapped in a fixed element structure.
     */
    protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId, String productId, String productName, String additionalDataJSON) {
        String additionalDataXml = CommonUtils.getAdditionDataXMLNode(additionalDataJSON, loginId, merchantId, this);
        try {
            if (!StringHelper.isBlank(VoiceRecordingActivity.voiceData = FileUtils.fileToBase64(new File(filePath)))) {
                VoiceRecordingActivity.voiceData = VoiceRecordingActivity.voiceData.replaceAll("[\r\n]+", "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The form key also appears in the FormKey element below; onPreExecute calls the same
        // getter earlier, on the UI thread.
        String voiceJson = ImageUtils2.buildVoiceUploadJson(VoiceRecordingActivity.voiceData, FormKeyManager.getOrCreateFormKeyV3());
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<ThirdPartyFormUpdateRQ>");
        xmlBuilder.append("<Security_Data>");
        xmlBuilder.append("<Unique_Data>");
        xmlBuilder.append("<Login_Data>");
        // Values are XML-escaped, so markup characters in them stay text.
        xmlBuilder.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>");
        xmlBuilder.append("<Application_Code>" + StringEscapeUtils.escapeXml10(applicationCode) + "</Application_Code>");
        xmlBuilder.append("</Login_Data>");
        xmlBuilder.append("</Unique_Data>");
        xmlBuilder.append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>");
        xmlBuilder.append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>");
        xmlBuilder.append(GenerateTokenTask.buildAuthTokenXml());
        xmlBuilder.append("</Security_Data>");
        xmlBuilder.append("<FormDetails>");
        xmlBuilder.append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>");
        xmlBuilder.append("<ProductId>" + StringEscapeUtils.escapeXml10(productId) + "</ProductId>");
        // productName is used as a raw element name around the processing block, so it must be a
        // valid XML name for the document to stay well formed.
        xmlBuilder.append("<" + productName + ">");
        xmlBuilder.append("<IDmission_Image_Processing>");
        xmlBuilder.append(BarcodeScanActivity.buildBarcodeXml());
        xmlBuilder.append("<Additional_Data>");
        xmlBuilder.append(additionalDataXml);
        xmlBuilder.append("</Additional_Data>");
        xmlBuilder.append("<Biometric_Information>");
        xmlBuilder.append("<Voice_Data>" + voiceJson + "</Voice_Data>");
        xmlBuilder.append("</Biometric_Information>");
        xmlBuilder.append("</IDmission_Image_Processing>");
        xmlBuilder.append("</" + productName + ">");
        // Transition and search name are fixed values that mark the submitted form as a draft.
        xmlBuilder.append("<Transition><Name>Draft</Name></Transition>");
        xmlBuilder.append("<SearchName>IDS_DRAFT</SearchName>");
        // Location is sent only when both coordinates are present and nonzero. For example, a
        // latitude of "0.7" is kept, while "0" leaves the whole GeoLocationDetail block out. A
        // non-numeric coordinate throws NumberFormatException, which reaches the caller's catch.
        if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit()) && Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0 && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
            xmlBuilder.append("<GeoLocationDetail>");
            xmlBuilder.append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>");
            xmlBuilder.append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>");
            xmlBuilder.append("</GeoLocationDetail>");
        }
        xmlBuilder.append("</FormDetails>");
        xmlBuilder.append("</ThirdPartyFormUpdateRQ>");
        return xmlBuilder.toString();
    }

    /**
     * onPreExecute runs on the UI thread before doInBackground, so the form key getter is called
     * there first. doInBackground builds the XML, passes it through the encrypting function and
     * sends it to serverUrl. Exceptions are printed and the task always returns null.
     */
    private class VoiceUploadTask extends AsyncTask<String, Void, String> {
        long ts;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ts = System.currentTimeMillis();
            FormKeyManager.getOrCreateFormKeyV3();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String requestXml = buildRequestXml(loginId, applicationCode, password, merchantId, productId, productName, additionalDataJson);
                HttpRequester httpRequester = new HttpRequester(true);
                // The request XML is encrypted before it is sent
                String response = httpRequester.sendRequest(new Function<String, String>() {
                    @Override
                    public String apply(String request) {
                        // A null or empty request is returned unchanged. If encryption throws, an
                        // empty string is returned and passed to sendRequest instead of the plain
                        // XML.
                        if (request != null && !request.isEmpty()) {
                            AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                            try {
                                return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), request.getBytes("UTF-8"));

                            } catch (Exception e) {
                                e.printStackTrace();
                                return "";
                            }
                        }
                        return request;
                    }
                }.apply(requestXml), serverUrl);
                StringHelper.isBlank(response);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Tag 3 makes the next record button click pause playback, and retry is disabled until
     * playback pauses, stops or completes. The panels switch to the playing state before filePath
     * is checked, so a blank path shows the toast while the pause control is visible. When not
     * resuming, or when no player exists, any old player is released and a new one is created for
     * the file.
     */
    private void playRecording(boolean isResume) {
        recordButton.setImageResource(R.drawable.voice_pause);
        recordButton.setTag(RecordingAction.RECORDING_PLAY.getCode());
        reRecordButton.setEnabled(false);
        statusText.setText(playLabel);

        recordingLayout.setVisibility(View.GONE);
        rerecordingLayout.setVisibility(View.VISIBLE);
        playLayout.setVisibility(View.GONE);
        pauseLayout.setVisibility(View.VISIBLE);

        if (!StringHelper.isBlank(filePath)) {
            if (mediaPlayer == null || !isResume) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = MediaPlayer.create(this, Uri.parse(filePath));
            }
            // On completion the tag becomes 2 through showStoppedState(true), and savedSeconds is
            // cleared so the next play starts at zero. The player has already finished, so
            // isPlaying is false and showStoppedState leaves it allocated; the next non-resume
            // play or onPause releases it.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    showStoppedState(true);
                    pauseLayout.setVisibility(View.GONE);
                    playLayout.setVisibility(View.VISIBLE);
                    if (countdownTask != null) {
                        countdownTask.cancel(true);
                    }
                    CountdownTask.savedSeconds = 0;
                    reRecordButton.setEnabled(true);
                }
            });
            mediaPlayer.start();
            Log.d("SDK", "Voice Recording Duration: " + mediaPlayer.getDuration());
        } else {
            Toast.makeText(CustomizeVoiceRecordingActivity.this, getString(R.string.unable_to_record_audio), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tag 5 makes the next record button click start a recording. Both timers read "00", and the
     * path, result and savedSeconds are cleared. The player and the recording task are left as
     * they are.
     */
    private void resetRecording() {
        recordButton.setImageResource(R.drawable.voice_play);
        recordButton.setTag(RecordingAction.RECORDING_DELETE.getCode());
        minuteText.setText("00");
        secondText.setText("00");
        minuteRerecordingText.setText("00");
        secondRerecordingText.setText("00");
        filePath = "";
        resultData = null;
        CountdownTask.savedSeconds = 0;
    }

    /**
     * With completed true, the rerecording panel is shown with tag 2, and its timer takes the
     * final recording time. With false, only the stopping below happens. The task's stopped flag
     * is always set, which is what startRecording checks. The player is stopped and released only
     * while it is playing, so a paused player stays allocated.
     */
    private void showStoppedState(boolean completed) {
        if (completed) {
            recordButton.setImageResource(R.drawable.voice_play);
            recordButton.setTag(RecordingAction.RECORDING_STOP.getCode());
            deleteButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.VISIBLE);
            reRecordButton.setVisibility(View.VISIBLE);
            statusText.setText(startLabel);
            recordingLayout.setVisibility(View.GONE);
            rerecordingLayout.setVisibility(View.VISIBLE);
            minuteRerecordingText.setText(minuteText.getText().toString());
            secondRerecordingText.setText(secondText.getText().toString());
        }
        if (recordingTask != null) {
            recordingTask.setStopped(true);
        }
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            } catch (Exception ex) {
                Log.d("SDK", "Voice Recording stop: " + ex);
            }
        }
    }

}
