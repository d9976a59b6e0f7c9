/*
 * Immutable node of a raw image's layer tree. Group nodes hold ordered children of the same type,
 * so the records form a recursive tree.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.RawImageId;
import dev.calnolix.sdk.cubism.id.RawLayerId;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * One layer of a raw image's layer tree.
 *
 * @param id layer id, scoped by the owning raw image
 * @param ownerRawImageId raw image the layer belongs to
 * @param entryKind pixel layer or group
 * @param name layer name
 * @param psdLayerId numeric PSD layer id, when the source was a PSD
 * @param children child layers of a group, in order
 */
@CubismEditor(from = "5.0.00")
public record RawLayerDetails(
        RawLayerId id,
        RawImageId ownerRawImageId,
        EntryKind entryKind,
        String name,
        Optional<String> psdLayerId,
        List<RawLayerDetails> children) {

    public enum EntryKind {
        PIXEL,
        GROUP
    }

    public RawLayerDetails {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(ownerRawImageId, "ownerRawImageId");
        Objects.requireNonNull(entryKind, "entryKind");
        Objects.requireNonNull(name, "name");
        // A missing PSD layer id is Optional.empty(), not null.
        Objects.requireNonNull(psdLayerId, "psdLayerId");
        // Children are built before their parent, so copying at each level freezes the whole tree
        // from the bottom up; a null child fails here.
        children = List.copyOf(children);
    }
}
