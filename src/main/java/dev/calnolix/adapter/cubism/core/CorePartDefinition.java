/*
 * Describes a part by id, opacity and parent index. A blank id, a non-finite opacity or a parent
 * below -1 throws IllegalArgumentException.
 */
package dev.calnolix.adapter.cubism.core;

import java.util.Objects;

record CorePartDefinition(String id, float opacity, int parentIndex) {
    CorePartDefinition {
        Objects.requireNonNull(id, "id");
        if (id.isBlank() || !Float.isFinite(opacity) || parentIndex < -1) {
            throw new IllegalArgumentException("invalid Core Part definition");
        }
    }
}
