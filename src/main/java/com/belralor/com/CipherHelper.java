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
        }
        return "".getBytes();
    }

    public static byte[] encryptIfNotEmpty(String string) {
        if (!StringHelper.isBlank(string)) {
            return encrypt(string);
        }
        return new byte[]{};
    }

}
