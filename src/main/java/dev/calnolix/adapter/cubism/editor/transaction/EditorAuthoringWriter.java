/*
 * Single entry point that carries out one built authoring write.
 */
package dev.calnolix.adapter.cubism.editor.transaction;

public interface EditorAuthoringWriter {
    void apply(EditorAuthoringWrite write);
}
