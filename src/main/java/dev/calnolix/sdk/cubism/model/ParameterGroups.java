/*
 * Declares the parameter tree of a model. It covers listing and lookup, access to the root, adding
 * groups under the root, removing groups, and moving parameters between groups, either appended or
 * at an index.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ParameterGroupId;
import dev.calnolix.sdk.cubism.id.ParameterId;

import java.util.List;

/** The parameter tree of a model. */
@CubismEditor
public interface ParameterGroups {

    /** Returns every group, the root first. */
    List<ParameterGroup> all();

    /**
     * The root is the group whose parentId is empty.
     */
    ParameterGroup root();

    ParameterGroup find(ParameterGroupId id);

    /** Adds a group under the root. */
    ParameterGroup addGroup(String name);

    void removeGroup(ParameterGroupId id);

    /** Moves a parameter to the end of a group. */
    void moveParameter(ParameterId parameter, ParameterGroupId group);

    /** Moves a parameter into a group at a position. */
    void moveParameter(ParameterId parameter, ParameterGroupId group, int index);
}
