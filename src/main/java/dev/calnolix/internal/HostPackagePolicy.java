/*
 * Holds a resource path prefix constant; the class cannot be instantiated.
 */
package dev.calnolix.internal;

public final class HostPackagePolicy {
    public static final String CUBISM_RESOURCE_PREFIX = "com/live2d/";

    private HostPackagePolicy() {
    }
}
