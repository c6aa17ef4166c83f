/*
 * Builds a User from a login JSON object, turning each entry of basket_sizes into a Basket and
 * reading the club and user details through the ShopObjectDeserializer helpers. The type string is
 * mapped by UserType.fromString. Missing basket fields default to 0 or false rather than failing.
 */
package com.vellanex.drivingrange.shop.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.vellanex.drivingrange.shop.Basket;
import com.vellanex.drivingrange.shop.User;
import com.vellanex.drivingrange.shop.UserType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class UserDeserializer extends ShopObjectDeserializer<User>{

    UserDeserializer() {
        this(null);
    }

    private UserDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public User deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {

        JsonNode node = jsonParser.getCodec().readTree(jsonParser);

        // Unlike the optional fields, basket_sizes, session_id and club_id are read with get and
        // no default, so the JSON has to contain them.
        JsonNode basketsJson = node.get("basket_sizes");

        List<Basket> baskets = new ArrayList<>();

        // Basket ids come from position, starting at 1, not from the JSON: the third entry gets id
        // 3. An AtomicInteger is used because the lambda can only capture effectively final
        // variables.
        AtomicInteger index = new AtomicInteger(1);

        basketsJson.iterator().forEachRemaining(basket ->
                baskets.add(new Basket(index.getAndIncrement(),
                                       getBasketPrice(basket),
                                       getBasketNumberOfBalls(basket),
                                       isBasketDefault(basket))));

        return new User(node.get("session_id").asText(),
                        node.get("club_id").asInt(),
                        getString(node, "club_name", ""),
                        getString(node, "club_address", ""),
                        getString(node, "postal_code", ""),
                        getString(node, "city", ""),
                        getString(node, "country_code", ""),
                        getString(node, "username",""),
                        UserType.fromString(getString(node, "type", "")),
                        baskets);
    }

    private int getBasketPrice(JsonNode node) {
        if(node.get("price") == null) {
            return 0;
        }
        // asInt(0) gives 0 when the price text cannot be parsed, e.g. "abc", just as a missing
        // price does.
        return node.get("price").asInt(0);
    }

    private int getBasketNumberOfBalls(JsonNode node) {
        if(node.get("number_of_balls") == null) {
            return 0;
        }
        return node.get("number_of_balls").asInt();
    }

    private boolean isBasketDefault(JsonNode node) {
        if(node.get("is_default") != null) {
            // A JSON true, or the text "true", gives true; any value that is not boolean-like
            // falls back to false.
            return node.get("is_default").asBoolean(false);
        }
        return false;
    }
}
