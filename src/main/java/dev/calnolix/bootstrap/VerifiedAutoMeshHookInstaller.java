/*
 * Installs the auto mesh guard for one exact supported Cubism version. The constructor turns the
 * host profile into a modeling funnel transformer, a mesh editor funnel transformer and one
 * panel-attach transformer per site. It also records the binary name of each class those sites
 * belong to. install opens the native bridge, adds the transformers with retransformation enabled
 * and retransforms any target already loaded; on a non-fatal failure it undoes itself through
 * close. close removes the transformers, retransforms again so loaded classes are rebuilt without
 * them, and then closes the bridge. The installed flag and transformersRemoved let a close that
 * failed partway be called again.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.automesh.host.AutoMeshFunnelTransformer;
import dev.calnolix.automesh.host.AutoMeshHostProfile;
import dev.calnolix.automesh.host.AutoMeshPanelAttachTransformer;
import dev.calnolix.automesh.host.NativeAutoMeshBridge;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.StaticSelector;
import dev.calnolix.sdk.plugin.Registration;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

final class VerifiedAutoMeshHookInstaller implements AutoCloseable {
    /**
     * Set.copyOf throws on a null version and collapses duplicates.
     */
    static final Set<String> SUPPORTED_CUBISM_VERSIONS =
            Set.copyOf(AutoMeshHostProfile.supportedHostVersions());

    static final String MODELING_FUNNEL_OWNER_ALIAS =
            "cubism.automesh.funnel.modeling-mode.owner";
    static final String MODELING_FUNNEL_ALIAS =
            "cubism.automesh.funnel.modeling-mode.method";
    static final String MESH_EDITOR_FUNNEL_OWNER_ALIAS =
            "cubism.automesh.funnel.mesh-editor-mode.owner";
    static final String MESH_EDITOR_FUNNEL_ALIAS =
            "cubism.automesh.funnel.mesh-editor-mode.method";
    static final String MODELING_DIALOG_PANEL_CONSTRUCTOR_ALIAS =
            "cubism.automesh.container.modeling-dialog-panel.constructor";
    static final String MODELING_POPUP_DIALOG_CONSTRUCTOR_ALIAS =
            "cubism.automesh.container.modeling-popup-dialog.constructor";
    static final String MESH_EDITOR_POPUP_DIALOG_CONSTRUCTOR_ALIAS =
            "cubism.automesh.container.mesh-editor-popup-dialog.constructor";

    private final Instrumentation instrumentation;
    private final List<ClassFileTransformer> transformers;
    private final Set<String> targetClassNames;
    private final ClassLoader hostClassLoader;
    private final NativeAutoMeshBridge.Handler bridgeHandler;
    private final Consumer<String> diagnostics;
    /**
     * install claims this flag with compareAndSet, and close clears it only once restoration has
     * succeeded.
     */
    private final AtomicBoolean installed = new AtomicBoolean();

    private Registration bridge;
    /**
     * Set after close has removed the transformers, so a retried close after a failed retransform
     * does not remove them twice; install resets it.
     */
    private boolean transformersRemoved;

    VerifiedAutoMeshHookInstaller(
            Instrumentation instrumentation,
            AutoMeshHostProfile profile,
            NativeAutoMeshBridge.Handler bridgeHandler,
            Consumer<String> diagnostics,
            ClassLoader hostClassLoader
    ) {
        AutoMeshHostProfile requested = Objects.requireNonNull(profile, "profile");
        this.instrumentation = Objects.requireNonNull(instrumentation, "instrumentation");
        this.bridgeHandler = Objects.requireNonNull(bridgeHandler, "handler");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        this.hostClassLoader = Objects.requireNonNull(hostClassLoader, "hostClassLoader");
        // A null version or any version not in the supported set fails before any transformer is
        // built.
        if (!supportsExactCubismVersion(requested.hostVersion())) {
            throw new IllegalArgumentException(
                    "auto mesh guard requires exact Cubism " + SUPPORTED_CUBISM_VERSIONS
            );
        }
        List<ClassFileTransformer> registered = new ArrayList<>();
        registered.add(transformerFor(
                requested,
                requested.modelingFunnelOwner(),
                requested.modelingFunnel()
        ));
        registered.add(transformerFor(
                requested,
                requested.meshEditorFunnelOwner(),
                requested.meshEditorFunnel()
        ));
        for (AutoMeshPanelAttachTransformer.Site site
                : AutoMeshPanelAttachTransformer.sitesOf(requested)) {
            registered.add(new AutoMeshPanelAttachTransformer(
                    site,
                    hostClassLoader,
                    this.diagnostics
            ));
        }
        this.transformers = List.copyOf(registered);
        // TreeSet merges owners shared by several sites into one name and keeps them sorted, so
        // two sites in the same class cause one retransform entry.
        Set<String> names = new TreeSet<>();
        for (AutoMeshFunnelTransformer.Site site : AutoMeshFunnelTransformer.sitesOf(requested)) {
            // retransformIfLoaded takes binary names, so com/x/Y becomes com.x.Y.
            names.add(binaryNameOf(site.ownerInternalName()));
        }
        for (AutoMeshPanelAttachTransformer.Site site
                : AutoMeshPanelAttachTransformer.sitesOf(requested)) {
            names.add(binaryNameOf(site.ownerInternalName()));
        }
        this.targetClassNames = Set.copyOf(names);
    }

    static boolean supportsExactCubismVersion(String version) {
        return version != null && SUPPORTED_CUBISM_VERSIONS.contains(version);
    }

    void install() throws Exception {
        // Only the first caller continues; concurrent or repeated calls return at once without
        // waiting for that install to finish.
        if (!installed.compareAndSet(false, true)) {
            return;
        }
        // The flag is reset before throwing so a later call can try again; nothing has been
        // registered yet.
        if (!instrumentation.isRetransformClassesSupported()) {
            installed.set(false);
            throw new IllegalStateException("Class retransformation is unavailable.");
        }
        try {
            // The bridge is stored before the transformers are added so that close on the failure
            // path can close it.
            bridge = NativeAutoMeshBridge.install(bridgeHandler, diagnostics);

            for (ClassFileTransformer transformer : transformers) {
                // true marks the transformer as retransform-capable; without it,
                // retransformIfLoaded would not apply it to classes already loaded.
                instrumentation.addTransformer(transformer, true);
            }
            transformersRemoved = false;
            VerifiedHookInstallerSupport.retransformIfLoaded(
                    instrumentation,
                    targetClassNames,
                    hostClassLoader
            );
        } catch (Throwable failure) {
            // Fatal errors escape at once, with no cleanup attempt.
            FatalErrors.rethrowIfFatal(failure);
            try {
                // installed is still true here, so close removes whatever transformers were added
                // and closes the bridge if it was opened.
                close();
            } catch (Throwable cleanupFailure) {
                FatalErrors.rethrowIfFatal(cleanupFailure);
                // A cleanup failure is attached to the original failure, so the original remains
                // the one thrown.
                failure.addSuppressed(cleanupFailure);
            }
            if (failure instanceof Exception exception) {
                throw exception;
            }
            if (failure instanceof Error error) {
                throw error;
            }
            // Only a Throwable that is neither an Exception nor an Error reaches this wrap.
            throw new IllegalStateException(
                    "Verified auto mesh guard installation failed",
                    failure
            );
        }
    }

    @Override
    public synchronized void close() {
        if (!installed.get()) {
            return;
        }
        if (!transformersRemoved) {
            for (ClassFileTransformer transformer : transformers) {
                instrumentation.removeTransformer(transformer);
            }
            transformersRemoved = true;
        }
        try {
            // Retransforming after removal rebuilds loaded target classes without the guard; if
            // this fails, installed stays true and the bridge stays open, so close can be retried.
            VerifiedHookInstallerSupport.retransformIfLoaded(
                    instrumentation,
                    targetClassNames,
                    hostClassLoader
            );
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            throw new IllegalStateException(
                    "Verified auto mesh guard restoration failed",
                    failure
            );
        }
        // bridge is null when install failed before or inside NativeAutoMeshBridge.install.
        if (bridge != null) {
            bridge.close();
            bridge = null;
        }
        // Cleared last so the guard counts as closed only after full restoration.
        installed.set(false);
    }

    /**
     * Accepts only a class selector plus a method selector on the same owner whose forbidden flags
     * include static, and otherwise throws IllegalArgumentException.
     */
    private AutoMeshFunnelTransformer transformerFor(
            AutoMeshHostProfile profile,
            StaticSelector owner,
            StaticSelector funnel
    ) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(funnel, "funnel");
        // 8 is ACC_STATIC: the funnel selector must forbid static methods.
        if (owner.kind() != StaticSelector.Kind.CLASS
                || funnel.kind() != StaticSelector.Kind.METHOD
                || !funnel.ownerInternalName().equals(owner.ownerInternalName())
                || (funnel.forbiddenAccessFlags() & 8) == 0) {
            throw new IllegalArgumentException(
                    "Verified auto mesh selectors do not match the funnel shape."
            );
        }
        // Each funnel transformer carries exactly one site, the one found for its funnel method.
        return new AutoMeshFunnelTransformer(
                owner.ownerInternalName(),
                List.of(siteOf(profile, funnel)),
                hostClassLoader,
                diagnostics
        );
    }

    private static AutoMeshFunnelTransformer.Site siteOf(
            AutoMeshHostProfile profile, StaticSelector funnel) {
        // Matching uses the method name alone, so among sites with the same name the first in
        // sitesOf order is chosen; no match throws.
        return AutoMeshFunnelTransformer.sitesOf(profile).stream()
                .filter(site -> site.methodName().equals(funnel.memberName()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "no guard site for the verified funnel " + funnel.memberName()));
    }

    private static String binaryNameOf(String internalName) {
        return internalName.replace('/', '.');
    }

}
