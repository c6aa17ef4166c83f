/*
 * Builds the ball-money home screen from an FXML layout and wires its controls to a
 * BallmoneyHomeViewModel. FXMLLoader injects the annotated fields and calls initialize during
 * loading, which binds basket selection, the SMS code controls, the printer controls and the
 * localized texts. Button presses go to view-model methods, and the view model's callbacks come
 * back as NavigationEvent, SuccessEvent, ErrorEvent, ShowDialogEvent and PrintingEvent fired from
 * the root VBox, where enclosing handlers pick them up. getView hands that root to the caller.
 */
package com.vellanex.drivingrange.client.main;

import com.vellanex.drivingrange.client.common.control.ChangeIntControl;
import com.vellanex.drivingrange.client.event.ErrorEvent;
import com.vellanex.drivingrange.client.event.NavigationEvent;
import com.vellanex.drivingrange.client.event.PrintingEvent;
import com.vellanex.drivingrange.client.event.ShowDialogEvent;
import com.vellanex.drivingrange.client.event.SuccessEvent;
import com.vellanex.drivingrange.client.utils.Utils;
import com.vellanex.drivingrange.shop.Basket;

import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BallmoneyHomeView extends HomeView {
    private static final Logger LOG = LoggerFactory.getLogger(BallmoneyHomeView.class);
    private final VBox root;
    @FXML
    private Text textInfo;
    @FXML
    private ChangeIntControl codeUses;
    @FXML
    private ChangeIntControl numberOfCodes;
    @FXML
    private TextField txtCountryCode;
    @FXML
    private TextField txtMobilePhoneNumber;
    @FXML
    private ComboBox<Basket> cmbSize;
    @FXML
    private Button topupBtn;
    @FXML
    private Text codesHeader;
    @FXML
    private Text usesLabel;
    @FXML
    private Text codesLabel;
    @FXML
    private Text sizeLabel;
    @FXML
    private Text smsHeader;
    @FXML
    private Text countryCodeLabel;
    @FXML
    private Text mobileLabel;
    @FXML
    private Button sendSms;
    @FXML
    private Button changePrinterBtn;
    @FXML
    private Text selectedPrinterName;
    @FXML
    private Button printBtn;
    @FXML
    private Button connectCard;
    @FXML
    private Text printCodeHeader;
    @FXML
    private Text selectedPrinterLabel;
    private final BallmoneyHomeViewModel viewModel;

    public BallmoneyHomeView(BallmoneyHomeViewModel viewModel) throws IOException {
        this.viewModel = viewModel;
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("main_ballmoney.fxml"));
        // The controller must be set before load so that field injection and the initialize call
        // target this instance; the layout's root must be a VBox, or the assignment below throws
        // ClassCastException.
        loader.setController(this);
        // load() runs initialize() before it returns, so root is still null while initialize runs;
        // the handlers registered there only read root later, when they fire.
        this.root = loader.load();
        // Tighter spacing and padding on short screens
        this.root.spacingProperty().bind(Bindings.when(this.root.heightProperty().lessThan(600)).then(10).otherwise(40));
        this.root.paddingProperty().bind(Bindings.when(this.root.heightProperty().lessThan(600)).then(new Insets(Math.max(20, 20 * (this.root.getHeight() / 600)))).otherwise(new Insets(40)));
    }

    @FXML
    private void initialize() {
        // The items listener is registered before bindProductList, so a list that arrives while
        // binding already gets its default basket selected.
        bindBaskets();
        viewModel.bindFullDetails(textInfo.textProperty());
        viewModel.bindSelectionDisabled(cmbSize.disableProperty());
        viewModel.bindProductList(cmbSize.itemsProperty());
        viewModel.bindCountryCode(txtCountryCode.textProperty());
        topupBtn.setOnAction(action -> viewModel.topupMember());
        // viewModel.topupMember(), triggered by the top-up button, ends here and navigates to the
        // "topup" route.
        viewModel.onTopupRequested(request -> root.fireEvent(new NavigationEvent("topup")));
        initSmsControls();
        initPrinterControls();
        connectCard.setOnAction(action -> root.fireEvent(new NavigationEvent("connectcard")));
        // localize takes a key, the target text property and a transform; buttons get upper-cased
        // text, while headers and labels go through the view model's capitalize() function.
        viewModel.localize("moneyball_btn_topup", topupBtn.textProperty(), String::toUpperCase);
        viewModel.localize("moneyball_codes_header", codesHeader.textProperty(), viewModel.capitalize());
        viewModel.localize("moneyball_codes_usespercode", usesLabel.textProperty(), viewModel.capitalize());
        viewModel.localize("moneyball_codes_numberofcode", codesLabel.textProperty(), viewModel.capitalize());
        viewModel.localize("moneyball_codes_size", sizeLabel.textProperty(), viewModel.capitalize());

        viewModel.localize("moneyball_sms_header", smsHeader.textProperty(), viewModel.capitalize());
        viewModel.localize("moneyball_sms_countrycode", countryCodeLabel.textProperty(), viewModel.capitalize());
        viewModel.localize("moneyball_sms_mobile", mobileLabel.textProperty(), viewModel.capitalize());
        viewModel.localize("moneyball_sms_btn_send", sendSms.textProperty(), String::toUpperCase);

        viewModel.localize("moneyball_print_header", printCodeHeader.textProperty(), viewModel.capitalize());
        viewModel.localize("moneyball_print_printer", selectedPrinterLabel.textProperty(), String::toUpperCase);
        viewModel.localize("moneyball_print_btn_change", changePrinterBtn.textProperty(), String::toUpperCase);
        viewModel.localize("moneyball_print_btn_print", printBtn.textProperty(), String::toUpperCase);
        viewModel.localize("moneyball_btn_connectcard", connectCard.textProperty(), String::toUpperCase);

        // The same keyed localization also drives prompt texts, not only visible labels.
        viewModel.localize("moneyball_sms_mobile_placeholder", txtMobilePhoneNumber.promptTextProperty(), viewModel.capitalize());
        viewModel.localize("moneyball_sms_countrycode_placeholder", txtCountryCode.promptTextProperty(), viewModel.capitalize());
    }

    /**
     * Creates one cell factory that serves both the dropdown rows and, through call(null), the
     * button cell that shows the current value. Whenever a new non-empty list arrives, it selects
     * the first basket flagged isDefault, or the first basket if none is flagged. For example,
     * with baskets of 10, 50 (default) and 100 balls, the 50 basket is selected. A null or empty
     * list leaves the selection untouched.
     */
    private void bindBaskets() {
        BasketSizeComboBoxCellFactory basketSizeComboBoxCellFactory = viewModel.createBasketComboBoxFactory();
        cmbSize.setCellFactory(basketSizeComboBoxCellFactory);
        cmbSize.setButtonCell(basketSizeComboBoxCellFactory.call(null));
        cmbSize.itemsProperty().addListener((observable, oldBaskets, newBaskets) -> {
            if(newBaskets != null && !newBaskets.isEmpty()) {
                Basket selected = newBaskets.stream()
                    .filter(Basket::isDefault)
                    .findFirst()
                    .orElse(newBaskets.get(0));

                cmbSize.getSelectionModel().select(selected);
            }
        });
        // The combo's value, whether chosen by the user or set by the listener above, is what the
        // view model sees as the selected basket.
        viewModel.bindSelectedBasket(cmbSize.valueProperty());
    }

    private void initSmsControls() {
        Utils.makeTextFieldInteger("10", txtMobilePhoneNumber);
        Utils.phonePrefixField(txtCountryCode);
        // The view model decides when sending is allowed, using the uses-per-code, code-count and
        // phone values bound below.
        viewModel.bindSendSmsDisable(sendSms.disableProperty());
        viewModel.bindUsesPerCode(codeUses.valueProperty());
        viewModel.bindNumberOfCodes(numberOfCodes.valueProperty());
        viewModel.bindPhoneNumber(txtMobilePhoneNumber.textProperty());
        sendSms.setOnAction(action -> viewModel.sendSms());
        // The result is wrapped in Platform.runLater, so the success or error event is fired on
        // the JavaFX application thread whatever thread reports it; isOk() picks between the two
        // event types, and both carry the result's message.
        viewModel.setOnSmsSent(smsResult -> {
            if(smsResult.isOk()) {
                Platform.runLater(() -> root.fireEvent(new SuccessEvent(smsResult.getMessage())));
            } else {
                Platform.runLater(() -> root.fireEvent(new ErrorEvent(smsResult.getMessage())));
            }
        });
    }

    private void initPrinterControls() {
        // viewModel.changePrinter() leads here; the dialog opens with the printer name shown on
        // screen as its preselection. If loading the dialog layout throws IOException, it is only
        // logged and no dialog appears.
        viewModel.setOnPrinterChangeRequested(changePrinterRequest -> {
            try {
                ConfigurePrinterView configurePrinterView = new ConfigurePrinterView(viewModel, selectedPrinterName.getText());
                root.fireEvent(new ShowDialogEvent(configurePrinterView));
            } catch(IOException exception) {
                LOG.error("Cannot open printer configurator", exception);
            }
        });
        changePrinterBtn.setOnAction(action -> viewModel.changePrinter());
        viewModel.bindPrintButtonDisable(printBtn.disableProperty());
        viewModel.bindPrinterName(selectedPrinterName.textProperty());
        viewModel.setOnPrintStarted(started -> {
            LOG.info("Printing Started");
            root.fireEvent(PrintingEvent.started());
        });
        viewModel.setOnPrintUpdated(status -> root.fireEvent(PrintingEvent.statusChanged(status)));
        // Only an explicit Boolean.FALSE reports a failure, so true and null both skip the error.
        // The ended event is fired in every case, so the printing state always closes.
        viewModel.setOnPrintEnded(ended -> {
            if(Boolean.FALSE.equals(ended)) {
                root.fireEvent(new ErrorEvent(viewModel.getLocalization().get("printer_printing_failed")));
                LOG.error("Cannot print document!");
            }
            root.fireEvent(PrintingEvent.ended());
        });
        printBtn.setOnAction(action -> viewModel.printReceipt());
    }

    @Override
    public Parent getView() {
        return root;
    }
}
