/*
 * Runs a native save, and when the model's interpolation caches are too large, empties them for
 * the duration of that save. The cache walk runs only when the exact Cubism version is supported,
 * the write feature is authorized, the call is on the Swing event dispatch thread, and
 * DerivedCacheSerializationBridge is not available for the model. It visits every art mesh's
 * extended-interpolation extensions and sums their form vertices. Above the limit, withoutCaches
 * clears those live form lists in place, runs the save, and then puts back the same elements
 * whether the save succeeds or fails.
 */
package dev.calnolix.adapter.cubism.command;

import dev.calnolix.adapter.cubism.interpolation.DerivedCacheSerializationBridge;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorParameterInterpolationSelectorContract;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

final class NativeInterpolationSaveCache {

    /// Above this many cached vertices, the save omits the interpolation caches.
    private static final long MAX_SERIALIZED_CACHE_VERTICES = 16_000_000L;

    static <T> T save(
            VerifiedMemberResolver resolver,
            Object source,
            Supplier<T> nativeSave
    ) {
        // An unsupported version or a refused authorization falls straight to the plain save,
        // before the thread check, so such calls may come from any thread.
        if (EditorParameterInterpolationSelectorContract.SUPPORTED_CUBISM_VERSIONS.stream()
                .noneMatch(resolver::isExactCubismVersion)
                || !resolver.authorizesFeature(
                "adapter.editor-model.readwrite",
                "cubism.editor-model.art-mesh.parameter-interpolation.write",
                EditorParameterInterpolationSelectorContract.REQUIRED_ALIASES
        )) {
            return nativeSave.get();
        }
        // The thread check only guards the path that reads and mutates the native cache lists.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Save requires Editor thread.");
        }
        if (DerivedCacheSerializationBridge.availableForModel(source)) {
            return nativeSave.get();
        }

        // Every alias the walk invokes is bound here first, so a binding problem surfaces before
        // any cache is touched.
        for (String alias : List.of(
                "cubism.editor-model.model-source.all-art-meshes",
                "cubism.editor-model.parameter-controllable-source.extensions",
                "cubism.editor-model.extended-interpolation.owner",
                "cubism.editor-model.extended-interpolation.forms", "cubism.editor-model.art-mesh-form.positions")) {
            resolver.bind(alias);
        }
        resolver.verifiedSelector("cubism.editor-model.extended-interpolation.class");
        var caches = new ArrayList<List<Object>>();
        var vertices = 0L;
        for (var mesh :
                list(resolver.invoke("cubism.editor-model.model-source.all-art-meshes", source))) {
            var extensions =
                    list(resolver.invoke("cubism.editor-model.parameter-controllable-source.extensions", mesh));
            for (var extension : extensions) {
                if (!resolver.isInstance("cubism.editor-model.extended-interpolation.class", extension)) {
                    continue;
                }
                // Ownership is compared by reference, and a mismatch throws before any list is
                // cleared, so nothing needs restoring.
                if (resolver.invoke("cubism.editor-model.extended-interpolation.owner", extension)
                        != mesh) {
                    throw new IllegalStateException("Foreign interpolation cache owner.");
                }
                var forms = list(resolver.invoke("cubism.editor-model.extended-interpolation.forms", extension));
                for (var form : forms) {
                    var positions = resolver.invoke("cubism.editor-model.art-mesh-form.positions", form);
                    // Positions are x,y pairs, so the length must be even: length 6 counts as 3
                    // vertices, and length 5 throws.
                    if (!(positions instanceof float[] values) || (values.length & 1) != 0) {
                        throw new IllegalStateException("Invalid interpolation cache positions.");
                    }
                    // Math.addExact throws ArithmeticException if the long total overflows, rather
                    // than wrapping below the limit.
                    vertices = Math.addExact(vertices, values.length / 2L);
                }
                // The live forms list is kept, not a copy, because withoutCaches must clear and
                // refill that exact object.
                caches.add(forms);
            }
        }
        return vertices <= MAX_SERIALIZED_CACHE_VERTICES ? nativeSave.get() : withoutCaches(caches, nativeSave);
    }

    static <T> T withoutCaches(List<List<Object>> caches, Supplier<T> save) {
        // Snapshot copies are taken before any list is cleared, and restoration depends on them.
        var originals = caches.stream().map(ArrayList::new).toList();
        T result;
        try {
            for (var cache : caches) {
                cache.clear();
            }
            result = save.get();
        } catch (Throwable problem) {
            RuntimeException restoration = null;
            // Each cache is restored on its own, so one failure does not stop the rest. The first
            // failure keeps any later ones as suppressed exceptions.
            for (var index = 0; index < caches.size(); index++) {
                try {
                    var cache = caches.get(index);
                    var original = originals.get(index);
                    cache.clear();
                    cache.addAll(original);
                    // After refilling, the list must match the snapshot in size and in element
                    // identity (==), not just in equals.
                    if (cache.size() != original.size()) {
                        throw new IllegalStateException("Cache restoration size mismatch.");
                    }
                    for (var i = 0; i < cache.size(); i++) {
                        if (cache.get(i) != original.get(i)) {
                            throw new IllegalStateException("Cache restoration identity mismatch.");
                        }
                    }
                } catch (RuntimeException restore) {
                    if (restoration == null) {
                        restoration = restore;
                    } else {
                        restoration.addSuppressed(restore);
                    }
                }
            }
            if (restoration != null) {
                throw new IllegalStateException("Native save cache restoration failed.", restoration);
            }
            throw problem;
        }
        // The success path restores the same way, and the save result is returned only when every
        // cache is back.
        RuntimeException restoration = null;
        for (var index = 0; index < caches.size(); index++) {
            try {
                var cache = caches.get(index);
                var original = originals.get(index);
                cache.clear();
                cache.addAll(original);
                if (cache.size() != original.size()) {
                    throw new IllegalStateException("Cache restoration size mismatch.");
                }
                for (var i = 0; i < cache.size(); i++) {
                    if (cache.get(i) != original.get(i)) {
                        throw new IllegalStateException("Cache restoration identity mismatch.");
                    }
                }
            } catch (RuntimeException restore) {
                if (restoration == null) {
                    restoration = restore;
                } else {
                    restoration.addSuppressed(restore);
                }
            }
        }
        if (restoration != null) {
            throw new IllegalStateException("Native save cache restoration failed.", restoration);
        }
        return result;
    }

    /**
     * A non-list value, including null, throws. The cast is unchecked, so element types are not
     * checked here.
     */
    private static List<Object> list(Object value) {
        if (value instanceof List<?> result) {
            @SuppressWarnings("unchecked")
            var resultList = (List<Object>) result;
            return resultList;
        }
        throw new IllegalStateException("Expected native cache collection.");
    }

    private NativeInterpolationSaveCache() {}
}
