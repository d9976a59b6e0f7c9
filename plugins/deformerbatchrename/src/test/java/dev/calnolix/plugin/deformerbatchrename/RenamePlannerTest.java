/*
 * Tests for rename proposals for deformers, built from a ModelNamingIndex of parameters, parts,
 * deformers and art meshes. One test runs the whole preview for a warp deformer over two meshes
 * under each base-name mode. The other pins the base-name and parameter-suffix helpers the preview
 * combines.
 */
package dev.calnolix.plugin.deformerbatchrename;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.ModelNamingIndex;
import dev.calnolix.sdk.cubism.model.PartId;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class RenamePlannerTest {

    /** A warp deformer over two eye meshes of the Face part, bound to ParamAngleX and ParamAngleY. */
    @Test
    void proposesTheCommonMeshPrefixOrThePartNamePlusTheAxisSuffix() {
        DeformerId warp = new DeformerId("W1");
        PartId face = new PartId("PartFace");
        // The index links deformer W1 to both angle parameters, and puts both meshes under W1 and
        // inside the Face part.
        ModelNamingIndex index = new ModelNamingIndex(
                List.of(new ModelNamingIndex.ParameterEntry(new ParameterId("ParamAngleX"), "Angle X"),
                        new ModelNamingIndex.ParameterEntry(new ParameterId("ParamAngleY"), "Angle Y")),
                List.of(new ModelNamingIndex.PartEntry(face, "Face")),
                List.of(new ModelNamingIndex.DeformerEntry(warp, "Warp1", false, Optional.empty(),
                        List.of(new ParameterId("ParamAngleX"), new ParameterId("ParamAngleY")))),
                List.of(new ModelNamingIndex.ArtMeshEntry(new ArtMeshId("A1"), "Eye L white", Optional.of(warp), Optional.of(face)),
                        new ModelNamingIndex.ArtMeshEntry(new ArtMeshId("A2"), "Eye L iris", Optional.of(warp), Optional.of(face))));

        RenamePlanner.Preview preview = RenamePlanner.preview(index);

        // MINIMAL_COMMON takes the meshes' shared prefix "Eye L". The display names "Angle X" and
        // "Angle Y" merge into the suffix "AngleXY".
        assertEquals("Eye L AngleXY", preview.rows(RenamePlanner.BaseNameMode.MINIMAL_COMMON).getFirst().target());
        // PART_NAME uses the part's display name "Face" instead, with the same suffix.
        assertEquals("Face AngleXY", preview.rows(RenamePlanner.BaseNameMode.PART_NAME).getFirst().target());
    }

    @Test
    void baseNameAndSuffixRules() {
        // The blank name is ignored and the shared prefix is trimmed, giving "Hair".
        assertEquals("Hair", RenamePlanner.baseName(List.of("Hair front", "Hair back", " ")));
        assertEquals("A", RenamePlanner.baseName(List.of("Arm", "A", "Bow")), "no shared prefix: the shortest name");
        // Spaces are dropped, so "BodyX" and "Body Y" merge into "BodyXY" even though only one of
        // them had a space.
        assertEquals("AngleZ BodyXY Breath", RenamePlanner.parameterSuffix(List.of("Angle Z", "BodyX", "Breath", "Body Y")));
    }
}
