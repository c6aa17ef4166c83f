/*
 * Renders each Basket in a combo box as the basket image next to a localized label built from the
 * basket's ball count. The same factory makes both list cells and the button cell.
 */
package com.vellanex.drivingrange.client.main;

import com.vellanex.drivingrange.client.l10n.Localization;
import com.vellanex.drivingrange.client.topup.TopupProductComboBoxCellFactory;
import com.vellanex.drivingrange.shop.Basket;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

public class BasketSizeComboBoxCellFactory implements Callback<ListView<Basket>, ListCell<Basket>> {
    /**
     * The image URL is resolved once, when the class loads, through
     * TopupProductComboBoxCellFactory's class; if the resource is absent, getResource returns null
     * and class initialization fails.
     */
    private final static String IMAGE_PATH = TopupProductComboBoxCellFactory.class
            .getResource("/com/vellanex/drivingrange/client/controller/images/baskets.png")
            .toExternalForm();

    private final Localization localization;

    BasketSizeComboBoxCellFactory(Localization localization) {
        this.localization = localization;
    }

    @Override
    public ListCell<Basket> call(ListView<Basket> basketListView) {
        return new ListCell<Basket>() {
            @Override
            protected void updateItem(Basket item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused as the list scrolls, so empty or null cells must clear both
                // graphic and text, or they would keep a previous basket's content.
                if(item != null && !empty) {
                    setGraphic(new ImageView(new Image(IMAGE_PATH)));
                    // The localized string is used as a String.format pattern, with the ball count
                    // as its only argument.
                    setText(String.format(localization.get("moneyball_basket_name"), item.getNumberOfBalls()));
                } else {
                    setGraphic(null);
                    setText(null);
                }
            }
        };
    }
}
