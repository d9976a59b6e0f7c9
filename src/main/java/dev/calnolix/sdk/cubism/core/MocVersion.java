/*
 * Lists the MOC3 format versions the Core library can report, with UNKNOWN for anything it cannot
 * name.
 */
package dev.calnolix.sdk.cubism.core;

import dev.calnolix.sdk.CubismEditor;

/** MOC3 file format version, as the Core library reports it. */
@CubismEditor
public enum MocVersion {
    UNKNOWN,
    V3_0,
    V3_3,
    V4_0,
    V4_2,
    V5_0,
    V5_3
}
