package dev.calnolix.plugin.recentprojectboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnolix.core.descriptor.PluginDescriptorParser;
import dev.calnolix.core.event.EventSubscriberDescriptor;
import dev.calnolix.core.event.EventSubscriptionPermissionCatalog;
import dev.calnolix.core.event.GeneratedSubscriberCatalogLoader;
import dev.calnolix.core.plugin.PluginJarContract;
import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The descriptors of the bundled plugins this module and its siblings build. */
class PluginDescriptorsTest {
    private static final List<String> PLUGINS = List.of("turbomesh", "parametersync", "frameanimation",
            "atlasnesting", "atlasfolders", "atlasdalsoo", "physicseditor", "geometricmeshlayout",
            "deformerbatchrename", "projectworktime", "artmeshmirror", "protectedexport", "externalpsdedit",
            "recentprojectboard", "mcp", "acp");

    /** Each plugin.json parses, and the jar its module builds holds what the descriptor names. */
    @Test
    void everyDescriptorParsesAndMatchesItsJarContents() throws Exception {
        for (String plugin : PLUGINS) {
            Path resources = Path.of("..", plugin, "src", "main", "resources");
            PluginDescriptor descriptor;
            try (InputStream in = Files.newInputStream(resources.resolve(PluginJarContract.DESCRIPTOR_ENTRY))) {
                descriptor = new PluginDescriptorParser().parse(in);
            }
            assertEquals("dev.calnolix.plugin." + plugin, descriptor.id());
            List<String> entries = new ArrayList<>(files(resources));
            for (String source : files(Path.of("..", "..", "src", "main", "java"))) {
                if (source.startsWith("dev/calnolix/plugin/" + plugin + "/")) {
                    entries.add(source.replace(".java", ".class"));
                }
            }
            PluginJarContract.validate(descriptor, entries, plugin);
        }
    }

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

    private static List<String> files(Path root) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.filter(Files::isRegularFile).map(path -> root.relativize(path).toString().replace('\\', '/')).toList();
        }
    }
}
