/*
 * Gives one plugin access to host view panel attachment. It checks a permission before each attach
 * and ties every handle it returns to the plugin's disposable scope.
 */
package dev.calnolix.ui.panel;

import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.plugin.DisposableScope;
import dev.calnolix.sdk.ui.HostViewPanel;
import dev.calnolix.sdk.ui.HostViewPanelHandle;
import dev.calnolix.sdk.ui.PanelView;

import java.util.Objects;

/** Permission-gated host view panel facade that owns only its registered contribution. */
public final class PluginScopedHostViewPanel implements HostViewPanel {
  public static final String ATTACH_OPERATION = "ui.host-view-panel.contribute";

  private final RuntimeHostViewPanelRegistry registry;
  private final PermissionChecker permissionChecker;
  private final DisposableScope scope;

  public PluginScopedHostViewPanel(
      RuntimeHostViewPanelRegistry registry,
      PermissionChecker permissionChecker,
      DisposableScope scope) {
    this.registry = Objects.requireNonNull(registry, "registry");
    this.permissionChecker = Objects.requireNonNull(permissionChecker, "permissionChecker");
    this.scope = Objects.requireNonNull(scope, "scope");
  }

  @Override
  public HostViewPanelHandle attach(String anchor, PanelView content, int order) {
    // The check comes before any registry work.
    permissionChecker.check(
        "calnolix.ui.panel.contribute", ATTACH_OPERATION);
    HostViewPanelHandle handle = registry.attach(anchor, content, order);
    // If scope registration throws, the handle is closed before rethrowing, so no contribution
    // stays attached without an owner.
    try {
      scope.register(handle);
      return handle;
    } catch (RuntimeException fenced) {
      handle.close();
      throw fenced;
    }
  }

  @Override
  public boolean isAvailable() {
    // Reports unavailable once the scope is sealed, even while the registry itself is still
    // available.
    return registry.isAvailable() && !scope.isSealed();
  }
}
