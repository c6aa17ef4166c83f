/*
 * Client for the shop's HTTP JSON API, with the same calls as ShopResource. Every public method
 * builds a path and an optional JSON body and passes them to call(), which sends the request
 * synchronously. call() turns the answer into a JSON tree, into Optional.empty() for the statuses
 * the caller lists, or into an InvalidRequestException; read() then maps the tree to a shop type
 * through the deserializers registered in the constructor. The logged-in user lives in one
 * AtomicReference: login() sets it, logout() clears it, and createMember() takes its session from
 * it. The other calls get their session from the User they are passed.
 */
package com.vellanex.drivingrange.shop.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vellanex.drivingrange.shop.Basket;
import com.vellanex.drivingrange.shop.CardExistsException;
import com.vellanex.drivingrange.shop.CreateMember;
import com.vellanex.drivingrange.shop.EcardProduct;
import com.vellanex.drivingrange.shop.InvalidRequestException;
import com.vellanex.drivingrange.shop.Member;
import com.vellanex.drivingrange.shop.PrintCodes;
import com.vellanex.drivingrange.shop.Product;
import com.vellanex.drivingrange.shop.ShopResource;
import com.vellanex.drivingrange.shop.User;
import com.vellanex.drivingrange.shop.UserNotExistsException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shop API over HTTP and JSON. Every call but login sends the session id of the user in the header X-Session-Id.
 */
public class HttpShopResource implements ShopResource {

    /**
     * Only the exception text is logged on a failed request, while read() logs the whole stack;
     * the session id is never logged here.
     */
    private static final Logger LOG = LoggerFactory.getLogger(HttpShopResource.class);
    private static final String SESSION_HEADER = "X-Session-Id";
    /**
     * Limit for a whole request once connected, separate from the 5 second connect timeout set on
     * the client.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    private final String baseUrl;
    private final HttpClient client;
    private final ObjectMapper mapper;
    /**
     * The session shared by login, logout, getUser and createMember; logout's getAndSet lets one
     * caller take the user and send the logout, even when two calls race.
     */
    private final AtomicReference<User> user = new AtomicReference<>();

    HttpShopResource(String baseUrl) {
        Objects.requireNonNull(baseUrl, "The shop API url (api.url) is not set");
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        SimpleModule module = new SimpleModule();
        // User, Member, Product and PrintCodes are read through these deserializers; EcardProduct
        // is built field by field in findEcardProducts.
        module.addDeserializer(User.class, new UserDeserializer());
        module.addDeserializer(Member.class, new MemberDeserializer());
        module.addDeserializer(Product.class, new ProductDeserializer());
        module.addDeserializer(PrintCodes.class, new PrintCodesDeserializer());
        this.mapper = new ObjectMapper().registerModule(module);
    }

    @Override
    public Optional<User> login(String email, String password) throws InvalidRequestException {
        if (email == null || password == null) {
            throw new InvalidRequestException("E-mail and password are required");
        }
        // Credentials go in the JSON body, never in the URL, and the login request carries no
        // session header.
        ObjectNode body = mapper.createObjectNode().put("email", email).put("password", password);
        // A 401 means wrong credentials, so it yields empty instead of an exception; any other
        // non-2xx status throws.
        Optional<JsonNode> answer = call("POST", "/login", null, body, 401);
        if (answer.isEmpty()) {
            return Optional.empty();
        }
        // The answer is read before the user is stored, so a malformed answer throws and leaves
        // the previous user in place.
        User loggedIn = read(answer.get(), User.class);
        this.user.set(loggedIn);
        return Optional.of(loggedIn);
    }

    @Override
    public void logout() {
        User loggedIn = user.getAndSet(null);
        // Logging out with nobody logged in sends nothing.
        if (loggedIn == null) {
            return;
        }
        // not waited for: the session is dropped here whatever the server answers
        client.sendAsync(request("POST", "/logout", loggedIn.getSessionId(), null), HttpResponse.BodyHandlers.discarding())
                .whenComplete((response, error) -> {
                    if (error != null) {
                        LOG.warn("Logout request failed", error);
                    }
                });
    }

    @Override
    public Optional<User> getUser() {
        return Optional.ofNullable(user.get());
    }

    @Override
    public Optional<Member> findMember(User user, String searchString, String country) throws InvalidRequestException {
        // The user is checked first, so a null user throws UserNotExistsException even when the
        // search string is also null.
        String sessionId = sessionOf(user);
        if (searchString == null) {
            throw new InvalidRequestException("Enter a golf id or scan a card");
        }
        // A blank search is treated as not found, with no request sent.
        if (searchString.isBlank()) {
            return Optional.empty();
        }
        // The search is trimmed and the country is not; the country is added only when it has
        // text. For example, " 101-1001 " with "DK" gives "/members?search=101-1001&country=DK".
        String path = "/members?search=" + encode(searchString.trim());
        if (country != null && !country.isBlank()) {
            path += "&country=" + encode(country);
        }
        // 404 means no member matches and gives empty.
        Optional<JsonNode> answer = call("GET", path, sessionId, null, 404);
        return answer.isPresent() ? Optional.of(read(answer.get(), Member.class)) : Optional.empty();
    }

    @Override
    public List<Product> findProducts(User user) throws InvalidRequestException {
        List<Product> products = new ArrayList<>();
        // No status is listed as empty, so call() returns a value or throws and orElseThrow never
        // fires; an empty body becomes a missing node with no elements, which gives an empty list.
        for (JsonNode product : call("GET", "/products", sessionOf(user), null).orElseThrow()) {
            products.add(read(product, Product.class));
        }
        return products;
    }

    @Override
    public Optional<List<EcardProduct>> findEcardProducts(User user) throws InvalidRequestException {
        List<EcardProduct> products = new ArrayList<>();
        for (JsonNode product : call("GET", "/ecard-products", sessionOf(user), null).orElseThrow()) {
            // path() with asInt() and asText("") turns an absent field into 0 or "" instead of
            // failing, so an incomplete product is still listed.
            products.add(new EcardProduct(product.path("id").asInt(),
                                          product.path("guid").asText(""),
                                          product.path("name").asText(""),
                                          product.path("type").asText(""),
                                          product.path("uses").asInt(),
                                          product.path("daily_uses").asInt(),
                                          product.path("frequency_uses").asInt(),
                                          product.path("frequency_minutes").asInt(),
                                          product.path("valid_to").asText(""),
                                          product.path("price").asInt(),
                                          product.path("vat").asInt(),
                                          product.path("portal_sale").asText("")));
        }
        return Optional.of(products);
    }

    @Override
    public Optional<Member> topupMember(User user, Member member, Product product) throws InvalidRequestException {
        String sessionId = sessionOf(user);
        // The session check comes first, so a null user throws, while a null member or product
        // quietly gives empty.
        if (member == null || product == null) {
            return Optional.empty();
        }
        ObjectNode body = mapper.createObjectNode()
                .put("product_id", product.getId())
                .put("guid", product.getGuid())
                .put("price", product.getPrice())
                .put("extra_amount", product.getExtraAmount());
        // The product's id, guid, price and extra amount are all sent, and the server answers with
        // the updated member.
        return topup(sessionId, member, "/topup", body);
    }

    @Override
    public Optional<Member> topupMemberWithAmount(User user, Member member, long amount) throws InvalidRequestException {
        String sessionId = sessionOf(user);
        if (member == null) {
            return Optional.empty();
        }
        return topup(sessionId, member, "/topup", mapper.createObjectNode().put("amount", amount));
    }

    @Override
    public boolean topupEcard(User usesUser, Member member, EcardProduct ecardProduct) throws InvalidRequestException {
        // Unlike the calls that use sessionOf, a null user here gives false instead of an
        // exception.
        if (usesUser == null || member == null || ecardProduct == null) {
            return false;
        }
        // 404 becomes false; any 2xx is true whatever the body holds, provided it can be read as a
        // Member.
        return topup(usesUser.getSessionId(), member, "/ecard-topup", mapper.createObjectNode().put("ecard_product_id", ecardProduct.getId())).isPresent();
    }

    @Override
    public boolean topupEcard(User user, Member member, int topupAmount) throws InvalidRequestException {
        if (user == null || member == null) {
            return false;
        }
        return topup(user.getSessionId(), member, "/ecard-topup", mapper.createObjectNode().put("uses", topupAmount)).isPresent();
    }

    /**
     * Shared by the money and e-card top-ups: it posts to "/members/{id}" plus the action, for
     * example id 42 with "/ecard-topup" gives "/members/42/ecard-topup", and a 404 gives empty.
     */
    private Optional<Member> topup(String sessionId, Member member, String action, ObjectNode body) throws InvalidRequestException {
        Optional<JsonNode> answer = call("POST", "/members/" + member.getId() + action, sessionId, body, 404);
        return answer.isPresent() ? Optional.of(read(answer.get(), Member.class)) : Optional.empty();
    }

    @Override
    public boolean sendSms(User user, String countryCode, String number, int codes, int uses, Basket basket) throws InvalidRequestException {
        ObjectNode body = codesRequest(codes, uses, basket)
                .put("country_code", countryCode)
                .put("phone", number);
        // The answer body is ignored; a non-2xx status throws, so true is returned only after a
        // 2xx.
        call("POST", "/sms", sessionOf(user), body);
        return true;
    }

    @Override
    public Optional<PrintCodes> generateReceipt(User user, int codes, int uses, Basket basket) throws InvalidRequestException {
        // Any non-2xx throws, so the Optional returned here is never empty.
        JsonNode answer = call("POST", "/receipts", sessionOf(user), codesRequest(codes, uses, basket)).orElseThrow();
        return Optional.of(read(answer, PrintCodes.class));
    }

    // A uses club has no baskets: the basket is then sent as null.
    private ObjectNode codesRequest(int codes, int uses, Basket basket) {
        ObjectNode body = mapper.createObjectNode().put("codes", codes).put("uses", uses);
        if (basket == null) {
            // The key is always present: JSON null when there is no basket, otherwise an object
            // with price, ball count and default flag.
            body.putNull("basket");
        } else {
            body.putObject("basket")
                    .put("price", basket.getPrice())
                    .put("number_of_balls", basket.getNumberOfBalls())
                    .put("is_default", basket.isDefault());
        }
        return body;
    }

    @Override
    public Optional<Member> connectNfcCard(User user, Member member, String nfcCardId) throws InvalidRequestException, CardExistsException {
        String sessionId = sessionOf(user);
        // A null member or blank card id throws here, while the other card and top-up calls return
        // false or empty for bad input.
        if (member == null || nfcCardId == null || nfcCardId.isBlank()) {
            throw new InvalidRequestException("Invalid request for connecting card");
        }
        ObjectNode body = mapper.createObjectNode().put("nfc_card_number", nfcCardId.trim());
        // 409 means the card is already held and becomes CardExistsException; a 404 is not listed,
        // so it throws InvalidRequestException with the server's message.
        JsonNode answer = call("PUT", "/members/" + member.getId() + "/nfc-card", sessionId, body, 409).orElseThrow(CardExistsException::new);
        return Optional.of(read(answer, Member.class));
    }

    @Override
    public boolean disconnectNfcCard(User user, String nfcNumber) throws InvalidRequestException {
        if (user == null || nfcNumber == null || nfcNumber.isBlank()) {
            return false;
        }
        // The card number is trimmed and URL-encoded into the path; 404 gives false, meaning no
        // such card was connected.
        return call("DELETE", "/nfc-cards/" + encode(nfcNumber.trim()), user.getSessionId(), null, 404).isPresent();
    }

    @Override
    public Optional<Member> createMember(CreateMember member) throws InvalidRequestException {
        // Unlike the other calls, the session comes from the user stored by login(), so creating a
        // member with nobody logged in throws UserNotExistsException.
        String sessionId = sessionOf(user.get());
        if (member == null) {
            throw new InvalidRequestException("No member to create");
        }
        // The body is whatever CreateMember.parseToJson builds with this mapper; any non-2xx
        // throws with the server's message.
        JsonNode answer = call("POST", "/members", sessionId, member.parseToJson(mapper)).orElseThrow();
        return Optional.of(read(answer, Member.class));
    }

    private String sessionOf(User user) throws UserNotExistsException {
        if (user == null) {
            throw new UserNotExistsException();
        }
        return user.getSessionId();
    }

    /**
     * Sends a request. A 2xx answer gives its JSON body (a missing node if it has none), a status listed in
     * <code>emptyOn</code> gives Optional.empty(), any other status throws with the server's message.
     */
    private Optional<JsonNode> call(String method, String path, String sessionId, JsonNode body, int... emptyOn) throws InvalidRequestException {
        HttpResponse<String> response;
        try {
            // send blocks the calling thread until an answer arrives or the 20 second timeout
            // passes, so callers should not run on a UI thread.
            response = client.send(request(method, path, sessionId, body), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            LOG.warn("{} {} failed: {}", method, path, e.toString());
            throw withCause(new InvalidRequestException("Cannot reach the shop server at " + baseUrl + " (" + e.getClass().getSimpleName() + ")"), e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so code further up the thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw withCause(new InvalidRequestException("The request to the shop server was interrupted"), e);
        }

        int status = response.statusCode();
        LOG.debug("{} {} -> {}", method, path, status);
        // Listed statuses are checked before the body is parsed, so their bodies are ignored.
        if (Arrays.stream(emptyOn).anyMatch(code -> code == status)) {
            return Optional.empty();
        }
        JsonNode answer = parse(response.body());
        // Any 2xx counts as success: 201 / 100 is 2, and a 204 with no body yields a missing node.
        if (status / 100 == 2) {
            return Optional.of(answer);
        }
        // For example, a 400 with {"message":"Card blocked"} throws "Card blocked", and a 500 with
        // an HTML page parses to a missing node and throws "The shop server refused the request
        // (500)".
        String message = answer.path("message").asText("");
        throw new InvalidRequestException(message.isBlank() ? "The shop server refused the request (" + status + ")" : message);
    }

    private HttpRequest request(String method, String path, String sessionId, JsonNode body) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(TIMEOUT)
                .header("Accept", "application/json");
        // Only login passes no session, so only it goes without the header.
        if (sessionId != null) {
            builder.header(SESSION_HEADER, sessionId);
        }
        if (body == null) {
            // Without a body no Content-Type is set; the HTTP method is passed through as given,
            // for GET, POST, PUT and DELETE alike.
            return builder.method(method, HttpRequest.BodyPublishers.noBody()).build();
        }
        return builder.header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
    }

    private JsonNode parse(String text) {
        // An empty body is not an error here; call() decides from the status.
        if (text == null || text.isBlank()) {
            return mapper.missingNode();
        }
        try {
            return mapper.readTree(text);
        } catch (IOException e) {
            // A body that is not JSON is logged in full and treated like an empty one, so the
            // status still decides what call() does.
            LOG.warn("The shop server answered with something else than JSON: {}", text);
            return mapper.missingNode();
        }
    }

    private <T> T read(JsonNode node, Class<T> type) throws InvalidRequestException {
        try {
            // Goes through the deserializers registered in the constructor for the four custom
            // types, and through Jackson's default mapping for any other type.
            return mapper.treeToValue(node, type);
        } catch (IOException | IllegalArgumentException e) {
            LOG.error("Unexpected {} from the shop server: {}", type.getSimpleName(), node, e);
            throw withCause(new InvalidRequestException("Unexpected answer from the shop server"), e);
        }
    }

    private static String encode(String value) {
        // URLEncoder writes a space as "+", which a path or query may read as a literal plus; a
        // "+" in the input is already "%2B", so the replace touches only spaces. For example, "a
        // b+c" gives "a+b%2Bc", then "a%20b%2Bc".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static InvalidRequestException withCause(InvalidRequestException exception, Exception cause) {
        // The cause is attached after construction, and the exception is returned so the caller
        // can throw it in one expression.
        exception.initCause(cause);
        return exception;
    }
}
