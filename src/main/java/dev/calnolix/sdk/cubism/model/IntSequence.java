package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/**
 * `int` 読み取り参照。
 */
@CubismEditor
public interface IntSequence {

    /**
     * 要素数を返す。
     *
     * @return 要素数
     */
    int size();

    /**
     * 指定位置の値を返す。
     *
     * @param index 位置
     * @return 値
     */
    int get(int index);

    /**
     * 要素を持つか判定する。
     *
     * @return 空なら true
     */
    default boolean isEmpty() {
        // This relies only on size(), so implementations need not override it.
        return size() == 0;
    }
}
