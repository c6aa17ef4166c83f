/*
 * Drives EcardViewModel against the shop from TestSupport, logged in as a uses account, with
 * search country SE bound once in start. Each test finds a member with find, runs a top-up through
 * topup, which waits for the onToppedUp callback, and then reads the member's baskets left back
 * from the shop. The expected sums rest on member 850612-004 in SE starting each test with 12
 * baskets and 117-0456 in DK starting with 3.
 */
package com.vellanex.drivingrange.client.ecard;

import com.vellanex.drivingrange.client.TestSupport;
import com.vellanex.drivingrange.client.entity.MemberProperty;
import com.vellanex.drivingrange.client.l10n.Localization;
import com.vellanex.drivingrange.shop.EcardProduct;
import com.vellanex.drivingrange.shop.ShopResource;
import com.vellanex.drivingrange.shop.User;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.vellanex.drivingrange.client.TestSupport.fx;
import static com.vellanex.drivingrange.client.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EcardViewModelTest {
    private final ShopResource shop = TestSupport.shop();
    private final MemberProperty memberProperty = new MemberProperty();
    private final EcardViewModel viewModel = new EcardViewModel(new Localization(), shop, memberProperty, Executors.newCachedThreadPool());
    private final StringProperty golfId = new SimpleStringProperty();
    private final SimpleObjectProperty<EcardProduct> product = new SimpleObjectProperty<>();
    private CompletableFuture<Boolean> toppedUp = new CompletableFuture<>();
    private User user;

    @BeforeEach
    void start() throws Exception {
        TestSupport.start();
        user = TestSupport.loginAs(shop, viewModel, "uses@acme-range.test", "uses");
        viewModel.bindGolfId(golfId);
        viewModel.bindSelectedCountry(new SimpleStringProperty("SE"));
        viewModel.bindSelectedProduct(product);
        // The lambda reads toppedUp when it runs, so it completes whichever future is current at
        // that moment, not the one that existed during setup.
        viewModel.setOnToppedUp(result -> toppedUp.complete(result));
    }

    private int basketsLeft(String golfId, String country) throws Exception {
        return shop.findMember(user, golfId, country).orElseThrow().getBasketsLeft();
    }

    private void find(String id) throws Exception {
        golfId.set(id);
        fx(() -> {
            viewModel.findMember();
            return null;
        });
        // Waits until the shared member property holds the searched golf id instead of assuming
        // findMember has finished when it returns.
        waitUntil(() -> memberProperty.get() != null && id.equals(memberProperty.get().getGolfId()));
    }

    private boolean topup(Runnable action) throws Exception {
        // A fresh future for each call keeps a result left over from an earlier top-up from ending
        // this wait.
        toppedUp = new CompletableFuture<>();
        fx(() -> {
            action.run();
            return null;
        });
        return toppedUp.get(10, TimeUnit.SECONDS);
    }

    @Test
    void topsUpTheFoundMembersECardWithAProduct() throws Exception {
        ObservableList<EcardProduct> products = FXCollections.observableArrayList();
        fx(() -> {
            viewModel.bindProducts(products);
            return null;
        });
        // The product list is filled later, so the test waits for it before taking the first
        // entry.
        waitUntil(() -> !products.isEmpty());
        find("850612-004");
        product.set(products.get(0));

        assertTrue(topup(viewModel::topup));
        // The expected count is the starting 12 plus the product's uses, so a 10-use product gives
        // 22.
        assertEquals(12 + products.get(0).getUses(), basketsLeft("850612-004", "SE"));
    }

    @Test
    void topsUpCustomBasketsAndAsksFirstAboveOneHundredFifty() throws Exception {
        find("850612-004");
        assertTrue(topup(() -> viewModel.topup(20)));
        // 12 + 20 = 32, and the 20 uses go through without a permission request.
        assertEquals(32, basketsLeft("850612-004", "SE"));

        CompletableFuture<Boolean> permissionAsked = new CompletableFuture<>();
        viewModel.setOnPermissionRequested(permissionAsked::complete);
        // The future is set here by hand instead of through topup, because the test must check the
        // permission request before any top-up result arrives.
        toppedUp = new CompletableFuture<>();
        fx(() -> {
            viewModel.topup(200);
            return null;
        });
        assertTrue(permissionAsked.get(10, TimeUnit.SECONDS));
        // The pause gives a wrongly executed top-up time to report; a pending callback and an
        // unchanged 32 show that nothing was sent.
        Thread.sleep(300);
        assertFalse(toppedUp.isDone());
        assertEquals(32, basketsLeft("850612-004", "SE"));

        assertTrue(topup(viewModel::permitTransaction));
        // permitTransaction carries out the held 200-use request: 32 + 200 = 232.
        assertEquals(232, basketsLeft("850612-004", "SE"));
    }

    // After a card is connected, the e-card screen shows the member handed over in the shared member property.
    @Test
    void topsUpTheMemberOnTheScreenNotTheOneSearchedBefore() throws Exception {
        find("850612-004");
        fx(() -> {
            memberProperty.set(shop.findMember(user, "117-0456", "DK").orElseThrow());
            return null;
        });

        assertTrue(topup(() -> viewModel.topup(5)));
        // 3 + 5 = 8 for the member on screen, while the member found by find stays at its starting
        // 12.
        assertEquals(8, basketsLeft("117-0456", "DK"));
        assertEquals(12, basketsLeft("850612-004", "SE"));
    }
}
