package com.belralor.com;

/**
 * Algorithm names for a payload whose AES key travels wrapped with the server's RSA key and whose
 * data is AES-GCM encrypted.
 */
public class CryptoAlgorithms {

    public String keyFactoryAlgorithm() {
        return "RSA";
    }

    public String keyCipherTransformation() {
        return "RSA/ECB/PKCS1Padding";
    }

    public String secretKeyAlgorithm() {
        return "AES";
    }

    public String dataCipherTransformation() {
        return "AES/GCM/NoPadding";
    }
}
