package com.belralor.com;

/**
 * Reads the encrypted document detection model, opened with the server's public key (the file
 * layout is described at ModelFileLoader).
 */
public class ModelFileFetcher {
    private final byte[] modelBytes;

    public ModelFileFetcher(String modelPath, String publicKey, String uniqueKey) {
        modelBytes = ModelFileLoader.decryptModelFile(modelPath, publicKey, uniqueKey);
    }

    /** The plain model, or null when the file is missing or does not open with the key. */
    public byte[] fetchModelBytes() {
        return modelBytes;
    }
}
