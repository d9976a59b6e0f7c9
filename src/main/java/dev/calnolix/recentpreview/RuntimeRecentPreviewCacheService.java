/*
 * Wraps the shared registry for one plugin: each call first runs a permission check and then
 * forwards to the registry. Deleting and requesting a replay use the manage permission, and
 * providing uses the contribute permission. The plugin id fixed at construction is passed as the
 * owner, so a plugin registers only under its own id.
 */
package dev.calnolix.recentpreview;

import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.cubism.recentfile.RecentFileId;
import dev.calnolix.sdk.cubism.recentpreview.RecentPreviewCacheService;
import dev.calnolix.sdk.plugin.Registration;

import java.util.Objects;
import java.util.concurrent.CompletionStage;

/** Permission-checked recent preview cache service for one plugin. */
public final class RuntimeRecentPreviewCacheService implements RecentPreviewCacheService {
    private final String pluginId;
    private final RecentPreviewCacheRegistry registry;
    private final PermissionChecker permissionChecker;

    public RuntimeRecentPreviewCacheService(
            String pluginId,
            RecentPreviewCacheRegistry registry,
            PermissionChecker permissionChecker
    ) {
        this.pluginId = Objects.requireNonNull(pluginId, "pluginId");
        this.registry = Objects.requireNonNull(registry, "registry");
        this.permissionChecker =
                Objects.requireNonNull(permissionChecker, "permissionChecker");
    }

    @Override
    public CompletionStage<Boolean> delete(RecentFileId id) {
        Objects.requireNonNull(id, "id");
        // The permission check runs before the registry is touched.
        permissionChecker.check(
                "calnolix.ui.recent-preview.manage",
                "ui.recent-preview.manage");
        return registry.delete(id);
    }

    @Override
    public Registration provide(DeletionHandler handler) {
        permissionChecker.check(
                "calnolix.ui.recent-preview.contribute",
                "ui.recent-preview.contribute");
        // The one-argument form passes no replay handler, so requestReplay on the registry
        // completes immediately for this provider.
        return registry.provide(pluginId, Objects.requireNonNull(handler, "handler"));
    }

    @Override
    public Registration provide(DeletionHandler deletionHandler, ReplayHandler replayHandler) {
        permissionChecker.check(
                "calnolix.ui.recent-preview.contribute",
                "ui.recent-preview.contribute");
        // Unlike the registry, this overload rejects a null replayHandler.
        return registry.provide(
                pluginId,
                Objects.requireNonNull(deletionHandler, "deletionHandler"),
                Objects.requireNonNull(replayHandler, "replayHandler"));
    }

    @Override
    public CompletionStage<Void> requestReplay() {
        permissionChecker.check(
                "calnolix.ui.recent-preview.manage",
                "ui.recent-preview.manage");
        return registry.requestReplay();
    }

    @Override
    public boolean isAvailable() {
        // Availability does not depend on whether a provider is registered; delete still completes
        // with false when none is present.
        return true;
    }
}
