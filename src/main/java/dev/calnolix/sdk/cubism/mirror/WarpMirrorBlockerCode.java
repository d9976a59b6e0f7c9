/*
 * Declares eleven fixed code constants, marked with the CubismEditor annotation, carrying no
 * fields or behavior.
 */
package dev.calnolix.sdk.cubism.mirror;

import dev.calnolix.sdk.CubismEditor;

@CubismEditor
public enum WarpMirrorBlockerCode {
    UNAVAILABLE,
    TARGET_MISSING,
    TARGET_LOCKED,
    DESCENDANT_LOCKED,
    GLUE_PRESENT,
    NON_STORED_KEYFORM,
    DEGENERATE_GEOMETRY,
    NO_PAIR,
    UNSOLVABLE_COMPENSATION,
    WRITE_FAILED,
    STALE_TARGET
}
