/*
 * Builds LoadedPluginSummary values for one generation. While it is active, every close stage
 * reads NOT_STARTED; after a close, the stages are read from a CloseReport, and the failures
 * collected by the shutdown stages are attached.
 */
package dev.calnolix.kernel;

import java.util.List;

/** Builds the summaries the load report and unload results carry. */
final class KernelPluginSummaryFactory {
    static final String NOT_STARTED = "NOT_STARTED";

    private KernelPluginSummaryFactory() {
    }

    /** A generation that is loaded and running; none of its close stages has run. */
    static LocalPluginRuntime.LoadedPluginSummary active(LocalPluginRuntime.LoadedPlugin plugin) {
        var descriptor = plugin.runtime().descriptor();
        return new LocalPluginRuntime.LoadedPluginSummary(
                descriptor.id(), descriptor.name(), descriptor.version(), plugin.jar(),
                plugin.runtime().state().name(),
                NOT_STARTED, NOT_STARTED, NOT_STARTED, NOT_STARTED, NOT_STARTED, List.of());
    }

    /** A generation after a close; stages that never ran read NOT_STARTED. */
    static LocalPluginRuntime.LoadedPluginSummary closed(LocalPluginRuntime.LoadedPlugin plugin,
            KernelPluginShutdownStages.CloseReport report,
            List<LocalPluginRuntime.PluginSummaryFailure> failures) {
        var descriptor = plugin.runtime().descriptor();
        return new LocalPluginRuntime.LoadedPluginSummary(
                descriptor.id(), descriptor.name(), descriptor.version(), plugin.jar(),
                plugin.runtime().state().name(),
                orNotStarted(report.disableState), orNotStarted(report.shutdownState),
                orNotStarted(report.unloadState), orNotStarted(report.scopeState),
                orNotStarted(report.classloaderState), failures);
    }

    private static String orNotStarted(String state) {
        // Maps a stage that never ran (null in the report) to NOT_STARTED, so a close that stopped
        // early still yields non-null stage states.
        return state == null ? NOT_STARTED : state;
    }
}
