/*
 * A JavaFX event that carries a message string under the SUCCESS_EVENT type; the message can be
 * read through the public final field or through getMessage.
 */
package com.vellanex.drivingrange.client.event;

import javafx.event.Event;
import javafx.event.EventType;

public class SuccessEvent extends Event {
    public static final EventType<SuccessEvent> SUCCESS_EVENT = new EventType<>(Event.ANY, "SUCCESS_EVENT");
    public final String message;

    public SuccessEvent(final String message) {
        super(SUCCESS_EVENT);
        this.message = message;
    }

    public final String getMessage() {
        return message;
    }
}
