/*
 * Carries an immutable OK-or-ERROR outcome with a message. Instances come only from the ok and
 * error factories, because the constructor is private.
 */
package com.vellanex.drivingrange.client.common;

public class SubmitResult {

    public enum SubmitResultType {
        OK, ERROR
    }

    public static SubmitResult ok(String message) {
        return new SubmitResult(SubmitResultType.OK, message);
    }

    public static SubmitResult error(String message) {
        return new SubmitResult(SubmitResultType.ERROR, message);
    }

    private final SubmitResultType type;
    private final String message;

    private SubmitResult(SubmitResultType type, String message) {
        this.type = type;
        this.message = message;
    }

    public SubmitResultType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
