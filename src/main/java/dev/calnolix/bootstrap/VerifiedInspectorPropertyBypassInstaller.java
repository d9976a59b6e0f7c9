/*
 * Weaves the host editor's inspector seam owner classes through Java instrumentation, but only
 * after checking the host artifact. admitted() and resolve() check that the artifact's digest maps
 * to a supported Cubism version and that its jar contains every seam owner class. install() hands
 * VerifiedInstall the WeaveSpec from spec(), which wires in resolve, targets and the bridge
 * factory. The resulting hook and bridge are shared state: the accessors need a successful
 * install() first.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.inspector.InspectorPropertyBypassBridge;
import dev.calnolix.adapter.cubism.optimization.inspector.InspectorPropertyBypassTarget;
import dev.calnolix.adapter.cubism.optimization.inspector.InspectorPropertyBypassTransformer;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;

final class VerifiedInspectorPropertyBypassInstaller implements AutoCloseable {
    static final String HOOK_ID = "cubism.editor-model.inspector-property-bypass";
    static final Admission ADMISSION = new Admission(
            HOOK_ID, PolicyCheck.SKIP, JvmCheck.AT_LEAST_17);
    static final int EXPECTED_MATCHES = 6;
    static final int EXPECTED_OWNERS = 6;

    private final InstallContext context;

    private InspectorPropertyBypassBridge bridge;
    private VerifiedInstall<String> hook;

    VerifiedInspectorPropertyBypassInstaller(
            Instrumentation instrumentation, Path artifact, ClassLoader loader) {
        this.context = InstallContext.of(instrumentation, artifact, loader);
    }

    static boolean admitted(Path artifact, boolean policyEnabled, int featureVersion) {
        // The ADMISSION gate is checked first, so the artifact is opened only when it passes.
        if (!VerifiedInstall.admits(ADMISSION, /*guard*/null, policyEnabled, featureVersion)) {
            return false;
        }
        try {
            return resolve(artifact).isPresent();
        } catch (Exception | LinkageError rejected) {
            return false;
        }
    }

    /**
     * Resolve admits only a supported Cubism version whose artifact contains the class file of every seam owner;
     * a missing owner rejects here instead of narrowing the weave.
     */
    private static Optional<String> resolve(Path artifact) throws Exception {
        // An artifact whose digest is not among the reviewed ones yields an empty version string,
        // which then faces the same supports() check.
        String cubismVersion = ReviewedHostArtifacts.cubismVersionOf(HostArtifactDigest.cached(artifact))
                .orElse("");
        if (!InspectorPropertyBypassTarget.supports(cubismVersion)) {
            return Optional.empty();
        }
        try (JarFile jar = new JarFile(artifact.toFile())) {
            for (InspectorPropertyBypassTarget.Seam seam : InspectorPropertyBypassTarget.SEAMS) {
                // Jar entries are looked up by owner name plus ".class", so an owner must be
                // written as its entry path to be found.
                if (jar.getJarEntry(seam.owner() + ".class") == null) {
                    return Optional.empty();
                }
            }
        }
        return Optional.of(cubismVersion);
    }

    private WeaveSpec<String> spec() {
        return new WeaveSpec<>(
                ADMISSION,
                "inspector bypass",
                VerifiedInspectorPropertyBypassInstaller::resolve,
                new WeavePlan<>(VerifiedInspectorPropertyBypassInstaller::targets, WeavePlan.PostCheck.NONE),
                (contract, launch) -> {
                    // Kept in a field so snapshot() can reach the bridge created during the weave.
                    bridge = new InspectorPropertyBypassBridge(launch.hostLoader());
                    return BridgeLayer.of(bridge::install, bridge);
                },
                WeaveEffects.none());
    }

    private static List<WeaveTarget> targets(String contract, WeaveSource source) throws Exception {
        // LinkedHashMap keeps SEAMS order, and a repeated owner collapses into one target.
        Map<String, Class<?>> seams = new LinkedHashMap<>();
        Map<String, byte[]> references = new LinkedHashMap<>();
        for (InspectorPropertyBypassTarget.Seam seam : InspectorPropertyBypassTarget.SEAMS) {
            Class<?> type = source.load(seam.owner());
            // Reference bytes for every owner are gathered first, because the single transformer
            // is built with the whole map.
            references.put(seam.owner(), source.referenceBytes(type));
            seams.put(seam.owner(), type);
        }
        InspectorPropertyBypassTransformer transformer = new InspectorPropertyBypassTransformer(
                source.loader(), source.artifact(), references);
        List<WeaveTarget> targets = new ArrayList<>(seams.size());
        for (Class<?> type : seams.values()) {
            // All targets share one transformer, which is why sites() and failure() can read it
            // from the first target alone.
            targets.add(new WeaveTarget(type, transformer, EXPECTED_MATCHES, transformer::matches, transformer::failure));
        }
        return targets;
    }

    /** Weaves every seam owner class; throws when the host is unsupported or the hook is refused. */
    synchronized void install() throws Exception {
        // Once a hook is held, further calls return without weaving again.
        if (hook != null) {
            return;
        }
        if (VerifiedInstall.install(spec(), context) instanceof VerifiedInstall.Attempt.Installed<String> installed) {
            hook = installed.hook();
            return;
        }
        // Any attempt other than Installed ends here.
        throw new IllegalStateException("inspector bypass refused: host-not-supported-or-hook-disabled");
    }

    @Override
    public synchronized void close() {
        // A close before a successful install does nothing; the hook field stays set after
        // closing.
        if (hook != null) {
            hook.close();
        }
    }

    boolean restored() {
        return hook != null && hook.restored();
    }

    String cubismVersion() {
        // Needs a successful install(); hook is null before that.
        return hook.contract();
    }

    int sites() {
        return hook.targets().get(0).transformer(InspectorPropertyBypassTransformer.class).matches();
    }

    String failure() {
        return hook.targets().get(0).transformer(InspectorPropertyBypassTransformer.class).failure();
    }

    Map<String, Long> snapshot() {
        // bridge is set only once the weave has run the bridge factory.
        return bridge.snapshot();
    }
}
