/*
 * Tests TopupViewModel's ball money top-ups against the shop from TestSupport, logged in as a ball
 * money account with search country DK. find sets the golf id and waits on the future from submit,
 * after which the shared member property holds the member. Top-ups are checked by reading the
 * amount left back from the shop, where 101-1001 starts each test at 250. Other tests check that a
 * not-found result arrives on the FX thread, that the golf id field keeps a typed Swedish id
 * intact, and that disconnecting frees the member's card.
 */
package com.vellanex.drivingrange.client.topup;

import com.vellanex.drivingrange.client.TestSupport;
import com.vellanex.drivingrange.client.common.SubmitResult;
import com.vellanex.drivingrange.client.entity.MemberProperty;
import com.vellanex.drivingrange.client.l10n.Localization;
import com.vellanex.drivingrange.client.utils.Utils;
import com.vellanex.drivingrange.shop.Product;
import com.vellanex.drivingrange.shop.ShopResource;
import com.vellanex.drivingrange.shop.User;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.vellanex.drivingrange.client.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TopupViewModelTest {
    private final Localization localization = new Localization();
    private final ShopResource shop = TestSupport.shop();
    private final MemberProperty memberProperty = new MemberProperty();
    private final TopupViewModel viewModel = new TopupViewModel(shop, localization, memberProperty, Executors.newCachedThreadPool());
    private final StringProperty golfId = new SimpleStringProperty();
    private final SimpleLongProperty amount = new SimpleLongProperty();
    private User user;

    @BeforeEach
    void start() throws Exception {
        TestSupport.start();
        user = TestSupport.loginAs(shop, viewModel, "ball@acme-range.test", "ballmoney");
        viewModel.bindGolfId(golfId);
        viewModel.bindSearchCountry(new SimpleStringProperty("DK"));
        viewModel.bindCustomTopupAmount(amount);
    }

    private long amountLeft(String golfId) throws Exception {
        // Searches in DK only, the country all these members are looked up in.
        return shop.findMember(user, golfId, "DK").orElseThrow().getAmountLeft();
    }

    private SubmitResult find(String id) throws Exception {
        golfId.set(id);
        // submit returns a future of the search result; once it completes, the shared member
        // property has been set, as the first test checks.
        return viewModel.submit().get(10, TimeUnit.SECONDS);
    }

    @Test
    void topsUpTheFoundMemberWithTheChosenProduct() throws Exception {
        ObjectProperty<ObservableList<Product>> products = new SimpleObjectProperty<>();
        viewModel.bindProducts(products);
        // The product list arrives later as a list placed in the property, so the test waits for
        // it to be both non-null and non-empty. get(1) needs at least two products.
        waitUntil(() -> products.get() != null && !products.get().isEmpty());
        Product product = products.get().get(1);
        viewModel.bindSelectedProduct(new SimpleObjectProperty<>(product));

        assertEquals(SubmitResult.SubmitResultType.OK, find("101-1001").getType());
        assertEquals("101-1001", memberProperty.get().getGolfId());

        CompletableFuture<SubmitResult> result = new CompletableFuture<>();
        TestSupport.fx(() -> viewModel.topupMember(result::complete));
        assertEquals(SubmitResult.SubmitResultType.OK, result.get(10, TimeUnit.SECONDS).getType());
        // The amount left is the starting 250 plus price and extra amount, so a price of 500 with
        // an extra 50 gives 800.
        assertEquals(250 + product.getPrice() + product.getExtraAmount(), amountLeft("101-1001"));
    }

    @Test
    void anUnknownMemberIsNotFound() throws Exception {
        CompletableFuture<Boolean> toldOnFxThread = new CompletableFuture<>();
        // Installed before find so that the result of this search is seen.
        viewModel.setOnSubmitResult(submitted -> toldOnFxThread.complete(Platform.isFxApplicationThread()));
        SubmitResult result = find("999-9999");

        assertEquals(SubmitResult.SubmitResultType.ERROR, result.getType());
        assertEquals(localization.get("member_not_found"), result.getMessage());
        assertTrue(toldOnFxThread.get(10, TimeUnit.SECONDS));
    }

    @Test
    void aSwedishGolfIdTypedWithItsDashKeepsOneDash() throws Exception {
        TextField typed = TestSupport.fx(() -> {
            ComboBox<String> country = new ComboBox<>();
            country.setValue("SE");
            TextField field = new TextField();
            Utils.golfIdFieldChange(field, country);
            // Each character, dash included, is typed at the caret in turn, and the text must come
            // back unchanged, not with a second dash.
            for (char character : "850612-004".toCharArray()) {
                field.replaceSelection(String.valueOf(character));
            }
            return field;
        });
        assertEquals("850612-004", typed.getText());
    }

    @Test
    void topsUpACustomAmountAndAsksFirstAboveOneThousand() throws Exception {
        find("101-1001");
        CompletableFuture<SubmitResult> small = new CompletableFuture<>();
        amount.set(300);
        TestSupport.fx(() -> viewModel.topupMemberWithAmount(small::complete));
        assertEquals(SubmitResult.SubmitResultType.OK, small.get(10, TimeUnit.SECONDS).getType());
        // 250 + 300 = 550, with no permission asked for this amount.
        assertEquals(550, amountLeft("101-1001"));

        CompletableFuture<Long> permissionAsked = new CompletableFuture<>();
        CompletableFuture<SubmitResult> large = new CompletableFuture<>();
        // The callback also receives a flag; only the amount is recorded.
        viewModel.setOnPermission((needsPermission, value) -> permissionAsked.complete(value));
        amount.set(1500);
        TestSupport.fx(() -> viewModel.topupMemberWithAmount(large::complete));
        assertEquals(1500L, permissionAsked.get(10, TimeUnit.SECONDS));
        // The pause gives a top-up that went ahead without permission time to finish; the pending
        // result and the unchanged 550 show that it did not.
        Thread.sleep(300);
        assertFalse(large.isDone());
        assertEquals(550, amountLeft("101-1001"));

        TestSupport.fx(() -> {
            viewModel.permitTransaction();
            return null;
        });
        assertEquals(SubmitResult.SubmitResultType.OK, large.get(10, TimeUnit.SECONDS).getType());
        // 550 + 1500 = 2050 once permitTransaction lets the held request through.
        assertEquals(2050, amountLeft("101-1001"));
    }

    @Test
    void disconnectsTheMembersCard() throws Exception {
        StringProperty card = new SimpleStringProperty();
        viewModel.bindNfcCardId(card);
        find("101-1001");
        // Finding the member fills the bound card property with the card connected to 101-1001.
        assertEquals("04A1B2C3D4", card.get());

        TestSupport.fx(() -> {
            viewModel.disconnectNfc();
            return null;
        });
        // The property is expected to become an empty string, not null.
        waitUntil(() -> card.get().isEmpty());
        // Once the card is free, a search by the old card number must find nobody.
        assertTrue(shop.findMember(user, "04A1B2C3D4", "DK").isEmpty());
    }
}
