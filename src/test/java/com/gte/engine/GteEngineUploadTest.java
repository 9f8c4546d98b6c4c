/*
 * Robolectric test for GteEngineUploadIDZipTask against a local VerificationServer whose engine
 * records uploads and calls. setUp points the SDK's PREVIOUS_URL preference at that server, and
 * tearDown stops it. The test puts two files in a session folder and runs the task. It then checks
 * the zip entries, form fields, call order, stored token environment and leftover files.
 */
package com.gte.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.belralor.com.SaveOptions;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.server.GteEngineStandIn;
import standin.server.VerificationServer;

@RunWith(RobolectricTestRunner.class)
public class GteEngineUploadTest {
    private Context context;
    private VerificationServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Idm.setContext(context);
        server = new VerificationServer().start();
        PreferenceUtils.setPreference(context, ImageProcessingSDK.PREVIOUS_URL, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void idZipUploadSendsTheSessionFilesAndResult() throws Exception {
        SaveOptions session = new SaveOptions(new File(context.getFilesDir(), "session1"));
        for (String name : Arrays.asList("history.json", "1700000000.jpg")) {
            try (FileOutputStream out = new FileOutputStream(new File(session.path, name))) {
                out.write(name.getBytes());
            }
        }

        new GteEngineUploadIDZipTask(context, server.url(), "user", "pwd", "M1", "tx-1", "APP", session, "C9", "DL",
                "ut", "dt", "REAL", "UAT", "{\"result\":\"REAL\"}").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(20, TimeUnit.SECONDS);

        GteEngineStandIn.Upload upload = server.engine().uploads().get(0);
        assertEquals("id", upload.kind);
        // Entries are sorted because the zip's entry order is not part of the check.
        assertEquals(Arrays.asList("1700000000.jpg", "history.json"), upload.entries.stream().sorted().collect(java.util.stream.Collectors.toList()));
        assertEquals("DL", upload.fields.get("idType"));
        assertEquals("{\"result\":\"REAL\"}", upload.fields.get("result"));
        // The engine must see a token request before the upload, both answered with 200.
        assertEquals(Arrays.asList("token 200", "upload/id 200"), server.engine().calls());
        assertEquals("UAT", IDGteEngineTokenInfo.getInstance(context).getTokenCreatedEnvironment());
        // The session files stay in place, while no tx-1_id.zip (the transaction id plus _id.zip)
        // may remain in the cache directory.
        assertTrue(new File(session.path, "history.json").exists());
        assertFalse(new File(context.getCacheDir(), "tx-1_id.zip").exists());
    }
}
