/*
 * Tries an immutable, ordered list of decoders on one entry and returns the first decoded result.
 * The registry passes itself to each decoder, so compound decoders decode their children through
 * the same ordered list. The standard registry holds a single property Undo decoder.
 */
package dev.calnolix.adapter.cubism.editor.history.decoder;

import dev.calnolix.core.runtime.work.FatalErrors;

import java.util.List;
import java.util.Objects;

/**
 * The native history decoders, tried in order: the first that decodes an entry wins. Decoders of
 * compound entries decode their children through the registry they are given.
 */
public final class NativeHistoryDecoderRegistry {
    private static final String NO_DECODER = "history.no-decoder";
    private static final String DECODER_FAILED = "history.decoder-failed";

    private final List<NativeHistoryDecoder> decoders;

    private NativeHistoryDecoderRegistry(List<NativeHistoryDecoder> decoders) {
        // Copied, so later changes to the caller's list cannot alter the order.
        this.decoders = List.copyOf(decoders);
    }

    /** The decoders of the reviewed Undo entry kinds. */
    public static NativeHistoryDecoderRegistry standard() {
        return new NativeHistoryDecoderRegistry(List.of(new PropertyUndoDecoder()));
    }

    /**
     * A decoder that throws counts as unsupported for that entry. When no decoder decodes it, the
     * first unsupported code is reported.
     */
    public NativeHistoryDecodeResult decode(Object nativeEntry, String cursor, NativeHistoryDecodeContext context,
            int localIndex) {
        Objects.requireNonNull(nativeEntry, "nativeEntry");
        Objects.requireNonNull(cursor, "cursor");
        Objects.requireNonNull(context, "context");
        NativeHistoryDecodeResult first = null;
        for (NativeHistoryDecoder decoder : decoders) {
            NativeHistoryDecodeResult result;
            try {
                // Each decoder receives this registry and the entry's local index for decoding
                // children.
                result = decoder.decode(nativeEntry, cursor, context, localIndex, this);
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                // Fatal errors are rethrown; any other throwable counts as unsupported with the
                // decoder-failed code.
                result = NativeHistoryDecodeResult.unsupported(DECODER_FAILED);
            }
            if (result.isDecoded()) {
                return result;
            }
            // Only the first failure is kept; for example, if decoder one reports code a and
            // decoder two throws, the result is code a.
            if (first == null) {
                first = result;
            }
        }
        // With no decoders at all, the no-decoder code is reported.
        return first != null ? first : NativeHistoryDecodeResult.unsupported(NO_DECODER);
    }
}
