/*
 * Shows the update prompt: the constructor loads the FXML layout with this object as controller,
 * which injects the three marked controls and runs initialize, and the dialog is then placed
 * through getView or attachTo.
 */
package com.vellanex.drivingrange.client.update;

import com.vellanex.drivingrange.client.application.ApplicationViewModel;
import com.vellanex.drivingrange.client.common.DialogView;
import com.vellanex.drivingrange.client.event.ShowDialogEvent;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class UpdateConfirmationDialog implements DialogView{
    private final VBox root;

    @FXML
    private Text confirmationText;

    @FXML
    private Button update;

    @FXML
    private Button cancel;

    private final ApplicationViewModel viewModel;

    public UpdateConfirmationDialog(ApplicationViewModel viewModel) throws IOException {
        // The view model must be set before loader.load(), because load calls initialize, which
        // already uses it.
        this.viewModel = viewModel;

        var loader = new FXMLLoader(getClass().getResource("update_available.fxml"));
        loader.setController(this);
        root = loader.load();
    }

    @FXML
    private void initialize() {
        update.setOnAction(action -> viewModel.confirmUpdate());

        // Fired from root, so the cancel event travels up through the parents the dialog is
        // attached to.
        cancel.setOnAction(action -> root.fireEvent(ShowDialogEvent.cancel()));

        viewModel.localize("update_available", confirmationText.textProperty());
        // Button labels are localized and then upper-cased through the mapping function, while the
        // prompt text keeps its case.
        viewModel.localize("update_btn_update", update.textProperty(), String::toUpperCase);
        viewModel.localize("update_btn_cancel", cancel.textProperty(), String::toUpperCase);
    }

    @Override
    public Pane getView() {
        return root;
    }

    @Override
    public void attachTo(Pane pane) {
        pane.getChildren().add(root);
    }

}
