package com.belralor.com;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads a downloaded or bundled model file and gives its plain bytes. The file holds the model's
 * AES key wrapped with the server's RSA private key (256 bytes), a 12-byte IV, then the model in
 * AES-GCM; publicKey (Base64 X.509, as the server hands it out with keyId) unwraps the AES key.
 */
public class ModelFileReader {
    private static final int WRAPPED_KEY_SIZE = 256;
    private static final int IV_SIZE = 12;

    private final String path;
    private final String publicKey;
    private final String keyId;
    private byte[] model;

    public ModelFileReader(String path, String publicKey, String keyId) {
        this.path = path;
        this.publicKey = publicKey;
        this.keyId = keyId;
    }

    /**
     * The decrypted model, read once and then kept. Null when the file is missing, the key is
     * blank or the file does not open with it.
     */
    public byte[] getModel() {
        if (model == null) {
            model = read();
        }
        return model;
    }

    private byte[] read() {
        File file = new File(path);
        if (StringHelper.isBlank(publicKey) || !file.isFile()) {
            DebugLogger.error("ModelFileReader", "No model or key for " + keyId + " at " + path);
            return null;
        }
        CryptoAlgorithms algorithms = new CryptoAlgorithms();
        try (InputStream in = new FileInputStream(file)) {
            PublicKey key = KeyFactory.getInstance(algorithms.keyFactoryAlgorithm())
                    .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)));
            DataInputStream data = new DataInputStream(in);
            byte[] wrappedKey = new byte[WRAPPED_KEY_SIZE];
            data.readFully(wrappedKey);
            byte[] iv = new byte[IV_SIZE];
            data.readFully(iv);
            Cipher keyCipher = Cipher.getInstance(algorithms.keyCipherTransformation());
            keyCipher.init(Cipher.DECRYPT_MODE, key);
            SecretKeySpec modelKey = new SecretKeySpec(keyCipher.doFinal(wrappedKey), algorithms.secretKeyAlgorithm());
            Cipher dataCipher = Cipher.getInstance(algorithms.dataCipherTransformation());
            dataCipher.init(Cipher.DECRYPT_MODE, modelKey, new GCMParameterSpec(128, iv));
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = data.read(buffer)) >= 0) {
                rest.write(buffer, 0, n);
            }
            return dataCipher.doFinal(rest.toByteArray());
        } catch (Exception e) {
            DebugLogger.error("ModelFileReader", "Model " + keyId + " does not open: " + e);
            return null;
        }
    }
}
