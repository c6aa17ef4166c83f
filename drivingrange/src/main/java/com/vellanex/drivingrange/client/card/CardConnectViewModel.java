/*
 * Drives the card-connect flow. It looks up a member by golf id and country, links a scanned NFC
 * card code to that member, or creates a new member from form fields. Views bind their controls to
 * its properties and register callbacks through the setOn methods; each callback does nothing
 * until one is set. ShopResource calls run on the superclass executor, and their results come back
 * on the JavaFX thread through Platform::runLater or the Task success and failure handlers.
 * memberProperty is the shared state: lookup, card connect and creation set it, and cancel clears
 * it. The constructor also loads a country list from a CSV resource that backs club-country lookup
 * and type-ahead suggestions.
 */
package com.vellanex.drivingrange.client.card;

import com.vellanex.drivingrange.client.AbstractViewModel;
import com.vellanex.drivingrange.client.entity.MemberProperty;
import com.vellanex.drivingrange.client.entity.UserMapper;
import com.vellanex.drivingrange.client.entity.UserProperty;
import com.vellanex.drivingrange.client.l10n.Localization;
import com.vellanex.drivingrange.shop.CardExistsException;
import com.vellanex.drivingrange.shop.CreateMember;
import com.vellanex.drivingrange.shop.InvalidRequestException;
import com.vellanex.drivingrange.shop.Member;
import com.vellanex.drivingrange.shop.ShopResource;
import com.vellanex.drivingrange.shop.UserType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardConnectViewModel extends AbstractViewModel {
    private static final Logger LOG = LoggerFactory.getLogger(CardConnectViewModel.class);

    /**
     * Golf id typed by the user; while it is null or empty, submitDisableProperty is true.
     */
    private final StringProperty golfIdProperty = new SimpleStringProperty();
    /**
     * Country sent with the golf id to findMember.
     */
    private final StringProperty memberCountry = new SimpleStringProperty();

    private final BooleanProperty submitDisableProperty = new SimpleBooleanProperty();
    /**
     * Receives the found member, or null when the lookup finds nothing or fails.
     */
    private Consumer<Member> submitGolfIdConsumer = member -> {
    };

    private final ShopResource resource;

    private Consumer<Void> createMemberConsumer = create -> {
    };

    private final ObjectProperty<Member> memberProperty = new SimpleObjectProperty<>();

    private Consumer<Void> cancelRequested = cancel -> {
    };

    private Consumer<Void> scanDoneConsumer = done -> {
    };

    private Consumer<ConnectResult> connectResultConsumer = res -> {
    };

    /**
     * Characters of the scan in progress, fed one key event at a time by readScan.
     */
    private final StringBuilder builder = new StringBuilder();
    /**
     * Snapshot of the finished scan, taken on the FX thread and read by the connect task on an
     * executor thread.
     */
    private final AtomicReference<String> cardCode = new AtomicReference<>();

    /**
     * True from the moment a connect request is submitted until its success or failure handler
     * runs; readScan drops keys meanwhile.
     */
    private final AtomicBoolean listenerLock = new AtomicBoolean();
    /**
     * Time of the previous scan keystroke; 0 before the first one, so the first key never clears
     * the builder.
     */
    private long lastTime;

    private final StringProperty firstNameProperty = new SimpleStringProperty();
    private final StringProperty lastNameProperty = new SimpleStringProperty();
    private final StringProperty emailProperty = new SimpleStringProperty();
    private final StringProperty countryProperty = new SimpleStringProperty();
    private final ObjectProperty<CreateMember.Gender> genderProperty = new SimpleObjectProperty<>();
    private final StringProperty birthDateProperty = new SimpleStringProperty();
    private final StringProperty phoneNumberProperty = new SimpleStringProperty();

    /**
     * True while createCard's task runs; views bind their create button's disable state to it.
     */
    private final BooleanProperty taskRunning = new SimpleBooleanProperty();
    private Consumer<Member> memberConsumer = member -> {
    };

    /**
     * Time of the last type-ahead key and the search term built from it, used only by
     * updateSearchTerm.
     */
    private final AtomicLong lastTypeTime = new AtomicLong();
    private final StringBuilder countryTypeBuilder = new StringBuilder();

    /**
     * Filled once by findCountries in CSV order; the first entry is the fallback suggestion.
     */
    private final List<Country> countries = new ArrayList<>();

    public CardConnectViewModel(ShopResource resource, Localization localization, ExecutorService service) {
        super(localization, service);
        this.resource = resource;
        // Bindings.isEmpty treats a null string as empty, so submit stays disabled until a golf id
        // is entered.
        submitDisableProperty.bind(golfIdProperty.isEmpty());
        findCountries();
    }

    public CardConnectViewModel(ShopResource resource, Localization localization, MemberProperty member, ExecutorService threadService) {
        this(resource, localization, threadService);
        // Bidirectional, so a member set here shows up in the caller's MemberProperty and the
        // reverse.
        this.memberProperty.bindBidirectional(member);
    }

    /**
     * Each UTF-8 line is split on commas into full name (field 0) and short code (field 1). On
     * IOException the error is logged and the list keeps the countries read so far.
     */
    private void findCountries() {
        InputStream countriesStream = this.getClass().getResourceAsStream("/com/vellanex/drivingrange/client/card/countries.csv");
        String line;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(countriesStream, StandardCharsets.UTF_8))) {
            while ((line = reader.readLine()) != null) {
                String[] country = line.split(",");
                countries.add(new Country(country[0], country[1]));
            }
        } catch (IOException ex) {
            LOG.error("Cannot load countries");
        }
    }

    public void bindGolfId(StringProperty golfId) {
        golfIdProperty.bind(golfId);
    }

    public void bindMemberCountry(StringProperty country) {
        memberCountry.bind(country);
    }

    public void bindSubmitDisable(BooleanProperty submitDisable) {
        submitDisable.bind(submitDisableProperty);
    }

    /**
     * The lookup runs on the executor. whenCompleteAsync with Platform::runLater moves the result
     * handling onto the FX thread. An error, including a wrapped InvalidRequestException, or an
     * empty Optional gives the consumer null. A found member is stored in memberProperty before
     * the consumer sees it.
     */
    public void submit() {
        findMemberAsync().whenCompleteAsync((member, error) -> {
            if (error != null) {
                submitGolfIdConsumer.accept(null);
            } else {
                member.ifPresentOrElse(foundMember -> {
                    memberProperty.set(foundMember);
                    submitGolfIdConsumer.accept(foundMember);
                }, () -> submitGolfIdConsumer.accept(null));
            }
        }, Platform::runLater);
    }

    private CompletableFuture<Optional<Member>> findMemberAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return resource.findMember(UserMapper.toUser(getUserProperty().get()), golfIdProperty.get(), memberCountry.get());
            } catch (InvalidRequestException exception) {
                // The supplier cannot throw a checked exception, so it is wrapped and surfaces as
                // the error in submit's completion handler.
                throw new CompletionException(exception);
            }
        }, getExecutor());
    }

    public void setOnGolfIdSubmitted(Consumer<Member> submitConsumer) {
        this.submitGolfIdConsumer = submitConsumer;
    }

    public void createMember() {
        createMemberConsumer.accept(null);
    }

    public void setOnCreateMember(Consumer<Void> createConsumer) {
        this.createMemberConsumer = createConsumer;
    }

    /**
     * Country code of the current user, or an empty string when no user is set.
     */
    public String clubCountry() {
        return getUserProperty().isNotNull().get() ? getUserProperty().get().countryCodeProperty().get() : "";
    }

    public void bindMember(ObjectProperty<Member> member) {
        // One-way: the given property follows memberProperty and cannot be set directly while
        // bound.
        member.bind(memberProperty);
    }

    public void cancel() {
        // Cleared before the callback runs, so the listener already sees no member.
        memberProperty.set(null);
        cancelRequested.accept(null);
    }

    public void setOnCancel(Consumer<Void> cancel) {
        this.cancelRequested = cancel;
    }

    public void setOnScanDone(Consumer<Void> scanDone) {
        this.scanDoneConsumer = scanDone;
    }

    /**
     * Treats key events as card-reader input: characters within 100 ms of each other form one
     * scan, and a carriage return ends it. For example, 'A' and 'B' typed 20 ms apart followed by
     * '\r' give card code "AB" and start a connect request.
     */
    public void readScan(KeyEvent event) {
        // Prevents a second scan from starting another request while one is pending.
        if (listenerLock.get()) {
            event.consume();
            return;
        }
        long time = System.currentTimeMillis();
        // keystrokes more than 100 ms apart start a new scan
        if (lastTime > 0 && time - lastTime > 100) {
            builder.setLength(0);
        }
        if (event.getCharacter().charAt(0) == '\r') {
            // Scan-done fires before the snapshot is taken. connectCard then sets the lock, so
            // later keys are ignored until the result arrives.
            scanDoneConsumer.accept(null);

            cardCode.set(builder.toString());
            connectCard();

            event.consume();
        }
        // The carriage return is appended as well. The next scan starts empty only because its
        // first key comes more than 100 ms later and clears the builder.
        builder.append(event.getCharacter());
        lastTime = time;
    }

    public void setOnCardConnected(Consumer<ConnectResult> resultConsumer) {
        this.connectResultConsumer = resultConsumer;
    }

    /**
     * The task reads the current user, memberProperty and cardCode on an executor thread. An empty
     * Optional becomes a null value, which processConnectSuccess reports as a failure. Task
     * handlers run on the FX thread.
     */
    private void connectCard() {
        listenerLock.set(true);
        Task<Member> connectTask = new Task<>() {
            @Override
            protected Member call() throws Exception {
                return resource.connectNfcCard(UserMapper.toUser(getUserProperty().get()), memberProperty.get(), cardCode.get()).orElse(null);
            }
        };
        connectTask.setOnSucceeded(success -> processConnectSuccess(connectTask.getValue()));
        connectTask.setOnFailed(failed -> processFailed(connectTask.getException()));
        getExecutor().execute(connectTask);
    }

    private void processConnectSuccess(Member member) {
        // Released first so the next scan is accepted whatever the outcome; a non-null member
        // replaces memberProperty.
        listenerLock.set(false);
        if (member != null) {
            memberProperty.set(member);
            connectResultConsumer.accept(new ConnectResult(true));
        } else {
            connectResultConsumer.accept(new ConnectResult(false, "Cannot connect card to member"));
        }
    }

    private void processFailed(Throwable ex) {
        listenerLock.set(false);
        // A card already linked gets the localized message; any other failure passes on the
        // exception's own message.
        if (ex instanceof CardExistsException) {
            connectResultConsumer.accept(new ConnectResult(false, getLocalization().get("cardscan_nfc_connected_error")));
        } else {
            connectResultConsumer.accept(new ConnectResult(false, ex.getMessage()));
        }
    }

    /**
     * Sets taskRunning so the bound create button stays disabled until the task ends. The form
     * values are read on the executor thread. The birth date must match dd-MM-yyyy: "07-03-1990"
     * parses to 7 March 1990, while unparseable text is logged and sent as null. On success the
     * consumer gets the value first, which may be null for an empty Optional, and memberProperty
     * is set afterwards. On failure the consumer gets null.
     */
    public void createCard() {
        taskRunning.set(true);
        Task<Member> task = new Task<>() {
            @Override
            protected Member call() throws Exception {
                LocalDate birthDate = null;
                if (hasBirthDate()) {
                    try {
                        birthDate = LocalDate.parse(birthDateProperty.get(), DateTimeFormatter.ofPattern("dd-MM-yyyy"));
                    } catch (DateTimeParseException e) {
                        LOG.error("Cannot format supplied birthdate", e);
                    }
                }
                Optional<Member> member = resource.createMember(new CreateMember("", firstNameProperty.get(), lastNameProperty.get(), genderProperty.get(), countryProperty.get(), birthDate, emailProperty.get(), phoneNumberProperty.get()));
                return member.orElse(null);
            }
        };
        task.setOnSucceeded(success -> {
            taskRunning.set(false);
            memberConsumer.accept(task.getValue());
            memberProperty.set(task.getValue());
        });
        task.setOnFailed(failed -> {
            taskRunning.set(false);
            memberConsumer.accept(null);
        });
        getExecutor().execute(task);
    }

    private boolean hasBirthDate() {
        // False for both null and empty text, so no parse is attempted.
        return birthDateProperty.isNotEmpty().get();
    }

    public void setOnMemberCreated(Consumer<Member> created) {
        this.memberConsumer = created;
    }

    /**
     * Each bind method here and below drops any earlier binding and then binds, so the most
     * recently created view supplies the field.
     */
    public void bindFirstName(StringProperty firstName) {
        if (firstNameProperty.isBound()) {
            firstNameProperty.unbind();
        }
        firstNameProperty.bind(firstName);
    }

    public void bindLastName(StringProperty lastName) {
        if (lastNameProperty.isBound()) {
            lastNameProperty.unbind();
        }
        lastNameProperty.bind(lastName);
    }

    public void bindEmail(StringProperty email) {
        if (emailProperty.isBound()) {
            emailProperty.unbind();
        }
        emailProperty.bind(email);
    }

    public void bindCountry(StringProperty country) {
        if (countryProperty.isBound()) {
            countryProperty.unbind();
        }
        countryProperty.bind(country);
    }

    public void bindGender(ObjectProperty<CreateMember.Gender> gender) {
        if (genderProperty.isBound()) {
            genderProperty.unbind();
        }
        genderProperty.bind(gender);
    }

    public void bindBirthDate(StringProperty birthDay) {
        if (birthDateProperty.isBound()) {
            birthDateProperty.unbind();
        }
        birthDateProperty.bind(birthDay);
    }

    public void bindPhoneNumber(StringProperty phoneNumber) {
        if (phoneNumberProperty.isBound()) {
            phoneNumberProperty.unbind();
        }
        phoneNumberProperty.bind(phoneNumber);
    }

    public void bindCreateDisable(BooleanProperty buttonDisable) {
        buttonDisable.bind(taskRunning);
    }

    /**
     * Matches the user's country code against short names ignoring case, so "nl" finds a country
     * with code "NL". With no match it returns a blank Country that is not in the list.
     */
    public Country getClubCountry() {
        return getCountries().stream().filter(country -> country.getShortName()
                        .equalsIgnoreCase(clubCountry()))
                .findFirst().orElse(new Country("", ""));
    }

    public List<Country> getCountries() {
        // Read-only view over the live list, so callers cannot add or remove countries.
        return Collections.unmodifiableList(countries);
    }

    /**
     * Picks the first country, in CSV order, whose full name starts with the accumulated term,
     * ignoring case. For example, "n" then "e" within 250 ms search for "ne". With no match it
     * falls back to the first country.
     */
    public Country getCountrySuggestion(String input) {
        final String term = updateSearchTerm(input);
        return getCountries().stream().filter(country -> country.getFullName()
                        .toLowerCase().startsWith(term.toLowerCase()))
                .findFirst().orElse(getCountries().get(0));
    }

    // keys typed within 250 ms of each other extend the search term, otherwise it starts over
    private String updateSearchTerm(String input) {
        final long now = System.currentTimeMillis();
        // getAndSet records this key's time and returns the previous one. On the first call the
        // previous time is 0, so the term always starts over.
        if (now - lastTypeTime.getAndSet(now) < 250) {
            countryTypeBuilder.append(input);
        } else {
            countryTypeBuilder.setLength(0);
            countryTypeBuilder.append(input);
        }
        return countryTypeBuilder.toString();
    }

    public UserType getUserType() {
        // BALLMONEY is the default when no user is set.
        return getUserProperty().get() != null ? getUserProperty().get().userTypeProperty().get() : UserType.BALLMONEY;
    }
}
