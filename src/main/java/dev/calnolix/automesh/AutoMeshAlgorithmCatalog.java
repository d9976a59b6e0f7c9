/*
 * Keeps plugin auto-mesh algorithms in an insertion-ordered map keyed by id, guarded by one
 * monitor. Every read filters entries through their liveness supplier, so a dead entry can stay
 * stored but is never listed, found or selectable. register returns a Registration that removes
 * only its own entry, and revokeAll drops a whole plugin generation. select and
 * selectedAlgorithmId both go through find, so the stored id is checked against current liveness
 * on each call rather than being cleared.
 */
package dev.calnolix.automesh;

import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithm;
import dev.calnolix.sdk.plugin.Registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;

/**
 * The process-wide set of auto-mesh algorithms: the reserved native one first, then the plugin
 * algorithms in registration order. Each plugin entry lives only while its registration is open,
 * its plugin generation is not revoked and its liveness check passes. The selection is kept by id,
 * so it survives a plugin reload; while the selected algorithm is absent, nothing is selected and
 * the host's own Auto Mesh runs.
 */
public final class AutoMeshAlgorithmCatalog {
    /** The host's built-in Auto Mesh, listed first and always selectable. */
    public static final AutoMeshAlgorithm NATIVE = new AutoMeshAlgorithm(
            AutoMeshAlgorithm.NATIVE_ALGORITHM_ID, "Native", "", List.of(), List.of(), false, null);

    /**
     * Guards both the entries map and selectedId; every access to either happens inside it.
     */
    private final Object monitor = new Object();
    /**
     * LinkedHashMap keeps registration order for algorithms(); putting an id that is already
     * present keeps that id's original position.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Null until a select succeeds; null and an unavailable id both leave nothing selected.
     */
    private String selectedId;

    /**
     * Registers a plugin algorithm. Its id must not be the native id nor one another live entry
     * already holds.
     */
    public Registration register(AutoMeshAlgorithm algorithm, String pluginId, long pluginGeneration,
            BooleanSupplier live) {
        Objects.requireNonNull(algorithm, "algorithm");
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(live, "live");
        if (algorithm.isNative()) {
            throw new IllegalArgumentException("the native auto-mesh algorithm cannot be registered");
        }
        // Built outside the lock, and the Registration below removes this exact instance rather
        // than whatever later holds the id.
        Entry entry = new Entry(algorithm, pluginId, pluginGeneration, live);
        synchronized (monitor) {
            Entry present = entries.get(algorithm.id());
            // A stored entry whose liveness check now fails does not block the id; it is
            // overwritten, so a reloaded plugin can take its old id back.
            if (present != null && present.live().getAsBoolean()) {
                throw new IllegalStateException("auto-mesh algorithm id is already registered by "
                        + present.pluginId() + ": " + algorithm.id());
            }
            entries.put(algorithm.id(), entry);
        }
        return () -> {
            synchronized (monitor) {
                // The two-argument remove deletes only while the id still maps to this entry, so
                // closing an old registration after a newer one replaced it leaves the newer entry
                // in place.
                entries.remove(algorithm.id(), entry);
            }
        };
    }

    /** The native algorithm, then every live plugin algorithm. */
    public List<AutoMeshAlgorithm> algorithms() {
        List<AutoMeshAlgorithm> all = new ArrayList<>();
        all.add(NATIVE);
        synchronized (monitor) {
            for (Entry entry : entries.values()) {
                if (entry.live().getAsBoolean()) {
                    all.add(entry.algorithm());
                }
            }
        }
        // Liveness is read under the monitor; the returned list is immutable and does not follow
        // later registrations.
        return List.copyOf(all);
    }

    public Optional<AutoMeshAlgorithm> find(String algorithmId) {
        Objects.requireNonNull(algorithmId, "algorithmId");
        // The native id is answered before the map lookup, so it is found without taking the
        // monitor and with no plugins registered.
        if (NATIVE.id().equals(algorithmId)) {
            return Optional.of(NATIVE);
        }
        synchronized (monitor) {
            Entry entry = entries.get(algorithmId);
            return entry != null && entry.live().getAsBoolean()
                    ? Optional.of(entry.algorithm())
                    : Optional.empty();
        }
    }

    /** Selects the native or a live plugin algorithm; an unknown id throws. */
    public void select(String algorithmId) {
        Objects.requireNonNull(algorithmId, "algorithmId");
        synchronized (monitor) {
            // Java monitors are reentrant, so calling find while holding the monitor does not
            // deadlock, and the check and the assignment happen under one lock.
            if (find(algorithmId).isEmpty()) {
                throw new IllegalArgumentException("unknown auto-mesh algorithm: " + algorithmId);
            }
            selectedId = algorithmId;
        }
    }

    /** The selected algorithm's id while it is available; empty otherwise. */
    public Optional<String> selectedAlgorithmId() {
        synchronized (monitor) {
            // selectedId is never cleared here: while its entry is absent or not live this reports
            // empty, and once a live entry with that id exists again the selection reappears.
            return selectedId == null ? Optional.empty() : find(selectedId).map(AutoMeshAlgorithm::id);
        }
    }

    /** Removes every entry of one plugin generation; the selection is kept for a reload. */
    public void revokeAll(String pluginId, long pluginGeneration) {
        Objects.requireNonNull(pluginId, "pluginId");
        synchronized (monitor) {
            // Only entries matching both plugin id and generation go, so a newer generation of the
            // same plugin registered before the old one is revoked survives.
            entries.values().removeIf(entry -> entry.pluginId().equals(pluginId)
                    && entry.pluginGeneration() == pluginGeneration);
        }
    }

    private record Entry(AutoMeshAlgorithm algorithm, String pluginId, long pluginGeneration,
            BooleanSupplier live) {
    }
}
