/*
 * Supplies the current host instance descriptor, or empty when none is available.
 */
package dev.calnolix.adapter.host;

import java.util.Optional;

@FunctionalInterface
public interface HostInstanceSource {

    Optional<HostInstanceDescriptor> current();
}
