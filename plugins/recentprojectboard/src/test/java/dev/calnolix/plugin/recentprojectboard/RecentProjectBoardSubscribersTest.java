package dev.calnolix.plugin.recentprojectboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnolix.core.descriptor.PluginDescriptorParser;
import dev.calnolix.core.event.EventSubscriberDescriptor;
import dev.calnolix.core.event.EventSubscriptionPermissionCatalog;
import dev.calnolix.core.event.GeneratedSubscriberCatalogLoader;

import java.io.InputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The plugin's generated subscriber catalog and the grants its descriptor declares. */
class RecentProjectBoardSubscribersTest {
    @Test
    void generatedCatalogMatchesTheSubscribersAndTheDescriptorGrantsThem() throws Exception {
        List<EventSubscriberDescriptor> subscribers = new GeneratedSubscriberCatalogLoader()
                .inspect(List.of(new RecentProjectBoardPlugin()), RecentProjectBoardPlugin.class.getClassLoader());
        assertEquals(List.of("onPreview", "onPreviewDeleted"),
                subscribers.stream().map(s -> s.signature().replaceAll(".*#|\\(.*", "")).toList());
        try (InputStream in = RecentProjectBoardPlugin.class.getResourceAsStream("/META-INF/calnolix/plugin.json")) {
            assertTrue(in != null);
            EventSubscriptionPermissionCatalog.requireDeclared(new PluginDescriptorParser().parse(in), subscribers);
        }
    }
}
