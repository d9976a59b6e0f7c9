/*
 * Immutable snapshot pairing an ArtMesh's optional calculated form with two parameter states, live
 * and consumed, plus a native pass entry time. Each nested record validates its own fields on
 * construction.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ParameterId;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Atomic stored-form and native-parameter snapshot of an ArtMesh. */
@CubismEditor(from = "5.0.00")
public record ArtMeshEvaluationSnapshot(ArtMeshId artMeshId,
        String sourceGuid,
        Optional<ArtMeshEvaluationSnapshot.Form> calculatedForm,
        ArtMeshEvaluationSnapshot.ParameterState liveParameters,
        ArtMeshEvaluationSnapshot.ParameterState consumedParameters,
        long passEntryTimeMillis) {
    public ArtMeshEvaluationSnapshot {
        Objects.requireNonNull(artMeshId, "artMeshId");
        requireText(sourceGuid, "sourceGuid");
        Objects.requireNonNull(calculatedForm, "calculatedForm");
        Objects.requireNonNull(liveParameters, "liveParameters");
        Objects.requireNonNull(consumedParameters, "consumedParameters");
        // -1 is the lowest accepted value; -2 throws, and any non-negative time passes.
        if (passEntryTimeMillis < -1L) throw new IllegalArgumentException("invalid native pass entry time");
    }

    public record Form(List<Point2> positions, int drawOrder, String coordinateType, boolean interpolated) {
        /**
         * The coordinate type only has to be non-blank text.
         */
        public Form { positions = List.copyOf(positions); requireText(coordinateType, "coordinateType"); }
    }

    public record ParameterState(int updateVersion, List<ParameterValue> parameters) {
        /**
         * Duplicates are checked only within one state, so the same GUID may appear in both live
         * and consumed states; updateVersion is not checked.
         */
        public ParameterState { parameters = List.copyOf(parameters); final var guids = new HashSet<String>(); for (final var parameter : parameters) if (!guids.add(parameter.parameterGuid())) throw new IllegalArgumentException("duplicate parameter GUID"); }
    }

    public record ParameterValue(String parameterGuid, ParameterId parameterId, float value) {
        public ParameterValue { requireText(parameterGuid, "parameterGuid"); Objects.requireNonNull(parameterId, "parameterId"); if (!Float.isFinite(value)) throw new IllegalArgumentException("non-finite parameter value"); }
    }

    /**
     * Shared check: NullPointerException on null, IllegalArgumentException naming the field when
     * blank.
     */
    private static void requireText(final String value, final String name) { if (Objects.requireNonNull(value, name).isBlank()) throw new IllegalArgumentException("empty " + name); }
}
