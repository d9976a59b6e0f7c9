/*
 * Exposes the texture-atlas editor to plugins through a supplier that returns the binding current
 * at each call, or null when none is bound. Availability means only that the supplier returns a
 * binding. summary and selectedTexture always return empty without consulting the supplier.
 */
package dev.calnolix.adapter.cubism.textureatlas;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasEditorSession;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasSummary;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * The texture-atlas editor the host shows now, as the editor UI bound it. Each call reads the
 * binding current at that moment; without one the session is unavailable.
 */
public final class RuntimeTextureAtlasEditorSession implements TextureAtlasEditorSession {

    /** The atlas editor view bound under one editor UI generation. */
    public record GenerationBinding(long generation, VerifiedMemberResolver resolver, Object view) {
        /**
         * The generation is carried but not checked here; only resolver and view are required
         * non-null.
         */
        public GenerationBinding {
            Objects.requireNonNull(resolver, "resolver");
            Objects.requireNonNull(view, "view");
        }
    }

    /**
     * Called afresh on every query and never cached, so a rebinding or unbinding by the editor UI
     * shows on the next call.
     */
    private final Supplier<GenerationBinding> binding;

    public RuntimeTextureAtlasEditorSession(Supplier<GenerationBinding> binding) {
        this.binding = Objects.requireNonNull(binding, "binding");
    }

    @Override
    public boolean isAvailable() {
        // Each check calls the supplier once; a later call may see a different binding, so true
        // here says nothing certain about the next operation.
        return binding.get() != null;
    }

    /**
     * The atlas statistics need the host's statistics members; the texture-atlas contract names
     * none on any host yet, so no summary can be read.
     */
    @Override
    public Optional<TextureAtlasSummary> summary() {
        // Always empty, whatever the binding.
        return Optional.empty();
    }

    /** Like {@link #summary()}, the selected texture's statistics cannot be read yet. */
    @Override
    public Optional<TextureAtlasSummary> selectedTexture() {
        return Optional.empty();
    }
}
