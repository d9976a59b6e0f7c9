/*
 * Wraps a plugin context in a dynamic proxy whose handler counts each SDK call and, once fence()
 * is set, refuses it unless it is a no-argument close or runs on a lifecycle worker. Before
 * forwarding, the handler swaps this guard's own proxies among the arguments for their targets. It
 * passes return values through SdkCarrierTraversal with wrapInterface, so SDK interfaces reached
 * later are guarded the same way. Teardown calls fence() and then polls drained(). The counter and
 * the volatile flag are the only state shared between plugin threads and teardown.
 */
package dev.calnolix.kernel;

import dev.calnolix.kernel.context.SdkCarrierTraversal;
import dev.calnolix.sdk.plugin.PluginContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fences one plugin generation at the SDK boundary. The context handed to a plugin's entrypoints
 * is a proxy, and so is every SDK interface reached through it: each call is admitted only while
 * the generation is not fenced (its own teardown on a lifecycle worker, and closing a registration
 * or service, stay allowed) and is counted while it runs, so teardown can wait until the calls
 * admitted before the fence have drained.
 */
final class PluginGenerationGuard {
    private static final String SDK_PACKAGE = "dev.calnolix.sdk.";

    private final String pluginId;
    /**
     * Raised before the fence check and lowered in finally, so it also covers calls that are about
     * to be refused; drained() waits for it to reach zero.
     */
    private final AtomicInteger admittedCalls = new AtomicInteger();
    /**
     * Volatile, so a fence set on the teardown thread is seen by the next call on any plugin
     * thread.
     */
    private volatile boolean fenced;

    PluginGenerationGuard(String pluginId) {
        this.pluginId = Objects.requireNonNull(pluginId, "pluginId");
    }

    /** The context as the generation's entrypoints see it. */
    PluginContext wrap(PluginContext context) {
        return (PluginContext) wrapInterface(Objects.requireNonNull(context, "context"),
                PluginContext.class);
    }

    /** Refuses every later SDK call of this generation; calls already running go on. */
    void fence() {
        fenced = true;
    }

    boolean isFenced() {
        return fenced;
    }

    /** Whether the generation is fenced and none of its admitted SDK calls is still running. */
    boolean drained() {
        return fenced && admittedCalls.get() == 0;
    }

    private Object wrapInterface(Object target, Class<?> rawInterface) {
        // Only public SDK interfaces are guarded; a plugin's own callbacks and JDK types pass as
        // they are.
        if (target == null || !rawInterface.getName().startsWith(SDK_PACKAGE)
                || !Modifier.isPublic(rawInterface.getModifiers())
                || !rawInterface.isInstance(target) || ownedTarget(target) != target) {
            return target;
        }
        // The proxy implements only the declared interface and is defined in that interface's
        // loader, so the plugin sees the declared type and not the target's concrete class.
        return Proxy.newProxyInstance(rawInterface.getClassLoader(),
                new Class<?>[] {rawInterface}, new Guarded(target));
    }

    /** The object behind one of this guard's proxies, or the value itself. */
    private Object ownedTarget(Object value) {
        // Only proxies whose handler belongs to this very guard are unwrapped; any other proxy
        // comes back unchanged.
        if (value != null && Proxy.isProxyClass(value.getClass())
                && Proxy.getInvocationHandler(value) instanceof Guarded guarded
                && guarded.owner() == this) {
            return guarded.target;
        }
        return value;
    }

    private static boolean isClose(Method method) {
        // Matches any zero-argument method named close on any guarded SDK interface, which is what
        // lets a fenced generation still release what it holds.
        return method.getParameterCount() == 0 && "close".equals(method.getName());
    }

    private final class Guarded implements InvocationHandler {
        private final Object target;

        private Guarded(Object target) {
            this.target = target;
        }

        private PluginGenerationGuard owner() {
            return PluginGenerationGuard.this;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
            // equals, hashCode and toString bypass counting and fencing, so a fenced proxy still
            // works in collections. equals compares against the unwrapped argument, so two proxies
            // of this guard over one target compare as their target does.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> target.equals(ownedTarget(arguments[0]));
                    case "hashCode" -> target.hashCode();
                    default -> target.toString();
                };
            }
            admittedCalls.incrementAndGet();
            try {
                // Checked after counting, so a fence that saw no running call cannot miss this one.
                // The generation's own teardown (its disable and shutdown on a lifecycle worker) and
                // closing what it holds stay allowed.
                if (fenced && !isClose(method) && !PluginLifecycleLane.onWorker()) {
                    throw new IllegalStateException("Plugin generation is closed: " + pluginId);
                }
                // The real implementation then never receives one of this guard's wrappers as an
                // argument.
                Object[] unwrapped = SdkCarrierTraversal.unwrapArguments(arguments,
                        PluginGenerationGuard.this::ownedTarget);
                Object result;
                try {
                    result = method.invoke(target, unwrapped);
                } catch (InvocationTargetException failure) {
                    // The target's own exception is rethrown unwrapped, so the plugin sees the
                    // same exception a direct call would give.
                    throw failure.getCause();
                }
                return SdkCarrierTraversal.wrapMethodReturnValue(method, result,
                        PluginGenerationGuard.this::wrapInterface);
            } finally {
                // This also runs for refused calls, so a refusal never leaves the counter raised.
                admittedCalls.decrementAndGet();
            }
        }
    }
}
