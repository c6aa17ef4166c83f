/*
 * Immutable outcome of sending an SMS: a success flag and a message, both given by the caller.
 */
package com.vellanex.drivingrange.client.main;

public class SmsResult {
    private final boolean isOk;
    private final String message;

    public SmsResult(final boolean isOk, final String message) {
        this.isOk = isOk;
        this.message = message;
    }

    public boolean isOk() {
        return isOk;
    }

    public String getMessage() {
        return message;
    }
}
