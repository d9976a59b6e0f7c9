/*
 * Weaves clip mask probes into selected host classes and restores them on close. The constructor
 * does all checks up front. It resolves the host version from the artifact digest, derives the
 * probe slots and their owner classes, requires retransformation support, and reads each owner's
 * class bytes from the artifact jar as references for the transformer. install() installs the
 * bridge, registers the transformer, and retransforms owners that are already loaded. Owners that
 * are not yet loaded are left pending and are woven by the registered transformer when they load.
 * close() removes the transformer, retransforms every woven class back, and logs the bridge
 * counters with the restore result.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.performance.ClipMaskProbeBridge;
import dev.calnolix.adapter.cubism.performance.ClipMaskProbeMethodTransformer;
import dev.calnolix.adapter.cubism.performance.ClipMaskProbeTargets;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;
import dev.calnolix.runtime.log.RuntimeDiagnostics;

import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Installs the clip mask probe transformer and its bridge. */
final class VerifiedClipMaskProbeInstaller implements AutoCloseable {
    private final Instrumentation instrumentation;
    private final ClassLoader hostClassLoader;
    private final String cubismVersion;
    private final String artifactSha256;
    private final List<ClipMaskProbeTargets.Slot> slots;
    private final Set<String> owners;
    private final ClipMaskProbeMethodTransformer transformer;
    private final ClipMaskProbeBridge bridge;
    private final LoadedClassIndex loadedClasses;
    /**
     * Classes retransformed during install; close() starts its restore list from these.
     */
    private final Set<Class<?>> retransformed = new LinkedHashSet<>();
    /**
     * Volatile because pendingOwners() reads it without the lock; it stays empty until install()
     * runs.
     */
    private volatile Set<String> pendingOwners = Set.of();
    private boolean installed;
    private boolean restored;

    VerifiedClipMaskProbeInstaller(
            Instrumentation instrumentation, Path artifact, ClassLoader hostClassLoader)
            throws Exception {
        // A null index makes install take a fresh snapshot of loaded classes.
        this(instrumentation, artifact, hostClassLoader, null);
    }

    VerifiedClipMaskProbeInstaller(
            Instrumentation instrumentation,
            Path artifact,
            ClassLoader hostClassLoader,
            LoadedClassIndex loadedClasses)
            throws Exception {
        this.instrumentation = instrumentation;
        this.hostClassLoader = hostClassLoader;
        this.loadedClasses = loadedClasses;
        HostArtifactDigest digest = HostArtifactDigest.cached(artifact);
        // An artifact with no reviewed version fails here, before any transformer or bridge
        // exists.
        this.cubismVersion = ReviewedHostArtifacts.cubismVersionOf(digest)
                .orElseThrow(() -> new IllegalArgumentException(
                        "clip mask probe unsupported host artifact"));
        this.artifactSha256 = digest.sha256();
        this.slots = ClipMaskProbeTargets.forVersion(cubismVersion);
        this.owners = Set.copyOf(ClipMaskProbeMethodTransformer.owners(slots));
        if (!instrumentation.isRetransformClassesSupported()) {
            throw new IllegalStateException("clip mask probe requires class retransformation");
        }
        Map<String, byte[]> references = new LinkedHashMap<>();
        try (JarFile jar = new JarFile(artifact.toFile())) {
            for (String owner : owners) {
                // Owners are internal names, so "a/b/C" maps to the jar entry "a/b/C.class"; a
                // missing owner aborts construction.
                JarEntry entry = jar.getJarEntry(owner + ".class");
                if (entry == null) {
                    throw new IllegalArgumentException(
                            "clip mask probe selector owner absent: " + owner);
                }
                try (InputStream input = jar.getInputStream(entry)) {
                    references.put(owner, input.readAllBytes());
                }
            }
        }
        this.transformer = new ClipMaskProbeMethodTransformer(hostClassLoader, artifact, references, slots);
        this.bridge = new ClipMaskProbeBridge(hostClassLoader);
    }

    synchronized void install() throws Exception {
        if (installed) {
            return;
        }
        bridge.install();
        try {
            // true registers the transformer as retransform-capable, which the retransformClasses
            // calls below need.
            instrumentation.addTransformer(transformer, true);
            // Set before retransforming so the close on failure removes the transformer and
            // restores any class already woven.
            installed = true;
            retransformIfLoaded();
        } catch (Exception | Error failure) {
            VerifiedHookInstallerSupport.closeOnInstallFailure(failure, this);
            // The original failure is rethrown after cleanup has run.
            throw failure;
        }
    }

    private void retransformIfLoaded() throws Exception {
        // For example, owners {a/A, a/B} with only a/A loaded leave pending {a/B}.
        Set<String> pending = new TreeSet<>(owners);
        // The predicate accepts every class, so filtering is done by the owner set alone.
        for (Class<?> loaded : loadedClasses().select(hostClassLoader, type -> true)) {
            String owner = loaded.getName().replace('.', '/');
            if (!owners.contains(owner)) {
                continue;
            }
            pending.remove(owner);
            // An unmodifiable owner is still removed from pending but is neither retransformed nor
            // tracked.
            if (!instrumentation.isModifiableClass(loaded)) {
                continue;
            }
            instrumentation.retransformClasses(loaded);
            retransformed.add(loaded);
        }
        this.pendingOwners = pending;
    }

    private LoadedClassIndex loadedClasses() {
        return loadedClasses == null ? LoadedClassIndex.snapshot(instrumentation) : loadedClasses;
    }

    int sites() {
        return transformer.sites();
    }

    Set<String> pendingOwners() {
        return pendingOwners;
    }

    Set<String> wovenOwners() {
        // Returns a sorted copy, so callers do not see the transformer's live set.
        return new TreeSet<>(transformer.wovenOwners());
    }

    String failure() {
        return transformer.failure();
    }

    String cubismVersion() {
        return cubismVersion;
    }

    String artifactSha256() {
        return artifactSha256;
    }

    @Override
    public synchronized void close() {
        // Counters are taken before the bridge closes, so the log shows their final values.
        Map<String, Long> stats = bridge.snapshot();
        bridge.close();
        // Covers both a close before install and a repeat close after a successful restore; only
        // the bridge is closed.
        if (!installed || restored) {
            installed = false;
            return;
        }
        instrumentation.removeTransformer(transformer);
        Throwable failure = null;
        Set<String> woven = transformer.wovenOwners();
        List<Class<?>> verify = new ArrayList<>(retransformed);
        // A fresh snapshot adds owners woven after install, when they first loaded; the contains
        // check avoids duplicates.
        for (Class<?> loaded : LoadedClassIndex.snapshot(instrumentation).select(hostClassLoader, type -> true)) {
            if (woven.contains(loaded.getName().replace('.', '/'))
                    && instrumentation.isModifiableClass(loaded) && !verify.contains(loaded)) {
                verify.add(loaded);
            }
        }
        try {
            // With the transformer removed, retransforming restores the original bytecode.
            VerifiedHookInstallerSupport.retransformAll(instrumentation, verify.stream()
                    .filter(instrumentation::isModifiableClass).toList());
        } catch (Exception | Error problem) {
            failure = FatalErrors.mergeForCleanup(failure, problem);
        }
        installed = false;
        // restored is true only when the restoring retransformation did not throw.
        restored = failure == null;
        RuntimeDiagnostics.info("bootstrap",
                "CALNOLIX_CLIP_MASK_PROBE closed"
                        + ClipMaskProbeBridge.report(stats)
                        + " restored=" + restored);
        if (failure != null) {
            // Fatal errors are rethrown unchanged; anything else is wrapped in
            // IllegalStateException.
            FatalErrors.rethrowIfFatal(failure);
            throw new IllegalStateException("clip mask probe restoration failed", failure);
        }
    }

    boolean restored() {
        return restored;
    }
}
