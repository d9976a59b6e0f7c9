/*
 * Refresh targets a write can request, collected per write through Builder.refresh.
 */
package dev.calnolix.adapter.cubism.editor.transaction;

public enum EditorRefreshRequirement {
    MODEL_INSTANCES,
    PARAMETER_PALETTE,
    PARAMETER_STRUCTURE,
    PROJECT_PALETTE,
    PART_PALETTE,
    DEFORMER_PALETTE,
    INSPECTOR,
    CANVAS,
    MARK_DIRTY
}
