/*
 * Gathers one generation's interface-keyed SDK services into a record and installs each under its
 * interface type in the generation's service directory. create decides which services exist: four
 * need an editor host and are left null without one, and the rest depend only on the environment.
 * Every editor API passes through the availability interceptor before it is stored, so the record
 * holds the proxies that plugins will call.
 */
package dev.calnolix.kernel.context;

import dev.calnolix.adapter.host.RuntimeHostAdapterAccess;
import dev.calnolix.sdk.cubism.command.EditorCommandService;
import dev.calnolix.sdk.cubism.export.ExportSettingsContributionRegistry;
import dev.calnolix.sdk.cubism.filechooser.FileChooserHistoryService;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithmRegistry;
import dev.calnolix.sdk.cubism.physics.PhysicsEditorService;
import dev.calnolix.sdk.cubism.worktime.ProjectWorkTimeService;
import dev.calnolix.sdk.mcp.McpConnectionService;
import dev.calnolix.sdk.performance.PerformanceProbeService;

/**
 * The SDK services a plugin looks up by interface alone (they have no {@code PluginService} key):
 * its Auto Mesh algorithm registry, the file-chooser history, its performance probe, the project
 * work-time service, the physics editor, the editor commands and its export settings registry.
 * Each is handed out through the editor-API availability check, and an absent one is simply not
 * installed. The runtime's MCP connection, no editor API, is handed out as it is.
 */
record HostCapabilityBundle(
        AutoMeshAlgorithmRegistry autoMeshAlgorithms,
        FileChooserHistoryService fileChooserHistory,
        PerformanceProbeService performanceProbe,
        ProjectWorkTimeService projectWorkTime,
        PhysicsEditorService physicsEditor,
        EditorCommandService editorCommands,
        ExportSettingsContributionRegistry exportSettings,
        McpConnectionService mcpConnections) implements PluginCapabilityBundle {

    static HostCapabilityBundle create(RuntimeHostAdapterAccess hostAccess,
            PluginContextEnvironment environment,
            CubismEditorApiAvailabilityInterceptor editorApiAvailability) {
        // Without an editor there is nothing the host-backed registry or work time could reach.
        boolean host = hostAccess != null;
        // The host checks also guard the hostAccess calls for the physics editor and the editor
        // commands, which would otherwise dereference null when no editor is connected.
        return new HostCapabilityBundle(
                host ? wrap(editorApiAvailability, environment.autoMeshAlgorithms(),
                        AutoMeshAlgorithmRegistry.class) : null,
                wrap(editorApiAvailability, environment.fileChooserHistory(),
                        FileChooserHistoryService.class),
                wrap(editorApiAvailability, environment.performanceProbe(),
                        PerformanceProbeService.class),
                host ? wrap(editorApiAvailability, environment.projectWorkTime(),
                        ProjectWorkTimeService.class) : null,
                host ? wrap(editorApiAvailability, hostAccess.physicsEditorCoordinator(),
                        PhysicsEditorService.class) : null,
                host ? wrap(editorApiAvailability, hostAccess.editorCommands(),
                        EditorCommandService.class) : null,
                wrap(editorApiAvailability, environment.services().exportSettings(),
                        ExportSettingsContributionRegistry.class),
                environment.services().mcpConnections());
    }

    /**
     * Returns null for a null service so the interceptor's non-null check is never reached and an
     * absent service stays absent; for example, a null file-chooser history from the environment
     * stays null even with an editor connected.
     */
    private static <T> T wrap(CubismEditorApiAvailabilityInterceptor interceptor, T service,
            Class<T> api) {
        return service == null ? null : interceptor.wrapForTesting(service, api);
    }

    @Override
    public void registerServices(RuntimePluginServiceDirectory directory) {
        // Each field is installed under the same interface type it was wrapped with, so a lookup
        // by that interface returns the checked proxy rather than the raw service.
        directory.installType(AutoMeshAlgorithmRegistry.class, autoMeshAlgorithms);
        directory.installType(FileChooserHistoryService.class, fileChooserHistory);
        directory.installType(PerformanceProbeService.class, performanceProbe);
        directory.installType(ProjectWorkTimeService.class, projectWorkTime);
        directory.installType(PhysicsEditorService.class, physicsEditor);
        directory.installType(EditorCommandService.class, editorCommands);
        directory.installType(ExportSettingsContributionRegistry.class, exportSettings);
        directory.installType(McpConnectionService.class, mcpConnections);
    }
}
