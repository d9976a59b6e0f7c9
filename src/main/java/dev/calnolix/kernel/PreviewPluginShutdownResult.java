/*
 * Holds the outcome of each plugin shutdown stage as a state string, plus a list of failures.
 */
package dev.calnolix.kernel;

import java.util.List;

record PreviewPluginShutdownResult(
        String disableState,
        String shutdownState,
        String unloadState,
        String scopeCleanupState,
        String classloaderCleanupState,
        List<LocalPluginRuntime.PluginSummaryFailure> failures) {}
