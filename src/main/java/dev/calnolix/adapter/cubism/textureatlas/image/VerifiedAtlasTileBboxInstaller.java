package dev.calnolix.adapter.cubism.textureatlas.image;

import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.instrument.Instrumentation;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Lifetime owner for the tightly-scoped atlas-tile bbox instrumentation. */
public final class VerifiedAtlasTileBboxInstaller {
  // Class names of the reviewed targets, used to detect a target that has already loaded.
  private static final Set<String> TARGET_CLASS_NAMES = targetClassNames();

  private VerifiedAtlasTileBboxInstaller() {}

  /** Resolved atlas-tile bbox-instrumentation state. */
  public enum Status {
    /** The bbox instrumentation was registered. */
    INSTALLED,

    /** A reviewed target class had already been loaded, so retransformation was not used. */
    TARGET_ALREADY_LOADED,

    /** Registration failed before the bbox instrumentation could be enabled. */
    INSTALL_FAILED,

    /** The installation handle has been closed. */
    CLOSED
  }

  /** Idempotent handle that can remove the process-global transformer on close. */
  public static final class Installation implements AutoCloseable {
    private final Status status;
    private final Instrumentation instrumentation;
    private final AtlasTileBboxTransformer transformer;
    private final AtomicReference<Status> current;

    private Installation(
        Status status,
        Instrumentation instrumentation,
        AtlasTileBboxTransformer transformer) {
      this.status = status;
      this.instrumentation = instrumentation;
      this.transformer = transformer;
      // The status() value starts as the constructor's status and can only change to CLOSED.
      this.current = new AtomicReference<>(status);
    }

    static Installation installed(
        Instrumentation instrumentation,
        AtlasTileBboxTransformer transformer) {
      return new Installation(Status.INSTALLED, instrumentation, transformer);
    }

    static Installation declined(Status status) {
      return new Installation(status, null, null);
    }

    public Status status() {
      return current.get();
    }

    /**
     * Declined handles report NONE because there is no transformer to ask.
     */
    public AtlasTileBboxTransformer.Outcome transformOutcome() {
      return transformer == null
          ? AtlasTileBboxTransformer.Outcome.NONE
          : transformer.outcome();
    }

    /** Diagnostic label from the transformer; empty when no transformer was installed. */
    public String diagnostic() {
      return transformer == null ? "" : transformer.diagnostic();
    }

    @Override
    public void close() {
      // getAndSet makes close idempotent: only the first call after INSTALLED removes the
      // transformer, and every later call sees CLOSED and does nothing.
      Status previous = current.getAndSet(Status.CLOSED);
      if (previous == Status.INSTALLED && instrumentation != null && transformer != null) {
        try {
          instrumentation.removeTransformer(transformer);
        } catch (RuntimeException ignored) {
          // Failures while removing the transformer are ignored on close.
        }
      }
    }
  }

  /**
   * Registers the transformer, without retransformation, unless a reviewed target has already
   * loaded.
   */
  public static Installation install(Instrumentation instrumentation, Consumer<String> diagnostic) {
    Objects.requireNonNull(instrumentation, "instrumentation");
    Objects.requireNonNull(diagnostic, "diagnostic");
    // A target that already loaded would never reach the transformer, so installation is declined
    // instead of registering something that cannot apply.
    if (targetAlreadyLoaded(instrumentation)) {
      FatalErrors.reportSafely(diagnostic, "ATLAS_TILE_BBOX_TARGET_ALREADY_LOADED");
      return Installation.declined(Status.TARGET_ALREADY_LOADED);
    }
    AtlasTileBboxTransformer transformer = new AtlasTileBboxTransformer();
    try {
      // Registered without retransformation, so the transformer only sees classes defined after
      // this point; that is why the loaded-class scan runs first.
      instrumentation.addTransformer(transformer, false);
      FatalErrors.reportSafely(diagnostic, "ATLAS_TILE_BBOX_INSTALLED");
      return Installation.installed(instrumentation, transformer);
    } catch (RuntimeException failure) {
      FatalErrors.reportSafely(diagnostic, "ATLAS_TILE_BBOX_INSTALL_FAILED");
      // A declined handle holds no transformer, so its close only switches the status to CLOSED.
      return Installation.declined(Status.INSTALL_FAILED);
    }
  }

  /** Only the class-definition path is supported; a loaded target has no fallback. */
  private static boolean targetAlreadyLoaded(Instrumentation instrumentation) {
    try {
      for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
        if (TARGET_CLASS_NAMES.contains(loaded.getName())) {
          return true;
        }
      }
      return false;
    } catch (RuntimeException uncertain) {
      // A failed scan counts as loaded, so the install is declined.
      return true;
    }
  }

  private static Set<String> targetClassNames() {
    Set<String> names = new HashSet<>();
    for (AtlasTileBboxTarget target : AtlasTileBboxTarget.REVIEWED) {
      names.add(target.className());
    }
    // The HashSet collapses duplicate names, and Set.copyOf then returns an unmodifiable copy that
    // throws on a null class name.
    return Set.copyOf(names);
  }
}
