/*
 * Maps a plugin's optional category token to the id and label pair that plugin listings show.
 * Blank or absent tokens become the uncategorized entry. Tokens found in the fixed table take its
 * label. Any other token is reported once through the caller's consumer and labelled by
 * title-casing its hyphen-separated words. The class keeps no state between calls, so every
 * listing computes the result again.
 */
package dev.calnolix.pluginmanagement;

import dev.calnolix.internal.core.CorePluginManagement;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The market categories installed plugins are listed under. A descriptor names its category as
 * a kebab-case token (schema v3 and later); known tokens get their label here, an unknown token
 * is shown as its own words and reported, and a plugin without one is listed as uncategorized.
 */
public final class PluginCategoryRegistry {
    /**
     * Serves both as the id returned for plugins without a category and as the key used to look up
     * its label in KNOWN.
     */
    public static final String UNCATEGORIZED = "uncategorized";

    /**
     * Map.ofEntries builds an immutable map and rejects duplicate keys when the class initializes.
     * Lookups are exact and case-sensitive, so "Modeling" with a capital letter is not found.
     */
    private static final Map<String, String> KNOWN = Map.ofEntries(
            Map.entry("modeling", "Modeling"),
            Map.entry("mesh-tools", "Mesh Tools"),
            Map.entry("animation", "Animation"),
            Map.entry("physics", "Physics"),
            Map.entry("texture-atlas", "Texture Atlas"),
            Map.entry("import-export", "Import & Export"),
            Map.entry("workflow", "Workflow"),
            Map.entry("automation", "Automation"),
            Map.entry("integration", "Integration"),
            Map.entry("utilities", "Utilities"),
            Map.entry(UNCATEGORIZED, "Uncategorized"));

    /** Something about a plugin's category worth a warning. */
    public record Diagnostic(String code, String message) {
        public Diagnostic {
            Objects.requireNonNull(code, "code");
            Objects.requireNonNull(message, "message");
        }
    }

    private PluginCategoryRegistry() {
    }

    /** The category {@code pluginId} is listed under; unknown tokens are reported to {@code diagnostics}. */
    public static CorePluginManagement.Category presentation(
            String pluginId, Optional<String> category, Consumer<Diagnostic> diagnostics) {
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(diagnostics, "diagnostics");
        // Stripping comes before the emptiness test, so a token made only of whitespace counts as
        // no category and produces no diagnostic.
        String token = Objects.requireNonNull(category, "category").map(String::strip).orElse("");
        if (token.isEmpty()) {
            return new CorePluginManagement.Category(UNCATEGORIZED, KNOWN.get(UNCATEGORIZED));
        }
        String label = KNOWN.get(token);
        if (label != null) {
            return new CorePluginManagement.Category(token, label);
        }
        // Only tokens missing from KNOWN reach this point. The token is still returned as the id,
        // so the plugin stays grouped under its own token.
        diagnostics.accept(new Diagnostic("PLUGIN_CATEGORY_UNKNOWN",
                "Plugin " + pluginId + " declares unknown category " + token));
        return new CorePluginManagement.Category(token, words(token));
    }

    private static String words(String token) {
        StringBuilder label = new StringBuilder();
        // Empty pieces from doubled or leading hyphens are skipped. For example, "mesh--tools"
        // gives "Mesh Tools" and "-rig" gives "Rig".
        for (String word : token.split("-")) {
            if (word.isEmpty()) {
                continue;
            }
            if (label.length() > 0) {
                label.append(' ');
            }
            label.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        // A token made only of hyphens, such as "---", has no words, so the token itself becomes
        // the label.
        return label.length() == 0 ? token : label.toString();
    }
}
