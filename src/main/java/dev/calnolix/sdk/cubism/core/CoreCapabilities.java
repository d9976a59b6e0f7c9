/*
 * Tells which Core library features can be used; none() means nothing can be used.
 */
package dev.calnolix.sdk.cubism.core;

import dev.calnolix.sdk.CubismEditor;

/**
 * What the editor's Core library can be used for.
 *
 * @param mocInspection whether {@link MocInspector} works
 */
@CubismEditor
public record CoreCapabilities(boolean mocInspection) {

    /** Capabilities of a missing Core library. */
    public static CoreCapabilities none() {
        // MOC inspection is off, so mocInspector() must not be called.
        return new CoreCapabilities(false);
    }
}
