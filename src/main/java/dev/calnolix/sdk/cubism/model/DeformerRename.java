package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.DeformerId;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * deformer のリネーム要求を表す SDK DTO。
 *
 * @param deformerId リネーム対象 deformer ID
 * @param expectedName 適用直前に期待する現在名
 * @param replacementName リネーム後の名前
 */
@CubismEditor
public record DeformerRename(DeformerId deformerId, String expectedName, String replacementName) {

    /** deformer 名の最大文字数。 */
    public static final int MAX_NAME_LENGTH = 256;

    /**
     * リネーム要求を生成する。
     *
     * @param deformerId リネーム対象 deformer ID
     * @param expectedName 適用直前に期待する現在名
     * @param replacementName リネーム後の名前(空白のみ・最大{@value MAX_NAME_LENGTH}文字超は不可)
     */

    public DeformerRename {
        deformerId = Objects.requireNonNull(deformerId, "deformerId");
        expectedName = Objects.requireNonNull(expectedName, "expectedName");
        replacementName = Objects.requireNonNull(replacementName, "replacementName");

        // Only replacementName is checked for blank and length; expectedName may be any non-null
        // string, including an empty one.
        if (replacementName.isBlank()) {
            throw new IllegalArgumentException("replacementName must not be blank");
        }

        // length() counts UTF-16 code units, so a character outside the BMP uses two of the 256.
        if (replacementName.length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("replacementName must not exceed " + MAX_NAME_LENGTH + " characters");
        }
    }

    /**
     * バッチ内で同一 deformer への二重リネームを拒否する(id同士の等価で検査する)。
     *
     * @param renames リネーム要求列(null不可・null要素不可)
     * @return 不変のリネーム要求列
     */
    public static List<DeformerRename> requireUnique(List<DeformerRename> renames) {
        // List.copyOf throws on null elements and gives an unmodifiable list, so later changes to
        // the caller's list do not reach the result.
        List<DeformerRename> batch = List.copyOf(Objects.requireNonNull(renames, "renames"));
        HashSet<DeformerId> seen = new HashSet<>();

        for (DeformerRename rename : batch) {
            // Repeats are found through DeformerId equality alone, and the first repeat rejects
            // the whole batch. An empty list passes.
            if (!seen.add(rename.deformerId())) {
                throw new IllegalArgumentException(
                        "renames must not repeat a deformer: " + rename.deformerId().value());
            }
        }

        return batch;
    }
}
