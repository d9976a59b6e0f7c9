package dev.calnolix.core.reflect;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;

/**
 * Fail-closed access to host-application members for plugin adapters.
 *
 * <p>Members are found by name and JVM descriptor, opened through a private lookup in
 * their declaring class (falling back to the public lookup for public members of public
 * classes), and adapted to the caller's {@link MethodType}. Every failure surfaces as a
 * {@link HostMemberRefused} carrying a {@link Refusal} reason.
 */
public final class HostHandles {

    /**
     * Why a handle could not be produced, so a caller can branch on the cause without
     * matching message text.
     */
    public enum Refusal {
        /** No member matches the declaration. */
        MEMBER_ABSENT,
        /** Neither the private lookup nor the public lookup could open the member. */
        MODULE_CLOSED,
        /**
         * The member is there but cannot be shaped to the requested
         * {@link MethodType}.
         */
        SHAPE_MISMATCH,
        /** The owning class itself does not load. */
        OWNER_UNLOADABLE
    }

    /** Raised when a declared host member cannot be reached. */
    public static final class HostMemberRefused extends ReflectiveOperationException {

        private final Refusal reason;
        private final String declaration;

        /**
         * The cause may be null, as when a descriptor search finds no member.
         */
        HostMemberRefused(Refusal reason, String declaration, Throwable cause) {
            super(reason + " " + declaration, cause);
            this.reason = Objects.requireNonNull(reason, "reason");
            this.declaration = Objects.requireNonNull(declaration, "declaration");
        }

        public Refusal reason() {
            return reason;
        }

        /** The member that was sought, in {@code owner.name descriptor} reading. */
        public String declaration() {
            return declaration;
        }
    }

    /** Where the lookup for a member's declaring class comes from. */
    @FunctionalInterface
    interface LookupFactory {

        /** The {@link MethodHandles#privateLookupIn} lookup for the declaring class. */
        LookupFactory PRIVATE = declaring -> MethodHandles.privateLookupIn(declaring, MethodHandles.lookup());

        /**
         * privateLookupIn throws IllegalAccessException when the declaring class's package is not
         * open to this module. open turns that into a public-lookup retry or MODULE_CLOSED.
         */
        MethodHandles.Lookup lookup(Class<?> declaring) throws IllegalAccessException;
    }

    /** Turns a lookup into a handle for one member. */
    @FunctionalInterface
    private interface Unreflector {

        MethodHandle open(MethodHandles.Lookup lookup) throws IllegalAccessException;
    }

    /**
     * HostField calls these handles with invokeExact, so their types must be exactly
     * (Object)Object to read and (Object,Object)void to write.
     */
    private static final MethodType FIELD_READ = MethodType.methodType(Object.class, Object.class);
    private static final MethodType FIELD_WRITE = MethodType.methodType(void.class, Object.class, Object.class);

    private HostHandles() {
    }

    /**
     * Load a host class by its internal (slash-separated) name without initialising it,
     * failing closed.
     */
    public static Class<?> load(ClassLoader hostLoader, String internalName) throws HostMemberRefused {
        Objects.requireNonNull(internalName, "internalName");
        try {
            // Passing false keeps the host's static initialisers from running here, and a null
            // hostLoader means the bootstrap loader. For example, "a/b/C" loads as "a.b.C", and a
            // '$' in a nested name stays as it is. LinkageError covers a class whose dependencies
            // do not resolve.
            return Class.forName(internalName.replace('/', '.'), false, hostLoader);
        } catch (ClassNotFoundException | LinkageError unloadable) {
            throw new HostMemberRefused(Refusal.OWNER_UNLOADABLE, internalName, unloadable);
        }
    }

    /**
     * Bind a virtual method from an already-resolved {@link Method}. The
     * receiver is the first parameter of the produced handle.
     */
    public static MethodHandle virtual(Method method, MethodType shape) throws HostMemberRefused {
        // The declaration names the method's declaring class, unlike the by-name overloads, which
        // name the requested owner.
        String declaration = declaration(Objects.requireNonNull(method, "method"));
        return adapt(unreflect(method), shape, declaration);
    }

    /**
     * Open an already-resolved {@link Method} through its declaring class, failing
     * closed, without adapting its type.
     */
    public static MethodHandle unreflect(Method method) throws HostMemberRefused {
        Objects.requireNonNull(method, "method");
        // The raw handle type is kept, so an instance method's receiver is its first parameter.
        return open(method, LookupFactory.PRIVATE, lookup -> lookup.unreflect(method), declaration(method));
    }

    /**
     * Bind a virtual method by name and JVM {@code descriptor}.
     */
    public static MethodHandle virtual(Class<?> owner, String name, String descriptor, MethodType shape)
            throws HostMemberRefused {
        return virtual(LookupFactory.PRIVATE, owner, name, descriptor, shape);
    }

    /**
     * {@link #virtual(Class, String, String, MethodType)} with the lookup factory
     * supplied by the caller.
     */
    static MethodHandle virtual(
            LookupFactory lookups,
            Class<?> owner,
            String name,
            String descriptor,
            MethodType shape)
            throws HostMemberRefused {
        // The search runs first, so a missing member is refused as MEMBER_ABSENT before any lookup
        // is tried.
        Method member = findMethod(owner, name, descriptor);
        String declaration = declaration(owner, name, descriptor);
        // open uses the lookup of the member's declaring class, which may be a superclass of
        // owner.
        return adapt(open(member, lookups, lookup -> lookup.unreflect(member), declaration), shape, declaration);
    }

    /** Bind a static method by name and JVM {@code descriptor}. */
    public static MethodHandle staticCall(Class<?> owner, String name, String descriptor, MethodType shape)
            throws HostMemberRefused {
        return staticCall(LookupFactory.PRIVATE, owner, name, descriptor, shape);
    }

    static MethodHandle staticCall(
            LookupFactory lookups,
            Class<?> owner,
            String name,
            String descriptor,
            MethodType shape)
            throws HostMemberRefused {
        Method member = findMethod(owner, name, descriptor);
        String declaration = declaration(owner, name, descriptor);
        return adapt(open(member, lookups, lookup -> lookup.unreflect(member), declaration), shape, declaration);
    }

    /** Bind a field getter by name and JVM {@code descriptor}. */
    public static MethodHandle getter(Class<?> owner, String name, String descriptor, MethodType shape)
            throws HostMemberRefused {
        return getter(LookupFactory.PRIVATE, owner, name, descriptor, shape);
    }

    static MethodHandle getter(
            LookupFactory lookups,
            Class<?> owner,
            String name,
            String descriptor,
            MethodType shape)
            throws HostMemberRefused {
        Field member = findField(owner, name, descriptor);
        String declaration = declaration(owner, name, descriptor);
        // The raw getter is (Owner)T for an instance field and ()T for a static one, and shape
        // must be reachable from that.
        return adapt(open(member, lookups, lookup -> lookup.unreflectGetter(member), declaration), shape, declaration);
    }

    /** Bind a field setter by name and JVM {@code descriptor}. */
    public static MethodHandle setter(Class<?> owner, String name, String descriptor, MethodType shape)
            throws HostMemberRefused {
        return setter(LookupFactory.PRIVATE, owner, name, descriptor, shape);
    }

    static MethodHandle setter(
            LookupFactory lookups,
            Class<?> owner,
            String name,
            String descriptor,
            MethodType shape)
            throws HostMemberRefused {
        Field member = findField(owner, name, descriptor);
        String declaration = declaration(owner, name, descriptor);
        return adapt(open(member, lookups, lookup -> lookup.unreflectSetter(member), declaration), shape, declaration);
    }

    /**
     * Bind a constructor by JVM {@code descriptor}, searching the declared
     * constructors of {@code owner}.
     */
    public static MethodHandle construct(Class<?> owner, String descriptor, MethodType shape)
            throws HostMemberRefused {
        return construct(LookupFactory.PRIVATE, owner, descriptor, shape);
    }

    static MethodHandle construct(
            LookupFactory lookups,
            Class<?> owner,
            String descriptor,
            MethodType shape)
            throws HostMemberRefused {
        // Constructor descriptors end in V; for (int, String) the descriptor is
        // "(ILjava/lang/String;)V". The handle returns the new instance, so shape must return
        // owner or a supertype.
        String declaration = owner.getName() + ".<init>" + descriptor;
        // Only owner's own constructors are searched, because constructors are not inherited.
        for (Constructor<?> candidate : owner.getDeclaredConstructors()) {
            if (MethodType.methodType(void.class, candidate.getParameterTypes())
                    .descriptorString()
                    .equals(descriptor)) {
                return adapt(
                        open(candidate, lookups, lookup -> lookup.unreflectConstructor(candidate), declaration),
                        shape,
                        declaration);
            }
        }
        throw new HostMemberRefused(Refusal.MEMBER_ABSENT, declaration, null);
    }

    /**
     * A field declared on {@code owner} by name alone, with both access paths kept.
     *
     * <p>Unlike {@link #getter}/{@link #setter}/{@link #unreflect}, the handles
     * may be null here: when the lookup cannot open the field, {@link HostField}
     * falls back to the {@link Field} route.
     */
    public static HostField field(Class<?> owner, String name) throws HostMemberRefused {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(name, "name");
        String declaration = owner.getName() + "." + name;
        java.lang.reflect.Field declared;
        try {
            // Only owner itself is searched, with no superclass walk as findField does.
            declared = owner.getDeclaredField(name);
        } catch (NoSuchFieldException absent) {
            throw new HostMemberRefused(Refusal.MEMBER_ABSENT, declaration, absent);
        }

        boolean onInstance = !Modifier.isStatic(declared.getModifiers());
        Class<?> type = declared.getType();
        MethodHandle getter = null;
        MethodHandle setter = null;
        // The getter and setter are resolved separately, and any failure, including asType in
        // adaptField, only leaves that handle null. A final field, whose setter findSetter
        // refuses, still gets a getter handle and sends its writes to the Field route.
        try {
            MethodHandles.Lookup lookup = LookupFactory.PRIVATE.lookup(owner);
            getter = adaptField(
                    onInstance
                            ? lookup.findGetter(owner, name, type)
                            : lookup.findStaticGetter(owner, name, type),
                    onInstance,
                    FIELD_READ);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError closed) {
            // A null getter leaves reads to the Field route.
        }
        try {
            MethodHandles.Lookup lookup = LookupFactory.PRIVATE.lookup(owner);
            setter = adaptField(
                    onInstance
                            ? lookup.findSetter(owner, name, type)
                            : lookup.findStaticSetter(owner, name, type),
                    onInstance,
                    FIELD_WRITE);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError closed) {
            // A null setter leaves writes to the Field route.
        }
        return new HostField(declared, getter, setter);
    }

    /**
     * Uniform {@code (receiver, value)} shape for both field directions,
     * discarding the receiver of a static field.
     */
    private static MethodHandle adaptField(MethodHandle raw, boolean onInstance, MethodType shape) {
        // For example, a static int field's ()int getter gains an ignored Object argument, and
        // asType then boxes the int to give (Object)Object. An instance getter (Owner)int only has
        // its receiver widened to Object.
        return (onInstance ? raw : MethodHandles.dropArguments(raw, 0, Object.class)).asType(shape);
    }

    /** A field read and written through a handle where one resolved, else through {@link Field}. */
    public static final class HostField {

        private final java.lang.reflect.Field field;
        private final MethodHandle getter;
        private final MethodHandle setter;
        /**
         * Only the Field route reads or sets this flag.
         */
        private boolean opened;

        private HostField(java.lang.reflect.Field field, MethodHandle getter, MethodHandle setter) {
            this.field = field;
            this.getter = getter;
            this.setter = setter;
        }

        /** The declared type of the field. */
        public Class<?> type() {
            return field.getType();
        }

        /**
         * Read the field off {@code owner} (ignored for a static field), primitive
         * values boxed. Opens the field through {@link ReflectAccess} on the
         * {@code Field} route.
         */
        public Object get(Object owner) throws Throwable {
            if (getter != null) {
                // invokeExact needs the call-site type to equal FIELD_READ, so the argument is
                // passed as Object and the result is cast to Object.
                return (Object) getter.invokeExact(owner);
            }
            // For a static field, Field.get ignores owner.
            return open().get(owner);
        }

        /** Write the field, with the same route split as {@link #get}. */
        public void set(Object owner, Object value) throws Throwable {
            if (setter != null) {
                // As a statement, this call site is (Object,Object)void, which matches
                // FIELD_WRITE.
                setter.invokeExact(owner, value);
                return;
            }
            open().set(owner, value);
        }

        /** Opens the field through {@link ReflectAccess} on first use only. */
        private java.lang.reflect.Field open() {
            if (!opened) {
                ReflectAccess.open(field);
                opened = true;
            }
            return field;
        }
    }

    /**
     * Open the member through the lookup for its declaring class, failing closed.
     *
     * <p>When that lookup is refused, a public member of a public class is retried
     * through {@link MethodHandles#publicLookup()}; otherwise the refusal becomes
     * {@link Refusal#MODULE_CLOSED}.
     */
    private static MethodHandle open(
            Member member,
            LookupFactory lookups,
            Unreflector unreflector,
            String declaration)
            throws HostMemberRefused {
        Objects.requireNonNull(lookups, "lookups");
        try {
            // The lookup is opened in the declaring class, not the requested owner, so inherited
            // members resolve where they are declared.
            return unreflector.open(lookups.lookup(member.getDeclaringClass()));
        } catch (IllegalAccessException refused) {
            // Only a public member of a public class can be reached through the public lookup.
            if (publiclyOpen(member)) {
                try {
                    return unreflector.open(MethodHandles.publicLookup());
                } catch (IllegalAccessException alsoRefused) {
                    // The second refusal is kept as suppressed on the first, which becomes the
                    // cause.
                    refused.addSuppressed(alsoRefused);
                }
            }
            // Every IllegalAccessException ends here, whether it came from module rules or from
            // member access.
            throw new HostMemberRefused(Refusal.MODULE_CLOSED, declaration, refused);
        }
    }

    private static boolean publiclyOpen(Member member) {
        return Modifier.isPublic(member.getModifiers())
                && Modifier.isPublic(member.getDeclaringClass().getModifiers());
    }

    /**
     * Shape the raw handle, converting a signature drift into
     * {@link Refusal#SHAPE_MISMATCH} instead of letting a
     * {@link WrongMethodTypeException} escape from {@code asType}.
     */
    private static MethodHandle adapt(MethodHandle handle, MethodType shape, String declaration)
            throws HostMemberRefused {
        Objects.requireNonNull(shape, "shape");
        try {
            // asType allows boxing, unboxing, widening and reference casts. A different parameter
            // count or an impossible conversion throws.
            return handle.asType(shape);
        } catch (WrongMethodTypeException mismatch) {
            throw new HostMemberRefused(Refusal.SHAPE_MISMATCH, declaration, mismatch);
        }
    }

    private static Method findMethod(Class<?> owner, String name, String descriptor) throws HostMemberRefused {
        // For example, int f(String, long[]) has descriptor "(Ljava/lang/String;[J)I" and arity 2.
        // The return type is compared too, so methods that differ only in return type are told
        // apart.
        int arity = arity(descriptor);
        // Methods declared on the owner win over inherited ones.
        for (Method candidate : MethodHandleCache.declaredOverloads(owner, name, arity)) {
            if (descriptor(candidate).equals(descriptor)) {
                return candidate;
            }
        }
        for (Method candidate : MethodHandleCache.overloads(owner, name, arity)) {
            if (descriptor(candidate).equals(descriptor)) {
                return candidate;
            }
        }
        throw new HostMemberRefused(Refusal.MEMBER_ABSENT, declaration(owner, name, descriptor), null);
    }

    private static Field findField(Class<?> owner, String name, String descriptor) throws HostMemberRefused {
        // Walk up the superclass chain, continuing above each declaring class whose
        // field of that name has a different type.
        for (Class<?> current = owner; current != null; ) {
            Field candidate;
            try {
                candidate = MethodHandleCache.declaredFieldUp(current, name);
            } catch (NoSuchFieldException absent) {
                break;
            }
            // As field descriptors, int is "I" and String is "Ljava/lang/String;".
            if (candidate.getType().descriptorString().equals(descriptor)) {
                return candidate;
            }
            // The walk resumes above the class that declared the candidate, not above current, so
            // a hiding field of another type is passed over.
            current = candidate.getDeclaringClass().getSuperclass();
        }
        // Fall back to a public-field search.
        try {
            // getField searches public fields, including those of superinterfaces.
            Field exposed = owner.getField(name);
            if (exposed.getType().descriptorString().equals(descriptor)) {
                return exposed;
            }
        } catch (NoSuchFieldException ignored) {
            // Falls through to the refusal below.
        }
        throw new HostMemberRefused(Refusal.MEMBER_ABSENT, declaration(owner, name, descriptor), null);
    }

    private static String descriptor(Method method) {
        return MethodType.methodType(method.getReturnType(), method.getParameterTypes()).descriptorString();
    }

    private static String declaration(Class<?> owner, String name, String descriptor) {
        // For example, "a.b.C.run()V" names a method and "a.b.C.countI" names a field.
        return owner.getName() + "." + name + descriptor;
    }

    private static String declaration(Method method) {
        return method.getDeclaringClass().getName() + "." + method.getName() + descriptor(method);
    }

    /**
     * Count the parameters in a JVM method descriptor, to prune the candidate
     * scan.
     */
    private static int arity(String descriptor) {
        // For example, "(I[JLjava/lang/String;)V" counts 3. The return type after ')' is never
        // counted. A descriptor that does not start with '(' or is cut short gives a partial
        // count, and its text then matches no real member.
        int parameters = 0;
        int index = 1; // skip '('
        while (index < descriptor.length() && descriptor.charAt(index) != ')') {
            while (index < descriptor.length() && descriptor.charAt(index) == '[') {
                index++; // array dimensions decorate the next type
            }
            if (index >= descriptor.length()) {
                break;
            }
            // An object type runs from 'L' to the next ';'.
            if (descriptor.charAt(index) == 'L') {
                int end = descriptor.indexOf(';', index);
                if (end < 0) {
                    break; // malformed descriptor
                }
                index = end + 1;
            } else {
                index++; // a primitive is one character
            }
            parameters++;
        }
        return parameters;
    }
}
