/*
 * Holds the observable state behind an e-card screen, where a member is looked up by golf ID and
 * country and then topped up or has an NFC card disconnected. Each action builds a JavaFX Task
 * that calls the ShopResource on the executor. The Task's success or failure handler then updates
 * properties or calls the consumers the view registered. The view binds its controls one way to
 * the private properties through the bind methods. `taskRunningProperty` disables submit and
 * top-up while a lookup or top-up runs. A custom top-up above 150 is held in `customTopupTask`
 * until the view calls permitTransaction or declineTransaction.
 */
package com.vellanex.drivingrange.client.ecard;

import static com.vellanex.drivingrange.client.entity.UserMapper.toUser;

import com.vellanex.drivingrange.client.AbstractViewModel;
import com.vellanex.drivingrange.client.common.SubmitResult;
import com.vellanex.drivingrange.client.entity.MemberProperty;
import com.vellanex.drivingrange.client.l10n.Localization;
import com.vellanex.drivingrange.shop.EcardProduct;
import com.vellanex.drivingrange.shop.Member;
import com.vellanex.drivingrange.shop.ShopResource;
import com.vellanex.drivingrange.shop.api.ShopResourceFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EcardViewModel extends AbstractViewModel {

    private static final Logger LOG = LoggerFactory.getLogger(EcardViewModel.class);
    /**
     * True while the golf ID is empty or a task runs; bound in the constructor and exposed to the
     * view by bindSubmitDisable.
     */
    private final BooleanProperty disableSubmitProperty = new SimpleBooleanProperty();
    /**
     * True while no member is loaded or a task runs, so top-up needs a found member.
     */
    private final BooleanProperty topupDisabledProperty = new SimpleBooleanProperty();
    private final StringProperty golfIdProperty = new SimpleStringProperty();

    private final ShopResource resource;


    private final StringProperty firstNameProperty = new SimpleStringProperty();
    private final StringProperty lastNameProperty = new SimpleStringProperty();
    private final StringProperty nfcCardProperty = new SimpleStringProperty();
    private final StringProperty memberGolfId = new SimpleStringProperty();
    private final StringProperty emailProperty = new SimpleStringProperty();

    private final StringProperty basketsAmountProperty = new SimpleStringProperty();
    private final ObjectProperty<Member> memberProperty = new SimpleObjectProperty<>();
    /**
     * Copy of `memberProperty` kept in step by the listener, so task bodies on the worker thread
     * read the member without touching the JavaFX property.
     */
    private final AtomicReference<Member> member = new AtomicReference<>();
    private final BooleanProperty taskRunningProperty = new SimpleBooleanProperty();

    /**
     * The consumers start as no-ops, so tasks can finish before the view registers handlers
     * without a null check.
     */
    private Consumer<Boolean> permissionConsumer = permission -> {
    };
    private Consumer<SubmitResult> errorConsumer = res -> {
    };

    private final ObjectProperty<EcardProduct> selectedProductProperty = new SimpleObjectProperty<>();
    private Consumer<Boolean> toppedUpConsumer = res -> {
    };
    private final StringProperty selectedCountryProperty = new SimpleStringProperty();
    /**
     * Task built by topup(int) and kept until permitTransaction runs it or declineTransaction
     * drops it; volatile because it is read and written from the view's calls.
     */
    private volatile Task<Boolean> customTopupTask;
    private final BooleanProperty disconnectEnabledProperty = new SimpleBooleanProperty();

    /**
     * Default wiring: a new Localization, the local shop resource and a single-thread executor, so
     * tasks run one at a time.
     */
    public EcardViewModel() {
        this(new Localization(), ShopResourceFactory.localResource(), Executors.newSingleThreadExecutor());
    }

    /**
     * Delegates first so the listener exists before bindBidirectional copies the shared member in,
     * which fills the name, card and basket fields at once.
     */
    public EcardViewModel(Localization localization, ShopResource resource, MemberProperty memberProperty, ExecutorService executorService) {
        this(localization, resource, executorService);
        this.memberProperty.bindBidirectional(memberProperty);
    }

    public EcardViewModel(Localization localization, ShopResource resource, ExecutorService executorService) {
        super(localization, executorService);
        this.resource = resource;
        disableSubmitProperty.bind(golfIdProperty.isEmpty().or(taskRunningProperty));
        topupDisabledProperty.bind(memberProperty.isNull().or(taskRunningProperty));
        // The disconnect action is enabled only while the member has a non-empty NFC card number.
        disconnectEnabledProperty.bind(nfcCardProperty.isEmpty().not());

        // Every member change (found, replaced or cleared) rewrites all display fields, so stale
        // values from an earlier member never remain.
        memberProperty.addListener((observable, oldValue, foundMember) -> {
            member.set(foundMember);
            if (foundMember != null) {
                firstNameProperty.set(foundMember.getFirstName());
                lastNameProperty.set(foundMember.getLastName());
                memberGolfId.set(foundMember.getGolfId());
                nfcCardProperty.set(foundMember.getNfcCardNumber());
                emailProperty.set(foundMember.getEmail());
                // A basket count of -1 shows the "free_balls" text; any other count is formatted
                // into "ecard_basket", for example 12 gives that pattern with 12 in it.
                if (foundMember.getBasketsLeft() == -1) {
                    basketsAmountProperty.set(getLocalization().get("free_balls"));
                } else {
                    basketsAmountProperty.set(String.format(getLocalization().get("ecard_basket"), foundMember.getBasketsLeft()));
                }
            } else {
                // A null member clears every field; this also empties nfcCardProperty, which
                // disables disconnect.
                firstNameProperty.set(null);
                lastNameProperty.set(null);
                memberGolfId.set(null);
                nfcCardProperty.set(null);
                emailProperty.set(null);
                basketsAmountProperty.set(null);
            }
        });
    }

    public void bindSubmitDisable(BooleanProperty disableSubmit) {
        disableSubmit.bind(disableSubmitProperty);
    }

    public void bindGolfId(StringProperty golfId) {
        golfIdProperty.bind(golfId);
    }

    /**
     * Sets the running flag before submitting, so submit and top-up stay disabled until one of the
     * handlers clears it.
     */
    public void findMember() {
        taskRunningProperty.set(true);
        final Task<Member> memberTask = new Task<Member>() {
            @Override
            protected Member call() throws Exception {
                // An empty Optional becomes an IOException, so "not found" takes the same failure
                // path as a thrown error and reports "member_not_found".
                return resource.findMember(toUser(getUserProperty().get()), golfIdProperty.get(), selectedCountryProperty.get())
                        .orElseThrow(IOException::new);
            }
        };
        memberTask.setOnSucceeded(success -> {
            taskRunningProperty.set(false);
            // Runs on the JavaFX thread; setting memberProperty fires the listener, which
            // refreshes the display fields and sets `member` again.
            member.set(memberTask.getValue());
            memberProperty.set(member.get());
        });

        memberTask.setOnFailed(failed -> {
            taskRunningProperty.set(false);
            LOG.error("Failed to fetch member");
            errorConsumer.accept(SubmitResult.error(getLocalization().get("member_not_found")));
        });
        getExecutor().submit(memberTask);
    }

    public void bindFirstName(StringProperty firstName) {
        firstName.bind(firstNameProperty);
    }

    public void bindLastName(StringProperty lastName) {
        lastName.bind(lastNameProperty);
    }

    public void bindMemberGolfId(StringProperty golfIdField) {
        golfIdField.bind(memberGolfId);
    }

    public void bindNfcCard(StringProperty nfcCard) {
        nfcCard.bind(nfcCardProperty);
    }

    public void bindEmail(StringProperty email) {
        email.bind(emailProperty);
    }

    public void bindBasketsAmount(StringProperty amount) {
        amount.bind(basketsAmountProperty);
    }

    /**
     * Loads products in the background and replaces the list contents on success; an empty
     * Optional yields an empty list, which clears the list.
     */
    public void bindProducts(ObservableList<EcardProduct> products) {
        Task<List<EcardProduct>> loadProducts = new Task<List<EcardProduct>>() {
            @Override
            protected List<EcardProduct> call() throws Exception {
                return resource.findEcardProducts(toUser(getUserProperty().get())).orElse(Collections.emptyList());
            }
        };
        loadProducts.setOnSucceeded(success -> products.setAll(loadProducts.getValue()));
        loadProducts.setOnFailed(failed -> {
            LOG.error("Failed to fetch e-card products", loadProducts.getException());
            // Unlike the lookup, this reports the exception's own message rather than a localized
            // text.
            errorConsumer.accept(SubmitResult.error(loadProducts.getException().getMessage()));
        });
        getExecutor().submit(loadProducts);
    }

    public void setOnError(Consumer<SubmitResult> error) {
        this.errorConsumer = error;
    }

    public void bindSelectedProduct(ObjectProperty<EcardProduct> selectedProduct) {
        selectedProductProperty.bind(selectedProduct);

    }

    public void setOnToppedUp(Consumer<Boolean> toppedUpConsumer) {
        this.toppedUpConsumer = toppedUpConsumer;
    }

    /**
     * Top-up by the selected product; the product and member are read when the task runs, not when
     * this method is called.
     */
    public void topup() {
        taskRunningProperty.set(true);
        Task<Boolean> topupTask = new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                return resource.topupEcard(
                        toUser(getUserProperty().get()),
                        member.get(),
                        selectedProductProperty.get()
                );
            }
        };

        executePreparedTask(topupTask);
    }

    public void bindTopupDisabled(BooleanProperty topupDisabled) {
        topupDisabled.bind(topupDisabledProperty);
    }

    /**
     * Returns the logged-in club's country code, or an empty string when no user is set.
     */
    public String getClubCountry() {
        if (getUserProperty().isNotNull().get()) {
            return getUserProperty().get().countryCodeProperty().get();
        } else {
            return "";
        }
    }

    public void bindSelectedCountry(StringProperty valueProperty) {
        this.selectedCountryProperty.bind(valueProperty);
    }

    /**
     * Amounts up to 150 run at once; above that, for example 151, the task is only stored and the
     * permission handler is asked, leaving the rest to permitTransaction or declineTransaction.
     */
    public void topup(int amount) {
        this.customTopupTask = prepareTopupTask(amount);
        if (amount > 150) {
            permissionConsumer.accept(true);
        } else {
            executePreparedTask(customTopupTask);
        }
    }

    /**
     * Shared runner for both top-up kinds: it clears the running flag on success and on failure,
     * then passes the boolean result to the topped-up consumer or sends a localized error.
     */
    private void executePreparedTask(Task<Boolean> topupTask) {
        taskRunningProperty.set(true);
        topupTask.setOnSucceeded(success -> {
            taskRunningProperty.set(false);
            toppedUpConsumer.accept(topupTask.getValue());
        });
        topupTask.setOnFailed(failed -> {
            taskRunningProperty.set(false);
            LOG.error("Failed to top up user", topupTask.getException());
            errorConsumer.accept(SubmitResult.error(getLocalization().get("topup_action_failed")));
        });
        getExecutor().submit(topupTask);
    }

    /**
     * The amount is captured in the task; the user and member are read only when it runs.
     */
    private Task<Boolean> prepareTopupTask(int amount) {
        return new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                return resource.topupEcard(
                        toUser(getUserProperty().get()),
                        member.get(),
                        amount
                );
            }
        };

    }

    public void setOnPermissionRequested(Consumer<Boolean> permissionRequestedHandler) {
        this.permissionConsumer = permissionRequestedHandler;
    }

    /**
     * Runs the task stored by the last topup(int) call.
     */
    public void permitTransaction() {
        executePreparedTask(customTopupTask);
    }

    /**
     * Drops the pending custom top-up and clears the running flag, which re-enables submit and
     * top-up.
     */
    public void declineTransaction() {
        customTopupTask = null;
        taskRunningProperty.set(false);
    }

    public void enableDisconnect(BooleanProperty disconnectEnabled) {
        disconnectEnabled.bind(disconnectEnabledProperty);
    }

    /**
     * The card number is read from the current member on the worker thread, and the running flag
     * is not used, so submit and top-up stay enabled meanwhile.
     */
    public void disconnectNfc() {
        Task<Boolean> disconnectNfcCard = new Task<Boolean>() {

            @Override
            protected Boolean call() throws Exception {
                return resource.disconnectNfcCard(toUser(getUserProperty().get()), memberProperty.get().getNfcCardNumber());
            }
        };

        disconnectNfcCard.setOnSucceeded(taskSuccess -> {
            // Only an explicit TRUE result clears the card field; false or null leaves it as it
            // is. Clearing it disables disconnect through the binding.
            if (Boolean.TRUE.equals(disconnectNfcCard.getValue())) {
                nfcCardProperty.set("");
            }
        });
        disconnectNfcCard.setOnFailed(failed -> errorConsumer.accept(SubmitResult.error(disconnectNfcCard.getException().getMessage())));

        getExecutor().execute(disconnectNfcCard);
    }
}
