package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

/** 布局目标的标记接口。 */
@CubismEditor
public interface TextureAtlasLayoutTarget {}
