/*
 * Edits and reads host mesh objects entirely through reflection, finding methods by name, arity
 * and parameter types instead of compile-time types. The main path, addGeometricPointsAndEdges,
 * opens an undo group and removes existing non-locked edges that a new edge would cross. It then
 * adds the points, then the inner edges between them, refreshes the mesh caches and commits the
 * group, cancelling it if a non-fatal failure occurs. Edge kinds map to host enum constants in
 * both directions: BORDER to LOCKED and INNER to NORMAL. Several helper steps are best-effort and
 * swallow non-fatal throwables, while FatalErrors.rethrowIfFatal lets fatal ones escape.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.core.reflect.MethodHandleCache;
import dev.calnolix.core.reflect.ReflectAccess;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.sdk.cubism.mesh.MeshEdgeKind;
import dev.calnolix.sdk.cubism.mesh.MeshEdgeRef;
import dev.calnolix.sdk.cubism.mesh.MeshPointRef;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Host-mesh geometry operations (point add/move, edge add/remove, snapshots).
 */
final class NativeMeshMirrorGeometryOps {

   /**
    * True only when the mesh class exposes a four-argument addPoint overload of the shape
    * addPointMethod accepts; no host call is made.
    */
   static boolean canAddPoint(Object mesh) {
      return addPointMethod(mesh) != null;
   }

   /**
    * Adds a point of the host type named NORMAL; see the four-argument form for how the returned
    * index is obtained.
    */
   static int addPoint(Object mesh, float x, float y) throws ReflectiveOperationException {
      return addPoint(mesh, x, y, "NORMAL");
   }

   /**
    * The point type is resolved from the third parameter of the overload that was found, so
    * pointTypeName must name a constant of that host enum or NoSuchFieldException is thrown. The
    * host call receives -1L as its last argument and its result is narrowed to int. A non-numeric
    * result yields -1, which addGeometricPointsAndEdges treats as failure.
    */
   static int addPoint(Object mesh, float x, float y, String pointTypeName)
         throws ReflectiveOperationException {
      Method method = addPointMethod(mesh);
      if (method == null) {
         throw new NoSuchMethodException("mesh point addition");
      }
      Object type = NativeMeshMirrorReflectionOps.enumConstant(method.getParameterTypes()[2],
            pointTypeName);
      if (type == null) {
         throw new NoSuchFieldException(pointTypeName + " point type");
      }
      Object result = method.invoke(mesh, x, y, type, -1L);
      return result instanceof Number number ? number.intValue() : -1;
   }

   /**
    * Builds a ring of edges that joins each point to the next and the last point back to the
    * first, then delegates. Example: six floats give three points and edgePairs [0,1, 1,2, 2,0].
    */
   static List<Integer> addClosedLoopPointsAndEdges(
         Object editMode, Object editableMesh, Object completePack, String label, float[] pointsXY)
         throws ReflectiveOperationException {
      // An even length of at least six guarantees three whole XY pairs; the coordinate values
      // themselves are not range-checked here.
      if (pointsXY == null || pointsXY.length < 6 || (pointsXY.length & 1) != 0) {
         throw new IllegalArgumentException(
               "closed loop requires at least three finite XY point pairs");
      }
      int count = pointsXY.length / 2;
      int[] edgePairs = new int[count * 2];
      for (int i = 0; i < count; i++) {
         edgePairs[i * 2] = i;
         edgePairs[i * 2 + 1] = (i + 1) % count;
      }
      return addGeometricPointsAndEdges(editMode, editableMesh, completePack, label, pointsXY, edgePairs);
   }

   /**
    * pointsXY holds x,y pairs in order, and edgePairs holds indices into those pairs, two per
    * edge. Returns the host point ids in the same order as the input pairs, as an unmodifiable
    * copy.
    */
   static List<Integer> addGeometricPointsAndEdges(
         Object editMode, Object editableMesh, Object completePack, String label,
         float[] pointsXY, int[] edgePairs) throws ReflectiveOperationException {
      if (editableMesh == null || pointsXY == null || pointsXY.length < 6
            || (pointsXY.length & 1) != 0) {
         throw new IllegalArgumentException(
               "geometric layout requires at least three finite XY point pairs");
      }
      // Edge pairs may be empty, which adds points only; out-of-range and self-referencing pairs
      // are skipped later rather than rejected here.
      if (edgePairs == null || (edgePairs.length & 1) != 0) {
         throw new IllegalArgumentException("geometric layout edge pairs must have even length");
      }
      // This is checked before any undo group is opened, so a mesh without the method fails
      // without leaving a group to cancel.
      if (!canAddPoint(editableMesh)) {
         throw new NoSuchMethodException("mesh point addition");
      }
      // ownsGroup and activeGroup record which object opened the undo group, so the commit on
      // success and the cancel in the catch block both target that same object.
      boolean ownsGroup = false;
      Object activeGroup = null;
      try {
         // The bridge's active action pack is preferred; the complete pack is consulted only when
         // the bridge has none.
         Object owner = NativeMeshMirrorBridge.activeMeshActionPack();
         if (owner == null && completePack != null) {
            owner = resolveActionPackFromCompletePack(completePack, editMode);
         }
         // A pack is used only if it owns this edit mode, and its group snapshots the meshes it
         // tracks before any change is made.
         if (owner != null && NativeMeshMirrorBridge.actionPackOwnsEditMode(owner, editMode)) {
            Object g = NativeMeshMirrorBridge.beginUndoGroup(owner, label);
            if (g != null) {
               activeGroup = owner;
               ownsGroup = true;
               NativeMeshMirrorBridge.snapshotMeshesForUndo(owner, label, g);
            }
         }
         // Falls back to grouping on the edit mode itself when no owning action pack opened a
         // group. If neither returns a group, the edits run without one and nothing is committed
         // or cancelled.
         if (!ownsGroup && editMode != null) {
            Object g = NativeMeshMirrorBridge.beginUndoGroup(editMode, label);
            if (g != null) {
               activeGroup = editMode;
               ownsGroup = true;
               snapshotMeshOnEditMode(editMode, editableMesh, label, g);
            }
         }
         int count = pointsXY.length / 2;
         // Runs before the new points exist, testing the new edges against the mesh's current
         // positions so that crossing old edges are dropped first.
         removeCrossingInnerEdges(editableMesh, pointsXY, edgePairs);
         try {
            // A failure to clear the automatic triangulation is tolerated; only fatal throwables
            // propagate.
            NativeMeshMirrorReflectionOps.call(editableMesh, "clearAutoTriangulation",
                  NativeMeshMirrorReflectionOps.NO_PARAMS);
         } catch (Throwable ignored) {
            FatalErrors.rethrowIfFatal(ignored);
         }
         List<Integer> addedIds = new ArrayList<>(count);
         for (int i = 0; i < count; i++) {
            // Host ids are stored in input order, so index i of addedIds maps input pair i to its
            // host id for the edge loop below.
            int id = addPoint(editableMesh, pointsXY[i * 2], pointsXY[i * 2 + 1]);
            if (id < 0) {
               throw new IllegalStateException("host did not return a valid point index");
            }
            addedIds.add(id);
         }
         for (int k = 0; k + 1 < edgePairs.length; k += 2) {
            int u = edgePairs[k];
            int v = edgePairs[k + 1];
            // Invalid pairs are skipped silently; with three points, for example, the pair (1,3)
            // or (2,2) adds nothing.
            if (u < 0 || u >= count || v < 0 || v >= count || u == v) {
               continue;
            }
            int idU = addedIds.get(u);
            int idV = addedIds.get(v);
            // Skips an edge when the host returned the same id for two different input points,
            // which would otherwise produce a zero-length edge.
            if (idU == idV) {
               continue;
            }
            MeshEdgeRef edge = new MeshEdgeRef(idU, idV, MeshEdgeKind.INNER);
            // An edge is added only when a matching host overload exists. addEdge still throws if
            // the host's edge count does not grow by exactly one, which aborts the whole operation
            // and cancels the group.
            if (canAddEdge(editableMesh, edge)) {
               addEdge(editableMesh, edge);
            }
         }
         refreshTriangulationAndCaches(editMode, editableMesh);
         // Clearing ownsGroup after the commit keeps the catch block from cancelling a group that
         // has already been committed.
         if (ownsGroup && activeGroup != null) {
            NativeMeshMirrorBridge.commitUndoGroup(activeGroup);
            ownsGroup = false;
         }
         // Runs after the commit and resets the host tool-mode field; see
         // disarmNativePointAddPreview.
         disarmNativePointAddPreview(editableMesh.getClass().getClassLoader());
         if (completePack != null) {
            try {
               // Repaint failures are ignored because the mesh change has already been committed.
               NativeMeshMirrorReflectionOps.invoke(completePack, "repaintCanvas", true);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
         }
         return List.copyOf(addedIds);
      } catch (ReflectiveOperationException | RuntimeException | Error t) {
         // Fatal errors escape at once without cancelling. Other failures cancel the open group
         // and are then rethrown unchanged.
         FatalErrors.rethrowIfFatal(t);
         if (ownsGroup && activeGroup != null) {
            try {
               NativeMeshMirrorBridge.cancelUndoGroup(activeGroup);
            } catch (Throwable ignored) {
               FatalErrors.rethrowIfFatal(ignored);
            }
         }
         throw t;
      }
   }

   /**
    * Takes a snapshot only when the mesh's runtime class has the exact name checked below; any
    * other mesh class gets a group but no snapshot.
    */
   private static void snapshotMeshOnEditMode(Object editMode, Object editableMesh,
         String label, Object group) throws ReflectiveOperationException {
      if (!"com.live2d.graphics3d.editableMesh.GEditableMesh2".equals(
            editableMesh.getClass().getName())) {
         return;
      }
      PopupMeshUndoContract.snapshotMeshes(editMode.getClass().getClassLoader(), label, group,
            List.of(editableMesh));
   }

   /**
    * Reads the view context's last action pack. If that pack does not own the edit mode, it asks
    * PopupMeshUndoContract.refresh for a replacement and checks once more. Returns null when there
    * is no context, when neither candidate owns the edit mode, or when any reflective or runtime
    * failure occurs.
    */
   private static Object resolveActionPackFromCompletePack(Object completePack, Object editMode) {
      try {
         Object viewContext = NativeMeshMirrorReflectionOps.property(completePack, "currentViewContext");
         if (viewContext == null) {
            return null;
         }
         Object last;
         last = NativeMeshMirrorReflectionOps.invoke(viewContext, "getLastActionPack");
         if (NativeMeshMirrorBridge.actionPackOwnsEditMode(last, editMode)) {
            return last;
         }
         last = PopupMeshUndoContract.refresh(viewContext, last);
         return NativeMeshMirrorBridge.actionPackOwnsEditMode(last, editMode) ? last : null;
      } catch (ReflectiveOperationException | RuntimeException ignored) {
         return null;
      }
   }

   /**
    * Sets a static enum field on the host's manual mesh-edit tool-mode class to its ARROW
    * constant. The class is loaded through the given loader without being initialised.
    */
   static void disarmNativePointAddPreview(ClassLoader loader) {
      if (loader == null) {
         return;
      }
      try {
         Class<?> toolModeClass = Class.forName(
               "com.live2d.cubism.view.palette.tool.toolMode.meshEditor.ToolMode_MeshEdit_Manual",
               false, loader);
         Field f = null;
         try {
            // When the named field is absent, the first static enum-typed declared field is used
            // instead. Reflection does not guarantee the order of declared fields, so which field
            // is chosen depends on the host class.
            f = toolModeClass.getDeclaredField("currentMeshEditSubTool");
         } catch (NoSuchFieldException missing) {
            for (Field cand : toolModeClass.getDeclaredFields()) {
               if (!Modifier.isStatic(cand.getModifiers())) {
                  continue;
               }
               if (cand.getType().isEnum()) {
                  f = cand;
                  break;
               }
            }
         }
         if (f == null) {
            return;
         }
         ReflectAccess.open(f);
         Class<?> subToolEnum = f.getType();
         // If neither constant exists, the field is left unchanged; every failure except a fatal
         // one is swallowed.
         Object arrow = NativeMeshMirrorReflectionOps.enumConstant(subToolEnum, "ARROW");
         if (arrow == null) {
            arrow = NativeMeshMirrorReflectionOps.enumConstant(subToolEnum, "a");
         }
         if (arrow != null) {
            f.set(null, arrow);
         }
      } catch (Throwable ignored) {
         FatalErrors.rethrowIfFatal(ignored);
      }
   }

   /**
    * Removes existing edges, except LOCKED ones, that properly cross any proposed new edge. Old
    * edges use the host's current positions and new edges use pointsXY. With fewer than two
    * existing points no edge can be tested, so the method returns early.
    */
   private static void removeCrossingInnerEdges(
         Object editableMesh, float[] pointsXY, int[] edgePairs) {
      try {
         Object rawPositions = NativeMeshMirrorReflectionOps.call(editableMesh, "getGlPositions",
               NativeMeshMirrorReflectionOps.NO_PARAMS);
         if (!(rawPositions instanceof float[] existingXY) || existingXY.length < 4) {
            return;
         }
         int pointCount = existingXY.length / 2;
         int newPointCount = pointsXY.length / 2;
         // Matching edges are gathered first and removed after the scan, so the host edge
         // collection is not changed while it is being iterated.
         List<int[]> toRemove = new ArrayList<>();
         for (Object edge : NativeMeshMirrorReflectionOps.edges(editableMesh)) {
            Object typeObj = NativeMeshMirrorReflectionOps.call(edge, "getType",
                  NativeMeshMirrorReflectionOps.NO_PARAMS);
            if (typeObj instanceof Enum<?> e && "LOCKED".equals(e.name())) {
               continue;
            }
            Object oi1 = NativeMeshMirrorReflectionOps.call(edge, "getIndex1",
                  NativeMeshMirrorReflectionOps.NO_PARAMS);
            Object oi2 = NativeMeshMirrorReflectionOps.call(edge, "getIndex2",
                  NativeMeshMirrorReflectionOps.NO_PARAMS);
            if (!(oi1 instanceof Number n1) || !(oi2 instanceof Number n2)) {
               continue;
            }
            int idx1 = n1.intValue();
            int idx2 = n2.intValue();
            // Host indices outside the position array are skipped rather than read, since reading
            // them would throw ArrayIndexOutOfBoundsException.
            if (idx1 < 0 || idx1 >= pointCount || idx2 < 0 || idx2 >= pointCount) {
               continue;
            }
            float p1x = existingXY[idx1 * 2];
            float p1y = existingXY[idx1 * 2 + 1];
            float p2x = existingXY[idx2 * 2];
            float p2y = existingXY[idx2 * 2 + 1];
            boolean crosses = false;
            for (int k = 0; k + 1 < edgePairs.length; k += 2) {
               int u = edgePairs[k];
               int v = edgePairs[k + 1];
               // Unlike the later edge loop, this loop also tests a pair with u equal to v. Its
               // zero length makes both cross values against it zero, so it never counts as an
               // intersection.
               if (u < 0 || u >= newPointCount || v < 0 || v >= newPointCount) {
                  continue;
               }
               float q1x = pointsXY[u * 2];
               float q1y = pointsXY[u * 2 + 1];
               float q2x = pointsXY[v * 2];
               float q2y = pointsXY[v * 2 + 1];
               if (segmentsIntersect(p1x, p1y, p2x, p2y, q1x, q1y, q2x, q2y)) {
                  crosses = true;
                  break;
               }
            }
            if (crosses) {
               toRemove.add(new int[]{idx1, idx2});
            }
         }
         if (toRemove.isEmpty()) {
            return;
         }
         // Removal uses the host's declared removeEdge(int, int) with endpoint indices. If that
         // method is absent nothing is removed, and a failure on one pair does not stop the
         // remaining pairs.
         Method removeEdge = NativeMeshMirrorReflectionOps.declaredMethod(editableMesh.getClass(),
               "removeEdge", int.class, int.class);
         if (removeEdge == null) {
            return;
         }
         for (int[] pair : toRemove) {
            try {
               removeEdge.invoke(editableMesh, pair[0], pair[1]);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
         }
      } catch (Throwable ignored) {
         FatalErrors.rethrowIfFatal(ignored);
      }
   }

   /**
    * Tests for a proper crossing: each segment's endpoints must lie strictly on opposite sides of
    * the other segment's line. Touching segments, shared endpoints and collinear overlap give a
    * zero cross value and return false. Example: (0,0)-(2,2) against (0,2)-(2,0) gives d1=-4,
    * d2=4, d3=4 and d4=-4, so the result is true.
    */
   static boolean segmentsIntersect(float ax, float ay, float bx, float by,
         float cx, float cy, float dx, float dy) {
      float d1 = cross(cx, cy, dx, dy, ax, ay);
      float d2 = cross(cx, cy, dx, dy, bx, by);
      float d3 = cross(ax, ay, bx, by, cx, cy);
      float d4 = cross(ax, ay, bx, by, dx, dy);
      return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) &&
             ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
   }

   /**
    * Returns the z component of (b - a) x (c - a). It is positive when c lies left of the directed
    * line from a to b, negative when c lies to the right, and zero when c is on the line.
    */
   private static float cross(float ax, float ay, float bx, float by, float cx, float cy) {
      return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
   }

   /**
    * Calls host methods whose results are discarded, so only their side effects on the mesh matter
    * here; all failures except fatal ones are swallowed.
    */
   private static void refreshTriangulationAndCaches(Object editMode, Object editableMesh) {
      try {
         NativeMeshMirrorReflectionOps.call(editableMesh, "setUpdated", NativeMeshMirrorReflectionOps.NO_PARAMS);
         NativeMeshMirrorReflectionOps.call(editableMesh, "getGlPositions", NativeMeshMirrorReflectionOps.NO_PARAMS);
         Class<?> meshClass = editableMesh.getClass();
         // Invokes only the first static five-argument overload found, passing the mesh as its
         // first argument; non-static overloads are skipped.
         for (Method getGlIndicesDefault : MethodHandleCache.overloads(meshClass, "getGlIndices$default", 5)) {
            if (!Modifier.isStatic(getGlIndicesDefault.getModifiers())) {
               continue;
            }
            getGlIndicesDefault.invoke(null, editableMesh, null, false, 3, null);
            break;
         }
         NativeMeshMirrorReflectionOps.call(editableMesh, "getLockedEdges", NativeMeshMirrorReflectionOps.NO_PARAMS);
         NativeMeshMirrorReflectionOps.call(editableMesh, "getNormalEdges", NativeMeshMirrorReflectionOps.NO_PARAMS);
         NativeMeshMirrorReflectionOps.call(editableMesh, "getUserTriangulationEdges", NativeMeshMirrorReflectionOps.NO_PARAMS);
         NativeMeshMirrorReflectionOps.call(editableMesh, "getAutoTriangulationEdges", NativeMeshMirrorReflectionOps.NO_PARAMS);
         // Passing null for the complete pack limits this call to marking the bounding box dirty;
         // the caller repaints separately.
         markSelectionBoundingBoxDirty(editMode, null);
      } catch (Throwable ignored) {
         FatalErrors.rethrowIfFatal(ignored);
      }
   }

   /**
    * Marks the selector's bounding box dirty when the edit mode, its selector and the bounding box
    * are all present, then repaints if a complete pack is given. Both steps are best-effort.
    */
   static void markSelectionBoundingBoxDirty(Object editMode, Object completePack) {
      try {
         Object dirtyTargetOwner = editMode;
         if (dirtyTargetOwner != null) {
            Object selector = NativeMeshMirrorReflectionOps.call(dirtyTargetOwner, "getSelector",
                  NativeMeshMirrorReflectionOps.NO_PARAMS);
            Object boundingBox = selector == null ? null : NativeMeshMirrorReflectionOps.call(selector, "getBoundingBox",
                  NativeMeshMirrorReflectionOps.NO_PARAMS);
            if (boundingBox != null) {
               NativeMeshMirrorReflectionOps.call(boundingBox, "setDirty", NativeMeshMirrorReflectionOps.NO_PARAMS);
            }
         }
         if (completePack != null) {
            NativeMeshMirrorReflectionOps.invoke(completePack, "repaintCanvas", true);
         }
      } catch (Throwable ignored) {
         FatalErrors.rethrowIfFatal(ignored);
      }
   }

   /**
    * Picks the first four-parameter addPoint overload shaped (float, float, enum, long); its enum
    * parameter type is later used to resolve the point type name.
    */
   private static Method addPointMethod(Object mesh) {
      for (Method method : MethodHandleCache.overloads(mesh.getClass(), "addPoint", 4)) {
         Class<?>[] parameters = method.getParameterTypes();
         if (parameters[0] == float.class && parameters[1] == float.class
               && parameters[3] == long.class && parameters[2].isEnum()) {
            return method;
         }
      }
      return null;
   }

   /**
    * Reports whether movePoint could succeed. The point must expose a position, a move method that
    * accepts that position's type, and a constructor for the vector parameter. Nothing is moved.
    */
   static boolean canMovePoint(Object point) throws ReflectiveOperationException {
      Object current = NativeMeshMirrorReflectionOps.call(point, "getPos", NativeMeshMirrorReflectionOps.NO_PARAMS);
      if (current == null) {
         return false;
      }
      Method move = NativeMeshMirrorReflectionOps.movePointMethod(point.getClass(), current.getClass());
      return move != null && NativeMeshMirrorReflectionOps.vectorConstructor(move.getParameterTypes()[0]) != null;
   }

   /**
    * Builds a new host vector from x and y with the constructor found, then passes it with 1.0f to
    * the move method. Each missing piece raises NoSuchMethodException before any change is made.
    */
   static void movePoint(Object point, float x, float y) throws ReflectiveOperationException {
      Object current = NativeMeshMirrorReflectionOps.call(point, "getPos", NativeMeshMirrorReflectionOps.NO_PARAMS);
      if (current == null) {
         throw new NoSuchMethodException("mesh point position");
      }
      Method move = NativeMeshMirrorReflectionOps.movePointMethod(point.getClass(), current.getClass());
      if (move == null) {
         throw new NoSuchMethodException("mesh point movement");
      }
      Constructor<?> vector = NativeMeshMirrorReflectionOps.vectorConstructor(move.getParameterTypes()[0]);
      if (vector == null) {
         throw new NoSuchMethodException("mesh point vector construction");
      }
      move.invoke(point, vector.newInstance(x, y), 1.0f);
   }

   static boolean canAddEdge(Object mesh, MeshEdgeRef edge) {
      return addEdgeMethod(mesh, edge) != null;
   }

   /**
    * Compares the edge count before and after the call, so a host call that adds no edge is
    * reported as an IllegalStateException. If getEdges yields no Collection, both counts are -1
    * and the check also fails.
    */
   static void addEdge(Object mesh, MeshEdgeRef edge) throws ReflectiveOperationException {
      Method method = addEdgeMethod(mesh, edge);
      if (method == null) {
         throw new NoSuchMethodException("mesh edge addition");
      }
      Object type = edgeType(method, edge);
      int before = edgeCount(mesh);
      method.invoke(mesh, edge.startPointId(), edge.endPointId(), type, false, false);
      if (edgeCount(mesh) != before + 1) {
         throw new IllegalStateException("host added no edge");
      }
   }

   /**
    * UNKNOWN edges never match. Otherwise the first five-parameter addEdge shaped (int, int, enum,
    * boolean, boolean) whose enum has the mapped constant is chosen.
    */
   private static Method addEdgeMethod(Object mesh, MeshEdgeRef edge) {
      if (edge.kind() == MeshEdgeKind.UNKNOWN) {
         return null;
      }
      for (Method method : MethodHandleCache.overloads(mesh.getClass(), "addEdge", 5)) {
         Class<?>[] parameters = method.getParameterTypes();
         if (parameters[0] == int.class && parameters[1] == int.class
               && parameters[3] == boolean.class && parameters[4] == boolean.class
               && edgeType(method, edge) != null) {
            return method;
         }
      }
      return null;
   }

   /**
    * Maps BORDER to the host constant LOCKED and INNER to NORMAL; collectSnapshot applies the
    * reverse mapping. Returns null when the host enum lacks the constant.
    */
   @SuppressWarnings({"unchecked", "rawtypes"})
   private static Object edgeType(Method method, MeshEdgeRef edge) {
      Class enumClass = method.getParameterTypes()[2];
      String typeName = switch (edge.kind()) {
         case BORDER -> "LOCKED";
         case INNER -> "NORMAL";
         case UNKNOWN -> "";
      };
      return NativeMeshMirrorReflectionOps.enumConstant(enumClass, typeName);
   }

   /**
    * Returns -1 when getEdges does not yield a Collection, which makes addEdge's count check fail.
    */
   private static int edgeCount(Object mesh) throws ReflectiveOperationException {
      Object value = NativeMeshMirrorReflectionOps.call(mesh, "getEdges", NativeMeshMirrorReflectionOps.NO_PARAMS);
      return value instanceof Collection<?> edges ? edges.size() : -1;
   }

   /**
    * Appends to the caller's lists without clearing them. Points with a negative id, a null
    * position or non-numeric coordinates are skipped. Edges with non-numeric or equal endpoints
    * are skipped, and a host type other than LOCKED or NORMAL is recorded as UNKNOWN.
    */
   static void collectSnapshot(
         Object mesh, List<MeshPointRef> points, List<MeshEdgeRef> edges)
         throws ReflectiveOperationException {
      for (Object point : NativeMeshMirrorReflectionOps.points(mesh)) {
         int id = NativeMeshMirrorReflectionOps.pointId(point);
         if (id < 0) {
            continue;
         }
         Object position = NativeMeshMirrorReflectionOps.call(
               point, "getPos", NativeMeshMirrorReflectionOps.NO_PARAMS);
         Object x = position == null
               ? null
               : NativeMeshMirrorReflectionOps.call(position, "getX", NativeMeshMirrorReflectionOps.NO_PARAMS);
         Object y = position == null
               ? null
               : NativeMeshMirrorReflectionOps.call(position, "getY", NativeMeshMirrorReflectionOps.NO_PARAMS);
         if (x instanceof Number px && y instanceof Number py) {
            points.add(new MeshPointRef(id, px.floatValue(), py.floatValue()));
         }
      }
      Object hostEdges = NativeMeshMirrorReflectionOps.call(
            mesh, "getEdges", NativeMeshMirrorReflectionOps.NO_PARAMS);
      // When the getEdges result is not iterable, the snapshot holds points only.
      if (!(hostEdges instanceof Iterable<?> edgeIterable)) {
         return;
      }
      for (Object edge : edgeIterable) {
         Object first = NativeMeshMirrorReflectionOps.call(
               edge, "getIndex1", NativeMeshMirrorReflectionOps.NO_PARAMS);
         Object second = NativeMeshMirrorReflectionOps.call(
               edge, "getIndex2", NativeMeshMirrorReflectionOps.NO_PARAMS);
         if (first instanceof Number firstId && second instanceof Number secondId
               && firstId.intValue() != secondId.intValue()) {
            Object type = NativeMeshMirrorReflectionOps.call(
                  edge, "getType", NativeMeshMirrorReflectionOps.NO_PARAMS);
            final MeshEdgeKind kind;
            if (type instanceof Enum<?> typeEnum) {
               kind = switch (typeEnum.name()) {
                  case "LOCKED" -> MeshEdgeKind.BORDER;
                  case "NORMAL" -> MeshEdgeKind.INNER;
                  default -> MeshEdgeKind.UNKNOWN;
               };
            } else {
               kind = MeshEdgeKind.UNKNOWN;
            }
            edges.add(new MeshEdgeRef(firstId.intValue(), secondId.intValue(), kind));
         }
      }
   }

   /**
    * Counts host edges whose endpoints, ordered low to high, equal a reference's start and end, so
    * a reference must store the smaller id first to match. For example, host edge (5,2) matches
    * reference (2,5) but not (5,2). Each host edge counts at most once, and the method returns 0
    * when getEdges is not iterable.
    */
   static int countLiveEdges(Object mesh, List<MeshEdgeRef> refs)
         throws ReflectiveOperationException {
      Object hostEdges = NativeMeshMirrorReflectionOps.call(mesh, "getEdges", NativeMeshMirrorReflectionOps.NO_PARAMS);
      if (!(hostEdges instanceof Iterable<?> edges)) {
         return 0;
      }
      int count = 0;
      for (Object candidate : edges) {
         Object first = NativeMeshMirrorReflectionOps.call(candidate, "getIndex1", NativeMeshMirrorReflectionOps.NO_PARAMS);
         Object second = NativeMeshMirrorReflectionOps.call(candidate, "getIndex2", NativeMeshMirrorReflectionOps.NO_PARAMS);
         if (!(first instanceof Number left) || !(second instanceof Number right)) {
            continue;
         }
         int min = Math.min(left.intValue(), right.intValue());
         int max = Math.max(left.intValue(), right.intValue());
         for (MeshEdgeRef reference : refs) {
            if (reference.startPointId() == min && reference.endPointId() == max) {
               count++;
               break;
            }
         }
      }
      return count;
   }

   /**
    * Collects the host edge objects that match the references, using the same matching as
    * countLiveEdges, and hands them to the handler in one call. The returned undo value is
    * attached to groupUndo through plusAssign. Returns the number of edges passed, or 0 when
    * nothing matched or the handler, its method, the attachment method or the returned undo value
    * is missing.
    */
   static int removeEdgesInto(Object mesh, List<MeshEdgeRef> refs, Object groupUndo)
         throws ReflectiveOperationException {
      Object hostEdges = NativeMeshMirrorReflectionOps.call(mesh, "getEdges", NativeMeshMirrorReflectionOps.NO_PARAMS);
      if (!(hostEdges instanceof Iterable<?> edges)) {
         return 0;
      }
      List<Object> live = new ArrayList<>();
      for (Object candidate : edges) {
         Object first = NativeMeshMirrorReflectionOps.call(candidate, "getIndex1", NativeMeshMirrorReflectionOps.NO_PARAMS);
         Object second = NativeMeshMirrorReflectionOps.call(candidate, "getIndex2", NativeMeshMirrorReflectionOps.NO_PARAMS);
         if (!(first instanceof Number left) || !(second instanceof Number right)) {
            continue;
         }
         int min = Math.min(left.intValue(), right.intValue());
         int max = Math.max(left.intValue(), right.intValue());
         for (MeshEdgeRef reference : refs) {
            if (reference.startPointId() == min && reference.endPointId() == max) {
               // Keeps the list handed to the host free of repeated edge objects.
               if (!NativeMeshMirrorReflectionOps.containsSame(live, candidate)) {
                  live.add(candidate);
               }
               break;
            }
         }
      }
      if (live.isEmpty()) {
         return 0;
      }
      Object handler = NativeMeshMirrorReflectionOps.call(mesh, "getHandler", NativeMeshMirrorReflectionOps.NO_PARAMS);
      if (handler == null) {
         return 0;
      }
      Method remove = NativeMeshMirrorReflectionOps.declaredMethod(handler.getClass(), "a", List.class);
      // The attachment method is checked before the removal call, so this case returns without
      // changing the mesh.
      if (remove == null || !NativeMeshMirrorReflectionOps.hasUndoAttachmentMethod(groupUndo)) {
         return 0;
      }
      Object undo = remove.invoke(handler, live);
      if (undo == null) {
         return 0;
      }
      // plusAssign is looked up for the undo value's runtime class and then attaches that value to
      // groupUndo.
      Method plusAssign = NativeMeshMirrorReflectionOps.declaredMethod(groupUndo.getClass(), "plusAssign", undo.getClass());
      if (plusAssign == null) {
         throw new NoSuchMethodException("mesh edge undo attachment");
      }
      plusAssign.invoke(groupUndo, undo);
      return live.size();
   }
}
