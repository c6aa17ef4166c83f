// Stand-in for the shop API server and the update server, which can't be had here: not part of the product.
package com.vellanex.stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the shop API server and the update server, which can't be had here.
 * <p>
 * A small HTTP server on 127.0.0.1 with an in-memory shop, seeded at each start from {@code shop-data.json} on the classpath.
 * All API answers are JSON with snake_case fields; a refusal is {@code {"message": "..."}} with 400 (bad request),
 * 401 (wrong login, unknown or missing session), 404 (unknown member, card or endpoint) or 409 (card held by another member).
 * Every call but login needs the header {@code X-Session-Id} with the session id from the login answer.
 * <pre>
 * POST   /api/login                     {"email", "password"}                  -&gt; user (with session_id)
 * POST   /api/logout                                                           -&gt; 204, the session is dropped
 * GET    /api/user                                                             -&gt; user of the session
 * GET    /api/members?search=&amp;country=    golf id or card number, member's country (optional) -&gt; member
 * POST   /api/members                   {"first_name", "last_name", "country", "email", ...} -&gt; 201 member
 * GET    /api/products                                                         -&gt; [product] (ball money top-ups)
 * GET    /api/ecard-products                                                   -&gt; [e-card product] (uses)
 * POST   /api/members/{id}/topup        {"product_id", "extra_amount"} or {"amount"}  -&gt; member
 * POST   /api/members/{id}/ecard-topup  {"ecard_product_id"} or {"uses"}      -&gt; member
 * PUT    /api/members/{id}/nfc-card     {"nfc_card_number"}                    -&gt; member
 * DELETE /api/nfc-cards/{number}                                               -&gt; 204, the card is free again
 * POST   /api/receipts                  {"codes", "uses", "basket": {"price", "number_of_balls"} or null} -&gt; print codes
 * POST   /api/sms                       {"country_code", "phone", "codes", "uses", "basket"} -&gt; print codes + "sent", "to"
 * GET    /updates/{name}                the file {name} of the updates folder
 * </pre>
 * Run: {@code java -jar target/shop-api-stub.jar [port] [updatesDir]} (defaults 8085 and stubs/updates).
 */
public class ShopApiStub {

    private static final Logger LOG = Logger.getLogger(ShopApiStub.class.getName());
    private static final String SESSION_HEADER = "X-Session-Id";
    private static final DateTimeFormatter VALID_TO_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final String CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int CODE_LENGTH = 8;
    private static final int CODES_VALID_DAYS = 30;

    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final Path updatesDir;
    private final List<ObjectNode> clubs = new ArrayList<>();
    private final List<ObjectNode> members = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();

    private record Session(ObjectNode club, ObjectNode user) {
    }

    private static class ApiException extends RuntimeException {
        private final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private ShopApiStub(int port, Path updatesDir) throws IOException {
        this.updatesDir = updatesDir.toAbsolutePath().normalize();
        loadData();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api", this::handleApi);
        server.createContext("/updates", this::handleUpdates);
        server.start();
    }

    /**
     * Starts the stand-in on 127.0.0.1.
     *
     * @param port the port, 0 for any free port
     * @param updatesDir the folder served under /updates/
     */
    public static ShopApiStub start(int port, Path updatesDir) throws IOException {
        return new ShopApiStub(port, updatesDir);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        Path updates = Paths.get(args.length > 1 ? args[1] : "stubs/updates");
        if (!Files.isDirectory(updates)) {
            LOG.warning("Updates folder " + updates.toAbsolutePath() + " does not exist; /updates/ will answer 404");
        }
        ShopApiStub stub = start(port, updates);
        System.out.println("Shop API stand-in serves http://localhost:" + stub.port() + "/api");
        System.out.println("Update server stand-in serves http://localhost:" + stub.port() + "/updates/ from " + stub.updatesDir);
    }

    private void loadData() throws IOException {
        try (InputStream in = ShopApiStub.class.getResourceAsStream("/shop-data.json")) {
            if (in == null) {
                throw new IOException("shop-data.json is not on the classpath");
            }
            JsonNode data = mapper.readTree(in);
            data.get("clubs").forEach(club -> clubs.add((ObjectNode) club));
            data.get("members").forEach(member -> members.add((ObjectNode) member));
        }
    }

    // ---- HTTP plumbing ----

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            try {
                route(exchange);
            } catch (ApiException e) {
                sendJson(exchange, e.status, message(e.getMessage()));
            } catch (JsonProcessingException e) {
                sendJson(exchange, 400, message("Invalid JSON: " + e.getOriginalMessage()));
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Request failed", e);
                sendJson(exchange, 500, message("Internal error: " + e));
            }
        } finally {
            exchange.close();
        }
    }

    private void sendJson(HttpExchange exchange, int status, JsonNode body) throws IOException {
        LOG.info(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        send(exchange, status, "application/json; charset=utf-8", mapper.writeValueAsBytes(body));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private ObjectNode message(String text) {
        return mapper.createObjectNode().put("message", text);
    }

    private void handleUpdates(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Path file = path.startsWith("/updates/") ? updatesDir.resolve(path.substring("/updates/".length())).normalize() : null;
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendJson(exchange, 405, message("Only GET is served here"));
            } else if (file == null || !file.startsWith(updatesDir) || !Files.isRegularFile(file)) {
                sendJson(exchange, 404, message("No such file: " + path));
            } else {
                byte[] bytes = Files.readAllBytes(file);
                String type = file.toString().endsWith(".json") ? "application/json" : "application/octet-stream";
                LOG.info("GET " + exchange.getRequestURI() + " -> 200 (" + bytes.length + " bytes)");
                send(exchange, 200, type, bytes);
            }
        } catch (RuntimeException e) {
            // e.g. a name that is not a valid path on this system
            sendJson(exchange, 404, message("No such file"));
        } finally {
            exchange.close();
        }
    }

    // ---- API ----

    private synchronized void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        List<String> path = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getRawPath().substring("/api".length()).split("/")) {
            if (!segment.isEmpty()) {
                path.add(decode(segment));
            }
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JsonNode body = readBody(exchange);

        if ("POST".equals(method) && path.equals(List.of("login"))) {
            sendJson(exchange, 200, login(body));
            return;
        }
        Session session = sessions.get(exchange.getRequestHeaders().getFirst(SESSION_HEADER));
        if (session == null) {
            throw new ApiException(401, "Unknown or missing session, please log in");
        }
        String route = method + " " + String.join("/", path);
        switch (route) {
            case "POST logout":
                sessions.remove(exchange.getRequestHeaders().getFirst(SESSION_HEADER));
                sendJson(exchange, 204, null);
                return;
            case "GET user":
                sendJson(exchange, 200, session.user());
                return;
            case "GET members":
                sendJson(exchange, 200, findMember(session, query.get("search"), query.get("country")));
                return;
            case "POST members":
                sendJson(exchange, 201, createMember(session, body));
                return;
            case "GET products":
                sendJson(exchange, 200, session.club().get("products"));
                return;
            case "GET ecard-products":
                sendJson(exchange, 200, session.club().get("ecard_products"));
                return;
            case "POST receipts":
                sendJson(exchange, 200, printCodes(session, body));
                return;
            case "POST sms":
                sendJson(exchange, 200, sendSms(session, body));
                return;
            default:
                break;
        }
        if (path.size() == 3 && path.get(0).equals("members")) {
            ObjectNode member = memberById(session, path.get(1));
            switch (method + " " + path.get(2)) {
                case "POST topup":
                    sendJson(exchange, 200, topup(session, member, body));
                    return;
                case "POST ecard-topup":
                    sendJson(exchange, 200, ecardTopup(session, member, body));
                    return;
                case "PUT nfc-card":
                    sendJson(exchange, 200, connectCard(member, body));
                    return;
                default:
                    break;
            }
        }
        if ("DELETE".equals(method) && path.size() == 2 && path.get(0).equals("nfc-cards")) {
            ObjectNode member = clubMembers(session).stream()
                    .filter(m -> m.get("nfc_card_number").asText().equals(path.get(1)))
                    .findFirst()
                    .orElseThrow(() -> new ApiException(404, "No member holds card " + path.get(1)));
            member.put("nfc_card_number", "");
            LOG.info("Card " + path.get(1) + " disconnected from member " + member.get("golf_id").asText());
            sendJson(exchange, 204, null);
            return;
        }
        throw new ApiException(404, "No such endpoint: " + method + " " + exchange.getRequestURI().getPath());
    }

    private ObjectNode login(JsonNode body) {
        String email = text(body, "email");
        String password = text(body, "password");
        for (ObjectNode club : clubs) {
            for (JsonNode user : club.get("users")) {
                if (user.get("email").asText().equalsIgnoreCase(email) && user.get("password").asText().equals(password)) {
                    String sessionId = UUID.randomUUID().toString();
                    ObjectNode answer = mapper.createObjectNode();
                    answer.put("session_id", sessionId);
                    for (String field : List.of("club_id", "club_name", "club_address", "postal_code", "city", "country_code", "type", "basket_sizes")) {
                        answer.set(field, club.get(field));
                    }
                    answer.put("username", user.get("username").asText());
                    answer.put("email", user.get("email").asText());
                    sessions.put(sessionId, new Session(club, answer));
                    return answer;
                }
            }
        }
        throw new ApiException(401, "Wrong e-mail or password");
    }

    private List<ObjectNode> clubMembers(Session session) {
        int clubId = session.club().get("club_id").asInt();
        List<ObjectNode> result = new ArrayList<>();
        for (ObjectNode member : members) {
            if (member.get("club_id").asInt() == clubId) {
                result.add(member);
            }
        }
        return result;
    }

    private ObjectNode findMember(Session session, String search, String country) {
        if (search == null || search.isBlank()) {
            throw new ApiException(400, "Give a golf id or card number to search for");
        }
        String value = search.trim();
        for (ObjectNode member : clubMembers(session)) {
            boolean matches = member.get("golf_id").asText().equalsIgnoreCase(value)
                    || member.get("nfc_card_number").asText().equalsIgnoreCase(value);
            boolean inCountry = country == null || country.isBlank() || member.get("country").asText().equalsIgnoreCase(country.trim());
            if (matches && inCountry) {
                return member;
            }
        }
        throw new ApiException(404, "No member " + value + (country == null || country.isBlank() ? "" : " in " + country));
    }

    private ObjectNode memberById(Session session, String id) {
        for (ObjectNode member : clubMembers(session)) {
            if (member.get("member_id").asText().equals(id)) {
                return member;
            }
        }
        throw new ApiException(404, "No member with id " + id);
    }

    private ObjectNode findItem(JsonNode items, int id, String what) {
        for (JsonNode item : items) {
            if (item.get("id").asInt() == id) {
                return (ObjectNode) item;
            }
        }
        throw new ApiException(400, "Unknown " + what + " " + id);
    }

    private ObjectNode topup(Session session, ObjectNode member, JsonNode body) {
        long amount;
        if (body.has("product_id")) {
            ObjectNode product = findItem(session.club().get("products"), number(body, "product_id"), "product");
            if (body.path("extra_amount").asInt(0) < 0 || product.get("extra_amount").asInt() < 0) {
                throw new ApiException(400, "A product with a negative extra amount can't be used for a top-up");
            }
            amount = product.get("price").asLong() + product.get("extra_amount").asLong();
        } else {
            amount = number(body, "amount");
            if (amount < 1) {
                throw new ApiException(400, "The top-up amount must be at least 1");
            }
        }
        member.put("amount_left", member.get("amount_left").asLong() + amount);
        LOG.info("Member " + member.get("golf_id").asText() + " topped up by " + amount + ", amount left " + member.get("amount_left").asLong());
        return member;
    }

    private ObjectNode ecardTopup(Session session, ObjectNode member, JsonNode body) {
        int uses;
        if (body.has("ecard_product_id")) {
            uses = findItem(session.club().get("ecard_products"), number(body, "ecard_product_id"), "e-card product").get("uses").asInt();
        } else {
            uses = number(body, "uses");
            if (uses < 1) {
                throw new ApiException(400, "The number of uses must be at least 1");
            }
        }
        member.put("baskets_left", member.get("baskets_left").asInt() + uses);
        LOG.info("Member " + member.get("golf_id").asText() + " e-card topped up by " + uses + ", baskets left " + member.get("baskets_left").asInt());
        return member;
    }

    private ObjectNode connectCard(ObjectNode member, JsonNode body) {
        String card = text(body, "nfc_card_number").trim();
        for (ObjectNode other : members) {
            if (other != member && other.get("nfc_card_number").asText().equalsIgnoreCase(card)) {
                throw new ApiException(409, "Card " + card + " is already connected to another member");
            }
        }
        member.put("nfc_card_number", card);
        LOG.info("Card " + card + " connected to member " + member.get("golf_id").asText());
        return member;
    }

    private ObjectNode createMember(Session session, JsonNode body) {
        String firstName = text(body, "first_name").trim();
        String lastName = text(body, "last_name").trim();
        String country = body.path("country").asText("").trim().toUpperCase();
        if (country.isEmpty()) {
            country = session.club().get("country_code").asText();
        }
        int id = members.stream().mapToInt(m -> m.get("member_id").asInt()).max().orElse(0) + 1;
        ObjectNode member = mapper.createObjectNode();
        member.put("member_id", id);
        member.put("club_id", session.club().get("club_id").asInt());
        member.put("country", country);
        member.put("golf_id", newGolfId(session, country, body.path("birth_date").asText(""), id));
        member.put("first_name", firstName);
        member.put("last_name", lastName);
        member.put("email", body.path("email").asText(""));
        member.put("phone", body.path("phone").asText(""));
        member.put("sex", body.path("sex").asText(""));
        member.put("birth_date", body.path("birth_date").asText(""));
        member.put("nfc_card_number", "");
        member.put("amount_left", 0);
        member.put("bonus_amount_left", 0);
        member.put("baskets_left", 0);
        members.add(member);
        LOG.info("Member " + member.get("golf_id").asText() + " created: " + firstName + " " + lastName);
        return member;
    }

    // Swedish golf ids are the birth date and a number (yyMMdd-NNN), the others the club number and a number.
    private String newGolfId(Session session, String country, String birthDate, int number) {
        String golfId;
        do {
            if ("SE".equals(country)) {
                String prefix = birthDate.matches("\\d{4}-\\d{2}-\\d{2}") ? birthDate.substring(2).replace("-", "") : "000000";
                golfId = prefix + "-" + String.format("%03d", number % 1000);
            } else {
                golfId = session.club().get("club_id").asText() + "-" + (1000 + number);
            }
            number++;
        } while (golfIdTaken(golfId, country));
        return golfId;
    }

    private boolean golfIdTaken(String golfId, String country) {
        return members.stream().anyMatch(m -> m.get("golf_id").asText().equals(golfId) && m.get("country").asText().equals(country));
    }

    private ObjectNode printCodes(Session session, JsonNode body) {
        int codes = number(body, "codes");
        int uses = number(body, "uses");
        if (codes < 1 || uses < 1) {
            throw new ApiException(400, "The number of codes and of uses must be at least 1");
        }
        ObjectNode answer = mapper.createObjectNode();
        ArrayNode list = answer.putArray("codes");
        for (int i = 0; i < codes; i++) {
            StringBuilder code = new StringBuilder();
            for (int c = 0; c < CODE_LENGTH; c++) {
                code.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
            }
            list.add(code.toString());
        }
        answer.put("valid_to", LocalDateTime.now().plusDays(CODES_VALID_DAYS).format(VALID_TO_FORMAT));
        answer.put("basket_price_text", basketPriceText(session, body.path("basket"), uses));
        return answer;
    }

    private String basketPriceText(Session session, JsonNode basket, int uses) {
        ObjectNode club = session.club();
        if (basket.isMissingNode() || basket.isNull() || club.get("basket_sizes").isEmpty()) {
            return uses + (uses == 1 ? " use" : " uses") + " per code";
        }
        for (JsonNode size : club.get("basket_sizes")) {
            if (size.get("price").asInt() == basket.path("price").asInt(-1)
                    && size.get("number_of_balls").asInt() == basket.path("number_of_balls").asInt(-1)) {
                return size.get("number_of_balls").asInt() + " balls - " + size.get("price").asInt() + " " + club.get("currency").asText();
            }
        }
        throw new ApiException(400, "Unknown basket: " + basket);
    }

    private ObjectNode sendSms(Session session, JsonNode body) {
        String phone = text(body, "phone").replace(" ", "");
        String to = body.path("country_code").asText("").trim() + phone;
        ObjectNode answer = printCodes(session, body);
        List<String> codes = new ArrayList<>();
        answer.get("codes").forEach(code -> codes.add(code.asText()));
        LOG.info("SMS to " + to + ": " + session.club().get("club_name").asText() + " - your codes " + String.join(", ", codes)
                + " (" + answer.get("basket_price_text").asText() + "), valid to " + answer.get("valid_to").asText());
        answer.put("sent", true);
        answer.put("to", to);
        return answer;
    }

    // ---- request reading ----

    private JsonNode readBody(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if (bytes.length == 0) {
            return MissingNode.getInstance();
        }
        JsonNode node = mapper.readTree(bytes);
        return node == null ? MissingNode.getInstance() : node;
    }

    private static String text(JsonNode body, String field) {
        JsonNode value = body.path(field);
        if (!value.isTextual() || value.asText().isBlank()) {
            throw new ApiException(400, "Missing " + field);
        }
        return value.asText();
    }

    private static int number(JsonNode body, String field) {
        JsonNode value = body.path(field);
        if (!value.isInt()) {
            throw new ApiException(400, "Missing or invalid " + field);
        }
        return value.asInt();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
        }
        return query;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new ApiException(400, "Badly encoded: " + value);
        }
    }
}
