/*
 * Read handle to one node of the parameter tree, with its parent, child groups and child
 * parameters, plus rename. childGroupIds and parameterIds each list one kind only; orderedChildren
 * interleaves both kinds.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ParameterGroupId;
import dev.calnolix.sdk.cubism.id.ParameterId;

import java.util.List;
import java.util.Optional;

/** One group of the parameter tree. */
@CubismEditor
public interface ParameterGroup {

    ParameterGroupId id();

    Optional<String> name();

    /** Returns the parent group; empty for the root. */
    Optional<ParameterGroupId> parentId();

    /** Returns the child groups in order. */
    List<ParameterGroupId> childGroupIds();

    /** Returns the child parameters in order. */
    List<ParameterId> parameterIds();

    /** Returns groups and parameters in their shared display order. */
    List<ParameterGroupChild> orderedChildren();

    void rename(String name);
}
