/*
 * Reports whether the host exposes the editor's recent-file list; it declares no operations of its
 * own. Hosts without the list hand out the Unavailable constant, whose isAvailable returns false.
 */
package dev.calnolix.sdk.cubism.recentfile;

import dev.calnolix.sdk.CubismEditor;

/** The editor's recent-file list. */
@CubismEditor
public interface RecentFileService {

    /** @return Whether the host exposes this service. */
    default boolean isAvailable() {
        return true;
    }

    /** Returns a service for hosts that do not expose recent files. */
    static RecentFileService unavailable() {
        return Unavailable.INSTANCE;
    }

    /** Immutable unavailable service. */
    enum Unavailable implements RecentFileService {
        /** The unavailable service instance. */
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
