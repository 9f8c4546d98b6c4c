/*
 * Processes queued full-resolution images on a background thread to pick finger crops. enqueue
 * adds path tasks from any thread; run takes them in order, and detect loads each file, finds
 * fingers with the 300x300 model, scores each crop with FocusCheckThread.measureFocus and copies
 * the best-ranked crops into a FingerDetector supplied by the listener. The listener then receives
 * the result along with the file's base name, followed by a progress count. The listener must be
 * an Activity, because its assets supply the model.
 */
package com.fenmevia.fourFingCapture;

import android.app.Activity;
import android.graphics.RectF;
import android.util.Log;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.belralor.com.Detector;
import com.belralor.com.FingerprintModelNames;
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
import org.opencv.core.Mat;
import org.opencv.core.Range;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class HighResProcessor extends Thread {
	
	private boolean running = true;
	private int processedCount = 0;
	private Vector queue = new Vector();
    private Detector detector;
	private HighResListener listener;
	
	public HighResProcessor(HighResListener listener)
	{
		this.listener = listener;
		String storedKey = SessionStore.loadPreferenceByKey(Idm.getContext(),ModelIds.ID_FOCUS_MODEL);
		ModelFileReader modelLoader = new ModelFileReader(Constants.ENCRYPTED_FP_MODEL_PATH + "FPDetectionModel_UNIQUE_KEY_ID_7361_20230705112911" + File.separator + Constants.ENCRYPTION_FP_MODAL_NAME,
				storedKey,"UNIQUE_KEY_ID_6592_20250211010347");
		try {
			detector = FingerprintModelNames.createDetector(((Activity)listener).getAssets(),"detect_fingerprint.tflite" ,"file:///android_asset/export_dict.txt",300, true,modelLoader.getModel());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void enqueue(String path, int direction)
	{
		synchronized (queue) {
            Log.d("ProcessHighResThread", "Adding: " + path + " direction:" + direction);
			queue.add(new ImageTask(path, direction));
		}
	}
	
	public synchronized void stopProcessing()
	{
		running = false;
	}
	
	public void run()
	{
		// Reused by every detect call to hold the rotated full image; the crops are views into it.
		final Mat tmp = new Mat();
		while (isRunning()) {
			try {
				ImageTask imageTask = null;

				// Grab a work item from the queue
				synchronized (queue)
				{
					// When the queue is empty, the thread sleeps briefly, and continue skips both
					// the progress report and the pause below.
					if (queue.size() > 0)
						imageTask = (ImageTask)queue.remove(0);
					else {
						Thread.sleep(10);
						continue;
					}
				}

                // The count rises as soon as a task is taken, so tasks whose processing throws are
                // still counted.
                processedCount++;

				FingerDetector result = detect(tmp, imageTask);

				// The name is split at the last dot only: "scan.left.jpg" gives "scan.left", and a
				// name without a dot is kept whole.
				String filename = new File(imageTask.path).getName().split("\\.(?=[^\\.]+$)")[0];
				listener.onResult(result, filename);
				// The result is released right after onResult, so the listener must copy any
				// images it keeps before returning.
				result.release();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e)
            {
                // A failure in detect or in the callback is logged and the task is dropped; the
                // loop moves on to the next task.
                Log.d("ProcessHighResThread", "Exception caught while processing full res\n" + e.getMessage());
            }

			// Notify how many were processed
			listener.onProgress(processedCount);
			try {
				System.gc();
				Thread.yield();
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized boolean isRunning()
	{
		return this.running;
	}

	private FingerDetector detect(Mat tmp, ImageTask fromTask)
	{
		// The file is read in BGR order, converted to RGB and turned a quarter turn
		// counterclockwise into tmp. The model input turns it back clockwise, so the box axes map
		// onto tmp as in FocusCheckThread.
		Mat fullImage = Imgcodecs.imread(fromTask.path);
		Imgproc.cvtColor(fullImage, fullImage, Imgproc.COLOR_BGR2RGB);
		Core.rotate(fullImage, tmp,  Core.ROTATE_90_COUNTERCLOCKWISE);
		fullImage.release();

		// Resize image to the 300x300 input of the detection model
		Mat modelInput=new Mat();
		Imgproc.resize(tmp,modelInput,new Size(300,300));
		Core.rotate(modelInput, modelInput, Core.ROTATE_90_CLOCKWISE);
		// Now detect
		List<Detector.Detection> results = detector.detect(modelInput, 0.30f);
		modelInput.release();
		List labels = new Vector();
		for (Detector.Detection detection : results)
		{
			if (detection.getConfidence() > 0.30) {
				RectF boundingBox = detection.getBox();
				float scaleY = 1.0f * tmp.rows() / 300;
				float scaleX = 1.0f * tmp.cols() / 300;
				int colStart=(int)(detection.getBox().top * scaleX); // top is min_x
				int rowEnd=tmp.rows() - (int)(detection.getBox().left * scaleY); // left is max_y
				int colEnd=(int) (detection.getBox().bottom * scaleX); // bottom is max_x
				int rowStart=tmp.rows() - (int)(detection.getBox().right * scaleY); // right is min_Y
				Mat fingerCrop;
				try {
					// The submatrix shares tmp's data; no rotation or color change is needed,
					// since tmp is already RGB.
					fingerCrop = new Mat(tmp, new Range(rowStart,rowEnd), new Range(colStart,colEnd));
				} catch (CvException cvEx)
				{
					cvEx.printStackTrace();
					continue;
				}
				RectF normalizedBox = new RectF(
						1.0f * boundingBox.left / 300,  1.0f * boundingBox.top / 300,
						1.0f * boundingBox.right / 300, 1.0f * boundingBox.bottom / 300
				);
				// There is no focus threshold here; every crop is kept, and only the sort decides
				// which crops are used.
				double focus = FocusCheckThread.measureFocus(fingerCrop);
				LabelBox lbl = new FocusCandidate(
						String.format("%.2f", focus),
						detection.getConfidence(),
						focus, normalizedBox, fingerCrop, null
				);
				labels.add(lbl);
			}
		}
		FingerDetector result = listener.createResult();
		if (labels.size() > 0) {
			Collections.sort(labels, new LabelBox.LabelComparator());
			// Segments are filled in sorted order up to the shorter of the two lists: with 4
			// segments and 3 crops, segment 3 keeps what createResult gave it. The clone detaches
			// each image from tmp, which the next task overwrites.
			for (int i = 0; i < result.segments.size(); i++) {
				if (labels.size() > i)
				{
					result.segments.get(i).fingerImage  =  ((FocusCandidate) labels.get(i)).mat.clone();
				}
			}
		}

		System.gc();
		return result;
	}
	
	private class ImageTask {
		public ImageTask(String path, int direction)
		{
			this.path = path;
			this.direction = direction;
		}
		
		public String path;
		public int direction;
	}
	
	public interface HighResListener {
		FingerDetector createResult();
		void onResult(FingerDetector result, String fileName);
		void onProgress(int amount);
	}
}
