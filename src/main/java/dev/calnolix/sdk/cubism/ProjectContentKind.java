/*
 * Lists the two kinds of content, model and animation, that projects and documents are tagged
 * with.
 */
package dev.calnolix.sdk.cubism;

import dev.calnolix.sdk.CubismEditor;

/** Kind of a project content or document. */
@CubismEditor
public enum ProjectContentKind {
    MODEL,
    ANIMATION
}
