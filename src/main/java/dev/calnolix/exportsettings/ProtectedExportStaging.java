/*
 * Holds only data: two immutable records describing the parameter values and physics settings a
 * staged copy is expected to show, with no logic beyond null checks and list copies.
 */
package dev.calnolix.exportsettings;

import java.util.List;
import java.util.Objects;

/**
 * What the staged (renamed) copy of a model must still show after a protected export rewrote it:
 * each parameter's range, default, repeat flag and keys, and each physics setting under its
 * planned name with its unchanged signature.
 */
final class ProtectedExportStaging {
    private ProtectedExportStaging() {
    }

    /**
     * repeat is a boxed Boolean and is not null-checked, so it may be absent; id is the only
     * component required here.
     */
    record ParameterExpectation(String id, float min, float max, float defaultValue, Boolean repeat,
            List<Float> keys) {
        ParameterExpectation {
            Objects.requireNonNull(id, "id");
            // The keys are copied into an unmodifiable list, so later changes to the caller's list
            // do not reach the expectation; a null list or a null key fails here.
            keys = List.copyOf(keys);
        }
    }

    record PhysicsSettingExpectation(String idToken, String name, List<String> signature) {
        PhysicsSettingExpectation {
            Objects.requireNonNull(idToken, "idToken");
            Objects.requireNonNull(name, "name");
            signature = List.copyOf(signature);
        }
    }
}
