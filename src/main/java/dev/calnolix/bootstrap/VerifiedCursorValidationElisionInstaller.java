/*
 * Weaves cursor validation elision into the JDK classes java.awt.Container and java.awt.Component.
 * It is admitted only when the admission checks pass (policy REQUIRED, JVM feature at least 17)
 * and the host artifact digest maps to a target. The plan reads reference bytecode for both
 * classes from the runtime image and attests both classes. It then shares one transformer across
 * the two weave targets and uses a post-check that requires an exact total of sites. install() and
 * close() go through VerifiedInstall the same way as the other installers.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.cursor.CursorValidationElisionBridge;
import dev.calnolix.adapter.cubism.optimization.cursor.CursorValidationElisionTarget;
import dev.calnolix.adapter.cubism.optimization.cursor.CursorValidationElisionTransformer;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.mapping.verification.HostArtifactDigest;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/** Installs the cursor validation elision hook on the JDK's AWT container and component classes. */
final class VerifiedCursorValidationElisionInstaller implements VerifiedHookInstaller {
    static final String HOOK_ID = "cubism.input.cursor-validation-elision";
    static final Admission ADMISSION = new Admission(
            HOOK_ID, PolicyCheck.REQUIRED, JvmCheck.AT_LEAST_17);
    /**
     * Each of the two targets passes this as its expected match count.
     */
    static final int EXPECTED_MATCHES = 2;
    static final int EXPECTED_OWNERS = 2;
    /**
     * A total across both classes, checked by sitesProven after weaving.
     */
    private static final int EXPECTED_SITES = 5;
    private static final URI JRT_ROOT_URI = URI.create("jrt:/");
    private final InstallContext context;
    private VerifiedInstall<CursorValidationElisionTarget> hook;

    VerifiedCursorValidationElisionInstaller(InstallContext context) {
        this.context = context;
    }

    /**
     * Both the admission check and a resolvable target are needed; reading the digest can throw
     * IOException.
     */
    static boolean admitted(
            Path artifact, RuntimeStartupConfig policy, boolean active, int jvmFeature)
            throws IOException {
        return VerifiedInstall.admits(ADMISSION, policy, active, jvmFeature)
                && CursorValidationElisionTarget.of(HostArtifactDigest.cached(artifact)).isPresent();
    }

    private WeaveSpec<CursorValidationElisionTarget> spec() {
        return new WeaveSpec<>(
                ADMISSION,
                "cursor validation elision",
                VerifiedCursorValidationElisionInstaller::resolve,
                new WeavePlan<>(
                        VerifiedCursorValidationElisionInstaller::targets,
                        VerifiedCursorValidationElisionInstaller::sitesProven),
                (contract, launch) -> {
                    CursorValidationElisionBridge bridge = new CursorValidationElisionBridge();
                    // The bridge's install method opens the layer, and the bridge object itself
                    // serves as its closing handle.
                    return BridgeLayer.of(bridge::install, bridge);
                },
                WeaveEffects.none());
    }

    private static Optional<CursorValidationElisionTarget> resolve(Path artifact) throws Exception {
        return CursorValidationElisionTarget.of(HostArtifactDigest.cached(artifact));
    }

    private static List<WeaveTarget> targets(CursorValidationElisionTarget contract, WeaveSource source)
            throws Exception {
        // jrt paths have the form /modules/<module>/<class path>, so the reference bytes come from
        // the running JDK's own image.
        byte[] containerReference = readJrtBytes("/modules/java.desktop/java/awt/Container.class");
        byte[] componentReference = readJrtBytes("/modules/java.desktop/java/awt/Component.class");
        // A null loader selects the bootstrap loader, and false loads the class without
        // initializing it.
        Class<?> containerClass = Class.forName("java/awt/Container".replace('/', '.'), false, null);
        Class<?> componentClass = Class.forName("java/awt/Component".replace('/', '.'), false, null);
        VerifiedHookInstallerSupport.attestJdkClass(
                containerClass,
                "cursor validation elision JDK target attestation failed: " + containerClass.getName());
        VerifiedHookInstallerSupport.attestJdkClass(
                componentClass,
                "cursor validation elision JDK target attestation failed: " + componentClass.getName());
        // One transformer instance serves both targets, so its site count covers both classes;
        // sitesProven therefore reads only the first target.
        CursorValidationElisionTransformer transformer =
                new CursorValidationElisionTransformer(containerReference, componentReference);
        return List.of(
                new WeaveTarget(
                        containerClass, transformer, EXPECTED_MATCHES, transformer::matches, transformer::failure),
                new WeaveTarget(
                        componentClass, transformer, EXPECTED_MATCHES, transformer::matches, transformer::failure));
    }

    private static String sitesProven(List<WeaveTarget> targets) {
        int sites = targets.get(0)
                .transformer(CursorValidationElisionTransformer.class)
                .sites();
        // null means the sites are proven; for example, 4 sites gives the refusal "sites=4".
        return sites == EXPECTED_SITES ? null : "sites=" + sites;
    }

    private static byte[] readJrtBytes(String path) throws IOException {
        return Files.readAllBytes(FileSystems.getFileSystem(JRT_ROOT_URI).getPath(path));
    }

    @Override
    public boolean admits(InstallContext context) {
        try {
            return admitted(
                    context.artifact(),
                    context.policy(),
                    true,
                    context.jvmFeature());
        } catch (IOException unreadable) {
            // An unreadable artifact counts as not admitted instead of raising an error.
            return false;
        }
    }

    @Override
    public synchronized void install() throws Exception {
        if (hook != null) {
            return;
        }
        if (VerifiedInstall.install(spec(), context) instanceof VerifiedInstall.Attempt.Installed<
                CursorValidationElisionTarget> installed) {
            hook = installed.hook();
            return;
        }
        throw new IllegalStateException(
                "cursor validation elision refused: host-not-supported-or-hook-disabled");
    }

    @Override
    public synchronized void close() {
        // hook is kept after closing, so restored() still reports the outcome and install() does
        // not reinstall.
        if (hook != null) {
            hook.close();
        }
    }

    boolean restored() {
        return hook != null && hook.restored();
    }
}
