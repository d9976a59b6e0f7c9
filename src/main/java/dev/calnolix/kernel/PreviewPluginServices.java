/*
 * Groups the kernel's runtime service references, from context dependencies through storage,
 * scheduling and configuration to cleanup evidence, into one record so they travel as a single
 * value. As a record it adds only the generated accessors, equals, hashCode and toString; it
 * neither null-checks its components nor copies them.
 */
package dev.calnolix.kernel;

import dev.calnolix.cleanup.CleanupEvidenceCollector;
import dev.calnolix.config.RuntimeTypedPluginConfigRegistry;
import dev.calnolix.exportsettings.RuntimeExportSettingsContributionRegistry;
import dev.calnolix.hostread.RuntimeAsyncHostReadService;
import dev.calnolix.i18n.RuntimePluginLocalization;
import dev.calnolix.kernel.context.CorePluginContext;
import dev.calnolix.sdk.mcp.McpConnectionService;
import dev.calnolix.storage.RuntimePluginStorage;
import dev.calnolix.task.RuntimePluginTaskScheduler;
import dev.calnolix.userfile.RuntimeUserFileAccessService;

public record PreviewPluginServices(
        CorePluginContext.Dependencies dependencies,
        RuntimePluginLocalization localization,
        RuntimePluginTaskScheduler taskScheduler,
        RuntimePluginStorage pluginStorage,
        RuntimeTypedPluginConfigRegistry typedConfig,
        RuntimeUserFileAccessService userFiles,
        RuntimeAsyncHostReadService hostReads,
        McpConnectionService mcpConnections,
        RuntimeExportSettingsContributionRegistry exportSettings,
        CleanupEvidenceCollector cleanupEvidence) {}
