package com.fenmevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;

import com.belralor.com.FrameUtils;
import com.belralor.com.ModelDownloadTask2;
import com.belralor.com.ModelDownloadTask3;
import com.belralor.com.SessionStore;
import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.appit.WebConstants;
import com.fenmevia.docdetect.IDCaptureModelActivity;
import com.fenmevia.docdetect.IDCaptureModelLandscapeActivity;
import com.fenmevia.imageprocessing.ImagePreviewActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.fastfillfeature.FastFillModelActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCaptureLandscapeActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCapturePortraitActivity;

import org.opencv.core.Point;
import org.opencv.core.Size;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import io.fotoapparat.Fotoapparat;
import standin.Pixels;
import standin.server.VerificationServer;

/**
 * The slanted and the model-driven ID capture screens, started as the instruction screen starts
 * them (SKIP_IMAGE_PROCESSING_BUNDLE with the image type), fed camera frames of a card until they
 * open the preview, where the capture is confirmed so the listener call is printed.
 * Jobs: SlantedIdCapturePortraitActivity, SlantedIdCaptureLandscapeActivity (the Fotoapparat
 * stand-in sees a card tilted back into the screen's outline), IDCaptureModelActivity,
 * IDCaptureModelLandscapeActivity (the device camera sends NV21 frames of the card photo given as
 * input, or of a drawn card, lying across the outline, to the detector model), FastFillModelActivity
 * (the front side of a two-sided fast fill: frames of the drawn card until the screen reports it).
 * The frames are drawn and turned with Canvas and Matrix, which draw nothing in Robolectric's default
 * (legacy) graphics mode, so these jobs run in NATIVE mode (StartExampleNative, or StartExample
 * with -Drobolectric.graphicsMode=NATIVE):
 * <pre>mvn -B -q test -Dtest=StartExampleNative -Djob=IDCaptureModelActivity [-Dinput=card.png]</pre>
 */
public class DocumentModelJobs {

    private static final String MODEL_KEY = "UNIQUE_KEY_ID_6063_20251127022450";

    private static final List<String> JOBS = Arrays.asList("SlantedIdCapturePortraitActivity", "SlantedIdCaptureLandscapeActivity",
            "IDCaptureModelActivity", "IDCaptureModelLandscapeActivity", "FastFillModelActivity");

    public static boolean run(String job, List<String> inputs) throws Exception {
        if (!JOBS.contains(job)) {
            return false;
        }
        host();
        Intent next;
        switch (job) {
            case "SlantedIdCapturePortraitActivity":
                next = captureSlanted(SlantedIdCapturePortraitActivity.class, bundle("FRONT", true));
                break;
            case "SlantedIdCaptureLandscapeActivity":
                next = captureSlanted(SlantedIdCaptureLandscapeActivity.class, bundle("FRONT", false));
                break;
            case "IDCaptureModelActivity":
            case "IDCaptureModelLandscapeActivity": {
                Class<? extends Activity> screen = job.equals("IDCaptureModelActivity") ? IDCaptureModelActivity.class : IDCaptureModelLandscapeActivity.class;
                Bitmap photo = inputs.isEmpty() ? null : decode(inputs.get(0));
                if (photo == null && !inputs.isEmpty()) {
                    throw new IllegalArgumentException("Not an image: " + inputs.get(0));
                }
                Bitmap card = cardOnDesk(photo);
                downloadModels();
                next = captureWithModel(screen, bundle("FRONT", screen == IDCaptureModelActivity.class), card);
                break;
            }
            default:
                next = sendModelFrames(start(FastFillModelActivity.class, "FASTFILL_BUNDLE", fastFillFront()), cardOnDesk(null));
        }
        System.out.println("STARTED " + (next == null ? "nothing" : next.getComponent().getClassName()));
        if (next != null && next.getComponent().getClassName().equals(ImagePreviewActivity.class.getName())) {
            next.setClass(RuntimeEnvironment.getApplication(), ImagePreviewActivity.class);
            Activity preview = Robolectric.buildActivity(ImagePreviewActivity.class, next).setup().get();
            preview.findViewById(R.id.confirm_button).performClick();
            ExampleHost.idle();
        }
        return true;
    }

    /** The host's bundle for the front side of a two-sided fast fill: the screen reports the front image. */
    public static Bundle fastFillFront() throws Exception {
        downloadModels();
        Bundle fastFill = new Bundle();
        fastFill.putString("id_type", "DL");
        fastFill.putString("id_side", "FRONT");
        fastFill.putString("idCaptureBothSide", "Y");
        return fastFill;
    }

    /** The bundle the instruction screen hands on to the ID capture screen. */
    public static Bundle bundle(String imageType, boolean portrait) {
        Bundle bundle = new Bundle();
        bundle.putString("INSTRUCTION_TYPE", "ID_INSTRUCTION");
        bundle.putString(WebConstants.IMAGE_TYPE, imageType);
        bundle.putString("id_type", "DL");
        bundle.putBoolean("PORTRAIT_ORIENTATION", portrait);
        bundle.putBoolean(WebConstants.PORTRAIT_MODE, portrait);
        return bundle;
    }

    /** A card held tilted back, filling the outline the slanted screen draws for this frame size. */
    public static Bitmap slantedCard(int width, int height, double angle) {
        org.opencv.android.OpenCVLoader.initDebug();
        int quadWidth = (int) Math.round(width * 0.65);
        List<Point> corners = FrameUtils.buildSlantedQuad(new Size(quadWidth, Math.round(quadWidth / 1.8)),
                new Size(width, height), angle).toList();
        Bitmap scene = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(Color.rgb(225, 225, 220));
        Path card = new Path();
        card.moveTo((float) corners.get(0).x, (float) corners.get(0).y);
        for (int i = 1; i < 4; i++) {
            card.lineTo((float) corners.get(i).x, (float) corners.get(i).y);
        }
        card.close();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(40, 70, 120));
        canvas.drawPath(card, paint);
        return scene;
    }

    /**
     * The scene a slanted screen's Fotoapparat camera sees: the card tilted back by angle degrees
     * into the outline (the portrait screen's sensor lies on its side: it sees the upright scene
     * turned a quarter anticlockwise).
     */
    public static Bitmap slantedScene(Class<? extends Activity> screen, double angle) {
        boolean portrait = screen == SlantedIdCapturePortraitActivity.class;
        return portrait ? Pixels.of(slantedCard(1080, 1920, angle)).rotate(270).toBitmap() : slantedCard(1920, 1080, angle);
    }

    /** Starts a slanted screen on a camera that sees the card tilted back, and sends it frames. */
    public static Intent captureSlanted(Class<? extends Activity> screen, Bundle bundle) throws Exception {
        grantCamera();
        Fotoapparat.showScene(slantedScene(screen, screen == SlantedIdCapturePortraitActivity.class ? 45 : 35));
        return sendFrames(start(screen, bundle), 20);
    }

    /** Sends preview frames of the scene until the screen starts another one (returned) or count runs out. */
    public static Intent sendFrames(Activity activity, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            if (Fotoapparat.active() != null) {
                Fotoapparat.active().sendFrame().get();
            }
            ExampleHost.idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    /**
     * The scene a portrait phone's camera sees: the card (the given photo, or a drawn one) lying
     * across the middle of a light desk, filling the outline the model screens draw.
     */
    public static Bitmap cardOnDesk(Bitmap photo) {
        Bitmap scene = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(Color.rgb(230, 230, 225));
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        android.graphics.RectF card = new android.graphics.RectF(60, 660, 1020, 1260);
        if (photo != null) {
            canvas.drawBitmap(photo, null, card, paint);
        } else {
            paint.setColor(Color.rgb(40, 70, 120));
            canvas.drawRect(card, paint);
            paint.setColor(Color.rgb(200, 200, 200));
            canvas.drawRect(120, 760, 420, 1120, paint);
        }
        return scene;
    }

    /**
     * Starts a model screen on the device camera and hands it NV21 preview frames of the card, as
     * the back camera's sensor (turned a quarter on its side) sees it, until it starts another screen
     * (returned) or finishes.
     */
    public static Intent captureWithModel(Class<? extends Activity> screen, Bundle bundle, Bitmap card) throws Exception {
        return sendModelFrames(start(screen, bundle), card);
    }

    public static Intent sendModelFrames(Activity activity, Bitmap card) throws Exception {
        Camera.PreviewCallback camera = (Camera.PreviewCallback) activity;
        for (int i = 0; i < 60; i++) {
            int[] size = previewSize(activity);
            camera.onPreviewFrame(Pixels.of(card).rotate(270).centerCrop(size[0], size[1]).toNv21(), null);
            for (int j = 0; j < 10; j++) {
                Thread.sleep(10);
                ExampleHost.idle();
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null || activity.isFinishing()) {
                return next;
            }
        }
        return null;
    }

    /** The image file, read as the gallery would (decodeFile needs file-descriptor access NATIVE graphics lacks). */
    static Bitmap decode(String file) throws java.io.IOException {
        byte[] bytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file));
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    static int[] previewSize(Activity activity) throws Exception {
        java.lang.reflect.Field w = com.fenmevia.docdetect.VoiceRecordingTask.class.getDeclaredField("previewWidth");
        java.lang.reflect.Field h = com.fenmevia.docdetect.VoiceRecordingTask.class.getDeclaredField("previewHeight");
        w.setAccessible(true);
        h.setAccessible(true);
        return new int[]{w.getInt(activity), h.getInt(activity)};
    }

    /** The host app's part: its screen registered with the SDK and the server address the analytics read. */
    public static void host() {
        FaceJobs.host();
        Idm.setActivity(ServerJobs.host(), true);
    }

    /**
     * What the host's SDK start-up does before a model screen opens: the key data step stores the
     * server's keys, and the model downloads fetch the document detector (the app's bundled SSD
     * model) and the focus classifier from the verification server (the stand-in, stopped after).
     */
    public static void downloadModels() throws Exception {
        Activity activity = ServerJobs.host();
        VerificationServer server = new VerificationServer().start();
        try {
            SessionStore.setPublicKey(activity, server.publicKey());
            SessionStore.setUniqueKey(activity, MODEL_KEY);
            try (InputStream detector = activity.getAssets().open("mobile-sdk-docdetect-detection-et-al-ssd_2024-12-16_V8.tflite");
                 InputStream focus = DocumentModelJobs.class.getResourceAsStream("/models/tiny.tflite")) {
                server.models().putModel("EncDocDetectionTrainingModel", detector.readAllBytes());
                server.models().putModel("FocusTrainingModel_448", focus.readAllBytes());
            }
            File docDir = new File(Constants.ENCRYPTED_ID_DOC_MODEL_PATH, Constants.ENCRYPTION_ID_DOC_DIRECTORY_NAME);
            File focusDir = new File(Constants.ENCRYPTED_FOCUS_MODEL_PATH, Constants.ENCRYPTION_FOCUS_DIRECTORY_NAME);
            docDir.mkdirs();
            focusDir.mkdirs();
            String url = server.url();
            List<AsyncTask<String, ?, ?>> tasks = Arrays.asList(
                    new ModelDownloadTask2(activity, "user", "pwd", url, "M", "APP", MODEL_KEY, docDir.getPath(), ""),
                    new ModelDownloadTask3(activity, "user", "pwd", url, "M", "APP", MODEL_KEY, focusDir.getPath(), ""));
            for (AsyncTask<String, ?, ?> task : tasks) {
                task.execute();
                for (int i = 0; i < 400 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
                    Thread.sleep(25);
                    ExampleHost.idle();
                }
            }
        } finally {
            server.stop();
        }
    }

    public static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    public static Activity start(Class<? extends Activity> screen, Bundle bundle) {
        return start(screen, "SKIP_IMAGE_PROCESSING_BUNDLE", bundle);
    }

    /** Starts the screen with the camera permission granted and the bundle under the extra it reads. */
    public static Activity start(Class<? extends Activity> screen, String extra, Bundle bundle) {
        grantCamera();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(extra, bundle);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ExampleHost.idle();
        return activity;
    }
}
