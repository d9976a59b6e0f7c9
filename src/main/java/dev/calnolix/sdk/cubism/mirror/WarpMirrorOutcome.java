/*
 * Declares four outcome constants with no fields or behavior.
 */
package dev.calnolix.sdk.cubism.mirror;

import dev.calnolix.sdk.CubismEditor;

@CubismEditor
public enum WarpMirrorOutcome {
    APPLIED,
    NO_CHANGE,
    BLOCKED,
    RECOVERY_FAILED
}
