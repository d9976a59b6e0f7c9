/*
 * Lists the project file operations (open, create, close) whose completion is reported.
 */
package dev.calnolix.sdk.cubism;

import dev.calnolix.sdk.CubismEditor;

/** Project file operation whose completion the runtime observes. */
@CubismEditor
public enum ProjectFileOperationType {
    OPEN,
    CREATE,
    CLOSE
}
