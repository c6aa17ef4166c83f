/*
 * Turns a member JSON object into a Member for Jackson, reading the whole object as a tree and
 * taking optional fields through the ShopObjectDeserializer helpers. member_id and golf_id are
 * required; every other field falls back to an empty string or zero.
 */
package com.vellanex.drivingrange.shop.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.vellanex.drivingrange.shop.Member;

import java.io.IOException;

public class MemberDeserializer extends ShopObjectDeserializer<Member> {

    private MemberDeserializer(Class<?> vc) {
        super(vc);
    }

    MemberDeserializer() {
        this(null);
    }

    @Override
    public Member deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        if(isJsonInvalid(node)) {
            throw new IOException("Invalid json: " + node.toString());
        }
        // Every occurrence of "Unknown" is removed from the first name, so "Unknown" becomes ""
        // and "UnknownAnna" becomes "Anna"; the last name is kept as sent.
        return new Member(node.get("member_id").asInt(),
                          node.get("golf_id").asText(),
                          getString(node, "first_name", "").replace("Unknown", ""),
                          getString(node, "last_name", ""),
                          getString(node, "email", ""),
                          getString(node, "nfc_card_number", ""),
                          getInt(node, "amount_left", 0),
                          getInt(node, "bonus_amount_left", 0),
                          getInt(node, "baskets_left", 0));
    }

    private boolean isJsonInvalid(JsonNode node) {
        return node.get("member_id") == null || node.get("golf_id") == null ;
    }
}
