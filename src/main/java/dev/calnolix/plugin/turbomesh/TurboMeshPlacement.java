/*
 * Runs the two TurboMesh commands on one ArtMesh: incremental refinement of its existing mesh, and
 * full placement planning followed by a geometry replacement. Both commands resolve a target id on
 * the calling thread, then re-find the Drawable on the UI thread by id. Placement reads the source
 * geometry, texture, keyform flag and settings on the UI thread. It then runs the option dialog,
 * planning and confirmation on a plugin task when the task service accepts the work, otherwise
 * inline. The write always goes back to the UI thread. Status messages all go out under one
 * notification id, and text comes from localization keys.
 */
package dev.calnolix.plugin.turbomesh;

import dev.calnolix.plugin.turbomesh.domain.PlacementDomainPlanner;
import dev.calnolix.plugin.turbomesh.domain.PlacementSettings;
import dev.calnolix.plugin.turbomesh.domain.TurboMeshPlanner;
import dev.calnolix.plugin.turbomesh.domain.refine.IncrementalMeshRefiner;
import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.cubism.model.TexturePixels;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.task.PluginTaskKind;
import dev.calnolix.sdk.task.PluginTaskPriority;
import dev.calnolix.sdk.task.PluginTaskRequest;
import dev.calnolix.sdk.task.TaskId;
import dev.calnolix.sdk.ui.StatusNotification;
import dev.calnolix.sdk.ui.UiHostCapabilityService;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry;
import dev.calnolix.sdk.ui.context.ContextMenuSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

final class TurboMeshPlacement {

    private static final String NOTIFY_ID = "turbo-mesh.placement";

    /** デフォルトの安全引き上げ確認ダイアログ。{@code -DturboMesh.confirm=never} で無効化。 */
    private enum ConfirmMode { DIALOG, NEVER }

    /**
     * Read on every call rather than cached, so changing the property affects the next run; only
     * "never" (any case, surrounding spaces trimmed) disables dialogs, and any other value,
     * including a typo, keeps them.
     */
    private static ConfirmMode confirmMode() {
        String raw = System.getProperty("turboMesh.confirm", "dialog").trim();
        return "never".equalsIgnoreCase(raw) ? ConfirmMode.NEVER : ConfirmMode.DIALOG;
    }

    /** キーフォームの有無判定。binding が無ければ false。 */
    private static boolean hasParameterKeyforms(Drawable drawable) {
        try {
            return !drawable.getParameterBindings().isEmpty();
        } catch (RuntimeException unavailable) {
            return false; // 取得できない環境ではキーフォーム無し扱い
        }
    }

    private final PluginContext context;

    TurboMeshPlacement(PluginContext context) {
        this.context = Objects.requireNonNull(context, "context");
    }

    /** Incrementally refines the target ArtMesh on the UI thread. */
    void generate(ActionRegistry.ActionContext actionContext) {
        ArtMeshId target = resolveTarget(actionContext);
        if (target == null) {
            notify("WARNING", text("turbo-mesh.status.no-selection"));
            return;
        }
        // Only the id crosses to the UI thread, so refineTarget looks the mesh up again there and
        // handles its disappearance itself.
        context.uiScheduler().runOnUiThread(() -> refineTarget(target));
    }

    /** Plans a placement for the target ArtMesh and replaces its geometry after confirmation. */
    void apply(ActionRegistry.ActionContext actionContext) {
        ArtMeshId target = resolveTarget(actionContext);
        if (target == null) {
            notify("WARNING", text("turbo-mesh.status.no-selection"));
            return;
        }
        context.uiScheduler().runOnUiThread(() -> readSource(target));
    }

    /** Context-menu selection wins over workspace selection; more than one item is ambiguous. */
    private ArtMeshId resolveTarget(ActionRegistry.ActionContext actionContext) {
        // A context-menu selection that contains no ArtMesh item falls through to the workspace
        // selection instead of failing.
        ArtMeshId fromMenu = actionContext.contextMenuSelection()
                .flatMap(TurboMeshPlacement::firstArtMesh)
                .map(ArtMeshId::new)
                .orElse(null);
        if (fromMenu != null) {
            return fromMenu;
        }
        try {
            List<ArtMeshId> selected = context.selectionQuery().currentSelection().selectedArtMeshIds();
            // Zero or several selected meshes both count as no target, e.g. two selected meshes
            // give null and the caller shows the no-selection warning; a context menu with two
            // meshes instead picks the first.
            if (selected.size() != 1) {
                return null;
            }
            return selected.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /** 既存メッシュを段階的に細分化して密度を上げる。 */
    private void refineTarget(ArtMeshId target) {
        Drawable drawable = findDrawable(target);
        if (drawable == null) {
            return;
        }
        ArtMeshGeometry source;
        try {
            source = drawable.geometry();
        } catch (UnsupportedOperationException e) {
            notify("WARNING", text("turbo-mesh.status.geometry-unavailable"));
            return;
        }
        IncrementalMeshRefiner.RefinementOptions options = IncrementalMeshRefiner.RefinementOptions.defaults();
        // Refinement is synchronous on the UI thread, with default options.
        IncrementalMeshRefiner.RefinementResult result = IncrementalMeshRefiner.refine(source, null, options);
        // Zero added points is reported as informational and leaves the mesh untouched, so
        // repeating the command is harmless.
        if (result.addedPoints() == 0) {
            // 原図は十分密、または既に細分化済み。
            notify("INFO", text("turbo-mesh.status.already-refined"));
            return;
        }
        try {
            drawable.replaceGeometry(result.geometry());
        } catch (UnsupportedOperationException e) {
            notify("WARNING", text("turbo-mesh.status.write-unavailable"));
            return;
        } catch (RuntimeException e) {
            notify("ERROR", text("turbo-mesh.status.write-failed") + ": " + e.getMessage());
            return;
        }
        // The counts are derived rather than re-read from the model: with 40 original vertices, 60
        // source indices and a result adding 5 points and 10 triangles, the message reads "40 ->
        // 45 pts, 20 -> 30 tris".
        int beforeV = result.originalVertexCount();
        int afterV = beforeV + result.addedPoints();
        // Integer division assumes the index list holds whole triangles of three indices each.
        int beforeT = source.triangleIndices().size() / 3;
        int afterT = beforeT + result.addedTriangles();
        notify("INFO", text("turbo-mesh.status.refined") + " — "
                + beforeV + " -> " + afterV + " pts, " + beforeT + " -> " + afterT + " tris");
    }

    private void readSource(ArtMeshId target) {
        Drawable drawable = findDrawable(target);
        if (drawable == null) {
            return;
        }
        ArtMeshGeometry source;
        try {
            source = drawable.geometry();
        } catch (UnsupportedOperationException e) {
            notify("WARNING", text("turbo-mesh.status.geometry-unavailable"));
            return;
        }
        // The texture is optional and passed on as null when absent; planning has to cope with
        // null.
        TexturePixels texture = drawable.texturePixels().orElse(null);
        boolean keyforms = hasParameterKeyforms(drawable);
        // Everything the planner needs is captured here on the UI thread, so the workflow lambda
        // does not touch the model until the commit step.
        PlacementSettings settings = PlacementSettings.fromSystemProperties();
        // 重い計画はタスクキューへ、確定は UI スレッドへ。
        Runnable workflow = () -> runInteractiveWorkflow(target, source, texture, settings, keyforms);
        // When the task service is missing or rejects the submission, the same workflow runs
        // inline on the UI thread, so dialogs and planning then block it.
        if (context.tasks().isAvailable()) {
            dev.calnolix.sdk.task.TaskSubmission submission = context.tasks().submit(new PluginTaskRequest(
                    new TaskId("turbo-mesh-plan-" + PLAN_SEQUENCE.incrementAndGet()),
                    PluginTaskKind.COMPUTE,
                    PluginTaskPriority.NORMAL,
                    token -> {
                        // Cancellation is checked once before the workflow starts; nothing inside
                        // planning checks the token again.
                        token.checkCanceled();
                        workflow.run();
                    }));
            if (submission.accepted()) {
                return;
            }
        }
        workflow.run();
    }

    /**
     * Shared by every instance so each submitted task gets a distinct id, starting at
     * turbo-mesh-plan-1.
     */
    private static final java.util.concurrent.atomic.AtomicLong PLAN_SEQUENCE =
            new java.util.concurrent.atomic.AtomicLong();

    /** 既定のフローは オプション → 計画 → 確認 → 反映。自動反映は明示オプトアウト時のみ。 */
    private void runInteractiveWorkflow(ArtMeshId target, ArtMeshGeometry source, TexturePixels texture,
                                        PlacementSettings settings, boolean hasKeyforms) {
        // This may run on a task thread, so the dialogs below are shown from that thread, while
        // the failure notice and the commit are posted back to the UI thread.
        dev.calnolix.sdk.ui.UiHostCapabilityService ui =
                context.services().find(UiHostCapabilityService.class).orElse(null);
        // With confirmation disabled, no dialog is shown at all: options come from system
        // properties and the plan is committed without a confirm step.
        boolean interactive = confirmMode() != ConfirmMode.NEVER;
        String keyformWarning = "";
        dev.calnolix.plugin.turbomesh.domain.features.FeatureOptions options =
                dev.calnolix.plugin.turbomesh.domain.features.FeatureOptions.fromSystemProperties();
        if (interactive) {
            // Without a UI service, planning still proceeds unconfirmed for meshes with no
            // keyforms, but keyformed meshes are refused.
            if (ui == null) {
                if (hasKeyforms) {
                    // キーフォームがある場合、確認手段なしでは反映しない。
                    notify("WARNING", text("turbo-mesh.status.blocked-no-dialog"));
                    return;
                }
                notify("INFO", text("turbo-mesh.status.dialog-unavailable"));
            } else {
                java.util.Optional<String> chosen = java.util.Optional.empty();
                boolean dialogRejected = false;
                try {
                    chosen = ui.choose(modeDialog());
                } catch (RuntimeException dialogFailure) {
                    context.logger().warn("turbo-mesh mode dialog unavailable: " + dialogFailure);
                    dialogRejected = true;
                }
                // A failed mode dialog falls back to the system-property options; a keyformed mesh
                // is refused because no confirmation can be trusted to appear.
                if (dialogRejected) {
                    if (hasKeyforms) {
                        notify("WARNING", text("turbo-mesh.status.blocked-no-dialog"));
                        return;
                    }
                    notify("INFO", text("turbo-mesh.status.dialog-unavailable"));
                } else if (chosen.isEmpty()) {
                    notify("INFO", text("turbo-mesh.status.cancelled"));
                    return;
                } else {
                    dev.calnolix.plugin.turbomesh.domain.features.DensityPreset preset =
                            dev.calnolix.plugin.turbomesh.domain.features.DensityPreset.valueOf(chosen.get());
                    options = dev.calnolix.plugin.turbomesh.domain.features.FeatureOptions.forPreset(preset);
                    // The keyform warning is only set on this path, so after a dialog failure it
                    // stays empty, and confirmPlacement's failure branch then lets the write
                    // through.
                    keyformWarning = hasKeyforms ? text("turbo-mesh.dialog.keyform-warning") : "";
                }
            }
        }
        TurboMeshPlanner.PlacementPlan plan;
        try {
            plan = planFor(source, texture, settings, options);
        } catch (TurboMeshPlanner.PlacementException failure) {
            // The error notice is posted to the UI thread because this method may be on a task
            // thread.
            context.uiScheduler().runOnUiThread(() ->
                    notify("ERROR", text("turbo-mesh.status.failed") + ": " + failure.getMessage()));
            return;
        }
        // Confirmation is skipped when no UI service exists; that case only reaches here for
        // meshes without keyforms.
        if (interactive && ui != null) {
            // The summary is the uvs list size and the triangle count, e.g. 120 uvs and 600
            // indices give "120/200".
            String sourceSummary = source.uvs().size() + "/" + (source.triangleIndices().size() / 3);
            if (!confirmPlacement(ui, sourceSummary, keyformWarning, plan)) {
                return;
            }
        }
        context.uiScheduler().runOnUiThread(() -> commitPlanDirect(target, plan));
    }

    /** 確認済みのプランを Drawable.replaceGeometry で反映する。 */
    private void commitPlanDirect(ArtMeshId target, TurboMeshPlanner.PlacementPlan plan) {
        // The mesh is re-found by id because it may have been removed while planning ran.
        Drawable drawable = findDrawable(target);
        if (drawable == null) {
            return;
        }
        try {
            drawable.replaceGeometry(plan.geometry());
        } catch (UnsupportedOperationException e) {
            notify("WARNING", text("turbo-mesh.status.write-unavailable"));
            return;
        } catch (RuntimeException e) {
            notify("ERROR", text("turbo-mesh.status.write-failed") + ": " + e.getMessage());
            return;
        }
        // The message reports boundary/interior points separately, e.g. "12/30 pts", whereas the
        // confirm dialog shows their sum.
        TurboMeshPlanner.Stats stats = plan.stats();
        notify("INFO", text("turbo-mesh.status.applied") + " — "
                + stats.boundaryPoints() + "/" + stats.interiorPoints() + " pts, "
                + stats.regionCount() + " regions, "
                + stats.separatorEdges() + " separator edges, "
                + stats.triangleCount() + " tris");
    }

    private dev.calnolix.sdk.ui.ChoiceDialogRequest modeDialog() {
        List<dev.calnolix.sdk.ui.ChoiceDialogOption> options = new ArrayList<>();
        for (dev.calnolix.plugin.turbomesh.domain.features.DensityPreset preset
                : dev.calnolix.plugin.turbomesh.domain.features.DensityPreset.values()) {
            // Each option's id is the enum name, which runInteractiveWorkflow decodes with
            // valueOf; the label comes from the preset's key token, and every option is created
            // with its last flag set.
            options.add(new dev.calnolix.sdk.ui.ChoiceDialogOption(
                    preset.name(), text("turbo-mesh.preset." + preset.keyToken()), "", true));
        }
        return new dev.calnolix.sdk.ui.ChoiceDialogRequest(
                "turbo-mesh.mode",
                text("turbo-mesh.dialog.mode-title"),
                text("turbo-mesh.dialog.mode-notice"),
                options,
                java.util.Optional.of(
                        dev.calnolix.plugin.turbomesh.domain.features.DensityPreset.AUTO_BLEND.name()),
                text("turbo-mesh.dialog.mode-accept"),
                text("turbo-mesh.dialog.mode-cancel"),
                List.of(),
                java.util.Optional.empty(),
                "");
    }

    private TurboMeshPlanner.PlacementPlan planFor(ArtMeshGeometry source, TexturePixels texture,
                                                   PlacementSettings settings,
                                                   dev.calnolix.plugin.turbomesh.domain.features.FeatureOptions options)
            throws TurboMeshPlanner.PlacementException {
        // Planner progress messages are forwarded to the plugin logger at info level.
        return PlacementDomainPlanner.plan(source, texture, settings, options, context.logger()::info);
    }

    /** 反映直前の安全確認 → 通過時のみ単一の書き込み境界である Drawable.replaceGeometry。 */
    private void commitPlan(ArtMeshId target, String sourceSummary, String keyformWarning,
                            TurboMeshPlanner.PlacementPlan plan) {
        Drawable drawable = findDrawable(target);
        if (drawable == null) {
            return;
        }
        if (confirmMode() != ConfirmMode.NEVER) {
            dev.calnolix.sdk.ui.UiHostCapabilityService ui =
                    context.services().find(dev.calnolix.sdk.ui.UiHostCapabilityService.class).orElse(null);
            if (ui != null && !confirmPlacement(ui, sourceSummary, keyformWarning, plan)) {
                return;
            }
        }
        try {
            drawable.replaceGeometry(plan.geometry());
        } catch (UnsupportedOperationException e) {
            notify("WARNING", text("turbo-mesh.status.write-unavailable"));
            return;
        } catch (RuntimeException e) {
            notify("ERROR", text("turbo-mesh.status.write-failed") + ": " + e.getMessage());
            return;
        }
        TurboMeshPlanner.Stats stats = plan.stats();
        notify("INFO", text("turbo-mesh.status.applied") + " — "
                + stats.boundaryPoints() + "/" + stats.interiorPoints() + " pts, "
                + stats.regionCount() + " regions, "
                + stats.separatorEdges() + " separator edges, "
                + stats.triangleCount() + " tris");
    }

    /**
     * 単一の書き込み境界 (Drawable.replaceGeometry) の直前にだけ差し挟まれる 1 ダイアログ。
     * @return 承認されたなら true、キャンセルなら false。ダイアログ失敗時はキーフォームが無ければ true。
     */
    private boolean confirmPlacement(dev.calnolix.sdk.ui.UiHostCapabilityService ui, String sourceSummary,
                                     String keyformWarning, TurboMeshPlanner.PlacementPlan plan) {
        // The dialog body has a before line with the source summary, an after line with total
        // points and triangles, and a preset line; the keyform warning is added as a fourth line
        // only when non-empty.
        TurboMeshPlanner.Stats stats = plan.stats();
        String body = text("turbo-mesh.dialog.before") + " " + sourceSummary + "\n"
                + text("turbo-mesh.dialog.after") + " " + (stats.boundaryPoints() + stats.interiorPoints())
                + " / " + stats.triangleCount() + "\n"
                + text("turbo-mesh.dialog.preset-label") + " "
                + text("turbo-mesh.preset." + dev.calnolix.plugin.turbomesh.domain.features.DensityPreset.tokenOf(
                        stats.presetName()))
                + (keyformWarning.isEmpty() ? "" : "\n" + keyformWarning);
        List<dev.calnolix.sdk.ui.ChoiceDialogOption> options = List.of(
                new dev.calnolix.sdk.ui.ChoiceDialogOption(
                        "APPLY", text("turbo-mesh.dialog.confirm-apply"), "", true),
                new dev.calnolix.sdk.ui.ChoiceDialogOption(
                        "CANCEL", text("turbo-mesh.dialog.confirm-cancel"), "", true));
        dev.calnolix.sdk.ui.ChoiceDialogRequest request = new dev.calnolix.sdk.ui.ChoiceDialogRequest(
                "turbo-mesh.confirm",
                text("turbo-mesh.dialog.confirm-title"),
                body,
                options,
                java.util.Optional.of("APPLY"),
                text("turbo-mesh.dialog.mode-accept"),
                text("turbo-mesh.dialog.mode-cancel"),
                List.of(),
                java.util.Optional.empty(),
                "");
        try {
            java.util.Optional<String> decision = ui.choose(request);
            // Only an explicit APPLY approves; a CANCEL choice and a dismissed dialog both report
            // cancellation.
            if (decision.isPresent() && "APPLY".equals(decision.get())) {
                return true;
            }
            notify("INFO", text("turbo-mesh.status.cancelled"));
            return false;
        } catch (RuntimeException dialogFailure) {
            context.logger().warn("turbo-mesh confirm dialog unavailable: " + dialogFailure);
            // A non-empty keyform warning is the only keyform signal here, so a failing dialog
            // blocks the write only when the mode dialog produced one.
            if (!keyformWarning.isEmpty()) {
                notify("WARNING", text("turbo-mesh.status.blocked-no-dialog"));
                return false;
            }
            return true; // ダイアログ不可かつキーフォーム無し: そのまま反映
        }
    }

    private Drawable findDrawable(ArtMeshId target) {
        try {
            // Only a missing active model or a missing drawable is turned into the mesh-not-found
            // warning plus null; other exceptions reach the caller.
            return context.cubism().model().active()
                    .drawables()
                    .find(target);
        } catch (IllegalStateException | NoSuchElementException e) {
            notify("WARNING", text("turbo-mesh.status.mesh-not-found"));
            return null;
        }
    }

    private void notify(String severity, String message) {
        // When no UI service is registered the message is silently dropped.
        context.services()
                .find(UiHostCapabilityService.class)
                .ifPresent(ui -> ui.notifyStatus(new StatusNotification(
                        NOTIFY_ID,
                        severity,
                        message)));
    }

    private String text(String key) {
        return context.localization().text(key);
    }

    private static Optional<String> firstArtMesh(ContextMenuSelection selection) {
        // Non-mesh items are skipped and only the first ArtMesh id is returned, e.g. a selection
        // of a part followed by two meshes yields the first mesh.
        return selection.items().stream()
                .filter(item -> item.kind() == ContextMenuRegistry.ObjectKind.ART_MESH)
                .map(ContextMenuSelection.Item::id)
                .findFirst();
    }
}
