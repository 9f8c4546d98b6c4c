/*
 * A full-screen, transparent host activity that checks camera and audio permissions and, once they
 * are held, places a RecordingFragment over its whole content area, passing on the arguments from
 * the launching intent. If the permissions are refused, it reports PERMISSION_NOT_GRANTED with a
 * null result to the SDK listener and closes. Back presses are ignored.
 */
package com.fenmevia.videorecording;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VideoRecordingListener;
import com.belralor.com.RecordingFragment;

public class VideoRecordingActivity extends AppCompatActivity {




	@Override
	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		// removing title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// removing top bar i.e. for Network and Notification
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Set after the window feature request, which has to come before any content. This blank
		// transparent view fills the screen until the fragment replaces it.
		View v = new View(this);
		v.setBackgroundColor(Color.TRANSPARENT);
		setContentView(v);


			// All three permissions are checked. From API 33 (TIRAMISU) only camera and audio are
			// requested, and the grant handler then accepts a result with two entries.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

				showRecordingFragment();

			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
							0);
				} else {
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS},
							0);
				}
			}



	}

	/**
	 * Reads the bundle stored under VIDEO_RECORDING_BUNDLE in the launch intent and passes it
	 * unchanged as the fragment's arguments. If that extra is missing, the fragment gets null
	 * arguments.
	 */
	private void showRecordingFragment(){

		Bundle bundle = getIntent().getBundleExtra("VIDEO_RECORDING_BUNDLE");

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment fragment = new RecordingFragment();
		fragment.setArguments(bundle);

		// Uses replace rather than add, so a second call swaps out the earlier fragment instead of
		// stacking a new one on top.
		ft.replace(android.R.id.content, fragment);
		ft.commit();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 0 is the one used in onCreate. An empty result array is treated as a
		// refusal.
		if (requestCode == 0) {
			{
				// The indexes follow the request order: camera, record audio, then audio settings.
				boolean camera = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				boolean audio = grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
				// the third permission is only requested below API 33
				boolean audioSettings = grantResults.length <= 2 || grantResults[2] == PackageManager.PERMISSION_GRANTED;

				if (camera && audio && audioSettings) {
					showRecordingFragment();
				} else {

					// The image-processing listener is used first. Otherwise the general SDK
					// listener is cast to VideoRecordingListener and told of the refusal.
					if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null)
						ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVideoRecordingFinished(null,
								ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
					else
						((VideoRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVideoRecordingFinished(null,
								ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

					finish();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// back navigation is disabled on this screen
	}

}
