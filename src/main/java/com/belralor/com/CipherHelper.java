package com.belralor.com;

import com.fenmevia.videorecording.VideoData;

public abstract class CipherHelper {
    private static byte[] encrypt(String string) {
        try {
            AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
            VideoData data = new VideoData();
            return aesEncryptor.encryptToBytes(data.getData2(), data.getData1(), data.getData3(), string);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static byte[] encryptIfNotEmpty(String string) {
        if (!StringHelper.isBlank(string)) {
            return encrypt(string);
        }
        return new byte[]{};
    }

    /**
     * Reverses encrypt for Base64 text made with the SDK's key material. Null, non-Base64 text or
     * text made with another key throws.
     */
    public static byte[] decrypt(String encoded) throws Exception {
        VideoData data = new VideoData();
        return new AesEncryptor(128, 50).decrypt(data.getData2(), data.getData1(), data.getData3(), encoded);
    }

}
