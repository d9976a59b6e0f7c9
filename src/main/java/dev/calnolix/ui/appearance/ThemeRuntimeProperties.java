/*
 * Keeps a process-wide flag that a runtime theme was installed, stored as a Boolean in UIManager's
 * developer defaults. Only this package sets it, and anyone may read it.
 */
package dev.calnolix.ui.appearance;

import javax.swing.UIManager;

/**
 * Whether a runtime theme is in force. The flag lives among the developer defaults of
 * {@link UIManager}, which survive look-and-feel changes, so it holds for every window of the
 * process from the moment the theme is published.
 */
public final class ThemeRuntimeProperties {
    static final String PUBLISHED = "calnolix.theme.published";

    private ThemeRuntimeProperties() {
    }

    public static boolean isPublished() {
        // An absent entry reads as null, so it counts as not published.
        return Boolean.TRUE.equals(UIManager.get(PUBLISHED));
    }

    /**
     * Once set, the flag is never cleared by this class.
     */
    static void publish() {
        UIManager.put(PUBLISHED, Boolean.TRUE);
    }
}
