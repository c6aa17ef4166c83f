/*
 * Screen for looking up a member by country and golf ID, showing their details and remaining
 * baskets, and topping up their e-card with a listed product or a custom amount. Initialization
 * hands most control properties to EcardViewModel through bind calls, so the view model owns the
 * data and this class wires controls and raises events. Submit finds the member and top-up calls
 * the view model directly. Custom amount and disconnect open dialogs that share the same view
 * model. Results come back as error, success, navigation and dialog events fired from the root.
 */
package com.vellanex.drivingrange.client.ecard;

import com.vellanex.drivingrange.client.View;
import com.vellanex.drivingrange.client.ViewModel;
import com.vellanex.drivingrange.client.disconnect.ConfirmDisconnectDialog;
import com.vellanex.drivingrange.client.event.ErrorEvent;
import com.vellanex.drivingrange.client.event.NavigationEvent;
import com.vellanex.drivingrange.client.event.ShowDialogEvent;
import com.vellanex.drivingrange.client.event.SuccessEvent;
import com.vellanex.drivingrange.client.utils.Utils;
import com.vellanex.drivingrange.shop.EcardProduct;

import java.io.IOException;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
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

public class EcardView implements View {

    private final static Logger LOG = LoggerFactory.getLogger(EcardView.class);

    public static final String VIEW_ROUTE = "ecard";

    @FXML private Text textInfo;
    @FXML private Text memberHeader;
    @FXML private ComboBox<String> memberCountry;
    @FXML private TextField textGolfID;
    @FXML private Button submitBtn;

    @FXML private Text memberGolfId;
    @FXML private Text memberEmail;
    @FXML private Text memberFirstName;
    @FXML private Text memberLastName;
    @FXML private Text memberAmountLeft;
    @FXML private Text txtGolfID;
    @FXML private Text nfcCardId;
    @FXML private Text txtEmail;
    @FXML private Text txtFirstName;
    @FXML private Text txtLastName;
    @FXML private Text txtAmountLeft;

    @FXML private Text productsLabel;
    @FXML private ComboBox<EcardProduct> cmbTopUpAmount;
    @FXML private Button enterAmount;
    @FXML private Button topupBtn;

    @FXML private Button disconnectNfc;

    private final VBox root;
    private final EcardViewModel viewModel;

    public EcardView(EcardViewModel viewModel) throws IOException {
        this.viewModel = viewModel;
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("ecard.fxml"));
        loader.setController(this);
        root = loader.load();
    }

    @FXML
    private void initialize() {
        initCountrySelector();
        initializeComboBoxCell();
        initLocalization();

        viewModel.bindSubmitDisable(submitBtn.disableProperty());

        viewModel.bindTopupDisabled(topupBtn.disableProperty());
        // Custom amount is disabled exactly when the top-up button is, both following the view
        // model's state.
        enterAmount.disableProperty().bind(topupBtn.disableProperty());

        viewModel.bindFullDetails(textInfo.textProperty());
        viewModel.bindGolfId(textGolfID.textProperty());
        viewModel.bindFirstName(txtFirstName.textProperty());
        viewModel.bindLastName(txtLastName.textProperty());
        viewModel.bindMemberGolfId(txtGolfID.textProperty());
        viewModel.bindNfcCard(nfcCardId.textProperty());
        viewModel.bindEmail(txtEmail.textProperty());
        viewModel.bindBasketsAmount(txtAmountLeft.textProperty());
        viewModel.bindSelectedProduct(cmbTopUpAmount.valueProperty());

        Utils.golfIdFieldChange(textGolfID, memberCountry);
        initProducts();

        submitBtn.setOnAction(submit -> viewModel.findMember());
        // Only the error's message reaches the user.
        viewModel.setOnError(error -> root.fireEvent(new ErrorEvent(error.getMessage())));

        enterAmount.setOnAction(customAmount -> openCustomAmountDialog());
        // The view model controls whether the disconnect button is visible.
        viewModel.enableDisconnect(disconnectNfc.visibleProperty());
        disconnectNfc.setOnAction(actionEvent -> openConfirmationDialog());

        bindTopupActions();
        // Deferred to a later pulse, so focus is requested after the view has been placed in a
        // scene.
        Platform.runLater(() -> textGolfID.requestFocus());
    }

    /**
     * A new dialog is built on every click. If loading fails, the error is logged and a fixed
     * English message is shown instead of localized text.
     */
    private void openCustomAmountDialog() {
        try {
            EcardCustomTopupDialog dialog = new EcardCustomTopupDialog(viewModel);
            root.fireEvent(new ShowDialogEvent(dialog));
        } catch (IOException exception) {
            LOG.error("Cannot open custom topup dialog", exception);
            root.fireEvent(new ErrorEvent("Cannot open topup amount dialog. Please try again or restart application."));
        }
    }

    /**
     * Confirming calls disconnectNfc before the dialog raises its finish event. If loading fails,
     * the error is only logged and the user sees nothing.
     */
    private void openConfirmationDialog() {
        try {
            ConfirmDisconnectDialog disconnectDialog = new ConfirmDisconnectDialog(viewModel);
            disconnectDialog.setOnConfirm(confirmAction -> viewModel.disconnectNfc());
            root.fireEvent(new ShowDialogEvent(disconnectDialog));
        } catch (IOException exception) {
            LOG.error("Cannot open disconnect confirmation dialog!", exception);
        }
    }

    private void bindTopupActions() {
        topupBtn.setOnAction(topup -> viewModel.topup());
        // Only FALSE counts as failure, so both TRUE and null report success and navigate home.
        // The custom top-up dialog also calls setOnToppedUp on this same view model.
        viewModel.setOnToppedUp(result -> {
            if (Boolean.FALSE.equals(result)) {
                root.fireEvent(new ErrorEvent(viewModel.getLocalization().get("topup_action_failed")));
            } else {
                root.fireEvent(new SuccessEvent(viewModel.getLocalization().get("topup_success")));
                root.fireEvent(new NavigationEvent("home"));
            }
        });
    }

    private void initLocalization() {
        viewModel.localize("ecard_member_header", memberHeader.textProperty(), String::toUpperCase);
        viewModel.localize("ecard_member_btn_submit", submitBtn.textProperty(), String::toUpperCase);

        viewModel.localize("topup_member_golfid", memberGolfId.textProperty(), String::toUpperCase);
        viewModel.localize("topup_member_firstname", memberFirstName.textProperty(), String::toUpperCase);
        viewModel.localize("topup_member_lastname", memberLastName.textProperty(), String::toUpperCase);
        viewModel.localize("topup_member_email", memberEmail.textProperty(), String::toUpperCase);
        viewModel.localize("ecard_member_amountleft", memberAmountLeft.textProperty(), String::toUpperCase);

        viewModel.localize("label_amount_topup_new", productsLabel.textProperty(), String::toUpperCase);
        viewModel.localize("ecard_products_btn_custom", enterAmount.textProperty(), String::toUpperCase);
        viewModel.localize("topup_products_btn_topup", topupBtn.textProperty(), String::toUpperCase);

        viewModel.localize("topup_nfc_disconnect", disconnectNfc.textProperty(), String::toUpperCase);
    }

    private void initCountrySelector() {
        memberCountry.setItems(FXCollections.observableArrayList("DK", "IS", "NO", "SE"));
        StringProperty countryProperty = new SimpleStringProperty();
        // The listener is added before the selection below, so the club country passes through it
        // too. That clears the golf ID field and puts the country into countryProperty before the
        // property is handed to the view model.
        memberCountry.valueProperty().addListener((observable, oldValue, newValue) -> {
            textGolfID.clear();
            countryProperty.set(newValue);
        });
        memberCountry.getSelectionModel().select(viewModel.getClubCountry());
        viewModel.bindSelectedCountry(countryProperty);
    }

    private void initializeComboBoxCell() {
        EcardProductComboBoxCellFactory comboBoxCellFactory = new EcardProductComboBoxCellFactory();
        cmbTopUpAmount.setCellFactory(comboBoxCellFactory);
        // The button cell needs its own cell instance. call ignores its list argument, so null is
        // passed.
        cmbTopUpAmount.setButtonCell(comboBoxCellFactory.call(null));
    }

    private void initProducts() {
        ObservableList<EcardProduct> products = FXCollections.observableList(new ArrayList<>());
        // When the view model adds products, the first item is selected so a product is always
        // preselected. Only the first change in each notification is inspected.
        products.addListener((ListChangeListener<Object>) change -> {
            if (change.next() && change.wasAdded()) {
                cmbTopUpAmount.getSelectionModel().select(0);
            }
        });
        viewModel.bindProducts(products);
        cmbTopUpAmount.setItems(products);
    }

    @Override
    public View create(ViewModel viewModel) {
        try {
            return new EcardView((EcardViewModel) viewModel);
        } catch (IOException exception) {
            LOG.error("Cannot load EcardView", exception);
            return null;
        }
    }

    @Override
    public Parent getView() {
        return root;
    }
}
