/*
 * Read handle to one node of the part tree. It is a PartRef whose partId is its own id, so a
 * handle can be passed wherever a part reference is taken.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.Optional;

/** One part of the model tree. */
@CubismEditor
public interface Part extends PartRef {

    PartId id();

    String name();

    boolean visible();

    boolean locked();

    /** Returns the parent part; empty at the root. */
    Optional<PartId> parentId();

    /** Returns the position among the parent's children. */
    int index();

    @Override
    default PartId partId() {
        return id();
    }
}
