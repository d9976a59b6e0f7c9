/*
 * Exposes the latest work-time observation through snapshot(), and isAvailable tells a real
 * service from the shared unavailable singleton. That singleton throws from snapshot() instead of
 * returning an empty snapshot, so callers check isAvailable first.
 */
package dev.calnolix.sdk.cubism.worktime;

import dev.calnolix.sdk.CubismEditor;

/** Foreground editing time per project. */
@CubismEditor
public interface ProjectWorkTimeService {

    /** Returns the latest observation. */
    ProjectWorkTimeSnapshot snapshot();

    default boolean isAvailable() {
        return true;
    }

    static ProjectWorkTimeService unavailable() {
        return Unavailable.INSTANCE;
    }

    enum Unavailable implements ProjectWorkTimeService {
        INSTANCE;

        @Override
        public ProjectWorkTimeSnapshot snapshot() {
            throw new UnsupportedOperationException("project work-time service is not available");
        }

        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
