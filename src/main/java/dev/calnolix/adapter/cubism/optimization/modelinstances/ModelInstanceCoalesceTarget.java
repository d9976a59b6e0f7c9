package dev.calnolix.adapter.cubism.optimization.modelinstances;

import dev.calnolix.adapter.cubism.optimization.TargetClassTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Host methods and version table for model-instance coalescing. */
public record ModelInstanceCoalesceTarget(String version) {
	/** Live2D source document owner of {@code updateModelInstances}. */
	public static final String SOURCE_OWNER = "com/live2d/cubism/doc/model/CModelSource";
	/** Edit-mode owner of {@code updateLastModifiedTime}. */
	public static final String EDIT_MODE_OWNER = "com/live2d/cubism/doc/ACEditMode";
	/** Owner of the undo and redo entry points. */
	public static final String UNDO_MANAGER_OWNER = "com/live2d/undo/CUndoManager";
	/** Model-instance update entry. */
	public static final String UPDATE_METHOD = "updateModelInstances";
	/** Commit entry of the edit mode. */
	public static final String COMMIT_METHOD = "updateLastModifiedTime";
	/** Undo entry of the undo manager. */
	public static final String UNDO_METHOD = "undo";
	/** Redo entry of the undo manager. */
	public static final String REDO_METHOD = "redo";

	/** Classes every version entry must contain. */
	private static final Set<String> PINNED_CLASSES = Set.of(SOURCE_OWNER,
			ModelInstanceCoalesceDependencies.DOCUMENT_OWNER, EDIT_MODE_OWNER);

	/**
	 * Creates one complete target descriptor.
	 *
	 * @param version supported Cubism version
	 */
	public ModelInstanceCoalesceTarget {
		// Surrounding whitespace is stripped before the blank check, so a whitespace-only version
		// is rejected.
		version = Objects.requireNonNull(version, "version").strip();
		if (version.isEmpty()) throw new IllegalArgumentException("version must not be blank");
	}

	/**
	 * Loads the changed-class coordinate table, pinning all current coalescing hosts.
	 *
	 * @return version table
	 */
	public static Map<String, List<String>> targetClasses() {
		Map<String, List<String>> all = TargetClassTable.load("model-update-skip");
		Map<String, List<String>> filtered = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> entry : all.entrySet()) {
			List<String> classes = new ArrayList<>();
			// Each version keeps only the pinned classes and drops any other listed name. Set.of
			// iteration order is unspecified, so the list order can differ between runs.
			for (String name : PINNED_CLASSES) {
				if (!entry.getValue().contains(name)) {
					// A version missing any pinned host fails the whole load instead of being
					// skipped.
					throw new IllegalStateException("model-update target table lacks " + name
							+ " for " + entry.getKey());
				}
				classes.add(name);
			}
			filtered.put(entry.getKey(), List.copyOf(classes));
		}
		// Map.copyOf is immutable and does not keep the LinkedHashMap's insertion order.
		return Map.copyOf(filtered);
	}
}
