/*
 * Declares the parameters of a model: listing, lookup, and creating one or many parameters from
 * validated ParameterDefinition records.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ParameterGroupId;
import dev.calnolix.sdk.cubism.id.ParameterId;

import java.util.List;
import java.util.Optional;

/** The parameters of a model. */
@CubismEditor
public interface Parameters {

    List<Parameter> all();

    Parameter find(ParameterId id);

    /** Returns the parameter with this id, or empty. */
    default Optional<Parameter> findById(ParameterId id) {
        // Scans all() in order, so the cost grows with the parameter count, and the first equal id
        // wins.
        return all().stream().filter(parameter -> parameter.id().equals(id)).findFirst();
    }

    Parameter create(ParameterDefinition definition);

    /** Creates several parameters at the root of the parameter tree. */
    default List<Parameter> createMany(List<ParameterDefinition> definitions) {
        // An empty group means the root, so this overload only delegates to the two-argument form.
        return createMany(definitions, Optional.empty());
    }

    /** Creates several parameters in one group, or at the root when the group is empty. */
    List<Parameter> createMany(List<ParameterDefinition> definitions, Optional<ParameterGroupId> group);
}
