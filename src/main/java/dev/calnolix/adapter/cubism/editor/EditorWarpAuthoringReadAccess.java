/*
 * Builds an immutable WarpAuthoringSnapshot of one stored Warp deformer by reading the editor's
 * native source object through VerifiedMemberResolver selectors. read must run on the Swing event
 * dispatch thread. It continues only when the reviewed generation is admitted and every read
 * capability is authorized. It reads the grid size and quad flag, then builds one axis per
 * keyform-grid binding. It then builds one form per native keyform with its control points, and
 * one cell for each grid row that uses that form's guid. Small helpers check each raw result and
 * turn it into an int, finite float, non-blank string or copied list, throwing
 * IllegalStateException otherwise.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorWarpAuthoringSelectorContract;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;

import javax.swing.SwingUtilities;

final class EditorWarpAuthoringReadAccess {
  /**
   * Resolves every selector key used below; held for the life of the reader and used by each read.
   */
  private final VerifiedMemberResolver resolver;

  EditorWarpAuthoringReadAccess(VerifiedMemberResolver resolver) { this.resolver=Objects.requireNonNull(resolver); }
  /**
   * Returns a snapshot or throws: IllegalStateException for the wrong thread or malformed native
   * data, UnsupportedOperationException when access is not authorized or morph targets exist, and
   * IllegalArgumentException when the size budget is exceeded.
   */
  WarpAuthoringSnapshot read(DeformerId id, Object source) {
    if(!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("stored Warp reads require Editor thread");
    if(!EditorReviewedGeneration.admits(resolver)) throw unavailable();
    // Authorization is checked per capability; a single refused capability fails the whole read
    // rather than yielding a partial snapshot.
    for(String capability:EditorWarpAuthoringSelectorContract.CAPABILITY_IDS) if(!resolver.authorizesFeature("adapter.editor-model.readwrite",capability,EditorWarpAuthoringSelectorContract.READ_ALIASES)) throw unavailable();
    String sourceGuid=text(resolver.invoke("cubism.editor-model.guid.value",resolver.invoke("cubism.editor-model.deformer-source.guid",source)));
    int rows=integer(resolver.invoke("cubism.editor-model.warp-source.row",source)), columns=integer(resolver.invoke("cubism.editor-model.warp-source.col",source));
    Object quadValue=resolver.invoke("cubism.editor-model.warp-source.quad-transform",source);
    // The quad flag must be a boxed Boolean; any other type, including null, counts as malformed.
    if(!(quadValue instanceof Boolean quad)) throw new IllegalStateException("invalid Warp quad flag");
    // Control points per form: a grid of rows by columns cells has (rows+1)*(columns+1) vertices,
    // computed in long so large ints cannot overflow; rows 3 and columns 4 give 20.
    long count=(rows+1L)*(columns+1L);
    List<?> nativeForms=list(resolver.invoke("cubism.editor-model.warp-source.keyforms",source));
    // The rows and columns tests come first so the division never sees a zero or negative count
    // (rows -1 would make count 0). Dividing the budget instead of multiplying keeps keyforms
    // times count within 20,000,000 without overflow: with count 20, up to 1,000,000 keyforms
    // pass.
    if(rows<1||columns<1||count>20_000_000L||nativeForms.size()>20_000_000L/count) throw new IllegalArgumentException("Warp stored control sample budget exceeded");
    Object morph=resolver.invoke("cubism.editor-model.parameter-controllable.morph-target-set",source);
    // A missing or empty morph target set is accepted; any morph target rejects the read.
    if(morph!=null&&!list(resolver.invoke("cubism.editor-model.morph-target-set.morph-targets",morph)).isEmpty()) throw new UnsupportedOperationException("morph-enabled Warp stored authoring is unavailable");
    Object grid=resolver.invoke("cubism.editor-model.parameter-controllable.keyform-grid",source);
    ArrayList<WarpAuthoringSnapshot.Axis> axes=new ArrayList<>();
    // Keyed by object identity so grid coordinates later resolve to the very binding object read
    // here, not to an equal-looking one.
    IdentityHashMap<Object,WarpAuthoringSnapshot.Axis> byBinding=new IdentityHashMap<>();
    for(Object binding:list(resolver.invoke("cubism.editor-model.keyform-grid.bindings",grid))){
      Object parameter=resolver.invoke("cubism.editor-history.semantic.keyform-binding.parameter",binding);
      ArrayList<Float> keys=new ArrayList<>();
      for(Object value:list(resolver.invoke("cubism.editor-model.keyform-binding.keys",binding))) keys.add(number(value));
      WarpAuthoringSnapshot.Axis axis=new WarpAuthoringSnapshot.Axis(text(resolver.invoke("cubism.editor-model.guid.value",resolver.invoke("cubism.editor-model.keyform-binding.parameter-guid",binding))),new ParameterId(text(resolver.invoke("cubism.editor-model.id.value",resolver.invoke("cubism.editor-model.keyform-binding.parameter-id",binding)))),number(resolver.invoke("cubism.editor-model.parameter-source.minimum",parameter)),number(resolver.invoke("cubism.editor-model.parameter-source.default",parameter)),number(resolver.invoke("cubism.editor-model.parameter-source.maximum",parameter)),keys);
      // The same binding object appearing twice in the grid is rejected; the throw discards the
      // partly built axes list.
      axes.add(axis); if(byBinding.put(binding,axis)!=null) throw new IllegalStateException("duplicate Warp grid binding");
    }
    ArrayList<WarpAuthoringSnapshot.Form> forms=new ArrayList<>(); ArrayList<WarpAuthoringSnapshot.Cell> cells=new ArrayList<>();
    // Each native keyform adds one Form, and each grid row referencing its guid adds a Cell, so a
    // form shared by several cells appears once in forms but several times in cells.
    for(Object form:nativeForms){
      Object guid=resolver.invoke("cubism.editor-history.semantic.form.guid",form); String value=text(resolver.invoke("cubism.editor-model.form-guid.value",guid));
      forms.add(new WarpAuthoringSnapshot.Form(value,points(resolver.invoke("cubism.editor-model.warp-form.positions",form),count)));
      for(Object row:list(resolver.invoke("cubism.editor-history.semantic.keyform-grid.forms-for-guid",grid,guid))){
        Object access=resolver.invoke("cubism.editor-history.semantic.keyform-on-grid.access-key",row);
        ArrayList<WarpAuthoringSnapshot.Coordinate> coordinates=new ArrayList<>();
        for(Object coordinate:list(resolver.invoke("cubism.editor-history.semantic.keyform-access-key.coordinates",access))){
          Object binding=resolver.invoke("cubism.editor-history.semantic.key-on-parameter.binding",coordinate);
          WarpAuthoringSnapshot.Axis axis=byBinding.get(binding);
          // Every coordinate must point at one of this grid's own bindings; the snapshot stores
          // the axis parameter guid, not the native binding.
          if(axis==null) throw new IllegalStateException("foreign Warp grid binding");
          coordinates.add(new WarpAuthoringSnapshot.Coordinate(axis.parameterGuid(),number(resolver.invoke("cubism.editor-history.semantic.key-on-parameter.value",coordinate))));
        }
        cells.add(new WarpAuthoringSnapshot.Cell(value,coordinates));
      }
    }
    return new WarpAuthoringSnapshot(id,sourceGuid,rows,columns,quad,axes,cells,forms);
  }
  private static List<Point2> points(Object raw,long count){
    // The stored positions must be a float[] holding exactly one x,y pair per control point; 20
    // points need length 40.
    if(!(raw instanceof float[] array)||array.length!=count*2L) throw new IllegalStateException("wrong Warp control size");
    ArrayList<Point2> result=new ArrayList<>(array.length/2);
    // Pairs are interleaved, so element 2i is x and element 2i+1 is y of point i.
    for(int i=0;i<array.length;i+=2) result.add(new Point2(array[i],array[i+1]));
    return List.copyOf(result);
  }
  /**
   * Only a boxed Integer passes; a Long or Short of the same value fails.
   */
  private static int integer(Object raw){ if(raw instanceof Integer value) return value; throw new IllegalStateException("Warp grid size is not an int"); }
  /**
   * Only a finite Float passes; a Double, NaN or infinity fails.
   */
  private static float number(Object raw){ if(raw instanceof Float value&&Float.isFinite(value)) return value; throw new IllegalStateException("Warp coordinate is not a finite float"); }
  /**
   * Identities must be non-blank strings; null or whitespace-only values fail.
   */
  private static String text(Object raw){ if(raw instanceof String value&&!value.isBlank()) return value; throw new IllegalStateException("missing Warp identity"); }
  /**
   * Copies into an unmodifiable list so later native changes do not alter what is iterated;
   * List.copyOf also throws NullPointerException on any null element.
   */
  private static List<?> list(Object raw){ if(raw instanceof List<?> value) return List.copyOf(value); throw new IllegalStateException("Warp collection is not a list"); }
  /**
   * Returns rather than throws so callers write throw unavailable() and the branch visibly ends
   * there.
   */
  private static UnsupportedOperationException unavailable(){ return new UnsupportedOperationException("verified stored Warp reads are unavailable"); }
}
