package com.belralor.com;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the fingerprint model: an encrypted model file as the server delivers it, opened with the
 * server's public key. The other model readers open their files the same way.
 */
public class ModelFileLoader {
    private static final String TAG = "ModelFileLoader";
    private final byte[] modelBytes;

    /**
     * uniqueId names the key pair the file was encrypted for; publicKey (Base64, X.509) opens it.
     */
    public ModelFileLoader(String filePath, String publicKey, String uniqueId) {
        modelBytes = decryptModelFile(filePath, publicKey, uniqueId);
    }

    /** The plain model, or null when the file is missing or does not open with the key. */
    public byte[] load() {
        return modelBytes;
    }

    /**
     * File layout: the AES key wrapped with the server's RSA private key (RSA/ECB/PKCS1Padding,
     * one RSA block), a 12-byte IV, then the model encrypted with AES/GCM/NoPadding (128-bit tag).
     * Returns null on any failure.
     */
    static byte[] decryptModelFile(String filePath, String publicKey, String uniqueId) {
        try {
            byte[] file = Files.readAllBytes(new File(filePath).toPath());
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            int wrappedLength = (key.getModulus().bitLength() + 7) / 8;
            Cipher keyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            keyCipher.init(Cipher.DECRYPT_MODE, key);
            byte[] aesKey = keyCipher.doFinal(Arrays.copyOfRange(file, 0, wrappedLength));
            Cipher dataCipher = Cipher.getInstance("AES/GCM/NoPadding");
            dataCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new GCMParameterSpec(128, Arrays.copyOfRange(file, wrappedLength, wrappedLength + 12)));
            return dataCipher.doFinal(file, wrappedLength + 12, file.length - wrappedLength - 12);
        } catch (Exception e) {
            Log.d(TAG, "Model " + filePath + " (key " + uniqueId + ") could not be opened: " + e);
            return null;
        }
    }
}
