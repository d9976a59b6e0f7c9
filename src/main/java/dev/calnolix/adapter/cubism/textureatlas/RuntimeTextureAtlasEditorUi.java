/*
 * Tracks which generation and resolver the texture-atlas editor is bound to, and registers host
 * views with a panel registry under one fixed anchor. A caller binds a positive generation and
 * resolver; views then passed through the ingress consumer are registered, and binding() combines
 * all three. Deactivation clears the binding and allows a later rebind, while close clears it for
 * good.
 */
package dev.calnolix.adapter.cubism.textureatlas;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.ui.panel.RuntimeHostViewPanelRegistry;

import java.util.Objects;
import java.util.function.Consumer;

public final class RuntimeTextureAtlasEditorUi implements AutoCloseable {
    private static final String ANCHOR = "cubism.view.texture-atlas-editor";

    private final RuntimeHostViewPanelRegistry panels;

    /**
     * Zero here, together with a null resolver, marks the unbound state; bind rejects values below
     * 1.
     */
    private long boundGeneration;
    private VerifiedMemberResolver boundResolver;
    private boolean closed;

    public RuntimeTextureAtlasEditorUi() {
        this(new RuntimeHostViewPanelRegistry());
    }

    public RuntimeTextureAtlasEditorUi(RuntimeHostViewPanelRegistry panels) {
        this.panels = Objects.requireNonNull(panels, "panels");
    }

    /// Returns a consumer that binds a host view to the editor panel while a
    /// resolver is bound.
    public Consumer<Object> ingress() {
        return this::bindView;
    }

    /**
     * Once closed this returns silently, even for invalid arguments.
     */
    public synchronized void bind(long generation, VerifiedMemberResolver resolver) {
        if (closed) {
            return;
        }
        if (generation < 1L) {
            throw new IllegalArgumentException("generation must be positive");
        }
        this.boundGeneration = generation;
        this.boundResolver = Objects.requireNonNull(resolver, "resolver");
    }

    private void bindView(Object view) {
        final boolean bound;
        // Only the state check is held under the lock, not the registry call.
        synchronized (this) {
            bound = !closed && boundResolver != null;
        }
        // Views arriving before a resolver is bound, or after close, are ignored.
        if (bound && view != null) {
            panels.bind(ANCHOR, view);
        }
    }

    /**
     * Returns null unless open, bound and holding a registered view; e.g. bind(3, r) then ingress
     * receiving v yields a binding of 3, r and v.
     */
    public synchronized RuntimeTextureAtlasEditorSession.GenerationBinding binding() {
        if (closed || boundResolver == null) {
            return null;
        }
        Object view = panels.view(ANCHOR);
        if (view == null) {
            return null;
        }
        return new RuntimeTextureAtlasEditorSession.GenerationBinding(
                boundGeneration,
                boundResolver,
                view);
    }

    public Object view() {
        return closed ? null : panels.view(ANCHOR);
    }

    /**
     * Unlike close, this leaves the object usable, so a later bind can reactivate it.
     */
    public synchronized void deactivate() {
        if (closed) {
            return;
        }
        boundGeneration = 0L;
        boundResolver = null;
        panels.deactivate(ANCHOR);
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        boundGeneration = 0L;
        boundResolver = null;
        panels.deactivate(ANCHOR);
    }
}
