/*
 * Wraps two plugin-facing services in permission checks. Each prefers the shared instance from the
 * event broker's observation baseline. performanceProbe() falls back to a plugin-owned probe,
 * while projectWorkTime() falls back to an unavailable service. Every binding is tied to the
 * plugin's disposable scope.
 */
package dev.calnolix.kernel.context;

import dev.calnolix.performance.PermissionCheckedPerformanceProbeService;
import dev.calnolix.performance.RuntimePerformanceProbeService;
import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.cubism.worktime.ProjectWorkTimeService;
import dev.calnolix.sdk.performance.PerformanceProbeService;
import dev.calnolix.worktime.PermissionCheckedProjectWorkTimeService;

final class CorePluginPermissionScopedServices {

    private CorePluginPermissionScopedServices() {}

    static PerformanceProbeService performanceProbe(
            final CorePluginContext.Dependencies dependencies) {
        // Without a shared probe service, a plugin-owned one is created and
        // bound to the plugin's disposable scope.
        var shared = dependencies.eventBroker().observationBaseline(
                PerformanceProbeService.class).get();
        // One checker built from the plugin's permissions serves both the owned probe and its
        // wrapper.
        var permissionChecker = PermissionChecker.from(
                dependencies.permissions());
        var owned = shared == null
                ? new RuntimePerformanceProbeService(
                        dependencies.descriptor().id(), permissionChecker,
                        dependencies.clock())
                : null;
        // owned goes in as its own argument and is null whenever a shared probe exists, so a
        // plugin-owned probe reaches the binding only when one was created here.
        return PermissionCheckedPerformanceProbeService.bind(
                        shared == null ? owned : shared, permissionChecker,
                        dependencies.disposableScope(), owned);
    }

    static ProjectWorkTimeService projectWorkTime(
            final CorePluginContext.Dependencies dependencies) {
        // Without a shared service the capability is unavailable.
        var shared = dependencies.eventBroker().observationBaseline(
                ProjectWorkTimeService.class).get();
        if (shared == null) {
            return ProjectWorkTimeService.unavailable();
        }
        // A fresh checker is built from the plugin's permissions on each call, and the shared
        // service is wrapped rather than replaced.
        return PermissionCheckedProjectWorkTimeService.bind(
                shared, PermissionChecker.from(dependencies.permissions()),
                dependencies.disposableScope());
    }
}
