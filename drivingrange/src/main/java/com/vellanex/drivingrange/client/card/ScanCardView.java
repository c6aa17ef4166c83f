/*
 * Shows a card-scanning screen that FXML builds with this object as its controller, and drives it
 * through a CardConnectViewModel. The view model feeds a member property that fills the id and
 * name fields. Every key typed on the root is handed to the view model's readScan. The view
 * model's callbacks show a wait dialog once a scan is done, and on cancel or on the connect result
 * they fire success, error and navigation events up from the root node.
 */
package com.vellanex.drivingrange.client.card;

import com.vellanex.drivingrange.client.View;
import com.vellanex.drivingrange.client.event.ErrorEvent;
import com.vellanex.drivingrange.client.event.NavigationEvent;
import com.vellanex.drivingrange.client.event.SuccessEvent;
import com.vellanex.drivingrange.shop.Member;
import com.vellanex.drivingrange.shop.UserType;

import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.AccessibleRole;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

public class ScanCardView implements View {

    @FXML
    private AnchorPane root;

    @FXML
    private HBox container;

    @FXML
    private Text memberId;

    @FXML
    private Text memberFirstName;

    @FXML
    private Text memberLastName;

    @FXML
    private Button cancel;

    @FXML
    private StackPane dialogContainer;

    @FXML
    private Label dialogText;

    @FXML
    private Text golfIdLabel;

    @FXML
    private Text firstNameLabel;

    @FXML
    private Text lastNameLabel;

    @FXML
    private Text scanHeader;

    @FXML
    private Text textInfo;

    /**
     * Shown when the member already has an NFC card number
     */
    @FXML
    private Text nfcWarning;

    private final ObjectProperty<Member> member = new SimpleObjectProperty<>();
    private final CardConnectViewModel viewModel;

    public ScanCardView(CardConnectViewModel viewModel) throws IOException {
        // The view model must be set before load(), because FXMLLoader calls initialize() during
        // loading and initialize() uses it at once.
        this.viewModel = viewModel;
        FXMLLoader loader = new FXMLLoader(getClass().getResource("scan_card.fxml"));
        loader.setController(this);
        loader.load();
        // This runs after load(), which injects container and root. A root wider than 1500 gets
        // spacing 250 and anything else gets 30, so a width of 1600 gives 250.
        container.spacingProperty()
            .bind(
                    Bindings.when(root.widthProperty().greaterThan(1500)).then(250).otherwise(30)
            );
    }


    @FXML
    private void initialize() {
        // A null member leaves the previous text on screen. The NFC warning is visible whenever
        // the card number is anything other than the empty string.
        member.addListener((observable, oldMember, newMember) -> {
            if (newMember != null) {
                memberId.setText(newMember.getGolfId());
                changeText(newMember.getFirstName(), memberFirstName);
                changeText(newMember.getLastName(), memberLastName);
                nfcWarning.setVisible(!"".equals(newMember.getNfcCardNumber()));
            }
        });
        // The listener is registered before the property is bound, so any change the binding
        // causes is rendered.
        viewModel.bindMember(member);
        viewModel.bindFullDetails(textInfo.textProperty());

        cancel.setOnMouseClicked(clicked -> viewModel.cancel());
        cancel.setCancelButton(true);
        cancel.addEventFilter(KeyEvent.ANY, event -> {});
        cancel.setAccessibleRole(AccessibleRole.TEXT);

        // Cancelling always returns to "home".
        viewModel.setOnCancel(cancelled -> root.fireEvent(new NavigationEvent("home")));

        viewModel.setOnScanDone(scanDone -> {
            dialogContainer.setVisible(true);
            dialogText.setText("Card read\nPlease wait for registration to complete");
        });

        // Both outcomes are queued onto the JavaFX application thread, so the view model can
        // report from any thread.
        viewModel.setOnCardConnected(connectResult -> {
            if (connectResult.isOk()) {
                Platform.runLater(this::createdSuccessfully);
            } else {
                Platform.runLater(() -> createFailed(connectResult.getMessage()));
            }
        });

        // Field labels and the cancel text are upper-cased, while the header and the NFC warning
        // are capitalized.
        viewModel.localize("cardscan_golfid", golfIdLabel.textProperty(), String::toUpperCase);
        viewModel.localize("cardscan_firstname", firstNameLabel.textProperty(), String::toUpperCase);
        viewModel.localize("cardscan_lastname", lastNameLabel.textProperty(), String::toUpperCase);
        viewModel.localize("cardscan_scan_btn_cancel", cancel.textProperty(), String::toUpperCase);
        viewModel.localize("cardscan_scan_header", scanHeader.textProperty(), viewModel.capitalize());
        viewModel.localize("cardscan_nfc_exists", nfcWarning.textProperty(), viewModel.capitalize());

        // A filter sees key events in the capturing phase, before child nodes can consume them, so
        // every typed character reaches readScan.
        root.addEventFilter(KeyEvent.KEY_TYPED, viewModel::readScan);

        // Focus is requested later, on the JavaFX thread, so the root holds focus and receives the
        // typed input for the filter above.
        Platform.runLater(() -> root.requestFocus());
    }

    /**
     * An empty name binds the "unknown" text to the field. A real name must unbind first, because
     * setting a bound text property throws.
     */
    private void changeText(String name, Text nameText) {
        if (name.isEmpty()) {
            viewModel.localize("cardscan_unknown", nameText.textProperty(), viewModel.capitalize());
        } else {
            nameText.textProperty().unbind();
            nameText.setText(name);
        }
    }

    /**
     * The success event fires before navigation. A BALLMONEY user goes to "topup" and any other
     * user type goes to "ecard".
     */
    private void createdSuccessfully() {
        root.fireEvent(new SuccessEvent("Card connected"));
        root.fireEvent(new NavigationEvent(viewModel.getUserType() == UserType.BALLMONEY ? "topup" : "ecard", false));
    }

    /**
     * After the error event, the user is sent back to "connectcard" to try again.
     */
    private void createFailed(String errorMessage) {
        root.fireEvent(new ErrorEvent(errorMessage));
        root.fireEvent(new NavigationEvent("connectcard"));
    }

    @Override
    public Parent getView() {
        return root;
    }

}
