/*
 * Weaves a clip mask deduplication hook into the host's render system class and pairs it with an
 * optional scissor bridge. install() hands a WeaveSpec to VerifiedInstall. The spec maps the
 * artifact digest to a version string, builds one weave target for the render method, and creates
 * the bridges in the bridge factory. publish and withdraw are the bridge layer's open and close
 * steps, and the effects callbacks report the scissor state. The bridge fields are shared by these
 * callbacks and are set only once the install has run. sites(), failure(), cubismVersion() and
 * snapshot() need a successful install() first.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.clipmask.ClipMaskDeduplicationBridge;
import dev.calnolix.adapter.cubism.optimization.clipmask.ClipMaskDeduplicationTarget;
import dev.calnolix.adapter.cubism.optimization.clipmask.ClipMaskDeduplicationTransformer;
import dev.calnolix.adapter.cubism.optimization.clipmask.ClipMaskScissorBridge;
import dev.calnolix.config.NativeOptimizationDiagnostics;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Installs the clip mask deduplication hook and its optional scissor bridge. */
final class VerifiedClipMaskDeduplicationInstaller implements AutoCloseable {
    static final String HOOK_ID = "cubism.render.clip-mask-dedupe";
    static final Admission ADMISSION =
            new Admission(HOOK_ID, PolicyCheck.SKIP, JvmCheck.ANY);
    /**
     * Passed to WeaveTarget.single as the match count the render method's transformer must report.
     */
    static final int EXPECTED_MATCHES = 3;
    static final int EXPECTED_OWNERS = 1;
    private final InstallContext context;
    /**
     * Created in the bridge factory lambda, so it stays null until VerifiedInstall runs that
     * factory.
     */
    private ClipMaskDeduplicationBridge bridge;
    /**
     * Null when construction or install of the scissor bridge was refused; snapshot() and the
     * reports branch on this.
     */
    private ClipMaskScissorBridge scissorBridge;
    /**
     * Holds the toString of the last scissor refusal; it stays null when nothing was refused.
     */
    private String scissorFailure;
    /**
     * Set only when the scissor bridge is reported as installed, so that a closed report follows
     * only an installed one.
     */
    private boolean scissorReported;
    /**
     * Null until install() succeeds, so sites(), failure() and cubismVersion() throw
     * NullPointerException before then.
     */
    private VerifiedInstall<String> hook;

    VerifiedClipMaskDeduplicationInstaller(
            Instrumentation instrumentation, Path artifact, ClassLoader loader) {
        this.context = InstallContext.of(instrumentation, artifact, loader);
    }

    private WeaveSpec<String> spec() {
        return new WeaveSpec<>(
                ADMISSION,
                "clip mask dedupe",
                VerifiedClipMaskDeduplicationInstaller::resolve,
                new WeavePlan<>(VerifiedClipMaskDeduplicationInstaller::targets, WeavePlan.PostCheck.NONE),
                (version, launch) -> {
                    // version is the string returned by resolve, so the bridge is built for the
                    // same host version the targets were planned for.
                    bridge = new ClipMaskDeduplicationBridge(launch.hostLoader(), version);
                    // The scissor bridge is optional; a refusal is recorded and reported later.
                    try {
                        scissorBridge = new ClipMaskScissorBridge(launch.hostLoader(), version);
                    } catch (Exception | LinkageError refused) {
                        scissorFailure = refused.toString();
                    }
                    // Runs even when construction failed, so the deduplication bridge then
                    // receives null and works without the scissor bridge.
                    bridge.attachScissorBridge(scissorBridge);
                    // publish becomes the layer's install step and withdraw its close step.
                    return BridgeLayer.of(this::publish, this::withdraw);
                },
                new WeaveEffects<>() {
                    @Override
                    public void confirmed(VerifiedInstall<String> installed) {
                        reportScissor();
                    }

                    @Override
                    public void withdrawn(VerifiedInstall<String> closing) {
                        reportScissorClosed();
                    }
                });
    }

    /**
     * The version found here becomes the hook's contract, which is passed to targets and the
     * bridge factory and later returned by cubismVersion().
     */
    private static Optional<String> resolve(Path artifact) throws Exception {
        return ReviewedHostArtifacts.cubismVersionOf(HostArtifactDigest.cached(artifact));
    }

    private static List<WeaveTarget> targets(String cubismVersion, WeaveSource source)
            throws Exception {
        String renderSystemOwner = ClipMaskDeduplicationTarget.renderSystemOwner(cubismVersion);
        String renderMethodDescriptor = ClipMaskDeduplicationTarget.renderMethodDescriptor(cubismVersion);
        Class<?> target = source.load(renderSystemOwner);
        // Keyed by internal class name; it gives the transformer the loaded class's reference
        // bytes to compare against.
        Map<String, byte[]> references = new LinkedHashMap<>();
        references.put(renderSystemOwner, source.referenceBytes(target));
        ClipMaskDeduplicationTransformer transformer = new ClipMaskDeduplicationTransformer(
                source.loader(), source.artifact(), renderSystemOwner, renderMethodDescriptor, references);
        return List.of(WeaveTarget.single(
                target,
                transformer,
                EXPECTED_MATCHES,
                transformer::sites,
                transformer::failure));
    }


    /**
     * A failure in the deduplication bridge propagates, but a scissor install failure is
     * downgraded so deduplication stays active.
     */
    private void publish() throws Exception {
        bridge.install();
        if (scissorBridge == null) {
            return;
        }
        try {
            scissorBridge.install();
        } catch (Exception | LinkageError refused) {
            scissorFailure = refused.toString();
            // Detached before closing, so the deduplication bridge no longer holds a scissor
            // bridge that is being closed.
            bridge.attachScissorBridge(null);
            try {
                scissorBridge.close();
            } catch (Exception | LinkageError ignored) {
                // The deduplication bridge stays installed without the scissor bridge.
            }
            // Clearing it makes reportScissor report "refused" and snapshot report scissor.active
            // as 0.
            scissorBridge = null;
        }
    }

    private void withdraw() throws Exception {
        try {
            // Close the scissor bridge before the deduplication bridge.
            if (scissorBridge != null) {
                scissorBridge.close();
            }
        } finally {
            // The finally closes the deduplication bridge even if the scissor close throws; an
            // exception from this close replaces the earlier one.
            bridge.close();
        }
    }


    /**
     * Reports one of three states: not-installed with not-attempted or refused when no bridge
     * exists, disabled-by-property when the preference is off, otherwise installed.
     */
    private void reportScissor() {
        if (scissorBridge == null) {
            NativeOptimizationDiagnostics.installed(
                    "CALNOLIX_CLIP_MASK_SCISSOR_CLEAR", "not-installed",
                    scissorFailure == null ? "not-attempted" : "refused");
            return;
        }
        if (!ClipMaskScissorBridge.enabledByPreference()) {
            NativeOptimizationDiagnostics.installed(
                    "CALNOLIX_CLIP_MASK_SCISSOR_CLEAR", "not-installed",
                    "disabled-by-property");
            return;
        }
        scissorReported = true;
        NativeOptimizationDiagnostics.installed(
                "CALNOLIX_CLIP_MASK_SCISSOR_CLEAR", "installed", "verified");
    }
    private void reportScissorClosed() {
        if (!scissorReported) {
            // Only a scissor bridge reported as installed is reported as closed.
            return;
        }
        scissorReported = false;
        NativeOptimizationDiagnostics.installed(
                "CALNOLIX_CLIP_MASK_SCISSOR_CLEAR", "not-installed", "closed");
    }

    int sites() {
        return transformer().sites();
    }

    String cubismVersion() {
        return hook.contract();
    }

    String failure() {
        return transformer().failure();
    }

    String scissorFailure() {
        return scissorFailure;
    }

    /**
     * Scissor counters are prefixed, for example bridge {"hits":4} and scissor {"active":1} give
     * {"hits":4, "scissor.active":1}; the result is an unmodifiable copy.
     */
    Map<String, Long> snapshot() {
        Map<String, Long> merged = new LinkedHashMap<>(bridge.snapshot());
        if (scissorBridge != null) {
            scissorBridge.snapshot().forEach((key, value) -> merged.put("scissor." + key, value));
        } else {
            merged.put("scissor.active", 0L);
        }
        return Map.copyOf(merged);
    }

    private ClipMaskDeduplicationTransformer transformer() {
        // The plan has exactly one target, so the transformer is read from index 0.
        return hook.targets().get(0).transformer(ClipMaskDeduplicationTransformer.class);
    }

    /**
     * Synchronized and idempotent: a second call after success returns at once, and any attempt
     * other than Installed throws.
     */
    synchronized void install() throws Exception {
        if (hook != null) {
            return;
        }
        if (VerifiedInstall.install(spec(), context) instanceof VerifiedInstall.Attempt.Installed<
                String> installed) {
            hook = installed.hook();
            return;
        }
        throw new IllegalStateException(
                "clip mask dedupe refused: host-not-supported-or-hook-disabled");
    }

    @Override
    public synchronized void close() {
        if (hook != null) {
            hook.close();
        }
    }

    /**
     * False when install() never succeeded.
     */
    boolean restored() {
        return hook != null && hook.restored();
    }
}
