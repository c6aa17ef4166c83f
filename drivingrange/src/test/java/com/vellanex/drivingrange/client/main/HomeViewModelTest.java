/*
 * Checks BallmoneyHomeViewModel for sending codes by SMS, printing receipts and keeping printer
 * settings, along with the input rules that Utils and ChangeIntControl put on text fields. start
 * binds 2 uses per code, 3 codes and a basket property, which loginAs fills with the account's
 * first basket or null. Receipts go to a PostScript stream service that writes into the printed
 * byte array, so a test can count receipts by end markers or find the output empty when printing
 * fails.
 */
package com.vellanex.drivingrange.client.main;

import com.vellanex.drivingrange.client.DrivingRangeConfiguration;
import com.vellanex.drivingrange.client.TestSupport;
import com.vellanex.drivingrange.client.common.control.ChangeIntControl;
import com.vellanex.drivingrange.client.l10n.Localization;
import com.vellanex.drivingrange.client.main.print.PaperSize;
import com.vellanex.drivingrange.client.utils.Utils;
import com.vellanex.drivingrange.shop.Basket;
import com.vellanex.drivingrange.shop.ShopResource;
import com.vellanex.drivingrange.shop.User;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

import javax.print.DocFlavor;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HomeViewModelTest {
    private final Localization localization = new Localization();
    private final ShopResource shop = TestSupport.shop();
    private final HomeViewModel viewModel = new BallmoneyHomeViewModel(shop, localization, Executors.newCachedThreadPool());
    private final SimpleIntegerProperty uses = new SimpleIntegerProperty(2);
    private final SimpleIntegerProperty codes = new SimpleIntegerProperty(3);
    private final SimpleObjectProperty<Basket> basket = new SimpleObjectProperty<>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * A JDK stream print service renders Pageable jobs as PostScript into printed, so no real
     * printer is used. Taking [0] fails setup when no such factory is installed.
     */
    private final StreamPrintService printer = StreamPrintServiceFactory
            .lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0]
            .getPrintService(printed);

    @BeforeEach
    void start() throws Exception {
        TestSupport.start();
        viewModel.bindUsesPerCode(uses);
        viewModel.bindNumberOfCodes(codes);
        viewModel.bindSelectedBasket(basket);
    }

    private User loginAs(String email, String password) throws Exception {
        User user = TestSupport.loginAs(shop, viewModel, email, password);
        // An account without baskets leaves the selection null, which
        // aUsesClubSendsCodesWithoutABasket depends on.
        basket.set(user.getBaskets().isEmpty() ? null : user.getBaskets().get(0));
        return user;
    }

    private SmsResult sendSms() throws Exception {
        CompletableFuture<SmsResult> result = new CompletableFuture<>();
        // Each call installs a new future as the handler, so each result is matched to its own
        // send.
        viewModel.setOnSmsSent(result::complete);
        viewModel.bindPhoneNumber(new SimpleStringProperty("12345678"));
        viewModel.sendSms();
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    void sendsCodesBySmsAndShowsARefusal() throws Exception {
        loginAs("ball@acme-range.test", "ballmoney");
        SmsResult sent = sendSms();
        assertTrue(sent.isOk());
        // The success message is the localized moneyball_sms_success text in upper case.
        assertEquals(localization.get("moneyball_sms_success").toUpperCase(), sent.getMessage());

        uses.set(0);
        // With zero uses per code the send fails, and the failed result must still carry a message
        // to show.
        SmsResult refused = sendSms();
        assertFalse(refused.isOk());
        assertFalse(refused.getMessage().isEmpty());
    }

    @Test
    void aCountryCodeTypedOverTheSelectedOneReplacesIt() throws Exception {
        TextField field = TestSupport.fx(() -> {
            TextField prefix = new TextField();
            Utils.phonePrefixField(prefix);
            prefix.setText("+45");
            prefix.selectAll();
            // selectAll followed by replaceSelection is how typing over a selection reaches the
            // field. The prefix filter must put the new code in place of the old one, not append
            // it or refuse it.
            prefix.replaceSelection("+46");
            return prefix;
        });
        assertEquals("+46", field.getText());
    }

    @Test
    void numberFieldsTakeADigitTypedOverAFullFieldAndRefuseBeingEmptied() throws Exception {
        TextField mobile = TestSupport.fx(() -> {
            TextField field = new TextField();
            Utils.makeTextFieldInteger("10", field);
            field.setText("1234567890");
            field.selectAll();
            // All ten digits are selected and replaced by one, and the integer filter must accept
            // that as the new text.
            field.replaceSelection("5");
            return field;
        });
        assertEquals("5", mobile.getText());

        ChangeIntControl codesBox = new ChangeIntControl(1, 1);
        TextField codesField = TestSupport.fx(() -> {
            // The scene and applyCss come first so that lookup can reach the control's styled
            // child .valueField.
            new Scene(new StackPane(codesBox));
            codesBox.applyCss();
            TextField field = (TextField) codesBox.lookup(".valueField");
            field.selectAll();
            // Clearing the field must be refused, leaving both the text and the control's value at
            // 1.
            field.replaceSelection("");
            return field;
        });
        assertEquals("1", codesField.getText());
        assertEquals(1, codesBox.valueProperty().get());
    }

    @Test
    void aUsesClubSendsCodesWithoutABasket() throws Exception {
        loginAs("uses@acme-range.test", "uses");
        assertTrue(sendSms().isOk());
    }

    @Test
    void keepsTheChosenPrinterPaperAndLanguage() throws Exception {
        StringProperty shownName = new SimpleStringProperty();
        viewModel.bindPrinterName(shownName);
        SimpleObjectProperty<PaperSize> paper = new SimpleObjectProperty<>();
        SimpleObjectProperty<Locale> language = new SimpleObjectProperty<>();
        viewModel.bindPaperSize(paper);
        viewModel.bindPrinterLanguage(language);
        paper.set(PaperSize.R57);
        language.set(Locale.forLanguageTag("da-DK"));

        // setPrinter reads the paper and language bound above, so they are set first. The result
        // is kept in the DrivingRangeConfiguration instance, which print later passes back through
        // setConfig.
        viewModel.setPrinter(printer);

        assertEquals(printer.getName(), shownName.get());
        DrivingRangeConfiguration.PrinterConfig kept = DrivingRangeConfiguration.getInstance().getPrinterConfig();
        assertEquals(printer.getName(), kept.getPrinterName());
        assertEquals(PaperSize.R57, kept.getPrintPaper());
        // The locale is stored as its language tag string.
        assertEquals("da-DK", kept.getPrintLanguage());
    }

    private Boolean print() throws Exception {
        CompletableFuture<Boolean> ended = new CompletableFuture<>();
        viewModel.setConfig(DrivingRangeConfiguration.getInstance().getPrinterConfig());
        viewModel.setPrinter(printer);
        // Start and progress reports are ignored; only the end result is checked.
        viewModel.setOnPrintStarted(started -> {});
        viewModel.setOnPrintUpdated(status -> {});
        viewModel.setOnPrintEnded(ended::complete);
        TestSupport.fx(() -> {
            viewModel.printReceipt();
            return null;
        });
        return ended.get(20, TimeUnit.SECONDS);
    }

    @Test
    void printsOneReceiptPerCode() throws Exception {
        loginAs("ball@acme-range.test", "ballmoney");

        assertTrue(print());

        // ISO-8859-1 maps every byte to one character, so binary parts of the PostScript can't
        // break the decoding.
        String postScript = printed.toString(StandardCharsets.ISO_8859_1);
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts the markers. "a%%EOFb%%EOF" gives a, b and an empty string, so 3 - 1 = 2. Three
        // markers are expected for the 3 bound codes.
        assertEquals(3, postScript.split("%%EOF", -1).length - 1);
    }

    @Test
    void codesRefusedByTheApiEndThePrintingAsFailed() throws Exception {
        loginAs("ball@acme-range.test", "ballmoney");
        uses.set(0);

        assertFalse(print());
        // Nothing may reach the printer when the codes are refused, so the output stays empty.
        assertEquals(0, printed.size());
    }
}
