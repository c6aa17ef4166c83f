/*
 * Screen contract: getView supplies the root node shown for a view model.
 */
package com.vellanex.drivingrange.client;

import javafx.scene.Parent;
import javafx.scene.layout.Pane;

public interface View {
    default View create(ViewModel viewModel) {
        return Pane::new;
    }
    Parent getView();

}
