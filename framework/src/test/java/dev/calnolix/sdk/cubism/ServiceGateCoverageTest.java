package dev.calnolix.sdk.cubism;

import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.permissions.ServiceGateInstaller;
import dev.calnolix.sdk.cubism.mesh.MeshEditService;
import dev.calnolix.sdk.cubism.physics.PhysicsEditorService;
import dev.calnolix.sdk.cubism.warp.WarpAltMirrorParticipation;
import org.junit.jupiter.api.Test;


import static org.junit.jupiter.api.Assertions.assertFalse;

/** The hosted-service gate refuses to install when its table and the SDK interface disagree. */
class ServiceGateCoverageTest {
    @Test
    void gateTableCoversEveryMethodOfTheGatedCubismServices() {
        PermissionChecker allowAll = (permission, operation) -> { };
        assertFalse(ServiceGateInstaller.install(MeshEditService.class, MeshEditService.unavailable(), allowAll,
                null, null, ServiceGateInstaller.rowsFor(MeshEditService.class)).isAvailable());
        assertFalse(ServiceGateInstaller.install(WarpAltMirrorParticipation.class, WarpAltMirrorParticipation.unavailable(),
                allowAll, null, null, ServiceGateInstaller.rowsFor(WarpAltMirrorParticipation.class)).isAvailable());
        assertFalse(ServiceGateInstaller.install(PhysicsEditorService.class, PhysicsEditorService.unavailable(), allowAll,
                null, null, ServiceGateInstaller.rowsFor(PhysicsEditorService.class)).isAvailable());
    }
}
