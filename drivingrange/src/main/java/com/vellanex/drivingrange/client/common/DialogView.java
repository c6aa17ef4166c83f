package com.vellanex.drivingrange.client.common;

import javafx.scene.layout.Pane;

/**
 * Contract for dialogs that expose their root pane and can be attached to a container.
 */
public interface DialogView {

    Pane getView();

    /**
     * Attaches Dialog view to container
     * @param container where to attach view to
     */
    void attachTo(Pane container);

}
