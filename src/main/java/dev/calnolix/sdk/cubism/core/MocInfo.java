/*
 * Pairs the MOC3 format version the Core library reported with its consistency check result;
 * neither may be null.
 */
package dev.calnolix.sdk.cubism.core;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * What the Core library reports about one MOC3.
 *
 * @param version file format version
 * @param consistency consistency check result
 */
@CubismEditor
public record MocInfo(MocVersion version, MocConsistency consistency) {
    public MocInfo {
        Objects.requireNonNull(version, "version");
        Objects.requireNonNull(consistency, "consistency");
    }
}
