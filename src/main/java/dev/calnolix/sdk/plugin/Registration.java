package dev.calnolix.sdk.plugin;

/**
 * Owns one host registration; closing it ends the registration.
 */
public interface Registration extends AutoCloseable {
    /**
     * Narrowed to throw no checked exception, so try-with-resources needs no catch.
     */
    @Override
    void close();
}
