/*
 * Resolves the editor's interface locale by preferring the Swing default locale and falling back
 * to the JVM display locale. Nothing is cached, so each call sees the current setting.
 */
package dev.calnolix.i18n;

import javax.swing.JComponent;
import java.util.Locale;

/**
 * The language the editor's user interface runs in. The editor applies its language setting to
 * the Swing default locale, which therefore tells the host's language once the editor has started;
 * before that it is the JVM's display locale.
 */
public final class CubismHostLocale {

    private CubismHostLocale() {
    }

    /** The host's user-interface locale; never null. */
    public static Locale resolve() {
        Locale swing = JComponent.getDefaultLocale();
        // The fallback covers a null Swing default, which keeps the never-null promise.
        return swing != null ? swing : Locale.getDefault(Locale.Category.DISPLAY);
    }
}
