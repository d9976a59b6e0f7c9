package dev.calnolix.sdk.cubism.recentpreview;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.recentfile.RecentFileId;
import dev.calnolix.sdk.event.CalnolixEvent;

import java.util.Objects;

/** Notifies once per retained recent preview whose cached bytes were actually removed. */
@CubismEditor
public record RecentPreviewDeletedEvent(RecentFileId id) implements CalnolixEvent {

    public RecentPreviewDeletedEvent {
        // A null id is rejected at construction, so listeners always receive a non-null
        // identifier.
        id = Objects.requireNonNull(id, "id");
    }
}
