/*
 * Runs up to three TensorFlow Lite models, for liveness, mask and focus, on 224x224 images. The
 * constructor loads each non-null model from bytes and sizes every output row from the label
 * asset. It also allocates float input buffers. The scoring methods scale the image, or image plus
 * face crop, into those buffers through putNormalizedPixel and then run the models. A liveness
 * model with one input runs alone on the full image. One with two inputs also takes the face crop,
 * and then the mask and focus models run on a 224x224 crop. The mask results go into static fields
 * shared by all instances.
 */
package com.belralor.com;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.tensorflow.lite.Interpreter;

import com.fenmevia.gpscoordinate.GPSCoordinate;

/**
 * Input buffers, pixel arrays and output arrays are per-instance and reused on every call, so
 * overlapping calls on one instance overwrite each other's data.
 */
public class ClientState {
    static String logTag = "TfLiteProcessor";
	public static String lastMaskLabel = "";
	public static String lastFocusLabel = "";
	public static String lastLivenessLabel = "";
	/**
	 * Static, so setting it changes channel order for every instance; putNormalizedPixel reads it.
	 */
	public static boolean enableBgr = false;
	/**
	 * maskScore holds the latest mask result. maskScoreSum and maskScoreCount build up across all
	 * instances and calls, and nothing here resets them; their ratio gives the running average.
	 */
	public static float maskScore = 0.0f;
	public static float maskScoreSum = 0.0f;
	public static float maskScoreCount = 0.0f;
	/**
	 * File names of the face models in use, which the face screens read from the download tasks'
	 * preferences before they build the scorer; reported in the capture metadata.
	 */
	public static String livenessModelFileName = "";
	public static String faceMaskModelFileName = "";
	public static String focusModelFileName = "";

	public static String getLivenessModel() {
		return livenessModelFileName;
	}

	public static String getFaceMaskModel() {
		return faceMaskModelFileName;
	}

	public static String getFaceFocusModel() {
		return focusModelFileName;
	}
    protected Interpreter livenessInterpreter , maskInterpreter, focusInterpreter ;
    /**
     * Set on any exception inside a scoring method and never cleared here.
     */
    boolean failed;
    private final Interpreter.Options interpreterOptions = new Interpreter.Options();
    private final int[] inputPixels = new int[getInputWidth() * getInputHeight()];
    /**
     * Holds exactly one 224x224 frame, matching the fixed loops in fillFaceCropBuffer.
     */
    private final int[] faceCropPixels = new int[50176]; // 224 * 224
    protected ByteBuffer inputBuffer = null;
    /**
     * Each buffer takes 3 floats of 4 bytes per pixel, so 224 * 224 * 12 = 602112 bytes.
     */
    protected ByteBuffer faceInputBuffer = null;
    protected ByteBuffer faceCropBuffer = null;
    private float[][] livenessOutput = null, maskOutput = null, focusOutput = null;
    private List labels;
    public float focusScore = 0.0f;
	/**
	 * The model download addresses the video-ID screen reports, and the model name the session
	 * history records.
	 */
	public static String livenessModelUrl = "", faceMaskModelUrl = "", focusModelUrl = "";
	public static String modelName = "";

	public static String getModelName() {
		return modelName;
	}
    public static String getLastLivenessLabel() {
        return lastLivenessLabel;
    }
	public static String getLastMaskLabel() {
		return lastMaskLabel;
	}

	/**
	 * Options are set before any interpreter is built, so all three share four threads. A null
	 * model array leaves that interpreter null. Each output row gets one slot per label line, and
	 * a missing label asset throws IOException out of the constructor.
	 */
	public ClientState(Activity activity, byte[] livenessModel, byte[] maskModel, byte[] focusModel) throws IOException 
	{
        this.interpreterOptions.setNumThreads(4);
		if (livenessModel != null) {
			Log.d(logTag, "Loading downloaded model");
			// The model is copied into a direct, native-order buffer because the TensorFlow Lite
			// Interpreter takes a direct ByteBuffer for model bytes.
			ByteBuffer buffer = ByteBuffer.allocateDirect(livenessModel.length);
			buffer.order(ByteOrder.nativeOrder());
			buffer.put(livenessModel);
			this.livenessInterpreter = new Interpreter(buffer, this.interpreterOptions);
		}
		if (maskModel != null) {
			Log.d(logTag, "Loading downloaded Face Mask model");
			ByteBuffer buffer = ByteBuffer.allocateDirect(maskModel.length);
			buffer.order(ByteOrder.nativeOrder());
			buffer.put(maskModel);
			this.maskInterpreter = new Interpreter(buffer, this.interpreterOptions);
		}
		if (focusModel != null) {
			Log.d(logTag, "Loading downloaded Face Focus model");
			ByteBuffer buffer = ByteBuffer.allocateDirect(focusModel.length);
			buffer.order(ByteOrder.nativeOrder());
			buffer.put(focusModel);
			this.focusInterpreter = new Interpreter(buffer, this.interpreterOptions);
		}
        this.labels = loadLabels(activity);
		this.livenessOutput = new float[1][this.labels.size()];
		this.maskOutput = new float[1][this.labels.size()];
		this.focusOutput = new float[1][this.labels.size()];
		this.inputBuffer = 
				ByteBuffer.allocateDirect(12 * getInputWidth() * getInputHeight());
		this.inputBuffer.order(ByteOrder.nativeOrder());
		this.faceInputBuffer =
				ByteBuffer.allocateDirect(12 * getInputWidth() * getInputHeight());
		this.faceInputBuffer.order(ByteOrder.nativeOrder());
		this.faceCropBuffer =
				ByteBuffer.allocateDirect(12 * 224 * 224);
		this.faceCropBuffer.order(ByteOrder.nativeOrder());
	}
    
    /**
     * Returns livenessOutput[0][0]. If the interpreter is null or an exception is caught, that is
     * whatever the previous run left there, initially 0.
     */
    public float scoreImageFile(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp = BitmapFactory.decodeFile(path, options);
            Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, getInputWidth(), getInputHeight(), true);
            if (scaledBmp != bmp) bmp.recycle();
			fillInputBuffer(scaledBmp, this.inputBuffer);
            scaledBmp.recycle();
			if (this.livenessInterpreter != null) {
				// The number of input tensors picks the path. One input means liveness on the full
				// image only; otherwise the second input is the face crop.
				if (this.livenessInterpreter.getInputTensorCount() == 1) {
					this.livenessInterpreter.run(this.inputBuffer, this.livenessOutput);
				} else {
					// The crop file is found by replacing ".jpg" with "-facecrop.jpg", so
					// "/a/b.jpg" reads "/a/b-facecrop.jpg". String.replace changes every
					// occurrence in the path.
					Bitmap faceCropBmp = BitmapFactory.decodeFile(path.replace(".jpg", "-facecrop.jpg"), options);
					Bitmap scaledFaceCropBmp = Bitmap.createScaledBitmap(faceCropBmp, getInputWidth(), getInputHeight(), true);
					// One scaled crop fills faceCropBuffer for the mask and focus models. A second
					// crop at input size fills faceInputBuffer for the liveness model's second
					// input.
					Bitmap faceCrop224Bmp = Bitmap.createScaledBitmap(faceCropBmp, 224, 224, true);
					fillFaceCropBuffer(faceCrop224Bmp, this.faceCropBuffer);
					if (scaledFaceCropBmp != faceCropBmp) faceCropBmp.recycle();
					fillInputBuffer(scaledFaceCropBmp, this.faceInputBuffer);
					scaledFaceCropBmp.recycle();
					Object[] inputs = { this.inputBuffer, this.faceInputBuffer };
					Map<Integer, Object> outputs = new HashMap<>();
					outputs.put(0, this.livenessOutput);
					this.livenessInterpreter.runForMultipleInputsOutputs(inputs, outputs);

					Object[] masksInputs = { this.faceCropBuffer };
					Map<Integer, Object> masksOutputs = new HashMap<>();
					masksOutputs.put(0, this.maskOutput);
					// The mask and focus interpreters are used without a null check. If either
					// model was not supplied, the call throws, the catch sets failed, and the
					// later steps are skipped.
					this.maskInterpreter.runForMultipleInputsOutputs(masksInputs, masksOutputs);
					// Column 1 of the mask and focus outputs is taken as the score.
					ClientState.maskScore = this.maskOutput[0][1];
					ClientState.maskScoreCount += 1;
					ClientState.maskScoreSum += ClientState.maskScore;

					Object[] focusInputs = { this.faceCropBuffer };
					Map<Integer, Object> focusOutputs = new HashMap<>();
					focusOutputs.put(0, this.focusOutput);
					this.focusInterpreter.runForMultipleInputsOutputs(focusInputs, focusOutputs);
					this.focusScore = this.focusOutput[0][1];
				}
			}
        } catch (Exception e) {
        	Log.d("MASK", "MASK Exc : " + e);
            this.failed = true;
        }
        return this.livenessOutput[0][0];
    }
    
    /**
     * Returns three named pairs only on the two-input path; otherwise, or after any exception, the
     * list is empty.
     */
    public ArrayList scoreWithFaceCrop(Bitmap liveness_bmp, Bitmap facecrop_bmp) {
		ArrayList<Pair<String, Float>> arrayList = new ArrayList<Pair<String, Float>>();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp = liveness_bmp;
            Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, getInputWidth(), getInputHeight(), true);
			fillInputBuffer(scaledBmp, this.inputBuffer);
            if (scaledBmp != bmp) scaledBmp.recycle();
			if (this.livenessInterpreter != null) {
				if (this.livenessInterpreter.getInputTensorCount() == 1) {
					this.livenessInterpreter.run(this.inputBuffer, this.livenessOutput);
				} else {
					Bitmap faceCropBmp = facecrop_bmp;
					Bitmap scaledFaceCropBmp = Bitmap.createScaledBitmap(faceCropBmp, getInputWidth(), getInputHeight(), true);
					Bitmap faceCrop224Bmp = Bitmap.createScaledBitmap(faceCropBmp, 224, 224, true);
					fillFaceCropBuffer(faceCrop224Bmp, this.faceCropBuffer);
					fillInputBuffer(scaledFaceCropBmp, this.faceInputBuffer);
					if (scaledFaceCropBmp != faceCropBmp) scaledFaceCropBmp.recycle();
					Object[] inputs = { this.inputBuffer, this.faceInputBuffer };
					Map<Integer, Object> outputs = new HashMap<>();
					outputs.put(0, this.livenessOutput);
					this.livenessInterpreter.runForMultipleInputsOutputs(inputs, outputs);

					Object[] masksInputs = { this.faceCropBuffer };
					Map<Integer, Object> masksOutputs = new HashMap<>();
					masksOutputs.put(0, this.maskOutput);
					this.maskInterpreter.runForMultipleInputsOutputs(masksInputs, masksOutputs);
					ClientState.maskScore = this.maskOutput[0][1];
					ClientState.maskScoreCount += 1;
					ClientState.maskScoreSum += ClientState.maskScore;

					Object[] focusInputs = { this.faceCropBuffer };
					Map<Integer, Object> focusOutputs = new HashMap<>();
					focusOutputs.put(0, this.focusOutput);
					this.focusInterpreter.runForMultipleInputsOutputs(focusInputs, focusOutputs);
					this.focusScore = this.focusOutput[0][1];

					// Pairs are added in a fixed order: liveness, mask, focus.
					arrayList.add(new Pair("Face_Liveness_Score", this.livenessOutput[0][0]));
					arrayList.add(new Pair("Mask_Detection_Score", ClientState.maskScore));
					arrayList.add(new Pair("Face_Focus_Score", this.focusScore));
				}
			}
        } catch (Exception e) {
        	Log.d("MASK", "MASK Exc : " + e);
            this.failed = true;
        }
        return arrayList;
    }

	/**
	 * Rewinds first, so each call overwrites the buffer from position 0. The bitmap may not hold
	 * more pixels than inputPixels. The loops consume pixels in the order getPixels stored them,
	 * row by row.
	 */
	protected void fillInputBuffer(final Bitmap liveness_bmp, final ByteBuffer buffer) {
		if (buffer == null) {
			return;
		}
		buffer.rewind();
		liveness_bmp.getPixels(this.inputPixels, 0, liveness_bmp.getWidth(), 0, 0, liveness_bmp.getWidth(), liveness_bmp.getHeight());
		long startTime = SystemClock.uptimeMillis();
		int pixel = 0;
		for (int i = 0; i < getInputWidth(); ++i) {
			for (int j = 0; j < getInputHeight(); ++j) {
				putNormalizedPixel(this.inputPixels[pixel++], buffer);
			}
		}
		long endTime = SystemClock.uptimeMillis();
		Log.v(logTag, "Timecost to put values into ByteBuffer: " + (endTime - startTime));
	}

	protected void fillFaceCropBuffer(final Bitmap facecrop_bmp, final ByteBuffer buffer) {
		if (buffer == null) {
			return;
		}
		buffer.rewind();
		facecrop_bmp.getPixels(this.faceCropPixels, 0, facecrop_bmp.getWidth(), 0, 0, facecrop_bmp.getWidth(), facecrop_bmp.getHeight());
		long startTime = SystemClock.uptimeMillis();
		int pixel = 0;
		for (int i = 0; i < 224; ++i) {
			for (int j = 0; j < 224; ++j) {
				putNormalizedPixel(this.faceCropPixels[pixel++], buffer);
			}
		}
		long endTime = SystemClock.uptimeMillis();
		Log.v(logTag, "Timecost to put values into ByteBuffer: " + (endTime - startTime));
	}

	/**
	 * Maps each 0..255 channel to -1..1 as (v - 127.5) / 127.5: 0 gives -1, 255 gives 1 and 64
	 * gives about -0.498. Alpha is dropped. The order is R,G,B, or B,G,R when enableBgr is
	 * set.
	 */
	protected void putNormalizedPixel(int pixel, final ByteBuffer buffer) {
		if (!ClientState.enableBgr) {
			buffer.putFloat((((pixel >> 16) & 0xFF) - 127.5f) / 127.5f);
			buffer.putFloat((((pixel >> 8) & 0xFF) - 127.5f) / 127.5f);
			buffer.putFloat((((pixel) & 0xFF) - 127.5f) / 127.5f);
		} else {
			buffer.putFloat((((pixel) & 0xFF) - 127.5f) / 127.5f);
			buffer.putFloat((((pixel >> 8) & 0xFF) - 127.5f) / 127.5f);
			buffer.putFloat((((pixel >> 16) & 0xFF) - 127.5f) / 127.5f);
		}
	}

	/**
	 * Releases and nulls the liveness, mask and focus interpreters. Later scoring calls then skip
	 * all model runs.
	 */
	public void close() {
		if (this.livenessInterpreter != null) {
			this.livenessInterpreter.close();
			this.livenessInterpreter = null;
		}
		if (this.maskInterpreter != null) {
			this.maskInterpreter.close();
			this.maskInterpreter = null;
		}
		if (this.focusInterpreter != null) {
			this.focusInterpreter.close();
			this.focusInterpreter = null;
		}
	}

	/**
	 * Reads the asset "realspoof.txt" with one label per line, and the line count sets the width
	 * of every output row.
	 */
	private List loadLabels(final Activity activity) throws IOException {
		final List result = new ArrayList();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("realspoof.txt")));
		String line = null;
		while ((line = reader.readLine()) != null) {
			result.add(line);
		}
		reader.close();
		return result;
	}

	/**
	 * Fixed at 224; inputPixels and the buffer sizes are derived from this and getInputHeight.
	 */
	public int getInputWidth() {
		return 224;
	}

	public int getInputHeight() {
		return 224;
	}

	public static String getLastFocusLabel() {
		return ClientState.lastFocusLabel;
	}

	/**
	 * The device's last known position as "latitude,longitude", blank when none is known.
	 */
	public static String getLocation() {
		String latitude = GPSCoordinate.getLatitudeInit();
		String longitude = GPSCoordinate.getLongitudeInit();
		if (StringHelper.isBlank(latitude) || StringHelper.isBlank(longitude)) {
			return "";
		}
		return latitude + "," + longitude;
	}

	public static String getTimezone() {
		return TimeZone.getDefault().getID();
	}
}
