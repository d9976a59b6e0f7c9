/*
 * Names one object an undo entry touched, using a free-form kind string plus an optional id and
 * display name.
 */
package dev.calnolix.sdk.cubism.history;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;
import java.util.Optional;

/**
 * One object a history entry touched.
 *
 * @param kind object kind, for example {@code ART_MESH} or {@code MODEL_IMAGE}
 * @param id object id or GUID, when known
 * @param name display name, when known
 */
@CubismEditor(from = "5.0.00")
public record HistoryTarget(String kind, Optional<String> id, Optional<String> name) {
    /**
     * The kind may be any non-null string, blank included. An unknown id or name is
     * Optional.empty().
     */
    public HistoryTarget {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
    }
}
