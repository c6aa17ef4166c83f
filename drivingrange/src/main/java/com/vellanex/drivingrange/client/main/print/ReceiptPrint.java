/*
 * Builds the on-screen receipt layout from receipt_design.fxml, using this object as the
 * controller so the @FXML Text fields are injected, then fills them from the constructor arguments
 * and from format patterns in the resource bundle. The resulting VBox is what the print service
 * snapshots.
 */
package com.vellanex.drivingrange.client.main.print;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class ReceiptPrint {

    private final VBox view;

    @FXML
    private Text clubName;

    @FXML
    private Text codeUsage;

    @FXML
    private Text productName;

    @FXML
    private Text basketSize;

    @FXML
    private Text expires;

    @FXML
    private Text codeUses;

    @FXML
    private Text codes;

    public ReceiptPrint(ResourceBundle bundle
            , String clubName
            , String code
            , String productName
            , int bSize
            , String expires
            , int uses
    ) throws IOException {

        FXMLLoader loader = new FXMLLoader(getClass().getResource("receipt_design.fxml"));
        // The controller must be set before load, and the injected fields stay null until load
        // returns, so the text is set afterwards.
        loader.setController(this);
        view = loader.load();

        this.clubName.setText(clubName);
        this.codeUsage.setText(bundle.getString("usage"));
        this.productName.setText(bundle.getString("product"));
        // The bundle values are String.format patterns; a missing key throws
        // MissingResourceException, and the integer arguments need an integer-compatible
        // placeholder such as %d.
        this.basketSize.setText(String.format(bundle.getString("bucket_size"), bSize));
        this.expires.setText(String.format(bundle.getString("expires"), expires));
        this.codeUses.setText(String.format(bundle.getString("uses"), uses));
        this.codes.setText(code);
    }

    public VBox getPrint() {
        return view;
    }
}
