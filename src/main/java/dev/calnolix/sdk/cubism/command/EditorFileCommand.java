/*
 * Names the file-based editor commands and gives each a dotted command id built from its constant
 * name.
 */
package dev.calnolix.sdk.cubism.command;

import dev.calnolix.sdk.CubismEditor;

import java.util.Locale;

/** Editor commands that read or write a user-chosen file. */
@CubismEditor
public enum EditorFileCommand {
    OPEN,
    SAVE_AS;

    /** Returns the command id, {@code file.open} or {@code file.save.as}. */
    public String id() {
        // SAVE_AS becomes "save_as", then "save.as", then "file.save.as". Locale.ROOT keeps
        // lowercasing the same whatever the default locale is.
        return "file." + this.name().toLowerCase(Locale.ROOT).replace('_', '.');
    }
}
