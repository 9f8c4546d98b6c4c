// Stand-in for com.google.mlkit.vision.barcode.BarcodeScanner (ML Kit, Android-only natives): hands
// the upright image to ZXing (com.google.zxing:core) on a background thread, reading every format
// ZXing knows, trying harder, also with the image inverted, and answers with a GMS Task of the
// barcodes found (an empty list when there are none), as ML Kit does.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.Pixels;

public class BarcodeScanner implements Closeable {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "barcode-scanner");
        t.setDaemon(true);
        return t;
    });

    BarcodeScanner() {
    }

    public Task<List<Barcode>> process(final InputImage image) {
        final TaskCompletionSource<List<Barcode>> source = new TaskCompletionSource<>();
        WORKER.execute(() -> {
            try {
                source.setResult(scan(image.upright()));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    @Override
    public void close() {
    }

    private static List<Barcode> scan(Pixels px) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        LuminanceSource luminance = new RGBLuminanceSource(px.width, px.height, px.argb);
        List<Barcode> found = new ArrayList<>();
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(luminance)), hints);
            for (Result r : results) {
                found.add(new Barcode(r.getText(), format(r.getBarcodeFormat())));
            }
        } catch (NotFoundException e) {
            // no barcode in the image: an empty list
        }
        return found;
    }

    private static int format(BarcodeFormat f) {
        switch (f) {
            case CODE_128: return Barcode.FORMAT_CODE_128;
            case CODE_39: return Barcode.FORMAT_CODE_39;
            case CODE_93: return Barcode.FORMAT_CODE_93;
            case CODABAR: return Barcode.FORMAT_CODABAR;
            case DATA_MATRIX: return Barcode.FORMAT_DATA_MATRIX;
            case EAN_13: return Barcode.FORMAT_EAN_13;
            case EAN_8: return Barcode.FORMAT_EAN_8;
            case ITF: return Barcode.FORMAT_ITF;
            case QR_CODE: return Barcode.FORMAT_QR_CODE;
            case UPC_A: return Barcode.FORMAT_UPC_A;
            case UPC_E: return Barcode.FORMAT_UPC_E;
            case PDF_417: return Barcode.FORMAT_PDF417;
            case AZTEC: return Barcode.FORMAT_AZTEC;
            // ZXing formats that ML Kit does not read, such as MaxiCode or RSS, come back here as
            // FORMAT_UNKNOWN, while ML Kit would not report them at all.
            default: return Barcode.FORMAT_UNKNOWN;
        }
    }
}
