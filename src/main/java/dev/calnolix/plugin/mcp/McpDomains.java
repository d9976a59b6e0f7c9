/*
 * Builds the MCP tool domains in dependency order, merges their tools into one catalog, and routes
 * session cleanup and shutdown to the domains it keeps. The constructor makes one snapshot store
 * and one stored-authoring domain first, because most domains take the snapshots or a supplier of
 * the stored context. The grant domain is built before the four domains that take it. dropSession
 * forwards the ended session to fifteen kept domains in turn, and close closes five of them,
 * collecting failures so that each still gets its close call.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.command.EditorCommandService;
import dev.calnolix.sdk.ui.UserFileAccessService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Every tool domain, built once over the editor services and wired to each other: one snapshot
 * store for the session-issued authoring snapshots, the stored-authoring context for every domain
 * that checks the active model, one file-grant store for the domains that consume grants.
 */
final class McpDomains implements AutoCloseable {
    /**
     * The merged tool list handed to the server; it is built once in the constructor.
     */
    private final McpToolCatalog catalog;
    private final McpFileGrantDomain grants;
    private final McpFileInspectDomain inspections;
    private final McpImageRegistrationDomain registrations;
    private final McpMocExportDomain exports;
    private final McpAtlasDomain atlas;
    private final McpDocumentLifecycleDomain documents;
    private final McpDocumentFileDomain documentFiles;
    private final McpPoseGridDomain poses;
    private final McpKeyformWriteDomain keyforms;
    private final McpMaskDomain masks;
    private final McpMeshCreationDomain meshes;
    private final McpSourcePropertiesDomain properties;
    private final McpBindingInitializationDomain initializations;
    private final McpParameterStructureDomain parameters;
    private final McpImageBindingDomain bindings;

    McpDomains(CubismFacade cubism, UserFileAccessService files, EditorCommandService commands,
               McpExecutionBridge execution) {
        Objects.requireNonNull(cubism, "cubism");
        Objects.requireNonNull(files, "files");
        Objects.requireNonNull(commands, "commands");
        Objects.requireNonNull(execution, "execution");
        var snapshots = new McpAuthoringSnapshotStore();
        var stored = new McpStoredAuthoringDomain(cubism, execution, snapshots);
        // The binding supplier reads the stored context on each call, so documents sees the
        // current binding rather than one captured at construction.
        documents = new McpDocumentLifecycleDomain(cubism, commands, execution, () -> stored.context().binding());
        grants = new McpFileGrantDomain(files, execution);
        inspections = new McpFileInspectDomain(files, grants, execution);
        // bindings is built before registrations, which takes it.
        bindings = new McpImageBindingDomain(cubism, execution, snapshots, stored::context);
        registrations = new McpImageRegistrationDomain(files, grants, bindings, execution);
        exports = new McpMocExportDomain(cubism, files, grants, execution, stored::context);
        atlas = new McpAtlasDomain(cubism, execution, stored::context);
        // Render is kept local: poses uses it and the catalog lists its tools, but it is neither
        // dropped per session nor closed here.
        var render = new McpRenderDomain(cubism, execution);
        // Needs the lifecycle domain built above as well as the grants.
        documentFiles = new McpDocumentFileDomain(commands, grants, execution, () -> stored.context().binding(),
                documents);
        poses = new McpPoseGridDomain(cubism, execution, render);
        keyforms = new McpKeyformWriteDomain(cubism, execution, snapshots, stored::context);
        masks = new McpMaskDomain(cubism, execution, stored::context);
        meshes = new McpMeshCreationDomain(cubism, execution, stored::context);
        properties = new McpSourcePropertiesDomain(cubism, execution, snapshots, stored::context);
        initializations = new McpBindingInitializationDomain(cubism, execution, snapshots, stored::context);
        parameters = new McpParameterStructureDomain(cubism, execution, stored::context);
        // Domains created inline here are reachable only through their tools, so they take no part
        // in dropSession or close.
        catalog = McpToolCatalog.merge(List.of(
                documents.tools(),
                documentFiles.tools(),
                grants.tools(),
                inspections.tools(),
                render.tools(),
                poses.tools(),
                stored.tools(),
                new McpEvaluatedMeshDomain(snapshots, execution, stored::context).tools(),
                keyforms.tools(),
                masks.tools(),
                meshes.tools(),
                properties.tools(),
                initializations.tools(),
                parameters.tools(),
                new McpAssetSourceDomain(execution, stored::context).tools(),
                bindings.tools(),
                registrations.tools(),
                atlas.tools(),
                exports.tools(),
                new McpGeometryValidationDomain(snapshots, execution, stored::context).tools(),
                new McpWarpValidationDomain(snapshots, execution, stored::context).tools(),
                new McpContinuityDomain(snapshots, execution, stored::context).tools(),
                new McpMeshRigDomain(snapshots, execution, stored::context).tools(),
                new McpWarpRigDomain(snapshots, execution, stored::context).tools(),
                new McpRotationRigDomain(snapshots, execution, stored::context).tools(),
                new McpRigTransferDomain(snapshots, execution, stored::context).tools()));
        // Maintenance starts last, so if any constructor above throws, none has been started.
        grants.startMaintenance();
    }

    McpToolCatalog catalog() {
        return catalog;
    }

    /** Drops what the ended MCP session still holds: grants, jobs and their results. */
    void dropSession(String session) {
        // Calls run in turn with no failure caught, so an exception from one domain skips the ones
        // after it.
        grants.dropSession(session);
        inspections.dropSession(session);
        registrations.dropSession(session);
        exports.dropSession(session);
        atlas.dropSession(session);
        documents.dropSession(session);
        documentFiles.dropSession(session);
        poses.dropSession(session);
        keyforms.dropSession(session);
        masks.dropSession(session);
        meshes.dropSession(session);
        properties.dropSession(session);
        initializations.dropSession(session);
        parameters.dropSession(session);
        bindings.dropSession(session);
    }

    @Override
    public void close() {
        var failures = new ArrayList<RuntimeException>();
        // Grants closes after exports, registrations and inspections, the domains built over it.
        for (AutoCloseable domain : List.<AutoCloseable>of(exports, atlas, registrations, inspections, grants)) {
            try {
                domain.close();
            } catch (RuntimeException failure) {
                // A failing close is recorded and the loop moves on, so every listed domain is
                // asked to close.
                failures.add(failure);
            } catch (Exception unexpected) {
                // AutoCloseable.close declares Exception; a checked failure is wrapped to fit the
                // unchecked list.
                failures.add(new IllegalStateException(unexpected));
            }
        }
        if (!failures.isEmpty()) {
            // The first failure is thrown with the rest suppressed on it; if atlas and grants both
            // fail, atlas's exception carries grants'.
            var first = failures.get(0);
            failures.subList(1, failures.size()).forEach(first::addSuppressed);
            throw first;
        }
    }
}
