/*
 * Checks on a background thread whether the fingers in a camera preview frame are sharp enough.
 * submit keeps at most one waiting frame; run takes it under the object lock, finds fingers with a
 * 300x300 detection model, crops each one from the full frame and scores it with measureFocus. On
 * every pass run reports the sorted candidates to the listener, and it also hands back the frame's
 * FingerDetector when the checked fingers passed. The listener must be an Activity, because its
 * assets supply the model.
 */
package com.fenmevia.fourFingCapture;

import android.app.Activity;
import android.graphics.RectF;
import android.util.Log;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.belralor.com.Detector;
import com.belralor.com.FingerprintModelNames;
import com.belralor.com.ImageUtils2;
import com.belralor.com.ModelFileReader;
import com.belralor.com.ModelIds;
import com.belralor.com.SessionStore;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Range;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FocusCheckThread extends Thread {
    /**
     * Pairs a frame with its FingerDetector; the frame is cloned, so the caller may reuse or
     * release its own Mat, and run releases the copy after checking it.
     */
    class PendingFrame {
        FingerDetector result;
        Mat frame;
        PendingFrame(FingerDetector result, Mat frame)
        {
            this.result = result;
            this.frame = frame.clone();
        }
    }

	private boolean running = true;
	private PendingFrame pending;
	private FocusListener listener;
	private Detector detector;
	private int index;
	
	public FocusCheckThread(FocusListener listener)
	{
		this.listener = listener;
		this.index = 0;
		
		String storedKey = SessionStore.loadPreferenceByKey(Idm.getContext(),ModelIds.ID_FOCUS_MODEL);;
		ModelFileReader modelLoader = new ModelFileReader(Constants.ENCRYPTED_FP_MODEL_PATH + "FPDetectionModel_UNIQUE_KEY_ID_7361_20230705112911" + File.separator + Constants.ENCRYPTION_FP_MODAL_NAME,
				storedKey,"UNIQUE_KEY_ID_6592_20250211010347");
		try {
			detector = FingerprintModelNames.createDetector(((Activity)listener).getAssets(),"detect_fingerprint.tflite" ,"file:///android_asset/export_dict.txt",300, true,modelLoader.getModel());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the first frame offered while one is waiting is kept; later frames are dropped until
	 * run takes it, so no backlog builds up.
	 */
	public synchronized void submit(FingerDetector result, Mat frame)
	{
		if (pending == null)
			pending = new PendingFrame(result, frame);
	}
	
	public synchronized void stopCapture()
	{
		running = false;
	}
	
	public void run()
	{
		setPriority(MAX_PRIORITY);
		// isRunning reads the flag under the same lock that stopCapture writes it with, so a stop
		// request becomes visible here and the loop ends after the current pass.
		while (isRunning()) {
			PendingFrame work = null;
			synchronized (this)
			{
				work = pending;
				pending = null;
			}
			
			try {
				List labels = new Vector();
				boolean detected = false;
				if (work != null) {
					final Mat frame = work.frame;
					final Mat resize_mat=new Mat();
					Imgproc.resize(frame, resize_mat, new Size(300, 300));
					Core.rotate(resize_mat, resize_mat,  Core.ROTATE_90_CLOCKWISE);
					// Detect fingers
					List<Detector.Detection> results = detector.detect(resize_mat, 0.30f);

					for (Detector.Detection detection : results) {
						if (detection.getConfidence() > 0.30) {
							RectF boundingBox=detection.getBox();
							// The model sees the frame turned a quarter turn clockwise, which
							// sends frame row r and column c to model x = height - r and y = c.
							// Box top and bottom therefore give columns, and left and right give
							// rows counted up from the bottom. Example: a 600x900 (rows x cols)
							// frame gives scaleY 2 and scaleX 3, so a box with left 20, top 50,
							// right 80 and bottom 100 crops rows 440 to 560 and columns 150 to
							// 300.
							float scaleY = 1.0f * frame.rows() / 300;
							float scaleX = 1.0f * frame.cols() / 300;
							int colStart = (int)(detection.getBox().top * scaleX); // top is min_x
							int rowEnd = frame.rows() - (int) (detection.getBox().left * scaleY); // left is max_y
							int colEnd = (int) (detection.getBox().bottom * scaleX); // bottom is max_x
							int rowStart = frame.rows() - (int) (detection.getBox().right * scaleY); // right is min_Y
							Mat fingerCrop;
							try {
								fingerCrop = new Mat(frame, new Range(rowStart, rowEnd), new Range(colStart, colEnd));
								// The crop gets the same quarter turn as the model input and is
								// swapped to RGB, the order that measureFocus converts to gray
								// from.
								Core.rotate(fingerCrop, fingerCrop,  Core.ROTATE_90_CLOCKWISE);
								Imgproc.cvtColor(fingerCrop, fingerCrop, Imgproc.COLOR_BGR2RGB);
							} catch (CvException cvEx) {
								// Skip detections whose region cannot be cropped from the frame
								cvEx.printStackTrace();
								continue;
							}
							// Dividing the box corners by 300 gives fractions of the rotated model
							// input.
							RectF normalizedBox = new RectF(
									1.0f * boundingBox.left / 300, 1.0f * boundingBox.top / 300,
									1.0f * boundingBox.right / 300, 1.0f * boundingBox.bottom / 300
							);
							double focus = measureFocus(fingerCrop);
							Log.d("FINGER", "FINGER FOCUS: " + focus);

							// Stop at the first detection that is out of focus
							if (!(focus > 100)) {
								// A score of exactly 100, or NaN, also fails: a standard deviation
								// of 12 gives 144 and passes, while 10 gives 100 and fails. Labels
								// added before the failure are still reported, but onFocusFrame is
								// skipped.
								detected = false;
								break;
							}
							LabelBox lbl = new FocusCandidate(
									String.format("%.2f", focus) + ", " + detection.getConfidence(),
									detection.getConfidence(),
									focus, normalizedBox, fingerCrop, null
							);
							labels.add(lbl);
							detected = true;
						}
					}
					resize_mat.release();
					frame.release();
				} else {
					// With no frame waiting, the loop pauses briefly and still reports an empty
					// list below.
					Thread.sleep(10);
				}

				Collections.sort(labels, new LabelBox.LabelComparator());
				listener.onFocusResults(labels);
				// detected is true only when at least one finger passed and none failed.
				if (detected)
					listener.onFocusFrame(work.result);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized boolean isRunning()
	{
		return this.running;
	}

	/**
	 * Scores sharpness as the variance of the Laplacian of the gray image; blur weakens edges and
	 * lowers the score. The input must be 3-channel RGB, and CV_16S keeps the negative Laplacian
	 * values that an 8-bit unsigned result would clip.
	 */
	static double measureFocus(Mat img) {
		final Mat gray = new Mat();
		final Mat laplacian = new Mat();

		// Converting to the grayscale
		Imgproc.cvtColor(img, gray, Imgproc.COLOR_RGB2GRAY);

		// Laplacian of the image
		Imgproc.Laplacian(gray, laplacian, CvType.CV_16S);

		// Variance of the Laplacian (squared standard deviation)
		final MatOfDouble mean = new MatOfDouble();
		final MatOfDouble std= new MatOfDouble();
		Core.meanStdDev(laplacian, mean, std);
		ImageUtils2.releaseMat(gray);
		ImageUtils2.releaseMat(laplacian);
		return Math.pow(std.get(0, 0)[0], 2.0);
	}
	
	public interface FocusListener {
		void onFocusResults(List labels);
		void onFocusFrame(FingerDetector detections);
	}
}
