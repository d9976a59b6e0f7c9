/*
 * Creates a morph key on a Warp deformer for one parameter and submits it as an
 * EditorUndoContribution, optionally with given control points and opacity. create validates
 * arguments on the calling thread. On the editor host thread it captures the source and builds
 * EditorWarpMorphState snapshots through read, which reauthorizes and checks source identity each
 * time. The contribution's apply asks a native authoring utility to create the key and checks that
 * exactly one key was added with protected state unchanged. It then writes points and opacity into
 * the new form. Undo restores through EditorArtMeshMorphUndo unless createdTargetRestored reports
 * true.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.host.EditorHostThread;
import dev.calnolix.adapter.cubism.editor.transaction.EditorRefreshRequirement;
import dev.calnolix.adapter.cubism.editor.transaction.EditorUndoContribution;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.WarpMorphSnapshot;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class EditorWarpMorphAccess {
  /**
   * A null opacity or null controls means the base form's values are expected; key must be finite
   * and nonzero.
   */
  static void create(
      VerifiedMemberResolver resolver,
      DeformerId id,
      Supplier<Object> currentSource,
      Object modelSource,
      Object model,
      ParameterId parameterId,
      float key,
      Float opacity,
      List<Point2> controls,
      Runnable requireTransaction,
      BooleanSupplier createdTargetRestored,
      Consumer<EditorUndoContribution> submit,
      Runnable refresh) {
    Objects.requireNonNull(parameterId, "parameterId");
    // Controls are copied once so later changes to the caller's list do not reach the closures.
    List<Point2> input = controls == null ? null : List.copyOf(controls);
    if (opacity != null && (!Float.isFinite(opacity) || opacity < 0 || opacity > 1)) {
      throw new IllegalArgumentException("invalid Warp opacity morph");
    }
    // NaN, infinities and 0 are refused before any editor access.
    if (!Float.isFinite(key) || key == 0f) {
      throw new IllegalArgumentException("nonzero morph key required");
    }
    EditorHostThread.dispatch(
        "create Warp morph",
        () -> {
          requireTransaction.run();
          Object source = currentSource.get();
          // Reauthorizes and checks that the supplier still gives the captured source; every read,
          // and so every step below, runs it first.
          Runnable current =
              () -> {
                EditorWarpMorphState.authorize(resolver);
                if (currentSource.get() != source) {
                  throw new IllegalStateException("stale Warp morph");
                }
              };
          Supplier<EditorWarpMorphState> read =
              () -> {
                current.run();
                return new EditorWarpMorphState(resolver, source, modelSource, model);
              };
          EditorWarpMorphState before = read.get();
          before.validate();
          // Finds the parameter guid by matching the parameter id among the state's parameters;
          // the first match wins and no match throws NoSuchElementException.
          String parameterGuid =
              before.parameters.entrySet().stream()
                  .filter(e -> e.getValue().id().equals(parameterId.value()))
                  .map(Map.Entry::getKey)
                  .findFirst()
                  .orElseThrow(() -> new NoSuchElementException("morph parameter does not exist"));
          EditorWarpMorphState.Parameter parameter = before.parameter(parameterGuid);
          EditorWarpMorphState.validateKey(key, parameter);
          // Defaults for points and opacity come from the base form of the current stored state.
          WarpMorphSnapshot.Form base = before.stored.get(before.baseGuid).form();
          List<Point2> targetPoints = input == null ? base.controlPoints() : input;
          float targetOpacity = opacity == null ? base.opacity() : opacity;
          // Caller-supplied controls must have exactly as many points as the base form.
          if (targetPoints.size() != base.controlPoints().size()) {
            throw new IllegalArgumentException("Warp control count differs");
          }
          // A key counts as already present when an existing key on the same parameter lies within
          // the parameter's epsilon, e.g. with epsilon 0.001 a new key 0.5 clashes with 0.5005.
          if (before.keys.stream()
              .anyMatch(
                  existing ->
                      existing.parameterGuid().equals(parameterGuid)
                          && Math.abs(existing.value() - key) <= parameter.epsilon())) {
            throw new IllegalArgumentException("Warp morph parameter already has a key");
          }
          Object result =
              resolver.invoke(
                  "cubism.editor-model.morph-target-set.can-add-key",
                  before.targetSet,
                  parameter.source(),
                  key);
          // The native check must return exactly Boolean.TRUE; null or any other result counts as
          // refusal.
          if (!Boolean.TRUE.equals(result)) {
            throw new IllegalArgumentException("Warp morph parameter already has a key");
          }
          EditorArtMeshMorphUndo undo =
              new EditorArtMeshMorphUndo(resolver, before.forms, before.targetSet, current, refresh);
          // Holds the native object returned by key creation so the isApplied check can compare
          // against it.
          Object[] created = new Object[1];
          // Fails when the state read now differs from before; it guards both admission and apply.
          Runnable unchanged =
              () -> {
                if (!before.same(read.get())) {
                  throw new IllegalStateException("Warp morph state changed");
                }
              };
          submit.accept(
              new EditorUndoContribution(
                  "cubism.warp.create-morph-keyform",
                  id.value(),
                  "Create Warp morph key",
                  (edit, label) -> {
                    unchanged.run();
                    undo.admit(edit, label);
                  },
                  () -> {
                    unchanged.run();
                    Object guid =
                        resolver.invoke(
                            "cubism.editor-model.parameter-source.guid", parameter.source());
                    var utils =
                        resolver.readStaticField(
                            "cubism.editor-model.morph-authoring-utils.instance");
                    created[0] =
                        resolver.invoke(
                            "cubism.editor-model.morph-authoring-utils.create-key",
                            utils,
                            model,
                            source,
                            key,
                            guid,
                            null);
                    // A null result is treated as a cancelled native creation and aborts apply.
                    if (created[0] == null) {
                      throw new IllegalStateException("native Warp morph creation was cancelled");
                    }
                    // After creation the protected state must equal before and the key count must
                    // have grown by exactly one.
                    EditorWarpMorphState seeded = read.get();
                    if (!before.protectedSame(seeded)
                        || seeded.keys.size() != before.keys.size() + 1) {
                      throw new IllegalStateException("native Warp morph membership differs");
                    }
                    // Takes the last form reference as the form to fill.
                    Object form = seeded.formRefs.get(seeded.formRefs.size() - 1);
                    // Points are written only when the caller gave controls; opacity is always
                    // written, falling back to the base opacity.
                    if (input != null) {
                      float[] values = new float[input.size() * 2];
                      for (int i = 0; i < input.size(); i++) {
                        values[i * 2] = input.get(i).x();
                        values[i * 2 + 1] = input.get(i).y();
                      }
                      resolver.invoke(
                          "cubism.editor-model.warp-form.set-positions", form, (Object) values);
                    }
                    resolver.invoke(
                        "cubism.editor-model.deformer-form.set-opacity", form, targetOpacity);
                  },
                  () ->
                      before.created(
                          read.get(),
                          parameterGuid,
                          key,
                          targetPoints,
                          targetOpacity,
                          created[0]),
                  () -> {
                    // When createdTargetRestored reports true the restore is skipped; otherwise
                    // the protected state must match before and undo.restore runs. isUndone
                    // accepts either that report or equal values.
                    if (createdTargetRestored.getAsBoolean()) {
                      return;
                    }
                    if (!before.protectedSame(read.get())) {
                      throw new IllegalStateException("Warp protection domain changed");
                    }
                    undo.restore();
                  },
                  () -> createdTargetRestored.getAsBoolean() || before.sameValues(read.get()),
                  Set.of(
                      EditorRefreshRequirement.MODEL_INSTANCES,
                      EditorRefreshRequirement.DEFORMER_PALETTE,
                      EditorRefreshRequirement.CANVAS,
                      EditorRefreshRequirement.MARK_DIRTY)));
          return null;
        });
  }

  private EditorWarpMorphAccess() {}
}
