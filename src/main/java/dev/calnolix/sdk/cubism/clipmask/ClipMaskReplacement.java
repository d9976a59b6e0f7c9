/*
 * Describes one clip-mask change for an art mesh. The expected values state what the caller last
 * saw, and the new values state what to set.
 */
package dev.calnolix.sdk.cubism.clipmask;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ArtMeshId;

import java.util.List;
import java.util.Objects;

/**
 * Replaces the clip masks of one art mesh, checked against the values the caller last observed.
 *
 * @param target art mesh whose masks change
 * @param expectedMaskIds masks the caller expects the target to have now
 * @param expectedInverted inversion the caller expects now
 * @param maskIds replacement masks
 * @param inverted replacement inversion
 */
@CubismEditor(from = "5.0.00")
public record ClipMaskReplacement(
        ArtMeshId target,
        List<ArtMeshId> expectedMaskIds,
        boolean expectedInverted,
        List<ArtMeshId> maskIds,
        boolean inverted) {
    /** Copies both lists and rejects an art mesh that masks itself. */
    public ClipMaskReplacement {
        // Only the target is checked directly; List.copyOf throws on null lists or null entries in
        // either list.
        Objects.requireNonNull(target, "target");
        expectedMaskIds = List.copyOf(expectedMaskIds);
        maskIds = List.copyOf(maskIds);
        // This checks ArtMeshId equality in the new masks only. Target A with maskIds [B, A]
        // throws, and [B, C] passes.
        if (maskIds.contains(target)) {
            throw new IllegalArgumentException("an art mesh cannot mask itself");
        }
    }
}
