/*
 * Builds the mesh-related capabilities for one plugin and publishes them into that plugin's
 * service directory. `create` takes host adapter access, which may be null, and the plugin's
 * dependencies. It builds one permission checker and routes six services through `gate` with that
 * checker and the plugin's disposable scope. The mirror-axis and edit-UI services come from the
 * host when access is given; otherwise new instances are made. Either way, the mirror control and
 * contribution surface built below use those same two instances. `registerServices` then hands the
 * record's components to a directory, one service key or type per component.
 */
package dev.calnolix.kernel.context;

import dev.calnolix.adapter.cubism.mesh.NativeMeshMirrorBridge;
import dev.calnolix.adapter.cubism.mesh.RuntimeMeshEditContributionSurface;
import dev.calnolix.adapter.cubism.mesh.RuntimeMeshEditService;
import dev.calnolix.adapter.cubism.mesh.RuntimeMeshEditUiService;
import dev.calnolix.adapter.cubism.mesh.RuntimeMeshMirrorAxisService;
import dev.calnolix.adapter.cubism.mesh.RuntimeMeshMirrorControl;
import dev.calnolix.adapter.cubism.mesh.RuntimeMeshToolRegistry;
import dev.calnolix.adapter.cubism.warpalt.NativeArtMeshSymmetryBridge;
import dev.calnolix.adapter.cubism.warpalt.NativeWarpAltMirrorBridge;
import dev.calnolix.adapter.cubism.warpalt.RuntimeViewContextMenuRegistry;
import dev.calnolix.adapter.host.RuntimeHostAdapterAccess;
import dev.calnolix.permissions.CubismPermissionGate;
import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.permissions.ServiceGateInstaller;
import dev.calnolix.sdk.cubism.mesh.ArtMeshMirrorService;
import dev.calnolix.sdk.cubism.mesh.MeshEditContributionSurface;
import dev.calnolix.sdk.cubism.mesh.MeshEditService;
import dev.calnolix.sdk.cubism.mesh.MeshMirrorControl;
import dev.calnolix.sdk.cubism.mesh.MeshToolRegistry;
import dev.calnolix.sdk.cubism.warp.WarpAltMirrorParticipation;
import dev.calnolix.sdk.plugin.DisposableScope;
import dev.calnolix.sdk.plugin.PluginService;
import dev.calnolix.sdk.ui.viewcontext.ViewContextMenuRegistry;

import java.util.Objects;

/**
 * Holds the six mesh services a plugin sees, each already wrapped by a permission gate, and the
 * plugin's mesh tool registry, looked up by its interface alone; the constructor rejects a null in
 * any slot.
 */
record MeshCapabilityBundle(
    MeshEditService meshEditService,
    MeshMirrorControl meshMirrorControlService,
    MeshEditContributionSurface meshEditContributionSurfaceService,
    ArtMeshMirrorService artMeshMirrorService,
    WarpAltMirrorParticipation warpAltMirrorParticipationService,
    ViewContextMenuRegistry viewContextMenuRegistry,
    MeshToolRegistry meshToolRegistry) implements PluginCapabilityBundle {

  /**
   * Each check throws NullPointerException whose message is the component name, so a failure
   * points at the empty slot.
   */
  MeshCapabilityBundle {
    Objects.requireNonNull(meshEditService, "meshEditService");
    Objects.requireNonNull(meshMirrorControlService, "meshMirrorControlService");
    Objects.requireNonNull(meshEditContributionSurfaceService, "meshEditContributionSurfaceService");
    Objects.requireNonNull(artMeshMirrorService, "artMeshMirrorService");
    Objects.requireNonNull(warpAltMirrorParticipationService, "warpAltMirrorParticipationService");
    Objects.requireNonNull(viewContextMenuRegistry, "viewContextMenuRegistry");
    Objects.requireNonNull(meshToolRegistry, "meshToolRegistry");
  }

  static MeshCapabilityBundle create(
      RuntimeHostAdapterAccess hostAccess,
      CorePluginContext.Dependencies dependencies) {
    // With no host access, a new axis service is made for this bundle; with access, the host's
    // instance is used, and the mirror control below is built on it.
    RuntimeMeshMirrorAxisService sharedMeshMirrorAxis = hostAccess == null
        ? new RuntimeMeshMirrorAxisService()
        : hostAccess.meshMirrorAxisService();
    // Same choice as the axis service; the chosen instance feeds the contribution surface below.
    RuntimeMeshEditUiService sharedMeshEditUi = hostAccess == null
        ? new RuntimeMeshEditUiService()
        : hostAccess.meshEditUiService();
    // One checker serves all six gated services, keyed by the plugin id and stamped with the
    // dependencies' audit sink and clock.
    var meshPermissionChecker = PermissionChecker.from(new CubismPermissionGate(
        dependencies.descriptor().id(),
        dependencies.permissions(),
        dependencies.cubismAuditSink(),
        dependencies.clock()));
    // The same scope receives every gate and the tool registry, so all of them share the plugin's
    // lifetime.
    DisposableScope scope = dependencies.disposableScope();

    // Only the edit service and the contribution surface are newly constructed here; the others
    // come from static accessors of their runtime or native classes.
    var meshEditService = gate(
        MeshEditService.class, new RuntimeMeshEditService(), meshPermissionChecker, scope);
    var artMeshMirrorService = gate(
        ArtMeshMirrorService.class, NativeArtMeshSymmetryBridge.service(), meshPermissionChecker,
        scope);
    var warpAltMirrorParticipationService = gate(
        WarpAltMirrorParticipation.class, NativeWarpAltMirrorBridge.moveParticipation(),
        meshPermissionChecker, scope);
    var viewContextMenuRegistry = gate(
        ViewContextMenuRegistry.class, RuntimeViewContextMenuRegistry.getInstance(),
        meshPermissionChecker, scope);
    // Binds the mirror control to the axis instance chosen above, so it and any other holder of
    // that instance see the same axis state.
    var meshMirrorControlService = gate(
        MeshMirrorControl.class, RuntimeMeshMirrorControl.forSession(sharedMeshMirrorAxis),
        meshPermissionChecker, scope);
    // Pairs the native mirror participation with the edit-UI instance chosen above.
    var meshEditContributionSurfaceService = gate(
        MeshEditContributionSurface.class,
        new RuntimeMeshEditContributionSurface(
            NativeMeshMirrorBridge.participation(), sharedMeshEditUi),
        meshPermissionChecker, scope);
    // The plugin's mesh tools are withdrawn with its scope.
    var meshToolRegistry = new RuntimeMeshToolRegistry(dependencies.descriptor().id());
    scope.register(meshToolRegistry);
    // Arguments follow the record's component order, which differs from the creation order above;
    // the tool registry is the only value not passed through `gate`.
    return new MeshCapabilityBundle(
        meshEditService,
        meshMirrorControlService,
        meshEditContributionSurfaceService,
        artMeshMirrorService,
        warpAltMirrorParticipationService,
        viewContextMenuRegistry,
        meshToolRegistry);
  }

  /**
   * Wraps `delegate` behind `api` using the permission rows that `ServiceGateInstaller.rowsFor`
   * returns for that interface, installed under `scope`, with the fifth argument given as null.
   */
  private static <T> T gate(
      Class<T> api,
      T delegate,
      PermissionChecker checker,
      DisposableScope scope) {
    return ServiceGateInstaller.install(
        api, delegate, checker, scope, null, ServiceGateInstaller.rowsFor(api));
  }

  @Override
  public void registerServices(RuntimePluginServiceDirectory directory) {
    // Each gated service is offered through a supplier under its `PluginService` key, while the
    // tool registry is installed directly under its interface type.
    directory.installWhenPresent(PluginService.MESH_EDIT, () -> meshEditService);
    directory.installWhenPresent(
        PluginService.WARP_ALT_MIRROR_PARTICIPATION,
        () -> warpAltMirrorParticipationService);
    directory.installWhenPresent(PluginService.VIEW_CONTEXT_MENU, () -> viewContextMenuRegistry);
    directory.installWhenPresent(PluginService.ART_MESH_MIRROR, () -> artMeshMirrorService);
    directory.installWhenPresent(PluginService.MESH_MIRROR_CONTROL, () -> meshMirrorControlService);
    directory.installWhenPresent(
        PluginService.MESH_EDIT_CONTRIBUTION, () -> meshEditContributionSurfaceService);
    directory.installType(MeshToolRegistry.class, meshToolRegistry);
  }
}
