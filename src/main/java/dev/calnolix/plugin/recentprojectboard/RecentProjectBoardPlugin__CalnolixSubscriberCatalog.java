/*
 * Registers two handler methods of a RecentProjectBoardPlugin instance with an event registrar:
 * onPreview for captured previews and onPreviewDeleted for deleted previews, both at normal
 * priority. Each block passes the event type, the priority, a running index, a signature string
 * naming the handler, and a lambda that casts the event and calls the handler.
 */
package dev.calnolix.plugin.recentprojectboard;

import dev.calnolix.sdk.cubism.recentpreview.RecentPreviewCapturedEvent;
import dev.calnolix.sdk.cubism.recentpreview.RecentPreviewDeletedEvent;
import dev.calnolix.sdk.event.EventPriority;
import dev.calnolix.sdk.event.EventSubscriberRegistrar;
import dev.calnolix.sdk.event.GeneratedSubscriberCatalog;

import java.util.Objects;

public final class RecentProjectBoardPlugin__CalnolixSubscriberCatalog implements GeneratedSubscriberCatalog<RecentProjectBoardPlugin> {

    public Class<RecentProjectBoardPlugin> entrypointType() {
        return RecentProjectBoardPlugin.class;
    }

    @Override
    public void register(RecentProjectBoardPlugin target, EventSubscriberRegistrar registrar) {
        {
            Class eventType = RecentPreviewCapturedEvent.class;
            EventPriority priority = EventPriority.NORMAL;
            // A null target throws here, before anything is registered.
            Objects.requireNonNull(target);
            // Index 0 marks the first subscriber. The cast assumes the registrar only delivers
            // RecentPreviewCapturedEvent to this lambda.
            registrar.register(eventType, priority, 0, "dev.calnolix.plugin.recentprojectboard.RecentProjectBoardPlugin#onPreview(dev.calnolix.sdk.cubism.recentpreview.RecentPreviewCapturedEvent):void", event -> target.onPreview((RecentPreviewCapturedEvent) event));
        }
        {
            Class eventType = RecentPreviewDeletedEvent.class;
            EventPriority priority = EventPriority.NORMAL;
            Objects.requireNonNull(target);
            // This second subscriber takes index 1 and routes to onPreviewDeleted.
            registrar.register(eventType, priority, 1, "dev.calnolix.plugin.recentprojectboard.RecentProjectBoardPlugin#onPreviewDeleted(dev.calnolix.sdk.cubism.recentpreview.RecentPreviewDeletedEvent):void", event -> target.onPreviewDeleted((RecentPreviewDeletedEvent) event));
        }
    }
}
