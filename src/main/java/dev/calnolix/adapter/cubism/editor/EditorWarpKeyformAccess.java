/*
 * Writes stored Warp keyform data as undoable edits: a batch of control-point replacements, or one
 * keyform's opacity. Each entry point checks its input on the calling thread. On the editor host
 * thread it then checks generation and write authorization, runs requireTransaction, captures the
 * current source and reads a fresh EditorWarpAuthoringReadAccess snapshot. The change goes to a
 * Writer as apply, isApplied, undo and isUndone closures, each first confirming the source and
 * native form objects are the very ones captured. replacements and independentNonDefault limit
 * writes to forms that belong to exactly one cell and are not the default cell's form.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.host.EditorHostThread;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorObjectWriteSelectorContract;
import dev.calnolix.mapping.verification.selector.EditorWarpAuthoringSelectorContract;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.WarpKeyformPositions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

final class EditorWarpKeyformAccess {
  private EditorWarpKeyformAccess() {}

  /**
   * Receives the native target object, a property name and a label together with four closures;
   * the closures recheck live state and throw IllegalStateException when the source, forms or
   * layout changed since capture.
   */
  @FunctionalInterface
  interface Writer {
    void write(
        Object target,
        String propertyName,
        String label,
        Runnable apply,
        BooleanSupplier isApplied,
        Runnable undo,
        BooleanSupplier isUndone);
  }

  /**
   * expected is the snapshot the caller last read; any difference from live state before writing
   * fails as stale, so callers must read, build edits from that read and pass the same snapshot
   * back.
   */
  static void writeBatch(
      VerifiedMemberResolver resolver,
      DeformerId id,
      Supplier<Object> currentSource,
      WarpAuthoringSnapshot expected,
      List<WarpKeyformPositions> edits,
      Runnable requireTransaction,
      Writer writer) {
    Objects.requireNonNull(expected, "expected");
    List<WarpKeyformPositions> input = List.copyOf(edits);
    // Limits are checked before dispatch, so an oversize batch fails on the calling thread: at
    // most 4096 edits and 20,000,000 control points in total, summed as long.
    if (input.size() > 4096
        || input.stream()
                .mapToLong(edit -> edit.controlPoints().size())
                .sum()
            > 20_000_000L) {
      throw new IllegalArgumentException("Warp batch target/control budget exceeded");
    }
    EditorHostThread.dispatch("Warp stored keyform batch", () -> {
      if (!EditorReviewedGeneration.admits(resolver)
          || !resolver.authorizesFeature(
              "adapter.editor-model.readwrite",
              "cubism.editor-model.warp-deformer.write",
              EditorWarpAuthoringSelectorContract.WRITE_ALIASES)) {
        throw new UnsupportedOperationException("verified Warp stored writes unavailable");
      }
      // Runs before anything is read or written, so a failure there leaves the model untouched.
      requireTransaction.run();
      Object source = currentSource.get();
      Supplier<WarpAuthoringSnapshot> readAccess =
          () -> {
            // Every re-read first confirms the supplier still yields the identical source object
            // captured above.
            if (currentSource.get() != source) {
              throw stale();
            }
            return new EditorWarpAuthoringReadAccess(resolver).read(id, source);
          };
      if (!readAccess.get().equals(expected)) {
        throw stale();
      }
      // replacements rejects shared, default, mismatched or repeated targets before anything is
      // written.
      Map<String, List<Point2>> replacements = replacements(expected, input);
      // The snapshot expected after the batch: each replaced form carries its new points and
      // everything else matches expected; isApplied compares against it.
      WarpAuthoringSnapshot withoutDefaults =
          new WarpAuthoringSnapshot(
              expected.deformerId(),
              expected.sourceGuid(),
              expected.rows(),
              expected.columns(),
              expected.quadTransform(),
              expected.axes(),
              expected.cells(),
              expected.forms().stream()
                  .map(
                      form ->
                          new WarpAuthoringSnapshot.Form(
                              form.formGuid(),
                              replacements.getOrDefault(form.formGuid(), form.controlPoints())))
                  .toList());
      // When every edit equals the current points nothing is recorded; an empty batch also ends
      // here, so replacements is non-empty further down.
      if (withoutDefaults.equals(expected)) {
        return null;
      }
      Map<String, Object> nativeForms = forms(resolver, source);
      // Native keyform guids must match the snapshot's form guids exactly, so each guid in
      // expected maps to a native object.
      if (!nativeForms
          .keySet()
          .equals(
              expected.forms().stream()
                  .map(WarpAuthoringSnapshot.Form::formGuid)
                  .collect(Collectors.toSet()))) {
        throw stale();
      }
      // Rechecks that the source and each native form object are identical to those captured; a
      // replaced or re-created form fails even when its guid is unchanged.
      Runnable good =
          () -> {
            if (currentSource.get() != source) {
              throw stale();
            }
            Map<String, Object> now = forms(resolver, source);
            if (!now.keySet().equals(nativeForms.keySet())
                || now.entrySet().stream()
                    .anyMatch(entry -> entry.getValue() != nativeForms.get(entry.getKey()))) {
              throw stale();
            }
          };
      // The writer's target is one of the edited native forms; which one depends on the
      // unspecified iteration order of the copied map.
      Object target = nativeForms.get(replacements.keySet().iterator().next());
      writer.write(
          target,
          "keyformPositionsBatch",
          "Set Warp ordinary keyform controls",
          () -> {
            good.run();
            // Apply needs the whole live snapshot to still equal expected, then writes only forms
            // whose new points differ from the stored ones.
            if (!readAccess.get().equals(expected)) {
              throw stale();
            }
            for (WarpAuthoringSnapshot.Form form : expected.forms()) {
              List<Point2> points = replacements.get(form.formGuid());
              if (points != null && !points.equals(form.controlPoints())) {
                set(resolver, nativeForms.get(form.formGuid()), points);
              }
            }
          },
          () -> {
            good.run();
            return readAccess.get().equals(withoutDefaults);
          },
          () -> {
            // Undo accepts changes only in forms the batch may edit: the layout must match and
            // every other form must still equal expected. Then each form that differs from
            // expected gets its expected points back.
            good.run();
            WarpAuthoringSnapshot now = readAccess.get();
            if (!sameLayout(expected, now)) {
              throw stale();
            }
            Set<String> editable = independentNonDefault(expected);
            for (int i = 0; i < expected.forms().size(); i++) {
              WarpAuthoringSnapshot.Form before = expected.forms().get(i);
              WarpAuthoringSnapshot.Form live = now.forms().get(i);
              if (!editable.contains(before.formGuid()) && !before.equals(live)) {
                throw stale();
              }
            }
            for (int i = 0; i < expected.forms().size(); i++) {
              WarpAuthoringSnapshot.Form before = expected.forms().get(i);
              if (!before.equals(now.forms().get(i))) {
                set(resolver, nativeForms.get(before.formGuid()), before.controlPoints());
              }
            }
          },
          () -> {
            good.run();
            return readAccess.get().equals(expected);
          });
      return null;
    });
  }

  /**
   * Writes the opacity of the form at the coordinates as one undoable edit. As with control
   * points, the default form and forms shared by several cells are never written.
   */
  static void writeOpacity(
      VerifiedMemberResolver resolver,
      DeformerId id,
      Supplier<Object> currentSource,
      List<WarpAuthoringSnapshot.Coordinate> coordinates,
      float opacity,
      Runnable requireTransaction,
      Writer writer) {
    // NaN and infinities fail the isFinite test; the range check runs before dispatch.
    if (!Float.isFinite(opacity) || opacity < 0f || opacity > 1f) {
      throw new IllegalArgumentException("Warp opacity outside 0..1");
    }
    // Building the tuple here rejects repeated parameter guids on the calling thread.
    Map<String, Float> target = tuple(coordinates);
    EditorHostThread.dispatch("Warp stored keyform opacity", () -> {
      // Opacity writes need two alias sets authorized: the Warp authoring write aliases and the
      // object-write Warp aliases.
      if (!EditorReviewedGeneration.admits(resolver)
          || !resolver.authorizesFeature(
              "adapter.editor-model.readwrite",
              "cubism.editor-model.warp-deformer.write",
              EditorWarpAuthoringSelectorContract.WRITE_ALIASES)
          || !resolver.authorizesFeature(
              "adapter.editor-model.readwrite",
              "cubism.editor-model.warp-deformer.write",
              EditorObjectWriteSelectorContract.WARP_REQUIRED_ALIASES)) {
        throw new UnsupportedOperationException("verified Warp stored opacity writes unavailable");
      }
      requireTransaction.run();
      Object source = currentSource.get();
      WarpAuthoringSnapshot before = new EditorWarpAuthoringReadAccess(resolver).read(id, source);
      // Picks the form at exactly these coordinates if that one cell alone uses it and it is not
      // the default cell's form. Coordinates matching no cell, or naming a shared or default form,
      // fail with IllegalArgumentException.
      String guid =
          before.cells().stream()
              .filter(cell -> tuple(cell.coordinates()).equals(target))
              .map(WarpAuthoringSnapshot.Cell::formGuid)
              .filter(independentNonDefault(before)::contains)
              .findFirst()
              .orElseThrow(
                  () -> new IllegalArgumentException("missing/shared/default Warp opacity target"));
      Object form = forms(resolver, source).get(guid);
      // The same source must still hold the very same native form before every step.
      Supplier<Object> stored =
          () -> {
            if (currentSource.get() != source || forms(resolver, source).get(guid) != form) {
              throw stale();
            }
            return resolver.invoke("cubism.editor-model.deformer-form.opacity", form);
          };
      // The stored value must be a finite Float; it becomes the value undo writes back.
      if (!(stored.get() instanceof Float old) || !Float.isFinite(old)) {
        throw new IllegalStateException("stored Warp opacity is not a finite float");
      }
      // Compared with float ==; an unchanged opacity records no edit.
      if (old == opacity) {
        return null;
      }
      writer.write(
          form,
          "keyformOpacity",
          "Set Warp keyform opacity [" + guid + "]",
          () -> {
            // Called only to revalidate source and form identity; the value read is discarded.
            stored.get();
            resolver.invoke("cubism.editor-model.deformer-form.set-opacity", form, opacity);
          },
          () -> Float.valueOf(opacity).equals(stored.get()),
          () -> {
            stored.get();
            resolver.invoke("cubism.editor-model.deformer-form.set-opacity", form, old);
          },
          () -> old.equals(stored.get()));
      return null;
    });
  }

  /**
   * Maps each edited form guid to its new points after validating the snapshot and every edit; the
   * first violation throws IllegalArgumentException, so one bad edit rejects the whole batch.
   */
  static Map<String, List<Point2>> replacements(
      WarpAuthoringSnapshot before, List<WarpKeyformPositions> edits) {
    HashMap<Map<String, Float>, WarpAuthoringSnapshot.Cell> cells = new HashMap<>();
    for (WarpAuthoringSnapshot.Cell cell : before.cells()) {
      // Two cells with equal coordinate maps would make lookup by tuple ambiguous.
      if (cells.putIfAbsent(tuple(cell.coordinates()), cell) != null) {
        throw new IllegalArgumentException("duplicate Warp cell tuple");
      }
    }
    HashMap<String, Float> defaults = new HashMap<>();
    for (WarpAuthoringSnapshot.Axis axis : before.axes()) {
      // Each axis needs unique keys and a key exactly equal, as Float, to its default; the
      // defaults of all axes together form the default cell's tuple.
      if (!axis.keys().contains(axis.defaultValue())
          || new HashSet<>(axis.keys()).size() != axis.keys().size()) {
        throw new IllegalArgumentException("ambiguous Warp keys or missing exact default");
      }
      defaults.put(axis.parameterGuid(), axis.defaultValue());
    }
    // Finds the default cell by that tuple, e.g. axes P with default 0 and Q with default 1 select
    // the cell at {P=0, Q=1}.
    WarpAuthoringSnapshot.Cell base = cells.get(defaults);
    if (base == null) {
      throw new IllegalArgumentException("missing exact default Warp cell");
    }
    // The default cell's form must not also back another cell.
    if (before.cells().stream()
            .filter(cell -> cell.formGuid().equals(base.formGuid()))
            .count()
        != 1) {
      throw new IllegalArgumentException("shared default Warp form");
    }
    Set<String> editable = independentNonDefault(before);
    HashMap<String, List<Point2>> result = new HashMap<>();
    for (WarpKeyformPositions edit : List.copyOf(edits)) {
      WarpAuthoringSnapshot.Cell cell = cells.get(tuple(edit.coordinates()));
      // Each edit must hit an existing cell, name that cell's form, target an editable form, carry
      // (rows+1)*(columns+1) points (9 for a 2x2 grid) and not repeat a form guid already in the
      // batch.
      if (cell == null
          || !cell.formGuid().equals(edit.formGuid())
          || !editable.contains(edit.formGuid())
          || edit.controlPoints().size()
              != (before.rows() + 1L) * (before.columns() + 1L)
          || result.putIfAbsent(edit.formGuid(), edit.controlPoints()) != null) {
        throw new IllegalArgumentException("missing/shared/default/mismatched Warp batch target");
      }
    }
    return Map.copyOf(result);
  }

  /**
   * Counts cells per form guid, drops the default cell's form and keeps the guids counted once.
   * Example: the default cell uses A, one cell uses B, two cells use C; the result is {B}.
   */
  private static Set<String> independentNonDefault(WarpAuthoringSnapshot snapshot) {
    HashMap<String, Integer> references = new HashMap<>();
    HashMap<String, Float> defaults = new HashMap<>();
    for (WarpAuthoringSnapshot.Axis axis : snapshot.axes()) {
      defaults.put(axis.parameterGuid(), axis.defaultValue());
    }
    for (WarpAuthoringSnapshot.Cell cell : snapshot.cells()) {
      references.merge(cell.formGuid(), 1, Integer::sum);
    }
    for (WarpAuthoringSnapshot.Cell cell : snapshot.cells()) {
      if (tuple(cell.coordinates()).equals(defaults)) references.remove(cell.formGuid());
    }
    return references.entrySet().stream()
        .filter(entry -> entry.getValue() == 1)
        .map(Map.Entry::getKey)
        .collect(Collectors.toSet());
  }

  /**
   * Turns coordinates into a map from parameter guid to value so tuples compare regardless of
   * coordinate order; a repeated guid throws IllegalArgumentException.
   */
  private static Map<String, Float> tuple(List<WarpAuthoringSnapshot.Coordinate> coordinates) {
    HashMap<String, Float> values = new HashMap<>();
    for (WarpAuthoringSnapshot.Coordinate coordinate : coordinates) {
      if (values.putIfAbsent(coordinate.parameterGuid(), coordinate.value()) != null) {
        throw new IllegalArgumentException("duplicate Warp coordinate dimension");
      }
    }
    return Map.copyOf(values);
  }

  /**
   * Maps keyform guid to native form object; a non-list keyform result, a non-string guid or a
   * repeated guid is reported as stale.
   */
  private static Map<String, Object> forms(VerifiedMemberResolver resolver, Object source) {
    Object raw = resolver.invoke("cubism.editor-model.warp-source.keyforms", source);
    if (!(raw instanceof List<?> list)) {
      throw stale();
    }
    HashMap<String, Object> result = new HashMap<>();
    for (Object form : list) {
      Object value =
          resolver.invoke(
              "cubism.editor-model.form-guid.value",
              resolver.invoke("cubism.editor-history.semantic.form.guid", form));
      if (!(value instanceof String guid) || result.putIfAbsent(guid, form) != null) {
        throw stale();
      }
    }
    return result;
  }

  /**
   * Flattens points into interleaved x,y floats, the layout points() reads back: two points become
   * {x0, y0, x1, y1}.
   */
  private static void set(VerifiedMemberResolver resolver, Object form, List<Point2> points) {
    float[] values = new float[points.size() * 2];
    for (int i = 0; i < points.size(); i++) {
      values[i * 2] = points.get(i).x();
      values[i * 2 + 1] = points.get(i).y();
    }
    resolver.invoke("cubism.editor-model.warp-form.set-positions", form, (Object) values);
  }

  /**
   * Compares everything except control point values; forms are compared only by guid order, so
   * undo can proceed after the edited forms' points changed.
   */
  private static boolean sameLayout(WarpAuthoringSnapshot a, WarpAuthoringSnapshot b) {
    return a.deformerId().equals(b.deformerId())
        && a.sourceGuid().equals(b.sourceGuid())
        && a.rows() == b.rows()
        && a.columns() == b.columns()
        && a.quadTransform() == b.quadTransform()
        && a.axes().equals(b.axes())
        && a.cells().equals(b.cells())
        && a.forms().stream()
            .map(WarpAuthoringSnapshot.Form::formGuid)
            .toList()
            .equals(b.forms().stream().map(WarpAuthoringSnapshot.Form::formGuid).toList());
  }

  /**
   * Builds the shared staleness exception for callers to throw.
   */
  private static IllegalStateException stale() {
    return new IllegalStateException("stored Warp source/form/layout changed");
  }
}
