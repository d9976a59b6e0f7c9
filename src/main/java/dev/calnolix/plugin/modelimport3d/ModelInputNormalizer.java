/*
 * Turns a model given as GLB, ZIP package, glTF JSON or OBJ text into one GLB byte array, choosing
 * the path by sniffing the leading bytes. GLB and ZIP inputs are unpacked and routed back into
 * gltf, which merges every buffer into one binary chunk, re-encodes textures to PNG through
 * ModelTextureNormalizer and writes canonical JSON. OBJ text goes to ObjModelInput instead.
 * External files are looked up by normalized package paths built by packagePath, and the shared 16
 * MiB LIMIT caps inputs, decompressed data, integers and output alike.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.json.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ModelInputNormalizer {
    /**
     * 16 MiB is 16777216 bytes; number() also uses it as the largest allowed glTF integer.
     */
    private static final int LIMIT = 16 * 1024 * 1024;

    private ModelInputNormalizer() {
    }

    /** Thrown when a model refers to a resource that was not supplied. */
    static final class MissingResource extends IllegalArgumentException {
        /**
         * Resolved package path that was looked up, while reference keeps the name as the model
         * wrote it.
         */
        final String key;
        final String reference;

        MissingResource(String key, String reference) {
            super("模型缺少资源：" + reference + "。请选择对应文件，或将模型与资源一起打包为 ZIP。");
            this.key = key;
            this.reference = reference;
        }
    }

    /**
     * Resource keys must already be normalized: packagePath("", key) must return the key
     * unchanged, so "tex/a.png" passes but "./tex/a.png" or "tex//a.png" fails. The base "model/"
     * means a model reference "a.png" is looked up as "model/a.png". ZIP input ignores resources
     * entirely.
     */
    static byte[] normalizeSelected(byte[] input, Map<String, byte[]> resources) throws IOException {
        require(input != null && input.length > 0 && input.length <= LIMIT, "模型输入超过 16 MiB 限制。");
        // Kept as a long so summing up to 64 resource lengths cannot overflow before the combined
        // check.
        long total = input.length;
        require(resources.size() <= 64, "外部资源最多允许 64 个文件。");
        for (Map.Entry<String, byte[]> entry : resources.entrySet()) {
            require(packagePath("", entry.getKey()).equals(entry.getKey()), "外部资源标识无效。");
            require(entry.getValue() != null, "外部资源内容为空。");
            total += entry.getValue().length;
        }
        require(total <= LIMIT, "模型及外部资源合计超过 16 MiB 限制。");
        // Little-endian read of the GLB magic "glTF".
        if (input.length >= 4 && java.nio.ByteBuffer.wrap(input).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt() == 0x46546C67) {
            return glb(input, resources, "model/");
        }
        // "PK" starts a ZIP local file header.
        if (input.length >= 4 && input[0] == 'P' && input[1] == 'K') {
            return archive(input);
        }
        int at = 0;
        // Bytes are widened with & 0xff so high bytes become chars 128 to 255 rather than negative
        // values.
        while (at < input.length && Character.isWhitespace((char) (input[at] & 0xff))) {
            at++;
        }
        if (at < input.length && input[at] == '{') {
            return gltf(input, resources, "model/");
        }
        // Anything that is not GLB, ZIP or a JSON object is treated as OBJ text.
        return ObjModelInput.normalize(input, resources, "model/");
    }

    /**
     * Same sniffing as normalizeSelected but with no side files and an empty base, so a glTF or
     * OBJ that names an external file fails with MissingResource.
     */
    static byte[] normalize(byte[] input) throws IOException {
        require(input != null && input.length > 0 && input.length <= LIMIT, "模型输入超过 16 MiB 限制。");
        if (input.length >= 4
            && java.nio.ByteBuffer.wrap(input).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt() == 0x46546C67) {
            return glb(input);
        }
        if (input.length >= 4 && input[0] == 'P' && input[1] == 'K') {
            // ZIP package holding exactly one GLB, glTF or OBJ model.
            return archive(input);
        }
        int at = 0;
        while (at < input.length && Character.isWhitespace((char) (input[at] & 0xff))) {
            at++;
        }
        if (at < input.length && input[at] == '{') {
            return gltf(input, Map.of(), "");
        }
        return ObjModelInput.normalize(input, Map.of(), "");
    }

    private static byte[] glb(byte[] input) throws IOException {
        return glb(input, Map.of(), "");
    }

    private static byte[] glb(byte[] input, Map<String, byte[]> resources, String base) throws IOException {
        // 28 bytes is the 12-byte header plus the two 8-byte chunk headers.
        require(input.length >= 28, "GLB 头不完整。");
        java.nio.ByteBuffer bytes = java.nio.ByteBuffer.wrap(input).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        require(bytes.getInt() == 0x46546C67 && bytes.getInt() == 2 && bytes.getInt() == input.length, "GLB 头或长度无效。");
        int length = bytes.getInt();
        // The JSON chunk must be 4-aligned, at most 2 MiB, and leave at least 8 bytes for the BIN
        // chunk header; a GLB without a BIN chunk fails here.
        require(bytes.getInt() == 0x4E4F534A && length > 0 && length <= 2 * 1024 * 1024
            && length % 4 == 0 && length <= bytes.remaining() - 8, "GLB JSON 范围无效。");
        byte[] text = new byte[length];
        bytes.get(text);
        Object parsed = Json.parseObject(text);
        require(parsed instanceof Map, "GLB JSON 必须是对象。");
        @SuppressWarnings("unchecked") Map<String, Object> doc = (Map<String, Object>) parsed;
        int binLength = bytes.getInt();
        // The BIN chunk must run exactly to the end of the file, so no trailing data is allowed.
        require(bytes.getInt() == 0x004E4942 && binLength == bytes.remaining(), "GLB BIN 范围无效。");
        List<Map<String, Object>> images = objects(doc.getOrDefault("images", List.of()), "GLB images");
        // Only JPEG images or URI images need rewriting; a GLB whose images are all embedded
        // non-JPEG returns as an untouched copy and skips canonicalization.
        boolean convert = images.stream().anyMatch(image -> "image/jpeg".equals(image.get("mimeType")) || image.containsKey("uri"));
        if (!convert) {
            return input.clone();
        }
        byte[] binary = new byte[binLength];
        bytes.get(binary);
        List<Map<String, Object>> views = objects(doc.get("bufferViews"), "GLB bufferViews");
        for (Map<String, Object> image : images) {
            // An embedded JPEG is cut out into a data URI and its bufferView key removed, so gltf
            // later reads it through resource() and does not reject the image for having both a
            // URI and a bufferView.
            if ("image/jpeg".equals(image.get("mimeType")) && !image.containsKey("uri")) {
                int view = number(image.get("bufferView"));
                require(view < views.size(), "GLB image bufferView 越界。");
                Map<String, Object> entry = views.get(view);
                require(number(entry.get("buffer")) == 0, "GLB 贴图需要嵌入 buffer。");
                int offset = number(entry.getOrDefault("byteOffset", 0));
                int size = number(entry.get("byteLength"));
                require((long) offset + size <= binary.length, "GLB 贴图范围越界。");
                image.remove("bufferView");
                image.put("uri", "data:image/jpeg;base64,"
                    + Base64.getEncoder().encodeToString(Arrays.copyOfRange(binary, offset, offset + size)));
            }
        }
        // The whole BIN chunk becomes the single buffer 0 as a data URI, which gltf decodes and
        // merges like any other buffer.
        doc.put("buffers", List.of(Map.of("byteLength", binary.length,
            "uri", "data:application/octet-stream;base64," + Base64.getEncoder().encodeToString(binary))));
        return gltf(Json.bytes(doc), resources, base);
    }

    /**
     * The streamed entry count must equal the central directory count from archiveEntryCount.
     * Directory entries count toward the 128 limit but are not stored. Keys are entry names as
     * given, kept sorted.
     */
    private static byte[] archive(byte[] input) throws IOException {
        int expected = archiveEntryCount(input);
        TreeMap<String, byte[]> files = new TreeMap<>();
        int total = 0;
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(input), java.nio.charset.StandardCharsets.UTF_8)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                require(++entries <= 128, "模型包最多允许 128 个条目。");
                String path = path(e.getName());
                if (e.isDirectory()) {
                    continue;
                }
                require(!files.containsKey(path), "模型包包含重复路径。");
                // Reads at most one byte more than the remaining budget, so an oversized entry is
                // caught without reading it fully. With 10 bytes left, up to 11 are read, and 11
                // pushes total past LIMIT.
                byte[] bytes = zip.readNBytes(LIMIT - total + 1);
                total += bytes.length;
                require(total <= LIMIT, "模型包解压后超过 16 MiB 限制。");
                files.put(path, bytes);
                zip.closeEntry();
            }
        }
        require(entries == expected, "ZIP 条目数量不完整。");
        List<String> models = files.keySet().stream().filter(p ->
            p.toLowerCase(Locale.ROOT).endsWith(".gltf") || p.toLowerCase(Locale.ROOT).endsWith(".glb")
                || p.toLowerCase(Locale.ROOT).endsWith(".obj")).toList();
        require(models.size() == 1, "模型包必须包含且仅包含一个 GLB、glTF 或 OBJ 模型。");
        String model = models.get(0);
        // An inner GLB is converted without the other package files, so any URIs it names cannot
        // be resolved.
        if (model.toLowerCase(Locale.ROOT).endsWith(".glb")) {
            byte[] glb = files.get(model);
            require(glb.length >= 4 && java.nio.ByteBuffer.wrap(glb).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt() == 0x46546C67, "包内 GLB 格式无效。");
            return glb(glb);
        }
        int slash = model.lastIndexOf('/');
        // Resources resolve relative to the model's folder: for "scene/m.gltf" the base is
        // "scene/", so "tex/a.png" becomes "scene/tex/a.png".
        String base = slash < 0 ? "" : model.substring(0, slash + 1);
        return model.toLowerCase(Locale.ROOT).endsWith(".obj")
            ? ObjModelInput.normalize(files.get(model), files, base)
            : gltf(files.get(model), files, base);
    }

    /**
     * Scans backwards for the end-of-central-directory signature within the last 65535 + 22 bytes,
     * the largest reach of its comment. A candidate counts only if its comment length ends exactly
     * at the end of input. Inputs shorter than 22 bytes skip the loop and throw.
     */
    private static int archiveEntryCount(byte[] input) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(input).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int end = input.length - 22; end >= Math.max(0, input.length - (0xffff + 22)); end--) {
            if (b.getInt(end) != 0x06054b50) {
                continue;
            }
            int comment = Short.toUnsignedInt(b.getShort(end + 20));
            if (end + 22 + comment != input.length) {
                continue;
            }
            int entries = Short.toUnsignedInt(b.getShort(end + 10));
            // Both disk numbers must be zero and the entries on this disk must equal the total.
            require(b.getShort(end + 4) == 0 && b.getShort(end + 6) == 0
                && Short.toUnsignedInt(b.getShort(end + 8)) == entries, "不支持多卷 ZIP。");
            long length = Integer.toUnsignedLong(b.getInt(end + 12));
            long offset = Integer.toUnsignedLong(b.getInt(end + 16));
            // The central directory must end exactly where this record begins.
            require(entries > 0 && entries <= 128 && offset + length == end, "ZIP 目录不完整或超出数量限制。");
            return entries;
        }
        throw new IllegalArgumentException("ZIP 文件不完整。");
    }

    /**
     * Buffers are concatenated on 4-byte boundaries. For lengths 10 and 8, the first starts at 0
     * and the second at 12 after padding. A bufferView on buffer 1 at offset 4 is rewritten to
     * buffer 0 at offset 16.
     */
    static byte[] gltf(byte[] json, Map<String, byte[]> files, String base) throws IOException {
        require(json.length <= LIMIT, "glTF JSON 超过 16 MiB 限制。");
        Object parsed = Json.parseObject(json);
        require(parsed instanceof Map, "glTF 必须是 JSON 对象。");
        @SuppressWarnings("unchecked") Map<String, Object> doc = (Map<String, Object>) parsed;
        List<Map<String, Object>> buffers = objects(doc.get("buffers"), "glTF buffers");
        require(!buffers.isEmpty() && buffers.size() <= 32, "glTF buffer 数量超限。");
        ByteArrayOutputStream binary = new ByteArrayOutputStream();
        ArrayList<Integer> offsets = new ArrayList<>();
        ArrayList<Integer> lengths = new ArrayList<>();
        for (Map<String, Object> buffer : buffers) {
            byte[] data = resource(buffer.get("uri"), files, base);
            int declared = number(buffer.get("byteLength"));
            // The declared byteLength must equal the loaded bytes exactly, with no tolerance for
            // padding.
            require(declared == data.length, "glTF buffer 长度不符。");
            align(binary);
            offsets.add(binary.size());
            lengths.add(declared);
            append(binary, data);
        }
        List<Map<String, Object>> views = objects(doc.getOrDefault("bufferViews", new ArrayList<>()), "glTF bufferViews");
        require(views.size() <= 4096, "glTF bufferView 数量超限。");
        for (Map<String, Object> view : views) {
            int buffer = number(view.get("buffer"));
            require(buffer < offsets.size(), "glTF bufferView buffer 越界。");
            int offset = number(view.getOrDefault("byteOffset", 0));
            int length = number(view.get("byteLength"));
            require((long) offset + length <= lengths.get(buffer), "glTF bufferView 范围越界。");
            view.put("buffer", 0);
            view.put("byteOffset", offsets.get(buffer) + offset);
        }
        // Images list maps are the same objects held by doc, so edits here change the document
        // that is serialized.
        List<Map<String, Object>> images = objects(doc.getOrDefault("images", new ArrayList<>()), "glTF images");
        require(images.size() <= 32, "glTF image 数量超限。");
        for (Map<String, Object> image : images) {
            byte[] encoded;
            if (image.containsKey("uri")) {
                require(!image.containsKey("bufferView"), "glTF image 同时含 URI 和 bufferView。");
                encoded = resource(image.remove("uri"), files, base);
                if (image.containsKey("mimeType")) {
                    require(Set.of("image/png", "image/jpeg").contains(image.get("mimeType")), "贴图 MIME 不支持。");
                }
            } else if ("image/jpeg".equals(image.get("mimeType"))) {
                int view = number(image.get("bufferView"));
                require(view < views.size(), "glTF image bufferView 越界。");
                Map<String, Object> source = views.get(view);
                // byteOffset is always present here because the previous loop wrote an absolute
                // offset into every view.
                int start = number(source.get("byteOffset"));
                int size = number(source.get("byteLength"));
                // The JPEG is copied from the merged binary; its original bytes stay in place and
                // the PNG is appended after them.
                encoded = Arrays.copyOfRange(binary.toByteArray(), start, start + size);
            } else {
                // Images that already reference a non-JPEG bufferView are left as they are.
                continue;
            }
            byte[] png = ModelTextureNormalizer.png(encoded);
            align(binary);
            int offset = binary.size();
            append(binary, png);
            // The new view's index is views.size() taken before the add, so it points at the view
            // appended just below.
            image.put("bufferView", views.size());
            image.put("mimeType", "image/png");
            views.add(new LinkedHashMap<>(Map.of("buffer", 0, "byteOffset", offset, "byteLength", png.length)));
        }
        doc.put("bufferViews", views);
        // The buffer has no URI, so it refers to the GLB BIN chunk; its length excludes the
        // trailing padding added after this point.
        doc.put("buffers", List.of(Map.of("byteLength", binary.size())));
        // Keys are sorted recursively so equal documents serialize to identical bytes.
        byte[] text = Json.bytes((Map<String, Object>) canonical(doc));
        require(text.length <= 2 * 1024 * 1024, "规范化 glTF JSON 超限。");
        // Rounds up to a multiple of 4, so 101 becomes 104; the gap is filled with spaces as JSON
        // chunk padding.
        int padded = (text.length + 3) & ~3;
        align(binary);
        byte[] bin = binary.toByteArray();
        // 28 bytes is the 12-byte file header plus the JSON and BIN chunk headers.
        require(28L + padded + bin.length <= LIMIT, "规范化 GLB 超过 16 MiB 限制。");
        java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(28 + padded + bin.length)
            .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x46546C67).putInt(2).putInt(out.capacity()).putInt(padded).putInt(0x4E4F534A).put(text);
        while (out.position() < 20 + padded) {
            out.put((byte) 0x20);
        }
        out.putInt(bin.length).putInt(0x004E4942).put(bin);
        return out.array();
    }

    /**
     * Data URIs must be base64 with an allowed MIME. The shortest accepted prefix "data:;base64"
     * puts the comma at 12 or later, so substring(5, comma - 7) is always valid. For
     * "data:image/png;base64,..." the comma is at 21, giving "image/png". Other URIs must be
     * relative paths with no authority, query or fragment, and their decoded path is resolved
     * against base.
     */
    private static byte[] resource(Object value, Map<String, byte[]> files, String base) {
        require(value instanceof String, "glTF 资源缺少 URI。");
        String uri = (String) value;
        if (uri.startsWith("data:")) {
            int comma = uri.indexOf(',');
            require(comma > 0 && uri.substring(0, comma).endsWith(";base64"), "仅支持 base64 data URI。");
            String mime = uri.substring(5, comma - 7);
            require(Set.of("application/octet-stream", "application/gltf-buffer", "image/png", "image/jpeg").contains(mime),
                "不支持的 data URI MIME。");
            byte[] data = Base64.getDecoder().decode(uri.substring(comma + 1));
            require(data.length <= LIMIT, "data URI 超限。");
            return data;
        }
        URI parsed = URI.create(uri);
        require(!parsed.isAbsolute() && parsed.getRawAuthority() == null
            && parsed.getRawQuery() == null && parsed.getRawFragment() == null, "模型资源必须是包内相对路径。");
        return packageResource(files, base, parsed.getPath());
    }

    /**
     * Reports the resolved key so the caller can see which file must be supplied.
     */
    static byte[] packageResource(Map<String, byte[]> files, String base, String name) {
        String resolved = packagePath(base, name);
        byte[] bytes = files.get(resolved);
        if (bytes == null) {
            throw new MissingResource(resolved, name);
        }
        return bytes;
    }

    /**
     * Backslashes become slashes, empty and "." segments are dropped, and ".." pops a segment,
     * including segments of base. With base "scene/", "../tex\\a.png" resolves to "tex/a.png",
     * while ".." past the root or an empty result is rejected.
     */
    static String packagePath(String base, String name) {
        require(name != null && !name.isEmpty() && name.length() <= 1024
            && !name.startsWith("/") && !name.startsWith("\\") && !name.contains(":"), "模型资源路径无效。");
        ArrayDeque<String> parts = new ArrayDeque<>();
        for (String part : (base + name.replace('\\', '/')).split("/", -1)) {
            require(part.chars().noneMatch(c -> c < 32), "模型资源路径无效。");
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                require(!parts.isEmpty(), "模型资源越出所选 ZIP。");
                parts.removeLast();
            } else {
                parts.addLast(part);
            }
        }
        require(!parts.isEmpty(), "模型资源路径为空。");
        return String.join("/", parts);
    }

    /**
     * Archive names are used verbatim as keys, so they must already be plain forward-slash
     * relative paths. A trailing slash on a directory yields an empty last segment, which is
     * allowed.
     */
    private static String path(String value) {
        require(value != null && !value.isEmpty() && value.length() <= 1024
            && !value.startsWith("/") && !value.contains("\\") && !value.contains(":"), "模型包路径无效。");
        for (String part : value.split("/", -1)) {
            require(!part.equals("..") && !part.equals(".") && part.chars().noneMatch(c -> c < 32), "模型包路径无效。");
        }
        return value;
    }

    /**
     * Returns a new list holding the same map instances, so callers can add to the list without
     * touching doc but can still mutate the maps.
     */
    private static List<Map<String, Object>> objects(Object value, String name) {
        require(value instanceof List, name + " 必须是数组。");
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        for (Object item : (List<?>) value) {
            require(item instanceof Map, name + " 条目必须是对象。");
            @SuppressWarnings("unchecked") Map<String, Object> object = (Map<String, Object>) item;
            result.add(object);
        }
        return result;
    }

    /**
     * Maps are copied into TreeMaps recursively and lists into new lists; scalar values pass
     * through unchanged.
     */
    private static Object canonical(Object value) {
        if (value instanceof Map<?, ?> map) {
            TreeMap<String, Object> sorted = new TreeMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                require(entry.getKey() instanceof String, "JSON 对象键必须是字符串。");
                sorted.put((String) entry.getKey(), canonical(entry.getValue()));
            }
            return sorted;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(ModelInputNormalizer::canonical).toList();
        }
        return value;
    }

    /**
     * Accepts any numeric type with a whole value from 0 to LIMIT, so 3.0 gives 3, while 2.5, -1,
     * NaN and a missing value are rejected.
     */
    private static int number(Object value) {
        require(value instanceof Number, "glTF 整数缺失。");
        double n = ((Number) value).doubleValue();
        require(Double.isFinite(n) && n >= 0 && n <= LIMIT && n == Math.rint(n), "glTF 整数越界。");
        return (int) n;
    }

    /**
     * Pads with zero bytes up to the next multiple of 4.
     */
    private static void align(ByteArrayOutputStream b) {
        while (b.size() % 4 != 0) {
            b.write(0);
        }
    }

    private static void append(ByteArrayOutputStream b, byte[] bytes) {
        // Checks the running size of the merged binary, so the sum of all buffers and converted
        // PNGs stays within LIMIT.
        require((long) b.size() + bytes.length <= LIMIT, "模型资源总量超限。");
        b.writeBytes(bytes);
    }

    /**
     * Every validation failure is an IllegalArgumentException, and MissingResource extends it, so
     * one catch handles both.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }
}
