/*
 * Validated request that names the kind and display name of one model object to create.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * Request to create one model object.
 *
 * @param kind kind of object
 * @param name display name
 */
@CubismEditor
public record ModelObjectCreateRequest(ModelObjectKind kind, String name) {
    /** Rejects a blank name. */
    public ModelObjectCreateRequest {
        Objects.requireNonNull(kind, "kind");
        // requireNonNull returns its argument, so one expression checks both cases: null throws
        // NullPointerException, and a name such as "  " throws IllegalArgumentException.
        if (Objects.requireNonNull(name, "name").isBlank()) {
            throw new IllegalArgumentException("object name must not be blank");
        }
    }
}
