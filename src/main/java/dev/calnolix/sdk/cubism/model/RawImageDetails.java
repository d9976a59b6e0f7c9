/*
 * Immutable description of one raw image: its handle, source kind, replacement flag, recorded
 * times, visibility and top-level layer tree. Times stay as the editor's strings, and this record
 * does not parse them.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.RawImageId;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A raw image with its source facts and layer tree.
 *
 * @param id raw image id
 * @param rawImage the raw image
 * @param sourceKind what the image was imported from, as far as verified
 * @param replaced whether the image was replaced since import
 * @param importedAt import time as the editor records it
 * @param sourceModifiedAt modification time of the source file as the editor records it
 * @param projectTreeVisible whether the project tree shows the image
 * @param layers top-level layers, in order
 */
@CubismEditor(from = "5.0.00")
public record RawImageDetails(
        RawImageId id,
        RawTexture rawImage,
        SourceKind sourceKind,
        boolean replaced,
        Optional<String> importedAt,
        Optional<String> sourceModifiedAt,
        Optional<Boolean> projectTreeVisible,
        List<RawLayerDetails> layers) {

    /**
     * Only PSD is told apart; any other source, or one that could not be verified, is UNKNOWN.
     */
    public enum SourceKind {
        PSD,
        UNKNOWN
    }

    public RawImageDetails {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(rawImage, "rawImage");
        Objects.requireNonNull(sourceKind, "sourceKind");
        // Each Optional must be non-null; a missing time or visibility is empty.
        Objects.requireNonNull(importedAt, "importedAt");
        Objects.requireNonNull(sourceModifiedAt, "sourceModifiedAt");
        Objects.requireNonNull(projectTreeVisible, "projectTreeVisible");
        // The copy freezes the top-level list; nested children are frozen by the RawLayerDetails
        // constructor.
        layers = List.copyOf(layers);
    }
}
