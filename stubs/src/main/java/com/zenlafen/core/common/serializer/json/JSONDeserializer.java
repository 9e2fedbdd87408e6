// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.serializer.json;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Parses JSON to Maps (mutable), Lists, Strings, Booleans, null and numbers (Integer when it fits, else Long;
 * Double for fractions). Accepts single quotes and unquoted field names. Throws on bad JSON.
 */
public class JSONDeserializer {

    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
    }

    public JSONDeserializer() {
    }

    public Object deserialize(String json) throws IOException {
        JsonParser parser = mapper.getJsonFactory().createJsonParser(json);
        try {
            if (parser.nextToken() == null) {
                throw new JsonParseException("No JSON content", parser.getCurrentLocation());
            }
            Object result = mapper.readValue(parser, Object.class);
            if (parser.nextToken() != null) {
                throw new JsonParseException("Unexpected content after the JSON value", parser.getCurrentLocation());
            }
            return result;
        } finally {
            parser.close();
        }
    }
}
