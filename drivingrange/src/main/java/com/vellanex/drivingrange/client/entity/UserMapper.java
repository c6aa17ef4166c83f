/*
 * Converts in both directions between the shop's User and the client's observable UserProperty,
 * copying the same nine fields in the same order. Both directions treat a null input on their own
 * terms: toUserProperty builds a placeholder, toUser returns null.
 */
package com.vellanex.drivingrange.client.entity;

import com.vellanex.drivingrange.shop.User;
import com.vellanex.drivingrange.shop.UserType;

import java.util.Collections;

public class UserMapper {

    private UserMapper() {
        // Helper
    }

    public static UserProperty toUserProperty(User user) {
        if (user == null) {
            // A null user yields empty strings, UserType.USES and an empty basket list rather than
            // null, so callers always get an object they can bind to.
            return new UserProperty("", "", "", "", "", "", "", UserType.USES, Collections.emptyList());
        } else {
            return new UserProperty(
                    user.getSessionId(),
                    user.getClubName(),
                    user.getAddress(),
                    user.getPostalCode(),
                    user.getCity(),
                    user.getCountryCode(),
                    user.getUserName(),
                    user.getUserType(),
                    user.getBaskets()
            );
        }
    }

    public static User toUser(UserProperty userProperty) {
        if (userProperty == null) {
            // A null property maps to a null User, which is passed on to the shop resource calls
            // as is.
            return null;
        }

        return new User(
                userProperty.sessionProperty().get(),
                userProperty.clubNameProperty().get(),
                userProperty.addressProperty().get(),
                userProperty.postalCodeProperty().get(),
                userProperty.cityProperty().get(),
                userProperty.countryCodeProperty().get(),
                userProperty.userNameProperty().get(),
                userProperty.userTypeProperty().get(),
                userProperty.basketsProperty().get()
        );
    }
}
