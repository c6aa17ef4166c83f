package com.vellanex.drivingrange.client.event;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * An event that signals that a view navigation should take place.
 */
public class NavigationEvent extends Event {
    public static final EventType<NavigationEvent> NAVIGATION_EVENT = new EventType<>(Event.ANY, "NAVIGATION_EVENT");
    private final String view;
    private final boolean cleanMember;

    /**
     * Targets the "home" view and, through the one-argument constructor, also cleans the current
     * member.
     */
    public static NavigationEvent navigateHome() {
        return new NavigationEvent("home");
    }

    /**
     * Defaults cleanMember to true; pass false explicitly to keep the current member across
     * navigation.
     */
    public NavigationEvent(final String viewName) {
        this(viewName, true);
    }

    /**
     * Creates a navigation event with the specified view name and clean state.
     * @param viewName The view to navigate to.
     * @param cleanMember Indicates if this event should clean the current member in state.
     */
    public NavigationEvent(final String viewName, final boolean cleanMember) {
        super(NAVIGATION_EVENT);
        view = viewName;
        this.cleanMember = cleanMember;
    }

    /**
     * Returns the view name of this event.
     * @return The view name of this event.
     */
    public final String getViewName() {
        return view;
    }

    /**
     * Returns if this event should clean the current member in state.
     * @return If this event should clean the current member in state.
     */
    public final boolean shouldCleanMember() {
        return cleanMember;
    }
}
