/*
 * A combo-box cell factory for products: each non-empty cell shows the big coin image next to the
 * product name, and each empty cell shows nothing.
 */
package com.vellanex.drivingrange.client.topup;

import com.vellanex.drivingrange.shop.Product;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

public class TopupProductComboBoxCellFactory implements Callback<ListView<Product>, ListCell<Product>> {

    /**
     * Resolved once when the class is initialised; if the image is missing from the classpath,
     * getResource returns null and class initialisation fails.
     */
    private static final String IMAGE_PATH =
            TopupProductComboBoxCellFactory.class
                    .getResource("/com/vellanex/drivingrange/client/controller/images/big_coin.png")
                    .toExternalForm();

    @Override
    public ListCell<Product> call(ListView<Product> productListView) {

        return new ListCell<Product>() {
            @Override
            protected void updateItem(Product item, boolean empty) {
                // Cells are reused as the list scrolls, so the empty branch must clear both the
                // graphic and the text, or stale product data would stay visible.
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    setGraphic(new ImageView(new Image(IMAGE_PATH)));
                    setText(item.getProductName());
                } else {
                    setGraphic(null);
                    setText(null);
                }
            }
        };
    }
}
