/*
 * Mirrors vertex edits of selected art meshes across a movable symmetry axis in the host editor's
 * modeling view, and draws the axis, its two handles and an angle label. input() reads mouse
 * events, hit-tests and drags the gizmo, and binds the per-model State to the thread in CURRENT;
 * beginTick() does the same binding for each action tick. move() and weight() are called from host
 * write paths on that thread: they find each vertex's mirror partner and write the reflected
 * change or weight to it. draw() keeps the selection and axis in sync each frame. Every host type
 * is reached by reflection through ClassValue caches of method handles, and APPLYING stops the
 * class from mirroring its own writes.
 */
package dev.calnolix.adapter.cubism.warpalt;

import dev.calnolix.core.reflect.MethodHandleCache;
import dev.calnolix.core.reflect.ReflectAccess;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mirrors ArtMesh vertex edits across a draggable symmetry axis in Cubism's
 * modeling view and draws the axis gizmo with its angle label.
 */
public final class NativeArtMeshSymmetryBridge {
	/**
	 * Fully qualified host class names, looked up with Class.forName without initialization
	 * against the class loader of the host object at hand. No host type is linked when this class
	 * loads.
	 */
	private static final String REF = "com.live2d.cubism.doc.model.drawable.artMesh.MeshPointRef";
	private static final String EX = "com.live2d.cubism.doc.model.drawable.artMesh.MeshPointRefEx";
	private static final String MODELING_VIEW_CLASS = "com.live2d.cubism.view.context.CEViewContext_ModelingView";
	private static final String MAIN_EDIT_MODE_CLASS = "com.live2d.cubism.doc.modeling.CModelingEditMode_Main";
	private static final String ARTMESH_SOURCE_CLASS = "com.live2d.cubism.doc.model.drawable.artMesh.CArtMeshSource";
	private static final String ART_MESH_FORM_CLASS = "com.live2d.cubism.doc.model.drawable.artMesh.CArtMeshForm";
	private static final String TRANSFORM_CLASS = "com.live2d.doc.selection.ITransformBetweenLocalAndCanvas";
	private static final String TRANSFORM_FIELD = "transformBetweenLocalAndCanvas";
	private static final String GVECTOR2_CLASS = "com.live2d.graphics3d.type.GVector2";
	private static final String CPOINT_CLASS = "com.live2d.type.CPoint";
	private static final String CCOLOR_CLASS = "com.live2d.type.CColor";
	private static final String CFONT_CLASS = "com.live2d.type.CFont";
	private static final String LAYER_ENUM_CLASS = "com.live2d.graphics3d.component.a.c$b";
	private static final String LAYER_BASE_CLASS = "com.live2d.graphics3d.component.a.c";
	/**
	 * Stack frames whose class name starts with this prefix mark the caller as a drag action,
	 * which is the only caller move() will mirror for.
	 */
	private static final String DRAG_ACTION_PACKAGE = "com.live2d.cubism.view.context.action.";
	/**
	 * Frames under this prefix are skipped during the stack walk, together with Thread and the EX
	 * point-reference class, so adapter and wrapper frames never decide the caller kind.
	 */
	private static final String HOST_ADAPTER_PACKAGE = "dev.calnolix.";
	private static final String THREAD_CLASS = "java.lang.Thread";

	/**
	 * Turns degrees into tenths before rounding, so the label only changes at the shown precision;
	 * for example 12.34° becomes 123 tenths and is shown as "12.3°".
	 */
	private static final double DEGREES_TO_TENTHS = 10.0;
	/**
	 * Each stroke is drawn twice, a wide dark pass and then a narrow light pass on top, giving a
	 * light line with a dark edge on any background.
	 */
	private static final float AXIS_LINE_DARK_WIDTH = 4.0f;
	private static final float AXIS_LINE_LIGHT_WIDTH = 1.5f;
	/**
	 * Drawer order values: the light pass of each piece gets the value one above its dark pass,
	 * the markers use the base and base plus one, and the label outline and fill come last.
	 */
	private static final int ORDER_AXIS_DARK = 90;
	private static final int ORDER_AXIS_LIGHT = 91;
	private static final int ORDER_MARKER_BASE = 92;
	private static final int ORDER_LABEL_OUTLINE = 97;
	private static final int ORDER_LABEL_FILL = 98;
	/**
	 * One size serves both the AWT font of the image label and the text height passed to the
	 * drawer fallback.
	 */
	private static final float LABEL_FONT_SIZE_PT = 20;
	private static final int LABEL_FONT_CTOR_SIZE = 18;
	/**
	 * The label's top-left corner sits this many screen pixels right of and below the rotation
	 * handle.
	 */
	private static final float LABEL_OFFSET_X = 15;
	private static final float LABEL_OFFSET_Y = 6;
	/**
	 * Size of the label image in pixels; text starts two pixels in with its baseline at 21, which
	 * leaves room for the one-pixel outline offsets on every side.
	 */
	private static final int LABEL_IMAGE_WIDTH = 112;
	private static final int LABEL_IMAGE_HEIGHT = 28;
	private static final int LABEL_DRAW_X = 2;
	private static final int LABEL_DRAW_BASELINE_Y = 21;
	private static final int DARK_R = 24;
	private static final int DARK_G = 24;
	private static final int DARK_B = 28;
	private static final int LIGHT_RGB = 255;
	/**
	 * pairing() throws for a mesh with more vertices than this; move() and weight() then log the
	 * failure once and let the host write go ahead unmirrored.
	 */
	private static final int MAX_MESH_VERTICES = 10_000;
	/**
	 * Screen-space pairing tolerance, turned into canvas units by dividing by the projection
	 * scale; at 2 screen pixels per canvas unit it allows 10 canvas units.
	 */
	private static final float SCREEN_PAIR_TOLERANCE_PX = 20;
	/**
	 * The rotation handle is tested before the pivot, so where their circles overlap a press grabs
	 * the handle.
	 */
	private static final float HANDLE_HIT_RADIUS_PX = 12;
	private static final float CENTER_HIT_RADIUS_PX = 11;
	/** Maximum screen distance from the axis line that still grabs it. */
	private static final float LINE_HIT_DISTANCE_PX = 5;
	/**
	 * Half-sizes of the pivot diamond and the rotation-handle square, in screen pixels.
	 */
	private static final float MARKER_DIAMOND_RADIUS_PX = 9;
	private static final float MARKER_SQUARE_RADIUS_PX = 8;
	/** Canvas-space step used to probe the camera projection along the axis. */
	private static final float PROBE_MIN_STEP = 1024f;
	/**
	 * The probe step is the larger of the minimum and 64 ulps of the pivot's larger coordinate;
	 * for a pivot at x = 1e9 the ulp is 64, giving 4096 rather than 1024.
	 */
	private static final float PROBE_ULP_MULTIPLIER = 64f;
	/** Minimum screen distance of the rotation handle from the pivot. */
	private static final float ROTATION_ARM_MIN_PX = 32f;
	/**
	 * Screen-pixel distance of the rotation handle when the axis is created; initialize() divides
	 * it by the current scale to store a canvas radius.
	 */
	private static final float DEFAULT_ROTATION_RADIUS = 64f;
	/**
	 * Erased method types that the host handles are adapted to, so every invokeExact call site can
	 * pass and receive Object in place of host types.
	 */
	private static final MethodType OBJECT_GETTER_TYPE = MethodType.methodType(Object.class, Object.class);
	private static final MethodType OBJECT_ARG_OBJECT_TYPE = MethodType
		.methodType(Object.class, Object.class, Object.class);
	private static final MethodType FLOAT_GETTER_TYPE = MethodType.methodType(float.class, Object.class);
	private static final MethodType INT_GETTER_TYPE = MethodType.methodType(int.class, Object.class);
		private static final MethodType BOOLEAN_GETTER_TYPE = MethodType.methodType(boolean.class, Object.class);
		private static final MethodType VOID_OBJECT_TYPE = MethodType.methodType(void.class, Object.class);
		/**
		 * AWT copies of the dark and light drawer colors, used when the label is painted into its
		 * image.
		 */
		private static final Color LABEL_OUTLINE_COLOR = new Color(DARK_R, DARK_G, DARK_B);
	private static final Color LABEL_FILL_COLOR = new Color(LIGHT_RGB, LIGHT_RGB, LIGHT_RGB);

	/**
	 * Built once; it keeps class references unless the runtime refuses that option.
	 */
	private static final StackWalker STACK_WALKER = createStackWalker();

	/**
	 * One State per model source, held weakly so a State goes away with its source. Iteration
	 * holds the map's own lock, as a synchronized wrapper requires.
	 */
	private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * State bound to this thread by input() or beginTick() and read by move() and weight(); it is
	 * cleared on every path where the event or tick does not apply.
	 */
	private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();
	/**
	 * True while this class itself calls a host write method. Reentrant move() and weight() calls
	 * then return at once instead of mirroring the mirror.
	 */
	private static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> Boolean.FALSE);
	/**
	 * Per-thread reusable src and dst vectors, rebuilt when the vector class changes.
	 */
	private static final ThreadLocal<ScratchVectors> SCRATCH_VECTORS = new ThreadLocal<>();
	/**
	 * Failure reasons already logged, so each distinct reason is logged once until reset() clears
	 * the set.
	 */
	private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

	/**
	 * 0 turns mirroring off; a value of 1 passes true to the ArtMeshMirrorAxis constructor and any
	 * other nonzero value passes false. Volatile because it is set and read from different
	 * threads.
	 */
	private static volatile int mode;
	private static final RuntimeArtMeshMirrorService SERVICE = new RuntimeArtMeshMirrorService();

	public static RuntimeArtMeshMirrorService service() {
		return SERVICE;
	}

	/** Whether a mirror mode is set. */
	static boolean isEnabled() {
		return mode != 0;
	}

	/** Removes all axes, gesture state and angle labels, then repaints the views; the mode is kept. */
	static void resetAxes() {
		// The lock is held for the whole loop, including hiding labels and repainting, because the
		// map is a synchronized wrapper and iterating it needs its monitor.
		synchronized (STATES) {
			for (State state : STATES.values()) {
				state.axis = null;
				state.drag = 0;
				state.vertexGesture = false;
				state.resetGesture = false;
				state.pairs.clear();
				state.written.clear();
				state.writtenBits.clear();
				hideAngleLabel(state);

				// The view is held weakly and may already be gone; then only the state is reset.
				Object view = (state.view == null) ? null : state.view.get();
				if (view != null) {
					try {
						// A repaint failure for one view is logged and the loop goes on with the
						// other states.
						VIEW_UI_HANDLES.get(view.getClass()).repaintCanvas.invokeExact(view);
					} catch (Throwable failure) {
						FatalErrors.rethrowIfFatal(failure);
						report(failure);
					}
				}
			}
		}
	}

	/**
	 * Per-model-source mirror state: the axis, the selected meshes it was built for, the current
	 * gizmo or vertex gesture, the cached label, and pair tables and write marks keyed by the
	 * identity of each positions array.
	 */
	private static final class State {
		WeakReference<Object> view;
		ArtMeshMirrorAxis axis;
		/** Guids of the selected ArtMeshes; replaced as a whole, never mutated. */
		Set<String> selectedMeshes = Set.of();
		/**
		 * Rounded angle last turned into text; the minimum value never equals a real angle, so the
		 * first draw always formats a label.
		 */
		long labelTenths = Long.MIN_VALUE;
		String angleLabel;
		/**
		 * Set when the label text changes, so the retained image is repainted only then.
		 */
		boolean labelDirty;
		/** Retained angle label overlay. */
		AngleLabelWidget angleWidget;
		/** 0 none, 1 axis line translation, 2 pivot translation, 3 rotation. */
		int drag;
		/** True while a left-button gesture may mirror vertex moves. */
		boolean vertexGesture;
		/**
		 * Set when a double-click reset used the press, so the matching release is also reported
		 * as handled.
		 */
		boolean resetGesture;
		/**
		 * Gesture started by the left press; its driver() decides which vertex of a pair leads the
		 * mirrored move.
		 */
		NativeWarpPointGesture.Gesture movement;
		/**
		 * Canvas point of the previous press or drag, used as the origin of the next translation
		 * delta.
		 */
		ArtMeshMirrorAxis.Point last;
		/** Cached counterpart tables per positions array; cleared whenever the axis moves. */
		final Map<float[], Pairing> pairs = new IdentityHashMap<>();
		/**
		 * Cleared together with writtenBits at every press, release and tick.
		 */
		final Map<float[], Set<Integer>> written = new IdentityHashMap<>();
		/** Vertices already written in the current tick, per positions array. */
		final Map<float[], BitSet> writtenBits = new IdentityHashMap<>();
	}

	/** Vertex index -> counterpart index, negative when the vertex has no mirror partner. */
	private record Pairing(int[] counterparts) {
	}

	/**
	 * Static utility; never instantiated.
	 */
	private NativeArtMeshSymmetryBridge() {
	}

	/**
	 * Changing the mode drops every gesture and every cached pairing but keeps the axes; turning
	 * it off also hides the labels and unbinds the calling thread only.
	 */
	static void setMode(int next) {
		mode = next;
		synchronized (STATES) {
			for (State state : STATES.values()) {
				state.drag = 0;
				state.vertexGesture = false;
				state.resetGesture = false;
				state.pairs.clear();
				state.written.clear();
				state.writtenBits.clear();
				if (next == 0) {
					hideAngleLabel(state);
				}
			}
		}

		if (next == 0) {
			CURRENT.remove();
		}
	}

	/**
	 * Full teardown: the mode is turned off, all states are dropped, and the thread-local values
	 * are cleared for the calling thread only, since other threads' values can't be reached here.
	 */
	static void reset() {
		setMode(0);
		STATES.clear();
		CURRENT.remove();
		APPLYING.remove();
		SCRATCH_VECTORS.remove();
		REPORTED.clear();
	}

	/**
	 * Mirroring runs only with a nonzero mode, an active warp-alt bridge and at least one service
	 * participant; each public entry point checks this first.
	 */
	private static boolean enabled() {
		return mode != 0 && NativeWarpAltMirrorBridge.active() && SERVICE.hasParticipants();
	}

	/**
	 * Returns the State of the model shown in a modeling view under the main edit mode, or null.
	 * States are keyed by model source, so several views on one source share a State and it
	 * remembers the last view seen.
	 */
	private static State state(Object view) throws Throwable {
		if (!enabled() || view == null) {
			return null;
		}
		StateHandles handles = STATE_HANDLES.get(view.getClass());
		if (!handles.isModelingView) {
			return null;
		}

		// The edit mode must be the resolved main edit class, or a class with the same name from
		// another loader; a null mode or any other class yields no state.
		Object edit = handles.getCurrentEditMode.invokeExact(view);
		if (edit == null
				|| edit.getClass() != handles.editType && !edit.getClass().getName().equals(MAIN_EDIT_MODE_CLASS)) {
			return null;
		}

		Object model = handles.getCurrentModel.invokeExact(edit);
		Object source = handles.getModelSource(model).invokeExact(model);
		State state;
		synchronized (STATES) {
			// Created on first sight under the map lock, so two threads can't make two States for
			// one source.
			state = STATES.computeIfAbsent(source, k -> new State());
			// The weak view reference is replaced only when it differs, so repeated events don't
			// allocate.
			if (state.view == null || state.view.get() != view) {
				state.view = new WeakReference<>(view);
			}
		}
		return state;
	}

	/**
	 * Handles one mouse event and returns true when the gizmo took it, telling the caller to skip
	 * its native handling. Only press, drag and release are looked at, and every early exit leaves
	 * the thread without a bound State.
	 */
	public static boolean input(Object view, Object event) {
		try {
			if (!enabled() || view == null || event == null) {
				CURRENT.remove();
				return false;
			}
			// Events whose class has no AWT event getter can't be read, so they are passed on.
			EventHandles eventHandles = EVENT_HANDLES.get(event.getClass());
			if (eventHandles.awt == null) {
				CURRENT.remove();
				return false;
			}
			Object awt = eventHandles.awt.invokeExact(event);
			if (!(awt instanceof MouseEvent mouse)) {
				CURRENT.remove();
				return false;
			}
			int id = mouse.getID();
			if (id != MouseEvent.MOUSE_PRESSED && id != MouseEvent.MOUSE_DRAGGED && id != MouseEvent.MOUSE_RELEASED) {
				CURRENT.remove();
				return false;
			}
			State state = state(view);
			// Unbound first; only the paths below that keep the gesture bind it again.
			CURRENT.remove();
			if (state == null) {
				return false;
			}
			// This path skips both the selection sync and axis creation, so a plain vertex drag
			// costs one check per event.
			if (id == MouseEvent.MOUSE_DRAGGED && state.drag == 0 && state.axis != null
					&& !state.selectedMeshes.isEmpty()) {
				// A drag outside the gizmo keeps the state current so vertex moves can be mirrored.
				CURRENT.set(state);
				return false;
			}

			ViewUiHandles handles = VIEW_UI_HANDLES.get(view.getClass());
			// Selection is synced on press, release and non-gizmo drags, but not during a gizmo
			// drag; an empty art-mesh selection cancels any gizmo drag.
			if ((state.drag == 0 || id != MouseEvent.MOUSE_DRAGGED) && !syncSelectedMeshes(view, state, handles)) {
				state.drag = 0;
				return false;
			}

			CURRENT.set(state);
			// A press starts a fresh gesture: gizmo grab, reset flag, pair tables and write marks
			// are all cleared before hit-testing.
			if (id == MouseEvent.MOUSE_PRESSED) {
				state.movement = null;
				// Only a left press may mirror vertex moves.
				state.vertexGesture = mouse.getButton() == MouseEvent.BUTTON1;
				state.drag = 0;
				state.resetGesture = false;
				state.pairs.clear();
				state.written.clear();
				clearWrittenBits(state);
			}
			// The axis is made lazily from the selection; it stays null when the selection has no
			// points.
			if (state.axis == null) {
				initialize(view, state);
			}
			if (state.axis == null) {
				return false;
			}

			// A point is needed only for a press or for a drag while the gizmo is held; other
			// events just end or pass the gesture.
			boolean needsPoint = id == MouseEvent.MOUSE_PRESSED || state.drag != 0 && id == MouseEvent.MOUSE_DRAGGED;
			if (!needsPoint) {
				if (id == MouseEvent.MOUSE_RELEASED) {
					state.movement = null;
					state.vertexGesture = false;
					// A release is claimed only if the press grabbed the gizmo or reset it; for
					// example a double-click reset sets resetGesture, so its release also returns
					// true.
					boolean captured = state.drag != 0 || state.resetGesture;
					state.drag = 0;
					state.resetGesture = false;
					state.pairs.clear();
					state.written.clear();
					clearWrittenBits(state);
					if (captured) {
						handles.repaintCanvas.invokeExact(view);
						return true;
					}
				}
				return false;
			}

			// Gizmo editing works only when the camera reports that editing on the XY plane is
			// safe; otherwise the event passes to the host.
			Object camera = handles.getCameraManager.invokeExact(view);
			if (!(boolean) handles.isSafeEditOnPlaneXY.invokeExact(camera)) {
				return false;
			}

			if (eventHandles.componentPoint == null) {
				return false;
			}
			// The event point is turned from component pixels into canvas coordinates, the space
			// the axis is stored in.
			Object eventPoint = eventHandles.componentPoint.invokeExact(event);
			ArtMeshMirrorAxis.Point point = read(handles,
					handles.componentToDocument.invokeExact(camera, eventPoint));
			// Any left press, even with modifier keys, starts the vertex gesture that move()
			// reads.
			if (id == MouseEvent.MOUSE_PRESSED && mouse.getButton() == MouseEvent.BUTTON1) {
				state.movement = new NativeWarpPointGesture.Gesture(view, point.x(), point.y());
			}

			// A plain left press hit-tests the rotation handle, then the pivot, then the axis line.
			if (id == MouseEvent.MOUSE_PRESSED && mouse.getButton() == MouseEvent.BUTTON1 && !mouse.isAltDown()
					&& !mouse.isControlDown() && !mouse.isMetaDown()) {
				// The press is projected back to screen pixels so the hit radii are in pixels
				// whatever the zoom.
				ArtMeshMirrorAxis.Point screen = project(handles, camera, point);
				ProjectedAxis projection = projectAxis(handles, camera, state.axis);
				ArtMeshMirrorAxis.Point center = projection.center();
				ArtMeshMirrorAxis.Point handle = rotationHandle(projection, state.axis);
				if (distance(screen, handle) <= HANDLE_HIT_RADIUS_PX) {
					state.drag = 3;
				} else if (distance(screen, center) <= CENTER_HIT_RADIUS_PX) {
					state.drag = 2;
				} else {
					// Perpendicular screen distance from the press to the projected axis line.
					float dx = projection.direction().x();
					float dy = projection.direction().y();
					double length = Math.hypot(dx, dy);
					double perpendicular = Math
						.abs((screen.x() - center.x()) * dy - (screen.y() - center.y()) * dx) / length;
					if (perpendicular <= LINE_HIT_DISTANCE_PX) {
						state.drag = 1;
					}
				}
				// Grabbing the gizmo turns off vertex mirroring for the rest of this gesture.
				if (state.drag != 0) {
					state.vertexGesture = false;
				}
				state.last = point;
				// Double-clicking the gizmo resets the axis to the selection's center.
				if (state.drag != 0 && mouse.getClickCount() == 2) {
					state.axis = null;
					initialize(view, state);
					state.drag = 0;
					state.resetGesture = true;
					handles.repaintCanvas.invokeExact(view);
					return true;
				}
			} else if (state.drag != 0 && id == MouseEvent.MOUSE_DRAGGED) {
				// Modes 1 and 2 both move the whole axis by the canvas delta since the last point;
				// mode 3 rotates the axis toward the point.
				if (state.drag == 1 || state.drag == 2) {
					state.axis.translate(point.minus(state.last));
				} else {
					state.axis.rotate(point);
				}
				state.last = point;
				// A moved axis makes the cached partner tables stale.
				state.pairs.clear();
			}
			// Input not claimed by the gizmo is left to the native handlers.
			if (state.drag == 0) {
				return false;
			}
			handles.repaintCanvas.invokeExact(view);
			return true;
		} catch (Throwable failure) {
			// Fatal errors are rethrown; anything else is logged once and the event goes on to the
			// host.
			FatalErrors.rethrowIfFatal(failure);
			report(failure);
			CURRENT.remove();
			return false;
		}
	}

	/** Binds the action view's state to this thread and resets the per-tick write marks. */
	static void beginTick(Object manager) {
		// Unbound first, so a disabled or unresolved tick never mirrors with the state of an
		// earlier tick.
		CURRENT.remove();
		if (!enabled()) {
			return;
		}
		try {
			// The view comes from the warp-alt bridge's action manager, so moves done by actions
			// also find the right State.
			State state = state(NativeWarpAltMirrorBridge.actionView(manager));
			if (state != null) {
				if (!state.written.isEmpty()) {
					state.written.clear();
				}
				// Marks are cleared but their BitSets are kept, so each tick reuses them instead
				// of allocating.
				clearWrittenBits(state);
				CURRENT.set(state);
			}
		} catch (Throwable failure) {
			FatalErrors.rethrowIfFatal(failure);
			report(failure);
			CURRENT.remove();
		}
	}

	/**
	 * Clears the bits in place; callers that need the arrays' entries gone call
	 * writtenBits.clear() instead.
	 */
	private static void clearWrittenBits(State state) {
		if (!state.writtenBits.isEmpty()) {
			for (BitSet bits : state.writtenBits.values()) {
				bits.clear();
			}
		}
	}

	/**
	 * Brings the stored set of selected art-mesh guids up to date and returns whether it is
	 * non-empty. A first pass compares with the previous set without allocating; for previous {A,
	 * B} and a current list A, B it matches 2 of 2 and returns at once. Any new guid or a smaller
	 * count triggers a rebuild.
	 */
	private static boolean syncSelectedMeshes(Object view, State state, ViewUiHandles handles) throws Throwable {
		Object edit = handles.getCurrentEditMode.invokeExact(view);
		Object selector = handles.getSelector.invokeExact(edit);
		Object selectedList = handles.getSelected.invokeExact(selector);
		if (selectedList instanceof Iterable<?> iterable) {
			Set<String> previous = state.selectedMeshes;
			int matched = 0;
			boolean changed = false;
			for (Object selection : iterable) {
				if (selection == null) {
					continue;
				}
				SelectionHandles sel = SELECTION_HANDLES.get(selection.getClass());
				if (sel.getSource == null || sel.getGuid == null) {
					continue;
				}
				Object source = sel.getSource.invokeExact(selection);
				// Only sources whose class is exactly the art-mesh source class count; other
				// drawables in the selection are ignored.
				if (source == null || !ART_MESH_SOURCE_TYPES.get(source.getClass()).booleanValue()) {
					continue;
				}
				String guid = String.valueOf(sel.getGuid.invokeExact(selection));
				if (!previous.contains(guid)) {
					changed = true;
					break;
				}
				matched++;
			}
			if (!changed && matched == previous.size()) {
				return !previous.isEmpty();
			}
			// The selected list is walked a second time here, so it must be iterable more than
			// once.
			Set<String> selected = new HashSet<>();
			for (Object selection : iterable) {
				if (selection == null) {
					continue;
				}
				SelectionHandles sel = SELECTION_HANDLES.get(selection.getClass());
				if (sel.getSource == null || sel.getGuid == null) {
					continue;
				}
				Object source = sel.getSource.invokeExact(selection);
				if (source == null || !ART_MESH_SOURCE_TYPES.get(source.getClass())) {
					continue;
				}
				selected.add(String.valueOf(sel.getGuid.invokeExact(selection)));
			}
			if (!selected.equals(previous)) {
				// The stored copy is immutable, keeping the rule that the set is replaced as a
				// whole and never mutated.
				clearAxisForSelectionChange(state, Set.copyOf(selected));
			}
			return !selected.isEmpty();
		}

		// A selected list that can't be iterated is treated as an empty selection.
		if (!state.selectedMeshes.isEmpty()) {
			clearAxisForSelectionChange(state, Set.of());
		}
		return false;
	}

	/** Stores the new selection and drops the axis together with all gesture state. */
	private static void clearAxisForSelectionChange(State state, Set<String> nextSelection) {
		state.selectedMeshes = nextSelection;
		state.axis = null;
		state.drag = 0;
		state.vertexGesture = false;
		state.resetGesture = false;
		state.pairs.clear();
		state.written.clear();
		state.writtenBits.clear();
		hideAngleLabel(state);
	}

	/**
	 * Builds the axis around the center of the selected art meshes' calculated forms and sets its
	 * rotation radius so the handle starts a fixed number of pixels from the pivot at the current
	 * zoom. If the selection can't be iterated, the axis stays null.
	 */
	private static void initialize(Object view, State state) throws Throwable {
		ViewUiHandles handles = VIEW_UI_HANDLES.get(view.getClass());
		Object edit = handles.getCurrentEditMode.invokeExact(view);
		Object model = handles.getCurrentModel.invokeExact(edit);
		Object selections = handles.getSelected.invokeExact(handles.getSelector.invokeExact(edit));
		if (selections instanceof Iterable<?> list) {
			List<Object> forms = new ArrayList<>();
			for (Object selection : list) {
				if (selection == null) {
					continue;
				}
				SelectionHandles sel = SELECTION_HANDLES.get(selection.getClass());
				if (sel.getSource == null || sel.getGuid == null) {
					continue;
				}
				Object source = sel.getSource.invokeExact(selection);
				if (source == null || !ART_MESH_SOURCE_TYPES.get(source.getClass()).booleanValue()) {
					continue;
				}
				Object guid = sel.getGuid.invokeExact(selection);
				if (guid == null) {
					continue;
				}
				// The model lookup overload is chosen by the guid's runtime class.
				MethodHandle getArtMesh = handles.getArtMeshForGuid(guid.getClass());
				Object mesh = getArtMesh.invokeExact(model, guid);
				if (mesh != null) {
					forms.add(handles.getCalculatedForm.invokeExact(mesh));
				}
			}
			state.axis = axisForCalculatedForms(forms, mode);
			if (state.axis != null) {
				Object camera = handles.getCameraManager.invokeExact(view);
				// For example, at 0.5 screen pixels per canvas unit the stored radius is 128
				// canvas units, placing the handle 64 pixels from the pivot.
				state.axis.setRotationRadius(
						DEFAULT_ROTATION_RADIUS / projectAxis(handles, camera, state.axis).scale());
			}
		}
	}

	/**
	 * Takes the axis pivot from the center of the bounding box of all x,y pairs in the given
	 * forms; a trailing odd value is ignored. Forms {0,0, 10,4} give pivot (5,2). With no points
	 * at all, minX stays infinite and null is returned. Reflective and unchecked failures pass
	 * through; any other Throwable is wrapped.
	 */
	static ArtMeshMirrorAxis axisForCalculatedForms(Iterable<?> forms, int axisMode)
			throws ReflectiveOperationException {
		float minX = Float.POSITIVE_INFINITY;
		float minY = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;
		try {
			for (Object form : forms) {
				if (form == null) {
					continue;
				}
				float[] positions = (float[]) FORM_POSITIONS.get(form.getClass()).invokeExact(form);
				for (int i = 0; i + 1 < positions.length; i += 2) {
					minX = Math.min(minX, positions[i]);
					maxX = Math.max(maxX, positions[i]);
					minY = Math.min(minY, positions[i + 1]);
					maxY = Math.max(maxY, positions[i + 1]);
				}
			}
		} catch (ReflectiveOperationException | RuntimeException | Error failure) {
			throw failure;
		} catch (Throwable failure) {
			FatalErrors.rethrowIfFatal(failure);
			throw new ReflectiveOperationException(failure);
		}
		return Float.isFinite(minX)
				? new ArtMeshMirrorAxis(new ArtMeshMirrorAxis.Point((minX + maxX) / 2f, (minY + maxY) / 2f), axisMode
					== 1)
				: null;
	}

	/**
	 * Per-frame drawing: syncs the selection, makes the axis if needed, then draws the axis line
	 * across the viewport, the two markers and the angle label. Failures are logged once and the
	 * frame is left without the gizmo.
	 */
	public static void draw(Object view) {
		try {
			State state = state(view);
			if (state == null) {
				return;
			}

			ViewUiHandles handles = VIEW_UI_HANDLES.get(view.getClass());
			if (!syncSelectedMeshes(view, state, handles)) {
				return;
			}
			if (state.axis == null) {
				initialize(view, state);
			}
			if (state.axis == null) {
				return;
			}

			Object camera = handles.getCameraManager.invokeExact(view);
			if (!(boolean) handles.isSafeEditOnPlaneXY.invokeExact(camera)) {
				return;
			}

			DrawingResources resources = DRAWING.get(view.getClass());
			Object renderSystem = handles.getRenderSystem.invokeExact(view);
			Object drawer = handles.drawerOf.invokeExact(renderSystem);
			Object graph = handles.getSceneGraph.invokeExact(view);
			Object objectsOnComponent = handles.getObjectsOnComponent.invokeExact(graph);
			// The drawer is pointed at the component's entity and the overlay layer before any
			// line or text is issued.
			handles.drawerSetEntity.invokeExact(drawer, objectsOnComponent);
			handles.drawerSetLayer.invokeExact(drawer, resources.layer);

			ProjectedAxis projection = projectAxis(handles, camera, state.axis);
			ArtMeshMirrorAxis.Point center = projection.center();
			ArtMeshMirrorAxis.Point direction = projection.direction();
			Object rect = handles.getComponentRect.invokeExact(camera);
			float left = (float) handles.rectX.invokeExact(rect);
			float top = (float) handles.rectY.invokeExact(rect);
			float width = (float) handles.rectWidth.invokeExact(rect);
			float height = (float) handles.rectHeight.invokeExact(rect);
			// The half-length is the distance from the center to the rect's top-left corner plus
			// the rect's diagonal; by the triangle inequality every point of the rect lies within
			// it, so the line reaches past every edge.
			float radius = (float) (Math.hypot(center.x() - left, center.y() - top) + Math.hypot(width, height));
			float startX = center.x() - direction.x() * radius;
			float startY = center.y() - direction.y() * radius;
			float endX = center.x() + direction.x() * radius;
			float endY = center.y() + direction.y() * radius;

			handles.drawerSetOrder.invokeExact(drawer, ORDER_AXIS_DARK);
			line(handles, drawer, startX, startY, endX, endY, resources.dark, AXIS_LINE_DARK_WIDTH);
			handles.drawerSetOrder.invokeExact(drawer, ORDER_AXIS_LIGHT);
			line(handles, drawer, startX, startY, endX, endY, resources.light, AXIS_LINE_LIGHT_WIDTH);
			marker(handles, drawer, center.x(), center.y(), resources, true);
			ArtMeshMirrorAxis.Point handle = rotationHandle(projection, state.axis);
			marker(handles, drawer, handle.x(), handle.y(), resources, false);

			// For example an angle of 0.5236 radians is 30.0 degrees, 300 tenths, shown as
			// "30.0°"; text is made again only when the tenths change.
			long tenths = Math.round(Math.toDegrees(state.axis.angle()) * DEGREES_TO_TENTHS);
			if (state.angleLabel == null || state.labelTenths != tenths) {
				state.labelTenths = tenths;
				state.angleLabel = String.format(Locale.ROOT, "%.1f°", tenths / DEGREES_TO_TENTHS);
				state.labelDirty = true;
			}
			// The retained image label is used when its host classes resolved; otherwise text is
			// drawn through the drawer each frame.
			if (resources.labelHandles != null) {
				drawCachedAngleLabel(state, resources, graph, objectsOnComponent,
						handle.x() + LABEL_OFFSET_X, handle.y() + LABEL_OFFSET_Y);
			} else {
				// Outlined drawer text when the image-entity label surface is unavailable.
				handles.drawerSetOrder.invokeExact(drawer, ORDER_LABEL_OUTLINE);
				// Four one-pixel offsets, left, right, up and down, in the dark color form an
				// outline under the light fill drawn after.
				for (int side = 0; side < 4; side++) {
					float dx = side == 0 ? -1 : (side == 1 ? 1 : 0);
					float dy = side == 2 ? -1 : (side == 3 ? 1 : 0);
					angleText(handles, drawer, state.angleLabel, resources,
							handle.x() + LABEL_OFFSET_X + dx, handle.y() + LABEL_OFFSET_Y + dy, resources.dark);
				}
				handles.drawerSetOrder.invokeExact(drawer, ORDER_LABEL_FILL);
				angleText(handles, drawer, state.angleLabel, resources, handle.x() + LABEL_OFFSET_X,
						handle.y() + LABEL_OFFSET_Y, resources.light);
			}
		} catch (Throwable failure) {
			FatalErrors.rethrowIfFatal(failure);
			report(failure);
		}
	}

	/**
	 * Mirrors a vertex move onto its counterpart and returns whether the
	 * original write should be skipped.
	 */
	public static boolean move(Object ref, Object target, float weight) {
		// Writes made by this class itself and non-positive or non-finite weights are never
		// mirrored.
		if (!enabled() || APPLYING.get().booleanValue() || !Float.isFinite(weight) || weight <= 0) {
			return false;
		}
		State state = CURRENT.get();
		// Only writes coming from a drag action, as found by walking the stack, are mirrored.
		if (state == null || !state.vertexGesture || state.axis == null || state.movement == null || !dragCaller()) {
			return false;
		}
		try {
			CounterpartHandles handles = COUNTERPARTS.get(ref.getClass());
			if (!handles.isMeshPointRef(ref)) {
				return false;
			}
			float[] positions = (float[]) handles.getPositions.invokeExact(ref);
			int index = (int) handles.getIndex.invokeExact(ref);
			// Index and index*2+1 must lie in the positions array; out-of-range refs are left to
			// the host.
			if (index < 0 || index * 2 + 1 >= positions.length) {
				return false;
			}
			// Marks are per positions array by identity, so two meshes never share marks.
			BitSet written = state.writtenBits.computeIfAbsent(positions, ignored -> new BitSet());
			// Returning true drops the host write, so a vertex set by mirroring keeps that value
			// for the rest of the tick.
			if (written.get(index)) {
				// Already mirrored in this tick.
				return true;
			}
			Pairing pairs = pairing(state, ref, handles, positions);
			int counterpart = pairs.counterparts[index];
			// Vertices with no partner within tolerance are written normally.
			if (counterpart < 0 || counterpart * 2 + 1 >= positions.length) {
				return false;
			}
			// Without a transform, local and canvas coordinates are treated as the same.
			Object transform = (handles.getTransform == null) ? null : handles.getTransform.invokeExact(ref);
			TransformHandles transformHandles = (transform == null) ? null : TRANSFORMS.get(transform.getClass());
			float localX = positions[index * 2];
			float localY = positions[index * 2 + 1];
			float otherLocalX = positions[counterpart * 2];
			float otherLocalY = positions[counterpart * 2 + 1];
			ScratchVectors scratch = (transform != null) ? scratchVectors(handles) : null;
			float currentX, currentY, otherX, otherY;
			if (transform == null) {
				currentX = localX;
				currentY = localY;
				otherX = otherLocalX;
				otherY = otherLocalY;
			} else {
				Object src = prepareSrcVector(handles, scratch, localX, localY);
				// A null result from the transform means the input vector is taken as the result.
				Object out = transformHandles.toCanvas.invokeExact(transform, src,
						(scratch == null) ? null : scratch.dst(), index);
				if (out == null) {
					out = src;
				}
				// Values are read at once, because the scratch src and dst vectors are overwritten
				// by the next call.
				currentX = (float) handles.vectorX.invokeExact(out);
				currentY = (float) handles.vectorY.invokeExact(out);

				Object otherSrc = prepareSrcVector(handles, scratch, otherLocalX, otherLocalY);
				Object otherOut = transformHandles.toCanvas.invokeExact(transform, otherSrc,
						(scratch == null) ? null : scratch.dst(), counterpart);
				if (otherOut == null) {
					otherOut = otherSrc;
				}
				otherX = (float) handles.vectorX.invokeExact(otherOut);
				otherY = (float) handles.vectorY.invokeExact(otherOut);
			}

			// When the gesture picks the partner as driver, this vertex's write is dropped; it
			// follows its partner's move instead.
			if (state.movement.driver(positions, index, counterpart, currentX, currentY, otherX, otherY) != index) {
				return true;
			}

			// Canvas position the weighted write moves the driven vertex to.
			float currentX2, currentY2;
			if (transform == null) {
				float reqX = (float) handles.vectorX.invokeExact(target);
				float reqY = (float) handles.vectorY.invokeExact(target);
				currentX2 = localX * (1 - weight) + reqX * weight;
				currentY2 = localY * (1 - weight) + reqY * weight;
			} else if (weight == 1) {
				// A full-weight target is used as is, without a local round trip.
				currentX2 = (float) handles.vectorX.invokeExact(target);
				currentY2 = (float) handles.vectorY.invokeExact(target);
			} else {
				Object localTarget = transformHandles.toLocal.invokeExact(transform, target,
						(scratch == null) ? null : scratch.dst(), index);
				if (localTarget == null) {
					localTarget = target;
				}
				float reqX = (float) handles.vectorX.invokeExact(localTarget);
				float reqY = (float) handles.vectorY.invokeExact(localTarget);
				float blendedX = localX * (1 - weight) + reqX * weight;
				float blendedY = localY * (1 - weight) + reqY * weight;
				Object blendedSrc = prepareSrcVector(handles, scratch, blendedX, blendedY);
				Object actualOut = transformHandles.toCanvas.invokeExact(transform, blendedSrc,
						(scratch == null) ? null : scratch.dst(), index);
				if (actualOut == null) {
					actualOut = blendedSrc;
				}
				currentX2 = (float) handles.vectorX.invokeExact(actualOut);
				currentY2 = (float) handles.vectorY.invokeExact(actualOut);
			}

			// Reflect the displacement across the axis and apply it to the counterpart.
			float vx = currentX2 - currentX;
			float vy = currentY2 - currentY;
			float normalX = -state.axis.dirY(), normalY = state.axis.dirX();
			float signedDist = vx * normalX + vy * normalY;
			float dx = vx - 2 * signedDist * normalX;
			float dy = vy - 2 * signedDist * normalY;
			float nextX = otherX + dx;
			float nextY = otherY + dy;
			// A non-finite result is dropped and the host write goes ahead unmirrored.
			if (!Float.isFinite(nextX) || !Float.isFinite(nextY)) {
				return false;
			}

			// If the form has setUpdated, the partner is written straight into the shared
			// positions array and the form is flagged. Otherwise the host's own move method is
			// called on a counterpart ref with full weight.
			if (handles.formSetUpdated != null) {
				float nextLocalX, nextLocalY;
				if (transform == null) {
					nextLocalX = nextX;
					nextLocalY = nextY;
				} else {
					Object nextSrc = prepareSrcVector(handles, scratch, nextX, nextY);
					Object nextLocal = transformHandles.toLocal.invokeExact(transform, nextSrc,
							(scratch == null) ? null : scratch.dst(), counterpart);
					if (nextLocal == null) {
						nextLocal = nextSrc;
					}
					nextLocalX = (float) handles.vectorX.invokeExact(nextLocal);
					nextLocalY = (float) handles.vectorY.invokeExact(nextLocal);
				}

				// This array is the same one the host ref writes into, so the partner's new value
				// is visible to the mesh at once.
				positions[counterpart * 2] = nextLocalX;
				positions[counterpart * 2 + 1] = nextLocalY;

				Object form = handles.getForm.invokeExact(ref);
				if (form != null) {
					handles.formSetUpdated.invokeExact(form);
				}
			} else if (handles.moveRef != null) {
				Object other = counterpart(ref, counterpart, handles);
				Object nextVec = handles.vectorCtor.invokeExact(nextX, nextY);
				// Set around the reentrant call, so the move() it triggers for the partner returns
				// at once; the finally block restores it even when the call throws.
				APPLYING.set(Boolean.TRUE);
				try {
					handles.moveRef.invokeExact(other, nextVec, 1f);
				} finally {
					APPLYING.set(Boolean.FALSE);
				}
			}
			// Both vertices are marked, so any later write to either one in this tick is dropped.
			written.set(index);
			written.set(counterpart);
		} catch (Throwable failure) {
			FatalErrors.rethrowIfFatal(failure);
			report(failure);
		}
		// False lets the host perform the original write.
		return false;
	}

	/** Applies a vertex selection weight change to the counterpart vertex as well. */
	static void weight(Object selector, Object ref, float weight, boolean reorder, boolean setOnly) {
		if (!enabled() || APPLYING.get().booleanValue() || selector == null || ref == null) {
			return;
		}
		State state = CURRENT.get();
		if (state == null || state.axis == null) {
			return;
		}
		try {
			CounterpartHandles handles = COUNTERPARTS.get(ref.getClass());
			if (!handles.isMeshPointRef(ref)) {
				return;
			}
			Object view = (state.view == null) ? null : state.view.get();
			if (view == null) {
				return;
			}
			ViewUiHandles uiHandles = VIEW_UI_HANDLES.get(view.getClass());
			Object edit = uiHandles.getCurrentEditMode.invokeExact(view);
			Object model = uiHandles.getCurrentModel.invokeExact(edit);
			Object source = handles.getSource.invokeExact(ref);
			// The mesh is looked up by the source's id, and must report the same source object as
			// the ref; a stale or different mesh stops the call.
			WeightHandles weightHandles = WEIGHT_HANDLES.get(source.getClass());
			Object drawableId = weightHandles.sourceGetId.invokeExact(source);
			Object mesh = uiHandles.getArtMeshForGuid(drawableId.getClass()).invokeExact(model, drawableId);
			if (mesh == null) {
				return;
			}
			WeightMeshHandles meshHandles = WEIGHT_MESH_HANDLES.get(mesh.getClass());
			if (meshHandles.getSource.invokeExact(mesh) != source) {
				return;
			}
			// A ref without a form falls back to the mesh's calculated form.
			Object form = handles.getForm.invokeExact(ref);
			if (form == null) {
				form = uiHandles.getCalculatedForm.invokeExact(mesh);
			}
			WeightFormHandles formHandles = WEIGHT_FORM_HANDLES.get(form.getClass());
			Object ex;
			// When the form's lookup wants a transform, the ref's own transform is used, else the
			// transform of the mesh's target deformer from the model; with neither, no weight is
			// mirrored.
			if (formHandles.takesTransform) {
				Object transform = (handles.getTransform == null) ? null : handles.getTransform.invokeExact(ref);
				if (transform == null && meshHandles.getTargetDeformerGuid != null) {
					WeightModelHandles modelHandles = WEIGHT_MODEL_HANDLES.get(model.getClass());
					if (modelHandles.getDeformerTransform != null) {
						Object deformerGuid = meshHandles.getTargetDeformerGuid.invokeExact(mesh);
						if (deformerGuid != null) {
							transform = modelHandles.getDeformerTransform.invokeExact(model, deformerGuid);
						}
					}
				}
				if (transform == null) {
					return;
				}
				ex = formHandles.getCompatiblePointRefEx.invokeExact(form, ref, transform);
			} else {
				ex = formHandles.getCompatiblePointRefEx.invokeExact(form, ref, model);
			}
			if (ex == null) {
				return;
			}
			CounterpartHandles exHandles = COUNTERPARTS.get(ex.getClass());
			float[] positions = (float[]) exHandles.getPositions.invokeExact(ex);
			// Pairing runs on the extended ref's positions, which may be a different array from
			// the plain ref's, so it has its own cache entry.
			Pairing pairs = pairing(state, ex, exHandles, positions);
			int index = (int) exHandles.getIndex.invokeExact(ex);
			int counterpart = pairs.counterparts[index];
			if (counterpart < 0) {
				return;
			}
			Object other = counterpart(ex, counterpart, exHandles);
			SelectorHandles selHandles = SELECTOR_HANDLES.get(selector.getClass());
			// A compatible entry already held by the selector, when there is one, stands in for
			// the new counterpart ref.
			Object compatible = selHandles.getCompatible.invokeExact(selector, other);
			if (compatible != null) {
				other = compatible;
			}
			// Set around the selector call, so the weight() it may trigger for the partner returns
			// at once.
			APPLYING.set(Boolean.TRUE);
			try {
				if (setOnly) {
					selHandles.setWeight.invokeExact(selector, other, weight);
				} else {
					selHandles.add.invokeExact(selector, other, weight, reorder);
				}
			} finally {
				APPLYING.set(Boolean.FALSE);
			}
		} catch (Throwable failure) {
			FatalErrors.rethrowIfFatal(failure);
			report(failure);
		}
	}

	/** Classification of stack frames when looking for the drag action that moves a vertex. */
	private enum CallerKind {
		SKIP, DRAG_ACTION, OTHER
	}

	/** Stack frames repeat heavily, so caller classification is class-cached. */
	private static final ClassValue<CallerKind> CALLER_KINDS = new ClassValue<>() {
		@Override
		protected CallerKind computeValue(Class<?> type) {
			// Adapter classes, Thread and the extended point-ref class are transparent; the first
			// other frame decides.
			String name = type.getName();
			if (name.startsWith(HOST_ADAPTER_PACKAGE) || name.equals(THREAD_CLASS) || name.equals(EX)) {
				return CallerKind.SKIP;
			}
			return name.startsWith(DRAG_ACTION_PACKAGE) ? CallerKind.DRAG_ACTION : CallerKind.OTHER;
		}
	};

	/**
	 * Falls back to a walker without class references if a security check refuses the option.
	 */
	private static StackWalker createStackWalker() {
		try {
			// RETAIN_CLASS_REFERENCE lets frames be classified by class; if the
			// option is refused, a plain StackWalker falls back to class names.
			return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
		} catch (SecurityException unavailable) {
			return StackWalker.getInstance();
		}
	}

	/**
	 * True only when the nearest frame that isn't skipped belongs to the drag-action package; a
	 * stack of only skipped frames counts as OTHER, so nothing is mirrored.
	 */
	private static boolean dragCaller() {
		return STACK_WALKER.walk(frames -> frames.map(NativeArtMeshSymmetryBridge::classifyCallerFrame)
			.filter(kind -> kind != CallerKind.SKIP)
			.findFirst()
			.orElse(CallerKind.OTHER)) == CallerKind.DRAG_ACTION;
	}

	/** Classifies by class when available, otherwise by class name. */
	private static CallerKind classifyCallerFrame(StackWalker.StackFrame frame) {
		try {
			return CALLER_KINDS.get(frame.getDeclaringClass());
		} catch (UnsupportedOperationException withoutClassRef) {
			String name = frame.getClassName();
			if (name.startsWith(HOST_ADAPTER_PACKAGE) || name.equals(THREAD_CLASS) || name.equals(EX)) {
				return CallerKind.SKIP;
			}
			return name.startsWith(DRAG_ACTION_PACKAGE) ? CallerKind.DRAG_ACTION : CallerKind.OTHER;
		}
	}

	/**
	 * Returns the partner table for a positions array, cached by array identity and rebuilt when
	 * the vertex count no longer matches. Vertices are taken to canvas space before pairing, since
	 * the axis lives there. An empty, odd-length or oversized array throws; length 7 gives count
	 * 3, and 3*2 is not 7.
	 */
	private static Pairing pairing(State state, Object ref, CounterpartHandles handles, float[] positions)
			throws Throwable {
		Pairing cached = state.pairs.get(positions);
		if (cached != null && cached.counterparts.length * 2 == positions.length) {
			return cached;
		}
		int count = positions.length / 2;
		if (count == 0 || count > MAX_MESH_VERTICES || count * 2 != positions.length) {
			throw new IllegalArgumentException("mesh size");
		}
		Object transform = (handles.getTransform == null) ? null : handles.getTransform.invokeExact(ref);
		float[] canvasPositions = positions;
		if (transform != null) {
			TransformHandles transformHandles = TRANSFORMS.get(transform.getClass());
			canvasPositions = new float[count * 2];
			ScratchVectors scratch = scratchVectors(handles);
			for (int i = 0; i < count; i++) {
				Object src = prepareSrcVector(handles, scratch, positions[i * 2], positions[i * 2 + 1]);
				Object out = transformHandles.toCanvas.invokeExact(transform, src,
						(scratch == null) ? null : scratch.dst(), i);
				if (out == null) {
					out = src;
				}
				canvasPositions[i * 2] = (float) handles.vectorX.invokeExact(out);
				canvasPositions[i * 2 + 1] = (float) handles.vectorY.invokeExact(out);
			}
		}
		Pairing value = new Pairing(pairForView(state.view.get(), state.axis, canvasPositions, count));
		state.pairs.put(positions, value);
		return value;
	}

	/** Pairs canvas points across the axis using a screen-space tolerance. */
	static int[] pairForView(Object view, ArtMeshMirrorAxis axis, ArtMeshMirrorAxis.Point[] points)
			throws ReflectiveOperationException {
		float[] xy = new float[points.length * 2];
		for (int i = 0; i < points.length; i++) {
			xy[i * 2] = points[i].x();
			xy[i * 2 + 1] = points[i].y();
		}
		return pairForView(view, axis, xy, points.length);
	}

	/**
	 * Pairs in canvas space with the 20-pixel tolerance turned into canvas units at the view's
	 * current zoom; reflective and unchecked failures pass through, anything else is wrapped.
	 */
	private static int[] pairForView(Object view, ArtMeshMirrorAxis axis, float[] xy, int count)
			throws ReflectiveOperationException {
		try {
			ViewUiHandles handles = VIEW_UI_HANDLES.get(view.getClass());
			Object camera = handles.getCameraManager.invokeExact(view);
			ProjectedAxis projection = projectAxis(handles, camera, axis);
			float tolerance = SCREEN_PAIR_TOLERANCE_PX / projection.scale();
			return axis.pair(xy, count, tolerance);
		} catch (ReflectiveOperationException | RuntimeException | Error failure) {
			throw failure;
		} catch (Throwable failure) {
			FatalErrors.rethrowIfFatal(failure);
			throw new ReflectiveOperationException(failure);
		}
	}

	/**
	 * Creates the counterpart reference through Cubism's own constructors,
	 * reusing the source, form and transform of {@code ref}.
	 */
	private static Object counterpart(Object ref, int index, CounterpartHandles handles) throws Throwable {
		if (!handles.isMeshPointRef(ref)) {
			throw new NoSuchMethodException(REF);
		}
		Object source = handles.getSource.invokeExact(ref);
		Object form = handles.getForm.invokeExact(ref);
		Object coord = handles.getCoord.invokeExact(ref);
		float[] positions = (float[]) handles.getPositions.invokeExact(ref);
		int step = (int) handles.getStep.invokeExact(ref);
		Object base = handles.baseConstructor(source.getClass(), coord.getClass())
			.invokeExact(source, index, positions, step, coord, form);
		Object transform = (handles.getTransform == null) ? null : handles.getTransform.invokeExact(ref);
		return handles.exCtor.invokeExact(base, transform, form);
	}

	/** One src/dst vector pair per thread, reused across vertices. */
	private static ScratchVectors scratchVectors(CounterpartHandles handles) throws Throwable {
		if (handles.vectorSetX == null || handles.vectorSetY == null) {
			return null;
		}
		ScratchVectors current = SCRATCH_VECTORS.get();
		if (current == null || current.vectorType != handles.vectorType) {
			current = new ScratchVectors(handles.vectorType,
					handles.vectorCtor.invokeExact(0f, 0f),
					handles.vectorCtor.invokeExact(0f, 0f));
			SCRATCH_VECTORS.set(current);
		}
		return current;
	}

	/** Returns a vector holding (x, y), reusing the scratch source vector when available. */
	private static Object prepareSrcVector(CounterpartHandles handles, ScratchVectors scratch,
			float x, float y) throws Throwable {
		if (scratch == null) {
			return handles.vectorCtor.invokeExact(x, y);
		}
		Object vec = scratch.src();
		handles.vectorSetX.invokeExact(vec, x);
		handles.vectorSetY.invokeExact(vec, y);
		return vec;
	}

	private record ScratchVectors(Class<?> vectorType, Object src, Object dst) {
	}

	/**
	 * Handles are resolved once per concrete ref class; a class outside the point-ref hierarchy
	 * gets the unavailable instance.
	 */
	private static final ClassValue<CounterpartHandles> COUNTERPARTS = new ClassValue<>() {
		@Override
		protected CounterpartHandles computeValue(Class<?> refType) {
			return CounterpartHandles.resolve(refType);
		}
	};

	/**
	 * Method handles for reading and writing a mesh point ref. In the unavailable instance every
	 * handle is null and baseType is null, so isMeshPointRef is false and callers stop before
	 * using any handle.
	 */
	private static final class CounterpartHandles {
		private static final CounterpartHandles UNAVAILABLE = new CounterpartHandles();
		private final Class<?> baseType, formType, vectorType;
		final MethodHandle getPositions, getIndex, getStep, getSource, getForm, getCoord;
		final MethodHandle moveRef, getTransform, formSetUpdated;
		final MethodHandle vectorCtor, vectorX, vectorY;
		/** Optional, but enables allocation-free vector reuse when available. */
		final MethodHandle vectorSetX;
		final MethodHandle vectorSetY;
		final MethodHandle exCtor;
		/** Base constructor for the last source and coordinate types seen. */
		private volatile BaseConstructor baseConstructor;

		private CounterpartHandles() {
			this.baseType = null;
			this.formType = null;
			this.vectorType = null;
			this.getPositions = null;
			this.getIndex = null;
			this.getStep = null;
			this.getSource = null;
			this.getForm = null;
			this.getCoord = null;
			this.moveRef = null;
			this.getTransform = null;
			this.formSetUpdated = null;
			this.vectorCtor = null;
			this.vectorX = null;
			this.vectorY = null;
			this.vectorSetX = null;
			this.vectorSetY = null;
			this.exCtor = null;
		}

		/**
		 * Required members throw when missing; moveRef, setUpdated and the vector setters come
		 * back null when absent.
		 */
		private CounterpartHandles(Class<?> refType, Class<?> baseType, Class<?> formType, Class<?> vectorType,
				Field transformField, Constructor<?> ex) throws ReflectiveOperationException {
			MethodHandles.Lookup lookup = MethodHandles.lookup();
			this.baseType = baseType;
			this.formType = formType;
			this.vectorType = vectorType;
			this.getPositions = ViewUiHandles.unreflect(lookup, refType, "h", 0)
				.asType(MethodType.methodType(float[].class, Object.class));
			this.getIndex = ViewUiHandles.unreflect(lookup, refType, "a", 0).asType(INT_GETTER_TYPE);
			this.getStep = ViewUiHandles.unreflect(lookup, refType, "i", 0).asType(INT_GETTER_TYPE);
			this.getSource = ViewUiHandles.unreflect(lookup, refType, "d", 0).asType(OBJECT_GETTER_TYPE);
			this.getForm = ViewUiHandles.unreflect(lookup, refType, "g", 0).asType(OBJECT_GETTER_TYPE);
			this.getCoord = ViewUiHandles.unreflect(lookup, refType, "c", 0).asType(OBJECT_GETTER_TYPE);
			// Optional move overload taking a vector and a weight; used only when the form lacks
			// setUpdated.
			this.moveRef = tryUnreflect(lookup, refType, "a",
					MethodType.methodType(void.class, Object.class, Object.class, float.class), vectorType,
					float.class);
			this.getTransform = (transformField == null)
				? null
				: lookup.unreflectGetter(transformField).asType(OBJECT_GETTER_TYPE);
			this.formSetUpdated = tryUnreflect(lookup, formType, "setUpdated",
					MethodType.methodType(void.class, Object.class));
			Constructor<?> vCtor = vectorType.getConstructor(float.class, float.class);
			ReflectAccess.open(vCtor);
			this.vectorCtor = lookup.unreflectConstructor(vCtor)
				.asType(MethodType.methodType(Object.class, float.class, float.class));
			this.vectorX = ViewUiHandles.unreflect(lookup, vectorType, "getX", 0).asType(FLOAT_GETTER_TYPE);
			this.vectorY = ViewUiHandles.unreflect(lookup, vectorType, "getY", 0).asType(FLOAT_GETTER_TYPE);
			// Without the setters, vectors are allocated per call instead.
			this.vectorSetX = tryUnreflect(lookup, vectorType, "setX",
					MethodType.methodType(void.class, Object.class, float.class), float.class);
			this.vectorSetY = tryUnreflect(lookup, vectorType, "setY",
					MethodType.methodType(void.class, Object.class, float.class), float.class);
			ReflectAccess.open(ex);
			this.exCtor = lookup.unreflectConstructor(ex).asType(
					MethodType.methodType(Object.class, Object.class, Object.class, Object.class));
		}

		/**
		 * Returns the unavailable instance when refType isn't a point ref or when any needed host
		 * class or constructor is missing.
		 */
		static CounterpartHandles resolve(Class<?> refType) {
			ClassLoader loader = refType.getClassLoader();
			try {
				Class<?> base = Class.forName(REF, false, loader);
				if (!base.isAssignableFrom(refType)) {
					return UNAVAILABLE;
				}
				Class<?> form = Class.forName(ART_MESH_FORM_CLASS, false, loader);
				Class<?> transformType = Class.forName(TRANSFORM_CLASS, false, loader);
				Class<?> vectorType = Class.forName(GVECTOR2_CLASS, false, loader);
				Constructor<?> ex = Class.forName(EX, false, loader)
					.getConstructor(base, transformType, form);
				return new CounterpartHandles(refType, base, form, vectorType, transformField(refType), ex);
			} catch (ReflectiveOperationException unavailable) {
				return UNAVAILABLE;
			}
		}

		/** Returns null when the optional member is missing. */
		private static MethodHandle tryUnreflect(MethodHandles.Lookup lookup, Class<?> owner, String name,
				MethodType adapted, Class<?>... params) {
			try {
				return ViewUiHandles.unreflectExact(lookup, owner, name, params).asType(adapted);
			} catch (ReflectiveOperationException unavailable) {
				return null;
			}
		}

		/** The transform field, searched up the class hierarchy; null when absent. */
		private static Field transformField(Class<?> refType) {
			try {
				return ReflectAccess.open(MethodHandleCache.declaredFieldUp(refType, TRANSFORM_FIELD));
			} catch (NoSuchFieldException absent) {
				return null;
			}
		}

		boolean isMeshPointRef(Object ref) {
			return baseType != null && baseType.isInstance(ref);
		}

		/**
		 * The volatile field is read once into a local, so the type check and the returned handle
		 * come from the same record. A lookup failure is reported as NoSuchMethodException.
		 */
		MethodHandle baseConstructor(Class<?> sourceType, Class<?> coordinateType)
				throws NoSuchMethodException {
			BaseConstructor cached = baseConstructor;
			if (cached != null && cached.sourceType == sourceType && cached.coordinateType == coordinateType) {
				return cached.handle;
			}
			if (baseType == null) {
				throw new NoSuchMethodException(REF);
			}
			Constructor<?> resolved = baseType.getConstructor(sourceType, int.class, float[].class,
					int.class, coordinateType, formType);
			ReflectAccess.open(resolved);
			MethodHandle handle;
			try {
				handle = MethodHandles.lookup().unreflectConstructor(resolved)
						.asType(MethodType.methodType(Object.class, Object.class, int.class,
								float[].class, int.class, Object.class, Object.class));
			} catch (IllegalAccessException failure) {
				throw new NoSuchMethodException(failure.getMessage());
			}
			baseConstructor = new BaseConstructor(sourceType, coordinateType, handle);
			return handle;
		}

		private record BaseConstructor(Class<?> sourceType, Class<?> coordinateType, MethodHandle handle) {
		}
	}

	/**
	 * A class without the needed transform overloads throws IllegalStateException from get(),
	 * which move() and weight() catch and log.
	 */
	private static final ClassValue<TransformHandles> TRANSFORMS = new ClassValue<>() {
		@Override
		protected TransformHandles computeValue(Class<?> transformType) {
			try {
				return new TransformHandles(transformType);
			} catch (ReflectiveOperationException failure) {
				throw new IllegalStateException(failure);
			}
		}
	};

	/**
	 * Handles for the transform's local-to-canvas and canvas-to-local methods, each taking a
	 * source vector, a destination vector and a vertex index.
	 */
	private static final class TransformHandles {
		private static final MethodType TRANSFORM_METHOD_TYPE = MethodType.methodType(Object.class,
				Object.class, Object.class, Object.class, int.class);
		final MethodHandle toLocal, toCanvas;

		TransformHandles(Class<?> transformType) throws ReflectiveOperationException {
			ClassLoader loader = transformType.getClassLoader();
			// The interface is the owner when the concrete class implements it, so the handle
			// calls through the interface method.
			Class<?> owner = transformType;
			try {
				Class<?> iface = Class.forName(TRANSFORM_CLASS, false, loader);
				if (iface.isAssignableFrom(transformType)) {
					owner = iface;
				}
			} catch (ClassNotFoundException ignored) {
			}
			MethodHandles.Lookup lookup = MethodHandles.lookup();
			// Only the overloads taking a vertex index are accepted.
			this.toLocal = resolveTransformMethod(lookup, owner, "transformCanvasToLocal");
			this.toCanvas = resolveTransformMethod(lookup, owner, "transformLocalToCanvas");
		}

		private static MethodHandle resolveTransformMethod(MethodHandles.Lookup lookup, Class<?> owner,
				String name) throws ReflectiveOperationException {
			// The first three-argument overload whose last parameter is int is taken; with none,
			// the lookup fails.
			for (Method candidate : MethodHandleCache.overloads(owner, name, 3)) {
				Class<?>[] params = candidate.getParameterTypes();
				if (params[2] == int.class) {
					ReflectAccess.open(candidate);
					return lookup.unreflect(candidate).asType(TRANSFORM_METHOD_TYPE);
				}
			}
			throw new NoSuchMethodException(owner.getName() + "#" + name + "/3");
		}
	}

	/**
	 * An exact name match; subclasses of the art-mesh source don't count.
	 */
	private static final ClassValue<Boolean> ART_MESH_SOURCE_TYPES = new ClassValue<>() {
		@Override
		protected Boolean computeValue(Class<?> type) {
			return type.getName().equals(ARTMESH_SOURCE_CLASS);
		}
	};

	private static final ClassValue<MethodHandle> FORM_POSITIONS = new ClassValue<>() {
		@Override
		protected MethodHandle computeValue(Class<?> formType) {
			try {
				return ViewUiHandles.unreflect(MethodHandles.lookup(), formType, "getPositions", 0)
					.asType(MethodType.methodType(float[].class, Object.class));
			} catch (ReflectiveOperationException failure) {
				throw new IllegalStateException(failure);
			}
		}
	};

	private static final ClassValue<WeightHandles> WEIGHT_HANDLES = new ClassValue<>() {
		@Override
		protected WeightHandles computeValue(Class<?> sourceType) {
			try {
				return new WeightHandles(sourceType);
			} catch (ReflectiveOperationException failure) {
				throw new IllegalStateException(failure);
			}
		}
	};

	/**
	 * Reads a drawable source's id, which weight() uses to find its mesh in the model.
	 */
	private static final class WeightHandles {
		final MethodHandle sourceGetId;

		WeightHandles(Class<?> sourceType) throws ReflectiveOperationException {
			this.sourceGetId = ViewUiHandles.unreflect(MethodHandles.lookup(), sourceType, "getId", 0)
				.asType(OBJECT_GETTER_TYPE);
		}
	}

	private static final ClassValue<WeightMeshHandles> WEIGHT_MESH_HANDLES = new ClassValue<>() {
		@Override
		protected WeightMeshHandles computeValue(Class<?> meshType) {
			try {
				return new WeightMeshHandles(meshType);
			} catch (ReflectiveOperationException failure) {
				throw new IllegalStateException(failure);
			}
		}
	};

	/**
	 * Handles on an art mesh; the target-deformer getter is optional and null when missing.
	 */
	private static final class WeightMeshHandles {
		final MethodHandle getSource;
		final MethodHandle getTargetDeformerGuid;

		WeightMeshHandles(Class<?> meshType) throws ReflectiveOperationException {
			MethodHandles.Lookup lookup = MethodHandles.lookup();
			this.getSource = ViewUiHandles.unreflect(lookup, meshType, "getSource", 0)
				.asType(OBJECT_GETTER_TYPE);
			this.getTargetDeformerGuid = CounterpartHandles.tryUnreflect(lookup, meshType,
					"getTargetDeformerGuid", OBJECT_GETTER_TYPE);
		}
	}

	private static final ClassValue<WeightModelHandles> WEIGHT_MODEL_HANDLES = new ClassValue<>() {
		@Override
		protected WeightModelHandles computeValue(Class<?> modelType) {
			return new WeightModelHandles(modelType);
		}
	};

	private static final class WeightModelHandles {
		final MethodHandle getDeformerTransform;

		WeightModelHandles(Class<?> modelType) {
			MethodHandle resolved = null;
			try {
				resolved = ViewUiHandles
					.unreflect(MethodHandles.lookup(), modelType, "getDeformerTransform", 1)
					.asType(OBJECT_ARG_OBJECT_TYPE);
			} catch (ReflectiveOperationException ignored) {
				// Models without the method leave the handle null.
			}
			this.getDeformerTransform = resolved;
		}
	}

	private static final ClassValue<WeightFormHandles> WEIGHT_FORM_HANDLES = new ClassValue<>() {
		@Override
		protected WeightFormHandles computeValue(Class<?> formType) {
			try {
				return new WeightFormHandles(formType);
			} catch (ReflectiveOperationException failure) {
				throw new IllegalStateException(failure);
			}
		}
	};

	/**
	 * Resolves the form's compatible-extended-ref lookup. The raw handle's type starts with the
	 * receiver, so parameter 2 is the lookup's second declared argument, and its class name tells
	 * whether a transform or the model must be passed.
	 */
	private static final class WeightFormHandles {
		final MethodHandle getCompatiblePointRefEx;
		final boolean takesTransform;

		WeightFormHandles(Class<?> formType) throws ReflectiveOperationException {
			MethodHandle raw = ViewUiHandles.unreflect(MethodHandles.lookup(), formType,
				"getCompatiblePointRefEx", 2);
			// The second argument is either the model or a local/canvas transform.
			this.takesTransform = raw.type()
				.parameterType(2)
				.getName()
				.equals(TRANSFORM_CLASS);
			this.getCompatiblePointRefEx = raw.asType(MethodType.methodType(Object.class, Object.class,
					Object.class, Object.class));
		}
	}

	private static final ClassValue<SelectorHandles> SELECTOR_HANDLES = new ClassValue<>() {
		@Override
		protected SelectorHandles computeValue(Class<?> selectorType) {
			try {
				return new SelectorHandles(selectorType);
			} catch (ReflectiveOperationException failure) {
				throw new IllegalStateException(failure);
			}
		}
	};

	/**
	 * Selector handles: getCompatible finds an entry matching a ref, setWeight replaces a weight,
	 * and add inserts with a reorder flag.
	 */
	private static final class SelectorHandles {
		final MethodHandle getCompatible;
		final MethodHandle setWeight;
		final MethodHandle add;

		SelectorHandles(Class<?> selectorType) throws ReflectiveOperationException {
			MethodHandles.Lookup lookup = MethodHandles.lookup();
			this.getCompatible = ViewUiHandles.unreflect(lookup, selectorType, "getCompatible", 1)
				.asType(OBJECT_ARG_OBJECT_TYPE);
			this.setWeight = ViewUiHandles.unreflect(lookup, selectorType, "setWeight", 2).asType(
					MethodType.methodType(void.class, Object.class, Object.class, float.class));
			this.add = ViewUiHandles.unreflect(lookup, selectorType, "add", 3).asType(
					MethodType.methodType(void.class, Object.class, Object.class, float.class, boolean.class));
		}
	}

	/**
	 * center and direction are in screen pixels, direction has unit length, and scale is screen
	 * pixels per canvas unit.
	 */
	private record ProjectedAxis(ArtMeshMirrorAxis.Point center, ArtMeshMirrorAxis.Point direction, float scale) {
	}

	/** Projects the axis to screen space; scale is screen pixels per canvas unit. */
	private static ProjectedAxis projectAxis(ViewUiHandles handles, Object camera, ArtMeshMirrorAxis axis)
			throws Throwable {
		// The pivot and a point one probe step along the axis are both projected; the normalized
		// difference is the screen direction. A projected delta of (512,0) over a step of 1024
		// gives direction (1,0) and scale 0.5. A zero or NaN length throws.
		ArtMeshMirrorAxis.Point pivot = axis.pivot();
		ArtMeshMirrorAxis.Point center = project(handles, camera, pivot.x(), pivot.y());
		float step = Math.max(PROBE_MIN_STEP, Math.max(Math.ulp(pivot.x()), Math.ulp(pivot.y()))
				* PROBE_ULP_MULTIPLIER);
		ArtMeshMirrorAxis.Point end = project(handles, camera,
				pivot.x() + axis.dirX() * step, pivot.y() + axis.dirY() * step);
		ArtMeshMirrorAxis.Point delta = end.minus(center);
		float length = (float) Math.hypot(delta.x(), delta.y());
		if (!(length > 0)) {
			throw new IllegalStateException("degenerate camera projection");
		}
		return new ProjectedAxis(center, new ArtMeshMirrorAxis.Point(delta.x() / length, delta.y() / length),
				length / step);
	}

	/** Screen position of the rotation handle. */
	private static ArtMeshMirrorAxis.Point rotationHandle(Object camera, Object view, ArtMeshMirrorAxis axis)
			throws ReflectiveOperationException {
		try {
			return rotationHandle(projectAxis(VIEW_UI_HANDLES.get(view.getClass()), camera, axis), axis);
		} catch (ReflectiveOperationException | RuntimeException | Error failure) {
			throw failure;
		} catch (Throwable failure) {
			FatalErrors.rethrowIfFatal(failure);
			throw new ReflectiveOperationException(failure);
		}
	}

	/**
	 * The arm is the stored canvas radius in pixels, at least 32; a radius of 128 at scale 0.5
	 * gives 64 pixels, while at scale 0.1 it would be 12.8 and is raised to 32.
	 */
	private static ArtMeshMirrorAxis.Point rotationHandle(ProjectedAxis projection, ArtMeshMirrorAxis axis) {
		float arm = Math.max(ROTATION_ARM_MIN_PX, axis.rotationRadius() * projection.scale());
		return new ArtMeshMirrorAxis.Point(projection.center().x() + projection.direction().x() * arm,
				projection.center().y() + projection.direction().y() * arm);
	}

	/** Drawing resources per class loader of the given class. */
	private static final ClassValue<DrawingResources> DRAWING = new ClassValue<>() {
		@Override
		protected DrawingResources computeValue(Class<?> type) {
			try {
				return new DrawingResources(type.getClassLoader());
			} catch (ReflectiveOperationException failure) {
				throw new IllegalStateException(failure);
			}
		}
	};

	/**
	 * Host colors, font and overlay layer for the drawer, the AWT font for the image label, and
	 * the image-label handles when they resolve.
	 */
	private static final class DrawingResources {
		final Object dark, light, font, layer;
		final Font awtFont;
		/** Image entity label handles, null when that surface is unavailable. */
		final LabelHandles labelHandles;

		DrawingResources(ClassLoader loader) throws ReflectiveOperationException {
			Constructor<?> color = Class.forName(CCOLOR_CLASS, false, loader)
				.getConstructor(int.class, int.class, int.class);
			this.dark = color.newInstance(DARK_R, DARK_G, DARK_B);
			this.light = color.newInstance(LIGHT_RGB, LIGHT_RGB, LIGHT_RGB);
			this.font = Class.forName(CFONT_CLASS, false, loader).getConstructor(int.class).newInstance(18);
			this.awtFont = resolveAwtFont(this.font);
			// The overlay layer is the host enum constant in public static field "a".
			this.layer = Class.forName(LAYER_ENUM_CLASS, false, loader).getField("a").get(null);
			this.labelHandles = LabelHandles.tryResolve(loader);
		}

		/** Uses the CFont's AWT font when available, else a plain sans-serif font. */
		private static Font resolveAwtFont(Object cfont) {
			try {
				java.lang.reflect.Method getJFont = cfont.getClass().getMethod("getJFont");
				if (getJFont.invoke(cfont) instanceof Font jfont) {
					return jfont.deriveFont(LABEL_FONT_SIZE_PT);
				}
			} catch (ReflectiveOperationException ignored) {
			}
			return new Font("SansSerif", Font.PLAIN, (int) LABEL_FONT_SIZE_PT);
		}
	}

	/**
	 * The retained label overlay: a BufferedImage with AWT-outlined glyphs wrapped
	 * in CImageResource → GTexture2D → GImageEntity → MeshRenderer. Only the text
	 * and position change per frame.
	 */
	private static final class AngleLabelWidget {
		final BufferedImage image = new BufferedImage(LABEL_IMAGE_WIDTH, LABEL_IMAGE_HEIGHT,
				BufferedImage.TYPE_INT_ARGB);
		final Graphics2D graphics;
		final Object texture, entity;

		AngleLabelWidget(LabelHandles handles, Object layer) throws Throwable {
			this.graphics = image.createGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			Object resource = handles.resourceCtor.invokeExact(image, true);
			// Null is passed for the affine argument.
			this.texture = handles.textureCtor.invokeExact(resource, (Object) null, true);
			Object filterMode = handles.getFilterMode.invokeExact(texture);
			handles.setMinFilter.invokeExact(filterMode, handles.minFilterLinear);
			handles.setMagFilter.invokeExact(filterMode, handles.magFilterLinear);
			handles.setPreload.invokeExact(texture, true);
			// Initial bounds match the image size, so the quad has the image's pixel size.
			Object initialBounds = handles.rectCtor.invokeExact(0f, 0f, (float) LABEL_IMAGE_WIDTH,
					(float) LABEL_IMAGE_HEIGHT);
			this.entity = handles.imageEntityCtor.invokeExact("ArtMeshMirrorAngleLabel", texture, false,
					initialBounds);
			Object renderer = handles.getMeshRenderer.invokeExact(entity);
			// The label shares the overlay layer and takes the fill order, so it sits with the
			// gizmo strokes.
			handles.setSortingLayer.invokeExact(renderer, layer);
			handles.setOrderInLayer.invokeExact(renderer, ORDER_LABEL_FILL);
		}

		/** Redraws the outlined text and reloads the texture from the image. */
		void updateText(String text, Font font, LabelHandles handles) throws Throwable {
			// The Clear composite erases to full transparency; SrcOver is restored before the text
			// is drawn.
			graphics.setComposite(AlphaComposite.Clear);
			graphics.fillRect(0, 0, LABEL_IMAGE_WIDTH, LABEL_IMAGE_HEIGHT);
			graphics.setComposite(AlphaComposite.SrcOver);
			graphics.setFont(font);
			graphics.setColor(LABEL_OUTLINE_COLOR);
			for (int side = 0; side < 4; side++) {
				int dx = side == 0 ? -1 : (side == 1 ? 1 : 0);
				int dy = side == 2 ? -1 : (side == 3 ? 1 : 0);
				graphics.drawString(text, LABEL_DRAW_X + dx, LABEL_DRAW_BASELINE_Y + dy);
			}
			graphics.setColor(LABEL_FILL_COLOR);
			graphics.drawString(text, LABEL_DRAW_X, LABEL_DRAW_BASELINE_Y);
			handles.reinitTexture.invokeExact(texture);
		}
	}

	/**
	 * Per-frame placement of the cached label with its top-left corner at
	 * (x, y), keeping it attached to the component's scene graph node.
	 */
	private static void drawCachedAngleLabel(State state, DrawingResources resources, Object graph,
			Object objectsOnComponent, float x, float y) throws Throwable {
		LabelHandles handles = resources.labelHandles;
		if (state.angleWidget == null) {
			state.angleWidget = new AngleLabelWidget(handles, resources.layer);
			state.labelDirty = true;
		}
		AngleLabelWidget widget = state.angleWidget;
		// A widget hidden by a reset or selection change is shown again when it is drawn.
		handles.setEnabled.invokeExact(widget.entity, true);
		if (state.labelDirty) {
			widget.updateText(state.angleLabel, resources.awtFont, handles);
			state.labelDirty = false;
		}
		Object transform = handles.getTransform.invokeExact(widget.entity);
		Object pos = handles.getPosition.invokeExact(transform);
		// The entity position is the quad's center.
		handles.setVector3.invokeExact(pos, x + LABEL_IMAGE_WIDTH * 0.5f,
				y + LABEL_IMAGE_HEIGHT * 0.5f, 0f);
		// A parent check by identity stops the entity being added again each frame.
		if (handles.getParentEntity.invokeExact(widget.entity) != objectsOnComponent) {
			Object children = handles.getChildren.invokeExact(objectsOnComponent);
			handles.addEntity.invokeExact(children, widget.entity, 0);
		}
		handles.setVolatile.invokeExact(graph, widget.entity);
	}

	/** Disables the retained label entity. */
	private static void hideAngleLabel(State state) {
		if (state.angleWidget == null) {
			return;
		}
		try {
			LabelHandles handles = DRAWING.get(state.angleWidget.entity.getClass()).labelHandles;
			if (handles != null) {
				handles.setEnabled.invokeExact(state.angleWidget.entity, false);
			}
		} catch (Throwable failure) {
			FatalErrors.rethrowIfFatal(failure);
		}
	}

	/**
	 * Draws one copy of the label text through the drawer at (x, y) in the given color, with zero
	 * rotation and the label font size.
	 */
	private static void angleText(ViewUiHandles handles, Object drawer, String text, DrawingResources resources,
			float x, float y, Object color) throws Throwable {
		handles.drawerText.invokeExact(drawer, text, resources.font, x, y, 0f, LABEL_FONT_SIZE_PT, color);
	}

	/**
	 * The diamond's corners are top, right, bottom and left of (x, y); the square's are its four
	 * corners. Each outline is drawn as four lines, first dark and wide, then light and narrow.
	 */
	private static void marker(ViewUiHandles handles, Object drawer, float x, float y, DrawingResources resources,
			boolean diamond) throws Throwable {
		float r = diamond ? MARKER_DIAMOND_RADIUS_PX : MARKER_SQUARE_RADIUS_PX;
		float x0 = diamond ? x : x - r, y0 = y - r, x1 = x + r, y1 = diamond ? y : y - r;
		float x2 = diamond ? x : x + r, y2 = y + r, x3 = x - r, y3 = diamond ? y : y + r;
		for (int layer = 0; layer < 2; layer++) {
			handles.drawerSetOrder.invokeExact(drawer, ORDER_MARKER_BASE + layer);
			float width = (layer == 0) ? AXIS_LINE_DARK_WIDTH : AXIS_LINE_LIGHT_WIDTH;
			Object color = (layer == 0) ? resources.dark : resources.light;
			line(handles, drawer, x0, y0, x1, y1, color, width);
			line(handles, drawer, x1, y1, x2, y2, color, width);
			line(handles, drawer, x2, y2, x3, y3, color, width);
			line(handles, drawer, x3, y3, x0, y0, color, width);
		}
	}

	/**
	 * Projects a canvas point to screen pixels.
	 */
	private static ArtMeshMirrorAxis.Point project(ViewUiHandles handles, Object camera, ArtMeshMirrorAxis.Point point)
			throws Throwable {
		return project(handles, camera, point.x(), point.y());
	}

	/** Projects {@code (x,y)} in canvas space to screen px via the canvas coordinate manager. */
	private static ArtMeshMirrorAxis.Point project(ViewUiHandles handles, Object camera, float x, float y)
			throws Throwable {
		return read(handles, handles.documentToComponent.invokeExact(camera, handles.vectorCtor.invokeExact(x, y)));
	}

	private static void line(ViewUiHandles handles, Object drawer, float x1, float y1, float x2, float y2, Object color,
			float width) throws Throwable {
		handles.drawerLine.invokeExact(drawer, handles.vectorCtor.invokeExact(x1, y1),
				handles.vectorCtor.invokeExact(x2, y2), color, width, 0f);
	}

	private static double distance(ArtMeshMirrorAxis.Point a, ArtMeshMirrorAxis.Point b) {
		return Math.hypot(a.x() - b.x(), a.y() - b.y());
	}

	/**
	 * Copies a host vector's x and y into an axis point.
	 */
	private static ArtMeshMirrorAxis.Point read(ViewUiHandles handles, Object vector) throws Throwable {
		return new ArtMeshMirrorAxis.Point(
				(float) handles.vectorX.invokeExact(vector), (float) handles.vectorY.invokeExact(vector));
	}

	/** class.getName() avoids linking Cubism types before the view class is confirmed. */
	private static final ClassValue<StateHandles> STATE_HANDLES = new ClassValue<>() {
		@Override
		protected StateHandles computeValue(Class<?> viewType) {
			if (!viewType.getName().equals(MODELING_VIEW_CLASS)) {
				return StateHandles.UNAVAILABLE;
			}
			try {
				return new StateHandles(viewType);
			} catch (ReflectiveOperationException failure) {
				throw new IllegalStateException(failure);
			}
		}
	};

	/**
	 * Cached per model class; the source returned is the key of the State map.
	 */
	private static final ClassValue<MethodHandle> MODEL_SOURCES = new ClassValue<>() {
		@Override
		protected MethodHandle computeValue(Class<?> modelType) {
			try {
				return ViewUiHandles.unreflect(MethodHandles.lookup(), modelType, "getSource", 0)
					.asType(OBJECT_GETTER_TYPE);
			} catch (ReflectiveOperationException failure) {
				throw new IllegalStateException(failure);
			}
		}
	};

	/**
	 * Handles that state() needs to reach the model through the edit mode; in the unavailable
	 * instance every handle is null and isModelingView is false.
	 */
	private static final class StateHandles {
		private static final StateHandles UNAVAILABLE = new StateHandles();
		final boolean isModelingView;
		final Class<?> editType;
		final MethodHandle getCurrentEditMode, getCurrentModel;

		private StateHandles() {
			this.isModelingView = false;
			this.editType = null;
			this.getCurrentEditMode = null;
			this.getCurrentModel = null;
		}

		StateHandles(Class<?> viewType) throws ReflectiveOperationException {
			isModelingView = true;
			ClassLoader loader = viewType.getClassLoader();
			MethodHandles.Lookup lookup = MethodHandles.lookup();
			this.getCurrentEditMode = ViewUiHandles.unreflect(lookup, viewType, "getCurrentEditMode", 0)
				.asType(OBJECT_GETTER_TYPE);
			this.editType = Class.forName(MAIN_EDIT_MODE_CLASS, false, loader);
			this.getCurrentModel = ViewUiHandles.unreflect(lookup, editType, "getCurrentModel", 0)
				.asType(OBJECT_GETTER_TYPE);
		}

		MethodHandle getModelSource(Object model) {
			return MODEL_SOURCES.get(model.getClass());
		}
	}

	/** Reflects the obfuscated AWT event getter once per concrete event class. */
	private static final ClassValue<EventHandles> EVENT_HANDLES = new ClassValue<>() {
		@Override
		protected EventHandles computeValue(Class<?> eventType) {
			return new EventHandles(eventType);
		}
	};

	/**
	 * Either handle is null when the event class lacks that getter; input() then passes the event
	 * on.
	 */
	private static final class EventHandles {
		final MethodHandle awt;
		/** The event point in component space. */
		final MethodHandle componentPoint;

		EventHandles(Class<?> eventType) {
			MethodHandles.Lookup lookup = MethodHandles.lookup();
			this.awt = tryUnreflect(lookup, eventType, "f");
			this.componentPoint = tryUnreflect(lookup, eventType, "K");
		}

		private static MethodHandle tryUnreflect(MethodHandles.Lookup lookup, Class<?> type, String name) {
			try {
				return ViewUiHandles.unreflect(lookup, type, name, 0).asType(OBJECT_GETTER_TYPE);
			} catch (ReflectiveOperationException ignored) {
				return null;
			}
		}
	}

	/** Caches the absent/present source/guid getters by concrete selection class. */
	private static final ClassValue<SelectionHandles> SELECTION_HANDLES = new ClassValue<>() {
		@Override
		protected SelectionHandles computeValue(Class<?> selectionType) {
			return new SelectionHandles(selectionType);
		}
	};

	/**
	 * Either getter is null when the selection class lacks it, and such selections are skipped.
	 */
	private static final class SelectionHandles {
		final MethodHandle getSource, getGuid;

		SelectionHandles(Class<?> selectionType) {
			MethodHandles.Lookup lookup = MethodHandles.lookup();
			this.getSource = tryUnreflect(lookup, selectionType, "getSource");
			this.getGuid = tryUnreflect(lookup, selectionType, "getGuid");
		}

		private static MethodHandle tryUnreflect(MethodHandles.Lookup lookup, Class<?> type, String name) {
			try {
				return ViewUiHandles.unreflect(lookup, type, name, 0).asType(OBJECT_GETTER_TYPE);
			} catch (ReflectiveOperationException ignored) {
				return null;
			}
		}
	}

	/**
	 * A view class missing any required member throws IllegalStateException from get(), which the
	 * callers catch and log.
	 */
	private static final ClassValue<ViewUiHandles> VIEW_UI_HANDLES = new ClassValue<>() {
		@Override
		protected ViewUiHandles computeValue(Class<?> viewType) {
			try {
				return new ViewUiHandles(viewType);
			} catch (ReflectiveOperationException failure) {
				throw new IllegalStateException(failure);
			}
		}
	};

	/**
	 * Handles for everything the gizmo needs from a view: edit mode and model, selection, camera
	 * mapping, viewport rect, vectors and drawer calls. The return types of the raw handles supply
	 * the next classes to search, so one view class fixes the camera, render-system, scene-graph
	 * and selector types.
	 */
	private static final class ViewUiHandles {
		final MethodHandle getCurrentEditMode, getCameraManager, getRenderSystem, getSceneGraph, repaintCanvas;
		final MethodHandle getCurrentModel, getSelector;
		final Class<?> modelType;
		final MethodHandle getArtMeshByGuid, getArtMeshById, getArtMeshByString;
		final MethodHandle getCalculatedForm, getSelected, isSafeEditOnPlaneXY;
		final MethodHandle componentToDocument, documentToComponent;
		final MethodHandle getComponentRect, rectX, rectY, rectWidth, rectHeight;
		final MethodHandle vectorCtor, vectorX, vectorY;
		final MethodHandle drawerOf, getObjectsOnComponent, drawerSetEntity, drawerSetLayer, drawerSetOrder;
		final MethodHandle drawerLine;
		final MethodHandle drawerText;

		ViewUiHandles(Class<?> viewType) throws ReflectiveOperationException {
			ClassLoader loader = viewType.getClassLoader();
			MethodHandles.Lookup lookup = MethodHandles.lookup();
			this.getCurrentEditMode = unreflect(lookup, viewType, "getCurrentEditMode", 0)
				.asType(OBJECT_GETTER_TYPE);
			MethodHandle rawCamera = unreflect(lookup, viewType, "getCameraManager", 0);
			Class<?> cameraType = rawCamera.type().returnType();
			this.getCameraManager = rawCamera.asType(OBJECT_GETTER_TYPE);
			MethodHandle rawRenderSystem = unreflect(lookup, viewType, "getRenderSystem", 0);
			Class<?> renderSystemType = rawRenderSystem.type().returnType();
			this.getRenderSystem = rawRenderSystem.asType(OBJECT_GETTER_TYPE);
			MethodHandle rawSceneGraph = unreflect(lookup, viewType, "getSceneGraph", 0);
			Class<?> graphType = rawSceneGraph.type().returnType();
			this.getSceneGraph = rawSceneGraph.asType(OBJECT_GETTER_TYPE);
			this.repaintCanvas = unreflect(lookup, viewType, "repaintCanvas", 0)
				.asType(VOID_OBJECT_TYPE);
			Class<?> editType = Class.forName(MAIN_EDIT_MODE_CLASS, false, loader);
			MethodHandle rawModel = unreflect(lookup, editType, "getCurrentModel", 0);
			this.modelType = rawModel.type().returnType();
			this.getCurrentModel = rawModel.asType(OBJECT_GETTER_TYPE);
			MethodHandle rawSelector = unreflect(lookup, editType, "getSelector", 0);
			Class<?> selectorType = rawSelector.type().returnType();
			this.getSelector = rawSelector.asType(OBJECT_GETTER_TYPE);
			// At least one of the three model lookups must exist; the calculated-form getter is
			// resolved on the mesh type returned by the first one found.
			MethodHandle rawByGuid = findArtMeshLookup(lookup, modelType, "Guid");
			MethodHandle rawById = findArtMeshLookup(lookup, modelType, "Id");
			MethodHandle rawByString = findArtMeshLookup(lookup, modelType, "String");
			MethodHandle sampleArtMesh = rawByGuid != null ? rawByGuid
					: rawById != null ? rawById : rawByString;
			if (sampleArtMesh == null) {
				throw new NoSuchMethodException(modelType.getName() + "#getArtMesh/1");
			}
			this.getCalculatedForm = unreflect(lookup, sampleArtMesh.type().returnType(),
				"getCalculatedForm", 0).asType(OBJECT_GETTER_TYPE);
			this.getArtMeshByGuid = (rawByGuid == null) ? null
					: rawByGuid.asType(OBJECT_ARG_OBJECT_TYPE);
			this.getArtMeshById = (rawById == null) ? null : rawById.asType(OBJECT_ARG_OBJECT_TYPE);
			this.getArtMeshByString = (rawByString == null) ? null
					: rawByString.asType(OBJECT_ARG_OBJECT_TYPE);
			this.getSelected = unreflect(lookup, selectorType, "getSelected", 0)
				.asType(OBJECT_GETTER_TYPE);

			this.isSafeEditOnPlaneXY = unreflect(lookup, cameraType, "isSafeEditOnPlaneXY", 0)
				.asType(BOOLEAN_GETTER_TYPE);
			Class<?> cpointType = Class.forName(CPOINT_CLASS, false, loader);
			Class<?> vectorType = Class.forName(GVECTOR2_CLASS, false, loader);
			this.componentToDocument = unreflectExact(lookup, cameraType, "componentToDocument", cpointType)
					.asType(OBJECT_ARG_OBJECT_TYPE);
			this.documentToComponent = unreflectExact(lookup, cameraType, "documentToComponent", vectorType)
					.asType(OBJECT_ARG_OBJECT_TYPE);
			MethodHandle rawComponentRect = unreflect(lookup, cameraType, "getComponentRect", 0);
			Class<?> rectType = rawComponentRect.type().returnType();
			this.getComponentRect = rawComponentRect.asType(OBJECT_GETTER_TYPE);
			this.rectX = unreflect(lookup, rectType, "getX", 0).asType(FLOAT_GETTER_TYPE);
			this.rectY = unreflect(lookup, rectType, "getY", 0).asType(FLOAT_GETTER_TYPE);
			this.rectWidth = unreflect(lookup, rectType, "getWidth", 0).asType(FLOAT_GETTER_TYPE);
			this.rectHeight = unreflect(lookup, rectType, "getHeight", 0).asType(FLOAT_GETTER_TYPE);
			Constructor<?> vCtor = vectorType.getConstructor(float.class, float.class);
			ReflectAccess.open(vCtor);
			this.vectorCtor = lookup.unreflectConstructor(vCtor)
				.asType(MethodType.methodType(Object.class, float.class, float.class));
			this.vectorX = unreflect(lookup, vectorType, "getX", 0).asType(FLOAT_GETTER_TYPE);
			this.vectorY = unreflect(lookup, vectorType, "getY", 0).asType(FLOAT_GETTER_TYPE);
			MethodHandle rawDrawerOf = unreflect(lookup, renderSystemType, "b", 0);
			this.drawerOf = rawDrawerOf.asType(OBJECT_GETTER_TYPE);
			this.getObjectsOnComponent = unreflect(lookup, graphType, "getObjectsOnComponent", 0)
				.asType(OBJECT_GETTER_TYPE);
			Class<?> drawerType = rawDrawerOf.type().returnType();
			this.drawerSetEntity = findDrawerSetter(lookup, drawerType, Object.class)
				.asType(MethodType.methodType(void.class, Object.class, Object.class));
			this.drawerSetLayer = findDrawerLayerSetter(lookup, drawerType, loader)
				.asType(MethodType.methodType(void.class, Object.class, Object.class));
			this.drawerSetOrder = unreflectExact(lookup, drawerType, "a", int.class)
					.asType(MethodType.methodType(void.class, Object.class, int.class));
			this.drawerLine = findDrawerLine(lookup, drawerType, vectorType, loader)
				.asType(MethodType.methodType(void.class, Object.class, Object.class, Object.class, Object.class,
						float.class, float.class));
			this.drawerText = findDrawerText(lookup, drawerType, loader)
				.asType(MethodType.methodType(void.class, Object.class, String.class, Object.class, float.class,
						float.class, float.class, float.class, Object.class));
		}

		/**
		 * Picks the lookup for an id's class: String goes to the String overload, a class name
		 * ending in Guid or Id to the matching overload, and otherwise the first available in that
		 * order. A String id with no String overload thus falls back to the Guid lookup.
		 */
		MethodHandle getArtMeshForGuid(Class<?> idType) throws NoSuchMethodException {
			if (idType == String.class && getArtMeshByString != null) {
				return getArtMeshByString;
			}
			if (idType.getName().endsWith("Guid") && getArtMeshByGuid != null) {
				return getArtMeshByGuid;
			}
			if (idType.getName().endsWith("Id") && getArtMeshById != null) {
				return getArtMeshById;
			}
			if (getArtMeshByGuid != null) {
				return getArtMeshByGuid;
			}
			if (getArtMeshById != null) {
				return getArtMeshById;
			}
			if (getArtMeshByString != null) {
				return getArtMeshByString;
			}
			throw new NoSuchMethodException(modelType.getName() + "#getArtMesh(" + idType.getName() + ")");
		}

		/**
		 * Returns the first getArtMesh overload whose single parameter is String, for the String
		 * suffix, or a non-String type whose name ends with the suffix; null when there is none.
		 */
		private static MethodHandle findArtMeshLookup(MethodHandles.Lookup lookup, Class<?> modelType,
				String suffix) throws ReflectiveOperationException {
			for (java.lang.reflect.Method method : MethodHandleCache.overloads(modelType, "getArtMesh", 1)) {
				Class<?> param = method.getParameterTypes()[0];
				if ("String".equals(suffix) && param == String.class) {
					ReflectAccess.open(method);
					return lookup.unreflect(method);
				}
				if (!"String".equals(suffix) && param != String.class && param.getName().endsWith(suffix)) {
					ReflectAccess.open(method);
					return lookup.unreflect(method);
				}
			}
			return null;
		}

		/**
		 * Takes the first non-bridge, non-synthetic overload with the given arity in the order
		 * MethodHandleCache.overloads returns them.
		 */
		private static MethodHandle unreflect(MethodHandles.Lookup lookup, Class<?> owner, String name,
				int arity) throws ReflectiveOperationException {
			for (java.lang.reflect.Method method : MethodHandleCache.overloads(owner, name, arity)) {
				if (!method.isBridge() && !method.isSynthetic()) {
					ReflectAccess.open(method);
					return lookup.unreflect(method);
				}
			}
			throw new NoSuchMethodException(owner.getName() + "#" + name + "/" + arity);
		}

		/**
		 * Looks up a public method with exactly these parameter types, inherited ones included.
		 */
		private static MethodHandle unreflectExact(MethodHandles.Lookup lookup, Class<?> owner,
				String name, Class<?>... params) throws ReflectiveOperationException {
			java.lang.reflect.Method method = owner.getMethod(name, params);
			ReflectAccess.open(method);
			return lookup.unreflect(method);
		}

		/**
		 * Accepts the first one-argument overload whose parameter type name ends in GEntity or
		 * equals the fallback class.
		 */
		private static MethodHandle findDrawerSetter(MethodHandles.Lookup lookup, Class<?> drawerType,
				Class<?> fallback) throws ReflectiveOperationException {
			// Resolve the entity setter by its declared parameter type.
			for (java.lang.reflect.Method method : MethodHandleCache.overloads(drawerType, "a", 1)) {
				Class<?> param = method.getParameterTypes()[0];
				if (!param.getName().endsWith("GEntity") && param != fallback) {
					continue;
				}
				ReflectAccess.open(method);
				return lookup.unreflect(method);
			}
			throw new NoSuchMethodException(drawerType.getName() + "#a(GEntity)");
		}

		private static MethodHandle findDrawerLayerSetter(MethodHandles.Lookup lookup,
				Class<?> drawerType, ClassLoader loader) throws ReflectiveOperationException {
			// Prefer the typed sorting-layer setter; fall back to the untyped
			// setter when the layer class or overload is missing.
			try {
				Class<?> layerType = Class.forName(LAYER_BASE_CLASS, false, loader);
				return unreflectExact(lookup, drawerType, "a", layerType);
			} catch (ClassNotFoundException | NoSuchMethodException ignored) {
				return findDrawerSetter(lookup, drawerType, Object.class);
			}
		}

		/**
		 * The line call takes two vectors, a color, a width and one more float; the callers pass
		 * zero for the last.
		 */
		private static MethodHandle findDrawerLine(MethodHandles.Lookup lookup, Class<?> drawerType,
				Class<?> vectorType, ClassLoader loader) throws ReflectiveOperationException {
			Class<?> colorType = Class.forName(CCOLOR_CLASS, false, loader);
			return unreflectExact(lookup, drawerType, "a", vectorType, vectorType, colorType, float.class, float.class);
		}

		/**
		 * The text call takes a string, font, four floats and a color; angleText passes x, y, zero
		 * and the font size.
		 */
		private static MethodHandle findDrawerText(MethodHandles.Lookup lookup, Class<?> drawerType,
				ClassLoader loader) throws ReflectiveOperationException {
			Class<?> fontType = Class.forName(CFONT_CLASS, false, loader);
			Class<?> colorType = Class.forName(CCOLOR_CLASS, false, loader);
			return unreflectExact(lookup, drawerType, "a", String.class, fontType, float.class, float.class,
					float.class, float.class, colorType);
		}
	}

	/**
	 * Handles for building and updating the image-label entity. Every member is required, so one
	 * missing class or method makes tryResolve return null and draw() falls back to drawer text.
	 */
	private static final class LabelHandles {
		final MethodHandle resourceCtor, textureCtor, getFilterMode, setMinFilter, setMagFilter;
		final MethodHandle setPreload, reinitTexture, rectCtor, imageEntityCtor, getMeshRenderer;
		final MethodHandle setSortingLayer, setOrderInLayer, getTransform, getPosition, setVector3;
		final MethodHandle getParentEntity, getChildren, addEntity, setVolatile, setEnabled;
		final Object minFilterLinear, magFilterLinear;

		private LabelHandles(ClassLoader loader) throws ReflectiveOperationException {
			MethodHandles.Lookup lookup = MethodHandles.lookup();
			Class<?> resourceClass = Class.forName("com.live2d.graphics.CImageResource", false, loader);
			Constructor<?> rCtor = resourceClass.getConstructor(BufferedImage.class, boolean.class);
			ReflectAccess.open(rCtor);
			this.resourceCtor = lookup.unreflectConstructor(rCtor)
				.asType(MethodType.methodType(Object.class, BufferedImage.class, boolean.class));

			Class<?> affineClass = Class.forName("com.live2d.type.CAffine", false, loader);
			Class<?> texture2DClass = Class.forName("com.live2d.graphics3d.texture.GTexture2D", false, loader);
			Constructor<?> tCtor = texture2DClass.getConstructor(resourceClass, affineClass, boolean.class);
			ReflectAccess.open(tCtor);
			this.textureCtor = lookup.unreflectConstructor(tCtor)
				.asType(MethodType.methodType(Object.class, Object.class, Object.class, boolean.class));

			Class<?> textureClass = Class.forName("com.live2d.graphics3d.texture.GTexture", false, loader);
			MethodHandle rawFilterMode = unreflect(lookup, textureClass, "getFilterMode");
			Class<?> filterModeClass = rawFilterMode.type().returnType();
			this.getFilterMode = rawFilterMode.asType(OBJECT_GETTER_TYPE);
			Class<?> minFilterClass = Class.forName("com.live2d.graphics3d.texture.MinFilter", false, loader);
			Class<?> magFilterClass = Class.forName("com.live2d.graphics3d.texture.MagFilter", false, loader);
			this.setMinFilter = unreflect(lookup, filterModeClass, "setMinFilter", minFilterClass)
				.asType(MethodType.methodType(void.class, Object.class, Object.class));
			this.setMagFilter = unreflect(lookup, filterModeClass, "setMagFilter", magFilterClass)
				.asType(MethodType.methodType(void.class, Object.class, Object.class));
			this.setPreload = unreflect(lookup, textureClass, "setPreload", boolean.class)
				.asType(MethodType.methodType(void.class, Object.class, boolean.class));
			this.reinitTexture = unreflect(lookup, textureClass, "reinitTexture").asType(VOID_OBJECT_TYPE);
			// The LINEAR constants of the two filter enums, so the label is smoothed when scaled.
			this.minFilterLinear = minFilterClass.getField("LINEAR").get(null);
			this.magFilterLinear = magFilterClass.getField("LINEAR").get(null);

			Class<?> rectClass = Class.forName("com.live2d.graphics3d.type.GRectF", false, loader);
			Constructor<?> rectC = rectClass.getConstructor(float.class, float.class, float.class, float.class);
			ReflectAccess.open(rectC);
			this.rectCtor = lookup.unreflectConstructor(rectC)
				.asType(MethodType.methodType(Object.class, float.class, float.class, float.class,
						float.class));

			Class<?> imageEntityClass = Class.forName("com.live2d.graphics3d.geometry.GImageEntity", false, loader);
			Constructor<?> ieCtor = imageEntityClass.getConstructor(String.class, textureClass, boolean.class,
					rectClass);
			ReflectAccess.open(ieCtor);
			this.imageEntityCtor = lookup.unreflectConstructor(ieCtor)
				.asType(MethodType.methodType(Object.class, String.class, Object.class, boolean.class,
						Object.class));
			MethodHandle rawMeshRenderer = unreflect(lookup, imageEntityClass, "getMeshRenderer");
			Class<?> rendererClass = rawMeshRenderer.type().returnType();
			this.getMeshRenderer = rawMeshRenderer.asType(OBJECT_GETTER_TYPE);
			Class<?> layerClass = Class.forName(LAYER_BASE_CLASS, false, loader);
			this.setSortingLayer = unreflect(lookup, rendererClass, "setSortingLayer", layerClass)
				.asType(MethodType.methodType(void.class, Object.class, Object.class));
			this.setOrderInLayer = unreflect(lookup, rendererClass, "setOrderInLayer", int.class)
				.asType(MethodType.methodType(void.class, Object.class, int.class));

			Class<?> entityClass = Class.forName("com.live2d.graphics3d.entity.GEntity", false, loader);
			MethodHandle rawTransform = unreflect(lookup, entityClass, "getTransform");
			Class<?> transformClass = rawTransform.type().returnType();
			this.getTransform = rawTransform.asType(OBJECT_GETTER_TYPE);
			MethodHandle rawPosition = unreflect(lookup, transformClass, "getPosition");
			Class<?> vec3Class = rawPosition.type().returnType();
			this.getPosition = rawPosition.asType(OBJECT_GETTER_TYPE);
			this.setVector3 = unreflect(lookup, vec3Class, "set", float.class, float.class,
					float.class)
				.asType(MethodType.methodType(void.class, Object.class, float.class, float.class,
						float.class));
			this.getParentEntity = unreflect(lookup, entityClass, "getParentEntity")
				.asType(OBJECT_GETTER_TYPE);
			MethodHandle rawChildren = unreflect(lookup, entityClass, "getChildren");
			Class<?> entitiesClass = rawChildren.type().returnType();
			this.getChildren = rawChildren.asType(OBJECT_GETTER_TYPE);
			this.addEntity = unreflect(lookup, entitiesClass, "add", entityClass, int.class)
				.asType(MethodType.methodType(void.class, Object.class, Object.class, int.class));
			this.setEnabled = unreflect(lookup, entityClass, "setEnabled", boolean.class)
				.asType(MethodType.methodType(void.class, Object.class, boolean.class));
			Class<?> sceneGraphClass = Class.forName("com.live2d.graphics3d.sceneGraph.GSceneGraph", false, loader);
			this.setVolatile = unreflect(lookup, sceneGraphClass, "setVolatile", entityClass)
				.asType(MethodType.methodType(void.class, Object.class, Object.class));
		}

		/** null when the native jar lacks any of the widget surface classes/members. */
		static LabelHandles tryResolve(ClassLoader loader) {
			try {
				return new LabelHandles(loader);
			} catch (ReflectiveOperationException ignored) {
				return null;
			}
		}

		/**
		 * Exact public-method lookup, the same as ViewUiHandles.unreflectExact.
		 */
		private static MethodHandle unreflect(MethodHandles.Lookup lookup, Class<?> owner, String name,
				Class<?>... params) throws ReflectiveOperationException {
			java.lang.reflect.Method method = owner.getMethod(name, params);
			ReflectAccess.open(method);
			return lookup.unreflect(method);
		}
	}

	/**
	 * Fatal errors are rethrown; other failures are logged once per simple class name and message.
	 * For example "IllegalStateException:degenerate camera projection" is logged the first time
	 * only, until reset() clears the set.
	 */
	private static void report(Throwable failure) {
		FatalErrors.rethrowIfFatal(failure);
		String reason = failure.getClass().getSimpleName() + ":" + failure.getMessage();
		if (REPORTED.add(reason)) {
			RuntimeDiagnostics.info("warp-alt-mirror", "ARTMESH_SYMMETRY_SKIPPED reason=" + reason);
		}
	}
}
