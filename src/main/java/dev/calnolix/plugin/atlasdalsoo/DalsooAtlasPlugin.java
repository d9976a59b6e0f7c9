/*
 * Adds the "dalsoo" layout to the host's texture atlas registry on enable, with a
 * RectPathPolygonPlanner given PolygonLayoutSettings::defaults as its settings source. init must
 * come first, since enable reads the registry, localization, logger and disposable scope from the
 * stored context. An unavailable registry only gets a localized log line and no registration.
 */
package dev.calnolix.plugin.atlasdalsoo;

import dev.calnolix.plugin.atlasdalsoo.layout.RectPathPolygonPlanner;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutAlgorithm;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutAlgorithmRegistry;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.PluginContext;

import java.util.Objects;

/**
 * Registers the "dalsoo" texture atlas layout algorithm: the Dalsoo polygon packer behind the
 * rectangle planner interface, with its default tunables.
 */
public final class DalsooAtlasPlugin implements CalnolixPlugin {
    static final String ALGORITHM_ID = "dalsoo";

    private PluginContext context;

    @Override
    public void init(PluginContext pluginContext) {
        this.context = Objects.requireNonNull(pluginContext, "context");
    }

    @Override
    public void enable() {
        if (context == null) {
            // Calling enable before init leaves no context to read, so it fails here rather than
            // on a null dereference.
            throw new IllegalStateException("Plugin is not initialized");
        }
        TextureAtlasLayoutAlgorithmRegistry registry = context.cubism().textureAtlasAlgorithms();
        if (!registry.isAvailable()) {
            context.logger().info(context.localization().text("texture-atlas.dalsoo.unavailable"));
            return;
        }
        context.disposableScope().register(registry.register(new TextureAtlasLayoutAlgorithm(
                ALGORITHM_ID,
                context.localization().text("texture-atlas.algorithm.dalsoo"),
                false,
                true,
                new RectPathPolygonPlanner(PolygonLayoutSettings::defaults))));
        context.logger().info("Dalsoo polygon packing enabled");
    }
}
