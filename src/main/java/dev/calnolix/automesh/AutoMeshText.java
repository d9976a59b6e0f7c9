/*
 * Looks up localized selector strings from one resource bundle, falling back to English when no
 * locale is given and to the key itself when the bundle lacks it.
 */
package dev.calnolix.automesh;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

public final class AutoMeshText {
    private static final String BUNDLE = "dev.calnolix.automesh.messages";

    private AutoMeshText() {}

    public static String text(final Locale locale, final String key) {
        Objects.requireNonNull(key, "key");
        // getBundle can still throw MissingResourceException if the bundle itself is missing; only
        // a missing key is caught below.
        final var bundle = ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.ENGLISH : locale);
        try {
            return bundle.getString(key);
        } catch (final MissingResourceException missing) {
            // Returning the key keeps labels visible, for example "selector.preset.none", instead
            // of failing.
            return key;
        }
    }
}
