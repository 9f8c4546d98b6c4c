/*
 * Runs a camera ID scan that collects auto-fill data from the MRZ, the barcode and a server
 * request, and reports the outcome to the ImageProcessingSDK listeners. onCreate reads the intent
 * bundle, loads labels and builds the DetectionResult config that the parent detection activity
 * uses, in that order, because the config reads the loaded colours and ID fields. Each
 * onDetectionResult frame checks that the detected document lies inside the guide rectangle. When
 * it does, the frame crops the document, starts barcode and MRZ tasks, and after a minimum time
 * starts one server request. The MRZ and barcode callbacks keep their results as JSON strings in
 * mrzDataJson and barcodeDataJson. onServerResponse or the timeout check then chooses between the
 * server data and that local data. The resultDelivered flag is read and written by the frame
 * thread, the timer thread and UI runnables, and every delivery path checks or sets it before it
 * reports and finishes.
 */
package com.fenmevia.imageprocessing.fastfillfeature;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.CalveRia.GenerateXsltTask;
import com.CalveRia.GetTemplateInfoTask;
import com.CalveRia.OCRLayoutDefs;
import com.CalveRia.XsltFormat;
import com.fenmevia.appit.WebConstants;
import com.fenmevia.client.AutoFillResultListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.docdetect.DocumentDetectionActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.passivefacedetection.FaceAnalyzer;
import com.fenmevia.utils.CommonUtils;
import com.belralor.com.BarcodeExtractionTask;
import com.belralor.com.BarcodeResultListener;
import com.belralor.com.DebugLogger;
import com.belralor.com.DetectionResult;
import com.belralor.com.FrameResultCallback;
import com.belralor.com.ImageCaptureListener;
import com.belralor.com.ImageUtils;
import com.belralor.com.ImageUtils2;
import com.belralor.com.MrzExtractionTask;
import com.belralor.com.MrzResultListener;
import com.belralor.com.BitmapRecognizer;
import com.belralor.com.ServerAutoFillTask;
import com.belralor.com.ServerResponseListener;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.TextStyles;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself with each worker: the barcode, MRZ and server tasks receive this
 * as their listener, and onCreate sets it as the parent's documentResultListener.
 */
public class FastFillModelActivity extends DocumentDetectionActivity implements BarcodeResultListener , MrzResultListener, ServerResponseListener, ImageCaptureListener {

    XsltFormat xsltFormat;
    private String countryId, stateId, idType, idSide;
    private OCRLayoutDefs ocrLayoutDefs;
    /**
     * Raw map of the MRZ fields. It is replaced by a new frame's map when that map has at least as
     * many entries, so it keeps the fullest read seen so far.
     */
    Map mrzFrameData;
    private String mrzNotDetectedMessage, mrzNotValidMessage, alignDocumentMessage, moveIdCloserMessage, moveIdAwayMessage,
            tooMuchGlareMessage, alignBarcodeMessage, pageTitle, idCaptureSuccessMessage, tooDarkMessage;

    private TextView hintMessageView;

    private Bundle bundle;
    /**
     * "N" means only the current side is sent to the server. Any other value, including null,
     * means the front is stored first and both sides are sent together with the back.
     */
    private String idCaptureBothSides, barcodeDataJson, mrzDataJson;
    private BarcodeExtractionTask barcodeTask;
    private MrzExtractionTask mrzTask;
    private ServerAutoFillTask serverTask;
    private TextView debugDataView;
    private Timer barcodeTimer;
    /**
     * Set by whichever path reports first. Later frames, callbacks and timers test it and return
     * without reporting again.
     */
    private boolean resultDelivered;
    /**
     * Counts showHint calls; every third call leaves the hint text unchanged and resets the count.
     */
    int hintCycleCount;
    private boolean mrzHasFillers, mrzLinesInvalid;
    /**
     * Number of MRZ callbacks that had accumulated MRZ data; once it reaches maxMrzScanCount, the
     * MRZ result is accepted even if it is not valid.
     */
    private int mrzFrameCount;
    private LinearLayout hintMessageLayout;
    private String backButtonColor = "487D95";
    private String defaultOutlineColor = "FFFFFF";
    private String headerTextColor = "FFFFFF";
    private String idOutlineColor = "FFFFFF";
    private String detectedIdOutlineColor = "6EB24C";
    private String idOutsideOutlineColor = "FFFFFF";
    private String idCaptureBackgroundColor = "FFFFFF";
    private float backButtonAlpha = 1.0F;
    private float secondaryAlpha = 1.0F;
    private float idOutlineAlpha = 1.0F;
    private float detectedIdOutlineAlpha = 1.0F;
    private float idOutsideOutlineAlpha = 1.0F;
    private float headerMessageAlpha = 1.0F;
    private float idCaptureBackgroundAlpha = 1.0F;
    private String primaryFontName = "DEFAULT";
    private String headerFontName = "DEFAULT";
    private int unusedCounter = 0;
    private int headerTextStyle = Typeface.NORMAL;
    private String unusedText = "";
    private String headerTextSize = "";
    private boolean shadowEnabled = true;
    private boolean drawIdOutline = true;
    private TextView headerMessageView;
    /**
     * Used only to derive config.scale; createCaptureConfig shrinks previewWidth by ten percent on
     * each call.
     */
    private int previewWidth  = 1170;
    private int previewHeight = 800;

    private String loginId             = "";
    private String password            = "";
    private String applicationCode     = "";
    private String idServerUrl         = "";
    private String merchantId          = "";
    private String productId           = "";
    private String productName         = "";
    private String additionalDataJson  = "";
    private int    captureWidth        = 1080;
    private int    captureHeight       = 1920;
    /**
     * Seconds after serverRequestTime after which onDetectionResult stops waiting for a running
     * server task.
     */
    private int    timeOutSeconds      = 10;
    /**
     * Frames with MRZ data to collect before an MRZ that does not validate is accepted anyway.
     */
    private int  maxMrzScanCount       = 15;
    private int  maxBarcodeScanCount   = 10;
    private int  maxMrzBarcodeScanCount = 10;
    private int defaultTimeout = 30;
    private float displayScale = 1.0f;
    /**
     * mrzNotDetectedCount and mrzInvalidCount only grow, and they decide when the MRZ hint
     * messages begin to appear.
     */
    private int mrzNotDetectedCount = 0;
    private int mrzInvalidCount = 0;
    private int skipCountShowMrzMsg = 5;    //used to skip 'MRZ not detected' message showing for first 5 count
    /**
     * All three times are milliseconds from Date.getTime; a value of 0 means the event has not
     * happened yet.
     */
    private long scanStartTime = 0;
    private long mrzStartTime = 0;
    private long serverRequestTime = 0;
    /**
     * Set true by any recognition that matched or verified. Only onCreate sets them back to false,
     * so once true they stay true for later frames.
     */
    private boolean barcodePositionDetected = false, mrzPositionDetected = false;
    /**
     * Minimum seconds from scanStartTime before a front or back image is sent. The check uses
     * integer division, so 2.9 seconds counts as 2.
     */
    private int frontCaptureMinSeconds = 3;
    private int backCaptureMinSeconds  = 5;

    /**
     * Copies every key of the top-level "IDData" object into a string map, for example
     * {"IDData":{"Name":"A"}} gives {Name=A}. Blank input, a missing "IDData" or malformed JSON
     * gives an empty map rather than null.
     */
    private HashMap parseIdData(String IdData) {
        HashMap<String, String> dataMap = new HashMap<>();
        if (!StringHelper.isBlank(IdData)) {
            try {
                JSONObject jsonObject = new JSONObject(IdData);
                JSONObject idJson = jsonObject.getJSONObject("IDData");

                Iterator iterator = idJson.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = idJson.getString(key);
                    dataMap.put(key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dataMap;
    }

    /**
     * The intent must carry a bundle under "FASTFILL_BUNDLE", because the first getString on a
     * null bundle throws a NullPointerException. Each missing key keeps the field's current value
     * or an empty string.
     */
    private void loadIntentArguments() {
        bundle = getIntent().getBundleExtra("FASTFILL_BUNDLE");
        loginId = bundle.getString("loginId", "");
        password = bundle.getString("password", "");
        applicationCode = bundle.getString("applicationCode", "");
        merchantId = bundle.getString("merchantId", "");
        productId = bundle.getString("productId", "");
        productName = bundle.getString("productName", "");
        idServerUrl = bundle.getString("IDServerUrl", "");
        additionalDataJson = bundle.getString("additionalDataJSON", "");
        // The capture size keys are the WebConstants constants b and c; the defaults stay 1080 by
        // 1920 when they are absent.
        captureWidth = bundle.getInt(WebConstants.b, captureWidth);
        captureHeight = bundle.getInt(WebConstants.c, captureHeight);
        idOutlineColor = bundle.getString("ID_OUTLINE_COLOR", idOutlineColor);
        idOutlineAlpha = bundle.getFloat("ID_OUTLINE_ALPHA", idOutlineAlpha);
        detectedIdOutlineColor = bundle.getString("DETECTED_ID_OUTLINE_COLOR", detectedIdOutlineColor);
        detectedIdOutlineAlpha = bundle.getFloat("DETECTED_ID_OUTLINE_ALPHA", detectedIdOutlineAlpha);
        idOutsideOutlineColor = bundle.getString("ID_OUTSIDE_OUTLINE_COLOR", idOutsideOutlineColor);
        idOutsideOutlineAlpha = bundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", idOutsideOutlineAlpha);
        backButtonColor = bundle.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = bundle.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);
        idCaptureBackgroundColor = bundle.getString("id_capture_background_color", idCaptureBackgroundColor);
        idCaptureBackgroundAlpha = bundle.getFloat("id_capture_background_color_alpha", idCaptureBackgroundAlpha);
        countryId = bundle.getString("country_id", this.idType);
        stateId = bundle.getString("state_id", this.idType);
        idType = bundle.getString("id_type", this.idType);
        idSide = bundle.getString("id_side", this.idSide);

        //Retrieve image capture config from bundle
        maxMrzScanCount = bundle.getInt("maxMRZScanCount", maxMrzScanCount);
        maxBarcodeScanCount = bundle.getInt("maxBarcodeScanCount", maxBarcodeScanCount);
        maxMrzBarcodeScanCount = bundle.getInt("maxMRZBarcodeScanCount", maxMrzBarcodeScanCount);
        skipCountShowMrzMsg = bundle.getInt("skip_count_show_mrz_msg_not_detected", skipCountShowMrzMsg);
        timeOutSeconds = bundle.getInt("timeOut", timeOutSeconds);
        // Left null when absent, which onDetectionResult treats like any value other than "N".
        idCaptureBothSides = bundle.getString("idCaptureBothSide", idCaptureBothSides);
    }

    /**
     * Builds the detection config that the parent activity and onDetectionResult read. The guide
     * rectangle is given as fractions of the preview, and faceRegion is later rotated and scaled
     * into frame pixels.
     */
    private DetectionResult createCaptureConfig() {
        DetectionResult config = new DetectionResult();

        //Configure ID capture outline rectangle
        config.faceRegion = new RectF(0.05F, 0.25F, 0.95F, 0.75F);

        // The parsed outline colours are stored in the config's width and height fields.
        // parseColor returns 0 for a blank or unparsable colour.
        config.width = parseColor(defaultOutlineColor);
        config.height = parseColor(idOutlineColor);
        // Any alpha other than 1.0 becomes a two-digit hex alpha prefix; with the default colour
        // 0.5 gives "#80FFFFFF". An alpha of 1.0 leaves the colour as given.
        if (idCaptureBackgroundAlpha != 1.0F) {
            config.rawText = "#" + String.format("%02X", Math.round(idCaptureBackgroundAlpha * 255.0F)) + idCaptureBackgroundColor;
        } else {
            config.rawText = "#" + idCaptureBackgroundColor;
        }
        // The colour used once an ID is detected goes into the orientation field.
        config.orientation = parseColor(detectedIdOutlineColor);

        config.hasGlare = drawIdOutline;
        config.confidence = 75.0F;
        config.skewAngle = 100.0F;

        //reduce preview width by 10 percent, used for the scale factor below
        previewWidth -= (0.1 * previewWidth);
        // Looks up the OCR layout template for the country, state, ID type and side. A null result
        // is replaced with an empty OCRLayoutDefs, so MrzExtractionTask always receives an object.
        ocrLayoutDefs = GetTemplateInfoTask.isTemplateFoundForMRZ(countryId, stateId, idType, GenerateXsltTask.convertImageType(idSide));
        if (ocrLayoutDefs == null) ocrLayoutDefs = new OCRLayoutDefs();

        config.isScanned = true;
        config.statusText = "align_id_inside_rectangle";
        // With the defaults, previewWidth becomes 1170 - 117 = 1053, and the scale is 800 / 1053,
        // about 0.76.
        config.scale = previewHeight / (float) (previewWidth);
        return config;
    }

    /**
     * Looks up the views, so it must run after the parent has set the content view. The hint and
     * debug views found here are the ones that showHint and onRoiChanged update later.
     */
    private void initViews() {
        //Back button
        ImageButton backButton = (ImageButton) findViewById(R.id.exit_img_button);
        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        backButton.setColorFilter(parseColor(backButtonColor));
        backButton.setAlpha(backButtonAlpha);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by the back button reports IMAGE_NOT_CAPTURED through deliverResult,
                // which also finishes the activity.
                finishWithStatus(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });

        //Hint message
        hintMessageView = (TextView) findViewById(R.id.hint_message_center);
        hintMessageView.setTypeface(Typeface.DEFAULT);

        // A zero radius turns the text shadow off.
        hintMessageView.setShadowLayer(0, 0, 0, 0);

        debugDataView = (TextView) this.findViewById(R.id.debug_data_txtview);
        hintMessageLayout = (LinearLayout) findViewById(R.id.hint_message_layout);
    }

    /**
     * Each label uses the ImageProcessingSDK override when it is not blank, otherwise the app
     * string resource. getLabelForKey is called twice for each key.
     */
    private void loadLabels() {
        moveIdCloserMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_id_closer"))? ImageProcessingSDK.getLabelForKey("move_id_closer"): getString(R.string.move_id_closer);
        moveIdAwayMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_id_away"))? ImageProcessingSDK.getLabelForKey("move_id_away"): getString(R.string.move_id_away);
        tooMuchGlareMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture"))? ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture"): getString(R.string.too_much_glare_img_capture);
        alignBarcodeMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle"))? ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle"): getString(R.string.align_barcode_inside_rectangle);
        alignDocumentMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_document_inside_rectangle"))? ImageProcessingSDK.getLabelForKey("align_document_inside_rectangle"): getString(R.string.align_document_inside_rectangle);

        mrzNotDetectedMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("mrz_not_detected"))? ImageProcessingSDK.getLabelForKey("mrz_not_detected"): getString(R.string.mrz_not_detected);
        mrzNotValidMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("mrz_detected_not_valid"))? ImageProcessingSDK.getLabelForKey("mrz_detected_not_valid"): getString(R.string.mrz_detected_not_valid);
        pageTitle = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture"))? ImageProcessingSDK.getLabelForKey("page_title_image_capture"): getString(R.string.capturing_identification);
        idCaptureSuccessMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("id_capture_success_message"))? ImageProcessingSDK.getLabelForKey("id_capture_success_message"): getString(R.string.id_capture_success_message);
        tooDarkMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture"))? ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture"): getString(R.string.subject_is_too_dark_img_capture);
    }

    /**
     * True when the MRZ JSON or the barcode JSON parses to at least one field. Both parsers return
     * an empty map on blank or bad JSON.
     */
    private boolean hasLocalData() {
        HashMap idData = parseIdData(mrzDataJson);
        HashMap barcodeData = parseBarcodeData(barcodeDataJson);

        return ( idData != null && idData.size() > 0 || barcodeData != null && barcodeData.size() > 0 );
    }


    private void sendLocalAutoFillResult() {
        // The flag is set before the runnable is posted, so a second call made before the runnable
        // runs does nothing.
        if (!resultDelivered) {
            resultDelivered = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The metadata entry is appended before the result is built, so the session
                    // holds it by the time the listener is called.
                    SessionStore.appendImageMetadata("AUTOFILL", buildMetaData(String.valueOf(CommonUtils.getEndTime())));

                    //MRZ processing
                    HashMap<String,String> idData = parseIdData(mrzDataJson);

                    //Barcode processing
                    HashMap<String,String> barcodeData = parseBarcodeData(barcodeDataJson);

                    HashMap<String, String> mapData = new HashMap<>();
                    // MRZ values are XML-escaped, barcode keys keep their "_BARCODE" suffix, and
                    // the JSON is marked isServerResponse "false".
                    JSONObject resultJson = buildResultJson(idData, barcodeData, false);
                    mapData.put("RESULT", resultJson.toString());

                    //Save result data in session
                    SessionStore.setAutoFillResult(resultJson.toString());

                    mapData.put("isServerResponse", "false");
                    Log.d("AUTOFILL", "local data extracted");
                    // The image processing response listener is preferred; otherwise the SDK
                    // response listener is cast to AutoFillResultListener and used instead.
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoFillResultAvailable(mapData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    else
                    ((AutoFillResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoFillResultAvailable(mapData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));

                    resultDelivered = true;
                    finish();
                }
            });
        }
    }

    /**
     * cancel(true) may interrupt the extraction thread; nothing is done when no task exists or it
     * has stopped.
     */
    private void cancelBarcodeTask() {
        if (barcodeTask != null && barcodeTask.running) {
            barcodeTask.cancel(true);
        }
    }

    /**
     * Returns a JSON object with scanMode and, when the time is not blank, operationTime. A
     * JSONException is logged and whatever was already put is returned.
     */
    public JSONObject buildMetaData(String operationTime) {
        JSONObject metaData = new JSONObject();
        try {

            if ( !StringHelper.isBlank(operationTime) )
                metaData.put("operationTime", operationTime);

            metaData.put("scanMode", detectionConfig.getDocumentType());

        } catch (JSONException exp){
            Log.d("MetaData JSON", "getAdditionalDataJSON Exc : " + exp);
        }
        return metaData;
    }

    /**
     * Prefixes "#" before parsing, so colours are stored as six or eight hex digits without the
     * hash. A blank or unparsable string gives 0, which Android treats as fully transparent.
     */
    int parseColor(String colorString) {
        int color = 0;
        try {
            if (!StringHelper.isBlank(colorString)) {
                color = Color.parseColor("#" + colorString);
            }
        } catch (Exception e) {
            DebugLogger.error("FAST_FILL_MODEL", "Unable to parse color_string " + e);
        }
        return color;
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes the activity, and the status is reported afterwards through
        // deliverResult.
        super.onBackPressed();
        finishWithStatus(ResponseStatusCode.IMAGE_NOT_CAPTURED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A null state is passed to the superclass, so nothing saved from an earlier instance is
        // restored.
        super.onCreate(null);
        documentResultListener = this;
        //Load arguments and initialize configuration
        loadIntentArguments();

        loadLabels();

        // Must follow loadIntentArguments and loadLabels, because the config reads the colours,
        // the ID type and side and the labels loaded there.
        detectionConfig = createCaptureConfig();
        idModelEnabled = false;

        // Resets the per-scan state, so the frame, timeout and delivery logic starts from "nothing
        // found, nothing sent".
        barcodePositionDetected = false;
        mrzPositionDetected = false;
        scanStartTime = 0;
        serverRequestTime = 0;
        barcodeDataJson = "";
        mrzDataJson = "";
        resultDelivered = false;
        //Barcode mode: send OPERATION_CANCEL if nothing is extracted within 30 seconds
        if (detectionConfig.isBarcode ) {
            detectionConfig.isInverted = true;
            detectionConfig.documentRegion = new RectF(0.05F, 0.4F, 0.95F, 0.6F);
            detectionConfig.statusText = alignBarcodeMessage;
            try {
                TimerTask barcodeTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Log.d("BARCODE", "BARCODE timer ends");
                        finishWithStatus(ResponseStatusCode.OPERATION_CANCEL);
                    }
                };
                barcodeTimer = new Timer();
                // The timer fires on its own thread after 30 000 ms. The timer task calls
                // finishWithStatus, and onBarcodeDetected or onPause cancels the timer before
                // that.
                barcodeTimer.schedule(barcodeTimerTask, 30 * 1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        initViews();

        //Set page title
        headerMessageView = (TextView) findViewById(R.id.header_message);
        headerMessageView.setText(pageTitle);
        //Header message style and color
        final Typeface hfont = TextStyles.parseTypeface(headerFontName);

            headerMessageView.setTypeface(hfont, headerTextStyle);
            headerMessageView.setTextColor(parseColor(headerTextColor));
            headerMessageView.setAlpha(headerMessageAlpha);

            if (!StringHelper.isBlank(headerTextSize))
                headerMessageView.setTextSize(Float.valueOf(headerTextSize));

            //Shadow Layer
        if (!shadowEnabled) {
            hintMessageView.setShadowLayer(0, 0, 0, 0);
            headerMessageView.setShadowLayer(0, 0, 0, 0);
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        try {
            if (barcodeTimer != null) {
                barcodeTimer.cancel();
            }
        } catch (Exception ex) {
            DebugLogger.logWarning("FAST_FILL_MODEL", "IDCaptureModelActivity.onPause barcodeExtractionTimer : " + ex);
        }
    }

    /**
     * Reads responseCustomerData.extractedIdData from a server reply and copies every field except
     * "idProcessImageFront". A reply without responseCustomerData throws inside the try and gives
     * an empty map.
     */
    private HashMap parseExtractedIdData(String IdData) {
        HashMap<String, String> dataMap = new HashMap<>();
        if (!StringHelper.isBlank(IdData)) {
            try {
                JSONObject jsonObject = new JSONObject(IdData);
                JSONObject customerDataJson = jsonObject.getJSONObject("responseCustomerData");

                if (customerDataJson.has("extractedIdData")) {
                    JSONObject idJson = customerDataJson.getJSONObject("extractedIdData");
                    Iterator iterator = idJson.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        if (!key.equals("idProcessImageFront"))
                            dataMap.put(key, idJson.getString(key));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dataMap;
    }

    /**
     * Same parsing as parseIdData, but each key gets a "_BARCODE" suffix: "FirstName" becomes
     * "FirstName_BARCODE". This keeps barcode keys apart from the "_MRZ" keys when both are merged
     * in buildResultJson.
     */
    private HashMap parseBarcodeData(String IdData) {
        HashMap<String, String> dataMap = new HashMap<>();
        if (!StringHelper.isBlank(IdData)) {
            try {
                JSONObject jsonObject = new JSONObject(IdData);
                JSONObject idJson = jsonObject.getJSONObject("IDData");

                Iterator iterator = idJson.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = idJson.getString(key);
                    dataMap.put(key+"_BARCODE", value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dataMap;
    }

    @Override
    public void onBarcodeDetected(final Bitmap bitmap, final String result) {
        if (!StringHelper.isBlank(result)) {
            try {
                // barcodeTimer exists only in barcode mode, so the empty catch also absorbs the
                // NullPointerException from a null timer.
                barcodeTimer.cancel();
            } catch (Exception ex) {
            }
            barcodeDataJson = result;
            // Stores the barcode JSON before deliverResult, because the SUCCESS path reads
            // barcodeDataJson when it builds the local result.
            deliverResult(ResponseStatusCode.SUCCESS,bitmap);
        }
    }


    /**
     * Handles the AutoFill server response
     */
    @Override
    public void onServerResponse(final String jsonResult) {
        // A delivery already made by another path wins, and the server reply is dropped.
        if (resultDelivered) return;
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d("AUTOFILL1", "Response received from server " + ((new Date().getTime() - serverRequestTime) / 1000));

                //Append metadata into session
                SessionStore.appendImageMetadata("AUTOFILL", buildMetaData(String.valueOf(CommonUtils.getEndTime())));

                //Server Processing
                HashMap<String,String> serverData = parseExtractedIdData(jsonResult);

                HashMap<String, String> mapData = new HashMap<>();
                // The server fields are passed in the second, unescaped slot of buildResultJson,
                // with no MRZ map. The JSON is marked isServerResponse "true".
                JSONObject resultJson = buildResultJson(null, serverData, true);
                mapData.put("RESULT", resultJson.toString());
                String result = null;
                try {
                    JSONObject json = new JSONObject(jsonResult);
                    // If resultData or verificationResult is missing, result stays null and the
                    // final else branch handles the reply.
                    result = json.getJSONObject("resultData").getString("verificationResult");

                } catch (JSONException e) {
                        e.printStackTrace();
                }
                mapData.put("isServerResponse", "true");

                // Only the two exact strings are recognised. A failure, and any other value
                // including null, falls back to local MRZ or barcode data when some exists,
                // otherwise NOT_ABLE_TO_EXTRACT_AUTOFILL_DATA is reported.
                if ("Data Extraction Failed".equals(result)) {
                    //fail
                    if (hasLocalData()) {
                        sendLocalAutoFillResult();
                    } else {
                        finishWithStatus(ResponseStatusCode.NOT_ABLE_TO_EXTRACT_AUTOFILL_DATA);
                    }
                } else if ("Data Extraction Successful".equals(result)) {
                    //success
                    SessionStore.storeAutofillFront("");
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoFillResultAvailable(mapData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    else
                    ((AutoFillResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoFillResultAvailable(mapData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));

                } else {
                    //other cases
                    if (hasLocalData()) {
                        sendLocalAutoFillResult();
                    } else {
                        finishWithStatus(ResponseStatusCode.NOT_ABLE_TO_EXTRACT_AUTOFILL_DATA);
                    }
                }
            }
        });

        // Runs on the calling thread right after the runnable is posted, so the barcode task and
        // the delivery flag change before the posted code runs.
        cancelBarcodeTask();

        // Finish activity once event is fired
        resultDelivered = true;
        finish();
    }

    /**
     * Processes the document regions detected in a camera frame
     */
    @Override
    public void onDetectionResult(final List results, final long frameId, final Bitmap bitmap, final Bitmap processedImage, final Bitmap boundedBitmap, FrameResultCallback callback) {

        // The flags only move from false to true, so a position seen in one frame stays detected
        // for later frames.
        for (final BitmapRecognizer.Recognition recognition : (List<BitmapRecognizer.Recognition>)results) {
            if ( recognition.isMatched() )
                barcodePositionDetected = recognition.isMatched();
            if ( recognition.isVerified() )
                mrzPositionDetected = recognition.isVerified();
        }

        // One FaceAnalyzer per frame is handed to any MRZ task started in this frame.
        FaceAnalyzer fda = new FaceAnalyzer();

        boolean hasHintMessage = false;
        String hintMessage = "";
        for (final BitmapRecognizer.Recognition recognition : (List<BitmapRecognizer.Recognition>)results) {
            if (recognition.getLocation() == null) continue;
            RectF faceBB = recognition.getLocation();
            if (faceBB != null) {
                int left = (int) faceBB.left;
                int top = (int) faceBB.top;
                int width = (int) (faceBB.right - faceBB.left);
                // Casting to int truncates, so a box from 10.7 to 410.2 gives left 10 and width
                // 399.
                int height = (int) (faceBB.bottom - faceBB.top);

                float outsideScale = 0.6F;

                //crop scale is read but not used further
                if ( !(recognition.getCropScale() < outsideScale) ) {
                    recognition.getCropScale().floatValue();
                }

                Log.d("INFERENCE", "INFERENCE 2::: " + recognition.getMinX());

                //Frame size
                int frameWidth      = bitmap.getWidth();
                int frameHeight     = bitmap.getHeight();
                //Reset if frame height and face extracted position width/height is more than frame size
                if(left < 0) left = 0; if(top < 0) top = 0;
                if(frameWidth < left+width) width = frameWidth - left;
                if(frameHeight < top+height) height = frameHeight - top;

                hasHintMessage = true;
                //Proceed only if the detected region lies inside the frame
                if(left > 0 && top > 0 && width > 0 && height > 0 && frameWidth >= (left+width) && frameHeight >= (top+height)) {

                    boolean insideFrame = false;

                    boolean valid = false;
                    if (detectionConfig != null && detectionConfig.faceRegion != null) {
                        RectF guideRegion = detectionConfig.faceRegion;
                        RectF intersectedFaceFrameView = guideRegion;

                        // rotateRect maps the guide from preview orientation into frame
                        // coordinates. The default (0.05, 0.25, 0.95, 0.75) becomes (0.25, 0.05,
                        // 0.75, 0.95), and frameRoiRect scales that to pixels.
                        intersectedFaceFrameView = rotateRect(guideRegion);
                        Rect originalFrameRect = new Rect(0, 0, frameWidth, frameHeight);
                        RectF frameRoiRect = new RectF(intersectedFaceFrameView.left * originalFrameRect.width(),
                                intersectedFaceFrameView.top * originalFrameRect.height(),
                                intersectedFaceFrameView.right * originalFrameRect.width(),
                                intersectedFaceFrameView.bottom * originalFrameRect.height());

                        //expand document detection rectangle
                        RectF tmpRect = expandRect(guideRegion, 0.03f, 0.05f, 0.03f, 0.05f);
                        tmpRect = rotateRect(tmpRect);
                        Rect documentRect = new Rect(0, 0, frameWidth, frameHeight);
                        RectF documentRectF = new RectF(tmpRect.left * documentRect.width(),
                                tmpRect.top * documentRect.height(),
                                tmpRect.right * documentRect.width(),
                                tmpRect.bottom * documentRect.height());
                        insideFrame = documentRectF.contains(new RectF(left, top, (left + width), (top + height)));
                        callback.setDocumentInside(insideFrame);

                        RectF idRectF = new RectF(left, top, (left + width), (top + height));
                        // Despite its name, this is the box width as a percentage of the rotated
                        // guide width. In a 1080-pixel-wide frame the guide is 540 pixels wide, so
                        // a 400-pixel box gives 74 percent and passes the 70 percent rule.
                        float heightPercent = (idRectF.width() / frameRoiRect.width()) * 100;
                        if (heightPercent > 70) valid = true;

                        // When the first pass fails, a looser guide is tried. The expansion clamps
                        // to (0, 0.10, 1.0, 0.80), which rotates to (0.10, 0, 0.80, 1.0). Inside
                        // is re-tested only if it was false.
                        if ( (callback.isDocumentInside() && valid) == false ) {
                            tmpRect = expandRect(guideRegion, 0.05f, 0.15f, 0.05f, 0.05f);
                            tmpRect = rotateRect(tmpRect);
                            documentRectF = new RectF(tmpRect.left * documentRect.width(),
                                    tmpRect.top * documentRect.height(),
                                    tmpRect.right * documentRect.width(),
                                    tmpRect.bottom * documentRect.height());
                            if (!callback.isDocumentInside()) {
                                insideFrame = documentRectF.contains(new RectF(left, top, (left + width), (top + height)));
                                callback.setDocumentInside(insideFrame);
                            }
                            idRectF = new RectF(left, top, (left + width), (top + height));
                            heightPercent = (idRectF.width() / frameRoiRect.width()) * 100;
                            if ( !valid ) {
                                if (heightPercent > 70) valid = true;
                            }
                        }

                        Log.d("ID", "ID height % :" + heightPercent);
                    } else {
                        // Without a guide region there is nothing to measure against, so the size
                        // rule is treated as met.
                        valid = true;
                    }

                    if (callback.isDocumentInside() && valid) {
                        //crop document area and rotate it
                        final Bitmap croppedBitmap = ImageUtils2.rotateBitmap(Bitmap.createBitmap(bitmap,left,top,width,height), 90);

                        // Set on the first frame whose document passes, so the minimum-seconds
                        // rules count from that frame and not from activity start.
                        if ( scanStartTime == 0 ) scanStartTime = new Date().getTime();
                        Bitmap barCodeCroppedBitmapRotated = null;
                        //Check for barcode
                        if (barcodePositionDetected && "BACK".equals(idSide)) {
                            Log.d("AUTOFILL", "CHECK POSTION BARCODE_P");
                            boolean barcodeTaskRunning =  (this.barcodeTask != null && this.barcodeTask.running) ? true : false;
                            if (barcodeTaskRunning) {
                                Log.d("AUTOFILL", "##### BARCODE ONLY #####  task already running");
                            } else {
                                //crop bar code area
                                Bitmap barccodeBitmap = ImageUtils2.rotateBitmap(bitmap, 90);
                                int barcodeCroppedBitmapWidth  = barccodeBitmap.getWidth();
                                int barcodeCroppedBitmapHeight = barccodeBitmap.getHeight();
                                int barcodeCropTop    = (int)(barcodeCroppedBitmapHeight * detectionConfig.faceRegion.top);
                                int barcodeCropLeft   = (int)(barcodeCroppedBitmapWidth  * detectionConfig.faceRegion.left );
                                int barcodeCropWidth  = (int)(barcodeCroppedBitmapWidth  * (detectionConfig.faceRegion.right  - detectionConfig.faceRegion.left));
                                int barcodeCropHeight = (int)(barcodeCroppedBitmapHeight * (detectionConfig.faceRegion.bottom - detectionConfig.faceRegion.top ));
                                barCodeCroppedBitmapRotated = Bitmap.createBitmap(barccodeBitmap, barcodeCropLeft, barcodeCropTop, barcodeCropWidth, barcodeCropHeight);

                                this.barcodeTask = new BarcodeExtractionTask(this, barCodeCroppedBitmapRotated, xsltFormat, 10);
                                this.barcodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                Log.d("AUTOFILL", "##### BARCODE ONLY #####  start barcode extraction");
                            }
                        }


                        Log.d("AUTOFILL1", "AutoFill service start time : " + ((new Date().getTime() - scanStartTime) / 1000));
                        if ( serverRequestTime > 0 ) Log.d("AUTOFILL1", "AutoFill server request send time : " + ((new Date().getTime() - serverRequestTime) / 1000));
                        //MRZ processing
                        if (mrzPositionDetected) {
                            Log.d("AUTOFILL", "CHECK POSTION MRZ_P");
                            // As with the barcode, a new MRZ task starts only when the previous
                            // one has stopped; its result comes back through onMrzFrameProcessed.
                            final boolean mrzTaskRunning = (this.mrzTask != null && this.mrzTask.running) ? true : false;
                            if (mrzTaskRunning) {
                                Log.d("MRZ", "##### MRZ #####  task already running");
                            } else {
                                this.mrzTask = new MrzExtractionTask(this, croppedBitmap, ocrLayoutDefs, detectionConfig, fda, null, recognition, bitmap);
                                this.mrzTask.start();
                                Log.d("MRZ", "##### MRZ #####  start mrz extraction");
                            }
                        }


                        long currentTime = new Date().getTime();
                        //idCaptureBothSide "N": send the captured side directly
                        if ("N".equals(idCaptureBothSides)) {
                            if ("FRONT".equals(idSide)) {
                                if ( (currentTime-scanStartTime)/1000 >= frontCaptureMinSeconds)
                                    startServerRequest(ImageUtils2.bitmapToBase64(croppedBitmap), "");
                            } else if ("BACK".equals(idSide)) {
                                if ( (currentTime-scanStartTime)/1000 >= backCaptureMinSeconds)
                                    startServerRequest(ImageUtils2.bitmapToBase64(croppedBitmap), "");
                            }
                        }
                        //otherwise store the front side and send both sides with the back side
                        else {
                            if ("FRONT".equals(idSide)) {
                                // For two-sided capture, the front is not sent to the server. It
                                // is kept in SessionStore and returned to the listener as
                                // AUTOFILL_FRONT with IdSide "FRONT", and the activity then
                                // finishes.
                                if ( !resultDelivered && (currentTime-scanStartTime)/1000 >= frontCaptureMinSeconds) {
                                    resultDelivered = true;
                                    SessionStore.storeAutofillFront(ImageUtils2.bitmapToBase64(croppedBitmap));

                                    final HashMap<String,String> frontMap = new HashMap<String,String>();
                                    frontMap.put(ImageType.AUTOFILL_FRONT.toString(), ImageUtils2.bitmapToBase64(croppedBitmap));
                                    frontMap.put("IdSide", "FRONT");
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)
                                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoFillResultAvailable(frontMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                                            else
                                            ((AutoFillResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoFillResultAvailable(frontMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                                            finish();
                                        }
                                    });
                                }
                            } else if ("BACK".equals(idSide)) {
                                // The back request pairs the front image stored by an earlier
                                // front scan with this back image.
                                if ( (currentTime-scanStartTime)/1000 >= backCaptureMinSeconds)
                                    startServerRequest(SessionStore.getAutofillFrontData(), ImageUtils2.bitmapToBase64(croppedBitmap) );
                            }
                        }
                        // An accepted frame clears the hint, which also marks the config valid
                        // through showHint.
                        showHint("", "", false);
                        hasHintMessage = false;
                        hintMessage = "";
                    } else {
                        // The box is located but too small or outside the guide, so the user is
                        // asked to align it.
                        hasHintMessage = true;
                        hintMessage = alignDocumentMessage;
                    }
                } else {
                    hasHintMessage = true;
                    hintMessage = alignDocumentMessage;
                }

                showHint(hintMessage, "", hasHintMessage);

            }
        }

        //timeout check
        if ( ((new Date().getTime() - serverRequestTime) / 1000) >= timeOutSeconds) {
            if ( serverTask != null && serverTask.running) {
                if (hasLocalData())
                    sendLocalAutoFillResult();
                else
                    finishWithStatus(ResponseStatusCode.NOT_ABLE_TO_EXTRACT_AUTOFILL_DATA);
                Log.d("AUTOFILL1", "AutoFill service Cancel time" + ((new Date().getTime() - serverRequestTime) / 1000));
            }
        }

        Log.d("AUTOFILL1", "AutoFill service start time" + ((new Date().getTime() - scanStartTime) / 1000));
    }


    /**
     * Starts a request only when none exists or the previous one is neither running nor finished.
     * Once a task has finished, no new request is started.
     */
    private void startServerRequest(String frontImage, String backImage) {
        if (serverTask == null || (!serverTask.running && !serverTask.finished)) {
            this.serverTask = new ServerAutoFillTask(frontImage, backImage, idServerUrl, loginId, password, merchantId, this, this);
            this.serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // This is also the base of the timeout check in onDetectionResult, and it stays 0 until
            // the first request.
            this.serverRequestTime = new Date().getTime();
            Log.d("AUTOFILL1", "AutoFill Request send to server : " + ((new Date().getTime() - scanStartTime) / 1000));
        }
    }

    @Override
    public void onRoiChanged(Size displaySize, int rotation, RectF faceRegion) {
        int w = displaySize.getWidth();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.topMargin = (int) (w * (detectionConfig.faceRegion.top + 0.02));
        hintMessageLayout.setLayoutParams(lp);
    }

    @Override
    public void onMrzFrameProcessed(Bitmap croppedBitmap, Map mrzData, double angle, FaceAnalyzer fda, Bitmap bitmap) {
        boolean displayHintMessage = false;
        String hintMessage = "";

        mrzHasFillers = false;
        mrzLinesInvalid = false;
        // Only text within five degrees of level, on either side of 0 or 360, is used; any other
        // angle just clears the hint.
        if (angle < 5 || angle > 355) {
            //MRZ result collected for this frame
            JSONObject tmpFinalJson = new JSONObject();

            //To get max MRZ data if data found in consequent frames
            if ( mrzData != null && mrzData.size() > 0 ) {
                Log.d("FAST_FILL_MODEL", "onMRZFrameProcessed   count size: " + mrzData.size());
                // On equal sizes the newer map wins, so a later read with the same fields replaces
                // an earlier one.
                if ( mrzFrameData == null ) { mrzFrameData = mrzData; }
                else if ( mrzData.size() >= mrzFrameData.size() ) mrzFrameData = mrzData;
            }

            boolean isExtractorMrzValid = false;
            try {
                if ( mrzFrameData != null && !mrzFrameData.isEmpty() ) {
                    mrzFrameCount += 1;
                    //Check for MRZ valid
                    if ( mrzFrameData.containsKey("MRZValid")) {
                        // Validity comes from the accumulated map's "MRZValid" entry, compared
                        // case-insensitively with "Y".
                        isExtractorMrzValid = "Y".equalsIgnoreCase((String) mrzFrameData.get("MRZValid"));
                        if ( isExtractorMrzValid == false ) {
                            // The line checks below look at this frame's raw MRZData text, not at
                            // the accumulated map.
                            String mrzString = mrzData != null ? (String) mrzData.get("MRZData") : null;
                            if ( !StringHelper.isBlank(mrzString) && mrzString.contains("<<")) {
                                mrzHasFillers = true;
                                String[] list = mrzString.split("\n");
                                //lines are complete unless a line is too short
                                mrzLinesInvalid = true;
                                // Two 44-character lines keep the flag true, and the "not valid"
                                // hint follows. A 30-character second line clears it, because
                                // two-line MRZs need at least 35 characters per line; more than
                                // three lines always keeps it true.
                                for ( String cellData : list) {
                                    if (list.length == 1 && cellData.length() < 20) {
                                        mrzLinesInvalid = false;
                                        break;
                                    } else if (list.length == 2 && cellData.length() < 35) {
                                        mrzLinesInvalid = false;
                                        break;
                                    } else if (list.length == 3 && cellData.length() < 20) {
                                        mrzLinesInvalid = false;
                                        break;
                                    }
                                }

                            } else {
                                mrzHasFillers = false;
                            }
                        } else {
                            //MRZ valid
                            mrzHasFillers =  true;
                        }
                    }
                }
                // With the default limit of 15, an MRZ that never validates is still delivered on
                // the fifteenth frame with data. Each key gets a "_MRZ" suffix in the JSON.
                if ( isExtractorMrzValid || mrzFrameCount >= maxMrzScanCount ) {
                    //build MRZ result
                    Log.d("FAST_FILL_MODEL", "onMRZFrameProcessed   count final: " + mrzFrameData.size());
                    JSONObject tmpObj = new JSONObject();
                    Iterator resultKeys = mrzFrameData.keySet().iterator();
                    while (resultKeys.hasNext()) {
                        String key = (String)resultKeys.next();
                        String value = (String)mrzFrameData.get(key);
                        tmpObj.put(key+"_MRZ", value);
                    }
                    tmpFinalJson.put("IDData", tmpObj);
                } else {
                    Log.d("FAST_FILL_MODEL", "onMRZFrameProcessed   count: " + mrzFrameCount);
                }
            } catch (Exception ex) {
                Log.d("FAST_FILL_MODEL", "onMRZFrameProcessed   count: " + mrzFrameCount);
            }

            if ( isExtractorMrzValid || mrzFrameCount >= maxMrzScanCount ) {
                String correctedMrzJson = tmpFinalJson.toString();
                // The JSON text is XML-unescaped here, and buildResultJson escapes MRZ values
                // again when it builds the final result.
                correctedMrzJson = org.apache.commons.lang3.StringEscapeUtils.unescapeXml(correctedMrzJson);
                this.mrzDataJson = correctedMrzJson;
                // Stores the MRZ JSON first, because the SUCCESS path of deliverResult reads
                // mrzDataJson.
                deliverResult(ResponseStatusCode.SUCCESS, croppedBitmap);
            }

            if (mrzLinesInvalid) {
                hintMessage = "";
                // The count is tested before it is raised, so with the default skip count of 5 the
                // "not valid" message first appears on the seventh such frame.
                if (mrzInvalidCount > skipCountShowMrzMsg) hintMessage = mrzNotValidMessage;
                ++mrzInvalidCount;
                displayHintMessage = true;
            } else {
                if (mrzHasFillers) {
                    hintMessage = "";
                } else {
                    hintMessage = "";
                    // A frame without fillers shows "not valid" when invalid frames outnumber
                    // not-detected ones. Otherwise it shows "not detected" once more than
                    // skipCountShowMrzMsg frames have lacked an MRZ.
                    if (mrzInvalidCount > mrzNotDetectedCount)
                        hintMessage = mrzNotValidMessage;
                    else if (mrzNotDetectedCount > skipCountShowMrzMsg)
                        hintMessage = mrzNotDetectedMessage;
                    ++mrzNotDetectedCount;
                    displayHintMessage = true;
                }
            }
        } else {
            hintMessage = "";
            displayHintMessage = true;
        }
        // The hint is left unchanged only when fillers were found and the lines were not judged
        // complete-but-invalid.
        if ( displayHintMessage ) {
            showHint(hintMessage, "", displayHintMessage);
        }
    }

    /**
     * Failure and cancel codes go through deliverResult without an image.
     */
    public void finishWithStatus(ResponseStatusCode resultCode) {
        deliverResult(resultCode, null);
    }

    /**
     * Delivers once: the flag is set and the barcode task cancelled before anything is reported.
     * Every code except SUCCESS sends an empty map with that status to the preferred listener.
     */
    public void deliverResult(final ResponseStatusCode resultCode, Bitmap bitmap) {
        if (resultDelivered) return;
        resultDelivered = true;
        cancelBarcodeTask();
        runOnUiThread(new Runnable() {
            public void run() {
                if ( resultCode == ResponseStatusCode.OPERATION_CANCEL) {
                    HashMap<String, String> data = new HashMap<>();
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoFillResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                    else
                    ((AutoFillResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoFillResultAvailable(data , ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                } else if ( resultCode == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                    HashMap<String, String> data = new HashMap<>();
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoFillResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                    else
                    ((AutoFillResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoFillResultAvailable(data , ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                } else if (resultCode == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
                    HashMap<String, String> data = new HashMap<String, String>();
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoFillResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                    else
                    ((AutoFillResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoFillResultAvailable(data , ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                } else if (resultCode == ResponseStatusCode.SUCCESS) {
                    // SUCCESS clears the flag again so sendLocalAutoFillResult can deliver. For
                    // two-sided capture, nothing is sent here, and the front path or the server
                    // reply reports instead.
                    resultDelivered = false;
                    //Send local autoFill response
                    Log.d("AUTOFILL1", "ID extracted data received after : " + ((new Date().getTime() - scanStartTime) / 1000));
                    if ( "N".equals(idCaptureBothSides)) {
                        sendLocalAutoFillResult();
                    }
                } else {
                    HashMap<String, String> data = new HashMap<String, String>();
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoFillResultAvailable(data, ResponseStatusCode.getResponse(resultCode));
                    else
                    ((AutoFillResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoFillResultAvailable(data , ResponseStatusCode.getResponse(resultCode));
                }
            }
        });

        // runOnUiThread runs the runnable at once on the UI thread and posts it from any other
        // thread. Whether the SUCCESS branch has already cleared the flag before this check
        // therefore depends on the calling thread.
        if (resultDelivered) {
            finish();
        }
    }

    /**
     * Produces {"IDData":{...,"isServerResponse":"true" or "false"}}. First-map values are
     * XML-escaped ("A&B" becomes "A&amp;B"), second-map values are copied as they are, and a later
     * key overwrites an earlier one.
     */
    private JSONObject buildResultJson(HashMap mrzData, HashMap barcodeData, boolean isServerResponse) {
        JSONObject mrzRootjsonObject = new JSONObject();
        JSONObject idDataJsonData = new JSONObject();
        try {
            if (mrzData != null && mrzData.size() > 0) {
                Iterator it = mrzData.keySet().iterator();
                while ( it.hasNext()) {
                    String key = (String) it.next();
                    String val = (String) mrzData.get(key);
                    val = org.apache.commons.lang3.StringEscapeUtils.escapeXml10(val);
                    idDataJsonData.put(key, val);
                }
            }
            if (barcodeData != null && barcodeData.size() > 0) {
                Iterator it = barcodeData.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String val = (String) barcodeData.get(key);
                    idDataJsonData.put(key, val);
                }
            }

            idDataJsonData.put("isServerResponse", ""+isServerResponse);
            mrzRootjsonObject.put("IDData", idDataJsonData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mrzRootjsonObject;
    }


    /**
     * The sub-message, when not blank, goes on a new line. A hint marks the config invalid and no
     * hint marks it valid, and both changes happen on the UI thread.
     */
    private void showHint(final String hintMessage, final String hintSubMessage, final boolean hasHint) {
        final String text = hintMessage + (!StringHelper.isBlank(hintSubMessage) ? "\n" + hintSubMessage : "");

        runOnUiThread(() -> {
            if (hasHint) {
                detectionConfig.isValid = false;
            } else {
                detectionConfig.isValid = true;
            }
            // Of every three calls, the first two set the text and the third only resets the
            // counter, so the previous text stays on screen.
            if (++hintCycleCount >= 3) {
                hintCycleCount = 0;
            } else {
                FastFillModelActivity.this.hintMessageView.setText(text);
            }
            // The layout is hidden whenever the displayed text is blank, and shown otherwise.
            if (StringHelper.isBlank(FastFillModelActivity.this.hintMessageView.getText().toString())) {
                FastFillModelActivity.this.hintMessageLayout.setVisibility(View.GONE);
            } else {
                FastFillModelActivity.this.hintMessageLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Rotates a normalised rectangle by 90 degrees: the new left is the old top, and the new top
     * is 1 minus the old right, with width and height swapped. For example, (0.05, 0.25, 0.95,
     * 0.75) becomes (0.25, 0.05, 0.75, 0.95).
     */
    private RectF rotateRect(RectF relativeFaceRect){
        float scaledLeft = relativeFaceRect.top;
        float scaledRight = scaledLeft + relativeFaceRect.height();
        float scaledTop = 1 - (relativeFaceRect.left + relativeFaceRect.width());
        float scaledBottom = scaledTop + relativeFaceRect.width();

        return new RectF(scaledLeft,scaledTop,scaledRight,scaledBottom);
    }

    /**
     * Grows a normalised rectangle by the given margins and clamps each side to the 0 to 1 range:
     * (0.05, 0.25, 0.95, 0.75) grown by 0.05 and 0.15 becomes (0, 0.10, 1.0, 0.80).
     */
    private RectF expandRect(RectF r, float leftExpand, float topExpand, float rightExpand, float bottomExpand) {
        float left = (r.left - leftExpand) > 0 ? (r.left - leftExpand) :0.0f;
        float top = (r.top - topExpand) > 0 ? (r.top - topExpand) :0.0f;
        float right = (r.right + rightExpand) > 1 ? 1.0f :(r.right + rightExpand);
        float bottom = (r.bottom + bottomExpand) > 1 ? 1.0f :(r.bottom + bottomExpand);
        return new RectF(left, top, right, bottom);
    }

}
