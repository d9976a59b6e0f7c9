/*
 * Installs a render hook that rewrites JOGL's offscreen GLJPanel backend for asynchronous pixel
 * readback. The hook is used only when the bundled JOGL jar beside the launch jar has an admitted
 * digest. SPEC passes three steps to VerifiedInstall: resolve, which finds and admits that jar;
 * targets, which loads the class, checks it against the jar, reads its reference bytes and builds
 * the transformer; and the static AsyncReadbackBridge install/uninstall pair. install keeps the
 * resulting hook, and close logs the bridge counters while restoring.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.readback.AsyncReadbackBridge;
import dev.calnolix.adapter.cubism.optimization.readback.AsyncReadbackTarget;
import dev.calnolix.adapter.cubism.optimization.readback.AsyncReadbackTransformer;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.runtime.log.RuntimeDiagnostics;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;

final class VerifiedAsyncReadbackInstaller implements AutoCloseable {
    static final String HOOK_ID = "cubism.render.async-readback";
    static final Admission ADMISSION = new Admission(
            HOOK_ID, PolicyCheck.SKIP, JvmCheck.ANY);
    static final int EXPECTED_MATCHES = 1;
    static final int EXPECTED_OWNERS = 1;

    /**
     * The bridge factory ignores its JOGL path and launch arguments, so every install uses the
     * same static bridge methods; PostCheck.NONE means no extra site count is checked after
     * weaving.
     */
    static final WeaveSpec<Path> SPEC = new WeaveSpec<>(ADMISSION,
            "async readback", VerifiedAsyncReadbackInstaller::resolve,
            new WeavePlan<>(VerifiedAsyncReadbackInstaller::targets, WeavePlan.PostCheck.NONE),
            (jogl, launch) -> BridgeLayer.of(
                    AsyncReadbackBridge::install, AsyncReadbackBridge::uninstall),
            WeaveEffects.none());

    private final InstallContext context;
    /**
     * Stays null until a weave returns Installed; close and restored use it to tell whether
     * anything was installed.
     */
    private VerifiedInstall<Path> hook;

    VerifiedAsyncReadbackInstaller(InstallContext context) {
        this.context = context;
    }

    /** The bundled JOGL artifact lives next to the launch jar as jogl/{@code jogl-all}.jar and is used only when its digest is admitted. */
    private static Optional<Path> resolve(Path artifact) throws Exception {
        Path jogl = joglArtifact(artifact);
        // An empty Optional marks the jar as not admitted, so no weave target is built from it.
        return AsyncReadbackTarget.admitted(HostArtifactDigest.cached(jogl))
                ? Optional.of(jogl)
                : Optional.empty();
    }

    private static Path joglArtifact(Path artifact) {
        // toAbsolutePath runs first so that a bare name like launch.jar still has a parent; for
        // example, /opt/app/launch.jar resolves to /opt/app/jogl/jogl-all.jar.
        return artifact.toAbsolutePath().getParent().resolve("jogl/jogl-all.jar").normalize();
    }

    private static List<WeaveTarget> targets(Path jogl, WeaveSource source) throws Exception {
        // initialize=false loads the class without running its static initializers; the replace
        // turns the internal name into the binary name
        // com.jogamp.opengl.awt.GLJPanel$OffscreenBackend.
        Class<?> entry = Class.forName(
                "com/jogamp/opengl/awt/GLJPanel$OffscreenBackend".replace('/', '.'),
                false, source.loader());
        // Checks the class against its defining loader and the admitted jar path, with a message
        // naming the class.
        VerifiedHookInstallerSupport.attestClassSource(entry, entry.getClassLoader(), jogl,
                "async readback loader/source mismatch: " + entry.getName());
        // The bridge must be visible from the loader that defined the target class.
        Class.forName("dev.calnolix.adapter.cubism.optimization.readback.AsyncReadbackBridge", false,
                entry.getClassLoader());
        byte[] reference;
        // The jar is closed as soon as the reference bytes are read; the transformer gets only the
        // bytes and the path.
        try (JarFile jar = new JarFile(jogl.toFile())) {
            reference = VerifiedHookInstallerSupport.readReferenceBytes(jar, entry,
                    "async readback reference class missing");
        }
        AsyncReadbackTransformer transformer = new AsyncReadbackTransformer(
                entry.getClassLoader(), jogl, reference);
        // matches and failure are passed as method references so the weave can ask this
        // transformer about its outcome later.
        return List.of(WeaveTarget.single(entry, transformer, 1, transformer::matches, transformer::failure));
    }

    /**
     * Synchronized with close, and a second call after success returns at once.
     */
    synchronized void install() throws Exception {
        if (hook != null) {
            return;
        }
        if (VerifiedInstall.install(SPEC, context) instanceof VerifiedInstall.Attempt.Installed<Path> installed) {
            hook = installed.hook();
            return;
        }
        // Any outcome other than Installed is reported as a JOGL identity mismatch.
        throw new IllegalArgumentException("async readback bundled JOGL identity mismatch");
    }

    @Override
    public synchronized void close() {
        if (hook == null) {
            log("CALNOLIX_ASYNC_READBACK closed " + report(AsyncReadbackBridge.snapshot()) + " installed=false");
            return;
        }
        // The counters are read before the hook is closed, so they reflect the period while the
        // bridge was in place.
        Map<String, Long> stats = AsyncReadbackBridge.snapshot();
        try {
            hook.close();
        } catch (RuntimeException | Error failure) {
            log("CALNOLIX_ASYNC_READBACK closed " + report(stats) + " restored=false reason=" + failure);
            throw failure;
        }
        log("CALNOLIX_ASYNC_READBACK closed " + report(stats) + " restored=" + hook.restored());
    }

    boolean restored() {
        return hook != null && hook.restored();
    }

    private static void log(String line) {
        RuntimeDiagnostics.info("bootstrap", line);
    }

    private static String report(Map<String, Long> stats) {
        StringBuilder line = new StringBuilder();
        // For a map {hits=3, misses=1} this builds "hits=3 misses=1 " and trim drops the trailing
        // space; pair order follows the map's iteration order.
        stats.forEach((key, value) -> line.append(key).append('=').append(value).append(' '));
        return line.toString().trim();
    }
}
