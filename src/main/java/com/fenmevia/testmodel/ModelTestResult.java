/*
 * Holds, as one mutable bean, the inputs and outputs a model test records for a single image.
 * Every field has a plain getter and setter with no checks, copies or derived values. Callers fill
 * the fields in whatever order the models run and read them afterwards. Nothing ties one field to
 * another, so a location and the image it was found in must be kept consistent by whoever sets
 * them.
 */
package com.fenmevia.testmodel;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * What the model test found in one test image: the images each model was given, the regions it
 * detected and its scores. A model that did not run leaves its values unset.
 */
public class ModelTestResult {

    /**
     * Bitmaps are held by reference: the setter stores the caller's object and the getter hands
     * back that same object. Recycling or drawing on it elsewhere therefore changes what this
     * result holds.
     */
    private Bitmap idFullImage;
    private Bitmap faceFullImage;
    private Bitmap idDocDetectionInputImage;
    /**
     * Locations are RectF objects, likewise stored by reference. A location that is still null was
     * never recorded.
     */
    private RectF detectedDocumentLocation;
    private Bitmap documentDetectedImage;
    private RectF detectedMRZLocation;
    private RectF detectedBarcodeLocation;
    private RectF detectedPrimaryFaceLocation;
    private RectF detectedSecondaryFaceLocation;
    /**
     * This score is a boxed Float that starts as null, so a reader can tell a score that was never
     * set from a real 0.
     */
    private Float documentDetectionScore;
    /**
     * focusScore, like photoCopyScore, realScore and screenScore, is a primitive float that reads
     * 0 until set. An unset value therefore cannot be told apart from a genuine score of 0.
     */
    private float focusScore;
    private Bitmap focusInputImage;
    /**
     * Two realness inputs are kept, the full image and the document image, and each is set on its
     * own.
     */
    private Bitmap idRealnessFullInputImage;
    private Bitmap idRealnessDocInputImage;
    private float photoCopyScore;
    private float realScore;
    private float screenScore;
    /**
     * The face fields follow the document ones: the image with the detection, the full and cropped
     * inputs, and the found location.
     */
    private Bitmap faceDetectedImage;
    private Bitmap faceDetectFullInputImage;
    private Bitmap faceDetectCropInputImage;
    private RectF detectedFaceLocation;
    /**
     * maskDetectionScore, faceLivenessScore and faceFocusScore are boxed, so each stays null until
     * set, unlike the primitive focusScore.
     */
    private Float maskDetectionScore;
    private Float faceLivenessScore;
    private Float faceFocusScore;

    public Bitmap getIdFullImage() {
        return idFullImage;
    }

    public void setIdFullImage(Bitmap idFullImage) {
        this.idFullImage = idFullImage;
    }

    public Bitmap getFaceFullImage() {
        return faceFullImage;
    }

    public void setFaceFullImage(Bitmap faceFullImage) {
        this.faceFullImage = faceFullImage;
    }

    public Bitmap getIdDocDetectionInputImage() {
        return idDocDetectionInputImage;
    }

    public void setIdDocDetectionInputImage(Bitmap idDocDetectionInputImage) {
        this.idDocDetectionInputImage = idDocDetectionInputImage;
    }

    public RectF getDetectedDocumentLocation() {
        return detectedDocumentLocation;
    }

    /**
     * Passing null clears a location, and no setter validates or rejects its argument.
     */
    public void setDetectedDocumentLocation(RectF detectedDocumentLocation) {
        this.detectedDocumentLocation = detectedDocumentLocation;
    }

    public Bitmap getDocumentDetectedImage() {
        return documentDetectedImage;
    }

    public void setDocumentDetectedImage(Bitmap documentDetectedImage) {
        this.documentDetectedImage = documentDetectedImage;
    }

    public RectF getDetectedMRZLocation() {
        return detectedMRZLocation;
    }

    public void setDetectedMRZLocation(RectF detectedMRZLocation) {
        this.detectedMRZLocation = detectedMRZLocation;
    }

    public RectF getDetectedBarcodeLocation() {
        return detectedBarcodeLocation;
    }

    public void setDetectedBarcodeLocation(RectF detectedBarcodeLocation) {
        this.detectedBarcodeLocation = detectedBarcodeLocation;
    }

    public RectF getDetectedPrimaryFaceLocation() {
        return detectedPrimaryFaceLocation;
    }

    public void setDetectedPrimaryFaceLocation(RectF detectedPrimaryFaceLocation) {
        this.detectedPrimaryFaceLocation = detectedPrimaryFaceLocation;
    }

    public RectF getDetectedSecondaryFaceLocation() {
        return detectedSecondaryFaceLocation;
    }

    public void setDetectedSecondaryFaceLocation(RectF detectedSecondaryFaceLocation) {
        this.detectedSecondaryFaceLocation = detectedSecondaryFaceLocation;
    }

    public Float getDocumentDetectionScore() {
        return documentDetectionScore;
    }

    /**
     * A primitive float passed here is autoboxed. The getter returns null while unset, so unboxing
     * its value into a float without a null check throws NullPointerException.
     */
    public void setDocumentDetectionScore(Float documentDetectionScore) {
        this.documentDetectionScore = documentDetectionScore;
    }

    public float getFocusScore() {
        return focusScore;
    }

    /**
     * Setting 0 here cannot be distinguished from never calling the setter.
     */
    public void setFocusScore(float focusScore) {
        this.focusScore = focusScore;
    }

    public Bitmap getFocusInputImage() {
        return focusInputImage;
    }

    public void setFocusInputImage(Bitmap focusInputImage) {
        this.focusInputImage = focusInputImage;
    }

    public Bitmap getIdRealnessFullInputImage() {
        return idRealnessFullInputImage;
    }

    public void setIdRealnessFullInputImage(Bitmap idRealnessFullInputImage) {
        this.idRealnessFullInputImage = idRealnessFullInputImage;
    }

    public Bitmap getIdRealnessDocInputImage() {
        return idRealnessDocInputImage;
    }

    public void setIdRealnessDocInputImage(Bitmap idRealnessDocInputImage) {
        this.idRealnessDocInputImage = idRealnessDocInputImage;
    }

    public float getPhotoCopyScore() {
        return photoCopyScore;
    }

    public void setPhotoCopyScore(float photoCopyScore) {
        this.photoCopyScore = photoCopyScore;
    }

    public float getRealScore() {
        return realScore;
    }

    public void setRealScore(float realScore) {
        this.realScore = realScore;
    }

    public float getScreenScore() {
        return screenScore;
    }

    public void setScreenScore(float screenScore) {
        this.screenScore = screenScore;
    }

    public Bitmap getFaceDetectedImage() {
        return faceDetectedImage;
    }

    public void setFaceDetectedImage(Bitmap faceDetectedImage) {
        this.faceDetectedImage = faceDetectedImage;
    }

    public Bitmap getFaceDetectFullInputImage() {
        return faceDetectFullInputImage;
    }

    public void setFaceDetectFullInputImage(Bitmap faceDetectFullInputImage) {
        this.faceDetectFullInputImage = faceDetectFullInputImage;
    }

    public Bitmap getFaceDetectCropInputImage() {
        return faceDetectCropInputImage;
    }

    public void setFaceDetectCropInputImage(Bitmap faceDetectCropInputImage) {
        this.faceDetectCropInputImage = faceDetectCropInputImage;
    }

    public RectF getDetectedFaceLocation() {
        return detectedFaceLocation;
    }

    public void setDetectedFaceLocation(RectF detectedFaceLocation) {
        this.detectedFaceLocation = detectedFaceLocation;
    }

    public Float getMaskDetectionScore() {
        return maskDetectionScore;
    }

    public void setMaskDetectionScore(Float maskDetectionScore) {
        this.maskDetectionScore = maskDetectionScore;
    }

    public Float getFaceLivenessScore() {
        return faceLivenessScore;
    }

    /**
     * A null argument is accepted and resets the score to unset.
     */
    public void setFaceLivenessScore(Float faceLivenessScore) {
        this.faceLivenessScore = faceLivenessScore;
    }

    public Float getFaceFocusScore() {
        return faceFocusScore;
    }

    public void setFaceFocusScore(Float faceFocusScore) {
        this.faceFocusScore = faceFocusScore;
    }
}
