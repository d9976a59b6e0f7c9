/*
 * Tells whether a change applied to the object or to one keyform. A keyform is located by its
 * optional form GUID and by the parameter GUIDs whose keys place it.
 */
package dev.calnolix.sdk.cubism.history;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Where a change applied: to the object itself or to one of its keyforms.
 *
 * @param kind object or keyform change
 * @param formGuid GUID of the keyform, for keyform changes
 * @param parameterGuids parameters whose keys locate the keyform
 */
@CubismEditor(from = "5.0.00")
public record HistoryEditContext(Kind kind, Optional<String> formGuid, List<String> parameterGuids) {

    public enum Kind {
        OBJECT,
        KEYFORM
    }

    public HistoryEditContext {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(formGuid, "formGuid");
        // The list is copied immutably, so a null list or element throws. kind and formGuid are
        // not cross-checked.
        parameterGuids = List.copyOf(parameterGuids);
    }
}
