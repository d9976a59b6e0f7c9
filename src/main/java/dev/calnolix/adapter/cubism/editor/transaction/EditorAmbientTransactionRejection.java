/*
 * Exception thrown when a write is attempted inside an active authoring transaction; the message
 * names the write and tells the caller to move it outside the callback.
 */
package dev.calnolix.adapter.cubism.editor.transaction;

public final class EditorAmbientTransactionRejection extends IllegalStateException {
    public EditorAmbientTransactionRejection(String writeLabel) {
        super(writeLabel
                + " cannot run inside an active authoring transaction: this write cannot join the ambient Undo group, "
                + "and running it would create a detached Undo group outside transaction control. Move this operation "
                + "outside the transaction callback.");
    }
}
