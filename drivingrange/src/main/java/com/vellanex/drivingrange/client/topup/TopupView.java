/*
 * Drives the JavaFX screen for topping up a member's balance. The constructor loads topup.fxml
 * with this object as its controller, so the annotated fields get filled and initialize runs.
 * Initialize then wires the controls to the TopupViewModel: the search inputs, the member detail
 * texts, the button disable states and the product list and selection. Button actions call the
 * view model. Results come back through callbacks and are fired on the root node as error,
 * success, navigation or dialog events.
 */
package com.vellanex.drivingrange.client.topup;

import com.vellanex.drivingrange.client.View;
import com.vellanex.drivingrange.client.ViewModel;
import com.vellanex.drivingrange.client.common.SubmitResult;
import com.vellanex.drivingrange.client.disconnect.ConfirmDisconnectDialog;
import com.vellanex.drivingrange.client.event.ErrorEvent;
import com.vellanex.drivingrange.client.event.NavigationEvent;
import com.vellanex.drivingrange.client.event.ShowDialogEvent;
import com.vellanex.drivingrange.client.event.SuccessEvent;
import com.vellanex.drivingrange.client.utils.Utils;
import com.vellanex.drivingrange.shop.Product;

import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopupView implements View {

    private static final Logger LOG = LoggerFactory.getLogger(TopupView.class);

    public final static String VIEW_ROUTE = "topup";

    private final VBox root;

    @FXML
    private TextField textGolfID;
    @FXML
    private Text txtGolfID;
    @FXML
    private Text txtFirstName;
    @FXML
    private Text txtLastName;
    @FXML
    private Text txtAmountLeft;
    @FXML
    private Text txtBonusLeft;
    @FXML
    private Text textInfo;
    @FXML
    private Text txtEmail;
    @FXML
    private Button submitBtn;
    @FXML
    private Button topupBtn;

    @FXML
    private ComboBox<Product> cmbTopUpAmount;

    @FXML
    private Text memberHeader;
    @FXML
    private Text memberGolfId;
    @FXML
    private Text nfcCardId;
    @FXML
    private Text memberEmail;
    @FXML
    private Text memberFirstName;
    @FXML
    private Text memberLastName;
    @FXML
    private Text memberAmountLeft;
    @FXML
    private Text memberBonusLeft;

    @FXML
    private Text productsLabel;

    @FXML
    private ComboBox<String> memberCountry;
    @FXML
    private Button enterAmount;
    @FXML
    private Button disconnectNfc;

    private final TopupViewModel viewModel;

    /**
     * The view model must be stored before load(), because load() calls initialize(), which uses
     * viewModel at once.
     */
    public TopupView(TopupViewModel viewModel) throws IOException {
        this.viewModel = viewModel;
        FXMLLoader loader = new FXMLLoader(getClass().getResource("topup.fxml"));
        loader.setController(this);
        // The FXML root is assigned to a VBox field, so the top element of topup.fxml has to be a
        // VBox or the assignment fails with a ClassCastException.
        root = loader.load();
    }

    /**
     * Acts as a factory: it builds a fresh view for a TopupViewModel. It returns null for any
     * other view model type, and also when the FXML fails to load, after logging the error.
     */
    @Override
    public View create(ViewModel viewModel) {
        if (viewModel instanceof TopupViewModel) {
            try {
                return new TopupView((TopupViewModel) viewModel);
            } catch (IOException e) {
                LOG.error("Cannot load TopupView", e);
            }
        }
        return null;
    }

    @FXML
    private void initialize() {
        // The items are set before bindMemberDetails selects the club's country from this list.
        memberCountry.setItems(FXCollections.observableArrayList("DK", "IS", "NO", "SE"));
        initializeComboBoxCell();
        bindMemberDetails();
        bindProducts();

        submitBtn.setOnAction(action -> viewModel.submit());
        // The topup result becomes a flag: only an OK type counts as success, and every other type
        // takes the failure path in handleResult.
        topupBtn.setOnAction(action -> viewModel.topupMember(result -> handleResult(result.getType() == SubmitResult.SubmitResultType.OK)));
        // The custom-amount button mirrors the topup button's disabled state, so both are usable
        // only under the same conditions.
        enterAmount.disableProperty().bind(topupBtn.disableProperty());
        enterAmount.setOnAction(action -> showCustomAmountTopup());

        // The view model decides whether the NFC disconnect button is visible.
        viewModel.enableDisconnect(disconnectNfc.visibleProperty());
        disconnectNfc.setOnAction(actionEvent -> {
            try {
                final ConfirmDisconnectDialog disconnectDialog = new ConfirmDisconnectDialog(viewModel);
                // The disconnect runs only once the user confirms in the dialog; if the dialog
                // fails to load, the error is logged and nothing is shown.
                disconnectDialog.setOnConfirm(confirmAction -> viewModel.disconnectNfc());
                root.fireEvent(new ShowDialogEvent(disconnectDialog));
            } catch (IOException exception) {
                LOG.error("Cannot open disconnect confirmation dialog!", exception);
            }
       });

        submitNotification();
        productsLoadErrorNotification();

        Utils.golfIdFieldChange(textGolfID, memberCountry);

        // localization
        viewModel.localize("topup_member_btn_submit", submitBtn.textProperty(), String::toUpperCase);
        // The header is passed through the view model's capitalize transform, while the other
        // labels are upper-cased.
        viewModel.localize("topup_member_header", memberHeader.textProperty(), viewModel.capitalize());
        viewModel.localize("topup_member_golfid", memberGolfId.textProperty(), String::toUpperCase);
        viewModel.localize("topup_member_email", memberEmail.textProperty(), String::toUpperCase);
        viewModel.localize("topup_member_firstname", memberFirstName.textProperty(), String::toUpperCase);
        viewModel.localize("topup_member_lastname", memberLastName.textProperty(), String::toUpperCase);
        viewModel.localize("topup_member_amountleft", memberAmountLeft.textProperty(), String::toUpperCase);
        viewModel.localize("topup_member_bonusleft", memberBonusLeft.textProperty(), String::toUpperCase);
        viewModel.localize("topup_products_label_amount", productsLabel.textProperty(), String::toUpperCase);
        viewModel.localize("topup_products_btn_topup", topupBtn.textProperty(), String::toUpperCase);
        viewModel.localize("topup_products_btn_custom", enterAmount.textProperty(), String::toUpperCase);
        viewModel.localize("topup_nfc_disconnect", disconnectNfc.textProperty(), String::toUpperCase);

        // Focus is requested later through runLater, after the view has been built and attached,
        // instead of while initialize is still running.
        Platform.runLater(() -> textGolfID.requestFocus());
    }

    /**
     * Opens a dialog that shares this view model, so an amount entered there acts on the same
     * member. On load failure it logs the error and fires a user-facing error event.
     */
    private void showCustomAmountTopup() {
        try {
            TopupAmountView topupAmountView = new TopupAmountView(viewModel);
            root.fireEvent(new ShowDialogEvent(topupAmountView));
        } catch (IOException e) {
            LOG.error("Cannot open topup amount dialog", e);
            root.fireEvent(new ErrorEvent("Cannot open topup amount dialog. Please try again or restart application."));
        }
    }

    private void initializeComboBoxCell() {
        TopupProductComboBoxCellFactory comboBoxCellFactory = new TopupProductComboBoxCellFactory();
        cmbTopUpAmount.setCellFactory(comboBoxCellFactory);
        // The same factory builds the button cell (call(null)), so the selected product is drawn
        // the same way as the entries in the drop-down list.
        cmbTopUpAmount.setButtonCell(comboBoxCellFactory.call(null));
    }

    private void productsLoadErrorNotification() {
        viewModel.setOnError(productsError -> root.fireEvent(new ErrorEvent(productsError)));
    }

    /**
     * A false result shows the localized failure message. Otherwise it shows the success message
     * and then navigates to the "home" route, in that order.
     */
    private void handleResult(Boolean result) {
        if (Boolean.FALSE.equals(result)) {
            root.fireEvent(new ErrorEvent(viewModel.getLocalization().get("topup_action_failed")));
        } else {
            root.fireEvent(new SuccessEvent(viewModel.getLocalization().get("topup_success")));
            root.fireEvent(new NavigationEvent("home"));
        }
    }

    private void submitNotification() {
        viewModel.setOnSubmitResult(submitResult -> {
            if (submitResult.getType() == SubmitResult.SubmitResultType.ERROR) {
                // Only ERROR results are reported here, and the event is posted to the FX
                // application thread through runLater.
                Platform.runLater(() -> root.fireEvent(new ErrorEvent(submitResult.getMessage())));
            }
        });
    }

    private void bindProducts() {
        // The listener is added before the items are bound, so the first product list delivered,
        // and every later one, selects its first entry. A null or empty list leaves the selection
        // as it is.
        cmbTopUpAmount.itemsProperty().addListener((observable, oldProducts, newProducts) -> {
            if (newProducts != null && !newProducts.isEmpty()) {
                cmbTopUpAmount.getSelectionModel().select(0);
            }
        });
        viewModel.bindProducts(cmbTopUpAmount.itemsProperty());
        viewModel.bindTopupSelectorDisable(cmbTopUpAmount.disableProperty());
        viewModel.bindSelectedProduct(cmbTopUpAmount.valueProperty());
    }

    private void bindMemberDetails() {
        final StringProperty countryProperty = new SimpleStringProperty();
        // Changing the country clears the golf ID typed so far and pushes the new code into
        // countryProperty, which reaches the view model through bindSearchCountry.
        memberCountry.valueProperty().addListener((observable, oldValue, newValue) -> {
            textGolfID.clear();
            countryProperty.set(newValue);
        });
        // This runs after the listener is registered, so selecting the club's country also clears
        // the field and sets countryProperty before the property is bound.
        memberCountry.getSelectionModel().select(viewModel.getClubCountry());
        viewModel.bindSearchCountry(countryProperty);
        viewModel.bindGolfId(textGolfID.textProperty());
        viewModel.bindNfcCardId(nfcCardId.textProperty());

        viewModel.bindSubmitDisable(submitBtn.disableProperty());
        viewModel.bindTopupDisable(topupBtn.disableProperty());

        viewModel.bindFullDetails(textInfo.textProperty());
        viewModel.bindMemberId(txtGolfID.textProperty());
        viewModel.bindMemberEmail(txtEmail.textProperty());
        viewModel.bindMemberFirstName(txtFirstName.textProperty());
        viewModel.bindMemberLastName(txtLastName.textProperty());
        viewModel.bindMemberAmountLeft(txtAmountLeft.textProperty());
        viewModel.bindBonusLeft(txtBonusLeft.textProperty());
    }

    /**
     * Returns the VBox loaded from FXML in the constructor.
     */
    @Override
    public Parent getView() {
        return root;
    }
}
