/*
 * Runs at most one geometric mesh layout activation at a time against a canvas session. activate
 * builds an Activation, schedules its dialog install on the UI thread, then stores it as the
 * active one under the monitor and closes the one it replaced. Listener callbacks from the dialog
 * refresh the preview, commit or cancel through that Activation, and each config change is copied
 * into sharedConfig so the next activation starts from it. close sets a flag that makes later
 * activate calls throw, then tears down the active activation.
 */
package dev.calnolix.plugin.geometricmeshlayout;

import dev.calnolix.sdk.cubism.mesh.MeshCanvasSession;
import dev.calnolix.sdk.cubism.mesh.MeshTool;
import dev.calnolix.sdk.cubism.mesh.MeshToolContext;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.PluginLogger;
import dev.calnolix.sdk.plugin.Registration;

import java.time.Duration;
import java.util.Objects;

/** Bridges the geometric layout dialog to a Cubism canvas session. */
final class GeometricMeshLayoutTool implements MeshTool {
  static final String TOOL_ID = "geometric-mesh-layout";
  private static final int TOOL_ORDER = 120;
  private static final Duration TEARDOWN_TIMEOUT = Duration.ofSeconds(2);

  private final Object monitor = new Object();
  private final PluginContext context;
  private final PluginLogger logger;
  private final PluginLocalization localization;
  /**
   * Volatile because Activation callbacks write it while activate reads it, with no monitor held
   * on either side.
   */
  private volatile GeometricMeshConfig sharedConfig = GeometricMeshConfig.defaults();
  /**
   * Guarded by monitor, like closed; each read and write of both happens inside a synchronized
   * block.
   */
  private Activation active;
  private boolean closed;

  GeometricMeshLayoutTool(PluginContext context) {
    this.context = Objects.requireNonNull(context, "context");
    logger = context.logger();
    localization = context.localization();
  }

  @Override
  public String id() {
    return TOOL_ID;
  }

  @Override
  public String label() {
    return localization.text("mesh.geometric-layout.label", "Geometric Mesh Layout");
  }

  @Override
  public String iconResourcePath() {
    return "icons/geometric-mesh-layout.png";
  }

  @Override
  public String activeIconResourcePath() {
    return "icons/geometric-mesh-layout-active.png";
  }

  @Override
  public String rollOverIconResourcePath() {
    return "icons/geometric-mesh-layout-rollover.png";
  }

  @Override
  public String selectedIconResourcePath() {
    return "icons/geometric-mesh-layout-selected.png";
  }

  @Override
  public String disabledIconResourcePath() {
    return "icons/geometric-mesh-layout-disabled.png";
  }

  @Override
  public String disabledSelectedIconResourcePath() {
    return "icons/geometric-mesh-layout-disabled-selected.png";
  }

  @Override
  public int order() {
    return TOOL_ORDER;
  }

  @Override
  public void activate(MeshToolContext toolContext) {
    // Rejects the call before a session is taken or a dialog is scheduled, but close can still run
    // afterwards, which is why the flag is checked again below.
    synchronized (monitor) {
      if (closed) {
        throw new IllegalStateException("geometric mesh layout tool is closed");
      }
    }
    MeshCanvasSession session =
        Objects.requireNonNull(Objects.requireNonNull(toolContext, "toolContext").canvasSession(), "canvasSession");
    Activation activation = new Activation(session, sharedConfig);
    // If scheduling fails, the new activation is closed, which also closes its session, before the
    // failure is rethrown.
    try {
      activation.schedule();
    } catch (RuntimeException | Error failure) {
      activation.close();
      throw failure;
    }
    Activation previous;
    // close may have run while scheduling; in that case the fresh activation is closed here
    // instead of being stored where nothing would release it.
    synchronized (monitor) {
      if (closed) {
        activation.close();
        throw new IllegalStateException("geometric mesh layout tool is closed");
      }
      previous = active;
      active = activation;
    }
    // The replaced activation is closed after the lock is released, so its handle releases and
    // teardown scheduling never run while the monitor is held.
    if (previous != null) {
      previous.close();
    }
  }

  @Override
  public void deactivate() {
    closeActive();
  }

  void deactivateActivation() {
    closeActive();
  }

  /**
   * Repeat calls return early; the flag is set under the lock before teardown, so a racing
   * activate fails its second check.
   */
  void close() {
    synchronized (monitor) {
      if (closed) {
        return;
      }
      closed = true;
    }
    closeActive();
  }

  GeometricMeshLayoutDialog dialogForTests() {
    Activation current;
    synchronized (monitor) {
      current = active;
    }
    return current == null ? null : current.dialog;
  }

  /**
   * The reference is taken and cleared under the lock so only one caller receives a given
   * activation to close.
   */
  private void closeActive() {
    Activation current;
    synchronized (monitor) {
      current = active;
      active = null;
    }
    if (current != null) {
      current.close();
    }
  }

  /**
   * Holds one dialog, anchor observer and session; its fields are unsynchronized and its closed
   * flag is separate from the tool's.
   */
  private final class Activation {
    private final MeshCanvasSession session;
    private GeometricMeshConfig config;
    private GeometricMeshLayoutDialog dialog;
    private Registration anchorObservation;
    private Registration scheduled;
    private boolean closed;
    /**
     * Cleared after a successful commit so config edits stop redrawing the preview, and set again
     * when the anchor moves.
     */
    private boolean previewArmed = true;

    Activation(MeshCanvasSession session, GeometricMeshConfig config) {
      this.session = session;
      this.config = config;
    }

    void schedule() {
      scheduled = context.uiScheduler().runOnUiThread(this::install);
    }

    /**
     * Runs on the UI thread and does nothing if close ran first. Any non-fatal failure is logged
     * and abandon deactivates the session and closes this activation. ThreadDeath and
     * VirtualMachineError are rethrown.
     */
    private void install() {
      if (closed) {
        return;
      }
      try {
        GeometricMeshLayoutDialog candidate =
            new GeometricMeshLayoutDialog(config, session.anchor(), listener(), localization);
        dialog = candidate;
        // The observer is registered before the first preview and show, so an anchor move after
        // this point updates the dialog.
        anchorObservation = session.observeAnchorMoved(this::anchorMoved);
        refreshPreview();
        candidate.show();
      } catch (ThreadDeath | VirtualMachineError fatal) {
        throw fatal;
      } catch (Throwable failure) {
        logger.error("failed to open the geometric mesh layout dialog", failure);
        abandon();
      }
    }

    private GeometricMeshLayoutDialog.Listener listener() {
      return new GeometricMeshLayoutDialog.Listener() {
        @Override
        public void onConfigChanged(GeometricMeshConfig updated) {
          Activation.this.configChanged(updated);
        }

        @Override
        public void onConfirm(GeometricMeshConfig updated) {
          Activation.this.confirm(updated);
        }

        @Override
        public void onCancel() {
          Activation.this.cancel();
        }
      };
    }

    private void anchorMoved(Point2 anchor) {
      if (closed) {
        return;
      }
      // Re-arms the preview after a commit and shows the dialog again if confirm had hidden it.
      previewArmed = true;
      if (dialog != null) {
        dialog.updateAnchor(anchor);
        dialog.show();
      }
      refreshPreview();
    }

    private void configChanged(GeometricMeshConfig updated) {
      // The configuration is recorded even after close so later activations start from it.
      config = updated;
      sharedConfig = updated;
      if (closed) {
        return;
      }
      refreshPreview();
    }

    private void refreshPreview() {
      if (closed || !previewArmed) {
        return;
      }
      try {
        // A failure here only logs, leaving the dialog open with the last preview shown.
        MeshPointLayout layout = config.toLayoutPlan(session.anchor());
        session.showPreview(layout.points(), layout.edgePairs());
      } catch (ThreadDeath | VirtualMachineError fatal) {
        throw fatal;
      } catch (Throwable failure) {
        logger.error("failed to refresh the geometric mesh layout preview", failure);
      }
    }

    private void confirm(GeometricMeshConfig updated) {
      config = updated;
      sharedConfig = updated;
      if (closed) {
        return;
      }
      try {
        MeshPointLayout layout = config.toLayoutPlan(session.anchor());
        session.commit(layout.points(), layout.edgePairs());
        // Reached only if commit did not throw; a failed commit is logged and the preview and
        // dialog stay as they were.
        previewArmed = false;
        session.clearPreview();
        if (dialog != null) {
          dialog.hide();
        }
      } catch (ThreadDeath | VirtualMachineError fatal) {
        throw fatal;
      } catch (Throwable failure) {
        logger.error("failed to commit the geometric mesh layout", failure);
      }
    }

    private void cancel() {
      if (closed) {
        return;
      }
      // A failure to clear the preview only warns, so the dialog is still hidden and the session
      // still deactivated.
      try {
        session.clearPreview();
      } catch (ThreadDeath | VirtualMachineError fatal) {
        throw fatal;
      } catch (Throwable failure) {
        logger.warn("failed to clear the geometric mesh layout preview: " + failure);
      }
      if (dialog != null) {
        dialog.hide();
      }
      session.deactivate();
    }

    private void abandon() {
      try {
        session.deactivate();
      } catch (ThreadDeath | VirtualMachineError fatal) {
        throw fatal;
      } catch (Throwable failure) {
        logger.warn("failed to deactivate the geometric mesh layout tool: " + failure);
      }
      close();
    }

    void close() {
      if (closed) {
        return;
      }
      // The flag is set first, so a pending install or later listener callbacks return early. The
      // pending schedule is released first and the session last, after the dialog teardown has
      // been handed off.
      closed = true;
      Registration pendingSchedule = scheduled;
      scheduled = null;
      if (pendingSchedule != null) {
        closeQuietly(pendingSchedule);
      }
      Registration observation = anchorObservation;
      anchorObservation = null;
      if (observation != null) {
        closeQuietly(observation);
      }
      disposeDialog();
      closeQuietly(session);
    }

    private void disposeDialog() {
      GeometricMeshLayoutDialog current = dialog;
      dialog = null;
      if (current == null) {
        return;
      }
      try {
        // dispose is handed to the UI teardown with the two-second timeout; only a
        // RuntimeException from scheduling is caught and logged.
        context.uiScheduler().runUiTeardown(current::dispose, TEARDOWN_TIMEOUT);
      } catch (RuntimeException failure) {
        logger.warn("failed to schedule the geometric mesh layout dialog teardown: " + failure.getMessage());
      }
    }
  }

  /**
   * Rethrows ThreadDeath and VirtualMachineError and logs any other failure, so the remaining
   * handles in close are still released.
   */
  private void closeQuietly(AutoCloseable handle) {
    try {
      handle.close();
    } catch (ThreadDeath | VirtualMachineError fatal) {
      throw fatal;
    } catch (Throwable failure) {
      logger.warn("failed to release a geometric mesh layout handle: " + failure);
    }
  }
}
