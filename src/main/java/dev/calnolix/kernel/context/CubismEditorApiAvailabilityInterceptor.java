/*
 * Guards SDK service interfaces with a dynamic proxy that checks each call against the
 * editor-version rules resolved for that interface and method. The three suppliers are read at
 * call time, not at construction, so the editor version, capabilities and host generation reflect
 * the session as it is when the plugin makes the call. permits gives the answer, and
 * requireAvailable turns a refusal into an exception that lists the supported versions and the
 * admitted session details.
 */
package dev.calnolix.kernel.context;

import dev.calnolix.compatibility.policy.CubismEditorAvailabilityPolicy;
import dev.calnolix.sdk.cubism.CubismEditorApiUnavailableException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Enforces the {@code @CubismEditor} declarations of SDK interfaces on the services a plugin
 * receives: a call to a method declared for other editor versions than the admitted one fails with
 * {@link CubismEditorApiUnavailableException} instead of reaching the host. Interfaces without a
 * restrictive declaration are handed out unwrapped.
 */
final class CubismEditorApiAvailabilityInterceptor {
    private final Supplier<Optional<String>> editorVersion;
    private final Supplier<Set<String>> admittedCapabilities;
    private final Supplier<? extends Optional<?>> admittedGeneration;

    CubismEditorApiAvailabilityInterceptor(Supplier<Optional<String>> editorVersion,
            Supplier<Set<String>> admittedCapabilities,
            Supplier<? extends Optional<?>> admittedGeneration) {
        this.editorVersion = Objects.requireNonNull(editorVersion, "editorVersion");
        this.admittedCapabilities = Objects.requireNonNull(admittedCapabilities, "admittedCapabilities");
        this.admittedGeneration = Objects.requireNonNull(admittedGeneration, "admittedGeneration");
    }

    /**
     * The service as plugins see it: unchanged when api declares no restriction, otherwise a proxy
     * that checks each call against the admitted editor version.
     */
    <T> T wrapForTesting(T service, Class<T> api) {
        Objects.requireNonNull(service, "service");
        Objects.requireNonNull(api, "api");
        // java.lang.reflect.Proxy can only implement interfaces, so a non-interface type is
        // returned as it is, and so is an interface the resolver finds unrestricted.
        if (!api.isInterface() || !CubismEditorAvailabilityResolver.restricts(api)) {
            return service;
        }
        return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] {api},
                (proxy, method, arguments) -> {
                    // equals, hashCode and toString go straight to the service without a version
                    // check.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(service, arguments);
                    }
                    requireAvailable(api, method);
                    try {
                        return method.invoke(service, arguments);
                    } catch (InvocationTargetException failure) {
                        // Unwraps the reflective wrapper so the plugin sees the service's own
                        // exception rather than an InvocationTargetException.
                        throw failure.getCause();
                    }
                }));
    }

    /** Whether the method may be called on the admitted editor. */
    boolean permits(Class<?> api, Method method) {
        CubismEditorAvailabilityPolicy.Resolution resolution =
                CubismEditorAvailabilityResolver.resolve(api, method);
        // An unknown editor version is handed to the resolution as null.
        return resolution.permits(editorVersion.get().orElse(null));
    }

    private void requireAvailable(Class<?> api, Method method) {
        if (permits(api, method)) {
            return;
        }
        CubismEditorAvailabilityPolicy.Resolution resolution =
                CubismEditorAvailabilityResolver.resolve(api, method);
        // An unknown version prints as (unknown), and the host generation text is added only when
        // a generation is present.
        throw new CubismEditorApiUnavailableException(api.getSimpleName() + "." + method.getName()
                + " is not available on Cubism Editor "
                + editorVersion.get().orElse("(unknown)")
                + "; supported: " + resolution.supportedVersions()
                + "; admitted capabilities: " + admittedCapabilities.get()
                + admittedGeneration.get().map(generation -> "; host generation " + generation).orElse(""));
    }
}
