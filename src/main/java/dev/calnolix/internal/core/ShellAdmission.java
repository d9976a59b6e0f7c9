/*
 * Builds a ShellHandle from ShellServices; creation may throw any exception.
 */
package dev.calnolix.internal.core;

@FunctionalInterface
public interface ShellAdmission {
    ShellHandle create(ShellServices services) throws Exception;
}
