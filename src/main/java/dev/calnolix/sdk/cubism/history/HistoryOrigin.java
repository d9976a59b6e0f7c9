/*
 * Identifies who made a history entry: either a native editor edit, or a plugin authoring
 * operation that carries its plugin id and operation id.
 */
package dev.calnolix.sdk.cubism.history;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;
import java.util.Optional;

/**
 * Who made a history entry.
 *
 * @param kind native editor edit or Calnolix authoring
 * @param pluginId plugin that made a Calnolix entry
 * @param operationId operation id of a Calnolix entry
 */
@CubismEditor(from = "5.0.00")
public record HistoryOrigin(Kind kind, Optional<String> pluginId, Optional<String> operationId) {

    public enum Kind {
        NATIVE,
        CALNOLIX
    }

    /**
     * Kind and ids are not cross-checked, so a NATIVE origin can hold ids. calnolix() is the path
     * that guarantees both ids for CALNOLIX.
     */
    public HistoryOrigin {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(operationId, "operationId");
    }

    /** Origin of an entry a plugin made through an authoring operation. */
    public static HistoryOrigin calnolix(String pluginId, String operationId) {
        // Each id is null-checked before Optional.of, so a null id throws naming the parameter
        // instead of yielding an empty Optional.
        return new HistoryOrigin(Kind.CALNOLIX,
                Optional.of(Objects.requireNonNull(pluginId, "pluginId")),
                Optional.of(Objects.requireNonNull(operationId, "operationId")));
    }
}
