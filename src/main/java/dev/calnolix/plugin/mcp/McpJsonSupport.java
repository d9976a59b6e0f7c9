/*
 * Converts a map of tool output into a tree of plain JSON values. map() walks each entry and sends
 * every value through value(); value() recurses back into map() for nested maps and into itself
 * for list elements. Each level is a fresh LinkedHashMap or ArrayList wrapped unmodifiable, so the
 * result keeps the source map's iteration order and no container of the input is reused.
 */
package dev.calnolix.plugin.mcp;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Turns tool output into values JSON can carry exactly: string-keyed ordered maps, lists, strings,
 * booleans, finite numbers and null.
 */
final class McpJsonSupport {
    private McpJsonSupport() {
    }

    /**
     * Deep, unmodifiable copy. Non-finite floating-point numbers become null (JSON has no NaN),
     * enums their names, arrays and collections lists, Optional its value or null, characters
     * strings, and any other object its string form.
     */
    static Map<String, Object> encodable(Map<String, ?> value) {
        return map(value);
    }

    private static Map<String, Object> map(Map<?, ?> value) {
        var out = new LinkedHashMap<String, Object>();
        for (var entry : value.entrySet()) {
            // Any key that is not a String, including a null key, aborts the whole conversion
            // instead of being turned into text.
            if (!(entry.getKey() instanceof String key)) {
                throw new IllegalArgumentException("JSON object keys must be strings");
            }
            out.put(key, value(entry.getValue()));
        }
        return Collections.unmodifiableMap(out);
    }

    private static Object value(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        // Only Double and Float can hold NaN or an infinity. For example, Double.NaN or 1.0f/0
        // becomes null, while 2.5 is returned as the same boxed object.
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return Double.isFinite(number) ? value : null;
        }
        // Integers, longs, BigDecimal and any other Number pass through untouched.
        if (value instanceof Number) {
            return value;
        }
        // Nested maps go through the same key check, so a non-String key at any depth fails the
        // top-level call.
        if (value instanceof Map<?, ?> map) {
            return map(map);
        }
        if (value instanceof Collection<?> items) {
            var out = new ArrayList<Object>(items.size());
            for (var item : items) {
                out.add(value(item));
            }
            return Collections.unmodifiableList(out);
        }
        // Primitive arrays are handled too, because Array.get boxes each element. For example, an
        // int[] of {1, 2} becomes the list [1, 2].
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            var out = new ArrayList<Object>(length);
            for (int index = 0; index < length; index++) {
                out.add(value(Array.get(value, index)));
            }
            return Collections.unmodifiableList(out);
        }
        // name() is used rather than toString(), so an enum that overrides toString still encodes
        // as its constant name.
        if (value instanceof Enum<?> constant) {
            return constant.name();
        }
        if (value instanceof Character character) {
            return character.toString();
        }
        // An empty Optional yields null. A present value is converted recursively, so
        // Optional.of(Double.NaN) also ends up as null.
        if (value instanceof Optional<?> optional) {
            return value(optional.orElse(null));
        }
        // Anything else collapses to its toString text, and none of its structure is kept.
        return String.valueOf(value);
    }
}
