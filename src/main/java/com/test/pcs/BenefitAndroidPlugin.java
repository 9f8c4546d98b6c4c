/*
 * Cordova bridge that opens the checkout activity and returns its outcome to JavaScript. The
 * "openActivity" action passes its arguments on as a JSON string and starts the activity with
 * request code 101. onActivityResult resolves the saved callback: success when Result is 1, an
 * error with the same response otherwise, or a cancellation error.
 */
package com.test.pcs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class BenefitAndroidPlugin extends CordovaPlugin {

  /**
   * Holds only the latest callback; a second execute before a result arrives replaces it.
   */
  CallbackContext callbackContext;

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    this.callbackContext = callbackContext;

    // Registers this plugin so Cordova sends it the launched activity's result.
    cordova.setActivityResultCallback(this);

    if (action.equals("openActivity")) {
      String val = args.toString();

      openActivity(this.cordova.getActivity().getApplicationContext(), val);

      return true;
    } else {
      // Returning false tells Cordova the action is not handled.
      return false;
    }
  }

  private void openActivity(Context context, String val) {
    Intent activityIntent = new Intent(context, BenefitActivity.class);
    activityIntent.putExtra("jsonArray", val);
    cordova.getActivity().startActivityForResult(activityIntent, 101);

  }

  private void echo(String message, CallbackContext callbackContext) {
    if (message != null && message.length() > 0) {
      callbackContext.success(message);
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    Log.e("TAG", "requestCode->" + requestCode);
    Log.e("TAG", "resultCode->" + resultCode);


    // Matches the request code used in openActivity.
    if(requestCode == 101){

      Activity activity = this.cordova.getActivity();

      if (resultCode == Activity.RESULT_OK) {
        // A missing Result extra defaults to 0 and is treated as failure.
        int result = intent.getIntExtra("Result",0);
        Log.e("TAG","result->"+result);
        if(result == 1){
          callbackContext.success(intent.getStringExtra("BenefitResponse"));
        }else{
          callbackContext.error(intent.getStringExtra("BenefitResponse"));
        }
      }else{
        Log.e("TAG","resultCode - "+resultCode);
        callbackContext.error("Payment was cancelled.");
      }
    }

  }
}
