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
import android.hardware.Camera;
import android.widget.TextView;
import android.os.Bundle;

import com.fenmevia.appit.Idm;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.appit.Constants;
import com.fenmevia.carddetection.CardDetectionActivity;
import com.fenmevia.carddetection.CardDetectionModelActivity;
import com.fenmevia.testmodel.ModelTestActivity;
import com.fenmevia.testmodel.ModelTestResult;
import com.fenmevia.imageprocessing.R;
import com.belralor.com.SessionStore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import androidx.camera.lifecycle.ProcessCameraProvider;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import standin.Pixels;
import standin.server.VerificationServer;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * The card, barcode and model test screens, started as a host app starts them:
 * <pre>
 * mvn -B -q test -Dtest=StartExample -Djob=BarcodeScanActivity [-Dinput=barcode.png]
 * mvn -B -q test -Dtest=StartExampleNative -Djob=CardDetectionActivity [-Dinput=card.png]
 * mvn -B -q test -Dtest=StartExampleNative -Djob=CardDetectionModelActivity [-Dinput=frame.png]
 * </pre>
 * BarcodeScanActivity: the back camera sees the input image (without one, a QR code of
 * "CARD-12345"); the screen scans it and reports the first barcode.
 * CardDetectionActivity: card.io answers the screen's scan with a VISA card (4111 1111 1111 1111,
 * 7/2027) and the input image as the captured card (without one, {@link #card} drawn).
 * CardDetectionModelActivity: the document detector and focus models (minimal TFLite models, run
 * by the TFLite stand-in) are stored as the model store serves them; the back camera sends preview
 * frames of the input image (without one, {@link #card} held sideways on a dark desk); the hint
 * the screen shows is printed, then the user cancels. No frame passes the screen's check: the
 * base sets a detection's scale to the focus model's score (0..1); the check asks for more than 250.
 */
public class CardJobs {

    public static boolean run(String job, List<String> inputs) throws Exception {
        switch (job) {
            case "BarcodeScanActivity": {
                Bitmap scene = inputs.isEmpty() ? qrCode("CARD-12345") : BitmapFactory.decodeFile(inputs.get(0));
                startBarcodeScan(null);
                for (int i = 0; i < 10 && ExampleHost.calls.isEmpty(); i++) {
                    ProcessCameraProvider.sendFrame(scene);
                    ServerJobs.awaitCall();
                }
                return true;
            }
            case "CardDetectionActivity": {
                Bitmap image = inputs.isEmpty() ? card("JOHN SMITH") : BitmapFactory.decodeFile(inputs.get(0));
                int sent = ServerJobs.server().requests().size();
                Activity screen = startCardScan();
                returnCardIo(screen, new CreditCard("4111111111111111", 7, 2027, null, null, null), image);
                String draft = ServerJobs.awaitRequests(sent + 1);
                System.out.println("SERVER received " + (draft == null ? "nothing" : draft.replaceAll("(?s).*(<Card_Number>.*</Expiry_Date>).*(<SearchName>.*</SearchName>).*", "$1 $2")));
                return true;
            }
            case "CardDetectionModelActivity": {
                Bitmap scene = inputs.isEmpty() ? cardScene() : BitmapFactory.decodeFile(inputs.get(0));
                installCardModels(true);
                CardDetectionModelActivity screen = startCardModel();
                System.out.println("HINT " + sendFrames(screen, scene));
                cancelCardModel(screen);
                return true;
            }
            case "ModelTestActivity": {
                File image = inputs.isEmpty() ? null : new File(inputs.get(0));
                if (image == null) {
                    image = File.createTempFile("card", ".png");
                    try (FileOutputStream out = new FileOutputStream(image)) {
                        cardScene().compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
                installCardModels(true);
                ModelTestActivity screen = startModelTest("Focus");
                ExampleHost.answerPicker(screen, image);
                ExampleHost.idle();
                for (Object result : (List<?>) ExampleHost.calls.get(0).result) {
                    ModelTestResult model = (ModelTestResult) result;
                    System.out.println("MODEL document " + model.getDetectedDocumentLocation() + " score "
                            + model.getDocumentDetectionScore() + ", focus " + model.getFocusScore());
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** Opens the scan screen with the camera permission granted; instruction null = the default prompt. */
    public static Activity startBarcodeScan(String instruction) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Bundle bundle = new Bundle();
        bundle.putString("loginId", ServerJobs.LOGIN);
        bundle.putString("password", ServerJobs.PASSWORD);
        bundle.putString("applicationCode", ServerJobs.APP_CODE);
        bundle.putString("merchantId", ServerJobs.MERCHANT);
        bundle.putString("productId", ServerJobs.PRODUCT);
        bundle.putString("productName", ServerJobs.PRODUCT_NAME);
        bundle.putString("IDServerUrl", ServerJobs.server().url());
        if (instruction != null) {
            bundle.putString("barcodeinstructiondata", instruction);
        }
        Intent intent = new Intent(Idm.getContext(), BarcodeScanActivity.class).putExtra("BARCODE_SCAN_BUNDLE", bundle);
        Activity screen = Robolectric.buildActivity(BarcodeScanActivity.class, intent).setup().get();
        ExampleHost.idle();
        return screen;
    }

    /** Opens the card screen with the camera permission granted; it asks card.io for a scan. */
    public static Activity startCardScan() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        new java.io.File(com.fenmevia.appit.Constants.ID_VALIDATION_PATH).mkdirs();
        Intent intent = ServerJobs.serverIntent(ServerJobs.PRODUCT_NAME).setClass(Idm.getContext(), CardDetectionActivity.class);
        return Robolectric.buildActivity(CardDetectionActivity.class, intent).setup().get();
    }

    /**
     * Answers the screen's card.io request as card.io does after a scan: the card as
     * EXTRA_SCAN_RESULT and the captured image as JPEG bytes (quality 80); card null = cancelled.
     */
    public static void returnCardIo(Activity screen, CreditCard card, Bitmap image) throws Exception {
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        Intent data = new Intent();
        if (card != null) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            data.putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card).putExtra(CardIOActivity.EXTRA_CAPTURED_CARD_IMAGE, jpeg.toByteArray());
        }
        int before = ExampleHost.calls.size();
        shadow.receiveResult(request.intent, card == null ? Activity.RESULT_CANCELED : CardIOActivity.RESULT_CARD_INFO, data);
        ServerJobs.awaitTrue(() -> ExampleHost.calls.size() > before);
    }

    /**
     * A 640x400 card, dark print on light grey: the number across the middle (rows 50-65%), the
     * expiry below it from 47% of the width, the holder's name in rows 80-88%.
     */
    public static Bitmap card(String name) {
        Bitmap card = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.rgb(235, 235, 235));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(20, 20, 20));
        Canvas canvas = new Canvas(card);
        paint.setTextSize(34);
        canvas.drawText("4111 1111 1111 1111", 20, 245, paint);
        paint.setTextSize(28);
        canvas.drawText("08/27", 315, 305, paint);
        paint.setTextSize(26);
        canvas.drawText(name, 20, 346, paint);
        return card;
    }

    /**
     * Stores the card screen's models as the SDK's downloads leave them, under one downloaded key
     * id: the document detector (skipped when withDetector is false, so it fails to load) and the
     * focus model, each encrypted by the stand-in model store.
     */
    public static void installCardModels(boolean withDetector) throws Exception {
        VerificationServer server = ServerJobs.server();
        String keyId = "UNIQUE_KEY_ID_1_20251201000000";
        SessionStore.setIdDocPreviousKey(Idm.getContext(), keyId);
        SessionStore.setIdDocPreviousPublicKey(Idm.getContext(), server.publicKey());
        SessionStore.setFocusPreviousUniqueKey(Idm.getContext(), keyId);
        SessionStore.setFocusPreviousPublicKey(server.publicKey(), Idm.getContext());
        File doc = new File(Constants.ENCRYPTED_ID_DOC_MODEL_PATH + "IDDocTrainingModel_" + keyId, Constants.ENCRYPTION_ID_DOC_MODAL_NAME);
        doc.delete();
        if (withDetector) {
            storeModel(server, "EncDocDetectionTrainingModel", "/models/doc_ssd.tflite", doc);
        }
        storeModel(server, "FocusTrainingModel_448", "/models/focus.tflite",
                new File(Constants.ENCRYPTED_FOCUS_MODEL_PATH + "FocusTrainingModel_" + keyId, Constants.ENCRYPTION_FOCUS_MODAL_NAME));
    }

    private static void storeModel(VerificationServer server, String type, String resource, File file) throws Exception {
        try (InputStream in = CardJobs.class.getResourceAsStream(resource)) {
            server.models().putModel(type, in.readAllBytes());
        }
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(server.url() + "/models/" + type + "?key=K&format=enc").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Opens the model test screen for one TEST_MODEL_TYPE (a model's name); it asks for an image. */
    public static ModelTestActivity startModelTest(String type) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bundle bundle = new Bundle();
        bundle.putString("TEST_MODEL_TYPE", type);
        Intent intent = new Intent(Idm.getContext(), ModelTestActivity.class).putExtra("MODEL_TEST_BUNDLE", bundle);
        return Robolectric.buildActivity(ModelTestActivity.class, intent).setup().get();
    }

    /** Opens the card model screen on a device with a back camera, the camera permission granted. */
    public static CardDetectionModelActivity startCardModel() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Intent intent = new Intent(Idm.getContext(), CardDetectionModelActivity.class).putExtra("CARD_DETECTION_BUNDLE", new Bundle());
        CardDetectionModelActivity screen = Robolectric.buildActivity(CardDetectionModelActivity.class, intent).setup().get();
        ExampleHost.idle();
        return screen;
    }

    /** Sends three preview frames of the scene (NV21 at the preview size) as the camera does; returns the hint shown. */
    public static String sendFrames(CardDetectionModelActivity screen, Bitmap scene) throws Exception {
        java.lang.reflect.Field width = com.fenmevia.docdetect.VoiceRecordingTask.class.getDeclaredField("previewWidth");
        java.lang.reflect.Field height = com.fenmevia.docdetect.VoiceRecordingTask.class.getDeclaredField("previewHeight");
        width.setAccessible(true);
        height.setAccessible(true);
        byte[] frame = Pixels.of(Bitmap.createScaledBitmap(scene, width.getInt(screen), height.getInt(screen), true)).toNv21();
        TextView hint = screen.findViewById(R.id.hint_message_center);
        for (int i = 0; i < 3; i++) {
            hint.setText("");
            screen.onPreviewFrame(frame, null);
            ServerJobs.awaitTrue(() -> hint.getText().length() > 0);
        }
        return hint.getText().toString();
    }

    /** The user taps the screen's cancel button. */
    public static void cancelCardModel(CardDetectionModelActivity screen) throws Exception {
        int before = ExampleHost.calls.size();
        screen.findViewById(R.id.exit_img_button).performClick();
        ServerJobs.awaitTrue(() -> ExampleHost.calls.size() > before);
    }

    /** The card held sideways in the middle of a dark 640x480 frame. */
    public static Bitmap cardScene() {
        Bitmap scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.rgb(40, 40, 40));
        Bitmap sideways = Pixels.of(card("JOHN SMITH")).rotate(270).toBitmap();
        new Canvas(scene).drawBitmap(Bitmap.createScaledBitmap(sideways, 250, 400, true), 195, 40, null);
        return scene;
    }

    /** A QR code of the text, black on white with a quiet zone, 4 pixels per module. */
    public static Bitmap qrCode(String text) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        return bitmap;
    }
}
