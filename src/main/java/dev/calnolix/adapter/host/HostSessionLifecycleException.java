/*
 * Unchecked lifecycle-state error; its package-private constructor means only this package can
 * create it.
 */
package dev.calnolix.adapter.host;

public final class HostSessionLifecycleException
        extends IllegalStateException {
    HostSessionLifecycleException(String message) {
        super(message);
    }
}
