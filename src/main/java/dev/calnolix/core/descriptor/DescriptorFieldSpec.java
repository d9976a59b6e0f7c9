package dev.calnolix.core.descriptor;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;

import java.util.Objects;

/**
 * One descriptor top-level key bound to its minimum schema version, its required-presence shape,
 * and the reader that lifts it onto the builder.
 */
final class DescriptorFieldSpec {

    /**
     * How a key must be present in a well-formed descriptor.
     */
    enum Presence {
        /** May be absent. */
        OPTIONAL,
        /** Required {@code string}. */
        REQUIRED_STRING,
        /** Required {@code array}. */
        REQUIRED_ARRAY,
        /** Required {@code object}. */
        REQUIRED_OBJECT,
        /** Required, but not covered by the presence sweep. */
        REQUIRED_INLINE
    }

    /** Lifts one raw key onto the builder, reporting a malformed value into {@code findings}. */
    @FunctionalInterface
    interface Reader {
        void read(JsonNode value, DescriptorBuilder builder, Findings findings);
    }

    private final String name;
    private final int sinceVersion;
    private final Presence presence;
    private final Reader reader;

    /**
     * sinceVersion is not range-checked. The name, presence and reader must be non-null.
     */
    DescriptorFieldSpec(String name, int sinceVersion, Presence presence, Reader reader) {
        this.name = Objects.requireNonNull(name, "name");
        this.sinceVersion = sinceVersion;
        this.presence = Objects.requireNonNull(presence, "presence");
        this.reader = Objects.requireNonNull(reader, "reader");
    }

    String name() { return name; }

    /** The schema version the key first appears at. */
    int sinceVersion() { return sinceVersion; }

    Presence presence() { return presence; }

    /**
     * Whether the key's presence is checked by the required-key sweep; {@code OPTIONAL} and
     * {@code REQUIRED_INLINE} keys are not.
     */
    boolean swept() {
        // A new Presence constant is not swept unless it is added here.
        return presence == Presence.REQUIRED_STRING
                || presence == Presence.REQUIRED_ARRAY
                || presence == Presence.REQUIRED_OBJECT;
    }

    Reader reader() { return reader; }
}
