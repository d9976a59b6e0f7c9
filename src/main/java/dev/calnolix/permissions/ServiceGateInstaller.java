/*
 * Wraps a hosted service interface in a java.lang.reflect.Proxy whose handler consults a
 * per-method table of ServiceGate rows before forwarding each call to the real implementation.
 * install first validates the rows through admit, which keys them by method name and requires them
 * to match the interface's public instance methods in both directions, while zero-argument release
 * verbs may go without rows. At call time the handler lets terminal verbs straight through,
 * refuses WRITE calls while the owning plugin is inactive, asks the PermissionChecker when a row
 * names a permission, and adopts any returned Registration into the plugin's scope. ROWS is the
 * single static table that callers slice per interface with rowsFor.
 */
package dev.calnolix.permissions;

import dev.calnolix.sdk.cubism.mesh.ArtMeshMirrorService;
import dev.calnolix.sdk.cubism.mesh.MeshEditContributionSurface;
import dev.calnolix.sdk.cubism.mesh.MeshEditService;
import dev.calnolix.sdk.cubism.mesh.MeshMirrorControl;
import dev.calnolix.sdk.cubism.physics.PhysicsEditorService;
import dev.calnolix.sdk.cubism.warp.WarpAltMirrorParticipation;
import dev.calnolix.sdk.plugin.DisposableScope;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.viewcontext.ViewContextMenuRegistry;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Composes the hosted-service gate.
 *
 * <p>A service API is wrapped by a dynamic-proxy shim built from one shared per-method gate table,
 * so its gate is uniform, and a forgotten row on a new method fails installation.
 *
 * <p>The shim grants only what the directly invoked method permits and adds nothing: WRITE rows
 * require the owning plugin to be active, rows with a permission id are checked, and a returned
 * {@link Registration} is adopted into the supplied scope when there is one.
 */
public final class ServiceGateInstaller {
  /**
   * Rows are grouped by interface and selected with rowsFor before install. A WRITE row with a
   * null permission id, such as WarpAltMirrorParticipation.setArmedAxis, is still refused while
   * the plugin is inactive but skips the permission check. A READ row with a permission id, such
   * as MeshEditService.snapshot, is checked but never blocked by scope state. One permission id
   * may guard many operations, and the operation id is what the checker receives alongside it.
   */
  private static final List<ServiceGate> ROWS =
      List.of(
          // ArtMeshMirrorService: participate and the toggles are writes; the state queries are
          // reads.
          new ServiceGate(
              ArtMeshMirrorService.class,
              "participate",
              "calnolix.cubism.model.write",
              "cubism.artmesh.mirror",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              ArtMeshMirrorService.class,
              "setEnabled",
              "calnolix.cubism.model.write",
              "cubism.artmesh.mirror",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              ArtMeshMirrorService.class,
              "resetAxis",
              "calnolix.cubism.model.write",
              "cubism.artmesh.mirror",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              ArtMeshMirrorService.class,
              "isEnabled",
              null,
              "cubism.artmesh.mirror.state",
              ServiceGate.Access.READ),
          new ServiceGate(
              ArtMeshMirrorService.class,
              "nativeMirrorActive",
              null,
              "cubism.artmesh.mirror.native",
              ServiceGate.Access.READ),
          new ServiceGate(
              ArtMeshMirrorService.class,
              "isAvailable",
              null,
              "cubism.artmesh.mirror.available",
              ServiceGate.Access.READ),

          // WarpAltMirrorParticipation: participate/arm are writes; the live diagnostics are
          // reads.
          new ServiceGate(
              WarpAltMirrorParticipation.class,
              "participate",
              "calnolix.cubism.model.write",
              "cubism.warp.alt-symmetry.participate",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              WarpAltMirrorParticipation.class,
              "setArmedAxis",
              null,
              "cubism.warp.alt-symmetry.arm-axis",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              WarpAltMirrorParticipation.class,
              "nativeMirrorActive",
              null,
              "cubism.warp.alt-symmetry.native",
              ServiceGate.Access.READ),
          new ServiceGate(
              WarpAltMirrorParticipation.class,
              "weightMirrorAppliedCount",
              null,
              "cubism.warp.alt-symmetry.weight-applied",
              ServiceGate.Access.READ),
          new ServiceGate(
              WarpAltMirrorParticipation.class,
              "weightMirrorLastSourceIndex",
              null,
              "cubism.warp.alt-symmetry.weight-source",
              ServiceGate.Access.READ),
          new ServiceGate(
              WarpAltMirrorParticipation.class,
              "weightMirrorLastCounterpartIndex",
              null,
              "cubism.warp.alt-symmetry.weight-counterpart",
              ServiceGate.Access.READ),
          new ServiceGate(
              WarpAltMirrorParticipation.class,
              "isAvailable",
              null,
              "cubism.warp.alt-symmetry.available",
              ServiceGate.Access.READ),

          // ViewContextMenuRegistry: contributing buttons is the write.
          new ServiceGate(
              ViewContextMenuRegistry.class,
              "contributeStateButtons",
              "calnolix.ui.toolbar.contribute",
              "viewcontext.statebuttons.contribute",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              ViewContextMenuRegistry.class,
              "updateButtonState",
              null,
              "viewcontext.statebuttons.update",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              ViewContextMenuRegistry.class,
              "isAvailable",
              null,
              "viewcontext.available",
              ServiceGate.Access.READ),

          // Cubism MeshEditService: reads and edits with asset-explicit read/write.
          new ServiceGate(
              MeshEditService.class,
              "snapshot",
              "calnolix.cubism.model.read",
              "cubism.mesh.edit.snapshot",
              ServiceGate.Access.READ),
          new ServiceGate(
              MeshEditService.class,
              "addPoints",
              "calnolix.cubism.model.write",
              "cubism.mesh.edit.add-points",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              MeshEditService.class,
              "deletePoints",
              "calnolix.cubism.model.write",
              "cubism.mesh.edit.delete-points",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              MeshEditService.class,
              "movePoints",
              "calnolix.cubism.model.write",
              "cubism.mesh.edit.move-points",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              MeshEditService.class,
              "addEdges",
              "calnolix.cubism.model.write",
              "cubism.mesh.edit.add-edges",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              MeshEditService.class,
              "deleteEdges",
              "calnolix.cubism.model.write",
              "cubism.mesh.edit.delete-edges",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              MeshEditService.class,
              "isAvailable",
              null,
              "cubism.mesh.edit.available",
              ServiceGate.Access.READ),

          // MeshMirrorControl: asset-explicit read/write.
          new ServiceGate(
              MeshMirrorControl.class,
              "currentAngleDegrees",
              "calnolix.cubism.model.read",
              "cubism.mesh.mirror-axis.read",
              ServiceGate.Access.READ),
          new ServiceGate(
              MeshMirrorControl.class,
              "setCurrentAngleDegrees",
              "calnolix.cubism.model.write",
              "cubism.mesh.mirror-axis.write",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              MeshMirrorControl.class,
              "mirrorOf",
              "calnolix.cubism.model.read",
              "cubism.mesh.mirror-counterparts.resolve",
              ServiceGate.Access.READ),
          new ServiceGate(
              MeshMirrorControl.class,
              "overrideResolver",
              "calnolix.cubism.model.write",
              "cubism.mesh.mirror-counterparts.override",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              MeshMirrorControl.class,
              "participate",
              "calnolix.cubism.model.write",
              "cubism.mesh.mirror-move.participate",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              MeshMirrorControl.class,
              "extendEligibleTools",
              "calnolix.cubism.model.write",
              "cubism.mesh.mirror-tool-eligibility.extend",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              MeshMirrorControl.class,
              "isAvailable",
              null,
              "cubism.mesh.mirror-control.available",
              ServiceGate.Access.READ),

          // MeshEditContributionSurface: asset-explicit write, plus the panel contribution.
          new ServiceGate(
              MeshEditContributionSurface.class,
              "participate",
              "calnolix.cubism.model.write",
              "cubism.mesh.edit.participate",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              MeshEditContributionSurface.class,
              "contributeMirrorAxisAngleControl",
              "calnolix.ui.panel.contribute",
              "ui.mesh-edit.mirror-axis-angle.contribute",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              MeshEditContributionSurface.class,
              "isAvailable",
              null,
              "cubism.mesh.edit.contribution.available",
              ServiceGate.Access.READ),

          // PhysicsEditorService: contribution install is the write.
          new ServiceGate(
              PhysicsEditorService.class, "contribute", null, "cubism.physics.editor.contribute",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              PhysicsEditorService.class,
              "gifCommand",
              null,
              "cubism.physics.editor.gif-command",
              ServiceGate.Access.WRITE),
          new ServiceGate(
              PhysicsEditorService.class,
              "isAvailable",
              null,
              "cubism.physics.editor.available",
              ServiceGate.Access.READ));

  // Zero-argument release/teardown verbs that stay callable without a permission or scope check.
  private static final Set<String> TERMINAL_VERBS =
      Set.of("close", "cancel", "dispose", "release", "unregister");

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private ServiceGateInstaller() {}

  /** The complete shared gate table. */
  public static List<ServiceGate> rows() {
    // List.of makes this unmodifiable, so callers share it without being able to change any gate.
    return ROWS;
  }

  /**
   * Filters by class identity rather than assignability, so rows for a superinterface are not
   * returned for a subinterface. An API with no rows yields an empty list, which install then
   * rejects unless the interface declares nothing but terminal verbs.
   */
  public static List<ServiceGate> rowsFor(Class<?> api) {
    Objects.requireNonNull(api, "api");
    return ROWS.stream().filter(row -> row.api() == api).toList();
  }

  /**
   * Shim a service before it is handed out. Installation fails when {@code rows} do not exactly
   * cover the interface's gated methods.
   */
  public static <T> T install(
      Class<T> api,
      T delegate,
      PermissionChecker checker,
      DisposableScope scope,
      BooleanSupplier scopeActive,
      List<ServiceGate> rows) {
    Objects.requireNonNull(api, "api");
    Objects.requireNonNull(delegate, "delegate");
    Objects.requireNonNull(checker, "checker");
    // Rejects a mismatched delegate now rather than letting every reflective forward fail later
    // with an argument error.
    if (!api.isInstance(delegate)) {
      throw new IllegalArgumentException(
          "delegate " + delegate.getClass().getName() + " does not implement " + api.getName());
    }
    // Validation happens before the proxy exists, so a table that misses or invents a method never
    // yields a usable service. scope and scopeActive may be null, which turns off adoption and the
    // activity check respectively.
    Map<String, ServiceGate> table = admit(api, rows);
    InvocationHandler handler = new Handler(api, delegate, checker, scope, scopeActive, table);
    // Proxy.newProxyInstance accepts only interfaces, so api must be one; the proxy implements api
    // alone, so casting it to the delegate's concrete class or to another interface fails.
    return api.cast(
        Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] {api}, handler));
  }

  /**
   * Builds the name-keyed table the handler uses, in row order, after checking the rows against
   * the interface in both directions. Because keys are method names, one row governs every
   * overload of that name.
   */
  private static Map<String, ServiceGate> admit(Class<?> api, List<ServiceGate> rows) {
    Objects.requireNonNull(rows, "rows");
    Map<String, ServiceGate> table = new LinkedHashMap<>();
    for (ServiceGate row : rows) {
      // Identity comparison: a row written for a parent interface does not count for api.
      if (row.api() != api) {
        throw new IllegalArgumentException(
            "gate row "
                + row.api().getName()
                + "."
                + row.method()
                + " does not belong to "
                + api.getName());
      }
      // putIfAbsent returns the earlier row when the name is already present, so a second row for
      // the same method is rejected even if its fields are identical.
      if (table.putIfAbsent(row.method(), row) != null) {
        throw new IllegalArgumentException(
            "duplicate gate row for " + api.getName() + "." + row.method());
      }
    }
    // A method name counts as terminal only if every overload of it is a terminal verb.
    Map<String, Boolean> declared = new LinkedHashMap<>();
    // getMethods lists public methods including those inherited from superinterfaces, so inherited
    // methods need rows too. Static methods are skipped because the proxy never dispatches them.
    for (Method method : api.getMethods()) {
      if (method.getDeclaringClass() == Object.class || Modifier.isStatic(method.getModifiers())) {
        continue;
      }
      boolean terminalVerb = isTerminalVerb(method);
      // AND-merging means an interface with close() and close(boolean) records false for close,
      // because the overload with an argument is not a terminal verb, so that name then needs a
      // row.
      declared.merge(method.getName(), terminalVerb, (first, second) -> first && second);
    }
    // Bidirectional completeness: an uncovered non-terminal method fails installation; a row on a
    // terminal verb must be TERMINAL; a row naming an undeclared method is rejected.
    for (Map.Entry<String, Boolean> entry : declared.entrySet()) {
      ServiceGate row = table.get(entry.getKey());
      if (row == null) {
        // A terminal name may go without a row; the handler recognises it from the invoked method
        // itself.
        if (entry.getValue()) {
          continue;
        }
        throw new IllegalArgumentException(
            "service gate table for "
                + api.getName()
                + " does not cover "
                + entry.getKey());
      }
      // A terminal name may carry a row only if that row says TERMINAL, which ServiceGate's
      // constructor already forbids from naming a permission.
      if (entry.getValue() && row.access() != ServiceGate.Access.TERMINAL) {
        throw new IllegalArgumentException(
            "gate row "
                + api.getName()
                + "."
                + entry.getKey()
                + " guards a terminal release verb and must be declared TERMINAL");
      }
    }
    // Catches misspelled or stale rows: every table key must match a declared method name.
    for (String method : table.keySet()) {
      if (!declared.containsKey(method)) {
        throw new IllegalArgumentException(
            "gate row " + api.getName() + "." + method + " names a method the interface does not declare");
      }
    }
    return table;
  }

  /**
   * Both conditions are needed: release(Object) is not terminal because it takes an argument, and
   * a zero-argument refresh() is not because its name is not listed.
   */
  private static boolean isTerminalVerb(Method method) {
    return method.getParameterCount() == 0 && TERMINAL_VERBS.contains(method.getName());
  }

  /**
   * All fields are final and set once at install; the handler keeps no per-call state of its own.
   */
  private static final class Handler implements InvocationHandler {
    private final Class<?> api;
    private final Object delegate;
    private final PermissionChecker checker;
    private final DisposableScope scope;
    private final BooleanSupplier scopeActive;
    private final Map<String, ServiceGate> table;

    Handler(
        Class<?> api,
        Object delegate,
        PermissionChecker checker,
        DisposableScope scope,
        BooleanSupplier scopeActive,
        Map<String, ServiceGate> table) {
      this.api = api;
      this.delegate = delegate;
      this.checker = checker;
      this.scope = scope;
      this.scopeActive = scopeActive;
      this.table = table;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
      // Object methods never reach the delegate or the gate. Equality and hashing use the proxy's
      // identity, so two proxies over the same delegate are unequal.
      if (method.getDeclaringClass() == Object.class) {
        return switch (method.getName()) {
          case "equals" -> proxy == arguments[0];
          case "hashCode" -> System.identityHashCode(proxy);
          case "toString" -> "ServiceGate[" + api.getName() + "]";
          default -> throw new IllegalStateException("Unexpected Object method: " + method);
        };
      }
      // Lookup is by name only, so whichever overload is called uses that name's row.
      ServiceGate row = table.get(method.getName());
      // The terminal test looks at the invoked overload itself: a zero-argument close() skips
      // every check even when its name also has a row, and a TERMINAL row exempts every method of
      // that name.
      boolean terminal =
          isTerminalVerb(method) || row != null && row.access() == ServiceGate.Access.TERMINAL;
      if (!terminal) {
        // A non-terminal call with no row is refused rather than forwarded ungated.
        if (row == null) {
          throw new IllegalStateException(
              "Service " + api.getName() + "." + method.getName() + " is not gated by this table");
        }
        // Scope is checked before permission, so a disabled plugin gets the stale-service error
        // even when it also lacks the permission. READ rows skip this and keep working after the
        // plugin is disabled.
        if (row.access() == ServiceGate.Access.WRITE) {
          requireActiveScope(row);
        }
        requirePermission(row);
      }
      Object result;
      try {
        // arguments is null for zero-argument calls, which Method.invoke treats as no arguments.
        result = method.invoke(delegate, arguments);
      } catch (InvocationTargetException failure) {
        // Rethrows the delegate's own exception so callers see it as if they had called the
        // delegate directly, not wrapped in a reflection exception.
        throw failure.getCause();
      }
      // Any returned Registration is adopted whatever the row's access, terminal calls included,
      // and the caller gets what scope.register returns rather than the delegate's original
      // object.
      return result instanceof Registration registration ? adopt(registration) : result;
    }

    private void requireActiveScope(ServiceGate row) {
      // A null supplier means no activity tracking, so the call proceeds. The supplier is
      // consulted on every WRITE call, so a plugin disabled after install is caught on its next
      // write.
      if (scopeActive != null && !scopeActive.getAsBoolean()) {
        throw new IllegalStateException(
            "Service " + api.getName() + "." + row.method()
                + " is stale because the owning plugin is disabled.");
      }
    }

    private void requirePermission(ServiceGate row) {
      // Rows without a permission id, for example every isAvailable row, pass without consulting
      // the checker.
      if (row.permissionId() == null) {
        return;
      }
      // The checker receives both ids; any result it returns is not used, so only an exception
      // from check stops the call.
      checker.check(row.permissionId(), row.operationId());
    }

    private Registration adopt(Registration registration) {
      // Without a scope the caller alone holds the registration and must close it.
      if (scope == null) {
        return registration;
      }
      try {
        return scope.register(registration);
      } catch (RuntimeException | Error failure) {
        // If the scope refuses the registration, closing it here keeps the delegate's registration
        // from outliving the call with no owner, and the original failure is then rethrown.
        registration.close();
        throw failure;
      }
    }
  }
}
