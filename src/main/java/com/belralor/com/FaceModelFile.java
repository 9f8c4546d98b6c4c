package com.belralor.com;

/**
 * The encrypted passive face liveness model, opened with the server's public key (the file layout is
 * described at ModelFileLoader).
 */
public class FaceModelFile {
    private final byte[] modelBytes;

    private FaceModelFile(byte[] modelBytes) {
        this.modelBytes = modelBytes;
    }

    public static FaceModelFile load(String modelPath, String publicKey, String uniqueKey) {
        return new FaceModelFile(ModelFileLoader.decryptModelFile(modelPath, publicKey, uniqueKey));
    }

    /** The plain model, or null when the file is missing or does not open with the key. */
    public byte[] getModel() {
        return modelBytes;
    }
}
