/*
 * Registers the physics editor contribution and four keyboard actions that send commands to a
 * GifRecordingController. The controller's outcomes become host status notifications when the host
 * UI capability service is present. While enabled, the plugin polls the focused preview source
 * every 400 ms on the UI thread and rebinds the controller when that source changes. enable,
 * disable and shutdown are synchronized, and disable cancels the poll before closing the
 * controller.
 */
package dev.calnolix.plugin.physicseditor;

import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.cubism.physics.PhysicsEditorContribution;
import dev.calnolix.sdk.cubism.physics.PhysicsEditorService;
import dev.calnolix.sdk.cubism.preview.PreviewFrameService;
import dev.calnolix.sdk.cubism.preview.PreviewFrameSource;
import dev.calnolix.sdk.plugin.AbstractCalnolixPlugin;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.StatusNotification;
import dev.calnolix.sdk.ui.UiHostCapabilityService;
import dev.calnolix.sdk.ui.UiScheduler;

import java.time.Duration;
import java.util.Optional;

/**
 * Contributes the physics editor header select-all and reopen retention and adds preview GIF controls.
 */
public final class PhysicsEditorPlugin extends AbstractCalnolixPlugin {
    /**
     * Delay between focused-preview checks.
     */
    private static final Duration PREVIEW_POLL_INTERVAL = Duration.ofMillis(400);
    private static final String STATUS_NOTIFICATION_ID = "physics-editor.gif.export";

    /**
     * Prevents a second enable from registering twice, and stops the poll from rescheduling itself
     * once cleared.
     */
    private boolean enabled;
    private UiScheduler uiScheduler;
    private PreviewFrameService previewFrames;
    private GifRecordingController recording;
    private PreviewFrameSource bound;
    private Registration poll;

    /**
     * super.enable runs before the guard, so a repeated call still reaches the base class. Without
     * a preview service, an unavailable placeholder is used, and without the host UI service
     * outcomes are dropped.
     */
    @Override public synchronized void enable() {
        super.enable();
        if (enabled) {
            return;
        }
        final PluginContext active = context();
        uiScheduler = active.uiScheduler();
        previewFrames = active.services().find(PreviewFrameService.class)
                .orElseGet(PreviewFrameService::unavailable);
        final var hostUi = active.services().find(UiHostCapabilityService.class).orElse(null);
        recording = new GifRecordingController(
                active.localization(), active.logger(), uiScheduler,
                (severity, message) -> {
                    if (hostUi != null) {
                        hostUi.notifyStatus(new StatusNotification(
                                STATUS_NOTIFICATION_ID, severity, message));
                    }
                });
        disposalScope().register(active.services()
                .require(PhysicsEditorService.class)
                .contribute(new PhysicsEditorContribution(true, true)));
        // The controller is also closed directly in disable; its close returns early on the second
        // call.
        disposalScope().register(recording);
        registerGifAction("record-pause", "Record / pause / resume GIF", "F7",
                GifRecordingController.Command.RECORD_PAUSE);
        registerGifAction("pause", "Pause GIF recording", "Shift+F7", GifRecordingController.Command.PAUSE);
        registerGifAction("stop", "Stop and export GIF", "F8", GifRecordingController.Command.STOP);
        registerGifAction("discard", "Discard GIF recording", "F9", GifRecordingController.Command.DISCARD);
        // Set before the first poll is scheduled, because the poll callback checks it to keep
        // rescheduling.
        enabled = true;
        schedulePreviewPoll();
        active.logger().info("Physics editor header select-all, reopen retention and preview GIF recording enabled");
    }

    /**
     * The poll is cancelled before the controller is closed so no pending poll rebinds a closing
     * controller.
     */
    @Override public synchronized void disable() throws Exception {
        if (!enabled) {
            enabled = false;
            super.disable();
            return;
        }
        enabled = false;
        final var active = poll;
        poll = null;
        if (active != null) {
            active.close();
        }
        final var controller = recording;
        recording = null;
        if (controller != null) {
            controller.close();
        }
        bound = null;
        previewFrames = null;
        super.disable();
    }

    /**
     * Drops all references; uiScheduler is cleared here but not in disable.
     */
    @Override public synchronized void shutdown() throws Exception {
        enabled = false;
        poll = null;
        recording = null;
        bound = null;
        previewFrames = null;
        uiScheduler = null;
        super.shutdown();
    }

    /**
     * Builds ids such as "physics-editor.gif.record-pause", looks up the label under the "gif."
     * key with the English text as fallback, and registers the action in the disposal scope.
     */
    private void registerGifAction(
            final String name, final String fallback, final String shortcut,
            final GifRecordingController.Command command) {
        final var id = "physics-editor.gif." + name;
        disposalScope().register(context().actions().register(id,
                ActionRegistry.Action.of(id, context().localization().text("gif." + name, fallback), shortcut,
                        ignored -> dispatch(command))));
    }

    /**
     * Ignored after disable.
     */
    private void dispatch(final GifRecordingController.Command command) {
        final var controller = recording;
        if (controller == null || !enabled) {
            return;
        }
        // A keyboard action may arrive before the first preview poll; bind the focused preview first.
        if (bound == null) {
            pollPreview();
        }
        controller.command(command);
    }

    /**
     * Each run schedules the next one and stores its registration in poll, so disable always
     * cancels the latest pending run.
     */
    private void schedulePreviewPoll() {
        final var scheduler = uiScheduler;
        if (scheduler == null) {
            return;
        }
        poll = scheduler.runOnUiThreadLater(() -> {
            pollPreview();
            if (enabled) {
                schedulePreviewPoll();
            }
        }, PREVIEW_POLL_INTERVAL);
    }

    /** Rebinds only when the focused preview source changes. */
    void pollPreview() {
        // A service failure counts as no focused preview, which unbinds the current source. When
        // focus moves, the previous source is unbound (closing it and its strip) before the new
        // one is bound.
        final var controller = recording;
        final var service = previewFrames;
        if (!enabled || controller == null) {
            return;
        }
        Optional<PreviewFrameSource> focused;
        try {
            focused = service == null ? Optional.empty() : service.focused();
        } catch (final RuntimeException unavailable) {
            focused = Optional.empty();
        }
        final var next = focused.orElse(null);
        if (next == null) {
            final var stale = bound;
            bound = null;
            if (stale != null) {
                controller.unbind(stale);
            }
            return;
        }
        if (next == bound) {
            return;
        }
        final var previous = bound;
        bound = next;
        if (previous != null) {
            controller.unbind(previous);
        }
        controller.bind(next);
    }

    /** Returns the currently bound preview source. */
    PreviewFrameSource boundSource() {
        return bound;
    }

    /** Returns the active GIF recording controller. */
    GifRecordingController recording() {
        return recording;
    }
}
