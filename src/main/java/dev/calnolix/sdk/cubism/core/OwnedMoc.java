/*
 * Owns a MOC3 loaded into Core and reports its version and consistency. It also spawns model
 * instances, and each instance is a separate resource that is closed apart from the moc.
 */
package dev.calnolix.sdk.cubism.core;

import dev.calnolix.sdk.CubismEditor;

/** A MOC3 loaded into the Core library and owned by the caller; close releases it. */
@CubismEditor
public interface OwnedMoc extends AutoCloseable {

    MocVersion version();

    MocConsistency consistency();

    /** Returns the native address of the moc. */
    long nativeHandle();

    /** Creates a model instance of this moc; the caller owns and closes it. */
    OwnedModel instantiateModel();

    /** Releases the native moc. */
    @Override
    void close();
}
