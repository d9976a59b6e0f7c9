/*
 * Checks that Json writes maps compactly in insertion order, keeps null values, and parses its own
 * text and bytes back to equal maps. parseObject accepts only a single object and rejects
 * duplicate keys, trailing content and truncated input.
 */
package dev.calnolix.sdk.json;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JsonTest {

    @Test
    void objectsRoundTripCompactlyInDocumentOrder() {
        // A LinkedHashMap keeps insertion order and allows the null value, which Map.of would
        // reject.
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("z", List.of(1, 2.5, "x"));
        value.put("a", Map.of("ok", true));
        value.put("none", null);
        String text = Json.stringify(value);
        assertEquals("{\"z\":[1,2.5,\"x\"],\"a\":{\"ok\":true},\"none\":null}", text);
        // Equality holds only if parsing returns Integer 1 and Double 2.5, since map and list
        // equality compare element types too.
        assertEquals(value, Json.parseObject(text));
        // bytes must equal the UTF-8 encoding of stringify's text.
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), Json.bytes(value));
        assertEquals(List.of("z", "a", "none"), List.copyOf(Json.parseObject(Json.bytes(value)).keySet()));
    }

    @Test
    void nonObjectsDuplicatesAndTrailingContentAreRejected() {
        for (String bad : List.of("[1]", "null", "\"x\"", "{\"a\":1,\"a\":2}", "{} {}", "{")) {
            // bad is the failure message, so a failing case names its input.
            assertThrows(IllegalArgumentException.class, () -> Json.parseObject(bad), bad);
        }
    }
}
