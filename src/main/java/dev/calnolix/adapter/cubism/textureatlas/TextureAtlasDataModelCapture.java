package dev.calnolix.adapter.cubism.textureatlas;

import java.util.Optional;

/** Captures the host's texture-atlas data model of the open document. */
@FunctionalInterface
public interface TextureAtlasDataModelCapture {

    /** Empty when the open document has no texture atlas to capture. */
    Optional<TextureAtlasAuthoringState> capture();
}
