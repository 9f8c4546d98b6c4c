/*
 * Scores how well each side of a quadrilateral matches straight edges in a picture. detectEdges
 * shrinks and grays the picture, runs automatic Canny into the edges field, and passes each side
 * to measureEdge. The sides are consecutive corner pairs, with the last corner wrapping to the
 * first. measureEdge searches a band around a side with a Hough transform and keeps the
 * best-covered line. Both methods share edges and overlay, so measureEdge works only after
 * detectEdges has set them; overlay collects the band pixels and then the scored lines in green or
 * blue.
 */
package com.fenmevia.imageprocessing.slantimagecapture;

import android.util.Log;

import com.belralor.com.CornerBox;
import com.belralor.com.ImageUtils;
import com.belralor.com.ScalableCornerBox;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class SlantEdgeDetector {
    public Mat overlay;
    public double scale;
    /**
     * Holds the intersections of consecutive edges only when detectEdges produced exactly four
     * edges; otherwise it is left empty.
     */
    List<Point> corners;
    public Mat edges;

    public SlantEdgeDetector(double scale) {
        this.scale = scale;
    }


    public ArrayList detectEdges(Mat picture, List cornerPoints, int bandWidth, double minEdgeScore) {
        Mat smallPicture = new Mat();
        // A scale of 0.5 turns a 1280×720 picture into 640×360.
        double scaledWidth = picture.cols() * scale;
        double scaledHeight = picture.rows() * scale;
        Imgproc.resize(picture, smallPicture, new Size(scaledWidth, scaledHeight));
        Mat grayPicture = new Mat();
        Imgproc.cvtColor(smallPicture, grayPicture, Imgproc.COLOR_BGR2GRAY);
        edges = ImageUtils.autoCanny(grayPicture, 0.33, new Mat());
        overlay = new Mat(edges.size(), edges.type());
        overlay.setTo(new Scalar(0));
        ArrayList scoredEdges = new ArrayList();
        Scalar mean = Core.mean(grayPicture);
        // Too-dark pictures stop here with an empty list, after edges and overlay have already
        // been replaced.
        if (mean.val[0] < 80) {
            return scoredEdges;
        }
        for (int i = 0; i < cornerPoints.size(); i++) {
            Point a = (Point) cornerPoints.get(i);
            Point b = (Point) cornerPoints.get((i + 1) % cornerPoints.size());
            scoredEdges.add(measureEdge(new CornerBox(a, b, bandWidth)));
        }

        // The three-channel conversion has to wait until every measureEdge call is done, because
        // each call ORs a single-channel mask into overlay.
        Imgproc.cvtColor(overlay, overlay, Imgproc.COLOR_GRAY2BGR);
        boolean allEdgesAboveTolerance = true;
        for (int i = 0; i < scoredEdges.size(); i++) {
            ScalableCornerBox scaledEdge = ((ScalableCornerBox) scoredEdges.get(i)).scaleUp(this.scale);

            // Every edge must score above minEdgeScore. Edges at or below it are drawn with 255 in
            // the first channel, which is blue in BGR.
            allEdgesAboveTolerance = allEdgesAboveTolerance && scaledEdge.scale > minEdgeScore;
            Scalar color = scaledEdge.scale <= minEdgeScore ? new Scalar(255.0d, 0.0d, 0.0d) : new
                    Scalar(0.0d, 255.0d, 0.0d);
            Imgproc.line(overlay, scaledEdge.firstCorner, scaledEdge.secondCorner, color, 2);
        }
        if (!allEdgesAboveTolerance && scoredEdges.size() == 4) {
            Log.d("SLANT", "4 Edge found");
        }
        corners = new ArrayList();
        // Corner i is where edge i meets edge i+1, with the last edge meeting the first.
        if (scoredEdges.size() == 4) {
            for (int i = 0; i < scoredEdges.size(); i++) {
                CornerBox edge = (CornerBox) scoredEdges.get(i);
                corners.add(ImageUtils.intersection(edge, (CornerBox) scoredEdges.get((i + 1) % scoredEdges
                        .size())));
            }
            ArrayList<MatOfPoint> pointMatList = new ArrayList<MatOfPoint>();
            MatOfPoint lineMatOfPoint = new MatOfPoint(
                    new Point[]{corners.get(0), corners.get(1),
                            corners.get(2),
                            corners.get(3)});
            pointMatList.add(lineMatOfPoint);
        }

        return scoredEdges;
    }


    protected ScalableCornerBox measureEdge(CornerBox cornerBox) {
        CornerBox box = cornerBox.scaleUp(this.scale);
        ScalableCornerBox bestEdge = new ScalableCornerBox(new CornerBox(), 0.0d);
        Mat mask = new Mat(edges.rows(), edges.cols(), CvType.CV_8UC1);
        mask.setTo(new Scalar(0));
        // Draws the side as a band box.size pixels thick with value 1. Multiplying the Canny image
        // by it keeps edge pixels inside the band at their value and zeroes the rest.
        Imgproc.line(mask, box.firstCorner, box.secondCorner, new Scalar(1), box.size);
        Mat masked = new Mat();
        Core.multiply(edges, mask, masked);
        Core.bitwise_or(overlay, masked, overlay);
        Mat lines = new Mat();
        // angle resolution of about one degree
        Imgproc.HoughLines(masked, lines, 1, 0.017453277777777776, (int) Math.round(box.length() * 0.25d));
        for (int i = 0; i < lines.rows(); i++) {
            Mat lineMask = new Mat(mask.size(), mask.type());
            lineMask.setTo(new Scalar(0));
            double[] data = lines.get(i, 0);
            double rho = data[0];
            double theta = data[1];
            double cosTheta = Math.cos(theta);
            double sinTheta = Math.sin(theta);
            // (cosθ·ρ, sinθ·ρ) is the line's closest point to the origin. Stepping 10000 px each
            // way along (−sinθ, cosθ) gives a segment long enough to cross the whole image.
            Point ca = new Point((cosTheta * rho) + (-sinTheta * 10000.0d), (sinTheta * rho) + (cosTheta * 10000.0d));
            Point cb = new Point((cosTheta * rho) - (-sinTheta * 10000.0d), (sinTheta * rho) - (cosTheta * 10000.0d));
            Imgproc.line(lineMask, ca, cb, new Scalar(1), 2);
            Core.multiply(lineMask, masked, lineMask);
            // The score is the share of the side's length covered by band edge pixels on this 2 px
            // line, capped at 1; for example, 150 pixels over a length of 200 gives 0.75.
            double total_score = ((double) Core.countNonZero(lineMask)) / box.length();
            lineMask.release();
            if (total_score > 1.0d) {
                total_score = 1.0d;
            }
            // Ties keep the earlier line. With no Hough lines, the result keeps score 0 and a
            // default CornerBox.
            if (total_score > bestEdge.scale) {
                bestEdge.scale = total_score;
                bestEdge.firstCorner = ca;
                bestEdge.secondCorner = cb;
            }
        }
        // Native Mat memory is freed here explicitly instead of being left to garbage collection.
        lines.release();
        masked.release();
        mask.release();
        return bestEdge.scaleDown(this.scale);
    }
}
