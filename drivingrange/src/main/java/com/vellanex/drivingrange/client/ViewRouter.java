package com.vellanex.drivingrange.client;

import com.vellanex.drivingrange.shop.UserType;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;

/**
 * Handles the creation and placement of the views in the correct window positions.
 */
public class ViewRouter {
    private final Pane parentView;
    private final Map<String, ViewModel> router = new HashMap<>();

    public ViewRouter(Pane stage) {
        this.parentView = stage;
    }

    /**
     * Register a viewModel under a view name.
     */
    public void register(String viewName, ViewModel viewModel) {
        // One view model per name; registering a name again replaces the earlier one.
        router.put(viewName, viewModel);
    }

    /**
     * Create the view registered under viewName and
     * replace the parent's children with it.
     */
    public void routeTo(String viewName) {
        ViewModel viewModel = router.get(viewName);
        // Unknown names are ignored and the current view stays.
        if (viewModel != null) {
            Parent view = ViewFactory.createView(viewName, viewModel);
            // Children may only change on the FX thread. From any other thread the swap is queued,
            // so routeTo returns before the view appears.
            if (!Platform.isFxApplicationThread()) {
                Platform.runLater(() -> {
                    parentView.getChildren().clear();
                    parentView.getChildren().add(view);
                });
            } else {
                parentView.getChildren().clear();
                parentView.getChildren().add(view);
            }


        }
    }

    void setHome(UserType userType) {
        if(userType == UserType.BALLMONEY){
            ViewFactory.ballHome();
        } else {
            ViewFactory.usesHome();
        }
    }
}
