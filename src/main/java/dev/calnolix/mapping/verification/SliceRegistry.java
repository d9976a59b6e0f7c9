/*
 * Declares a fixed set of slice descriptors, each pairing a slice identifier with a static
 * manifest lookup, and exposes them as an ordered list and by identifier. The core-public-api
 * slice picks its manifest in two steps: it derives a profile from the artifact, then requires the
 * manifest for that profile. Two helpers expose those steps separately, so a caller can hash a
 * host file, get its profile and build a factory pinned to it.
 */
package dev.calnolix.mapping.verification;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The closed, compile-time set of verifier slices. Adding a slice means editing the constants and {@link #ALL}.
 * Resolve by {@link #find(String)} or {@link #all()}.
 */
public final class SliceRegistry {
    public static final SliceDescriptor AUTO_BACKUP = new SliceDescriptor(
            "adapter.cubism.autobackup",
            AutoBackupVerificationManifest::forArtifact);

    public static final SliceDescriptor BOUNDING_BOX_OVERLAY_BUTTON = new SliceDescriptor(
            "adapter.editor-ui.bounding-box-overlay-button",
            BoundingBoxOverlayButtonVerificationManifest::forArtifact);

    public static final SliceDescriptor CLIP_MASK = new SliceDescriptor(
            "adapter.clipmask.readonly",
            ClipMaskVerificationManifest::forArtifact);

    public static final SliceDescriptor CONTROL_APPEARANCE = new SliceDescriptor(
            "adapter.editor-ui.control-appearance",
            ControlAppearanceVerificationManifest::forArtifact);

    /**
     * Each lookup runs both steps: profileFor maps the digest to a profile, and require turns that
     * profile into the manifest.
     */
    public static final SliceDescriptor CORE_PUBLIC_API = new SliceDescriptor(
            "adapter.core-model.readonly",
            artifact -> CorePublicApiVerificationManifest.require(CorePublicApiVerificationManifest.profileFor(artifact)));

    /**
     * This is the only slice here built with a runtime scope lookup; every other slice's lookup
     * returns null.
     */
    public static final SliceDescriptor EDITOR_MODEL = new SliceDescriptor(
            "adapter.editor-model.readwrite",
            EditorModelVerificationManifest::forArtifact,
            EditorModelRuntimeScope::runtimeScopeFor);

    public static final SliceDescriptor EMBEDDED_PANEL = new SliceDescriptor(
            "adapter.editor-ui.embedded-panel",
            EmbeddedPanelVerificationManifest::forArtifact);

    public static final SliceDescriptor MAIN_TOOLBAR = new SliceDescriptor(
            "adapter.editor-ui.main-toolbar",
            MainToolbarVerificationManifest::forArtifact);

    public static final SliceDescriptor PROJECT_WORKSPACE = new SliceDescriptor(
            "adapter.project-workspace.readonly",
            ProjectWorkspaceVerificationManifest::forArtifact);

    public static final SliceDescriptor PROTECTED_EXPORT = new SliceDescriptor(
            "adapter.cubism.protected-export",
            ProtectedExportVerificationManifest::forArtifact);

    public static final SliceDescriptor STATUS_BAR = new SliceDescriptor(
            "adapter.editor-ui.status-bar",
            StatusBarVerificationManifest::forArtifact);

    public static final SliceDescriptor TOP_MENU = new SliceDescriptor(
            "adapter.editor-ui.top-menu",
            TopMenuVerificationManifest::forArtifact);

    public static final SliceDescriptor WORKSPACE_CONTROL = new SliceDescriptor(
            "adapter.workspace.control.v5_3",
            WorkspaceControlVerificationManifest::forArtifact);

    /**
     * Declared after the constants because static fields initialize in textual order. Placed above
     * them, it would see null descriptors and List.of would throw. This order is the order all()
     * reports.
     */
    private static final List<SliceDescriptor> ALL = List.of(
            SliceRegistry.AUTO_BACKUP,
            SliceRegistry.BOUNDING_BOX_OVERLAY_BUTTON,
            SliceRegistry.CLIP_MASK,
            SliceRegistry.CONTROL_APPEARANCE,
            SliceRegistry.CORE_PUBLIC_API,
            SliceRegistry.EDITOR_MODEL,
            SliceRegistry.EMBEDDED_PANEL,
            SliceRegistry.MAIN_TOOLBAR,
            SliceRegistry.PROJECT_WORKSPACE,
            SliceRegistry.PROTECTED_EXPORT,
            SliceRegistry.STATUS_BAR,
            SliceRegistry.TOP_MENU,
            SliceRegistry.WORKSPACE_CONTROL);

    private SliceRegistry() {
    }

    /** Determine the core-public-api profile from the loaded Cubism host artifact. */
    public static String corePublicApiProfileForArtifact(Path artifact) throws IOException {
        // Gets the host file's digest through HostArtifactDigest.cached, and any IOException from
        // that call reaches the caller.
        return CorePublicApiVerificationManifest.profileFor(HostArtifactDigest.cached(artifact));
    }

    /** The core-public-api resolver factory bound to a profile determined from the host artifact. */
    public static SliceResolverFactory corePublicApiForProfile(String profile) {
        // The manifest is resolved once, before the factory exists, and the new descriptor's
        // lookup returns it for every artifact. The descriptor reuses the core-public-api slice id
        // but is not in ALL, so find never returns it. Each call builds a fresh descriptor and
        // factory.
        PinnedVerifiedResolverWorkflow.Manifest manifest = CorePublicApiVerificationManifest.require(profile);
        return new SliceDescriptor("adapter.core-model.readonly", ignored -> manifest).resolverFactory();
    }

    public static List<SliceDescriptor> all() {
        return ALL;
    }

    public static Optional<SliceDescriptor> find(String sliceId) {
        Objects.requireNonNull(sliceId, "sliceId");
        // A linear scan with exact, case-sensitive matching; the first match in list order wins,
        // and an unknown id yields empty.
        for (SliceDescriptor slice : ALL) {
            if (slice.sliceId().equals(sliceId)) {
                return Optional.of(slice);
            }
        }
        return Optional.empty();
    }
}
