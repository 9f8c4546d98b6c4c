/*
 * Gathers every result callback of the SDK into one interface. It extends the single-result
 * listener interfaces and adds seven callbacks for the server request screens. ImageProcessingSDK
 * keeps one instance of it and hands it the results of those seven requests.
 */
package com.fenmevia.client;

import java.util.Map;

/**
 * One listener for every SDK result. A host app that sets it receives all results here;
 * otherwise each result goes to the single-result listener it set with
 * {@link ImageProcessingSDK#setSDKResponseListener(Object)}.
 */
public interface ImageProcessingResponseListener extends AutoImageCaptureListener, GenericDocumentResultListener,
        FaceDetectionListener, ProofOfAddressResultListener, BankStatementResultListener, BirthCertificateResultListener,
        VoiceRecordingListener, SnippetCaptureResultListener, AutoFillResultListener, VideoIdResultListener,
        CardCaptureListener, VideoRecordingListener, FourFingerCaptureListener, DownloadCountryResultListener,
        DownloadStateResultListener, DownloadXsltResultListener, FingerprintEnrolmentListener,
        FingerprintVerificationListener, GenerateOTPListener, VerifyOTPListener, VerifyEmployeeListener,
        ScanBarcodeListener, UpdateCustomerListener, GenericApiCallResponseListener, CreateEmployeeListener,
        GenerateTokenListener, VerifyAddressListener, VerifyTokenListener, UpdateEmployeeListener {

    /**
     * Each of these seven callbacks receives the result map and the Response status. The
     * ImageProcessingSDK method of the same name calls it only when this listener has been set, so
     * a host that sets none never receives them.
     */
    void onCompleteOperationRequestComplete(Map<String, String> result, Response response);

    void onCustomerVerificationRequestComplete(Map<String, String> result, Response response);

    void onExecuteCustomProductRequestComplete(Map<String, String> result, Response response);

    void onFaceMatchingRequestComplete(Map<String, String> result, Response response);

    void onImageProcessingAndFaceMatchingRequestComplete(Map<String, String> result, Response response);

    void onImageProcessingAndVideoMatchingRequestComplete(Map<String, String> result, Response response);

    void onImageProcessingRequestComplete(Map<String, String> result, Response response);
}
