/*
 * Drives the Cordova payment plugin the way a host page would. execute("openActivity") receives
 * the order and starts the checkout screen for a result, recorded on a plain host activity. The
 * job then builds that screen from the recorded intent, lets its main-thread work run, and hands
 * its result code and intent back through onActivityResult. That call is what makes the plugin
 * answer the JavaScript callback, which is printed.
 */
package com.fenmevia.example;

import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AppCompatActivity;

import com.test.pcs.BenefitActivity;
import com.test.pcs.BenefitAndroidPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * Cordova payment job: BenefitCheckout (no inputs). The host page's JavaScript calls the plugin's
 * "openActivity" with the order; the checkout screen runs against the payment SDK's stand-in,
 * which answers unpaid, and the JavaScript callback is printed.
 */
public class PaymentJobs {

    /**
     * The ten strings are passed to execute as the plugin's JSONArray arguments.
     */
    private static final String ORDER = "[\"app1\",\"ref7\",\"m42\",\"secret\",\"12.500\",\"BH\",\"048\",\"4816\",\"Shop\",\"Manama\"]";

    public static boolean run(String job, List<String> inputs) throws Exception {
        if (!job.equals("BenefitCheckout")) {
            return false;
        }
        AppCompatActivity page = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BenefitAndroidPlugin plugin = new BenefitAndroidPlugin();
        plugin.cordova = new CordovaInterfaceImpl(page);
        // The null web view is never reached, because sendPluginResult is overridden to print the
        // result instead of sending it to a page. getStatus returns an int, so it is compared with
        // OK's ordinal.
        CallbackContext javaScript = new CallbackContext("openActivity1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                System.out.println("CORDOVA CALLBACK " + (result.getStatus() == PluginResult.Status.OK.ordinal() ? "success" : "error")
                        + " " + result.getStrMessage());
            }
        };
        plugin.execute("openActivity", new JSONArray(ORDER), javaScript);
        // The shadow recorded the intent and request code that the plugin's startActivityForResult
        // used.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        BenefitActivity checkout = Robolectric.buildActivity(BenefitActivity.class, started.intent).setup().get();
        ExampleHost.idle();
        ShadowActivity result = shadowOf(checkout);
        // The request code is passed back unchanged, so the plugin can match the result to its
        // open call.
        plugin.onActivityResult(started.requestCode, result.getResultCode(), result.getResultIntent());
        return true;
    }
}
