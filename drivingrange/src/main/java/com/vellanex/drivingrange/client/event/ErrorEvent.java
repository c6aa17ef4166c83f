package com.vellanex.drivingrange.client.event;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * An event that signals an error has occurred. Should be used as feedback to the user.
 */
public class ErrorEvent extends Event {
    /**
     * Registered under Event.ANY, so handlers for Event.ANY also receive this event.
     */
    public static final EventType<ErrorEvent> ERROR_EVENT = new EventType<>(Event.ANY, "ERROR_EVENT");
    private final String errorMessage;

    /**
     * Creates an error event with the specified error message.
     * @param errorMessage The error message of this event.
     */
    public ErrorEvent(final String errorMessage) {
        super(ERROR_EVENT);
        // The message is stored exactly as given, null included.
        this.errorMessage = errorMessage;
    }

    /**
     * Returns the error message of this event.
     * @return The error message of this event.
     */
    public final String getErrorMessage() {
        return errorMessage;
    }
}
