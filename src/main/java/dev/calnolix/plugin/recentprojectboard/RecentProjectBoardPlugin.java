/*
 * Refreshes the recent-file preview service whenever a preview is captured or deleted, but only
 * between enable and disable, and only if the service exists and reports itself available. Enable
 * looks the service up once and keeps it in a volatile field. Disable clears that field, and after
 * that the handlers do nothing.
 */
package dev.calnolix.plugin.recentprojectboard;

import dev.calnolix.sdk.cubism.recentpreview.RecentPreviewCapturedEvent;
import dev.calnolix.sdk.cubism.recentpreview.RecentPreviewContributionService;
import dev.calnolix.sdk.cubism.recentpreview.RecentPreviewDeletedEvent;
import dev.calnolix.sdk.event.SubscribeEvent;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.PluginContext;

import java.util.Objects;

/**
 * Keeps the recent-project previews current: when a preview of a recent project is captured or
 * deleted, the editor's recent-file preview surfaces are redrawn. Handlers are registered through
 * the generated subscriber catalog.
 */
public final class RecentProjectBoardPlugin implements CalnolixPlugin {
    private PluginContext context;
    /**
     * Null means no refresh: the service is missing or unavailable, or the plugin is disabled.
     */
    private volatile RecentPreviewContributionService previews;

    @Override
    public void init(PluginContext pluginContext) {
        this.context = Objects.requireNonNull(pluginContext, "context");
    }

    @Override
    public void enable() {
        previews = context.services().find(RecentPreviewContributionService.class)
                .filter(RecentPreviewContributionService::isAvailable)
                .orElse(null);
        if (previews == null) {
            context.logger().info("recent-project-board: recent previews are unavailable; previews are not refreshed");
        }
    }

    @Override
    public void disable() {
        previews = null;
    }

    @SubscribeEvent
    public void onPreview(RecentPreviewCapturedEvent event) {
        refresh("captured", event.id().value());
    }

    @SubscribeEvent
    public void onPreviewDeleted(RecentPreviewDeletedEvent event) {
        refresh("deleted", event.id().value());
    }

    private void refresh(String change, String recentFile) {
        // Read once into a local, so the null check and the call use the same value even if
        // disable clears the field in between.
        RecentPreviewContributionService service = previews;
        if (service == null) {
            return;
        }
        try {
            service.refresh();
        } catch (RuntimeException failure) {
            context.logger().warn("recent-project-board: refresh after preview " + change + " of "
                    + recentFile + " failed: " + failure.getMessage());
        }
    }
}
