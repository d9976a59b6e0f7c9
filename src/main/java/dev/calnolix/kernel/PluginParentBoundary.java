/*
 * Sits between every plugin class loader and the framework's loader, filtering by name before it
 * delegates. Class names under the framework package are refused, as are resource paths under the
 * framework path or META-INF/calnolix. Every other name goes to the wrapped parent as usual, which
 * keeps the JDK and the SDK reachable.
 */
package dev.calnolix.kernel;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Objects;

/**
 * The parent every plugin class loader delegates to. It passes on the JDK and the SDK
 * ({@code dev.calnolix.sdk}) but hides the framework's own implementation: its classes, its class
 * files as resources, and its {@code META-INF/calnolix} resources, so a plugin's descriptor,
 * catalogs and generated subscriber catalogs always come from the plugin's own JAR.
 */
final class PluginParentBoundary extends ClassLoader {
    private static final String FRAMEWORK_PACKAGE = "dev.calnolix.";
    private static final String SDK_PACKAGE = "dev.calnolix.sdk.";
    private static final String FRAMEWORK_PATH = "dev/calnolix/";
    private static final String SDK_PATH = "dev/calnolix/sdk/";
    private static final String FRAMEWORK_RESOURCES = "META-INF/calnolix/";

    static {
        // Registered as parallel capable, so concurrent loads through it lock per class name
        // rather than on the whole loader.
        registerAsParallelCapable();
    }

    private PluginParentBoundary(ClassLoader parent) {
        super("calnolix-plugin-parent", parent);
    }

    /** Wraps the loader so that only the JDK, the SDK and other non-framework classes pass. */
    static ClassLoader denyImplementationNamespaces(ClassLoader parent) {
        return new PluginParentBoundary(Objects.requireNonNull(parent, "parent"));
    }

    static boolean deniesClass(String name) {
        // For example, dev.calnolix.kernel.PluginLifecycleLane is denied, while
        // dev.calnolix.sdk.plugin.PluginContext passes.
        return name.startsWith(FRAMEWORK_PACKAGE) && !name.startsWith(SDK_PACKAGE);
    }

    static boolean deniesResource(String name) {
        // A leading slash is dropped, so "/dev/calnolix/x" and "dev/calnolix/x" are judged alike.
        String path = name.startsWith("/") ? name.substring(1) : name;
        // META-INF/calnolix is refused even for SDK-related names, while class-file paths under
        // dev/calnolix/sdk/ stay visible.
        return path.startsWith(FRAMEWORK_RESOURCES)
                || (path.startsWith(FRAMEWORK_PATH) && !path.startsWith(SDK_PATH));
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (deniesClass(name)) {
            // The refusal comes before the parent is asked, so a framework class never resolves
            // through this loader even though the parent could load it.
            throw new ClassNotFoundException(name + " is not part of the plugin SDK");
        }
        return super.loadClass(name, resolve);
    }

    @Override
    public URL getResource(String name) {
        return deniesResource(name) ? null : super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return deniesResource(name) ? Collections.emptyEnumeration() : super.getResources(name);
    }
}
