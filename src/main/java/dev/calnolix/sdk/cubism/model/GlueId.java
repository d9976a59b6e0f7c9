/*
 * Wraps a glue's identifier string; as a record it compares by value, so handles with equal
 * strings are equal.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** SDK handle for a glue. */
@CubismEditor({"5.0.00", "5.0.01", "5.0.02", "5.0.03", "5.0.04", "5.0.05", "5.0.06", "5.1.00", "5.1.01", "5.1.02",
        "5.1.03", "5.2.00", "5.2.01", "5.2.02", "5.2.03", "5.3.00", "5.3.01", "5.3.02", "5.3.03", "5.3.04"})
public record GlueId(String value) {
    public GlueId {
        // Null fails here, so value() never returns null.
        value = Objects.requireNonNull(value, "value");
    }
}
