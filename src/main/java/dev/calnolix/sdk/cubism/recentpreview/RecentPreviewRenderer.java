package dev.calnolix.sdk.cubism.recentpreview;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.recentfile.RecentFileSummary;

import java.util.Optional;

/** Supplies optional extra preview labels for one recent-file surface. */
@CubismEditor
@FunctionalInterface
public interface RecentPreviewRenderer {

    /** @return Preview label data, or empty to keep the original surface. */
    Optional<RecentPreviewContent> render(RecentFileSummary file);
}
