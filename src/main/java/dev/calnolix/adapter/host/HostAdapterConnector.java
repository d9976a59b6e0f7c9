/*
 * Opens a host adapter connection for a descriptor; it may throw any exception.
 */
package dev.calnolix.adapter.host;

@FunctionalInterface
interface HostAdapterConnector {

    HostAdapterConnection connect(HostInstanceDescriptor descriptor) throws Exception;
}
