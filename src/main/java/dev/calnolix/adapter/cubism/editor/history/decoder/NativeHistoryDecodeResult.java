/*
 * The constructor enforces that a decode outcome holds exactly one of a detail or an unsupported
 * code, and the registry keeps trying decoders while results are not decoded.
 */
package dev.calnolix.adapter.cubism.editor.history.decoder;

import dev.calnolix.sdk.cubism.history.HistoryEntryDetail;

import java.util.Objects;
import java.util.Optional;

/**
 * A decoder's answer for one native entry: the semantic detail, or the code telling why the entry
 * could not be decoded. Exactly one of the two is present.
 */
public record NativeHistoryDecodeResult(Optional<HistoryEntryDetail> detail, Optional<String> unsupportedCode) {
    public NativeHistoryDecodeResult {
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(unsupportedCode, "unsupportedCode");
        // Both present or both empty throws IllegalArgumentException.
        if (detail.isPresent() == unsupportedCode.isPresent()) {
            throw new IllegalArgumentException("a decode result holds either a detail or an unsupported code");
        }
    }

    /**
     * Optional.of rejects a null detail, so decoded(null) fails before the constructor check.
     */
    public static NativeHistoryDecodeResult decoded(HistoryEntryDetail detail) {
        return new NativeHistoryDecodeResult(Optional.of(detail), Optional.empty());
    }

    public static NativeHistoryDecodeResult unsupported(String code) {
        return new NativeHistoryDecodeResult(Optional.empty(), Optional.of(code));
    }

    public boolean isDecoded() {
        return detail.isPresent();
    }
}
