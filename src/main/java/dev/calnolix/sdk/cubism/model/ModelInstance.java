package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/**
 * 型付き instance 読み出しの入口。
 */
@CubismEditor(from = "5.0.00")
public interface ModelInstance {
    /**
     * render type を返す。
     */
    InstanceRenderType renderType();
}
