package bg.dortaren.signer;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

/** JSON през Gson: обекти на заявките и отговорите. */
final class Json {

    static final Gson GSON = new Gson();

    /** Anything that is not exactly one JSON object. */
    static final class ParseError extends Exception {
        ParseError(Throwable cause) {
            super(cause);
        }
    }

    /** Keys and values in turn, kept in the order given. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * The reader stays strict, and after the object only the end of the text may follow. Arrays
     * come as List, numbers as Double.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text) throws ParseError {
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            Object value = GSON.getAdapter(Object.class).read(reader);
            if (value instanceof Map && reader.peek() == JsonToken.END_DOCUMENT) {
                return (Map<String, Object>) value;
            }
        } catch (IOException | RuntimeException e) {
            throw new ParseError(e);
        }
        throw new ParseError(null);
    }

    static String write(Object value) {
        return GSON.toJson(value);
    }
}
