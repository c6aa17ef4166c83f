/*
 * Lets the user link a card by entering a golf ID and a country, or create a new member, and then
 * replaces itself with the scan view. The submit button calls viewModel.submit. The view model
 * answers through the golf-ID callback: a non-null result opens the scan view, and null fires a
 * localized "member_not_found" error that the shell shows. The create button asks the view model,
 * whose create-member callback opens CreateCardView as a dialog through ShowDialogEvent. A
 * successful creation also opens the scan view. Both child views share this view's view model.
 */
package com.vellanex.drivingrange.client.card;

import com.vellanex.drivingrange.client.View;
import com.vellanex.drivingrange.client.ViewModel;
import com.vellanex.drivingrange.client.event.ErrorEvent;
import com.vellanex.drivingrange.client.event.ShowDialogEvent;
import com.vellanex.drivingrange.client.utils.Utils;

import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardConnectView implements View {

    private static final Logger LOG = LoggerFactory.getLogger(CardConnectView.class);
    public static final String VIEW_NAME = "connectcard";

    @FXML
    private Text textInfo;
    @FXML
    private Button createUser;
    @FXML
    private Button submitMember;
    @FXML
    private TextField textGolfID;
    @FXML
    private Text golfIdHeader;
    @FXML
    private ComboBox<String> countries;

    private final AnchorPane root;

    private final CardConnectViewModel viewModel;


    public CardConnectView(final CardConnectViewModel viewModel) throws IOException {
        this.viewModel = viewModel;
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("connect_card.fxml"));
        loader.setController(this);

        root = loader.load();
    }

    @FXML
    private void initialize() {

        // These are the only country codes offered. Utils.golfIdFieldChange works on both the golf
        // ID field and this combo box.
        countries.setItems(FXCollections.observableArrayList("DK", "IS", "NO", "SE"));

        viewModel.bindFullDetails(textInfo.textProperty());
        viewModel.bindSubmitDisable(submitMember.disableProperty());
        viewModel.setOnGolfIdSubmitted(submitted -> {
            if (submitted != null) {
                openScanView();
            } else {
                // The error is fired on root so it bubbles up to the shell, which shows it as an
                // error banner.
                root.fireEvent(new ErrorEvent(viewModel.getLocalization().get("member_not_found")));
            }
        });

        bindSearchProperties();

        createUser.setOnAction(actionEvent -> viewModel.createMember());
        viewModel.setOnCreateMember(createMember -> {

            try {
                CreateCardView createCardView = new CreateCardView(viewModel);
                createCardView.setOnCreated(created -> {
                    // Boolean.TRUE.equals treats null the same as false, so only an explicit true
                    // opens the scan view.
                    if(Boolean.TRUE.equals(created)) openScanView();
                });
                root.fireEvent(new ShowDialogEvent(createCardView));
            } catch (IOException exception) {
                LOG.error(exception.getMessage(), exception);
                final Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setContentText("Cannot open create user card. Please try again or contact administrator.");
                alert.show();
            }
        });

        viewModel.localize("connectcard_golfid_header", golfIdHeader.textProperty());
        viewModel.localize("connectcard_golfid_btn_submit", submitMember.textProperty(), String::toUpperCase);
        viewModel.localize("connectcard_btn_create", createUser.textProperty(), String::toUpperCase);
    }

    private void bindSearchProperties() {

        submitMember.setOnAction(action -> viewModel.submit());

        viewModel.bindGolfId(textGolfID.textProperty());
        Utils.golfIdFieldChange(textGolfID, countries);

        // This property mirrors the combo value through the listener. The listener is added before
        // the club country is selected, so that initial selection already reaches the property
        // before it is bound to the view model.
        final StringProperty countryProperty = new SimpleStringProperty();
        countries.valueProperty().addListener((observable, oldValue, newValue) -> {
            countryProperty.set(newValue);
        });

        countries.getSelectionModel().select(viewModel.clubCountry());

        viewModel.bindMemberCountry(countryProperty);

    }

    // Replaces this view in its parent with the scan card view.
    private void openScanView() {
        // The swap is queued with runLater, so the scene graph change happens on the FX thread
        // whichever thread calls it. The parent must be a Pane; the scan view is added as its last
        // child.
        runFx(() -> {
            try {
                Pane parent = (Pane) root.getParent();
                parent.getChildren().remove(root);
                final ScanCardView scanCardView = new ScanCardView(viewModel);
                parent.getChildren().add(scanCardView.getView());
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }

        });
    }

    private void runFx(Runnable runnable) {
        Platform.runLater(runnable);
    }

    /**
     * Factory method that builds a fresh view from the FXML. It logs the failure and returns null
     * if loading fails, and the cast requires a CardConnectViewModel.
     */
    @Override
    public View create(ViewModel viewModel) {
        try {
            return new CardConnectView((CardConnectViewModel) viewModel);
        } catch (IOException e) {
            LOG.error("Cannot create view", e);
            return null;
        }
    }

    @Override
    public Parent getView() {
        return root;
    }
}
