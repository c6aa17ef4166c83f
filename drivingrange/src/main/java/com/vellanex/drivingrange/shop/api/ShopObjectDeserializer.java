/*
 * Shared base for the shop deserializers that read a JSON tree, with lookups that fall back to a
 * default when a key is absent.
 */
package com.vellanex.drivingrange.shop.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

public abstract class ShopObjectDeserializer<T> extends StdDeserializer<T> {

    protected ShopObjectDeserializer(Class<?> vc) {
        super(vc);
    }

    int getInt(JsonNode node, String key, int def) {
        // has() is true for an explicit JSON null, which gives 0 here and the text "null" in
        // getString.
        if (node.has(key)) {
            return node.get(key).asInt();
        }
        return def;
    }

    String getString(JsonNode node, String key, String def) {
        if (node.has(key)) {
            return node.get(key).asText();
        }
        return def;
    }
}
