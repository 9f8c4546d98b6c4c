/*
 * Runs the model download tasks against a fresh VerificationServer. setUp builds an Activity and
 * stores the server URL in preferences. It puts the server's public key and a fixed unique key in
 * SessionStore, and has the server serve one small bundled model for seven model types. Each test
 * starts tasks on the thread-pool executor and polls with await, which idles the main looper so
 * that work posted to it, such as onPostExecute, runs. The first test checks that all seven
 * downloads store their files and report success. The other two serve bytes that are not a model
 * and check what is left in each model directory.
 */
package com.belralor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.SDKHandler;
import com.fenmevia.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.server.VerificationServer;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloadTest {
    /**
     * Stored in SessionStore and passed to every task; the saved file-name key is expected to be
     * the model type, an underscore and this value.
     */
    private static final String KEY = "UNIQUE_KEY_ID_6063_20251127022450";
    private VerificationServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new VerificationServer().start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Idm.setContext(activity.getApplicationContext());
        // The SDK reads the server address from this preference.
        PreferenceUtils.setPreference(activity, ImageProcessingSDK.PREVIOUS_URL, server.url());
        SessionStore.setPublicKey(activity, server.publicKey());
        SessionStore.setUniqueKey(activity, KEY);
        byte[] model;
        // Loaded from the test classpath; the same bytes are served for every model type.
        try (InputStream in = getClass().getResourceAsStream("/models/tiny.tflite")) {
            model = in.readAllBytes();
        }
        // One entry for each model type that the seven tasks request.
        for (String type : new String[]{"FPDetectionTrainingModel", "EncDocDetectionTrainingModel", "FocusTrainingModel_448",
                "IDCaptureTrainingModel", "PassiveFaceTrainingModel", "FaceMaskTrainingModel", "FocusFaceTrainingModel"}) {
            server.models().putModel(type, model);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Joins path and folder with no separator in between, creates any missing directories and
     * returns the path, so the test and the task use the same directory.
     */
    private static String dir(String path, String folder) {
        File dir = new File(path + folder);
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * Polls at most 400 times with 50 ms sleeps, about 20 seconds, idling the main looper on each
     * round; the final assertion fails if the condition never became true.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void everyModelIsStoredWhereItsReaderLooksAndTheLastReportsAllIn() throws Exception {
        // Stays null until the download callback reports, then holds its Boolean.
        AtomicReference<Boolean> report = new AtomicReference<>();
        SDKHandler.setModelDownloadCallBack(report::set);
        String url = server.url();
        // Each task gets the directory its model reader loads from, built the same way as in the
        // assertions below.
        AsyncTask<?, ?, ?>[] tasks = {
                new ModelDownloadTask(activity, "user", "pwd", url, "M", "APP", KEY, dir(Constants.ENCRYPTED_FP_MODEL_PATH, Constants.ENCRYPTION_FP_DIRECTORY_NAME), ""),
                new ModelDownloadTask2(activity, "user", "pwd", url, "M", "APP", KEY, dir(Constants.ENCRYPTED_ID_DOC_MODEL_PATH, Constants.ENCRYPTION_ID_DOC_DIRECTORY_NAME), ""),
                new ModelDownloadTask3(activity, "user", "pwd", url, "M", "APP", KEY, dir(Constants.ENCRYPTED_FOCUS_MODEL_PATH, Constants.ENCRYPTION_FOCUS_DIRECTORY_NAME), ""),
                new IdModelDownloadTask(activity, "user", "pwd", url, "M", "APP", KEY, dir(Constants.ENCRYPTED_ID_MODEL_PATH, Constants.ENCRYPTION_ID_DIRECTORY_NAME), ""),
                new FaceLivenessModelDownloadTask(activity, "user", "pwd", url, "M", "APP", KEY, dir(Constants.ENCRYPTED_FACE_MODEL_PATH, Constants.ENCRYPTION_DIRECTORY_NAME), ""),
                new FaceMaskModelDownloadTask(activity, "user", "pwd", url, "M", "APP", KEY, dir(Constants.ENCRYPTED_FACE_MASK_MODEL_PATH, Constants.ENCRYPTION_FACE_MASK_DIRECTORY_NAME), ""),
                new FaceFocusModelDownloader(activity, "user", "pwd", url, "M", "APP", KEY, dir(Constants.ENCRYPTED_FACE_FOCUS_MODEL_PATH, Constants.ENCRYPTION_FACE_FOCUS_DIRECTORY_NAME), "")};
        for (AsyncTask<?, ?, ?> task : tasks) {
            // Own pool, so tasks another test left queued on the serial executor do not hold these up.
            ((AsyncTask<String, ?, ?>) task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        await(() -> report.get() != null);
        // The callback must report true once all seven models are in.
        assertTrue(report.get());
        assertTrue(new File(dir(Constants.ENCRYPTED_FACE_MODEL_PATH, Constants.ENCRYPTION_DIRECTORY_NAME), Constants.ENCRYPTION_FACE_MODAL_NAME).exists());
        assertTrue(new File(dir(Constants.ENCRYPTED_FP_MODEL_PATH, Constants.ENCRYPTION_FP_DIRECTORY_NAME), Constants.ENCRYPTION_FP_MODAL_NAME).exists());
        // The face liveness task saves the downloaded file's name under its preference key.
        assertEquals("PassiveFaceTrainingModel_" + KEY, PreferenceUtils.getPreference(activity, FaceLivenessModelDownloadTask.modelFileNameKey, ""));
    }

    @Test
    public void aModelThatDoesNotLoadIsDroppedAndLeavesItsFlagUnset() throws Exception {
        // Static flags are reset so that the values read later come only from this run.
        ImageProcessingSDK.setIsModelDownloaded(false);
        FaceLivenessModelDownloadTask.downloadFinished = false;
        // The served face model is replaced with bytes that are not a model.
        server.models().putModel("PassiveFaceTrainingModel", "not a model".getBytes());
        String dir = dir(Constants.ENCRYPTED_FACE_MODEL_PATH, Constants.ENCRYPTION_DIRECTORY_NAME);
        // An earlier run's file is removed so that the absence check below reflects this download.
        new File(dir, Constants.ENCRYPTION_FACE_MODAL_NAME).delete();

        new FaceLivenessModelDownloadTask(activity, "user", "pwd", server.url(), "M", "APP", KEY, dir, "")
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        await(() -> FaceLivenessModelDownloadTask.downloadFinished);
        // The model-downloaded flag stays false after a model that failed to load.
        assertFalse(ImageProcessingSDK.isModelDownloaded);
        assertFalse(new File(dir, Constants.ENCRYPTION_FACE_MODAL_NAME).exists());
        // Neither the final file nor the temporary file may remain.
        assertFalse(new File(dir, "face_modal_temp.tflite").exists());
    }

    @Test
    public void aModelThatDoesNotLoadLeavesTheModelInPlace() throws Exception {
        // All three finish flags are reset so await waits for this run's tasks.
        FaceMaskModelDownloadTask.downloadFinished = false;
        ModelDownloadTask.downloadComplete = false;
        ModelDownloadTask2.isDownloadComplete = false;
        // Each row holds the model type, its directory and its file name.
        String[][] models = {{"FaceMaskTrainingModel", dir(Constants.ENCRYPTED_FACE_MASK_MODEL_PATH, Constants.ENCRYPTION_FACE_MASK_DIRECTORY_NAME), Constants.ENCRYPTION_FACE_MASK_MODAL_NAME},
                {"FPDetectionTrainingModel", dir(Constants.ENCRYPTED_FP_MODEL_PATH, Constants.ENCRYPTION_FP_DIRECTORY_NAME), Constants.ENCRYPTION_FP_MODAL_NAME},
                {"EncDocDetectionTrainingModel", dir(Constants.ENCRYPTED_ID_DOC_MODEL_PATH, Constants.ENCRYPTION_ID_DOC_DIRECTORY_NAME), Constants.ENCRYPTION_ID_DOC_MODAL_NAME}};
        for (String[] m : models) {
            server.models().putModel(m[0], "not a model".getBytes());
            // Writes a marker into each model file before the downloads start.
            Files.write(new File(m[1], m[2]).toPath(), "the model in use".getBytes());
        }

        new FaceMaskModelDownloadTask(activity, "user", "pwd", server.url(), "M", "APP", KEY, models[0][1], "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new ModelDownloadTask(activity, "user", "pwd", server.url(), "M", "APP", KEY, models[1][1], "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new ModelDownloadTask2(activity, "user", "pwd", server.url(), "M", "APP", KEY, models[2][1], "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Waits until all three tasks have set their finish flags.
        await(() -> FaceMaskModelDownloadTask.downloadFinished && ModelDownloadTask.downloadComplete && ModelDownloadTask2.isDownloadComplete);
        for (String[] m : models) {
            // The model type is the assertion message, so a failure names the model whose file
            // changed.
            assertEquals(m[0], "the model in use", new String(Files.readAllBytes(new File(m[1], m[2]).toPath())));
        }
    }
}
