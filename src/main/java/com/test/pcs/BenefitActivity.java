/*
 * Cordova-hosted screen that runs an in-app payment checkout and reports the outcome to its
 * caller. onCreate reads ten strings by position from a JSON array extra, shows a layout found by
 * name, and wires a listener to the checkout button. It then clicks the button itself so checkout
 * starts straight away. The checkout callbacks put a JSON response string and an integer Result
 * flag into the result intent and finish, while a parsing error finishes with RESULT_CANCELED
 * instead.
 */
package com.test.pcs;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import mobi.foo.benefitinapp.data.Transaction;
import mobi.foo.benefitinapp.listener.BenefitInAppButtonListener;
import mobi.foo.benefitinapp.listener.CheckoutListener;
import mobi.foo.benefitinapp.utils.BenefitInAppButton;
import mobi.foo.benefitinapp.utils.BenefitInAppCheckout;
import mobi.foo.benefitinapp.utils.BenefitInAppHelper;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;

public class BenefitActivity extends CordovaActivity {

    /**
     * Filled from the JSON array in onCreate and read later by the button listener when checkout
     * starts.
     */
    String appId, referenceId, merchantId, secret,
            amount, country, currency, merchantCategoryCode, merchantName, merchantCity;

    private final String TAG = "BenefitActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String packageName = getApplication().getPackageName();

        // Resources are looked up by name at runtime using the app's package name; getIdentifier
        // returns 0 if the name does not exist.
        int id = getApplication().getResources().getIdentifier("activity_new", "layout", packageName);
        setContentView(id);

        Intent intent = this.getIntent();

        String jsonArrayString = intent.getStringExtra("jsonArray");
        try {
            if (jsonArrayString == null) {
                throw new JSONException("jsonArray extra is missing");
            }
            // Positions 0 to 9 are fixed; a shorter array makes getString throw JSONException,
            // which the catch below handles.
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            appId = jsonArray.getString(0);
            referenceId = jsonArray.getString(1);
            merchantId = jsonArray.getString(2);
            secret = jsonArray.getString(3);
            amount = jsonArray.getString(4);
            country = jsonArray.getString(5);
            currency = jsonArray.getString(6);
            merchantCategoryCode = jsonArray.getString(7);
            merchantName = jsonArray.getString(8);
            merchantCity = jsonArray.getString(9);


            Log.e("appId", "" + appId);
        } catch (JSONException e) {
            Log.e("Get Arguments", "JsonParsing error: " + e.toString());
            // A cancelled result reaches the plugin's non-OK branch, which reports a cancellation
            // error.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int idButton = getResources().getIdentifier("checkout_btn", "id", packageName);

        BenefitInAppButton button = (BenefitInAppButton) findViewById(idButton);
        button.setListener(new BenefitInAppButtonListener() {
            @Override
            public void onButtonClicked() {
                Log.e(TAG, "Button onButtonClicked");
                // Arguments are passed in the same order they were read from the JSON array.
                BenefitInAppCheckout.newInstance (BenefitActivity.this, appId, referenceId, merchantId, secret, amount, country, currency, merchantCategoryCode, merchantName, merchantCity, new CheckoutListener() {
                    @Override
                    public void onTransactionSuccess(Transaction transaction) {
                        Log.e(TAG, "Transaction Success");
                        Toast.makeText(BenefitActivity.this, "onTransactionSuccess", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent();
                        // The response is assembled by string concatenation; the integer Result
                        // extra, not the Status text, is what the plugin checks.
                        intent.putExtra("BenefitResponse", "{\"TransactionAmount\":\"" + transaction.getAmount().toString() + "\",\"MerchantId\":\""+transaction.getMerchantId()+"\",\"MerchantName\":\""+transaction.getMerchant()+"\",\"ReferenceNumber\":\""+transaction.getReferenceNumber()+"\",\"TerminalId\":\""+transaction.getTerminalId()+"\",\"CurrencyCode\":\""+transaction.getCurrency()+"\",\"CardNumber\":\""+transaction.getCardNumber()+"\",\"Status\":\" 1 \"}");
                        intent.putExtra("Result",1);
                        setResult(RESULT_OK,intent);
                        finish();
                    }

                    @Override
                    public void onTransactionFail(Transaction transaction) {
                        Log.e(TAG, "Transaction fail");
                        Toast.makeText(BenefitActivity.this, "onTransactionFail", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent();
                        intent.putExtra("BenefitResponse", "{\"TransactionAmount\":\"" + transaction.getAmount().toString() + "\",\"MerchantId\":\""+transaction.getMerchantId()+"\",\"MerchantName\":\""+transaction.getMerchant()+"\",\"ReferenceNumber\":\""+transaction.getReferenceNumber()+"\",\"TerminalId\":\""+transaction.getTerminalId()+"\",\"CurrencyCode\":\""+transaction.getCurrency()+"\",\"CardNumber\":\""+transaction.getCardNumber()+"\",\"Status\":\" 0 \"}");
                        // Failure also returns RESULT_OK, so the caller distinguishes the outcome
                        // only through Result 0.
                        intent.putExtra("Result", 0);
                        setResult(RESULT_OK, intent);
                        finish();

                    }
                });

            }

            @Override
            public void onFail(int i) {

                // Only logs; it sets no result and does not finish, so the activity stays open.
                Log.e(TAG, "Button onFail");

            }
        });
        // Fires the listener above at once, starting checkout without waiting for a tap.
        button.performClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            // Hands the returned intent to the SDK helper; results other than RESULT_OK are not
            // passed on.
            BenefitInAppHelper.handleResult(intent);
        }
    }

}
