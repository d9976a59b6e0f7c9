/*
 * Installs a bytecode hook that coalesces model-instance updates in a running host, but only after
 * checking the host artifact against a reviewed contract. The constructor binds that contract,
 * loads five host classes without initializing them, confirms each came from the artifact, and
 * requires the loaded bodies of listed dependency methods to match the jar's reference bytes.
 * install() starts the bridge, registers a retransforming transformer and weaves three of those
 * classes; close() removes the transformer and retransforms the woven classes back. Both are
 * synchronized and share the installed flag.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.ReviewedHostContract;
import dev.calnolix.adapter.cubism.optimization.ReviewedMethodShape;
import dev.calnolix.adapter.cubism.optimization.modelinstances.ModelInstanceCoalesceBridge;
import dev.calnolix.adapter.cubism.optimization.modelinstances.ModelInstanceCoalesceDependencies;
import dev.calnolix.adapter.cubism.optimization.modelinstances.ModelInstanceCoalesceTarget;
import dev.calnolix.adapter.cubism.optimization.modelinstances.ModelInstanceCoalesceTransformer;

import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

final class VerifiedModelInstanceCoalesceInstaller implements AutoCloseable {
    static final String HOOK_ID = "cubism.model-instance-update-coalesce";
    static final Admission ADMISSION = new Admission(HOOK_ID, PolicyCheck.SKIP, JvmCheck.AT_LEAST_17);
    private static final String DOCUMENT = "com/live2d/cubism/doc/modeling/CModelingDocument";
    private static final String UNDO_GROUP = "com/live2d/undo/GroupUndo";
    /**
     * Built once per class; admitted() and the constructor resolve against this same list.
     */
    private static final List<ReviewedHostContract.Candidate<ModelInstanceCoalesceTarget>> CANDIDATES = ReviewedHostContract.candidates(ModelInstanceCoalesceTarget.targetClasses(), ModelInstanceCoalesceTarget::new);

    private final Instrumentation instrumentation;
    private final ModelInstanceCoalesceTarget target;
    private final Class<?> source;
    private final Class<?> document;
    private final Class<?> editMode;
    private final Class<?> undoManager;
    private final Class<?> undoGroup;
    private final ModelInstanceCoalesceTransformer transformer;
    private final ModelInstanceCoalesceBridge bridge;
    /**
     * restored becomes true only after every restoring retransform in close() succeeds.
     */
    private boolean installed, restored;

    static boolean admitted(Path artifact, boolean requested, int jvm) {
        // Resolution is passed as a supplier, so admits decides whether the artifact is read at
        // all.
        return VerifiedInstall.admits(ADMISSION, null, requested, jvm, () -> ReviewedHostContract.resolved(artifact, CANDIDATES));
    }

    VerifiedModelInstanceCoalesceInstaller(Instrumentation instrumentation, Path artifact, ClassLoader loader) throws Exception {
        // Throws when the artifact binds to no candidate; the binding is kept so the artifact can
        // be rechecked at the end of construction.
        var binding = ReviewedHostContract.requireBound(ReviewedHostContract.resolve(artifact, CANDIDATES), "model-instance coalescing");
        this.target = binding.contract();
        if (Runtime.version().feature() < 17) throw new IllegalArgumentException("model-instance coalescing requires JVM17+");
        this.instrumentation = instrumentation;
        if (!instrumentation.isRetransformClassesSupported()) throw new IllegalStateException("retransform unavailable");
        // initialize=false loads the class without running its static initializers; the replace
        // turns the internal slash name into a binary name.
        source = Class.forName("com/live2d/cubism/doc/model/CModelSource".replace('/', '.'), false, loader);
        document = Class.forName(DOCUMENT.replace('/', '.'), false, loader);
        editMode = Class.forName("com/live2d/cubism/doc/ACEditMode".replace('/', '.'), false, loader);
        undoManager = Class.forName("com/live2d/undo/CUndoManager".replace('/', '.'), false, loader);
        undoGroup = Class.forName(UNDO_GROUP.replace('/', '.'), false, loader);
        // Caches each owner's captured loaded bytes so they are fetched once even when an owner
        // has several dependency methods.
        var bytecode = new HashMap<Class<?>, byte[]>();
        try (var jar = new JarFile(artifact.toFile())) {
            // document and undoGroup are only attested and verified here; they are never
            // retransformed.
            for (var owner : List.of(source, document, editMode, undoManager, undoGroup)) {
                VerifiedHookInstallerSupport.attestClassSource(owner, loader, artifact, "model-instance coalescer dependency loader/source mismatch");
                verifyMethod(instrumentation, jar, owner, bytecode);
            }
            // Reference bytes are read while the jar is still open, for the three classes the
            // transformer weaves.
            transformer = new ModelInstanceCoalesceTransformer(loader, artifact,
                    VerifiedHookInstallerSupport.readReferenceBytes(jar, source),
                    VerifiedHookInstallerSupport.readReferenceBytes(jar, editMode),
                    VerifiedHookInstallerSupport.readReferenceBytes(jar, undoManager));
        }
        bridge = new ModelInstanceCoalesceBridge(loader);
        // Ensures every check above applied to the same artifact that was bound.
        binding.requireUnchanged(artifact);
    }

    /**
     * For each listed dependency method of owner, compares its shape in the jar's reference bytes
     * with its shape in the bytes the JVM currently holds. An owner with no listed dependencies is
     * never captured.
     */
    private static void verifyMethod(Instrumentation instrumentation, JarFile jar, Class<?> owner, Map<Class<?>, byte[]> bytecode) throws Exception {
        for (var descriptor : dependenciesFor(owner)) {
            var loaded = bytecode.get(owner);
            if (loaded == null) {
                loaded = VerifiedHookInstallerSupport.captureLoadedBytes(instrumentation, owner,
                        "model-instance coalescer dependency unmodifiable",
                        "model-instance coalescer dependency inspection absent");
                bytecode.put(owner, loaded);
            }
            var className = owner.getName().replace('.', '/');
            var expected = ReviewedMethodShape.read(VerifiedHookInstallerSupport.readReferenceBytes(jar, owner), className, descriptor.name(), descriptor.descriptor());
            if (expected == null) {
                throw new IllegalStateException("reviewed coalescer dependency absent: " + className + "." + descriptor.name() + descriptor.descriptor());
            }
            var actual = ReviewedMethodShape.read(loaded, className, descriptor.name(), descriptor.descriptor());
            // If the loaded bytes lack the method, actual is null, equals fails and construction
            // stops.
            if (!expected.equals(actual)) {
                throw new IllegalStateException("model-instance coalescer dependency body changed: " + className + "." + descriptor.name());
            }
        }
    }

    private static List<Dependency> dependenciesFor(Class<?> owner) {
        var binaryName = owner.getName().replace('.', '/');
        return ModelInstanceCoalesceDependencies.forOwner(binaryName).stream()
                .map(dependency -> new Dependency(dependency.name(), dependency.descriptor()))
                .toList();
    }

    private record Dependency(String name, String descriptor) {
    }

    synchronized void install() throws Exception {
        // Repeated calls after a successful install do nothing.
        if (installed) return;
        // All three targets are checked before the bridge starts, so an unmodifiable class fails
        // with no state changed.
        for (var owner : List.of(source, editMode, undoManager)) {
            if (!instrumentation.isModifiableClass(owner)) {
                throw new IllegalStateException("model-instance coalescer target unmodifiable: " + owner.getName());
            }
        }
        bridge.install();
        try {
            instrumentation.addTransformer(transformer, true);
            // Set before retransforming so that, if retransform throws, close() removes the
            // transformer and restores whatever was already woven.
            installed = true;
            instrumentation.retransformClasses(source, editMode, undoManager);
            // Across the three classes exactly four seams must match; more, fewer or any recorded
            // failure rejects the install.
            if (transformer.matches() != 4 || transformer.failure() != null) {
                throw new IllegalStateException("model-instance coalescer seams not admitted: " + transformer.failure());
            }
        } catch (Exception | Error problem) {
            // Undoes partial installation, then the original problem is rethrown.
            VerifiedHookInstallerSupport.closeOnInstallFailure(problem, this);
            throw problem;
        }
    }

    @Override
    public synchronized void close() {
        // The bridge is closed even when install never completed.
        bridge.close();
        if (!installed) return;
        instrumentation.removeTransformer(transformer);
        var candidates = transformer.wovenOwners();
        // Nothing was woven, so there is nothing to restore and restored stays false.
        if (candidates.isEmpty()) {
            installed = false;
            return;
        }
        try {
            // Retransforming without the transformer restores the original bytes of each woven class.
            for (var owner : List.of(source, editMode, undoManager)) {
                // Only classes the transformer actually wove, and that are still modifiable, are
                // retransformed.
                if (!candidates.contains(owner.getName().replace('.', '/')) || !instrumentation.isModifiableClass(owner)) continue;
                instrumentation.retransformClasses(owner);
            }
            restored = true;
            installed = false;
        } catch (Exception problem) {
            // On failure installed stays true and restored stays false, so callers can see the
            // restoration did not finish.
            throw new IllegalStateException("model-instance coalescer restoration failed", problem);
        }
    }

    boolean restored() { return restored; }
    String sourceVersion() { return target.version(); }
    Map<String, Long> snapshot() { return bridge.snapshot(); }
}
