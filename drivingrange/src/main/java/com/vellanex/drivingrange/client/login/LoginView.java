package com.vellanex.drivingrange.client.login;

import com.vellanex.drivingrange.client.View;
import com.vellanex.drivingrange.client.event.ErrorEvent;
import com.vellanex.drivingrange.client.event.LoggedInEvent;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Handles the log in view and forwards its input to the login view model.
 */
public class LoginView implements View {
    public static final String VIEW_ROUTE = "login";
    private final VBox loginRoot;
    @FXML
    private TextField txtEmailAddress;
    @FXML
    private PasswordField txtPassword;
    @FXML
    private Button btnLogin;
    @FXML
    private Text emailLabel;
    @FXML
    private Text passwordLabel;
    private final LoginViewModel viewModel;

    /**
     * Creates a log in view manager with the specified login view model.
     * It will load configurations from the FXML source to initialize the object.
     * @param viewModel The login view model to use.
     * @throws IOException If the FXML file could not be loaded or initialized.
     */
    public LoginView(final LoginViewModel viewModel) throws IOException {
        // Assigned before loading because initialize, which load calls, already uses the view
        // model.
        this.viewModel = viewModel;

        // login.fxml is resolved relative to this class's package.
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("login.fxml"));
        // Must precede load, because the loader injects the @FXML fields into this object and
        // calls initialize during load; login.fxml must therefore not declare its own controller.
        loader.setController(this);
        loginRoot = loader.load();
    }

    /**
     * Returns this view.
     * @return This view.
     */
    @Override
    public VBox getView() {
        return loginRoot;
    }

    /**
     * Initializes all members related to the FXML file after the class is created by the FXML loader.
     */
    @FXML
    private void initialize() {
        btnLogin.setOnAction(action -> login());

        viewModel.bindEmail(txtEmailAddress.textProperty());
        viewModel.bindPassword(txtPassword.textProperty());
        viewModel.bindButtonDisabled(btnLogin.disableProperty());

        viewModel.onLoginResult(loginResult -> {
            if (loginResult.isOk()) {
                // A successful result without a user fires no event at all.
                loginResult.getUser()
                        .ifPresent(user -> loginRoot.fireEvent(new LoggedInEvent(user)));
            } else {
                loginRoot.fireEvent(new ErrorEvent(loginResult.getErrorMessage()));
            }
        });

        applyLocalization();
    }

    private void applyLocalization() {
        // Labels and button text show the localized string converted to upper case.
        viewModel.localize("login_email", emailLabel.textProperty(), String::toUpperCase);
        viewModel.localize("login_password", passwordLabel.textProperty(), String::toUpperCase);
        viewModel.localize("login_btn", btnLogin.textProperty(), String::toUpperCase);
    }

    /**
     * Starts the log in through the view model.
     */
    @FXML
    private void login() {
        viewModel.login();
    }
}
