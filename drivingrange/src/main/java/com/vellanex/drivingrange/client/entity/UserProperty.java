/*
 * Holds a user's session, club and address details, type and basket list as JavaFX properties so
 * the UI can bind to them. They are filled by the constructor or replaced all at once by
 * set(User). UserMapper converts between this class and the shop's User.
 */
package com.vellanex.drivingrange.client.entity;

import com.vellanex.drivingrange.shop.Basket;
import com.vellanex.drivingrange.shop.User;
import com.vellanex.drivingrange.shop.UserType;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class UserProperty {
    private final StringProperty sessionProperty = new SimpleStringProperty();
    private final StringProperty clubNameProperty = new SimpleStringProperty();
    private final StringProperty addressProperty = new SimpleStringProperty();
    private final StringProperty postalCodeProperty = new SimpleStringProperty();
    private final StringProperty cityProperty = new SimpleStringProperty();
    private final StringProperty countryCodeProperty = new SimpleStringProperty();
    private final StringProperty userNameProperty = new SimpleStringProperty();
    private final ObjectProperty<UserType> userTypeProperty = new SimpleObjectProperty<>();
    /**
     * The property wraps an observable list rather than holding a plain List, so list listeners
     * can follow basket changes.
     */
    private final ObjectProperty<ObservableList<Basket>> basketsProperty = new SimpleObjectProperty<>();

    public UserProperty(
            String sessionId,
            String clubName,
            String address,
            String postalCode,
            String city,
            String countryCode,
            String userName,
            UserType userType,
            List<Basket> baskets
    ) {
        sessionProperty.set(sessionId);
        clubNameProperty.set(clubName);
        addressProperty.set(address);
        postalCodeProperty.set(postalCode);
        cityProperty.set(city);
        countryCodeProperty.set(countryCode);
        userNameProperty.set(userName);
        userTypeProperty.set(userType);
        // FXCollections.observableList wraps the given list without copying it, so changes made
        // through either list show in both; a null list throws here.
        basketsProperty.set(FXCollections.observableList(baskets));
    }

    public StringProperty sessionProperty() {
        return sessionProperty;
    }

    public StringProperty clubNameProperty() {
        return clubNameProperty;
    }

    public StringProperty addressProperty() {
        return addressProperty;
    }

    public StringProperty postalCodeProperty() {
        return postalCodeProperty;
    }

    public StringProperty cityProperty() {
        return cityProperty;
    }

    public StringProperty countryCodeProperty() {
        return countryCodeProperty;
    }

    public StringProperty userNameProperty() {
        return userNameProperty;
    }

    public ObjectProperty<UserType> userTypeProperty() {
        return userTypeProperty;
    }

    public ObjectProperty<ObservableList<Basket>> basketsProperty() {
        return basketsProperty;
    }

    /**
     * Overwrites all nine properties from the given user, one at a time, so listeners fire per
     * property and may see a mix of old and new values in between. The user must not be null.
     */
    public void set(User user) {
        sessionProperty.set(user.getSessionId());
        clubNameProperty.set(user.getClubName());
        addressProperty.set(user.getAddress());
        postalCodeProperty.set(user.getPostalCode());
        cityProperty.set(user.getCity());
        countryCodeProperty.set(user.getCountryCode());
        userNameProperty.set(user.getUserName());
        userTypeProperty.set(user.getUserType());
        // A new observable wrapper is stored, so listeners on the basket property see a changed
        // value even when the list contents match.
        basketsProperty.set(FXCollections.observableList(user.getBaskets()));
    }


}
