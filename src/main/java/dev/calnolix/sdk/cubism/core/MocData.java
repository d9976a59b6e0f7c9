/*
 * Wraps non-empty MOC3 bytes. Data is copied both when it comes in and when it goes out, so
 * neither the caller nor the Core library can change what another holder sees.
 */
package dev.calnolix.sdk.cubism.core;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** Immutable MOC3 bytes handed to the Core library. */
@CubismEditor
public final class MocData {
    private final byte[] bytes;

    /**
     * This does not copy, so the only caller, copyOf, passes an array it has just cloned.
     */
    private MocData(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Copies {@code bytes}, so later changes to the caller's array do not reach the Core library. */
    public static MocData copyOf(byte[] bytes) {
        // A null array throws NullPointerException and an empty one throws
        // IllegalArgumentException; both happen before any copy.
        if (Objects.requireNonNull(bytes, "bytes").length == 0) {
            throw new IllegalArgumentException("MOC3 data must not be empty");
        }
        return new MocData(bytes.clone());
    }

    /** Returns a copy of the bytes. */
    public byte[] bytes() {
        // Each call returns a new clone, so changing the returned array does not change this
        // object.
        return bytes.clone();
    }

    public int size() {
        return bytes.length;
    }
}
