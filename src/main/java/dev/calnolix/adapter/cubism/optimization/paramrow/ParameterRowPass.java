/*
 * Runs one change-detection pass over a controller's widget tree and repaints or resizes only the
 * rows whose cached state differs. `run` first decides whether the caller's `ControllerSnapshot`
 * must be rebuilt. It then refreshes the keyform signature map unless the recorded edit state
 * still matches, and dispatches each widget by kind, recursing through group children before
 * hashing the group itself. Every visited row is stamped with the current pass id. Unstamped rows
 * are pruned, and flat rows the walk missed get a value sync without a repaint. The repaint
 * counters and the `rowSignature` scratch buffer live on the instance, so each pass overwrites
 * them.
 */
package dev.calnolix.adapter.cubism.optimization.paramrow;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;

/**
 * One pass over the parameter rows of a controller: rebind rows, hash
 * visual state and keyform sources, and repaint only widgets whose hash
 * or value changed.
 *
 * <p>Each widget keeps a visual hash and cached value bits in a
 * {@link RowSnapshot}. A widget is repainted when the pass is a
 * structural baseline, the widget is new, the selection or highlight
 * changed, or its visual hash differs from the cached one; a value
 * sync that already changed the widget replaces the explicit repaint.</p>
 *
 * <p>A structural baseline (fresh {@link ControllerSnapshot}) is forced
 * when the document, model, root child count or flat row count differs
 * from the cached snapshot.</p>
 *
 * <p>The caller owns the per-controller {@link ControllerSnapshot}; the
 * pass itself is not synchronised.</p>
 */
final class ParameterRowPass {

	/**
	 * Index of the only slot in `rowSignature`, where `accumulateSource` folds source data into
	 * the running row hash.
	 */
	private static final int SIGNATURE_SLOT = 0;
	/**
	 * Length of each cached value-bits array that `syncValue` reads and updates for a row.
	 */
	private static final int CACHED_VALUE_PAIR_SIZE = 2;
	/**
	 * `run` pre-increments `passId`, so the first pass on a fresh snapshot uses 2.
	 * `RowSnapshot.lastVisitedPass` defaults to 0, so a new row never looks already visited.
	 */
	private static final long INITIAL_PASS_ID = 1L;

	/** Per-controller state retained across rebuilds. */
	static final class ControllerSnapshot {
		/**
		 * Weak so the cache does not keep the document or model reachable. Once a referent is
		 * collected, `get()` returns null, which mismatches any live non-null doc and forces a
		 * baseline.
		 */
		final WeakReference<Object> docRef;
		final WeakReference<Object> modelRef;
		/**
		 * Keyed by widget identity, so two widgets that are equal but distinct keep separate row
		 * state.
		 */
		final IdentityHashMap<Object, RowSnapshot> rows = new IdentityHashMap<>();
		/**
		 * Keyed by source guid and rebuilt by `refreshKeyformSignatures`. Rows read it through
		 * `keyformSignature` to fold each source's keyform hash into their own hashes.
		 */
		final HashMap<Object, long[]> keyformHashes = new HashMap<>();
		/**
		 * Private copies of the last seen selections, compared element-wise each pass to decide
		 * whether selection changed.
		 */
		Object[] selectedObjects = ParameterRowVisualSync.EMPTY_REFERENCES;
		Object[] selectedPaletteRows = ParameterRowVisualSync.EMPTY_REFERENCES;
		boolean showKeyforms;

		int rootChildrenCount;
		int flatRowsCount;
		long passId = INITIAL_PASS_ID;
		/**
		 * False until `recordEditState` runs and reset by `clearEditState`. While false,
		 * `matchesEditState` never matches, so the next pass rehashes keyforms.
		 */
		boolean keyformHashesValid;
		WeakReference<Object> editModeRef;
		long lastModifiedTimeMs;
		long allObjectsCount;
		WeakReference<Object> undoManagerRef;
		long undoPos;
		long undoSize;
		/**
		 * Records whether a top undo existed, so a recorded absence can be told apart from a
		 * referent that was later collected.
		 */
		boolean hasTopUndo;
		WeakReference<Object> topUndoRef;
		boolean hasLinkedUndo;
		WeakReference<Object> linkedUndoManagerRef;
		long linkedUndoPos;
		long linkedUndoSize;
		boolean hasLinkedTopUndo;
		WeakReference<Object> linkedTopUndoRef;

		/**
		 * All other fields start at their defaults, including an empty row cache and
		 * `keyformHashesValid` false.
		 */
		ControllerSnapshot(Object doc, Object model) {
			this.docRef = new WeakReference<>(doc);
			this.modelRef = new WeakReference<>(model);
		}

		/** Returns true when all edit-state primitives match the cache. */
		boolean matchesEditState(ParameterRowHostAccess.EditStateProbe probe) {
			if (!keyformHashesValid) {
				return false;
			}
			// The edit mode and undo manager are checked with `hadValue` true, so a null live
			// value or a missing cached reference counts as a mismatch.
			if (!sameRef(editModeRef, true, probe.editMode())
					|| !sameRef(undoManagerRef, true, probe.undoManager())
					|| !sameRef(topUndoRef, hasTopUndo, probe.topUndo())
					|| !sameRef(linkedUndoManagerRef, hasLinkedUndo, probe.linkedUndoManager())
					|| !sameRef(linkedTopUndoRef, hasLinkedTopUndo, probe.linkedTopUndo())) {
				return false;
			}
			return lastModifiedTimeMs == probe.lastModifiedTimeMs()
					&& allObjectsCount == probe.allObjectsCount()
					&& undoPos == probe.undoPos()
					&& undoSize == probe.undoSize()
					&& linkedUndoPos == probe.linkedUndoPos()
					&& linkedUndoSize == probe.linkedUndoSize();
		}

		void recordEditState(ParameterRowHostAccess.EditStateProbe probe) {
			lastModifiedTimeMs = probe.lastModifiedTimeMs();
			allObjectsCount = probe.allObjectsCount();
			undoPos = probe.undoPos();
			undoSize = probe.undoSize();
			linkedUndoPos = probe.linkedUndoPos();
			linkedUndoSize = probe.linkedUndoSize();
			// `updateRef` keeps the existing `WeakReference` when it still points at the same
			// object and allocates only on change.
			editModeRef = updateRef(editModeRef, probe.editMode());
			undoManagerRef = updateRef(undoManagerRef, probe.undoManager());
			// The presence flag is taken from the live probe, so a later null probe value matches
			// only if this flag is false.
			hasTopUndo = probe.topUndo() != null;
			topUndoRef = updateRef(topUndoRef, probe.topUndo());
			hasLinkedUndo = probe.linkedUndoManager() != null;
			linkedUndoManagerRef = updateRef(linkedUndoManagerRef, probe.linkedUndoManager());
			hasLinkedTopUndo = probe.linkedTopUndo() != null;
			linkedTopUndoRef = updateRef(linkedTopUndoRef, probe.linkedTopUndo());
			keyformHashesValid = true;
		}

		/**
		 * Primitive fields are left as they are. They are not consulted while `keyformHashesValid`
		 * is false, because `matchesEditState` returns early.
		 */
		void clearEditState() {
			keyformHashesValid = false;
			editModeRef = null;
			undoManagerRef = null;
			hasTopUndo = false;
			topUndoRef = null;
			hasLinkedUndo = false;
			linkedUndoManagerRef = null;
			hasLinkedTopUndo = false;
			linkedTopUndoRef = null;
		}

		/**
		 * With no recorded value, the live value must be null. Otherwise identity is tested with
		 * `refersTo`, which fails once the referent has been collected.
		 */
		private static boolean sameRef(WeakReference<Object> cached, boolean hadValue, Object live) {
			if (!hadValue) {
				return live == null;
			}
			return cached != null && live != null && cached.refersTo(live);
		}

		/**
		 * Returns null for a null target, so `sameRef` later relies on the matching `has...` flag
		 * instead.
		 */
		private static WeakReference<Object> updateRef(WeakReference<Object> existing, Object target) {
			if (target == null) {
				return null;
			}
			if (existing != null && existing.refersTo(target)) {
				return existing;
			}
			return new WeakReference<>(target);
		}
	}

	/** Per-row state retained across rebuilds. */
	private static final class RowSnapshot {
		/**
		 * Starts at 0, but a first visit forces a repaint regardless, so the initial value never
		 * suppresses one.
		 */
		long visualHash;
		/**
		 * Pass id of the last visit. Rows whose stamp differs from the current pass are pruned or
		 * picked up by the flat-row sync.
		 */
		long lastVisitedPass;
		/** Cached value bits for the primary and the secondary value of a row. */
		final int[] primaryValueBits = new int[CACHED_VALUE_PAIR_SIZE];
		/**
		 * Used only by double rows and the flat-row sync for the second value.
		 */
		final int[] secondaryValueBits = new int[CACHED_VALUE_PAIR_SIZE];
		/** Resize trigger hash for double rows. */
		long doubleResizeHash;
	}

	/**
	 * Host accessor through which every widget read, resize and repaint goes.
	 */
	private final ParameterRowHostAccess host;
	private final ParameterRowKeyformHasher keyformHasher;
	private final ParameterRowVisualSync visualSync;

	// Scratch buffer reused to avoid allocating a fresh long[1] per
	// keyform-hash call site. The buffer is consumed within the same
	// method that fills it.
	private final long[] rowSignature = new long[1];

	/** Aggregate counters for the last pass. */
	private long repaintedRows;
	/**
	 * Reset at the start of every `run` and copied into its `Outcome`. `syncRemainingFlatRows`
	 * leaves them unchanged.
	 */
	private long elidedRows;
	private long resizedDoubles;

	ParameterRowPass(
			ParameterRowHostAccess host,
			ParameterRowKeyformHasher keyformHasher,
			ParameterRowVisualSync visualSync) {
		// Fails fast with the parameter name if a collaborator is null.
		this.host = Objects.requireNonNull(host, "host");
		this.keyformHasher = Objects.requireNonNull(keyformHasher, "keyformHasher");
		this.visualSync = Objects.requireNonNull(visualSync, "visualSync");
	}

	/**
	 * Runs one pass and returns its outcome, or null when the controller
	 * has no children box.
	 */
	Outcome run(Object controller, Object doc, Object model, ControllerSnapshot snapshot) throws Throwable {
		// Called before the children-box check, so it runs even when the pass returns null.
		Object highlightGuid = host.consumeHighlightGuid(controller);
		Object childrenBox = host.childrenBox(controller);
		if (childrenBox == null) {
			return null;
		}
		List<?> rootChildren = host.rowChildren(childrenBox);
		List<?> flatRows = host.flatRows(controller);
		List<?> selectedObjects = host.selectedObjects(controller);
		List<?> selectedPaletteRows = host.selectedPaletteRows(controller);
		boolean showKeyforms = host.showKeyforms(controller);
		Object paramSet = host.parameterSet(model);

		// A null snapshot also counts as a mismatch here, so the first pass for a controller is
		// always a baseline.
		boolean structureBaseline =
				isStructuralMismatch(snapshot, doc, model, rootChildren.size(), flatRows.size());
		if (structureBaseline) {
			// Replaces only the local reference. The caller must keep the snapshot returned in
			// `Outcome`, or the next pass will start from the stale one again.
			snapshot = new ControllerSnapshot(doc, model);
			snapshot.rootChildrenCount = rootChildren.size();
			snapshot.flatRowsCount = flatRows.size();
		}
		long passId = ++snapshot.passId;
		// On a baseline the new snapshot's empty selection is not compared; the change is assumed
		// and a copy taken.
		boolean selectionChanged = structureBaseline
				|| !ParameterRowVisualSync.sameElements(snapshot.selectedObjects, selectedObjects);
		if (selectionChanged) {
			snapshot.selectedObjects = ParameterRowVisualSync.copyReferences(selectedObjects);
		}
		boolean paletteSelectionChanged =
				structureBaseline
				|| !ParameterRowVisualSync.sameElements(snapshot.selectedPaletteRows, selectedPaletteRows);
		if (paletteSelectionChanged) {
			snapshot.selectedPaletteRows = ParameterRowVisualSync.copyReferences(selectedPaletteRows);
		}
		// Stored for the record only. Row hashing reads `showKeyforms` from the context.
		snapshot.showKeyforms = showKeyforms;
		repaintedRows = 0;
		elidedRows = 0;
		resizedDoubles = 0;

		// Runs before the walk because row hashes read `snapshot.keyformHashes` through
		// `keyformSignature`.
		boolean keyformHashed =
				refreshKeyformSignatures(snapshot, doc, model, structureBaseline);
		// The selection is passed as the live list for `applySelectedObjects`, while palette rows
		// use the snapshot's copy for reference lookups.
		PassContext context = new PassContext(
				paramSet,
				selectedObjects,
				snapshot.selectedPaletteRows,
				showKeyforms,
				selectionChanged,
				highlightGuid,
				snapshot,
				passId,
				structureBaseline);

		processWidgetList(rootChildren, context);

		// Prune rows not visited this pass so that snapshots of widgets
		// dropped from the tree are not retained.
		if (snapshot.rows.size() > countVisitedRows(snapshot, passId)) {
			pruneUnvisitedRows(snapshot, passId);
		}

		// Sync the values of flat rows the widget walk did not reach.
		syncRemainingFlatRows(flatRows, paramSet, snapshot, passId);
		return new Outcome(snapshot, structureBaseline, keyformHashed,
				repaintedRows, elidedRows, resizedDoubles);
	}

	/** All inputs that stay stable while widgets are visited in a single pass. */
	private record PassContext(
			Object paramSet,
			List<?> selectedObjects,
			Object[] selectedPaletteRows,
			boolean showKeyforms,
			boolean selectionChanged,
			Object highlightGuid,
			ControllerSnapshot snapshot,
			long passId,
			boolean structureBaseline) {}

	/** Outcome of a pass with its counters. */
	record Outcome(
			ControllerSnapshot snapshot,
			boolean baseline,
			boolean keyformHashed,
			long repaintedRows,
			long elidedRows,
			long resizedDoubles) {}

	// -- Keyform-source refresh ---------------------------------------

	private boolean refreshKeyformSignatures(
			ControllerSnapshot snapshot,
			Object doc,
			Object model,
			boolean structureBaseline) throws Throwable {
		// Edit state counts as known only when a probe exists, nothing is being edited, and there
		// is no current undo. An unknown state always rehashes and clears the record, so the next
		// pass rehashes too.
		ParameterRowHostAccess.EditStateProbe probe = host.readEditState(doc, model);
		boolean known = probe != null && !probe.editing() && probe.currentUndo() == null;
		// Returning false keeps the existing signature map, and `Outcome.keyformHashed` reports
		// false.
		if (!structureBaseline && known && snapshot.matchesEditState(probe)) {
			return false;
		}
		// Clears the old signatures before hashing so that entries from removed sources do not
		// linger.
		ParameterRowKeyformHasher.clearSignatures(snapshot.keyformHashes);
		keyformHasher.hashKeyforms(model, snapshot.keyformHashes);
		if (known) {
			snapshot.recordEditState(probe);
		} else {
			snapshot.clearEditState();
		}
		return true;
	}

	// -- Structural baseline detection --------------------------------

	private static boolean isStructuralMismatch(
			ControllerSnapshot snapshot,
			Object doc,
			Object model,
			int rootChildrenCount,
			int flatRowsCount) {
		if (snapshot == null) {
			return true;
		}
		// Identity comparisons: a different document or model object, even an equal one, forces a
		// baseline.
		return snapshot.docRef.get() != doc
				|| snapshot.modelRef.get() != model
				|| snapshot.rootChildrenCount != rootChildrenCount
				|| snapshot.flatRowsCount != flatRowsCount;
	}

	// -- Tree walk ----------------------------------------------------

	private void processWidgetList(List<?> widgets, PassContext context) throws Throwable {
		int count = widgets.size();
		// Walks by index over the host-supplied list and skips null entries.
		for (int i = 0; i < count; i++) {
			Object widget = widgets.get(i);
			if (widget == null) {
				continue;
			}
			// Row kinds: 1 single, 2 double, 3 group, 4 generic widget.
			switch (host.rowKind(widget)) {
				case 1 -> processSingleRow(widget, context);
				case 2 -> processDoubleRow(widget, context);
				case 3 -> processGroupRow(widget, context);
				case 4 -> processGenericWidget(widget, context);
				// Unknown kinds get no snapshot and are not counted.
				default -> {}
			}
		}
	}

	private void processSingleRow(Object widget, PassContext context) throws Throwable {
		// Checked before `computeIfAbsent`, which would otherwise make every row look cached.
		boolean firstVisit = !context.snapshot().rows.containsKey(widget);
		RowSnapshot rowState = context.snapshot().rows.computeIfAbsent(widget, ignored -> new RowSnapshot());
		rowState.lastVisitedPass = context.passId();

		boolean shouldUpdateSelectedObjects =
				context.structureBaseline() || firstVisit || context.selectionChanged();
		// Passes the selection only on a baseline, a first visit or a selection change, and null
		// otherwise.
		host.applySelectedObjects(widget, shouldUpdateSelectedObjects ? context.selectedObjects() : null);

		ParameterRowHostAccess.SingleRowProbe probe = host.readSingleRow(widget);
		// Seeds the scratch slot. `accumulateSource` then folds the source into it and returns the
		// source guid used for keyform lookup.
		rowSignature[SIGNATURE_SLOT] = ParameterRowKeyformHasher.singleRowSeed();
		Object primaryGuid = keyformHasher.accumulateSource(rowSignature, probe.paramSource());
		boolean selected = ParameterRowVisualSync.containsReference(
				context.selectedPaletteRows(), widget);
		long keyformHash = ParameterRowKeyformHasher.keyformSignature(
				context.snapshot().keyformHashes, primaryGuid);
		// True whenever this row's source guid equals the highlight guid, not only when the
		// highlight moved, so the highlighted row is repainted.
		boolean highlightChanged = primaryGuid != null
				&& Objects.equals(primaryGuid, context.highlightGuid());
		long visualHash = rowSignature[SIGNATURE_SLOT];
		visualHash = ParameterRowKeyformHasher.mix(visualHash, keyformHash);
		visualHash = ParameterRowKeyformHasher.mixFlag(visualHash, context.showKeyforms());
		visualHash = ParameterRowKeyformHasher.mixFlag(visualHash, probe.locked());
		visualHash = ParameterRowKeyformHasher.mixFlag(visualHash, selected);
		visualHash = visualSync.mixWidget(visualHash, widget);
		if (probe.mainWidget() != null) {
			visualHash = visualSync.mixWidget(visualHash, probe.mainWidget());
		}

		// For example, an unchanged row with the same hash and no highlight or selection change
		// leaves this false and is counted as elided.
		boolean visualChanged = context.structureBaseline()
				|| firstVisit
				|| highlightChanged
				|| context.selectionChanged()
				|| rowState.visualHash != visualHash;
		rowState.visualHash = visualHash;
		// The last argument forces the sync on a baseline or first visit. The result tells whether
		// the widget was already updated, which makes the explicit repaint redundant.
		boolean valueWasChanged = visualSync.syncValue(
				widget,
				context.paramSet(),
				false,
				rowState.primaryValueBits,
				context.structureBaseline() || firstVisit);
		if (visualChanged && !valueWasChanged) {
			host.repaintWidget(widget);
		}
		countRow(visualChanged || valueWasChanged);
	}

	/**
	 * Resize is decided before the visual hash because `resizeHash` is mixed into that hash.
	 */
	private void processDoubleRow(Object widget, PassContext context) throws Throwable {
		boolean firstVisit = !context.snapshot().rows.containsKey(widget);
		RowSnapshot rowState = context.snapshot().rows.computeIfAbsent(widget, ignored -> new RowSnapshot());
		rowState.lastVisitedPass = context.passId();

		ParameterRowHostAccess.DoubleRowProbe probe = host.readDoubleRow(widget);
		rowSignature[SIGNATURE_SLOT] = ParameterRowKeyformHasher.doubleRowSeed();
		Object primaryGuid = keyformHasher.accumulateSource(rowSignature, probe.primary());
		Object secondaryGuid = keyformHasher.accumulateSource(rowSignature, probe.secondary());
		long primaryHash = ParameterRowKeyformHasher.keyformSignature(
				context.snapshot().keyformHashes, primaryGuid);
		long secondaryHash = ParameterRowKeyformHasher.keyformSignature(
				context.snapshot().keyformHashes, secondaryGuid);
		// Combines both sources' keyform hashes with the combined-enable flag and `showKeyforms`.
		// A change to any of them resizes the row and also changes its visual hash.
		long resizeHash = ParameterRowKeyformHasher.mix(primaryHash, secondaryHash);
		resizeHash = ParameterRowKeyformHasher.mixFlag(resizeHash, probe.combinedEnable());
		resizeHash = ParameterRowKeyformHasher.mixFlag(resizeHash, context.showKeyforms());
		if (context.structureBaseline() || firstVisit || rowState.doubleResizeHash != resizeHash) {
			host.resizeDoubleRow(widget);
			rowState.doubleResizeHash = resizeHash;
			resizedDoubles++;
		}

		boolean selected = ParameterRowVisualSync.containsReference(
				context.selectedPaletteRows(), widget);
		// `&&` binds tighter than `||`, so this is true when either source guid equals the
		// highlight guid.
		boolean highlightChanged = primaryGuid != null
				&& Objects.equals(primaryGuid, context.highlightGuid())
				|| secondaryGuid != null
				&& Objects.equals(secondaryGuid, context.highlightGuid());
		long visualHash = rowSignature[SIGNATURE_SLOT];
		visualHash = ParameterRowKeyformHasher.mix(visualHash, resizeHash);
		visualHash = ParameterRowKeyformHasher.mixFlag(visualHash, probe.locked());
		visualHash = ParameterRowKeyformHasher.mixFlag(visualHash, selected);
		visualHash = visualSync.mixWidget(visualHash, widget);
		if (probe.mainWidget() != null) {
			visualHash = visualSync.mixWidget(visualHash, probe.mainWidget());
		}

		boolean visualChanged = context.structureBaseline()
				|| firstVisit
				|| highlightChanged
				|| context.selectionChanged()
				|| rowState.visualHash != visualHash;
		rowState.visualHash = visualHash;
		// The primary value is synced with `false` and the second value with `true`. Both calls
		// always run because neither is short-circuited.
		boolean bothChanged = visualSync.syncValue(
				widget,
				context.paramSet(),
				false,
				rowState.primaryValueBits,
				context.structureBaseline() || firstVisit);
		boolean secondaryChanged = visualSync.syncValue(
				widget,
				context.paramSet(),
				true,
				rowState.secondaryValueBits,
				context.structureBaseline() || firstVisit);
		boolean valueChanged = bothChanged || secondaryChanged;
		if (visualChanged && !valueChanged) {
			host.repaintWidget(widget);
		}
		countRow(visualChanged || valueChanged);
	}

	/**
	 * Children are walked first, so they are stamped and counted before the group row itself.
	 */
	private void processGroupRow(Object widget, PassContext context) throws Throwable {
		ParameterRowHostAccess.GroupRowProbe probe = host.readGroupRow(widget);
		if (probe.children() != null) {
			processWidgetList(probe.children(), context);
		}

		boolean firstVisit = !context.snapshot().rows.containsKey(widget);
		RowSnapshot rowState = context.snapshot().rows.computeIfAbsent(widget, ignored -> new RowSnapshot());
		rowState.lastVisitedPass = context.passId();

		boolean selected = ParameterRowVisualSync.containsReference(
				context.selectedPaletteRows(), widget);
		// Group data fields are mixed only when present, so a group gaining or losing data changes
		// the hash.
		long visualHash = ParameterRowKeyformHasher.groupRowSeed();
		visualHash = ParameterRowKeyformHasher.mixFlag(visualHash, probe.expanded());
		visualHash = ParameterRowKeyformHasher.mixFlag(visualHash, selected);
		if (probe.hasGroupData()) {
			visualHash = ParameterRowKeyformHasher.mixHashCode(visualHash, probe.groupName());
			visualHash = ParameterRowKeyformHasher.mix(visualHash, probe.groupColorArgb());
			visualHash = ParameterRowKeyformHasher.mixFlag(visualHash, probe.folderOpened());
		}
		visualHash = visualSync.mixWidget(visualHash, widget);
		if (probe.mainWidget() != null) {
			visualHash = visualSync.mixWidget(visualHash, probe.mainWidget());
		}

		// Selection and highlight changes do not force a group repaint. Only palette selection,
		// through `selected`, reaches the hash.
		boolean visualChanged = context.structureBaseline()
				|| firstVisit
				|| rowState.visualHash != visualHash;
		rowState.visualHash = visualHash;
		if (visualChanged) {
			host.repaintWidget(widget);
		}
		countRow(visualChanged);
	}

	private void processGenericWidget(Object widget, PassContext context) throws Throwable {
		boolean firstVisit = !context.snapshot().rows.containsKey(widget);
		RowSnapshot rowState = context.snapshot().rows.computeIfAbsent(widget, ignored -> new RowSnapshot());
		rowState.lastVisitedPass = context.passId();

		// The hash depends only on what `mixWidget` derives from the widget, so a repaint happens
		// only on a baseline, a first visit or a change there.
		long visualHash = ParameterRowKeyformHasher.genericRowSeed();
		visualHash = visualSync.mixWidget(visualHash, widget);
		boolean visualChanged = context.structureBaseline()
				|| firstVisit
				|| rowState.visualHash != visualHash;
		rowState.visualHash = visualHash;
		if (visualChanged) {
			host.repaintWidget(widget);
		}
		countRow(visualChanged);
	}

	// -- Fallback sync for rows missed by the walk --------------------

	/**
	 * Syncs the primary and secondary values of every flat row that was
	 * not visited by the widget walk in this pass. Rows without a
	 * snapshot get one and are synced as new. Does nothing when there is
	 * no parameter set; the repaint counters are not touched.
	 */
	private void syncRemainingFlatRows(List<?> flatRows, Object paramSet,
			ControllerSnapshot snapshot, long passId) throws Throwable {
		// Without a parameter set, no flat-row values are synced and no snapshots are added.
		if (paramSet == null) {
			return;
		}
		int count = flatRows.size();
		for (int i = 0; i < count; i++) {
			Object row = flatRows.get(i);
			if (row == null) {
				continue;
			}
			// Rows stamped with this pass id were already synced during the widget walk.
			RowSnapshot existing = snapshot.rows.get(row);
			if (existing != null && existing.lastVisitedPass == passId) {
				// Already synced inside the widget walk above.
				continue;
			}
			// A new row is synced as new, which forces both values to be written from the
			// parameter set.
			boolean isNewForCache = existing == null;
			RowSnapshot rowState = isNewForCache
					? snapshot.rows.computeIfAbsent(row, ignored -> new RowSnapshot())
					: existing;
			rowState.lastVisitedPass = passId;
			// Results are ignored: this fallback triggers no repaint and does not touch the
			// counters.
			visualSync.syncValue(row, paramSet, false,
					rowState.primaryValueBits, isNewForCache);
			visualSync.syncValue(row, paramSet, true,
					rowState.secondaryValueBits, isNewForCache);
		}
	}

	// -- Counter helpers ----------------------------------------------

	private void countRow(boolean didRepaint) {
		if (didRepaint) {
			repaintedRows++;
		} else {
			elidedRows++;
		}
	}

	/**
	 * Full scan used only to decide whether pruning is needed.
	 */
	private static int countVisitedRows(
			ControllerSnapshot snapshot,
			long passId) {
		int count = 0;
		for (RowSnapshot rowState : snapshot.rows.values()) {
			if (rowState.lastVisitedPass == passId) {
				count++;
			}
		}
		return count;
	}

	private static void pruneUnvisitedRows(
			ControllerSnapshot snapshot,
			long passId) {
		// Removes every row not stamped with this pass, including rows of widgets that left the
		// tree.
		snapshot.rows.entrySet().removeIf(entry -> entry.getValue().lastVisitedPass != passId);
	}
}
