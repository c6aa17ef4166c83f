/*
 * Tests CardConnectViewModel against the shop API started by TestSupport, logged in as the ball
 * club user. The view model runs its shop calls on a cached thread pool and reports through
 * callbacks. Each test sets a callback that completes a CompletableFuture and then waits up to 10
 * seconds for it. The tests cover finding a member by golf id, connecting a scanned card and
 * refusing one already held, reporting an unknown golf id on the JavaFX thread, creating members,
 * the birth date field and country suggestions.
 */
package com.vellanex.drivingrange.client.card;

import com.vellanex.drivingrange.client.TestSupport;
import com.vellanex.drivingrange.client.entity.MemberProperty;
import com.vellanex.drivingrange.client.l10n.Localization;
import com.vellanex.drivingrange.shop.CreateMember;
import com.vellanex.drivingrange.shop.Member;
import com.vellanex.drivingrange.shop.ShopResource;
import com.vellanex.drivingrange.shop.User;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CardConnectViewModelTest {
    private final Localization localization = new Localization();
    private final ShopResource shop = TestSupport.shop();
    private final MemberProperty memberProperty = new MemberProperty();
    /**
     * The executor runs the view model's shop calls off the JavaFX thread; its threads are left
     * running after each test.
     */
    private final CardConnectViewModel viewModel = new CardConnectViewModel(shop, localization, memberProperty, Executors.newCachedThreadPool());
    private User user;

    @BeforeEach
    void start() throws Exception {
        TestSupport.start();
        // loginAs logs in through the same shop the view model uses, then hands it the user on the
        // JavaFX thread, as the application does.
        user = TestSupport.loginAs(shop, viewModel, "ball@acme-range.test", "ballmoney");
    }

    private Member find(String golfId, String country) throws Exception {
        CompletableFuture<Member> found = new CompletableFuture<>();
        viewModel.setOnGolfIdSubmitted(found::complete);
        viewModel.bindGolfId(new SimpleStringProperty(golfId));
        viewModel.bindMemberCountry(new SimpleStringProperty(country));
        // submit is called from the test thread; the result arrives only through the callback set
        // above.
        viewModel.submit();
        return found.get(10, TimeUnit.SECONDS);
    }

    // The reader types the card number and Enter, as key typed events of the scan screen.
    private ConnectResult scan(String cardNumber) throws Exception {
        CompletableFuture<ConnectResult> result = new CompletableFuture<>();
        viewModel.setOnCardConnected(result::complete);
        Thread.sleep(150);
        TestSupport.fx(() -> {
            // The carriage return after the card number ends the scan, as a card reader typing
            // into the scan screen would.
            for (char character : (cardNumber + "\r").toCharArray()) {
                viewModel.readScan(new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(character), "", KeyCode.UNDEFINED,
                        false, false, false, false));
            }
            return null;
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    void connectsAScannedCardToTheFoundMemberAndRefusesACardHeldByAnother() throws Exception {
        assertEquals("101-1002", find("101-1002", "DK").getGolfId());

        // The first card is free, so it connects and the view model's member now carries it, as
        // does a search by that card number.
        assertTrue(scan("CARD0001").isOk());
        assertEquals("CARD0001", memberProperty.get().getNfcCardNumber());
        assertEquals("101-1002", shop.findMember(user, "CARD0001", "DK").orElseThrow().getGolfId());

        // The seeded data gives this card to member 101-1001, so the scan is refused with the
        // localized message and the card stays with that member.
        ConnectResult refused = scan("04A1B2C3D4");
        assertFalse(refused.isOk());
        assertEquals(localization.get("cardscan_nfc_connected_error"), refused.getMessage());
        assertEquals("101-1001", shop.findMember(user, "04A1B2C3D4", "DK").orElseThrow().getGolfId());
    }

    @Test
    void anUnknownGolfIdFindsNobody() throws Exception {
        CompletableFuture<Boolean> toldOnFxThread = new CompletableFuture<>();
        // Checks both that an unknown golf id gives a null member and that the callback runs on
        // the JavaFX thread.
        viewModel.setOnGolfIdSubmitted(member -> toldOnFxThread.complete(member == null && Platform.isFxApplicationThread()));
        viewModel.bindGolfId(new SimpleStringProperty("101-9999"));
        viewModel.bindMemberCountry(new SimpleStringProperty("DK"));
        viewModel.submit();

        assertTrue(toldOnFxThread.get(10, TimeUnit.SECONDS));
    }

    private Member create() throws Exception {
        CompletableFuture<Member> created = new CompletableFuture<>();
        viewModel.setOnMemberCreated(created::complete);
        TestSupport.fx(() -> {
            // createCard is called on the JavaFX thread, while the API call itself runs on the
            // executor.
            viewModel.createCard();
            return null;
        });
        return created.get(10, TimeUnit.SECONDS);
    }

    @Test
    void createsAMemberWithANewGolfId() throws Exception {
        viewModel.bindFirstName(new SimpleStringProperty("Nora"));
        viewModel.bindLastName(new SimpleStringProperty("Holm"));
        viewModel.bindEmail(new SimpleStringProperty("nora.holm@example.test"));
        viewModel.bindCountry(new SimpleStringProperty("DK"));
        viewModel.bindGender(new SimpleObjectProperty<>(CreateMember.Gender.FEMALE));
        // The birth date is given as day-month-year with dashes, the format the create dialog's
        // field keeps (see the test below).
        viewModel.bindBirthDate(new SimpleStringProperty("24-05-1990"));
        viewModel.bindPhoneNumber(new SimpleStringProperty("+4512345678"));
        Member member = create();
        assertNotNull(member);
        assertEquals("Holm", shop.findMember(user, member.getGolfId(), "DK").orElseThrow().getLastName());
        // The shared member property is updated asynchronously, so the test polls instead of
        // checking once.
        TestSupport.waitUntil(() -> member.equals(memberProperty.get()));
    }

    @Test
    void aMemberTheApiRefusesIsToldAsNotCreated() throws Exception {
        // With a blank first name the API refuses the member, and the callback receives null
        // instead of an exception.
        viewModel.bindFirstName(new SimpleStringProperty(""));
        viewModel.bindLastName(new SimpleStringProperty("Holm"));
        assertNull(create());
    }

    @Test
    void theCreateDialogTakesABirthDateTypedWithItsDashes() throws Exception {
        TextField birthDate = TestSupport.fx(() -> {
            TextField field = (TextField) new CreateCardView(viewModel).getView().lookup("#daySelect");
            for (char character : "24-05-1990".toCharArray()) {
                // Types one character at a time, as a keyboard would, so any filter on the field
                // sees each dash.
                field.replaceSelection(String.valueOf(character));
            }
            return field;
        });
        assertEquals("24-05-1990", birthDate.getText());
    }

    @Test
    void theCountryBoxSuggestsByTypedName() {
        // The club country comes from the logged-in ball club, whose seeded country is DK.
        assertEquals("DK", viewModel.getClubCountry().getShortName());
        // A lowercase fragment of the full name is enough for a suggestion, so "swe" finds Sweden.
        assertEquals("Sweden", viewModel.getCountrySuggestion("swe").getFullName());
    }
}
