/*
 * Keeps one plugin's mesh tools and toolbar sliders in two id-keyed maps guarded by the registry's
 * monitor. register and contributeSlider both go through hold. hold refuses entries after close
 * and refuses duplicate ids, logs that the entry will not be shown, and returns a registration
 * that withdraws exactly that entry.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.mesh.MeshTool;
import dev.calnolix.sdk.cubism.mesh.MeshToolRegistry;
import dev.calnolix.sdk.cubism.mesh.MeshToolbarSlider;
import dev.calnolix.sdk.plugin.Registration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One plugin's mesh tools and mesh-toolbar sliders, each id once within the plugin. The editor's
 * mesh toolbar is reached only through a mesh-tool slice, which no verified host connection offers:
 * the entries are held and never shown, and each registration says so. Closing the registry
 * withdraws everything it holds and refuses later entries.
 */
public final class RuntimeMeshToolRegistry implements MeshToolRegistry {
    private static final String DIAGNOSTIC = "mesh-tools";

    private final String pluginId;
    private final Map<String, MeshTool> tools = new LinkedHashMap<>();
    private final Map<String, MeshToolbarSlider> sliders = new LinkedHashMap<>();
    /**
     * Set only by close and never cleared. hold checks it under the same monitor.
     */
    private boolean closed;

    public RuntimeMeshToolRegistry(String pluginId) {
        this.pluginId = Objects.requireNonNull(pluginId, "pluginId");
    }

    /**
     * @throws IllegalArgumentException when the plugin already holds a tool of that id
     */
    @Override
    public Registration register(MeshTool tool) {
        Objects.requireNonNull(tool, "tool");
        return hold(tools, tool.id(), tool, "Mesh tool");
    }

    /**
     * @throws IllegalArgumentException when the plugin already holds a slider of that id
     */
    @Override
    public Registration contributeSlider(MeshToolbarSlider slider) {
        Objects.requireNonNull(slider, "slider");
        return hold(sliders, slider.id(), slider, "Mesh toolbar slider");
    }

    @Override
    public synchronized void close() {
        closed = true;
        tools.clear();
        sliders.clear();
    }

    private <T> Registration hold(Map<String, T> held, String id, T entry, String kind) {
        Objects.requireNonNull(id, "id");
        synchronized (this) {
            // Checked under the same lock as close, so no entry can land in a map after close has
            // cleared it.
            if (closed) {
                throw new IllegalStateException("Mesh tools of " + pluginId + " are closed");
            }
            if (held.putIfAbsent(id, entry) != null) {
                throw new IllegalArgumentException(kind + " " + id + " is already registered by " + pluginId);
            }
        }
        // Logged after the lock is released, and only for an entry that was actually added.
        RuntimeDiagnostics.info(DIAGNOSTIC, kind + " " + pluginId + "/" + id
                + " is registered; the host offers no mesh-tool slice, so the editor does not show it");
        return () -> {
            synchronized (RuntimeMeshToolRegistry.this) {
                // Removes the entry only if the id still maps to it, so a stale registration
                // cannot withdraw a later entry under the same id. After close it finds nothing.
                held.remove(id, entry);
            }
        };
    }
}
