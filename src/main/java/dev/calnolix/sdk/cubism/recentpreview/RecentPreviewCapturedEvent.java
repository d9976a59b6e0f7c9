/*
 * Event naming the recent file whose preview was captured and kept; a null id throws
 * NullPointerException.
 */
package dev.calnolix.sdk.cubism.recentpreview;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.recentfile.RecentFileId;
import dev.calnolix.sdk.event.CalnolixEvent;

import java.util.Objects;

/** Notifies once per recent preview that was captured and retained. */
@CubismEditor
public record RecentPreviewCapturedEvent(RecentFileId id) implements CalnolixEvent {

    public RecentPreviewCapturedEvent {
        id = Objects.requireNonNull(id, "id");
    }
}
