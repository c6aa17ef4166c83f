/*
 * Holds the home screen's state and actions for the driving range client. When the inherited user
 * property changes, it copies club, address, user and basket data into its own properties, which
 * views then bind to. Enablement of the SMS and print buttons is derived by bindings over the code
 * counts, phone number, country prefix and chosen printer. Sending SMS codes and printing receipts
 * run on the executor passed to the base class, and outcomes are reported through consumers the
 * view registers. The printer-change and print consumers have no default, so they must be
 * registered before `changePrinter` or `printReceipt` is called.
 */
package com.vellanex.drivingrange.client.main;

import com.vellanex.drivingrange.client.AbstractViewModel;
import com.vellanex.drivingrange.client.DrivingRangeConfiguration;
import com.vellanex.drivingrange.client.entity.UserMapper;
import com.vellanex.drivingrange.client.l10n.Localization;
import com.vellanex.drivingrange.client.main.print.PaperSize;
import com.vellanex.drivingrange.client.main.print.PrintReceiptService;
import com.vellanex.drivingrange.shop.Basket;
import com.vellanex.drivingrange.shop.InvalidRequestException;
import com.vellanex.drivingrange.shop.ShopResource;
import com.vellanex.drivingrange.shop.UserType;
import com.vellanex.drivingrange.shop.api.ShopResourceFactory;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeViewModel extends AbstractViewModel {
    private static final Logger LOG = LoggerFactory.getLogger(HomeViewModel.class);
    /**
     * Starts as an empty observable list rather than null, so a bound list view has something
     * valid before any user is set.
     */
    private final ObjectProperty <ObservableList <Basket>> productsProperty = new SimpleObjectProperty <>(
            FXCollections.emptyObservableList()
    );
    /**
     * Selection stays disabled until a user arrives; the user listener then sets it to whether
     * that user's basket list is empty.
     */
    private final BooleanProperty selectionDisableProperty = new SimpleBooleanProperty(true);
    /**
     * A no-op default lets `connectCard` run safely before `onConnectCard` registers a handler;
     * `smsConsumer` below uses the same pattern.
     */
    private Consumer <Void> connectCardConsumer = connect -> {
    };
    private final ShopResource shopResource;
    private final StringProperty clubNameProperty = new SimpleStringProperty();
    private final StringProperty addressProperty = new SimpleStringProperty();
    private final StringProperty postalCodeProperty = new SimpleStringProperty();
    private final StringProperty cityProperty = new SimpleStringProperty();
    private final StringProperty userNameProperty = new SimpleStringProperty();
    private final ObjectProperty <UserType> userTypeProperty = new SimpleObjectProperty <>();
    private final IntegerProperty usesPerCodeProperty = new SimpleIntegerProperty();
    private final IntegerProperty numberOfCodesProperty = new SimpleIntegerProperty();
    private final ObjectProperty <Basket> selectedBasketProperty = new SimpleObjectProperty <>();
    private final StringProperty countryCodeProperty = new SimpleStringProperty();
    private final BooleanProperty sendSmsDisableProperty = new SimpleBooleanProperty();
    private final StringProperty phoneNumberProperty = new SimpleStringProperty();
    private Consumer <SmsResult> smsConsumer = smsResult -> {
    };
    private final BooleanProperty printButtonDisableProperty = new SimpleBooleanProperty(true);
    private final StringProperty selectedPrinterName = new SimpleStringProperty();
    private final ObjectProperty <PrintService> selectedPrinter = new SimpleObjectProperty <>();
    private final ObjectProperty <PaperSize> selectedPaper = new SimpleObjectProperty <>();
    private final ObjectProperty <Locale> selectedPrinterLanguage = new SimpleObjectProperty <>();
    /**
     * These four consumers start as null and are only set by their `setOn...` methods.
     */
    private Consumer <Void> changePrinterRequested;
    private Consumer <Void> printStarted;
    private Consumer <String> printUpdated;
    private Consumer <Boolean> printEnded;
    
    /**
     * Supplies a fresh `Localization` and a single-thread executor, so SMS sends and print jobs
     * queue one after another off the calling thread.
     */
    public HomeViewModel(ShopResource repository) {
        this(repository, new Localization(), Executors.newSingleThreadExecutor());
    }
    
    public HomeViewModel(ShopResource resource, Localization localization, ExecutorService service) {
        super(localization, service);
        this.shopResource = resource;
        // A null user is ignored, so the copied fields keep the previous user's values rather than
        // being cleared.
        getUserProperty().addListener((observable, oldUser, newUser) -> {
            if ( newUser != null ) {
                clubNameProperty.set(newUser.clubNameProperty().get());
                addressProperty.set(newUser.addressProperty().get());
                postalCodeProperty.set(newUser.postalCodeProperty().get());
                cityProperty.set(newUser.cityProperty().get());
                userNameProperty.set(newUser.userNameProperty().get());
                userTypeProperty.set(newUser.userTypeProperty().get());
                productsProperty.set(newUser.basketsProperty().get());
                selectionDisableProperty.set(productsProperty.get().isEmpty());
                // The stored country code is turned into a dialling prefix, and that prefix is
                // what `sendSms` later passes to the shop resource.
                countryCodeProperty.set(CountryCodeLocalise.fromCountryCodeString(newUser.countryCodeProperty().get()).phonePrefix());
            }
        });
        // SMS stays disabled if any one condition holds: uses per code below 1, number of codes
        // below 1, empty phone, empty prefix, or a BALLMONEY user with no basket selected. For
        // example, with uses 2, codes 3 and a phone and prefix filled in, a BALLMONEY user is
        // still blocked until a basket is chosen, while other user types are not.
        sendSmsDisableProperty.bind(
                usesPerCodeProperty.lessThan(1).or(
                        numberOfCodesProperty.lessThan(1).or(
                                phoneNumberProperty.isEmpty()
                        )
                ).or(countryCodeProperty.isEmpty()).or(
                        selectedBasketProperty.isNull().and(userTypeProperty.isEqualTo(UserType.BALLMONEY))
                )
        );
        // Printing needs both counts to be at least 1 and a printer name, which only `setPrinter`
        // sets.
        printButtonDisableProperty.bind(
                usesPerCodeProperty.lessThan(1).or(
                        numberOfCodesProperty.lessThan(1)
                        .or(selectedPrinterName.isEmpty())
                )
        );
    }
    
    public HomeViewModel() {
        this(ShopResourceFactory.localResource());
    }
    
    void bindClubName(StringProperty clubProperty) {
        clubProperty.bind(clubNameProperty);
    }
    
    void bindAddress(StringProperty addressProperty) {
        addressProperty.bind(this.addressProperty);
    }
    
    void bindPostal(StringProperty postalProperty) {
        postalProperty.bind(postalCodeProperty);
    }
    
    void bindCity(StringProperty cityProperty) {
        cityProperty.bind(this.cityProperty);
    }
    
    /**
     * The field is filled with the user's prefix first because `bindBidirectional` copies the
     * argument's value into `countryCodeProperty`. Without that step, an empty field would wipe
     * the prefix the listener set.
     */
    void bindCountryCode(StringProperty countryCode) {
        if ( getUserProperty().isNotNull().get() ) {
            countryCode.set(
                    CountryCodeLocalise.fromCountryCodeString(getUserProperty().get().countryCodeProperty().get()).phonePrefix()
            );
        }
        countryCodeProperty.bindBidirectional(countryCode);
    }
    
    void bindUserName(StringProperty userNameProperty) {
        userNameProperty.bind(this.userNameProperty);
    }
    
    void bindUserType(ObjectProperty <UserType> userTypeProperty) {
        userTypeProperty.bind(this.userTypeProperty);
    }
    
    public void bindProductList(ObjectProperty <ObservableList <Basket>> productsListProperty) {
        productsListProperty.bind(productsProperty);
    }
    
    public void bindSelectionDisabled(BooleanProperty disableSelectionProperty) {
        disableSelectionProperty.bind(selectionDisableProperty);
    }
    
    /**
     * Unlike the club and address binders, these bind the model to the view's property, so the
     * view's control is the source of the value.
     */
    public void bindUsesPerCode(IntegerProperty usesPerCode) {usesPerCodeProperty.bind(usesPerCode);}
    
    public void bindSendSmsDisable(BooleanProperty sendSmsDisable) {
        sendSmsDisable.bind(sendSmsDisableProperty);
    }
    
    public void bindNumberOfCodes(IntegerProperty numberOfCodes) {
        numberOfCodesProperty.bind(numberOfCodes);
    }
    
    public void bindPhoneNumber(StringProperty phone) {
        phoneNumberProperty.bind(phone);
    }
    
    public void bindSelectedBasket(ObjectProperty <Basket> selectedBasket) {
        selectedBasketProperty.bind(selectedBasket);
    }
    
    public void setOnSmsSent(Consumer <SmsResult> resultConsumer) {
        this.smsConsumer = resultConsumer;
    }
    
    /**
     * `synchronized` only covers scheduling the task. The consumer may run on the executor thread,
     * so it must hand UI work to the FX thread itself. A `true` result yields the upper-cased
     * localized success text, and a `false` result yields the generic "error" text.
     */
    public synchronized void sendSms() {
        sendSmsAsync().whenComplete((result, error) -> {
            if ( error == null ) {
                smsConsumer.accept(new SmsResult(result, result ? getLocalization().get("moneyball_sms_success").toUpperCase() : getLocalization().get("error")));
            } else {
                // `supplyAsync` delivers the failure wrapped in a `CompletionException`, so
                // `getCause()` reaches the `InvalidRequestException` and its message.
                smsConsumer.accept(new SmsResult(false, error.getCause().getMessage()));
            }
        });
    }
    
    /**
     * The property values are read on the executor thread when the task runs, not at the moment
     * the button was pressed.
     */
    private CompletableFuture <Boolean> sendSmsAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return shopResource.sendSms(
                        UserMapper.toUser(getUserProperty().get()),
                        countryCodeProperty.get(),
                        phoneNumberProperty.get(),
                        numberOfCodesProperty.get(),
                        usesPerCodeProperty.get(),
                        selectedBasketProperty.get()
                );
            } catch ( InvalidRequestException exception ) {
                // A `Supplier` cannot throw checked exceptions, so the request error is wrapped to
                // fail the future instead.
                throw new CompletionException(exception);
            }
        }, getExecutor());
    }
    
    public void bindPrintButtonDisable(BooleanProperty printButtonDisabled) {
        printButtonDisabled.bind(printButtonDisableProperty);
    }
    
    /**
     * Paper and language are set before the printer lookup because `setPrinter` persists all three
     * together. If no installed print service has the configured name, no printer is selected and
     * the print button stays disabled.
     */
    public void setConfig(DrivingRangeConfiguration.PrinterConfig appConfig) {
        selectedPaper.set(appConfig.getPrintPaper());
        selectedPrinterLanguage.set(Locale.forLanguageTag(appConfig.getPrintLanguage()));
        Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
                .filter(ps -> ps.getName().equals(appConfig.getPrinterName()))
                .findFirst()
                .ifPresent(this::setPrinter);
    }
    
    /**
     * Every call writes the printer name, paper size and language back through
     * `DrivingRangeConfiguration.changePrinterConfig`.
     */
    public void setPrinter(PrintService printer) {
        selectedPrinterName.set(printer.getName());
        selectedPrinter.set(printer);
        DrivingRangeConfiguration.changePrinterConfig(printer.getName(), selectedPaper.get(), selectedPrinterLanguage.get());
    }
    
    public void changePrinter() {
        changePrinterRequested.accept(null);
    }
    
    public void setOnPrinterChangeRequested(Consumer <Void> requested) {
        this.changePrinterRequested = requested;
    }
    
    /**
     * The task's handlers run on the JavaFX application thread. A success reports the task's
     * boolean value, and a failure is logged and reported as `false`.
     */
    public void printReceipt() {
        PrintReceiptService.PrinterSettings settings = new PrintReceiptService.PrinterSettings(
                selectedPrinter.get(),
                selectedPaper.get(),
                selectedPrinterLanguage.get());
        Task <Boolean> printTask = new PrintReceiptService(
                shopResource,
                UserMapper.toUser(getUserProperty().get()),
                numberOfCodesProperty.get(),
                usesPerCodeProperty.get(),
                selectedBasketProperty.get(),
            settings);
        printTask.setOnRunning(running -> printStarted.accept(null));
        printTask.setOnSucceeded(success -> printEnded.accept(printTask.getValue()));
        printTask.setOnFailed(fail -> {
            LOG.error("Failed to print", printTask.getException());
            printEnded.accept(false);
        });
        // Task messages are treated as localization keys and translated before being passed on;
        // null messages are skipped.
        printTask.messageProperty().addListener((observable, oldValue, newValue) -> {
            if ( newValue != null ) {
                printUpdated.accept(getLocalization().get(newValue));
            }
        });
        getExecutor().execute(printTask);
    }
    
    public void setOnPrintStarted(Consumer <Void> startConsumer) {
        this.printStarted = startConsumer;
    }
    
    public void setOnPrintUpdated(Consumer <String> updateConsumer) {
        this.printUpdated = updateConsumer;
    }
    
    public void setOnPrintEnded(Consumer <Boolean> endConsumer) {
        this.printEnded = endConsumer;
    }
    
    public void bindPrinterName(StringProperty textProperty) {
        textProperty.bind(selectedPrinterName);
    }
    
    public void connectCard() {
        connectCardConsumer.accept(null);
    }
    
    public void onConnectCard(Consumer <Void> connectConsumer) {
        this.connectCardConsumer = connectConsumer;
    }
    
    /**
     * The bidirectional bindings push `selectedPrinter`, `selectedPaper` and
     * `selectedPrinterLanguage` into the caller's properties first, and later edits flow back into
     * this model.
     */
    public void bindPrinter(ObjectProperty <PrintService> printerProperty) {
        printerProperty.bindBidirectional(selectedPrinter);
    }
    
    public void bindPaperSize(ObjectProperty <PaperSize> paperProperty) {
        paperProperty.bindBidirectional(selectedPaper);
    }
    
    public void bindPrinterLanguage(ObjectProperty <Locale> printLanguageProperty) {
        printLanguageProperty.bindBidirectional(selectedPrinterLanguage);
    }
}
