/*
 * Looks up messages for one plugin in one resolved locale. Implementations supply locale, contains
 * and text(key), and the two default methods build on those. text(key, fallback) asks contains
 * first, so a missing key yields the fallback instead of the key. format passes text(key) through
 * MessageFormat.
 */
package dev.calnolix.sdk.i18n;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * A plugin's message bundle in the locale the runtime resolved for it.
 *
 * <p>{@link #text(String)} never fails for a missing key: it returns the key itself, so callers
 * that need to tell a missing key apart use {@link #contains(String)}.
 */
public interface PluginLocalization {
    /**
     * @return locale the bundle was resolved for
     */
    Locale locale();

    /**
     * @param key message key
     * @return whether the bundle defines the key
     */
    boolean contains(String key);

    /**
     * @param key message key
     * @return the message, or the key itself when the bundle lacks it
     */
    String text(String key);

    /**
     * @param key      message key
     * @param fallback text used when the bundle lacks the key
     * @return the message or the fallback
     */
    default String text(final String key, final String fallback) {
        // Two lookups instead of one, because text(key) alone cannot show that a key is missing.
        return contains(key) ? text(key) : fallback;
    }

    /**
     * Formats the message as a {@link MessageFormat} pattern in {@link #locale()}.
     *
     * @param key  message key
     * @param args pattern arguments
     * @return formatted message; for a missing key, the key itself formatted with the arguments
     */
    default String format(final String key, final Object... args) {
        // The message is parsed as a MessageFormat pattern, so quotes follow its rules: "It''s
        // {0}" with "x" gives "It's x", and a lone ' quotes the braces after it. A malformed
        // pattern throws IllegalArgumentException.
        return new MessageFormat(text(key), locale()).format(args);
    }
}
