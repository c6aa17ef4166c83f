/*
 * Shared base for view models: it keeps the localization and executor handed in by the caller,
 * forwards both localize calls to the localization, and holds the current user in an observable
 * property. A listener on that property rebuilds a multi-line details text whenever a non-null
 * user is set. Views bind to that text, so they follow user changes without polling.
 */
package com.vellanex.drivingrange.client;

import com.vellanex.drivingrange.client.entity.UserProperty;
import com.vellanex.drivingrange.client.l10n.Localization;

import java.util.concurrent.ExecutorService;
import java.util.function.UnaryOperator;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public abstract class AbstractViewModel implements ViewModel {
    private final Localization localization;
    private final ExecutorService executor;
    private final ObjectProperty<UserProperty> userProperty = new SimpleObjectProperty<>();
    private final StringProperty fullDetailsProperty = new SimpleStringProperty();

    protected AbstractViewModel(Localization localization, ExecutorService executor) {
        this.localization = localization;
        this.executor = executor;
        // When the user is set to null, the listener skips the update, so the details text keeps
        // the previous user's values.
        userProperty.addListener((o, old, newUser) -> {
            if (newUser != null) {
                // Example: club "Green Park", address "Main St 1", postal code "1234" and city
                // "Springfield" give "Green Park", "Main St 1" and "1234 Springfield" on three
                // lines, with %n as the platform line separator.
                fullDetailsProperty.set(String.format("%s%n%s%n%s %s", newUser.clubNameProperty().get(),
                        newUser.addressProperty().get(), newUser.postalCodeProperty().get(),
                        newUser.cityProperty().get()));
            }
        });

    }

    @Override
    public void localize(String entryKey, StringProperty property) {
        localization.bound(entryKey, property);
    }

    @Override
    public void localize(String entryKey, StringProperty property, UnaryOperator<String> transformation) {
        localization.boundWithTransform(entryKey, property, transformation);
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }

    public Localization getLocalization() {
        return localization;
    }

    /**
     * Strings shorter than two characters are upper-cased whole, so "a" becomes "A" and "" stays
     * "". Longer ones get only the first character upper-cased, so "home" becomes "Home" and the
     * rest keeps its case.
     */
    public UnaryOperator<String> capitalize() {
        return input -> {
            if (input.length() < 2) {
                return input.toUpperCase();
            }
            return input.substring(0, 1).toUpperCase() + input.substring(1);
        };
    }

    public void handleUserChange(UserProperty user) {
        userProperty.set(user);
    }

    protected ObjectProperty<UserProperty> getUserProperty() {
        return userProperty;
    }

    /**
     * The target becomes bound, so it cannot be set directly until it is unbound, and it follows
     * every later details change.
     */
    public void bindFullDetails(StringProperty property) {
        property.bind(fullDetailsProperty);
    }
}
