package com.fenmevia.fourFingCapture;

import com.belralor.com.ImageUtils2;
import com.fenmevia.fourFingCapture.FingerDetector.HandSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.CLAHE;
import org.opencv.imgproc.Imgproc;

/**
 * One finger segment: its left, right and tip contour points plus masks and scores. quality and
 * sharpness stay -1 until computed.
 */
public class HandSegment {
    ArrayList leftPoints = new ArrayList();
    ArrayList rightPoints = new ArrayList();
    ArrayList tipPoints = new ArrayList();
    public Mat mask = new Mat();
    public Mat maskCopy = new Mat();
    public Mat fingerImage = new Mat();
    public float quality = -1;
    public float sharpness = -1;

    public HandSegment() {

    }

    /**
     * Morphological skeleton. Each pass adds what an opening removes (image minus dilate(erode))
     * and continues on the eroded image until no non-zero pixels remain. Reassigning binaryImage
     * leaves the caller's Mat unmodified.
     */
    public static Mat getSkeleton(Mat binaryImage) {
        // Créer le squelette vide
        Mat skel = new Mat(binaryImage.size(), CvType.CV_8UC1);
        skel.setTo(new Scalar(0));

        // Trouver les éléments structurants
        int elementSize = 3;
        int erosionType = Imgproc.MORPH_CROSS;
        Mat element = Imgproc.getStructuringElement(erosionType, new Size(elementSize, elementSize));

        // Erosion temporaire
        Mat temp = new Mat();
        Mat eroded = new Mat();

        // Répéter jusqu'à l'érosion complète
        boolean done;
        do {
            // Erosion
            Imgproc.erode(binaryImage, eroded, element);
            // Dilation
            Imgproc.dilate(eroded, temp, element);
            // Soustraction
            Core.subtract(binaryImage, temp, temp);
            // Ajouter au squelette
            Core.bitwise_or(skel, temp, skel);
            // Remplacer l'image originale par la version érodée
            binaryImage = eroded.clone();
            // Vérifier si l'image érodée est vide
            done = (Core.countNonZero(binaryImage) == 0);
        } while (!done);

        return skel;
    }

    /**
     * Any side other than LEFT goes to rightPoints.
     */
    public void addPoint(HandSide side, Point point) {
        if (side == HandSide.Left) leftPoints.add(point);
        else rightPoints.add(point);

    }

    public void clearPoints() {
        leftPoints.clear();
        rightPoints.clear();
        tipPoints.clear();
    }

    /**
     * Absolute gap between the mean x of the left and right points, each truncated to int first:
     * means 120.7 and 180.2 give 60.
     */
    public int getCentroidGap() {

        MatOfPoint mat = new MatOfPoint();
        mat.fromList(leftPoints);
        Scalar center = Core.mean(mat);
        mat.release();

        int centerLeft = (int) center.val[0];

        mat.fromList(rightPoints);

        center = Core.mean(mat);

        int centerRight = (int) center.val[0];

        if (centerRight > centerLeft) return centerRight - centerLeft;
        else return centerLeft - centerRight;

    }

    // Main processing function to handle thresholding and hand detection
    protected Mat processImage(Mat input, float whRatio) {
        // Enhance contrast using CLAHE
        Mat enhanced = enhanceContrast(input);
        Mat mask = extractHandMask(enhanced);
        Mat maskOut = refineMask(mask, whRatio);
        // Only sharpness is set here; quality keeps its previous value.
        sharpness = computeQuality(maskOut);
        return maskOut;
    }

    public void addTipPoint(Point point) {
        tipPoints.add(point);
    }

    /**
     * Clears points and quality but leaves sharpness. Mats are zeroed before they are released.
     */
    public void reset() {
        leftPoints.clear();
        rightPoints.clear();
        tipPoints.clear();
        quality = -1;

        mask.setTo(new Scalar(0));
        mask.release();

        maskCopy.setTo(new Scalar(0));
        maskCopy.release();

        fingerImage.setTo(new Scalar(0));
        fingerImage.release();
    }

    /**
     * Inverts the mask so pixels that were 0 become foreground, then averages their distance
     * transform along their skeleton and doubles it, roughly the mean stroke width. Skeleton
     * distances 3, 4 and 5 give 8. With no skeleton pixels the result is 0/0, NaN.
     */
    private float computeQuality(Mat maskOut) {

        Mat tmp_img = new Mat(maskOut.size(), CvType.CV_8UC1);
        tmp_img.setTo(new Scalar(0));
        maskOut.copyTo(tmp_img);

        Mat image = new Mat();
        Mat tmpImg = new Mat();

        // Convert the binary image to color
        Imgproc.cvtColor(tmp_img, image, Imgproc.COLOR_GRAY2RGB);

        Core.bitwise_not(tmp_img, tmp_img);

        // Apply distance transform
        Mat thresh_dt = new Mat();
        Imgproc.distanceTransform(tmp_img, thresh_dt, Imgproc.DIST_L2, 3);

        // The skeleton is 0 or 255; scaling by 1/255 turns it into 0/1, so the multiply keeps
        // distances on skeleton pixels and zeroes the rest.
        Mat skeleton = getSkeleton(tmp_img);

        // Assuming `skeleton` is a binary mask with pixel values of 0 or 255
        // Normalize the skeleton to have values 0 or 1
        Core.multiply(skeleton, new Scalar(1.0f / 255.0f), skeleton);

        // Multiply thresh_dt by the skeleton
        Core.multiply(thresh_dt, skeleton, thresh_dt, 1, thresh_dt.type());

        // Create a mask of non-zero values in thresh_dt
        Mat mask = new Mat(thresh_dt.size(), CvType.CV_8UC1);
        mask.setTo(new Scalar(0));

        Imgproc.threshold(thresh_dt, mask, 0, 1, Imgproc.THRESH_BINARY);

        // Sum of non-zero values (pixels of interest)
        float non_zero_pixels = (float) Core.sumElems(mask).val[0];

        // Sum of the values in thresh_dt over the mask
        Mat maskedDistances = new Mat();
        Core.multiply(thresh_dt, mask, maskedDistances, 1, thresh_dt.type());

        // Extract the sums from each Scalar object
        float sum_of_values = (float) Core.sumElems(maskedDistances).val[0];

        // Calculate the average value over the non-zero pixels
        float average_value = (sum_of_values / non_zero_pixels);

        // Quality is twice the average distance along the skeleton
        float quality = average_value * 2;

        return quality;

    }

    // CLAHE for Contrast Enhancement
    public static Mat enhanceContrast(Mat input) {
        // Expects a 3-channel BGR image. CLAHE uses clip limit 2.0 over 8x8 tiles, and the result
        // is inverted so dark areas become bright.
        Mat output = new Mat();
        Mat tmp = new Mat();

        //Enhance contrast with CLAHE and invert
        Imgproc.cvtColor(input, tmp, Imgproc.COLOR_BGR2GRAY);

        // Create CLAHE object with a specific tile grid size
        CLAHE clahe = Imgproc.createCLAHE(2.0, new Size(8, 8));
        clahe.apply(tmp, output);

        Core.bitwise_not(output, output);

        ImageUtils2.releaseMat(tmp);

        return output;

    }

    // Step 1: Extract the Hand Area using Mask and Contours
    public static Mat extractHandMask(Mat input) {
        Mat output = new Mat();

        // Apply otsu threshold
        Mat otsuOut = new Mat();
        Mat hand_mask_contour = new Mat();
        Mat otsuOpeningOut = new Mat();
        Mat otsuMaskOut = new Mat();

        // With THRESH_OTSU the passed threshold 0 is ignored; Otsu picks the level from the
        // histogram.
        Imgproc.threshold(input, otsuOut, 0, 255, Imgproc.THRESH_OTSU);

        // Apply opening to isolate the hand region
        int morphSize = 5;
        Mat morphKernel = new Mat(new Size(morphSize, morphSize), CvType.CV_8UC1, new Scalar(255));
        // Opening with a 5x5 kernel removes bright specks smaller than the kernel.
        Imgproc.morphologyEx(otsuOut, otsuOpeningOut, Imgproc.MORPH_OPEN, morphKernel);

        // Apply a binary mask to isolate the hand region
        Core.bitwise_not(otsuOpeningOut, otsuMaskOut);

        // Find contours
        List<MatOfPoint> contours = new ArrayList<>();
        // After the inversion, pixels below the Otsu level are the foreground traced here. The
        // copy keeps otsuMaskOut unchanged.
        Imgproc.findContours(otsuMaskOut.clone(), contours, new Mat(), Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

        // Keep the contour with the largest area
        MatOfPoint largestContour = new MatOfPoint();
        double maxArea = 0;
        for (MatOfPoint contour : contours) {
            double area = Imgproc.contourArea(contour);
            if (area > maxArea) {
                largestContour = contour;
                maxArea = area;
            }
        }

        // Shrink the largest contour by 20% around its center
        Scalar center = Core.mean(largestContour);
        // Core.mean over the two-channel points gives the mean (x, y); subtract it, scale by 0.8,
        // add it back. A point at (200, 100) with centre (100, 100) moves to (180, 100).
        Core.subtract(largestContour, center, largestContour);
        Core.multiply(largestContour, new Scalar(0.8, 0.8), largestContour);
        Core.add(largestContour, center, largestContour);

        // Create a SupportRegion based on the largest contour
        Mat supportRegion = new Mat(otsuOpeningOut.size(), otsuOpeningOut.type());
        // Filled below with 1, not 255, so the region works as a 0/1 multiplier.
        supportRegion.setTo(new Scalar(0));

        // Fill the largest contour on the newly created image
        Imgproc.fillPoly(supportRegion, Arrays.asList(largestContour), new Scalar(1));

        // Load adaptive mask
        Mat adaptiveMask = new Mat();
        // Max value 1, block 51, C 2. Both masks are 0/1, so their product is a logical AND.
        Imgproc.adaptiveThreshold(input, adaptiveMask, 1, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 51, 2);


        // Combine supportRegion and adaptive mask
        Core.multiply(adaptiveMask, supportRegion, output);

        return output;
    }

    // Function to refine the mask using distance transform and local maxima
    public static Mat refineMask(Mat inputMask, float whRatio) {
        // Expects a 0/1 single-channel mask. k scales with rows / whRatio: 500 rows and ratio 2
        // give k 2.75. A ratio of 0 is taken as 1 to avoid dividing by zero.
        Mat distTransform = new Mat();
        Imgproc.distanceTransform(inputMask, distTransform, Imgproc.DIST_L2, 3); // L2 distance transform
        // Step 1: Computing skeleton
        Mat skeletonMask = getSkeleton(inputMask);

        // Refine the mask using a weighted operation based on Euclidean distance and skeleton mask
        if (whRatio == 0) {
            whRatio = 1f;
        }
        double k = (inputMask.rows() / whRatio) * 0.011;

        // Perform multiplication between distance transform and skeleton mask
        Mat maskMultiply = new Mat();

        Core.multiply(distTransform, skeletonMask, maskMultiply, 1, distTransform.type());

        // Create an empty display mask with the same size and type as maskMultiply
        Mat displayMask = new Mat(maskMultiply.size(), CvType.CV_8UC1);
        displayMask.setTo(new Scalar(0));

        Mat points = new Mat(1, 1, CvType.CV_16UC1); // Ensure CV_16U for points storage
        Mat preConvertMask = new Mat();
        Mat threshVal = new Mat();
        // Step 3: Use k to find local maxima
        if (whRatio > 1) {

            // Runs only when whRatio > 1 and keeps skeleton points whose distance exceeds k.
            // Otherwise displayMask stays empty and nothing is erased below.
            Imgproc.threshold(maskMultiply, threshVal, k, 1, Imgproc.THRESH_BINARY);

            threshVal.convertTo(preConvertMask, CvType.CV_8UC1);
            // Now find non-zero locations
            Core.findNonZero(preConvertMask, points);

            // Create the structuring element (square)
            for (int i = 0; i < points.rows(); i++) {
                // findNonZero stores (x, y) per row, so index 1 is the row.
                int row = (int) points.get(i, 0)[1]; // y-coordinate
                int col = (int) points.get(i, 0)[0]; // x-coordinate

                // Calculate the square size based on distance transform value
                double value = Math.round(maskMultiply.get(row, col)[0]);
                // Side is 2*sq+1, centred on the point: a distance of 3.6 rounds to 4, giving a
                // 9x9 square from (col-4, row-4).
                int sq = (int) value;

                // Odd kernel size centred on the point
                int ksq = sq * 2 + 1;

                // Create a square structuring element of size (ksq x ksq)
                Mat kernelSq = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(ksq, ksq));

                // Overlay kernel_sq onto disp_mask at the correct position
                Rect roi = new Rect(col - sq, row - sq, ksq, ksq);

                kernelSq.copyTo(displayMask.submat(roi));
            }
        }

        Mat displayFinal = new Mat();

        Mat bImg = new Mat();

        // Inverted so the stamped squares become 0 and everything else 1.
        Imgproc.threshold(displayMask, displayFinal, 0, 1, Imgproc.THRESH_BINARY_INV);

        // The product saturates to 8 bits; the next threshold turns any positive distance into
        // 255.
        Core.multiply(displayFinal, distTransform, displayFinal, 1, CvType.CV_8UC1);

        // Binarize the final mask
        Imgproc.threshold(displayFinal, bImg, 0, 255, Imgproc.THRESH_BINARY);

        Mat bImgMat = new Mat();

        Imgproc.cvtColor(bImg, bImgMat, Imgproc.COLOR_GRAY2BGR);

        // The returned mask is inverted: kept pixels are 0 and the rest 255.
        Core.bitwise_not(bImg, bImg);


        Imgproc.cvtColor(bImg, bImgMat, Imgproc.COLOR_GRAY2BGR);

        return bImg;
    }

}
