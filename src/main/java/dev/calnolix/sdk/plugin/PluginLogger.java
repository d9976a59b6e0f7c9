package dev.calnolix.sdk.plugin;

/**
 * Plugin-scoped diagnostic sink.
 */
public interface PluginLogger {
    /** @param message diagnostic message */
    void debug(String message);
    /** @param message diagnostic message */
    void info(String message);
    /** @param message diagnostic message */
    void warn(String message);
    /** @param message diagnostic message */
    void error(String message);
    /**
     * @param message diagnostic message
     * @param cause   diagnostic cause
     */
    void error(String message, Throwable cause);
}
