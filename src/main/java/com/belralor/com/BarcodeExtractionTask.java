/*
 * Runs on a background thread, where doInBackground blocks on each ML Kit scan with Tasks.await
 * and closes the scanner on both the success and the give-up path. onPostExecute then hands the
 * result and the frame to the listener on the UI thread. The running flag tells callers whether a
 * result is still pending; it is cleared on delivery and on cancellation.
 */
package com.belralor.com;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.CalveRia.GenerateXsltTask;
import com.CalveRia.XsltFormat;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Reads the PDF417 barcode of an ID frame and turns it into ID fields with the document's XSLT.
 * Up to maxAttempts readings are tried, the frame turned a further quarter turn each time. The
 * listener gets the {"IDData":{...}} JSON of the first reading that gives fields, else "".
 */
public class BarcodeExtractionTask extends AsyncTask<Void, Void, String> {
    /**
     * Stays true until onPostExecute or onCancelled runs, so a caller can poll it to avoid
     * starting a second extraction.
     */
    public boolean running = true;

    private final ServerResponseListener listener;
    private final Bitmap frame;
    private final XsltFormat xsltFormat;
    private final int maxAttempts;

    public BarcodeExtractionTask(ServerResponseListener listener, Bitmap frame, XsltFormat xsltFormat, int maxAttempts) {
        this.listener = listener;
        this.frame = frame;
        this.xsltFormat = xsltFormat;
        this.maxAttempts = maxAttempts;
    }

    @Override
    protected String doInBackground(Void... voids) {
        BarcodeScanner scanner = BarcodeScanning.getClient();
        // Math.max makes at least one attempt even when maxAttempts is 0 or negative, and
        // isCancelled is checked before each new attempt.
        for (int attempt = 0; attempt < Math.max(1, maxAttempts) && !isCancelled(); attempt++) {
            try {
                // The rotation cycles 0, 90, 180, 270 and then repeats; for example attempt 5
                // gives (5 % 4) * 90 = 90 degrees.
                List<Barcode> barcodes = Tasks.await(scanner.process(InputImage.fromBitmap(frame, (attempt % 4) * 90)));
                for (Barcode barcode : barcodes) {
                    if (barcode.getFormat() != Barcode.FORMAT_PDF417) {
                        continue;
                    }
                    String data;
                    if (xsltFormat != null) {
                        Map<String, String> fields = GenerateXsltTask.convertXsltToBarcodeData(barcode.getRawValue(), xsltFormat, "PDF417");
                        // A field named IDData is dropped so it cannot clash with the wrapper key
                        // added below.
                        fields.remove("IDData");
                        // An empty field map yields "", so the search moves on to the next barcode
                        // or the next rotation.
                        data = fields.isEmpty() ? "" : new JSONObject().put("IDData", new JSONObject(fields)).toString();
                    } else {
                        data = GenerateXsltTask.scanAndReturnBarcodeData(barcode);
                    }
                    if (!StringHelper.isBlank(data)) {
                        scanner.close();
                        return data;
                    }
                }
            } catch (Exception e) {
                // A failed scan or conversion only ends this attempt; the next rotation is still
                // tried.
                Log.d("BARCODE", "BarcodeExtractionTask: " + e);
            }
        }
        scanner.close();
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        running = false;
        listener.onBarcodeDetected(frame, result);
    }

    @Override
    protected void onCancelled() {
        // On cancellation the listener is never called.
        running = false;
    }
}
