/*
 * A dialog for entering a custom top-up coin amount: it loads topup_amount.fxml with itself as the
 * controller, and initialize wires the controls to the TopupViewModel. The dialog has two states.
 * The entry state shows the header, the coin input and the standard buttons. The warning state
 * shows the amount warning and the exceed buttons when the view model asks for permission, and
 * "change" returns to the entry state. A successful top-up fires success, navigation to "home" and
 * finish-dialog events from the root.
 */
package com.vellanex.drivingrange.client.topup;

import com.vellanex.drivingrange.client.common.DialogView;
import com.vellanex.drivingrange.client.common.SubmitResult;
import com.vellanex.drivingrange.client.common.control.CoinsInputControl;
import com.vellanex.drivingrange.client.event.NavigationEvent;
import com.vellanex.drivingrange.client.event.ShowDialogEvent;
import com.vellanex.drivingrange.client.event.SuccessEvent;

import java.io.IOException;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class TopupAmountView implements DialogView {

    @FXML
    private Text headerText;

    @FXML
    private CoinsInputControl coinsInputControl;

    @FXML
    private HBox standardButtons;

    @FXML
    private Button cancel;

    @FXML
    private Button topup;

    @FXML
    private Text amountWarning;

    @FXML
    private HBox exceedButtons;

    @FXML
    private Button cancelExceed;

    @FXML
    private Button proceedExceed;

    private final VBox root;
    private final TopupViewModel viewModel;

    public TopupAmountView(TopupViewModel viewModel) throws IOException {
        this.viewModel = viewModel;
        FXMLLoader loader = new FXMLLoader(getClass().getResource("topup_amount.fxml"));
        loader.setController(this);
        root = loader.load();

    }

    /**
     * FXMLLoader calls this during load, before the constructor assigns root; the handlers read
     * root only when they fire, after assignment, so using root directly here would find it null.
     */
    @FXML
    private void initialize() {
        localise();
        managedViews();
        viewModel.bindCustomTopupAmount(coinsInputControl.valueProperty());

        cancel.setOnAction(cancelAction -> root.fireEvent(ShowDialogEvent.cancel()));
        topup.setOnAction(topupAction -> viewModel.topupMemberWithAmount(topupResultHandler()));

        // The needsPermission flag is ignored: any permission callback switches the dialog to the
        // warning state.
        viewModel.setOnPermission((needsPermission, amount) -> askForTransactionPermission(amount));

        proceedExceed.setOnAction(proceedAction -> viewModel.permitTransaction());
        cancelExceed.setOnAction(changeAction -> {
            viewModel.cancelTransaction();
            headerText.setVisible(true);
            standardButtons.setVisible(true);
            coinsInputControl.setVisible(true);
            amountWarning.setVisible(false);
            exceedButtons.setVisible(false);
        });

        coinsInputControl.requestFocus();
    }

    /**
     * Binding managed to visible makes hidden nodes give up their layout space, so switching
     * between the two states collapses the hidden set instead of leaving gaps.
     */
    private void managedViews() {
        headerText.managedProperty().bind(headerText.visibleProperty());
        standardButtons.managedProperty().bind(standardButtons.visibleProperty());
        coinsInputControl.managedProperty().bind(coinsInputControl.visibleProperty());
        amountWarning.managedProperty().bind(amountWarning.visibleProperty());
        exceedButtons.managedProperty().bind(exceedButtons.visibleProperty());
    }

    private void askForTransactionPermission(long amount) {
        headerText.setVisible(false);
        standardButtons.setVisible(false);
        coinsInputControl.setVisible(false);
        // The looked-up text is a format pattern filled with the amount, which is a long.
        amountWarning.setText(String.format(viewModel.getLocalization().get("topup_custom_warning"), amount));
        amountWarning.setVisible(true);
        exceedButtons.setVisible(true);
    }

    /**
     * Only an OK result does anything here; any other result type leaves the dialog open and
     * unchanged.
     */
    private Consumer<SubmitResult> topupResultHandler() {
        return result -> {
            if (result.getType() == SubmitResult.SubmitResultType.OK) {
                root.fireEvent(new SuccessEvent(result.getMessage()));
                root.fireEvent(new NavigationEvent("home"));
                root.fireEvent(ShowDialogEvent.finish());
            }
        };
    }

    /**
     * The header and the coin-input title are capitalised by the view model's function, while
     * button labels are fully upper-cased.
     */
    private void localise() {
        viewModel.localize("topup_custom_header", headerText.textProperty(), viewModel.capitalize());

        viewModel.localize("topup_custom_coins_amount", coinsInputControl.titleProperty(), viewModel.capitalize());

        viewModel.localize("topup_custom_btn_cancel", cancel.textProperty(), String::toUpperCase);
        viewModel.localize("topup_custom_btn_topup", topup.textProperty(), String::toUpperCase);

        viewModel.localize("topup_custom_btn_change", cancelExceed.textProperty(), String::toUpperCase);
        viewModel.localize("topup_custom_btn_continue", proceedExceed.textProperty(), String::toUpperCase);
    }

    @Override
    public Pane getView() {
        return root;
    }

    /**
     * Padding and spacing follow the host pane's height: below 800, padding is 20 and spacing 10;
     * otherwise both are 50. Because these are bindings, they update as the pane resizes.
     */
    @Override
    public void attachTo(Pane pane) {
        pane.getChildren().add(getView());
        root.paddingProperty().bind(
                Bindings.when(pane.heightProperty().lessThan(800)).then(new Insets(20))
                        .otherwise(new Insets(50))
        );
        root.spacingProperty().bind(
                Bindings.when(pane.heightProperty().lessThan(800)).then(10)
                        .otherwise(50)
        );
    }
}
