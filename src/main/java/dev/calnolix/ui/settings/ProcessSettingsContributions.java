/*
 * Holds one settings store for the whole process and hands the same instance to every contributing
 * session and to the settings window.
 */
package dev.calnolix.ui.settings;

/**
 * The process's settings contributions. Plugin settings outlive host sessions: plugins of every
 * session, and plugins loaded without an editor, contribute to the one store the Plugin Settings
 * window shows.
 */
public final class ProcessSettingsContributions {
    private static final SettingsContributionStore STORE = new SettingsContributionStore();

    private ProcessSettingsContributions() {
    }

    /** The store plugins of the host session contribute to; the same for every session. */
    public static SettingsContributionStore forHost(Object hostAccess) {
        // The argument is ignored; every session gets the same store.
        return STORE;
    }

    /** The store the Plugin Settings window shows. */
    public static SettingsContributionStore store() {
        return STORE;
    }
}
