/*
 * Exposes the editor's texture atlas as optional summaries of the whole atlas and of the selected
 * texture. The Unavailable singleton from unavailable() reports false from isAvailable and returns
 * empty for both summaries, so callers can handle it the same way as a session with nothing
 * loaded.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.Optional;

/** 编辑器中纹理图集会话的只读视图。 */
@CubismEditor({"5.2.00", "5.2.01", "5.2.02", "5.2.03", "5.3.00", "5.3.01", "5.3.02", "5.3.03", "5.3.04"})
public interface TextureAtlasEditorSession {

    /** 图集摘要；不可用时为空。 */
    Optional<TextureAtlasSummary> summary();

    /** 所选纹理的摘要；未选择时为空。 */
    Optional<TextureAtlasSummary> selectedTexture();

    /** 缺失或未授权的实现应返回 false。 */
    default boolean isAvailable() {
        return true;
    }

    static TextureAtlasEditorSession unavailable() {
        return Unavailable.INSTANCE;
    }

    enum Unavailable implements TextureAtlasEditorSession {
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public Optional<TextureAtlasSummary> summary() {
            return Optional.empty();
        }

        @Override
        public Optional<TextureAtlasSummary> selectedTexture() {
            return Optional.empty();
        }
    }
}
