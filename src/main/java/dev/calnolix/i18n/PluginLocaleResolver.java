/*
 * Resolves the framework's startup locale from a setting, the host locale and the display locale,
 * narrowing each to one of the four supported languages by language code alone. For each plugin,
 * it then picks the declared catalog id that best serves that locale, trying three passes that are
 * each looser than the last. Both paths use the same private tag parser, which accepts underscores
 * and rejects tags that carry no language. Nothing is stored, so every call is independent of the
 * others.
 */
package dev.calnolix.i18n;

import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Chooses the framework's effective locale and, for each plugin, the catalog that serves it.
 *
 * <p>The framework speaks English, Japanese, Korean and Simplified Chinese. A locale is matched to
 * those by language: {@code ja-JP} is Japanese, any Chinese is Simplified Chinese.</p>
 */
public final class PluginLocaleResolver {

    /** The framework's languages, first the fallback. */
    public static final List<Locale> SUPPORTED = List.of(
            Locale.ENGLISH, Locale.JAPANESE, Locale.KOREAN, Locale.SIMPLIFIED_CHINESE);

    /** The setting value that asks for the host's language; so does an empty value. */
    public static final String AUTOMATIC = "auto";

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private PluginLocaleResolver() {
    }

    /**
     * The effective locale: the configured one when it is set and supported, else the host's, else
     * the display locale, else English. An unusable configured value is reported and skipped.
     *
     * @param configured the {@code locale} setting, a language tag such as {@code ja} or {@code zh-CN}
     */
    public static Locale resolveStartup(String configured, Locale host, Locale display, Consumer<String> diagnostics) {
        Objects.requireNonNull(diagnostics, "diagnostics");
        // A null setting counts as empty, and stripping lets a value such as " ja " through as
        // "ja".
        String setting = configured == null ? "" : configured.strip();
        if (!setting.isEmpty() && !setting.equalsIgnoreCase(AUTOMATIC)) {
            // Parses the tag, then narrows it by language: "zh_TW" parses to zh-TW and maps to
            // SIMPLIFIED_CHINESE, while "fr" parses but has no match, so the result is empty.
            Optional<Locale> chosen = parse(setting).flatMap(PluginLocaleResolver::supported);
            if (chosen.isPresent()) {
                return chosen.get();
            }
            // After the report the host and display locales are still tried; the method does not
            // go straight to English.
            diagnostics.accept("Ignoring unsupported locale setting '" + setting + "'");
        }
        // The display locale is consulted only when the host locale's language is not supported.
        return supported(host).or(() -> supported(display)).orElse(Locale.ENGLISH);
    }

    /** The supported framework locale for {@code locale}'s language, if there is one. */
    public static Optional<Locale> supported(Locale locale) {
        if (locale == null) {
            return Optional.empty();
        }
        // Only the language is compared, so ko-KR yields Locale.KOREAN; the four languages differ,
        // so at most one candidate matches.
        for (Locale candidate : SUPPORTED) {
            if (candidate.getLanguage().equals(locale.getLanguage())) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /**
     * The declared catalog id that serves {@code effective}: an exact tag match first, then one
     * with the same language and script, then the same language. Empty means the default catalog.
     *
     * @param catalogs the catalog ids the plugin declares, such as {@code ja} or {@code zh-CN}
     */
    public static Optional<String> catalogFor(Locale effective, List<String> catalogs) {
        Objects.requireNonNull(effective, "effective");
        Objects.requireNonNull(catalogs, "catalogs");
        // For SIMPLIFIED_CHINESE the tag is "zh-CN", and the comparison ignores case, so a catalog
        // "ZH-cn" matches in this pass.
        String tag = effective.toLanguageTag();
        for (String catalog : catalogs) {
            if (catalog.equalsIgnoreCase(tag)) {
                return Optional.of(catalog);
            }
        }
        // Second pass: same language and script, and a country that is either absent or equal.
        // With effective zh-CN and catalogs ["zh-TW", "zh"], zh-TW fails on its country and "zh"
        // is chosen.
        Optional<String> sameScript = catalogs.stream()
                .filter(catalog -> parse(catalog).filter(locale -> locale.getLanguage().equals(effective.getLanguage())
                        && locale.getScript().equals(effective.getScript())
                        && (locale.getCountry().isEmpty() || locale.getCountry().equals(effective.getCountry()))).isPresent())
                .findFirst();
        if (sameScript.isPresent()) {
            return sameScript;
        }
        // Last pass, by language only: it lets zh-TW serve zh-CN when nothing closer exists. Ids
        // that do not parse are skipped here and in the second pass, though they can still match
        // exactly in the first.
        return catalogs.stream()
                .filter(catalog -> parse(catalog).filter(locale -> locale.getLanguage().equals(effective.getLanguage())).isPresent())
                .findFirst();
    }

    private static Optional<Locale> parse(String tag) {
        try {
            // Underscores become hyphens so that ids written like "zh_CN" are accepted; a
            // malformed tag throws IllformedLocaleException, which is caught below.
            Locale locale = new Locale.Builder().setLanguageTag(tag.replace('_', '-')).build();
            // A tag that parses but has no language is rejected, since every match above compares
            // languages.
            return locale.getLanguage().isEmpty() ? Optional.empty() : Optional.of(locale);
        } catch (IllformedLocaleException malformed) {
            return Optional.empty();
        }
    }
}
