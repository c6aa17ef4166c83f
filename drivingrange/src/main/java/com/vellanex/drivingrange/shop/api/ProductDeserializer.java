/*
 * Turns a product JSON object into a Product for Jackson. id, guid, name, price and extra_amount
 * are checked before anything is built, and a missing one raises an IOException that carries the
 * JSON text. portal_sale is optional and defaults to an empty string.
 */
package com.vellanex.drivingrange.shop.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.vellanex.drivingrange.shop.Product;

import java.io.IOException;

public class ProductDeserializer extends ShopObjectDeserializer<Product> {

    ProductDeserializer(Class<?> vc) {
        super(vc);
    }

    public ProductDeserializer() {
        this(null);
    }

    @Override
    public Product deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        if(isJsonInvalid(node)) {
            throw new IOException("Invalid json: " + node.toString());
        }
        // The numbers are read with asInt, so a text value "25" converts to 25 and non-numeric
        // text becomes 0.
        return new Product(node.get("id").asInt(),
                           getString(node, "guid", ""),
                           getString(node, "name", ""),
                           node.get("price").asInt(),
                           node.get("extra_amount").asInt(),
                           node.get("vat").asInt(),
                           getString(node, "portal_sale", ""));
    }

    // Returns true when a required field is missing.
    private boolean isJsonInvalid(JsonNode node) {
        return node.get("id") == null ||
                node.get("guid") == null ||
                node.get("name") == null ||
                node.get("price") == null ||
                node.get("extra_amount") == null;
    }
}
