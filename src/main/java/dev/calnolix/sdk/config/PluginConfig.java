package dev.calnolix.sdk.config;

import dev.calnolix.sdk.plugin.Registration;

import java.util.Optional;

/**
 * The plugin's key-value configuration files in its config directory. A file is read or written
 * only while a read or write scope on it is open.
 */
public interface PluginConfig {
    /**
     * Opens read access to a configuration file.
     *
     * @param file file name in the config directory
     * @return registration that ends the access
     */
    Registration readScope(String file);

    /**
     * Opens write access to a configuration file.
     *
     * @param file file name in the config directory
     * @return registration that ends the access
     */
    Registration writeScope(String file);

    /**
     * @param file file name in the config directory
     * @param key  entry key
     * @return the entry's value; empty when absent
     * @throws IllegalStateException when no read scope on the file is open
     */
    Optional<String> readString(String file, String key);

    /**
     * Stores an entry and saves the file.
     *
     * @param file  file name in the config directory
     * @param key   entry key
     * @param value new value
     * @throws PluginConfigException when the file cannot be saved
     * @throws IllegalStateException when no write scope on the file is open
     */
    void writeString(String file, String key, String value) throws PluginConfigException;
}
