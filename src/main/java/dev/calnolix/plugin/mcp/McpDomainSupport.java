/*
 * Static helpers shared by the MCP domain handlers. They compare the five scope keys of two
 * binding maps, measure JSON size in UTF-8 bytes, and validate raw argument values as text, finite
 * numbers or exact ints, throwing IllegalArgumentException on rejection. envelope wraps an output
 * map into the MCP result form, with text content, structured content and an error flag.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.json.Json;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class McpDomainSupport {
    private static final List<String> SCOPE_KEYS = List.of("documentId", "modelId", "historyGeneration",
            "historyDocumentBinding", "historyManagerBinding");

    private McpDomainSupport() {
    }

    /**
     * Two scopes match when every one of the five keys has equal values. Objects.equals treats a
     * missing key and a null value alike, so both maps lacking modelId still match.
     */
    static boolean sameScope(Map<String, Object> a, Map<String, Object> b) {
        return SCOPE_KEYS.stream().allMatch(key -> Objects.equals(a.get(key), b.get(key)));
    }

    /**
     * Counts encoded bytes, not characters: a one-character string "é" takes two bytes plus the
     * JSON quotes.
     */
    static int bytes(Map<String, ?> value) {
        return Json.stringify(value).getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Rejects non-strings, blank strings, strings longer than max UTF-16 units, and any ISO
     * control character, including tab and newline.
     */
    static String text(Object raw, int max) {
        if (raw instanceof String s && !s.isBlank() && s.length() <= max
                && s.chars().noneMatch(Character::isISOControl)) {
            return s;
        }
        throw new IllegalArgumentException();
    }

    static double number(Object raw) {
        // NaN and infinities are rejected, and any finite Number is widened to double.
        if (raw instanceof Number value && Double.isFinite(value.doubleValue())) {
            return value.doubleValue();
        }
        throw new IllegalArgumentException();
    }

    static int integer(Object raw) {
        if (raw instanceof Number number) {
            try {
                // Parsing toString through BigDecimal accepts 3.0 as 3 but rejects 3.5 or
                // 2147483648 with ArithmeticException. A Double NaN makes BigDecimal throw
                // NumberFormatException, which is itself an IllegalArgumentException.
                return new BigDecimal(number.toString()).intValueExact();
            } catch (ArithmeticException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * The text item carries the same JSON as structuredContent. isError is true unless the
     * encodable copy has ok exactly Boolean.TRUE, so a missing ok also counts as an error.
     */
    static Map<String, Object> envelope(Map<String, Object> output) {
        Map<String, Object> safe = McpJsonSupport.encodable(output);
        return McpSchemas.immutableMap(McpSchemas.entry("content", List.of(McpSchemas.immutableMap(
                        McpSchemas.entry("type", "text"), McpSchemas.entry("text", Json.stringify(safe))))),
                McpSchemas.entry("structuredContent", safe),
                McpSchemas.entry("isError", !Boolean.TRUE.equals(safe.get("ok"))));
    }
}
