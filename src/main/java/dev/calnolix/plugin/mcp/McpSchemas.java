/*
 * Assembles JSON Schema objects as nested maps that callers compose. For example,
 * object(Map.of("id", id())) yields a closed object whose single required property is a bounded
 * string of at least one character. linked and immutableMap build ordered maps from entries made
 * by entry and refuse duplicate keys. immutableMap also refuses null values, and object builds its
 * outer map with it.
 */
package dev.calnolix.plugin.mcp;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * JSON Schema fragments shared by the tool contracts, plus small ordered-map builders for tool
 * results. Every schema is an immutable map; callers that add keys copy it first.
 */
final class McpSchemas {
    /** Bound of the opaque identifiers the host hands out (GUIDs, ids, hashes). */
    private static final int ID_CHARS = 4096;
    /**
     * Length bound for shortId(), the identifiers this server issues itself.
     */
    private static final int SHORT_ID_CHARS = 128;

    private McpSchemas() {
    }

    /**
     * A closed object: every listed property is required and no other property is allowed. The
     * required list follows the properties' iteration order.
     */
    static Map<String, Object> object(Map<String, ?> properties) {
        // Copied once, so properties and required come from the same snapshot. For example,
        // properties a then b give required [a, b]. With an unordered input such as Map.of, the
        // order of both follows that map.
        var copy = new LinkedHashMap<String, Object>(properties);
        return immutableMap(entry("type", "object"), entry("properties", Collections.unmodifiableMap(copy)),
                entry("required", List.copyOf(copy.keySet())), entry("additionalProperties", false));
    }

    /** A non-blank string of at most max characters, matching the domains' own text checks. */
    static Map<String, Object> text(int max) {
        // minLength 1 refuses the empty string.
        return text(1, max);
    }

    static Map<String, Object> text(int min, int max) {
        // Map.of defines no key order, so these small schemas may serialize their keys in any
        // order; only object(), linked() and immutableMap() keep order. Map.of also rejects null
        // values.
        return Map.of("type", "string", "minLength", min, "maxLength", max);
    }

    static Map<String, Object> integer(long min, long max) {
        return Map.of("type", "integer", "minimum", min, "maximum", max);
    }

    static Map<String, Object> nonNegativeInteger() {
        // Unlike integer(), this sets no upper bound.
        return Map.of("type", "integer", "minimum", 0);
    }

    static Map<String, Object> numberSchema() {
        return Map.of("type", "number");
    }

    /** An opaque host identifier. */
    static Map<String, Object> id() {
        return text(ID_CHARS);
    }

    /** An identifier issued by this server, such as an operationId or snapshotId. */
    static Map<String, Object> shortId() {
        return text(SHORT_ID_CHARS);
    }

    static Map<String, Object> array(Map<String, ?> items, int minItems, int maxItems) {
        // minItems and maxItems are inclusive. boundedArray allows an empty array, and
        // nonEmptyBoundedArray requires at least one item.
        return Map.of("type", "array", "items", items, "minItems", minItems, "maxItems", maxItems);
    }

    static Map<String, Object> boundedArray(Map<String, ?> items, int maxItems) {
        return array(items, 0, maxItems);
    }

    static Map<String, Object> nonEmptyBoundedArray(Map<String, ?> items, int maxItems) {
        return array(items, 1, maxItems);
    }

    static Map<String, Object> constant(Object value) {
        return Map.of("const", value);
    }

    /** The schema, or JSON null. */
    static Map<String, Object> nullable(Map<String, ?> schema) {
        // oneOf rejects a value that matches both branches, so the wrapped schema should not
        // itself accept null.
        return Map.of("oneOf", List.of(schema, Map.of("type", "null")));
    }

    static Map<String, Object> nullableString() {
        // Uses a type array rather than oneOf, and unlike nullableText it sets no length bound.
        return Map.of("type", List.of("string", "null"));
    }

    /** A bounded identifier-sized string, or JSON null. */
    static Map<String, Object> nullableText() {
        return Map.of("type", List.of("string", "null"), "maxLength", ID_CHARS);
    }

    /** One entry for {@link #linked} or {@link #immutableMap}; the value may be null. */
    static Map.Entry<String, Object> entry(String key, Object value) {
        // SimpleImmutableEntry accepts a null value; linked keeps it and immutableMap rejects it.
        // A null key fails here already.
        return new AbstractMap.SimpleImmutableEntry<>(Objects.requireNonNull(key, "key"), value);
    }

    /** An unmodifiable map in entry order; null values are kept. */
    @SafeVarargs
    static Map<String, Object> linked(Map.Entry<String, ?>... entries) {
        var map = new LinkedHashMap<String, Object>();
        for (var entry : entries) {
            // Checked explicitly because LinkedHashMap.put would silently overwrite the earlier
            // value.
            if (map.containsKey(entry.getKey())) {
                throw new IllegalArgumentException("Duplicate key " + entry.getKey());
            }
            map.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableMap(map);
    }

    /** Like {@link #linked}, but null values are refused. */
    @SafeVarargs
    static Map<String, Object> immutableMap(Map.Entry<String, ?>... entries) {
        for (var entry : entries) {
            // The key serves as the exception message, naming the entry whose value was null.
            Objects.requireNonNull(entry.getValue(), entry.getKey());
        }
        return linked(entries);
    }
}
