package com.belralor.com;

/**
 * The encrypted face mask model, opened with the server's public key (the file layout is
 * described at ModelFileLoader).
 */
public class FaceMaskModelFile {
    private final byte[] modelBytes;

    private FaceMaskModelFile(byte[] modelBytes) {
        this.modelBytes = modelBytes;
    }

    public static FaceMaskModelFile load(String modelPath, String publicKey, String uniqueKey) {
        return new FaceMaskModelFile(ModelFileLoader.decryptModelFile(modelPath, publicKey, uniqueKey));
    }

    /** The plain model, or null when the file is missing or does not open with the key. */
    public byte[] getModel() {
        return modelBytes;
    }
}
