/*
 * Turns the host call's arguments into write targets. It takes the selection list and the complete
 * pack from fixed argument positions. Each selected entry is mapped, according to the funnel, to
 * an art-mesh source and an editable mesh, and the source is matched by id string to a drawable of
 * the active model. Resolution is all-or-nothing: malformed arguments, an unmatched entry or a
 * non-fatal runtime failure give an empty Optional. An empty selection gives a present empty list.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.automesh.host.AutoMeshFunnel;
import dev.calnolix.automesh.host.AutoMeshResolvedTarget;
import dev.calnolix.automesh.host.AutoMeshTargetResolver;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.cubism.model.Drawables;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Resolves each selected Auto Mesh ArtMesh to the host mesh its apply mutates. */
public final class EditorAutoMeshTargetResolver implements AutoMeshTargetResolver {
    /**
     * Each key names a host class or member that the VerifiedMemberResolver looks up and invokes.
     */
    private static final String MODELING_EXTENSION_OWNER =
            "cubism.editor-model.editable-mesh-extension.owner";
    private static final String MESH_EDIT_DATA_CLASS = "cubism.editor-model.mesh-edit-data.class";
    private static final String MESH_EDIT_DATA_SOURCE =
            "cubism.editor-model.mesh-edit-data.art-mesh-source";
    private static final String MESH_EDIT_DATA_EDITABLE_MESH =
            "cubism.editor-model.mesh-edit-data.editable-mesh";
    private static final String ART_MESH_SOURCE_CLASS =
            "cubism.editor-model.art-mesh-source.class";
    private static final String SOURCE_ID = "cubism.editor-model.parameter-controllable-source.id";
    private static final String ID_VALUE = "cubism.editor-model.id.value";
    private static final String EXTENSIONS =
            "cubism.editor-model.parameter-controllable-source.extensions";
    private static final String EDITABLE_MESH_EXTENSION_CLASS =
            "cubism.editor-model.editable-mesh-extension.class";
    private static final String EDITABLE_MESH_EXTENSION_MESH =
            "cubism.editor-model.editable-mesh-extension.mesh";

    /** Host argument holding the complete pack. */
    private static final int FIRST_DECLARED_ARGUMENT = 2;
    /** Offset of the selected entries from the first declared argument. */
    private static final int SELECTION_ARGUMENT = 2;

    private final VerifiedMemberResolver resolver;
    private final CubismModelAccess modelAccess;

    public EditorAutoMeshTargetResolver(
            final VerifiedMemberResolver resolver,
            final CubismModelAccess modelAccess) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.modelAccess = Objects.requireNonNull(modelAccess, "modelAccess");
    }

    @Override
    public Optional<List<AutoMeshResolvedTarget>> resolve(
            final AutoMeshFunnel funnel,
            final Object[] hostArguments) {
        Objects.requireNonNull(funnel, "funnel");
        // 2 + 2 = 4, so the selection sits at index 4 and the pack at index 2. At least five
        // arguments are needed; a length of 4 returns empty.
        final int selectionIndex = FIRST_DECLARED_ARGUMENT + SELECTION_ARGUMENT;
        if (hostArguments == null || hostArguments.length <= selectionIndex) {
            return Optional.empty();
        }
        if (!(hostArguments[selectionIndex] instanceof List<?> entries)) {
            return Optional.empty();
        }
        // Non-fatal failures while projecting are reported as "unresolved" (an empty Optional)
        // rather than thrown to the host call.
        try {
            return project(funnel, entries, hostArguments[FIRST_DECLARED_ARGUMENT]);
        } catch (RuntimeException | LinkageError failure) {
            FatalErrors.rethrowIfFatal(failure);
            return Optional.empty();
        }
    }

    private Optional<List<AutoMeshResolvedTarget>> project(
            final AutoMeshFunnel funnel,
            final List<?> entries,
            final Object completePack) {
        // A present empty list, unlike an empty Optional, means resolution worked but nothing was
        // selected; the active model is not consulted.
        if (entries.isEmpty()) {
            return Optional.of(List.of());
        }
        final Drawables drawables = this.modelAccess.active().drawables();
        final List<Drawable> all = drawables.all();
        final List<AutoMeshResolvedTarget> resolved = new ArrayList<>(entries.size());
        // The first entry without a matching drawable aborts the whole selection, so callers never
        // receive a partial target list.
        for (final Object entry : entries) {
            final Object source = sourceOf(funnel, entry);
            final String id = idOf(source);
            final Drawable match = id == null ? null : matching(all, id);
            if (match == null) {
                return Optional.empty();
            }
            // The editable mesh may be null here; the writer refuses such a target later.
            resolved.add(new AutoMeshResolvedTarget(
                    funnel, match, source, editableMeshOf(funnel, entry, source), completePack));
        }
        return Optional.of(List.copyOf(resolved));
    }

    /**
     * A modeling entry is an extension whose owner is the source. A mesh-editor entry must be
     * mesh-edit data holding the source. Either way, the result must be an art-mesh source or null
     * is returned.
     */
    private Object sourceOf(final AutoMeshFunnel funnel, final Object entry) {
        if (entry == null) {
            return null;
        }
        final Object source = switch (funnel) {
            case MODELING_MODE -> this.resolver.invoke(MODELING_EXTENSION_OWNER, entry);
            case MESH_EDITOR_MODE -> this.resolver
                    .isInstance(MESH_EDIT_DATA_CLASS, entry)
                    ? this.resolver.invoke(MESH_EDIT_DATA_SOURCE, entry)
                    : null;
        };
        return source != null && this.resolver.isInstance(ART_MESH_SOURCE_CLASS, source)
                ? source
                : null;
    }

    /**
     * The modeling funnel takes the mesh from the source's extensions; the mesh-editor funnel
     * reads it from the entry itself.
     */
    private Object editableMeshOf(final AutoMeshFunnel funnel, final Object entry, final Object source) {
        return switch (funnel) {
            case MODELING_MODE -> firstEditableMesh(source);
            case MESH_EDITOR_MODE -> this.resolver
                    .isInstance(MESH_EDIT_DATA_CLASS, entry)
                    ? this.resolver.invoke(MESH_EDIT_DATA_EDITABLE_MESH, entry)
                    : null;
            default -> null;
        };
    }

    /**
     * Returns the mesh of the first editable-mesh extension found, so any later ones are ignored.
     * If the extensions are not Iterable, the result is null.
     */
    private Object firstEditableMesh(final Object source) {
        final Object extensions = this.resolver.invoke(EXTENSIONS, source);
        if (!(extensions instanceof Iterable<?> values)) {
            return null;
        }
        for (final Object extension : values) {
            if (this.resolver.isInstance(EDITABLE_MESH_EXTENSION_CLASS, extension)) {
                return this.resolver.invoke(EDITABLE_MESH_EXTENSION_MESH, extension);
            }
        }
        return null;
    }

    /**
     * A null id, a non-String value or a blank string all yield null, which makes project abandon
     * the whole selection.
     */
    private String idOf(final Object source) {
        if (source == null) {
            return null;
        }
        final Object id = this.resolver.invoke(SOURCE_ID, source);
        final Object value = id == null ? null : this.resolver.invoke(ID_VALUE, id);
        return value instanceof String text && !text.isBlank() ? text : null;
    }

    /**
     * Linear scan with exact, case-sensitive comparison; if ids repeat, the first drawable in list
     * order wins.
     */
    private static Drawable matching(final List<Drawable> drawables, final String id) {
        for (final Drawable drawable : drawables) {
            if (drawable.id().value().equals(id)) {
                return drawable;
            }
        }
        return null;
    }
}
