/*
 * Builds PrintCodes from a JSON object holding codes, valid_to and basket_price_text. All three
 * keys must be present, or an IOException carrying the JSON text is thrown. It extends
 * StdDeserializer directly, so the shared getString and getInt helpers are not available here.
 */
package com.vellanex.drivingrange.shop.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.vellanex.drivingrange.shop.PrintCodes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrintCodesDeserializer extends StdDeserializer<PrintCodes> {

    PrintCodesDeserializer(Class<?> vc) {
        super(vc);
    }

    public PrintCodesDeserializer() {
        this(null);
    }

    @Override
    public PrintCodes deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        if(!node.has("codes") || !node.has("valid_to") || !node.has("basket_price_text")) {
            throw new IOException("Invalid Json: " + node.toString());
        }
        JsonNode codes = node.get("codes");
        List<String> codesList = new ArrayList<>();
        if(codes != null) {
            // Each element of codes is read as text and appended in order, so ["A1","B2"] gives a
            // two-entry list, and a number element 7 becomes "7".
            codes.iterator().forEachRemaining(element -> {
                String code = element.asText();
                if(code != null) {
                    codesList.add(code);
                }
            });
        }

        return new PrintCodes(codesList, node.get("valid_to").asText(), node.get("basket_price_text").asText());
    }
}
