/*
 * Runs an audio capture screen that records with a RecordingTask, plays the result back with a
 * MediaPlayer, and reports the outcome to whichever SDK listener is registered. Setup starts only
 * after RECORD_AUDIO is granted, either at once in onCreate or later in
 * onRequestPermissionsResult; both paths go through initViews, which styles the screen from the
 * "voiceBundle" extra and wires the buttons. RecordingTask drives the main minute/second counter
 * and calls back onVoiceRecordingFinish with the file path. CountdownTask drives the playback
 * counter, and its static savedSeconds is shared state that play, pause, resume, stop and delete
 * all read or clear. The screen closes only through delete, save or a refused permission, each of
 * which reports a status code before finish().
 */
package com.fenmevia.voicerecording;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VoiceRecordingListener;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.LanguageUtils;
import com.belralor.com.DebugLogger;
import com.belralor.com.FileUtils;
import com.belralor.com.StringHelper;
import com.belralor.com.CountdownTask;

import java.io.File;
import java.util.HashMap;

public class VoiceRecordingScreenActivity extends AppCompatActivity implements RecordingTask.RecordingListener {
    /**
     * Numeric codes for recorder actions. Within this class, RECORDING_START is the only one used,
     * as the tag set on recordButton when capture begins.
     */
    private enum RecordingAction {
        RECORDING_START(1),
        RECORDING_STOP(2), RECORDING_PLAY(3), RECORDING_PAUSE(4), RECORDING_DELETE(5);
        private int code;

        RecordingAction(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Task that captures audio and updates minute/second. It is distinct from countdownTask below,
     * which only counts during playback.
     */
    private RecordingTask recordTask;
    /**
     * Playback player for the captured file. It is created lazily by playRecording or
     * showPlaybackState and reused across pause and resume.
     */
    private MediaPlayer player;
    /**
     * Path of the captured file, taken from the FILEPATH entry of the map delivered by
     * onVoiceRecordingFinish. It is empty when no usable recording exists, and the playback
     * methods then show a toast instead of playing.
     */
    private String filePath;

    private static final int REQUEST_PERMISSIONS = 0;

    /**
     * Seconds of capture passed to RecordingTask. It is overwritten from the bundle's "timing"
     * value in applyVoiceBundle, which runs before startRecording.
     */
    private int maxDuration = 15;

    private ImageView deleteButton, stopButton, recordButton, playButton, pauseButton, resumeButton, saveButton;
    private LinearLayout deleteIcon, stopIcon, recordingIcon, playIcon, pauseIcon, resumeIcon, saveIcon;
    private LinearLayout deleteLabelLayout, stopLabelLayout, recordingLabelLayout, playLabelLayout, pauseLabelLayout, resumeLabelLayout, saveLabelLayout;
    private TextView deleteText, stopText, recordingText, playText, pauseText, resumeText, saveText;
    private TextView minute, second, timeSeparator;
    private TextView rerecordingMinute, rerecordingSecond, rerecordingTimeSeparator;
    /**
     * Map last delivered by onVoiceRecordingFinish, or null when there is none. Save decides
     * between SUCCESS and SOME_ERROR_OCCURRED on whether this is null.
     */
    private HashMap resultMap;
    /**
     * These values come from intent extras in onCreate and default to empty strings when an extra
     * is absent.
     */
    String environment = "";
    String loginId = "";
    String password = "";
    String applicationCode = "";
    String idServerUrl = "";
    String clientCode = "";
    String merchantId = "";
    String productId = "";
    String productName = "";
    String requestUserName = "";
    String additionalDataJson = "";

    // Bundle Props
    private String backgroundColor;
    private float backgroundAlpha;
    private String timing;
    private boolean autoPlay = true;
    private String textLabelColor;
    private float textLabelAlpha;
    private String textLabelSize;
    private String counterLabelSize;
    private String playLabel, pauseLabel, stopLabel, deleteLabel, saveLabel, resumeLabel, recordLabel, recordingLabel;

    private Bundle voiceBundle;
    /**
     * Counter for the playback display (rerecordingMinute/rerecordingSecond). It is replaced, and
     * the previous one cancelled, on each play or resume.
     */
    private CountdownTask countdownTask;
    private LinearLayout backgroundLayout;
    private LinearLayout recordingLayout;
    private LinearLayout textLabelLayout;
    /**
     * These stay 0 when the bundle colour is blank or fails to parse, and 0 is then applied as-is
     * to the views.
     */
    private int backgroundColorValue = 0;
    private int textLabelColorValue = 0;

    /**
     * Set to true by the play button and never set back to false here. After that,
     * setRecordingUiState shows the playback counter instead of the main counter.
     */
    private boolean isRerecording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtils.updateLanguage(getBaseContext(), ImageProcessingSDK.getLanguage());
        setContentView(R.layout.voice_recording_screen_layout);
        getSupportActionBar().hide();
        CommonUtils.markStartTime();
        // When permission is already held, initViews runs here, before the extras below are read.
        // Otherwise it runs from onRequestPermissionsResult once the user answers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSIONS);
        } else {
            initViews();
        }

        // Each extra is copied only when present, so a missing key leaves the field at its
        // empty-string default.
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
            idServerUrl = getIntent().getStringExtra("IDServerUrl");
        }
        if (getIntent().hasExtra("additionalDataJSON")) {
            additionalDataJson = getIntent().getStringExtra("additionalDataJSON");
        }
    }

    /**
     * Releases the player whenever the activity leaves the foreground, so audio does not keep
     * playing in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * An empty grantResults array, which happens when the request is interrupted, is treated as a
     * refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        initViews();
                    } else {
                        // Denial is reported to the image-processing listener when one is set,
                        // otherwise to the general SDK listener cast to VoiceRecordingListener. At
                        // this point resultMap is still null.
                        if(ImageProcessingSDK.getInstance()!=null&&ImageProcessingSDK.getInstance().getImageProcessingResponseListener()!=null) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVoiceRecordingFinished(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }else {
                            ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * Called by RecordingTask when capture ends. It first switches the buttons to the finished
     * state, then keeps the map only when it carries a FILEPATH key.
     */
    @Override
    public void onVoiceRecordingFinish(HashMap resultMap) {
        setRecordingUiState(true);
        // A null map or one without FILEPATH clears both filePath and resultMap, so play shows a
        // toast and save reports an error.
        if (resultMap != null && resultMap.containsKey("FILEPATH")) {
            filePath = (String) resultMap.get("FILEPATH");
            this.resultMap = resultMap;
        } else {
            filePath = "";
            this.resultMap = null;
        }
    }
    /**
     * Pauses playback, then swaps Pause for Resume only when the playback counter is still behind
     * the recorded length.
     */
    private void pauseRecording(){
        if(player!=null){
            player.pause();
        }
        // toTotalSeconds returns a String, so both totals are parsed back to ints before
        // comparing. For example, main 00:12 against playback 00:05 gives 12 > 5, and Resume is
        // offered; at 00:12 against 00:12 the buttons are left unchanged.
        String totalSecond = CountdownTask.toTotalSeconds(Integer.parseInt(minute.getText().toString()), Integer.parseInt(second.getText().toString()));
        String totalRerecordingSecond = CountdownTask.toTotalSeconds(Integer.parseInt(rerecordingMinute.getText().toString()), Integer.parseInt(rerecordingSecond.getText().toString()));
        if(Integer.parseInt(totalSecond) > Integer.parseInt(totalRerecordingSecond)) {
            resumeIcon.setVisibility(View.VISIBLE);
            resumeLabelLayout.setVisibility(View.VISIBLE);
            pauseIcon.setVisibility(View.GONE);
            pauseLabelLayout.setVisibility(View.GONE);
            resumeIcon.setAlpha(1.0f);
            resumeLabelLayout.setAlpha(1.0f);
            resumeButton.setEnabled(true);
            pauseButton.setEnabled(false);
        }
    }

    /**
     * Starts playback from the beginning: it hides the main counter, shows the playback counter
     * reset to 00:00, and runs a new CountdownTask alongside the MediaPlayer.
     */
    private void startRerecording() {
        minute.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        timeSeparator.setVisibility(View.GONE);

        rerecordingMinute.setVisibility(View.VISIBLE);
        rerecordingSecond.setVisibility(View.VISIBLE);
        rerecordingTimeSeparator.setVisibility(View.VISIBLE);

        // The main counter's minute and second texts, combined into the recorded length in seconds.
        int minutes = Integer.valueOf(minute.getText().toString());
        int seconds = Integer.valueOf(second.getText().toString());
        rerecordingMinute.setText("00");
        rerecordingSecond.setText("00");

        String totalSecond = CountdownTask.toTotalSeconds(minutes, seconds);

        // A non-zero savedSeconds is passed through and playRecording(true) reuses an existing
        // player. Otherwise the count starts from 0 and a fresh player is created.
        if (CountdownTask.savedSeconds != 0) {
            countdownTask = new CountdownTask(this, CountdownTask.savedSeconds, Integer.parseInt(totalSecond));
            playRecording(true);
        } else {
            countdownTask = new CountdownTask(this, 0, Integer.valueOf(totalSecond));
            playRecording(false);
        }
        // The counter is attached to the playback views before execute(), so its updates go to the
        // playback counter and not the main one.
        countdownTask.setDisplayViews(rerecordingMinute, rerecordingSecond);
        countdownTask.execute();

        // While playing, Stop and Pause are lit and enabled. Delete, Save and Play are dimmed and
        // disabled so the file cannot be removed or saved mid-playback.
        stopIcon.setAlpha(1.0f);
        stopLabelLayout.setAlpha(1.0f);

        pauseIcon.setAlpha(1.0f);
        pauseLabelLayout.setAlpha(1.0f);

        deleteIcon.setAlpha(0.4f);
        deleteLabelLayout.setAlpha(0.4f);

        saveIcon.setAlpha(0.4f);
        saveLabelLayout.setAlpha(0.4f);

        playIcon.setAlpha(0.4f);
        playLabelLayout.setAlpha(0.4f);

        stopButton.setEnabled(true);
        pauseButton.setEnabled(true);
        deleteButton.setEnabled(false);
        saveButton.setEnabled(false);
        playButton.setEnabled(false);

        recordingIcon.setVisibility(View.GONE);
        recordingLabelLayout.setVisibility(View.GONE);
    }

    /**
     * Begins capture into the main counter for maxDuration seconds, with this activity as the
     * listener for onVoiceRecordingFinish.
     */
    private void startRecording(){
        // The guard checks an earlier recordTask through isRunning. When the condition holds, a
        // toast is shown and no new task is started.
        if (recordTask != null && !recordTask.isStopped()) {
            Toast.makeText(this, getString(R.string.voice_record_already_running_msg), Toast.LENGTH_LONG).show();
            return;
        }
        recordButton.setImageResource(R.drawable.vc_recording_on);
        // The record button is disabled and tagged with the START code. Stop becomes the only
        // active control until capture ends.
        recordButton.setTag(RecordingAction.RECORDING_START.getCode());
        stopIcon.setAlpha(1.0f);
        stopLabelLayout.setAlpha(1.0f);
        stopButton.setEnabled(true);
        recordButton.setEnabled(false);
        recordingText.setText(recordingLabel);
        recordTask = new RecordingTask(this, maxDuration,this);
        recordTask.setDisplayViews(minute, second);
        // Capture runs on the thread-pool executor, whereas the playback counters below use
        // execute(), which is AsyncTask's default serial executor.
        recordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Binds every view, dims and disables all controls except Record, applies labels and bundle
     * styling, installs click handlers, and optionally starts recording at once.
     */
    private void initViews() {
        backgroundLayout = findViewById(R.id.linear_layout_background_color);
        recordingLayout = findViewById(R.id.linear_layout_recording_view);
        textLabelLayout = findViewById(R.id.linear_layout_text_label_view);

        deleteIcon = findViewById(R.id.linear_layout_delete_icon);
        deleteLabelLayout = findViewById(R.id.linear_layout_delete_label);
        stopIcon = findViewById(R.id.linear_layout_stop_icon);
        stopLabelLayout = findViewById(R.id.linear_layout_stop_label);
        recordingIcon = findViewById(R.id.linear_layout_recording_icon);
        recordingLabelLayout = findViewById(R.id.linear_layout_recording_label);
        playIcon = findViewById(R.id.linear_layout_play_icon);
        playLabelLayout = findViewById(R.id.linear_layout_play_label);
        pauseIcon = findViewById(R.id.linear_layout_pause_icon);
        pauseLabelLayout = findViewById(R.id.linear_layout_pause_label);
        resumeIcon = findViewById(R.id.linear_layout_resume_icon);
        resumeLabelLayout = findViewById(R.id.linear_layout_resume_label);
        saveIcon = findViewById(R.id.linear_layout_save_icon);
        saveLabelLayout = findViewById(R.id.linear_layout_save_label);

        deleteButton = findViewById(R.id.image_view_delete);
        stopButton = findViewById(R.id.image_view_stop);
        recordButton = findViewById(R.id.image_view_record);
        playButton = findViewById(R.id.image_view_play);
        pauseButton = findViewById(R.id.image_view_pause);
        resumeButton = findViewById(R.id.image_view_resume);
        saveButton = findViewById(R.id.image_view_save);

        deleteText = findViewById(R.id.text_view_delete);
        stopText = findViewById(R.id.text_view_stop);
        recordingText = findViewById(R.id.text_view_recording);
        playText = findViewById(R.id.text_view_play);
        pauseText = findViewById(R.id.text_view_pause);
        resumeText = findViewById(R.id.text_view_resume);
        saveText = findViewById(R.id.text_view_save);

        minute = findViewById(R.id.minute);
        second = findViewById(R.id.second);
        timeSeparator = findViewById(R.id.time_separator);

        rerecordingMinute = findViewById(R.id.minute_rerecording_view);
        rerecordingSecond = findViewById(R.id.second_rerecording_view);
        rerecordingTimeSeparator = findViewById(R.id.time_separator_rerecording_view);

        // 0.4 alpha marks a control as inactive and 1.0 as active. The same convention is used
        // throughout the state methods below.
        deleteIcon.setAlpha(0.4f);
        stopIcon.setAlpha(0.4f);
        pauseIcon.setAlpha(0.4f);
        saveIcon.setAlpha(0.4f);
        playIcon.setAlpha(0.4f);
        resumeIcon.setAlpha(0.4f);

        deleteLabelLayout.setAlpha(0.4f);
        stopLabelLayout.setAlpha(0.4f);
        pauseLabelLayout.setAlpha(0.4f);
        saveLabelLayout.setAlpha(0.4f);
        playLabelLayout.setAlpha(0.4f);
        resumeLabelLayout.setAlpha(0.4f);

        deleteButton.setEnabled(false);
        stopButton.setEnabled(false);
        pauseButton.setEnabled(false);
        saveButton.setEnabled(false);
        playButton.setEnabled(false);
        resumeButton.setEnabled(false);

        // loadLabels must run first because applyVoiceBundle writes the label fields into the text
        // views. applyVoiceBundle must run before the autoPlay check at the end, since it sets
        // autoPlay and maxDuration.
        loadLabels();
        applyVoiceBundle();

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecording();
            }
        });

        // Stop ends any playback counter, then setRecordingUiState(true) ends capture through
        // recordTask.setStopped(true) and stops a playing player. It also clears savedSeconds and
        // zeroes the playback counter.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countdownTask != null) {
                    countdownTask.cancel(true);
                    countdownTask.stopCountdown();
                }
                setRecordingUiState(true);
                CountdownTask.savedSeconds = 0;
                rerecordingMinute.setText("00");
                rerecordingSecond.setText("00");

                // Blocks the UI thread for one second before the click handler returns. An
                // interruption is only printed.
                try {
                    Thread.sleep(1000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        });

        // Delete clears the counters, file path and saved map, stops the playback counter, and
        // reports OPERATION_CANCEL with an empty map before closing the screen.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetRecording();
                if (countdownTask != null) {
                    countdownTask.stopCountdown();
                }
                CountdownTask.savedSeconds = 0;
                if(ImageProcessingSDK.getInstance()!=null&&ImageProcessingSDK.getInstance().getImageProcessingResponseListener()!=null) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVoiceRecordingFinished(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                }else{
                    ((VoiceRecordingListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(new HashMap<>(),  ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                }

                finish();
            }
        });

        // Save waits half a second on the UI thread, then reports either the captured map with
        // SUCCESS or a null map with SOME_ERROR_OCCURRED, and always closes the screen.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Thread.sleep(500);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
                if(resultMap!=null){
                    try {
                        // The file is Base64-encoded into the static
                        // VoiceRecordingActivity.voiceData. Line breaks are stripped so the value
                        // is one continuous string. Any exception is printed and
                        // SOME_ERROR_OCCURRED is reported instead of SUCCESS.
                        if(!StringHelper.isBlank( VoiceRecordingActivity.voiceData = FileUtils.fileToBase64(new File(filePath)))){
                            VoiceRecordingActivity.voiceData = VoiceRecordingActivity.voiceData.replaceAll("[\r\n]+", "");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        resultMap = null;
                    }
                }
                if(resultMap!=null){
                    if(ImageProcessingSDK.getInstance()!=null&&ImageProcessingSDK.getInstance().getImageProcessingResponseListener()!=null) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVoiceRecordingFinished(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }else{
                        ((VoiceRecordingListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(resultMap,  ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                }else{
                    if (ImageProcessingSDK.getInstance()!=null&&ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVoiceRecordingFinished(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                    } else {
                        ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                    }
                }

                finish();
            }
        });

        // Play marks the screen as having played back, which decides which counter
        // setRecordingUiState shows later.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRerecording = true;
                startRerecording();
            }
        });

        // Pause stops the playback counter task, leaving its last shown value on the playback
        // counter so pauseRecording can compare it with the recorded length.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (countdownTask != null) {
                    countdownTask.cancel(true);
                    countdownTask.stopCountdown();
                }
                pauseRecording();

            }
        });

        // Resume replaces the counter task and restarts playback. Passing true to playRecording
        // and showPlaybackState keeps the existing player, and MediaPlayer.start then continues
        // from where it was paused.
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countdownTask != null) {
                    countdownTask.cancel(true);
                    countdownTask.stopCountdown();
                }

                int minutes = Integer.valueOf(minute.getText().toString());
                int seconds = Integer.valueOf(second.getText().toString());
                String totalSecond = CountdownTask.toTotalSeconds(minutes, seconds);

                // With a non-zero savedSeconds the new counter receives savedSeconds-1; otherwise
                // it starts from 0. The recorded length is passed in both cases.
                if (CountdownTask.savedSeconds != 0) {
                    countdownTask = new CountdownTask(VoiceRecordingScreenActivity.this, CountdownTask.savedSeconds-1, Integer.parseInt(totalSecond));
                    playRecording(true);
                } else {
                    countdownTask = new CountdownTask(VoiceRecordingScreenActivity.this, 0, Integer.valueOf(totalSecond));
                    playRecording(false);
                }
                countdownTask.setDisplayViews(rerecordingMinute, rerecordingSecond);
                countdownTask.execute();

                // Both playRecording and showPlaybackState start the player, so on resume start is
                // called twice on the same kept player.
                showPlaybackState(true);

            }
        });
        // When the bundle's voiceAutoPlay is true, which is the default, capture begins as soon as
        // the screen is set up, without a tap on Record.
        if (autoPlay) {
            startRecording();
        }
    }

    /**
     * With finish true, switches controls to the after-capture layout: Delete, Save and Play are
     * active, Stop is inactive, and Pause is shown instead of Resume. Regardless of the flag, it
     * then ends capture and stops a playing player.
     */
    private void setRecordingUiState(boolean finish){
        if(finish) {
            stopIcon.setAlpha(0.4f);
            stopLabelLayout.setAlpha(0.4f);

            pauseIcon.setAlpha(0.4f);
            pauseLabelLayout.setAlpha(0.4f);

            deleteIcon.setAlpha(1.0f);
            deleteLabelLayout.setAlpha(1.0f);

            saveIcon.setAlpha(1.0f);
            saveLabelLayout.setAlpha(1.0f);

            playIcon.setAlpha(1.0f);
            playLabelLayout.setAlpha(1.0f);

            // Pause is disabled here and enabled again a few lines below. The later call is the
            // one that holds.
            stopButton.setEnabled(false);
            pauseButton.setEnabled(false);

            deleteButton.setEnabled(true);
            saveButton.setEnabled(true);
            playButton.setEnabled(true);
            pauseButton.setEnabled(true);
            resumeButton.setEnabled(false);

            playIcon.setVisibility(View.VISIBLE);
            playLabelLayout.setVisibility(View.VISIBLE);

            recordingIcon.setVisibility(View.GONE);
            recordingLabelLayout.setVisibility(View.GONE);
            pauseIcon.setVisibility(View.VISIBLE);
            pauseLabelLayout.setVisibility(View.VISIBLE);
            resumeIcon.setVisibility(View.GONE);
            resumeLabelLayout.setVisibility(View.GONE);
            // Copies the main counter into the playback counter, so after capture the playback
            // display shows the full recorded length.
            rerecordingMinute.setText(minute.getText().toString());
            rerecordingSecond.setText(second.getText().toString());
            // Before any playback the main counter stays visible. Once isRerecording is set, the
            // playback counter is shown instead.
            if(isRerecording) {
                minute.setVisibility(View.GONE);
                second.setVisibility(View.GONE);
                timeSeparator.setVisibility(View.GONE);

                rerecordingMinute.setVisibility(View.VISIBLE);
                rerecordingSecond.setVisibility(View.VISIBLE);
                rerecordingTimeSeparator.setVisibility(View.VISIBLE);
            }else{
                minute.setVisibility(View.VISIBLE);
                second.setVisibility(View.VISIBLE);
                timeSeparator.setVisibility(View.VISIBLE);

                rerecordingMinute.setVisibility(View.GONE);
                rerecordingSecond.setVisibility(View.GONE);
                rerecordingTimeSeparator.setVisibility(View.GONE);
            }
        }
        // recordTask.setStopped(true) runs even when finish is false, so any call here ends an
        // active capture.
        if(recordTask!=null){
            recordTask.setStopped(true);
        }

        // The player is stopped, released and cleared only when it is playing. A paused or
        // finished player is left as it is. Errors are logged and not rethrown.
        if (player != null) {
            try {
                if(player.isPlaying()) {
                    player.stop();
                    player.release();
                    player = null;
                }
            } catch (Exception e) {
                Log.d("SDK", "Voice Recording stop: " + e);
            }
        }
    }

    /**
     * Reads styling and timing from the required "voiceBundle" extra, using the defaults shown for
     * missing keys. It converts the values and applies them to the labels, counters and background
     * layouts.
     */
    private void applyVoiceBundle() {
        // getBundleExtra returns null when the extra is absent, and the getString call right after
        // would then fail. Callers must supply this bundle.
        voiceBundle = getIntent().getBundleExtra("voiceBundle");
        backgroundColor = voiceBundle.getString("voiceBackgroundColor", "F2F7FA");
        backgroundAlpha = voiceBundle.getFloat("voiceBackgroundColorAlpha", 1.0f);
        timing = voiceBundle.getString("timing", "15");
        autoPlay = voiceBundle.getBoolean("voiceAutoPlay", true);
        textLabelColor = voiceBundle.getString("voiceTextLabelColor", "000000");
        textLabelAlpha = voiceBundle.getFloat("voiceTextLabelColorAlpha", 1.0f);
        textLabelSize = voiceBundle.getString("voiceTextLabelSize", "16");
        counterLabelSize = voiceBundle.getString("voiceCounterLabelSize", "40");


        String deviceName = Build.MODEL;

        // On two specific device models the capture length is one second longer than "timing", so
        // "15" becomes 16 there. Integer.valueOf throws for a non-numeric timing.
        if(deviceName.equalsIgnoreCase("Nexus 6")||deviceName.equalsIgnoreCase("SM-T813")){
            maxDuration = Integer.valueOf(timing)+1;
        }else{
            maxDuration = Integer.valueOf(timing);
        }

        // Colours are given as hex digits without '#', which is prefixed here. For example,
        // "F2F7FA" parses as "#F2F7FA". A parse failure is logged and the value stays 0.
        try {
            if (!StringHelper.isBlank(backgroundColor))
                backgroundColorValue = Color.parseColor("#" + backgroundColor);
        } catch (Exception e) {
            DebugLogger.log("VoiceRecordingActivity","Unable to parse backgroundColor " + e);
        }
        try {
            if (!StringHelper.isBlank(textLabelColor))
                textLabelColorValue = Color.parseColor("#" + textLabelColor);
        } catch (Exception e) {
            DebugLogger.log("VoiceRecordingActivity","Unable to parse textLabelColor " + e);
        }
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
        recordingText.setTextColor(textLabelColorValue);
        recordingText.setAlpha(textLabelAlpha);
        minute.setTextColor(textLabelColorValue);
        minute.setAlpha(textLabelAlpha);
        second.setTextColor(textLabelColorValue);
        second.setAlpha(textLabelAlpha);
        rerecordingMinute.setTextColor(textLabelColorValue);
        rerecordingMinute.setAlpha(textLabelAlpha);
        rerecordingSecond.setTextColor(textLabelColorValue);
        rerecordingSecond.setAlpha(textLabelAlpha);
        timeSeparator.setTextColor(textLabelColorValue);
        timeSeparator.setAlpha(textLabelAlpha);
        rerecordingTimeSeparator.setTextColor(textLabelColorValue);
        rerecordingTimeSeparator.setAlpha(textLabelAlpha);

        // Sizes are whole numbers passed to setTextSize, which treats them as scaled pixels. A
        // non-numeric size string throws here.
        minute.setTextSize(Integer.valueOf(counterLabelSize));
        second.setTextSize(Integer.valueOf(counterLabelSize));
        rerecordingMinute.setTextSize(Integer.valueOf(counterLabelSize));
        rerecordingSecond.setTextSize(Integer.valueOf(counterLabelSize));
        timeSeparator.setTextSize(Integer.valueOf(counterLabelSize));
        rerecordingTimeSeparator.setTextSize(Integer.valueOf(counterLabelSize));

        playText.setTextSize(Integer.valueOf(textLabelSize));
        stopText.setTextSize(Integer.valueOf(textLabelSize));
        deleteText.setTextSize(Integer.valueOf(textLabelSize));
        saveText.setTextSize(Integer.valueOf(textLabelSize));
        pauseText.setTextSize(Integer.valueOf(textLabelSize));
        resumeText.setTextSize(Integer.valueOf(textLabelSize));
        recordingText.setTextSize(Integer.valueOf(textLabelSize));

        backgroundLayout.setBackgroundColor(backgroundColorValue);
        backgroundLayout.setAlpha(backgroundAlpha);
        recordingLayout.setBackgroundColor(backgroundColorValue);
        recordingLayout.setAlpha(backgroundAlpha);
        textLabelLayout.setBackgroundColor(backgroundColorValue);
        textLabelLayout.setAlpha(backgroundAlpha);


        // The record label is shown first. startRecording later swaps it for the recording label
        // once capture begins.
        playText.setText(playLabel);
        stopText.setText(stopLabel);
        deleteText.setText(deleteLabel);
        saveText.setText(saveLabel);
        pauseText.setText(pauseLabel);
        resumeText.setText(resumeLabel);
        recordingText.setText(recordLabel);
    }

    /**
     * Plays the captured file. A new player is created when none exists or when the caller asks
     * for a fresh start; otherwise the current one is reused, which keeps its paused position.
     */
    private void playRecording(boolean resume) {
        if (!StringHelper.isBlank(filePath)) {
            if(player==null||!resume) {
                if (player != null) {
                    player.release();
                }
                player = MediaPlayer.create(this, Uri.parse(filePath));
            }
            // When playback reaches the end, the controls return to the finished state, the
            // playback counter task is cancelled, and savedSeconds is cleared for the next play.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setRecordingUiState(true);
                    countdownTask.cancel(true);
                    CountdownTask.savedSeconds =0;
                }
            });
            player.start();
            Log.d("SDK", "Voice Recording Duration: " + player.getDuration());
        } else{
            Toast.makeText(this, getString(R.string.unable_to_record_audio), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Zeroes both counters and forgets the captured file and its map. After this, save reports an
     * error and play shows a toast.
     */
    private void resetRecording(){
        minute.setText("00");
        second.setText("00");

        rerecordingMinute.setText("00");
        rerecordingSecond.setText("00");

        filePath = "";
        resultMap = null;
        CountdownTask.savedSeconds =0;
    }

    /**
     * Each label uses the SDK's override for its key when it is not blank, and falls back to the
     * bundled string resource otherwise.
     */
    private void loadLabels() {
        playLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("voice_play")) ? ImageProcessingSDK.getLabelForKey("voice_play") : getString(R.string.voice_play);
        pauseLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("voice_pause")) ? ImageProcessingSDK.getLabelForKey("voice_pause") : getString(R.string.voice_pause);
        stopLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("voice_stop")) ? ImageProcessingSDK.getLabelForKey("voice_stop") : getString(R.string.voice_stop);
        deleteLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("voice_delete")) ? ImageProcessingSDK.getLabelForKey("voice_delete") : getString(R.string.voice_delete);
        saveLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("voice_save")) ? ImageProcessingSDK.getLabelForKey("voice_save") : getString(R.string.voice_save);
        resumeLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("voice_resume")) ? ImageProcessingSDK.getLabelForKey("voice_resume") : getString(R.string.voice_resume);
        recordLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("voice_record")) ? ImageProcessingSDK.getLabelForKey("voice_record") : getString(R.string.voice_record);
        recordingLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("voice_recording")) ? ImageProcessingSDK.getLabelForKey("voice_recording") : getString(R.string.voice_recording);
    }

    /**
     * Sets the controls for active playback and starts the player, using the same create-or-reuse
     * rule and completion handling as playRecording.
     */
    private void showPlaybackState(boolean resume){
        stopIcon.setAlpha(1.0f);
        stopLabelLayout.setAlpha(1.0f);

        pauseIcon.setAlpha(1.0f);
        pauseLabelLayout.setAlpha(1.0f);

        deleteIcon.setAlpha(0.4f);
        deleteLabelLayout.setAlpha(0.4f);

        saveIcon.setAlpha(0.4f);
        saveLabelLayout.setAlpha(0.4f);

        playIcon.setAlpha(0.4f);
        playLabelLayout.setAlpha(0.4f);

        deleteButton.setEnabled(false);
        stopButton.setEnabled(true);
        playButton.setEnabled(false);
        pauseButton.setEnabled(true);
        saveButton.setEnabled(false);

        pauseIcon.setVisibility(View.VISIBLE);
        pauseLabelLayout.setVisibility(View.VISIBLE);
        recordingIcon.setVisibility(View.GONE);
        recordingLabelLayout.setVisibility(View.GONE);
        resumeIcon.setVisibility(View.GONE);
        resumeLabelLayout.setVisibility(View.GONE);
        if (!StringHelper.isBlank(filePath)) {
            if(player==null||!resume) {
                if (player != null) {
                    player.release();
                }
                player = MediaPlayer.create(this, Uri.parse(filePath));
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setRecordingUiState(true);
                    countdownTask.cancel(true);
                    CountdownTask.savedSeconds =0;
                }
            });
            player.start();
            Log.d("SDK", "Voice Recording Duration: " + player.getDuration());
        } else{
            Toast.makeText(this, getString(R.string.unable_to_record_audio), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The back key is ignored. The screen closes only through Delete, Save, or a refused
     * permission, each of which reports a status first.
     */
    @Override
    public void onBackPressed() {

    }
}
