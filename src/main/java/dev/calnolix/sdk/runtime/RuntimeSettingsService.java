package dev.calnolix.sdk.runtime;

/**
 * Reads the framework's runtime settings.
 */
public interface RuntimeSettingsService {
    /**
     * @return the settings as stored now
     */
    RuntimeSettings read();
}
