/*
 * Provides the header bar that FXML builds with this pane as both root and controller. It exposes
 * the title, user-name and button texts as properties so callers can bind or localize them. The
 * current screen prefix controls when the home button shows. Pressing home fires a navigation
 * event to "home", then a CleanMember event.
 */
package com.vellanex.drivingrange.client.common.breadcrumb;

import com.vellanex.drivingrange.client.event.CleanMember;
import com.vellanex.drivingrange.client.event.NavigationEvent;

import java.io.IOException;

import javafx.beans.NamedArg;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

public class BreadcrumbView extends BorderPane {

    private final BorderPane root;

    @FXML
    private Text breadcrumbTitle;

    @FXML
    private HBox userBox;

    @FXML
    private Text userName;

    @FXML
    private Button logoutBtn;

    @FXML
    private Button home;

    private final StringProperty prefixProperty = new SimpleStringProperty();

    public BreadcrumbView(@NamedArg(value="breadcrumbTitle", defaultValue = "Driving Range") String title) throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("breadcrumb_view.fxml"));
        loader.setController(this);
        loader.setRoot(this);
        // Because setRoot(this) was called, load() returns this same object, so root and this
        // refer to one pane.
        root = loader.load();
        breadcrumbTitle.setText(title);
        // The button is hidden only on the "home" and "login" screens. The prefix starts unset,
        // which equals neither value, so the button is visible until setPrefix says otherwise.
        home.visibleProperty().bind(
                prefixProperty.isNotEqualTo("home").and(prefixProperty.isNotEqualTo("login"))
        );
        // Navigation fires first, then CleanMember, and both come from the root so handlers higher
        // in the scene receive them.
        home.setOnAction(actionEvent -> {
            root.fireEvent(new NavigationEvent("home"));
            root.fireEvent(new CleanMember());
        });
    }

    public void setPrefix(String prefix) {
        prefixProperty.set(prefix);
    }

    public HBox getUserBox() {
        return userBox;
    }

    public StringProperty titleProperty() {
        return breadcrumbTitle.textProperty();
    }

    public StringProperty displayNameProperty() {
        return userName.textProperty();
    }

    public StringProperty homeButtonText() {
        return home.textProperty();
    }

    public StringProperty logoutButtonText() {
        return logoutBtn.textProperty();
    }

    /**
     * This replaces any handler set earlier, because a button holds only one action handler.
     */
    public void setOnLogout(EventHandler<ActionEvent> event) {
        logoutBtn.setOnAction(event);
    }
}
