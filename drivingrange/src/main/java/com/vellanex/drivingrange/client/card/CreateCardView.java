/*
 * Provides the dialog form for registering a new member. The constructor loads create_user.fxml
 * with this object as controller, and initialize then binds every input to the shared
 * CardConnectViewModel, installs input filters and sets up the gender and country selectors. The
 * create button delegates to viewModel.createCard. Its result comes back through
 * setOnMemberCreated: a null member fires an ErrorEvent, and anything else reports true to the
 * created callback and fires a finish dialog event. Cancel fires a cancel dialog event.
 */
package com.vellanex.drivingrange.client.card;

import com.vellanex.drivingrange.client.common.DialogView;
import com.vellanex.drivingrange.client.event.ErrorEvent;
import com.vellanex.drivingrange.client.event.ShowDialogEvent;
import com.vellanex.drivingrange.shop.CreateMember;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

public class CreateCardView implements DialogView {
    private final VBox root;
    @FXML
    private Text createCardLabel;
    @FXML
    private Text completeLabel;

    @FXML
    private Text firstNameLabel;
    @FXML
    private TextField firstNameField;
    @FXML
    private Text lastNameLabel;
    @FXML
    private TextField lastNameField;
    @FXML
    private Text emailLabel;
    @FXML
    private TextField emailField;
    @FXML
    private Text countryLabel;
    @FXML
    private ComboBox<Country> countrySelect;
    @FXML
    private Text genderLabel;
    @FXML
    private ComboBox<CreateMember.Gender> genderSelect;
    @FXML
    private Text birthdayLabel;
    @FXML
    private TextField daySelect;
    @FXML
    private Text mobileLabel;
    @FXML
    private TextField mobilePhoneField;

    @FXML
    private Button cancel;
    @FXML
    private Button createCard;
    private final CardConnectViewModel viewModel;

    /**
     * Short code of the selected country, bound into the view model's country; it starts as an
     * empty string.
     */
    private final StringProperty countryProperty = new SimpleStringProperty("");
    private Consumer<Boolean> created = c -> {
    };

    /**
     * The controller must be set before load so the fx:id fields are injected into this object and
     * initialize runs during load; root is assigned from the load result.
     */
    CreateCardView(CardConnectViewModel viewModel) throws IOException {
        this.viewModel = viewModel;
        FXMLLoader loader = new FXMLLoader(getClass().getResource("create_user.fxml"));
        loader.setController(this);
        root = loader.load();
    }

    void setOnCreated(Consumer<Boolean> createdConsumer) {
        this.created = createdConsumer;
    }

    /**
     * FXMLLoader calls this after field injection. Because every bind call replaces the view
     * model's earlier binding, and setOnMemberCreated replaces its listener, the latest created
     * view owns the shared form state.
     */
    @FXML
    private void initialize() {
        localizeView();

        viewModel.bindFirstName(firstNameField.textProperty());
        viewModel.bindLastName(lastNameField.textProperty());
        viewModel.bindEmail(emailField.textProperty());
        viewModel.bindCountry(countryProperty);
        viewModel.bindGender(genderSelect.valueProperty());
        viewModel.bindBirthDate(daySelect.textProperty());
        viewModel.bindPhoneNumber(mobilePhoneField.textProperty());
        viewModel.bindCreateDisable(createCard.disableProperty());

        initPrefixFormatter();

        initGenderSelector();

        initBirthdateFormatter();

        initCountrySelector();

        cancel.setOnAction(action -> root.fireEvent(ShowDialogEvent.cancel()));
        createCard.setOnAction(action -> viewModel.createCard());
        viewModel.setOnMemberCreated(createdMember -> {
            if (createdMember == null) {
                root.fireEvent(new ErrorEvent(viewModel.getLocalization().get("error")));
                return;
            }
            // Always true here, since the null case returned above.
            created.accept(createdMember != null);
            root.fireEvent(ShowDialogEvent.finish());
        });
    }

    private void initCountrySelector() {
        countrySelect.setItems(FXCollections.observableArrayList(viewModel.getCountries()));
        countrySelect.setConverter(new StringConverter<>() {
            @Override
            public String toString(Country country) {
                return country.getFullName();
            }

            @Override
            public Country fromString(String s) {
                return null;
            }
        });
        countrySelect.valueProperty().addListener((observable, oldValue, newValue) -> countryProperty.set(newValue.getShortName()));
        countrySelect.getSelectionModel().select(viewModel.getClubCountry());

        // Each key press feeds its text to the view model's type-ahead. For example, "s" then "p"
        // pressed within 250 ms select the first country whose name starts with "sp", then scroll
        // the popup to it.
        countrySelect.addEventHandler(KeyEvent.KEY_PRESSED, keyPressed -> {
            countrySelect.getSelectionModel().select(viewModel.getCountrySuggestion(keyPressed.getText()));
            scrollToCurrentCountryIndex();
        });

        countrySelect.setOnShowing(showing -> scrollToCurrentCountryIndex());
    }

    private void scrollToCurrentCountryIndex() {
        // Reaches the popup's ListView through the ComboBoxListViewSkin. With no selection the
        // index is -1, which is clamped to 0.
        ListView list = (ListView) ((ComboBoxListViewSkin) countrySelect.getSkin()).getPopupContent();
        list.scrollTo(Math.max(0, countrySelect.getSelectionModel().getSelectedIndex()));
    }

    // inserts the dashes of dd-MM-yyyy while typing, refuses a second dash and caps the length at 10
    private void initBirthdateFormatter() {
        UnaryOperator<TextFormatter.Change> dateChange = change -> {
            String newText = change.getControlNewText();
            if (change.isAdded()) {
                // Only on insertions, since deletions pass through unchanged. Typing "0" then "7"
                // gives length 2, so the inserted text becomes "7-" and the field shows "07-".
                // Typing "0","3" then gives "07-03" at length 5, which becomes "07-03-".
                if (newText.length() == 2 || newText.length() == 5) {
                    change.setText(change.getText() + "-");
                    // Moves the caret past the inserted dash and collapses the selection there.
                    change.setCaretPosition(change.getControlNewText().length());
                    change.selectRange(change.getCaretPosition(), change.getCaretPosition());
                    return change;
                } else if (newText.length() > 10 || newText.contains("--")) {
                    return null;
                }
            }
            return change;
        };
        daySelect.setTextFormatter(new TextFormatter<>(dateChange));
    }

    private void initGenderSelector() {
        // Only FEMALE and MALE are offered. Each label comes from the key
        // "connectcard_create_gender_" plus the lowercase name, so MALE uses
        // connectcard_create_gender_male, and the result is upper-cased.
        genderSelect.setItems(FXCollections.observableArrayList(CreateMember.Gender.FEMALE, CreateMember.Gender.MALE));
        genderSelect.setConverter(new StringConverter<>() {
            @Override
            public String toString(CreateMember.Gender gender) {
                return viewModel.getLocalization().get("connectcard_create_gender_" + gender.name().toLowerCase()).toUpperCase();
            }

            @Override
            public CreateMember.Gender fromString(String s) {
                return null;
            }
        });
    }

    private void initPrefixFormatter() {
        // The whole resulting text must be an optional leading plus sign followed by at most 20
        // digits. For example, "+31612" is accepted, "06-12" is rejected, and an empty field is
        // allowed.
        UnaryOperator<TextFormatter.Change> mobilePhoneFormatter = change -> {
            String txt = change.getControlNewText();
            if (txt.matches("\\+?[0-9]{0,20}?")) {
                return change;
            }
            return null;
        };
        mobilePhoneField.setTextFormatter(new TextFormatter<>(mobilePhoneFormatter));
    }

    private void localizeView() {
        // The header and completion texts use the view model's capitalize function; every other
        // label, button and placeholder is upper-cased.
        viewModel.localize("connectcard_create_header", createCardLabel.textProperty(), viewModel.capitalize());
        viewModel.localize("connectcard_create_complete", completeLabel.textProperty(), viewModel.capitalize());
        viewModel.localize("connectcard_create_firstname", firstNameLabel.textProperty(), String::toUpperCase);
        viewModel.localize("connectcard_create_lastname", lastNameLabel.textProperty(), String::toUpperCase);
        viewModel.localize("connectcard_create_email", emailLabel.textProperty(), String::toUpperCase);
        viewModel.localize("connectcard_create_country", countryLabel.textProperty(), String::toUpperCase);
        viewModel.localize("connectcard_create_gender", genderLabel.textProperty(), String::toUpperCase);
        viewModel.localize("connectcard_create_birthday", birthdayLabel.textProperty(), String::toUpperCase);
        viewModel.localize("connectcard_create_mobile", mobileLabel.textProperty(), String::toUpperCase);
        viewModel.localize("connectcard_create_btn_create", createCard.textProperty(), String::toUpperCase);
        viewModel.localize("connectcard_create_btn_cancel", cancel.textProperty(), String::toUpperCase);
        viewModel.localize("connectcard_create_country_placeholder", countrySelect.promptTextProperty(), String::toUpperCase);
        viewModel.localize("connectcard_create_gender_placeholder", genderSelect.promptTextProperty(), String::toUpperCase);
        viewModel.localize("connectcard_create_birthday_placeholder", daySelect.promptTextProperty(), String::toUpperCase);
    }

    @Override
    public VBox getView() {
        return root;
    }

    @Override
    public void attachTo(Pane pane) {
        pane.getChildren().add(getView());
    }

}
