package com.vellanex.drivingrange.client.event;

import com.vellanex.drivingrange.client.common.DialogView;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * An event for dialog operations.
 * Can be used to request dialog, cancel a dialog or to indicate that the dialog has finished it's work.
 */
public class ShowDialogEvent extends Event {
    /**
     * All three types sit directly under Event.ANY, so a handler must register for the specific
     * type to tell a request from a cancel or a finish.
     */
    public static final EventType<ShowDialogEvent> SHOW_DIALOG_REQUESTED = new EventType<>(Event.ANY, "SHOW_DIALOG_REQUESTED");
    public static final EventType<ShowDialogEvent> DIALOG_CANCELLED = new EventType<>(Event.ANY, "DIALOG_CANCELLED");
    public static final EventType<ShowDialogEvent> DIALOG_DONE = new EventType<>(Event.ANY, "DIALOG_DONE");

    private final transient DialogView view;

    public static ShowDialogEvent cancel() {
        return new ShowDialogEvent(DIALOG_CANCELLED);
    }

    public static ShowDialogEvent finish() {
        return new ShowDialogEvent(DIALOG_DONE);
    }

    /**
     * Cancel and finish events carry no view, so getDialog returns null for them.
     */
    private ShowDialogEvent(final EventType<ShowDialogEvent> eventType) {
        super(eventType);
        view = null;
    }

    /**
     * Creates a show dialog request event with the specified view.
     * @param view The view of the dialog to show in the request.
     */
    public ShowDialogEvent(final DialogView view) {
        super(SHOW_DIALOG_REQUESTED);
        this.view = view;
    }

    /**
     * Returns the view of this event.
     * @return The view of this event.
     */
    public DialogView getDialog() {
        return view;
    }
}
