/*
 * A payload-free JavaFX event whose only type, CLEAN_MEMBER_REQUESTED, is a direct child of
 * Event.ANY.
 */
package com.vellanex.drivingrange.client.event;

import javafx.event.Event;
import javafx.event.EventType;

public class CleanMember extends Event {
    public static final EventType<CleanMember> CLEAN_MEMBER_REQUESTED = new EventType<>(Event.ANY, "CLEAN_MEMBER_REQUESTED");

    public CleanMember() {
        super(CLEAN_MEMBER_REQUESTED);
    }
}
