/*
 * Runs the card screen that uses card.io, through CardJobs. One path plays a full scan; another
 * starts the screen and hands card.io's return value back to it. Each result is read with
 * result(), and each upload is awaited on the test server after the request count taken at the
 * start. The last test denies the camera first and builds the screen directly from a server
 * intent.
 */
package com.fenmevia.carddetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.fenmevia.appit.Idm;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.example.CardJobs;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.example.ServerJobs;

import io.card.payment.CreditCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/** The card.io screen: card.io's scan result, the name read from the card image, the draft upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardDetectionActivityTest {

    @Before
    public void setUp() {
        ExampleHost.install();
    }

    private static Map<?, ?> result(ResponseStatusCode status) {
        // Returns the result map of the latest onCardDetectionResultAvailable call that carries
        // the given status.
        return ExampleHost.lastCall("onCardDetectionResultAvailable", status);
    }

    @Test
    public void scannedCardWithTheNameReadIsReportedAndUploadedAsDraft() throws Exception {
        // The count is taken first, so awaitRequests(sent + 1) waits for this test's own upload
        // whatever earlier tests sent.
        int sent = ServerJobs.server().requests().size();
        CardJobs.run("CardDetectionActivity", java.util.Collections.emptyList());
        Map<?, ?> card = result(ResponseStatusCode.SUCCESS);
        assertEquals("VISA", card.get("CardType"));
        assertEquals("4111111111111111", card.get("CardNumber"));
        // Expiry month 7 and year 2027 come out as month/year, with no zero padding on the month.
        assertEquals("7/2027", card.get("CardExpiryDate"));
        assertEquals("JOHN SMITH", card.get("CardHolderName"));
        // The CARD entry must be a non-empty string.
        assertFalse(((String) card.get("CARD")).isEmpty());
        String request = ServerJobs.awaitRequests(sent + 1);
        // The upload XML lists the number, type and expiry in that order.
        assertTrue(request.contains("<Card_Number>4111111111111111</Card_Number><Card_Type>VISA</Card_Type><Expiry_Date>7/2027</Expiry_Date>"));
        assertTrue(request.contains("<SearchName>IDS_DRAFT</SearchName>"));
    }

    @Test
    public void cardWithoutExpiryKeepsItBlankAndCancelReportsNoCard() throws Exception {
        int sent = ServerJobs.server().requests().size();
        Activity screen = CardJobs.startCardScan();
        // This card.io card has expiry month and year 0 and no other fields. The card image passed
        // next is what supplies a holder name.
        CardJobs.returnCardIo(screen, new CreditCard("5555555555554444", 0, 0, null, null, null), CardJobs.card("ANNA LEE"));
        // A zero expiry is reported as an empty string, and the upload carries an empty
        // Expiry_Date element.
        assertEquals("", result(ResponseStatusCode.SUCCESS).get("CardExpiryDate"));
        // The number starting with 5555 is expected to be reported with the type MASTERCARD.
        assertTrue(ServerJobs.awaitRequests(sent + 1).contains("<Card_Type>MASTERCARD</Card_Type><Expiry_Date></Expiry_Date>"));

        screen = CardJobs.startCardScan();
        // A null card and a null image stand for card.io returning nothing. The report then uses
        // CARD_NOT_DETECTED with an empty map, and the screen closes.
        CardJobs.returnCardIo(screen, null, null);
        assertTrue(result(ResponseStatusCode.CARD_NOT_DETECTED).isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void firstLaunchWithoutTheCameraPermissionAsksForIt() throws Exception {
        // The camera is denied before the screen is built, so its startup must ask for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Intent intent = ServerJobs.serverIntent(ServerJobs.PRODUCT_NAME).setClass(Idm.getContext(), CardDetectionActivity.class);
        Activity screen = Robolectric.buildActivity(CardDetectionActivity.class, intent).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The screen stays open waiting for the answer instead of finishing.
        assertFalse(screen.isFinishing());
    }
}
