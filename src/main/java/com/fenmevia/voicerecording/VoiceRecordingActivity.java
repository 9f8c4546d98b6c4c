/*
 * Records a voice clip of limited length and lets the user play it back, re-record it or delete
 * it. On Done it uploads the clip and reports the result to the SDK listener. The record button's
 * tag holds a RecordingState value, and its click handler switches on that value to move through
 * the recording, recorded, playing and paused states. RecordingTask does the recording and calls
 * onVoiceRecordingFinish with the file path. Submission builds an XML request that embeds the
 * audio as base64, encrypts it with AesEncryptor and sends it to the server URL from the intent.
 */
package com.fenmevia.voicerecording;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenmevia.appit.Constants;
import com.fenmevia.barcodescan.BarcodeScanActivity;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VoiceRecordingListener;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.LanguageUtils;
import com.fenmevia.videorecording.VideoData;
import com.belralor.com.AesEncryptor;
import com.belralor.com.FileUtils;
import com.belralor.com.FormKeyManager;
import com.belralor.com.GenerateTokenTask;
import com.belralor.com.HttpRequester;
import com.belralor.com.ImageUtils2;
import com.belralor.com.StringHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import org.apache.commons.lang3.StringEscapeUtils;

public class VoiceRecordingActivity extends AppCompatActivity implements RecordingTask.RecordingListener {

    /**
     * These values are stored in recordButton's tag. Each names the state the button is in, not
     * the action a tap takes: 1 means recording is under way and a tap stops it, and 5 means
     * nothing is recorded and a tap starts recording.
     */
    private enum RecordingState {
        RECORDING_START(1),
        RECORDING_STOP(2),
        RECORDING_PLAY(3),
        RECORDING_PAUSE(4),
        RECORDING_DELETE(5);

        private int value;

        RecordingState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private ImageView recordButton;
    private ImageView reRecordButton;
    private ImageView deleteButton;
    private ImageView doneButton;
    private ImageView exitButton;
    private TextView minuteText;
    private TextView secondText;
    /**
     * The recording limit handed to RecordingTask. It defaults to 10 and is replaced by the
     * RECORDING_TIME intent extra in setupViews.
     */
    private int recordingTime = 10;
    private RecordingTask recordingTask;
    private String filePath;
    /**
     * The map reported by RecordingTask. It is non-null only while a recording with a FILEPATH
     * exists, and it decides whether Done submits or reports an error.
     */
    private HashMap resultData;
    /**
     * Static, so it outlives the activity. buildRequestXml stores the base64 audio here and
     * getVoiceDataXml reads it.
     */
    public static String voiceData = "";
    public static int sampleRate = 44100;
    private MediaPlayer mediaPlayer;
    private LinearLayout layout;
    private String outputFile = Constants.ID_VALIDATION_PATH + File.separator + "voice_recording.mp3";
    public static String outputPath;

    /**
     * Filled from intent extras in onCreate. Each stays an empty string when its extra is absent,
     * so none is null when the request XML is built.
     */
    String environment = "", loginId = "", password = "", applicationCode = "", serverUrl = "", formKey = "";
    String merchantId = "", productId = "", productName = "";
    String extraParam = "";
    String additionalDataJson = "";
    Map extras = new HashMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so the layout inflates with the SDK's chosen language.
        LanguageUtils.updateLanguage(getBaseContext(), ImageProcessingSDK.getLanguage());

        setContentView(R.layout.voice_recording_strip_layout);
        getSupportActionBar().hide();

        layout = (LinearLayout) findViewById(R.id.linear_layout);

        // Without audio permission the controls stay hidden and setupViews waits for the grant in
        // onRequestPermissionsResult, so the view fields stay unset until then.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            layout.setVisibility(View.GONE);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        } else {
            layout.setVisibility(View.VISIBLE);
            setupViews();
        }

        // These values are read only by buildRequestXml, which is reached after a Done tap, so
        // reading them after the permission branch is early enough.
        if (getIntent().hasExtra("Environment")) {
            environment = getIntent().getStringExtra("Environment");
        }
        if (getIntent().hasExtra("loginId")) {
            loginId = getIntent().getStringExtra("loginId");
        }
        if (getIntent().hasExtra("password")) {
            password = getIntent().getStringExtra("password");
        }
        if (getIntent().hasExtra("applicationCode")) {
            applicationCode = getIntent().getStringExtra("applicationCode");
        }
        if (getIntent().hasExtra("merchantId")) {
            merchantId = getIntent().getStringExtra("merchantId");
        }
        if (getIntent().hasExtra("productId")) {
            productId = getIntent().getStringExtra("productId");
        }
        if (getIntent().hasExtra("productName")) {
            productName = getIntent().getStringExtra("productName");
        }
        if (getIntent().hasExtra("IDServerUrl")) {
            serverUrl = getIntent().getStringExtra("IDServerUrl");
        }

        if (getIntent().hasExtra("additionalDataJSON")) {
            additionalDataJson = getIntent().getStringExtra("additionalDataJSON");
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause frees the player's resources. Because mediaPlayer becomes null, a
        // later resume builds a new player, and playback starts from the beginning.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            // An empty result array is treated as a refusal.
            {
                // Only index 0 matters, since RECORD_AUDIO is the only permission requested.
                boolean audio = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (audio) {
                    layout.setVisibility(View.VISIBLE);
                    setupViews();

                } else {

                    // No recording can exist yet, so resultData is still null and the listener
                    // gets a null map with PERMISSION_NOT_GRANTED.
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVoiceRecordingFinished(
                                resultData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                    } else {

                        ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(
                                resultData, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                    }
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onVoiceRecordingFinish(HashMap data) {
        showStoppedState(true);

        if (data != null && data.containsKey("FILEPATH")) {
            filePath = (String) data.get("FILEPATH");
            resultData = data;
        } else {
            filePath = "";
            resultData = null;
        }

    }

    /**
     * Runs only once audio permission is held, from onCreate or the grant handler. It binds the
     * views and listeners, then ends with resetRecording, so the first tap on the record button
     * starts recording.
     */
    private void setupViews() {

        exitButton = findViewById(R.id.image_view_exit);
        recordButton = findViewById(R.id.recording_button);
        reRecordButton = findViewById(R.id.re_record_button);
        deleteButton = findViewById(R.id.delete_recording_button);
        doneButton = findViewById(R.id.done_button);
        minuteText = findViewById(R.id.minute);
        secondText = findViewById(R.id.second);
        recordingTime = getIntent().getIntExtra("RECORDING_TIME", recordingTime);
        layout.setBackground(getResources().getDrawable(R.color.black_evolv));

        recordButton.setColorFilter(Color.parseColor("#ffffff"));
        reRecordButton.setColorFilter(Color.parseColor("#ffffff"));
        deleteButton.setColorFilter(Color.parseColor("#ffffff"));
        doneButton.setColorFilter(Color.parseColor("#ffffff"));
        exitButton.setColorFilter(Color.parseColor("#ffffff"));


        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flags any running task as cancelled and stopped before reporting
                // OPERATION_CANCEL with no data.
                if (recordingTask != null) {
                    recordingTask.setCancelled(true);
                    recordingTask.setStopped(true);
                }

                if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVoiceRecordingFinished(
                            null, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));

                } else {
                        ((VoiceRecordingListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(
                                null, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));

                }

                finish();
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set before any tap can happen, because setupViews ends with
                // resetRecording. Each case moves to the next state: for example, tag 2 (recorded)
                // plays from the start, and tag 4 (paused) resumes the same player.
                switch ((int) recordButton.getTag()) {
                    case 1: // RECORDING_START
                        // Stopping only flags the task. The button changes to play later, when
                        // onVoiceRecordingFinish is called back.
                        showStoppedState(false);
                        break;
                    case 2: // RECORDING_STOP
                        playRecording(false);
                        break;
                    case 3: // RECORDING_PLAY
                        showPausedState();
                        break;
                    case 4: // RECORDING_PAUSE
                        playRecording(true);
                        break;
                    case 5: // RECORDING_DELETE
                        startRecording();
                        break;

                }

            }
        });

        reRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting first drops the old path and result before the new task starts.
                resetRecording();
                startRecording();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetRecording();
            }
        });


        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done submits and reports SUCCESS only when a recording result exists. The upload
                // runs in the background, its outcome is not awaited, and the activity finishes at
                // once.
                if (resultData != null) {
                    new SubmitTask().execute();
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVoiceRecordingFinished(
                                resultData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));

                    } else {

                            ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(
                                    resultData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));

                    }


                } else {
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVoiceRecordingFinished(
                                resultData, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));

                    } else {
                            ((VoiceRecordingListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(
                                    resultData, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));

                    }
                }

                finish();
            }
        });

        resetRecording();
    }

    /**
     * Tag 4 shows the play icon, so the next tap resumes the same player through
     * playRecording(true).
     */
    private void showPausedState() {
        recordButton.setImageResource(R.drawable.play_recording);
        recordButton.setTag(RecordingState.RECORDING_PAUSE.getValue());
        deleteButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        reRecordButton.setVisibility(View.VISIBLE);

        if (mediaPlayer != null)
            mediaPlayer.pause();
    }


    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    private void startRecording() {

        // Refuses while a task exists that has not been flagged stopped, so two recordings never
        // run at once.
        if (recordingTask != null && !recordingTask.isStopped()) {
            Toast.makeText(this, getString(R.string.voice_record_already_running_msg), Toast.LENGTH_LONG).show();
        } else {
            recordButton.setImageResource(R.drawable.stop_recording);
            recordButton.setTag(RecordingState.RECORDING_START.getValue());
            // A new task is made each time, since an AsyncTask instance can run only once. The
            // thread pool executor runs it alongside other AsyncTasks instead of queuing it on the
            // serial default.
            recordingTask = new RecordingTask(this, recordingTime, this);
            recordingTask.setDisplayViews(minuteText, secondText);
            recordingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            deleteButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
            reRecordButton.setVisibility(View.GONE);
        }
    }

    /**
     * completed is true when a recording or a playback finishes, and it moves the button to tag 2.
     * false only flags the task to stop and leaves the UI to the later callback.
     */
    private void showStoppedState(boolean completed) {

        if (completed) {
            recordButton.setImageResource(R.drawable.play_recording);
            recordButton.setTag(RecordingState.RECORDING_STOP.getValue());
            deleteButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.VISIBLE);
            reRecordButton.setVisibility(View.VISIBLE);
        }

        if (recordingTask != null)
            recordingTask.setStopped(true);

    }

    /**
     * Sends the request built from the activity's fields. The server reply is not used, and errors
     * are only printed.
     */
    private class SubmitTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so this form key call happens before
            // the ones made while building the XML.
            FormKeyManager.getOrCreateFormKeyV3();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                String requestXml = buildRequestXml(loginId, applicationCode, password, merchantId, productId, productName, additionalDataJson);

                HttpRequester httpRequester = new HttpRequester(true);
                // Encrypts only non-empty text. If encryption fails it returns an empty string, so
                // an empty body is sent instead of plain text.
                Function<String, String> encryptRequest = request -> {
                    if (request != null && request.isEmpty() == false) {
                        AesEncryptor enc = new AesEncryptor(128, 50);
                        try {
                            request = enc.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), request.getBytes("UTF-8"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            request = "";
                        }
                    }
                    return request;
                };

                String resultXml = httpRequester.sendRequest(encryptRequest.apply(requestXml), serverUrl);
                StringHelper.isBlank(resultXml);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Runs on SubmitTask's background thread. It reads the file at filePath, encodes it as base64
     * into the static voiceData, and wraps it with the form key as the Voice_Data content. The
     * element order is fixed: security data, then form details with the product node, then
     * transition, then the optional geolocation.
     */
    protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId,
                                     String productId, String productName, String additionalDataJson) {

        String additionDataXMLNode = CommonUtils.getAdditionDataXMLNode(additionalDataJson, loginId, merchantId, this);

        try {
            File audioFile = new File(filePath);
            // If the file cannot be read, the exception is printed and the previous voiceData is
            // kept.
            VoiceRecordingActivity.voiceData = FileUtils.fileToBase64(audioFile);

            // Line breaks inside the base64 text are removed so the value stays on one line inside
            // the XML element.
            if (!StringHelper.isBlank(VoiceRecordingActivity.voiceData))
                VoiceRecordingActivity.voiceData = VoiceRecordingActivity.voiceData.replaceAll("[\r\n]+", "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        String data = ImageUtils2.buildVoiceUploadJson(voiceData, FormKeyManager.getOrCreateFormKeyV3());

        StringBuilder sb = new StringBuilder();
        sb.append("<ThirdPartyFormUpdateRQ>");

        sb.append("<Security_Data>");
        sb.append("<Unique_Data>");
        sb.append("<Login_Data>");
        // User-supplied values are escaped with escapeXml10, so characters such as & or < cannot
        // break the XML.
        sb.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>");
        sb.append("<Application_Code>" + StringEscapeUtils.escapeXml10(applicationCode) + "</Application_Code>");
        sb.append("</Login_Data>");
        sb.append("</Unique_Data>");
        sb.append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>");
        sb.append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>");
        sb.append(GenerateTokenTask.buildAuthTokenXml());
        sb.append("</Security_Data>");

        sb.append("<FormDetails>");
        sb.append("<FormKey>" + FormKeyManager.getOrCreateFormKeyV3() + "</FormKey>");
        sb.append("<ProductId>" + StringEscapeUtils.escapeXml10(productId) + "</ProductId>");
        // productName becomes an element name itself and is not escaped, so it has to be a valid
        // XML name.
        sb.append("<" + productName + ">");

        sb.append("<IDmission_Image_Processing>");

        sb.append(BarcodeScanActivity.buildBarcodeXml());

        sb.append("<Additional_Data>");
        sb.append(additionDataXMLNode);
        sb.append("</Additional_Data>");
        sb.append("<Biometric_Information>");
        sb.append("<Voice_Data>" + data + "</Voice_Data>");
        sb.append("</Biometric_Information>");

        sb.append("</IDmission_Image_Processing>");
        sb.append("</" + productName + ">");
        sb.append("<Transition><Name>Draft</Name></Transition><SearchName>IDS_DRAFT</SearchName>");

        // The location block is added only when both coordinates are non-blank and non-zero.
        // For example, a latitude of "0.5" is kept, while a latitude of "0" leaves the block out.
        if (!StringHelper.isBlank(GPSCoordinate.getLatitudeInit()) && !StringHelper.isBlank(GPSCoordinate.getLongitudeInit())) {
            // Float.parseFloat throws on non-numeric text. The exception leaves buildRequestXml
            // and is caught in doInBackground, so in that case no request is sent.
            if (Float.parseFloat(GPSCoordinate.getLatitudeInit()) != 0 && Float.parseFloat(GPSCoordinate.getLongitudeInit()) != 0) {
                sb.append("<GeoLocationDetail>");
                sb.append("<Latitude>" + GPSCoordinate.getLatitudeInit() + "</Latitude>");
                sb.append("<Longitude>" + GPSCoordinate.getLongitudeInit() + "</Longitude>");
                sb.append("</GeoLocationDetail>");
            }
        }

        sb.append("</FormDetails>");

        sb.append("</ThirdPartyFormUpdateRQ>");
        return sb.toString();
    }

    /**
     * Builds the same Voice_Data element as buildRequestXml from the static voiceData. It returns
     * an empty string when nothing has been encoded yet.
     */
    public static String getVoiceDataXml() {
        StringBuilder sb = new StringBuilder();
        if (!StringHelper.isBlank(voiceData)) {
            String data = ImageUtils2.buildVoiceUploadJson(voiceData, FormKeyManager.getOrCreateFormKeyV3());
            sb.append("<Voice_Data>" + data + "</Voice_Data>");

        } else {
            sb.append("");
        }
        return sb.toString();
    }

    /**
     * With resume false (tag 2) a new player always starts from the beginning. With resume true
     * (tag 4) the paused player is reused, unless onPause released it. The completion listener
     * returns the button to tag 2.
     */
    private void playRecording(boolean resume) {
        recordButton.setImageResource(R.drawable.pause_recording);
        recordButton.setTag(RecordingState.RECORDING_PLAY.getValue());
        deleteButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        reRecordButton.setVisibility(View.GONE);
        if (!StringHelper.isBlank(filePath)) {
            if (mediaPlayer == null || !resume) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = MediaPlayer.create(this, Uri.parse(filePath));
            }

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    showStoppedState(true);
                }
            });

            mediaPlayer.start();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_record_audio), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns to the empty state: tag 5 with the start icon, a timer showing 00:00, and no path or
     * result, so Done is hidden and an old result cannot be submitted.
     */
    private void resetRecording() {
        recordButton.setImageResource(R.drawable.start_recording);
        recordButton.setTag(RecordingState.RECORDING_DELETE.getValue());

        minuteText.setText("00");
        secondText.setText("00");

        deleteButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        reRecordButton.setVisibility(View.GONE);

        filePath = "";
        resultData = null;
    }

    /**
     * Replaces the stored encoded audio that getVoiceDataXml reads.
     */
    public static void setVoiceData(String s) {
        voiceData = s;
    }
}
