/*
 * Names the six alias keys of the startup suppression mapping as string constants and gathers them
 * in one set for callers that need the whole group.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

/**
 * Aliases used by the startup suppression mapping.
 */
public final class StartupSuppressionAliases {
    public static final String APP_CONTROLLER_CLASS =
            "cubism.startup-suppression.app-controller.class";
    public static final String APP_CONTROLLER_SHOW_INFORMATION =
            "cubism.startup-suppression.app-controller.show-information";
    public static final String APP_CONTROLLER_UPDATE_CHECK =
            "cubism.startup-suppression.app-controller.update-check";
    public static final String APP_CLASS =
            "cubism.startup-suppression.app.class";
    public static final String APP_SPLASH_FACTORY =
            "cubism.startup-suppression.app.splash-factory";
    public static final String APP_STARTUP =
            "cubism.startup-suppression.app.startup";

    /**
     * Set.of rejects duplicate elements, so two constants with the same value would make class
     * initialization fail. The set's iteration order is unspecified.
     */
    public static final Set<String> ALL = Set.of(
            APP_CONTROLLER_CLASS,
            APP_CONTROLLER_SHOW_INFORMATION,
            APP_CONTROLLER_UPDATE_CHECK,
            APP_CLASS,
            APP_SPLASH_FACTORY,
            APP_STARTUP);

    private StartupSuppressionAliases() {
    }
}
