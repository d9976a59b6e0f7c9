/*
 * Decoder that ignores all of its arguments and always returns an unsupported result with one
 * fixed reason code.
 */
package dev.calnolix.adapter.cubism.editor.history.decoder;

final class PropertyUndoDecoder implements NativeHistoryDecoder {
    @Override
    public NativeHistoryDecodeResult decode(
            Object nativeEntry,
            String cursor,
            NativeHistoryDecodeContext context,
            int localIndex,
            NativeHistoryDecoderRegistry registry
    ) {
        // No mapping is attempted, so every call returns the same unsupported result whatever
        // entry or context is passed.
        return NativeHistoryDecodeResult.unsupported("history.semantic-operation-unmapped");
    }
}
