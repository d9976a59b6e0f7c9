/*
 * Turns texture-source and texture-relation snapshots into flat, ordered lists of row maps, each
 * tagged by a "kind" key, and wraps them with per-category counts in an Observation. Both entry
 * points validate every identifier and text field as they go, throwing Invalid for inconsistent
 * data and Budget when a size limit is passed. A single Rows accumulator is shared across the
 * helper methods of one call, so row-count, byte, layer and link budgets are cumulative for the
 * whole observation. In relations, raw images and their layer trees are emitted first because the
 * later layer-input rows look up the sets those steps fill.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.id.RawImageId;
import dev.calnolix.sdk.cubism.model.ArtMeshTextureInputs;
import dev.calnolix.sdk.cubism.model.ModelImageGroupRelation;
import dev.calnolix.sdk.cubism.model.ModelImageRelation;
import dev.calnolix.sdk.cubism.model.RawImageDetails;
import dev.calnolix.sdk.cubism.model.RawLayerBinding;
import dev.calnolix.sdk.cubism.model.RawLayerDetails;
import dev.calnolix.sdk.cubism.model.RawTexture;
import dev.calnolix.sdk.cubism.model.TextureInputBinding;
import dev.calnolix.sdk.cubism.model.TextureRelationsSnapshot;
import dev.calnolix.sdk.cubism.model.TextureSourceQuery;
import dev.calnolix.sdk.cubism.model.TextureSourcesSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Strict plugin-owned source rows for texture-source observations. */
final class McpAssetSourceProjection {
    /**
     * Caps on input collection sizes; exceeding any of them raises Budget rather than Invalid.
     */
    static final int MAX_RAW = 1024, MAX_IMAGES = 2048, MAX_MESHES = 2048, MAX_GROUPS = 256;
    static final int MAX_LAYERS = 8192, MAX_LINKS = 16384, MAX_ROWS = 32768;
    /**
     * MAX_BYTES is 4 MiB (4194304) for all rows together and for the final envelope; MAX_ROW_BYTES
     * is 192 KiB (196608) per row.
     */
    static final int MAX_BYTES = 4 * 1024 * 1024, MAX_ROW_BYTES = 192 * 1024;
    /**
     * Deepest layer nesting accepted; top-level layers are depth 1.
     */
    static final int MAX_DEPTH = 64;

    record Observation(String binding, long generation, long revision, List<Map<String, Object>> rows,
            Map<String, Object> counts, int bytes) {
        /**
         * Compares content only: revision and the measured byte size are ignored, so two
         * observations differing only in those count as the same data.
         */
        boolean sameData(Observation other) {
            return binding.equals(other.binding) && generation == other.generation
                    && rows.equals(other.rows) && counts.equals(other.counts);
        }
    }

    /**
     * Art meshes must all be query anchors; model images must be query anchors or be referenced by
     * a mesh input; and every raw image must be the current source of some listed model image.
     * Query anchors with no matching snapshot entry become "unresolved_anchor" rows instead of
     * failing.
     */
    static Observation sources(TextureSourcesSnapshot s, TextureSourceQuery q) {
        // An unavailable snapshot is a distinct failure from bad data, so it does not use Invalid.
        if (!s.isAvailable()) throw new UnsupportedOperationException();
        Rows out = new Rows();
        size(s.rawImages().size(), MAX_RAW); size(s.modelImages().size(), MAX_IMAGES);
        size(s.artMeshInputs().size(), MAX_MESHES);
        HashSet<String> raws = new HashSet<>();
        for (RawTexture r : s.rawImages()) {
            String id = id(r.id().value()); unique(raws, id); out.add(raw("raw_image", r));
        }
        // Seeded from the query and widened by each mesh input below, which is why meshes are
        // walked before model images.
        HashSet<String> allowedImages = new HashSet<>(q.modelImages().stream().map(ModelImageId::value).toList());
        HashSet<String> meshIds = new HashSet<>();
        for (ArtMeshTextureInputs in : s.artMeshInputs()) {
            if (!q.artMeshes().contains(in.id())) throw new Invalid();
            unique(meshIds, id(in.id().value()));
            in.inputs().forEach(i -> i.modelImageId().ifPresent(m -> allowedImages.add(m.value())));
            inputs(out, in);
        }
        HashSet<String> images = new HashSet<>(), allowedRaw = new HashSet<>();
        for (TextureSourcesSnapshot.ModelImageSource i : s.modelImages()) {
            // For example, with a query naming only image A, image B is accepted only when some
            // mesh input refers to B.
            String id = id(i.id().value()); unique(images, id); if (!allowedImages.contains(id)) throw new Invalid();
            // currentSourceResolved stays false when the current raw id names no raw image in this
            // snapshot.
            String raw = i.currentRawImageId().map(r -> id(r.value())).orElse(null);
            if (raw != null) allowedRaw.add(raw);
            out.add(row("kind", "model_image_source", "modelImageId", id, "currentRawImageId", raw,
                    "currentSourceResolved", raw != null && raws.contains(raw)));
        }
        // Rejects a raw image that no model image uses as its current source.
        if (!allowedRaw.containsAll(raws)) throw new Invalid();
        // Sorted so unresolved-anchor rows come out in a stable order whatever the query's
        // collection order.
        for (String m : q.artMeshes().stream().map(ArtMeshId::value).sorted().toList())
            if (!meshIds.contains(m)) out.add(row("kind", "unresolved_anchor", "anchorKind", "art_mesh", "id", m));
        for (String i : q.modelImages().stream().map(ModelImageId::value).sorted().toList())
            if (!images.contains(i)) out.add(row("kind", "unresolved_anchor", "anchorKind", "model_image", "id", i));
        // Groups are not part of this snapshot, so their count is 0.
        return out.finish(s.binding(), s.generation(), s.revision(), raws.size(), images.size(), meshIds.size(), 0);
    }

    /**
     * Unlike sources, this takes no query: it projects the whole relation snapshot, with no anchor
     * filtering and no unresolved-anchor rows.
     */
    static Observation relations(TextureRelationsSnapshot s) {
        if (!s.isAvailable()) throw new UnsupportedOperationException();
        Rows out = new Rows();
        size(s.rawImages().size(), MAX_RAW); size(s.modelImages().size(), MAX_IMAGES);
        size(s.artMeshInputs().size(), MAX_MESHES); size(s.groups().size(), MAX_GROUPS);
        HashSet<String> raws = new HashSet<>(); HashSet<LayerKey> layers = new HashSet<>();
        for (RawImageDetails d : s.rawImages()) {
            String raw = id(d.id().value()); unique(raws, raw);
            // Copied into a mutable map so the detail fields can be appended after the base
            // raw-image columns, then frozen again.
            LinkedHashMap<String, Object> r = new LinkedHashMap<>(raw("raw_image_details", d.rawImage()));
            r.put("sourceKind", d.sourceKind().name()); r.put("replaced", d.replaced());
            r.put("importedAt", d.importedAt().map(McpAssetSourceProjection::text).orElse(null));
            r.put("sourceModifiedAt", d.sourceModifiedAt().map(McpAssetSourceProjection::text).orElse(null));
            r.put("projectTreeVisible", d.projectTreeVisible().orElse(null)); out.add(Collections.unmodifiableMap(r));
            layers(out, d.layers(), raw, null, layers, 1);
        }
        HashSet<String> images = new HashSet<>();
        // A separate pass checks all model-image ids for duplicates before any model-image row is
        // written.
        for (ModelImageRelation i : s.modelImages()) unique(images, id(i.id().value()));
        for (ModelImageRelation i : s.modelImages()) {
            // The relation id and the embedded model image's own id must match.
            String id = id(i.id().value()); if (!id.equals(id(i.modelImage().id().value()))) throw new Invalid();
            String current = i.currentRawImageId().map(r -> id(r.value())).orElse(null);
            out.add(row("kind", "model_image", "modelImageId", id, "name", text(i.modelImage().name()),
                    "width", dimension(i.modelImage().width()), "height", dimension(i.modelImage().height()),
                    "linkedRawImageIds", ids(out, i.linkedRawImageIds().stream().map(RawImageId::value).toList()),
                    "currentRawImageId", current, "currentSourceResolved", current != null && raws.contains(current),
                    "usingArtMeshIds", ids(out, i.usingArtMeshIds().stream().map(ArtMeshId::value).toList())));
            // Each map key is a raw image; each binding under it must name that same raw image,
            // and its position in the list is written as "index".
            size(i.inputsByRawImage().size(), MAX_RAW);
            for (var entry : i.inputsByRawImage().entrySet()) {
                String raw = id(entry.getKey().value()); out.links(entry.getValue().size());
                for (int p = 0; p < entry.getValue().size(); p++) {
                    RawLayerBinding b = entry.getValue().get(p); if (!entry.getKey().equals(b.rawImageId())) throw new Invalid();
                    String layer = id(b.rawLayerId().value());
                    out.add(row("kind", "layer_input", "modelImageId", id, "rawImageId", raw,
                            "rawLayerId", layer, "index", p, "inputOrder", b.inputOrder(),
                            "transformAvailability", b.transformAvailability().name(),
                            "clippingAvailability", b.clippingAvailability().name(),
                            "rawImageResolved", raws.contains(raw), "rawLayerResolved", layers.contains(new LayerKey(raw, layer))));
                }
            }
        }
        // Groups carry no id, so their list position is written as groupIndex.
        for (int g = 0; g < s.groups().size(); g++) {
            ModelImageGroupRelation gr = s.groups().get(g);
            out.add(row("kind", "model_image_group", "groupIndex", g, "name", text(gr.groupName()), "memo", text(gr.memo()),
                    "modelImageIds", ids(out, gr.modelImageIds().stream().map(ModelImageId::value).toList()),
                    "linkedRawImageIds", ids(out, gr.linkedRawImageIds().stream().map(RawImageId::value).toList()),
                    "projectTreeVisible", gr.projectTreeVisible().orElse(null)));
        }
        HashSet<String> meshes = new HashSet<>();
        for (ArtMeshTextureInputs m : s.artMeshInputs()) { unique(meshes, id(m.id().value())); inputs(out, m); }
        return out.finish(s.binding(), s.generation(), s.revision(), raws.size(), images.size(), meshes.size(), s.groups().size());
    }

    /**
     * Writes one "raw_layer" row per layer in depth-first preorder, each child directly after its
     * parent row. The seen set is keyed by raw image and layer id, so the same layer id may recur
     * under different raw images but not twice within one.
     */
    private static void layers(Rows out, List<RawLayerDetails> list, String raw, String parent,
            Set<LayerKey> seen, int depth) {
        // The per-list size check bounds one level; the out.layers counter below bounds the total
        // across all levels and raw images.
        if (depth > MAX_DEPTH) throw new Budget(); size(list.size(), MAX_LAYERS);
        for (int i = 0; i < list.size(); i++) {
            RawLayerDetails l = list.get(i); String id = id(l.id().value());
            if (!raw.equals(id(l.ownerRawImageId().value())) || !seen.add(new LayerKey(raw, id))) throw new Invalid();
            if (++out.layers > MAX_LAYERS) throw new Budget();
            out.add(row("kind", "raw_layer", "rawImageId", raw, "rawLayerId", id, "parentRawLayerId", parent,
                    "index", i, "entryKind", l.entryKind().name(), "name", text(l.name()),
                    "psdLayerId", l.psdLayerId().map(McpAssetSourceProjection::id).orElse(null), "childCount", l.children().size()));
            if (!l.children().isEmpty()) layers(out, l.children(), raw, id, seen, depth + 1);
        }
    }

    /**
     * Writes an "art_mesh" header row and then one "art_mesh_input" row per input; current is true
     * only for the input whose position equals currentInputIndex, so it is false everywhere when
     * no index is present.
     */
    private static void inputs(Rows out, ArtMeshTextureInputs in) {
        String id = id(in.id().value()); out.links(in.inputs().size());
        out.add(row("kind", "art_mesh", "objectId", id, "inputCount", in.inputs().size(),
                "currentInputIndex", in.currentInputIndex().isPresent() ? in.currentInputIndex().getAsInt() : null));
        for (int p = 0; p < in.inputs().size(); p++) {
            TextureInputBinding b = in.inputs().get(p);
            out.add(row("kind", "art_mesh_input", "objectId", id, "index", p, "inputKind", b.kind().name(),
                    "modelImageId", b.modelImageId().map(v -> id(v.value())).orElse(null),
                    "textureAtlasId", b.textureAtlasId().map(v -> id(v.value())).orElse(null),
                    "resolutionState", b.resolutionState().name(), "current", in.currentInputIndex().isPresent() && in.currentInputIndex().getAsInt() == p));
        }
    }

    private static Map<String, Object> raw(String kind, RawTexture r) {
        return row("kind", kind, "rawImageId", id(r.id().value()), "name", text(r.name()),
                "width", dimension(r.width()), "height", dimension(r.height()));
    }
    /**
     * Counts the list against the link budget before validating each id.
     */
    private static List<String> ids(Rows out, List<String> values) { out.links(values.size()); return values.stream().map(McpAssetSourceProjection::id).toList(); }
    /**
     * Arguments alternate key then value; keys must be Strings, and insertion order is kept so
     * columns appear as listed. Null values are allowed.
     */
    static Map<String, Object> row(Object... pairs) {
        LinkedHashMap<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) r.put((String) pairs[i], pairs[i + 1]);
        return Collections.unmodifiableMap(r);
    }
    /**
     * Rejects null, blank, over-4096-char or control-character ids, plus unpaired UTF-16
     * surrogates: a high surrogate must be followed by a low one, which the loop then skips past;
     * a lone low surrogate fails.
     */
    static String id(String value) { if (value == null || value.isBlank() || value.length() > 4096 || value.chars().anyMatch(Character::isISOControl)) throw new Invalid(); for (int i = 0; i < value.length(); i++) { char ch = value.charAt(i); if (Character.isHighSurrogate(ch)) { if (i + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(++i))) throw new Invalid(); } else if (Character.isLowSurrogate(ch)) throw new Invalid(); } return value; }
    /**
     * Only rejects null and over-length text; blank or empty text is accepted, unlike ids.
     */
    private static String text(String v) { if (v == null || v.length() > 4096) throw new Invalid(); return v; }
    /**
     * Widths and heights must be at least 1.
     */
    private static int dimension(int v) { if (v < 1) throw new Invalid(); return v; }
    private static void unique(Set<String> ids, String id) { if (!ids.add(id)) throw new Invalid(); }
    private static void size(int size, int max) { if (size > max) throw new Budget(); }
    static int bytes(Map<String, ?> value) { return McpDomainSupport.bytes(value); }
    private record LayerKey(String raw, String layer) {}
    /**
     * Signals malformed or inconsistent snapshot data.
     */
    static final class Invalid extends RuntimeException {}
    /**
     * Signals that a size or byte limit was passed.
     */
    static final class Budget extends RuntimeException {}
    /**
     * Accumulates rows and running totals for one projection call; not shared between calls.
     */
    private static final class Rows {
        final ArrayList<Map<String, Object>> rows = new ArrayList<>();
        int bytes, layers, links;
        void add(Map<String, Object> row) {
            // The sum is done in long so a large row size cannot overflow the running byte total
            // before comparison.
            int rb = bytes(row); if (rb > MAX_ROW_BYTES || rows.size() >= MAX_ROWS || (long) bytes + rb > MAX_BYTES) throw new Budget();
            bytes += rb; rows.add(row);
        }
        /**
         * Written as a subtraction so links + n is never computed and cannot overflow; for
         * example, with 16380 links used, n = 5 is rejected.
         */
        void links(int n) { if (n > MAX_LINKS - links) throw new Budget(); links += n; }
        Observation finish(String binding, long generation, long revision, int raw, int images, int meshes, int groups) {
            // The layers and links totals are taken from the running counters at finish time.
            Map<String, Object> counts = Map.of("rawImages", raw, "modelImages", images, "artMeshes", meshes,
                    "groups", groups, "layers", layers, "links", links); List<Map<String, Object>> safe = List.copyOf(rows);
            // Measures the whole envelope, not just the row bytes, so the final size can exceed
            // the sum checked in add; the binding is validated with the same id rules.
            int b = bytes(Map.of("binding", id(binding), "generation", generation, "revision", revision, "rows", safe, "counts", counts));
            if (b > MAX_BYTES) throw new Budget();
            return new Observation(binding, generation, revision, safe, counts, b);
        }
    }
}
