/*
 * Checks that CipherHelper encrypts request text in a way that decrypts back to the same text.
 * AesEncryptor with a key that differs by one bit must throw a GeneralSecurityException, and blank
 * input must encrypt to no bytes.
 */
package com.belralor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fenmevia.videorecording.VideoData;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

public class AesEncryptorTest {

    @Test
    public void requestTextComesBackAndAnotherKeyFails() throws Exception {
        String xml = "<ThirdPartyFormUpdateRQ><Login_Id>user</Login_Id></ThirdPartyFormUpdateRQ>";
        // HttpRequester sends the text of these bytes.
        String sent = new String(CipherHelper.encryptIfNotEmpty(xml), StandardCharsets.UTF_8);
        assertEquals(xml, new String(CipherHelper.decrypt(sent), StandardCharsets.UTF_8));

        VideoData data = new VideoData();
        byte[] otherKey = data.getData3();
        // Flipping the lowest bit of the first key byte is enough for decryption to fail.
        otherKey[0] ^= 1;
        assertThrows(GeneralSecurityException.class,
                () -> new AesEncryptor(128, 50).decrypt(data.getData2(), data.getData1(), otherKey, sent));
        // A string of only a space gives an empty array, not ciphertext.
        assertEquals(0, CipherHelper.encryptIfNotEmpty(" ").length);
    }
}
