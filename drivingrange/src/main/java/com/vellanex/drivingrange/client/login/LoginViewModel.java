package com.vellanex.drivingrange.client.login;

import com.vellanex.drivingrange.client.AbstractViewModel;
import com.vellanex.drivingrange.client.entity.UserMapper;
import com.vellanex.drivingrange.client.entity.UserProperty;
import com.vellanex.drivingrange.client.l10n.Localization;
import com.vellanex.drivingrange.shop.InvalidRequestException;
import com.vellanex.drivingrange.shop.ShopResource;
import com.vellanex.drivingrange.shop.User;
import com.vellanex.drivingrange.shop.api.ShopResourceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

/**
 * Logic for the login of this facility, will handle user authentication and provides a results.
 */
public class LoginViewModel extends AbstractViewModel {
    private final StringProperty emailProperty;
    private final StringProperty passwordProperty;
    private final BooleanProperty buttonDisabledProperty;
    private final List<Consumer<LoginResult>> loginConsumers;
    private final BooleanProperty loginProcessActive;
    private final ObjectProperty<UserProperty> userProperty;
    private final ShopResource repository;

    /**
     * The default executor has one thread, so logins run one at a time.
     */
    public LoginViewModel(final ShopResource shopResource) {
        this(shopResource, new Localization(), Executors.newSingleThreadExecutor());
    }

    /**
     * Creates a login view model with the specified shop resource, localization and executor.
     * @param shopResource The shop resource to use.
     * @param localization The localization instance to use that contains the application strings.
     * @param executor The executor to use for async actions.
     */
    public LoginViewModel(final ShopResource shopResource, final Localization localization, final ExecutorService executor) {
        super(localization, executor);
        emailProperty = new SimpleStringProperty();
        passwordProperty = new SimpleStringProperty();
        buttonDisabledProperty = new SimpleBooleanProperty(true);
        loginConsumers = new ArrayList<>();
        loginProcessActive = new SimpleBooleanProperty();
        userProperty = new SimpleObjectProperty<>();
        repository = shopResource;

        // Disabled while either field is empty or a login is running, so the button cannot start a
        // second login before the first completes.
        buttonDisabledProperty.bind(emailProperty.isEmpty().or(passwordProperty.isEmpty()).or(loginProcessActive));
    }

    LoginViewModel() {
        this(ShopResourceFactory.localResource());
    }

    /**
     * One-way binding: after this call the view model's email can no longer be set directly.
     */
    void bindEmail(final StringProperty emailProperty) {
        this.emailProperty.bind(emailProperty);
    }

    void bindPassword(final StringProperty passwordProperty) {
        this.passwordProperty.bind(passwordProperty);
    }

    /**
     * The direction is reversed here: the view's property follows this view model.
     */
    void bindButtonDisabled(final BooleanProperty buttonDisabledProperty) {
        buttonDisabledProperty.bind(this.buttonDisabledProperty);
    }

    /**
     * Logs in using the email and password properties of this view model.
     * If it succeeds or not it will notify the login result consumers.
     */
    synchronized void login() {
        // Set on the calling thread before the request is submitted, and cleared on the FX thread
        // once a result has been delivered.
        loginProcessActive.set(true);
        asyncLogin()
                .whenCompleteAsync((response, throwable) -> {
                    if (throwable != null) {
                        // The throwable is the CompletionException from asyncLogin, so its cause
                        // carries the InvalidRequestException message.
                        accept(LoginResult.failed(throwable.getCause().getMessage()));
                    } else {
                        // Consumers learn of success before userProperty changes; an empty result
                        // means the credentials were rejected.
                        response.ifPresentOrElse(user -> {
                            accept(LoginResult.ok(user));
                            userProperty.set(UserMapper.toUserProperty(user));
                        }, () -> accept(LoginResult.failed(getLocalization().get("incorrect_user"))));
                    }

                    loginProcessActive.set(false);
                }, Platform::runLater);
    }

    public synchronized void logout() {
        repository.logout();
        userProperty.set(null);
    }

    private void accept(final LoginResult result) {
        loginConsumers.forEach(loginResultConsumer -> loginResultConsumer.accept(result));
    }

    /**
     * Adds a consumer that will receive login result events.
     * @param loginConsumer The consumer to register.
     */
    public void onLoginResult(final Consumer<LoginResult> loginConsumer) {
        loginConsumers.add(loginConsumer);
    }

    private CompletableFuture<Optional<User>> asyncLogin() {
        // The properties are read on the executor thread; the checked exception is wrapped because
        // the supplier cannot throw it.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return repository.login(emailProperty.get(), passwordProperty.get());
            } catch (final InvalidRequestException exception) {
                throw new CompletionException(exception);
            }
        }, getExecutor());
    }

    public ObservableValue<UserProperty> userProperty() {
        return userProperty;
    }
}
