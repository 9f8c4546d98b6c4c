/*
 * Records one video clip from the device camera and hands it to the SDK listener, optionally also
 * uploading it. When the view is created it reads the arguments, wires the controls, opens the
 * camera and, after a one-second delay, starts a MediaRecorder session. A background counter
 * thread lowers a progress bar from the recording limit once per second, and stops the session
 * itself when it reaches zero. Stopping switches to the playback layout, which immediately calls
 * finishWithResult: the file is base64-encoded for the listener and, unless appit is enabled, sent
 * by FormUploadTask as an encrypted XML form. The static camera side, skip flag and output path
 * outlive a single fragment instance; recordState and recording decide which controls are visible
 * and whether the counter thread stops the session.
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
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenmevia.appit.Constants;
import com.fenmevia.barcodescan.BarcodeScanActivity;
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
 * Hosts the recording UI; it expects an arguments bundle and an AppCompatActivity host, since both
 * are dereferenced without checks.
 */
public class VideoRecordingFragment extends Fragment {

    private static String TAG = "com.belralor.com.x1";
    /**
     * When true, the exit and done buttons leave the host activity running and only remove this
     * fragment; being static, the setting applies to every instance.
     */
    public static boolean skipFinish = false;
    /**
     * Static, so a camera side chosen with the toggle button is reused by the next instance of
     * this fragment.
     */
    private static int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Set by prepareRecorder and cleared by deleteRecordedFile; an empty value means there is no
     * recording to show, return or upload.
     */
    public static String videoFilePath = "";
    /**
     * True from mediaRecorder.start until stopRecording or exit; the counter thread reads it after
     * its loop to decide whether to stop the session itself.
     */
    private boolean recording = false;
    private boolean minimized = false;
    /**
     * Three-state flag read case-insensitively by updateControls: "nil" before the first
     * recording, "true" while recording, "false" after a stop.
     */
    private String recordState = "nil";
    /**
     * Recording limit in seconds from "video_recording_time"; it is both the progress bar maximum
     * and the starting progress, so the counter thread runs that many one-second ticks.
     */
    private int recordingTime = 0;
    /**
     * recordMinutes and recordSeconds drive the on-screen clock, while recordedSeconds keeps the
     * total tick count for playback timing.
     */
    private int recordMinutes;
    private int recordSeconds;
    private int recordedSeconds = 0;
    private CountDownTimer previewTimer;
    /**
     * Created each time playback starts and cancelled on pause, stop or exit.
     */
    private CountDownTimer playbackTimer;
    private SurfaceView previewSurface;
    private SurfaceHolder surfaceHolder;
    private MediaRecorder mediaRecorder;
    private Camera camera;
    private ImageView recordButton;
    private ImageView doneButton;
    private ImageView muteButton;
    private ImageView toggleCameraButton;
    private ImageView minMaxButton;
    private ImageView exitButton;
    private ImageView playPreviewButton;
    private RelativeLayout previewContainer;
    private RelativeLayout footer;
    private RelativeLayout previewFooter;
    private ProgressBar progressBar;
    private VideoView videoView;
    private TextView scrollText;
    private TextView minuteText;
    private TextView secondText;
    /**
     * Clock values for the playback timer, kept separate from the recording clock.
     */
    private int playMinutes=0;
    private int playSeconds=0;
    private FrameLayout parentFrame;
    private View rootView;

    /**
     * Request fields copied from the arguments by readArguments; each keeps its empty default when
     * the matching argument is blank or absent.
     */
    String environment = "";
    String loginId = "";
    String password = "";
    String applicationCode = "";
    String idServerUrl = "";
    String extraLabel = "";
    String merchantId = "";
    String productId = "";
    String productName = "";
    String extraNote = "";
    String additionalDataJson = "";

    private Handler handler=new Handler();

    /**
     * When true, finishing skips FormUploadTask and only notifies the listener.
     */
    private boolean appitEnabled = false;
    /**
     * The activity the upload reads device data from, kept as the upload starts: the fragment is
     * removed before the upload runs in the background.
     */
    private Activity uploadActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CommonUtils.markStartTime();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_video_recording, container, false);
        // getArguments() returns null when no bundle was set, so these lookups throw a
        // NullPointerException without one.
        boolean showActionBar = getArguments().getBoolean("show_action_bar");
        appitEnabled = getArguments().getBoolean("is_appit_enable");
        // Hiding the action bar requires the host to be an AppCompatActivity that has a support
        // action bar.
        if(!showActionBar) {
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }
        // readArguments must run before bindViews, because bindViews sets the progress bar maximum
        // from recordingTime.
        readArguments();
        bindViews();
        // bindViews already ends by opening the camera, so this second attempt only runs when that
        // one left camera null, for example after DeviceConfig.openCamera threw.
        if(camera == null){
            Log.d(TAG,"onResume camera null");
            openCamera(cameraFacing);
        }
        // Recording starts automatically after a one-second sleep on this plain background thread,
        // which hands startRecording to the UI thread; an interrupt during the sleep is printed and
        // recording still starts.
        new Thread(new Runnable() {
             @Override public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                 handler.post(new Runnable() {
                     @Override
                     public void run() {
                         // A fragment removed within that second, as by the exit button, starts
                         // nothing.
                         if (isAdded()) {
                             startRecording();
                         }
                     }
                 });
             }
        }).start();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A session still running ends here: the counter stops, and recorder and camera are freed.
        if (recording) {
            recording = false;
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
    }

    @Override
    public void onStop() {
        super.onStop();
        // The camera is freed whenever the fragment stops and stays null until openCamera runs
        // again; a running session keeps it until the session stops or onDestroy.
        if (!recording) {
            releaseCamera();
        }
    }

    //Returns device screen height
    private int getScreenHeight()
    {
        // Both size helpers read the default display metrics of the host activity, so they need an
        // attached activity.
        DisplayMetrics displayMetrics=new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    //Returns device screen width
    private int getScreenWidth()
    {
        DisplayMetrics displayMetrics=new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Looks up every view, installs the surface and click listeners, sets the progress maximum,
     * then opens the camera and shrinks the preview frame; it must run after inflation and
     * readArguments.
     */
    private void bindViews() {
        previewSurface = (SurfaceView) rootView.findViewById(R.id.surface_view);
        videoView = (VideoView) rootView.findViewById(R.id.video_view);
        recordButton = (ImageView) rootView.findViewById(R.id.record_button);
        toggleCameraButton = (ImageView) rootView.findViewById(R.id.toggle_camera_button);
        exitButton = (ImageView) rootView.findViewById(R.id.exit_video_preview);
        playPreviewButton = (ImageView) rootView.findViewById(R.id.play_preview_btn);
        previewContainer = (RelativeLayout) rootView.findViewById(R.id.preview_container);
        footer = (RelativeLayout) rootView.findViewById(R.id.footer);
        doneButton = (ImageView) rootView.findViewById(R.id.done_rec_button);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        previewFooter = (RelativeLayout) rootView.findViewById(R.id.preview_footer);
        // The mute button is looked up inside the footer layout, not the root view.
        muteButton = (ImageView) footer.findViewById(R.id.toggleMuteBtn);
        parentFrame = (FrameLayout)rootView.findViewById(R.id.videoParentFrameLayout);
        minMaxButton=(ImageView)rootView.findViewById(R.id.min_max_Screen);
        scrollText=(TextView)rootView.findViewById(R.id.editTextScrollData);
        minuteText=(TextView)rootView.findViewById(R.id.minute);
        secondText=(TextView)rootView.findViewById(R.id.second);
        // ScrollingMovementMethod lets long on-screen text be scrolled by touch.
        scrollText.setMovementMethod(new ScrollingMovementMethod());
        // A blank or missing "text_on_video_screen" argument leaves the layout's own text in
        // place.
        if(!StringHelper.isBlank(getArguments().getString("text_on_video_screen"))){
            scrollText.setText(getArguments().getString("text_on_video_screen"));
        }
        surfaceHolder = previewSurface.getHolder();
        
        // Attaches the camera preview to the surface once it exists; the camera must already be
        // open at that point, and only IOException is caught in surfaceCreated.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.d(TAG, "surfaceCreated");
                try {
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.startPreview();
                } catch (IOException e) {
                    Log.d(TAG, "surfaceCreated " + e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                Log.d(TAG, "surfaceChanged");
                // Size changes that arrive before a surface exists are ignored.
                if (surfaceHolder.getSurface() == null) {
                    return;
                }
                try {
                    // While recording, the camera is unlocked and feeding the MediaRecorder, so
                    // the preview is neither stopped here nor reattached below.
                    if (!recording) {
                        camera.stopPreview();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "surfaceChanged: " + e);
                }

                // set preview size and make any resize, rotate or
                // reformatting changes here
                try {
                    // Failures from configureCamera are ignored so the preview is still restarted
                    // with the previous settings.
                    DeviceConfig.setCameraDisplayOrientation(getActivity(), cameraFacing, camera);

                } catch (Exception e) {
                }
                try {
                    if (!recording) {
                        camera.setPreviewDisplay(surfaceHolder);
                        camera.startPreview();
                    }

                } catch (Exception e) {
                    Log.d(TAG, "surfaceChanged: " + e);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                Log.d(TAG, "surfaceDestroyed");
            }
        });
        // Setting the buffer type only has an effect on old platform versions; newer ones choose
        // it automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Works as a start/stop toggle with the same flow as startRecording, plus updateControls
        // and hiding the camera toggle while recording.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordMinutes=0;
                recordSeconds=0;
                // A visible video view means an earlier clip is on screen; its playback is stopped
                // and its file deleted before the new recording reuses the same path.
                if (videoView.getVisibility() == View.VISIBLE) {
                    stopPlayback();
                    deleteRecordedFile();
                }
                if (!recording) {
                    // prepareRecorder releases the recorder itself on failure, so the
                    // releaseRecorder call in the else branch finds it null and does nothing.
                    if (prepareRecorder()) {
                        recordState = "true";
                        updateControls();
                        recordButton.setImageResource(R.drawable.pause_icon);
                        progressBar.setVisibility(View.GONE);
                        // start the progress bar as count down task for the time of recording
                        progressBar.setProgress(recordingTime);
                        toggleCameraButton.setVisibility(View.GONE);
                        mediaRecorder.start();
                        recording = true;
                        recordedSeconds = 0;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Each pass sleeps one second, lowers the progress by one and
                                // posts a clock update to the UI thread; a manual stop sets
                                // progress to 0, which ends the loop.
                                while (progressBar.getProgress() != 0) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception ignored) {
                                        Log.d(TAG,ignored.getMessage());
                                    }
                                    progressBar.setProgress(progressBar.getProgress() - 1);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            recordSeconds++;
                                            recordedSeconds++;

                                            // Seconds roll over into minutes: after 75 ticks the
                                            // clock reads 01:15.
                                            if(recordSeconds==60){
                                                recordMinutes++;
                                                recordSeconds=0;
                                                minuteText.setText(String.format("%02d", recordMinutes));
                                            }
                                            secondText.setText(String.format("%02d", recordSeconds));
                                        }
                                    });
                                }

                                // Only a session still running is stopped here, so a manual stop,
                                // which has already cleared recording, does not lead to a second
                                // stop.
                                if (recording) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopRecording();
                                        }
                                    });
                                }
                            }
                        }).start();
                    } else {
                        releaseRecorder();
                    }
                } else {
                    // A manual stop takes one second off the tally, so stopping after 7 ticks
                    // leaves recordedSeconds at 6, then zeroes the progress to end the counter
                    // loop.
                    recordedSeconds--;
                    progressBar.setProgress(0);
                    stopRecording();
                }
            }
        });

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the system microphone mute and switches the audio mode to
                // MODE_IN_COMMUNICATION in both branches; releaseResources later restores
                // MODE_NORMAL and unmutes.
                AudioManager am = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
                if(!am.isMicrophoneMute())
                {
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    muteButton.setImageResource(R.drawable.mute_vid_rec);
                    am.setMicrophoneMute(true);
                }
                else
                {
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    muteButton.setImageResource(R.drawable.unmute_vid_rec);
                    am.setMicrophoneMute(false);
                }
            }
        });

        // minimized is true with the shrunken frame from resizePreviewLayout, in which
        // updateControls hides the controls and the exit button is hidden; the second tap restores
        // a full-size frame.
        minMaxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!minimized) {
                    minMaxButton.setImageResource(R.drawable.maxrec);
                    resizePreviewLayout();
                    minimized = true;
                    updateControls();
                    parentFrame.setPadding(10,10,10,10);
                    parentFrame.setBackgroundResource(R.drawable.edit_shape);
                    exitButton.setVisibility(View.GONE);
                } else {
                    minMaxButton.setImageResource(R.drawable.minrec);
                    resetPreviewLayout();
                    minimized = false;
                    updateControls();
                    parentFrame.setPadding(0,0,0,0);
                    parentFrame.setBackground(null);
                    exitButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Releases the current camera before flipping the side, since only one instance can be
        // open; the icon shows the side a further tap would switch to.
        toggleCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                releaseCamera();
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    toggleCameraButton.setImageResource(R.drawable.back_cam);
                } else {
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                    toggleCameraButton.setImageResource(R.drawable.front_cam);
                }
                //openCamera method calls for recreating camera release instance
                openCamera(cameraFacing);
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the whole flow: it zeroes the progress and clears recording so the
                // counter thread ends without stopping, releases everything, removes the fragment
                // and reports OPERATION_CANCEL with no data.
                if(!skipFinish) {
                    getActivity().finish();
                }
                recording = false;
                progressBar.setProgress(0);
                if(previewTimer!=null) {
                    previewTimer.onFinish();
                    previewTimer.cancel();
                }
                if(playbackTimer!=null) {
                    playbackTimer.onFinish();
                    playbackTimer.cancel();
                }
                releaseResources();
                removeContentFragment();
                // The image-processing response listener is preferred; otherwise the SDK response
                // listener is cast to VideoRecordingListener, which throws a ClassCastException if
                // it is another type.
                if(ImageProcessingSDK.getInstance() != null && (ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVideoRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                }else {
                    ((VideoRecordingListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onVideoRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                }
            }

        });
        
        playPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                secondText.setText(String.format("%02d", 1));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Toggles playback: pausing cancels the playback timer and resets the clock to
                // 00:00, while starting always plays from the beginning with a fresh timer.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playPreviewButton.setImageResource(R.drawable.play_icon);
                    if (playbackTimer != null) {
                        playbackTimer.onFinish();
                        playbackTimer.cancel();
                        minuteText.setText(String.format("%02d", 0));
                        secondText.setText(String.format("%02d", 0));
                    }
                }

                else {
                    videoView.seekTo(0);
                    videoView.start();
                    playPreviewButton.setImageResource(R.drawable.pause_icon);
                    recordMinutes=0;
                    recordSeconds=0;
                    playMinutes=0;
                    playSeconds=0;
                    minuteText.setText(String.format("%02d", playMinutes));
                    
                    // Runs for the recorded length with one tick per second: with 6 recorded
                    // seconds it is a 6000 ms timer; with 0 the timer finishes at once without any
                    // tick.
                    playbackTimer = new CountDownTimer(recordedSeconds * 1000, 1000) {
                        @Override
                        public void onTick(long l) {
                            Log.d("SDK", "VoiceRecordingCommandHandler.countDownRecordedTimer onTick");
                            playSeconds++;
                            // The clock stops moving once it reaches the recorded length, so it
                            // never shows more than the clip's duration.
                            if (recordedSeconds >= playSeconds){
                                if (playSeconds == 60) {
                                    playMinutes++;
                                    playSeconds = 0;
                                    minuteText.setText(String.format("%02d", playMinutes));
                                }
                                secondText.setText(String.format("%02d", playSeconds));
                            }
                        }
                        @Override
                        public void onFinish() {
                        }
                    };
                    playbackTimer.start();
                }
            }
        });

        // Same result path as finishWithResult, except that the host is finished based on
        // skipFinish and the recording flag is left untouched.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!skipFinish) {
                    getActivity().finish();
                }
                // Resources are released before the file is read, so the recorder has let go of
                // the output file by the time it is encoded.
                releaseResources();
                removeContentFragment();
                HashMap<String, String> responseInfo = new HashMap<>();
                if (!StringHelper.isBlank(videoFilePath)) {
                    responseInfo.put("FILEPATH", videoFilePath);
                }
                // DATA is added only when the file exists and is read without an IOException;
                // FILEPATH is added whenever the path is non-blank.
                File file = new File(videoFilePath);
                if(file.exists()) {
                    try {
                        responseInfo.put("DATA", FileUtils.fileToBase64(file));
                    }catch (IOException e){
                        Log.d("SDK", "VideoRecording: encoding response");
                    }
                }
                if(!appitEnabled) {
                    new FormUploadTask().execute();
                }
                if(ImageProcessingSDK.getInstance() != null && (ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVideoRecordingFinished(responseInfo, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                }else {
                    ((VideoRecordingListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onVideoRecordingFinished(responseInfo, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                }
            }
        });

        // When playback ends, the clock is set to the full recorded length, for example 75 seconds
        // shows as 01:15.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playPreviewButton.setImageResource(R.drawable.play_icon);
                int minutes = recordedSeconds / 60;
                int seconds = recordedSeconds % 60;
                minuteText.setText(String.format("%02d", minutes));
                secondText.setText(String.format("%02d", seconds));

            }
        });

        // Together with the starting progress set on record, this makes the bar start full and
        // drain to zero.
        progressBar.setMax(recordingTime);

        // The camera is opened before the frame is resized, so the preview starts in the small
        // top-right frame while minimized is still false.
        openCamera(cameraFacing);
        resizePreviewLayout();
    }

    private void readArguments() {
        // Bundle.getInt returns 0 for a missing key, and a limit of 0 makes the counter loop end
        // at once and stop the session right after it starts.
        recordingTime = getArguments().getInt("video_recording_time");

        if(!StringHelper.isBlank(getArguments().getString("Environment"))) {
            environment = getArguments().getString("Environment");
        }


        if(!StringHelper.isBlank(getArguments().getString("loginId"))) {
            loginId = getArguments().getString("loginId");
        }

        if(!StringHelper.isBlank(getArguments().getString("password"))) {
            password = getArguments().getString("password");
        }

        if(!StringHelper.isBlank(getArguments().getString("applicationCode"))) {
            applicationCode = getArguments().getString("applicationCode");
        }

        if(!StringHelper.isBlank(getArguments().getString("merchantId"))) {
            merchantId = getArguments().getString("merchantId");
        }

        if(!StringHelper.isBlank(getArguments().getString("productId"))) {
            productId = getArguments().getString("productId");
        }

        if(!StringHelper.isBlank(getArguments().getString("productName"))) {
            productName = getArguments().getString("productName");
        }

        if(!StringHelper.isBlank(getArguments().getString("IDServerUrl"))) {
            idServerUrl = getArguments().getString("IDServerUrl");
        }

        if(!StringHelper.isBlank(getArguments().getString("additionalDataJSON"))) {
            additionalDataJson = getArguments().getString("additionalDataJSON");
        }
    }

    /**
     * Gives the preview frame the full size of its parent.
     */
    private void resetPreviewLayout() {
        parentFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Integer division by 100 gives the frame one hundredth of each screen side, pinned top-right;
     * a 1080x1920 screen yields a 10x19 pixel frame.
     */
    private void resizePreviewLayout() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) parentFrame.getLayoutParams();
        int width = getScreenWidth()/100;
        int height = getScreenHeight()/100;
        layoutParams.height = height;
        layoutParams.width = width;
        layoutParams.gravity=Gravity.TOP | Gravity.RIGHT;
        parentFrame.setLayoutParams(layoutParams);
    }

    /**
     * Builds a recorder in the order MediaRecorder's state machine demands (sources, output
     * format, encoders, parameters, output, prepare); calling these out of order throws
     * IllegalStateException. The camera is opened lazily and must be unlocked before setCamera.
     */
    private boolean prepareRecorder() {
        // The on-screen text is shown while recording and hidden again by showPlaybackUi.
        scrollText.setVisibility(View.VISIBLE);

        if(camera ==null)
            camera = DeviceConfig.openCamera(cameraFacing);
        mediaRecorder = new MediaRecorder();
        camera.unlock();

        mediaRecorder.setCamera(camera);

        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);

        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);

        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // Fixed profile: H.264 video at 640x480, 30 fps and 270000 bps, with AAC stereo audio at
        // 44100 Hz and 32000 bps; the output format must be set before these encoders.
        mediaRecorder.setVideoEncodingBitRate(270000);

        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoSize(640, 480);

        mediaRecorder.setAudioChannels(2);

        mediaRecorder.setAudioEncodingBitRate(32000);

        mediaRecorder.setAudioSamplingRate(44100);

        // The output name is always the same, so each new recording overwrites the previous file.
        videoFilePath = buildOutputPath("");
        mediaRecorder.setOutputFile(videoFilePath);

        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

        // The hint only tags the file so players rotate it: a front camera in portrait gets 270,
        // or 90 on the "Nexus 6" model; every other case uses DeviceConfig.displayOrientation.
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT && getDisplayOrientation() == Configuration.ORIENTATION_PORTRAIT) {

            if( Build.MODEL.equalsIgnoreCase("Nexus 6") ) {
                mediaRecorder.setOrientationHint(90);
            } else {

                mediaRecorder.setOrientationHint(270);
            }
        }
        else {

            mediaRecorder.setOrientationHint(DeviceConfig.displayOrientation);
        }

        // If prepare fails, the recorder is released and the camera relocked before false is
        // returned, leaving mediaRecorder null.
        try {
            mediaRecorder.prepare();
        } catch (Exception exc) {
            Log.d(TAG, "prepareVideoRecorder exc:" + exc);
            releaseRecorder();
            return false;
        }
        return true;
    }

    /**
     * Maps recordState to control visibility. In the normal layout "true" hides the four controls,
     * "false" shows play and done, and "nil" shows toggle and mute; in the shrunken layout the
     * same groups are hidden instead of shown. An unknown state changes nothing.
     */
    private void updateControls() {
        if (!minimized) {
            if (recordState.equalsIgnoreCase("true")) {
                toggleCameraButton.setVisibility(View.GONE);
                muteButton.setVisibility(View.GONE);
                playPreviewButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            }
            else if (recordState.equalsIgnoreCase("false"))
            {
                playPreviewButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.VISIBLE);
            }
            else if (recordState.equalsIgnoreCase("nil"))
            {
                toggleCameraButton.setVisibility(View.VISIBLE);
                muteButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (recordState.equalsIgnoreCase("true"))
            {
                toggleCameraButton.setVisibility(View.GONE);
                muteButton.setVisibility(View.GONE);
                playPreviewButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            }
            else if (recordState.equalsIgnoreCase("false"))
            {
                playPreviewButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            }
            else if (recordState.equalsIgnoreCase("nil"))
            {
                toggleCameraButton.setVisibility(View.GONE);
                muteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Safe to call repeatedly, because camera is nulled after release.
     */
    private void releaseCamera() {

        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Resets and frees the recorder, then relocks the camera so it can be used again by the app;
     * this needs a non-null camera whenever a recorder exists and does nothing when mediaRecorder
     * is already null.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
    }

    /**
     * Removes whatever fragment currently sits in android.R.id.content, which is this one only
     * when it was added to that container.
     */
    private void removeContentFragment(){
        if(getActivity().getSupportFragmentManager().findFragmentById(android.R.id.content) != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(getActivity().getSupportFragmentManager().findFragmentById(android.R.id.content)).commit();
        }
    }

    /**
     * Acts only while both the video view and its footer are visible, swapping back to the live
     * preview surface and recording footer before calling the DeviceConfig hook.
     */
    public void stopPlayback() {
        if (videoView.getVisibility() == View.VISIBLE && previewFooter.getVisibility() == View.VISIBLE) {
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
            previewFooter.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            playPreviewButton.setImageResource(R.drawable.pause_icon);
            previewSurface.setVisibility(View.VISIBLE);
            footer.setVisibility(View.VISIBLE);
            DeviceConfig.onCameraViewShown(getActivity());
        }
    }

    /**
     * Compares the raw display size: width smaller than height counts as portrait, and any other
     * shape, square included, counts as landscape.
     */
    protected int getDisplayOrientation() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        boolean isPortrait = true;
        if (width < height) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        if (isPortrait) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * Ends the session on the UI thread, resets the controls to the stopped state and then hands
     * over to the playback layout.
     */
    public void stopRecording() {
        recordState = "false";
        updateControls();
        recordButton.setImageResource(R.drawable.start_recording_video);
        toggleCameraButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for
            // example when stopped right after start; that case is caught and the recorder is
            // released.
            mediaRecorder.stop();
        } catch (Exception er) {
            er.getMessage();
            releaseRecorder();
        }

        releaseRecorder();
        camera.lock();
        recording = false;
        if(previewTimer!=null) {
            previewTimer.onFinish();
            previewTimer.cancel();
        }
        if(playbackTimer!=null) {
            playbackTimer.onFinish();
            playbackTimer.cancel();
        }

        // With an existing output file this leads straight into finishWithResult, so stopping a
        // recording also returns the result and removes the fragment.
        showPlaybackUi(false);
    }

    /**
     * The recorder goes first because releaseRecorder relocks the camera, which would fail once
     * releaseCamera had nulled it; afterwards the audio mode and microphone mute set by the mute
     * button are undone.
     */
    private void releaseResources() {
        releaseRecorder();
        releaseCamera();
        surfaceHolder = null;

        AudioManager am = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_NORMAL);
        if(am.isMicrophoneMute()==true)
            am.setMicrophoneMute(false);
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.stopPlayback();
        }
    }

    /**
     * Posted to the UI thread by the delayed thread in onCreateView; it follows the same flow as
     * the record button but does not call updateControls or hide the camera toggle.
     */
    public void startRecording() {
        recordMinutes=0;
        recordSeconds=0;
        if (videoView.getVisibility() == View.VISIBLE) {
            stopPlayback();
            deleteRecordedFile();
        }
        if (!recording) {
            if (prepareRecorder()) {
                recordState = "true";
                recordButton.setImageResource(R.drawable.pause_icon);
                progressBar.setVisibility(View.GONE);
                // start the progress bar as count down task for the time of recording
                progressBar.setProgress(recordingTime);
                mediaRecorder.start();
                recording = true;
                recordedSeconds = 0;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (progressBar.getProgress() != 0) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception ignored) {
                                Log.d(TAG, ignored.getMessage());
                            }
                            progressBar.setProgress(progressBar.getProgress() - 1);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    recordSeconds++;
                                    recordedSeconds++;

                                    if (recordSeconds == 60) {
                                        recordMinutes++;
                                        recordSeconds = 0;
                                        minuteText.setText(String.format("%02d", recordMinutes));
                                    }
                                    secondText.setText(String.format("%02d", recordSeconds));
                                }
                            });
                        }

                        if (recording) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    stopRecording();
                                }
                            });
                        }
                    }
                }).start();
            } else {
                releaseRecorder();
            }
        } else {
            // Called while already recording, it stops the session the same way a manual stop
            // does.
            recordedSeconds--;
            progressBar.setProgress(0);
            stopRecording();
        }
    }

    /**
     * Reports success: it finishes the host unless RecordingFragment.embedded is set, clears
     * recording so the counter thread does not stop again, releases resources, removes the
     * fragment and sends the file path and base64 data to the listener.
     */
    public void finishWithResult() {
        if(!RecordingFragment.embedded){
            ((AppCompatActivity)getActivity()).finish();
        }
        recording = false;
        releaseResources();
        removeContentFragment();
        HashMap<String, String> responseInfo = new HashMap<>();
        if (!StringHelper.isBlank(videoFilePath)) {
            responseInfo.put("FILEPATH", videoFilePath);
        }
        File file = new File(videoFilePath);
        if(file.exists()) {
            try {
                responseInfo.put("DATA", FileUtils.fileToBase64(file));
            }catch (IOException e){
                Log.d("SDK", "VideoRecording: encoding response");
            }
        }
        // The upload runs on the AsyncTask executor and is not awaited; the listener below is
        // notified before it finishes.
        if(!appitEnabled) {
            new FormUploadTask().execute();
        }
        if(ImageProcessingSDK.getInstance() != null && (ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)) {
            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVideoRecordingFinished(responseInfo, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
        }else {
            ((VideoRecordingListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onVideoRecordingFinished(responseInfo, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
        }
    }

    /**
     * Clearing the path afterwards makes showPlaybackUi and the response builders see no
     * recording.
     */
    protected void deleteRecordedFile() {
        FileUtils.deletePath(videoFilePath);
        videoFilePath = "";
    }

    /**
     * Any failure while opening, configuring or starting the preview is only logged, which can
     * leave camera null or open without a preview.
     */
    private void openCamera(int facing)
    {
        try {
            camera = DeviceConfig.openCamera(facing);
            DeviceConfig.setCameraDisplayOrientation(getActivity(), facing, camera);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Log.d(TAG, "refreshCamera : " + e);
        }
    }

    /**
     * Always resolves to video_recording.mp4 under Constants.ID_VALIDATION_PATH.
     */
    private String buildOutputPath(String extension) {

        return Constants.ID_VALIDATION_PATH + File.separator + "video_recording.mp4";
    }

    /**
     * Swaps the live preview for the playback view. With an existing file it loads it, seeks to
     * one second to show a frame and then calls finishWithResult; otherwise it hides the playback
     * controls. The DeviceConfig hook runs in both cases.
     */
    public void showPlaybackUi(boolean fullScreen) {
        scrollText.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        previewFooter.setVisibility(View.VISIBLE);
        previewSurface.setVisibility(View.GONE);
        footer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        File file = new File(videoFilePath);
        if (!StringUtils.isEmpty(videoFilePath) && file.exists()) {
            doneButton.setVisibility(View.VISIBLE);
            playPreviewButton.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
            playPreviewButton.setImageResource(R.drawable.play_icon);
            videoView.setVideoURI(Uri.parse(videoFilePath));
            videoView.requestFocus();
            videoView.seekTo(1000);
            recordState = "false";
            updateControls();
            finishWithResult();
        } else {
            doneButton.setVisibility(View.GONE);
            playPreviewButton.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
        }
        DeviceConfig.onPlaybackViewShown(getActivity());
    }

    protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId, String productId, String formNodeName, String additionalDataJSON) {
        // Builds the form request: the video file is read again and base64-encoded into a JSON
        // payload, then wrapped with login data, form key, product, barcode and additional data,
        // and GPS values when present.
        String additionalDataXml = CommonUtils.getAdditionDataXMLNode(additionalDataJSON, loginId, merchantId, uploadActivity);

        String videoBase64 = "";
        // If the file cannot be read, the video data stays empty and the request is still built.
        try{
            videoBase64 = FileUtils.fileToBase64(new File(videoFilePath));
        }catch (Exception e){
            e.printStackTrace();
        }
        // The same FormKeyManager call supplies the key inside the video JSON and the FormKey
        // element below; FormUploadTask calls it first in onPreExecute.
        String videoDataJson = ImageUtils2.buildVideoUploadJson(videoBase64, FormKeyManager.getOrCreateFormKeyV3());
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<ThirdPartyFormUpdateRQ>");

        stringBuilder.append("<Security_Data>");
        stringBuilder.append("<Unique_Data>");
        stringBuilder.append("<Login_Data>");

        stringBuilder.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>");
        stringBuilder.append("<Application_Code>" + StringEscapeUtils.escapeXml10(applicationCode) + "</Application_Code>");

        stringBuilder.append("</Login_Data>");
        stringBuilder.append("</Unique_Data>");
        stringBuilder.append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>");
        stringBuilder.append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>");
        stringBuilder.append(GenerateTokenTask.buildAuthTokenXml());
        stringBuilder.append("</Security_Data>");

        stringBuilder.append("<FormDetails>");

        stringBuilder.append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>");

        stringBuilder.append("<ProductId>" + StringEscapeUtils.escapeXml10(productId) + "</ProductId>");

        // FormUploadTask passes productName here, so the form element is named after the product
        // name.
        stringBuilder.append("<" + formNodeName + ">");
        stringBuilder.append("<IDmission_Image_Processing>");
        stringBuilder.append(BarcodeScanActivity.buildBarcodeXml());

        stringBuilder.append("<Additional_Data>");
        stringBuilder.append(additionalDataXml);
        stringBuilder.append("</Additional_Data>");
        stringBuilder.append("<Biometric_Information>");
        stringBuilder.append("<Video_Data>" + videoDataJson + "</Video_Data>");
        stringBuilder.append("</Biometric_Information>");
        stringBuilder.append("</IDmission_Image_Processing>");
        stringBuilder.append("</" + formNodeName + ">");
        // Every request is submitted as a draft with the fixed search name IDS_DRAFT.
        stringBuilder.append("<Transition>");
        stringBuilder.append("<Name>Draft</Name>");
        stringBuilder.append("</Transition>");
        stringBuilder.append("<SearchName>IDS_DRAFT</SearchName>");
        // GPS Coordinates Data
        if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit())) {
            // Coordinates are added only when both are non-blank and neither is zero: latitude
            // "0.5" is included, as is "12.3" with "-45.6". A non-numeric value makes parseFloat
            // throw NumberFormatException to the caller.
            if ((Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0) && (Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0)) {
                stringBuilder.append("<GeoLocationDetail>");
                stringBuilder.append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>");
                stringBuilder.append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>");
                stringBuilder.append("</GeoLocationDetail>");
            }
        }

        stringBuilder.append("</FormDetails>");

        stringBuilder.append("</ThirdPartyFormUpdateRQ>");
        return stringBuilder.toString();
    }

    /**
     * Sends the form request off the UI thread; onPreExecute runs on the UI thread first so the
     * form key exists before doInBackground builds the XML.
     */
    private class FormUploadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            uploadActivity = getActivity();
            FormKeyManager.getOrCreateFormKeyV3();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String xml = buildRequestXml(loginId, applicationCode, password, merchantId, productId, productName, additionalDataJson);
                // Encrypts the request body before it is sent; empty input is passed through unchanged
                Function<String, String> encryptRequest = data -> {
                    if(data != null && !data.isEmpty()) {
                        String encryptedData;
                        // Key material comes from three VideoData getters; a fresh AesEncryptor is
                        // created for each request.
                        AesEncryptor encryptor = new AesEncryptor(128, 50);
                        try {
                            encryptedData = encryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(),new VideoData().getData3(),data.getBytes("UTF-8"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If encryption throws, nothing is sent; the catch below handles it.
                            throw new RuntimeException(e);
                        }
                        return encryptedData;
                    }
                    return data;
                };
                // Posts the encrypted body to idServerUrl; the response only reaches isBlank, and
                // its outcome goes to neither the listener nor the UI.
                StringHelper.isBlank(new HttpRequester(true).sendRequest(encryptRequest.apply(xml), idServerUrl));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Always returns null; any exception has already been printed above.
            return null;
        }
    }
}
