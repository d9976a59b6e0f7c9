/*
 * Chooses the placeholder text for the composer. It picks at random among the suggestion texts
 * that have a non-blank translation and uses the generic placeholder text only when none do.
 */
package dev.calnolix.plugin.acp;

import dev.calnolix.sdk.i18n.PluginLocalization;

import java.util.ArrayList;
import java.util.List;
import java.util.random.RandomGenerator;

final class AcpComposerPlaceholder {

    static final String GENERIC_KEY = "composer.placeholder";
    static final List<String> SUGGESTION_KEYS = List.of(
        "composer.suggestion.mask-import",
        "composer.suggestion.folder-colors",
        "composer.suggestion.missing-display"
    );

    private AcpComposerPlaceholder() {
    }

    /**
     * Passing the RandomGenerator in lets callers fix the seed. The choice is uniform among the
     * usable suggestions, so with two non-blank translations each has a one-in-two chance.
     */
    static String choose(PluginLocalization localization, RandomGenerator random) {
        var suggestions = suggestions(localization);
        if (suggestions.isEmpty()) {
            return localization.text(GENERIC_KEY, "");
        }
        return suggestions.get(random.nextInt(suggestions.size()));
    }

    private static List<String> suggestions(PluginLocalization localization) {
        var translated = new ArrayList<String>(SUGGESTION_KEYS.size());
        for (String key : SUGGESTION_KEYS) {
            String suggestion = localization.text(key, "");
            // Blank results are skipped so that an untranslated suggestion is never shown as an
            // empty placeholder.
            if (!suggestion.isBlank()) {
                translated.add(suggestion);
            }
        }
        return translated;
    }
}
