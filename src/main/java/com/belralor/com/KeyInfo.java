package com.belralor.com;

/**
 * One KeyInfo entry of the server's key download reply: the model type it is for, the key's
 * unique id and the public key.
 */
public class KeyInfo {
    public String modelType;
    public String keyUniqueId;
    public String publicKey;

    public String getModelType() {
        return modelType;
    }

    public String getKeyUniqueId() {
        return keyUniqueId;
    }
}
