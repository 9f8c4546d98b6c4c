package com.belralor.com;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a key derived by PBKDF2 (HMAC-SHA256) from the key bytes and the salt. The
 * constructor takes the GCM tag length in bits and the PBKDF2 iteration count; the SDK always uses
 * (128, 50). Text results are Base64 without line breaks.
 */
public class AesEncryptor {
    private static final int KEY_BITS = 256;

    private final int tagLength;
    private final int iterationCount;

    public AesEncryptor(int tagLength, int iterationCount) {
        this.tagLength = tagLength;
        this.iterationCount = iterationCount;
    }

    public String encrypt(byte[] salt, byte[] iv, byte[] key, byte[] plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(salt, key), new GCMParameterSpec(tagLength, iv));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
    }

    /**
     * Encrypts the UTF-8 bytes of text and returns the Base64 text as UTF-8 bytes.
     */
    public byte[] encryptToBytes(byte[] salt, byte[] iv, byte[] key, String text) throws GeneralSecurityException {
        return encrypt(salt, iv, key, text.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reverses encrypt. A wrong key, salt or IV, or altered data, fails the GCM tag check and throws.
     */
    public byte[] decrypt(byte[] salt, byte[] iv, byte[] key, String encoded) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(salt, key), new GCMParameterSpec(tagLength, iv));
        return cipher.doFinal(Base64.getMimeDecoder().decode(encoded));
    }

    private SecretKeySpec deriveKey(byte[] salt, byte[] key) throws GeneralSecurityException {
        char[] password = new String(key, StandardCharsets.ISO_8859_1).toCharArray();
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterationCount, KEY_BITS);
        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(derived, "AES");
    }
}
