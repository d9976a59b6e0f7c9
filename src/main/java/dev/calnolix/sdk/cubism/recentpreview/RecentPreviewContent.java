/*
 * Holds the label lines a renderer adds to one recent-file preview, copied into an unmodifiable
 * list so later changes by the caller do not show.
 */
package dev.calnolix.sdk.cubism.recentpreview;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

/**
 * Extra labels a renderer adds to one recent-file preview surface.
 *
 * @param labels label lines, in display order
 */
@CubismEditor
public record RecentPreviewContent(List<String> labels) {
    /** Copies the labels; null lists and null labels throw. */
    public RecentPreviewContent {
        labels = List.copyOf(labels);
    }
}
