/*
 * Decides, per thread, whether a host model serialization should leave out derived keyform caches,
 * and supplies the substitute values that patched reflective reads receive. The patched serializer
 * calls enter with its root object, then documentResult with the produced document, then exit.
 * Each thread therefore keeps a stack of booleans, and projectCache reads its top. Patched
 * property writers route field reads through fieldValue and getter results through getterValue.
 * These return an empty list or null only for two named fields, on classes whose code source
 * passes the admitted-artifact check. The volatile flags are global switches set from outside.
 */
package dev.calnolix.adapter.cubism.interpolation;

import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.atomic.LongAdder;

public final class DerivedCacheSerializationBridge {
    /**
     * Holds one entry per open enter on this thread; enter creates it and exit removes it when the
     * last entry pops, so an idle thread holds no deque.
     */
    private static final ThreadLocal<ArrayDeque<Boolean>> SCOPES = new ThreadLocal<>();
    private static volatile boolean modelRootOnly;
    private static volatile boolean ready;
    /**
     * Weakly holds the document produced by a projecting serialization on this thread, so
     * mayStream can compare by identity without keeping the document alive.
     */
    private static final ThreadLocal<WeakReference<Object>> MODEL_DOCUMENT = new ThreadLocal<>();
    private static volatile boolean enabled;
    private static volatile boolean gridEnabled;
    /**
     * Read once at class initialization; when false the counters never move and diagnostic()
     * reports zeros.
     */
    private static final boolean DIAGNOSTIC =
            Boolean.getBoolean("calnolix.meshInterpolation.projectionDiagnostic");
    private static final LongAdder CANDIDATES = new LongAdder();
    private static final LongAdder PROJECTED = new LongAdder();
    private static final LongAdder GRIDS = new LongAdder();
    private static final LongAdder OMITTED = new LongAdder();

    public static String diagnostic() {
        return "candidateReads=" + CANDIDATES.sum() + " projectedReads=" + PROJECTED.sum()
                + " omittedForms=" + OMITTED.sum() + " omittedGrids=" + GRIDS.sum();
    }
    /**
     * Per class, a constructor handle for the host's no-argument list type. It is present only
     * when the class is the extension class named below, its code source resolves to an admitted
     * artifact, and the list class comes from the same loader and the same real path. ClassValue
     * keeps the answer, an empty one after a failure included, for as long as the class lives.
     */
    private static final ClassValue<Optional<MethodHandle>> EMPTY_CACHE =
            new ClassValue<>() {
                @Override protected Optional<MethodHandle> computeValue(Class<?> owner) {
                    try {
                        if (!owner.getName().equals(
                                "com.live2d.cubism.doc.model.interpolator.extendedInterpolation"
                                        + ".CExtendedInterpolationExtension")) return Optional.empty();
                        var path = Path.of(owner.getProtectionDomain().getCodeSource()
                                .getLocation().toURI()).toRealPath();
                        if (!NativeMeshInterpolationBridge.isAdmittedHostArtifact(path))
                            return Optional.empty();
                        var list = Class.forName("com.live2d.type.CArrayList", false,
                                owner.getClassLoader());
                        if (list.getClassLoader() != owner.getClassLoader()
                                || !Path.of(list.getProtectionDomain().getCodeSource()
                                        .getLocation().toURI()).toRealPath().equals(path))
                            return Optional.empty();
                        // asType widens the return to Object so the invokeExact call in
                        // fieldValue, whose result is cast to Object, matches the handle type
                        // exactly.
                        return Optional.of(MethodHandles.publicLookup().findConstructor(
                                        list, MethodType.methodType(void.class))
                                .asType(MethodType.methodType(Object.class)));
                    } catch (Exception | LinkageError refused) { return Optional.empty(); }
                }
            };

    /**
     * True only for the host model-source class loaded from an admitted artifact; the name is
     * compared first, so other classes never resolve a code source.
     */
    private static final ClassValue<Boolean> MODEL_ROOT =
            new ClassValue<>() {
                @Override protected Boolean computeValue(Class<?> type) {
                    if (!type.getName().equals("com.live2d.cubism.doc.model.CModelSource")) return false;
                    try {
                        var path = Path.of(type.getProtectionDomain().getCodeSource()
                                .getLocation().toURI()).toRealPath();
                        return NativeMeshInterpolationBridge.isAdmittedHostArtifact(path);
                    } catch (Exception | LinkageError refused) { return false; }
                }
            };

    private DerivedCacheSerializationBridge() { }

    /** Limits derived-cache omission to the root host model document. */
    public static void modelRootOnly(boolean value) {
        modelRootOnly = value;
    }

    static void ready(boolean value) {
        ready = value;
    }

    /** Returns whether this source is eligible for cache projection. */
    public static boolean availableForModel(Object source) {
        // All four switches must be on, and a null source yields false before the class lookup.
        return enabled && gridEnabled && ready && NativeXmlStreamingBridge.isEnabled()
                && source != null && MODEL_ROOT.get(source.getClass());
    }

    public static void enabled(boolean value) {
        enabled = value;
    }

    public static void gridEnabled(boolean value) {
        gridEnabled = value;
    }

    public static void enter() { enter(null); }

    public static void enter(Object root) {
        var scopes = SCOPES.get();
        if (scopes == null) {
            // A new outermost scope starts a new serialization, so a document left over from an
            // earlier one on this thread is dropped.
            MODEL_DOCUMENT.remove();
            scopes = new ArrayDeque<>();
            SCOPES.set(scopes);
        }
        // A true scope makes every nested scope true, whatever root that nested scope gets.
        // Example with modelRootOnly on: enter(modelSource) pushes true, an inner enter(null)
        // inherits it and pushes true, but enter(null) on an empty stack pushes false.
        var inherited = !scopes.isEmpty() && scopes.peek();
        scopes.push(inherited || !modelRootOnly
                || root != null && MODEL_ROOT.get(root.getClass()));
    }

    /**
     * Runs while the scope is still open, so projectCache reflects the serialization that built
     * this document; a null document or a non-projecting scope clears the reference instead.
     */
    public static void documentResult(Object document) {
        if (projectCache() && document != null)
            MODEL_DOCUMENT.set(new WeakReference<>(document));
        else MODEL_DOCUMENT.remove();
    }

    /**
     * Without the root-only limit every document may stream. Otherwise only the exact object
     * recorded by documentResult qualifies, and a cleared or collected reference gives false.
     */
    static boolean mayStream(Object document) {
        if (!modelRootOnly) return true;
        var eligible = MODEL_DOCUMENT.get();
        return eligible != null && eligible.get() == document;
    }

    static void releaseDocument() { MODEL_DOCUMENT.remove(); }

    /**
     * An exit with no open scope on this thread is ignored; removing the thread-local once the
     * stack empties lets the next enter clear the stored document.
     */
    public static void exit() {
        var scopes = SCOPES.get();
        if (scopes == null) return;
        scopes.pop();
        if (scopes.isEmpty()) SCOPES.remove();
    }

    /**
     * False outside any enter, and false whenever the global flag is off, even inside a projecting
     * scope.
     */
    public static boolean projectCache() {
        var scopes = SCOPES.get();
        return enabled && scopes != null && !scopes.isEmpty() && scopes.peek();
    }

    /**
     * Substitutes null only for the grid-source field declared directly on the receiver's class,
     * whose value is exactly the field's type and whose receiver class passed the EMPTY_CACHE
     * checks. Every other value is returned unchanged.
     */
    public static Object getterValue(Object value, Field field, Object receiver) {
        if (projectCache() && gridEnabled && value != null && field != null
                && receiver != null && field.getDeclaringClass() == receiver.getClass()
                && field.getName().equals("extendedKeyformGridSource")
                && field.getType().getName().equals(
                        "com.live2d.cubism.doc.model.interpolator.KeyformGridSource")
                && value.getClass() == field.getType()
                && EMPTY_CACHE.get(receiver.getClass()).isPresent()) {
            if (DIAGNOSTIC) GRIDS.increment();
            return null;
        }
        return value;
    }

    /**
     * Stands in for Field.get in the patched writer. For the normalExtendedKeyforms list on a
     * verified receiver it returns a new empty list instead of the stored one.
     */
    public static Object fieldValue(Field field, Object receiver) throws IllegalAccessException {
        if (projectCache() && receiver != null
                && field.getDeclaringClass() == receiver.getClass()
                && field.getName().equals("normalExtendedKeyforms")
                && field.getType().getName().equals("com.live2d.type.CArrayList")) {
            // Counted before the class check, so candidates minus projected gives the reads whose
            // receiver class failed verification.
            if (DIAGNOSTIC) CANDIDATES.increment();
            var constructor = EMPTY_CACHE.get(receiver.getClass());
            if (constructor.isPresent()) {
                try {
                    if (DIAGNOSTIC) {
                        PROJECTED.increment();
                        // Adds the size of the real stored list, meaning the entries the empty
                        // substitute leaves out of the document.
                        OMITTED.add(((Collection<?>) field.get(receiver)).size());
                    }
                    // The cast makes the call-site type ()Object, which invokeExact requires to
                    // equal the handle's type.
                    return (Object) constructor.get().invokeExact();
                } catch (Throwable refused) {
                    // Fatal errors propagate unchanged; any other failure ends the write rather
                    // than quietly writing the real list.
                    FatalErrors.rethrowIfFatal(refused);
                    throw new IllegalStateException("Verified empty-cache constructor failed", refused);
                }
            }
        }
        // Ordinary reflective read for all other fields, and for matching fields whose receiver
        // class failed verification.
        return field.get(receiver);
    }
}
