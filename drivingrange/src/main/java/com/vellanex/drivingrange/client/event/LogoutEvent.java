/*
 * A payload-free JavaFX event whose single type, LOGOUT_EVENT, is a direct child of Event.ANY.
 */
package com.vellanex.drivingrange.client.event;

import javafx.event.Event;
import javafx.event.EventType;

public class LogoutEvent extends Event {
    public static final EventType<LogoutEvent> LOGOUT_EVENT = new EventType<>(Event.ANY, "LOGOUT_EVENT");

    public LogoutEvent() {
        super(LOGOUT_EVENT);
    }
}
