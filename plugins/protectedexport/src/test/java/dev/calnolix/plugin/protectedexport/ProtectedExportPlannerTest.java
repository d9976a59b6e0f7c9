/*
 * Tests the protected-export planner obtained through the plugin's contribution. A census with a
 * three-deformer parent chain must be admitted, with the deformers ordered leaf to root and the
 * names rewritten. A census with a two-deformer loop must be rejected.
 */
package dev.calnolix.plugin.protectedexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnolix.sdk.cubism.export.ProtectedExportCensus;
import dev.calnolix.sdk.cubism.export.ProtectedExportPlan;
import dev.calnolix.sdk.cubism.export.ProtectedExportPlanResult;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ProtectedExportPlannerTest {

    @Test
    void hashesNamesAndOrdersDeformersLeafToRoot() {
        // The parent map links leaf to mid and mid to root, so the only valid leaf-to-root order
        // is leaf, mid, root. The trailing empty list and sets keep the census down to one art
        // mesh and one physics setting.
        ProtectedExportCensus census = new ProtectedExportCensus(List.of("root", "mid", "leaf"),
                Map.of("leaf", "mid", "mid", "root"), List.of("mesh-1"), List.of("phys-1"), List.of(),
                Set.of(), Set.of(), Set.of());

        // assertInstanceOf checks that the result is Admitted and returns it already cast. A
        // rejection therefore fails here with a clear message, before plan() is reached.
        ProtectedExportPlan plan = assertInstanceOf(ProtectedExportPlanResult.Admitted.class,
                ProtectedExportPlugin.contribution().planner().plan(census)).plan();

        assertEquals(List.of("leaf", "mid", "root"), plan.deformerOrderLeafToRoot());
        ProtectedExportPlan.Target mesh = plan.artMeshTargets().get("mesh-1");
        // The art mesh name must be "ArtMesh_" followed by exactly 16 lowercase hex digits, and
        // its id token must be "@" plus 16 hex digits. The target's toString() becomes the failure
        // message.
        assertTrue(mesh.name().matches("ArtMesh_[0-9a-f]{16}") && mesh.idToken().matches("@[0-9a-f]{16}"), mesh.toString());
        assertTrue(plan.physicsSettings().get("phys-1").name().startsWith("Physics_"));
    }

    @Test
    void rejectsACyclicDeformerTree() {
        // a's parent is b and b's parent is a, so neither chain ever reaches a root, and the
        // planner must answer Rejected.
        ProtectedExportCensus cyclic = new ProtectedExportCensus(List.of("a", "b"), Map.of("a", "b", "b", "a"),
                List.of(), List.of(), List.of(), Set.of(), Set.of(), Set.of());
        assertInstanceOf(ProtectedExportPlanResult.Rejected.class,
                ProtectedExportPlugin.contribution().planner().plan(cyclic));
    }
}
