/*
 * End-to-end tests that start DrivingRangeApplication the way Main does, against the shop API
 * started by TestSupport on port 18085. Each test starts a fresh application window, then works it
 * the way a user would: it finds nodes by id, sets text, fires buttons and sends key events. Every
 * UI access goes through TestSupport.fx, which runs on the JavaFX thread, and waitUntil polls for
 * screens that load asynchronously. The tests cover the login screen, the home screens for ball
 * and uses clubs, the language stored in preferences, the home button, connecting a scanned card,
 * and the update dialog.
 */
package com.vellanex.drivingrange.client;

import com.vellanex.drivingrange.client.common.Language;
import com.vellanex.drivingrange.client.event.UpdateAvailable;
import com.vellanex.drivingrange.client.l10n.Localization;

import java.util.Locale;
import java.util.prefs.Preferences;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.vellanex.drivingrange.client.TestSupport.fx;
import static com.vellanex.drivingrange.client.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The client as Main starts it, against the shop API stand-in. */
class DrivingRangeApplicationTest {
    /**
     * Texts from a Localization left in its starting language, compared with what the screens show
     * in the tests that do not change language.
     */
    private final Localization english = new Localization();
    private Stage stage;

    @BeforeEach
    void start() throws Exception {
        // TestSupport.start clears the drivingrange.* preferences and restarts the API with its
        // seeded data before each test, so no test sees another's login, language or members.
        TestSupport.start();
        startApplication();
    }

    private void startApplication() throws Exception {
        DrivingRangeApplication application = new DrivingRangeApplication();
        // init runs on the test thread, while the Stage has to be created and shown on the JavaFX
        // thread, hence the fx call.
        application.init();
        stage = fx(() -> {
            Stage window = new Stage();
            application.start(window);
            return window;
        });
    }

    @AfterEach
    void close() throws Exception {
        fx(() -> {
            stage.close();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends Node> T node(String id) throws Exception {
        // lookup gives null when the current screen has no node with that id, which shows() relies
        // on; the unchecked cast means a wrong type fails where the caller assigns the result.
        return (T) fx(() -> stage.getScene().lookup("#" + id));
    }

    private boolean shows(String id) throws Exception {
        return node(id) != null;
    }

    private void type(String id, String text) throws Exception {
        TextField field = node(id);
        fx(() -> {
            field.setText(text);
            return null;
        });
    }

    private void click(String id) throws Exception {
        Button button = node(id);
        fx(() -> {
            button.fire();
            return null;
        });
    }

    private void login(String email, String password) throws Exception {
        type("txtEmailAddress", email);
        type("txtPassword", password);
        click("btnLogin");
    }

    private String text(String id) throws Exception {
        Node node = node(id);
        // Handles both kinds of text node used on the screens; any other node type throws
        // ClassCastException.
        return fx(() -> node instanceof Text ? ((Text) node).getText() : ((Label) node).getText());
    }

    @Test
    void startsOnTheLoginScreen() throws Exception {
        assertEquals("Acme Range - 1.0.0", stage.getTitle());
        assertFalse(stage.getIcons().isEmpty());
        assertTrue(shows("headerView"));
        assertEquals(english.get("login_header").toUpperCase(), text("breadcrumbTitle"));
        // node() calls fx itself; because fx runs the action directly when already on the JavaFX
        // thread, the nested call does not deadlock.
        assertEquals(english.get("login_btn").toUpperCase(), fx(() -> ((Button) node("btnLogin")).getText()));
        // With both fields empty at start, the login button is disabled.
        assertTrue(fx(() -> node("btnLogin").isDisabled()));
    }

    @Test
    void logsInToTheHomeOfTheClubTypeAndLogsOut() throws Exception {
        login("ball@acme-range.test", "wrong");
        // The condition uses lookup directly because waitUntil already evaluates it on the JavaFX
        // thread through fx.
        waitUntil(() -> english.get("incorrect_user").equals(((Label) stage.getScene().lookup("#errorMessage")).getText()));
        assertTrue(fx(() -> node("errorBanner").isVisible()));

        login("ball@acme-range.test", "ballmoney");
        waitUntil(() -> stage.getScene().lookup("#topupBtn") != null);
        // String.valueOf guards against a null text while the club info is still loading.
        waitUntil(() -> String.valueOf(((Text) stage.getScene().lookup("#textInfo")).getText()).startsWith("Acme Range Copenhagen"));
        waitUntil(() -> stage.getScene().lookup("#userBox").isVisible());
        // The ball club's basket size box offers three entries, which come from the API's seeded
        // data.
        assertEquals(3, fx(() -> ((ComboBox<?>) node("cmbSize")).getItems().size()));

        click("logoutBtn");
        waitUntil(() -> stage.getScene().lookup("#btnLogin") != null);
        assertFalse(fx(() -> node("userBox").isVisible()));

        login("uses@acme-range.test", "uses");
        // A uses club lands on a different home, which is told apart by its createEcard button.
        waitUntil(() -> stage.getScene().lookup("#createEcard") != null);
        waitUntil(() -> String.valueOf(((Text) stage.getScene().lookup("#textInfo")).getText()).startsWith("Acme Range Malmo"));
    }

    @Test
    void showsTheChosenLanguageAndKeepsItAtTheNextStart() throws Exception {
        Localization german = new Localization();
        german.changeLanguage(Locale.GERMANY);
        String germanLogin = german.get("login_btn").toUpperCase();
        // Removes the stored language so that only the selection below can set it.
        Preferences.userRoot().remove("drivingrange.language");

        ComboBox<Language> languages = node("languageSelector");
        fx(() -> {
            languages.setValue(Language.GERMAN);
            return null;
        });
        assertEquals(germanLogin, fx(() -> ((Button) node("btnLogin")).getText()));
        // Closing and starting again checks that the chosen language was stored and is read at
        // start.
        close();

        startApplication();
        assertEquals(germanLogin, fx(() -> ((Button) node("btnLogin")).getText()));

        close();
        // A stored language tag chooses the selector's value at start, here Swedish.
        Preferences.userRoot().put("drivingrange.language", "sv-SE");
        startApplication();
        assertEquals(Language.SWEDISH, fx(() -> ((ComboBox<Language>) node("languageSelector")).getValue()));

        fx(() -> {
            ((ComboBox<Language>) node("languageSelector")).setValue(Language.ENGLISH);
            return null;
        });
        assertEquals(english.get("login_btn").toUpperCase(), fx(() -> ((Button) node("btnLogin")).getText()));
    }

    @Test
    void theHomeButtonReturnsHomeWithTheMemberCleared() throws Exception {
        login("ball@acme-range.test", "ballmoney");
        waitUntil(() -> stage.getScene().lookup("#topupBtn") != null);
        click("topupBtn");
        waitUntil(() -> stage.getScene().lookup("#submitBtn") != null);
        type("textGolfID", "101-1001");
        click("submitBtn");
        // The topup screen shows the golf id of the member the API found.
        waitUntil(() -> "101-1001".equals(((Text) stage.getScene().lookup("#txtGolfID")).getText()));

        click("home");
        waitUntil(() -> stage.getScene().lookup("#topupBtn") != null);
        click("topupBtn");
        waitUntil(() -> stage.getScene().lookup("#submitBtn") != null);
        // After going home, the topup screen opens with no member, so the golf id is empty.
        assertEquals("", text("txtGolfID"));
    }

    @Test
    void connectsAScannedCardAndOpensTheTopupWithThatMember() throws Exception {
        login("ball@acme-range.test", "ballmoney");
        waitUntil(() -> stage.getScene().lookup("#connectCard") != null);
        click("connectCard");
        waitUntil(() -> stage.getScene().lookup("#submitMember") != null);
        type("textGolfID", "101-1002");
        click("submitMember");
        waitUntil(() -> stage.getScene().lookup("#scanHeader") != null);

        // The key events go to the scan screen's root node; the carriage return ends the card
        // number.
        Node scanScreen = node("root");
        fx(() -> {
            for (char character : "CARD0002\r".toCharArray()) {
                Event.fireEvent(scanScreen, new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(character), "", KeyCode.UNDEFINED,
                        false, false, false, false));
            }
            return null;
        });

        // Connecting the card opens the topup screen with both the card id and the member shown.
        waitUntil(() -> stage.getScene().lookup("#cmbTopUpAmount") != null
                && "CARD0002".equals(((Text) stage.getScene().lookup("#nfcCardId")).getText()));
        assertEquals("101-1002", text("txtGolfID"));
    }

    @Test
    void offersAnUpdateOnlyWhenOneIsAvailable() throws Exception {
        // Gives the application half a second in which an update offer could appear, so the check
        // that none is shown is not made too early.
        Thread.sleep(500);
        assertFalse(fx(() -> node("dialogContainer").isVisible()));

        fx(() -> {
            ((Node) node("viewsRouter")).fireEvent(new UpdateAvailable());
            return null;
        });
        assertTrue(fx(() -> node("dialogContainer").isVisible()));
        click("cancel");
        waitUntil(() -> !stage.getScene().lookup("#dialogContainer").isVisible());
    }
}
