/*
 * Robolectric tests for analytics events. AnalyticsManager stores logged events and sends them to
 * the engine behind a local VerificationServer, and each sent event must then leave the store.
 * Each test opens a Room database on analytics.db to count stored events. It polls with await,
 * which sleeps and drains the main looper, until the engine has seen the events and the stored
 * count drops. Further cases cover the WorkManager worker, a no-content reply, a token refresh
 * after expiry, and a 401 reply that leaves the event stored.
 */
package com.norvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.room.Room;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.fenmevia.appit.Idm;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.utils.PreferenceUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import standin.server.GteEngineStandIn;
import standin.server.VerificationServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Context context;
    private VerificationServer server;
    private GteEngineStandIn engine;
    private AnalyticsDatabase db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Idm.setContext(context);
        server = new VerificationServer().start();
        engine = server.engine();
        PreferenceUtils.setPreference(context, ImageProcessingSDK.PREVIOUS_URL, server.url());
        // allowMainThreadQueries lets storedEvents count rows from the test thread, which Room
        // otherwise rejects.
        db = Room.databaseBuilder(context, AnalyticsDatabase.class, "analytics.db").allowMainThreadQueries().build();
    }

    @After
    public void tearDown() {
        db.close();
        server.stop();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 seconds), then asserts, so a timeout shows as a
     * plain assertion failure.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // WorkManager starts workers through the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private int storedEvents() {
        return db.analyticsEventDao().getEventCount();
    }

    @Test
    public void finalSubmitEventIsStoredSentAndDeleted() throws Exception {
        AnalyticsManager.getInstance(context, true).logFinalSubmitEvent(AnalyticsEventStatus.SUCCESS,
                AnalyticsEvents.FinalSubmitEventDescription.FINAL_SUBMIT_API_CALLED, Collections.singletonMap("loginID", "agent7"));

        await(() -> engine.events().size() == 1);
        JsonObject event = engine.events().get(0);
        assertEquals("FinalSubmit", event.get("eventName").getAsString());
        assertEquals("Success", event.get("eventStatus").getAsString());
        assertEquals("agent7", event.get("loginId").getAsString());
        // The description is sent as its text, Server Request API Called, not as the enum
        // constant's name.
        assertEquals("Server Request API Called", event.getAsJsonObject("eventData").get("eventDescription").getAsString());
        // Once the event is sent, its stored copy must be deleted.
        await(() -> storedEvents() == 0);
        // Sending starts with a token request.
        assertEquals("token 200", engine.calls().get(0));
    }

    @Test
    public void workerSendsEventsStoredBelowTheBatchSize() throws Exception {
        AnalyticsManager manager = AnalyticsManager.getInstance(context, true);
        manager.logIDCaptureEvent(AnalyticsEventStatus.IN_PROGRESS, AnalyticsEvents.IDCaptureEventDescription.ID_DETECTED, null);
        manager.logSelfieCaptureEvent(AnalyticsEventStatus.CANCEL, AnalyticsEvents.SelfieCaptureEventDescription.CANCEL_BUTTON_PRESSED, null);
        await(() -> storedEvents() == 2);
        // Two events are stored, but nothing is sent until the worker runs.
        assertTrue(engine.events().isEmpty());

        // WorkManager is initialized by hand with single-thread executors before the worker is
        // scheduled; the looper idling in await then lets the worker start.
        WorkManager.initialize(context, new Configuration.Builder()
                .setDefaultProcessName(android.app.Application.getProcessName())
                .setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(Executors.newSingleThreadExecutor()).build());
        AnalyticsWorkerManager.getInstance().startAnalyticsWorker(context);

        await(() -> engine.events().size() == 2);
        assertEquals("IDCapture", engine.events().get(0).get("eventName").getAsString());
        assertEquals("SelfieCapture", engine.events().get(1).get("eventName").getAsString());
        await(() -> storedEvents() == 0);
    }

    @Test
    public void flushRightAfterLoggingSendsTheEventAndANoContentReplyDeletesIt() throws Exception {
        // The engine answers event posts with no content, which must still count as accepted and
        // delete the event.
        engine.answerEventsWithNoContent();
        AnalyticsManager manager = AnalyticsManager.getInstance(context, true);
        manager.logIDCaptureEvent(AnalyticsEventStatus.IN_PROGRESS, AnalyticsEvents.IDCaptureEventDescription.ID_DETECTED, null);
        manager.flushEvents();
        await(() -> engine.events().size() == 1);
        await(() -> storedEvents() == 0);
    }

    @Test
    public void expiredTokenIsRefreshedBeforeSending() throws Exception {
        // A zero token lifetime makes the token expire at once, so the second send must refresh it
        // first, as the expected call order below shows.
        engine.setTokenLifetime(0);
        AnalyticsManager manager = AnalyticsManager.getInstance(context, true);
        manager.logFinalSubmitEvent(AnalyticsEventStatus.INITIATED, null, null);
        await(() -> engine.events().size() == 1);
        manager.logFinalSubmitEvent(AnalyticsEventStatus.SUCCESS, null, null);

        await(() -> engine.events().size() == 2);
        assertEquals(java.util.Arrays.asList("token 200", "analytics/events 200", "token/refresh 200", "analytics/events 200"),
                engine.calls());
    }

    @Test
    public void refusedSendKeepsTheEvents() throws Exception {
        AnalyticsManager manager = AnalyticsManager.getInstance(context, true);
        manager.logFinalSubmitEvent(AnalyticsEventStatus.INITIATED, null, null);
        await(() -> engine.events().size() == 1);
        await(() -> storedEvents() == 0);
        // The gateway restarts and no longer knows the token the SDK holds, which has not expired.
        server.stop();
        server = new VerificationServer().start();
        engine = server.engine();
        PreferenceUtils.setPreference(context, ImageProcessingSDK.PREVIOUS_URL, server.url());
        manager = AnalyticsManager.getInstance(context, true);
        manager.logFinalSubmitEvent(AnalyticsEventStatus.FAILED, null, null);

        // The new engine rejects the old token with 401, and the one event logged after the
        // restart must remain stored.
        await(() -> engine.calls().contains("analytics/events 401"));
        assertEquals(1, storedEvents());
    }
}
