/*
 * Watches class loading through a transformer that never changes a class, and records where the
 * host's entry class came from. Install registers the transformer and also scans classes already
 * loaded, so an entry class that loaded earlier is still found. The first load completes a future
 * with the jar and loader, or with a failure; later loads are ignored. The startup thread blocks
 * in await, which always unregisters the transformer once it returns or throws. The jar comes from
 * the protection domain's file code source, with the class-file resource URL as the fallback.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.mapping.verification.CubismHostEntry;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Finds the host editor when its entry class {@value CubismHostEntry#CLASS_NAME} loads: the jar the
 * class comes from and the class loader that defines it. The transformer only observes; it never
 * changes a class.
 */
final class HostClassLocator implements ClassFileTransformer {
    /**
     * Transformers receive class names in internal slash-separated form, so the entry name is
     * converted once for comparison.
     */
    private static final String ENTRY_INTERNAL_NAME = CubismHostEntry.CLASS_NAME.replace('.', '/');

    /** The located host: its jar, absolute and normalized, and its class loader. */
    record LocatedHost(Path artifact, ClassLoader classLoader) {
        /**
         * Normalizing here means every holder of a LocatedHost sees the same absolute jar path.
         */
        LocatedHost {
            artifact = Objects.requireNonNull(artifact, "artifact").toAbsolutePath().normalize();
            Objects.requireNonNull(classLoader, "classLoader");
        }
    }

    private final Instrumentation instrumentation;
    /**
     * The future is completed at most once, either with the host or with the failure that stopped
     * its location.
     */
    private final CompletableFuture<LocatedHost> located = new CompletableFuture<>();

    private HostClassLocator(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    /** Starts watching; an entry class that is already loaded is located at once. */
    static HostClassLocator install(Instrumentation instrumentation) {
        HostClassLocator locator = new HostClassLocator(Objects.requireNonNull(instrumentation, "instrumentation"));
        // The transformer is registered before the scan, so a load racing with the scan is caught
        // by one path or the other. A second locate is a no-op.
        instrumentation.addTransformer(locator);
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (CubismHostEntry.CLASS_NAME.equals(loaded.getName())) {
                locator.locate(loaded.getClassLoader(), loaded.getProtectionDomain());
            }
        }
        return locator;
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
            byte[] source) {
        // Only the first definition counts; a retransformation of the entry class is not a load.
        if (redefined == null && ENTRY_INTERNAL_NAME.equals(name)) {
            locate(loader, domain);
        }
        // Returning null tells the JVM the class bytes are left unchanged.
        return null;
    }

    /**
     * Waits until the entry class has loaded, then stops watching.
     *
     * @throws IllegalStateException when the entry class was found without a jar or class loader
     */
    LocatedHost await() throws InterruptedException {
        try {
            // Waits with no timeout, so it depends on the caller running on a daemon thread.
            return located.get();
        } catch (ExecutionException failure) {
            throw new IllegalStateException("Cubism host could not be located", failure.getCause());
        } finally {
            // The transformer is removed on every exit, including an interrupt, so it never
            // outlives the wait.
            instrumentation.removeTransformer(this);
        }
    }

    private void locate(ClassLoader loader, ProtectionDomain domain) {
        // Ignores any load after the first, whether that first one succeeded or failed.
        if (located.isDone()) {
            return;
        }
        try {
            // A null loader means the bootstrap loader defined the class, which gives no usable
            // loader for the host.
            if (loader == null) {
                throw new IllegalStateException(CubismHostEntry.CLASS_NAME + " was defined by the bootstrap loader");
            }
            located.complete(new LocatedHost(artifactOf(loader, domain), loader));
        } catch (RuntimeException failure) {
            // A failure is stored in the future instead of being thrown, so it surfaces in await
            // as an IllegalStateException whose cause is this failure.
            located.completeExceptionally(failure);
        }
    }

    /** The code source of the entry class, or else the jar its class file resource lies in. */
    private static Path artifactOf(ClassLoader loader, ProtectionDomain domain) {
        // A missing protection domain or code source skips straight to the resource lookup.
        CodeSource source = domain == null ? null : domain.getCodeSource();
        try {
            // Only file URLs are read directly; any other protocol falls through to the resource
            // lookup.
            if (source != null && source.getLocation() != null
                    && "file".equals(source.getLocation().getProtocol())) {
                return Path.of(source.getLocation().toURI());
            }
            URL resource = loader.getResource(ENTRY_INTERNAL_NAME + ".class");
            // A missing resource becomes an empty string, which fails the prefix test and ends at
            // the final throw.
            String spec = resource == null ? "" : resource.toString();
            // For a spec like jar:file:/opt/host.jar!/<entry>.class, the four-character jar:
            // prefix is dropped and the text is cut at !/, which leaves file:/opt/host.jar.
            int separator = spec.indexOf("!/");
            if (spec.startsWith("jar:file:") && separator > 0) {
                return Path.of(new URI(spec.substring("jar:".length(), separator)));
            }
        } catch (URISyntaxException | IllegalArgumentException unreadable) {
            // Path.of throws IllegalArgumentException for a URI it cannot map to a path, and that
            // failure is wrapped the same way as a malformed URI.
            throw new IllegalStateException("Unreadable location of " + CubismHostEntry.CLASS_NAME, unreadable);
        }
        throw new IllegalStateException(CubismHostEntry.CLASS_NAME + " does not come from a jar file");
    }
}
