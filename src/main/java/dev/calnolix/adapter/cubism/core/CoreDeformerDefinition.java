/*
 * Describes a deformer by id, parent deformer index and parameter indices. A blank id or a parent
 * below -1 throws, and the parameters are copied immutably.
 */
package dev.calnolix.adapter.cubism.core;

import java.util.List;
import java.util.Objects;

record CoreDeformerDefinition(String id, int parentDeformerIndex, List<Integer> parameters) {
    CoreDeformerDefinition {
        Objects.requireNonNull(id, "id");
        parameters = List.copyOf(parameters);
        if (id.isBlank() || parentDeformerIndex < -1) {
            throw new IllegalArgumentException("invalid Core Deformer definition");
        }
    }
}
