package com.belralor.com;

/**
 * The encrypted face focus model, opened with the server's public key (the file layout is
 * described at ModelFileLoader).
 */
public class FocusModel {
    private final byte[] modelBytes;

    private FocusModel(byte[] modelBytes) {
        this.modelBytes = modelBytes;
    }

    public static FocusModel create(String modelPath, String publicKey, String uniqueKey) {
        return new FocusModel(ModelFileLoader.decryptModelFile(modelPath, publicKey, uniqueKey));
    }

    /** The plain model, or null when the file is missing or does not open with the key. */
    public byte[] getModel() {
        return modelBytes;
    }
}
