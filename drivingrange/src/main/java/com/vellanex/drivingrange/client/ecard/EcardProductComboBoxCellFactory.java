/*
 * Supplies combo box cells that show each e-card product as a basket icon next to its name, and
 * blank cells for empty slots.
 */
package com.vellanex.drivingrange.client.ecard;

import com.vellanex.drivingrange.client.topup.TopupProductComboBoxCellFactory;
import com.vellanex.drivingrange.shop.EcardProduct;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

public class EcardProductComboBoxCellFactory implements Callback<ListView<EcardProduct>, ListCell<EcardProduct>> {

    /**
     * Resolved once at class load from an absolute classpath path. If getResource returns null,
     * class initialization fails.
     */
    private static final String IMAGE_PATH = TopupProductComboBoxCellFactory.class
            .getResource("/com/vellanex/drivingrange/client/controller/images/baskets.png")
            .toExternalForm();

    @Override
    public ListCell<EcardProduct> call(ListView<EcardProduct> ecardProductListView) {
        return new ListCell<EcardProduct>() {
            @Override
            protected void updateItem(EcardProduct item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so the empty branch must clear both graphic and text, or a
                // previous product would stay visible.
                if (item != null && !empty) {
                    // A new Image is loaded from the path on each update that shows a product.
                    setGraphic(new ImageView(new Image(IMAGE_PATH)));
                    setText(item.getName());
                } else {
                    setGraphic(null);
                    setText(null);
                }
            }
        };
    }
}
