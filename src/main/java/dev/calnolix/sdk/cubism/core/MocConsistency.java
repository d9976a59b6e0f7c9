package dev.calnolix.sdk.cubism.core;

import dev.calnolix.sdk.CubismEditor;

/** Result of the Core library's MOC3 consistency check. */
@CubismEditor
public enum MocConsistency {
    /** The check passed. */
    CONSISTENT,
    /** The check found the data broken. */
    INCONSISTENT,
    /** The check could not run. */
    UNKNOWN
}
