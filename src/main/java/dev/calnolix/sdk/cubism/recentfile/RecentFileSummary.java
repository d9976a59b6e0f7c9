/*
 * Pairs a recent file's session handle with the name the editor shows for it; neither may be null,
 * but an empty name is accepted.
 */
package dev.calnolix.sdk.cubism.recentfile;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * One entry of the editor's recent-file list.
 *
 * @param id session-local handle
 * @param displayName name the editor shows for the file
 */
@CubismEditor
public record RecentFileSummary(RecentFileId id, String displayName) {
    public RecentFileSummary {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
    }
}
