/*
 * Holds the outcome of a login attempt and is created only through ok or failed. A successful
 * result has a user and an empty message; a failed one has no user, so getUser returns an empty
 * Optional, and it carries the given error text.
 */
package com.vellanex.drivingrange.client.login;

import com.vellanex.drivingrange.shop.User;

import java.util.Optional;

public class LoginResult {
    private final boolean isOk;
    private final User user;
    private final String errorMessage;

    public static LoginResult ok(final User user) {
        return new LoginResult(true, user, "");
    }

    public static LoginResult failed(final String error) {
        return new LoginResult(false, null, error);
    }

    private LoginResult(final boolean isOk, final User user, final String message) {
        this.isOk = isOk;
        this.user = user;
        this.errorMessage = message;
    }

    public boolean isOk() {
        return isOk;
    }

    Optional<User> getUser() {
        return Optional.ofNullable(user);
    }

    String getErrorMessage() {
        return errorMessage;
    }
}
