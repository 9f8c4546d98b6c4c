/*
 * Drives a card capture screen: for each detection result from the base class it checks that a
 * card is well framed, crops it upright and runs ML Kit text recognition on three fixed areas for
 * the number, expiry date and holder name. Recognition runs asynchronously; per-field in-flight
 * flags, the results, rawTexts and fallbackValues maps and numberAttempts are shared between
 * onDetectionResult and the recognition listeners. Once a 16-digit number is stored or more than 7
 * number reads have completed, the card image is saved, redacted, compressed and stored as base64.
 * The results are then handed to the SDK listener through notifyResult, which ends the activity.
 */
package com.fenmevia.carddetection;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.fenmevia.client.CardCaptureListener;
import com.fenmevia.client.CardImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.docdetect.DocumentDetectionActivity;
import com.fenmevia.imageprocessing.R;
import com.belralor.com.BarcodeResultListener;
import com.belralor.com.BitmapRecognizer;
import com.belralor.com.DetectionResult;
import com.belralor.com.FileUtils;
import com.belralor.com.FormKeyManager;
import com.belralor.com.FrameResultCallback;
import com.belralor.com.ImageUtils;
import com.belralor.com.ImageUtils2;
import com.belralor.com.MaskFormatter;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class CardDetectionModelActivity extends DocumentDetectionActivity implements BarcodeResultListener {
    /**
     * Set by both finishOnce and notifyResult; only finishOnce checks it, so the cancel button
     * still reports even after a result.
     */
    private boolean finished;
    private TextView hintText;
    private TextView debugText;
    private String moveCloserHint;
    private String moveAwayHint;
    private String glareHint;
    private String barcodeHint;
    private LinearLayout hintLayout;
    private Bundle cardBundle;
    /**
     * Counts completed number reads with non-blank text; the recognition branch runs while it is
     * 0..7, so after 8 such reads the next accepted frame falls back.
     */
    private int numberAttempts;
    /**
     * Each in-flight flag keeps a field to one pending recognition; the success and failure
     * listeners clear it so the next accepted frame can retry.
     */
    private boolean numberInFlight;
    private boolean expiryInFlight;
    private boolean nameInFlight;

    /**
     * Insertion-ordered field values plus the card image; sent to the listener on SUCCESS or
     * PERMISSION_NOT_GRANTED.
     */
    private Map<String, String> results = new LinkedHashMap<>();
    /**
     * Last raw OCR text per field, blank included; read only by the debug overlay.
     */
    private Map<String, String> rawTexts = new LinkedHashMap<>();
    /**
     * Best-effort values copied into results when no valid 16-digit number was read.
     */
    private Map<String, String> fallbackValues = new LinkedHashMap<>();
    private String documentHint;

    /**
     * Used only for the config aspect ratio: 800 / 1170 gives about 0.684.
     */
    private int frameHeight =  1170;
    private int frameWidth = 800;
    /**
     * Posts to the UI thread so it can be called from the detection callback.
     */
    private void showDebugText(String display){
        runOnUiThread(()->{
            debugText.setText(display);
        });
    }
    private void loadBundle(){
        // getBundleExtra returns null when the intent has no bundle under this key.
        cardBundle  = getIntent().getBundleExtra("CARD_DETECTION_BUNDLE");


    }

    /**
     * faceRegion is the guide rectangle in normalized coordinates: 5% to 95% across and 25% to 75%
     * down.
     */
    private DetectionResult createConfig() {
        DetectionResult config = new DetectionResult();
        config.faceRegion = new RectF(.050f, .250f, .950f, .750f);
        config.height = Color.WHITE;
        config.orientation = Color.GREEN;
        config.hasGlare = true;
        config.scale = (float) frameWidth / (float) frameHeight;
        return config;
    }

    private void initViews() {

        ImageButton btnCancel = findViewById(R.id.exit_img_button);
        btnCancel.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls notifyResult directly, so any partial results are dropped and an empty map
                // is reported.
                notifyResult(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });
        hintText = findViewById(R.id.hint_message_center);
        debugText = findViewById(R.id.debug_data_txtview);
        hintLayout = findViewById(R.id.hint_message_layout);
    }


    private void loadLabels() {
        // Each hint prefers a non-blank SDK label for its key and otherwise uses the bundled
        // string resource.
        moveCloserHint = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_id_closer")) ? ImageProcessingSDK.getLabelForKey("move_id_closer") : getString(R.string.move_id_closer);
        moveAwayHint = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_id_away")) ? ImageProcessingSDK.getLabelForKey("move_id_away") : getString(R.string.move_id_away);
        glareHint = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture")) ? ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture") : getString(R.string.too_much_glare_img_capture);
        barcodeHint = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle")) ? ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle") : getString(R.string.align_barcode_inside_rectangle);
        documentHint = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_document_inside_rectangle")) ? ImageProcessingSDK.getLabelForKey("align_document_inside_rectangle") : getString(R.string.align_document_inside_rectangle);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so no saved state reaches the base class.
        super.onCreate(null);
        documentResultListener = this;
        // Loads the OpenCV native code needed for the Mat conversions in onDetectionResult.
        OpenCVLoader.initDebug();
        loadBundle();
        loadLabels();
        initViews();
        // Built last; onDetectionResult and onRoiChanged read its faceRegion.
        detectionConfig = createConfig();
    }

    /**
     * Runs on the UI thread; isValid becomes the inverse of isBlank, and the hint layout is hidden
     * whenever the hint text is blank.
     */
    private void updateHint(String hintMessage, boolean isBlank) {
        runOnUiThread(()->{
            hintText.setText(hintMessage);
            if (isBlank) {
                detectionConfig.isValid = false;
            } else {
                detectionConfig.isValid = true;
            }
            if (StringHelper.isBlank(hintText.getText().toString())) {
                hintLayout.setVisibility(View.GONE);
            } else {
                hintLayout.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Only the first call reports, so frames still queued after a success cannot report a second
     * time.
     */
    private void finishOnce(ResponseStatusCode status) {
        if (!finished) {
            finished = true;
            notifyResult(status);
        }
    }
    /**
     * A new recognizer client is made per call and closed in whichever listener fires; component
     * selects the cleanup and the in-flight flag to clear.
     */
    private void recognizeText(Bitmap bmp, String component) {


        InputImage img = InputImage.fromBitmap(bmp, 0);
        TextRecognizer textRecognizer = TextRecognition.getClient();

        textRecognizer.process(img).addOnSuccessListener(new OnSuccessListener<Text>() {
            @Override
            public void onSuccess(Text text) {
                textRecognizer.close();
                String rawText = extractText(text);
                // Stored before the blank check, so blank reads also show in the debug overlay.
                rawTexts.put(component,rawText);
                Log.d("CARD_DETECT","CARD_DETECT:::: component: "+component+" -BEFORE");
                if(!StringHelper.isBlank(rawText)){
                    rawText = rawText.trim();
                    if (component.equalsIgnoreCase("CardNumber")) {
                        // Keeps digits only, e.g. "1234 5678 9012 3456" becomes "1234567890123456"
                        // (16 digits) and is stored; "1234 5678 90" becomes 10 digits and only
                        // reaches the fallback.
                        rawText = rawText.replaceAll(" ", "").replaceAll("[\r\n]+","").replaceAll("[^0-9]", "");
                        if(rawText.length() == 16) {
                            rawText = MaskFormatter.applyMask(rawText, "NNNNNNNNNNNNNNNN");
                            if(NumberUtils.isNumber(rawText)) {
                                Log.d("CARD_DETECT","CARD_DETECT:::: component: "+component+" -AFTER");
                                results.put(component, rawText);
                            }
                        }
                        if(fallbackValues.containsKey(component)){
                            String fallback = fallbackValues.get(component);
                            //overwrite if longer
                            if(StringHelper.isBlank(fallback) || rawText.length()>=fallback.length()){
                                fallbackValues.put(component,rawText);
                            }
                        }else{
                            fallbackValues.put(component,rawText);
                        }

                        numberInFlight = false;
                        // Counted even when the read was not 16 digits, so failed reads still use
                        // up attempts.
                        ++numberAttempts;
                    } else if (component.equalsIgnoreCase("CardExpiryDate")) {
                        if(rawText.contains("/")){
                            try {
                                int slashPos = rawText.indexOf("/");
                                // Takes two characters on each side of the first slash, e.g.
                                // "VALID THRU 12/27" has the slash at 13 and yields "12/27"; a
                                // slash in the first two characters or with fewer than two after
                                // it throws and leaves rawText unchanged.
                                rawText = rawText.substring(slashPos-2,slashPos+3);
                                if(NumberUtils.isNumber(rawText.replaceAll("/",""))){
                                    Log.d("CARD_DETECT","CARD_DETECT:::: component: "+component+" -AFTER");
                                    results.put(component, rawText);
                                }
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                            // Runs whether or not the cut succeeded, so the fallback may hold the
                            // whole trimmed text.
                            fallbackValues.put(component,rawText);
                        }
                        expiryInFlight = false;
                    } else if (component.equalsIgnoreCase("CardHolderName")) {

                        Log.d("CARD_DETECT","CARD_DETECT:::: component: "+component+" -AFTER");
                     // Keeps only letters and whitespace and uppercases them; the value is stored
                     // even if the filter leaves it empty, and a later read replaces it.
                     String formatted = CardDetectionActivity.fixOcrCharacters(rawText).replaceAll("[^a-zA-Z\\s]", "").toUpperCase();
                     results.put(component, formatted);
                     fallbackValues.put(component, formatted);

                    nameInFlight = false;

            }
        }
                // Clears the flag on every success, including blank text, which the branches above
                // skip.
                if (component.equalsIgnoreCase("CardNumber")) {
            numberInFlight = false;
        } else if (component.equalsIgnoreCase("CardExpiryDate")) {
            expiryInFlight = false;
        } else if (component.equalsIgnoreCase("CardHolderName")) {
            nameInFlight = false;
        }


    }
}).addOnFailureListener(new OnFailureListener() {
    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        textRecognizer.close();
        // A failed read clears the flag without counting an attempt, so the field is retried on
        // the next accepted frame.
        if (component.equalsIgnoreCase("CardNumber")) {
            numberInFlight = false;
        } else if (component.equalsIgnoreCase("CardExpiryDate")) {
            expiryInFlight = false;
        } else if (component.equalsIgnoreCase("CardHolderName")) {
            nameInFlight = false;
        }
    }
});

    }

    @Override
    public void onDetectionResult(List<BitmapRecognizer.Recognition> detectedList, long frameId, Bitmap frame, Bitmap rotated, Bitmap resultBmp, FrameResultCallback resultHandler) {
        // msg and isCardBlank keep the values from the last detection processed; an empty list
        // leaves a blank hint, which hides the hint layout.
        String msg = "";
        boolean isCardBlank = true;
        for (BitmapRecognizer.Recognition result : detectedList) {
            if (result.getLocation() == null) continue;
            RectF location = result.getLocation();

            if (location == null) continue;

            int cardX = (int) location.left;
            int cardY = (int) location.top;
            int cardWidth = (int) (location.right - location.left);
            int cardHeight = (int) (location.bottom - location.top);

            // A crop scale below 0.8 asks the user to move closer, above 1.05 to move away; values
            // in between leave msg as it was.
            if(result.getCropScale()<0.8F){
                msg= moveCloserHint;
            }else if(result.getCropScale()>1.05F) {
                msg = moveAwayHint;
            }

            // Rejects confidence below 0.8, a crop scale outside 0.8..1.05, or getScale() of 250
            // or less, and falls back to the alignment hint when no distance hint was set.
            if (result.getConfidence() < 0.8F || result.getCropScale() < 0.8F || result.getCropScale() > 1.05F || result.getScale() <= 250) {
                if(StringHelper.isBlank(msg)){
                    msg= documentHint;
                }
                isCardBlank = true;

                continue;
            }


            int frameW = frame.getWidth();
            int frameH = frame.getHeight();

            // Clamps the box to the frame, e.g. a 1080-wide frame with cardX 300 and width 900
            // gives safeW 780.
            int safeX = Math.max(0, cardX);
            int safeY = Math.max(0, cardY);
            int safeW = frameW < safeX + cardWidth ? frameW - safeX : cardWidth;
            int safeH = frameH < safeY + cardHeight ? frameH - safeY : cardHeight;

            isCardBlank = true;
            // A clamped origin of 0 also skips the card, so a box touching the left or top edge is
            // not used.
            if (safeX <= 0) continue;
            if (safeY <= 0) continue;
            if (safeW <= 0) continue;
            if (safeH <= 0) continue;

            if (frameW < safeX + safeW) continue;
            if (frameH < safeY + safeH) continue;

            // INSIDE DOCUMENTHINT RECTANGLE CHECK
            boolean insideDocumentHint = true;
            boolean occupiesDoc = true;
            if (detectionConfig != null && detectionConfig.faceRegion != null) {
                // rotateRect maps the guide (0.05, 0.25, 0.95, 0.75) to (0.25, 0.05, 0.75, 0.95);
                // for a 1920x1080 frame this scales to (480, 54, 1440, 1026).
                RectF docRect = rotateRect(detectionConfig.faceRegion);
                docRect= new RectF(docRect.left * frame.getWidth(), docRect.top * frame.getHeight(), docRect.right * frame.getWidth(), docRect.bottom * frame.getHeight());
                // Widens the guide by 0.03 horizontally and 0.05 vertically before rotating; in
                // the same frame it becomes about (384, 22, 1536, 1058), and the card box must lie
                // fully inside it.
                RectF markerWithMargin = rotateRect(expandRect(detectionConfig.faceRegion,0.03f,0.05f,0.03f,0.05f));
                markerWithMargin= new RectF(markerWithMargin.left * frame.getWidth(), markerWithMargin.top * frame.getHeight(), markerWithMargin.right * frame.getWidth(), markerWithMargin.bottom * frame.getHeight());

                   RectF cardRect = new RectF(cardX,cardY,cardX+safeW,cardY+safeH);
                   insideDocumentHint = markerWithMargin.contains(cardRect);


                // The card must be wider than 80% of the guide width, e.g. more than 768 of 960
                // pixels; the log label says height, but the value is a width ratio.
                float percentage_w = (cardRect.width() / docRect.width()) * 100;
                occupiesDoc = percentage_w > 80;
                    Log.d("ID","ID height % :"+percentage_w);

            }

            if (!insideDocumentHint || !occupiesDoc) {
                msg = documentHint;
                isCardBlank = true;
                continue;
            }

            isCardBlank = false;
            Bitmap bmp;

            bmp = Bitmap.createBitmap(frame, safeX, safeY, safeW, safeH);

            // The rotated copy is used both for the text areas and for the stored image.
            Bitmap uprightCard = ImageUtils2.rotateBitmap(bmp, 90);

            if (ImageProcessingSDK.isEnableDebug()) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> entry : rawTexts.entrySet()) {
                    // Maps field keys to short labels for the overlay; any other key gets an empty
                    // label.
                    sb.append(entry.getKey().equals("CardHolderName")?"Name": entry.getKey().equals("CardNumber")?"Number": entry.getKey().equals("CardExpiryDate")?"Date":"")
                            .append(" : ")
                            .append(entry.getValue())
                            .append("\n");
                }
                showDebugText(sb.toString());
            }


            // Recognition runs until a valid number is stored or the attempts run out; otherwise
            // the else branch finalizes on this frame.
            if (!results.containsKey("CardNumber") && numberAttempts<=7) {

                int w = uprightCard.getWidth();
                int h = uprightCard.getHeight();

                // Regions are {x, y, width, height} fractions of the upright card; for 1000x630
                // the number area is (0, 315, 900, 94), the expiry (470, 409, 200, 94) and the
                // name (0, 504, 700, 50).
                int[] cardNumRegion = new int[]{(int)(0.0*w),(int)(0.5*h),(int)(0.9*w),(int)(0.65*h - 0.5*h)};
                int[] expiryRegion = new int[]{(int)(0.470*w),(int)(0.65*h),(int)(0.2*w),(int)(0.8*h - 0.65*h)};
                int[] nameRegion = new int[]{(int)(0.0*w),(int)(0.8*h),(int)(0.7*w),(int)(0.88*h - 0.8*h)};

                // Crop small areas and scale:
                    Bitmap numBitmap = Bitmap.createBitmap(uprightCard,
                            cardNumRegion[0], cardNumRegion[1], cardNumRegion[2], cardNumRegion[3]);

                // Only the number area is converted to grayscale; both Mats are released once the
                // bitmap is made.
                Mat rgba = new Mat();
                Utils.bitmapToMat(numBitmap, rgba);
                Mat gray = new Mat();
                Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGB2GRAY);

                Bitmap bwBitmap = ImageUtils2.matToBitmapArgb(gray); // number
                rgba.release();
                gray.release();

                    Bitmap expBitmap = Bitmap.createBitmap(uprightCard,
                            expiryRegion[0], expiryRegion[1], expiryRegion[2], expiryRegion[3]);
                    Bitmap nameBitmap = Bitmap.createBitmap(uprightCard,
                            nameRegion[0], nameRegion[1], nameRegion[2], nameRegion[3]);
                    // ML Kit calls:

                    if (!nameInFlight) {
                        nameInFlight = true;
                        recognizeText(Bitmap.createScaledBitmap(nameBitmap, nameBitmap.getWidth() * 2, nameBitmap.getHeight() * 2, true), "CardHolderName");
                    }
                    if (!numberInFlight) {
                        numberInFlight = true;
                        recognizeText(Bitmap.createScaledBitmap(bwBitmap, bwBitmap.getWidth() * 2, bwBitmap.getHeight() * 2, true), "CardNumber");
                    }
                    if (!expiryInFlight) {
                        expiryInFlight = true;
                        recognizeText(Bitmap.createScaledBitmap(expBitmap, expBitmap.getWidth() * 2, expBitmap.getHeight() * 2, true), "CardExpiryDate");
                    }

            } else {
                if(!results.containsKey("CardNumber")){
                    Log.d("CARD","Executing fallback");
                    // Overwrites any result entry that has a fallback with the same key, including
                    // an already stored expiry or name.
                    results.putAll(fallbackValues);
                }

                    // Saves the card as a JPEG, then produces a redacted file and a size-limited
                    // file; all three are deleted below whether or not storing succeeded.
                    String path = ImageUtils2.saveBitmapAsJpeg(uprightCard, "tmp");
                    String redactedAndCompressedPath = ImageUtils2.redactIdImage("tmp");
                    String newPath = ImageUtils2.reduceImageFileSize(redactedAndCompressedPath, ImageUtils2.sizeLimit);

                boolean imageStored = false;
                try {
                    // The cache is cleared before storing; imageStored stays false if reading the
                    // file as base64 throws IOException.
                    FormKeyManager.cardImageCache.clear();
                    SessionStore.storeCardImage(FileUtils.fileToBase64(new File(newPath)));
                    imageStored = true;
                } catch (IOException e) {
                    Log.e("SDK",""+e);
                }
                FileUtils.deleteIfExists(new File(path));
                FileUtils.deleteIfExists(new File(redactedAndCompressedPath));
                FileUtils.deleteIfExists(new File(newPath));
                // On failure the next detection, or a later frame, retries the save.
                if (!imageStored) continue;

                    results.put(CardImageType.CARD.toString(),SessionStore.getCardImageData());
                    // finishOnce keeps any frame that finalizes after this one from sending a
                    // second result.
                    finishOnce(ResponseStatusCode.SUCCESS);
            }
        }

        // isCardBlank is false only if the last detection passed every check.
        updateHint(msg, isCardBlank);
    }

    @Override
    public void onRoiChanged(Size previewSize, int displayOrientation, RectF rec) {
            int width = previewSize.getWidth();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Places the hint just below the guide top, using the preview width, e.g. 1080 * (0.25 +
        // 0.02) gives a margin of 291.
        params.topMargin = (int) (width * (detectionConfig.faceRegion.top + 0.02));
        hintLayout.setLayoutParams(params);
    }
    /**
     * Sends results only for SUCCESS or PERMISSION_NOT_GRANTED and an empty map for any other
     * status. The SDK's image processing listener is used when present; otherwise its response
     * listener is cast to CardCaptureListener. finish() is called before the posted runnable has
     * necessarily run.
     */
    public void notifyResult(ResponseStatusCode responseStatusCode) {
        finished = true;
        if(ImageProcessingSDK.getInstance()!=null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener()!=null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ResponseStatusCode.SUCCESS == responseStatusCode) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(results, ResponseStatusCode.getResponse(responseStatusCode));
                    }else if (ResponseStatusCode.PERMISSION_NOT_GRANTED == responseStatusCode) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(results, ResponseStatusCode.getResponse(responseStatusCode));
                    }
                    else {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(responseStatusCode));
                    }
                }
            });
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ResponseStatusCode.SUCCESS == responseStatusCode) {
                        ((CardCaptureListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCardDetectionResultAvailable(results, ResponseStatusCode.getResponse(responseStatusCode));
                    }else if (ResponseStatusCode.PERMISSION_NOT_GRANTED == responseStatusCode) {
                        ((CardCaptureListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCardDetectionResultAvailable(results, ResponseStatusCode.getResponse(responseStatusCode));
                    }
                    else {
                        ((CardCaptureListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onCardDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(responseStatusCode));
                    }
                }
            });

        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back key is ignored; the cancel button closes the capture.
    }

    /**
     * Joins every non-blank element across blocks and lines with single spaces, so line breaks are
     * lost; for example lines "JOHN" and "DOE" give "JOHN DOE". With no blocks it returns an empty
     * string.
     */
    private String extractText(Text processedText) {


        StringBuilder rawText=new StringBuilder();
        List<Text.TextBlock> blockList=processedText.getTextBlocks();

        if(blockList.size()==0){
            return rawText.toString();
        } else {
            for (int i = 0; i < blockList.size(); i++) {
                Text.TextBlock textBlock = blockList.get(i);
                List<Text.Line> lineList = textBlock.getLines();
                for (int ii = 0; ii < lineList.size(); ii++) {

                    Text.Line textLine = lineList.get(ii);
                    List<Text.Element> elementList = textLine.getElements();
                    for (int iii = 0; iii < elementList.size(); iii++) {
                        Text.Element textElement = elementList.get(iii);
                        if(textElement==null || StringHelper.isBlank(textElement.getText())) continue;
                        String txt = textElement.getText().trim();

                        if (StringHelper.isBlank(rawText.toString())) {
                            rawText.append(txt);
                        } else {
                            rawText.append(" ").append(txt);
                        }


                    }

                }
            }
            return rawText.toString();
        }
    }

    private RectF rotateRect(RectF rect) {
        // Turns normalized (left, top, right, bottom) into (top, 1 - right, bottom, 1 - left), a
        // quarter turn of the rectangle within the unit square.
        return new RectF(rect.top, 1f - (rect.left + rect.width()), rect.top + rect.height(), 1f - (rect.left + rect.width()) + rect.width());
    }
    /**
     * Grows each side by its own amount and clamps the result to the 0..1 range; percentX applies
     * only to the left side.
     */
    private RectF expandRect(RectF original, float percentX, float percentTop, float percentRight, float percentBottom) {
        float left = Math.max(original.left - percentX, 0f);
        float top = Math.max(original.top - percentTop, 0f);
        float right = Math.min(original.right + percentRight, 1f);
        float bottom = Math.min(original.bottom + percentBottom, 1f);

        return new RectF(left, top, right, bottom);
    }
}
