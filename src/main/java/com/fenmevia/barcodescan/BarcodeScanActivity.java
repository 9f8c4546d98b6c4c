/*
 * Shows a back-camera preview, runs each analysed frame through ML Kit's barcode scanner, and
 * reports the first decoded barcode to a listener from ImageProcessingSDK before closing the
 * screen. onCreate reads the launch bundle and sets the instruction text and overlay. Each
 * onResume checks the camera permission, and startCamera then fetches the camera provider
 * asynchronously; rebindCamera binds a preview and an analysis use case to it. Each frame goes to
 * analyzeImage, which stores a bitmap copy in currentFrame and scans it; onBarcodesDetected sends
 * either the result or a cancel. A successful scan fills the static barcodeType and barcodeContent
 * and the image in SessionStore, which buildBarcodeXml later reads.
 */
package com.fenmevia.barcodescan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.ScanBarcodeListener;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.scanbarcode.ScannerOverlayView;
import com.belralor.com.FormKeyManager;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.ImageUtils2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarcodeScanActivity extends AppCompatActivity {

    private PreviewView previewView;
    private CameraSelector cameraSelector;
    private ProcessCameraProvider cameraProvider;
    private Preview preview;
    private ImageAnalysis imageAnalysis;

    /**
     * Static, so the last successful scan outlives this activity and stays readable by
     * buildBarcodeXml; both stay empty until a barcode with a display value is found.
     */
    public static String barcodeType = "";
    public static String barcodeContent = "";
    /**
     * Filled from the launch bundle in onCreate; Bundle.getString gives null for absent keys,
     * except additionalDataJson, which defaults to "", and barcodeInstructionData, which defaults
     * to the barcode_scan string.
     */
    private String loginId = "", password="", applicationCode="", idServerUrl="", merchantId="", productId="", productName="", barcodeInstructionData="", additionalDataJson = "";

    private Button backButton;
    private ScannerOverlayView overlayView;
    /**
     * Replaced by analyzeImage on every frame before that frame is scanned; onBarcodesDetected
     * encodes it as the image sent with a result.
     */
    private Bitmap currentFrame;
    private TextView statusView;
    // Set once the camera permission is refused, so that resuming no longer asks for it again.
    private boolean permissionRefused = false;

    /**
     * Returns at once while the camera provider is not ready. Only the previous analysis use case
     * is unbound, so a bound preview stays in place.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private void bindAnalysis() {
        if (this.cameraProvider == null) {
            return;
        }
        if (this.imageAnalysis != null) {
            this.cameraProvider.unbind(this.imageAnalysis);
        }
        //選擇分析策略
        ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
        ImageAnalysis.Builder imageAnalysisBuilder = new ImageAnalysis.Builder();
        try {
            // Reading the rotation throws when the preview view has no display yet; the exception
            // is printed and the builder keeps no explicit rotation.
            imageAnalysisBuilder.setTargetRotation(this.getDisplayRotation());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // A portrait target size; CameraX may choose a nearby resolution that the camera supports.
        Size ResolutionTargetSize = new Size(1080, 1920);//直向
        imageAnalysisBuilder.setTargetResolution(ResolutionTargetSize);

        this.imageAnalysis = imageAnalysisBuilder.build();
        this.imageAnalysis.setAnalyzer(cameraExecutor, this::analyzeImage);
        //    綁定生命周期
        try {
            // A binding failure is only logged, which leaves the preview running with no barcode
            // analysis.
            this.cameraProvider.bindToLifecycle(this, cameraSelector, this.imageAnalysis);
        }
        catch (Exception e){
            Log.e("MLKit Barcode", "Error when bind analysis", e);
        }
    }

    /**
     * Returns at once while the provider is not ready, and unbinds only the old preview before
     * binding a new one at a 1920x1080 landscape target.
     */
    private void bindPreview() {
        if (this.cameraProvider == null) {
            return;
        }
        if (this.preview != null) {
            this.cameraProvider.unbind(this.preview);
        }
        Preview.Builder previewBuilder = new Preview.Builder();
        try {
            previewBuilder.setTargetRotation(this.getDisplayRotation());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        Size defaultResolution = new Size(1920, 1080);
        Size ResolutionTargetSize = new Size(1920, 1080);
        previewBuilder.setDefaultResolution(defaultResolution);
        previewBuilder.setTargetResolution(ResolutionTargetSize);
        this.preview = previewBuilder.build();
        // Without a surface provider the camera frames would not be drawn into previewView.
        this.preview.setSurfaceProvider(previewView.getSurfaceProvider());
        try {
            this.cameraProvider.bindToLifecycle(this, cameraSelector, preview);
        }
        catch (Exception e){
            Log.e("MLKit Barcode", "Error when bind preview", e);
        }
    }
    /**
     * Returns an empty string unless type, content and stored image are all non-blank, which holds
     * only after a successful scan. For type FORMAT_QR_CODE and content "a&b" the content element
     * becomes <BarCode_Content>a&amp;b</BarCode_Content>.
     */
    public static String buildBarcodeXml() {
        StringBuilder sb = new StringBuilder();
        if (StringHelper.isBlank(barcodeType) || StringHelper.isBlank(barcodeContent) || StringHelper.isBlank(SessionStore.getBarcodeImage())) {
            sb.append("");
        } else {
            sb.append("<BarCode_Data>")
                    .append("<BarCode_Type>" + barcodeType + "</BarCode_Type>")
                    .append("<BarCode_Content>" + escapeXml(barcodeContent) + "</BarCode_Content>")
                    .append("<BarCode_Image>" + ImageUtils2.buildImageJson(SessionStore.getBarcodeImage(), FormKeyManager.getOrCreateFormKeyV3()) + "</BarCode_Image>")
                    .append("</BarCode_Data>");
        }
        return sb.toString();
    }

    // Scanned content is arbitrary text, so XML markup characters are escaped
    private static String escapeXml(String value) {
        // "&" must be replaced first. Otherwise the "&" in "&lt;" would be escaped again, and "<"
        // would come out as "&amp;lt;".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    //    權限部分
    private void requestCameraPermission() {
        // Request code 1001 is the one onRequestPermissionsResult checks; a result carrying any
        // other code does not start the camera.
        ActivityCompat.requestPermissions(
                this, new String[]{ Manifest.permission.CAMERA }, 1001);
    }

    //    正式啟動鏡頭的地方
    private void startCamera() {
        // Runs on every resume once permission is granted; rebindCamera unbinds all use cases
        // first, so repeated calls do not add more of them.
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);
        // Set before the listener is added, so bindPreview and bindAnalysis find a selector when
        // the provider arrives.
        cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        // The main executor is used because CameraX expects bindToLifecycle to be called on the
        // main thread.
        cameraProviderFuture.addListener(() -> {
            try {
                this.cameraProvider = cameraProviderFuture.get();
                this.rebindCamera();
            } catch (ExecutionException | InterruptedException e) {
                Log.e("MLKit Barcode", "cameraProviderFuture.addListener Error", e);
            }
        }, ContextCompat.getMainExecutor(this));
    }
    /**
     * getDisplay() returns null while the view is not attached to a window; both bind methods
     * catch the exception this then throws.
     */
    protected int getDisplayRotation() {
        return previewView.getDisplay().getRotation();
    }

    public void ensureCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else if (!permissionRefused) {
            requestCameraPermission();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_scan_activity);

        previewView = findViewById(R.id.previewView);
        backButton=findViewById(R.id.back_btn_barcode_scan);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen is finished first, then the cancel is reported: to the
                // image-processing response listener when one is set, otherwise to the SDK
                // response listener cast to ScanBarcodeListener.
                finish();

                if (ImageProcessingSDK.getInstance()!= null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener()!=null) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onScanBarcodeFinished(null,
                            ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                }
                else {
                    ((ScanBarcodeListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onScanBarcodeFinished(null,
                            ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));

                }
            }
        });

        // The launching intent must carry this bundle; the reads below use it with no null check.
        Bundle scanBarcodeIntentBundle = getIntent().getBundleExtra("BARCODE_SCAN_BUNDLE");
        loginId = scanBarcodeIntentBundle.getString("loginId");
        password = scanBarcodeIntentBundle.getString("password");
        applicationCode = scanBarcodeIntentBundle.getString("applicationCode");
        merchantId = scanBarcodeIntentBundle.getString("merchantId");
        productId = scanBarcodeIntentBundle.getString("productId");
        productName = scanBarcodeIntentBundle.getString("productName");
        idServerUrl = scanBarcodeIntentBundle.getString("IDServerUrl");
        additionalDataJson = scanBarcodeIntentBundle.getString("additionalDataJSON","");
        barcodeInstructionData = scanBarcodeIntentBundle.getString("barcodeinstructiondata",getString(R.string.barcode_scan));

        overlayView=findViewById(R.id.scannerOverlayView);
        statusView = findViewById(R.id.zxing_status_view);
        statusView.setText(barcodeInstructionData);
        // The overlay is shown only when the caller supplied instruction text other than the
        // default barcode_scan string.
        if(barcodeInstructionData.equals(getString(R.string.barcode_scan))){
            overlayView.setVisibility(View.GONE);
        }
        else{
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied permission stops here. The camera is not started, super is not called and
        // later resumes do not ask again.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                permissionRefused = true;
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (requestCode == 1001) {
            startCamera();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the camera also starts after the user grants permission in
        // system settings and returns; after a refusal the permission is not requested again.
        this.ensureCameraPermission();
    }

    /**
     * Everything is unbound first so no use case from an earlier bind stays attached; the preview
     * is then bound before the analysis.
     */
    private void rebindCamera() {
        if (this.cameraProvider != null) {
            this.cameraProvider.unbindAll();
            this.bindPreview();
            this.bindAnalysis();
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    private void analyzeImage(ImageProxy imageProxy) {
        // Frames with no underlying media image are skipped.
        if (imageProxy.getImage() == null) {
            return;
        }
        // The frame's rotation is passed so that ML Kit reads the barcode upright whatever the
        // device orientation.
        InputImage image = InputImage.fromMediaImage(
                imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());

        // A new scanner client is made for each frame and closed in the completion listener below.
        BarcodeScanner scanner = BarcodeScanning.getClient();
        // The bitmap is made before the scan starts, so it is ready when onBarcodesDetected
        // encodes it.
        currentFrame = toBitmap(imageProxy.getImage());

        scanner.process(image)
                .addOnSuccessListener(this::onBarcodesDetected)
                .addOnFailureListener(e -> {
                    Log.e("MLKit Barcode", "Barcode process failure", e);
                })
                .addOnCompleteListener(task -> {
                    // Runs after success and failure alike; CameraX delivers no further frame to
                    // the analyzer until this one is closed.
                    imageProxy.close();
                    scanner.close();
                });
    }

    /**
     * Copies the three planes into an NV21 array, compresses that to JPEG at quality 75 and
     * decodes the JPEG back into a Bitmap.
     */
    private Bitmap toBitmap(Image image) {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();

        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width * height;

        // The array holds the pixels alone: each plane is read by its row and pixel strides, so
        // row padding and the spacing of interleaved chroma samples are left out.
        byte[] nv21 = new byte[ySize + ySize / 2];

        for (int row = 0; row < height; row++) {
            yBuffer.position(row * planes[0].getRowStride());
            yBuffer.get(nv21, row * width, width);
        }
        // NV21 stores V before U in each chroma pair after the Y bytes. For a 1920x1080 frame,
        // ySize is 1920 × 1080 = 2,073,600 and the chroma pairs start at that offset.
        int chromaRowStride = planes[1].getRowStride();
        int chromaPixelStride = planes[1].getPixelStride();
        int offset = ySize;
        // The loop bounds follow 4:2:0 subsampling, one chroma pair for each 2x2 block of pixels:
        // a 1920x1080 frame gives 960 × 540 = 518,400 pairs, or 1,036,800 bytes, which is exactly
        // ySize / 2.
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int index = row * chromaRowStride + col * chromaPixelStride;
                nv21[offset++] = vBuffer.get(index);
                nv21[offset++] = uBuffer.get(index);
            }
        }

        YuvImage yuvImage = new YuvImage(
                nv21, ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The full frame is encoded; the rectangle crops nothing.
        yuvImage.compressToJpeg(
                new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 75, byteArrayOutputStream);
        byte[] imageBytes = byteArrayOutputStream.toByteArray();
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    /**
     * This runs on the ML Kit listener thread. An empty list is ignored and the next frame is
     * scanned. Once the screen is finishing (a result or a cancel sent), every list is ignored, as
     * the frames still analysed until it stops would report again. Only the first barcode is ever
     * reported.
     */
    private void onBarcodesDetected(List<Barcode> barcodes) {
        if (barcodes.size() > 0 && !isFinishing()) {
            HashMap<String,String> barcodeData=new HashMap<String,String>();
            // A first barcode with no display value is reported as a cancel with null data rather
            // than as a result.
            if (barcodes.get(0).getDisplayValue() == null){
                barcodeData.put("content","");
                barcodeData.put("format","");
                barcodeData.put("defaultBarcodeImage","");
                if (ImageProcessingSDK.getInstance()!= null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener()!=null) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onScanBarcodeFinished(null,
                            ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));

                }
                else {
                    ((ScanBarcodeListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onScanBarcodeFinished(null,
                            ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));

                }
                finish();
                // Portrait orientation is requested after finish() has been called.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            }
            else{
                barcodeData.put("content",barcodes.get(0).getDisplayValue());
                barcodeData.put("format",getFormatName(barcodes.get(0).getFormat()));
                // The same base64 frame goes into the result map and into SessionStore, where
                // buildBarcodeXml reads it.
                String barcodebase64 =ImageUtils2.bitmapToBase64(currentFrame);
                    barcodeData.put("defaultBarcodeImage", barcodebase64);
                SessionStore.setBarcodeImage(barcodebase64);
                    // These fields and the stored image are set before the listener is called, so
                    // buildBarcodeXml called from inside the callback already sees this scan.
                    barcodeType = getFormatName(barcodes.get(0).getFormat());
                    barcodeContent = barcodes.get(0).getDisplayValue();
               
                // The listener is chosen the same way as for the back button: the image-processing
                // response listener when it is set, otherwise the SDK response listener.
                if (ImageProcessingSDK.getInstance()!= null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener()!=null) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onScanBarcodeFinished(barcodeData,
                            ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                     
                }
                else {
                    ((ScanBarcodeListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onScanBarcodeFinished(barcodeData,
                            ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    
                }
                finish();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        }
    }
    /**
     * Builds the lookup table again on every call. Any code that is not listed returns
     * "FORMAT_UNKNOWN"; for example, Barcode.FORMAT_EAN_13 returns "FORMAT_EAN_13".
     */
    private String getFormatName(int format) {
        Map<Integer, String> formatNames = new HashMap<>();
        formatNames.put(Barcode.FORMAT_UNKNOWN, "FORMAT_UNKNOWN");
        formatNames.put(Barcode.FORMAT_ALL_FORMATS, "FORMAT_ALL_FORMATS");
        formatNames.put(Barcode.FORMAT_CODE_128, "FORMAT_CODE_128");
        formatNames.put(Barcode.FORMAT_CODE_39, "FORMAT_CODE_39");
        formatNames.put(Barcode.FORMAT_CODE_93, "FORMAT_CODE_93");
        formatNames.put(Barcode.FORMAT_CODABAR, "FORMAT_CODABAR");
        formatNames.put(Barcode.FORMAT_DATA_MATRIX, "FORMAT_DATA_MATRIX");
        formatNames.put(Barcode.FORMAT_EAN_13, "FORMAT_EAN_13");
        formatNames.put(Barcode.FORMAT_EAN_8, "FORMAT_EAN_8");
        formatNames.put(Barcode.FORMAT_ITF, "FORMAT_ITF");
        formatNames.put(Barcode.FORMAT_QR_CODE, "FORMAT_QR_CODE");
        formatNames.put(Barcode.FORMAT_UPC_A, "FORMAT_UPC_A");
        formatNames.put(Barcode.FORMAT_UPC_E, "FORMAT_UPC_E");
        formatNames.put(Barcode.FORMAT_PDF417, "FORMAT_PDF417");
        formatNames.put(Barcode.FORMAT_AZTEC, "FORMAT_AZTEC");
        if (formatNames.containsKey(format)) {
            return formatNames.get(format);
        } else {
            return "FORMAT_UNKNOWN";
        }
    }
}
