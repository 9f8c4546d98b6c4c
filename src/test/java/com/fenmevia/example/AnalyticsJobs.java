/*
 * Runs one named job against a local VerificationServer and prints what happened as lines starting
 * with "RESULT". run returns false for unknown names. Otherwise it starts the server, points the
 * SDK's PREVIOUS_URL preference at it and runs the job, stopping the server in finally. The
 * analytics jobs wait until the server's engine has recorded an event. The token job creates and
 * refreshes an access token, and the upload job copies the inputs into a session folder and
 * uploads it. Every other name goes to downloadModel, and every engine event and gateway call is
 * printed at the end.
 */
package com.fenmevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.belralor.com.FaceFocusModelDownloader;
import com.belralor.com.FaceLivenessModelDownloadTask;
import com.belralor.com.FaceMaskModelDownloadTask;
import com.belralor.com.IdModelDownloadTask;
import com.belralor.com.ModelDownloadTask;
import com.belralor.com.ModelDownloadTask2;
import com.belralor.com.ModelDownloadTask3;
import com.belralor.com.SaveOptions;
import com.belralor.com.SessionStore;
import com.fenmevia.appit.Constants;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.SDKHandler;
import com.fenmevia.utils.PreferenceUtils;
import com.gte.engine.GteEngineCreateTokenForIDTask;
import com.gte.engine.GteEngineUploadIDZipTask;
import com.gte.engine.IDGteEngineTokenInfo;
import com.norvino.AnalyticsEventStatus;
import com.norvino.AnalyticsEvents;
import com.norvino.AnalyticsManager;
import com.norvino.AnalyticsWorkerManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.server.GteEngineStandIn;
import standin.server.VerificationServer;

/**
 * Analytics, engine gateway and model download jobs, against the stand-in server:
 * AnalyticsEvent, AnalyticsWorker, GteEngineToken, GteEngineUploadIDZip (inputs: the session's
 * files), and one job per model download task by its class name (ModelDownloadTask,
 * ModelDownloadTask2, ModelDownloadTask3, IdModelDownloadTask, FaceLivenessModelDownloadTask,
 * FaceMaskModelDownloadTask, FaceFocusModelDownloader; input: the plain .tflite model the server
 * serves, a minimal test model by default).
 */
public class AnalyticsJobs {
    /**
     * KEY is both stored as the session's unique key and passed to each download task, so the two
     * always agree.
     */
    private static final String KEY = "UNIQUE_KEY_ID_6063_20251127022450";

    public static boolean run(String job, List<String> inputs) throws Exception {
        // The first switch only checks the name, so no server is started for an unknown job. A
        // known job returns true unless an exception escapes.
        switch (job) {
            case "AnalyticsEvent":
            case "AnalyticsWorker":
            case "GteEngineToken":
            case "GteEngineUploadIDZip":
            case "ModelDownloadTask":
            case "ModelDownloadTask2":
            case "ModelDownloadTask3":
            case "IdModelDownloadTask":
            case "FaceLivenessModelDownloadTask":
            case "FaceMaskModelDownloadTask":
            case "FaceFocusModelDownloader":
                break;
            default:
                return false;
        }
        Context context = RuntimeEnvironment.getApplication();
        // start() returns the server itself, so it can be built and started in one expression.
        VerificationServer server = new VerificationServer().start();
        GteEngineStandIn engine = server.engine();
        // The server URL is stored under ImageProcessingSDK.PREVIOUS_URL before any job runs, so
        // SDK code that reads that preference reaches this server.
        PreferenceUtils.setPreference(context, ImageProcessingSDK.PREVIOUS_URL, server.url());
        try {
            switch (job) {
                case "AnalyticsEvent":
                    // Logs a final-submit success event with a loginID map. await then polls until
                    // the engine holds an event, for at most about 20 seconds, and raises nothing
                    // if none arrives.
                    AnalyticsManager.getInstance(context, true).logFinalSubmitEvent(AnalyticsEventStatus.SUCCESS,
                            AnalyticsEvents.FinalSubmitEventDescription.FINAL_SUBMIT_API_CALLED, Collections.singletonMap("loginID", "example"));
                    await(() -> !engine.events().isEmpty());
                    break;
                case "AnalyticsWorker":
                    AnalyticsManager.getInstance(context, true).logIDCaptureEvent(AnalyticsEventStatus.IN_PROGRESS,
                            AnalyticsEvents.IDCaptureEventDescription.CAMERA_SCREEN_OPEN, null);
                    // WorkManager is set up here, after the event is logged and before
                    // startAnalyticsWorker, with single-thread executors for both work and tasks.
                    WorkManager.initialize(context, new Configuration.Builder()
                            .setDefaultProcessName(android.app.Application.getProcessName())
                            .setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(Executors.newSingleThreadExecutor()).build());
                    AnalyticsWorkerManager.getInstance().startAnalyticsWorker(context);
                    await(() -> !engine.events().isEmpty());
                    break;
                case "GteEngineToken":
                    // Creates a token, prints the fields of the shared IDGteEngineTokenInfo, then
                    // refreshes it. The second line prints the access token that the same instance
                    // holds after the refresh.
                    GteEngineCreateTokenForIDTask.createTokenRequest(context, "DEMO");
                    IDGteEngineTokenInfo token = IDGteEngineTokenInfo.getInstance(context);
                    System.out.println("RESULT token=" + token.getAccessToken() + " expiresIn=" + token.getExpiresIn()
                            + " expires=" + token.getExpiresTimeCal().getTime() + " environment=" + token.getTokenCreatedEnvironment());
                    GteEngineCreateTokenForIDTask.refreshTokenRequest(context, "DEMO");
                    System.out.println("RESULT refreshed token=" + token.getAccessToken());
                    break;
                case "GteEngineUploadIDZip":
                    // Each input is copied by file name into example-session under the files
                    // directory. Files.copy without REPLACE_EXISTING throws if that name is
                    // already there.
                    SaveOptions session = new SaveOptions(new File(context.getFilesDir(), "example-session"));
                    for (String input : inputs) {
                        Files.copy(new File(input).toPath(), new File(session.path, new File(input).getName()).toPath());
                    }
                    // execute().get waits at most 30 seconds for the task's Boolean result and
                    // throws a TimeoutException after that.
                    Boolean uploaded = new GteEngineUploadIDZipTask(context, server.url(), "DEMO_USERNAME", "DEMO_PASSWORD", "DEMO_MERCHANT_ID",
                            "example-1", "DEMO_APP_CODE", session, "customer-1", "DL", "", "", "REAL", "DEMO", "{\"result\":\"REAL\"}")
                            .execute().get(30, TimeUnit.SECONDS);
                    System.out.println("RESULT uploaded=" + uploaded);
                    // Prints one line per upload the engine recorded, with its kind, zip entries
                    // and form fields.
                    for (GteEngineStandIn.Upload upload : engine.uploads()) {
                        System.out.println("RESULT server received " + upload.kind + " zip entries=" + upload.entries + " fields=" + upload.fields);
                    }
                    break;
                default:
                    // Every remaining name is one of the model download tasks, since the first
                    // switch has already turned away the others.
                    downloadModel(job, inputs, server);
            }
            // Runs for every job, so events logged as a side effect of any job show up too.
            for (Object event : engine.events()) {
                System.out.println("RESULT server received event " + event);
            }
            System.out.println("RESULT gateway calls " + engine.calls());
        } finally {
            // The server is stopped even when a job throws.
            server.stop();
        }
        return true;
    }

    /** Starts the download task named job as the SDK would, after the key data step stored the keys. */
    private static void downloadModel(String job, List<String> inputs, VerificationServer server) throws Exception {
        byte[] model;
        // With no input, the bundled /models/tiny.tflite resource is served. Otherwise only the
        // first input path is read.
        if (inputs.isEmpty()) {
            try (InputStream in = AnalyticsJobs.class.getResourceAsStream("/models/tiny.tflite")) {
                model = in.readAllBytes();
            }
        } else {
            model = Files.readAllBytes(new File(inputs.get(0)).toPath());
        }
        // A plain resumed Activity serves as the context the tasks and SessionStore receive.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The server's public key and KEY are stored before the task runs, as the SDK's key data
        // step would leave them.
        SessionStore.setPublicKey(activity, server.publicKey());
        SessionStore.setUniqueKey(activity, KEY);
        String url = server.url();
        String type;
        File dir;
        AsyncTask<String, ?, ?> task;
        // Each name picks the model type the server serves under, a folder from Constants and a
        // task class. The default branch is FaceFocusModelDownloader, the only name left after the
        // earlier cases.
        switch (job) {
            case "ModelDownloadTask":
                type = "FPDetectionTrainingModel";
                dir = new File(Constants.ENCRYPTED_FP_MODEL_PATH, Constants.ENCRYPTION_FP_DIRECTORY_NAME);
                task = new ModelDownloadTask(activity, "user", "pwd", url, "M", "APP", KEY, dir.getPath(), "");
                break;
            case "ModelDownloadTask2":
                type = "EncDocDetectionTrainingModel";
                dir = new File(Constants.ENCRYPTED_ID_DOC_MODEL_PATH, Constants.ENCRYPTION_ID_DOC_DIRECTORY_NAME);
                task = new ModelDownloadTask2(activity, "user", "pwd", url, "M", "APP", KEY, dir.getPath(), "");
                break;
            case "ModelDownloadTask3":
                type = "FocusTrainingModel_448";
                dir = new File(Constants.ENCRYPTED_FOCUS_MODEL_PATH, Constants.ENCRYPTION_FOCUS_DIRECTORY_NAME);
                task = new ModelDownloadTask3(activity, "user", "pwd", url, "M", "APP", KEY, dir.getPath(), "");
                break;
            case "IdModelDownloadTask":
                type = "IDCaptureTrainingModel";
                dir = new File(Constants.ENCRYPTED_ID_MODEL_PATH, Constants.ENCRYPTION_ID_DIRECTORY_NAME);
                task = new IdModelDownloadTask(activity, "user", "pwd", url, "M", "APP", KEY, dir.getPath(), "");
                break;
            case "FaceLivenessModelDownloadTask":
                type = "PassiveFaceTrainingModel";
                dir = new File(Constants.ENCRYPTED_FACE_MODEL_PATH, Constants.ENCRYPTION_DIRECTORY_NAME);
                task = new FaceLivenessModelDownloadTask(activity, "user", "pwd", url, "M", "APP", KEY, dir.getPath(), "");
                break;
            case "FaceMaskModelDownloadTask":
                type = "FaceMaskTrainingModel";
                dir = new File(Constants.ENCRYPTED_FACE_MASK_MODEL_PATH, Constants.ENCRYPTION_FACE_MASK_DIRECTORY_NAME);
                task = new FaceMaskModelDownloadTask(activity, "user", "pwd", url, "M", "APP", KEY, dir.getPath(), "");
                break;
            default:
                type = "FocusFaceTrainingModel";
                dir = new File(Constants.ENCRYPTED_FACE_FOCUS_MODEL_PATH, Constants.ENCRYPTION_FACE_FOCUS_DIRECTORY_NAME);
                task = new FaceFocusModelDownloader(activity, "user", "pwd", url, "M", "APP", KEY, dir.getPath(), "");
        }
        // The model bytes are registered under the type before the task starts, so its request
        // finds them.
        server.models().putModel(type, model);
        // The target folder is created if missing; the result of mkdirs is not checked.
        dir.mkdirs();
        task.execute();
        // Polls the task until it reports FINISHED or about 20 seconds pass. The flags and names
        // below are printed either way.
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        System.out.println("RESULT downloaded flags: id=" + ImageProcessingSDK.isIDModelDownloaded + " idDoc=" + ImageProcessingSDK.isIDDocModelDownloaded
                + " idFocus=" + ImageProcessingSDK.isFocusModelDownloaded + " liveness=" + ImageProcessingSDK.isModelDownloaded
                + " mask=" + ImageProcessingSDK.isFaceMaskModelDownloaded);
        System.out.println("RESULT model names: fp=" + SDKHandler.getFPModelName(activity) + " id=" + SDKHandler.getIDModelName(activity)
                + " idDoc=" + SDKHandler.getIDDocModelName(activity) + " idFocus=" + SDKHandler.getIDFocusModelName(activity)
                + " faceFocus=" + SDKHandler.getFaceFocusModelName(activity));
        // Prints each file left in the task's folder with its size in bytes.
        for (File file : dir.listFiles()) {
            System.out.println("RESULT stored " + file + " (" + file.length() + " bytes, encrypted)");
        }
    }

    /**
     * Checks the condition up to 400 times, sleeping 50 ms and draining the main looper between
     * checks, so it returns after about 20 seconds at most whether or not the condition holds.
     * Draining lets work posted to the main thread run, such as AsyncTask completion steps.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
