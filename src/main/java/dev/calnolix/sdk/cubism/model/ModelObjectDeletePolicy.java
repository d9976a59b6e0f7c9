package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/**
 * 参照関係を持つモデル構造の削除方針。
 */
@CubismEditor
public enum ModelObjectDeletePolicy {
    /**
     * 参照関係を持つobjectの削除を拒否する。
     */
    REJECT_REFERENCED,

    /**
     * 参照関係を持つobjectを連鎖的に削除する。
     */
    CASCADE,
}
