/*
 * Turns statically verified selectors into reflective objects and performs calls, field reads,
 * instance checks and proxy creation through them by alias. Each access goes through
 * verifiedSelector, then a kind check, then link, which resolves the member once through the host
 * class loader and caches it; only then are receiver and arguments checked, and the call runs
 * through call, which converts reflective failures into VerifiedAccessException. The authorization
 * methods answer from the same selector map without linking anything. The link cache is a
 * ConcurrentHashMap, and every other field is fixed at construction.
 */
package dev.calnolix.mapping.verification;

import dev.calnolix.agent.shaded.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Reaches host members only through aliases whose selectors verified statically against the host
 * artifact. Each alias resolves to exactly one class, method, constructor or field, linked through
 * the host class loader on first use; any other alias is refused with a
 * {@link VerifiedAccessException}.
 *
 * <p>A resolver also answers for its slice: which Cubism version it was verified for, whether it
 * is a compatibility binding (made from probing, not from a reviewed manifest), and whether a
 * slice or feature is authorized with a given set of aliases.
 */
public final class VerifiedMemberResolver {
    private final String sliceId;
    private final String cubismVersion;
    private final Set<String> capabilityIds;
    private final Map<String, StaticSelector> selectors;
    private final PinnedVerifiedResolverWorkflow.RuntimeScope runtimeScope;
    private final boolean compatibilityBinding;
    private final ClassLoader hostClassLoader;
    /** Linked members by alias: a Class, Method, Constructor or Field. */
    private final Map<String, Object> linked = new ConcurrentHashMap<>();

    VerifiedMemberResolver(
            String sliceId,
            String cubismVersion,
            Set<String> capabilityIds,
            Map<String, StaticSelector> selectors,
            PinnedVerifiedResolverWorkflow.RuntimeScope runtimeScope,
            boolean compatibilityBinding,
            ClassLoader hostClassLoader) {
        this.sliceId = Objects.requireNonNull(sliceId, "sliceId");
        this.cubismVersion = Objects.requireNonNull(cubismVersion, "cubismVersion");
        // The copies detach the resolver from the caller's collections and reject null ones; the
        // selector copy keeps alias order.
        this.capabilityIds = Set.copyOf(capabilityIds);
        this.selectors = Collections.unmodifiableMap(new LinkedHashMap<>(selectors));
        this.runtimeScope = Objects.requireNonNull(runtimeScope, "runtimeScope");
        this.compatibilityBinding = compatibilityBinding;
        this.hostClassLoader = Objects.requireNonNull(hostClassLoader, "hostClassLoader");
    }

    public String sliceId() {
        return sliceId;
    }

    /** The Cubism version this resolver was verified for. */
    public String cubismVersion() {
        return cubismVersion;
    }

    /** The capabilities the slice admits. */
    public Set<String> capabilityIds() {
        return capabilityIds;
    }

    /** True when the resolver comes from compatibility probing rather than a reviewed manifest. */
    public boolean isCompatibilityBinding() {
        return compatibilityBinding;
    }

    public ClassLoader hostClassLoader() {
        return hostClassLoader;
    }

    /** Whether the resolver was verified for exactly this Cubism version. */
    public boolean isExactCubismVersion(String version) {
        return cubismVersion.equals(version);
    }

    /**
     * Whether a reviewed-only check may admit this resolver for {@code version}: the version must
     * match exactly and the resolver must come from a reviewed manifest.
     */
    public boolean isAdmittedCubismVersion(String version) {
        return !compatibilityBinding && isExactCubismVersion(version);
    }

    /** Whether this resolver serves {@code slice} with all of {@code capabilities} and {@code aliases}. */
    public boolean authorizes(String slice, Set<String> capabilities, Set<String> aliases) {
        // Empty capabilities and aliases make this true for the right slice alone; one unverified
        // alias makes it false.
        return sliceId.equals(slice)
                && capabilityIds.containsAll(Objects.requireNonNull(capabilities, "capabilities"))
                && selectors.keySet().containsAll(Objects.requireNonNull(aliases, "aliases"));
    }

    /**
     * Whether one feature of {@code slice} may run with {@code aliases}: every alias must have
     * verified, and a feature in the slice's runtime scope must not be unavailable.
     */
    public boolean authorizesFeature(String slice, String capability, Set<String> aliases) {
        Objects.requireNonNull(capability, "capability");
        // Unlike authorizes, capabilityIds is not consulted: a capability outside the runtime
        // scope is never unavailable, so only the slice, a non-blank name and the aliases decide.
        return sliceId.equals(slice)
                && !capability.isBlank()
                && !unavailableCapabilities().contains(capability)
                && selectors.keySet().containsAll(Objects.requireNonNull(aliases, "aliases"));
    }

    /** Features of the runtime scope whose aliases did not all verify on this host. */
    public Set<String> unavailableCapabilities() {
        Set<String> unavailable = new LinkedHashSet<>();
        // Example: a feature needing {a, b} where only a verified is listed; a feature with an
        // empty alias set is never listed.
        runtimeScope.features().forEach((capability, aliases) -> {
            if (!selectors.keySet().containsAll(aliases)) {
                unavailable.add(capability);
            }
        });
        return Set.copyOf(unavailable);
    }

    /** The verified selector behind {@code alias}. */
    public StaticSelector verifiedSelector(String alias) {
        StaticSelector selector = selectors.get(Objects.requireNonNull(alias, "alias"));
        // An alias absent from the selectors this resolver was built with lands here.
        if (selector == null) {
            throw new VerifiedAccessException(alias, VerifiedAccessException.FailureKind.UNVERIFIED_ALIAS,
                    "Alias did not verify against this host");
        }
        return selector;
    }

    /** Links {@code alias} now, so a member that cannot be linked fails before any use. */
    public void bind(String alias) {
        // Links without a kind check, so any verified alias can be bound, and LINKAGE failures
        // surface now instead of at first use.
        link(alias, verifiedSelector(alias));
    }

    /** Calls the verified method on {@code target}. */
    public Object invoke(String alias, Object target, Object... args) {
        Method method = method(alias);
        // A static method would ignore the receiver, so passing one is refused instead of silently
        // accepted.
        if (Modifier.isStatic(method.getModifiers())) {
            throw new VerifiedAccessException(alias, VerifiedAccessException.FailureKind.KIND_MISMATCH,
                    "Static method called with a receiver");
        }
        // isInstance is false for null, which requireTarget reports with its own message.
        requireTarget(alias, method.getDeclaringClass(), target);
        // A null varargs array, as from passing (Object[]) null, is treated as no arguments.
        return call(alias, () -> method.invoke(target, arguments(args)));
    }

    /** Calls the verified static method. */
    public Object invokeStatic(String alias, Object... args) {
        Method method = method(alias);
        if (!Modifier.isStatic(method.getModifiers())) {
            throw new VerifiedAccessException(alias, VerifiedAccessException.FailureKind.KIND_MISMATCH,
                    "Instance method called without a receiver");
        }
        return call(alias, () -> method.invoke(null, arguments(args)));
    }

    /** Creates a host object through the verified constructor. */
    public Object construct(String alias, Object... args) {
        // Parameter types come from the descriptor, so args must match them in number and type or
        // call reports INVALID_ARGUMENTS.
        Constructor<?> constructor = (Constructor<?>) linked(alias, StaticSelector.Kind.CONSTRUCTOR);
        return call(alias, () -> constructor.newInstance(arguments(args)));
    }

    /** Whether {@code value} is an instance of the verified class; null is never one. */
    public boolean isInstance(String alias, Object value) {
        // Linking loads the class with initialize false, and isInstance does not initialize it
        // either.
        return ((Class<?>) linked(alias, StaticSelector.Kind.CLASS)).isInstance(value);
    }

    /** Reads the verified instance field of {@code target}. */
    public Object readField(String alias, Object target) {
        Field field = field(alias, false);
        requireTarget(alias, field.getDeclaringClass(), target);
        return call(alias, () -> field.get(target));
    }

    /** Reads the verified static field. */
    public Object readStaticField(String alias) {
        // Reflectively reading a static field initializes its class if needed, so host static
        // initializers may run here rather than at link time.
        Field field = field(alias, true);
        return call(alias, () -> field.get(null));
    }

    /**
     * Implements the verified interface named by {@code classAlias}: every abstract method passes
     * its arguments to {@code handler} and returns what it returns.
     */
    public Object createFunctionalProxy(String classAlias, Function<Object[], Object> handler) {
        return proxy(classAlias, (Class<?>) linked(classAlias, StaticSelector.Kind.CLASS), handler);
    }

    /**
     * Implements the interface that parameter {@code parameterIndex} of the verified method or
     * constructor {@code executableAlias} takes.
     */
    public Object createFunctionalArgumentProxy(
            String executableAlias, int parameterIndex, Function<Object[], Object> handler) {
        // Linked without a kind check, so a class or field alias is caught only by the Executable
        // test below.
        Object member = link(executableAlias, verifiedSelector(executableAlias));
        if (!(member instanceof Executable executable)) {
            throw new VerifiedAccessException(executableAlias, VerifiedAccessException.FailureKind.KIND_MISMATCH,
                    "Alias names no method or constructor");
        }
        Class<?>[] parameters = executable.getParameterTypes();
        // Example: for a method taking (Runnable, int), index 0 is accepted and index 2 fails.
        if (parameterIndex < 0 || parameterIndex >= parameters.length) {
            throw new VerifiedAccessException(executableAlias, VerifiedAccessException.FailureKind.INVALID_ARGUMENTS,
                    "No parameter " + parameterIndex);
        }
        return proxy(executableAlias, parameters[parameterIndex], handler);
    }

    private Object proxy(String alias, Class<?> type, Function<Object[], Object> handler) {
        Objects.requireNonNull(handler, "handler");
        // Only interfaces can be proxied; abstract methods are not counted, so every non-Object
        // method of a wider interface also reaches the handler.
        if (!type.isInterface()) {
            throw new VerifiedAccessException(alias, VerifiedAccessException.FailureKind.NOT_FUNCTIONAL,
                    "Type is not an interface");
        }
        // The interface's own loader defines the proxy, so host interfaces not visible to this
        // class's loader still work.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Object's own methods keep identity semantics instead of reaching the handler.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    // equals compares references to the proxy, hashCode uses identity, and
                    // toString, the only other Object method a proxy receives, gives the type name
                    // and hex hash.
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> type.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                };
            }
            // Proxy passes null args for methods without parameters; the handler always gets an
            // array.
            Object result = handler.apply(args == null ? new Object[0] : args);
            // A null result for a primitive return type would fail when the proxy unboxes it, so
            // it becomes that type's zero, for example false for boolean or 0 for int.
            return result == null ? zeroOf(method.getReturnType()) : result;
        });
    }

    private Method method(String alias) {
        return (Method) linked(alias, StaticSelector.Kind.METHOD);
    }

    private Field field(String alias, boolean statik) {
        Field field = (Field) linked(alias, StaticSelector.Kind.FIELD);
        if (Modifier.isStatic(field.getModifiers()) != statik) {
            throw new VerifiedAccessException(alias, VerifiedAccessException.FailureKind.KIND_MISMATCH,
                    statik ? "Instance field read as static" : "Static field read with a receiver");
        }
        return field;
    }

    /**
     * Checking the kind before linking makes a wrong-kind alias fail with KIND_MISMATCH instead of
     * a ClassCastException in the caller's cast.
     */
    private Object linked(String alias, StaticSelector.Kind kind) {
        StaticSelector selector = verifiedSelector(alias);
        if (selector.kind() != kind) {
            throw new VerifiedAccessException(alias, VerifiedAccessException.FailureKind.KIND_MISMATCH,
                    "Alias names a " + selector.kind() + ", not a " + kind);
        }
        return link(alias, selector);
    }

    private Object link(String alias, StaticSelector selector) {
        // A member already linked for this alias is reused without reflection.
        Object member = linked.get(alias);
        if (member != null) {
            return member;
        }
        try {
            // With initialize false the owner is loaded without running static initializers;
            // a/b/Owner$Inner becomes a.b.Owner$Inner, the binary name forName expects.
            Class<?> owner = Class.forName(selector.ownerInternalName().replace('/', '.'), false, hostClassLoader);
            member = switch (selector.kind()) {
                case CLASS -> owner;
                case METHOD -> {
                    // getDeclaredMethod matches name and parameter types only, and finds only
                    // members declared on the owner itself, so the descriptor's return type is
                    // compared separately.
                    Method method = owner.getDeclaredMethod(selector.memberName(),
                            classes(Type.getArgumentTypes(selector.descriptor())));
                    if (method.getReturnType() != classOf(Type.getReturnType(selector.descriptor()))) {
                        throw new NoSuchMethodException(selector.memberName() + selector.descriptor());
                    }
                    // setAccessible allows private and package-private members; it can itself
                    // throw unchecked, which the catch reports as LINKAGE.
                    method.setAccessible(true);
                    yield method;
                }
                case CONSTRUCTOR -> {
                    Constructor<?> constructor = owner.getDeclaredConstructor(
                            classes(Type.getArgumentTypes(selector.descriptor())));
                    constructor.setAccessible(true);
                    yield constructor;
                }
                case FIELD -> {
                    Field field = owner.getDeclaredField(selector.memberName());
                    if (field.getType() != classOf(Type.getType(selector.descriptor()))) {
                        throw new NoSuchFieldException(selector.memberName());
                    }
                    field.setAccessible(true);
                    yield field;
                }
            };
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unlinkable) {
            // RuntimeException is caught too because ASM's descriptor parsing and setAccessible
            // report problems unchecked.
            throw new VerifiedAccessException(alias, VerifiedAccessException.FailureKind.LINKAGE,
                    "Verified member could not be linked through the host class loader", unlinkable);
        }
        // When two threads link the same alias at once, both resolve it, but putIfAbsent makes
        // every caller get the first stored member.
        Object previous = linked.putIfAbsent(alias, member);
        return previous == null ? member : previous;
    }

    private Class<?>[] classes(Type[] types) throws ClassNotFoundException {
        Class<?>[] classes = new Class<?>[types.length];
        for (int i = 0; i < types.length; i++) {
            classes[i] = classOf(types[i]);
        }
        return classes;
    }

    /**
     * Maps ASM's sort to the primitive class, so J gives long.class; an array such as [La/B; loads
     * as [La.B;, and an object type by its class name, such as a.B.
     */
    private Class<?> classOf(Type type) throws ClassNotFoundException {
        return switch (type.getSort()) {
            case Type.VOID -> void.class;
            case Type.BOOLEAN -> boolean.class;
            case Type.CHAR -> char.class;
            case Type.BYTE -> byte.class;
            case Type.SHORT -> short.class;
            case Type.INT -> int.class;
            case Type.FLOAT -> float.class;
            case Type.LONG -> long.class;
            case Type.DOUBLE -> double.class;
            // Array and object types load by their binary name through the host loader.
            default -> Class.forName(type.getSort() == Type.ARRAY
                    ? type.getDescriptor().replace('/', '.')
                    : type.getClassName(), false, hostClassLoader);
        };
    }

    private static void requireTarget(String alias, Class<?> owner, Object target) {
        if (!owner.isInstance(target)) {
            throw new VerifiedAccessException(alias, VerifiedAccessException.FailureKind.INVALID_TARGET,
                    target == null ? "Receiver is null" : "Receiver is not an instance of the verified owner");
        }
    }

    /**
     * Covers a null array passed as varargs; a single null argument arrives as a one-element array
     * and is left as it is.
     */
    private static Object[] arguments(Object[] args) {
        return args == null ? new Object[0] : args;
    }

    /**
     * Lets call take lambdas that throw checked reflective exceptions.
     */
    @FunctionalInterface
    private interface ReflectiveCall {
        Object call() throws ReflectiveOperationException;
    }

    /**
     * Unchecked exceptions and errors of the host member pass through unchanged; a checked one is
     * wrapped.
     */
    private static Object call(String alias, ReflectiveCall call) {
        try {
            return call.call();
        } catch (InvocationTargetException thrown) {
            // Unwrapping keeps the host's own unchecked failures visible to callers exactly as
            // thrown.
            Throwable cause = thrown.getCause();
            if (cause instanceof RuntimeException unchecked) {
                throw unchecked;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new VerifiedAccessException(alias, VerifiedAccessException.FailureKind.INVOCATION,
                    "Host member threw a checked exception", cause);
        } catch (IllegalArgumentException mismatch) {
            // Reached only when reflection itself rejects the call, such as a wrong argument count
            // or an unconvertible type; the same exception thrown by the host member arrives
            // wrapped in InvocationTargetException above.
            throw new VerifiedAccessException(alias, VerifiedAccessException.FailureKind.INVALID_ARGUMENTS,
                    "Arguments do not fit the verified member", mismatch);
        } catch (ReflectiveOperationException inaccessible) {
            // Any other reflective failure, such as IllegalAccessException, or
            // InstantiationException for an abstract owner, is reported as LINKAGE.
            throw new VerifiedAccessException(alias, VerifiedAccessException.FailureKind.LINKAGE,
                    "Verified member is not accessible", inaccessible);
        }
    }

    /**
     * Reference and void returns get null; the final return covers int, the only primitive left
     * after the checks.
     */
    private static Object zeroOf(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        if (type == char.class) {
            return '\0';
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0F;
        }
        if (type == double.class) {
            return 0D;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        return 0;
    }
}
