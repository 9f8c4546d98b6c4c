package com.fenmevia.client;

/**
 * Status of an SDK operation as handed to the host app's listener: a code from
 * {@link ResponseStatusCode} and its localized message.
 */
public class Response {

    private int statusCode;
    private String statusMessage;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
