package com.belralor.com;

/**
 * One model key from the server's key data reply: the model it belongs to, the key's id and the
 * public key.
 */
public class KeyInfo {
    String modelType;
    String keyUniqueId;
    String publicKey;

    public String getModelType() {
        return modelType;
    }

    public String getKeyUniqueId() {
        return keyUniqueId;
    }
}
