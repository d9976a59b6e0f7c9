/*
 * Inspects MocData with the Core library and returns its version and consistency check result.
 */
package dev.calnolix.sdk.cubism.core;

import dev.calnolix.sdk.CubismEditor;

/** Inspects MOC3 data with the editor's Core library. */
@CubismEditor
public interface MocInspector {

    MocInfo inspect(MocData moc);
}
