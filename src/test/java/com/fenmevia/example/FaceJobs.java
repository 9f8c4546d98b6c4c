package com.fenmevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;

import com.fenmevia.appit.Constants;
import com.fenmevia.facedetection.FaceDetectionActivity;
import com.fenmevia.facedetection.FaceImagePreviewActivity;
import com.fenmevia.facedetection.mlkit.FaceContourDetectionActivity;
import com.fenmevia.passivefacedetection.FaceProcessor;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionActivity;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionLandscapeActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.passivefacedetection.VideoIDFaceDetectionActivity;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import io.fotoapparat.Fotoapparat;
import standin.Pixels;
import standin.server.GteEngineStandIn;

/**
 * The face screens, started as a host app starts them: the Intent with APP_MODE and the
 * FACE_DETECTION_BUNDLE they read, and a camera (the Fotoapparat stand-in) whose lens sees the
 * given face photo, or a drawn face when none is given. Jobs: PassiveFace, PassiveFaceLandscape,
 * VideoIdFace; FaceContour (the ML Kit contour screen on the phone's front camera: a drawn face
 * that looks straight, then turns the way the screen asks); FaceDetection (the OpenCV smile screen
 * on the front camera: a face photo, -Dinput=, or a drawn face, first with a closed mouth, then
 * smiling).
 */
public class FaceJobs {

    public static boolean run(String job, List<String> inputs) throws Exception {
        if (job.equals("FaceContour")) {
            runFaceContour(startFaceContour(contourBundle()));
            return true;
        }
        if (job.equals("FaceDetection")) {
            runFaceDetection(startFaceDetection(), inputs.isEmpty() ? portrait(480, 640) : BitmapFactory.decodeFile(inputs.get(0)));
            return true;
        }
        Class<? extends Activity> screen;
        switch (job) {
            case "PassiveFace":
                screen = PassiveFaceDetectionActivity.class;
                break;
            case "PassiveFaceLandscape":
                screen = PassiveFaceDetectionLandscapeActivity.class;
                break;
            case "VideoIdFace":
                screen = VideoIDFaceDetectionActivity.class;
                break;
            default:
                return false;
        }
        boolean landscape = screen == PassiveFaceDetectionLandscapeActivity.class;
        Bitmap scene = !inputs.isEmpty() ? BitmapFactory.decodeFile(new File(inputs.get(0)).getPath())
                : landscape ? drawnFace(640, 480, Color.rgb(200, 160, 130)) : drawnFace(480, 640, Color.rgb(200, 160, 130));
        runPassive(screen, scene, false);
        return true;
    }

    /**
     * What the host's SDK start-up does before a face screen opens: the key data step stores the
     * server's keys, and the face model downloads fetch the liveness (a frame and a face crop in),
     * mask and focus models from the verification server (the stand-in).
     */
    public static void downloadFaceModels() throws Exception {
        AnalyticsJobs.run("FaceLivenessModelDownloadTask", Collections.singletonList("src/test/resources/models/liveness.tflite"));
        AnalyticsJobs.run("FaceMaskModelDownloadTask", Collections.emptyList());
        AnalyticsJobs.run("FaceFocusModelDownloader", Collections.emptyList());
    }

    /**
     * A passive face screen after the model downloads, with the face data upload on and the
     * server stand-in as the host's server; its camera sees the scene. The landscape screen has
     * the phone held on its side: the display turns, and the front camera's sensor sees the scene
     * upright. With the preview on, the user confirms the captured face there. Prints and returns
     * what the gateway received from the screen (null: nothing).
     */
    public static GteEngineStandIn.Upload runPassive(Class<? extends Activity> screen, Bitmap scene, boolean preview) throws Exception {
        boolean landscape = screen == PassiveFaceDetectionLandscapeActivity.class;
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        downloadFaceModels();
        Bundle bundle = faceBundle();
        bundle.putBoolean("UPLOAD_FACE_DATA", true);
        bundle.putBoolean("SHOW_PREVIEW_SCREEN", preview);
        ActivityController<? extends Activity> controller = start(screen, bundle);
        List<GteEngineStandIn.Upload> uploads = ServerJobs.server().engine().uploads();
        int before = uploads.size();
        Fotoapparat.showScene(landscape ? scene : asSensorSees(scene));
        // Frames for as long as a person would hold the phone; the screen reports on its own.
        for (int i = 0; i < 60 && ExampleHost.calls.isEmpty() && shadowOf(controller.get()).peekNextStartedActivity() == null; i++) {
            sendFrame();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        for (int i = 0; i < 200 && uploads.size() == before; i++) {
            Thread.sleep(50);
            ExampleHost.idle();
        }
        Intent previewScreen = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause().stop().destroy();
        if (previewScreen != null) {
            Robolectric.buildActivity(FaceImagePreviewActivity.class, previewScreen).setup().get().findViewById(R.id.confirm_button).performClick();
            ExampleHost.idle();
        }
        if (uploads.size() == before) {
            return null;
        }
        GteEngineStandIn.Upload upload = uploads.get(before);
        System.out.println("RESULT server received " + upload.kind + " zip of " + upload.entries.size() + " files, fields=" + upload.fields);
        return upload;
    }

    /** The contour screen's bundle: its result goes straight to the listener. */
    public static Bundle contourBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("fd_preview_screen", "DISABLE");
        return bundle;
    }

    /** Starts the ML Kit contour screen (front camera) with the camera permission granted. */
    public static ActivityController<FaceContourDetectionActivity> startFaceContour(Bundle bundle) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PhoneCameras.install();
        host();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceContourDetectionActivity.class)
                .putExtra("FACE_DETECTION_BUNDLE", bundle);
        ActivityController<FaceContourDetectionActivity> controller = Robolectric.buildActivity(FaceContourDetectionActivity.class, intent).setup();
        ExampleHost.idle();
        return controller;
    }

    /** One front-camera preview frame of a face turned by the given angles (see faceOnWall). */
    public static void contourFrame(FaceContourDetectionActivity activity, float yaw, float pitch) throws Exception {
        Object source = ReflectionHelpers.getField(activity, "cameraSource");
        Camera camera = ReflectionHelpers.getField(source, "camera");
        PhoneCameras.sendFrame(camera, PhoneCameras.frame(camera, faceOnWall(480, 640, yaw, pitch), 270));
    }

    /**
     * What a person does in front of the contour screen: looks straight until the screen locks on
     * the face and shows an arrow, then turns the head that way, slowly (a third of the way,
     * then all the way) and holds it.
     */
    public static void runFaceContour(ActivityController<FaceContourDetectionActivity> controller) throws Exception {
        FaceContourDetectionActivity activity = controller.get();
        for (int i = 0; i < 10 && activity.currentTestStep == 0; i++) {
            contourFrame(activity, 0, 0);
        }
        // The arrow shown: left, right, up or down; a third of the turn, then the whole turn.
        float[][] turns = {{-15, 0, -35, 0}, {15, 0, 35, 0}, {0, 4, 0, 15}, {0, -6, 0, -20}};
        float[] turn = turns[Math.max(0, activity.currentTestStep - 1)];
        contourFrame(activity, turn[0], turn[1]);
        for (int i = 0; i < 5 && ExampleHost.calls.isEmpty(); i++) {
            contourFrame(activity, turn[2], turn[3]);
        }
        controller.pause().stop().destroy();
    }

    /** Where Debian's opencv-data keeps OpenCV's cascades. */
    public static final File CASCADES = new File("/usr/share/opencv4/haarcascades");

    /** Starts the OpenCV smile screen (front camera) with its result reported straight to the listener. */
    public static ActivityController<FaceDetectionActivity> startFaceDetection() throws Exception {
        PhoneCameras.install();
        host();
        Bundle bundle = new Bundle();
        bundle.putBoolean("SHOW_PREVIEW_SCREEN", false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceDetectionActivity.class)
                .putExtra("FACE_DETECTION_BUNDLE", bundle);
        ActivityController<FaceDetectionActivity> controller = Robolectric.buildActivity(FaceDetectionActivity.class, intent).setup();
        ExampleHost.idle();
        return controller;
    }

    /** One front-camera preview frame of the scene, handed to the screen as the camera calls back. */
    public static void openCvFrame(FaceDetectionActivity activity, Bitmap scene) throws Exception {
        Camera camera = ReflectionHelpers.getField(activity.findViewById(R.id.front_camera_view), "camera");
        PhoneCameras.sendFrame(camera, PhoneCameras.frame(camera, scene, 270));
    }

    /**
     * A person faces the phone with a closed mouth for six frames, then smiles a little more on
     * every frame, as a smile grows, until the screen reports; without a report the person leaves
     * with the screen's back button.
     */
    public static void runFaceDetection(ActivityController<FaceDetectionActivity> controller, Bitmap photo) throws Exception {
        FaceDetectionActivity activity = controller.get();
        Bitmap face = Pixels.of(photo).centerCrop(480, 640).toBitmap(), shown = null;
        for (int frame = 0; frame < 60 && ExampleHost.calls.isEmpty(); frame++) {
            if (frame == 0 || frame >= 6) {
                shown = withMouth(face, frame < 6 ? 0 : (frame - 5) / 24f);
            }
            openCvFrame(activity, shown);
        }
        if (ExampleHost.calls.isEmpty()) {
            activity.findViewById(R.id.back_img_button).performClick();
            ExampleHost.idle();
        }
        controller.pause().stop().destroy();
    }

    /**
     * The face with a mouth painted where OpenCV's frontal-face cascade puts a face's mouth: the
     * mouth the picture had is covered with the skin around it, then lips are drawn. Smile 0 is a
     * closed mouth; a larger smile widens the mouth and lifts the upper lip.
     */
    public static Bitmap withMouth(Bitmap face, float smile) {
        Mat rgba = new Mat(), grey = new Mat();
        Utils.bitmapToMat(face, rgba);
        Imgproc.cvtColor(rgba, grey, Imgproc.COLOR_RGBA2GRAY);
        MatOfRect faces = new MatOfRect();
        new CascadeClassifier(new File(CASCADES, "haarcascade_frontalface_alt.xml").getPath()).detectMultiScale(grey, faces,
                1.1, 2, 0, new Size(face.getWidth() * 0.2, face.getHeight() * 0.2), new Size());
        if (faces.empty()) {
            return face;
        }
        Rect box = faces.toArray()[0];
        for (Rect found : faces.toArray()) {
            box = found.area() > box.area() ? found : box;
        }
        float w = box.width, h = box.height, cx = box.x + w / 2, cy = box.y + h * 0.78f;
        Mat ring = Mat.zeros(grey.size(), CvType.CV_8UC1);
        Imgproc.ellipse(ring, new Point(cx, cy), new Size(w * 0.3, h * 0.13), 0, 0, 360, new Scalar(255), -1);
        Imgproc.ellipse(ring, new Point(cx, cy), new Size(w * 0.25, h * 0.1), 0, 0, 360, new Scalar(0), -1);
        double[] skin = Core.mean(rgba, ring).val;
        Bitmap bitmap = face.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb((int) skin[0], (int) skin[1], (int) skin[2]));
        paint.setMaskFilter(new BlurMaskFilter(w * 0.035f, BlurMaskFilter.Blur.NORMAL));
        canvas.drawOval(cx - w * 0.25f, cy - h * 0.1f, cx + w * 0.25f, cy + h * 0.1f, paint);
        paint.setMaskFilter(null);
        paint.setColor(Color.rgb((int) (skin[0] * 0.65), (int) (skin[1] * 0.4), (int) (skin[2] * 0.45)));
        float half = w * (0.13f + 0.055f * smile), top = h * (0.025f + 0.035f * smile), bottom = h * (0.03f + 0.01f * smile);
        canvas.drawArc(cx - half, cy - top, cx + half, cy + top, 180, 180, true, paint);
        canvas.drawArc(cx - half, cy - bottom, cx + half, cy + bottom, 0, 180, true, paint);
        return bitmap;
    }

    /** The bundle the instruction screen hands on, with the result reported straight to the listener. */
    public static Bundle faceBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("SHOW_PREVIEW_SCREEN", false);
        bundle.putString("fd_preview_screen", "DISABLE");
        bundle.putBoolean("PORTRAIT_ORIENTATION", true);
        bundle.putString("RETRY_ACTIVITY_TYPE", "NEW_FD_ACTIVITY");
        return bundle;
    }

    /**
     * The host's setting the screens' analytics read: the verification server's address (this
     * machine; nothing listens there unless a test starts the stand-in server).
     */
    public static void host() {
        com.fenmevia.utils.PreferenceUtils.setPreference(RuntimeEnvironment.getApplication(), "PREVIOUS_URL", "http://127.0.0.1:9/idm.demo.com/service/upsert");
        new File(Constants.ID_VALIDATION_PATH).mkdirs();
    }

    /** Takes away the folder that the face screens store their result images in, so storing fails; returns it. */
    public static File removeImageFolder() {
        File folder = new File(Constants.ID_VALIDATION_PATH);
        folder.mkdirs();
        for (File file : folder.listFiles()) {
            file.delete();
        }
        if (!folder.delete()) {
            throw new IllegalStateException("cannot remove " + folder);
        }
        return folder;
    }

    /** Starts a passive face screen with the camera permission granted. */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen, Bundle bundle) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        host();
        Intent intent = new Intent(app, screen)
                .putExtra("APP_MODE", FaceProcessor.CaptureMode.LivenessPrediction)
                .putExtra("FACE_DETECTION_BUNDLE", bundle);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        ExampleHost.idle();
        return controller;
    }

    /** One preview frame of the scene through the screen's frame processor and face detector. */
    public static void sendFrame() throws Exception {
        Fotoapparat camera = Fotoapparat.active();
        if (camera == null) {
            return;
        }
        Future<Boolean> sent = camera.sendFrame();
        while (!sent.isDone()) {
            ExampleHost.idle();
            Thread.sleep(5);
        }
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            ExampleHost.idle();
        }
    }

    /** A face as the camera sees it: a skin-coloured oval with two eyes and a mouth on a light wall. */
    public static Bitmap drawnFace(int width, int height, int skin) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(235, 235, 235));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(skin);
        float cx = width / 2f, cy = height / 2f, rx = width * 0.28f, ry = height * 0.27f;
        canvas.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, paint);
        paint.setColor(Color.rgb(30, 30, 30));
        canvas.drawCircle(cx - rx * 0.4f, cy - ry * 0.3f, rx * 0.12f, paint);
        canvas.drawCircle(cx + rx * 0.4f, cy - ry * 0.3f, rx * 0.12f, paint);
        canvas.drawOval(cx - rx * 0.35f, cy + ry * 0.45f, cx + rx * 0.35f, cy + ry * 0.6f, paint);
        return bitmap;
    }

    /** A face turned to one side: its outline narrows to the left, so its mass sits right of centre. */
    public static Bitmap turnedFace(int width, int height, int skin) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(235, 235, 235));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(skin);
        android.graphics.Path outline = new android.graphics.Path();
        outline.moveTo(width * 0.22f, height * 0.5f);
        outline.lineTo(width * 0.78f, height * 0.23f);
        outline.lineTo(width * 0.78f, height * 0.77f);
        outline.close();
        canvas.drawPath(outline, paint);
        return bitmap;
    }

    /**
     * A face as OpenCV's face and eye cascades find it: skin oval on a grey wall, with brows, eyes
     * (white, iris, pupil, upper lid), the shade under the nose and a closed mouth.
     */
    public static Bitmap portrait(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(120, 120, 120));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float cx = width / 2f, cy = height / 2f, rx = width * 0.31f, ry = height * 0.3f, ey = cy - ry * 0.2f;
        paint.setColor(Color.rgb(210, 170, 150));
        canvas.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, paint);
        paint.setColor(Color.rgb(100, 70, 60));
        canvas.drawOval(cx - rx * 0.1f, cy + ry * 0.13f, cx + rx * 0.1f, cy + ry * 0.23f, paint);
        paint.setColor(Color.rgb(140, 70, 70));
        canvas.drawOval(cx - rx * 0.34f, cy + ry * 0.43f, cx + rx * 0.34f, cy + ry * 0.54f, paint);
        for (int side = -1; side <= 1; side += 2) {
            float x = cx + side * rx * 0.42f;
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawOval(x - rx * 0.2f, ey - ry * 0.075f, x + rx * 0.2f, ey + ry * 0.075f, paint);
            paint.setColor(Color.rgb(70, 50, 40));
            canvas.drawCircle(x, ey, ry * 0.07f, paint);
            paint.setColor(Color.rgb(10, 10, 10));
            canvas.drawCircle(x, ey, ry * 0.03f, paint);
            paint.setColor(Color.rgb(50, 40, 40));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            canvas.drawArc(x - rx * 0.2f, ey - ry * 0.075f, x + rx * 0.2f, ey + ry * 0.075f, 180, 180, false, paint);
            paint.setStrokeWidth(ry * 0.05f);
            canvas.drawArc(x - rx * 0.26f, ey - ry * 0.25f, x + rx * 0.26f, ey - ry * 0.15f, 180, 180, false, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        return bitmap;
    }

    /**
     * A face on a patterned wall, as sharp as a photo (the contour screen checks focus), turned by
     * about the given angles: the ML Kit face stand-in reads the turn from where the face's mass
     * sits in its box, so a thin band of skin reaching out from the face's other side turns it
     * (yaw: negative to the subject's left; pitch: positive up). At 0, 0 it is a large face.
     */
    public static Bitmap faceOnWall(int width, int height, float yaw, float pitch) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int y = 0; y < height; y += 16) {
            for (int x = 0; x < width; x += 16) {
                paint.setColor(((x + y) / 16) % 2 == 0 ? Color.rgb(240, 240, 240) : Color.rgb(200, 200, 200));
                canvas.drawRect(x, y, x + 16, y + 16, paint);
            }
        }
        boolean straight = yaw == 0 && pitch == 0;
        float w = width * (straight ? 0.56f : 0.2f), h = height * (straight ? 0.54f : 0.35f);
        // The band starts at the face's centre: the box reaches band + half the face that way.
        float fx = Math.abs(yaw) / 90, fy = Math.abs(pitch) / 90;
        float bandX = w * (0.5f + fx) / (1 - 2 * fx), bandY = h * (0.5f + fy) / (1 - 2 * fy);
        float cx = (width + Math.signum(yaw) * (bandX - w / 2)) / 2, cy = (height - Math.signum(pitch) * (bandY - h / 2)) / 2;
        float bandEndX = cx - Math.signum(yaw) * bandX, bandEndY = cy + Math.signum(pitch) * bandY;
        paint.setColor(Color.rgb(40, 30, 25));
        canvas.drawRect(Math.min(cx, bandEndX), cy - 1, Math.max(cx, bandEndX), cy + 1, paint);
        canvas.drawRect(cx - 1, Math.min(cy, bandEndY), cx + 1, Math.max(cy, bandEndY), paint);
        paint.setColor(Color.rgb(200, 160, 130));
        canvas.drawOval(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2, paint);
        paint.setColor(Color.rgb(30, 30, 30));
        canvas.drawCircle(cx - w * 0.2f, cy - h * 0.15f, w * 0.06f, paint);
        canvas.drawCircle(cx + w * 0.2f, cy - h * 0.15f, w * 0.06f, paint);
        canvas.drawOval(cx - w * 0.18f, cy + h * 0.22f, cx + w * 0.18f, cy + h * 0.3f, paint);
        return bitmap;
    }

    /**
     * The front camera's sensor lies on its side in a portrait phone: it sees the upright scene
     * turned a quarter clockwise, and the screen turns each frame back by 270 degrees.
     */
    public static Bitmap asSensorSees(Bitmap upright) {
        android.graphics.Matrix quarterTurn = new android.graphics.Matrix();
        quarterTurn.postRotate(90);
        return Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), quarterTurn, true);
    }

    /** Runs frames of the scene through the screen for the given number of frames. */
    public static void showFrames(Bitmap scene, int frames) throws Exception {
        Fotoapparat.showScene(asSensorSees(scene));
        for (int i = 0; i < frames; i++) {
            sendFrame();
        }
    }

    /** Starts the preview the capture screens open, as they fill it. */
    public static ActivityController<FaceImagePreviewActivity> startPreview(Bundle bundle, Intent extras) {
        host();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceImagePreviewActivity.class)
                .putExtra("FACE_DETECTION_BUNDLE", bundle).putExtras(extras);
        ActivityController<FaceImagePreviewActivity> controller = Robolectric.buildActivity(FaceImagePreviewActivity.class, intent).setup();
        ExampleHost.idle();
        return controller;
    }
}
