/*
 * Backs a JavaFX screen that looks up a club member by golf id and country, shows their details
 * and tops up their balance. View controls are bound to this model's properties through the bind
 * methods, and the tasks run on getExecutor(). submit() clears the current member and fetches a
 * new one in the background, then stores the result in foundMemberProperty on the FX thread. A
 * listener on that property fills or blanks every display property. topupMember sends the selected
 * product, while topupMemberWithAmount sends a custom amount and holds amounts above 1000 until
 * permitTransaction runs. Background work reads the signed-in user from atomicUser, which is
 * refreshed whenever the user property changes.
 */
package com.vellanex.drivingrange.client.topup;

import com.vellanex.drivingrange.client.AbstractViewModel;
import com.vellanex.drivingrange.client.common.SubmitResult;
import com.vellanex.drivingrange.client.entity.MemberProperty;
import com.vellanex.drivingrange.client.entity.UserMapper;
import com.vellanex.drivingrange.client.l10n.Localization;
import com.vellanex.drivingrange.shop.InvalidRequestException;
import com.vellanex.drivingrange.shop.Member;
import com.vellanex.drivingrange.shop.Product;
import com.vellanex.drivingrange.shop.ShopResource;
import com.vellanex.drivingrange.shop.User;
import com.vellanex.drivingrange.shop.api.ShopResourceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopupViewModel extends AbstractViewModel {

    private static final Logger LOG = LoggerFactory.getLogger(TopupViewModel.class);

    private static final String TOPUP_FAILED_RESOURCE = "topup_action_failed";

    /**
     * Holds the mapped User so that worker threads in loadProducts, topupMember and
     * asyncFetchMember read it without touching the FX property; prepareTopupTask and
     * disconnectNfc instead map getUserProperty() inside call().
     */
    private final AtomicReference<User> atomicUser = new AtomicReference<>();

    // input properties
    private final StringProperty golfIdProperty = new SimpleStringProperty();
    private final StringProperty searchCountryProperty = new SimpleStringProperty();

    // output properties
    private final StringProperty memberIdProperty = new SimpleStringProperty();
    private final StringProperty memberNfcCardProperty = new SimpleStringProperty();
    private final StringProperty memberEmailProperty = new SimpleStringProperty();
    private final StringProperty memberFirstNameProperty = new SimpleStringProperty();
    private final StringProperty memberLastNameProperty = new SimpleStringProperty();
    private final StringProperty memberAmountLeftProperty = new SimpleStringProperty();
    private final StringProperty memberBonusLeftProperty = new SimpleStringProperty();
    private final ObjectProperty<Member> foundMemberProperty = new SimpleObjectProperty<>();
    private final BooleanProperty submitDisabled = new SimpleBooleanProperty();
    private final BooleanProperty topupDisabled = new SimpleBooleanProperty();
    private final BooleanProperty topupSelectorDisable = new SimpleBooleanProperty();
    private final ObjectProperty<ObservableList<Product>> productsProperty = new SimpleObjectProperty<>();
    private final ObjectProperty<Product> selectedProductProperty = new SimpleObjectProperty<>();
    /**
     * Each registered consumer receives the outcome of every topupMember run; entries are
     * appended, duplicates are kept and none are ever removed.
     */
    private final List<Consumer<Boolean>> topupConsumers = new ArrayList<>();
    /**
     * Replaced by setOnError; receives the localized "error" text when products fail to load, or
     * the exception message when disconnecting a card fails.
     */
    private Consumer<String> errorNotification = consume -> {
        // no-op by default
    };

    /**
     * These two flags are set while a member search or a product top-up runs, and they feed the
     * submitDisabled and topupDisabled bindings.
     */
    private final BooleanProperty submitProcessActiveProperty = new SimpleBooleanProperty();
    private final BooleanProperty topupProcessActiveProperty = new SimpleBooleanProperty();

    private final ShopResource shopResource;
    private Consumer<SubmitResult> submitConsumer = submitResult -> {
        // no-op by default
    };
    private Consumer<Product> productsLoadedConsumer = loaded -> {
        // no-op by default
    };

    private final LongProperty topupAmountProperty = new SimpleLongProperty();
    /**
     * Called with true and the amount when a custom top-up exceeds 1000; the prepared task then
     * stays unsubmitted until permitTransaction is called.
     */
    private BiConsumer<Boolean, Long> permissionFunction = (needsPermission, value) -> {
        // no-op by default
    };
    private final BooleanProperty disconnectEnabledProperty = new SimpleBooleanProperty();

    /**
     * Latest task built by topupMemberWithAmount, overwritten on each call; permitTransaction and
     * cancelTransaction act on it, so cancelTransaction needs at least one earlier call.
     */
    private Task<SubmitResult> task;

    public TopupViewModel() {
        this(ShopResourceFactory.localResource());
    }

    public TopupViewModel(ShopResource resource) {
        // Each view model built this way gets its own new single-thread executor.
        this(resource, new Localization(), Executors.newSingleThreadExecutor());
    }

    public TopupViewModel(ShopResource resource, Localization localization, ExecutorService service) {
        super(localization, service);
        shopResource = resource;

        // The mapping runs on every change, including to null, so atomicUser never keeps a
        // previous user; products are reloaded only when a user is present.
        getUserProperty().addListener((observable, oldUser, newUser) -> {
            atomicUser.set(UserMapper.toUser(newUser));
            if (newUser != null) {
                loadProducts();
            }
        });

        // Submit is disabled while the golf id is empty or while either process runs; for example,
        // id "123" with no search and no top-up active enables it.
        submitDisabled.bind(golfIdProperty.isEmpty().or(submitProcessActiveProperty).or(topupProcessActiveProperty));

        // Top-up stays disabled until a member has been found and while a product top-up is in
        // progress.
        topupDisabled.bind(topupProcessActiveProperty.or(foundMemberProperty.isNull()));
        // The product selector starts disabled and is enabled only when loadProducts returns a
        // non-empty list.
        topupSelectorDisable.set(true);
        // Only the first product is handed to productsLoadedConsumer, which lets the view
        // preselect it; a null or empty list calls nothing.
        productsProperty.addListener((observable, oldProducts, newProducts) -> {
            if (newProducts != null && !newProducts.isEmpty()) {
                productsLoadedConsumer.accept(newProducts.get(0));
            }
        });

        // A null card number counts as empty, so disconnect is enabled only while a non-empty card
        // number is shown.
        disconnectEnabledProperty.bind(memberNfcCardProperty.isEmpty().not());

        // Copies the member's fields into the display properties; a null member, as set by
        // cleanMember, blanks every field to an empty string.
        foundMemberProperty.addListener((observable, oldValue, member) -> {
            if (member != null) {
                memberIdProperty.set(member.getGolfId());
                memberEmailProperty.set(member.getEmail());
                memberNfcCardProperty.set(member.getNfcCardNumber());
                memberFirstNameProperty.set(member.getFirstName());
                memberLastNameProperty.set(member.getLastName());
                memberAmountLeftProperty.set(String.valueOf(member.getAmountLeft()));
                // A bonus of -1 is shown as the localized "free_balls" text instead of a number,
                // while a bonus of 25 is shown as "25".
                if (member.getBonusLeft() == -1) {
                    memberBonusLeftProperty.set(getLocalization().get("free_balls"));
                } else {
                    memberBonusLeftProperty.set(String.valueOf(member.getBonusLeft()));
                }
            } else {
                // @formatter:off
                    memberIdProperty.set("");
                    memberNfcCardProperty.set("");
                    memberEmailProperty.set("");
                    memberFirstNameProperty.set("");
                    memberLastNameProperty.set("");
                    memberAmountLeftProperty.set("");
                    memberBonusLeftProperty.set("");
                    // @formatter:on
            }
        });
    }

    /**
     * The bidirectional binding shares the found member with the given MemberProperty, so a search
     * or cleanMember here also changes it there, and the reverse.
     */
    public TopupViewModel(ShopResource resource, Localization localization, MemberProperty memberProperty,
            ExecutorService executorService) {
        this(resource, localization, executorService);

        foundMemberProperty.bindBidirectional(memberProperty);
    }

    private void loadProducts() {
        // Task handlers run on the FX Application Thread, so the property updates in
        // setOnSucceeded are made on that thread.
        Task<List<Product>> fetchProducts = new Task<>() {
            @Override
            protected List<Product> call() throws Exception {
                return shopResource.findProducts(atomicUser.get());
            }
        };

        fetchProducts.setOnFailed(failed -> {
            Throwable error = fetchProducts.getException();
            errorNotification.accept(getLocalization().get("error"));
            LOG.error(error.getMessage(), error);
        });

        fetchProducts.setOnSucceeded(success -> {
            // The selector is disabled again if the fetched list is empty.
            productsProperty.set(FXCollections.observableList(fetchProducts.getValue()));
            topupSelectorDisable.set(fetchProducts.getValue().isEmpty());
        });

        getExecutor().execute(fetchProducts);
    }

    /**
     * golfId, searchCountry, selectedProduct and topupAmount bind this model to the view; the
     * other bind methods bind the view's property to this model, which makes that view property
     * read-only.
     */
    public void bindGolfId(StringProperty golfId) {
        golfIdProperty.bind(golfId);
    }

    public void bindSubmitDisable(BooleanProperty submitDisabled) {
        // The parameter shadows the field, so this.submitDisabled is the source and the caller's
        // property becomes the target.
        submitDisabled.bind(this.submitDisabled);
    }

    public void bindMemberId(StringProperty memberId) {
        memberId.bind(memberIdProperty);
    }

    public void bindNfcCardId(StringProperty cardId) {
        cardId.bind(memberNfcCardProperty);
    }

    public void bindMemberEmail(StringProperty memberEmail) {
        memberEmail.bind(memberEmailProperty);
    }

    public void bindMemberFirstName(StringProperty memberFirstName) {
        memberFirstName.bind(memberFirstNameProperty);
    }

    public void bindMemberLastName(StringProperty memberLastName) {
        memberLastName.bind(memberLastNameProperty);
    }

    public void bindMemberAmountLeft(StringProperty memberAmountLeft) {
        memberAmountLeft.bind(memberAmountLeftProperty);
    }

    public void bindBonusLeft(StringProperty memberBonusLeft) {
        memberBonusLeft.bind(memberBonusLeftProperty);
    }

    /**
     * Unlike the other setOn methods, this one adds a consumer rather than replacing the current
     * one.
     */
    public void setOnTopupResult(Consumer<Boolean> topupResultConsumer) {
        topupConsumers.add(topupResultConsumer);
    }

    public Task<SubmitResult> topupMember(Consumer<SubmitResult> resultConsumer) {
        // The flag is raised before submission, which disables top-up and submit at once.
        topupProcessActiveProperty.set(true);

        Task<SubmitResult> topupTask = new Task<>() {
            @Override
            protected SubmitResult call() {

                try {
                    // The member and selected product are read when the task runs on the worker
                    // thread, not when topupMember is called.
                    Optional<Member> member = shopResource.topupMember(atomicUser.get(), foundMemberProperty.get(),
                            selectedProductProperty.get());

                    if (member.isPresent()) {
                        return SubmitResult.ok(getLocalization().get("topup_success"));
                    }

                    // An empty Optional from the shop gives the generic localized failure text.
                    return SubmitResult.error(getLocalization().get(TOPUP_FAILED_RESOURCE));
                } catch (InvalidRequestException exception) {
                    LOG.error(exception.getMessage(), exception);
                    // An InvalidRequestException turns into an error result with its own message;
                    // any other exception fails the task and reaches setOnFailed.
                    return SubmitResult.error(exception.getMessage());
                }
            }
        };

        topupTask.setOnSucceeded(success -> {
            try {
                // get() on a task that has already succeeded returns without waiting.
                SubmitResult result = topupTask.get();
                acceptTopupResult(result.getType() == SubmitResult.SubmitResultType.OK);
                resultConsumer.accept(result);
                // The member is cleared after both ok and error results, so the user has to search
                // again before the next top-up.
                cleanMember();
            } catch (InterruptedException | ExecutionException interruptedException) {
                // Restores the interrupt flag, then reports a generic error to every listener.
                Thread.currentThread().interrupt();
                acceptTopupResult(false);
                resultConsumer.accept(SubmitResult.error(getLocalization().get("error")));
            }
            // The active flag is cleared only after all consumers have run, which keeps the
            // buttons disabled until then.
            topupProcessActiveProperty.set(false);
        });

        // On failure the member is kept on screen, unlike on success.
        topupTask.setOnFailed(failed -> {
            acceptTopupResult(false);
            resultConsumer.accept(SubmitResult.error(getLocalization().get(TOPUP_FAILED_RESOURCE)));
            topupProcessActiveProperty.set(false);
        });

        getExecutor().submit(topupTask);
        return topupTask;
    }

    private void acceptTopupResult(boolean result) {
        topupConsumers.forEach(topup -> topup.accept(result));
    }

    public CompletableFuture<SubmitResult> submit() {
        submitProcessActiveProperty.set(true);

        // Clearing first blanks the previous member's details while the new search runs.
        cleanMember();
        // Platform::runLater serves as the executor, so the follow-up stages update properties on
        // the FX thread.
        return asyncFetchMember().thenApplyAsync(member -> {
            submitProcessActiveProperty.set(false);
            if (member.isPresent()) {
                foundMemberProperty.set(member.get());
                // A found member gives an ok result with an empty message.
                SubmitResult result = SubmitResult.ok("");
                submitConsumer.accept(result);
                return result;
            }

            SubmitResult result = SubmitResult.error(getLocalization().get("member_not_found"));
            submitConsumer.accept(result);
            return result;

        }, Platform::runLater).exceptionallyAsync(exception -> {
            submitProcessActiveProperty.set(false);
            LOG.error("Fetching member error", exception);
            // supplyAsync wraps failures in a CompletionException, so getCause() yields the
            // InvalidRequestException whose message is shown.
            SubmitResult result = SubmitResult.error(exception.getCause().getMessage());
            submitConsumer.accept(result);
            return result;
        }, Platform::runLater);
    }

    void cleanMember() {
        foundMemberProperty.set(null);
    }

    private CompletableFuture<Optional<Member>> asyncFetchMember() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The golf id and country are read on the worker thread when the fetch runs.
                return shopResource.findMember(atomicUser.get(), golfIdProperty.get(), searchCountryProperty.get());
            } catch (InvalidRequestException exception) {
                // Supplier cannot throw checked exceptions, so the exception is wrapped and later
                // unwrapped by getCause() in submit.
                throw new CompletionException(exception);
            }
        }, getExecutor());
    }

    public void bindProducts(ObjectProperty<ObservableList<Product>> products) {
        products.bind(productsProperty);
    }

    public void bindTopupSelectorDisable(BooleanProperty disabledSelectorProperty) {
        disabledSelectorProperty.bind(topupSelectorDisable);
    }

    public void bindSelectedProduct(ObjectProperty<Product> selectedProduct) {
        selectedProductProperty.bind(selectedProduct);
    }

    public void bindTopupDisable(BooleanProperty disableTopupButton) {
        disableTopupButton.bind(topupDisabled);
    }

    public void setOnSubmitResult(Consumer<SubmitResult> submitConsumer) {
        this.submitConsumer = submitConsumer;
    }

    public void setOnError(Consumer<String> errorConsumer) {
        errorNotification = errorConsumer;
    }

    public void setOnProductsLoaded(Consumer<Product> productsLoaded) {
        this.productsLoadedConsumer = productsLoaded;
    }

    public void bindSearchCountry(StringProperty searchCountry) {
        searchCountryProperty.bind(searchCountry);
    }

    public Task<SubmitResult> topupMemberWithAmount(Consumer<SubmitResult> res) {
        // A null consumer fails before any task is built.
        Objects.requireNonNull(res);

        task = prepareTopupTask(res);
        // large amounts wait for permission before the task is submitted
        if (topupAmountProperty.get() > 1000) {
            permissionFunction.accept(true, topupAmountProperty.get());
        } else {
            getExecutor().submit(task);
        }
        return task;
    }

    void setOnPermission(BiConsumer<Boolean, Long> permission) {
        permissionFunction = permission;
    }

    void permitTransaction() {
        // Skipped when no task has been prepared or the task is already running.
        if (task != null && !task.isRunning()) {
            getExecutor().submit(task);
        }
    }

    void cancelTransaction() {
        // Cancelling interrupts a running call; since only succeeded and failed handlers are set,
        // a cancelled task never calls its result consumer.
        task.cancel(true);
    }

    private Task<SubmitResult> prepareTopupTask(Consumer<SubmitResult> res) {

        final Task<SubmitResult> preparedTask = new Task<>() {
            @Override
            protected SubmitResult call() {

                try {
                    // The user is mapped from the property and the amount is read when the task
                    // runs, so it uses the values current at that point.
                    Optional<Member> member = shopResource.topupMemberWithAmount(
                            UserMapper.toUser(getUserProperty().get()), foundMemberProperty.get(),
                            topupAmountProperty.get());

                    if (member.isPresent()) {
                        return SubmitResult.ok(getLocalization().get("topup_success"));
                    }

                    return SubmitResult.error(getLocalization().get(TOPUP_FAILED_RESOURCE));
                } catch (InvalidRequestException exception) {
                    // The request error's message is returned as the result text and is not logged
                    // here.
                    return SubmitResult.error(exception.getMessage());
                }
            }
        };

        preparedTask.setOnSucceeded(success -> {
            try {
                SubmitResult result = preparedTask.get();
                res.accept(result);
            } catch (InterruptedException | ExecutionException interruptedException) {
                Thread.currentThread().interrupt();
                res.accept(SubmitResult.error(getLocalization().get("error")));
            }
        });

        // Any other exception from call() reaches the consumer as an error carrying its message.
        preparedTask.setOnFailed(error -> res.accept(SubmitResult.error(preparedTask.getException().getMessage())));

        return preparedTask;
    }

    public void bindCustomTopupAmount(LongProperty topupAmount) {
        topupAmountProperty.bind(topupAmount);
    }

    public String getClubCountry() {
        // With no signed-in user the club country is an empty string.
        if (getUserProperty().isNotNull().get()) {
            return getUserProperty().get().countryCodeProperty().get();
        }

        return "";
    }

    void enableDisconnect(BooleanProperty disconnectEnabled) {
        disconnectEnabled.bind(disconnectEnabledProperty);
    }

    @SuppressWarnings({ "java:S1604" })
    void disconnectNfc() {
        Task<Boolean> disconnectNfcCard = new Task<>() {
            @Override
            protected Boolean call() throws Exception {
                // Requires a found member; its card number is read when the task runs.
                return shopResource.disconnectNfcCard(UserMapper.toUser(getUserProperty().get()),
                        foundMemberProperty.get().getNfcCardNumber());
            }
        };

        disconnectNfcCard.setOnSucceeded(taskSuccess -> {
            // A null or false result leaves the card shown; clearing it also disables disconnect
            // through the binding, while the stored member keeps its card number.
            if (Boolean.TRUE.equals(disconnectNfcCard.getValue())) {
                memberNfcCardProperty.set("");
            }
        });
        // The failure's message goes to errorNotification and the card stays shown.
        disconnectNfcCard.setOnFailed(failed -> errorNotification.accept(disconnectNfcCard.getException().getMessage()));

        getExecutor().execute(disconnectNfcCard);
    }

}
