/*
 * Wraps the session's model access for one plugin, so that reaching the active model first passes
 * the plugin's model-read permission check. It also builds the snapshot source that the model
 * appearance follows. That source delegates everything to a session source, but fills in a missing
 * model id on a project's single model document from the active model's id.
 */
package dev.calnolix.adapter.host;

import dev.calnolix.adapter.cubism.HostSnapshotSource;
import dev.calnolix.adapter.cubism.ProjectWorkspaceAdapter;
import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.cubism.ProjectContentKind;
import dev.calnolix.sdk.cubism.SelectionSnapshot;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * One plugin's view of the session's model access: reaching the active model needs the plugin's
 * model-read permission.
 */
public final class PluginScopedCubismModelAccess implements CubismModelAccess {
    /**
     * The permission id checked before the active model is handed out; the second argument to
     * check names the operation being asked for.
     */
    static final String MODEL_READ = "calnolix.cubism.model.read";

    private final CubismModelAccess delegate;
    private final PermissionChecker permissions;

    public PluginScopedCubismModelAccess(CubismModelAccess delegate, PermissionChecker permissions) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.permissions = Objects.requireNonNull(permissions, "permissions");
    }

    @Override
    public CubismModel active() {
        // The check runs before the delegate is touched, so the delegate is only reached once the
        // check returns.
        permissions.check(MODEL_READ, "cubism.model.active");
        return delegate.active();
    }

    @Override
    public boolean isAvailable() {
        // Availability is reported without a permission check; only getting the model itself is
        // gated.
        return delegate.isAvailable();
    }

    /**
     * The snapshot source the model appearance follows. Model ids come from the project read; when
     * that read has none for the project's only model document, the active model's id stands in,
     * since that document is the one the model access serves.
     */
    static HostSnapshotSource appearanceSource(ProjectWorkspaceAdapter projectWorkspace, CubismModelAccess models) {
        // Checked here because the anonymous source below captures models and would otherwise only
        // fail later, on the first activeProject call.
        Objects.requireNonNull(models, "models");
        HostSnapshotSource session = HostSessionSnapshotSource.forSession(projectWorkspace);
        return new HostSnapshotSource() {
            @Override
            public boolean isForeground() {
                return session.isForeground();
            }

            @Override
            public Optional<String> activeProjectId() {
                return session.activeProjectId();
            }

            @Override
            public Optional<HostProject> activeProject() {
                // Only the project is rewritten; foreground, id and selection pass straight
                // through the session source. The id therefore still comes from the unmodified
                // project.
                return session.activeProject().map(project -> withActiveModel(project, models));
            }

            @Override
            public SelectionSnapshot selection() {
                return session.selection();
            }
        };
    }

    private static HostSnapshotSource.HostProject withActiveModel(HostSnapshotSource.HostProject project,
            CubismModelAccess models) {
        List<HostSnapshotSource.HostDocument> modelDocuments = project.documents().stream()
                .filter(document -> document.kind() == ProjectContentKind.MODEL)
                .toList();
        // The project is returned unchanged unless it has exactly one model document, that
        // document has no model id yet, and model access is available. With two model documents,
        // for example, nothing is filled in, because there is no telling which one the active
        // model belongs to.
        if (modelDocuments.size() != 1 || modelDocuments.get(0).modelId().isPresent() || !models.isAvailable()) {
            return project;
        }
        final String activeModel;
        try {
            // isAvailable can still be followed by a failing active(); any runtime exception here
            // leaves the project as it was instead of failing the read.
            activeModel = models.active().id().value();
        } catch (RuntimeException unavailable) {
            return project;
        }
        HostSnapshotSource.HostDocument only = modelDocuments.get(0);
        // A new project is built with the same id, name, directory and document order. The single
        // model document is matched by identity (!=) and replaced by a copy whose model id is the
        // active model's id.
        return new HostSnapshotSource.HostProject(project.sessionId(), project.name(), project.directory(),
                project.documents().stream()
                        .map(document -> document != only ? document : new HostSnapshotSource.HostDocument(
                                only.documentId(), only.name(), only.kind(), only.contentId(),
                                only.contentName(), Optional.of(activeModel)))
                        .toList());
    }
}
