/*
 * Connects bytecode injected into the host process to one installed Handler. It publishes Function
 * callbacks in the system properties: one per guard funnel key, plus ATTACH_KEY. Host code applies
 * these callbacks to an Object[] whose first element is a token. dispatch maps the token to a
 * funnel and reports TRUE only when the handler returns TRUE, while dispatchAttach maps it to a
 * container and forwards the instance. Every unknown input, missing handler, nested guard call or
 * non-fatal failure yields FALSE or null plus a diagnostic.
 */
package dev.calnolix.automesh.host;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.sdk.plugin.Registration;

import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

/** Process-wide dispatcher for the native auto mesh guard and attach callback properties. */
public final class NativeAutoMeshBridge {
    /**
     * The guard key for a funnel is this prefix followed by the funnel's token, as built by
     * callbackKey.
     */
    public static final String PROPERTY_PREFIX = "calnolix.automesh.guard.";
    /**
     * The attach transformer also treats a load of this constant in a constructor as the sign that
     * it is already decorated.
     */
    public static final String ATTACH_KEY = "calnolix.automesh.attach";

    /** Receives the guard and attach callbacks raised by the host. */
    @FunctionalInterface
    public interface Handler {
        /**
         * Only Boolean.TRUE counts as handled; FALSE or null lets the native algorithm run.
         */
        Boolean handle(AutoMeshFunnel funnel, Object[] arguments);
        default void attach(AutoMeshContainer container, Object instance) {}
    }

    /**
     * Holds at most one handler. The compare-and-set in install rejects a second install while one
     * is active.
     */
    private static final AtomicReference<Handler> HANDLER = new AtomicReference<>();
    private static final AtomicReference<Consumer<String>> DIAGNOSTICS = new AtomicReference<>();
    /**
     * Per-thread flag set during a guard dispatch, so a nested funnel call on the same thread is
     * declined.
     */
    private static final ThreadLocal<Boolean> DISPATCHING = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final String NO_DISPATCH_MESSAGE =
            "auto mesh guard: nested funnel invocation ignored; the native algorithm runs";

    private NativeAutoMeshBridge() {
    }

    public static String callbackKey(AutoMeshFunnel funnel) {
        return PROPERTY_PREFIX + Objects.requireNonNull(funnel, "funnel").token();
    }

    public static Registration install(Handler handler, Consumer<String> diagnostics) {
        Handler requested = Objects.requireNonNull(handler, "handler");
        Consumer<String> requestedDiagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        // A second install is rejected here, before any property is touched.
        if (!HANDLER.compareAndSet(null, requested)) {
            throw new IllegalStateException("auto mesh guard bridge is already installed");
        }
        Properties properties = System.getProperties();
        // Each method reference is created once so rollback and close can use remove(key, value).
        // That call removes an entry only when it still maps to this same object, which leaves
        // values put there by others in place.
        Function<Object, Object> callback = NativeAutoMeshBridge::dispatch;
        Function<Object, Object> attachCallback = NativeAutoMeshBridge::dispatchAttach;
        String[] keys = {callbackKey(AutoMeshFunnel.MODELING_MODE),
                callbackKey(AutoMeshFunnel.MESH_EDITOR_MODE)};
        try {
            // Properties is a Hashtable whose methods lock on the instance, so holding that lock
            // makes the check-then-put atomic against other property writers.
            synchronized (properties) {
                for (String key : keys) {
                    if (properties.containsKey(key)) {
                        throw new IllegalStateException(
                                "auto mesh guard callback property is already installed");
                    }
                }
                if (properties.containsKey(ATTACH_KEY)) {
                    throw new IllegalStateException(
                            "auto mesh attach callback property is already installed");
                }
                for (String key : keys) {
                    properties.put(key, callback);
                }
                properties.put(ATTACH_KEY, attachCallback);
            }
        } catch (RuntimeException | Error failure) {
            FatalErrors.rethrowIfFatal(failure);
            HANDLER.compareAndSet(requested, null);
            synchronized (properties) {
                for (String key : keys) {
                    properties.remove(key, callback);
                }
                properties.remove(ATTACH_KEY, attachCallback);
            }
            throw failure;
        }
        // Diagnostics are set only after the callbacks are published, so messages raised before
        // this point are dropped.
        DIAGNOSTICS.set(requestedDiagnostics);
        return new Registration() {
            // Makes close idempotent: only the first call removes the properties and clears the
            // shared state.
            private final AtomicBoolean closed = new AtomicBoolean();
            @Override
            public void close() {
                if (!closed.compareAndSet(false, true)) {
                    return;
                }
                synchronized (properties) {
                    for (String key : keys) {
                        properties.remove(key, callback);
                    }
                    properties.remove(ATTACH_KEY, attachCallback);
                }
                DIAGNOSTICS.compareAndSet(requestedDiagnostics, null);
                HANDLER.compareAndSet(requested, null);
            }
        };
    }

    /**
     * Returns Object because the host calls it through Function.apply, which has an Object result
     * type.
     */
    private static Object dispatch(Object arguments) {
        Handler handler = HANDLER.get();
        if (handler == null) {
            return Boolean.FALSE;
        }
        if (!(arguments instanceof Object[] hostArguments)) {
            diagnostic("auto mesh guard: funnel handed an unexpected argument, "
                    + "the native algorithm runs");
            return Boolean.FALSE;
        }
        AutoMeshFunnel funnel = funnelOf(hostArguments);
        if (funnel == null) {
            diagnostic("auto mesh guard: funnel identity is unknown, the native algorithm runs");
            return Boolean.FALSE;
        }
        if (DISPATCHING.get()) {
            diagnostic(NO_DISPATCH_MESSAGE);
            return Boolean.FALSE;
        }
        DISPATCHING.set(Boolean.TRUE);
        try {
            // Boolean.TRUE.equals maps a null result to FALSE.
            return Boolean.TRUE.equals(handler.handle(funnel, hostArguments));
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            diagnostic("auto mesh guard: policy failed and the native algorithm runs: "
                    + failure.getClass().getName() + ": " + failure.getMessage());
            return Boolean.FALSE;
        } finally {
            // The flag is removed rather than set back to false, so no per-thread entry is left
            // behind.
            DISPATCHING.remove();
        }
    }

    /**
     * Only a String in the first element is matched. Unknown tokens, non-strings and empty arrays
     * give null.
     */
    private static AutoMeshFunnel funnelOf(Object[] hostArguments) {
        if (hostArguments.length == 0) {
            return null;
        }
        if (hostArguments[0] instanceof String token) {
            for (AutoMeshFunnel candidate : AutoMeshFunnel.values()) {
                if (candidate.token().equals(token)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * The return value is always null, because the injected constructor code discards the result
     * with POP.
     */
    private static Object dispatchAttach(Object arguments) {
        Handler handler = HANDLER.get();
        if (handler == null) {
            return null;
        }
        if (!(arguments instanceof Object[] hostArguments) || hostArguments.length == 0) {
            diagnostic("auto mesh attach: container handed an unexpected argument, "
                    + "the row is not added");
            return null;
        }
        if (!(hostArguments[0] instanceof String token)) {
            diagnostic("auto mesh attach: container identity is missing, the row is not added");
            return null;
        }
        AutoMeshContainer container = containerOf(token);
        if (container == null) {
            diagnostic("auto mesh attach: container identity is unknown, the row is not added");
            return null;
        }
        try {
            // The instance is optional: a one-element array passes null.
            handler.attach(
                    container,
                    hostArguments.length > 1 ? hostArguments[1] : null);
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            diagnostic("auto mesh attach: policy failed and the row is not added: "
                    + failure.getClass().getName() + ": " + failure.getMessage());
        }
        return null;
    }

    private static AutoMeshContainer containerOf(String token) {
        for (AutoMeshContainer candidate : AutoMeshContainer.values()) {
            if (candidate.token().equals(token)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * No message is sent when no sink is set, which is the case before install finishes and after
     * close.
     */
    private static void diagnostic(String message) {
        Consumer<String> sink = DIAGNOSTICS.get();
        if (sink == null) {
            return;
        }
        try {
            sink.accept(message);
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
        }
    }
}
