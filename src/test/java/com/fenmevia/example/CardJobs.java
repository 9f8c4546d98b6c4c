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
import android.os.Bundle;

import com.fenmevia.appit.Idm;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.carddetection.CardDetectionActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import androidx.camera.lifecycle.ProcessCameraProvider;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The card, barcode and model test screens, started as a host app starts them:
 * <pre>
 * mvn -B -q test -Dtest=StartExample -Djob=BarcodeScanActivity [-Dinput=barcode.png]
 * </pre>
 * BarcodeScanActivity: the back camera sees the input image (without one, a QR code of
 * "CARD-12345"); the screen scans it and reports the first barcode.
 * CardDetectionActivity: card.io answers the screen's scan with a VISA card (4111 1111 1111 1111,
 * 7/2027) and the input image as the captured card (without one, {@link #card} drawn: its name
 * is printed only when Robolectric draws text, in its NATIVE graphics mode).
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
