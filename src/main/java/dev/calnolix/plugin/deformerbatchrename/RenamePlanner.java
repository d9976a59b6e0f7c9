package dev.calnolix.plugin.deformerbatchrename;

import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.ModelNamingIndex;
import dev.calnolix.sdk.cubism.model.PartId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RenamePlanner {
	record Row(DeformerId id, boolean rotation, String original, String target) {
		boolean changed() {
			return !original.equals(target);
		}
	}

	record Preview(ModelNamingIndex index, Map<BaseNameMode, List<Row>> rowsByMode) {
		public Preview {
			rowsByMode = Map.copyOf(rowsByMode);
		}

		List<Row> rows(BaseNameMode mode) {
			return rowsByMode.getOrDefault(mode, List.of());
		}
	}

	private static final Pattern AXIS =
			Pattern.compile("^(.*?)[\\s_]*([XYZxyz])$");

	enum BaseNameMode {
		MINIMAL_COMMON,
		PART_NAME
	}

	private RenamePlanner() {
	}

	static Preview preview(ModelNamingIndex index) {
		var rowsByMode = new LinkedHashMap<BaseNameMode, List<Row>>();
		for (var mode : BaseNameMode.values()) {
			rowsByMode.put(mode, rows(index, mode));
		}
		return new Preview(index, rowsByMode);
	}

	static List<Row> rows(ModelNamingIndex index, BaseNameMode mode) {
		var tree = new Tree(index);
		var rows = new ArrayList<Row>(index.deformers().size());
		for (var deformer : index.deformers()) {
			var base = mode == BaseNameMode.PART_NAME ? tree.partBaseName(deformer.id()) : "";
			var resolved = base.isEmpty() ? tree.commonBaseName(deformer.id()) : base;
			var suffix = parameterSuffix(deformer.parameterIds().stream().distinct()
					.map(tree::parameterName).toList());
			var target = resolved.isEmpty() ? deformer.name()
					: resolved + (suffix.isEmpty() ? "" : " " + suffix);
			rows.add(new Row(deformer.id(), deformer.rotation(), deformer.name(), target));
		}
		return List.copyOf(rows);
	}

	private static final class Tree {
		private final Map<DeformerId, List<DeformerId>> children = new HashMap<>();
		private final Map<DeformerId, List<ModelNamingIndex.ArtMeshEntry>> meshes = new HashMap<>();
		private final Map<PartId, String> partNames = new HashMap<>();
		private final Map<ParameterId, String> parameterNames = new HashMap<>();

		Tree(ModelNamingIndex index) {
			for (var part : index.parts()) {
				partNames.put(part.id(), part.name());
			}
			for (var parameter : index.parameters()) {
				parameterNames.put(parameter.id(), parameter.name());
			}
			for (var deformer : index.deformers()) {
				deformer.parentDeformerId().ifPresent(parent ->
						children.computeIfAbsent(parent, ignored -> new ArrayList<>())
								.add(deformer.id()));
			}
			for (var mesh : index.artMeshes()) {
				mesh.parentDeformerId().ifPresent(parent ->
						meshes.computeIfAbsent(parent, ignored -> new ArrayList<>()).add(mesh));
			}
		}

		List<String> leafNames(DeformerId id) {
			var names = new ArrayList<String>();
			collectMeshes(id, new HashSet<>(), names);
			return names;
		}

		private void collectMeshes(DeformerId id, Set<DeformerId> visiting, List<String> names) {
			if (!visiting.add(id)) {
				throw new IllegalStateException("Cyclic deformer hierarchy");
			}
			for (var mesh : meshes.getOrDefault(id, List.of())) {
				names.add(mesh.name());
			}
			for (var child : children.getOrDefault(id, List.of())) {
				collectMeshes(child, visiting, names);
			}
			visiting.remove(id);
		}

		List<PartId> leafParts(DeformerId id) {
			var parts = new ArrayList<PartId>();
			collectParts(id, new HashSet<>(), parts);
			return parts;
		}

		private void collectParts(DeformerId id, Set<DeformerId> visiting, List<PartId> parts) {
			if (!visiting.add(id)) {
				throw new IllegalStateException("Cyclic deformer hierarchy");
			}
			for (var mesh : meshes.getOrDefault(id, List.of())) {
				mesh.parentPartId().ifPresent(parts::add);
			}
			for (var child : children.getOrDefault(id, List.of())) {
				collectParts(child, visiting, parts);
			}
			visiting.remove(id);
		}

		String commonBaseName(DeformerId id) {
			return RenamePlanner.baseName(leafNames(id));
		}

		String parameterName(ParameterId id) {
			return parameterNames.getOrDefault(id, id.value());
		}

		String partBaseName(DeformerId id) {
			var counts = new LinkedHashMap<PartId, Integer>();
			for (var part : leafParts(id)) {
				if (partNames.containsKey(part)) {
					counts.merge(part, 1, Integer::sum);
				}
			}
			PartId best = null;
			var bestCount = 0;
			for (var entry : counts.entrySet()) {
				if (entry.getValue() > bestCount) {
					best = entry.getKey();
					bestCount = entry.getValue();
				}
			}
			if (best == null) {
				return "";
			}
			return partNames.getOrDefault(best, "").strip();
		}
	}

	static String baseName(List<String> names) {
		var clean = names.stream().map(String::strip).filter(name -> !name.isEmpty()).toList();
		if (clean.isEmpty()) {
			return "";
		}
		var prefix = clean.getFirst();
		var shortest = prefix;
		for (var name : clean) {
			if (name.codePointCount(0, name.length())
					< shortest.codePointCount(0, shortest.length())) {
				shortest = name;
			}
			var end = 0;
			while (end < prefix.length() && end < name.length()
					&& prefix.charAt(end) == name.charAt(end)) {
				end++;
			}
			if (end > 0 && Character.isHighSurrogate(prefix.charAt(end - 1))) {
				end--;
			}
			prefix = prefix.substring(0, end);
		}
		return prefix.isBlank() ? shortest : prefix.strip();
	}

	static String parameterSuffix(List<String> names) {
		var axes = new LinkedHashMap<String, LinkedHashSet<String>>();
		var order = new ArrayList<String>();
		for (var raw : new LinkedHashSet<>(names)) {
			var name = raw.strip();
			var matcher = AXIS.matcher(name);
			if (matcher.matches() && !matcher.group(1).isBlank()) {
				var stem = matcher.group(1).strip();
				if (!axes.containsKey(stem)) {
					axes.put(stem, new LinkedHashSet<>());
					order.add("\u0000" + stem);
				}
				axes.get(stem).add(matcher.group(2).toUpperCase(Locale.ROOT));
			} else if (!name.isEmpty()) {
				order.add(name);
			}
		}
		return String.join(" ", order.stream().map(token -> {
			if (!token.startsWith("\u0000")) {
				return token;
			}
			var stemName = token.substring(1);
			return stemName + String.join("", axes.get(stemName));
		}).toList());
	}
}
