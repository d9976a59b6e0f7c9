/*
 * Keeps plugin atlas layout algorithms in an insertion-ordered map keyed by id; the built-in
 * native algorithm is held apart as a constant and never stored in the map. Lookups resolve a null
 * or native id to it, and listings put it first. Each registration returns a handle that removes
 * only what it added. The selection is delegated to a TextureAtlasAutoLayoutSelection bound later;
 * until then reads give the native default and select throws. The registry's own monitor guards
 * the map and the binding.
 */
package dev.calnolix.adapter.cubism.textureatlas;

import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutAlgorithm;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutAlgorithmRegistry;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutSelection;
import dev.calnolix.sdk.plugin.Registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The session's atlas layout algorithms. The editor's own (native) algorithm is always listed
 * first and cannot be registered by a plugin; plugin algorithms follow in registration order. The
 * selection is the bound persistent one; before it is bound, the native default.
 */
public final class RuntimeTextureAtlasLayoutAlgorithmRegistry implements TextureAtlasLayoutAlgorithmRegistry {
    private static final TextureAtlasLayoutAlgorithm NATIVE = new TextureAtlasLayoutAlgorithm(
            TextureAtlasLayoutSelection.NATIVE_ALGORITHM_ID, "Cubism Editor", true, false, null);

    /**
     * LinkedHashMap keeps insertion order, which algorithms() relies on to list plugins in
     * registration order.
     */
    private final Map<String, TextureAtlasLayoutAlgorithm> algorithms = new LinkedHashMap<>();
    /**
     * Null until bindSelection is called; selection() and select() each treat that case
     * differently.
     */
    private TextureAtlasAutoLayoutSelection selection;

    public synchronized void bindSelection(TextureAtlasAutoLayoutSelection selection) {
        // Rebinding replaces the previous selection; a null selection is rejected and the old
        // binding is kept.
        this.selection = Objects.requireNonNull(selection, "selection");
    }

    /**
     * @throws IllegalArgumentException for the reserved native id or an id already registered
     */
    @Override
    public synchronized Registration register(TextureAtlasLayoutAlgorithm algorithm) {
        Objects.requireNonNull(algorithm, "algorithm");
        // Rejects anything flagged native, whatever its id.
        if (algorithm.isNative()) {
            throw new IllegalArgumentException("the native atlas algorithm is built in");
        }
        // putIfAbsent checks and inserts in one step under the lock; on a duplicate id the first
        // algorithm stays registered.
        if (algorithms.putIfAbsent(algorithm.id(), algorithm) != null) {
            throw new IllegalArgumentException("atlas algorithm " + algorithm.id() + " is already registered");
        }
        return () -> {
            synchronized (RuntimeTextureAtlasLayoutAlgorithmRegistry.this) {
                // The handle runs outside register, so it takes the registry lock itself. The
                // two-argument remove deletes only while the id still maps to an equal algorithm,
                // so an old handle cannot remove a later registration that reused the id.
                algorithms.remove(algorithm.id(), algorithm);
            }
        };
    }

    @Override
    public synchronized Optional<TextureAtlasLayoutAlgorithm> find(String algorithmId) {
        // A null id is treated as the native algorithm, like the native default selection.
        if (algorithmId == null || NATIVE.id().equals(algorithmId)) {
            return Optional.of(NATIVE);
        }
        return Optional.ofNullable(algorithms.get(algorithmId));
    }

    @Override
    public synchronized List<TextureAtlasLayoutAlgorithm> algorithms() {
        List<TextureAtlasLayoutAlgorithm> listed = new ArrayList<>(algorithms.size() + 1);
        listed.add(NATIVE);
        listed.addAll(algorithms.values());
        // Returns an immutable copy, so callers can iterate without holding the lock; with plugins
        // A and then B registered, the list is native, A, B.
        return List.copyOf(listed);
    }

    @Override
    public synchronized TextureAtlasLayoutSelection selection() {
        // Reads current() on every call, so the bound selection object owns the persisted value.
        return selection == null ? TextureAtlasLayoutSelection.nativeDefault() : selection.current();
    }

    /**
     * @throws IllegalStateException before a selection is bound
     */
    @Override
    public void select(TextureAtlasLayoutSelection selection) {
        Objects.requireNonNull(selection, "selection");
        TextureAtlasAutoLayoutSelection bound;
        // Only the field read is locked; bound.select runs outside the registry monitor.
        synchronized (this) {
            bound = this.selection;
        }
        if (bound == null) {
            throw new IllegalStateException("No atlas layout selection is bound.");
        }
        bound.select(selection);
    }
}
