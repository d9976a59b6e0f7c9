package dev.calnolix.plugin.geometricmeshlayout;

import dev.calnolix.sdk.cubism.mesh.MeshToolRegistry;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.plugin.CalnolixPlugin;

import java.util.Objects;

/**
 * Entry point that contributes the multi-ring geometric mesh generation tool.
 */
public final class GeometricMeshLayoutPlugin implements CalnolixPlugin {

    /**
     * Guards context, activeTool and enabled. Tool creation, registration and closing run outside
     * the lock.
     */
    private final Object monitor = new Object();
    private PluginContext context;
    private GeometricMeshLayoutTool activeTool;
    private boolean enabled;

    /**
     * Stores the host context used during plugin lifecycle transitions.
     *
     * @param context host-provided Calnolix plugin context.
     */
    @Override
    public void init(PluginContext context) {
        synchronized (monitor) {
            // init may succeed only once, and a second call fails rather than replacing the
            // context.
            if (this.context != null) {
                throw new IllegalStateException("Geometric Mesh Layout is already initialized");
            }
            this.context = Objects.requireNonNull(context, "context");
        }
    }

    /**
     * Registers the tool after the plugin has been initialized.
     */
    @Override
    public void enable() {
        final PluginContext current;
        synchronized (monitor) {
            if (enabled) {
                return;
            }
            current = Objects.requireNonNull(context, "Geometric Mesh Layout is not initialized");
        }

        Registration toolRegistration = null;
        // The tool is built before the lock is re-taken, so two concurrent enable calls could both
        // reach this point.
        GeometricMeshLayoutTool tool = new GeometricMeshLayoutTool(current);
        try {
            final MeshToolRegistry registry = current.services().require(MeshToolRegistry.class);
            toolRegistration = registry.register(tool);
            // Handing the registration to the context's disposable scope ties its release to the
            // host's cleanup.
            current.disposableScope().register(toolRegistration);

            // State is published only after registration succeeded, so a failed enable leaves
            // enabled false and can be retried.
            synchronized (monitor) {
                activeTool = tool;
                enabled = true;
            }
        } catch (RuntimeException | Error failure) {
            // On failure the tool and any registration are closed. Cleanup errors are attached as
            // suppressed, and the original failure is rethrown.
            tool.close();
            closeSuppressing(toolRegistration, failure);
            throw failure;
        }
    }

    /**
     * Deactivates the tool when the host disables the plugin.
     */
    @Override
    public void disable() {
        final GeometricMeshLayoutTool tool;
        synchronized (monitor) {
            // Disable only deactivates the tool. The registration and enabled stay as they are, so
            // a later enable returns early.
            tool = activeTool;
        }
        if (tool != null) {
            tool.deactivateActivation();
        }
    }

    /**
     * Releases any plugin-owned resources before the host shuts the plugin down.
     */
    @Override
    public void shutdown() {
        final GeometricMeshLayoutTool tool;
        synchronized (monitor) {
            // Cleared under the lock, so the tool is closed at most once even if shutdown races.
            tool = activeTool;
            activeTool = null;
        }
        if (tool != null) {
            tool.close();
        }
    }

    /**
     * Closes the registration, attaching any non-fatal cleanup failure to the original failure.
     */
    private static void closeSuppressing(Registration registration, Throwable failure) {
        if (registration == null) {
            return;
        }
        try {
            registration.close();
        } catch (ThreadDeath | VirtualMachineError fatal) {
            throw fatal;
        } catch (Throwable cleanupFailure) {
            failure.addSuppressed(cleanupFailure);
        }
    }
}
