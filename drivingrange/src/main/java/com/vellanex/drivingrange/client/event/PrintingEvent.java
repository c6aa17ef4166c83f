/*
 * A JavaFX event for print progress, built only through three static factories, one for each event
 * type declared here; only the status-change factory attaches a message.
 */
package com.vellanex.drivingrange.client.event;

import javafx.event.Event;
import javafx.event.EventType;

public class PrintingEvent extends Event {
    public static final EventType<PrintingEvent> PRINT_STARTED = new EventType<>(Event.ANY, "PRINT_STARTED");
    public static final EventType<PrintingEvent> PRINT_ENDED = new EventType<>(Event.ANY, "PRINT_ENDED");
    public static final EventType<PrintingEvent> PRINT_STATUS_CHANGED = new EventType<>(Event.ANY, "PRINT_STATUS_CHANGED");

    /**
     * Stays null for started and ended events, because only statusChanged assigns it.
     */
    private String message;

    public static PrintingEvent started() {
        return new PrintingEvent(PRINT_STARTED);
    }

    public static PrintingEvent ended() {
        return new PrintingEvent(PRINT_ENDED);
    }

    public static PrintingEvent statusChanged(final String message) {
        final PrintingEvent event = new PrintingEvent(PRINT_STATUS_CHANGED);
        event.message = message;
        return event;
    }

    /**
     * Private, so every instance comes from a factory and carries one of the three types declared
     * here.
     */
    private PrintingEvent(final EventType<PrintingEvent> event) {
        super(event);
    }

    public String statusMessage() {
        return message;
    }
}
