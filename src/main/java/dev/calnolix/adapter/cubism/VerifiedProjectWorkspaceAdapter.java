/*
 * Builds project and document snapshots from live editor objects reached only through verified
 * aliases. The chain starts at the app controller's static instance and leads to the current
 * project and its document list, then from each document to its file content and file. project()
 * walks that chain once per call, deriving ids from object identity, names from file names and the
 * project directory from the first saved document. projectWorkspaceSnapshot() then adds the front
 * document by matching its derived id against that list. Both public methods share read(), which
 * the recent-file adapter also uses, and turn any thrown failure into an unavailable result
 * carrying a diagnostic.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.adapter.ui.SafeModeDiagnostic;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.ProjectWorkspaceAliases;
import dev.calnolix.mapping.verification.StaticSelector;
import dev.calnolix.mapping.verification.VerifiedAccessException;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.cubism.ProjectContentKind;
import dev.calnolix.sdk.hostread.ProjectWorkspaceSnapshot;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Reads the open project, its documents and the document in front through the project-workspace
 * slice's verified aliases. The editor-model slice, when the session has it, adds the model id of
 * modeling documents. Host failures become diagnostics; nothing here throws into the caller.
 */
public final class VerifiedProjectWorkspaceAdapter implements ProjectWorkspaceAdapter {
    /**
     * Both suffixes are five characters long, and baseName relies on this when it cuts off either
     * one using the model suffix's length.
     */
    private static final String MODEL_FILE_SUFFIX = ".cmo3";
    private static final String ANIMATION_FILE_SUFFIX = ".can3";
    private static final String UNTITLED = "Untitled";
    /**
     * Aliases of the optional editor-model slice, used only by modelId; the calls run from
     * modeling document to model source, to GUID, to the GUID's text.
     */
    private static final String MODELING_DOCUMENT_CLASS = "cubism.editor-model.modeling-document.class";
    private static final String MODELING_DOCUMENT_MODEL_SOURCE = "cubism.editor-model.modeling-document.model-source";
    private static final String MODEL_SOURCE_GUID = "cubism.editor-model.model-source.guid";
    private static final String GUID_VALUE = "cubism.editor-model.guid.value";

    /**
     * Resolver of the project-workspace slice; every host read in this class goes through it,
     * except the ones in modelId.
     */
    private final VerifiedMemberResolver resolver;
    /**
     * Present only when the session holds the editor-model slice; when it is empty, every
     * document's model id is empty.
     */
    private final Optional<VerifiedMemberResolver> editorModel;

    public VerifiedProjectWorkspaceAdapter(VerifiedMemberResolver resolver,
            Optional<VerifiedMemberResolver> editorModel) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.editorModel = Objects.requireNonNull(editorModel, "editorModel");
    }

    @Override
    public AdapterResult<ProjectWorkspaceSnapshot> projectWorkspaceSnapshot() {
        try {
            // A null target reads the static app controller. With no controller there is neither a
            // project nor a front document, and that still counts as an available, empty snapshot.
            Object app = read(ProjectWorkspaceAliases.APP_CONTROLLER_INSTANCE, null);
            if (app == null) {
                return AdapterResult.available(new ProjectWorkspaceSnapshot(Optional.empty(), Optional.empty()));
            }
            Optional<HostSnapshotSource.HostProject> project = project(app);
            // The front document is read from the controller on its own, so it can be a document
            // that is not in the current project's list.
            Object current = read(ProjectWorkspaceAliases.APP_CONTROLLER_CURRENT_DOCUMENT, app);
            // The document in front is reported only when it belongs to the open project.
            Optional<HostSnapshotSource.HostDocument> activeDocument = current == null ? Optional.empty()
                    : project.flatMap(open -> open.documents().stream()
                            .filter(document -> document.documentId().equals(documentId(current)))
                            .findFirst());
            return AdapterResult.available(new ProjectWorkspaceSnapshot(
                    project.map(HostSnapshots::project),
                    activeDocument.map(HostSnapshots::document)));
        } catch (Throwable failure) {
            // Any Throwable ends here, not only runtime failures; diagnostic decides how it is
            // reported.
            return AdapterResult.unavailable(diagnostic(failure));
        }
    }

    @Override
    public AdapterResult<Optional<HostSnapshotSource.HostProject>> activeProject() {
        try {
            Object app = read(ProjectWorkspaceAliases.APP_CONTROLLER_INSTANCE, null);
            return AdapterResult.available(app == null ? Optional.empty() : project(app));
        } catch (Throwable failure) {
            return AdapterResult.unavailable(diagnostic(failure));
        }
    }

    private Optional<HostSnapshotSource.HostProject> project(Object app) {
        // With no open project the result is empty, not a project with no documents.
        Object project = read(ProjectWorkspaceAliases.APP_CONTROLLER_CURRENT_PROJECT, app);
        if (project == null) {
            return Optional.empty();
        }
        List<HostSnapshotSource.HostDocument> documents = new ArrayList<>();
        // The project directory is the parent of the first document, in list order, whose file has
        // a parent; later documents never change it.
        Path directory = null;
        for (Object document : elements(read(ProjectWorkspaceAliases.PROJECT_DOCUMENTS, project))) {
            // A document without file content keeps an empty file, so it is named Untitled and
            // gets no content id.
            Object content = read(ProjectWorkspaceAliases.DOCUMENT_FILE_CONTENT, document);
            Optional<Path> file = content == null ? Optional.empty()
                    : path(read(ProjectWorkspaceAliases.FILE_CONTENT_FILE, content));
            if (directory == null && file.isPresent() && file.get().getParent() != null) {
                directory = file.get().getParent();
            }
            // baseName strips the editor suffix, so Face.cmo3 gives the document name Face.
            String name = file.map(VerifiedProjectWorkspaceAdapter::baseName).orElse(UNTITLED);
            // The content id and the content name are both present exactly when the document has
            // file content, and the content name repeats the document name.
            documents.add(new HostSnapshotSource.HostDocument(
                    documentId(document),
                    name,
                    kind(file),
                    content == null ? Optional.empty() : Optional.of(contentId(content)),
                    content == null ? Optional.empty() : Optional.of(name),
                    modelId(document)));
        }
        // The name falls back from the directory's own name, to the first document's name, to
        // Untitled. For /work/Rig/Face.cmo3 the project is named Rig.
        String name = directory != null && directory.getFileName() != null
                ? directory.getFileName().toString()
                : documents.isEmpty() ? UNTITLED : documents.get(0).name();
        return Optional.of(new HostSnapshotSource.HostProject(
                "project-" + identity(project), name, Optional.ofNullable(directory), documents));
    }

    /**
     * The model id of a modeling document, read through the editor-model slice. Any other document,
     * a session without that slice or a model not yet loaded gives empty.
     */
    private Optional<String> modelId(Object document) {
        if (editorModel.isEmpty()) {
            return Optional.empty();
        }
        VerifiedMemberResolver model = editorModel.get();
        try {
            // The instance check comes before the invokes, so only modeling documents reach the
            // model-source member.
            if (!model.isInstance(MODELING_DOCUMENT_CLASS, document)) {
                return Optional.empty();
            }
            Object source = model.invoke(MODELING_DOCUMENT_MODEL_SOURCE, document);
            Object guid = source == null ? null : model.invoke(MODEL_SOURCE_GUID, source);
            // A null source, a null GUID, or a GUID text that is not a non-blank String each end
            // in empty.
            return guid == null ? Optional.empty() : text(model.invoke(GUID_VALUE, guid));
        } catch (RuntimeException unavailable) {
            return Optional.empty();
        }
    }

    /**
     * Reads a verified method or field: a null target reads the static member. The selector's kind
     * decides between invoking and reading.
     */
    private Object read(String alias, Object target) {
        return read(resolver, alias, target);
    }

    static Object read(VerifiedMemberResolver resolver, String alias, Object target) {
        // The verified selector's kind decides between field access and invocation, so callers can
        // name an alias without knowing whether the host exposes a field or a method.
        StaticSelector.Kind kind = resolver.verifiedSelector(alias).kind();
        if (kind == StaticSelector.Kind.FIELD) {
            return target == null ? resolver.readStaticField(alias) : resolver.readField(alias, target);
        }
        return target == null ? resolver.invokeStatic(alias) : resolver.invoke(alias, target);
    }

    private static ProjectContentKind kind(Optional<Path> file) {
        String name = file.map(path -> String.valueOf(path.getFileName())).orElse("").toLowerCase(Locale.ROOT);
        // Any name not ending in the animation suffix counts as a model, including the empty name
        // of a document without a file. Case is ignored, so Walk.CAN3 is an animation.
        return name.endsWith(ANIMATION_FILE_SUFFIX) ? ProjectContentKind.ANIMATION : ProjectContentKind.MODEL;
    }

    private static String baseName(Path file) {
        String name = String.valueOf(file.getFileName());
        String lower = name.toLowerCase(Locale.ROOT);
        // The match ignores case, but the cut keeps the original case: HEAD.CMO3 gives HEAD, and
        // Notes.txt is returned unchanged.
        if (lower.endsWith(MODEL_FILE_SUFFIX) || lower.endsWith(ANIMATION_FILE_SUFFIX)) {
            return name.substring(0, name.length() - MODEL_FILE_SUFFIX.length());
        }
        return name;
    }

    private static String documentId(Object document) {
        return "document-" + identity(document);
    }

    private static String contentId(Object content) {
        return "content-" + identity(content);
    }

    private static String identity(Object value) {
        // Hex text of System.identityHashCode, so an id follows the host object itself rather than
        // its equals or hashCode.
        return Integer.toHexString(System.identityHashCode(value));
    }

    /**
     * Accepts the file forms a host member may return: a Path as is, a File converted, a non-blank
     * String parsed. Null, a blank string or any other type gives empty. The recent-file adapter
     * uses it too.
     */
    static Optional<Path> path(Object value) {
        if (value instanceof Path path) {
            return Optional.of(path);
        }
        if (value instanceof File file) {
            return Optional.of(file.toPath());
        }
        if (value instanceof String text && !text.isBlank()) {
            return Optional.of(Path.of(text));
        }
        return Optional.empty();
    }

    private static Optional<String> text(Object value) {
        return value instanceof String text && !text.isBlank() ? Optional.of(text) : Optional.empty();
    }

    /** A host collection as a list: an iterable or an array; anything else is empty. */
    private static List<Object> elements(Object value) {
        List<Object> elements = new ArrayList<>();
        // The elements are copied into a new list. A null value, or one that is neither an
        // Iterable nor an array, gives an empty list.
        if (value instanceof Iterable<?> iterable) {
            iterable.forEach(elements::add);
        } else if (value != null && value.getClass().isArray()) {
            for (int index = 0; index < Array.getLength(value); index++) {
                elements.add(Array.get(value, index));
            }
        }
        return elements;
    }

    private static SafeModeDiagnostic diagnostic(Throwable failure) {
        // Runs before any mapping, so anything FatalErrors.rethrowIfFatal throws leaves this
        // method instead of becoming a diagnostic.
        FatalErrors.rethrowIfFatal(failure);
        // Only an unverified alias is reported as a mapping problem, with its own message; every
        // other failure reports just its class name.
        if (failure instanceof VerifiedAccessException access
                && access.failureKind() == VerifiedAccessException.FailureKind.UNVERIFIED_ALIAS) {
            return new SafeModeDiagnostic(SafeModeDiagnostic.Code.MAPPING_NOT_VERIFIED, access.getMessage());
        }
        return new SafeModeDiagnostic(SafeModeDiagnostic.Code.ADAPTER_UNAVAILABLE,
                "Project workspace read failed: " + failure.getClass().getName());
    }
}
