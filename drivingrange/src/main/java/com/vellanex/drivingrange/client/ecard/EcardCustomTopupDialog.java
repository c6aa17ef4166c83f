/*
 * Lets the user enter a custom number of baskets to top up, using two sets of rows in one VBox.
 * The entry rows hold the header, the coin input and the cancel and top-up buttons. The warning
 * rows ask the user to confirm the amount. Top-up passes the entered value to the view model. When
 * the view model asks for permission, the entry rows are hidden and the warning rows shown. The
 * user then either permits the transaction or declines, and declining restores the entry rows. A
 * successful top-up raises success, home navigation and finish events.
 */
package com.vellanex.drivingrange.client.ecard;

import com.vellanex.drivingrange.client.common.DialogView;
import com.vellanex.drivingrange.client.common.control.CoinsInputControl;
import com.vellanex.drivingrange.client.event.NavigationEvent;
import com.vellanex.drivingrange.client.event.ShowDialogEvent;
import com.vellanex.drivingrange.client.event.SuccessEvent;

import java.io.IOException;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class EcardCustomTopupDialog implements DialogView {
    @FXML private Text headerText;
    @FXML private CoinsInputControl coinsInputControl;
    @FXML private HBox standardButtons;
    @FXML private Button cancel;
    @FXML private Button topup;

    @FXML private Text amountWarning;
    @FXML private HBox exceedButtons;
    @FXML private Button cancelExceed;
    @FXML private Button proceedExceed;

    private final VBox root;
    private final EcardViewModel viewModel;

    public EcardCustomTopupDialog(EcardViewModel viewModel) throws IOException {
        this.viewModel = viewModel;
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("ecard_custom_topup_dialog.fxml"));
        loader.setController(this);
        root = loader.load();
    }

    @FXML
    private void initialize() {
        localise();
        managedViews();

        // Only a TRUE result reacts here. False or null leaves the dialog open and shows nothing.
        viewModel.setOnToppedUp(toppedUp -> {
            if (Boolean.TRUE.equals(toppedUp)) {
                root.fireEvent(new SuccessEvent(viewModel.getLocalization().get("topup_success")));
                root.fireEvent(new NavigationEvent("home"));
                root.fireEvent(ShowDialogEvent.finish());
            }
        });
        cancel.setOnAction(cancelAction -> root.fireEvent(ShowDialogEvent.cancel()));
        // Math.toIntExact throws ArithmeticException when the entered value does not fit in an
        // int, instead of truncating it.
        topup.setOnAction(topupAction -> viewModel.topup(Math.toIntExact(coinsInputControl.valueProperty().get())));
        viewModel.setOnPermissionRequested(permissionRequested -> requestPermissionForTransaction());

        proceedExceed.setOnAction(proceedAction -> viewModel.permitTransaction());
        cancelExceed.setOnAction(changeAction -> declineTransaction());
    }

    private void requestPermissionForTransaction() {
        headerText.setVisible(false);
        standardButtons.setVisible(false);
        coinsInputControl.setVisible(false);

        // The localized warning is used as a format string, with the entered amount as its only
        // argument. For example, an entry of 150 puts 150 into its placeholder.
        amountWarning.setText(String.format(viewModel.getLocalization().get("topup_custom_warning"),
                coinsInputControl.valueProperty().intValue()));
        amountWarning.setVisible(true);
        exceedButtons.setVisible(true);
    }

    private void declineTransaction() {
        // The view model is told first, and then the rows hidden and shown by
        // requestPermissionForTransaction are switched back.
        viewModel.declineTransaction();
        headerText.setVisible(true);
        standardButtons.setVisible(true);
        coinsInputControl.setVisible(true);
        amountWarning.setVisible(false);
        exceedButtons.setVisible(false);
    }

    /**
     * Binding managed to visible makes hidden rows give up their layout space, so the entry rows
     * and warning rows take turns in the same area without leaving gaps.
     */
    private void managedViews() {
        // Standard rows
        headerText.managedProperty().bind(headerText.visibleProperty());
        standardButtons.managedProperty().bind(standardButtons.visibleProperty());
        coinsInputControl.managedProperty().bind(coinsInputControl.visibleProperty());

        // Warning rows
        amountWarning.managedProperty().bind(amountWarning.visibleProperty());
        exceedButtons.managedProperty().bind(exceedButtons.visibleProperty());
    }

    private void localise() {
        viewModel.localize("ecard_custom_header", headerText.textProperty(), viewModel.capitalize());
        viewModel.localize("ecard_custom_baskets_amount", coinsInputControl.titleProperty(), viewModel.capitalize());
        viewModel.localize("topup_custom_btn_cancel", cancel.textProperty(), String::toUpperCase);
        viewModel.localize("topup_custom_btn_topup", topup.textProperty(), String::toUpperCase);

        viewModel.localize("topup_custom_btn_change", cancelExceed.textProperty(), String::toUpperCase);
        viewModel.localize("topup_custom_btn_continue", proceedExceed.textProperty(), String::toUpperCase);
    }

    @Override
    public Pane getView() {
        return root;
    }

    @Override
    public void attachTo(Pane pane) {
        pane.getChildren().add(getView());
        // Padding and spacing follow the host pane's height. Below 800 the dialog gets padding 20
        // and spacing 10, otherwise 50 and 50. For example, a pane 768 high gets the compact
        // values, and these update as the pane resizes.
        root.paddingProperty().bind(
                Bindings.when(pane.heightProperty().lessThan(800)).then(new Insets(20))
                        .otherwise(new Insets(50)));
        root.spacingProperty().bind(
                Bindings.when(pane.heightProperty().lessThan(800)).then(10.0)
                        .otherwise(50.0));
    }
}
