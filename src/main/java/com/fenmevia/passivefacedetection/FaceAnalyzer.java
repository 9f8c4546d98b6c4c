/*
 * Checks camera frames for capture quality: overall brightness against a limit that adapts to the
 * mean, the share of dark pixels in the whole frame or in the largest face, and head pose from yaw
 * and nose position. Each check writes its figures to public fields and returns a verdict, so
 * callers can read both. All pixel checks decode the same way: each ARGB int becomes the plain
 * average of its red, green and blue bytes, from 0 to 255, with alpha ignored. For example,
 * 0xFF808080 averages to 128.
 */
package com.fenmevia.passivefacedetection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceLandmark;

import java.util.Iterator;
import java.util.List;

public class FaceAnalyzer {
    private List faces;
    public float brightPixels=0;
    public float darkPixels=0;
    public float meanBrightness=0;
    public float brightPercent=0;
    public float darkPercent=0;
    public boolean brightnessOk;
    public boolean tooDark;
    public float adjustedThreshold=0;
    /**
     * Allocated once, sized for the first bitmap given to a brightness check, and reused after
     * that, so later bitmaps must not have more pixels.
     */
    private   int[] pixels = null;
    public float lastScore = 0;
    public boolean headTooLow;
    public boolean headTooHigh;
    public float headYaw;
    public float noseBaseRatio;

    /**
     * Returns true when the share of pixels averaging at least threshold stays below a limit that
     * rises with the mean: adjustThreshold + (mean - 50) / 10. With adjustThreshold 20 and mean
     * 150 the limit is 30, so 25% bright pixels passes and 35% fails.
     */
    public boolean analyzeBrightness(Bitmap bitmap,int threshold,int adjustThreshold){
        if(this.pixels==null){
            this.pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        }
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        brightPixels = 0;
        meanBrightness = 0;
        int count = 0;
        // The loops walk width times height and read pixels in sequence. Only sums are kept, so
        // the visiting order does not affect the result.
        for (int i = 0; i < bitmap.getWidth(); ++i) {
            for (int j = 0; j < bitmap.getHeight(); ++j) {
                int colorRGB= (pixels[count++]);
                int blue = (colorRGB & 0xFF);
                int green = (colorRGB >> 8) & 0xFF;
                int red = (colorRGB >> 16) & 0xFF;
                int avg = (red+green+blue)/3;
                brightPixels+= avg>=threshold?1:0;
                meanBrightness += avg;
            }
        }

        meanBrightness = meanBrightness/(bitmap.getWidth()*bitmap.getHeight());
        brightPixels = brightPixels/(bitmap.getWidth()*bitmap.getHeight());
        brightPercent = brightPixels*100.0f;
        adjustedThreshold =  adjustThreshold+ (meanBrightness-50)/10;
        brightnessOk = adjustedThreshold>brightPercent;
        Log.d("MainActivity","ImageMetrics Mean: " + meanBrightness);
        Log.d("MainActivity","ImageMetrics Above Threshold:" + brightPixels);
        return brightnessOk;
    }

     /**
      * Passes only when the largest face is turned at most 10 degrees either way and its nose base
      * lies from 48% to 62% of the way down its bounding box. Below 48 sets headTooLow, above 62
      * sets headTooHigh, and no face returns false.
      */
     boolean checkFacePose(List faces){
         headTooLow=false;
         headTooHigh=false;
         Face face = findLargestFace(faces);
        if(face!=null){
            headYaw = face.getHeadEulerAngleY();
            Rect faceBounds = face. getBoundingBox();
            FaceLandmark noseBase = face.getLandmark(FaceLandmark.NOSE_BASE);
            if(noseBase!=null) {
                // Example: box top 100, height 200, nose y 210 gives 55. If the NOSE_BASE landmark
                // is absent, the ratio from the previous call stays in use.
                noseBaseRatio = ((noseBase.getPosition().y - faceBounds.top) * 100)/faceBounds.height();
            }
            if(headYaw>10.0f || headYaw<-10.0f){
                Log.d("EULER","EULER Y: " + headYaw + " res: false");
                return false;
            }else{
                Log.d("EULER","EULER Y: " + headYaw + " res: true");
                if(noseBaseRatio<48){
                    headTooLow = true;
                    return false;
                }
                if(noseBaseRatio>62){
                    headTooHigh = true;
                    return false;
                }
                 return true;
            }
        }else{
            return false;
        }
    }


    public void setFaces(List faces){
      this.faces = faces;
    }


    /**
     * Applies the same bright-pixel test as analyzeBrightness, but the limit stays at
     * adjustThreshold until the mean passes 170. Above that it grows by a fifth of the excess:
     * mean 200 with adjustThreshold 5 gives a limit of 11.
     */
    public boolean analyzeAdaptiveBrightness(Bitmap bitmap,int threshold,float adjustThreshold){
        brightnessOk=false;
        if(this.pixels==null){
            this.pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        }
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        int height = bitmap.getHeight();
        Bitmap bitmapGrayScale = Bitmap.createBitmap(bitmap.getWidth(), height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bitmapGrayScale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(bitmap, 0, 0, paint);


        brightPixels = 0;
        meanBrightness = 0;
        int count = 0;
        // The grayscale copy has the source's width and height, so these bounds match the pixels
        // read from bitmap.
        for (int i = 0; i < bitmapGrayScale.getWidth(); ++i) {
            for (int j = 0; j < bitmapGrayScale.getHeight(); ++j) {
                int colorRGB= (pixels[count++]);
                int blue = (colorRGB & 0xFF);
                int green = (colorRGB >> 8) & 0xFF;
                int red = (colorRGB >> 16) & 0xFF;
                int avg = (red+green+blue)/3;
                meanBrightness += avg;
                brightPixels+= avg>=threshold?1:0;
            }
        }
        meanBrightness = meanBrightness/(bitmapGrayScale.getWidth()*bitmapGrayScale.getHeight());
        brightPixels = brightPixels/(bitmapGrayScale.getWidth()*bitmapGrayScale.getHeight());
        brightPercent = brightPixels*100.0f;
        adjustedThreshold = meanBrightness>170?adjustThreshold+(meanBrightness-170)/5:adjustThreshold;
        brightnessOk = adjustedThreshold>brightPercent;
        Log.d("MainActivity","ImageMetrics Mean: " + adjustedThreshold);
        Log.d("MainActivity","ImageMetrics Above Threshold:" + brightPercent);
        return brightnessOk;
    }


 /**
  * Picks the face whose bounding box has the largest area; on a tie the earlier face is kept.
  * Returns null for a null or empty list. Elements must be ML Kit Face objects.
  */
 protected Face findLargestFace(List faces) {
     if(faces!=null && faces.size()>0){
         Face largestFace = (Face) faces.get(0);
         Iterator iter = faces.iterator();
         while(iter.hasNext()){
             Face f = (Face) iter.next();
             if((f.getBoundingBox().width()*f.getBoundingBox().height())>(largestFace.getBoundingBox().width()*largestFace.getBoundingBox().height())){
                 largestFace = f;
             }
         }
         return largestFace;
        }else{
         return null;
     }


    }



    /**
     * Measures the share of pixels averaging 50 or less inside the largest face's box, and reports
     * tooDark when that share is above 70%. Any exception is printed and swallowed, and the
     * verdict then comes from darkPercent as it stands.
     */
    boolean checkFaceRegion(InputImage image,List faces,Bitmap bitmapImage){
      try {
          if(faces!=null){

              if(faces.size()>0) {
                  Face largestFace = findLargestFace(faces);
                  Rect faceBounds = largestFace. getBoundingBox();

                  // Only boxes that start strictly inside the frame are measured; otherwise
                  // darkPercent keeps its earlier value.
                  if(faceBounds.left>0 && faceBounds.top>0) {
                      int w= faceBounds.width();
                      // Cuts width and height at the bitmap edge. For example, left 600 and width
                      // 200 on a 720-wide bitmap gives w = 120, keeping createBitmap in range.
                      if(faceBounds.left+faceBounds.width()>bitmapImage.getWidth()){
                          w = bitmapImage.getWidth()- Math.max(faceBounds.left,0);
                      }
                      int h = faceBounds.height();
                      if(faceBounds.top+faceBounds.height()>bitmapImage.getHeight()){
                          h = bitmapImage.getHeight()- Math.max(faceBounds.top,0);
                      }
                      Bitmap bfaceCrop = Bitmap.createBitmap(bitmapImage, faceBounds.left,faceBounds.top, w, h);
                      int[] pixels = new int[bfaceCrop.getWidth() * bfaceCrop.getHeight()];
                      bfaceCrop.getPixels(pixels, 0, bfaceCrop.getWidth(), 0, 0, bfaceCrop.getWidth(), bfaceCrop.getHeight());

                      darkPixels = 0;
                      int count = 0;
                      for (int i = 0; i < bfaceCrop.getWidth(); ++i) {
                          for (int j = 0; j < bfaceCrop.getHeight(); ++j) {
                              int colorRGB = (pixels[count++]);
                              int blue = (colorRGB & 0xFF);
                              int green = (colorRGB >> 8) & 0xFF;
                              int red = (colorRGB >> 16) & 0xFF;
                              int avg = (red + green + blue) / 3;
                              darkPixels += avg <= 50 ? 1 : 0;
                          }
                      }
                      darkPixels = darkPixels / (bfaceCrop.getWidth() * bfaceCrop.getHeight());
                      darkPercent = darkPixels * 100.0f;
                  }

              }
          }
      }catch (Exception e){
          e.printStackTrace();
      }
        tooDark = darkPercent>70;
        return  tooDark;
    }

    /**
     * Whole-frame form of the dark-pixel test: true when over 70% of pixels average 50 or less. A
     * null bitmap returns false.
     */
    public boolean checkDarkness(Bitmap bitmap){
        tooDark=false;
        if(bitmap!=null){

            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            darkPixels = 0;
            int count = 0;
            for (int i = 0; i < bitmap.getWidth(); ++i) {
                for (int j = 0; j < bitmap.getHeight(); ++j) {
                    int colorRGB= (pixels[count++]);
                    int blue = (colorRGB & 0xFF);
                    int green = (colorRGB >> 8) & 0xFF;
                    int red = (colorRGB >> 16) & 0xFF;
                    int avg = (red+green+blue)/3;
                    darkPixels += avg<=50?1:0;
                }
            }
            darkPixels = darkPixels/(bitmap.getWidth()*bitmap.getHeight());
            darkPercent = darkPixels*100.0f;
            tooDark = darkPercent>70;
        }
        return  tooDark;
    }

}
