/*
 * Maps each parameter, part, deformer and art mesh identifier in a model to its display name, held
 * as four immutable lists of entry records. The canonical constructor copies every list, so later
 * changes to the caller's lists do not reach the index. Each entry record checks its own fields
 * when built and sends its name through requireName.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ParameterId;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * model上のobject identifierと表示名の対応。
 */
@CubismEditor
public record ModelNamingIndex(
        List<ParameterEntry> parameters,
        List<PartEntry> parts,
        List<DeformerEntry> deformers,
        List<ArtMeshEntry> artMeshes
) {

    /**
     * List.copyOf also throws NullPointerException on any null element, so no list holds a null
     * entry.
     */
    public ModelNamingIndex {
        parameters = List.copyOf(Objects.requireNonNull(parameters, "parameters"));
        parts = List.copyOf(Objects.requireNonNull(parts, "parts"));
        deformers = List.copyOf(Objects.requireNonNull(deformers, "deformers"));
        artMeshes = List.copyOf(Objects.requireNonNull(artMeshes, "artMeshes"));
    }

    public static ModelNamingIndex empty() {
        return new ModelNamingIndex(List.of(), List.of(), List.of(), List.of());
    }

    /**
     * True only when all four lists are empty; a single parameter entry makes it false.
     */
    public boolean isEmpty() {
        return parameters.isEmpty() && parts.isEmpty() && deformers.isEmpty() && artMeshes.isEmpty();
    }

    @CubismEditor
    public record ParameterEntry(ParameterId id, String name) {
        public ParameterEntry {
            id = Objects.requireNonNull(id, "id");
            // For example, a name of "  " with an id whose value is "p1" is stored as "p1".
            name = ModelNamingIndex.requireName(name, id.value());
        }
    }

    @CubismEditor
    public record PartEntry(PartId id, String name) {
        public PartEntry {
            id = Objects.requireNonNull(id, "id");
            name = ModelNamingIndex.requireName(name, id.value());
        }
    }

    @CubismEditor
    public record DeformerEntry(
            DeformerId id,
            String name,
            boolean rotation,
            Optional<DeformerId> parentDeformerId,
            List<ParameterId> parameterIds
    ) {
        public DeformerEntry {
            id = Objects.requireNonNull(id, "id");
            name = ModelNamingIndex.requireName(name, id.value());
            // A missing parent is expressed as Optional.empty(), never null.
            parentDeformerId = Objects.requireNonNull(parentDeformerId, "parentDeformerId");
            // Copied like the index lists, so the parameter ids are immutable and contain no null.
            parameterIds = List.copyOf(Objects.requireNonNull(parameterIds, "parameterIds"));
        }
    }

    @CubismEditor
    public record ArtMeshEntry(
            ArtMeshId id,
            String name,
            Optional<DeformerId> parentDeformerId,
            Optional<PartId> parentPartId
    ) {
        public ArtMeshEntry {
            id = Objects.requireNonNull(id, "id");
            name = ModelNamingIndex.requireName(name, id.value());
            parentDeformerId = Objects.requireNonNull(parentDeformerId, "parentDeformerId");
            parentPartId = Objects.requireNonNull(parentPartId, "parentPartId");
        }
    }

    // 空白のみの名前は id の値で置き換える
    private static String requireName(String name, String fallback) {
        // A null name is rejected before the blank check, so only non-null names can fall back.
        Objects.requireNonNull(name, "name");
        // A non-blank name is kept exactly as given, including any leading or trailing spaces.
        return name.isBlank() ? fallback : name;
    }
}
