/*
 * Declares the part tree of a model: listing, lookup, and creating one part under a parent given
 * by handle or id, or several parts under one parent.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

/** The parts of a model. */
@CubismEditor
public interface Parts {

    List<Part> all();

    Part find(PartId id);

    /**
     * Creates a part.
     *
     * @param name display name
     * @param parent parent part, by handle or id; null for the root
     * @param index position among the parent's children; -1 appends
     */
    Part create(String name, PartRef parent, int index);

    /** Creates several parts under one parent, in the order of the names. */
    @CubismEditor(from = "5.0.00")
    List<Part> createMany(List<String> names, Part parent);
}
