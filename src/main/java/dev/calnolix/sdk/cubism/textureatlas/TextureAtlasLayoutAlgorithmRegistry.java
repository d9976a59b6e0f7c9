/*
 * Keeps layout algorithms registered through the plugin registration lifecycle, finds them by id
 * or lists them, and tracks the runtime's active selection. The default selection methods store
 * nothing: selection() always returns the native default and select() only null-checks. With both
 * defaults, selectIfUnset returns true yet nothing is kept. The Unavailable singleton refuses
 * registration and reports no algorithms.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.plugin.Registration;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** 纹理图集布局算法注册表。 */
@CubismEditor
public interface TextureAtlasLayoutAlgorithmRegistry {

    /** 使用扩展插件的注册生命周期登记一新的排版算法。 */
    Registration register(TextureAtlasLayoutAlgorithm algorithm);

    /** 按标识符查找已注册的算法。 */
    Optional<TextureAtlasLayoutAlgorithm> find(String algorithmId);

    /** 返回已注册的算法。 */
    List<TextureAtlasLayoutAlgorithm> algorithms();

    /** 返回当前活动运行时选择的纹理图集布局算法。 */
    default TextureAtlasLayoutSelection selection() {
        return TextureAtlasLayoutSelection.nativeDefault();
    }

    /** 选择当前运行时的活动纹理图集布局算法。 */
    default void select(final TextureAtlasLayoutSelection selection) {
        Objects.requireNonNull(selection, "selection");
    }

    /**
     * 仅在尚未选择算法时应用给定的选择。
     *
     * @param selection 候选选择。
     * @return 若已应用该选择则为 true。
     */
    default boolean selectIfUnset(final TextureAtlasLayoutSelection selection) {
        Objects.requireNonNull(selection, "selection");
        // Only a non-null id counts as set. A selection built with "native" blocks later calls
        // even though it is native, while nativeDefault (null id) does not.
        if (selection().algorithmId() != null) {
            return false;
        }
        select(selection);
        return true;
    }

    /** 缺失或未授权的实现应返回 false。 */
    default boolean isAvailable() {
        return true;
    }

    static TextureAtlasLayoutAlgorithmRegistry unavailable() {
        return Unavailable.INSTANCE;
    }

    enum Unavailable implements TextureAtlasLayoutAlgorithmRegistry {
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public Registration register(final TextureAtlasLayoutAlgorithm algorithm) {
            // A null argument raises NullPointerException before the unsupported-operation error
            // is reached.
            Objects.requireNonNull(algorithm, "algorithm");
            throw new UnsupportedOperationException(
                "texture atlas algorithm registry is unavailable");
        }

        @Override
        public Optional<TextureAtlasLayoutAlgorithm> find(final String algorithmId) {
            return Optional.empty();
        }

        @Override
        public List<TextureAtlasLayoutAlgorithm> algorithms() {
            return List.of();
        }
    }
}
