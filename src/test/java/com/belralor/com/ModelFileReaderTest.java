/*
 * Tests ModelFileReader. A 2048-bit RSA pair is generated, and ModelFileStandIn.encrypt seals
 * model bytes with the private key. A reader given the matching public key in Base64 must return
 * the original bytes. A missing file, a public key from another pair, or an empty key string each
 * make getModel return null.
 */
package com.belralor.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import standin.server.ModelFileStandIn;

@RunWith(RobolectricTestRunner.class)
public class ModelFileReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Base64 of the public key's standard encoded form, which is the format the reader is given.
     */
    private static String publicKey(KeyPair keys) {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    @Test
    public void modelOpensWithItsKeyAndOtherwiseGivesNoBytes() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        byte[] model = "TFL3 model bytes".getBytes("UTF-8");
        File file = folder.newFile("model.tflite.enc");
        Files.write(file.toPath(), ModelFileStandIn.encrypt(keys.getPrivate(), model));

        // With the matching key the reader gives back exactly the bytes that were encrypted.
        assertArrayEquals(model, new ModelFileReader(file.getPath(), publicKey(keys), "UNIQUE_KEY_ID_1").getModel());

        // The callers check getModel() != null and fall back to the bundled model or report an invalid download.
        assertNull(new ModelFileReader(new File(folder.getRoot(), "missing").getPath(), publicKey(keys), "UNIQUE_KEY_ID_1").getModel());
        // A newly generated pair gives a public key that does not match the one used to encrypt.
        assertNull(new ModelFileReader(file.getPath(), publicKey(generator.generateKeyPair()), "UNIQUE_KEY_ID_1").getModel());
        // An empty key string also gives null instead of throwing.
        assertNull(new ModelFileReader(file.getPath(), "", "UNIQUE_KEY_ID_1").getModel());
    }
}
