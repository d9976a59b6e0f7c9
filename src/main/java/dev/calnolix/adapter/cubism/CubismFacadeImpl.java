/*
 * Wraps a session's shared editor services for one plugin generation. Every checked entry point
 * first confirms that the generation is still admitted, then asks the gate for the needed
 * permission. Workspace, document and selection reads need project read; model, history, core and
 * texture atlas access need model read. requireModelRead, requireModelWrite and runSemantic are
 * package-private, and active() hands the facade itself to PermissionCheckedCubismModel. The
 * availability probes return false instead of throwing once admission is withdrawn.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.adapter.cubism.lifecycle.EditorObjectLifecycleCoordinator;
import dev.calnolix.permissions.CubismPermissionGate;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.CubismEditorApiUnavailableException;
import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.CubismRuntime;
import dev.calnolix.sdk.cubism.DocumentSnapshot;
import dev.calnolix.sdk.cubism.ModelSnapshot;
import dev.calnolix.sdk.cubism.ProjectSnapshot;
import dev.calnolix.sdk.cubism.SelectionSnapshot;
import dev.calnolix.sdk.cubism.core.CoreCapabilities;
import dev.calnolix.sdk.cubism.core.CubismCoreRuntime;
import dev.calnolix.sdk.cubism.core.MocInspector;
import dev.calnolix.sdk.cubism.event.CubismOperation;
import dev.calnolix.sdk.cubism.history.HistoryService;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutAlgorithmRegistry;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutService;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonLayoutService;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionService;
import dev.calnolix.sdk.hostread.ProjectWorkspaceSnapshot;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * One plugin generation's Cubism facade. Reaching its services needs the plugin's model or project
 * read permission (the authoring transactions only an admitted generation), checked through the
 * plugin's gate, which audits denials. The active model checks its reads, and its own writes and
 * its warp deformers' writes need model write permission; the other objects it hands out are not
 * checked further. Once the generation is no longer admitted every checked call is refused.
 */
public final class CubismFacadeImpl implements CubismFacade {
    /**
     * Each operation name gets the prefix "cubism." before it goes to the gate, so "model.active"
     * is checked as "cubism.model.active" under this permission.
     */
    private static final String MODEL_READ = "calnolix.cubism.model.read";
    private static final String MODEL_WRITE = "calnolix.cubism.model.write";
    private static final String PROJECT_READ = "calnolix.cubism.project.read";
    /**
     * The tag under which runSemantic writes its debug lines.
     */
    private static final String DIAGNOSTIC = "cubism-facade";

    /** The editor services one facade serves, shared by the generations of one session. */
    public record Services(
            ProjectWorkspaceAdapter projectWorkspace,
            Supplier<SelectionSnapshot> selection,
            CubismModelAccess models,
            CubismCoreRuntime coreRuntime,
            HistoryService history,
            AuthoringTransactionService authoringTransactions,
            TextureAtlasLayoutAlgorithmRegistry textureAtlasAlgorithms,
            TextureAtlasLayoutService textureAtlasLayouts) {
        public Services {
            Objects.requireNonNull(projectWorkspace, "projectWorkspace");
            Objects.requireNonNull(selection, "selection");
            Objects.requireNonNull(models, "models");
            Objects.requireNonNull(coreRuntime, "coreRuntime");
            Objects.requireNonNull(history, "history");
            Objects.requireNonNull(authoringTransactions, "authoringTransactions");
            Objects.requireNonNull(textureAtlasAlgorithms, "textureAtlasAlgorithms");
            Objects.requireNonNull(textureAtlasLayouts, "textureAtlasLayouts");
        }
    }

    final EditorObjectLifecycleCoordinator editorObjectLifecycle;
    private final String pluginId;
    private final CubismPermissionGate permissions;
    /**
     * This is queried on every checked call and every probe, never cached, so a withdrawn
     * admission takes effect at the very next call.
     */
    private final BooleanSupplier generationAdmission;
    private final Services services;

    public CubismFacadeImpl(String pluginId, CubismPermissionGate permissions, BooleanSupplier generationAdmission,
            EditorObjectLifecycleCoordinator editorObjectLifecycle, Services services) {
        this.pluginId = Objects.requireNonNull(pluginId, "pluginId");
        this.permissions = Objects.requireNonNull(permissions, "permissions");
        this.generationAdmission = Objects.requireNonNull(generationAdmission, "generationAdmission");
        this.editorObjectLifecycle = Objects.requireNonNull(editorObjectLifecycle, "editorObjectLifecycle");
        this.services = Objects.requireNonNull(services, "services");
    }

    @Override
    public boolean isHostPresent() {
        // The && short-circuits, so a withdrawn generation reports false without touching the
        // workspace adapter.
        return generationAdmission.getAsBoolean()
                && services.projectWorkspace().projectWorkspaceSnapshot().isAvailable();
    }

    @Override
    public Optional<ProjectSnapshot> activeProject() {
        requireProjectRead("activeProject");
        // The result is empty when the adapter has no workspace snapshot or the snapshot has no
        // active project.
        return workspace().flatMap(ProjectWorkspaceSnapshot::activeProject);
    }

    @Override
    public Optional<DocumentSnapshot> activeDocument() {
        requireProjectRead("activeDocument");
        return workspace().flatMap(ProjectWorkspaceSnapshot::activeDocument);
    }

    @Override
    public Optional<DocumentSnapshot> activeModelDocument() {
        // Gets its project-read check through activeDocument. A document that is not a model
        // document becomes empty rather than an error.
        return activeDocument().filter(DocumentSnapshot::isModelDocument);
    }

    @Override
    public Optional<ModelSnapshot> activeModel() {
        // Needs only project read, not model read, because the snapshot comes through
        // activeDocument rather than through services.models().
        return activeModelDocument().flatMap(DocumentSnapshot::model);
    }

    @Override
    public CubismModelAccess model() {
        // A fresh access object is made on each call, and the checks run inside active(). Keeping
        // this object does not bypass a later loss of admission or permission.
        return new CubismModelAccess() {
            @Override
            public CubismModel active() {
                requireModelRead("model.active");
                // Each active() call wraps the model that services report at that moment, so
                // callers do not keep a stale model.
                return new PermissionCheckedCubismModel(CubismFacadeImpl.this, services.models().active());
            }

            @Override
            public boolean isAvailable() {
                return generationAdmission.getAsBoolean() && services.models().isAvailable();
            }
        };
    }

    @Override
    public CubismRuntime runtime() {
        // The returned runtime checks project read on every selection read, not when runtime() is
        // called.
        return () -> {
            requireProjectRead("runtime.selection");
            return services.selection().get();
        };
    }

    @Override
    public HistoryService history() {
        // Model read is checked on every snapshot, so a held HistoryService stops working once
        // admission is withdrawn.
        return () -> {
            requireModelRead("history.snapshot");
            return services.history().snapshot();
        };
    }

    @Override
    public AuthoringTransactionService authoringTransactions() {
        // Admission is checked once, when the service is obtained. The shared service is returned
        // as is, so later calls through it are not checked here again.
        requireAdmitted();
        return services.authoringTransactions();
    }

    @Override
    public CubismCoreRuntime coreRuntime() {
        // The core runtime is captured once. Capabilities and inspector each check model read per
        // call, while isAvailable only checks admission.
        CubismCoreRuntime core = services.coreRuntime();
        return new CubismCoreRuntime() {
            @Override
            public CoreCapabilities capabilities() {
                requireModelRead("coreRuntime.capabilities");
                return core.capabilities();
            }

            @Override
            public MocInspector mocInspector() {
                requireModelRead("coreRuntime.mocInspector");
                return core.mocInspector();
            }

            @Override
            public boolean isAvailable() {
                return generationAdmission.getAsBoolean() && core.isAvailable();
            }
        };
    }

    @Override
    public TextureAtlasLayoutAlgorithmRegistry textureAtlasAlgorithms() {
        requireModelRead("textureAtlasAlgorithms");
        return services.textureAtlasAlgorithms();
    }

    @Override
    public TextureAtlasLayoutService textureAtlasLayouts() {
        requireModelRead("textureAtlasLayouts");
        return services.textureAtlasLayouts();
    }

    /** The editor offers no polygon layout of its own; polygon planners run through the layouts. */
    @Override
    public TextureAtlasPolygonLayoutService textureAtlasPolygonLayouts() {
        requireModelRead("textureAtlasPolygonLayouts");
        // Model read is still required, even though the answer is always the unavailable polygon
        // service.
        return TextureAtlasPolygonLayoutService.unavailable();
    }

    void requireModelRead(String operation) {
        requireAdmitted();
        // requireAdmitted runs first, so a withdrawn generation throws
        // CubismEditorApiUnavailableException before the gate is consulted, and the gate records
        // no denial for that call.
        permissions.check(MODEL_READ, "cubism." + operation);
    }

    void requireModelWrite(String operation) {
        requireAdmitted();
        permissions.check(MODEL_WRITE, "cubism." + operation);
    }

    /**
     * Runs one semantic write: the state is read before and after it, and the operation is
     * recorded with whether it changed anything.
     */
    void runSemantic(CubismOperation operation, String target, Supplier<?> state, Runnable write) {
        Objects.requireNonNull(operation, "operation");
        Objects.requireNonNull(target, "target");
        requireAdmitted();
        // Snapshots are compared with Objects.equals, so state must return value-comparable
        // snapshots. A supplier that returns the same mutable object would always report
        // "unchanged". If write throws, nothing is logged.
        Object before = state.get();
        write.run();
        // For example, a state "x" before and "y" after logs "<plugin> <op> <target> changed".
        // Equal states log " unchanged".
        boolean changed = !Objects.equals(before, state.get());
        RuntimeDiagnostics.debug(DIAGNOSTIC, pluginId + " " + operation.id() + " " + target
                + (changed ? " changed" : " unchanged"));
    }

    private Optional<ProjectWorkspaceSnapshot> workspace() {
        // The result is empty when the adapter's snapshot holds no value, and every
        // workspace-based read passes that emptiness on.
        return services.projectWorkspace().projectWorkspaceSnapshot().value();
    }

    private void requireProjectRead(String operation) {
        requireAdmitted();
        permissions.check(PROJECT_READ, "cubism." + operation);
    }

    private void requireAdmitted() {
        if (!generationAdmission.getAsBoolean()) {
            throw new CubismEditorApiUnavailableException("The plugin generation is no longer admitted.");
        }
    }
}
