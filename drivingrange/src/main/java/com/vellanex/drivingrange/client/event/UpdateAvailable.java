/*
 * A payload-free JavaFX event with two types under Event.ANY; the no-argument constructor uses
 * UPDATE_AVAILABLE, and the other constructor takes any EventType<UpdateAvailable>, such as
 * UPDATE_START.
 */
package com.vellanex.drivingrange.client.event;

import javafx.event.Event;
import javafx.event.EventType;

public class UpdateAvailable extends Event {
    public static final EventType<UpdateAvailable> UPDATE_AVAILABLE = new EventType<>(Event.ANY, "UPDATE_AVAILABLE");
    public static final EventType<UpdateAvailable> UPDATE_START = new EventType<>(Event.ANY, "UPDATE_START");

    public UpdateAvailable(final EventType<UpdateAvailable> eventType) {
        super(eventType);
    }

    public UpdateAvailable() {
        super(UPDATE_AVAILABLE);
    }
}
