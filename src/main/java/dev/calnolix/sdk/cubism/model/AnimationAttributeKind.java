/*
 * Declares four attribute kinds, with OTHER beside float, integer and point.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

@CubismEditor
public enum AnimationAttributeKind {
    FLOAT,
    INTEGER,
    POINT,
    OTHER
}
