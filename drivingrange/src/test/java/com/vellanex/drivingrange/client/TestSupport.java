package com.vellanex.drivingrange.client;

import com.vellanex.drivingrange.client.entity.UserMapper;
import com.vellanex.drivingrange.shop.ShopResource;
import com.vellanex.drivingrange.shop.User;
import com.vellanex.drivingrange.shop.api.ShopResourceFactory;
import com.vellanex.stubs.ShopApiStub;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the JavaFX toolkit and a fresh shop API stand-in (on the port of the tests' application.properties),
 * and waits for the asynchronous work of the view models.
 */
public final class TestSupport {
    public static final String API_URL = "http://localhost:18085/api";
    public static final String UPDATE_URL = "http://localhost:18085/updates/update.json";
    private static ShopApiStub stub;

    private TestSupport() {
    }

    /** A new stand-in with its seeded state, no kept language or printer, and a running JavaFX toolkit. */
    public static synchronized void start() throws Exception {
        // Kept language and printer choices from an earlier test would otherwise change what the
        // client shows.
        for (String key : Preferences.userRoot().keys()) {
            if (key.startsWith("drivingrange.")) {
                Preferences.userRoot().remove(key);
            }
        }
        if (stub != null) {
            stub.stop();
        }
        stub = ShopApiStub.start(18085, Path.of("../stubs/updates"));
        try {
            // startup throws IllegalStateException once the toolkit runs. Implicit exit is turned
            // off so the toolkit survives the stage being closed after each test.
            Platform.startup(() -> {});
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs once per test JVM
        }
    }

    public static ShopResource shop() {
        return ShopResourceFactory.createResource(API_URL);
    }

    public static User login(ShopResource shop, String email, String password) throws Exception {
        return shop.login(email, password).orElseThrow();
    }

    /** Logs in through the shop and hands the user to the view model, as DrivingRangeApplication does. */
    public static User loginAs(ShopResource shop, AbstractViewModel viewModel, String email, String password) throws Exception {
        User user = login(shop, email, password);
        fx(() -> {
            viewModel.handleUserChange(UserMapper.toUserProperty(user));
            return null;
        });
        return user;
    }

    public static <T> T fx(Callable<T> action) throws Exception {
        // Called on the JavaFX thread, the action runs directly, because queueing it with runLater
        // and then waiting would block the thread that has to run it.
        if (Platform.isFxApplicationThread()) {
            return action.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    public static void waitUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // The condition runs on the JavaFX thread and is polled every 50 ms for up to 10 s. It is
        // checked once more before the failure is reported.
        while (!fx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(50);
        }
    }
}
