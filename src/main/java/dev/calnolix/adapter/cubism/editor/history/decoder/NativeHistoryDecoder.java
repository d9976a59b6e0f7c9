/*
 * Contract for turning one native history entry, with its cursor, context, local index and
 * registry, into a decode result.
 */
package dev.calnolix.adapter.cubism.editor.history.decoder;

interface NativeHistoryDecoder {
    NativeHistoryDecodeResult decode(
            Object nativeEntry,
            String cursor,
            NativeHistoryDecodeContext context,
            int localIndex,
            NativeHistoryDecoderRegistry registry
    );
}
