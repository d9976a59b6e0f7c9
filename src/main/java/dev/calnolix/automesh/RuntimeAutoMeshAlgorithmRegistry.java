/*
 * Gives one plugin generation a gated view of a shared AutoMeshAlgorithmCatalog. Registering and
 * selecting require both the capability flag and a permission check, while reads pass straight to
 * the catalog. Algorithms are canonicalized, tracked per id under monitor, and published with a
 * liveness check tied to the closed flag. close runs once, whether called directly or through a
 * bound DisposableScope. It closes each tracked registration and then asks the catalog to revoke
 * what remains for this plugin and generation.
 */
package dev.calnolix.automesh;

import dev.calnolix.internal.Requirements;
import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithm;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithmRegistry;
import dev.calnolix.sdk.plugin.DisposableScope;
import dev.calnolix.sdk.plugin.Registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/** Plugin-scoped entry point bound to one shared auto-mesh algorithm catalog. */
public final class RuntimeAutoMeshAlgorithmRegistry implements AutoMeshAlgorithmRegistry {
  public static final String REQUIRED_CAPABILITY = "cubism.mesh.automesh-algorithms";

  private final String pluginId;
  private final long pluginGeneration;
  private final PermissionChecker permissions;
  private final boolean capabilityGranted;
  private final AutoMeshAlgorithmCatalog catalog;
  /**
   * Read without the lock by the liveness supplier handed to the catalog.
   */
  private final AtomicBoolean closed = new AtomicBoolean();
  private final Object monitor = new Object();
  /**
   * Guarded by monitor. Each value is the catalog handle for that algorithm id.
   */
  private final Map<String, Registration> registrations = new HashMap<>();

  public RuntimeAutoMeshAlgorithmRegistry(String pluginId, long pluginGeneration,
      PermissionChecker permissions, boolean capabilityGranted, AutoMeshAlgorithmCatalog catalog) {
    this.pluginId = Requirements.text(pluginId, "pluginId");
    if (pluginGeneration < 0) {
      throw new IllegalArgumentException("pluginGeneration must not be negative");
    }
    this.pluginGeneration = pluginGeneration;
    this.permissions = Objects.requireNonNull(permissions, "permissions");
    this.capabilityGranted = capabilityGranted;
    this.catalog = Objects.requireNonNull(catalog, "catalog");
  }

  public long pluginGeneration() { return pluginGeneration; }

  public void bind(DisposableScope scope) { Objects.requireNonNull(scope, "scope").register(this); }

  @Override public Registration register(AutoMeshAlgorithm algorithm) {
    Objects.requireNonNull(algorithm, "algorithm");
    requireAuthorized("autoMeshAlgorithms.register");
    // Done outside the lock. This throws if a preset names an undeclared parameter.
    AutoMeshAlgorithm canonical = AutoMeshValueCodec.canonicalPresets(algorithm);
    synchronized (monitor) {
      // Checked under monitor: once close has set the flag, no new entry can appear, and any entry
      // added before that is in the snapshot close takes.
      requireOpen();
      if (registrations.containsKey(canonical.id())) {
        throw new IllegalStateException(
            "auto-mesh algorithm id is already registered by this plugin generation: " + canonical.id());
      }
      Registration published = catalog.register(canonical, pluginId, pluginGeneration, () -> !closed.get());
      registrations.put(canonical.id(), published);
      // The two-argument remove only drops the entry if it still maps to this handle. The catalog
      // handle is then closed outside the lock.
      return () -> {
        synchronized (monitor) { registrations.remove(canonical.id(), published); }
        published.close();
      };
    }
  }

  @Override public List<AutoMeshAlgorithm> algorithms() { return catalog.algorithms(); }
  @Override public Optional<AutoMeshAlgorithm> find(String algorithmId) { return catalog.find(algorithmId); }
  @Override public void select(String algorithmId) {
    requireAuthorized("autoMeshAlgorithms.select");
    catalog.select(algorithmId);
  }
  @Override public Optional<String> selectedAlgorithmId() { return catalog.selectedAlgorithmId(); }

  @Override public void close() {
    // Only the first call proceeds; later calls return at once.
    if (!closed.compareAndSet(false, true)) return;
    List<Registration> owned;
    // Snapshot and clear under the lock, but close each handle outside it so catalog code never
    // runs while holding monitor.
    synchronized (monitor) { owned = new ArrayList<>(registrations.values()); registrations.clear(); }
    RuntimeException first = null;
    // A failure is recorded and the loop continues, so every remaining handle is still closed.
    for (int index = owned.size() - 1; index >= 0; index--) {
      try { owned.get(index).close(); }
      catch (RuntimeException failure) { first = append(first, failure); }
    }
    // Runs even if earlier closes failed.
    try { catalog.revokeAll(pluginId, pluginGeneration); }
    catch (RuntimeException failure) { first = append(first, failure); }
    if (first != null) throw first;
  }

  private void requireAuthorized(String operation) {
    if (!capabilityGranted) {
      throw new UnsupportedOperationException("plugin capability " + REQUIRED_CAPABILITY + " is required");
    }
    // Reached only when the capability flag is set. The check passes the contribute permission
    // together with the operation name.
    permissions.check("calnolix.cubism.mesh.automesh.contribute", operation);
  }

  private void requireOpen() {
    if (closed.get()) throw new IllegalStateException("auto-mesh algorithm registry is closed");
  }

  /**
   * Keeps the first failure and attaches later ones as suppressed, so close throws one exception
   * carrying all of them.
   */
  private static RuntimeException append(RuntimeException first, RuntimeException next) {
    if (next == null) return first;
    if (first == null) return next;
    first.addSuppressed(next);
    return first;
  }
}
