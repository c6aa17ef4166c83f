/*
 * Home view model for the ball-money screen, with a default constructor that uses the local shop
 * resource, a fresh Localization and a single-thread executor. It adds a single replaceable top-up
 * callback and creates the basket cell factory.
 */
package com.vellanex.drivingrange.client.main;

import com.vellanex.drivingrange.client.l10n.Localization;
import com.vellanex.drivingrange.shop.ShopResource;
import com.vellanex.drivingrange.shop.api.ShopResourceFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class BallmoneyHomeViewModel extends HomeViewModel {
    public BallmoneyHomeViewModel() {
        this(
                ShopResourceFactory.localResource(),
                new Localization(),
                Executors.newSingleThreadExecutor()
        );
    }

    public BallmoneyHomeViewModel(ShopResource resource, Localization localization, ExecutorService executorService) {
        super(resource, localization, executorService);
    }

    /**
     * The default is a no-op, so topupMember() does nothing until a view registers a consumer;
     * only one consumer is held, and each registration replaces the last.
     */
    private Consumer<Void> topupRequestConsumer = (topup) -> {
    };

    public void onTopupRequested(Consumer<Void> topupRequest) {
        topupRequestConsumer = topupRequest;
    }

    public void topupMember() {
        topupRequestConsumer.accept(null);
    }

    /**
     * The factory shares this model's Localization, so basket labels follow the same translations
     * as the rest of the screen.
     */
    BasketSizeComboBoxCellFactory createBasketComboBoxFactory() {
        return new BasketSizeComboBoxCellFactory(this.getLocalization());
    }
}
