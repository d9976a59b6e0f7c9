/*
 * Four side directions, top, right, bottom and left, for a Yure root.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

@CubismEditor
public enum YureRootDirection {
    TOP,
    RIGHT,
    BOTTOM,
    LEFT
}
