/*
 * Immutable outcome of connecting a card: a success flag and a message, which is empty when the
 * one-argument constructor is used.
 */
package com.vellanex.drivingrange.client.card;

public class ConnectResult {
    private final boolean isOk;
    private final String message;

    public ConnectResult(final boolean isOk) {
        this(isOk, "");
    }

    public ConnectResult(final boolean isOk, final String message) {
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
