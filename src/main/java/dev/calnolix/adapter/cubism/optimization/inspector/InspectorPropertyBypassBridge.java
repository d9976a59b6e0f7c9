/*
 * Publishes two objects, a bypass predicate and a statistics supplier, as values in the JVM system
 * properties under the keys below. The predicate turns an inspector setter object into its
 * drawable through cached method handles, then calls the drawable's setupShader with a null map,
 * counting calls, bypasses and failures. install must run before the predicate can return true.
 * close clears both slots, but only where they still hold this instance's objects. ReflectiveHost
 * fills its caches at construction from the seams and drawable owners that
 * InspectorPropertyBypassTarget lists.
 */
package dev.calnolix.adapter.cubism.optimization.inspector;

import dev.calnolix.core.reflect.HostHandles;
import dev.calnolix.core.reflect.MethodHandleCache;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Routes inspector alpha/color composition setter changes through managed drawable setup.
 */
public final class InspectorPropertyBypassBridge implements AutoCloseable {
    /**
     * An explicit value here wins over both the validation property and the configured default, so
     * "false" disables the bypass even when validation is on.
     */
    public static final String ENABLE_PROPERTY =
            "calnolix.optimization.inspectorPropertyBypass";
    public static final String VALIDATION_PROPERTY =
            "calnolix.validation.inspectorPropertyBypass";
    /**
     * install stores the Predicate object itself under this key, not a string, so it bypasses the
     * usual string-only property accessors.
     */
    public static final String BYPASS_CALLBACK_PROPERTY =
            "calnolix.inspector-property-bypass.bypass";
    public static final String STATS_PROPERTY =
            "calnolix.inspector-property-bypass.stats";

    /**
     * Consulted only when neither property decides the outcome. It is volatile so that a change
     * made through setConfiguredDefault reaches threads already calling shouldBypass.
     */
    private static volatile boolean configuredDefault;

    private final Host host;
    private final AtomicBoolean active = new AtomicBoolean();
    /**
     * Kept in fields so that removeSlots can pass these exact instances to the two-argument
     * remove, which matches them by equality (identity for method references).
     */
    private final Predicate<Object> bypass = this::shouldBypass;
    private final Supplier<Map<String, Long>> statistics = this::snapshot;
    private final LongAdder calls = new LongAdder();
    private final LongAdder bypassed = new LongAdder();
    private final LongAdder failures = new LongAdder();
    /**
     * Written only while holding the instance lock. close reads it and then nulls it.
     */
    private Properties installedProperties;
    private volatile boolean closed;

    public InspectorPropertyBypassBridge(ClassLoader loader)
            throws ReflectiveOperationException {
        this(ReflectiveHost.resolve(Objects.requireNonNull(loader, "loader")));
    }

    InspectorPropertyBypassBridge(Host host) {
        this.host = Objects.requireNonNull(host, "host");
    }

    public static void setConfiguredDefault(boolean enabled) {
        configuredDefault = enabled;
    }

    public static boolean enabledByPreference() {
        try {
            String explicit = System.getProperty(ENABLE_PROPERTY);
            if (explicit != null) {
                return Boolean.parseBoolean(explicit);
            }
            if (Boolean.parseBoolean(System.getProperty(VALIDATION_PROPERTY, "false"))) {
                return true;
            }
            return configuredDefault;
        } catch (SecurityException denied) {
            return false;
        }
    }

    public synchronized void install() {
        if (active.get()) {
            throw new IllegalStateException("inspector property bypass already installed");
        }

        Properties properties = System.getProperties();
        // Properties synchronizes on itself, so holding its lock makes the occupancy check and
        // both puts one step for any other code that also locks it.
        synchronized (properties) {
            // Any existing value, even one from another bridge, blocks installation, so two
            // bridges that both use this check never share the slots.
            for (String key : propertyKeys()) {
                if (properties.containsKey(key)) {
                    throw new IllegalStateException(
                            "inspector property bypass slots occupied: " + key);
                }
            }
            try {
                properties.put(BYPASS_CALLBACK_PROPERTY, bypass);
                properties.put(STATS_PROPERTY, statistics);
                installedProperties = properties;
                active.set(true);
            } catch (RuntimeException | Error failure) {
                removeSlots(properties);
                throw failure;
            }
        }
    }

    private static String[] propertyKeys() {
        return new String[]{BYPASS_CALLBACK_PROPERTY, STATS_PROPERTY};
    }

    /**
     * The gates run before counting, so calls counts only attempts made while installed and
     * enabled. The preference is read again on every call, so property changes take effect at
     * once. The method returns true only after setupShader has completed.
     */
    boolean shouldBypass(Object setter) {
        if (closed || !active.get() || setter == null || !enabledByPreference()) {
            return false;
        }
        calls.increment();
        try {
            Object drawable = host.drawable(setter);
            // A null drawable counts as a failure, not a bypass, and the caller gets false.
            if (drawable == null) {
                failures.increment();
                return false;
            }
            host.setupShader(drawable);
            bypassed.increment();
            return true;
        } catch (Throwable failure) {
            // Throwables that FatalErrors.rethrowIfFatal rethrows escape from here. Any other
            // throwable becomes a counted failure and a false result.
            FatalErrors.rethrowIfFatal(failure);
            failures.increment();
            return false;
        }
    }

    /**
     * The three sums are read one after another, not as one atomic view, so under concurrent calls
     * the counts can belong to slightly different moments.
     */
    public Map<String, Long> snapshot() {
        return Map.of(
                "calls", calls.sum(),
                "bypassed", bypassed.sum(),
                "failures", failures.sum());
    }

    /**
     * A second call finds installedProperties null and removes nothing. closed is never reset, so
     * shouldBypass stays false afterwards.
     */
    @Override
    public synchronized void close() {
        closed = true;
        active.set(false);
        Properties properties = installedProperties;
        installedProperties = null;
        if (properties != null) {
            synchronized (properties) {
                removeSlots(properties);
            }
        }
    }

    private void removeSlots(Properties properties) {
        properties.remove(BYPASS_CALLBACK_PROPERTY, bypass);
        properties.remove(STATS_PROPERTY, statistics);
    }

    /**
     * drawable may return null or throw anything. shouldBypass treats both outcomes as failures.
     */
    interface Host {
        Object drawable(Object setter) throws Throwable;

        void setupShader(Object drawable) throws Throwable;
    }

    private static final class ReflectiveHost implements Host {
        /**
         * Names are tried in this order, and the first name with a usable overload decides the
         * getter.
         */
        private static final List<String> DRAWABLE_GETTERS =
                List.of("getObj", "getArtMesh", "getPart");
        /**
         * The method takes a java.util.Map and returns void. SHADER adapts it to (Object receiver,
         * Object map), which lets setupShader pass the drawable and a null map.
         */
        private static final String SHADER_DESCRIPTOR = "(Ljava/util/Map;)V";
        private static final MethodType REFERENCE =
                MethodType.methodType(Object.class, Object.class);
        private static final MethodType SHADER =
                MethodType.methodType(void.class, Object.class, Object.class);

        /**
         * Both caches are keyed by the concrete runtime class. If two threads race, each may
         * resolve a handle, and putIfAbsent keeps the first one while the other is still returned
         * once.
         */
        private final ConcurrentHashMap<Class<?>, Target> targets = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<Class<?>, MethodHandle> shaders = new ConcurrentHashMap<>();

        /**
         * Resolving every seam owner and drawable owner up front makes lookup failures, such as a
         * wrapper with no drawable path, surface as a ReflectiveOperationException from the
         * constructor.
         */
        static ReflectiveHost resolve(ClassLoader loader)
                throws ReflectiveOperationException {
            ReflectiveHost host = new ReflectiveHost();
            for (InspectorPropertyBypassTarget.Seam seam :
                    InspectorPropertyBypassTarget.SEAMS) {
                host.target(HostHandles.load(loader, seam.owner()));
            }
            for (String owner : InspectorPropertyBypassTarget.DRAWABLE_OWNERS) {
                host.shader(HostHandles.load(loader, owner));
            }
            return host;
        }

        @Override
        public Object drawable(Object setter) throws Throwable {
            return target(setter.getClass()).drawable(setter);
        }

        @Override
        public void setupShader(Object drawable) throws Throwable {
            shader(drawable.getClass()).invokeWithArguments(drawable, null);
        }

        private Target target(Class<?> setterType) throws ReflectiveOperationException {
            Target target = targets.get(setterType);
            if (target != null) {
                return target;
            }
            target = resolveTarget(setterType);
            targets.putIfAbsent(setterType, target);
            return target;
        }

        /**
         * A direct getter on the setter gives a one-step chain. Otherwise the method walks the
         * non-static fields from the setter class up to, but not including, Object. The first
         * field whose declared type has a getter gives two steps: for a field w whose type has
         * getObj, the steps are read w, then call getObj.
         */
        private static Target resolveTarget(Class<?> setterType)
                throws ReflectiveOperationException {
            MethodHandle direct = drawableGetter(setterType);
            if (direct != null) {
                return new Target(List.of(direct));
            }

            // getDeclaredFields returns fields in no specified order, so when several fields
            // qualify, the chosen one depends on reflection order.
            for (Class<?> type = setterType; type != null && type != Object.class;
                    type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    MethodHandle inner = drawableGetter(field.getType());
                    if (inner != null) {
                        MethodHandle outer = HostHandles.getter(
                                field.getDeclaringClass(),
                                field.getName(),
                                field.getType().descriptorString(),
                                REFERENCE);
                        return new Target(List.of(outer, inner));
                    }
                }
            }
            throw new NoSuchFieldException(setterType.getName() + " has no drawable wrapper");
        }

        private static MethodHandle drawableGetter(Class<?> type)
                throws ReflectiveOperationException {
            for (String name : DRAWABLE_GETTERS) {
                // Among the zero-argument candidates that MethodHandleCache.overloads returns, the
                // first instance method that returns a value is bound with its exact descriptor
                // and adapted to (Object)Object.
                for (Method method : MethodHandleCache.overloads(type, name, 0)) {
                    if (Modifier.isStatic(method.getModifiers())
                            || method.getReturnType() == void.class) {
                        continue;
                    }
                    return HostHandles.virtual(
                            type, name, descriptor(method), REFERENCE);
                }
            }
            return null;
        }

        private MethodHandle shader(Class<?> drawableType)
                throws ReflectiveOperationException {
            MethodHandle shader = shaders.get(drawableType);
            if (shader != null) {
                return shader;
            }
            shader = HostHandles.virtual(
                    drawableType, "setupShader", SHADER_DESCRIPTOR, SHADER);
            shaders.putIfAbsent(drawableType, shader);
            return shader;
        }

        private static String descriptor(Method method) {
            return MethodType.methodType(method.getReturnType(), method.getParameterTypes())
                    .descriptorString();
        }
    }

    /**
     * Steps run left to right, and each result becomes the receiver of the next step. A null in
     * the middle makes the following invoke throw, which shouldBypass counts as a failure.
     */
    private record Target(List<MethodHandle> steps) {

        Object drawable(Object setter) throws Throwable {
            Object current = setter;
            for (MethodHandle step : steps) {
                current = (Object) step.invoke(current);
            }
            return current;
        }
    }
}
