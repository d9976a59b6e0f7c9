/*
 * An immutable carrier built under the ingress lock, so the resolver, model and generation a
 * decoder sees match the binding at observe time.
 */
package dev.calnolix.adapter.cubism.editor.history.decoder;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;

import java.util.Objects;

/**
 * What a decoder needs besides the entry: the editor-model resolver that reads it and the model
 * generation it belongs to.
 *
 * @param resolver      the editor-model resolver of the bound session
 * @param modelId       the model the history belongs to
 * @param generation    the editor UI generation the ingress was bound under
 */
public record NativeHistoryDecodeContext(VerifiedMemberResolver resolver, String modelId, long generation) {
    /**
     * The resolver and model id must be non-null; the generation may be any long.
     */
    public NativeHistoryDecodeContext {
        Objects.requireNonNull(resolver, "resolver");
        Objects.requireNonNull(modelId, "modelId");
    }
}
