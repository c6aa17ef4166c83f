/*
 * Builds the uses-based home screen from `main_uses.fxml`, with this object acting as the
 * controller, and wires every control to a `HomeViewModel`. The code counters, phone field and
 * country prefix feed the model, and the model drives the enabled state of the send and print
 * buttons and the shown printer name. SMS results, print progress and printer-change requests come
 * back through the model's consumers. They are turned into events fired from the root node, for
 * enclosing containers to handle.
 */
package com.vellanex.drivingrange.client.main;

import com.vellanex.drivingrange.client.View;
import com.vellanex.drivingrange.client.ViewModel;
import com.vellanex.drivingrange.client.common.control.ChangeIntControl;
import com.vellanex.drivingrange.client.event.ErrorEvent;
import com.vellanex.drivingrange.client.event.NavigationEvent;
import com.vellanex.drivingrange.client.event.PrintingEvent;
import com.vellanex.drivingrange.client.event.ShowDialogEvent;
import com.vellanex.drivingrange.client.event.SuccessEvent;
import com.vellanex.drivingrange.client.utils.Utils;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsesHomeView extends HomeView {
    private final VBox root;
    private static final Logger LOG = LoggerFactory.getLogger(UsesHomeView.class);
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
    private Button createEcard;
    @FXML
    private Text codesHeader;
    @FXML
    private Text usesLabel;
    @FXML
    private Text codesLabel;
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
    
    private final HomeViewModel viewModel;
    
    public UsesHomeView(HomeViewModel viewModel) throws IOException {
        this.viewModel = viewModel;
        FXMLLoader loader = new FXMLLoader(getClass().getResource("main_uses.fxml"));
        loader.setController(this);
        root = loader.load();
    }
    
    @FXML
    private void initialize() {
        initSmsControls();
        initPrinterControls();
        connectCard.setOnAction(connectCardAction ->
                root.fireEvent(new NavigationEvent("connectcard")));
        createEcard.setOnAction(ecardAction ->
                root.fireEvent(new NavigationEvent("ecard")));
        // Locale
        viewModel.bindFullDetails(textInfo.textProperty());
        // Seeds the prefix field from the current user and then links it both ways with the model.
        viewModel.bindCountryCode(txtCountryCode.textProperty());
        // Button captions are upper-cased, while headers, labels and prompt texts go through the
        // model's `capitalize()` function.
        viewModel.localize("uses_btn_ecard", createEcard.textProperty(), String::toUpperCase);
        viewModel.localize("moneyball_codes_header", codesHeader.textProperty(), viewModel.capitalize());
        viewModel.localize("moneyball_codes_usespercode", usesLabel.textProperty(), viewModel.capitalize());
        viewModel.localize("moneyball_codes_numberofcode", codesLabel.textProperty(), viewModel.capitalize());
        viewModel.localize("moneyball_sms_header", smsHeader.textProperty(), viewModel.capitalize());
        viewModel.localize("moneyball_sms_countrycode", countryCodeLabel.textProperty(), viewModel.capitalize());
        viewModel.localize("moneyball_sms_mobile", mobileLabel.textProperty(), viewModel.capitalize());
        viewModel.localize("moneyball_sms_btn_send", sendSms.textProperty(), String::toUpperCase);
        viewModel.localize("moneyball_print_header", printCodeHeader.textProperty(), viewModel.capitalize());
        viewModel.localize("moneyball_print_printer", selectedPrinterLabel.textProperty(), String::toUpperCase);
        viewModel.localize("moneyball_print_btn_change", changePrinterBtn.textProperty(), String::toUpperCase);
        viewModel.localize("moneyball_print_btn_print", printBtn.textProperty(), String::toUpperCase);
        viewModel.localize("moneyball_btn_connectcard", connectCard.textProperty(), String::toUpperCase);
        viewModel.localize("moneyball_sms_mobile_placeholder", txtMobilePhoneNumber.promptTextProperty(),
                viewModel.capitalize());
        viewModel.localize("moneyball_sms_countrycode_placeholder", txtCountryCode.promptTextProperty(),
                viewModel.capitalize());
    }
    
    private void initSmsControls() {
        Utils.makeTextFieldInteger("10", txtMobilePhoneNumber);
        Utils.phonePrefixField(txtCountryCode);
        viewModel.bindSendSmsDisable(sendSms.disableProperty());
        viewModel.bindUsesPerCode(codeUses.valueProperty());
        viewModel.bindNumberOfCodes(numberOfCodes.valueProperty());
        viewModel.bindPhoneNumber(txtMobilePhoneNumber.textProperty());
        sendSms.setOnAction(action -> viewModel.sendSms());
        // The SMS result may arrive on an executor thread, so the events are fired via
        // `Platform.runLater` on the FX thread.
        viewModel.setOnSmsSent(smsResult -> {
            if ( smsResult.isOk() ) {
                Platform.runLater(() -> root.fireEvent(new SuccessEvent(smsResult.getMessage())));
            } else {
                Platform.runLater(() -> root.fireEvent(new ErrorEvent(smsResult.getMessage())));
            }
        });
    }
    
    private void initPrinterControls() {
        // The dialog receives the printer name currently shown on screen and is shown by firing a
        // `ShowDialogEvent` from the root.
        viewModel.setOnPrinterChangeRequested(changePrinterRequest -> {
            try {
                ConfigurePrinterView configurePrinterView = new ConfigurePrinterView(viewModel,
                        selectedPrinterName.getText());
                root.fireEvent(new ShowDialogEvent(configurePrinterView));
            } catch ( IOException exception ) {
                LOG.error("Cannot open printer configurator", exception);
            }
        });
        changePrinterBtn.setOnAction(action -> viewModel.changePrinter());
        viewModel.bindPrintButtonDisable(printBtn.disableProperty());
        viewModel.bindPrinterName(selectedPrinterName.textProperty());
        // The print consumers are invoked from the task's handlers, which already run on the FX
        // thread, so they fire events directly without `runLater`.
        viewModel.setOnPrintStarted(started -> {
            LOG.info("Printing Started");
            root.fireEvent(PrintingEvent.started());
        });
        viewModel.setOnPrintUpdated(status -> root.fireEvent(PrintingEvent.statusChanged(status)));
        viewModel.setOnPrintEnded(ended -> {
            // Only an explicit `false` counts as failure; a null result does not raise an error
            // event. The ended event fires in both cases so the printing display is always closed.
            if ( Boolean.FALSE.equals(ended) ) {
                root.fireEvent(new ErrorEvent(viewModel.getLocalization().get("printer_printing_failed")));
                LOG.error("Cannot print document!");
            }
            root.fireEvent(PrintingEvent.ended());
        });
        printBtn.setOnAction(action -> viewModel.printReceipt());
    }
    
    /**
     * The argument is cast to `HomeViewModel`, so another view model type fails with
     * `ClassCastException`. A loading failure is logged and returns null, which callers must
     * handle.
     */
    @Override
    public View create(ViewModel viewModel) {
        try {
            return new UsesHomeView((HomeViewModel) viewModel);
        } catch ( IOException exception ) {
            LOG.error("Cannot load UsesHomeView", exception);
            return null;
        }
    }
    
    @Override
    public Parent getView() {
        return root;
    }
}
