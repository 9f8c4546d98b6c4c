package com.belralor.com;

/**
 * Reads the encrypted ID realness or ID focus model, opened with the server's public key (the file
 * layout is described at ModelFileLoader).
 */
public class ModelFileReader {
    private final byte[] modelBytes;

    public ModelFileReader(String modelPath, String publicKey, String uniqueKey) {
        modelBytes = ModelFileLoader.decryptModelFile(modelPath, publicKey, uniqueKey);
    }

    /** The plain model, or null when the file is missing or does not open with the key. */
    public byte[] getModel() {
        return modelBytes;
    }
}
