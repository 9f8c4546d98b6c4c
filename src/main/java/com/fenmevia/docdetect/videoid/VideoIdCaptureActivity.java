package com.fenmevia.docdetect.videoid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.CalveRia.GenerateXsltTask;
import com.CalveRia.GetTemplateInfoTask;
import com.CalveRia.OCRLayoutDefs;
import com.CalveRia.XsltFormat;
import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.appit.WebConstants;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.IdType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VideoIdResultListener;
import com.fenmevia.facedetection.FaceImagePreviewActivity;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.passivefacedetection.FaceAnalyzer;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.videorecording.VideoData;
import com.belralor.com.AesEncryptor;
import com.belralor.com.BitmapRecognizer;
import com.belralor.com.BarcodeResultListener;
import com.belralor.com.DebugLogger;
import com.belralor.com.DetectionResult;
import com.belralor.com.FaceDetectionListener;
import com.belralor.com.FileUtils;
import com.belralor.com.FormKeyManager;
import com.belralor.com.ResultCollector;
import com.belralor.com.FrameResultCallback;
import com.belralor.com.GenerateTokenTask;
import com.belralor.com.HttpRequester;
import com.belralor.com.ImageUtils;
import com.belralor.com.ImageUtils2;
import com.belralor.com.MrzResultListener;
import com.belralor.com.ServerResponseListener;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.TextStyles;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;

/**
 * The barcode and MRZ callbacks from the implemented listener interfaces have empty bodies here;
 * the work happens in onDetectionResult and onRoiChanged, with the base class supplying fields
 * such as detectionHistory, docRoiConfig and the capture flags.
 */
public class VideoIdCaptureActivity extends VideoIDDetectorActivity
		implements BarcodeResultListener, MrzResultListener, ServerResponseListener, FaceDetectionListener {
	private ImageButton exitButton;
	private ImageButton captureButton;
	private ImageButton uploadButton;
	/**
	 * Touched only inside showHint's UI-thread block, so it needs no locking; after each call it
	 * holds 1, 2 or 0 in turn.
	 */
	int hintCycleCount;
	private Timer barcodeMrzWaitingTimer;
	private Timer barcodeExtractionTimer;
	int mrzBarcodeScanTime;
	boolean extractDataEnabled;
	/**
	 * Static, so once OpenCVLoader.initDebug has succeeded it stays true for later instances of
	 * this activity in the same process.
	 */
	static boolean isOpenCvReady;

	/**
	 * One-shot timer that reveals the manual capture button after timeoutSeconds; onPause cancels
	 * it.
	 */
	private Timer captureTimeoutTimer;
	private ProgressDialog progressDialog;
	/**
	 * Starts empty; notifyCaptureResult copies it through its text to read an optional
	 * isAutoCapture entry, and openFacePreview forwards that text as IMAGE_CONFIG_DATA.
	 */
	private JSONObject imageConfig = new JSONObject();
	private String pageTitle;
	private String frontHeaderMessage;
	private String backHeaderMessage;
	private String voiceHeaderMessage;
	private String captureSuccessMessage;
	/**
	 * Read from id_enable_image_resize and passed to the preview screen as IS_IMAGE_RESIZE.
	 */
	private boolean imageResize;
	private String securityKeyMessage;
	private String imageSizeErrorMessage;
	private String blurMessage;
	private String moveCloserMessage;
	private String moveAwayMessage;
	private String glareMessage;
	private String barcodeAlignMessage;
	private String documentAlignMessage;
	private String modelDownloadingMessage;
	private String mrzNotDetectedMessage;
	public int pendingCount = 10;
	private Bitmap lastBitmap = null;
	private String darkMessage;
	private String faceNotOnIdMessage;
	private String flipToBackMessage;
	private String voiceNotDetectedMessage;
	private String imageType;
	/**
	 * When true, restoreStoredImage re-encodes the stored side image after orientation correction;
	 * the flag is also forwarded as IS_COMPRESS_IMAGE.
	 */
	private boolean compressImage;

	/**
	 * Colours are six-digit hex strings without the leading '#'; parseColor adds it, so "487D95"
	 * becomes the opaque colour 0xFF487D95.
	 */
	private String backButtonColor = "487D95";
	private String textLabelColor = "FFFFFF";
	private String headerTextColor = "FFFFFF";
	private String idOutlineColor = "FFFFFF";
	private String detectedOutlineColor = "6EB24C";
	private String outsideOutlineColor = "FFFFFF";
	private String backgroundColor = "FFFFFF";
	/**
	 * Alphas run from 0 to 1; backButtonAlpha and headerTextAlpha go to View.setAlpha, while
	 * backgroundAlpha is turned into a hex alpha prefix in createCaptureConfig.
	 */
	private float backButtonAlpha = 1.0f;
	private float textLabelAlpha = 1.0f;
	private float idOutlineAlpha = 1.0f;
	private float detectedOutlineAlpha = 1.0f;
	private float outsideOutlineAlpha = 1.0f;
	private float headerTextAlpha = 1.0f;
	private float backgroundAlpha = 1.0f;
	/**
	 * These names go to TextStyles.parseTypeface, and the style ints are Typeface constants such
	 * as Typeface.NORMAL or Typeface.BOLD.
	 */
	private String typefaceType = "DEFAULT";
	private String headerTypefaceType = "DEFAULT";
	private int typefaceStyle = Typeface.NORMAL;
	private int headerTypefaceStyle = Typeface.NORMAL;
	/**
	 * An empty size keeps the layout's text size; otherwise bindViews parses the string with
	 * Float.valueOf and applies it in scaled pixels, so a non-numeric value throws there.
	 */
	private String textLabelSize = "";
	private String headerTextSize = "";
	private boolean labelShadeEnabled = true;
	/**
	 * Copied into docRoiConfig.hasGlare by createCaptureConfig.
	 */
	private boolean rectDrawingEnabled = true;
	/**
	 * When true, initCapture opens a session through setupSession; capture-locked mode forces it
	 * to true.
	 */
	private boolean uploadIdData = false;
	/** From the bundle's idEnableDoNotCapture: detected frames are not captured; Done uploads the data. */
	private boolean isCaptureLocked;
	private int maxMrzScanCount = 15;
	private int maxBarcodeScanCount = 10;
	private int maxMrzBarcodeScanCount = 10;
	private int laplaceFocusScore = 30;
	private float saturationScore = 1.0f;

	private String countryId;
	private String stateId;
	private String bundleIdType;
	/**
	 * Formats the debug readout with at most two decimals, so 3.14159 becomes "3.14" and 0.5 stays
	 * "0.5".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("#.##");

	/**
	 * All three come from the launching intent and are forwarded to FaceImagePreviewActivity on a
	 * retry, the face bundle with two extra entries written in.
	 */
	private Bundle skipImageProcessingBundle;
	private Bundle faceDetectionBundle;
	private Bundle videoIdCaptureBundle;
	/**
	 * Target capture size in pixels, which the bundle can override; createCaptureConfig shrinks
	 * the width by 10% for passports and stores height over width as the overlay scale.
	 */
	private int targetWidth = 1170;
	private int targetHeight = 800;

	/**
	 * These flags choose which extracted data notifyCaptureResult puts in the success map.
	 */
	boolean barcodeScanEnabled;
	boolean barcodeExtractEnabled;
	/**
	 * Forwarded to the preview screen, where they also feed GenerateXsltTask's barcode-MRZ error
	 * message.
	 */
	private boolean barcodeDetected;
	private boolean mrzDetected;
	boolean barcodeSkipped;
	boolean mrzSkipped;
	boolean barcodeExtractSkipped;
	boolean mrzExtractSkipped;
	/**
	 * Holds candidate frames with their confidence so the best one can be picked. It is replaced
	 * with a fresh collector after the front is stored, after a result is sent and before a retry,
	 * so frames from one side are not picked for the next.
	 */
	private ResultCollector frameBuffer = new ResultCollector();
	/**
	 * Static, so it carries across instances; countFailedDetection and empty result lists raise
	 * it, a qualifying frame resets it to 0, and once it passes 2 the alignment hint is set.
	 */
	private static int failedDetectionCount;

	/**
	 * With the defaults false and -1, showCaptureButtonAfterTimeout does not reveal the button; a
	 * timeoutSeconds of 0 or more is needed for it to appear.
	 */
	private boolean timeoutEnabled = false;
	private int timeoutSeconds = -1;
	/**
	 * Non-null once the voice step has started; startVoicePhase checks it so the recording and the
	 * end timer are set up only once per activity.
	 */
	private Timer voiceTimer;
	private boolean genericFileUploadEnabled = false;
	/**
	 * capturing keeps the countdown thread looping and is cleared when the voice step ends or the
	 * activity pauses; captureRequested is set when the user taps the capture button.
	 */
	private boolean capturing = false, captureRequested;
	private boolean captureButtonVisible;
	/**
	 * Zero means unset; readIntentBundles then picks 50 for front image types and 30 for back
	 * ones.
	 */
	private int realIdThreshold;
	private boolean resultPending = true;
	/**
	 * Looked up once in createCaptureConfig from the country, state, ID type and side; together
	 * they decide which scan mode the overlay uses.
	 */
	private XsltFormat xsltFormat;
	private OCRLayoutDefs mrzLayout;
	private OCRLayoutDefs barcodeLayout;
	private static int elapsedCount;
	private String previewScreen = "ENABLE";
	/**
	 * A percentage; a 0 from the bundle becomes 25, and onDetectionResult divides the value by 100
	 * before comparing.
	 */
	private int glareThreshold;
	/**
	 * Once true, onPause skips its cancel report and handleDetectedFrame stops acting on frames.
	 */
	private boolean captureDone;
	/**
	 * Keys under which barcode, MRZ and generic extracted data go into the result map; the first
	 * two are also passed to the preview screen.
	 */
	private String barcodeDataKey = "barcode_data";
	private String mrzDataKey = "mrz_data";
	private String extractDataKey = "extract_data";
	private String fieldName;
	/**
	 * Static and shared with the voice callback; onDetectionResult clears the hint at the start of
	 * each frame and rebuilds it from that frame's checks.
	 */
	private static String currentHint = "";
	private static boolean hintActive;
	private String barcodeDataCache = "";
	private String mrzDataCache = "";

	/**
	 * voiceFrameCount counts samples since the last one scoring above 0.5, and voiceMatchCount
	 * counts samples above 0.5; when the voice timer fires, at least one match means success.
	 */
	private int voiceFrameCount = 0;
	private int voiceMatchCount = 0;
	private String textMessage = "";
	/**
	 * Bound in bindViews and null until then, so anything writing to them must run after
	 * bindViews.
	 */
	private LinearLayout hintMessageLayout, promptTextLayout;
	private TextView headerMessage, hintMessageCenter, debugDataView;
	private TextView promptText;
	private TextView minuteView, secondView;

	/**
	 * Most reads from skipImageProcessingBundle pass the field's current value as the default, so
	 * a missing key keeps the field's initial value. imageType is set first because the threshold
	 * defaults below and loadLabels both depend on it.
	 */
	private void readIntentBundles() {
		skipImageProcessingBundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
		faceDetectionBundle = getIntent().getBundleExtra("FACE_DETECTION_BUNDLE");
		videoIdCaptureBundle = getIntent().getBundleExtra("VIDEO_ID_CAPTURE_BUNDLE");
		// isFrontCaptured is set once the front is stored, so an instance created after that reports
		// as the back side.
		if (!isFrontCaptured) {
			imageType = ImageType.VIDEO_ID_FRONT.toString();
		} else {
			imageType = ImageType.VIDEO_ID_BACK.toString();
		}
		targetWidth = skipImageProcessingBundle.getInt(WebConstants.b, targetWidth);
		targetHeight = skipImageProcessingBundle.getInt(WebConstants.c, targetHeight);
		backButtonColor = skipImageProcessingBundle.getString("BACK_BUTTON_COLOR", backButtonColor);
		backButtonAlpha = skipImageProcessingBundle.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);
		idOutlineColor = skipImageProcessingBundle.getString("ID_OUTLINE_COLOR", idOutlineColor);
		idOutlineAlpha = skipImageProcessingBundle.getFloat("ID_OUTLINE_ALPHA", idOutlineAlpha);
		outsideOutlineColor = skipImageProcessingBundle.getString("ID_OUTSIDE_OUTLINE_COLOR", outsideOutlineColor);
		outsideOutlineAlpha = skipImageProcessingBundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", outsideOutlineAlpha);
		detectedOutlineColor = skipImageProcessingBundle.getString("DETECTED_ID_OUTLINE_COLOR", detectedOutlineColor);
		detectedOutlineAlpha = skipImageProcessingBundle.getFloat("DETECTED_ID_OUTLINE_ALPHA", detectedOutlineAlpha);

		typefaceType = skipImageProcessingBundle.getString("TYPEFACE_TYPE", typefaceType);
		typefaceStyle = skipImageProcessingBundle.getInt("TYPEFACE_STYLE", typefaceStyle);
		textLabelSize = skipImageProcessingBundle.getString("TEXT_LABEL_SIZE", textLabelSize);
		textLabelColor = skipImageProcessingBundle.getString("TEXT_LABEL_COLOR", textLabelColor);
		textLabelAlpha = skipImageProcessingBundle.getFloat("TEXT_LABEL_ALPHA", textLabelAlpha);
		labelShadeEnabled = skipImageProcessingBundle.getBoolean("labelShadeEnable", labelShadeEnabled);

		headerTypefaceType = skipImageProcessingBundle.getString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
		headerTypefaceStyle = skipImageProcessingBundle.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);
		headerTextSize = skipImageProcessingBundle.getString("HEADER_TEXT_LABEL_SIZE", headerTextSize);
		headerTextAlpha = skipImageProcessingBundle.getFloat("HEADER_TEXT_LABEL_ALPHA", headerTextAlpha);
		headerTextColor = skipImageProcessingBundle.getString("HEADER_TEXT_LABEL_COLOR", headerTextColor);

		backgroundColor = skipImageProcessingBundle.getString("id_capture_background_color", backgroundColor);
		backgroundAlpha = skipImageProcessingBundle.getFloat("id_capture_background_color_alpha", backgroundAlpha);

		// Country, state and ID type select the templates in createCaptureConfig and the session
		// in initCapture; each stays null when its key is absent.
		countryId = skipImageProcessingBundle.getString("country_id", countryId);
		stateId = skipImageProcessingBundle.getString("state_id", stateId);
		bundleIdType = skipImageProcessingBundle.getString("id_type", bundleIdType);
		maxMrzScanCount = skipImageProcessingBundle.getInt("maxMRZScanCount", maxMrzScanCount);
		maxBarcodeScanCount = skipImageProcessingBundle.getInt("maxBarcodeScan", maxBarcodeScanCount);
		maxMrzBarcodeScanCount = skipImageProcessingBundle.getInt("maxMRZBarcodeScanCount", maxMrzBarcodeScanCount);
		skipImageProcessingBundle.getInt("laplaceFocusScore", laplaceFocusScore);
		laplaceFocusScore = 0;
		saturationScore = skipImageProcessingBundle.getFloat("idSaturationScore", saturationScore);
		rectDrawingEnabled = skipImageProcessingBundle.getBoolean("idDisableRectDrawing", rectDrawingEnabled);
		uploadIdData = skipImageProcessingBundle.getBoolean("idUploadIDData", uploadIdData);
		isCaptureLocked = skipImageProcessingBundle.getBoolean("idEnableDoNotCapture", isCaptureLocked);
		// processType is an inherited field and is passed on to setupSession.
		processType = skipImageProcessingBundle.getString("idDataUploadEnvironment", processType);
		mrzBarcodeScanTime = skipImageProcessingBundle.getInt("mrzBarcodeScanTime", mrzBarcodeScanTime);
		previewScreen = skipImageProcessingBundle.getString("idPreviewScreen", previewScreen);

		// When timeoutEnabled is true, bindViews reveals the capture button at once; otherwise a
		// timeoutSeconds of 0 or more schedules it after that many seconds.
		timeoutEnabled = skipImageProcessingBundle.getBoolean(WebConstants.d, timeoutEnabled);
		timeoutSeconds = skipImageProcessingBundle.getInt(WebConstants.f, timeoutSeconds);
		useRealnessModel = skipImageProcessingBundle.getBoolean("id_enable_real_id_check", useRealnessModel);
		genericFileUploadEnabled = skipImageProcessingBundle.getBoolean("id_generic_file_upload_enable",
				genericFileUploadEnabled);
		fieldName = skipImageProcessingBundle.getString("FIELD_NAME", fieldName);
		realIdThreshold = skipImageProcessingBundle.getInt("id_real_id_capturing_threshold", realIdThreshold);

		glareThreshold = skipImageProcessingBundle.getInt(WebConstants.j, glareThreshold);
		// Zero counts as unset, since getInt returns the field's own initial 0 when the key is
		// absent.
		if (glareThreshold == 0) {
			glareThreshold = 25;
		}

		// For example, a front image type with no threshold key gets 50 from the getInt default,
		// and a key explicitly set to 0 also ends at 50 through the inner check. Image types other
		// than the four listed keep 0.
		if (realIdThreshold == 0) {
			if (imageType.equalsIgnoreCase(ImageType.FRONT.toString())
					|| imageType.equals(ImageType.FRONT_SECONDARY.toString())) {
				realIdThreshold = skipImageProcessingBundle.getInt("id_real_id_capturing_threshold", 50);
				if (realIdThreshold == 0) {
					realIdThreshold = 50;
				}
			} else if (imageType.equalsIgnoreCase(ImageType.BACK.toString())
					|| imageType.equals(ImageType.BACK_SECONDARY.toString())) {
				realIdThreshold = skipImageProcessingBundle.getInt("id_real_id_capturing_threshold", 30);
				if (realIdThreshold == 0) {
					realIdThreshold = 30;
				}
			}
		}

		imageResize = skipImageProcessingBundle.getBoolean("id_enable_image_resize", imageResize);
		saveGteImages = skipImageProcessingBundle.getBoolean("SAVE_GTE_IMAGES", saveGteImages);
		// The video bundle switches the steps on and off: vid_enable_id_back_capture turns on the
		// ID back step, vid_enable_read_voice_text the voice step and audio, and
		// vid_enable_photo_check_on_id_back suppresses the flip-to-back hint. By default back and
		// voice are on and the photo check is off.
		isFocusCheckEnabled = videoIdCaptureBundle.getBoolean("vid_enable_id_back_capture", true);
		isTrainingPending = videoIdCaptureBundle
				.getBoolean("vid_enable_photo_check_on_id_back", false);
		isRetryAllowed = videoIdCaptureBundle.getBoolean("vid_enable_read_voice_text", true);
		// sessionId holds the text the user reads aloud in the voice step, and transactionId holds
		// the read time in seconds as a string; startVoicePhase parses it with Integer.parseInt,
		// so a non-numeric value throws there.
		sessionId = videoIdCaptureBundle.getString("vid_voice_text",
				"How much wood would a woodchuck chuck if a woodchuck could chuck wood?");
		transactionId = videoIdCaptureBundle.getString("vid_voice_text_read_time_in_seconds", "10");
		Log.d("", "");
	}


	/**
	 * Order matters: the bundles set imageType and the colours, loadLabels needs imageType,
	 * createCaptureConfig needs both, and bindViews must run before the header text is set.
	 */
	private void initCapture() {
		// Registers this activity with Idm; startCountdown later posts its label updates through
		// Idm.getActivity().
		Idm.setActivity(VideoIdCaptureActivity.this, true);
		// Hands this activity to the base detector as the receiver of frame results.
		detectionCallback = this;
		// Resets per-run state; elapsedCount is static and would otherwise carry over from an
		// earlier instance.
		elapsedCount = 0;
		barcodeDataCache = "";
		mrzDataCache = "";
		CommonUtils.markStartTime();
		if (OpenCVLoader.initDebug()) {
			isOpenCvReady = true;
		}
		readIntentBundles();
		loadLabels();
		docRoiConfig = createCaptureConfig();
		// Views are bound and the header set only when the front is not yet captured.
		if (!isFrontCaptured) {
			bindViews();
			headerMessage.setText(frontHeaderMessage);
			// In capture-locked mode the Done button takes the place of capturing: OK uploads
			// through uploadCaptureResult and then reports IMAGE_NOT_CAPTURED, and Cancel reports
			// the same status without uploading.
			if (isCaptureLocked) {
				uploadIdData = true;
				((Button) findViewById(R.id.done_button)).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.done_button)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						isInitialized = false;
						AlertDialog.Builder builder = new AlertDialog.Builder(VideoIdCaptureActivity.this);
						builder.setMessage("Do you want to submit data for training?");
						builder.setCancelable(false);
						builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								uploadCaptureResult();
								notifyCaptureResult(ResponseStatusCode.IMAGE_NOT_CAPTURED);
							}
						});
						builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								notifyCaptureResult(ResponseStatusCode.IMAGE_NOT_CAPTURED);
							}
						});
						builder.create().show();
					}
				});
			} else {
				((Button) findViewById(R.id.done_button)).setVisibility(View.GONE);
			}
			// The session gets the image type converted by GenerateXsltTask.convertImageType, the
			// same conversion the template lookups use.
			if (uploadIdData) {
				setupSession(countryId, stateId, bundleIdType, GenerateXsltTask.convertImageType(imageType), processType);
			}
		}
	}

	/**
	 * Fills a DetectionResult with overlay settings rather than a detection. width, height and
	 * orientation receive the label, outline and detected-outline colour ints, rawText the
	 * background colour string, hasGlare the rectangle-drawing flag, and faceRegion the region as
	 * fractions of the frame.
	 */
	private DetectionResult createCaptureConfig() {
		DetectionResult captureConfig = new DetectionResult();
		// RectF takes left, top, right and bottom, so the region spans 10% to 90% across and 50%
		// to 65% down; onRoiChanged uses its top edge to place the hint.
		captureConfig.faceRegion = new RectF(0.1F, 0.5F, 0.9F, 0.65F);
		captureConfig.width = parseColor(this.textLabelColor);
		captureConfig.height = parseColor(this.idOutlineColor);
		// Any alpha other than 1.0 becomes a two-digit hex alpha prefix. For example, 0.5 with
		// "FFFFFF" becomes "#80FFFFFF". An alpha of 1.0 leaves the colour as given.
		if (this.backgroundAlpha != 1.0F) {
			captureConfig.rawText = "#" + String.format("%02X", Math.round(this.backgroundAlpha * 255.0F))
					+ this.backgroundColor;
		} else {
			captureConfig.rawText = "#" + this.backgroundColor;
		}

		captureConfig.orientation = parseColor(this.detectedOutlineColor);
		captureConfig.hasGlare = this.rectDrawingEnabled;
		// The barcode template lookup always runs; the MRZ lookup below runs only when at least
		// one of country, state or ID type is non-blank.
		xsltFormat = GenerateXsltTask.getXsltNodeForBarcode(countryId, stateId, bundleIdType,
				GenerateXsltTask.convertImageType(imageType));
		if (!StringHelper.isBlank(countryId) || !StringHelper.isBlank(stateId) || !StringHelper.isBlank(bundleIdType)) {
			mrzLayout = GetTemplateInfoTask.isTemplateFoundForMRZ(countryId, stateId, bundleIdType,
					GenerateXsltTask.convertImageType(imageType));
			// A passport with no MRZ template still gets an empty layout, so it is treated as
			// having MRZ.
			if (mrzLayout == null && bundleIdType.equalsIgnoreCase(IdType.PASSPORT.getIdType())) {
				mrzLayout = new OCRLayoutDefs();
			}

		}
		// The first matching branch wins: both templates give the combined MRZ-barcode mode, then
		// passport with MRZ, then MRZ alone as a national ID, then barcode alone. Passports use a
		// confidence of 75 and other MRZ documents 63; barcode-only mode leaves confidence unset.
		if ((mrzLayout != null) && (xsltFormat != null)) {
			captureConfig.isMrzBarcode = true;
			captureConfig.statusText = "align_id_and_mrz_inside_rectangle";
			if (bundleIdType.equalsIgnoreCase(IdType.PASSPORT.getIdType())) {
				captureConfig.confidence = 75F;
				captureConfig.skewAngle = 100F;
				// Passports narrow the target width, so 1170 becomes 1170 − 117 = 1053.
				targetWidth = (int) (targetWidth - 0.1 * (double) (targetWidth));
			} else {
				captureConfig.confidence = 63F;
				captureConfig.skewAngle = 100F;
			}
		} else if (bundleIdType.equalsIgnoreCase(IdType.PASSPORT.getIdType()) && mrzLayout != null) {
			captureConfig.isPassport = true;
			captureConfig.confidence = 75F;
			captureConfig.skewAngle = 100F;
			captureConfig.statusText = "align_id_and_mrz_inside_rectangle";
			targetWidth = (int) (targetWidth - 0.1 * (double) (targetWidth));
		} else if (mrzLayout != null) {
			captureConfig.isNationalId = true;
			captureConfig.confidence = 63F;
			captureConfig.skewAngle = 100F;
			captureConfig.statusText = "align_id_and_mrz_inside_rectangle";
		} else if (xsltFormat != null) {
			captureConfig.isBarcode = true;
			captureConfig.statusText = "align_id_and_mrz_inside_rectangle";
		} else if ((mrzLayout == null) && (xsltFormat == null) && (barcodeLayout != null)) {
			captureConfig.isScanned = true;
			captureConfig.statusText = "align_id_inside_rectangle";
		}
		// For example, 800 over 1170 gives a scale of about 0.684; with the passport width of 1053
		// it is about 0.760.
		captureConfig.scale = (float) targetHeight / (float) targetWidth;
		return captureConfig;
	}

	/**
	 * Each message uses a non-blank label from ImageProcessingSDK.getLabelForKey when there is one
	 * and otherwise falls back to the app's string resource; the lookup is called twice when the
	 * label is used.
	 */
	private void loadLabels() {
		moveCloserMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_move_id_closer"))
				? ImageProcessingSDK.getLabelForKey("vid_move_id_closer")
				: getString(R.string.move_id_closer);
		moveAwayMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_move_id_away"))
				? ImageProcessingSDK.getLabelForKey("vid_move_id_away")
				: getString(R.string.move_id_away);
		glareMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture"))
				? ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture")
				: getString(R.string.too_much_glare_img_capture);
		barcodeAlignMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle"))
				? ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle")
				: getString(R.string.align_barcode_inside_rectangle);
		documentAlignMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("align_document_inside_rectangle"))
				? ImageProcessingSDK.getLabelForKey("align_document_inside_rectangle")
				: getString(R.string.align_document_inside_rectangle);
		modelDownloadingMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("id_model_downloading"))
				? ImageProcessingSDK.getLabelForKey("id_model_downloading")
				: getString(R.string.id_model_downloading);
		mrzNotDetectedMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("mrz_not_detected"))
				? ImageProcessingSDK.getLabelForKey("mrz_not_detected")
				: getString(R.string.mrz_not_detected);
		blurMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_not_in_focus"))
				? ImageProcessingSDK.getLabelForKey("vid_not_in_focus")
				: getString(R.string.blur_image_msg);
		// Proof-of-address images share the title label key with other types and differ only in
		// the fallback resource.
		if (imageType.equalsIgnoreCase(ImageType.POA_IMAGE.toString())) {
			pageTitle = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture"))
					? ImageProcessingSDK.getLabelForKey("page_title_image_capture")
					: getString(R.string.address_capturing_identification);
		} else {
			pageTitle = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture"))
					? ImageProcessingSDK.getLabelForKey("page_title_image_capture")
					: getString(R.string.capturing_identification);
		}
		captureSuccessMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_id_capture_success_message"))
				? ImageProcessingSDK.getLabelForKey("vid_id_capture_success_message")
				: getString(R.string.id_capture_success_message);
		securityKeyMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("id_security_key_not_present"))
				? ImageProcessingSDK.getLabelForKey("id_security_key_not_present")
				: getString(R.string.id_security_key_not_present);
		imageSizeErrorMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("upload_image_size_error_message"))
				? ImageProcessingSDK.getLabelForKey("upload_image_size_error_message")
				: getString(R.string.upload_image_size_error_message);
		darkMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_subject_is_too_dark_img_capture"))
				? ImageProcessingSDK.getLabelForKey("vid_subject_is_too_dark_img_capture")
				: getString(R.string.subject_is_too_dark_img_capture);
		frontHeaderMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_id_front_header_text"))
				? ImageProcessingSDK.getLabelForKey("vid_id_front_header_text")
				: getString(R.string.front_capture);
		backHeaderMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_id_back_header_text"))
				? ImageProcessingSDK.getLabelForKey("vid_id_back_header_text")
				: getString(R.string.back_capture_msg);
		voiceHeaderMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_voice_header_text"))
				? ImageProcessingSDK.getLabelForKey("vid_voice_header_text")
				: getString(R.string.read_text);
		faceNotOnIdMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_face_not_present_on_id_msg"))
				? ImageProcessingSDK.getLabelForKey("vid_face_not_present_on_id_msg")
				: getString(R.string.face_not_detected_on_id);
		flipToBackMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_flip_to_back_capture_msg"))
				? ImageProcessingSDK.getLabelForKey("vid_flip_to_back_capture_msg")
				: getString(R.string.flip_to_capture_back);
		voiceNotDetectedMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_voice_data_not_detected"))
				? ImageProcessingSDK.getLabelForKey("vid_voice_data_not_detected")
				: getString(R.string.voice_data_not_detected);
	}

	private void openFilePicker() {
		String[] mimeTypes = { "image/*", "application/pdf" };
		Intent target = new Intent(Intent.ACTION_GET_CONTENT);
		target.addCategory(Intent.CATEGORY_OPENABLE);
		target.setType("*/*");
		target.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
		Intent intent = new Intent(Intent.ACTION_CHOOSER);
		intent.putExtra(Intent.EXTRA_INTENT, target);
		intent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Looks up and styles the overlay views; this must happen before anything writes to
	 * headerMessage, hintMessageCenter or the countdown labels.
	 */
	private void bindViews() {
		exitButton = (ImageButton) findViewById(R.id.exit_img_button);
		exitButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
		exitButton.setColorFilter(parseColor(this.backButtonColor));
		exitButton.setAlpha(this.backButtonAlpha);
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This button and the system back key both report OPERATION_CANCEL through
				// notifyCaptureResult, which finishes the activity.
				notifyCaptureResult(ResponseStatusCode.OPERATION_CANCEL);
			}
		});

		captureButton = findViewById(R.id.capture_img_btn);
		// The button is tinted dark grey and hides itself on tap, so the user cannot request again
		// until it is shown again.
		captureButton.setColorFilter(Color.DKGRAY);
		captureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				captureButton.setVisibility(View.GONE);
				captureRequested = true;
			}
		});

		uploadButton = findViewById(R.id.upload_img_btn);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openFilePicker();
			}
		});

		// timeoutEnabled reveals the button at once, but showCaptureButtonAfterTimeout still needs
		// a timeoutSeconds of 0 or more, so with the default of -1 nothing appears.
		if (this.timeoutEnabled) {
			showCaptureButtonAfterTimeout();
		} else if (timeoutSeconds >= 0) {
			try {
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						showCaptureButtonAfterTimeout();
					}
				};
				captureTimeoutTimer = new Timer();
				// Timer.schedule takes milliseconds, so a timeoutSeconds of 5 fires after 5000 ms
				// on the timer's own thread; that is why the method it calls posts to the UI
				// thread.
				captureTimeoutTimer.schedule(task, timeoutSeconds * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		hintMessageCenter = findViewById(R.id.hint_message_center);
		Typeface typeface = TextStyles.parseTypeface(typefaceType);
		hintMessageCenter.setTypeface(typeface, typefaceStyle);
		if (!StringHelper.isBlank(textLabelSize)) {
			hintMessageCenter.setTextSize(Float.valueOf(textLabelSize));
		}
		debugDataView = findViewById(R.id.debug_data_txtview);
		hintMessageLayout = findViewById(R.id.hint_message_layout);
		promptTextLayout = findViewById(R.id.prompt_text_layout);
		promptText = findViewById(R.id.prompt_text);
		minuteView = findViewById(R.id.minute);
		secondView = findViewById(R.id.second);

		headerMessage = findViewById(R.id.header_message);
		headerMessage.setText(pageTitle);
		Typeface headerTypeface = TextStyles.parseTypeface(headerTypefaceType);
		headerMessage.setTypeface(headerTypeface, headerTypefaceStyle);
		headerMessage.setTextColor(parseColor(this.headerTextColor));
		headerMessage.setAlpha(this.headerTextAlpha);
		if (!StringHelper.isBlank(headerTextSize)) {
			headerMessage.setTextSize(Float.valueOf(headerTextSize));
		}
		// With shading off, a zero-radius transparent shadow replaces the default text shadow on
		// both labels.
		if (!labelShadeEnabled) {
			hintMessageCenter.setShadowLayer(0F, 0F, 0F, Color.TRANSPARENT);
			headerMessage.setShadowLayer(0F, 0F, 0F, Color.TRANSPARENT);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null to super.onCreate drops any saved state, so a recreated activity rebuilds
		// everything from the intent bundles.
		super.onCreate(null);
		initCapture();
	}

	/**
	 * Leaving the screen always ends capture. The timers are stopped, OPERATION_CANCEL is reported
	 * unless a result was already reported, and the activity finishes.
	 */
	@Override
	public synchronized void onPause() {
		// Each timer is cancelled in its own try block, so a failure on one does not stop the
		// others from being cancelled.
		super.onPause();
		try {
			if (barcodeMrzWaitingTimer != null) {
				barcodeMrzWaitingTimer.cancel();
			}
		} catch (Exception e) {
			DebugLogger.logWarning("ID_CAPTURE_MODEL", "IDCaptureModelActivity.onPause barcodeMRZWaitingTime : " + e);
		}
		try {
			if (barcodeExtractionTimer != null) {
				barcodeExtractionTimer.cancel();
			}
		} catch (Exception e) {
			DebugLogger.logWarning("ID_CAPTURE_MODEL", "IDCaptureModelActivity.onPause barcodeExtractionTimer : " + e);
		}
		try {
			if (captureTimeoutTimer != null) {
				captureTimeoutTimer.cancel();
			}
		} catch (Exception e) {
			DebugLogger.logWarning("ID_CAPTURE_MODEL", "IDCaptureModelActivity.onPause myTimer : " + e);
		}
		if (useRealnessModel) {
			dismissProgressDialog();
		}
		if (voiceTimer != null) {
			voiceTimer.cancel();
		}
		// Clearing capturing lets the countdown thread leave its loop after its current sleep.
		capturing = false;
		if (!captureDone && (ImageProcessingSDK.getInstance() != null)
				&& (ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)) {
			ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVideoIdCaptureResultAvailable(
					new HashMap<String, String>(),
					ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
		} else if (!captureDone) {
			((VideoIdResultListener) (ImageProcessingSDK.getInstance().getSDKResponseListener()))
					.onVideoIdCaptureResultAvailable(new HashMap<String, String>(),
							ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
		}
		finish();
	}

	// Updates the minute/second labels once per second while capturing
	private void startCountdown() {
		// Single-element arrays let the lambdas change the counts; they are changed only inside
		// the UI-thread runnable.
		final int[] minutes = { 0 }, seconds = { 0 };
		Thread thread = new Thread(() -> {
			// The flag is read before each sleep, so one more update can still be posted after
			// capturing is cleared.
			while (capturing) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					Log.d("ID_CAPTURE_MODEL", e.getMessage());
				}
				Idm.getActivity().runOnUiThread(() -> {
					// Worked trace: ticks 1 to 60 show 00 to 59; on tick 61 seconds equals 60, so
					// the minute label becomes 01 and the seconds show 00.
					if (seconds[0] == 60) {
						minutes[0] += 1;
						seconds[0] = 0;
						minuteView.setText(String.format("%02d", minutes[0]));
					}
					secondView.setText(String.format("%02d", seconds[0]));
					seconds[0] = seconds[0] + 1;
				});

			}
		});
		thread.start();
	}

	private void showCaptureButtonAfterTimeout() {
		// Runs on the UI thread because the timer calls this method from its own thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if (timeoutSeconds >= 0) {
					captureButtonVisible = true;
					captureButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void dismissProgressDialog() {
		// Posted to the UI thread so the method can be called from any thread; a missing or hidden
		// dialog is left alone.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public synchronized void onResume() {
		// Clears the recorded capture start time each time the screen resumes, before the base
		// class resumes.
		CommonUtils.setCapturestarttimeNull();
		super.onResume();
		if (useRealnessModel) {
			int colorRes = ImageProcessingSDK.dAlpha;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public synchronized void onStop() {
		super.onStop();
	}

	/**
	 * Marks the run as finished, builds the result map for this activity's image type inside a
	 * UI-thread runnable, and then finishes; a success map carries the stored side image plus
	 * whichever extracted data applies.
	 */
	public void notifyCaptureResult(final ResponseStatusCode statusCode) {
		try {
			this.captureDone = true;
			if ((ImageProcessingSDK.getInstance() != null)
					&& (ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)) {
				runOnUiThread(new Runnable() {
					public void run() {
						// The non-success statuses handled here report an empty map, and only for
						// the two video ID image types.
						if (statusCode == ResponseStatusCode.OPERATION_CANCEL) {
							HashMap<String, String> resultData = new HashMap<String, String>();
							if (imageType.equals(ImageType.VIDEO_ID_FRONT.toString())
									|| imageType.equals(ImageType.VIDEO_ID_BACK.toString())) {
								ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
										.onVideoIdCaptureResultAvailable(resultData,
												ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
							}
						} else if (statusCode == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
							HashMap<String, String> resultData = new HashMap<String, String>();
							if (imageType.equals(ImageType.VIDEO_ID_FRONT.toString())
									|| imageType.equals(ImageType.VIDEO_ID_BACK.toString())) {
								ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
										.onVideoIdCaptureResultAvailable(resultData,
												ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
							}
						} else if (statusCode == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
							HashMap<String, String> resultData = new HashMap<String, String>();
							if (imageType.equals(ImageType.VIDEO_ID_FRONT.toString())
									|| imageType.equals(ImageType.VIDEO_ID_BACK.toString())) {
								ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
										.onVideoIdCaptureResultAvailable(resultData,
												ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
							}
						} else if (statusCode == ResponseStatusCode.SUCCESS) {
							HashMap<String, String> resultData = new HashMap<String, String>();
							if (imageType.equals(ImageType.VIDEO_ID_FRONT.toString())) {
								if (barcodeExtractEnabled || barcodeScanEnabled || barcodeExtractSkipped
										|| extractDataEnabled) {
									// Priority order: generic extract data first; then barcode
									// extract data, stored under the MRZ key, when the barcode
									// scan was not skipped; then extract data when the barcode
									// extract was skipped but the MRZ extract was not; and last
									// the stored barcode data. GenerateXsltTask.barcodeExtractData
									// is static and is blanked after use, so a later side does not
									// report it again.
									if (extractDataEnabled) {
										resultData.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if (barcodeScanEnabled && !barcodeSkipped
											&& !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
										resultData.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if (barcodeExtractSkipped && !mrzExtractSkipped
											&& !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
										resultData.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if (!mrzSkipped && !StringHelper.isBlank(SessionStore.getBarcodeData())) {
										resultData.put(barcodeDataKey, SessionStore.getBarcodeData());
									}
								}
								try {
									// Parsing a copy of imageConfig's text leaves the shared
									// object unchanged; the isAutoCapture value is saved in
									// SessionStore and reported as Is_Auto_Capture_Front.
									JSONObject json = new JSONObject(imageConfig.toString());
									if (json.has("isAutoCapture")) {
										String isAutoCapture = json.getString("isAutoCapture");
										SessionStore.setFrontAutoCapture(isAutoCapture);
										resultData.put("Is_Auto_Capture_Front", isAutoCapture);
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								// The front image is the Base64 string that storeCapturedImage
								// saved, keyed by the image type's text.
								resultData.put(imageType.toString(), SessionStore.getFrontImage());
							} else if (imageType.equals(ImageType.VIDEO_ID_BACK.toString())) {
								if (barcodeExtractEnabled || barcodeScanEnabled || barcodeExtractSkipped
										|| extractDataEnabled) {
									if (extractDataEnabled) {
										resultData.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if (barcodeScanEnabled && !barcodeSkipped
											&& !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
										resultData.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if (barcodeExtractSkipped && !mrzExtractSkipped
											&& !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
										resultData.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if (!mrzSkipped && !StringHelper.isBlank(SessionStore.getBarcodeData())) {
										resultData.put(barcodeDataKey, SessionStore.getBarcodeData());
									}
								}
								try {
									JSONObject json = new JSONObject(imageConfig.toString());
									if (json.has("isAutoCapture")) {
										String isAutoCapture = json.getString("isAutoCapture");
										SessionStore.setBackAutoCapture(isAutoCapture);
										resultData.put("Is_Auto_Capture_Back", isAutoCapture);
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								resultData.put(imageType.toString(), SessionStore.getBackImage());
							}
							// The image string is already in the map at this point, so the
							// re-encoded image changes only what SessionStore holds.
							restoreStoredImage(compressImage);
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
									.onVideoIdCaptureResultAvailable(resultData,
											ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
						}
					}
				});
			} else {
				// Mirrors the branch above for the SDK response listener cast to
				// VideoIdResultListener.
				runOnUiThread(new Runnable() {
					public void run() {
						if (statusCode == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
							HashMap<String, String> resultData = new HashMap<String, String>();
							if (imageType.equals(ImageType.VIDEO_ID_FRONT.toString())
									|| imageType.equals(ImageType.VIDEO_ID_BACK.toString())) {
								((VideoIdResultListener) (ImageProcessingSDK.getInstance()
										.getSDKResponseListener())).onVideoIdCaptureResultAvailable(resultData,
												ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
							}
						} else if (statusCode == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
							HashMap<String, String> resultData = new HashMap<String, String>();
							if (imageType.equals(ImageType.VIDEO_ID_FRONT.toString())
									|| imageType.equals(ImageType.VIDEO_ID_BACK.toString())) {
								((VideoIdResultListener) (ImageProcessingSDK.getInstance()
										.getSDKResponseListener())).onVideoIdCaptureResultAvailable(resultData,
												ResponseStatusCode
														.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
							}
						} else if (statusCode == ResponseStatusCode.SUCCESS) {
							HashMap<String, String> resultData = new HashMap<String, String>();
							if (imageType.equals(ImageType.VIDEO_ID_FRONT.toString())) {

								if (barcodeExtractEnabled || barcodeScanEnabled || barcodeExtractSkipped
										|| extractDataEnabled) {
									if (extractDataEnabled) {
										resultData.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if (barcodeScanEnabled && !barcodeSkipped
											&& !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
										resultData.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if (barcodeExtractSkipped && !mrzExtractSkipped
											&& !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
										resultData.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if (!mrzSkipped && !StringHelper.isBlank(SessionStore.getBarcodeData())) {
										resultData.put(barcodeDataKey, SessionStore.getBarcodeData());
									}
								}
								try {
									JSONObject json = new JSONObject(imageConfig.toString());
									if (json.has("isAutoCapture")) {
										String isAutoCapture = json.getString("isAutoCapture");
										SessionStore.setFrontAutoCapture(isAutoCapture);
										resultData.put("Is_Auto_Capture_Front", isAutoCapture);
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								resultData.put(imageType.toString(), SessionStore.getFrontImage());
							} else if (imageType.equals(ImageType.VIDEO_ID_BACK.toString())) {
								if (barcodeExtractEnabled || barcodeScanEnabled || barcodeExtractSkipped
										|| extractDataEnabled) {
									if (extractDataEnabled) {
										resultData.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if (barcodeScanEnabled && !barcodeSkipped
											&& !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
										resultData.put(mrzDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if (barcodeExtractSkipped && !mrzExtractSkipped
											&& !StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
										resultData.put(extractDataKey, GenerateXsltTask.barcodeExtractData);
										GenerateXsltTask.barcodeExtractData = "";
									} else if (!mrzSkipped && !StringHelper.isBlank(SessionStore.getBarcodeData())) {
										resultData.put(barcodeDataKey, SessionStore.getBarcodeData());
									}
								}
								try {
									JSONObject json = new JSONObject(imageConfig.toString());
									if (json.has("isAutoCapture")) {
										String isAutoCapture = json.getString("isAutoCapture");
										SessionStore.setBackAutoCapture(isAutoCapture);
										resultData.put("Is_Auto_Capture_Back", isAutoCapture);
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								resultData.put(imageType.toString(), SessionStore.getBackImage());
							}
							restoreStoredImage(compressImage);
							((VideoIdResultListener) (ImageProcessingSDK.getInstance().getSDKResponseListener()))
									.onVideoIdCaptureResultAvailable(resultData,
											ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
						}
					}
				});
			}
			// finish runs right after runOnUiThread, which executes the runnable at once on the UI
			// thread or queues it when called from any other thread.
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Routes the system back key through the exit button, so it reports OPERATION_CANCEL the
		// same way.
		exitButton.performClick();
	}

	/**
	 * Switches the header to the voice prompt and resets base-class detection before the voice
	 * step starts.
	 */
	private void startVoicePhase(Bitmap bitmap) {
		runOnUiThread(() -> {
			headerMessage.setText(voiceHeaderMessage);
		});
		resetDetectionState();
		// Because of the voiceTimer check, a repeat call only refreshes the prompt overlay,
		// without a second recording or timer.
		if (voiceTimer == null) {
			capturing = true;
			voiceMatchCount = 0;
			startCountdown();
			// Each callback score is one sample; a null score is ignored.
			CameraRecordingFragment.startVoiceRecording(score -> {
				if (score != null) {
					float avgScore = score;
					++voiceFrameCount;
					// Example: scores 0.3, 0.2, 0.4, 0.1 and 0.3 take voiceFrameCount to 5, past
					// four, so the fifth sample shows voiceNotDetectedMessage; a following 0.8
					// counts a match, resets the run and clears the hint. A score of exactly 0.5
					// adds to voiceFrameCount but neither matches nor clears the hint.
					if (avgScore > 0.5F) {
						++voiceMatchCount;
					}

					if (avgScore < 0.5F && voiceFrameCount > 4) {
						currentHint = voiceNotDetectedMessage;
						this.showHint(voiceNotDetectedMessage, "", true);
					} else if (avgScore > 0.5F) {
						voiceFrameCount = 0;
						currentHint = "";
						this.showHint("", "", false);
					}
				}

			});
			// Ends the voice step after the configured read time
			TimerTask task = new TimerTask() {
				public void run() {
					runOnUiThread(() -> {
						// Runs on the UI thread; isVoiceStepDone keeps handleDetectedFrame from
						// treating the voice step as still pending.
						capturing = false;
						isVoiceStepDone = true;
						captureDone = true;
						// Success needs at least one sample above 0.5. Otherwise the recordings
						// are stopped, VOICE_DATA_NOT_DETECTED is reported with an empty map, and
						// the activity finishes.
						if (voiceMatchCount > 0) {
							sendResultAndFinish();
						} else {
							if (isRetryAllowed) {
								CameraRecordingFragment.stopAudioRecording();
							}
							CameraRecordingFragment.stopVideoRecording();
							if ((ImageProcessingSDK.getInstance() != null) && (ImageProcessingSDK.getInstance()
									.getImageProcessingResponseListener() != null)) {
								ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
										.onVideoIdCaptureResultAvailable(new HashMap<String, String>(),
												ResponseStatusCode.getResponse(
														ResponseStatusCode.VOICE_DATA_NOT_DETECTED));
							} else {
								((VideoIdResultListener) (ImageProcessingSDK.getInstance().getSDKResponseListener()))
										.onVideoIdCaptureResultAvailable(new HashMap<String, String>(),
												ResponseStatusCode.getResponse(
														ResponseStatusCode.VOICE_DATA_NOT_DETECTED));
							}
							finish();
						}
					});
				}
			};
			voiceTimer = new Timer();
			// The delay is the read time in seconds times 1000, so the default "10" gives 10000
			// ms.
			voiceTimer.schedule(task, Integer.parseInt(transactionId) * 1000);

		}
		// The prompt overlay is raised above the camera view and shows the configured text; the
		// layout's own text stays when the configured text is empty.
		runOnUiThread(() -> {
			clearOverlay();
			promptTextLayout.setVisibility(View.VISIBLE);
			promptTextLayout.bringToFront();
			if (!TextUtils.isEmpty(sessionId)) {
				promptText.setText(sessionId);
			}
		});
	}

	/**
	 * Resets isFrontCaptured, isBackCaptured, isVoiceStepDone and the frame buffer so a fresh start
	 * begins again at the ID front. VID_IDBACK is added only when back capture is enabled, and
	 * AudioUrl only when isRetryAllowed is set.
	 */
	private void sendResultAndFinish() {
		// Recording is stopped first, and then the video path and, when voice is on, the audio
		// path are reported.
		if (isRetryAllowed) {
			CameraRecordingFragment.stopAudioRecording();
		}
		CameraRecordingFragment.stopVideoRecording();
		isFrontCaptured = false;
		isBackCaptured = false;
		isVoiceStepDone = false;
		frameBuffer = new ResultCollector();
		HashMap<String, String> resultData = new HashMap<String, String>();
		resultData.put("VideoUrl", CameraRecordingFragment.videoPath);
		if (isRetryAllowed) {
			resultData.put("AudioUrl", CameraRecordingFragment.audioPath);
		}
		ResponseStatusCode statusCode = ResponseStatusCode.SUCCESS;
		// statusCode goes into the map as the enum's text, while the listener also receives
		// ResponseStatusCode.getResponse for the same code.
		resultData.put("statusCode", "" + statusCode);
		resultData.put("VID_FACE_IMAGE", SessionStore.getDecryptedFaceData());
		resultData.put("VID_IDFRONT", SessionStore.getVideoIdFrontData());
		if (isFocusCheckEnabled) {
			resultData.put("VID_IDBACK", SessionStore.getVideoIdBackData());
		}
		resultData.put("statusMessage", "Success");
		if ((ImageProcessingSDK.getInstance() != null)
				&& (ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)) {
			ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
					.onVideoIdCaptureResultAvailable(resultData, ResponseStatusCode.getResponse(statusCode));
		} else {
			((VideoIdResultListener) (ImageProcessingSDK.getInstance().getSDKResponseListener()))
					.onVideoIdCaptureResultAvailable(resultData, ResponseStatusCode.getResponse(statusCode));
		}
		// The form upload starts after finish and reads the recording paths from
		// CameraRecordingFragment's static fields in the background.
		finish();
		new SubmitFormTask().execute();
	}

	/**
	 * Counts only while a side is still missing; the alignment hint is set on the third failure
	 * since the last reset, and showHint displays it at the end of onDetectionResult.
	 */
	private void countFailedDetection() {
		if ((!isFrontCaptured) || (!isBackCaptured)) {
			if (++failedDetectionCount > 2) {
				currentHint = documentAlignMessage;
				hintActive = true;
			}
		}
	}

	// Moves the capture forward: ID front, then ID back, then the voice step
	private void handleDetectedFrame(Bitmap bestFrame, String barcodeData, String mrzData, String barcodeMrzData,
									 String extractedData, String bestScore, BitmapRecognizer.Recognition recognition) {
		// In capture-locked mode no frame is stored.
		if (isCaptureLocked)
			return;
		// Acts only once the base class's detectionHistory holds at least historySize entries and
		// a best frame exists; clearing the history after each store makes the next side wait for
		// a full history again.
		if ((detectionHistory.size() >= VideoIDDetectorActivity.historySize) && (bestFrame != null)) {
			if (!captureDone) {
				if (!isFrontCaptured) {
					// storeCapturedImage recycles bestFrame, so the bitmap must not be drawn or
					// encoded after this point.
					storeCapturedImage(bestFrame);
					detectionHistory.clear();
					isProcessing = false;
					// With back capture on, the front leads to the back prompt; with it off, the
					// flow goes straight to voice or to the result.
					if (isFocusCheckEnabled && !isBackCaptured) {
						showPostCaptureMessage(bestFrame);
					} else if (isRetryAllowed && !isVoiceStepDone) {
						// isVoiceStepDone is set once the voice timer has fired, so this never
						// starts a second voice step.
						startVoicePhase(bestFrame);
					} else {
						captureDone = true;
						sendResultAndFinish();
					}
				} else if (isFrontCaptured && !isBackCaptured) {
					storeCapturedImage(bestFrame);
					detectionHistory.clear();
					isProcessing = false;
					if (isRetryAllowed) {
						startVoicePhase(bestFrame);
					} else {
						captureDone = true;
						sendResultAndFinish();
					}

				} else if (isFrontCaptured && isBackCaptured) {
					if (isRetryAllowed) {
						startVoicePhase(bestFrame);
					} else {
						captureDone = true;
						sendResultAndFinish();
					}

				} else if (isVoiceStepDone && isBackCaptured && isFrontCaptured) {
					captureDone = true;
					sendResultAndFinish();
				}
			}
		}
	}

	private void showPostCaptureMessage(Bitmap frame) {
		// Runs on the UI thread so the header can change while base-class detection restarts for
		// the back side.
		runOnUiThread(() -> {
			resetDetectionState();
			headerMessage.setText(backHeaderMessage);
		});
	}

	/**
	 * Encodes the frame into the session store and then recycles it, so the caller must not draw
	 * or encode this bitmap again. The first stored frame is the ID front and sets isFrontCaptured.
	 * Every later frame is stored as the ID back and sets isBackCaptured.
	 */
	private synchronized void storeCapturedImage(Bitmap bitmap) {
		// A null or already recycled frame is skipped without storing anything or changing the
		// flags.
		if (!(bitmap == null) && !bitmap.isRecycled()) {
			String base64 = ImageUtils2.bitmapToBase64(bitmap);
			if (!isFrontCaptured && !isBackCaptured) {
				SessionStore.storeIdFrontImage(base64);
				isFrontCaptured = true;
				// A new collector keeps frames gathered for the front from being picked as the
				// back.
				frameBuffer = new ResultCollector();
			} else {
				SessionStore.storeIdBackImage(base64);
				isBackCaptured = true;
			}
			bitmap.recycle();
		}
	}

	/**
	 * Decodes the stored Base64 image, lets ImageUtils.correctOrientation adjust it, and stores
	 * the re-encoded result back for the same side; a blank stored image is left alone.
	 */
	private void restoreStoredImage(boolean compress) {
		if (compress) {
			if (imageType.equals(ImageType.VIDEO_ID_FRONT.toString())) {
				String frontImage = SessionStore.getFrontImage();
				if (!StringHelper.isBlank(frontImage)) {
					byte[] frontBytes = Base64.decode(frontImage, Base64.DEFAULT);
					Bitmap bmp = BitmapFactory.decodeByteArray(frontBytes, 0, frontBytes.length);
					bmp = ImageUtils.correctOrientation(bmp);
					SessionStore.storeIdFrontImage(ImageUtils2.bitmapToBase64(bmp));
				}
			} else if (imageType.equals(ImageType.VIDEO_ID_BACK.toString())) {
				String backImage = SessionStore.getBackImage();
				if (!StringHelper.isBlank(backImage)) {
					byte[] backBytes = Base64.decode(backImage, Base64.DEFAULT);
					Bitmap bmp = BitmapFactory.decodeByteArray(backBytes, 0, backBytes.length);
					bmp = ImageUtils.correctOrientation(bmp);
					SessionStore.storeIdBackImage(ImageUtils2.bitmapToBase64(bmp));
				}
			}
		}
	}

	/**
	 * After the '#', Color.parseColor accepts RRGGBB and AARRGGBB, so "80FFFFFF" is
	 * half-transparent white; a blank or unparsable string returns 0, which is fully transparent.
	 */
	int parseColor(String str) {
		try {
			if (!StringHelper.isBlank(str)) {
				String colorString = "#" + str;
				return Color.parseColor(colorString);
			}
		} catch (Exception e) {
			DebugLogger.error("ID_CAPTURE_MODEL", "Unable to parse color_string " + e);
		}

		return 0;
	}

	/**
	 * The barcode and MRZ callbacks required by the listener interfaces take no action in this
	 * activity.
	 */
	@Override
	public void onBarcodeDetected(Bitmap bitmap, String barcodeData) {
	}

	@Override
	public void onMrzResult(Bitmap bitmap, Map parsedData) {
	}

	@Override
	public void onMrzFrameProcessed(Bitmap bitmap, Map parsedData, double rotationAngle,
								 FaceAnalyzer faceAnalyzer, Bitmap colorFrame) {
	}

	@Override
	public void onRoiChanged(Size previewSize, int cameraSensorOrientation, RectF roi) {
		// The hint's top margin scales with the preview width and the region's top. For example, a
		// width of 1080 with a top of 0.5 gives 1080 × 0.52 ≈ 561 px, or 1080 × 0.7 = 756 px in
		// debug mode.
		int width = previewSize.getWidth();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		float margin = ImageProcessingSDK.isEnableDebug() ? 0.2F : 0.02F;
		params.topMargin = (int) ((width * (docRoiConfig.faceRegion.top + margin)));
		params.leftMargin = 10;
		params.rightMargin = 10;
		hintMessageLayout.setLayoutParams(params);
	}

	// Every third call only resets the counter and leaves the shown hint unchanged
	private void showHint(String hint, String message, boolean isValid) {
		// Example: the hint "Move closer" with the message "Mean: 3" becomes "Move closer\nMean:
		// 3"; a blank message adds nothing.
		final String displayMessage = hint + (!StringHelper.isBlank(message) ? "\n" + message : "");
		runOnUiThread(() -> {
			// The flag is stored inverted, so an active hint marks docRoiConfig as not valid.
			docRoiConfig.isValid = !isValid;
			++this.hintCycleCount;
			if (this.hintCycleCount >= 3) {
				this.hintCycleCount = 0;
			} else {
				hintMessageCenter.setText(displayMessage);
			}

			// Visibility follows the text actually shown, so on a skipped update the previous text
			// decides it.
			if (StringHelper.isBlank(hintMessageCenter.getText().toString())) {
				hintMessageLayout.setVisibility(View.GONE);
			} else {
				hintMessageLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Builds the form upload XML off the UI thread, encrypts it and posts it to the SDK's URL; the
	 * task returns null.
	 */
	private class SubmitFormTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Calls FormKeyManager.getOrCreateFormKeyV3 on the UI thread before the request is
			// built; buildXmlRequest calls it again for each node that carries the key.
			FormKeyManager.getOrCreateFormKeyV3();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// productId is turned into text by concatenation, and no additional data XML is
				// passed.
				String requestXml = buildXmlRequest(ImageProcessingSDK.getInstance().getLoginID(), Constants.APP_CODE,
						ImageProcessingSDK.getInstance().getPassword(),
						ImageProcessingSDK.getInstance().getMerchantID(),
						ImageProcessingSDK.getInstance().getProductID() + "",
						ImageProcessingSDK.getInstance().getProductName(), null);
				HttpRequester requester = new HttpRequester(true);
				// Non-empty text is encrypted with an AesEncryptor built with 128 and 50 and with
				// parameters from VideoData. An encryption failure makes the request body empty,
				// and null or empty input passes through unchanged.
				Function<String, String> encryptor = plainText -> {
					String encryptedData;
					if ((plainText != null) && (!plainText.isEmpty())) {
						AesEncryptor aes = new AesEncryptor(128, 50);

						try {
							encryptedData = aes.encrypt(new VideoData().getData2(), new VideoData().getData1(),
									new VideoData().getData3(), plainText.getBytes("UTF-8"));
						} catch (Exception e) {
							e.printStackTrace();
							encryptedData = "";
						}

					} else {
						encryptedData = plainText;
					}

					return encryptedData;
				};
				// Sends the encrypted text to ImageProcessingSDK's configured URL; any exception
				// is printed and the task ends.
				String formXmlResponse = requester.sendRequest((encryptor.apply(requestXml)),
						ImageProcessingSDK.getInstance().getUrl());
				StringHelper.isBlank(formXmlResponse);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Reads the video file into Base64, and the audio file only when an audio path exists; a read
	 * failure leaves that part empty.
	 */
	protected String buildXmlRequest(String loginId, String appCode, String password, String merchantId,
									 String productId, String productName, String additionalDataXml) {
		String additionalDataEncoded = CommonUtils.getAdditionDataXMLNode(additionalDataXml, loginId, merchantId,
				this);
		String videoBase64 = "";
		try {
			videoBase64 = FileUtils.fileToBase64Text(new File(CameraRecordingFragment.videoPath));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String videoUploadNode = ImageUtils2.buildVideoUploadJson(videoBase64, FormKeyManager.getOrCreateFormKeyV3());
		String audioBase64 = "";
		if (!TextUtils.isEmpty(CameraRecordingFragment.audioPath)) {
			try {
				audioBase64 = FileUtils.fileToBase64(new File(CameraRecordingFragment.audioPath));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The voice node is built even from an empty string, and Voice_Data is added whenever the
		// returned node is non-empty.
		String audioUploadNode = ImageUtils2.buildVoiceUploadJson(audioBase64, FormKeyManager.getOrCreateFormKeyV3());
		StringBuilder xmlBuilder = new StringBuilder(
				"<ThirdPartyFormUpdateRQ><Security_Data><Unique_Data><Login_Data>");
		// Login id, password and merchant id go through escapeXml10, and productName becomes the
		// element name that wraps the processing data.
		xmlBuilder.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>")
				.append("<Application_Code>" + appCode + "</Application_Code>").append("</Login_Data></Unique_Data>")
				.append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>").append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>")
				.append("" + GenerateTokenTask.buildAuthTokenXml()).append("</Security_Data><FormDetails>")
				.append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>")
				.append("<ProductId>" + productId + "</ProductId>").append("<" + productName + ">")
				.append("<IDmission_Image_Processing>").append(BarcodeScanActivity.buildBarcodeXml())
				.append("<Additional_Data>").append(additionalDataEncoded).append("</Additional_Data>")
				.append("<Biometric_Information>").append("<Video_Data>" + videoUploadNode + "</Video_Data>");
		if (!TextUtils.isEmpty(audioUploadNode)) {
			xmlBuilder.append("<Voice_Data>" + audioUploadNode + "</Voice_Data>");
		}
		// The form is saved with the Draft transition and the IDS_DRAFT search name.
		xmlBuilder.append("</Biometric_Information>").append("</IDmission_Image_Processing>")
				.append("</" + productName + ">").append("<Transition><Name>Draft</Name></Transition>")
				.append("<SearchName>IDS_DRAFT</SearchName>");
		// Location is added only when both coordinates are set and non-zero. A
		// non-numeric value throws, and the request is not sent.
		if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit())
				&& !StringHelper.isBlank(GPSCoordinate.getLongitudeInit())
				&& (Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0)
				&& (Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0)) {
			xmlBuilder.append("<GeoLocationDetail>")
					.append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>")
					.append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>")
					.append("</GeoLocationDetail>");
		}
		xmlBuilder.append("</FormDetails></ThirdPartyFormUpdateRQ>");
		return xmlBuilder.toString();
	}

	/**
	 * Handles one frame. It either sends the user to the face preview when no face is found, or
	 * walks the detections to pick a hint or feed a qualifying frame to handleDetectedFrame, and
	 * then shows the hint.
	 */
	@Override
	public void onDetectionResult(List results, long frameId, Bitmap resultBitmap, Bitmap modifiedBitmap,
							  Bitmap outputBitmap, FrameResultCallback callback) {
		if (useRealnessModel) {
			dismissProgressDialog();
		}
		// hintActive starts each frame as true and is cleared only on the face-present path, so a
		// frame with no face passes true to showHint.
		hintActive = true;
		String debugInfo = "";
		currentHint = "";
		FaceAnalyzer faceAnalyzer = new FaceAnalyzer();
		List<BitmapRecognizer.Recognition> recognitionList = results;
		faceAnalyzer.setFaces(recognitionList);
		// No face, with at most one face counted, sends the user to FaceImagePreviewActivity with
		// LIVE_FACE_NOT_DETECTED while a side is still missing.
		if (callback.isNoFace() && (callback.getFaceCount() <= 1)) {
			if (!isFrontCaptured || !isBackCaptured) {
				openFacePreview(ResponseStatusCode.LIVE_FACE_NOT_DETECTED);
			}
		} else {
			if (!callback.isNoFace()) {
				this.hintActive = false;
				for (BitmapRecognizer.Recognition detection : recognitionList) {
					if (detection.getLocation() != null && detection.getLocation() != null) {
						boolean isPassportConfig = docRoiConfig.isPassport;
						// glareThreshold is a percentage. The default of 25 makes any
						// detection with getMaxY above 0.25 count as glare.
						float glareLimit = this.glareThreshold / 100.0F;
						// The checks run in a fixed order and the first that applies sets the
						// hint: too close, too far, glare on a valid detection, then for the front
						// a document not inside with at most one face, and for the back more than
						// one face with the photo check off.
						if (callback.isTooClose()) {
							hintActive = true;
							currentHint = moveCloserMessage;
						} else if (callback.isTooFar()) {
							hintActive = true;
							currentHint = moveAwayMessage;
						} else if ((detection.isValid()) && (detection.getMaxY() > glareLimit)) {
							hintActive = true;
							currentHint = glareMessage;
						} else if (!isFrontCaptured) {
							if (!callback.isDocumentInside() && (callback.getFaceCount() <= 1)) {
								currentHint = faceNotOnIdMessage;
								hintActive = true;
							}
						} else if (isFrontCaptured) {
							if (!isBackCaptured && !isTrainingPending && (callback.getFaceCount() > 1)) {
								currentHint = flipToBackMessage;
								hintActive = true;
							}
						}

						// Any hint stops the loop, so later detections in this frame are not
						// looked at and no frame is stored.
						if (hintActive) {
							break;
						}
						// Example: a scale of 0.9 qualifies while 0.65 or 1.2 does not; both ends,
						// 0.7 and 1.1, are included.
						if ((detection.getScale() >= 0.7F) && (detection.getScale() <= 1.1)) {
							faceAnalyzer.lastScore = detection.getConfidence();
							faceAnalyzer.setFaces(recognitionList);
							if (!callback.isNoFace() && callback.isDocumentWideEnough()) {
								failedDetectionCount = 0;
								// The frame is rotated by 270 degrees before buffering, and the
								// same rotated bitmap fills both collector slots.
								Bitmap rotatedFrame = ImageUtils2.rotateBitmap(modifiedBitmap, 270);
								this.hintActive = false;
								if (!callback.isNoFace() && !callback.isTooClose() && !callback.isTooFar()
										&& callback.isDocumentWideEnough()) {
									// Frames go into the collector with their confidence, and on
									// each qualifying frame the collector's best bitmap and score
									// are offered to handleDetectedFrame.
									frameBuffer.addFrame(detection.getConfidence().floatValue(), rotatedFrame,
											rotatedFrame);
									Bitmap bestFrame = frameBuffer.getBestBitmap();
									handleDetectedFrame(bestFrame, "", "", "", "", frameBuffer.getBestScore(),
											detection);
								}
							} else {
								countFailedDetection();
							}
						} else if (StringHelper.isBlank(this.currentHint)) {
							countFailedDetection();
						}
					}
				}
			} else {
				countFailedDetection();
			}

			// An empty result list adds one more failure on top of any counted above.
			if (results.isEmpty()) {
				++failedDetectionCount;
			}
		}

		// In debug mode the readout shows FaceAnalyzer's brightness figures and the first result's
		// getMinX.
		if (ImageProcessingSDK.isEnableDebug()) {
			debugInfo = ("Mean: " + decimalFormat.format((double) faceAnalyzer.meanBrightness)
					+ "\nAbove: " + decimalFormat.format((double) faceAnalyzer.brightPercent)
					+ "\nThresh: " + decimalFormat.format((double) faceAnalyzer.adjustedThreshold));
			if (results.size() > 0) {
				debugInfo = debugInfo + "\nAverage: " + ((BitmapRecognizer.Recognition) results.get(0)).getMinX();
			}
		}

		showHint(currentHint, debugInfo, hintActive);
	}

	/**
	 * Resets both side flags and the frame buffer so a retry starts with the front, then passes
	 * the three bundles, the scan mode flags, the result keys and the error messages to
	 * FaceImagePreviewActivity.
	 */
	private void openFacePreview(ResponseStatusCode statusCode) {
		isFrontCaptured = false;
		isBackCaptured = false;
		frameBuffer = new ResultCollector();
		CommonUtils.setCapturestarttimeNull();
		Intent intent = new Intent(this, FaceImagePreviewActivity.class);
		// The retry type and the passive flag are written into the shared faceDetectionBundle
		// before it is attached.
		faceDetectionBundle.putString("RETRY_ACTIVITY_TYPE", "VIDEO_ID_ACTIVITY");
		faceDetectionBundle.putBoolean("IS_PASSIVE_FACE_DETECTION", true);
		intent.putExtra("IMAGE_CONFIG_DATA", imageConfig.toString());
		intent.putExtra("Response_Status_Code", statusCode);
		intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipImageProcessingBundle);
		intent.putExtra("FACE_DETECTION_BUNDLE", faceDetectionBundle);
		intent.putExtra("VIDEO_ID_CAPTURE_BUNDLE", videoIdCaptureBundle);
		CommonUtils.setCapturestarttimeNull();
		intent.putExtra("IMAGE_CONFIG_DATA", imageConfig.toString());
		intent.putExtra("BARCODE_ERROR_MESSAGE", GenerateXsltTask
				.barcodeScanErrorMessage(this.docRoiConfig.isBarcode, this.barcodeDataKey));
		intent.putExtra("MRZ_ERROR_MESSAGE",
				GenerateXsltTask.mrzScanErrorMessage(this.docRoiConfig.isPassport || this.docRoiConfig.isNationalId,
						mrzDataKey));
		intent.putExtra("BARCODE_MRZ_ERROR_MESSAGE", GenerateXsltTask.barcodeMrzScanErrorMessage(
				this.docRoiConfig.isMrzBarcode, this.mrzDetected, this.barcodeDetected));
		intent.putExtra("SCAN_BARCODE_DATA", this.docRoiConfig.isBarcode);
		intent.putExtra("SCAN_MRZ_DATA", this.docRoiConfig.isPassport || this.docRoiConfig.isNationalId);
		intent.putExtra("SCAN_BARCODE_MRZ_DATA", this.docRoiConfig.isMrzBarcode);
		intent.putExtra("SCAN_TEXT_COMPONENT_DATA", this.docRoiConfig.isScanned);
		intent.putExtra("BARCODE_RESULT", this.barcodeDataKey);
		intent.putExtra("MRZ_RESULT", this.mrzDataKey);
		intent.putExtra("IS_BARCODE_MRZ_BARCODE_DETECT", this.barcodeDetected);
		intent.putExtra("IS_BARCODE_MRZ_MRZ_DETECT", this.mrzDetected);
		intent.putExtra("RESPONSE_STATUS_CODE", statusCode);
		intent.putExtra("IS_COMPRESS_IMAGE", this.compressImage);
		intent.putExtra("IS_IMAGE_RESIZE", this.imageResize);
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing preview activity forward and clears the
		// activities above it; this activity finishes after starting it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
