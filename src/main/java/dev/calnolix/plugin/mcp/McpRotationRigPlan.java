/*
 * Builds replacement angle edits for a rotation deformer whose keyforms form a grid of one to
 * three axes. It first matches the explicit per-axis gains to the snapshot's axis GUIDs and checks
 * the key counts, key ranges, the cell count and the uniqueness of cells and forms. Each cell
 * other than the default then gets the default cell's angle plus the sum of (coordinate − axis
 * default) × gain. The cell keeps its own origin, scale and reflection flags. The edits go through
 * McpKeyformWritePlan.prepare before being returned.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.RotationAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.RotationDeformerForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Converts authoring snapshots into replacement keyform edits. */
final class McpRotationRigPlan {
	/** One explicit native-angle-per-axis-unit gain supplied by exactly one axis. */
	record Axis(String parameterGuid, double gain) {
		/**
		 * The canonical constructor rejects null or blank GUIDs and NaN or infinite gains, so an
		 * Axis always holds a usable gain.
		 */
		Axis(String parameterGuid, double gain) {
			if (Objects.requireNonNull(parameterGuid).isBlank()
				|| Double.isFinite(gain) == false) throw new IllegalArgumentException();
			this.parameterGuid = parameterGuid;
			this.gain = gain;
		}
	}

	/**
	 * The single-axis overload wraps one Axis, and all validation happens in the list version.
	 */
	static List<Map<String, Object>> edits(RotationAuthoringSnapshot snapshot, String parameterGuid,
		double gain) {
		return edits(snapshot, java.util.List.of(new Axis(parameterGuid, gain)));
	}

	/** Uses raw stored angles; additive multi-axis deltas are not rotation composition. */
	static List<Map<String, Object>> edits(RotationAuthoringSnapshot snapshot, List<Axis> input) {
		// The number of gains must equal the snapshot's axis count, which must be 1 to 3.
		if (snapshot.axes().isEmpty() || snapshot.axes().size() > 3
			|| input.size() != snapshot.axes().size()) {
			throw new UnsupportedOperationException();
		}
		var gains = new HashMap<String, Double>();
		for (Axis axis : input) {
			// A GUID given twice is rejected rather than letting the later gain win.
			if (gains.putIfAbsent(axis.parameterGuid(), axis.gain()) != null) {
				throw new IllegalArgumentException();
			}
		}
		var axisIds = snapshot.axes().stream()
			.map(RotationAuthoringSnapshot.Axis::parameterGuid)
			.toList();
		// The gain GUIDs must be exactly the snapshot's axis GUIDs; a mismatch means an
		// unsupported request, not a malformed one.
		if (!gains.keySet().equals(new HashSet<>(axisIds))) {
			throw new UnsupportedOperationException();
		}
		// The expected cell count is the product of key counts. For example, 3 × 5 keys gives 15
		// cells, while 9 × 8 = 72 exceeds 65 and is rejected.
		int expected = 1;
		for (var axis : snapshot.axes()) {
			var keys = new HashSet<Float>();
			if (axis.keys().size() < 2 || axis.keys().size() > 65) {
				throw new IllegalArgumentException();
			}
			for (float key : axis.keys()) {
				// Keys must lie within the axis range and be distinct after zero() maps -0 to 0.
				if (key < axis.minimum() || key > axis.maximum() || !keys.add(zero(key))) {
					throw new IllegalArgumentException();
				}
			}
			// The default value must itself be a key, so that a default cell can exist.
			if (!keys.contains(zero(axis.defaultValue()))) {
				throw new IllegalArgumentException();
			}
			expected *= keys.size();
			if (expected > 65)
				throw new IllegalArgumentException();
		}
		if (snapshot.cells().size() != expected) {
			throw new IllegalArgumentException();
		}
		var cells = new HashMap<List<Float>, RotationAuthoringSnapshot.Cell>();
		var referenced = new HashSet<String>();
		// Cells are indexed by their coordinate tuple in axis order. A repeated tuple or a form
		// GUID used twice is rejected.
		for (var cell : snapshot.cells()) {
			var coordinates = new HashMap<String, Float>();
			cell.coordinates().forEach(coordinate -> coordinates.put(coordinate.parameterGuid(),
				zero(coordinate.value())));
			var tuple = axisIds.stream().map(coordinates::get).toList();
			if (cells.putIfAbsent(tuple, cell) != null
				|| !referenced.add(cell.formGuid()))
				throw new IllegalArgumentException();
		}
		var defaultTuple = snapshot.axes().stream()
			.map(axis -> zero(axis.defaultValue()))
			.toList();
		// The default cell's form supplies the base angle for every other cell.
		var defaultCell = cells.get(defaultTuple);
		if (defaultCell == null)
			throw new IllegalArgumentException();
		var forms = new HashMap<String, RotationDeformerForm>();
		snapshot.forms().forEach(form -> forms.put(form.formGuid(), form.value()));
		var reference = forms.get(defaultCell.formGuid());
		var result = new ArrayList<Map<String, Object>>();
		// The default cell is skipped, so its stored angle is not changed.
		for (var cell : snapshot.cells()) {
			if (cell.formGuid().equals(defaultCell.formGuid()))
				continue;
			var coordinates = new HashMap<String, Float>();
			cell.coordinates().forEach(coordinate -> coordinates.put(coordinate.parameterGuid(), coordinate.value()));
			// Worked case: base 0, axis A at key 30 with default 0 and gain 1.5 gives 45. Axis B
			// at −1 with default 0 and gain −10 adds 10, for a total of 55.
			double value = reference.angle();
			for (var axis : snapshot.axes()) {
				value += (coordinates.get(axis.parameterGuid()).doubleValue() - axis.defaultValue())
					* gains.get(axis.parameterGuid());
				if (!Double.isFinite(value))
					throw new IllegalArgumentException();
			}
			// A finite double can still overflow float, for example 1e39 becomes Infinity, so the
			// narrowed value is checked again.
			float gained = (float) value;
			if (!Float.isFinite(gained))
				throw new IllegalArgumentException();
			// Origin, scale and reflection come from this cell's own existing form; only the angle
			// is replaced.
			var old = forms.get(cell.formGuid());
			result.add(Map.of(
				"formGuid", cell.formGuid(),
				"coordinates", snapshot.axes().stream()
					.map(axis -> Map.of(
						"parameterGuid", axis.parameterGuid(),
						"value", coordinates.get(axis.parameterGuid())))
					.toList(),
				"form", Map.of(
					"angle", gained,
					"originX", old.originX(),
					"originY",
					old.originY(),
					"scale", old.scale(),
					"reflectedX", old.reflectedX(),
					"reflectedY", old.reflectedY())));
		}
		McpKeyformWritePlan.prepare(snapshot, result);
		// The caller gets an unmodifiable copy of the prepared edits.
		return List.copyOf(result);
	}

	/**
	 * Float keys compare -0F and 0F as different values, so zero() maps -0F to 0F before the
	 * values are used as set or map keys.
	 */
	private static float zero(float value) {
		return value == 0F ? 0F : value;
	}
}
