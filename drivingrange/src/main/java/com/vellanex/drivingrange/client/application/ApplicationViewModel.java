/*
 * Holds the application-level state that the container binds to: the current user, the derived
 * display name and user box visibility, the locale mirrored from Localization, and the logout and
 * update callbacks. handleUserChanged stores the user. A listener then writes either the user's
 * name or an empty string, and the visibility binding follows whether a user is set. Both
 * callbacks start as no-ops, so calling logout or confirmUpdate before the matching setter does
 * nothing.
 */
package com.vellanex.drivingrange.client.application;

import com.vellanex.drivingrange.client.AbstractViewModel;
import com.vellanex.drivingrange.client.entity.UserProperty;
import com.vellanex.drivingrange.client.l10n.Localization;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ApplicationViewModel extends AbstractViewModel {

    private Consumer<Boolean> logoutConsumer = b -> {};

    private Consumer<Boolean> updateConsumer = b -> {};

    private final StringProperty displayNameProperty = new SimpleStringProperty();

    private final BooleanProperty userBoxVisible = new SimpleBooleanProperty();

    private final ObjectProperty<UserProperty> userProperty = new SimpleObjectProperty<>();

    private final Localization localization;

    private final ObjectProperty<Locale> localeProperty = new SimpleObjectProperty<>();

    public ApplicationViewModel(Localization localization, ExecutorService workExecutor) {
        super(localization, workExecutor);
        this.localization = localization;

        // localeProperty follows Localization, so a changeLanguage call feeds back into
        // getCurrentLanguage and bindLanguage consumers.
        localeProperty.bind(this.localization.localeProperty());
        userBoxVisible.bind(userProperty.isNotNull());
        // The name is copied once, when the user object changes. A later change to the same user's
        // userNameProperty is not reflected in displayNameProperty.
        userProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                displayNameProperty.set("");
            } else {
                displayNameProperty.set(newValue.userNameProperty().get());
            }
        });
    }

    /**
     * Builds its own Localization and a single-thread executor for the base view model.
     */
    public ApplicationViewModel() {
        this(new Localization(), Executors.newSingleThreadExecutor());
    }

    public void setOnLogout(Consumer<Boolean> logoutConsumer) {
        this.logoutConsumer = logoutConsumer;
    }

    public void logout() {
        logoutConsumer.accept(true);
    }

    /**
     * Binds the caller's property to this one, so the caller's property follows the user and can
     * no longer be set directly while it is bound.
     */
    public void bindDisplayName(StringProperty displayNameProperty) {
        displayNameProperty.bind(this.displayNameProperty);
    }

    public void handleUserChanged(UserProperty userProperty) {
        this.userProperty.set(userProperty);
    }

    public void bindUserBoxVisible(BooleanProperty userBoxVisible) {
        userBoxVisible.bind(this.userBoxVisible);
    }

    /**
     * Package-private and called by the container's language selector, for example with "en-US",
     * which Locale.forLanguageTag parses.
     */
    void changeLanguage(String languageCode) {
        localization.changeLanguage(Locale.forLanguageTag(languageCode));
    }

    public void bindLanguage(ObjectProperty<Locale> currentLocal) {
        currentLocal.bind(localeProperty);
    }

    public Locale getCurrentLanguage() {
        return localeProperty.get();
    }

    /**
     * In the container, this callback fires UPDATE_START.
     */
    public void confirmUpdate() {
        updateConsumer.accept(true);
    }

    public void setOnUpdateRequested(Consumer<Boolean> updateConsumer) {
        this.updateConsumer = updateConsumer;
    }
}
