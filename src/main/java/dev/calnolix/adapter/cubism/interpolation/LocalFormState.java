/*
 * Snapshots the primitive state and both color objects of a mesh or deformer form into int words,
 * so an interpolation result can be keyed and later re-checked. bind validates a form class: each
 * class from it up to Object must declare exactly the expected instance fields, and the primitive
 * ones become method-handle getters in a fixed order. append writes a form's snapshot into a
 * shared int array, matches compares a form against an earlier snapshot at the same offset, and
 * independentColors rejects form sets whose color objects are shared. NaN or infinite values are
 * signalled by a preallocated NonFinite exception, which callers recognize with nonFinite.
 */
package dev.calnolix.adapter.cubism.interpolation;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("PMD.TooManyMethods")
final class LocalFormState {

    /**
     * Exact non-static field names expected on each class of the form hierarchy, keyed by simple
     * class name; a class absent here, or any extra or missing field, makes binding fail.
     */
    private static final Map<String, Set<String>> FIELDS = Map.of(
            "ACForm", Set.of(
                    "_source", "guid", "name", "notes", "isParameterOutside",
                    "isAnimatedForm", "isLocalAnimatedForm", "editVersion", "instanceNoForDebug",
                    "_instance"),
            "ACDrawableForm", Set.of(
                    "drawOrder", "_drawOrder", "opacity", "multiplyColor", "screenColor",
                    "coordType"),
            "ACDeformerForm", Set.of("opacity", "multiplyColor", "screenColor", "coordType"),
            "CArtMeshForm", Set.of("positions", "showPointsInTree", "treeAccess"),
            "CWarpDeformerForm", Set.of("positions", "treeAccess"),
            "CRotationDeformerForm", Set.of(
                    "angle", "originX", "originY", "scale", "isReflectX", "isReflectY",
                    "treeAccess")
    );

    /**
     * Reads one captured primitive field through a getter adapted to take Object, so invokeExact
     * accepts an untyped form.
     */
    private record Slot(MethodHandle getter, Class<?> type) {
        /**
         * Floats become their raw bit patterns, so -0.0 and 0.0 give different words; booleans
         * become 1 or 0.
         */
        int bits(Object form) throws Throwable {
            if (type == float.class) {
                float value = (float) getter.invokeExact(form);
                // NaN or infinity aborts the whole snapshot through the shared NonFinite instance
                // instead of producing a word.
                if (!Float.isFinite(value)) {
                    throw NonFinite.INSTANCE;
                }
                return Float.floatToRawIntBits(value);
            }
            if (type == int.class) {
                return (int) getter.invokeExact(form);
            }
            return (boolean) getter.invokeExact(form) ? 1 : 0;
        }
    }

    /**
     * Control-flow exception thrown as a single shared instance and recognized by identity in
     * nonFinite.
     */
    private static final class NonFinite extends Exception {

        static final NonFinite INSTANCE = new NonFinite();

        private NonFinite() {
            // No message, cause, suppression or stack trace, so the one instance can be thrown
            // repeatedly without a stack walk.
            super(null, null, false, false);
        }
    }

    static LocalFormState bind(Class<?> form) {
        try {
            return new LocalFormState(form);
        } catch (ReflectiveOperationException | IllegalArgumentException unsupported) {
            // An unsupported form layout binds to null.
            return null;
        }
    }

    /**
     * 1, 2 or 3 for art mesh, warp deformer and rotation deformer forms; it is written first into
     * cache inputs, so keys of different form kinds differ.
     */
    final int tag;
    /**
     * Words per form snapshot: one per captured field plus eight for the four channels of the two
     * colors.
     */
    final int width;
    private final Slot[] slots;
    private final MethodHandle multiply;
    private final MethodHandle screen;
    private final MethodHandle[] channels;

    private LocalFormState(Class<?> form) throws ReflectiveOperationException {
        int bound = switch (form.getSimpleName()) {
            case "CArtMeshForm" -> 1;
            case "CWarpDeformerForm" -> 2;
            case "CRotationDeformerForm" -> 3;
            default -> throw new IllegalArgumentException("form");
        };
        tag = bound;

        ArrayList<Field> fields = new ArrayList<>();
        // Walks the hierarchy from the form class up to, but not including, Object, checking each
        // level's own declared fields.
        for (Class<?> c = form; c != Object.class; c = c.getSuperclass()) {
            Set<String> expected = FIELDS.get(c.getSimpleName());
            if (expected == null) {
                throw new IllegalArgumentException("unknown superclass");
            }
            var found = new HashSet<String>();
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                found.add(f.getName());
                if (!expected.contains(f.getName())) {
                    throw new IllegalArgumentException("unknown form field");
                }
                // Only primitive fields are captured; editVersion and instanceNoForDebug must
                // exist but stay out of the snapshot, and object fields such as positions or the
                // colors are not read here.
                if (f.getType().isPrimitive() && !f.getName().equals("editVersion")
                        && !f.getName().equals("instanceNoForDebug")) {
                    fields.add(f);
                }
            }
            // Set equality catches expected fields that this class does not declare.
            if (!found.equals(expected)) {
                throw new IllegalArgumentException("missing form field");
            }
        }
        // Sorting by declaring class and field name fixes the slot order regardless of the order
        // getDeclaredFields returns, keeping snapshot words comparable between calls.
        fields.sort(Comparator.comparing(field -> field.getDeclaringClass().getName() + "."
                + field.getName()));
        slots = new Slot[fields.size()];
        for (int i = 0; i < slots.length; i++) {
            Field f = fields.get(i);
            // Any other primitive type, such as long or double, rejects the whole class.
            if (f.getType() != float.class && f.getType() != int.class
                    && f.getType() != boolean.class) {
                throw new IllegalArgumentException("primitive");
            }
            // privateLookupIn grants access to private fields; if access is refused, the
            // ReflectiveOperationException makes bind return null.
            MethodHandle getter = MethodHandles.privateLookupIn(f.getDeclaringClass(),
                    MethodHandles.lookup()).unreflectGetter(f)
                    .asType(MethodType.methodType(f.getType(), Object.class));
            slots[i] = new Slot(getter, f.getType());
        }

        multiply = objectGetter(form, "getMultiplyColor");
        screen = objectGetter(form, "getScreenColor");
        // Channel getters are resolved on the multiply color's declared return type and applied to
        // both colors, in A, R, G, B order.
        Class<?> color = form.getMethod("getMultiplyColor").getReturnType();
        channels = new MethodHandle[4];
        int channel = 0;
        for (String name : List.of("getA", "getR", "getG", "getB")) {
            channels[channel++] = MethodHandles.publicLookup()
                    .unreflect(color.getMethod(name))
                    .asType(MethodType.methodType(float.class, Object.class));
        }
        width = slots.length + 8;
    }

    private static MethodHandle objectGetter(Class<?> c, String method)
            throws ReflectiveOperationException {
        return MethodHandles.publicLookup().unreflect(c.getMethod(method))
                .asType(MethodType.methodType(Object.class, Object.class));
    }

    /**
     * True only when every form in both lists has non-null multiply and screen colors that are
     * distinct objects not held by any other form; identity is used, so equal but separate colors
     * pass, and a form listed twice does not conflict with itself.
     */
    boolean independentColors(List<?> targets, List<?> sources) throws Throwable {
        IdentityHashMap<Object, Object> owners = new IdentityHashMap<>();
        for (List<?> forms : List.of(targets, sources)) {
            for (Object form : forms) {
                Object multiplyColor = (Object) multiply.invokeExact(form);
                Object screenColor = (Object) screen.invokeExact(form);
                if (multiplyColor == null || screenColor == null
                        || multiplyColor == screenColor) {
                    return false;
                }
                Object old = owners.putIfAbsent(multiplyColor, form);
                if (old != null && old != form) {
                    return false;
                }
                old = owners.putIfAbsent(screenColor, form);
                if (old != null && old != form) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes width words starting at at and returns the next free index: the field slots, then A,
     * R, G, B of the multiply color, then of the screen color; with 5 slots starting at 10 it
     * fills 10 to 22 and returns 23.
     */
    int append(Object form, int[] out, int at) throws Throwable {
        for (Slot slot : slots) {
            out[at++] = slot.bits(form);
        }
        for (int color = 0; color < 2; color++) {
            Object value = color == 0
                    ? (Object) multiply.invokeExact(form)
                    : (Object) screen.invokeExact(form);
            for (MethodHandle channel : channels) {
                float component = (float) channel.invokeExact(value);
                if (!Float.isFinite(component)) {
                    throw NonFinite.INSTANCE;
                }
                out[at++] = Float.floatToRawIntBits(component);
            }
        }
        return at;
    }

    /**
     * Compares a form with a snapshot written by append at the same offset, stopping at the first
     * differing word; a non-finite field still throws NonFinite, while a non-finite color channel
     * is compared by its bits.
     */
    boolean matches(Object form, int[] before, int at) throws Throwable {
        for (Slot slot : slots) {
            if (before[at++] != slot.bits(form)) {
                return false;
            }
        }
        for (int color = 0; color < 2; color++) {
            Object value = color == 0
                    ? (Object) multiply.invokeExact(form)
                    : (Object) screen.invokeExact(form);
            for (MethodHandle channel : channels) {
                if (before[at++] != Float.floatToRawIntBits((float) channel.invokeExact(value))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Separates the NonFinite signal from real failures after a catch of Throwable.
     */
    static boolean nonFinite(Throwable failure) {
        return failure == NonFinite.INSTANCE;
    }
}
