/*
 * Pairs a child kind with the child's id kept as a plain string; the two factories unwrap a typed
 * group or parameter id into that string.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ParameterGroupId;
import dev.calnolix.sdk.cubism.id.ParameterId;

import java.util.Objects;

/** Immutable child reference stored by a host parameter group. */
@CubismEditor
public record ParameterGroupChild(Kind kind, String id) {
    public enum Kind {
        GROUP, PARAMETER;
    }

    public ParameterGroupChild {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(id, "id");
        // Both factories pass through this check, so an id value that is empty or only whitespace
        // fails with IllegalArgumentException.
        if (id.isBlank())
            throw new IllegalArgumentException("id must not be blank");
    }

    public static ParameterGroupChild group(ParameterGroupId id) {
        return new ParameterGroupChild(Kind.GROUP, Objects.requireNonNull(id, "id").value());
    }

    public static ParameterGroupChild parameter(ParameterId id) {
        return new ParameterGroupChild(Kind.PARAMETER, Objects.requireNonNull(id, "id").value());
    }
}
