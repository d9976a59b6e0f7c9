/*
 * Lets a plugin join the editor's Alt-drag symmetric move of warp control points and read back
 * counters about applied weight mirrors. A caller arms an axis with setArmedAxis, joins with
 * participate, and leaves by closing the returned Registration. The count and the last source and
 * counterpart indices describe what happened. The unavailable() singleton throws
 * UnsupportedOperationException from every method except isAvailable, so callers check that first.
 */
package dev.calnolix.sdk.cubism.warp;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.mirror.WarpMirrorDirection;
import dev.calnolix.sdk.plugin.Registration;

import java.util.Optional;

/** Joins the Alt-drag symmetric move of warp control points, and reports what it did. */
@CubismEditor(from = "5.0.00")
public interface WarpAltMirrorParticipation {

    /** Joins the symmetric move until the registration is closed. */
    Registration participate();

    /** Arms the mirror axis the next Alt-drag uses; empty disarms it. */
    void setArmedAxis(Optional<WarpMirrorDirection> axis);

    /** Returns whether the editor's own warp mirror is active. */
    boolean nativeMirrorActive();

    /** Returns how many weight mirrors have been applied. */
    long weightMirrorAppliedCount();

    /** Returns the source point index of the last weight mirror; -1 before the first. */
    int weightMirrorLastSourceIndex();

    /** Returns the counterpart point index of the last weight mirror; -1 before the first. */
    int weightMirrorLastCounterpartIndex();

    /** Only Unavailable returns false. */
    default boolean isAvailable() {
        return true;
    }

    static WarpAltMirrorParticipation unavailable() {
        return Unavailable.INSTANCE;
    }

    /** Shared unavailable service; every call except isAvailable throws. */
    enum Unavailable implements WarpAltMirrorParticipation {
        INSTANCE;

        @Override public boolean isAvailable() { return false; }

        @Override public Registration participate() { throw unavailable(); }

        @Override public void setArmedAxis(Optional<WarpMirrorDirection> axis) { throw unavailable(); }

        @Override public boolean nativeMirrorActive() { throw unavailable(); }

        @Override public long weightMirrorAppliedCount() { throw unavailable(); }

        @Override public int weightMirrorLastSourceIndex() { throw unavailable(); }

        @Override public int weightMirrorLastCounterpartIndex() { throw unavailable(); }

        /**
         * Static interface methods are not inherited, so inside this enum unavailable() resolves
         * to this helper and not to the interface factory. Each call builds a fresh exception, so
         * each throw gets its own stack trace.
         */
        private static UnsupportedOperationException unavailable() {
            return new UnsupportedOperationException("warp alt-mirror participation is not available");
        }
    }
}
