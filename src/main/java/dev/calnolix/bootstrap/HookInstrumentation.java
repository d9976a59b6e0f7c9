/*
 * Wraps an Instrumentation in a dynamic proxy so that every transformer added through it runs
 * inside a guard. If a transformer throws, the error is logged once per class name for each hook
 * id and the class is left unchanged, while fatal errors still propagate. An identity map links
 * each original transformer to its wrapper, so removeTransformer called with the original removes
 * the wrapper. All other Instrumentation methods are forwarded unchanged to the real instance.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class HookInstrumentation {
    /**
     * Keyed by hook id and shared across wrap calls, so repeated wraps of the same hook share one
     * set of already-reported class names.
     */
    private static final Map<String, Set<String>> REPORTED = new ConcurrentHashMap<>();

    private HookInstrumentation() {
    }

    static Instrumentation wrap(Instrumentation instrumentation, String hookId) {
        // Identity keys give each transformer object its own wrapper regardless of equals, and
        // adding the same transformer twice reuses the same wrapper.
        Map<ClassFileTransformer, ClassFileTransformer> transformers = Collections.synchronizedMap(new IdentityHashMap<>());
        Set<String> reported = REPORTED.computeIfAbsent(hookId, ignored -> ConcurrentHashMap.newKeySet());
        return (Instrumentation) Proxy.newProxyInstance(
                Instrumentation.class.getClassLoader(),
                new Class<?>[]{Instrumentation.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("addTransformer")) {
                        ClassFileTransformer transformer = (ClassFileTransformer) args[0];
                        // The argument is replaced in place before forwarding, so both
                        // addTransformer overloads register the wrapper instead of the original.
                        args[0] = transformers.computeIfAbsent(transformer, delegate -> new ClassFileTransformer() {
                            @Override
                            public byte[] transform(ClassLoader loader, String name, Class<?> type,
                                    ProtectionDomain domain, byte[] source) {
                                // The older overload passes a null module to the module-aware one,
                                // so the delegate is always reached through the module-aware call.
                                return transform(null, loader, name, type, domain, source);
                            }

                            @Override
                            public byte[] transform(Module module, ClassLoader loader, String name, Class<?> type,
                                    ProtectionDomain domain, byte[] source) {
                                try {
                                    return delegate.transform(module, loader, name, type, domain, source);
                                } catch (Throwable throwable) {
                                    FatalErrors.rethrowIfFatal(throwable);
                                    // String.valueOf turns a null class name into "null", so all
                                    // unnamed classes share a single report.
                                    if (reported.add(String.valueOf(name))) {
                                        RuntimeDiagnostics.error("bootstrap",
                                                "Calnolix transformer failed: " + hookId + " class=" + name, throwable);
                                    }
                                    // Returning null tells the JVM to keep the original class
                                    // bytes.
                                    return null;
                                }
                            }
                        });
                    } else if (method.getName().equals("removeTransformer")) {
                        // Transformers that were never wrapped pass through unchanged, and the map
                        // entry is kept after removal, so adding the same transformer again reuses
                        // its wrapper.
                        args[0] = transformers.getOrDefault(args[0], (ClassFileTransformer) args[0]);
                    }
                    try {
                        return method.invoke(instrumentation, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflective wrapper so callers see the target's own
                        // exception.
                        throw e.getCause();
                    }
                });
    }
}
