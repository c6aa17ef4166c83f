package com.vellanex.drivingrange.client.event;

import com.vellanex.drivingrange.shop.User;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * Signals that a user has been successfully logged in.
 */
public class LoggedInEvent extends Event {
    public static final EventType<LoggedInEvent> LOGGEDIN_EVENT = new EventType<>(Event.ANY, "LOGGEDIN_EVENT");
    /**
     * Events are serializable, so transient keeps the user out of the serialized form; a
     * deserialized copy returns null from getUser.
     */
    private final transient User user;

    /**
     * Creates a log in event with the specified user.
     * @param user The logged in user of this event.
     */
    public LoggedInEvent(final User user) {
        super(LOGGEDIN_EVENT);
        this.user = user;
    }

    /**
     * Returns the logged in user of this event.
     * @return The logged in user of this event.
     */
    public User getUser() {
        return user;
    }
}
