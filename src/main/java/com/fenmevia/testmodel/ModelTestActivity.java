/*
 * Runs one model test on a single picked image. onCreate reads the test type from the launching
 * intent, and loadModels builds only the model readers and classifiers that type needs before
 * opening an image chooser. onActivityResult decodes the chosen image, turns landscape images
 * upright and passes the bitmap to sendResult, which fills a ModelTestResult and hands it to the
 * SDK's test listener. Document-based types (document detect, focus, realness) report
 * synchronously, while face-based types (liveness, face focus, face mask) report from asynchronous
 * ML Kit face-detection callbacks. The model fields are shared state written by loadModels and
 * read by sendResult, so both must see the same testModelType.
 */
package com.fenmevia.testmodel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.fenmevia.appit.Constants;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.passivefacedetection.FaceProcessor;
import com.belralor.com.BitmapRecognizer;
import com.belralor.com.ClientState;
import com.belralor.com.FileUtils;
import com.belralor.com.FocusClassifier;
import com.belralor.com.ImageUtils;
import com.belralor.com.ImageUtils2;
import com.belralor.com.ModelFileReader;
import com.belralor.com.ModelIds;
import com.belralor.com.DetectorFactory;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.TfLiteProcessor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance serves one test run: every reporting path in sendResult notifies the listener and
 * then calls finish.
 */
public class ModelTestActivity extends AppCompatActivity {
    /**
     * Object detector over a 300x300 input. It stays null if its creation threw, and sendResult
     * then works with an empty recognition list.
     */
    private BitmapRecognizer docDetector;
    /**
     * Built only for the realness test type; sendResult calls process on it once a document crop
     * exists.
     */
    private TfLiteProcessor realnessClassifier;
    /**
     * The three face model readers are set only for face test types and are read later inside the
     * face-detector success callback.
     */
    private ModelFileReader faceMaskModel;
    private ModelFileReader faceModel;
    ModelFileReader docDetectModel;
    private ModelFileReader faceFocusModel;
    ModelFileReader realnessModel;
    /**
     * Null unless the focus type is tested and construction succeeded; without it sendResult
     * reports a focus score of 0.
     */
    private FocusClassifier focusModel;
    /**
     * Created in sendResult for face types and held here so that onDestroy can close it.
     */
    private FaceDetector faceDetector;
    private FaceProcessor.CaptureMode defaultMode = FaceProcessor.CaptureMode.DataCollection;
    private Bundle testBundle;
    /**
     * Set in onCreate from the TEST_MODEL_TYPE extra and compared against string resources, so the
     * extra must match the resource text exactly for any model to load.
     */
    private String testModelType = "";

    /**
     * Wraps the content request in an explicit chooser. Request code 1 is the code
     * onActivityResult treats as a picked image.
     */
    private void launchImageChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] mimeTypes = {"image/*"};

        // The single MIME type is set both as the intent type and as EXTRA_MIME_TYPES, so pickers
        // that read either one filter to images.
        intent.setType(mimeTypes[0]);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        startActivityForResult(chooserIntent, 1);
    }

    /**
     * Load All required models
     */
    private void loadModels() {
        // All three document-based types need the document detector, because focus and realness
        // both score the document crop it produces.
        if (getString(R.string.document_detect).equals(testModelType) || getString(R.string.focus).equals(testModelType) || getString(R.string.realness).equals(testModelType)) {
            // A downloaded training model is used only when its key id, its key and its file are
            // all present; otherwise the fixed fallback path is read with a key from stored
            // preferences.
            String idDocModelFilePath = Constants.ENCRYPTED_ID_DOC_MODEL_PATH + "IDDocTrainingModel_" + SessionStore.getIdDocModelKeyId(getApplicationContext()) + File.separator + Constants.ENCRYPTION_ID_DOC_MODAL_NAME;
            if (!StringHelper.isBlank(SessionStore.getIdDocModelKeyId(this.getApplicationContext())) && !StringHelper.isBlank(SessionStore.getIdDocModelKey(this.getApplicationContext())) && FileUtils.fileExists(idDocModelFilePath)) {
                docDetectModel = new ModelFileReader(idDocModelFilePath, SessionStore.getIdDocModelKey(this.getApplicationContext()), SessionStore.getIdDocModelKeyId(this.getApplicationContext()));
                // Marks the downloaded document model as the one in use for the SDK.
                ImageProcessingSDK.setIsIDDocModelDownloaded(true);
            } else {
                // The fallback decryption key comes from the preference stored under the
                // document-detect model id.
                String publicKey = SessionStore.loadPreferenceByKey(this.getApplicationContext(), ModelIds.ID_DOC_DETECT_MODEL);
                docDetectModel = new ModelFileReader(Constants.ENCRYPTED_ID_DOC_MODEL_PATH + "IDDocModel_UNIQUE_KEY_ID_7361_20230705112911" + File.separator + Constants.ENCRYPTION_ID_DOC_MODAL_NAME, publicKey, "UNIQUE_KEY_ID_6063_20251127022450");
            }
            try {
                // The input size of 300 must match the 300x300 scaling in sendResult. An
                // IOException is only logged, which leaves docDetector null.
                docDetector = DetectorFactory.create(getAssets(), "mobile-sdk-docdetect-detection-et-al-ssd_2024-12-16_V8.tflite", "file:///android_asset/export_dict_doc.txt", 300, true, docDetectModel.getModel());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Focus model lookup follows the same downloaded-or-fallback pattern, with a further
        // fallback if the reader yields no model.
        if(getString(R.string.focus).equals(testModelType)){
            String focusModelFilePath = Constants.ENCRYPTED_FOCUS_MODEL_PATH + "FocusTrainingModel_" + SessionStore.getFocusModelKeyId(this.getApplicationContext()) + File.separator + Constants.ENCRYPTION_FOCUS_MODAL_NAME;
            ModelFileReader focusModelReader;
            if (!StringHelper.isBlank(SessionStore.getFocusModelKeyId(this.getApplicationContext())) && !StringHelper.isBlank(SessionStore.getFocusModelKey(this.getApplicationContext())) && FileUtils.fileExists(focusModelFilePath)) {
                focusModelReader = new ModelFileReader(focusModelFilePath, SessionStore.getFocusModelKey(this.getApplicationContext()), SessionStore.getFocusModelKeyId(this.getApplicationContext()));
                ImageProcessingSDK.setIsFocusModelDownloaded(true);
                // emptyText receives the same model file name in every focus branch, before the
                // classifier is constructed.
                FocusClassifier.emptyText = Constants.ENCRYPTION_FOCUS_MODAL_NAME;
            } else {
                focusModelReader = new ModelFileReader(Constants.ENCRYPTED_FOCUS_MODEL_PATH + Constants.ENCRYPTION_FOCUS_DIRECTORY_NAME + File.separator + Constants.ENCRYPTION_FOCUS_MODAL_NAME, SessionStore.loadPublicKey(this.getApplicationContext()), SessionStore.getFocusModelKeyId(this.getApplicationContext()));
                FocusClassifier.emptyText = Constants.ENCRYPTION_FOCUS_MODAL_NAME;
            }
            // A null model from the first reader triggers a third attempt at another fixed path,
            // keyed by the preference stored under the focus model id.
            if (focusModelReader.getModel() != null)
                try {
                    this.focusModel = new FocusClassifier(ModelTestActivity.this, focusModelReader.getModel());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            else {
                String publicKey = SessionStore.loadPreferenceByKey(this.getApplicationContext(), ModelIds.ID_FOCUS_MODEL);
                focusModelReader = new ModelFileReader(Constants.ENCRYPTED_FOCUS_MODEL_PATH + "FocusModel_UNIQUE_KEY_ID_7361_20230705112911" + File.separator + Constants.ENCRYPTION_FOCUS_MODAL_NAME, publicKey, "UNIQUE_KEY_ID_6063_20251127022450");
                FocusClassifier.emptyText = Constants.ENCRYPTION_FOCUS_MODAL_NAME;
                try {
                    this.focusModel = new FocusClassifier(ModelTestActivity.this, focusModelReader.getModel());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }



        // Realness uses the downloaded model only when its key id, key and file are all present;
        // otherwise it uses the fixed fallback path.
        if (getString(R.string.realness).equals(testModelType)) {
            String idRealnessModelFilePath = Constants.ENCRYPTED_ID_MODEL_PATH + "IDTrainingModel_" + SessionStore.getIdModelKeyId(getApplicationContext()) + File.separator + Constants.ENCRYPTION_ID_MODAL_NAME;
            if (!StringHelper.isBlank(SessionStore.getIdModelKeyId(this.getApplicationContext())) && !StringHelper.isBlank(SessionStore.getIdModelKey(this.getApplicationContext())) && FileUtils.fileExists(idRealnessModelFilePath)) {
                realnessModel = new ModelFileReader(idRealnessModelFilePath, SessionStore.getIdModelKey(this.getApplicationContext()), SessionStore.getIdModelKeyId(this.getApplicationContext()));
            } else {
                String publicKey = SessionStore.loadPreferenceByKey(this.getApplicationContext(), ModelIds.ID_REALNESS_TRAINING_MODEL);
                realnessModel = new ModelFileReader(Constants.ENCRYPTED_ID_MODEL_PATH + "IDTrainingModel_UNIQUE_KEY_ID_7361_20230705112911" + File.separator + Constants.ENCRYPTION_ID_MODAL_NAME, publicKey, "UNIQUE_KEY_ID_6063_20251127022450");
            }
            if (realnessModel != null)
                try {
                    // The classifier is built from the reader's model with a null second argument.
                    realnessClassifier = new TfLiteProcessor(ModelTestActivity.this, null, realnessModel.getModel());
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        // Every face type loads all three face models, because the ClientState created in
        // sendResult takes the face, mask and focus models together.
        if(getString(R.string.liveness).equals(testModelType)||getString(R.string.face_focus).equals(testModelType)||getString(R.string.face_mask).equals(testModelType)) {
            // The directory name is built from the stored face key id, so it matches only the
            // downloaded model for that key.
            String faceModelFile = Constants.ENCRYPTED_FACE_MODEL_PATH + "PassiveFaceTrainingModel_" + SessionStore.loadFacePreviousKey(this.getApplicationContext()) + File.separator + Constants.ENCRYPTION_FACE_MODAL_NAME;
            if (!StringHelper.isBlank(SessionStore.loadFacePreviousKey(this.getApplicationContext())) && !StringHelper.isBlank(SessionStore.loadFacePreviousPublicKey(this.getApplicationContext())) && FileUtils.fileExists(faceModelFile)) {
                faceModel = new ModelFileReader(faceModelFile, SessionStore.loadFacePreviousPublicKey(this.getApplicationContext()), SessionStore.loadFacePreviousKey(this.getApplicationContext()));
            } else {
                // The face fallback uses the general public key and unique key, the same pair used
                // by the mask and face-focus fallbacks.
                faceModel = new ModelFileReader(Constants.ENCRYPTED_FACE_MODEL_PATH + Constants.ENCRYPTION_DIRECTORY_NAME + File.separator + Constants.ENCRYPTION_FACE_MODAL_NAME, SessionStore.loadPublicKey(this.getApplicationContext()), SessionStore.loadUniqueKey(this.getApplicationContext()));
            }


            // The mask path is keyed by its own stored unique key and checked with that key and
            // the mask public key.
            String faceMaskFile = Constants.ENCRYPTED_FACE_MASK_MODEL_PATH + "PassiveFaceMaskTrainingModel_" + SessionStore.loadFaceMaskUniqueKey(this.getApplicationContext()) + File.separator + Constants.ENCRYPTION_FACE_MASK_MODAL_NAME;

            if (!StringHelper.isBlank(SessionStore.loadFaceMaskUniqueKey(this.getApplicationContext())) && !StringHelper.isBlank(SessionStore.loadFaceMaskPublicKey(this.getApplicationContext())) && FileUtils.fileExists(faceMaskFile)) {
                faceMaskModel = new ModelFileReader(faceMaskFile, SessionStore.loadFaceMaskPublicKey(this.getApplicationContext()), SessionStore.loadFaceMaskUniqueKey(this.getApplicationContext()));
            } else {
                faceMaskModel = new ModelFileReader(Constants.ENCRYPTED_FACE_MASK_MODEL_PATH + Constants.ENCRYPTION_FACE_MASK_DIRECTORY_NAME + File.separator + Constants.ENCRYPTION_FACE_MASK_MODAL_NAME, SessionStore.loadPublicKey(this.getApplicationContext()), SessionStore.loadUniqueKey(this.getApplicationContext()));
            }

            // The directory segment of this path uses the face model's key id, the same value that
            // builds faceModelFile.
            String faceFocusFile = Constants.ENCRYPTED_FACE_FOCUS_MODEL_PATH + "FaceFocusTrainingModel_" + SessionStore.loadFacePreviousKey(this.getApplicationContext()) + File.separator + Constants.ENCRYPTION_FACE_FOCUS_MODEL_NAME;

            // This branch is chosen using the face-focus key and slot value, and the same pair is
            // passed to the ModelFileReader.
            if (!StringHelper.isBlank(SessionStore.loadFaceFocusKey(this.getApplicationContext())) && !StringHelper.isBlank(SessionStore.loadFaceFocusPublicKey(this.getApplicationContext())) && FileUtils.fileExists(faceFocusFile)) {
                faceFocusModel = new ModelFileReader(faceFocusFile, SessionStore.loadFaceFocusPublicKey(this.getApplicationContext()), SessionStore.loadFaceFocusKey(this.getApplicationContext()));
            } else {
                // The fallback shares the face model's encryption directory name, differing only
                // in the model file name.
                faceFocusModel = new ModelFileReader(Constants.ENCRYPTED_FACE_FOCUS_MODEL_PATH + Constants.ENCRYPTION_DIRECTORY_NAME + File.separator + Constants.ENCRYPTION_FACE_FOCUS_MODEL_NAME, SessionStore.loadPublicKey(this.getApplicationContext()), SessionStore.loadUniqueKey(this.getApplicationContext()));
            }
        }
        // The chooser opens only after loading, so every model this type needs exists before an
        // image can come back. It opens for any test type, including one that matches no resource.
        launchImageChooser();
    }

    /**
     * Three outcomes: a picked image on request 1, a return from the all-files-access screen on
     * request 2296, and anything else, such as a cancelled chooser, which is reported as
     * IMAGE_NOT_CAPTURED.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 1) && (resultCode == RESULT_OK) && (data != null) && (data.getData() != null)) {
            Uri uri = data.getData();
            // A PDF only shows a toast. No result is sent and the activity stays open.
            if (isPdfUri(this, uri)) {
                Toast.makeText(getApplicationContext(), getString(R.string.pdf_file_is_not_supported), Toast.LENGTH_SHORT).show();
            } else {
                Bitmap bitmap = null;
                try {
                    // Decodes the whole image at full resolution through the content resolver.
                    bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);

                    // Only images strictly wider than tall go through the 270-degree rotation; a
                    // square image is left as is.
                    if (bitmap.getWidth() > bitmap.getHeight())
                        bitmap = ImageUtils2.rotateBitmap(bitmap, 270);

                    if (bitmap != null) {
                        sendResult(ResponseStatusCode.SUCCESS, bitmap, null);
                    } else {
                        sendResult(ResponseStatusCode.IMAGE_NOT_CAPTURED, bitmap, null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // When decoding throws, bitmap is still null, so sendResult skips all model
                    // work and reports the status alone.
                    sendResult(ResponseStatusCode.IMAGE_NOT_CAPTURED, bitmap, null);
                }
            }
        } else if (2296 == requestCode) {
            // This API reports whether all-files access is granted. A grant reopens the chooser;
            // otherwise the run ends with PERMISSION_NOT_GRANTED.
            if (Environment.isExternalStorageManager()) {
                launchImageChooser();
            } else {
                sendResult(ResponseStatusCode.PERMISSION_NOT_GRANTED, null, null);
            }
        } else {
            // Also reached on request 1 when the result is not OK or carries no data.
            sendResult(ResponseStatusCode.IMAGE_NOT_CAPTURED, null, null);
        }
    }

    /**
     * Leaving with back closes the activity without notifying the test listener.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Releases the ML Kit detector that sendResult may have created.
     */
    @Override
    protected void onDestroy() {
        if (faceDetector != null) {
            faceDetector.close();
        }
        super.onDestroy();
    }

    /**
     * Expects a bundle under MODEL_TEST_BUNDLE holding TEST_MODEL_TYPE. loadModels runs on the
     * main thread and ends by opening the chooser.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_document_upload);
        testBundle = getIntent().getBundleExtra("MODEL_TEST_BUNDLE");
        testModelType = testBundle.getString("TEST_MODEL_TYPE");
        loadModels();

    }

    /**
     * Request code 0 reopens the image chooser, once for each returned permission entry.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            for (int i = 0; i < permissions.length; i++) {
                launchImageChooser();
            }

        }
    }

    /**
     * Send the final result activity result
     *
     * @param responseStatusCode response code
     * @param bitmap             image bitmap
     */
    public void sendResult(ResponseStatusCode responseStatusCode, Bitmap bitmap, String errorMessage) {
        // The result starts with the unprocessed bitmap as both its ID image and its face image;
        // later steps add crops, locations and scores.
        ModelTestResult result = new ModelTestResult();
        result.setIdFullImage(bitmap);
        result.setFaceFullImage(bitmap);

        // A null bitmap skips all model work, and the final block reports the caller's status with
        // this bare result.
        if (bitmap != null) {
            Bitmap documentDetectedImage = null;
            if (getString(R.string.document_detect).equals(testModelType) || getString(R.string.focus).equals(testModelType) || getString(R.string.realness).equals(testModelType)) {
                // Stretched to 300x300 whatever the aspect ratio, so detector boxes are in that
                // square space and must be scaled back per axis.
                Bitmap documentDetectionInputImage = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
                result.setIdDocDetectionInputImage(documentDetectionInputImage);
                // No detector gives an empty list, so none of the five picks below is set and no
                // crop is made.
                List<BitmapRecognizer.Recognition> recognitions = docDetector != null ? docDetector.recognizeImage(documentDetectionInputImage) : new ArrayList<>();
                BitmapRecognizer.Recognition documentRecognition = null;
                BitmapRecognizer.Recognition mrzRecognition = null;
                BitmapRecognizer.Recognition barcodeRecognition = null;
                BitmapRecognizer.Recognition primaryFaceRecognition = null;
                BitmapRecognizer.Recognition secondaryFaceRecognition = null;
                // Keeps the highest-confidence recognition above 0.5 for each of the five labels.
                // Because of the >= test, a later recognition with equal confidence replaces an
                // earlier one, and other labels are ignored.
                for (BitmapRecognizer.Recognition recognition : recognitions) {
                    if (recognition.getConfidence() > 0.5) {
                        if ("Document".equals(recognition.getTitle())) {
                            if ((documentRecognition == null) || (recognition.getConfidence() >= documentRecognition.getConfidence())) {
                                documentRecognition = recognition;
                            }
                        } else if ("MRZ".equals(recognition.getTitle())) {
                            if ((mrzRecognition == null) || (recognition.getConfidence() >= mrzRecognition.getConfidence())) {
                                mrzRecognition = recognition;
                            }
                        } else if ("PDF417".equals(recognition.getTitle())) {
                            if ((barcodeRecognition == null) || (recognition.getConfidence() >= barcodeRecognition.getConfidence())) {
                                barcodeRecognition = recognition;
                            }
                        } else if ("Primary face".equals(recognition.getTitle())) {
                            if ((primaryFaceRecognition == null) || (recognition.getConfidence() >= primaryFaceRecognition.getConfidence())) {
                                primaryFaceRecognition = recognition;
                            }
                        } else if ("Secondary face".equals(recognition.getTitle())) {
                            if ((secondaryFaceRecognition == null) || (recognition.getConfidence() >= secondaryFaceRecognition.getConfidence())) {
                                secondaryFaceRecognition = recognition;
                            }
                        }
                    }
                }

                // Scale factors from detector space back to the bitmap. For a 3000x4000 image they
                // are 10 and about 13.33, so a box edge at left 30, top 60 maps to 300, 800.
                float widthMultiple = bitmap.getWidth() * 1.0f / 300;
                float heightMultiple = bitmap.getHeight() * 1.0f / 300;
                if (documentRecognition != null) {
                    float recognitionLeft = documentRecognition.getLocation().left * widthMultiple;
                    float recognitionTop = documentRecognition.getLocation().top * heightMultiple;
                    float recognitionRight = documentRecognition.getLocation().right * widthMultiple;
                    float recognitionBottom = documentRecognition.getLocation().bottom * heightMultiple;
                    RectF location = new RectF(recognitionLeft, recognitionTop, recognitionRight, recognitionBottom);
                    RectF documentLocation = new RectF(location.left, location.top, location.right, location.bottom);
                    // The crop is clamped to the bitmap. With a 3000-wide image, cropLeft 200 and
                    // a right edge of 3100, cropWidth is 3000 - 200 = 2800. A zero or negative
                    // size skips the crop.
                    int cropLeft = Math.max(0, (int) documentLocation.left);
                    int cropTop = Math.max(0, (int) documentLocation.top);
                    int cropWidth = Math.min(bitmap.getWidth(), (int) documentLocation.right) - cropLeft;
                    int cropHeight = Math.min(bitmap.getHeight(), (int) documentLocation.bottom) - cropTop;
                    if (cropWidth > 0 && cropHeight > 0) {
                        documentDetectedImage = Bitmap.createBitmap(bitmap, cropLeft, cropTop, cropWidth, cropHeight);
                    }
                    // The location is recorded even when the crop was empty, but then
                    // documentDetectedImage stays null.
                    result.setDetectedDocumentLocation(documentLocation);
                    result.setDocumentDetectedImage(documentDetectedImage);
                }

                // MRZ, barcode and face boxes are recorded only when a document crop exists. They
                // are in full-bitmap coordinates, not relative to the crop.
                if (documentDetectedImage != null) {
                    if (mrzRecognition != null) {
                        float recognitionLeft = mrzRecognition.getLocation().left * widthMultiple;
                        float recognitionTop = mrzRecognition.getLocation().top * heightMultiple;
                        float recognitionRight = mrzRecognition.getLocation().right * widthMultiple;
                        float recognitionBottom = mrzRecognition.getLocation().bottom * heightMultiple;
                        RectF location = new RectF(recognitionLeft, recognitionTop, recognitionRight, recognitionBottom);
                        RectF mrzLocation = new RectF(location.left, location.top, location.right, location.bottom);
                        result.setDetectedMRZLocation(mrzLocation);
                    }
                    if (barcodeRecognition != null) {
                        float recognitionLeft = barcodeRecognition.getLocation().left * widthMultiple;
                        float recognitionTop = barcodeRecognition.getLocation().top * heightMultiple;
                        float recognitionRight = barcodeRecognition.getLocation().right * widthMultiple;
                        float recognitionBottom = barcodeRecognition.getLocation().bottom * heightMultiple;
                        RectF location = new RectF(recognitionLeft, recognitionTop, recognitionRight, recognitionBottom);
                        RectF barcodeLocation = new RectF(location.left, location.top, location.right, location.bottom);
                        result.setDetectedBarcodeLocation(barcodeLocation);
                    }
                    if (primaryFaceRecognition != null) {
                        float recognitionLeft = primaryFaceRecognition.getLocation().left * widthMultiple;
                        float recognitionTop = primaryFaceRecognition.getLocation().top * heightMultiple;
                        float recognitionRight = primaryFaceRecognition.getLocation().right * widthMultiple;
                        float recognitionBottom = primaryFaceRecognition.getLocation().bottom * heightMultiple;
                        RectF location = new RectF(recognitionLeft, recognitionTop, recognitionRight, recognitionBottom);
                        RectF primaryFaceLocation = new RectF(location.left, location.top, location.right, location.bottom);
                        result.setDetectedPrimaryFaceLocation(primaryFaceLocation);
                    }
                    if (secondaryFaceRecognition != null) {
                        float recognitionLeft = secondaryFaceRecognition.getLocation().left * widthMultiple;
                        float recognitionTop = secondaryFaceRecognition.getLocation().top * heightMultiple;
                        float recognitionRight = secondaryFaceRecognition.getLocation().right * widthMultiple;
                        float recognitionBottom = secondaryFaceRecognition.getLocation().bottom * heightMultiple;
                        RectF location = new RectF(recognitionLeft, recognitionTop, recognitionRight, recognitionBottom);
                        RectF secondaryFaceLocation = new RectF(location.left, location.top, location.right, location.bottom);
                        result.setDetectedSecondaryFaceLocation(secondaryFaceLocation);
                    }

                }
                // Sets the same full bitmap that was stored at the start of the method.
                result.setIdFullImage(bitmap);
                if (documentRecognition != null) {
                    result.setDocumentDetectionScore(documentRecognition.getConfidence());
                }

            }

            // The score stays 0.0 when there is no crop or no classifier. Otherwise index 1 of the
            // first output row is used, provided that row has at least two values.
            if (getString(R.string.focus).equals(testModelType)) {
                float focusScore = 0.0f;
                if (documentDetectedImage != null && focusModel != null) {
                    float[][] focusResults = focusModel.classify(documentDetectedImage);
                    float[] focusResult = focusResults[0];
                    if (focusResult.length >= 2) {
                        focusScore = focusResult[1];
                    }

                }
                // This 448x448 copy is stored only for display; classify receives the unscaled
                // crop.
                Bitmap documentFocusInputImage = documentDetectedImage != null
                        ? Bitmap.createScaledBitmap(documentDetectedImage, 448, 448, true) : null;
                result.setFocusScore(focusScore);
                result.setFocusInputImage(documentFocusInputImage);
            }
            if (getString(R.string.realness).equals(testModelType)) {
                // startTime is taken just before the crop check and passed into process.
                long startTime = System.currentTimeMillis();
                if (documentDetectedImage != null) {
                    // These 224x224 copies are stored for display only. process receives the full
                    // bitmap and the unscaled crop.
                    Bitmap idRealnessFullInputImage = Bitmap.createScaledBitmap(bitmap, 224, 224, true);
                    Bitmap idRealnessDocInputImage = Bitmap.createScaledBitmap(documentDetectedImage, 224, 224, true);
                    result.setIdRealnessFullInputImage(idRealnessFullInputImage);
                    result.setIdRealnessDocInputImage(idRealnessDocInputImage);
                    // The first output row is read by position as photocopy, real and screen
                    // scores, and only when it holds at least three values.
                    float[][] processedValues = realnessClassifier.process(bitmap, documentDetectedImage, false, startTime, null);
                    float[] realnessResults = processedValues[0];
                    if (realnessResults.length >= 3) {
                        float photoCopyScore = realnessResults[0];
                        float realScore = realnessResults[1];
                        float screenScore = realnessResults[2];
                        result.setPhotoCopyScore(photoCopyScore);
                        result.setRealScore(realScore);
                        result.setScreenScore(screenScore);
                    }
                }
            }


            // Face types deliver their result from the detector callbacks, so the final block of
            // the method skips them whenever a bitmap exists.
            if (getString(R.string.liveness).equals(testModelType) || getString(R.string.face_mask).equals(testModelType) || getString(R.string.face_focus).equals(testModelType)) {
                // Fast mode with all landmarks and classifications and with tracking on; contours
                // are off.
                FaceDetectorOptions faceDetectOptions = new FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST).setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE).setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL).setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL).enableTracking().build();
                // A new client is created on each call and kept in the field so that onDestroy
                // closes it.
                faceDetector = FaceDetection.getClient(faceDetectOptions);
                // Rotation 0 is passed because onActivityResult has already turned the bitmap
                // upright.
                InputImage inputImage = InputImage.fromBitmap(bitmap, 0);
                faceDetector.process(inputImage).addOnSuccessListener(faces -> {
                    if (faces.size() > 0) {
                        try {
                            // Only the first face in the returned list is scored.
                            Face face = faces.get(0);

                            Rect faceBoundingBox = face.getBoundingBox();
                            // Negative left and top edges are moved to 0, which also shrinks
                            // width() and height(). The crop then stops at the bitmap edge: with
                            // width 1000, left 900 and box width 200, the crop is 1000 - 900 = 100
                            // wide.
                            faceBoundingBox.left = Math.max(faceBoundingBox.left, 0);
                            faceBoundingBox.top = Math.max(faceBoundingBox.top, 0);
                            Bitmap faceBitmap = Bitmap.createBitmap(bitmap, faceBoundingBox.left, faceBoundingBox.top, faceBoundingBox.width() + faceBoundingBox.left > bitmap.getWidth() ? bitmap.getWidth() - Math.max(faceBoundingBox.left, 0) : faceBoundingBox.width(), faceBoundingBox.height() + faceBoundingBox.top > bitmap.getHeight() ? bitmap.getHeight() - Math.max(faceBoundingBox.top, 0) : faceBoundingBox.height());

                            // The scorer gets both the full image and the face crop, and uses all
                            // three face models loaded for face types.
                            ClientState clientState = new ClientState(ModelTestActivity.this, faceModel.getModel(), faceMaskModel.getModel(), faceFocusModel.getModel());
                            ArrayList<Pair<String,Float>> faceresults = clientState.scoreWithFaceCrop(bitmap,faceBitmap);

                            result.setFaceDetectedImage(faceBitmap);
                            result.setFaceFullImage(bitmap);
                            Bitmap faceFullInputImage = Bitmap.createScaledBitmap(bitmap, 224, 224, true);
                            Bitmap faceDetectCropInputImage = Bitmap.createScaledBitmap(faceBitmap, 224, 224, true);
                            result.setFaceDetectFullInputImage(faceFullInputImage);
                            result.setFaceDetectCropInputImage(faceDetectCropInputImage);
                            // The reported face location is the box after the left and top edges
                            // were clamped.
                            result.setDetectedFaceLocation(new RectF(faceBoundingBox));
                            // Scores are matched by key name. Unknown keys are ignored, and a
                            // missing key leaves that score unset in the result.
                            if(faceresults != null && faceresults.size() > 0) {
                                for (Pair<String,Float> entry : faceresults) {
                                    if("Mask_Detection_Score".equals(entry.first)){
                                        result.setMaskDetectionScore(entry.second);
                                    }else if("Face_Liveness_Score".equals(entry.first)){
                                        result.setFaceLivenessScore(entry.second);
                                    }else if("Face_Focus_Score".equals(entry.first)){
                                        result.setFaceFocusScore(entry.second);
                                    }
                                }
                            }
                            // Reports SUCCESS and finishes only after every face field has been
                            // filled.
                            if(ImageProcessingSDK.getInstance().getTestModelResultListener() != null) {
                                List<ModelTestResult> resultList = new ArrayList<>();
                                resultList.add(result);
                                ImageProcessingSDK.getInstance().getTestModelResultListener().onTestModelResultListener(resultList, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                            }
                            finish();


                        } catch (IOException e) {
                            // An IOException while scoring still reports SUCCESS with whatever
                            // fields were already set.
                            e.printStackTrace();
                            if(ImageProcessingSDK.getInstance().getTestModelResultListener() != null) {
                                List<ModelTestResult> resultList = new ArrayList<>();
                                resultList.add(result);
                                ImageProcessingSDK.getInstance().getTestModelResultListener().onTestModelResultListener(resultList, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                            }
                            finish();
                        }

                    } else {
                        // With no face found the result holds only the full image, and it is still
                        // reported as SUCCESS.
                        if(ImageProcessingSDK.getInstance().getTestModelResultListener() != null) {
                            List<ModelTestResult> resultList = new ArrayList<>();
                            resultList.add(result);
                            ImageProcessingSDK.getInstance().getTestModelResultListener().onTestModelResultListener(resultList, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        }
                        finish();

                    }
                }).addOnFailureListener(e -> {
                    // A detection failure also reports SUCCESS, with the result as built before
                    // detection.
                    if(ImageProcessingSDK.getInstance().getTestModelResultListener() != null) {
                        List<ModelTestResult> resultList = new ArrayList<>();
                        resultList.add(result);
                        ImageProcessingSDK.getInstance().getTestModelResultListener().onTestModelResultListener(resultList, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                    finish();
                });
            }
        }
        // Document types, and face types with a null bitmap, deliver and finish synchronously
        // here. Face types with a bitmap are left to the detector callbacks above.
        if (bitmap == null || (!getString(R.string.liveness).equals(testModelType) && !getString(R.string.face_focus).equals(testModelType) && !getString(R.string.face_mask).equals(testModelType))) {
            // The caller's status code is used only on this synchronous path; the face callbacks
            // always report SUCCESS.
            if(ImageProcessingSDK.getInstance().getTestModelResultListener() != null) {
                List<ModelTestResult> resultList = new ArrayList<>();
                resultList.add(result);
                ImageProcessingSDK.getInstance().getTestModelResultListener().onTestModelResultListener(resultList, ResponseStatusCode.getResponse(responseStatusCode));
            }
            finish();
        }
    }

    //Check pdf file
    public boolean isPdfUri(Context context, Uri uri) {
        // Returns false when the URI or context is null, when the query yields no cursor, or when
        // the display-name or size column is missing.
        if (uri != null && context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                int mimeTypeIndex = cursor.getColumnIndex("mime_type");

                // Only the first row of the query is read.
                cursor.moveToFirst();

                // Use mimeType if available, otherwise use the display name
                if (mimeTypeIndex <= -1) {
                    // Without a mime_type column, the display name is tested instead, so a name
                    // such as "scan.PDF" counts as a PDF.
                    mimeTypeIndex = nameIndex;
                }

                // Check if the file is a PDF based on the mimeType
                if (nameIndex >= 0 && sizeIndex >= 0) {
                    String mimeType = cursor.getString(mimeTypeIndex);
                    cursor.close();
                    return isPdfMimeType(mimeType);
                }
                cursor.close();
            }
        }
        return false;
    }

    // Check if the MIME type is PDF
    private boolean isPdfMimeType(String mimeType) {
        // Case-insensitive substring test: "application/pdf" matches, as does any name containing
        // "pdf"; a blank value returns false.
        if (!StringHelper.isBlank(mimeType))
            return mimeType.toLowerCase().contains("pdf");
        return false;
    }


}
