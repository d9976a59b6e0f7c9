/*
 * Produces the user-facing AutoMesh notice strings for one locale. forLocale loads a properties
 * bundle once, and each notice method resolves its key to a pattern and fills it in with
 * MessageFormat. When no bundle could be loaded or the bundle lacks a key, the English pattern
 * paired with that key is used instead.
 */
package dev.calnolix.automesh.host;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

/**
 * Host-facing AutoMesh notice text. Built-in English fallbacks are used when the bundle or a key
 * is missing.
 */
public final class AutoMeshMessages {
    private static final String BUNDLE = "dev.calnolix.automesh.host.messages";
    /**
     * With no default-locale fallback, a locale that has no bundle of its own resolves to the base
     * bundle rather than to the JVM's default locale.
     */
    private static final ResourceBundle.Control NO_LOCALE_FALLBACK =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private static final String KEY_APPLIED = "automesh.notice.applied";
    private static final String KEY_REJECTED = "automesh.notice.rejected";
    private static final String KEY_CANCELLED = "automesh.notice.cancelled";
    private static final String KEY_FAILED = "automesh.notice.failed";
    private static final String KEY_RUN_FAILED = "automesh.notice.run-failed";

    private static final String FALLBACK_APPLIED = "Auto Mesh applied to {0} ArtMesh(s).";
    private static final String FALLBACK_REJECTED = "Auto Mesh was rejected: {0}";
    private static final String FALLBACK_CANCELLED = "Auto Mesh was cancelled.";
    private static final String FALLBACK_FAILED = "Auto Mesh failed: {0}";
    private static final String FALLBACK_RUN_FAILED = "Auto Mesh did not complete.";

    /**
     * Null when no bundle was found; patternOf then returns the fallback for every key.
     */
    private final ResourceBundle bundle;

    private AutoMeshMessages(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public static AutoMeshMessages forLocale(Locale locale) {
        // A null locale is treated as English.
        Locale requested = locale == null ? Locale.ENGLISH : locale;
        try {
            return new AutoMeshMessages(
                    ResourceBundle.getBundle(BUNDLE, requested, NO_LOCALE_FALLBACK));
        } catch (MissingResourceException unavailable) {
            return new AutoMeshMessages(null);
        }
    }

    public String applied(int meshCount) {
        return text(KEY_APPLIED, FALLBACK_APPLIED, meshCount);
    }

    public String rejected(String reason) {
        return text(KEY_REJECTED, FALLBACK_REJECTED, reason);
    }

    public String cancelled() {
        return text(KEY_CANCELLED, FALLBACK_CANCELLED);
    }

    public String failed(String reason) {
        return text(KEY_FAILED, FALLBACK_FAILED, reason);
    }

    public String runFailed() {
        return text(KEY_RUN_FAILED, FALLBACK_RUN_FAILED);
    }

    private String text(String key, String fallback, Object... arguments) {
        String pattern = patternOf(key, fallback);
        // Bundle values and fallbacks both pass through MessageFormat, so a literal apostrophe in
        // any pattern, even one without arguments, must be doubled. Locale.ROOT fixes number
        // formatting, so applied(1200) gives "Auto Mesh applied to 1,200 ArtMesh(s)." whatever
        // locale was requested.
        return new MessageFormat(pattern, Locale.ROOT).format(arguments);
    }

    /**
     * A key missing from a loaded bundle makes getString throw MissingResourceException, which is
     * caught so the fallback applies key by key.
     */
    private String patternOf(String key, String fallback) {
        if (bundle == null) {
            return fallback;
        }
        try {
            return Objects.requireNonNullElse(bundle.getString(key), fallback);
        } catch (MissingResourceException absent) {
            return fallback;
        }
    }
}
