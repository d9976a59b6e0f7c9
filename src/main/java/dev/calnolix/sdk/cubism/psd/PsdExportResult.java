/*
 * Pairs a raw image exported as PSD with the editing session of the written file; the constructor
 * throws NullPointerException if either field is null.
 */
package dev.calnolix.sdk.cubism.psd;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.RawImageId;

import java.util.Objects;

/**
 * A raw image exported as PSD for external editing.
 *
 * @param source the exported raw image
 * @param file the editing session of the exported file
 */
@CubismEditor(from = "5.0.00")
public record PsdExportResult(RawImageId source, PsdEditFile file) {
    public PsdExportResult {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(file, "file");
    }
}
