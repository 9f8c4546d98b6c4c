package com.belralor.com;

/**
 * The algorithm names of the SDK's model and response envelope: an AES key wrapped with RSA, then
 * the data in AES-GCM.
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
