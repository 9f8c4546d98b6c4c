/*
 * Runs face liveness capture one camera frame at a time. processFrame picks the largest face and
 * advances a FaceState chain, which measures oval fit and coverage. It records qualifying frames
 * as FrameRecords, writes their JPEGs and hands each image path, with its list index, to one of
 * two background LivenessWorker threads. The workers call back into onAnalyzedFast and onAnalyzed,
 * which store scores on the matching records. onAnalyzed also averages a trailing window of
 * scores, picks a best image and reports to the Listener. onIdle ends the session once the state
 * chain reaches Finished.
 */
package com.fenmevia.passivefacedetection;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.SDKHandler;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.security.NativeChecker;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.PreferenceUtils;
import com.belralor.com.ModelIds;
import com.belralor.com.ModelFileReader;
import com.belralor.com.FileUtils;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.ClientState;
import com.belralor.com.ImageUtils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the per-frame state machine: warmup, oval fit, counting, then finished, or a single
 * prediction state. It records qualifying frames, feeds two LivenessWorker threads and reports
 * aggregated scores to the Listener. An index submitted to primaryWorker is a position in
 * eventHistory, and one submitted to secondaryWorker is a position in recentFaces.
 * onAnalyzedFast and onAnalyzed look records up by index in those lists, so neither list
 * may be reordered or trimmed while frames are pending.
 */
public class FaceProcessor implements LivenessWorker.LivenessListener {

    /**
     * Init is held only by WarmupState, and Running by OvalFitState and its subclasses. Finished
     * makes processFrame return at once and lets onIdle end the session.
     */
    enum SessionState {
        Init,
        Running,
        Finished
    }

    /**
     * Set from outside through setResultLabel. dumpHistory turns Real, Spoof and Timeout into
     * lowercase labels and Default into an empty label.
     */
    enum LivenessResult {
        Real,
        Spoof,
        Timeout,
        Default
    }

    /**
     * onResult is called from onAnalyzed for each scored in-oval frame while no result has been
     * saved yet. onSessionEnd is called from onIdle after the state chain finishes.
     */
    interface Listener {
        void onResult(float liveliness_final, float liveliness_average, String imagePath, Rect face_crop, boolean isAllSuccessfull, float liveScore, float focusScore);
        void onSessionEnd();
    }

    /**
     * The constructor maps DataCollection to WarmupState, which can reach FinishedState. It maps
     * LivenessPrediction to PredictionState, which never leaves its own state.
     */
    public enum CaptureMode {
        DataCollection,
        LivenessPrediction
    }

    /**
     * nextState is called once per frame with the largest detected face, which is null when no
     * face was found. It returns either this object or its successor. processFrame and onIdle read
     * the state field to decide whether to keep processing.
     */
    public abstract class FaceState {
        SessionState state = SessionState.Init;

        public FaceState() {
        }

        public abstract FaceState nextState(Face detectedFace);
    }


    public class WarmupState extends FaceState {
        int frameCount = 0;

        public WarmupState() {
            super();
        }

        /**
         * The first five calls return this: frameCount is 0 to 4 at the comparison and is
         * incremented each time. The sixth call picks the margin from the normalized average face
         * width, so a width of 0.7 gives 0.25 and 0.4 gives 0.05. With no recent frames the
         * average is NaN, the comparison is false, and 0.05 is chosen.
         */
        @Override
        public FaceState nextState(Face detectedFace) {
                int warmupMinFrames = 5;
                if (frameCount++ < warmupMinFrames) {
                    Log.d("FaceProcessor", "frameCount:" + frameCount);
                    return this;
                }
                double averageFaceWidth = averageFaceBox().width();
                float avgMargin = averageFaceWidth > 0.6 ? 0.25F : 0.05F;
                Log.d("FaceProcessor", "mfr.width():" + averageFaceWidth);

                return new OvalFitState(avgMargin);
        }
    }

    /**
     * Counts frames whose face passes isInsideOval, which need not be consecutive, until
     * requiredFrames is reached. processFrame copies ovalMargin into horizontalMargin after every
     * frame while this state or a subclass is current.
     */
    public class OvalFitState extends FaceState {
        int requiredFrames = 10;
        float ovalMargin;
        int insideFrames;

        public OvalFitState(float avgMargin) {
            super();
            state = SessionState.Running;
            ovalMargin = avgMargin;
            insideFrames = 0;
        }

        /**
         * After the tenth inside frame it builds a CountingState with a freshly computed margin.
         * Because that is a new object, its insideFrames count starts again from zero.
         */
        @Override
        public FaceState nextState(Face detectedFace) {
            int face_inside_oval = isInsideOval(detectedFace) ? 1 : 0;
            insideFrames += face_inside_oval;
            // These outer fields were just refreshed by isInsideOval when the face had a contour.
            // Otherwise they still hold the previous frame's values.
            Log.d("FaceProcessor", ovalArea + ", " + faceArea + ", " + faceAreaRatio + ", all_in:" + allInsideOval);
            if (insideFrames < requiredFrames)
                return this;
            float avgMargin = averageFaceBox().width() > 0.6 ? 0.25F : 0.05F;
            return new CountingState(avgMargin);
        }

        // will update allInsideOval property
        protected boolean isInsideOval(Face f) {
            // A null face returns false without touching allInsideOval or the coverage flags, so
            // those keep their last values.
            if (f == null)
                return false;
            FaceContour contour = f.getContour(FaceContour.FACE);
            // Without a FACE contour nothing is recomputed, and the return below uses the flags
            // left by an earlier frame.
            if (contour != null) {
                List<PointF> points = contour.getPoints();
                // Reset before the AND over every contour point, so an empty point list leaves it
                // true.
                allInsideOval = true;
                for (int i = 0; i < points.size(); i++) {
                    PointF pf = points.get(i);
                    // Offsets are taken from the frame centre with x mirrored. Radii are half the
                    // frame size shrunk by the margins. For a 480x640 frame with margins 0.05 and
                    // 0.1, rx is 216 and ry is 256. A point at (100, 320) gives dx 140 and dy 0,
                    // so (140/216)^2 ≈ 0.42, which is inside.
                    float normalDist = normalizedDistance(0, 0, frameWidth - pf.x - (frameWidth / 2), (frameHeight / 2) - pf.y, frameWidth * (1 - horizontalMargin * 2) / 2, frameHeight * (1 - verticalMargin * 2) / 2);
                    allInsideOval = allInsideOval & (normalDist < 1);
                }
                faceArea = f.getBoundingBox().width() * f.getBoundingBox().height();
                // Evaluated as frameWidth times pi/2 times the horizontal half-extent factor,
                // times frameHeight times the vertical half-extent factor. faceAreaRatio divides
                // the face box area by this value.
                ovalArea = frameWidth * (Math.PI / 2) * (1 - horizontalMargin * 2) / 2 * frameHeight * (1 - verticalMargin * 2) / 2;
                faceAreaRatio = faceArea / ovalArea;
                // coverage is sufficient when the face box covers more than 30% of the oval's bounding area

                double ovalPercent = faceArea / ((frameWidth - horizontalMargin * frameWidth * 2) * (frameHeight - verticalMargin * frameHeight * 2));
                ovalPercent = ovalPercent * 100;
                Log.d("FaceProcessor", "Face percentage in oval: " + ovalPercent);
                coverageSufficient = ovalPercent > 30;
                coverageFull = ovalPercent > 100;
            }
            return coverageSufficient && allInsideOval;
        }
    }

    /**
     * Terminal state. nextState returns itself, and processFrame stops at its Finished state
     * before calling nextState again.
     */
    public class FinishedState extends FaceState {
        public FinishedState() {
            super();
            this.state = SessionState.Finished;
        }

        @Override
        public FaceState nextState(Face lastFace) {
            return this;
        }
    }

    /**
     * Inherits the oval check and a fresh counter from OvalFitState. After another requiredFrames
     * inside frames it moves to FinishedState, and the margin stays the one given at construction.
     */
    public class CountingState extends OvalFitState {

        public CountingState(float margin) {
            super(margin);
        }

        @Override
        public FaceState nextState(Face detectedFace) {
            boolean inside = isInsideOval(detectedFace);
            insideFrames += (inside ? 1 : 0);
            if (insideFrames < requiredFrames)
                return this;
            return new FinishedState();
        }
    }

    /**
     * Holds one accepted frame: the raw face list, the state object current at capture, and scores
     * that worker callbacks fill in later. Its timestamp also names the frame's JPEG files in
     * processFrame and onAnalyzed.
     */
    class FrameRecord {
        List faces;
        FaceState frameState;
        boolean used;
        long timestamp = 0;

        /**
         * onAnalyzed averages only scores above zero, so a record still holding -1 is left out.
         */
        private float livenessScore = -1; // At init, liveness prediction is not yet run
        private float maskScore = 0f;
        private float focusScore = 0f;
        public FrameRecord(List list, FaceState state) {
            this.timestamp = System.currentTimeMillis();
            faces = list;
            frameState = state;
        }

        public void setLivenessScore(float score) {
            livenessScore = score;
        }
        public void setMaskScore(float score) {
            maskScore = score;
        }

        /**
         * Mask and focus scores are not written. used is written as "Y" or "N".
         */
        JSONObject toJson() throws JSONException {
            JSONObject rec = new JSONObject();
            rec.put("timestamp", timestamp);
            rec.put("faces", facesToJson(faces));
            rec.put("task", stateToJson(frameState));
            rec.put("livenessPrediction", livenessScore);
            rec.put("isUsed", used?"Y":"N");
            return rec;
        }

        public void setFocusScore(float score) {
            this.focusScore = score;
        }

        public float getLivenessScore(){
            return livenessScore;
        }

        /**
         * Uses the first face in the list and mirrors x, so the result's left is greater than its
         * right. For frameWidth 480 and a box from 100 to 300, left is 380/480 ≈ 0.79 and right is
         * 180/480 = 0.375. averageFaceBox swaps them back.
         */
        public RectF getNormalizedBox() {
            Rect b = ((Face) faces.get(0)).getBoundingBox();
            return new RectF((frameWidth - b.left) / frameWidth, b.top / frameHeight, (frameWidth - b.right) / frameWidth, b.bottom / frameHeight);
        }

        JSONArray pointsToJson(List pointList) throws JSONException {
            JSONArray myArr = new JSONArray();
            for (Object z : pointList) {
                PointF pointF = (PointF) z;
                myArr.put(pointToJson(pointF));
            }
            return myArr;
        }

        JSONObject rectToJson(Rect r) throws JSONException {
            JSONObject rec = new JSONObject();
            rec.put("left", r.left);
            rec.put("right", r.right);
            rec.put("top", r.top);
            rec.put("bottom", r.bottom);
            return rec;
        }

        JSONObject pointToJson(PointF p) throws JSONException {
            JSONObject rec = new JSONObject();
            rec.put("x", p.x);
            rec.put("y", p.y);
            return rec;
        }

        JSONObject faceToJson(Face f) throws JSONException {
            JSONObject rec = new JSONObject();
            if (f != null) {
                rec.put("headEulerAngleY", f.getHeadEulerAngleY());
                rec.put("headEulerAngleZ", f.getHeadEulerAngleZ());
                rec.put("leftEyeOpenProbability", f.getLeftEyeOpenProbability());
                rec.put("rightEyeOpenProbability", f.getRightEyeOpenProbability());
                rec.put("trackingId", f.getTrackingId());
                rec.put("smilingProbability", f.getSmilingProbability());
                rec.put("boundingBox", rectToJson(f.getBoundingBox()));
                // The contour is optional: a face without a FACE contour gets no "contour" key.
                if (f.getContour(FaceContour.FACE)!=null && f.getContour(FaceContour.FACE).getPoints() != null) {
                    rec.put("contour", pointsToJson(f.getContour(FaceContour.FACE).getPoints()));
                }
            }
            return rec;
        }

        JSONArray facesToJson(List faces) throws JSONException {
            JSONArray record = new JSONArray();
            for (Object f : faces) {
                record.put(faceToJson((Face) f));
            }
            return record;
        }

        /**
         * The cast fails for WarmupState and FinishedState. The exception is swallowed, so those
         * records carry only "state" and no "ellipseGoal".
         */
        private JSONObject stateToJson(FaceState state) throws JSONException {
            JSONObject stateObj = new JSONObject();
            stateObj.put("state", state.state);
            try {
                stateObj.put("ellipseGoal", ((OvalFitState)state).ovalMargin);
            } catch (ClassCastException e) {}
            return stateObj;
        }
    }

    public int getRecentFaceCount() {
        int recentFaceCount;
        // Locks recentFaces, the same monitor used when processFrame appends and onAnalyzed
        // scores.
        synchronized (this.recentFaces) {
            recentFaceCount = this.recentFaces.size();
        }
        return recentFaceCount;
    }

    // how many frames were used to calculate the average bounding box
    final int AVG_FRAMES = 5;

    /**
     * Both start at 1 and are set from the full bitmap on each processFrame call. They serve as
     * divisors when boxes are normalized and as the frame size in the oval test.
     */
    public float frameWidth = 1f;
    public float frameHeight = 1f;
    public FaceState currentState;
    public boolean eyesOpen = false;
    public boolean maskDetected = false;
    /**
     * FrameRecords of frames that passed the oval, eye and quality checks. An index into this list
     * is what secondaryWorker reports back to onAnalyzed.
     */
    public Vector recentFaces;
    public boolean outOfFocus = false;
    public boolean frameUsable = false;
    public boolean frameAccepted = false;

    /**
     * Written by isInsideOval during nextState and read later in the same processFrame call to
     * gate recording.
     */
    public boolean allInsideOval = false;
    public boolean coverageSufficient = false;
    public boolean coverageFull = false;

    public double ovalArea = 0; // calculated oval area
    public double faceArea = 0; // currently detected face crop area
    public double faceAreaRatio = 0; // ratio faceArea / ovalArea

    /**
     * Starts at 0.95 and is replaced by the current state's ovalMargin at the end of each
     * processFrame once the state leaves Init. Frames are cropped only while it is below 0.15.
     */
    public float horizontalMargin = 0.95F;

    public float verticalMargin = PassiveFaceDetectionActivity.minFaceAreaRatio;

    public static boolean historyEnabled = false;
    public static boolean cropFace = false;
    /**
     * Static, so it is shared by every FaceProcessor and reset by each constructor. Once it is
     * true, onAnalyzed ignores further results.
     */
    private static boolean resultSaved;
    public static int debugLevel;

    public float livenessAverage;
    public LivenessResult resultLabel = LivenessResult.Default;

    public FileStore outputDir;
    /**
     * FrameRecords of training-data frames. An index into this list is what primaryWorker reports
     * back to onAnalyzedFast.
     */
    public Vector eventHistory;

    private Listener listener;

    ModelFileReader focusModel;
    ModelFileReader passiveModel;
    ModelFileReader maskModel;
    public ClientState primaryDetector;
    public ClientState secondaryDetector;
    LivenessWorker primaryWorker;
    LivenessWorker secondaryWorker;
    private Activity activity;
    public boolean passiveModelDownloaded;
    public boolean focusModelDownloaded;
    public boolean maskModelDownloaded;
    /**
     * Both eye-open probabilities must exceed this value for a frame to be recorded and for an
     * image to be chosen in onAnalyzed.
     */
    public double eyeOpenThreshold = 0.4f;

    public float latestMaskScore = 0f;
    public float latestFocusScore = 0f;

    /**
     * Each of the three models is loaded from its key-specific path when the stored key, the
     * public key and the file all exist, and from a fallback path otherwise. The matching
     * downloaded flag records which branch ran. listener and currentState are set before either
     * worker starts, because the workers call back into this object.
     */
    public FaceProcessor(Activity activity, FaceProcessor.CaptureMode captureMode, String livenessModel, String faceFocusModel, Listener listener) throws IOException {
        this.activity = activity;

        recentFaces = new Vector();
        eventHistory = new Vector();
        resultSaved = false;
        outputDir = new FileStore(new File(Constants.BASE_PATH + "/faceid" + "/" + System.currentTimeMillis()));

        String encryptedFaceModelFileName = Constants.ENCRYPTED_FACE_MODEL_PATH + "PassiveFaceTrainingModel_" + SessionStore.loadFacePreviousKey(activity) + File.separator + Constants.ENCRYPTION_FACE_MODAL_NAME;

        // Both stored keys must be non-blank and the file must exist, or the fallback branch runs.
        if (!StringHelper.isBlank(SessionStore.loadFacePreviousKey(activity))  && !StringHelper.isBlank(SessionStore.loadFacePreviousPublicKey(activity))
                && FileUtils.fileExists(encryptedFaceModelFileName)) {
            passiveModel = new ModelFileReader(encryptedFaceModelFileName, SessionStore.loadFacePreviousPublicKey(activity), SessionStore.loadFacePreviousKey(activity));
            ImageProcessingSDK.setIsModelDownloaded(true);
            passiveModelDownloaded = true;
        } else {
            String encryptionKey = SessionStore.loadPreferenceByKey(Idm.getContext(), ModelIds.PASSIVE_FACE_TRAINING_MODEL);
            String encryptedFilePath = Constants.ENCRYPTED_FACE_MODEL_PATH + "PassiveFaceTrainingModel_UNIQUE_KEY_ID_7361_20230705112911" + File.separator + Constants.ENCRYPTION_FACE_MODAL_NAME;
            passiveModel = new ModelFileReader(encryptedFilePath, encryptionKey, "UNIQUE_KEY_ID_6063_20251127022450");
            ImageProcessingSDK.setIsModelDownloaded(true);
            passiveModelDownloaded = false;
        }


        String encryptedFaceFocusModelFileName = Constants.ENCRYPTED_FACE_FOCUS_MODEL_PATH + "FaceFocusTrainingModel_" + SessionStore.loadFaceFocusKey(activity) + File.separator + Constants.ENCRYPTION_FACE_FOCUS_MODEL_NAME;

        if (!StringHelper.isBlank(SessionStore.loadFaceFocusKey(activity))  && !StringHelper.isBlank(SessionStore.loadFaceFocusPublicKey(activity))
                && FileUtils.fileExists(encryptedFaceFocusModelFileName)) {
            focusModel = new ModelFileReader(encryptedFaceFocusModelFileName, SessionStore.loadFaceFocusPublicKey(activity), SessionStore.loadFaceFocusKey(activity));
            SDKHandler.setFaceFocusModelDownloaded(true);
            focusModelDownloaded = true;
        } else {
            String encryptionKey = SessionStore.loadPreferenceByKey(Idm.getContext(), ModelIds.FACE_FOCUS_MODEL);
            String encryptedFilePath = Constants.ENCRYPTED_FACE_FOCUS_MODEL_PATH + "FaceFocusTrainingModel_UNIQUE_KEY_ID_7361_20230705112911" + File.separator + Constants.ENCRYPTION_FACE_FOCUS_MODEL_NAME;
            focusModel = new ModelFileReader(encryptedFilePath, encryptionKey ,"UNIQUE_KEY_ID_6063_20251127022450");
            SDKHandler.setFaceFocusModelDownloaded(true);
            focusModelDownloaded = false;
        }

        String encryptedFaceMaskModelFileName = Constants.ENCRYPTED_FACE_MASK_MODEL_PATH + "PassiveFaceMaskTrainingModel_"+SessionStore.loadFaceMaskUniqueKey(activity) + File.separator + Constants.ENCRYPTION_FACE_MASK_MODAL_NAME;

        if (!StringHelper.isBlank(SessionStore.loadFaceMaskUniqueKey(activity)) && !StringHelper.isBlank(SessionStore.loadFaceMaskPublicKey(activity))
                && FileUtils.fileExists(encryptedFaceMaskModelFileName)) {
            maskModel = new ModelFileReader(encryptedFaceMaskModelFileName, SessionStore.loadFaceMaskPublicKey(activity), SessionStore.loadFaceMaskUniqueKey(activity));
            ImageProcessingSDK.setIsFaceMaskModelDownloaded(true);
            maskModelDownloaded = true;
            ClientState.modelName = Constants.ENCRYPTION_FACE_MASK_MODAL_NAME;
        } else {
            String encryptionKey = SessionStore.loadPreferenceByKey(Idm.getContext(), ModelIds.PASSIVE_FACE_MASK_TRAINING_MODEL);
            String encryptedFilePath = Constants.ENCRYPTED_FACE_MASK_MODEL_PATH + "PassiveFaceMaskTrainingModel_UNIQUE_KEY_ID_7361_20230705112911" + File.separator + "facemask-production_2023-10-12_V5.tflite";
            maskModel = new ModelFileReader(encryptedFilePath, encryptionKey , "UNIQUE_KEY_ID_6063_20251127022450");
            maskModelDownloaded = false;
            ClientState.modelName = Constants.ENCRYPTION_FACE_MASK_MODAL_NAME;
        }

        this.listener = listener;
        // The initial state depends on captureMode. DataCollection starts in WarmupState and
        // LivenessPrediction in PredictionState.
        this.currentState = captureMode == CaptureMode.DataCollection ? new WarmupState() : new PredictionState();
        // Each worker gets its own ClientState built from the three loaded models. processFrame
        // reads mask and focus scores from secondaryDetector.
        primaryDetector = new ClientState(activity, passiveModel.getModel(), maskModel.getModel(), focusModel.getModel());
        primaryWorker = new LivenessWorker(primaryDetector, this, true);
        primaryWorker.start();

        secondaryDetector = new ClientState(activity, passiveModel.getModel(), maskModel.getModel(), focusModel.getModel());
        secondaryWorker = new LivenessWorker(secondaryDetector, this, false);
        secondaryWorker.start();
    }

    /**
     * The ellipse equation: values below 1 lie inside an ellipse of radii radius_x and radius_y
     * centred at (x, y). An offset equal to radius_x along x gives exactly 1.
     */
    static float normalizedDistance(float x, float y, float orig_x, float orig_y, float radius_x, float radius_y) {
        return (float) ((Math.pow(orig_x - x, 2) / Math.pow(radius_x, 2)) + (Math.pow(orig_y - y, 2) / Math.pow(radius_y, 2)));
    }

    /**
     * The secondary worker is stopped and joined before the primary one. Both detectors are closed
     * only after the joins return, so no worker thread is still running when they close. The
     * output directory is cleared last.
     */
    public void stopDetection() throws InterruptedException {
        secondaryWorker.setRunning(false);
        secondaryWorker.join();
        primaryWorker.setRunning(false);
        primaryWorker.join();
        secondaryDetector.close();
        primaryDetector.close();
        outputDir.clearAll();
    }

    /**
     * Averages the normalized boxes of at most the last AVG_FRAMES recent frames, holding the
     * recentFaces lock.
     */
    public RectF averageFaceBox() {
        synchronized (recentFaces) {
            int le = recentFaces.size();
            // With 8 records, start is 3 and records 3 to 7 are averaged. With 3 records, start is
            // clamped to 0.
            int start = le - AVG_FRAMES;
            if (start <= 0)
                start = 0;
            int i = start;
            float left = 0.0F;
            float right = 0.0F;
            float top = 0.0F;
            float bottom = 0.0F;
            int c = 0;
            while (i < le) {
                FrameRecord fr = (FrameRecord) recentFaces.get(i);
                RectF b = fr.getNormalizedBox();
                left += b.left;
                right += b.right;
                top += b.top;
                bottom += b.bottom;
                c++;
                i++;
            }
            // right and left are swapped because getNormalizedBox mirrors x, so the returned box
            // has left ≤ right and a positive width. With c at zero every coordinate is NaN.
            return new RectF(right / (float) c, top / (float) c, left / (float) c, bottom / (float) c);
        }
    }

    /**
     * Builds one JSON document of frame records and session metadata, writes it as history.json
     * and returns it. strData is assigned before the write, so a write failure still returns the
     * JSON. A JSON error earlier returns the empty string.
     */
    public String dumpHistory() {
        String strData = "";

        // Both branches build the same JSON. They differ only in the source list and the directory
        // written to: eventHistory and faceDataDir, or recentFaces and baseDir.
        if (PassiveFaceDetectionActivity.keepTrainingData) {
            synchronized (eventHistory) {
                Log.d("FaceProcessor", "Dumping History of len=" + eventHistory.size());
                try {
                    JSONArray recs = new JSONArray();
                    for (int i = 0; i < eventHistory.size(); i++)
                        recs.put(((FrameRecord) eventHistory.get(i)).toJson());
                    String realOrSpoofLabel = "";
                    if (resultLabel == LivenessResult.Real)
                        realOrSpoofLabel = "real";
                    else if (resultLabel == LivenessResult.Spoof)
                        realOrSpoofLabel = "spoof";
                    else if (resultLabel == LivenessResult.Timeout)
                        realOrSpoofLabel = "timeout";

                    JSONObject o = new JSONObject();
                    o.put("events", recs);
                    o.put("realOrSpoofLabel", realOrSpoofLabel);
                    o.put("livenessModel", ClientState.getModelName());
                    o.put("sdkVersion", CommonUtils.getApplicationVersionName(activity));
                    o.put("liveThreshold",""+PassiveFaceDetectionActivity.realThreshold);
                    o.put("spoofThreshold",""+PassiveFaceDetectionActivity.spoofThreshold);
                    o.put("Login_ID",""+ ImageProcessingSDK.getInstance().getLoginID());
                    o.put("Company_ID",""+ImageProcessingSDK.getCompanyId());
                    o.put("Company_Name",""+ImageProcessingSDK.getCompanyName());
                    o.put("fd_showcase_user_email_id",""+ImageProcessingSDK.getFDShowCaseUserEmailId());
                    o.put("device_id", CommonUtils.getHardwareId(activity));
                    // Each configuration entry is stored as a top-level string. A key matching an
                    // earlier field such as "device_id" replaces that field.
                    Map<String, String> premData = ImageProcessingSDK.getInstance().getFaceCaptureConfiguration();
                    if(premData != null) {
                        Set<String> keySet = premData.keySet();
                        for(String key : keySet) {
                            String value = premData.get(key);
                            o.put(key, ""+value);
                        }
                    }
                    // A timed-out session gets no average. Other labels, including the empty one,
                    // keep it.
                    if(!realOrSpoofLabel.equalsIgnoreCase("timeout")) {
                        o.put("livelinessAverage", "" + livenessAverage);
                    }
                    // Coordinates are added only when both latitude and longitude are non-blank.
                    if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit())) {
                        o.put("latitude", "" + GPSCoordinate.getLatitudeInit());
                        o.put("longitude", "" + GPSCoordinate.getLongitudeInit());
                    }
                    strData = o.toString();
                    try (FileWriter file = new FileWriter(outputDir.faceDataDir + "/history.json")) {
                        file.write(o.toString());
                        file.flush();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            synchronized (recentFaces) {
                Log.d("FaceProcessor", "Dumping History of len=" + recentFaces.size());
                try {
                    JSONArray recs = new JSONArray();
                    for (int i = 0; i < recentFaces.size(); i++)
                        recs.put(((FrameRecord) recentFaces.get(i)).toJson());
                    String realOrSpoofLabel = "";
                    if (resultLabel == LivenessResult.Real)
                        realOrSpoofLabel = "real";
                    else if (resultLabel == LivenessResult.Spoof)
                        realOrSpoofLabel = "spoof";
                    else if (resultLabel == LivenessResult.Timeout)
                        realOrSpoofLabel = "timeout";

                    JSONObject o = new JSONObject();
                    o.put("events", recs);
                    o.put("realOrSpoofLabel", realOrSpoofLabel);
                    o.put("livenessModel", ClientState.getModelName());
                    o.put("sdkVersion", CommonUtils.getApplicationVersionName(activity));
                    o.put("liveThreshold",""+PassiveFaceDetectionActivity.realThreshold);
                    o.put("spoofThreshold",""+PassiveFaceDetectionActivity.spoofThreshold);
                    o.put("Login_ID",""+ ImageProcessingSDK.getInstance().getLoginID());
                    o.put("Company_ID",""+ImageProcessingSDK.getCompanyId());
                    o.put("Company_Name",""+ImageProcessingSDK.getCompanyName());
                    o.put("fd_showcase_user_email_id",""+ImageProcessingSDK.getFDShowCaseUserEmailId());
                    o.put("device_id", CommonUtils.getHardwareId(activity));
                    Map<String, String> premData = ImageProcessingSDK.getInstance().getFaceCaptureConfiguration();
                    if(premData != null) {
                        Set<String> keySet = premData.keySet();
                        for(String key : keySet) {
                            String value = premData.get(key);
                            o.put(key, ""+value);
                        }
                    }
                    if(!realOrSpoofLabel.equalsIgnoreCase("timeout")) {
                        o.put("livelinessAverage", "" + livenessAverage);
                    }
                    if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit())) {
                        o.put("latitude", "" + GPSCoordinate.getLatitudeInit());
                        o.put("longitude", "" + GPSCoordinate.getLongitudeInit());
                    }
                    strData = o.toString();
                    try (FileWriter file = new FileWriter(outputDir.baseDir + "/history.json")) {
                        file.write(o.toString());
                        file.flush();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return strData;
    }

    public void clearHistory() {
        // Only recentFaces is cleared. eventHistory and the files on disk remain.
        recentFaces.clear();
    }

    public void setResultLabel(LivenessResult resultLabel) {
        this.resultLabel = resultLabel;
    }

    public void setLivenessAverage(float livenessAverage) {
        this.livenessAverage = livenessAverage;
    }

    /**
     * Scores one recentFaces record, then averages the trailing window ending at index. When the
     * window is full and fully scored, it picks a best image and saves decoded image data. It
     * reports to the listener on every call until resultSaved is true.
     */
    @Override
    public void onAnalyzed(int index, float score) {
        Log.d("FACE_TIMING", "FACE_TIMING ::: onResultReady score: " + score);
        //don't process if already result is found
        if (!resultSaved) {
            try {
                synchronized (recentFaces) {
                    // Filled newest first while walking back from index, so element 0 is the
                    // record at index.
                    Vector selectedData = new Vector();

                    ((FrameRecord) recentFaces.elementAt(index)).setLivenessScore(score);
                    ((FrameRecord) recentFaces.elementAt(index)).setMaskScore(ClientState.maskScore);
                    ((FrameRecord) recentFaces.elementAt(index)).setFocusScore(secondaryDetector.focusScore);

                    // The window length is maxRetries, or fewer while the list is shorter. With
                    // maxRetries 3 and index 7, records 7, 6 and 5 are examined.
                    int range = Math.min(PassiveFaceDetectionActivity.maxRetries, recentFaces.size());

                    Log.d("FaceProcessor", "index: " + index + " liveness:" + score + " range: " + range + " history size: " + recentFaces.size());

                    int avgCount = 0;
                    float avgLiveness = 0;
                    // Walks backwards from index. Only records whose maskScore is below
                    // minLivenessScore are selected, and only positive scores count toward the
                    // average. Unscored records still hold -1 and are skipped.
                    for (int i = index; i > index - range && i >= 0; i--) {
                        if (((FrameRecord) recentFaces.elementAt(i)).maskScore < PassiveFaceDetectionActivity.minLivenessScore) {
                            selectedData.add(((FrameRecord) recentFaces.elementAt(i)));
                            float recordScore = ((FrameRecord) recentFaces.elementAt(i)).getLivenessScore();
                            if (recordScore > 0) {
                                avgLiveness += recordScore;
                                avgCount++;
                                ((FrameRecord) recentFaces.elementAt(i)).used = true;
                            }
                            Log.d("FaceProcessor", "Loop Data index: " + i + " liveness:" + recordScore + " history size: " + recentFaces.size() + " Current index :" + index + " avgLiveness:" + avgLiveness);
                        }
                    }

                    if (avgCount > 0)
                        avgLiveness = avgLiveness / avgCount;
                    if (range == PassiveFaceDetectionActivity.maxRetries)
                        Log.d("FaceProcessor", "onResultReady #### avg count: " + avgCount + " range: " + range);

                    Log.d("FaceProcessor", "onResultReady liveliness: " + score + " avg liveliness: " + avgLiveness + " count: " + avgCount + " hist size: " + recentFaces.size() + " range: " + range + " index: " + index);

                    boolean isSuccessfull = false;
                    String fileName = "";
                    Rect face_crop = null;

                    // The window holds at most range ≤ maxRetries records. Meeting both counts
                    // therefore means every record in a full window passed the mask test and has a
                    // positive liveness score.
                    if ((selectedData.size() >= PassiveFaceDetectionActivity.maxRetries) && (avgCount >= PassiveFaceDetectionActivity.maxRetries)) {
                        Log.d("FaceProcessor", "onResultReady image: count: " + avgCount + " avg: " + avgLiveness + " hist size: " + recentFaces.size());
                        isSuccessfull = true;
                        double maxEyeOpenness = 0;
                        // The newest and oldest selected records are skipped. With maxRetries 3
                        // only the middle record, index 6 in the example, can be chosen.
                        for (int i = 0; i < selectedData.size(); i++) {
                            if(i == 0 || i == (selectedData.size()-1))
                                continue;
                            FrameRecord frameRecord = (FrameRecord) selectedData.elementAt(i);
                            if (frameRecord != null && frameRecord.faces != null && frameRecord.faces.size() > 0) {
                                Face f = findLargestFace(frameRecord.faces);
                                //score from eye openness and we choose the one with maximum eye openness
                                if (f != null && ((double) f.getLeftEyeOpenProbability() > eyeOpenThreshold &&
                                        (double) f.getRightEyeOpenProbability() > eyeOpenThreshold)) {
                                    double openness = f.getLeftEyeOpenProbability() + f.getRightEyeOpenProbability();
                                    // Keeps the frame with the largest summed eye openness whose
                                    // own liveness reaches realThreshold. The strict comparison
                                    // lets ties keep the earlier, newer frame. If none qualify,
                                    // fileName stays empty and face_crop stays null.
                                    if ((openness > maxEyeOpenness) && (frameRecord.livenessScore >= PassiveFaceDetectionActivity.realThreshold)) {
                                        maxEyeOpenness = openness;
                                        // Same path that processFrame's background thread writes
                                        // for this record's timestamp.
                                        File imagefile = new File(outputDir.baseDir + "/" + frameRecord.timestamp + ".jpg");
                                        fileName = imagefile.getPath();
                                        face_crop = f.getBoundingBox();
                                    }
                                }
                            }
                        }
                    }

                    Log.d("Save File", "File path :" + fileName);

                    Log.d("FaceProcessor", "onResultReady ### history count: " + recentFaces.size());
                    // On success, decoding runs synchronously while recentFaces is locked.
                    // resultSaved is set only when the decoded data is non-empty.
                    if (isSuccessfull) {
                        String decodedData = new NativeChecker().decodeImage(fileName, SessionStore.loadDataValue(Idm.getContext()), PreferenceUtils.getPreference(Idm.getContext(), "previous_url", ""),Idm.getContext());
                        if (decodedData != null && !decodedData.isEmpty()) {
                            PreferenceUtils.setPreference(Idm.getActivity(), "FACE_IMAGE_DATA", decodedData);
                            resultSaved = true;
                        }
                    } else {
                        String fileName1 = fileName;
                        // Otherwise decoding runs on a new thread, and the preference write and
                        // resultSaved update are posted to the main looper.
                        new Thread(() -> {
                            String decodedData1 = new NativeChecker().decodeImage(fileName1, SessionStore.loadDataValue(Idm.getContext()), PreferenceUtils.getPreference(Idm.getContext(), "previous_url", ""), Idm.getContext());
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> {
                                //code to be executed on the main thread
                                System.out.println("image data: " + decodedData1);
                                if (decodedData1 != null && !decodedData1.isEmpty()) {
                                    PreferenceUtils.setPreference(Idm.getActivity(), "FACE_IMAGE_DATA", decodedData1);
                                    resultSaved = true;
                                }
                            });
                        }).start();
                    }

                    // Called while recentFaces is locked. score is this frame's own result, and
                    // avgLiveness is 0 when nothing in the window was counted.
                    listener.onResult(score, avgLiveness, fileName, face_crop, isSuccessfull, ClientState.maskScore, secondaryDetector.focusScore);
                }
            } catch (Exception e) {
                Log.d("FaceProcessor", "onResultReady ### exception: " + e);
            }
        }
    }

    /**
     * Acts only once the state chain has finished, which PredictionState never reaches. It stops
     * both workers, writes the history and notifies the listener.
     */
    @Override
    public void onIdle() {
        if (currentState.state == SessionState.Finished) {
            secondaryWorker.setRunning(false);
            primaryWorker.setRunning(false);
            dumpHistory();
            listener.onSessionEnd();
        }
    }

    /**
     * Uses minFaceAreaRatio as its oval margin. super.nextState keeps insideFrames and the oval
     * flags current, but its successor is discarded, so this state stays current for the whole
     * session with state Running.
     */
    public class PredictionState extends OvalFitState {

        public PredictionState() {
            super(PassiveFaceDetectionActivity.minFaceAreaRatio);
        }

        @Override
        public FaceState nextState(Face detectedFace) {
            super.nextState(detectedFace);
            return this;
        }

    }

    /**
     * Advances the state chain, then runs two independent recording paths: training data into
     * eventHistory, and in-oval frames into recentFaces. Each path writes a face crop and a full
     * JPEG, then queues the image for its worker. It updates the margin for the next frame last.
     */
    public void processFrame(InputImage input, List faces, FaceAnalyzer faceAnalyzer, Bitmap fullBitmap) {
        // Nothing is done once the session has finished or before a state exists.
        if (faces==null || this.currentState==null || this.currentState.state==SessionState.Finished)
            return;
        Bitmap cropedBitmap = fullBitmap;

        frameWidth = cropedBitmap.getWidth();
        frameHeight =  cropedBitmap.getHeight();
        // With a 480x640 frame and margins 0.05 and 0.1, the crop starts at (24, 64) and is
        // 432x512. frameWidth and frameHeight keep the uncropped size.
        if(cropFace && horizontalMargin < 0.15) {
            int left = (int) (horizontalMargin * frameWidth);
            int top = (int) (verticalMargin * frameHeight);
            int width =  (int) (frameWidth - horizontalMargin * frameWidth * 2.0);
            int height = (int) (frameHeight - verticalMargin * frameHeight * 2.0);
            cropedBitmap = Bitmap.createBitmap(cropedBitmap, left, top, width, height);
        }

        // The state advances before the checks below, so the oval flags they read describe this
        // frame whenever nextState ran isInsideOval.
        Face largestFace = findLargestFace(faces);
        currentState = currentState.nextState(largestFace);

        // Pose acceptance and brightness come from the analyzer's evaluation of this frame.
        frameAccepted = faceAnalyzer.checkFacePose(faces);

        if (!faceAnalyzer.brightnessOk) {
            frameUsable = false;

        }else {
            frameUsable = true;
        }

        boolean faceTooDark = faceAnalyzer.tooDark;

        // The training-data path is independent of the oval check. It needs both flags, a face
        // with both eye probabilities present and above the threshold, and a usable, accepted,
        // not-too-dark frame.
        if (historyEnabled && PassiveFaceDetectionActivity.keepTrainingData && largestFace != null && largestFace.getLeftEyeOpenProbability() != null && largestFace.getRightEyeOpenProbability() != null &&
                (largestFace.getLeftEyeOpenProbability() > eyeOpenThreshold) && (largestFace.getRightEyeOpenProbability() > eyeOpenThreshold) &&
                frameUsable && frameAccepted && !faceTooDark) {
            // Captured now, before the record is queued, and stored as the record's used flag
            // after submission.
            boolean isInsideOvalAndCoverageIsSuff = (allInsideOval && coverageSufficient);
            int index;
            long timestamp;

            // Appending and reading the index under the same lock keeps the index equal to the
            // record's position for onAnalyzedFast.
            synchronized (eventHistory) {
                eventHistory.add(new FrameRecord(faces, currentState));
                index = eventHistory.size() - 1;
                timestamp = ((FrameRecord) eventHistory.lastElement()).timestamp;
            }


            File faceFile = new File(outputDir.faceDataDir + "/" + timestamp + "-facecrop.jpg");
            try (FileOutputStream jpgFile = new FileOutputStream(faceFile);) {
                Rect faceBox = largestFace.getBoundingBox();

                Log.d("FaceProcessor", faceBox.left + ", " + faceBox.top + " : " + faceBox.width() +
                        "x" + faceBox.height() + " | " + fullBitmap.getWidth() + "x" + fullBitmap.getHeight());
                // Changing left or top shrinks the box, because Rect width and height are measured
                // from right and bottom. A box from -20 to 200 becomes 0 to 200 with width 200. A
                // box from 400 to 520 in a 480-wide bitmap keeps width 120, which is cut to 80
                // below.
                faceBox.left = Math.max(faceBox.left, 0);
                faceBox.top = Math.max(faceBox.top, 0);

                Bitmap croppedBmp = Bitmap.createBitmap(fullBitmap,
                        faceBox.left,faceBox.top,
                        faceBox.left + faceBox.width() > fullBitmap.getWidth() ? fullBitmap.getWidth() - Math.max(faceBox.left, 0) : faceBox.width(),
                        faceBox.top + faceBox.height() > fullBitmap.getHeight() ? fullBitmap.getHeight() - Math.max(faceBox.top, 0) : faceBox.height());
                croppedBmp.compress(Bitmap.CompressFormat.JPEG, 100, jpgFile);
            } catch (IOException e) {
            }

            File imagefile = new File(outputDir.faceDataDir + "/" + timestamp + ".jpg");

            try (FileOutputStream jpgFile = new FileOutputStream(imagefile);) {
                cropedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpgFile);

                // The full image is submitted only after its JPEG has been written through the
                // enclosing stream.
                primaryWorker.submitFrame(imagefile.getPath(), index);
                ((FrameRecord) eventHistory.elementAt(index)).used = isInsideOvalAndCoverageIsSuff;
            } catch (IOException e) {
            }
        }

        // Uses the flags set by isInsideOval during nextState. During warmup they still hold
        // earlier values.
        if (allInsideOval && coverageSufficient) {
            Log.d("FaceProcessor", "FaceProcessor.processFaceFrame face INSIDE oval");
            if (largestFace != null) {
                if (secondaryDetector.maskScore > PassiveFaceDetectionActivity.minLivenessScore) {
                    maskDetected = true;
                }else {
                    maskDetected = false;
                }

                // Stored for display callers. Mask and focus values come from the detector's most
                // recent analysis.
                latestMaskScore = ClientState.maskScore;
                latestFocusScore = secondaryDetector.focusScore;

                // A focus score of exactly 0.0 also counts as in focus.
                if (PassiveFaceDetectionActivity.isFocused(secondaryDetector.focusScore) || secondaryDetector.focusScore == 0.0)
                    outOfFocus = false;
                else
                    outOfFocus = true;
                // frames are only kept while both eyes are open

                if (largestFace.getLeftEyeOpenProbability() != null && largestFace.getRightEyeOpenProbability() != null) {
                    if ((largestFace.getLeftEyeOpenProbability() > eyeOpenThreshold) && (largestFace.getRightEyeOpenProbability() > eyeOpenThreshold)) {
                        eyesOpen = true;

                        // Gating uses the analyzer's too-dark flag, not the focus-based outOfFocus
                        // set above.
                        if (frameUsable && frameAccepted && !faceTooDark) {
                            Log.d("FaceProcessor", "FaceProcessor.processFaceFrame face ADDED in history");
                            int index;
                            long timestamp;
                            // Same indexing rule as eventHistory: the index is the new record's
                            // position, later reported by secondaryWorker to onAnalyzed.
                            synchronized (recentFaces) {
                                recentFaces.add(new FrameRecord(faces, currentState));
                                index = recentFaces.size() - 1;
                                timestamp = ((FrameRecord) recentFaces.lastElement()).timestamp;
                            }

                            File faceFile = new File(outputDir.baseDir + "/" + timestamp + "-facecrop.jpg");

                            try (FileOutputStream jpgFile = new FileOutputStream(faceFile);) {
                                Rect faceBox = largestFace.getBoundingBox();
                                Log.d("FaceProcessor", faceBox.left + ", " + faceBox.top + " : " + faceBox.width() +
                                        "x" + faceBox.height() + " | " + fullBitmap.getWidth() + "x" + fullBitmap.getHeight());
                                faceBox.left = Math.max(faceBox.left, 0);
                                faceBox.top = Math.max(faceBox.top, 0);

                                Bitmap croppedBmp = Bitmap.createBitmap(fullBitmap,
                                        faceBox.left,faceBox.top,
                                        faceBox.left + faceBox.width() > fullBitmap.getWidth() ? fullBitmap.getWidth() - Math.max(faceBox.left, 0) : faceBox.width(),
                                        faceBox.top + faceBox.height() > fullBitmap.getHeight() ? fullBitmap.getHeight() - Math.max(faceBox.top, 0) : faceBox.height());
                                croppedBmp.compress(Bitmap.CompressFormat.JPEG, 100, jpgFile);
                            } catch (IOException e) {
                            }

                            // Copied into an effectively final local so the lambda can capture it.
                            Bitmap finalCropedBitmap = cropedBitmap;
                            // The image is saved first and submitted after, so secondaryWorker
                            // only gets a path once saveBitmapWithExif has returned.
                            new Thread(() -> {
                                String imagePath = outputDir.baseDir + "/" + timestamp + ".jpg";
                                new NativeChecker().saveBitmapWithExif(finalCropedBitmap, ImageUtils2.sizeLimit, imagePath, Idm.getContext(), SessionStore.loadDataValue(Idm.getContext()),
                                        PreferenceUtils.getPreference(Idm.getContext(), "previous_url", ""));
                                secondaryWorker.submitFrame(imagePath, index);
                            }).start();
                        }
                    } else {
                        eyesOpen = false;
                    }
                }
            }
        } else {
            Log.d("FaceProcessor", "FaceProcessor.processFaceFrame face NOT-INSIDE oval");
        }

        // During warmup the margin keeps its current value.
        if (this.currentState.state == SessionState.Init)
            return;
        if (this.currentState.state != SessionState.Finished) {
            // Every state shown with Running status is an OvalFitState or a subclass, so this cast
            // holds.
            this.horizontalMargin = ((OvalFitState) this.currentState).ovalMargin;
        }
    }

    /**
     * Stores the primary worker's score on the eventHistory record at index, read later when
     * dumpHistory serializes that list.
     */
    @Override
    public void onAnalyzedFast(int index, float score) {
        Log.d("FACE_TIMING", "FACE_TIMING ::: onResultReadyForFaceData score: " + score);
        ((FrameRecord) eventHistory.elementAt(index)).setLivenessScore(score);
    }

    /**
     * Compares bounding-box areas. The strict comparison keeps the earlier face on ties, and a
     * null or empty list gives null.
     */
    protected Face findLargestFace(List faces) {
        Face largestFace = null;

        if (faces != null && faces.size() > 0) {
            largestFace = (Face) faces.get(0);

            for (Object z : faces) {
                Face f = (Face) z;

                if (f.getBoundingBox().width() * f.getBoundingBox().height() > largestFace.getBoundingBox().width() * largestFace.getBoundingBox().height()) {
                    largestFace = f;
                }
            }
        }
        return largestFace;
    }
}
