/*
 * Each test collects every PluginResult sent to the JavaScript callback in results. runCheckout
 * has the plugin start its checkout for result from a plain host activity, builds BenefitActivity
 * from the started intent, waits for it to finish and passes its result back to onActivityResult.
 * setPaidForTests picks a paid or unpaid checkout and is cleared after every test, so the choice
 * cannot carry into the next one.
 */
package com.test.pcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import mobi.foo.benefitinapp.utils.BenefitInAppCheckout;

/** The Cordova action "openActivity": checkout screen, its result, and the JavaScript callback. */
@RunWith(RobolectricTestRunner.class)
public class BenefitAndroidPluginTest {
    /**
     * Counting from one, positions 2, 3, 5, 7 and 9 come back in the result JSON as
     * ReferenceNumber ref7, MerchantId m42, TransactionAmount 12.500, CurrencyCode 048 and
     * MerchantName Shop.
     */
    private static final String ARGS = "[\"app1\",\"ref7\",\"m42\",\"s3cret\",\"12.500\",\"BH\",\"048\",\"4816\",\"Shop\",\"Manama\"]";

    private final List<PluginResult> results = new ArrayList<>();
    /**
     * The override records results directly, so no web view is needed and null is passed for it.
     */
    private final CallbackContext js = new CallbackContext("cb1", null) {
        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    };

    @After
    public void unpaid() {
        BenefitInAppCheckout.setPaidForTests(false);
    }

    /** Runs the plugin action through the checkout screen and back; returns the host's shadow. */
    private void runCheckout(String args) throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BenefitAndroidPlugin plugin = new BenefitAndroidPlugin();
        // A CordovaInterfaceImpl around the host lets the plugin start activities for result from
        // it.
        plugin.cordova = new CordovaInterfaceImpl(host);
        assertTrue(plugin.execute("openActivity", new JSONArray(args), js));

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // Request code 101 is the one the plugin must get back in onActivityResult.
        assertEquals(101, started.requestCode);
        Activity checkout = Robolectric.buildActivity(BenefitActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checkout.isFinishing());
        ShadowActivity shadow = shadowOf(checkout);
        plugin.onActivityResult(101, shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void unpaidCheckoutReportsErrorWithTheOrder() throws Exception {
        runCheckout(ARGS);
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        // Unpaid gives ERROR carrying the order as JSON, with an empty TerminalId and CardNumber
        // and a Status of " 0 ".
        assertEquals("{\"TransactionAmount\":\"12.500\",\"MerchantId\":\"m42\",\"MerchantName\":\"Shop\",\"ReferenceNumber\":\"ref7\","
                + "\"TerminalId\":\"\",\"CurrencyCode\":\"048\",\"CardNumber\":\"\",\"Status\":\" 0 \"}", results.get(0).getStrMessage());
    }

    @Test
    public void paidCheckoutReportsSuccess() throws Exception {
        BenefitInAppCheckout.setPaidForTests(true);
        runCheckout(ARGS);
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        // Paid gives OK, with the JSON ending in a Status of " 1 ".
        assertTrue(results.get(0).getStrMessage().endsWith("\"Status\":\" 1 \"}"));
    }

    @Test
    public void otherActionsAreIgnoredAndCancelledCheckoutReportsAnError() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BenefitAndroidPlugin plugin = new BenefitAndroidPlugin();
        plugin.cordova = new CordovaInterfaceImpl(host);
        // Unknown actions return false and start nothing; a cancelled result then reports the
        // fixed cancel message as an error.
        assertFalse(plugin.execute("pay", new JSONArray(ARGS), js));
        plugin.onActivityResult(101, Activity.RESULT_CANCELED, new Intent());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertEquals("Payment was cancelled.", results.get(0).getStrMessage());
    }

    @Test
    public void tooFewArgumentsCloseTheCheckoutWithAnError() throws Exception {
        // With only three arguments the checkout still opens and finishes, reporting the same
        // cancel message.
        runCheckout("[\"app1\",\"ref7\",\"m42\"]");
        assertEquals(1, results.size());
        assertEquals("Payment was cancelled.", results.get(0).getStrMessage());
    }
}
