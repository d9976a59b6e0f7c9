/*
 * Records which raw image an edited PSD replaced and which raw image now stands in its place; both
 * ids are required, and a null throws NullPointerException.
 */
package dev.calnolix.sdk.cubism.psd;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.RawImageId;

import java.util.Objects;

/**
 * A raw image replaced by an edited PSD.
 *
 * @param target the replaced raw image
 * @param replacement the raw image now in its place
 */
@CubismEditor(from = "5.0.00")
public record PsdReplaceResult(RawImageId target, RawImageId replacement) {
    public PsdReplaceResult {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(replacement, "replacement");
    }
}
