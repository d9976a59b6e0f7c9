/*
 * Three model edit-restriction levels, with ordinals 0, 1 and 2.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/**
 * model の編集制限段階。
 */
@CubismEditor
public enum ModelEditLevel {
    LEVEL_1,
    LEVEL_2,
    LEVEL_3,
}
