package com.fenmevia.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import com.belralor.com.ImageUtils2;
import com.belralor.com.SessionStore;
import com.fenmevia.appit.WebConstants;
import com.fenmevia.imageprocessing.ImagePreviewActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.SkipImageProcessingActivity;
import com.fenmevia.imageprocessing.SkipImageProcessingFotoapparat;
import com.fenmevia.imageprocessing.SkipImageProcessingPortraitActivity;
import com.fenmevia.imageprocessing.fastfillfeature.FastFillActivity;
import com.fenmevia.snippet.SnippetCaptureActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import io.fotoapparat.Fotoapparat;
import standin.Pixels;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Document capture jobs. Each starts its screen as the host app would, with the extras it reads,
 * and hands it what the device would: camera frames of the image file given as input (through the
 * Fotoapparat stand-in or the device camera behind the OpenCV view), or the document image a
 * capture screen stores. A capture that opens the preview is confirmed there, as the user would.
 * <pre>mvn -B -q test -Dtest=StartExample -Djob=SkipImageProcessingFotoapparat -Dinput=src/test/resources/documents/passport.png</pre>
 */
public class DocumentJobs {

    public static boolean run(String job, List<String> inputs) throws Exception {
        switch (job) {
            case "SkipImageProcessingFotoapparat":
            case "SkipImageProcessingPortraitActivity": {
                // The screens run in the orientation their manifest entries fix.
                boolean landscape = job.equals("SkipImageProcessingFotoapparat");
                RuntimeEnvironment.setQualifiers(landscape ? "w800dp-h480dp-land" : "w480dp-h800dp-port");
                capture(landscape ? SkipImageProcessingFotoapparat.class : SkipImageProcessingPortraitActivity.class,
                        "SKIP_IMAGE_PROCESSING_BUNDLE", idBundle(), image(inputs), DocumentJobs::fotoapparatFrame);
                return true;
            }
            case "SkipImageProcessingActivity": {
                RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
                Bundle bundle = idBundle();
                bundle.putBoolean(WebConstants.IS_PORTRAIT, false);
                bundle.putInt(WebConstants.IMAGE_WIDTH, 1000);
                bundle.putInt(WebConstants.IMAGE_HEIGHT, 500);
                Pixels scene = Pixels.of(image(inputs));
                capture(SkipImageProcessingActivity.class, "SKIP_IMAGE_PROCESSING_BUNDLE", bundle, null, screen -> {
                    Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "cameraView"), "camera");
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    org.robolectric.Shadows.shadowOf(camera).invokePreviewCallback(scene.centerCrop(size.width, size.height).toNv21());
                });
                return true;
            }
            case "FastFillActivity": {
                // The host downloads its company's barcode templates, MRZ layouts and barcode XSLT
                // first (OcrJobs' demo company: a licence back with both), then starts the screen
                // for that card. Robolectric lays the screen out but does not draw it; the device
                // shows it before each frame, so the overlay places its card outline.
                for (String task : Arrays.asList("GenerateTemplateTask", "GetTemplateInfoTask", "GenerateXsltTask")) {
                    OcrJobs.run(task, new ArrayList<>());
                }
                ExampleHost.calls.clear();
                Bundle bundle = new Bundle();
                bundle.putString("country_id", "USA");
                bundle.putString("id_type", "DL");
                bundle.putString("id_side", "BACK");
                Bitmap card = inputs.isEmpty() ? licenceBack() : image(inputs);
                capture(FastFillActivity.class, "FASTFILL_BUNDLE", bundle, cardSeenUpright(card), screen -> {
                    View window = screen.getWindow().getDecorView();
                    window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
                    fotoapparatFrame(screen);
                });
                // The last MRZ reading may still run when the frames stop.
                ServerJobs.awaitTrue(() -> !ExampleHost.calls.isEmpty());
                return true;
            }
            case "SnippetCaptureActivity": {
                // A capture screen leaves the document image in the session before it opens the
                // snippet screen; the user confirms the selection (the whole page at first).
                SessionStore.setSnippetImage(ImageUtils2.bitmapToBase64(image(inputs)));
                Activity activity = start(SnippetCaptureActivity.class, new Intent());
                clickButtonWithText(activity, activity.getString(R.string.ok));
                return true;
            }
            default:
                return false;
        }
    }

    /** The back of a licence: its PDF417 barcode (the lines OcrJobs' XSLT reads) above a 3-line MRZ. */
    public static Bitmap licenceBack() throws Exception {
        Bitmap card = Bitmap.createBitmap(1170, 800, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.rgb(235, 235, 230));
        BitMatrix matrix = new PDF417Writer().encode("ANSI 636014\nDCSSMITH\nDACJOHN\nDAQD1234567\nDAJCA", BarcodeFormat.PDF_417, 1000, 300);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    card.setPixel(85 + x, 60 + y, Color.BLACK);
                }
            }
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(56);
        Canvas canvas = new Canvas(card);
        String[] mrz = {"IDUSAD123456785<<<<<<<<<<<<<<<", "8503150M3002016USA<<<<<<<<<<<8", "SMITH<<JOHN<<<<<<<<<<<<<<<<<<<"};
        for (int i = 0; i < 3; i++) {
            canvas.drawText(mrz[i], 80, 600 + 70 * i, paint);
        }
        return card;
    }

    /**
     * The scene the back camera's sensor (turned a quarter on its side) sees when the upright phone
     * frames the card in the outline the screen draws on a 320x470 display. The desk's tone is
     * apart from both the card and its black print, so the detector sees the whole card.
     */
    public static Bitmap cardSeenUpright(Bitmap card) {
        Bitmap scene = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(Color.rgb(110, 80, 60));
        canvas.drawBitmap(card, null, new RectF(80, 645, 1000, 1274), new Paint(Paint.FILTER_BITMAP_FLAG));
        return Pixels.of(scene).rotate(270).toBitmap();
    }

    /** The bundle a host app (or the instruction screen) hands an ID capture screen. */
    static Bundle idBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(WebConstants.IMAGE_TYPE, "FRONT");
        bundle.putString("id_type", "DL");
        return bundle;
    }

    /**
     * Starts the screen on a back camera that sees the scene and sends frames until the screen
     * opens another one (printed; the preview is confirmed) or calls the listener.
     */
    static Activity capture(Class<? extends Activity> screen, String extra, Bundle bundle, Bitmap scene,
                            Consumer<Activity> sendFrame) throws InterruptedException {
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Fotoapparat.showScene(scene);
        // The host app's own screen, which the SDK reads its stored settings through.
        com.fenmevia.appit.Idm.setActivity(ServerJobs.host(), true);
        Activity activity = start(screen, new Intent().putExtra(extra, bundle));
        for (int i = 0; i < 150 && ExampleHost.calls.isEmpty(); i++) {
            sendFrame.accept(activity);
            Thread.sleep(20);
            ExampleHost.idle();
            Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("STARTED " + next.getComponent().getClassName());
                if (next.getComponent().getClassName().equals(ImagePreviewActivity.class.getName())) {
                    Activity preview = start(ImagePreviewActivity.class, next);
                    preview.findViewById(R.id.confirm_button).performClick();
                    ExampleHost.idle();
                }
                return activity;
            }
        }
        return activity;
    }

    static void fotoapparatFrame(Activity screen) {
        try {
            if (Fotoapparat.active() != null) {
                Fotoapparat.active().sendFrame().get();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Bitmap image(List<String> inputs) {
        if (inputs.isEmpty()) {
            throw new IllegalArgumentException("Give an image file: -Dinput=<file>");
        }
        Bitmap bitmap = BitmapFactory.decodeFile(inputs.get(0));
        if (bitmap == null) {
            throw new IllegalArgumentException("Not an image: " + inputs.get(0));
        }
        return bitmap;
    }

    static Activity start(Class<? extends Activity> screen, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ExampleHost.idle();
        return activity;
    }

    static void clickButtonWithText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        ExampleHost.idle();
    }
}
