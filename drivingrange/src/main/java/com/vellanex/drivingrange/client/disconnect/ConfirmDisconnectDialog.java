/*
 * Loads a confirmation dialog from FXML into a VBox and localizes its question and two buttons
 * through the shared view model. Cancel fires a cancel dialog event from the root. Disconnect
 * first runs the handler set through setOnConfirm and then fires a finish dialog event, so the
 * caller's action always runs before the finish event is raised.
 */
package com.vellanex.drivingrange.client.disconnect;

import com.vellanex.drivingrange.client.AbstractViewModel;
import com.vellanex.drivingrange.client.common.DialogView;
import com.vellanex.drivingrange.client.event.ShowDialogEvent;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class ConfirmDisconnectDialog implements DialogView {
    private final VBox root;
    @FXML private Text disconnectConfirm;
    @FXML private Button cancel;
    @FXML private Button disconnect;

    private final AbstractViewModel viewModel;
    /**
     * A no-op by default, so pressing disconnect with no handler registered still raises the
     * finish event.
     */
    private EventHandler<ActionEvent> confirmAction = action -> {};

    public ConfirmDisconnectDialog(AbstractViewModel viewModel) throws IOException {
        this.viewModel = viewModel;
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("nfc_disconnect_dialog.fxml"));
        loader.setController(this);
        root = loader.load();
    }

    @FXML
    private void initialize() {
        // Button labels are shown in upper case, while the question keeps its localized casing.
        viewModel.localize("topup_nfc_disconnect", disconnect.textProperty(), String::toUpperCase);
        viewModel.localize("update_btn_cancel", cancel.textProperty(), String::toUpperCase);
        viewModel.localize("topup_nfc_disconect_question", disconnectConfirm.textProperty());

        cancel.setOnAction(cancelAction -> root.fireEvent(ShowDialogEvent.cancel()));
        disconnect.setOnAction(disconnectAction -> {
            confirmAction.handle(disconnectAction);
            root.fireEvent(ShowDialogEvent.finish());
        });
    }

    /**
     * The handler is read when the button is clicked, so setting it after construction takes
     * effect.
     */
    public void setOnConfirm(EventHandler<ActionEvent> confirmAction) {
        this.confirmAction = confirmAction;
    }

    @Override
    public Pane getView() {
        return root;
    }

    @Override
    public void attachTo(Pane pane) {
        pane.getChildren().add(getView());
    }
}
