/*
 * Collects the per-slice verification evidence of one host session and turns each slice into a
 * member resolver when it is asked for. Callers start with withEditorModel and chain adding calls.
 * Each call copies the current slices and places the new one, tagging it with a Placement and with
 * the host artifact, which is the project workspace slice's verified artifact. A placed slice uses
 * that tag to pick its capabilities and its resolver factory, unless it carries a compatibility
 * contract, which then decides both. A slice that never passes through this class has no
 * placement, so it cannot build a reviewed resolver.
 */
package dev.calnolix.adapter;

import dev.calnolix.mapping.verification.AutoBackupVerificationManifest;
import dev.calnolix.mapping.verification.BoundingBoxOverlayButtonVerificationManifest;
import dev.calnolix.mapping.verification.ClipMaskVerificationManifest;
import dev.calnolix.mapping.verification.EditorModelVerificationManifest;
import dev.calnolix.mapping.verification.EmbeddedPanelVerificationManifest;
import dev.calnolix.mapping.verification.MainToolbarVerificationManifest;
import dev.calnolix.mapping.verification.ProjectWorkspaceVerificationManifest;
import dev.calnolix.mapping.verification.SliceContract;
import dev.calnolix.mapping.verification.SliceRegistry;
import dev.calnolix.mapping.verification.SliceResolverFactory;
import dev.calnolix.mapping.verification.StatusBarVerificationManifest;
import dev.calnolix.mapping.verification.TopMenuVerificationManifest;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.WorkspaceControlVerificationManifest;
import dev.calnolix.mapping.verification.selector.CorePublicApiSelectorContract;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The verification evidence a host session connects with: the two base slices every session
 * needs (project workspace and editor model) and the optional slices the kernel adds when their
 * records were passed. Each slice carries its record, the artifact it was verified against and
 * the host class loader, plus the compatibility contract when the host was admitted as
 * COMPATIBLE. Instances are immutable; every {@code adding...} call returns a new evidence.
 */
public final class HostVerificationEvidence {

    /** Which slice of the registry a placed slice stands for. */
    private enum Placement {
        /**
         * Each constant pairs the registry's reviewed resolver factory with the matching
         * manifest's capability ids. These arguments are evaluated once, when the enum class
         * initialises.
         */
        PROJECT_WORKSPACE(SliceRegistry.PROJECT_WORKSPACE.resolverFactory(),
                ProjectWorkspaceVerificationManifest.CAPABILITY_IDS),
        EDITOR_MODEL(SliceRegistry.EDITOR_MODEL.resolverFactory(),
                EditorModelVerificationManifest.CAPABILITY_IDS),
        /** The core slice's reviewed factory depends on the host jar, so it is built per use. */
        CORE_RUNTIME(null, CorePublicApiSelectorContract.CAPABILITY_IDS),
        MAIN_TOOLBAR(SliceRegistry.MAIN_TOOLBAR.resolverFactory(),
                MainToolbarVerificationManifest.CAPABILITY_IDS),
        EMBEDDED_PANEL(SliceRegistry.EMBEDDED_PANEL.resolverFactory(),
                EmbeddedPanelVerificationManifest.CAPABILITY_IDS),
        TOP_MENU(SliceRegistry.TOP_MENU.resolverFactory(),
                TopMenuVerificationManifest.CAPABILITY_IDS),
        BOUNDING_BOX_OVERLAY_BUTTON(SliceRegistry.BOUNDING_BOX_OVERLAY_BUTTON.resolverFactory(),
                BoundingBoxOverlayButtonVerificationManifest.CAPABILITY_IDS),
        WORKSPACE_CONTROL(SliceRegistry.WORKSPACE_CONTROL.resolverFactory(),
                WorkspaceControlVerificationManifest.CAPABILITY_IDS),
        STATUS_BAR(SliceRegistry.STATUS_BAR.resolverFactory(),
                StatusBarVerificationManifest.CAPABILITY_IDS),
        CLIP_MASK(SliceRegistry.CLIP_MASK.resolverFactory(),
                ClipMaskVerificationManifest.CAPABILITY_IDS),
        AUTO_BACKUP(SliceRegistry.AUTO_BACKUP.resolverFactory(),
                AutoBackupVerificationManifest.CAPABILITY_IDS);

        /**
         * This is null only for CORE_RUNTIME. create() never reads it for that constant and picks
         * a factory from the host artifact instead.
         */
        private final SliceResolverFactory reviewedFactory;
        private final Set<String> reviewedCapabilities;

        Placement(SliceResolverFactory reviewedFactory, Set<String> reviewedCapabilities) {
            this.reviewedFactory = reviewedFactory;
            this.reviewedCapabilities = reviewedCapabilities;
        }
    }

    /**
     * One slice's evidence. A slice built by the kernel is unplaced; the evidence places it when
     * it is added, which fixes the registry slice its reviewed resolver and capabilities come
     * from. The resolver is created once, on first use, and shared afterwards.
     */
    public static final class Slice {
        private final Path verificationRecord;
        private final Path verifiedArtifact;
        private final ClassLoader hostClassLoader;
        private final Optional<SliceContract> contract;
        /**
         * Null until the evidence places the slice. The public constructors always leave it null.
         */
        private final Placement placement;
        /**
         * The project workspace's verified artifact at the time of placement. It is read only to
         * choose the core runtime's profile, and it is null while the slice is unplaced.
         */
        private final Path hostArtifact;
        /**
         * The lazily built resolver, guarded by the monitor of resolver(). This is the only
         * mutable field, so a Slice is immutable apart from this cache.
         */
        private VerifiedMemberResolver resolver;

        /** A slice of a reviewed host: its resolver takes the pinned path. */
        public Slice(Path verificationRecord, Path verifiedArtifact, ClassLoader hostClassLoader) {
            // An empty contract means capabilities() and create() both take the reviewed path.
            this(verificationRecord, verifiedArtifact, hostClassLoader, Optional.empty());
        }

        /**
         * A slice that carries the contract compatibility admission produced, when there is one.
         */
        public Slice(Path verificationRecord, Path verifiedArtifact, ClassLoader hostClassLoader,
                Optional<SliceContract> contract) {
            // Placement and host artifact start as null, so this slice cannot create a reviewed
            // resolver until the evidence places it.
            this(verificationRecord, verifiedArtifact, hostClassLoader, contract, null, null);
        }

        private Slice(Path verificationRecord, Path verifiedArtifact, ClassLoader hostClassLoader,
                Optional<SliceContract> contract, Placement placement, Path hostArtifact) {
            // Record, artifact, loader and the contract wrapper must be non-null. Placement and
            // host artifact may be null, because unplaced slices pass them as null.
            this.verificationRecord = Objects.requireNonNull(verificationRecord, "verificationRecord");
            this.verifiedArtifact = Objects.requireNonNull(verifiedArtifact, "verifiedArtifact");
            this.hostClassLoader = Objects.requireNonNull(hostClassLoader, "hostClassLoader");
            this.contract = Objects.requireNonNull(contract, "contract");
            this.placement = placement;
            this.hostArtifact = hostArtifact;
        }

        public Path verificationRecord() {
            return verificationRecord;
        }

        /** The artifact the slice's selectors were verified against. */
        public Path verifiedArtifact() {
            return verifiedArtifact;
        }

        public ClassLoader hostClassLoader() {
            return hostClassLoader;
        }

        public Optional<SliceContract> contract() {
            return contract;
        }

        /**
         * The capabilities the slice admits: the contract's on a compatible host, otherwise the
         * reviewed manifest's of the slice it was placed as. An unplaced reviewed slice admits
         * nothing.
         */
        public Set<String> capabilities() {
            // The contract takes precedence even over a placement. A compatible slice added as,
            // say, TOP_MENU reports the contract's ids, not the TOP_MENU manifest's.
            if (contract.isPresent()) {
                return contract.get().capabilityIds();
            }
            return placement == null ? Set.of() : placement.reviewedCapabilities;
        }

        /**
         * The slice's verified member resolver. A contract takes the compatibility path, anything
         * else the reviewed, pinned path, which refuses any host that is not a reviewed build.
         */
        public synchronized VerifiedMemberResolver resolver() throws IOException {
            // Because the method is synchronized, concurrent callers get one shared instance. If
            // create() throws, the field stays null and the next call tries again.
            if (resolver == null) {
                resolver = create();
            }
            return resolver;
        }

        private VerifiedMemberResolver create() throws IOException {
            if (contract.isPresent()) {
                SliceContract admitted = contract.get();
                // On the compatible path the factory comes from the slice id the contract names,
                // not from the placement. An id the registry does not know throws
                // IllegalStateException on the first resolver() call.
                SliceResolverFactory factory = SliceRegistry.find(admitted.adapterSliceId())
                        .orElseThrow(() -> new IllegalStateException(
                                "Unknown adapter slice " + admitted.adapterSliceId()))
                        .resolverFactory();
                return factory.createCompatible(verificationRecord, verifiedArtifact, hostClassLoader, admitted);
            }
            // Without a contract, a placement is required. An unplaced reviewed slice fails here,
            // even though capabilities() returned an empty set for it without error.
            if (placement == null) {
                throw new IllegalStateException("Slice evidence was not placed in host verification evidence");
            }
            // For the core runtime, the profile is derived from the host artifact recorded at
            // placement, which is the project workspace's verified artifact, not this slice's own.
            SliceResolverFactory factory = placement == Placement.CORE_RUNTIME
                    ? SliceRegistry.corePublicApiForProfile(
                            SliceRegistry.corePublicApiProfileForArtifact(hostArtifact))
                    : placement.reviewedFactory;
            return factory.create(verificationRecord, verifiedArtifact, hostClassLoader);
        }

        /**
         * The copy keeps the same record, artifact, loader and contract but not the cached
         * resolver, so each placed copy builds its own resolver on first use. Placing an already
         * placed slice replaces its previous placement and host.
         */
        private Slice placed(Placement where, Path host) {
            return new Slice(verificationRecord, verifiedArtifact, hostClassLoader, contract, where, host);
        }
    }

    /**
     * Only projectWorkspace and editorModel are set by withEditorModel. Every other slice stays
     * null until its adding call, and the accessors wrap them in Optional.
     */
    private final Slice projectWorkspace;
    private final Slice editorModel;
    private final Slice coreRuntime;
    private final Slice mainToolbar;
    private final Slice embeddedPanel;
    private final Slice topMenu;
    private final Slice boundingBoxOverlayButton;
    private final Slice workspaceControl;
    private final Slice statusBar;
    private final Slice clipMask;
    private final Slice autoBackup;

    /**
     * The eleven slices are passed by position, and slices share one type. Each adding method must
     * therefore keep exactly this order, or two slices would be swapped without any compile error.
     */
    private HostVerificationEvidence(Slice projectWorkspace, Slice editorModel, Slice coreRuntime,
            Slice mainToolbar, Slice embeddedPanel, Slice topMenu, Slice boundingBoxOverlayButton,
            Slice workspaceControl, Slice statusBar, Slice clipMask, Slice autoBackup) {
        this.projectWorkspace = projectWorkspace;
        this.editorModel = editorModel;
        this.coreRuntime = coreRuntime;
        this.mainToolbar = mainToolbar;
        this.embeddedPanel = embeddedPanel;
        this.topMenu = topMenu;
        this.boundingBoxOverlayButton = boundingBoxOverlayButton;
        this.workspaceControl = workspaceControl;
        this.statusBar = statusBar;
        this.clipMask = clipMask;
        this.autoBackup = autoBackup;
    }

    /** Evidence with the two base slices and nothing else. */
    public static HostVerificationEvidence withEditorModel(Slice projectWorkspace, Slice editorModel) {
        Objects.requireNonNull(projectWorkspace, "projectWorkspace");
        Objects.requireNonNull(editorModel, "editorModel");
        // Both base slices, and every slice added later through place(), are placed against this
        // one artifact.
        Path host = projectWorkspace.verifiedArtifact();
        return new HostVerificationEvidence(
                projectWorkspace.placed(Placement.PROJECT_WORKSPACE, host),
                editorModel.placed(Placement.EDITOR_MODEL, host),
                null, null, null, null, null, null, null, null, null);
    }

    /**
     * Every adding method replaces whatever slice already sat in its position, so calling it twice
     * keeps only the last slice. A null slice throws NullPointerException in place().
     */
    public HostVerificationEvidence addingCoreRuntime(Slice slice) {
        return new HostVerificationEvidence(projectWorkspace, editorModel, place(slice, Placement.CORE_RUNTIME),
                mainToolbar, embeddedPanel, topMenu, boundingBoxOverlayButton, workspaceControl, statusBar,
                clipMask, autoBackup);
    }

    public HostVerificationEvidence addingMainToolbar(Slice slice) {
        return new HostVerificationEvidence(projectWorkspace, editorModel, coreRuntime,
                place(slice, Placement.MAIN_TOOLBAR), embeddedPanel, topMenu, boundingBoxOverlayButton,
                workspaceControl, statusBar, clipMask, autoBackup);
    }

    public HostVerificationEvidence addingEmbeddedPanel(Slice slice) {
        return new HostVerificationEvidence(projectWorkspace, editorModel, coreRuntime, mainToolbar,
                place(slice, Placement.EMBEDDED_PANEL), topMenu, boundingBoxOverlayButton, workspaceControl,
                statusBar, clipMask, autoBackup);
    }

    public HostVerificationEvidence addingTopMenu(Slice slice) {
        return new HostVerificationEvidence(projectWorkspace, editorModel, coreRuntime, mainToolbar,
                embeddedPanel, place(slice, Placement.TOP_MENU), boundingBoxOverlayButton, workspaceControl,
                statusBar, clipMask, autoBackup);
    }

    /**
     * The same copy-and-place pattern applies: only the overlay-button position changes, and all
     * other references are shared with this evidence.
     */
    public HostVerificationEvidence addingBoundingBoxOverlayButton(Slice slice) {
        return new HostVerificationEvidence(projectWorkspace, editorModel, coreRuntime, mainToolbar,
                embeddedPanel, topMenu, place(slice, Placement.BOUNDING_BOX_OVERLAY_BUTTON), workspaceControl,
                statusBar, clipMask, autoBackup);
    }

    public HostVerificationEvidence addingWorkspaceControl(Slice slice) {
        return new HostVerificationEvidence(projectWorkspace, editorModel, coreRuntime, mainToolbar,
                embeddedPanel, topMenu, boundingBoxOverlayButton, place(slice, Placement.WORKSPACE_CONTROL),
                statusBar, clipMask, autoBackup);
    }

    public HostVerificationEvidence addingStatusBar(Slice slice) {
        return new HostVerificationEvidence(projectWorkspace, editorModel, coreRuntime, mainToolbar,
                embeddedPanel, topMenu, boundingBoxOverlayButton, workspaceControl,
                place(slice, Placement.STATUS_BAR), clipMask, autoBackup);
    }

    public HostVerificationEvidence addingClipMask(Slice slice) {
        return new HostVerificationEvidence(projectWorkspace, editorModel, coreRuntime, mainToolbar,
                embeddedPanel, topMenu, boundingBoxOverlayButton, workspaceControl, statusBar,
                place(slice, Placement.CLIP_MASK), autoBackup);
    }

    /**
     * Auto backup is the last constructor parameter, so this call passes every existing slice
     * through unchanged and places the new one at the end.
     */
    public HostVerificationEvidence addingAutoBackup(Slice slice) {
        return new HostVerificationEvidence(projectWorkspace, editorModel, coreRuntime, mainToolbar,
                embeddedPanel, topMenu, boundingBoxOverlayButton, workspaceControl, statusBar, clipMask,
                place(slice, Placement.AUTO_BACKUP));
    }

    /** Always present: no session exists without the project workspace slice. */
    public Slice projectWorkspace() {
        return projectWorkspace;
    }

    /**
     * This Optional is always present on evidence built here, because withEditorModel sets the
     * editor model and every adding call carries it over.
     */
    public Optional<Slice> editorModel() {
        return Optional.ofNullable(editorModel);
    }

    public Optional<Slice> coreRuntime() {
        return Optional.ofNullable(coreRuntime);
    }

    public Optional<Slice> mainToolbar() {
        return Optional.ofNullable(mainToolbar);
    }

    public Optional<Slice> embeddedPanel() {
        return Optional.ofNullable(embeddedPanel);
    }

    public Optional<Slice> topMenu() {
        return Optional.ofNullable(topMenu);
    }

    public Optional<Slice> boundingBoxOverlayButton() {
        return Optional.ofNullable(boundingBoxOverlayButton);
    }

    public Optional<Slice> workspaceControl() {
        return Optional.ofNullable(workspaceControl);
    }

    public Optional<Slice> statusBar() {
        return Optional.ofNullable(statusBar);
    }

    public Optional<Slice> clipMask() {
        return Optional.ofNullable(clipMask);
    }

    public Optional<Slice> autoBackup() {
        return Optional.ofNullable(autoBackup);
    }

    private Slice place(Slice slice, Placement where) {
        // The host artifact is read from this evidence's project workspace slice, so all slices of
        // one evidence share the same host for core profile selection.
        return Objects.requireNonNull(slice, "slice").placed(where, projectWorkspace.verifiedArtifact());
    }
}
