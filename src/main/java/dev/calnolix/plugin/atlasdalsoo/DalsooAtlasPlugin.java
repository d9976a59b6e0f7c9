package dev.calnolix.plugin.atlasdalsoo;

import dev.calnolix.plugin.atlasdalsoo.layout.RectPathPolygonPlanner;
import dev.calnolix.sdk.config.PluginConfig;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutAlgorithm;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutAlgorithmRegistry;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutQuality;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasRotationMode;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.PluginContext;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Registers the "dalsoo" texture atlas layout algorithm: the Dalsoo polygon packer behind the
 * rectangle planner interface. Its tunables are read from {@value #CONFIG} on every planning call;
 * a missing or unreadable value keeps its default.
 */
public final class DalsooAtlasPlugin implements CalnolixPlugin {
    static final String ALGORITHM_ID = "dalsoo";
    static final String CONFIG = "dalsoo.properties";

    private PluginContext context;

    @Override
    public void init(PluginContext pluginContext) {
        this.context = Objects.requireNonNull(pluginContext, "context");
    }

    @Override
    public void enable() {
        if (context == null) {
            throw new IllegalStateException("Plugin is not initialized");
        }
        TextureAtlasLayoutAlgorithmRegistry registry = context.cubism().textureAtlasAlgorithms();
        if (!registry.isAvailable()) {
            context.logger().info(context.localization().text("texture-atlas.dalsoo.unavailable"));
            return;
        }
        context.disposableScope().register(context.config().readScope(CONFIG));
        PluginConfig config = context.config();
        context.disposableScope().register(registry.register(new TextureAtlasLayoutAlgorithm(
                ALGORITHM_ID,
                context.localization().text("texture-atlas.algorithm.dalsoo"),
                false,
                true,
                new RectPathPolygonPlanner(() -> settings(key -> config.readString(CONFIG, key))))));
        context.logger().info("Dalsoo polygon packing enabled");
    }

    /**
     * The settings from the given values ({@code rotation}, {@code automaticScale},
     * {@code fixedScale}, {@code quality}, {@code useAbey}, {@code autoScaleTolerance},
     * {@code autoScaleMaxTry}); each missing or invalid value keeps its default.
     */
    static PolygonLayoutSettings settings(Function<String, Optional<String>> values) {
        PolygonLayoutSettings base = PolygonLayoutSettings.defaults();
        try {
            return new PolygonLayoutSettings(
                    value(values, "rotation", base.rotation(),
                            text -> TextureAtlasRotationMode.valueOf(text.toUpperCase(Locale.ROOT))),
                    value(values, "automaticScale", base.automaticScale(), DalsooAtlasPlugin::bool),
                    value(values, "fixedScale", base.fixedScale(), Double::valueOf),
                    value(values, "quality", base.quality(),
                            text -> TextureAtlasLayoutQuality.valueOf(text.toUpperCase(Locale.ROOT))),
                    value(values, "useAbey", base.useAbey(), DalsooAtlasPlugin::bool),
                    value(values, "autoScaleTolerance", base.autoScaleTolerance(), Double::valueOf),
                    value(values, "autoScaleMaxTry", base.autoScaleMaxTry(), Integer::valueOf));
        } catch (IllegalArgumentException outOfRange) {
            // A parsed value the settings reject (a scale of 0, a tolerance of 2) drops them all.
            return base;
        }
    }

    private static <T> T value(Function<String, Optional<String>> values, String key, T fallback,
            Function<String, T> parse) {
        Optional<String> raw = values.apply(key).map(String::strip).filter(text -> !text.isEmpty());
        if (raw.isEmpty()) {
            return fallback;
        }
        try {
            return parse.apply(raw.get());
        } catch (IllegalArgumentException unparsable) {
            return fallback;
        }
    }

    private static Boolean bool(String text) {
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.valueOf(text);
        }
        throw new IllegalArgumentException("not a boolean: " + text);
    }
}
