package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ModelImageId;

/**
 * モデルイメージ。
 */
@CubismEditor
public interface ModelImageEntry {

    /**
     * Cubism ModelImage ハンドル
     */
    ModelImageId id();

    /**
     * モデルイメージの名前
     */
    String name();

    /**
     * モデルイメージの横幅(px)
     */
    int width();

    /**
     * モデルイメージの縦幅(px)
     */
    int height();
}
