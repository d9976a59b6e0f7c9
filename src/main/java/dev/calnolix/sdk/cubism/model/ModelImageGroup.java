package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

/**
 * 画像群。
 */
@CubismEditor
public interface ModelImageGroup {

    /**
     * モデルイメージグループの名前
     */
    String groupName();

    /**
     * モデルイメージグループのメモ
     */
    String memo();

    /**
     * このモデルイメージグループに属するイメージの一覧
     */
    List<ModelImageEntry> modelImages();
}
