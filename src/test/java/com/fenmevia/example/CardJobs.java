package com.fenmevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.fenmevia.appit.Idm;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import androidx.camera.lifecycle.ProcessCameraProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The card, barcode and model test screens, started as a host app starts them:
 * <pre>
 * mvn -B -q test -Dtest=StartExample -Djob=BarcodeScanActivity [-Dinput=barcode.png]
 * </pre>
 * BarcodeScanActivity: the back camera sees the input image (without one, a QR code of
 * "CARD-12345"); the screen scans it and reports the first barcode.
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
