/*
 * Runs a camera screen that records a short MP4 clip with the legacy Camera and MediaRecorder
 * APIs, lets the user replay it, and then reports the result to the SDK listener and can also
 * upload it. onCreateView reads the fragment arguments, then bindViews wires the surface callbacks
 * and buttons and opens the camera. The record button moves recordingState from "nil" to "true" to
 * "false", and updateButtonVisibility derives the visible controls from that state and
 * isMinimized. The done button hands back the file path and Base64 data and, unless appit is
 * enabled, starts VideoUploadTask, which wraps the clip in an XML request, encrypts it and posts
 * it to the server URL. The camera is shared: the recorder unlocks it while recording and relocks
 * it when released.
 */
package com.belralor.com;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenmevia.appit.Constants;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VideoRecordingListener;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.videorecording.VideoData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.function.Function;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Fragment that owns one Camera and at most one MediaRecorder at a time and switches between a
 * live camera view (surfaceView, footer) and a playback view (videoView, previewFooter) of the
 * same output file.
 */
@SuppressWarnings("deprecation")
public class RecordingFragment extends Fragment {

    private Camera camera;
    /**
     * Static, so the chosen facing is shared by all instances and outlives this one; it is
     * overwritten from the arguments in onCreateView and flipped by the toggle button.
     */
    private static int cameraFacing;
    /**
     * True between mediaRecorder.start() and stopRecording or exit. The countdown thread reads it
     * after its loop to decide whether to post a stop, and surfaceChanged reads it to leave the
     * preview alone while the recorder owns the camera.
     */
    private boolean isRecording = false;
    private ImageView exitButton;
    /**
     * True while the preview is shrunk to the corner box; updateButtonVisibility
     * hides the controls in this state.
     */
    private boolean isMinimized = false;
    /**
     * The activity the upload reads device data from, kept as the upload starts: the fragment is
     * removed before the upload runs in the background.
     */
    private Activity uploadActivity;
    private RelativeLayout footer;
    private RelativeLayout previewContainer;
    private ImageView playPreviewButton;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ImageView recordButton;
    private MediaRecorder mediaRecorder;
    private ImageView toggleCameraButton;
    private FrameLayout videoParentLayout;
    private TextView minuteText;
    private TextView secondText;
    private ProgressBar progressBar;
    private static String TAG = "com.belralor.com.y1";
    /**
     * Static flag read by the exit and done buttons: when false they also finish the hosting
     * activity.
     */
    public static boolean embedded;
    /**
     * Static and public, so the last recorded path stays readable after this fragment is gone; it
     * is emptied by deleteVideoFile.
     */
    public static String videoFilePath = "";
    private ImageView muteButton;
    private ImageView doneButton;
    private RelativeLayout previewFooter;
    private VideoView videoView;
    private CountDownTimer timer;
    private TextView scrollDataText;
    /**
     * One of "nil" (nothing recorded yet), "true" (recording) or "false" (a clip is ready for
     * playback); compared case-insensitively in updateButtonVisibility.
     */
    private String recordingState = "nil";
    /**
     * Upper limit in seconds, used both as the progress bar maximum and as the countdown start;
     * read from the arguments with a default of 0.
     */
    private int maxRecordingTime = 0;
    /**
     * Seconds counted by the recording thread; the record button checks it against
     * minRecordingTime, and the playback timer and completion label use it as the clip length.
     */
    private int recordedSeconds =0;
    private int minRecordingTime =0;
    private CountDownTimer countDownTimer;
    /**
     * minutes and seconds drive the live recording label, while countdownMinutes and
     * countdownSeconds drive the label during playback.
     */
    private int minutes, seconds , countdownMinutes=0 ,countdownSeconds=0;
    private ImageView minMaxButton;
    View rootView;
    /**
     * Request fields for the upload; readArguments overwrites each one only when its argument is
     * not blank, so missing values stay empty strings.
     */
    String environment = "",loginId = "", password = "", applicationCode = "", serverUrl = "", formKey = "", merchantId = "",
            productId = "", productName = "", referenceNumber = "", additionalData="";
    private boolean isAppitEnabled = false;
    private Handler handler = new Handler();


    public RecordingFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Marks the start time before anything else runs in the fragment's lifecycle.
        CommonUtils.markStartTime();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_video_recording, container, false);
        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments Bundle.
        boolean showActionbar = getArguments().getBoolean("show_action_bar");
        isAppitEnabled = getArguments().getBoolean("is_appit_enable");
        // Resets the static cameraFacing on every view creation, so a previous toggle does not
        // carry into a new screen.
        cameraFacing = getArguments().getInt("camera_facing");

        // Hides the status bar and the support action bar; this cast needs a host that extends
        // AppCompatActivity with an action bar set.
        if (!showActionbar) {
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }

        // readArguments must run first, because bindViews calls
        // progressBar.setMax(maxRecordingTime) and opens the camera.
        readArguments();
        bindViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A take still running ends here: the countdown stops, and recorder and camera are freed.
        if (isRecording) {
            isRecording = false;
            progressBar.setProgress(0);
            releaseRecorder();
            releaseCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // bindViews already opened the camera, so the first resume skips this; the camera is only
        // reopened here after onStop released it.
        if (camera == null) {
            Log.d(TAG,"onResume camera null");
            openCamera(cameraFacing);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Frees the camera whenever the fragment is no longer visible, so other apps can open it;
        // onResume reopens it. A running take keeps it until the take stops or onDestroy.
        if (!isRecording) {
            releaseCamera();
        }
    }

    /**
     * Full display height in pixels from the default display's metrics; shrinkPreview uses it.
     */
    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    private int getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Looks up every view, installs the listeners, sets the progress maximum and finally opens the
     * camera; it runs once per onCreateView.
     */
    private void bindViews() {
        surfaceView = (SurfaceView)rootView.findViewById(R.id.surface_view);
        videoView = (VideoView)rootView.findViewById(R.id.video_view);
        recordButton = (ImageView)rootView.findViewById(R.id.record_button);
        toggleCameraButton = (ImageView) rootView.findViewById(R.id.toggle_camera_button);
        exitButton = (ImageView)rootView.findViewById(R.id.exit_video_preview);
        playPreviewButton = (ImageView)rootView.findViewById(R.id.play_preview_btn);
        previewContainer = (RelativeLayout)rootView.findViewById(R.id.preview_container);
        footer =  (RelativeLayout) rootView.findViewById(R.id.footer);
        doneButton = (ImageView)rootView.findViewById(R.id.done_rec_button);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressbar);
        previewFooter = (RelativeLayout)rootView.findViewById(R.id.preview_footer);
        // The mute button is looked up inside footer rather than rootView, so it must be a child
        // of the footer layout.
        muteButton = (ImageView) footer.findViewById(R.id.toggleMuteBtn);

        videoParentLayout = (FrameLayout) rootView.findViewById(R.id.videoParentFrameLayout);
        minMaxButton = (ImageView) rootView.findViewById(R.id.min_max_Screen);
        scrollDataText = (TextView)rootView.findViewById(R.id.editTextScrollData);
        minuteText = (TextView)rootView.findViewById(R.id.minute);
        secondText = (TextView)rootView.findViewById(R.id.second);

        scrollDataText.setMovementMethod(new ScrollingMovementMethod());

        // Text is only replaced when the argument is not blank, otherwise the layout's own text
        // stays.
        if(!StringHelper.isBlank(getArguments().getString("text_on_video_screen"))) {
            scrollDataText.setText(getArguments().getString("text_on_video_screen"));
        }

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d(TAG,"surfaceCreated");
                try {
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();

                } catch (IOException e) {
                    Log.d(TAG, "surfaceCreated " + e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d(TAG,"surfaceChanged");
                // Called after every size or format change; a null surface means there is nothing
                // to draw into yet.
                if (holder.getSurface() == null){
                    // preview surface does not exist
                    return;
                }

                // stop preview before making changes
                try {
                    // While recording, MediaRecorder owns the unlocked camera, so the preview is
                    // neither stopped nor restarted; only the orientation is applied.
                    if (!isRecording) {
                        camera.stopPreview();
                    }
                } catch (Exception e){
                    Log.d(TAG,"surfaceChanged: "+e);
                }

                // apply the display orientation for the current camera
                try {
                    // Reapplies the display orientation for the current facing, which changes when
                    // the device rotates; failures are swallowed so the preview still restarts.
                    DeviceConfig.setCameraDisplayOrientation(RecordingFragment.this.getActivity(),
                            cameraFacing,camera);
                } catch (Exception e) {
                    // ignore: orientation could not be applied
                }

                // start preview with new settings
                try {
                    if (!isRecording) {
                        camera.setPreviewDisplay(holder);
                        camera.startPreview();
                    }

                } catch (Exception e){
                    Log.d(TAG,"surfaceChanged: "+e);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d(TAG,"surfaceDestroyed");
            }
        });

        // Older platform versions need this type for a camera preview surface; newer ones ignore
        // the call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // register to respond to record video button
        recordButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starting a new take: a minimum longer than the maximum can never be
                        // satisfied, so recording is refused with a toast.
                        if (!isRecording) {
                            recordedSeconds = 0;
                            if (minRecordingTime>maxRecordingTime) {
                                Toast.makeText(getActivity(),
                                        String.format(!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("min_time_greater"))?
                                                        ImageProcessingSDK.getLabelForKey("min_time_greater"):getString(R.string.video_recording_min_time_greater))
                                        , Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }else if(recordedSeconds>=0 && minRecordingTime>recordedSeconds){
                            // minTimeUnit is the argument substituted into the localized message
                            // format in the fallback string.
                            String minTimeUnit = minRecordingTime+" "+getString(R.string.seconds);
                            if(minRecordingTime==1){
                                minTimeUnit = minRecordingTime+" "+getString(R.string.second);
                            }
                            Toast.makeText(getActivity(),
                                    String.format(!StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("min_value_message"))?
                                                    ImageProcessingSDK.getLabelForKey("min_value_message")+"("+minTimeUnit+")":getString(R.string.video_recording_min_time_val_msg),minTimeUnit)
                                    , Toast.LENGTH_SHORT).show();
                            return;
                        }
                        minutes = 0;
                        seconds = 0;

                        // A clip is on screen from a previous take, so switch back to the camera
                        // view and delete the old file before recording over it.
                        if (videoView.getVisibility()==View.VISIBLE) {
                            showPreview();
                            deleteVideoFile();
                        }
                        if (isRecording) {
                            // Takes one second off the count when stopping by hand; setting
                            // progress to 0 also ends the countdown loop, which then sees
                            // isRecording false and posts no second stop.
                            recordedSeconds = recordedSeconds-1;
                            progressBar.setProgress(0);
                            stopRecording();
                        }else {
                            // When prepare fails, the recorder is released again here and the UI
                            // stays as it was.
                            if (prepareVideoRecorder()) {
                                recordingState = "true";
                                updateButtonVisibility();
                                recordButton.setImageResource(R.drawable.pause_icon);
                                progressBar.setVisibility(View.GONE);
                                // The progress value counts down from the maximum; with
                                // maxRecordingTime 30 the loop runs about 30 times, one per
                                // second.
                                progressBar.setProgress(maxRecordingTime);
                                toggleCameraButton.setVisibility(View.GONE);
                                // start() must follow a successful prepare(); isRecording is set
                                // only after the recorder is running.
                                mediaRecorder.start();
                                isRecording = true;
                                recordedSeconds = 0;

                                // Countdown thread: each pass sleeps a second, lowers the progress
                                // value by one and posts a label update to the UI thread; the loop
                                // ends when the value hits 0, either by counting down or because
                                // stop or exit set it to 0.
                                new Thread(() -> {
                                    while (progressBar.getProgress() != 0){
                                        try{
                                            Thread.sleep(1000);
                                        } catch (Exception e) {
                                            Log.d(TAG, e.getMessage());
                                        }

                                        progressBar.setProgress(progressBar.getProgress() - 1);
                                        handler.post(() -> {
                                            // seconds is shown before it is incremented, so the
                                            // first tick shows 00, and at 60 it rolls over into
                                            // minutes, e.g. the 61st tick shows 01:00.
                                            if(seconds == 60){
                                                minutes = minutes+1;
                                                seconds = 0;
                                                minuteText.setText(String.format("%02d", minutes));
                                            }
                                            secondText.setText(String.format("%02d", seconds));
                                            seconds = seconds+1;
                                            recordedSeconds =  recordedSeconds+1;
                                        });

                                    }
                                    // Only a countdown that ran out while still recording posts a
                                    // stop; a manual stop or exit has already cleared isRecording.
                                    if(isRecording){
                                        handler.post(new RecordingStopRunnable(RecordingFragment.this));
                                    }
                                }).start();
                            } else {
                                releaseRecorder();
                            }
                        }
                    }
                }
        );

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the global microphone mute through AudioManager and puts audio in
                // communication mode either way; cleanUp later restores normal mode and unmutes.
                AudioManager mAudioManager = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE));

                if(!mAudioManager.isMicrophoneMute()) {
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    muteButton.setImageResource(R.drawable.mute_vid_rec);
                    mAudioManager.setMicrophoneMute(true);
                }else{
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    muteButton.setImageResource(R.drawable.unmute_vid_rec);
                    mAudioManager.setMicrophoneMute(false);
                }
            }
        });

        minMaxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not shrunk yet: shrink to the corner box, hide controls via
                // updateButtonVisibility and draw a framed background; the exit button is hidden
                // while shrunk.
                if(!isMinimized) {
                    minMaxButton.setImageResource(R.drawable.maxrec);
                    shrinkPreview();
                    isMinimized = true;
                    updateButtonVisibility();
                    videoParentLayout.setPadding(10,10,10,10);
                    videoParentLayout.setBackgroundResource(R.drawable.edit_shape);
                    exitButton.setVisibility(View.GONE);
                }else{
                    minMaxButton.setImageResource(R.drawable.minrec);
                    resetPreviewLayout();
                    isMinimized = false;
                    updateButtonVisibility();
                    // On this platform level and above, a 140 px bottom padding keeps the
                    // full-size preview clear of the bottom edge; earlier levels use no padding.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM){
                        videoParentLayout.setPadding(0,0,0,140);
                    }else{
                        videoParentLayout.setPadding(0,0,0,0);
                    }
                    videoParentLayout.setBackground(null);
                    exitButton.setVisibility(View.VISIBLE);
                }
            }
        });

        toggleCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera must be released before the other one is opened; the icon shows the
                // facing that the next press will switch to.
                releaseCamera();

                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    toggleCameraButton.setImageResource(R.drawable.back_cam);
                } else {
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                    toggleCameraButton.setImageResource(R.drawable.front_cam);
                }

                openCamera(cameraFacing);
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not embedded, the activity is finished, but the steps below still run to
                // clean up and report the cancel.
                if (!embedded) {
                    getActivity().finish();
                }
                // Clearing isRecording and the progress value makes the countdown thread leave its
                // loop without posting a stop.
                isRecording = false;
                progressBar.setProgress(0);
                if(timer !=null){
                    timer.onFinish();
                    timer.cancel();
                }

                if(countDownTimer !=null){
                    countDownTimer.onFinish();
                    countDownTimer.cancel();
                }

                cleanUp();
                removeFragment();
                // The cancel is reported with a null result map; when no image processing listener
                // is set, the SDK listener is cast to VideoRecordingListener and must implement
                // it.
                if(ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() !=null ) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVideoRecordingFinished(null,
                            ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                }else{
                    ((VideoRecordingListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onVideoRecordingFinished(null,
                            ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                }
            }
        });

        playPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the seconds label and then blocks the UI thread for one second before
                // toggling playback.
                secondText.setText(String.format("%02d", 1));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Pausing cancels the playback timer and resets the label to 00:00; a later press
                // restarts from the beginning.
                if (videoView.isPlaying()){
                    videoView.pause();
                    playPreviewButton.setImageResource(R.drawable.play_icon);
                    if(countDownTimer !=null){
                        countDownTimer.onFinish();
                        countDownTimer.cancel();
                        minuteText.setText(String.format("%02d", 0));
                        secondText.setText(String.format("%02d", 0));
                    }
                }
                else{
                    // Playback always restarts at 0, and a fresh timer runs for recordedSeconds
                    // seconds with one-second ticks.
                    videoView.seekTo(0);
                    videoView.start();
                    playPreviewButton.setImageResource(R.drawable.pause_icon);
                    minutes = 0;
                    seconds = 0;
                    countdownMinutes = 0;
                    countdownSeconds = 0;
                    minuteText.setText(String.format("%02d", 0));
                    countDownTimer = new CountDownTimer(recordedSeconds*1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            Log.d("SDK","VoiceRecordingCommandHandler.countDownRecordedTimer onTick");
                            // Each tick advances the playback counter; the guard stops the label
                            // once the counter passes recordedSeconds, so a 5 second clip shows at
                            // most 05.
                            countdownSeconds = countdownSeconds+1;
                            if(recordedSeconds>=countdownSeconds) {
                                if (countdownSeconds == 60) {
                                    countdownMinutes = countdownMinutes + 1;
                                    countdownSeconds = 0;
                                    minuteText.setText(String.format("%02d", countdownMinutes));
                                }
                                secondText.setText(String.format("%02d", countdownSeconds));
                            }
                        }
                        @Override
                        public void onFinish() {
                        }

                    };
                    countDownTimer.start();
                }
            }
        });

        // Finishes the activity when not embedded, releases camera and recorder, removes the
        // fragment, then reports the result; the recorded file stays on disk for reading.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!embedded) {
                    getActivity().finish();
                }

                cleanUp();
                removeFragment();

                HashMap<String, String> responseMap = new HashMap<>();

                // FILEPATH is added only for a non-blank path, and DATA only when the file exists;
                // a Base64 encoding failure just leaves DATA out.
                if(!StringHelper.isBlank(videoFilePath)) {
                    responseMap.put("FILEPATH", videoFilePath);
                }

                File file = new File(videoFilePath);

                if (file.exists()) {
                    try {
                        responseMap.put("DATA", FileUtils.fileToBase64(file));
                    } catch (IOException e) {
                        Log.d("SDK","VideoRecording: encoding response");
                    }
                }

                // The upload runs in the background and does not delay the success callback below.
                if(!isAppitEnabled) {
                    new VideoUploadTask().execute();
                }

                if(ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() !=null ) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVideoRecordingFinished(responseMap,
                            ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                }else{
                    ((VideoRecordingListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onVideoRecordingFinished(responseMap,
                            ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playPreviewButton.setImageResource(R.drawable.play_icon);
                // Shows the clip length as mm:ss after playback ends, e.g. recordedSeconds 75
                // gives 01:15.
                minuteText.setText(String.format("%02d", recordedSeconds/60));
                secondText.setText(String.format("%02d", recordedSeconds%60));
            }
        });


        progressBar.setMax(maxRecordingTime);
        // Opens the camera right away; if the surface is not ready yet, surfaceCreated starts the
        // preview later.
        openCamera(cameraFacing);
    }

    private void readArguments(){
        // Both limits are in seconds; a missing minimum defaults to 0, which disables the minimum
        // check.
        maxRecordingTime = getArguments().getInt("video_recording_time");
        minRecordingTime = getArguments().getInt("video_recording_min_time",0);

        if(!StringHelper.isBlank(getArguments().getString("Environment"))){
            environment = getArguments().getString("Environment");
        }
        if(!StringHelper.isBlank(getArguments().getString("loginId"))) {
            loginId = getArguments().getString("loginId");
        }

        if(!StringHelper.isBlank(getArguments().getString("password"))){
            password = getArguments().getString("password");
        }

        if(!StringHelper.isBlank(getArguments().getString("applicationCode"))){
            applicationCode = getArguments().getString("applicationCode");
        }

        if(!StringHelper.isBlank(getArguments().getString("merchantId"))){
            merchantId = getArguments().getString("merchantId");
        }

        if(!StringHelper.isBlank(getArguments().getString("productId"))){
            productId = getArguments().getString("productId");
        }

        if(!StringHelper.isBlank(getArguments().getString("productName"))){
            productName = getArguments().getString("productName");
        }

        if(!StringHelper.isBlank(getArguments().getString("IDServerUrl"))){
            serverUrl = getArguments().getString("IDServerUrl");
        }

        if(!StringHelper.isBlank(getArguments().getString("additionalDataJSON"))){
            additionalData = getArguments().getString("additionalDataJSON");
        }
    }

    /**
     * Restores the preview container to fill its parent, undoing shrinkPreview.
     */
    private void resetPreviewLayout() {
        videoParentLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Resizes the preview to 30 percent of each screen side in the top right corner. The division
     * happens first and truncates: a 1080 x 1920 screen gives (1080/100)*30 = 300 by (1920/100)*30
     * = 570 pixels.
     */
    private void shrinkPreview() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoParentLayout.getLayoutParams();
        layoutParams.height = (getScreenHeight()/100)*30;
        layoutParams.width = (getScreenWidth()/100)*30;
        layoutParams.gravity = Gravity.TOP|Gravity.RIGHT;

        videoParentLayout.setLayoutParams(layoutParams);
    }


    /* Sets up the media recorder on the current camera; returns false if it could not be prepared.
     */
    private boolean prepareVideoRecorder() {
        // The scrolling text is shown only while preparing and recording; showPlaybackState hides
        // it again.
        scrollDataText.setVisibility(View.VISIBLE);
        if(camera==null) {
            camera = DeviceConfig.openCamera(cameraFacing);
        }

        // media recorder configurations
        mediaRecorder = new MediaRecorder();
        // The camera must be unlocked before MediaRecorder.setCamera so the recorder can use it;
        // releaseRecorder locks it again.
        camera.unlock();
        mediaRecorder.setCamera(camera);

        // set sources
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        // MediaRecorder needs its sources set before the output format, and the format before
        // encoders, sizes and rates, or these calls throw.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        // set video output format and encoding
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Video at 640x480, 30 fps, H.264 and about 270 kbit/s; audio AAC, stereo, 44.1 kHz and 32
        // kbit/s, all inside an MPEG-4 container.
        mediaRecorder.setVideoEncodingBitRate(270000);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoSize(640, 480);
        mediaRecorder.setAudioChannels(2);
        mediaRecorder.setAudioEncodingBitRate(32000);
        mediaRecorder.setAudioSamplingRate(44100);

        // The output path is the same every time, so each take overwrites the previous file.
        videoFilePath = getVideoPath("");
        mediaRecorder.setOutputFile(videoFilePath);

        // set the preview output
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        // front camera in portrait needs its own orientation hint
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT && getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            // A front camera in portrait uses a 270 degree hint, with one device model given 90;
            // every other case reuses the display orientation computed by DeviceConfig.
            if("Nexus 6".equalsIgnoreCase(Build.MODEL)){
                mediaRecorder.setOrientationHint(90);
            }else {
                mediaRecorder.setOrientationHint(270);
            }
        }else {
            mediaRecorder.setOrientationHint(DeviceConfig.displayOrientation);
        }

        try {
            // prepare() can throw for an unsupported setting; the recorder is then released, which
            // also relocks the camera.
            mediaRecorder.prepare();
        } catch (Exception e) {
            Log.d(TAG,"prepareVideoRecorder exc:"+e);
            releaseRecorder();
            return false;
        }
        return true;
    }

    /**
     * Maps the state to controls: "true" hides toggle, mute, play and done; "false" shows play and
     * done when full size, hides them when shrunk; "nil" shows toggle and mute when full size,
     * hides them when shrunk. Controls not named for a state keep their current visibility.
     */
    private void updateButtonVisibility(){
        if(!isMinimized) {
            if(recordingState.equalsIgnoreCase("true")){
                toggleCameraButton.setVisibility(View.GONE);
                muteButton.setVisibility(View.GONE);
                playPreviewButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            }else if(recordingState.equalsIgnoreCase("false")){
                playPreviewButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.VISIBLE);
            }else if(recordingState.equalsIgnoreCase("nil")){
                toggleCameraButton.setVisibility(View.VISIBLE);
                muteButton.setVisibility(View.VISIBLE);
            }
        }else{
            if(recordingState.equalsIgnoreCase("true")){
                toggleCameraButton.setVisibility(View.GONE);
                muteButton.setVisibility(View.GONE);
                playPreviewButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            }else if(recordingState.equalsIgnoreCase("false")){
                playPreviewButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            }else if(recordingState.equalsIgnoreCase("nil")){
                toggleCameraButton.setVisibility(View.GONE);
                muteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Safe to call twice: the camera field is cleared after release, so a second call does
     * nothing.
     */
    private void releaseCamera(){
        if (camera != null){
            camera.release();        // release the camera for other applications
            camera = null;
        }
    }

    /**
     * Resets and releases the recorder, then locks the camera again; when a recorder exists the
     * camera must not be null, because camera.lock() is called on it.
     */
    private void releaseRecorder(){
        if (mediaRecorder != null) {
            mediaRecorder.reset();   // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
            camera.lock();           // lock camera for later use
        }
    }

    /**
     * Removes whatever fragment sits in the activity's content container, so this fragment is
     * expected to have been added there.
     */
    private void removeFragment(){
        if(getActivity().getSupportFragmentManager().findFragmentById(android.R.id.content) != null) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(getActivity().getSupportFragmentManager().findFragmentById(android.R.id.content)).commit();
        }
    }

    /**
     * Compares the display's width and height rather than reading the configuration: 1080x1920
     * gives portrait, 1920x1080 or a square display gives landscape.
     */
    protected int getOrientation() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x < size.y ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Ends a take and switches to playback of the new file; called from the record button and on
     * the UI thread.
     */
    public void stopRecording(){
        recordingState = "false";

        updateButtonVisibility();
        recordButton.setImageResource(R.drawable.start_recording_video);
        toggleCameraButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        try {
            // stop() throws when the recording holds no usable data, for example when stopped
            // right after starting; the recorder is released either way.
            mediaRecorder.stop();
        } catch (Exception e) {
            e.getMessage();
            releaseRecorder();
        }
        // After a failed stop the recorder is already null, so this second call does nothing.
        releaseRecorder();
        camera.lock();
        isRecording = false;
        if(timer != null){
            timer.onFinish();
            timer.cancel();
        }
        if(countDownTimer != null){
            countDownTimer.onFinish();
            countDownTimer.cancel();
        }
        // Switches to the playback view; if the file is missing, the play and done buttons stay
        // hidden.
        showPlaybackState(false);
    }

    /**
     * Releases recorder and camera and restores the global audio mode and microphone mute changed
     * by the mute button; both exit and done call it before removing the fragment.
     */
    private void cleanUp() {
        releaseRecorder();
        releaseCamera();
        surfaceHolder = null;

        AudioManager mAudioManager = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE));
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        if(mAudioManager.isMicrophoneMute()){
            mAudioManager.setMicrophoneMute(false);
        }

        if(videoView.getVisibility() == View.VISIBLE){
            videoView.stopPlayback();
        }
    }

    /**
     * Clearing the path as well makes later checks in showPlaybackState and the done button treat
     * the clip as absent.
     */
    protected void deleteVideoFile() {
        FileUtils.deletePath(videoFilePath);
        videoFilePath = "";
    }

    /**
     * Returns from playback to the live camera view, and only acts when both the video view and
     * its footer are visible.
     */
    public void showPreview() {
        if(videoView.getVisibility() == View.VISIBLE && previewFooter.getVisibility() == View.VISIBLE) {
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
            previewFooter.setVisibility(View.GONE);
        }else{
            return;
        }
        progressBar.setVisibility(View.GONE);
        playPreviewButton.setImageResource(R.drawable.pause_icon);
        surfaceView.setVisibility(View.VISIBLE);
        footer.setVisibility(View.VISIBLE);
        DeviceConfig.onCameraViewShown(getActivity());
    }

    /**
     * Opens the camera for the given facing, applies its display orientation and starts the
     * preview; any failure, such as a surface that is not ready, is only logged.
     */
    private void openCamera(int facing) {
        try{
            camera = DeviceConfig.openCamera(facing);
            DeviceConfig.setCameraDisplayOrientation(getActivity(), facing, camera);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e){
            Log.d(TAG,"refreshCamera : "+e);
        }
    }

    /**
     * Always returns the same file under Constants.ID_VALIDATION_PATH; the argument plays no part
     * in the path.
     */
    private String getVideoPath(String referenceNumber) {
        return Constants.ID_VALIDATION_PATH + File.separator + "video_recording.mp4";
    }

    /**
     * Hides the camera view and shows the video view with its footer; the play and done buttons
     * appear only when the file exists.
     */
    public void showPlaybackState(boolean fromStart){
        scrollDataText.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        previewFooter.setVisibility(View.VISIBLE);
        surfaceView.setVisibility(View.GONE);
        footer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        File videoFile = new File(videoFilePath);
        if(!StringUtils.isEmpty(videoFilePath) && videoFile.exists()) {
            doneButton.setVisibility(View.VISIBLE);
            playPreviewButton.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
            playPreviewButton.setImageResource(R.drawable.play_icon);
            videoView.setVideoURI(Uri.parse(videoFilePath));
            videoView.requestFocus();
            // Seeking to one second gives the video view a frame to show before playback starts.
            videoView.seekTo(1000);
            recordingState = "false";
            updateButtonVisibility();
        }else{
            doneButton.setVisibility(View.GONE);
            playPreviewButton.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
        }
        DeviceConfig.onPlaybackViewShown(getActivity());
    }

    /**
     * Builds the upload request as an XML string: login data, password and merchant in
     * Security_Data, then the form key, product and the video JSON nested in an element named by
     * productName.
     */
    protected String buildRequestXml(String loginId, String applicationCode,
                                     String password, String merchantId,
                                     String productId, String productName, String additionalData) {
        CommonUtils.getAdditionDataXMLNode(additionalData,loginId,merchantId,uploadActivity);
        String videoBase64;
        try {
            // If the file cannot be read, an empty Base64 string is sent in its place rather than
            // stopping the request.
            videoBase64 = FileUtils.fileToBase64(new File(videoFilePath));
        } catch (Exception e) {
            e.printStackTrace();
            videoBase64 = "";
        }
        String videoJson = ImageUtils2.buildVideoUploadJson(videoBase64,FormKeyManager.getOrCreateFormKeyV3());

        StringBuilder builder = new StringBuilder()
                .append("<ThirdPartyFormUpdateRQ>")
                .append("<Security_Data>")
                .append("<Unique_Data>")
                .append("<Login_Data>")
                .append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>")
                .append("<Application_Code>" + applicationCode + "</Application_Code>")
                .append("</Login_Data>")
                .append("</Unique_Data>")
                .append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>")
                .append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>")
                .append(GenerateTokenTask.buildAuthTokenXml())
                .append("</Security_Data>")
                .append("<FormDetails>")
                .append("<FormKey>"+FormKeyManager.getOrCreateFormKeyV3()+"</FormKey>")
                .append("<ProductId>" + productId + "</ProductId>")
                .append("<" + productName + ">")
                .append("<IDmission_Image_Processing>")
                .append("<Biometric_Information>")
                .append("<Video_Data>" + videoJson + "</Video_Data>")
                .append("</Biometric_Information>")
                .append("</IDmission_Image_Processing>")
                .append("</" + productName + ">")
                .append("<Transition>" +
                        "<Name>Draft</Name>" +
                        "</Transition>" +
                        "<SearchName>IDS_DRAFT</SearchName>");

        // Location is added only when both values are non-blank and non-zero, so a latitude of
        // "0.5" is sent; a value that is not a number makes parseFloat throw, which reaches the
        // catch in doInBackground.
        if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) &&
                !StringHelper.isBlank(GPSCoordinate.getLongitudeInit()) &&
                Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0 &&
                Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0
        ) {
            builder.append("<GeoLocationDetail>")
                    .append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>")
                    .append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>")
                    .append("</GeoLocationDetail>");
        }

        builder.append("</FormDetails>" +
                "</ThirdPartyFormUpdateRQ>");

        return builder.toString();
    }

    /**
     * Uploads the clip off the UI thread; it takes no parameters and its result is always null.
     */
    private class VideoUploadTask extends AsyncTask<String, String, String> {
        long startTime;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            uploadActivity = getActivity();
            startTime = System.currentTimeMillis();
            // Makes sure a form key exists on the UI thread before buildRequestXml reads it in the
            // background.
            FormKeyManager.getOrCreateFormKeyV3();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Builds the request from the fields filled by readArguments.
                String xml = buildRequestXml(loginId, applicationCode, password, merchantId,
                        productId, productName, additionalData);
                // the request body is encrypted before it is sent
                String response = new HttpRequester(true).sendRequest(
                        ((Function<String, String>) xmlVal -> {
                            // Empty or null XML is passed through as is; non-empty XML is
                            // encrypted, and if encryption throws nothing is sent.
                            if(xmlVal != null && !xmlVal.isEmpty()) {
                                AesEncryptor encryptor = new AesEncryptor(128, 50);
                                try {
                                    return encryptor.encrypt(new VideoData().getData2(),new VideoData().getData1(),new VideoData().getData3(),xmlVal.getBytes("UTF-8"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    throw new RuntimeException(e);
                                }
                            }
                            return xmlVal;
                        }).apply(xml),serverUrl);
                StringHelper.isBlank(response);
            } catch (Exception e) {
                // Any failure in building, encrypting or sending is only printed, and the result
                // listener is not told.
                e.printStackTrace();
            }
            return null;
        }
    }

}
