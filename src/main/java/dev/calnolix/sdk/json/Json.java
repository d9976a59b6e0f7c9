/*
 * Static helpers that turn plain Java values into compact JSON text or UTF-8 bytes, and parse JSON
 * whose root must be an object into a Map. Every call fetches the runtime's strict mapper from
 * RuntimeJson. Each Jackson failure is rethrown as IllegalArgumentException with the cause kept.
 * The two parse overloads differ only in input type and share the null-root check.
 */
package dev.calnolix.sdk.json;

import dev.calnolix.agent.shaded.jackson.core.JsonProcessingException;
import dev.calnolix.agent.shaded.jackson.core.type.TypeReference;
import dev.calnolix.agent.shaded.jackson.databind.ObjectMapper;
import dev.calnolix.runtime.json.RuntimeJson;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * Plain JSON for plugins: maps, lists, strings, numbers, booleans and null in and out.
 *
 * <p>Parsing is strict (duplicate keys and trailing content fail) and yields {@code LinkedHashMap}
 * objects, {@code ArrayList} arrays and {@code Integer}/{@code Long}/{@code BigInteger}/{@code Double}
 * numbers. Writing is compact, on one line. Every failure is an unchecked
 * {@link IllegalArgumentException}.
 */
public final class Json {
    /**
     * The anonymous subclass keeps the Map<String, Object> type argument that erasure would drop,
     * so readValue binds the root as a map. The single instance is reused by both parse overloads.
     */
    private static final TypeReference<Map<String, Object>> OBJECT = new TypeReference<>() {
    };

    private Json() {
    }

    /**
     * @param value maps, lists, arrays, strings, numbers, booleans or null
     * @return compact JSON text
     */
    public static String stringify(final Object value) {
        try {
            return mapper().writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // getOriginalMessage leaves out Jackson's location suffix, which keeps the message
            // short. The full exception stays attached as the cause.
            throw new IllegalArgumentException("Value is not JSON-serializable: " + e.getOriginalMessage(), e);
        }
    }

    /**
     * @param value maps, lists, arrays, strings, numbers, booleans or null
     * @return compact JSON as UTF-8 bytes
     */
    public static byte[] bytes(final Object value) {
        try {
            return mapper().writeValueAsBytes(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Value is not JSON-serializable: " + e.getOriginalMessage(), e);
        }
    }

    /**
     * @param json UTF-8 JSON text whose root is an object
     * @return the object, in document order
     */
    public static Map<String, Object> parseObject(final byte[] json) {
        // Checked before parsing, so a null input fails with NullPointerException naming json
        // rather than being reported as invalid JSON.
        Objects.requireNonNull(json, "json");
        try {
            // A root that is an array or a scalar cannot bind to the map type. That failure
            // reaches the catch below together with syntax errors, since JsonProcessingException
            // extends IOException.
            return requireObject(mapper().readValue(json, OBJECT));
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid JSON object: " + e.getMessage(), e);
        }
    }

    /**
     * @param json JSON text whose root is an object
     * @return the object, in document order
     */
    public static Map<String, Object> parseObject(final String json) {
        Objects.requireNonNull(json, "json");
        try {
            return requireObject(mapper().readValue(json, OBJECT));
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid JSON object: " + e.getMessage(), e);
        }
    }

    private static Map<String, Object> requireObject(final Map<String, Object> parsed) {
        // A literal "null" document binds to null rather than failing in Jackson.
        if (parsed == null) {
            throw new IllegalArgumentException("Invalid JSON object: root is null");
        }
        return parsed;
    }

    /**
     * Fetched on every call instead of held in a field, so each call uses whatever
     * RuntimeJson.strict() returns at that time.
     */
    private static ObjectMapper mapper() {
        return RuntimeJson.strict();
    }
}
