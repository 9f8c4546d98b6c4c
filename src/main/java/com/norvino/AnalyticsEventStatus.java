package com.norvino;

/**
 * Outcome of one step of a flow. getValue is the text stored in the eventStatus column and sent
 * to the server.
 */
public enum AnalyticsEventStatus {
    INITIATED("Initiated"),
    IN_PROGRESS("InProgress"),
    SUCCESS("Success"),
    FAILED("Failed"),
    ERROR("Error"),
    CANCEL("Cancel");

    private final String value;

    AnalyticsEventStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
