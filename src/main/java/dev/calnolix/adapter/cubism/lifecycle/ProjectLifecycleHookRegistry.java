/*
 * Gates the project-file and editor lifecycle hooks of one plugin generation on the project-read
 * permission. `register` hands the generation's entrypoints and logger to both coordinators under
 * the owner key, and `unregister` removes that key from both, so the two coordinators gain and
 * lose a generation together.
 */
package dev.calnolix.adapter.cubism.lifecycle;

import dev.calnolix.core.event.PluginEventOwnerKey;
import dev.calnolix.core.event.RuntimeEventBroker;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.DisposableScope;
import dev.calnolix.sdk.plugin.PluginDescriptor;
import dev.calnolix.sdk.plugin.PluginLogger;

import java.util.List;
import java.util.Objects;

/**
 * Registers the project-file and editor lifecycle hooks of a plugin generation; only a plugin
 * granted project read gets them.
 */
public final class ProjectLifecycleHookRegistry {
    /**
     * Package-visible permission name; a descriptor lacking it gets neither project-file nor
     * editor hooks.
     */
    static final String PROJECT_READ = "calnolix.cubism.project.read";

    private final ProjectFileLifecycleCoordinator projectFiles;
    private final EditorLifecycleCoordinator editor;

    public ProjectLifecycleHookRegistry(ProjectFileLifecycleCoordinator projectFiles, EditorLifecycleCoordinator editor) {
        this.projectFiles = Objects.requireNonNull(projectFiles, "projectFiles");
        this.editor = Objects.requireNonNull(editor, "editor");
    }

    public ProjectFileLifecycleCoordinator projectFiles() {
        return projectFiles;
    }

    public EditorLifecycleCoordinator editor() {
        return editor;
    }

    public void register(PluginDescriptor descriptor, List<? extends CalnolixPlugin> entrypoints,
            PluginLogger logger, DisposableScope scope, RuntimeEventBroker broker, PluginEventOwnerKey key) {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(entrypoints, "entrypoints");
        // Checked once for both coordinators. Without the permission, nothing registered earlier
        // under the key is removed.
        if (!HookEntrypointSupport.hasPermission(descriptor, PROJECT_READ)) {
            return;
        }
        projectFiles.registerHooks(key, entrypoints, logger);
        editor.registerHooks(key, entrypoints, logger);
    }

    public void unregister(PluginEventOwnerKey key) {
        // The key is checked before either coordinator runs, so a null key changes neither of
        // them.
        Objects.requireNonNull(key, "key");
        projectFiles.unregisterHooks(key);
        editor.unregisterHooks(key);
    }
}
