/*
 * Lists, finds and creates the model's warp and rotation deformers. Every create method shares the
 * name, part and index arguments of createRotation. The two warp overloads differ: one takes grid
 * dimensions for an identity grid, the other an explicit grid plus an optional parent deformer.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.DeformerId;

import java.util.List;
import java.util.Optional;

/** The warp and rotation deformers of a model. */
@CubismEditor
public interface Deformers {

    /**
     * Returns warp and rotation deformers together as Deformer views.
     */
    List<Deformer> all();

    Deformer find(DeformerId id);

    /**
     * Creates a rotation deformer.
     *
     * @param name display name
     * @param part owning part; null for the root part
     * @param index position in the part; -1 appends
     */
    RotationDeformer createRotation(String name, Part part, int index);

    /** Creates a warp deformer with a {@code rows x columns} identity grid. */
    WarpDeformer createWarp(String name, Part part, int index, int rows, int columns);

    /** Creates a warp deformer with the given grid, nested in {@code parent} when present. */
    @CubismEditor(from = "5.0.00")
    WarpDeformer createWarp(String name, Part part, int index, Optional<DeformerId> parent, WarpGrid grid);
}
