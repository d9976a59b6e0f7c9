/*
 * Static helpers for bootstrap installers: they check that a class came from an expected loader
 * and artifact or from the JDK, read a class's bytes from a jar, capture the bytes the JVM
 * currently holds for a loaded class, close partial installs and retransform named classes that
 * are already loaded. captureLoadedBytes registers its own temporary observer and removes it
 * before returning, and the class holds no other state.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.core.runtime.work.FatalErrors;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Shared helpers for verified bootstrap installers.
 */
final class VerifiedHookInstallerSupport {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private VerifiedHookInstallerSupport() {
    }

    /** Requires a class to be read from the exact artifact this launch resolved. */
    static void attestClassSource(
        Class<?> type,
        ClassLoader expectedLoader,
        Path expectedArtifact,
        String failureMessage
    ) throws Exception {
        // Rejects a class from another loader (compared by identity), one with no protection
        // domain or code source, or one whose code-source location differs once both paths are
        // made absolute and normalized; a URI that cannot be converted throws instead.
        if (
            type.getClassLoader() != expectedLoader
                || type.getProtectionDomain() == null
                || type.getProtectionDomain().getCodeSource() == null
                || !Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .toAbsolutePath()
                    .normalize()
                    .equals(expectedArtifact.toAbsolutePath().normalize())
        ) {
            throw new IllegalArgumentException(failureMessage);
        }
    }

    /** JDK classes must come from the bootstrap or platform loader with no code source. */
    static void attestJdkClass(Class<?> type, String failureMessage) {
        // Because && binds tighter than ||, this rejects a class from any loader except the
        // bootstrap (null) or platform loader, or one whose protection domain has a code source.
        if (
            type.getClassLoader() != null && type.getClassLoader() != ClassLoader.getPlatformClassLoader()
                || type.getProtectionDomain() != null && type.getProtectionDomain().getCodeSource() != null
        ) {
            throw new IllegalArgumentException(failureMessage);
        }
    }

    /** Reads a class's bytes from the jar. */
    static byte[] readReferenceBytes(JarFile jar, Class<?> type) throws Exception {
        // The entry name comes from the binary name, so a.b.C$D is read from a/b/C$D.class.
        try (InputStream input = jar.getInputStream(jar.getJarEntry(type.getName().replace('.', '/') + ".class"))) {
            return input.readAllBytes();
        }
    }

    static byte[] readReferenceBytes(JarFile jar, Class<?> type, String missingMessage)
        throws Exception {
        JarEntry entry = jar.getJarEntry(type.getName().replace('.', '/') + ".class");
        // This form turns a missing entry into an IllegalArgumentException carrying the caller's
        // message.
        if (entry == null) {
            throw new IllegalArgumentException(missingMessage);
        }
        try (InputStream input = jar.getInputStream(entry)) {
            return input.readAllBytes();
        }
    }

    static byte[] captureLoadedBytes(
        Instrumentation instrumentation,
        Class<?> type,
        String unmodifiableMessage,
        String absentMessage
    ) throws Exception {
        // A null removal message means a failed observer removal is not reported.
        return captureLoadedBytes(instrumentation, type, unmodifiableMessage, absentMessage, null);
    }

    static byte[] captureLoadedBytes(
        Instrumentation instrumentation,
        Class<?> type,
        String unmodifiableMessage,
        String absentMessage,
        String removalFailureMessage
    ) throws Exception {
        // A null unmodifiable message skips the modifiability check.
        if (unmodifiableMessage != null && !instrumentation.isModifiableClass(type)) {
            throw new IllegalStateException(unmodifiableMessage);
        }
        AtomicReference<byte[]> result = new AtomicReference<>();
        ClassFileTransformer observer =
            new ClassFileTransformer() {
                @Override
                public byte[] transform(
                    Module module,
                    ClassLoader loader,
                    String name,
                    Class<?> redefined,
                    ProtectionDomain domain,
                    byte[] bytes
                ) {
                    // The observer sees every class passing through retransformation, keeps a copy
                    // only for the requested class, and returns null so no bytes change.
                    if (redefined == type && bytes != null) {
                        result.set(bytes.clone());
                    }
                    return null;
                }
            };
        // Registered as retransform-capable, since only such transformers are called by
        // retransformClasses.
        instrumentation.addTransformer(observer, true);
        try {
            instrumentation.retransformClasses(type);
        } finally {
            // Removal runs in finally so the observer does not stay registered when
            // retransformation throws; an exception thrown here replaces any from
            // retransformClasses.
            if (!instrumentation.removeTransformer(observer) && removalFailureMessage != null) {
                throw new IllegalStateException(removalFailureMessage);
            }
        }
        // Empty when the observer never saw the requested class.
        if (result.get() == null) {
            throw new IllegalStateException(absentMessage);
        }
        return result.get();
    }

    /** Closes a partial install without hiding the original failure. */
    static void closeOnInstallFailure(Throwable failure, AutoCloseable close) {
        // A cleanup failure is merged with the original and handed to FatalErrors.rethrowIfFatal;
        // whatever that does not rethrow ends here, so the caller still throws its own failure.
        try {
            close.close();
        } catch (Exception | Error cleanup) {
            FatalErrors.rethrowIfFatal(FatalErrors.mergeForCleanup(failure, cleanup));
        }
    }

    static int retransformIfLoaded(
        Instrumentation instrumentation,
        String targetClassName,
        ClassLoader hostClassLoader
    ) throws Exception {
        return retransformIfLoaded(instrumentation, Set.of(targetClassName), hostClassLoader);
    }

    static int retransformIfLoaded(
        Instrumentation instrumentation,
        Collection<String> targetClassNames,
        ClassLoader hostClassLoader
    ) throws Exception {
        // Takes a fresh snapshot of the loaded classes on every call.
        return retransformIfLoaded(
            instrumentation,
            LoadedClassIndex.snapshot(instrumentation),
            targetClassNames,
            hostClassLoader
        );
    }

    static int retransformIfLoaded(
        Instrumentation instrumentation,
        LoadedClassIndex index,
        Collection<String> targetClassNames,
        ClassLoader hostClassLoader
    ) throws Exception {
        // Keeps only loaded classes with a matching name under the host loader that can be
        // modified, and returns how many were retransformed.
        return retransformAll(
            instrumentation,
            index
                .select(targetClassNames, hostClassLoader)
                .stream()
                .filter(instrumentation::isModifiableClass)
                .toList()
        );
    }

    static int retransformAll(Instrumentation instrumentation, Collection<Class<?>> targets)
        throws Exception {
        // An empty selection skips the call; otherwise every class goes in one batch, so two
        // classes return 2.
        if (targets.isEmpty()) {
            return 0;
        }
        instrumentation.retransformClasses(targets.toArray(Class[]::new));
        return targets.size();
    }

}
