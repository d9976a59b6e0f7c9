package dev.calnolix.sdk.cubism.physics;

import dev.calnolix.sdk.CubismEditor;

/**
 * Behaviour a plugin adds to the editor's physics settings window.
 *
 * @param headerSelectAll whether clicking a table header selects the whole column
 * @param reopenRetention whether the window keeps its selection and scroll position when reopened
 */
@CubismEditor(from = "5.0.00")
public record PhysicsEditorContribution(boolean headerSelectAll, boolean reopenRetention) {
}
