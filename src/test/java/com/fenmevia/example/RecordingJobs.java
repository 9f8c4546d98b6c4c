package com.fenmevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.TextView;

import com.belralor.com.BitmapRecognizer;
import com.belralor.com.RecordingFragment;
import com.fenmevia.client.IdType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.docdetect.videoid.VideoIdCaptureActivity;
import com.fenmevia.appit.Idm;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.appit.Constants;
import com.fenmevia.videorecording.VideoRecordingActivity;
import com.fenmevia.voicerecording.CustomizeVoiceRecordingActivity;
import com.fenmevia.voicerecording.VoiceRecordingActivity;
import com.fenmevia.voicerecording.VoiceRecordingScreenActivity;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import standin.Pixels;

/**
 * The recording screens, started as the host app starts them. Robolectric's MediaRecorder writes
 * no file, so the input file is handed in as the recorder's output: it is copied to the path the
 * screen records to while the recording runs.
 * <pre>
 * -Djob=VideoRecordingActivity -Dinput=&lt;video file&gt;
 * -Djob=VoiceRecordingActivity | VoiceRecordingScreenActivity | CustomizeVoiceRecordingActivity -Dinput=&lt;sound file&gt;
 * -Drobolectric.graphicsMode=NATIVE -Djob=VideoIdCaptureActivity
 * </pre>
 * The video-ID screen gets camera frames of a drawn scene (a face above an ID card) through
 * Robolectric's camera for the front and the back, the microphone hears a voice while the phrase
 * is read, and the screen reports and uploads the session. It needs NATIVE graphics: as on a device, Bitmap.createBitmap must copy the
 * mutable frame bitmap that the screen later recycles (legacy graphics hand back the same one).
 */
public class RecordingJobs {

    public static boolean run(String job, List<String> inputs) throws Exception {
        switch (job) {
            case "VideoRecordingActivity": {
                grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS);
                int sent = ServerJobs.server().requests().size();
                Activity screen = startVideoRecording(videoBundle(5, 0));
                click(screen, R.id.record_button);
                recorderOutput(inputs.get(0), RecordingFragment.videoFilePath);
                click(screen, R.id.record_button);
                click(screen, R.id.done_rec_button);
                String request = ServerJobs.awaitRequests(sent + 1);
                System.out.println("SERVER received " + (request == null ? "nothing" : request.length() + " chars"));
                return true;
            }
            case "VoiceRecordingActivity": {
                grantPermissions(Manifest.permission.RECORD_AUDIO);
                int sent = ServerJobs.server().requests().size();
                Activity screen = startVoiceRecording(VoiceRecordingActivity.class, 30);
                recordVoice(screen, R.id.recording_button, R.id.recording_button, inputs.get(0));
                click(screen, R.id.done_button);
                String request = ServerJobs.awaitRequests(sent + 1);
                System.out.println("SERVER received " + (request == null ? "nothing" : request.length() + " chars"));
                return true;
            }
            case "VoiceRecordingScreenActivity": {
                grantPermissions(Manifest.permission.RECORD_AUDIO);
                Bundle voice = new Bundle();
                voice.putString("timing", "30");
                voice.putBoolean("voiceAutoPlay", false);
                Intent intent = ServerJobs.serverIntent(ServerJobs.PRODUCT_NAME).putExtra("voiceBundle", voice)
                        .setClass(Idm.getContext(), VoiceRecordingScreenActivity.class);
                Activity screen = Robolectric.buildActivity(VoiceRecordingScreenActivity.class, intent).setup().get();
                recordVoice(screen, R.id.image_view_record, R.id.image_view_stop, inputs.get(0));
                click(screen, R.id.image_view_save);
                return true;
            }
            case "CustomizeVoiceRecordingActivity": {
                grantPermissions(Manifest.permission.RECORD_AUDIO);
                int sent = ServerJobs.server().requests().size();
                Activity screen = startCustomizeVoiceRecording();
                recordVoice(screen, R.id.recording_button, R.id.recording_button, inputs.get(0));
                click(screen, R.id.done_button);
                String request = ServerJobs.awaitRequests(sent + 1);
                System.out.println("SERVER received " + (request == null ? "nothing" : request.length() + " chars"));
                return true;
            }
            case "VideoIdCaptureActivity": {
                grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
                ActivityController<VideoIdCaptureActivity> controller = startVideoIdCapture();
                VideoIdCaptureActivity screen = controller.get();
                int sent = ServerJobs.server().requests().size();
                captureVideoId(screen, true);
                String request = ServerJobs.awaitRequests(sent + 1);
                System.out.println("SERVER received " + (request == null ? "nothing" : request.length() + " chars"));
                if (!screen.isFinishing()) {
                    click(screen, R.id.exit_img_button);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** What the device's recorder would have written: the input file, at the path being recorded to. */
    public static void recorderOutput(String input, String path) throws Exception {
        File output = new File(path);
        output.getParentFile().mkdirs();
        Files.copy(new File(input).toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void grantPermissions(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** The fragment arguments the host app puts in the VIDEO_RECORDING_BUNDLE extra. */
    public static Bundle videoBundle(int maxSeconds, int minSeconds) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_action_bar", false);
        bundle.putInt("camera_facing", Camera.CameraInfo.CAMERA_FACING_FRONT);
        bundle.putInt("video_recording_time", maxSeconds);
        bundle.putInt("video_recording_min_time", minSeconds);
        bundle.putString("text_on_video_screen", "I confirm this recording is mine");
        bundle.putString("loginId", ServerJobs.LOGIN);
        bundle.putString("password", ServerJobs.PASSWORD);
        bundle.putString("merchantId", ServerJobs.MERCHANT);
        bundle.putString("productId", ServerJobs.PRODUCT);
        bundle.putString("productName", ServerJobs.PRODUCT_NAME);
        bundle.putString("applicationCode", ServerJobs.APP_CODE);
        bundle.putString("IDServerUrl", ServerJobs.server().url());
        bundle.putString("additionalDataJSON", ServerJobs.additionalData);
        return bundle;
    }

    public static Activity startVideoRecording(Bundle bundle) {
        Intent intent = new Intent(Idm.getContext(), VideoRecordingActivity.class)
                .putExtra("VIDEO_RECORDING_BUNDLE", bundle);
        Activity screen = Robolectric.buildActivity(VideoRecordingActivity.class, intent).setup().get();
        ExampleHost.idle();
        return screen;
    }

    public static Activity startVoiceRecording(Class<? extends Activity> screen, int seconds) throws Exception {
        Intent intent = ServerJobs.serverIntent(ServerJobs.PRODUCT_NAME).putExtra("RECORDING_TIME", seconds);
        intent.setClass(Idm.getContext(), screen);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ExampleHost.idle();
        return activity;
    }

    /** The styled screen, recording started by its record button (voiceAutoPlay off). */
    public static Activity startCustomizeVoiceRecording() throws Exception {
        Bundle voice = new Bundle();
        voice.putString("timing", "30");
        voice.putBoolean("voiceAutoPlay", false);
        Intent intent = ServerJobs.serverIntent(ServerJobs.PRODUCT_NAME).putExtra("voiceBundle", voice)
                .setClass(Idm.getContext(), CustomizeVoiceRecordingActivity.class);
        Activity screen = Robolectric.buildActivity(CustomizeVoiceRecordingActivity.class, intent).setup().get();
        ExampleHost.idle();
        return screen;
    }

    /**
     * The video-ID screen with the three bundles the preview screens hand on (an ID instruction's
     * bundle, the face bundle and the video-ID options), after the SDK has downloaded the ID
     * document and focus models it reads (from the stand-in server).
     */
    public static ActivityController<VideoIdCaptureActivity> startVideoIdCapture() throws Exception {
        AnalyticsJobs.run("ModelDownloadTask2",
                Collections.singletonList("src/main/assets/mobile-sdk-docdetect-detection-et-al-ssd_2024-12-16_V8.tflite"));
        AnalyticsJobs.run("ModelDownloadTask3", Collections.emptyList());
        // The account and server the session's upload goes to, as the host app sets them.
        ImageProcessingSDK.getInstance().setServerDetails(ServerJobs.server().url(), ServerJobs.LOGIN, ServerJobs.PASSWORD,
                ServerJobs.MERCHANT, ServerJobs.PRODUCT, ServerJobs.PRODUCT_NAME);
        Bundle id = new Bundle();
        id.putString("country_id", "UTO");
        id.putString("id_type", IdType.PASSPORT.getIdType());
        Bundle video = new Bundle();
        video.putString("vid_voice_text", "My name is Anna Maria Eriksson");
        video.putString("vid_voice_text_read_time_in_seconds", "3");
        Intent intent = new Intent(Idm.getContext(), VideoIdCaptureActivity.class)
                .putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", id)
                .putExtra("FACE_DETECTION_BUNDLE", FaceJobs.faceBundle())
                .putExtra("VIDEO_ID_CAPTURE_BUNDLE", video);
        ActivityController<VideoIdCaptureActivity> controller = Robolectric.buildActivity(VideoIdCaptureActivity.class, intent).setup();
        ExampleHost.idle();
        return controller;
    }

    /**
     * The session with the person in front of the camera: the ID front (held below the face) and
     * back (the ID alone), each until the header moves on, then the read-aloud step, with the
     * microphone hearing the voice, until the screen finishes.
     */
    public static void captureVideoId(VideoIdCaptureActivity screen, boolean print) throws Exception {
        detectFaceOnId(screen);
        TextView header = screen.findViewById(R.id.header_message);
        TextView hint = screen.findViewById(R.id.hint_message_center);
        for (boolean front : new boolean[] {true, false}) {
            Pixels scene = idBelowFace(front);
            String title = header.getText().toString();
            for (int i = 1; i <= 14 && title.equals(header.getText().toString()) && !screen.isFinishing(); i++) {
                sendCameraFrame(screen, scene);
                if (print) System.out.println("SCREEN frame " + i + ": " + header.getText() + " | " + hint.getText());
            }
        }
        ShadowMicrophone.level = 20000;
        ServerJobs.awaitTrue(screen::isFinishing);
    }

    /**
     * What the camera sees in the video-ID session, drawn upright (portrait) and turned into the
     * sensor's landscape frame as the camera delivers it: on a black room an ID card (a dark panel
     * with the holder's photo, the rest white) in the lower half and, with face, the holder's own
     * face above it in shadow (dark brown).
     */
    public static Pixels idBelowFace(boolean face) {
        Bitmap upright = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(upright);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        if (face) {
            paint.setColor(Color.rgb(85, 35, 20));
            canvas.drawOval(150, 45, 330, 275, paint);
        }
        paint.setColor(Color.rgb(245, 245, 245));
        canvas.drawRect(35, 340, 446, 600, paint);
        paint.setColor(Color.rgb(50, 65, 85));
        canvas.drawRect(35, 340, 240, 600, paint);
        canvas.drawBitmap(FaceJobs.portrait(120, 150), 70, 395, null);
        return Pixels.of(upright).rotate(90);
    }

    /**
     * Replaces the screen's document detector (built when the preview started) with one that keeps
     * its results and adds a "Primary face" where OpenCV's frontal-face cascade finds a face inside
     * the Document box: the model's face class, which the SSD stand-in does not name.
     */
    public static void detectFaceOnId(VideoIdCaptureActivity screen) {
        BitmapRecognizer detector = ReflectionHelpers.getField(screen, "detector");
        OpenCVLoader.initDebug();
        CascadeClassifier cascade = new CascadeClassifier(new File(FaceJobs.CASCADES, "haarcascade_frontalface_default.xml").getPath());
        ReflectionHelpers.setField(screen, "detector", new BitmapRecognizer() {
            @Override
            public void setUseNnapi(boolean isChecked) {
                detector.setUseNnapi(isChecked);
            }

            @Override
            public List recognizeImage(Bitmap bitmap) {
                List<BitmapRecognizer.Recognition> results = new ArrayList<>(detector.recognizeImage(bitmap));
                // The detector's square input back to the 640x480 frame, turned upright.
                Mat frame = new Mat(), grey = new Mat();
                Utils.bitmapToMat(Bitmap.createScaledBitmap(bitmap, 640, 480, true), frame);
                Core.rotate(frame, frame, Core.ROTATE_90_COUNTERCLOCKWISE);
                Imgproc.cvtColor(frame, grey, Imgproc.COLOR_RGBA2GRAY);
                MatOfRect faces = new MatOfRect();
                cascade.detectMultiScale(grey, faces);
                for (Rect f : faces.toArray()) {
                    // upright (x, y) is frame (639 - y, x); then back to the 300x300 input
                    RectF box = new RectF((640 - f.y - f.height) * 300f / 640, f.x * 300f / 480,
                            (640 - f.y) * 300f / 640, (f.x + f.width) * 300f / 480);
                    for (BitmapRecognizer.Recognition r : new ArrayList<>(results)) {
                        if ("Document".equals(r.getTitle()) && r.getLocation().contains(box.centerX(), box.centerY())) {
                            results.add(new BitmapRecognizer.Recognition("4", "Primary face", 0.9f, box));
                        }
                    }
                }
                return results;
            }
        });
    }

    /** One NV21 preview frame of the scene from the camera the screen opened; waits for its checks. */
    public static void sendCameraFrame(Activity screen, Pixels scene) throws Exception {
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(scene.centerCrop(size.width, size.height).toNv21());
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            ExampleHost.idle();
        }
    }

    public static Pixels read(String path) throws Exception {
        BufferedImage image = ImageIO.read(new File(path));
        int w = image.getWidth(), h = image.getHeight();
        return new Pixels(w, h, image.getRGB(0, 0, w, h, null, 0, w));
    }

    /** The voice recorder's output path (RecordingTask records there). */
    public static File voiceOutput() {
        return new File(Constants.ID_VALIDATION_PATH, "voice_recording.m4a");
    }

    /**
     * Starts the recorder, waits until it shows its first second, hands in the sound file as its
     * output (unless input is null), stops it and waits for the screen to get the recording.
     */
    public static void recordVoice(Activity screen, int start, int stop, String input) throws Exception {
        TextView minute = screen.findViewById(R.id.minute);
        minute.setText("");
        click(screen, start);
        ServerJobs.awaitTrue(() -> "00".contentEquals(minute.getText()));
        if (input != null) {
            recorderOutput(input, voiceOutput().getPath());
        }
        click(screen, stop);
        Thread.sleep(300);
        ExampleHost.idle();
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ExampleHost.idle();
    }
}
