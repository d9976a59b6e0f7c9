/*
 * Supplies shared Jackson mappers in three setups and builds strict mappers with custom read
 * limits. Strict mappers reject objects that repeat a field name and reject input that has more
 * tokens after the first value. The canonical mapper writes Map entries sorted by key, and the
 * standard mapper uses Jackson defaults. The shared instances are created once when the class
 * loads and handed out as they are, so any change made to them affects every caller.
 */
package dev.calnolix.runtime.json;

import dev.calnolix.agent.shaded.jackson.core.JsonFactory;
import dev.calnolix.agent.shaded.jackson.core.JsonParser;
import dev.calnolix.agent.shaded.jackson.core.StreamReadConstraints;
import dev.calnolix.agent.shaded.jackson.core.StreamReadFeature;
import dev.calnolix.agent.shaded.jackson.databind.DeserializationFeature;
import dev.calnolix.agent.shaded.jackson.databind.ObjectMapper;
import dev.calnolix.agent.shaded.jackson.databind.SerializationFeature;

import java.util.Objects;

/** Runtime-owned Jackson mappers for public
 * Calnolix surfaces. */
public final class RuntimeJson {
    /**
     * Built through the same `configureStrict` path as `strict(constraints)`; the only difference
     * is the factory's default read constraints.
     */
    private static final ObjectMapper STRICT = configureStrict(
            new ObjectMapper(strictFactory()));
    /**
     * Sorting applies only to Map keys, so a map {"b":1,"a":2} is written as {"a":2,"b":1}; this
     * factory has no duplicate detection.
     */
    private static final ObjectMapper CANONICAL = new ObjectMapper(
            new JsonFactory())
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
    private static final ObjectMapper STANDARD = new ObjectMapper();

    private RuntimeJson() {
    }

    public static ObjectMapper standard() {
        return STANDARD;
    }

    public static ObjectMapper strict() {
        return STRICT;
    }

    /**
     * Builds a new mapper on each call, so callers that reuse it must keep their own reference.
     */
    public static ObjectMapper strict(StreamReadConstraints constraints) {
        return configureStrict(new ObjectMapper(
                strictFactory(constraints)));
    }

    public static ObjectMapper canonical() {
        return CANONICAL;
    }

    /**
     * With duplicate detection, parsing {"a":1,"a":2} throws instead of keeping the last value;
     * each call returns a new factory.
     */
    public static JsonFactory strictFactory() {
        return JsonFactory.builder()
                .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
                .build();
    }

    public static JsonFactory strictFactory(
            StreamReadConstraints constraints) {
        return JsonFactory.builder()
                .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
                .streamReadConstraints(
                        Objects.requireNonNull(constraints, "constraints"))
                .build();
    }

    /**
     * Changes and returns the given mapper. Auto-close shuts a stream or reader passed to it once
     * parsing ends. Trailing-token failure makes input such as "1 2" fail instead of returning 1.
     */
    private static ObjectMapper configureStrict(ObjectMapper mapper) {
        return mapper
                .enable(JsonParser.Feature.AUTO_CLOSE_SOURCE)
                .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    }
}
