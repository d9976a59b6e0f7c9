/*
 * Bundles what an installer needs to patch a host: the instrumentation, the host artifact and its
 * class loader, the startup policy, the running JVM feature release and a loaded-class snapshot
 * that is captured lazily. The compact constructor rejects null for every component except the
 * policy and the feature number, so the policy may be null.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.config.RuntimeStartupConfig;

import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.util.Objects;

record InstallContext(Instrumentation instrumentation, Path artifact, ClassLoader hostLoader,
        RuntimeStartupConfig policy, int jvmFeature, LoadedClassSnapshot loadedClasses) {
    InstallContext {
        Objects.requireNonNull(instrumentation, "instrumentation");
        Objects.requireNonNull(artifact, "artifact");
        Objects.requireNonNull(hostLoader, "hostLoader");
        Objects.requireNonNull(loadedClasses, "loadedClasses");
    }

    InstallContext(Instrumentation instrumentation, Path artifact, ClassLoader hostLoader,
            RuntimeStartupConfig policy, int jvmFeature) {
        // Each context built through this constructor gets its own new snapshot rather than
        // sharing one.
        this(instrumentation, artifact, hostLoader, policy, jvmFeature, new LoadedClassSnapshot(instrumentation));
    }

    static InstallContext of(HookEnvironment environment) {
        // Throws NoSuchElementException when the environment has no host.
        var host = environment.host().orElseThrow();
        return new InstallContext(environment.instrumentation(), host.artifact(), host.classLoader(),
                environment.plan().policy(), Runtime.version().feature(), environment.loadedClassSnapshot());
    }

    static InstallContext of(Instrumentation instrumentation, Path artifact, ClassLoader hostLoader) {
        // The policy is left null, and jvmFeature is the running release, for example 21 on a JDK
        // 21 runtime.
        return new InstallContext(instrumentation, artifact, hostLoader, null, Runtime.version().feature());
    }

    LoadedClassIndex loadedClassIndex() {
        // The first call captures the index, and later calls reuse it until it is invalidated.
        return loadedClasses.current();
    }

    void invalidateLoadedClassesUnlessContains(Iterable<Class<?>> types) {
        loadedClasses.invalidateUnlessContains(types);
    }
}
