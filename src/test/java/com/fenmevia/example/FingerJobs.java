package com.fenmevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.belralor.com.ModelIds;
import com.belralor.com.SessionStore;
import com.fenmevia.appit.Constants;
import com.fenmevia.fourFingCapture.FingerDetectionActivity;
import com.fenmevia.fourFingCapture.FingerDetectionModelActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Future;

import io.fotoapparat.Fotoapparat;
import standin.server.ModelFileStandIn;

/**
 * The four-finger capture screens, started as a host app starts them:
 * <pre>mvn -B -q test -Dtest=StartExample -Djob=FingerDetectionModelActivity [-Dinput=hand.png,photo.png]</pre>
 * (or -Djob=FingerDetectionActivity). The back camera sees the hand image: without an input, a
 * drawn hand with its index finger in the guide band. A first input is the hand as the camera's
 * preview frames show it (landscape, the phone's top to the right), a second one the photo the
 * phone saves of it (upright).
 */
public class FingerJobs {

    public static boolean run(String job, List<String> inputs) throws Exception {
        boolean model = job.equals("FingerDetectionModelActivity");
        if (!model && !job.equals("FingerDetectionActivity")) {
            return false;
        }
        Bitmap preview = inputs.size() > 0 ? BitmapFactory.decodeFile(inputs.get(0)) : hand(false, model ? WIDE : SLIM);
        Bitmap photo = inputs.size() > 1 ? BitmapFactory.decodeFile(inputs.get(1)) : hand(true, model ? WIDE : SLIM);
        Activity screen = start(model ? FingerDetectionModelActivity.class : FingerDetectionActivity.class, indexFinger(true));
        capture(preview, photo, 30);
        awaitResult(20000);
        if (ExampleHost.calls.isEmpty()) {
            System.out.println("No listener call: " + ((android.widget.TextView) screen.findViewById(
                    com.fenmevia.imageprocessing.R.id.fingerprint_header_message)).getText());
        }
        return true;
    }

    /** Across the finger (share of the frame's width): the finger fills the guide band. */
    public static final float[] WIDE = {0.42f, 0.58f};
    /** A thinner finger, the width the legacy screen holds steady at. */
    public static final float[] SLIM = {0.483f, 0.517f};

    /**
     * FINGER_CAPTURE_BUNDLE for one hand's index finger alone (the other fingers are not
     * processed).
     */
    public static Bundle indexFinger(boolean leftHand) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("captureLeftHand", leftHand);
        bundle.putBoolean("PROCESS_MIDDLE_FINGER", false);
        bundle.putBoolean("PROCESS_RING_FINGER", false);
        bundle.putBoolean("PROCESS_BABY_FINGER", false);
        return bundle;
    }

    /**
     * Starts the screen with the camera permission granted and the bundled fingerprint model in
     * place, and shows it once (Robolectric lays windows out but does not draw them).
     */
    public static Activity start(Class<? extends Activity> screen, Bundle bundle) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        installModel(app);
        Intent intent = new Intent(app, screen).putExtra("FINGER_CAPTURE_BUNDLE", bundle);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        return activity;
    }

    /**
     * The bundled fingerprint model as the server hands models out (RSA-wrapped AES key, IV, AES-GCM
     * model): the tiny SSD-shaped test model, opened by the public key the session keeps for the
     * fingerprint detection and focus models.
     */
    private static void installModel(Context context) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        File file = new File(Constants.ENCRYPTED_FP_MODEL_PATH + "FPDetectionModel_UNIQUE_KEY_ID_7361_20230705112911",
                Constants.ENCRYPTION_FP_MODAL_NAME);
        file.getParentFile().mkdirs();
        try (InputStream in = FingerJobs.class.getResourceAsStream("/finger/detect_fingerprint.tflite")) {
            Files.write(file.toPath(), ModelFileStandIn.encrypt(keys.getPrivate(), in.readAllBytes()));
        }
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        SessionStore.savePreferenceByKey(context, publicKey, ModelIds.FP_DETECTION_MODEL);
        SessionStore.savePreferenceByKey(context, publicKey, ModelIds.ID_FOCUS_MODEL);
    }

    /**
     * Sends up to frames preview frames of the hand to the started camera, one after the other,
     * until a listener call arrives or the camera stops. The main looper runs only while the
     * camera sees the photo image, so any photo the screen takes shows the hand upright.
     */
    public static void capture(Bitmap preview, Bitmap photo, int frames) throws Exception {
        for (int i = 0; i < frames && ExampleHost.calls.isEmpty() && Fotoapparat.active() != null; i++) {
            Fotoapparat.showScene(preview);
            Future<Boolean> frame = Fotoapparat.active().sendFrame();
            Fotoapparat.showScene(photo);
            while (!frame.isDone()) {
                idle(20);
            }
            idle(100);
        }
    }

    /** Lets the main looper run until a listener call arrives or timeoutMs pass. */
    public static void awaitResult(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (ExampleHost.calls.isEmpty() && System.currentTimeMillis() < end) {
            idle(20);
        }
    }

    private static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger with ridges on a dark background, at across (0..1) of the frame's width and from
     * a quarter to four fifths of its height. The preview frame (640x360) shows it as the camera
     * does, a quarter turn from the screen; the photo (640x480) shows it upright, lying across
     * the screen.
     */
    public static Bitmap hand(boolean photo, float[] across) {
        int w = 640, h = photo ? 480 : 360;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(25, 22, 20));
        Paint ridge = new Paint();
        float along0 = 0.25f, along1 = 0.80f;
        for (int i = 0; i < (photo ? w : h); i++) {
            ridge.setColor(i % 4 < 2 ? Color.rgb(235, 200, 175) : Color.rgb(150, 115, 95));
            if (photo && i >= (1 - along1) * w && i < (1 - along0) * w) {
                canvas.drawRect(i, across[0] * h, i + 1, across[1] * h, ridge);
            } else if (!photo && i >= along0 * h && i < along1 * h) {
                canvas.drawRect(across[0] * w, i, across[1] * w, i + 1, ridge);
            }
        }
        return bitmap;
    }
}
