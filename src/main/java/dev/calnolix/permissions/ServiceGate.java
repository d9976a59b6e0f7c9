package dev.calnolix.permissions;

import java.util.Objects;

/**
 * One row of the gate table, matched by interface and method name, so a single row covers every
 * overload of that name. A null permissionId means no permission check is made for that method.
 */
public record ServiceGate(
    Class<?> api,
    String method,
    String permissionId,
    String operationId,
    Access access) {

  /**
   * The disposition of the gated method, which fixes both whether a permission is owed and the
   * forbidden-response vocabulary of its operation id.
   */
  public enum Access {
    /** Queries without mutating; no plugin scope, but keeps its operation + permission id. */
    READ,
    /** Mutates model/project/disk/plugin-owned state; needs the acting plugin's scope. */
    WRITE,
    /**
     * Idempotent release/teardown verb the contract keeps callable past revocation/unregistration.
     * Ungated by construction; carries no permission id because the check must not exist.
     */
    TERMINAL
  }

  public ServiceGate {
    Objects.requireNonNull(api, "api");
    if (method == null || method.isBlank()) {
      throw new IllegalArgumentException("method must not be blank");
    }
    // Null is allowed and means "no permission"; only a present-but-blank id is rejected.
    if (permissionId != null && permissionId.isBlank()) {
      throw new IllegalArgumentException("permissionId must not be blank");
    }
    if (operationId == null || operationId.isBlank()) {
      throw new IllegalArgumentException("operationId must not be blank");
    }
    access = Objects.requireNonNull(access, "access");
    // The handler never checks a permission on TERMINAL rows, so declaring one here would be
    // misleading.
    if (access == Access.TERMINAL && permissionId != null) {
      throw new IllegalArgumentException(
          "terminal gate row "
              + api.getName()
              + "."
              + method
              + " must not declare the permission "
              + permissionId
              + " it would skip");
    }
  }
}
