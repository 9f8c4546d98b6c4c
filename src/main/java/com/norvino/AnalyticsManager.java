/*
 * Queues analytics events in a local Room database and uploads them in batches of up to ten to a
 * server whose address is derived from a stored URL. Every public log method supplies a fixed
 * event name and calls logEvent, which builds an entity on a single-thread executor, inserts it,
 * and schedules flushEvents once ten rows are stored or a FinalSubmit arrives. flushEvents, also
 * called by the periodic worker, reads all rows, checks the access token through ensureValidToken,
 * posts each batch with bounded retries and deletes the rows it sent or gave up on. Database work
 * in both tasks runs under one static lock, so inserts and flushes never interleave.
 */
package com.norvino;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.room.Room;

import com.gte.engine.GteEngineCreateTokenForIDTask;
import com.gte.engine.IDGteEngineTokenInfo;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.PreferenceUtils;
import com.belralor.com.FormKeyManager;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AnalyticsManager {
    /**
     * Shared singleton; only the synchronized getInstance methods read or replace it.
     */
    private static AnalyticsManager instance;
    /**
     * Static, so tasks from an old and a replacing instance, each with its own executor, still
     * take turns on the database.
     */
    private static final Object lock = new Object();
    private final AnalyticsDatabase db;
    private final AnalyticsEventDao dao;

    private final Context appContext;
    /**
     * One worker thread runs every log and flush task in submission order, so a blocking upload or
     * a backoff sleep delays all events queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AnalyticsApi api;
    /**
     * Serves both as the stored-row count that triggers a flush and as the most events sent in one
     * request.
     */
    private final int maxBatchSize = 10;

    /**
     * Replacement host labels for getUploadURL: a stored URL with "kyc" maps to the first, one
     * with "demo", "uat" or "lab" to the second.
     */
    private String prodk8s = "prodk8s";
    private String demok8s = "demok8s";

    /**
     * Appended after the host; its trailing slash keeps the result valid as a Retrofit base URL,
     * which must end in "/".
     */
    private String uploadEndPoint = "gtewrapper/";

    public static synchronized AnalyticsManager getInstance(Context context) {
        return getInstance(context, false);
    }

    /**
     * A true flag always builds a fresh manager and replaces the stored one; since the base URL is
     * fixed in the constructor, this is the only shown way to pick up a changed stored URL, while
     * callers holding the old instance keep its executor and URL.
     */
    public static synchronized AnalyticsManager getInstance(Context context, boolean setTestEndPoint) {
        if (instance == null || setTestEndPoint) {
            instance = new AnalyticsManager(context);
        }
        return instance;
    }

    private AnalyticsManager(Context context) {
        appContext = context.getApplicationContext();
        // Every dao call below runs inside executor tasks, as Room rejects main-thread queries
        // unless the builder allows them, which this one does not.
        db = Room.databaseBuilder(appContext, AnalyticsDatabase.class, "analytics.db").build();
        dao = db.analyticsEventDao();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getUploadURL())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        api = retrofit.create(AnalyticsApi.class);
    }


    private String getUploadURL() {
        String previousUrl = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "");
        // The stored URL must contain "com/": with the empty default or any URL lacking it,
        // indexOf gives -1 and substring throws, so construction fails.
        String mainHost = previousUrl.substring(0, previousUrl.indexOf("com/")) + "com/";

        String host = mainHost;
        // String.replace swaps every occurrence, so a "kyc" anywhere in the kept host part changes
        // too.
        if (mainHost.contains("kyc")) {
            host = host.replace("kyc", prodk8s);
        } else {
            // The three replacements run in sequence, each on the previous result; a host with
            // none of the labels is used unchanged.
            host = host.replace("demo", demok8s)
                    .replace("uat", demok8s)
                    .replace("lab", demok8s);
        }

        return host + uploadEndPoint;
    }

    /**
     * Captures the arguments in a task and returns at once; device, app and login details are read
     * when the task runs, not when the call is made.
     */
    private void logEvent(String eventName, AnalyticsEventStatus eventStatus, String eventDescriptionName, Map<String, String> eventData) {
        executor.execute(() -> {
            synchronized (lock) {
                AnalyticsEventEntity event = new AnalyticsEventEntity();
                event.setCorrelationId(FormKeyManager.getFormKey());
                event.setEventName(eventName);
                event.setEventTime(String.valueOf(System.currentTimeMillis()));
                event.setAppVersion(CommonUtils.getApplicationVersionName(Idm.getContext()));
                event.setDeviceId(CommonUtils.getHardwareId(Idm.getContext()));
                event.setDeviceModel(android.os.Build.MODEL);
                event.setOsVersion(Build.VERSION.RELEASE);
                event.setPlatform("Android");
                event.setLoginId(ImageProcessingSDK.getInstance().getLoginID());
                event.setFormKey(FormKeyManager.getOrCreateFormKeyV3());
                event.setEventStatus(eventStatus.getValue());
                // The description key is written first, so an eventData entry named
                // "eventDescription" overwrites it.
                Map<String, String> tempEventData = new HashMap<>();
                if (!TextUtils.isEmpty(eventDescriptionName)) {
                    tempEventData.put("eventDescription", eventDescriptionName);
                }
                if (eventData != null) {
                    for (Map.Entry<String, String> entry : eventData.entrySet()) {
                        // String.valueOf turns a null value into the text "null" rather than
                        // dropping the entry.
                        tempEventData.put(entry.getKey(), String.valueOf(entry.getValue()));
                        // A "loginID" entry both stays in the data map and replaces the login id
                        // read from the SDK instance above.
                        if ("loginID".equals(entry.getKey())) {
                            event.setLoginId(String.valueOf(entry.getValue()));
                        }
                    }
                }
                event.setEventData(tempEventData);

                // The insert runs in this task, so it precedes any task queued after this call.
                // A FinalSubmit event triggers a flush however few rows are stored.
                dao.insertEvent(event);
                // The count is read after the insert, so with nine rows already stored the tenth
                // event triggers the flush; flushEvents only enqueues a task behind any log tasks
                // already waiting, and their events are uploaded with it.
                if (dao.getEventCount() >= maxBatchSize || AnalyticsEvents.EVENT_FINAL_SUBMIT.equals(eventName)) {
                    flushEvents();
                }
            }
        });
    }

    /**
     * Posts every stored event in slices of maxBatchSize; a slice's rows are deleted on a 2xx
     * response or after three network failures, while a non-2xx status, an empty token or any
     * other exception leaves them for a later flush.
     */
    public void flushEvents() {
        executor.execute(() -> {
            synchronized (lock) {
                List<AnalyticsEventEntity> allEvents = dao.getAllEvents();
                // With nothing stored there is no token check and no request.
                if (allEvents.isEmpty()) return;

                // Example: 23 rows give slices [0,10), [10,20) and [20,23), each sent in its own
                // request.
                for (int i = 0; i < allEvents.size(); i += maxBatchSize) {
                    int end = Math.min(i + maxBatchSize, allEvents.size());
                    List<AnalyticsEventEntity> batchSubList = allEvents.subList(i, end);
                    // subList is a view on allEvents; this copy is both what the request is built
                    // from and what deleteEvents later receives.
                    List<AnalyticsEventEntity> finalBatch = new ArrayList<>(batchSubList); // snapshot copy

                    EventLogRequest requestBody = new EventLogRequest();
                    List<AnalyticsEventEntity> eventEntityList = new ArrayList<>();
                    for (AnalyticsEventEntity event : finalBatch) {
                        // Each event goes into the body as a fresh entity holding only the twelve
                        // fields set in getAnalyticsEventData.
                        eventEntityList.add(AnalyticsManager.getAnalyticsEventData(event));
                    }
                    requestBody.setEvents(eventEntityList);

                    int retries = 0;
                    final int MAX_RETRIES = 3;
                    long backoffMillis = 5000;

                    // Runs once per slice, so the token is checked again before each request of a
                    // long flush; the retries below reuse the token read next.
                    ensureValidToken();
                    String accessToken = IDGteEngineTokenInfo.getInstance(Idm.getContext()).getAccessToken();

                    while (retries < MAX_RETRIES) {
                        try {
                            // An empty token counts as handled: nothing is sent, the loop breaks
                            // and the rows stay stored.
                            if (!TextUtils.isEmpty(accessToken)) {
                                Response<ResponseBody> response = api.sendEvents("Bearer " + accessToken, requestBody).execute();
                                if (response.isSuccessful()) {
                                    String message = response.message();
                                    // Only the log text depends on this check; both branches go on
                                    // to delete the batch.
                                    if(response.body() == null || message.contains("response")) {
                                        Log.d("AnalyticsManager", "Server returned no body");
                                    } else {
                                        Log.d("AnalyticsManager", "Server returned body: " + response.body().string());
                                    }
                                    dao.deleteEvents(finalBatch);
                                } else {
                                    // A non-2xx status is not retried; the break below leaves the
                                    // rows for the next flush.
                                    Log.e("AnalyticsManager", "Flush failed: " + response.code());
                                }
                            } else {
                                Log.w("AnalyticsManager", "Access token is empty — skipping batch");
                            }
                            break; // success or handled
                        } catch (SocketTimeoutException | ConnectException e) {
                            // Only timeouts and refused connections are retried. Trace: sleeps of
                            // 5000, 10000 and 20000 ms follow the three failures, after which
                            // retries is 3 and the loop ends.
                            retries++;
                            Log.w("AnalyticsManager", "Network timeout — retrying (" + retries + "/" + MAX_RETRIES + ")", e);
                            try {
                                Thread.sleep(backoffMillis);
                                backoffMillis *= 2; // exponential backoff
                            } catch (InterruptedException ie) {
                                // Restoring the interrupt flag lets later code on this thread see
                                // the interruption; the loop then stops early.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        } catch (Exception e) {
                            // Any other failure, including one thrown while reading the body
                            // before the delete, stops retrying and keeps the rows.
                            Log.e("AnalyticsManager", "Error flushing events", e);
                            break;
                        }
                    }

                    // Drop batch if retries exhausted
                    if (retries == MAX_RETRIES) {
                        // Three network failures discard the slice's rows; an interrupt during the
                        // third backoff also reaches here since retries is already 3, while an
                        // earlier interrupt keeps them.
                        dao.deleteEvents(finalBatch);
                    }
                }
            }
        });
    }

    /**
     * Builds a new entity with the twelve fields the request sends; any field not set here keeps
     * its default.
     */
    private static AnalyticsEventEntity getAnalyticsEventData(AnalyticsEventEntity event) {
        AnalyticsEventEntity analyticsEventEntity = new AnalyticsEventEntity();
        analyticsEventEntity.setCorrelationId(event.getCorrelationId());
        analyticsEventEntity.setEventName(event.getEventName());
        analyticsEventEntity.setEventTime(event.getEventTime());
        analyticsEventEntity.setDeviceId(event.getDeviceId());
        analyticsEventEntity.setDeviceModel(event.getDeviceModel());
        analyticsEventEntity.setOsVersion(event.getOsVersion());
        analyticsEventEntity.setAppVersion(event.getAppVersion());
        analyticsEventEntity.setPlatform(event.getPlatform());
        analyticsEventEntity.setLoginId(event.getLoginId());
        analyticsEventEntity.setFormKey(event.getFormKey());
        analyticsEventEntity.setEventStatus(event.getEventStatus());
        analyticsEventEntity.setEventData(event.getEventData());
        return analyticsEventEntity;
    }

    /**
     * Picks "KYC" when the stored URL contains "kyc", otherwise "DEMO", then requests a new token
     * if the stored one was made for the other environment or has no expiry, and a refresh if its
     * expiry is past; a matching, unexpired token needs no call.
     */
    private void ensureValidToken() {
        Calendar calendar = Calendar.getInstance();
        IDGteEngineTokenInfo tokenInfo = IDGteEngineTokenInfo.getInstance(Idm.getContext());
        String environment = "DEMO";
        String previousTestUrl = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "");
        if (previousTestUrl.contains("kyc")) {
            environment = "KYC";
        }
        if (!environment.equals(tokenInfo.getTokenCreatedEnvironment())) {
            GteEngineCreateTokenForIDTask.createTokenRequest(Idm.getContext(), environment);
        } else {
            if (TextUtils.isEmpty(tokenInfo.getExpiresIn()) || tokenInfo.getExpiresTimeCal() == null) {
                GteEngineCreateTokenForIDTask.createTokenRequest(Idm.getContext(), environment);
            } else {
                long currentTimeInMillis = calendar.getTimeInMillis();
                long expireTimeInMillis = tokenInfo.getExpiresTimeCal().getTimeInMillis();
                // Only a time strictly after expiry triggers a refresh; at the exact expiry
                // millisecond the stored token is still used.
                if (currentTimeInMillis > expireTimeInMillis) {
                    GteEngineCreateTokenForIDTask.refreshTokenRequest(Idm.getContext(), environment);
                }
            }
        }
    }

    //Final Submit
    // Events Description :
    // FINAL_SUBMIT_API_CALLED: "Server Request API Called"
    public void logFinalSubmitEvent(AnalyticsEventStatus eventStatus, AnalyticsEvents.FinalSubmitEventDescription eventDescription, Map<String, String> eventData) {
        // A null description stores no "eventDescription" entry, because logEvent skips empty
        // names.
        String name = eventDescription != null ? eventDescription.getEventDescriptionName() : null;
        logEvent(AnalyticsEvents.EVENT_FINAL_SUBMIT, eventStatus, name, eventData);
    }

    //ID Capture
    // Events Description :
    // ID_CAPTURE_API_CALLED: "IDCapture Method/API Called"
    // INSTRUCTION_SCREEN_SHOWN: "InstructionScreen Shown"
    // INSTRUCTION_SCREEN_CONTINUE: "InstructionScreen Continue Button Pressed"
    // CAMERA_SCREEN_OPEN: "Camera Screen Open"
    // CANCEL_BUTTON_PRESSED: "Cancel Button Pressed"
    // REAL_ID_CAPTURED: "Real ID Captured"
    // SPOOF_ID_DETECTED: "Spoof ID Detected"
    // PREVIEW_SCREEN_OPEN: "Preview Screen Open"
    // PREVIEW_SCREEN_RETRY: "Preview Screen Retry Button Pressed"
    // PREVIEW_SCREEN_RIGHT_TICK: "Preview Screen RightTick Button Pressed"
    // ID_DETECTED: "ID Detected"
    // ID_IN_FOCUS: "ID inFocus"
    // MRZ_DETECTED: "MRZ Detected"
    // BARCODE_DETECTED: "Barcode Detected"
    // ID_TYPE_DETECTED: "ID Front/Back/Passport Detected"
    // FACE_DETECTED: "Face Detected"
    // GLARE_DETECTED: "Glare Detected"
    // FINGER_DETECTED: "Finger Detected"
    // INITIALIZATION_REQUIRED: "Initialization Required"
    public void logIDCaptureEvent(AnalyticsEventStatus eventStatus, AnalyticsEvents.IDCaptureEventDescription eventDescription, Map<String, String> eventData) {
        String name = eventDescription != null ? eventDescription.getEventDescriptionName() : null;
        logEvent(AnalyticsEvents.EVENT_NAME_ID_CAPTURE, eventStatus, name, eventData);
    }

    // SDK Initialization
    public void logSDKInitEvent(AnalyticsEventStatus eventStatus, Map<String, String> eventData) {
        // Takes no description, so the stored data holds only eventData's entries.
        logEvent(AnalyticsEvents.EVENT_NAME_SDK_INITIALIZATION, eventStatus, null, eventData);
    }

    // Selfie
    // Events Description:
    // SELFIE_CAPTURE_API_CALLED: "SelfieCapture Method/API Called"
    // INSTRUCTION_SCREEN_SHOWN: "InstructionScreen Shown"
    // INSTRUCTION_SCREEN_CONTINUE: "InstructionScreen Continue Button Pressed"
    // CAMERA_SCREEN_OPEN: "Camera Screen Open"
    // CANCEL_BUTTON_PRESSED: "Cancel Button Pressed"
    // LIVE_FACE_CAPTURED: "LiveFace Captured"
    // SPOOF_DETECTED: "Spoof Detected"
    // PREVIEW_SCREEN_OPEN: "Preview Screen Open"
    // PREVIEW_SCREEN_RETRY: "Preview Screen Retry Button Pressed"
    // PREVIEW_SCREEN_RIGHT_TICK: "Preview Screen RightTick Button Pressed"
    // FACE_DETECTED: "Face Detected"
    // FACE_IN_FOCUS: "Face inFocus"
    // GLARE_DETECTED: "Glare Detected"
    // FINGER_DETECTED: "Finger Detected"
    // EYE_OPEN_CLOSE_DETECTED: "Eye Open/Close Detected"
    public void logSelfieCaptureEvent(AnalyticsEventStatus eventStatus, AnalyticsEvents.SelfieCaptureEventDescription eventDescription, Map<String, String> eventData) {
        String name = eventDescription != null ? eventDescription.getEventDescriptionName() : null;
        logEvent(AnalyticsEvents.EVENT_SELFIE_CAPTURE, eventStatus, name, eventData);
    }

    // Download events
    // Download Public Key
    // EVENT_DOWNLOAD_PUBLIC_KEYS: "PublicKeysDownload"
    public void logModelDownloadPublicKey(AnalyticsEventStatus eventStatus, Map<String, String> eventData) {
        // Each download logger below passes a fixed event name and no description, so eventData
        // carries all of its detail.
        logEvent(AnalyticsEvents.EVENT_DOWNLOAD_PUBLIC_KEYS, eventStatus, null, eventData);
    }

    // Download Search Company Template
    // EVENT_DOWNLOAD_SEARCH_COMPANY_TEMPLATE: "SearchCompanyTemplateDownload"
    public void logDownloadSearchCompanyTemplate(AnalyticsEventStatus eventStatus, Map<String, String> eventData) {
        logEvent(AnalyticsEvents.EVENT_DOWNLOAD_SEARCH_COMPANY_TEMPLATE, eventStatus, null, eventData);
    }

    // Download XSLT Template
    // EVENT_DOWNLOAD_TEMPLATE: "XSLTDownload"
    public void logDownloadTemplate(AnalyticsEventStatus eventStatus, Map<String, String> eventData) {
        logEvent(AnalyticsEvents.EVENT_DOWNLOAD_TEMPLATE, eventStatus, null, eventData);
    }

    // Download Model IdFocus
    // EVENT_MODEL_DOWNLOAD_ID_FOCUS: "ModelDownload_IdFocus"
    public void logModelDownloadIdFocusEvent(AnalyticsEventStatus eventStatus, Map<String, String> eventData) {
        logEvent(AnalyticsEvents.EVENT_MODEL_DOWNLOAD_ID_FOCUS, eventStatus, null, eventData);
    }

    // Download Model Id Doc Detection
    // EVENT_MODEL_DOWNLOAD_ID_DOC_DETECTION: "ModelDownload_IdDocDetection"
    public void logModelDownloadIdDocDetectionEvent(AnalyticsEventStatus eventStatus, Map<String, String> eventData) {
        logEvent(AnalyticsEvents.EVENT_MODEL_DOWNLOAD_ID_DOC_DETECTION, eventStatus, null, eventData);
    }

    // Download Model Id Realness
    // EVENT_MODEL_DOWNLOAD_ID_REALNESS: "ModelDownload_IdRealness"
    public void logModelDownloadIdRealnessEvent(AnalyticsEventStatus eventStatus, Map<String, String> eventData) {
        logEvent(AnalyticsEvents.EVENT_MODEL_DOWNLOAD_ID_REALNESS, eventStatus, null, eventData);
    }

    // Download Model Face Focus
    // EVENT_MODEL_DOWNLOAD_FACE_FOCUS: "ModelDownload_FaceFocus"
    public void logModelDownloadFaceFocusEvent(AnalyticsEventStatus eventStatus, Map<String, String> eventData) {
        logEvent(AnalyticsEvents.EVENT_MODEL_DOWNLOAD_FACE_FOCUS, eventStatus, null, eventData);
    }

    // Download Model Face Liveness
    // EVENT_MODEL_DOWNLOAD_FACE_LIVENESS: "ModelDownload_FaceLiveness"
    public void logModelDownloadFaceLivenessEvent(AnalyticsEventStatus eventStatus, Map<String, String> eventData) {
        logEvent(AnalyticsEvents.EVENT_MODEL_DOWNLOAD_FACE_LIVENESS, eventStatus, null, eventData);
    }

    // Download Model Face Mask
    // EVENT_MODEL_DOWNLOAD_FACE_MASK: "ModelDownload_FaceMask"
    public void logModelDownloadFaceMaskEvent(AnalyticsEventStatus eventStatus, Map<String, String> eventData) {
        logEvent(AnalyticsEvents.EVENT_MODEL_DOWNLOAD_FACE_MASK, eventStatus, null, eventData);
    }

    // Download Model Fingerprint
    // EVENT_MODEL_DOWNLOAD_FINGERPRINT: "ModelDownload_FingerPrint"
    public void logModelDownloadFingerprintEvent(AnalyticsEventStatus eventStatus, Map<String, String> eventData) {
        logEvent(AnalyticsEvents.EVENT_MODEL_DOWNLOAD_FINGERPRINT, eventStatus, null, eventData);
    }
}
