package com.belralor.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ModelFileReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A model file as the server sends it: RSA-wrapped AES key, IV, AES-GCM model. */
    private static File encryptedModel(File file, KeyPair keys, byte[] model) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] aesKey = new byte[32];
        byte[] iv = new byte[12];
        random.nextBytes(aesKey);
        random.nextBytes(iv);
        Cipher wrap = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        wrap.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(wrap.doFinal(aesKey));
        out.write(iv);
        out.write(gcm.doFinal(model));
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    private static String publicKey(KeyPair keys) {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    @Test
    public void modelOpensWithItsKeyAndOtherwiseGivesNoBytes() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        byte[] model = "TFL3 model bytes".getBytes("UTF-8");
        File file = encryptedModel(folder.newFile("model.tflite.enc"), keys, model);

        assertArrayEquals(model, new ModelFileReader(file.getPath(), publicKey(keys), "UNIQUE_KEY_ID_1").getModel());

        // The callers check getModel() != null and fall back to the bundled model or report an invalid download.
        assertNull(new ModelFileReader(new File(folder.getRoot(), "missing").getPath(), publicKey(keys), "UNIQUE_KEY_ID_1").getModel());
        assertNull(new ModelFileReader(file.getPath(), publicKey(generator.generateKeyPair()), "UNIQUE_KEY_ID_1").getModel());
        assertNull(new ModelFileReader(file.getPath(), "", "UNIQUE_KEY_ID_1").getModel());
    }
}
