/*
 * Wraps a project work-time service for one plugin scope: snapshot reads require a permission and
 * are refused once the wrapper is closed. bind creates the wrapper and registers it with a
 * DisposableScope; if registration fails, the wrapper is closed and the failure is rethrown. The
 * closed flag is volatile, so a close on one thread is seen by readers on others.
 */
package dev.calnolix.worktime;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.cubism.worktime.ProjectWorkTimeService;
import dev.calnolix.sdk.cubism.worktime.ProjectWorkTimeSnapshot;
import dev.calnolix.sdk.plugin.DisposableScope;

import java.util.Objects;

/**
 * Permission-bound service exposed to one plugin scope.
 */
public final class PermissionCheckedProjectWorkTimeService implements ProjectWorkTimeService, AutoCloseable {
  private final ProjectWorkTimeService delegate;
  private final PermissionChecker permissionChecker;
  private volatile boolean closed;

  public PermissionCheckedProjectWorkTimeService(ProjectWorkTimeService delegate, PermissionChecker permissionChecker) {
    this.delegate = Objects.requireNonNull(delegate, "delegate");
    this.permissionChecker = Objects.requireNonNull(permissionChecker, "permissionChecker");
  }

  public static PermissionCheckedProjectWorkTimeService bind(
      ProjectWorkTimeService delegate,
      PermissionChecker permissionChecker,
      DisposableScope scope) {
    PermissionCheckedProjectWorkTimeService service =
        new PermissionCheckedProjectWorkTimeService(delegate, permissionChecker);
    try {
      Objects.requireNonNull(scope, "scope").register(service);
      return service;
    } catch (RuntimeException | Error failure) {
      // A failure from close is merged into the registration failure instead of replacing it.
      Throwable toThrow = failure;
      try {
        service.close();
      } catch (RuntimeException | Error cleanup) {
        toThrow = FatalErrors.mergeForCleanup(toThrow, cleanup);
      }
      throw FatalErrors.propagate(toThrow);
    }
  }

  @Override
  public boolean isAvailable() {
    // No permission check happens here, and a closed wrapper answers false without calling the
    // delegate.
    return !closed && delegate.isAvailable();
  }

  @Override
  public ProjectWorkTimeSnapshot snapshot() {
    // The permission is checked before the closed state, so an unpermitted caller gets the
    // checker's failure even after close.
    checkPermission();
    if (closed) {
      throw new IllegalStateException("Project work-time scope is closed");
    }
    return delegate.snapshot();
  }

  @Override
  public void close() {
    // Only sets the flag; the delegate is left untouched, and repeated calls have no further
    // effect.
    closed = true;
  }

  private void checkPermission() {
    permissionChecker.check(
        "calnolix.cubism.project.read", "cubism.project.work-time.read");
  }
}
