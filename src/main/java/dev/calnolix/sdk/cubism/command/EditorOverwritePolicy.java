package dev.calnolix.sdk.cubism.command;

import dev.calnolix.sdk.CubismEditor;

/**
 * Describes how an output path should treat existing files.
 */
@CubismEditor
public enum EditorOverwritePolicy {
    REJECT_EXISTING,
    REPLACE_EXISTING
}
