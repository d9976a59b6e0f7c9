/*
 * Turns a Cubism MOC export into an in-memory ZIP, together with a manifest and the ZIP's SHA-256.
 * settings parses raw tool arguments into CubismMocExportSettings, and project maps them back for
 * the plan and the manifest. build checks MOC size and total pixels against the caller's Budgets
 * and the fixed caps. It then writes model.moc3, one PNG per texture, model.model3.json and
 * export-manifest.json, in that order, through a Bounded stream that throws Budget once the limit
 * would be passed. JSON keys are sorted and entry times are fixed at zero, so these parts don't
 * vary between runs.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.CubismExportTexture;
import dev.calnolix.sdk.cubism.model.CubismMocExport;
import dev.calnolix.sdk.cubism.model.CubismMocExportSettings;
import dev.calnolix.sdk.json.Json;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

final class McpMocPackage {

    /**
     * Fixed caps that apply even when the caller asks for larger budgets. MAX_PIXELS is a long so
     * that pixel sums compare without overflow.
     */
    static final int MAX_MOC = 64 * 1024 * 1024;
    static final int MAX_ARCHIVE = 128 * 1024 * 1024;
    static final long MAX_PIXELS = 32L * 1024 * 1024;

    /**
     * These are the caller's limits, and each one is checked together with its fixed cap.
     */
    record Budgets(int mocBytes, int archiveBytes, long pixels) {}

    record Archive(byte[] bytes, Map<String, Object> manifest, String sha256) {}

    /**
     * Raises IllegalArgumentException if any value has the wrong type. A number must be finite
     * both as a double and as a float, so 1e39, which overflows to float infinity, is rejected.
     */
    static CubismMocExportSettings settings(Object raw) {
        var row = McpAtlasLayout.fields(raw, "originX", "originY", "pixelsPerUnit", "includeInvisibleParts",
                "includeSketchParts", "includeInvisibleMeshes", "includeInvisibleAliases", "extendEdgeColors");
        return new CubismMocExportSettings(number(row.get("originX")), number(row.get("originY")), number(row.get("pixelsPerUnit")),
                bool(row.get("includeInvisibleParts")), bool(row.get("includeSketchParts")), bool(row.get("includeInvisibleMeshes")),
                bool(row.get("includeInvisibleAliases")), bool(row.get("extendEdgeColors")));
    }

    /**
     * Map.of returns keys in no set order, but json sorts them before serializing.
     */
    static Map<String, Object> project(CubismMocExportSettings s) {
        return Map.of("originX", s.originX(), "originY", s.originY(), "pixelsPerUnit", s.pixelsPerUnit(),
                "includeInvisibleParts", s.includeInvisibleParts(), "includeSketchParts", s.includeSketchParts(),
                "includeInvisibleMeshes", s.includeInvisibleMeshes(), "includeInvisibleAliases", s.includeInvisibleAliases(),
                "extendEdgeColors", s.extendEdgeColors());
    }

    static Archive build(CubismMocExport export, Budgets budgets, Map<String, Object> state, String sourceHash) throws IOException {
        byte[] moc = export.moc3();
        // Rejects an export with no textures, as well as a MOC above either the caller's limit or
        // MAX_MOC.
        if (moc.length > budgets.mocBytes() || moc.length > MAX_MOC || export.textures().isEmpty()) throw new Budget();
        long pixels = 0;
        // Each product is computed as a long, so sizes never wrap. Two 8192x8192 textures give
        // 134217728 pixels, which exceeds 33554432 and raises Budget.
        for (CubismExportTexture texture : export.textures()) pixels += (long) texture.width() * texture.height();
        if (pixels > budgets.pixels() || pixels > MAX_PIXELS) throw new Budget();
        // Bounded itself throws IllegalArgumentException when archiveBytes is below 1 or above
        // MAX_ARCHIVE.
        var out = new Bounded(budgets.archiveBytes());
        var entries = new ArrayList<Map<String, Object>>();
        var references = new ArrayList<String>();
        try (var zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
            entry(zip, "model.moc3", moc);
            entries.add(metadata("model.moc3", "application/octet-stream", moc, null, null, null));
            for (int i = 0; i < export.textures().size(); i++) {
                CubismExportTexture texture = export.textures().get(i);
                // The index is zero-padded to two digits, so texture 3 becomes
                // textures/texture_03.png.
                String path = String.format(Locale.ROOT, "textures/texture_%02d.png", i);
                // Each PNG is encoded into its own Bounded with the archive limit, so a texture
                // that alone exceeds the budget fails before it is zipped.
                byte[] png = png(texture, budgets.archiveBytes());
                entry(zip, path, png);
                references.add(path);
                entries.add(metadata(path, "image/png", png, i, texture.width(), texture.height()));
            }
            // Textures are referenced in export order, so position i in model3.json is texture i.
            Map<String, Object> model = Map.of("Version", 3, "FileReferences", Map.of("Moc", "model.moc3", "Textures", List.copyOf(references)));
            byte[] modelBytes = json(model);
            entry(zip, "model.model3.json", modelBytes);
            entries.add(metadata("model.model3.json", "application/json", modelBytes, null, null, null));
            // The manifest lists every entry except itself, and the archive hash is taken over the
            // final bytes.
            Map<String, Object> manifest = Map.of("schemaVersion", 1, "format", "MOC_5_3_STATIC_PACKAGE", "sourceState", state,
                    "sourceHash", sourceHash, "settings", project(export.settings()), "artifacts", List.copyOf(entries),
                    "mocValidation", Map.of("version", "V5_3", "consistency", "CONSISTENT"), "fullCharacterDelivery", false,
                    "omittedAssets", List.of("physics", "motions", "expressions", "pose", "displayInfo", "eyeBlink/lipSyncGroups"));
            entry(zip, "export-manifest.json", json(manifest));
            // finish writes the ZIP central directory, which must happen before toByteArray or the
            // bytes would be an incomplete archive.
            zip.finish();
            byte[] bytes = out.toByteArray();
            return new Archive(bytes, manifest, hash(bytes));
        }
    }

    private static byte[] png(CubismExportTexture texture, int limit) throws IOException {
        var image = new BufferedImage(texture.width(), texture.height(), BufferedImage.TYPE_INT_ARGB);
        // Reads argb row by row with a stride of width, so it expects width*height values.
        image.setRGB(0, 0, texture.width(), texture.height(), texture.argb(), 0, texture.width());
        var out = new Bounded(limit);
        var writers = ImageIO.getImageWritersByFormatName("png");
        if (!writers.hasNext()) throw new IOException("PNG encoder unavailable");
        ImageWriter writer = writers.next();
        // The cache stream writes through to Bounded, so an oversized PNG raises Budget during
        // encoding. The writer is disposed even on failure.
        try (var stream = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(stream); writer.write(image); stream.flush();
        } finally { writer.dispose(); image.flush(); }
        return out.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String path, byte[] bytes) throws IOException {
        // Time 0 fixes each entry's timestamp so it does not depend on when the archive is built.
        var entry = new ZipEntry(path); entry.setTime(0); zip.putNextEntry(entry); zip.write(bytes); zip.closeEntry();
    }

    /**
     * A LinkedHashMap is used because the non-texture entries pass null index and dimensions,
     * which Map.of would reject.
     */
    private static Map<String, Object> metadata(String path, String mime, byte[] bytes, Integer index, Integer width, Integer height) {
        var result = new LinkedHashMap<String, Object>();
        result.put("path", path); result.put("mimeType", mime); result.put("byteLength", bytes.length); result.put("sha256", hash(bytes));
        result.put("textureIndex", index); result.put("width", width); result.put("height", height); return Collections.unmodifiableMap(result);
    }

    private static byte[] json(Map<String, Object> value) {
        @SuppressWarnings("unchecked") var sorted = (Map<String, Object>) canonical(value);
        // Serializes the key-sorted copy, so the same map always yields the same JSON text.
        return Json.stringify(sorted).getBytes(StandardCharsets.UTF_8);
    }

    /** Recursively sorts map keys so the serialized JSON is deterministic. */
    @SuppressWarnings("unchecked")
    private static Object canonical(Object value) {
        // Keys are cast to String, so a non-String key raises ClassCastException.
        if (value instanceof Map<?, ?> map) { var result = new TreeMap<String, Object>(); map.forEach((k, v) -> result.put((String) k, canonical(v))); return result; }
        if (value instanceof List<?> list) return list.stream().map(McpMocPackage::canonical).toList();
        return value;
    }
    /**
     * Returns 64 lowercase hex characters, matching the text(64) hash fields in the schema.
     */
    static String hash(byte[] bytes) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); } }
    private static float number(Object value) { if (value instanceof Number n && Double.isFinite(n.doubleValue()) && Float.isFinite(n.floatValue())) return n.floatValue(); throw new IllegalArgumentException(); }
    private static boolean bool(Object value) { if (value instanceof Boolean b) return b; throw new IllegalArgumentException(); }

    /** In-memory sink that throws Budget as soon as a write would exceed the limit. */
    private static final class Bounded extends OutputStream {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream(); private final int limit;
        Bounded(int limit) { if (limit < 1 || limit > MAX_ARCHIVE) throw new IllegalArgumentException(); this.limit = limit; }
        /**
         * Rejects the write once the buffer already holds limit bytes.
         */
        @Override public void write(int value) throws IOException { if (bytes.size() >= limit) throw new Budget(); bytes.write(value); }
        /**
         * The sum is computed as a long, so a large length cannot wrap past the check.
         */
        @Override public void write(byte[] value, int off, int length) throws IOException { Objects.checkFromIndexSize(off, length, value.length); if ((long) bytes.size() + length > limit) throw new Budget(); bytes.write(value, off, length); }
        byte[] toByteArray() { return bytes.toByteArray(); }
    }
    /**
     * Extends IOException so it passes through ZIP and ImageIO calls, while callers can still tell
     * a budget failure apart from I/O errors.
     */
    static final class Budget extends IOException { }
}
