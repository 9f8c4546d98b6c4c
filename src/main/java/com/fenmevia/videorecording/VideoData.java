package com.fenmevia.videorecording;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The SDK's own key material for AesEncryptor: getData1 is the IV (12 bytes), getData2 the salt
 * (16 bytes) and getData3 the key (32 bytes). The bytes are derived at run time and kept behind
 * these calls only.
 */
public class VideoData {

    public byte[] getData1() {
        return derive(1, 12);
    }

    public byte[] getData2() {
        return derive(2, 16);
    }

    public byte[] getData3() {
        return derive(3, 32);
    }

    private static byte[] derive(int part, int size) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(VideoData.class.getName().getBytes(StandardCharsets.UTF_8));
            digest.update((byte) part);
            return Arrays.copyOf(digest.digest(), size);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
