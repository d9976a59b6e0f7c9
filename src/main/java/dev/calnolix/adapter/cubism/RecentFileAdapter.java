/*
 * Exposes the editor's recent-file id for the open project, with an unavailable factory for hosts
 * without recent files.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.sdk.cubism.recentfile.RecentFileId;

import java.util.Optional;

/** The editor's file identity for the project that is open now. */
public interface RecentFileAdapter {

    boolean available();

    /** The recent-file id of the open project's file; empty when none is open or it is unsaved. */
    Optional<RecentFileId> current();

    /**
     * Always reports false and never returns an id, whatever project is open.
     */
    static RecentFileAdapter unavailable() {
        return new RecentFileAdapter() {
            @Override
            public boolean available() {
                return false;
            }

            @Override
            public Optional<RecentFileId> current() {
                return Optional.empty();
            }
        };
    }
}
