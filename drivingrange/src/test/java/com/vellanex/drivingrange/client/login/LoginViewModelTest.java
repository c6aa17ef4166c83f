/*
 * Logs in through LoginViewModel with a ball money account and checks that the result callback
 * reports success while running on the JavaFX application thread.
 */
package com.vellanex.drivingrange.client.login;

import com.vellanex.drivingrange.client.TestSupport;
import com.vellanex.drivingrange.client.l10n.Localization;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class LoginViewModelTest {

    @Test
    void tellsTheLoginResultOnTheFxThread() throws Exception {
        TestSupport.start();
        LoginViewModel viewModel = new LoginViewModel(TestSupport.shop(), new Localization(), Executors.newCachedThreadPool());
        viewModel.bindEmail(new SimpleStringProperty("ball@acme-range.test"));
        viewModel.bindPassword(new SimpleStringProperty("ballmoney"));
        CompletableFuture<Boolean> loggedInOnFxThread = new CompletableFuture<>();
        // Both conditions go into one boolean, so a successful result delivered on a worker thread
        // also fails the test.
        viewModel.onLoginResult(result -> loggedInOnFxThread.complete(result.isOk() && Platform.isFxApplicationThread()));

        TestSupport.fx(() -> {
            viewModel.login();
            return null;
        });

        // A false value, or no callback within ten seconds, fails the test.
        assertTrue(loggedInOnFxThread.get(10, TimeUnit.SECONDS));
    }
}
