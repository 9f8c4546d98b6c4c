/*
 * Scans a payment card with card.io, keeps a processed copy of the card image, uploads the card
 * details to a server in the background, and can read the cardholder name with OCR before it
 * reports back. onCreate reads connection and merchant settings from intent extras and starts the
 * scan once camera permission is held. onActivityResult fills the shared response map with card
 * type, number, expiry and image, then launches SubmitCardTask. It then either reports success at
 * once or crops the lower strip of the card image for ML Kit text recognition, whose callbacks add
 * the name and report success. The upload runs on its own thread, and its outcome is not passed to
 * the listener; each reported outcome goes through notifyResult followed by finish.
 */
package com.fenmevia.carddetection;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.CardCaptureListener;
import com.fenmevia.client.CardImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.LanguageUtils;
import com.belralor.com.XmlResponseParser;
import com.belralor.com.FormKeyManager;
import com.belralor.com.FileUtils;
import com.belralor.com.SessionStore;
import com.belralor.com.GenerateTokenTask;
import com.belralor.com.StringHelper;
import com.belralor.com.HttpRequester;
import com.belralor.com.ImageUtils2;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.opencv.android.OpenCVLoader;

public class CardDetectionActivity extends AppCompatActivity {

    /**
     * Settings read from intent extras in onCreate; a missing extra leaves the empty-string
     * default, which is then sent as-is in the request XML.
     */
    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String iDServerUrl = "";
    private String merchantId = "";
    private String productId = "";
    private String productName = "";
    private String cardType = "";
    /**
     * Filled from the card.io scan result and read by buildRequestXml from these fields rather
     * than from its parameters.
     */
    private String cardNumber = "";
    private String expiry = "";

    private String additionalDataJSON = "";
    /**
     * Request code that links startCardScan to onActivityResult; results with any other code are
     * ignored.
     */
    private int cardScanRequestCode = 5875;

    /**
     * Holds -1 when the launching intent has no "appid" extra.
     */
    private int appId = -1;

    /**
     * Result map handed to the listener; a LinkedHashMap keeps keys in insertion order (type,
     * number, expiry, image, then the optional name).
     */
    private Map response = new LinkedHashMap();

    private boolean reqToFinish = false;
    /**
     * When true, a successful scan is followed by OCR of the name strip; when false, success is
     * reported right after the upload starts.
     */
    private boolean scanCardholderName = true;

    /**
     * Called when the scan returns no data or no scan result; notifyResult sends an empty map for
     * this status.
     */
    private void reportCardNotDetected() {
        notifyResult(ResponseStatusCode.CARD_NOT_DETECTED);
        finish();
    }

    /**
     * Reached from onActivityResult or from either OCR callback, so OCR failure still ends in a
     * success report with the fields gathered so far.
     */
    private void reportSuccess() {
        notifyResult(ResponseStatusCode.SUCCESS);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == cardScanRequestCode) {
            // A cancelled scan or a result without EXTRA_SCAN_RESULT falls through to the
            // not-detected report.
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard resultCard = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                cardType = resultCard.getCardType().name();
                cardNumber = resultCard.cardNumber;
                // Expiry is month and year joined by a slash with no padding; when both are 0 it
                // keeps its previous value, which is "" on a fresh activity.
                if ((resultCard.expiryMonth != 0) || (resultCard.expiryYear != 0)) {
                    expiry = resultCard.expiryMonth + "/" + resultCard.expiryYear;
                }
                response.put("CardType", cardType);
                response.put("CardNumber", cardNumber);
                response.put("CardExpiryDate", expiry);
                Bitmap cardImage = CardIOActivity.getCapturedCardImage(data);
                // Saves the captured bitmap to a temp file, then redacts and shrinks it; these
                // steps rely on EXTRA_RETURN_CARD_IMAGE being set in startCardScan.
                String imagePath = ImageUtils2.saveBitmapAsJpeg(cardImage, "tmp");
                String redactedImagePath = ImageUtils2.redactIdImage("tmp");
                String reducedImagePath = ImageUtils2.reduceImageFileSize(redactedImagePath, ImageUtils2.sizeLimit);
                try {
                    // The cache is cleared before the new image is stored; a read failure is only
                    // logged, and the image entry then holds whatever SessionStore returns.
                    FormKeyManager.idImageCache.clear();
                    SessionStore.storeCardImage(FileUtils.fileToBase64(new File(reducedImagePath)));
                } catch (IOException e) {
                    Log.e("SDK", "" + e);
                }
                // The temp files are deleted only after their Base64 form is stored, since the
                // stored copy is read from the reduced file.
                FileUtils.deleteIfExists(new File(imagePath));
                FileUtils.deleteIfExists(new File(redactedImagePath));
                FileUtils.deleteIfExists(new File(reducedImagePath));
                response.put(CardImageType.CARD.toString(), SessionStore.getCardImageData());
                // The upload starts before OCR and runs in parallel with it; the success report
                // does not wait for it to finish.
                new SubmitCardTask().execute();

                if (scanCardholderName) {
                    int width = cardImage.getWidth();
                    double height = cardImage.getHeight();

                    int cropStartX = 0;
                    // For a 1000x630 image: cropTop = 504.0, cropStartY = 504, cropWidth = 700 and
                    // cropHeight = (int)(554.4 - 504) = 50, a strip from 80% to 88% of the height
                    // and the left 70% of the width.
                    double cropTop = height * 0.80; // Start cropping from 80% height
                    int cropStartY = (int) cropTop;
                    int cropWidth = (int) (width * 0.70); // Crop width 70% of the image
                    int cropHeight = (int) (height * 0.88 - cropTop); // Crop down to 88% of the height

                    // Doubling both sides gives the recogniser larger glyphs; the 700x50 strip
                    // becomes 1400x100.
                    Bitmap croppedBitmap = Bitmap.createBitmap(cardImage, cropStartX, cropStartY, cropWidth, cropHeight);
                    // Resize the cropped bitmap
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, croppedBitmap.getWidth() * 2, croppedBitmap.getHeight() * 2, true);
                    recognizeCardholderName(resizedBitmap, "CardHolderName");
                } else {
                    reportSuccess();
                }
            } else {
                // Blank line kept from the source layout; the not-detected report above also
                // closes the activity.
                reportCardNotDetected();

            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with Idm before the layout and language are set up.
        Idm.setActivity(this, true);
        LanguageUtils.updateLanguage(getBaseContext(), ImageProcessingSDK.getLanguage());
        setContentView(R.layout.template_download);
        // Loads the OpenCV native libraries on the spot instead of through an asynchronous loader.
        OpenCVLoader.initDebug();
        CommonUtils.markStartTime();
        // Each extra is read only if present, so an absent key keeps the field default.
        if (getIntent().hasExtra("loginId"))
            loginId = getIntent().getStringExtra("loginId");
        if (getIntent().hasExtra("password"))
            password = getIntent().getStringExtra("password");
        if (getIntent().hasExtra("applicationCode"))
            applicationCode = getIntent().getStringExtra("applicationCode");
        if (getIntent().hasExtra("appid"))
            appId = getIntent().getIntExtra("appid", -1);
        if (getIntent().hasExtra("merchantId"))
            merchantId = getIntent().getStringExtra("merchantId");
        if (getIntent().hasExtra("productId"))
            productId = getIntent().getStringExtra("productId");
        if (getIntent().hasExtra("productName"))
            productName = getIntent().getStringExtra("productName");

        if (getIntent().hasExtra("IDServerUrl"))
            iDServerUrl = getIntent().getStringExtra("IDServerUrl");

        if (getIntent().hasExtra("additionalDataJSON"))
            additionalDataJSON = getIntent().getStringExtra("additionalDataJSON");

        // With permission already granted the scan starts at once; otherwise the result arrives in
        // onRequestPermissionsResult under request code 0.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            // The permission is requested; a denial is reported from onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 0);
        } else {
            startCardScan();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // Request code 0 matches the call in onCreate; an empty grantResults array, as
                // when the request is interrupted, reports nothing and leaves the activity open.
                if ((grantResults.length > 0)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startCardScan();
                    } else {
                        // A denial passes the response map, which is still empty at this point
                        // because no scan has run.
                        notifyResult(ResponseStatusCode.PERMISSION_NOT_GRANTED);
                        finish();
                    }
                }
                break;
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Expiry is required while CVV, postal code and manual entry are turned off, and the
     * confirmation screen is skipped so the scan returns straight to onActivityResult with the
     * card image.
     */
    private void startCardScan() {
        Intent intent = new Intent(this, CardIOActivity.class)
                    .putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
                    .putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false)
                    .putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false)
                    .putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true)
                    .putExtra(CardIOActivity.EXTRA_RETURN_CARD_IMAGE, true)
                    .putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true)
                    .putExtra(CardIOActivity.EXTRA_USE_PAYPAL_ACTIONBAR_ICON, false)
                    .putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true)
                    .putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);

        startActivityForResult(intent, cardScanRequestCode);
    }

    /**
     * Runs on SubmitCardTask's background thread and performs blocking network I/O, so it must not
     * be called from the UI thread.
     */
    public void submitCardData() {
        String uploadImageData = SessionStore.getCardImageData();
        // A blank image is sent unchanged; only a non-blank image is wrapped into upload JSON tied
        // to the current form key.
        if (!StringHelper.isBlank(uploadImageData)) {
            uploadImageData = ImageUtils2.buildImageUploadJson(uploadImageData, FormKeyManager.getOrCreateFormKeyV3());
        }
        String thirdPartyFormUpdateResponse = "";
        Map parsedResponse = new HashMap();
        try {
            long httpCallStartTime = System.currentTimeMillis();
            String requestBody = buildRequestXml(loginId, applicationCode, password, merchantId, productId, productName, uploadImageData, additionalDataJSON);
            boolean isSSL = true;
            HttpRequester httpRequester = new HttpRequester(isSSL);
            // HttpRequester is built with SSL enabled, and the request XML is posted to the server
            // URL taken from the intent.
            thirdPartyFormUpdateResponse = httpRequester.sendRequest(requestBody, iDServerUrl);
            long httpCallEndTime = System.currentTimeMillis();
            // A blank reply is not parsed, so parsedResponse stays empty.
            if (!StringHelper.isBlank(thirdPartyFormUpdateResponse)) {
                parsedResponse = XmlResponseParser.parseCompanyParameters(thirdPartyFormUpdateResponse);
            }
        } catch (Exception e) {
            // Any failure while building, sending or parsing is only printed; the method returns
            // normally and the cache below is left as it is.
            e.printStackTrace();
        }
        // The image cache is cleared only when the server reply parsed to at least one entry.
        if (!parsedResponse.isEmpty()) {
            FormKeyManager.idImageCache.clear();
        }
    }

    /**
     * Builds the ThirdPartyFormUpdateRQ XML by string concatenation, with security data first and
     * then form details that wrap the card block in an element named after productName.
     */
    protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId, String productId, String productName, String cardImage, String additionalDataJSON) {

        StringBuilder request = new StringBuilder("");
        // The additional-data node is built before any XML is appended, from the raw JSON plus the
        // login and merchant ids.
        String additionalData = CommonUtils.getAdditionDataXMLNode(additionalDataJSON, loginId, merchantId, this);
        request.append("<ThirdPartyFormUpdateRQ>");
        request.append("<Security_Data>");
        request.append("<Unique_Data>");
        request.append("<Login_Data>");
        // Only the login id, password and merchant id go through escapeXml10; the other values,
        // including the card fields and image JSON, are appended unescaped.
        request.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>");
        request.append("<Application_Code>" + applicationCode + "</Application_Code>");
        request.append("</Login_Data>");
        request.append("</Unique_Data>");
        request.append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>");
        request.append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>");
        request.append(GenerateTokenTask.buildAuthTokenXml());
        request.append("</Security_Data>");

        request.append("<FormDetails>");
        // The form key is fetched again here, so it should match the one used when the image JSON
        // was built in submitCardData.
        request.append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>");
        request.append("<ProductId>" + productId + "</ProductId>");
        // productName becomes the element name that opens here and closes after Additional_Data,
        // so an empty name yields "<>" and "</>".
        request.append("<" + productName + ">");
        request.append("<IDmission_Image_Processing>");

        request.append("<Card_Image_Processing>");
        request.append("<Card_Number>" + cardNumber + "</Card_Number>");
        request.append("<Card_Type>" + cardType + "</Card_Type>");
        request.append("<Expiry_Date>" + expiry + "</Expiry_Date>");
        request.append("<Card_Image>" + cardImage + "</Card_Image>");
        request.append("</Card_Image_Processing>");

        request.append("<Additional_Data>");
        request.append(additionalData);
        request.append("</Additional_Data>");

        request.append("</IDmission_Image_Processing>");
        request.append("</" + productName + ">");
        // The form is submitted with the fixed Draft transition and the IDS_DRAFT search name.
        request.append("<Transition>");
        request.append("<Name>Draft</Name>");
        request.append("</Transition>");
        request.append("<SearchName>IDS_DRAFT</SearchName>");
        request.append("</FormDetails>");
        request.append("</ThirdPartyFormUpdateRQ>");

        return request.toString();
    }

    /**
     * Wraps submitCardData so the upload runs off the UI thread; its result is always null and
     * nothing is reported back to the activity.
     */
    class SubmitCardTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the form key is requested there
            // first and submitCardData later asks for it again.
            FormKeyManager.getOrCreateFormKeyV3();
        }

        @Override
        protected String doInBackground(String... params) {
            submitCardData();
            return null;
        }

        /**
         * Left empty: success or failure of the upload is not reported to the listener.
         */
        @Override
        protected void onPostExecute(String result) {

        }
    }


    /**
     * Hands the response to the listener on the UI thread, whatever thread this is called from;
     * SUCCESS and PERMISSION_NOT_GRANTED pass the collected map, and any other code passes a new
     * empty map.
     */
    public void notifyResult(ResponseStatusCode resultCode) {
        // The image-processing listener is used when both the SDK instance and that listener
        // exist; otherwise the SDK response listener is cast to CardCaptureListener.
        if ((ImageProcessingSDK.getInstance() != null) && (ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ResponseStatusCode.SUCCESS == resultCode) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(response, ResponseStatusCode.getResponse(resultCode));
                    } else if (ResponseStatusCode.PERMISSION_NOT_GRANTED == resultCode) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(response, ResponseStatusCode.getResponse(resultCode));
                    } else {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(new HashMap(), ResponseStatusCode.getResponse(resultCode));
                    }
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ResponseStatusCode.SUCCESS == resultCode) {
                        CardCaptureListener cardCaptureListener = (CardCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                        cardCaptureListener.onCardDetectionResultAvailable(response, ResponseStatusCode.getResponse(resultCode));
                    } else if (ResponseStatusCode.PERMISSION_NOT_GRANTED == resultCode) {
                        CardCaptureListener cardCaptureListener = (CardCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                        cardCaptureListener.onCardDetectionResultAvailable(response, ResponseStatusCode.getResponse(resultCode));
                    } else {
                        CardCaptureListener cardCaptureListener = (CardCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                        cardCaptureListener.onCardDetectionResultAvailable(new HashMap(), ResponseStatusCode.getResponse(resultCode));
                    }
                }
            });
        }
    }

    /**
     * Runs ML Kit text recognition on the bitmap and, on a non-blank result, stores the cleaned
     * name under the given key; both callbacks close the recogniser and report success.
     */
    private void recognizeCardholderName(Bitmap croppedBitmap, String key) {
        // Rotation 0 tells ML Kit the bitmap is already upright.
        InputImage inputImage = InputImage.fromBitmap(croppedBitmap, 0);
        final TextRecognizer recognizer = TextRecognition.getClient();
        Task<Text> result = recognizer.process(inputImage)
                .addOnSuccessListener(new OnSuccessListener<Text>() {
                    @Override
                    public void onSuccess(Text visionText) {
                        // Task completed successfully
                        String cardHolderName = extractTextFromOcr(visionText);
                        if (!StringHelper.isBlank(cardHolderName)) {
                            cardHolderName = fixOcrCharacters(cardHolderName);
                            // Runs after fixOcrCharacters so that digits mapped to letters
                            // survive; any digit still left, such as 4, is removed here together
                            // with punctuation.
                            cardHolderName = cardHolderName.replaceAll("[^a-zA-Z\\s]", ""); // Remove special characters and numbers
                            // Trim and upper-case give, for example, " J0HN 5M1TH " becoming "JOHN
                            // SMITH" after the digit mapping.
                            cardHolderName = cardHolderName.trim().toUpperCase();
                            Log.d("CARD", "CARD name: " + cardHolderName);
                            response.put(key, cardHolderName);
                        }
                        // The recogniser is closed in both callbacks before reportSuccess finishes
                        // the activity.
                        recognizer.close();
                        reportSuccess();
                    }
                })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // Recognition failure is treated as "no name found" rather than an
                                // error: the scan data alone is reported as success.
                                e.printStackTrace();
                                recognizer.close();
                                reportSuccess();
                            }
                        });
    }


    /**
     * Joins every non-blank element text across all blocks and lines, in ML Kit's block, line and
     * element order, separated by single spaces.
     */
    private String extractTextFromOcr(Text visionText) {
        StringBuilder textBuilder = new StringBuilder();
        List<Text.TextBlock> blocks = visionText.getTextBlocks();
        // With no text blocks, the empty string is returned and the caller then stores no name.
        if (blocks.size() == 0) {
            return textBuilder.toString();
        }
        for (int i = 0; i < blocks.size(); i++) {
            List<Text.Line> lines = blocks.get(i).getLines();
            for (int j = 0; j < lines.size(); j++) {
                List<Text.Element> elements = lines.get(j).getElements();
                for (int k = 0; k < elements.size(); k++) {
                    Text.Element ele = elements.get(k);
                    if (ele != null && !StringHelper.isBlank(ele.getText())) {
                        String text = ele.getText().trim();
                        // A space is added only before the second and later words, so the result
                        // has no leading or trailing space.
                        if (StringHelper.isBlank(textBuilder.toString())) { // true for first word
                            textBuilder.append(text);
                        } else {
                            textBuilder.append(" ");
                            textBuilder.append(text);
                        }
                    }
                }
            }
        }
        return textBuilder.toString();
    }

    /**
     * Maps digits and '|' that OCR often reads in place of letters to those letters, one
     * replacement pass at a time; for example "J0HN 5M1TH" becomes "JOHN SMITH".
     */
    public static String fixOcrCharacters(String input) {
        // Replace specific characters
        return input
                .replaceAll("[6]", "G") // Replace '6' with 'G'
                .replaceAll("[95]", "S") // Replace '9' and '5' with 'S'
                .replaceAll("[2]", "Z") // Replace '2' with 'Z'
                .replaceAll("[0]", "O") // Replace '0' with 'O'
                .replaceAll("[1]", "I") // Replace '1' with 'I'
                .replaceAll("[83]", "B") // Replace '8' and '3' with 'B'
                .replaceAll("[|]", "I") // Replace '|' with 'I'
                .replaceAll("[7]", "P"); // Example: "DR7VING" ==> "DRPVING"

    }
}
