/*
 * Stores whether the startup guide should be shown as guide.showOnStartup in the runtime config,
 * read fresh on each call and defaulting to showing it.
 */
package dev.calnolix.config;

import dev.calnolix.internal.core.GuidePreferences;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;

public final class RuntimeGuidePreferences implements GuidePreferences {

    public static final boolean DEFAULT_SHOW_ON_STARTUP = true;
    static final String GUIDE_FIELD = "guide";
    static final String SHOW_ON_STARTUP_FIELD = "showOnStartup";

    private final RuntimeConfigRepository config;

    public RuntimeGuidePreferences(Path calnolixHome, Consumer<String> diagnostic) {
        this(new RuntimeConfigRepository(calnolixHome, diagnostic));
    }

    RuntimeGuidePreferences(RuntimeConfigRepository config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    @Override
    public boolean shouldShowGuide() {
        // A missing guide object or field yields DEFAULT_SHOW_ON_STARTUP, so the guide appears
        // until it is marked seen.
        return config.read().path(GUIDE_FIELD).path(SHOW_ON_STARTUP_FIELD).asBoolean(DEFAULT_SHOW_ON_STARTUP);
    }

    @Override
    public void markGuideSeen() {
        // Skips the update when the flag already reads false, so repeated calls do not rewrite the
        // config.
        if (!shouldShowGuide()) return;
        config.update(root -> {
            root.withObject(GUIDE_FIELD).put(SHOW_ON_STARTUP_FIELD, false);
            return root;
        });
    }
}
