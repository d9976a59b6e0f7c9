/*
 * Runs explicit pixel checks against PNG frames that a scan has already retained, and returns a
 * report map. analyze first validates the arguments and the scan's frame list, turning each
 * request entry into a Check record and collecting the frames those checks touch. It then enforces
 * pixel and byte budgets before any decoding, and decode checks each touched frame's length,
 * SHA-256 and size before reading it once. Finally it counts matching pixels in each check's
 * region. Every validation helper throws Failure with a code instead of returning null, so one bad
 * value aborts the whole call. Decoded images are flushed in a finally block whether or not a
 * report is produced.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.json.Json;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

final class McpRasterValidation {
    private static final int MAX_CHECKS = 32;
    private static final int MAX_FRAMES = 9;
    /**
     * Caps the summed width times height of all frames that will be decoded; this is checked
     * before any decoding starts.
     */
    private static final int MAX_IMAGE_PIXELS = 1024 * 1024;
    private static final int MAX_DIMENSION = 1024;
    /**
     * Caps the summed byteLength of decoded frames, and in decode it also bounds the Base64 text
     * length through ((MAX_IMAGE_BYTES + 2) / 3) * 4.
     */
    private static final int MAX_IMAGE_BYTES = 3 * 1024 * 1024;
    /**
     * Budget for the summed region areas across all checks; it is package-visible because the
     * output schema uses it as the upper bound of sampleCount.
     */
    static final int MAX_SAMPLES = 4 * 1024 * 1024;

    /**
     * For color_fraction, reference is null and tolerance is 0; for frame_difference, low and high
     * are null. The result rows rely on these nulls to tell the kinds apart.
     */
    private record Check(
            String id, String kind, int frame, Integer reference, McpRenderDomain.Crop region,
            BigDecimal minimum, BigDecimal maximum, int[] low, int[] high, int tolerance) {}

    static Map<String, Object> analyze(
            Map<String, Object> args, Map<String, Object> scan, List<Map<String, Object>> images) {
        fields(args, "operationId", "checks");
        // The checks must name the same operation as the retained scan, so a stale or foreign
        // operationId fails before anything is read.
        if (!Objects.equals(args.get("operationId"), scan.get("operationId"))) throw fail("INVALID_ARGUMENT");
        if (!(args.get("checks") instanceof List<?> raw)
                || raw.isEmpty() || raw.size() > MAX_CHECKS) throw fail("INVALID_ARGUMENT");
        if (!(scan.get("frames") instanceof List<?> rawFrames) || rawFrames.size() > MAX_FRAMES)
            throw fail("INVALID_RETAINED_RESULT");
        var frames = new HashMap<Integer, Map<String, Object>>();
        for (var value : rawFrames) {
            var frame = map(value);
            // Frame indexes must fall in 0..8. putIfAbsent returns the earlier entry for a
            // repeated index, and that is treated as a corrupt scan.
            if (frames.putIfAbsent(integer(frame.get("index"), 0, 8), frame) != null)
                throw fail("INVALID_RETAINED_RESULT");
        }
        var ids = new HashSet<String>();
        var checks = new ArrayList<Check>();
        // A sorted set, so each touched frame is budgeted, decoded and listed once, in ascending
        // index order, even when several checks share it.
        var used = new TreeSet<Integer>();
        long samples = 0;
        for (var value : raw) {
            var item = map(value);
            String kind = text(item.get("kind"), 32);
            boolean difference = kind.equals("frame_difference");
            if (!difference && !kind.equals("color_fraction")) throw fail("INVALID_ARGUMENT");
            // The key set must match exactly. A missing key, or a key from the other kind (for
            // example tolerance on a color_fraction check), is rejected.
            fields(item, difference ? new String[] {"checkId", "kind", "frameIndex", "region",
                            "minimumFraction", "maximumFraction", "referenceFrameIndex", "tolerance"}
                    : new String[] {"checkId", "kind", "frameIndex", "region",
                            "minimumFraction", "maximumFraction", "minimumRgba", "maximumRgba"});
            String id = text(item.get("checkId"), 64);
            if (!ids.add(id)) throw fail("INVALID_ARGUMENT");
            int frame = integer(item.get("frameIndex"), 0, 8);
            var source = frames.get(frame);
            if (source == null) throw fail("FRAME_NOT_FOUND");
            int width = integer(source.get("width"), 1, MAX_DIMENSION);
            int height = integer(source.get("height"), 1, MAX_DIMENSION);
            McpRenderDomain.Crop region;
            try { region = McpRenderDomain.crop(item.get("region"), width, height); }
            catch (RuntimeException ignored) { throw fail("INVALID_ARGUMENT"); }
            // The area is summed across checks before the limit test. Four full 1024x1024 regions
            // reach exactly 4194304 and pass; a fifth region of any size fails with
            // BUDGET_EXCEEDED.
            samples += (long) region.width() * region.height();
            if (samples > MAX_SAMPLES) throw fail("BUDGET_EXCEEDED");
            var minimum = fraction(item.get("minimumFraction"));
            var maximum = fraction(item.get("maximumFraction"));
            if (minimum.compareTo(maximum) > 0) throw fail("INVALID_ARGUMENT");
            Integer reference = null;
            int[] low = null, high = null;
            int tolerance = 0;
            if (difference) {
                reference = integer(item.get("referenceFrameIndex"), 0, 8);
                var referenceFrame = frames.get(reference);
                if (referenceFrame == null) throw fail("FRAME_NOT_FOUND");
                // Both frames must agree on size, render size, crop and coordinate metadata,
                // because the comparison reads the same x and y from both rasters with no
                // alignment.
                for (var key : List.of("width", "height", "renderWidth", "renderHeight", "crop",
                        "pixelCoordinates"))
                    if (!Objects.equals(source.get(key), referenceFrame.get(key)))
                        throw fail("COORDINATE_MISMATCH");
                tolerance = integer(item.get("tolerance"), 0, 255);
                used.add(reference);
            } else {
                low = rgba(item.get("minimumRgba"));
                high = rgba(item.get("maximumRgba"));
                // Bounds are checked channel by channel in R, G, B, A order, so an empty range
                // such as red 200..100 is refused rather than silently matching nothing.
                for (int i = 0; i < 4; i++) if (low[i] > high[i]) throw fail("INVALID_ARGUMENT");
            }
            used.add(frame);
            checks.add(new Check(
                    id, kind, frame, reference, region, minimum, maximum, low, high, tolerance));
        }
        long pixels = 0;
        long bytes = 0;
        // Budget pass over the touched frames only. It also checks that each one-based
        // imageContentIndex points at a PNG entry in images.
        for (int index : used) {
            var frame = frames.get(index);
            pixels += (long) integer(frame.get("width"), 1, MAX_DIMENSION)
                    * integer(frame.get("height"), 1, MAX_DIMENSION);
            bytes += integer(frame.get("byteLength"), 1, MAX_IMAGE_BYTES);
            int imageIndex = integer(frame.get("imageContentIndex"), 1, MAX_FRAMES) - 1;
            if (imageIndex >= images.size() || !"image/png".equals(images.get(imageIndex).get("mimeType")))
                throw fail("INVALID_RETAINED_RESULT");
        }
        if (pixels > MAX_IMAGE_PIXELS || bytes > MAX_IMAGE_BYTES) throw fail("BUDGET_EXCEEDED");
        var rasters = new HashMap<Integer, BufferedImage>();
        try {
            // Decoding happens only after every argument and budget check has passed, so a
            // rejected request never decodes an image.
            for (int index : used) rasters.put(index, decode(frames.get(index),
                    images.get(integer(frames.get(index).get("imageContentIndex"), 1, MAX_FRAMES) - 1)));
            var results = new ArrayList<Map<String, Object>>();
            for (var check : checks) {
                var image = rasters.get(check.frame());
                var reference = check.reference() == null ? null : rasters.get(check.reference());
                long matching = 0;
                for (int y = check.region().y();
                     y < check.region().y() + check.region().height(); y++) {
                    for (int x = check.region().x();
                         x < check.region().x() + check.region().width(); x++) {
                        int actual = image.getRGB(x, y);
                        boolean match = reference == null
                                ? matches(actual, check.low(), check.high())
                                : differs(actual, reference.getRGB(x, y), check.tolerance());
                        if (match) matching++;
                    }
                }
                long total = (long) check.region().width() * check.region().height();
                var total64 = BigDecimal.valueOf(total);
                // The pass test compares exact BigDecimal products instead of the double fraction.
                // For example, with 100 pixels and bounds 0.25..0.5, any count from 25 to 50
                // passes.
                boolean passed = BigDecimal.valueOf(matching).compareTo(
                                check.minimum().multiply(total64)) >= 0
                        && BigDecimal.valueOf(matching).compareTo(
                                check.maximum().multiply(total64)) <= 0;
                var result = new LinkedHashMap<String, Object>();
                result.put("checkId", check.id());
                result.put("kind", check.kind());
                result.put("frameIndex", check.frame());
                result.put("referenceFrameIndex", check.reference());
                result.put("region", check.region().metadata());
                result.put("minimumFraction", check.minimum());
                result.put("maximumFraction", check.maximum());
                result.put("minimumRgba", check.low() == null ? null
                        : Arrays.stream(check.low()).boxed().toList());
                result.put("maximumRgba", check.high() == null ? null
                        : Arrays.stream(check.high()).boxed().toList());
                result.put("tolerance", check.reference() == null ? null : check.tolerance());
                result.put("matchingPixels", matching);
                result.put("totalPixels", total);
                // This double is only reported; it plays no part in deciding passed.
                result.put("fraction", (double) matching / total);
                result.put("passed", passed);
                results.add(Collections.unmodifiableMap(result));
            }
            var output = new LinkedHashMap<String, Object>();
            output.put("ok", true);
            output.put("source", "RETAINED_POSE_GRID");
            output.put("operationId", scan.get("operationId"));
            output.put("scanOutcome", scan.get("outcome"));
            output.put("parametersRestored", scan.get("parametersRestored"));
            // Reports whether the scan retained as many frames as it requested, which lets a
            // partial scan still be analysed while saying so.
            output.put("allRequestedPosesCaptured",
                    frames.size() == integer(scan.get("requestedPoses"), 1, MAX_FRAMES));
            output.put("analysisComplete", true);
            output.put("checksPassed", results.stream()
                    .allMatch(result -> Boolean.TRUE.equals(result.get("passed"))));
            output.put("sampleCount", samples);
            output.put("checks", List.copyOf(results));
            // Returns copies of the checked frames' metadata with imageContentIndex cleared, so
            // the report points at no image content.
            output.put("frames", used.stream().map(index -> {
                var frame = new LinkedHashMap<String, Object>(frames.get(index));
                frame.put("imageContentIndex", null);
                return frame;
            }).toList());
            output.put("limitations", List.of("EXPLICIT_PIXEL_THRESHOLDS_ONLY",
                    "NO_SEMANTIC_OR_ARTISTIC_ACCEPTANCE",
                    "RETAINED_IMAGES_NOT_CURRENT_MODEL_FRESHNESS",
                    "NO_REGISTRATION_OR_RESAMPLING"));
            // The whole report is serialised and capped at 245760 UTF-8 bytes (240 KiB). A report
            // that is too large fails rather than being cut short.
            if (Json.stringify(output).getBytes(StandardCharsets.UTF_8).length
                    > 245760) throw fail("BUDGET_EXCEEDED");
            return output;
        } finally {
            // Runs on success and on every failure after decoding has started, freeing image
            // resources for each raster decoded so far.
            rasters.values().forEach(Image::flush);
        }
    }

    /**
     * getRGB gives straight (non-premultiplied) ARGB, so i = 0, 1, 2, 3 read red, green, blue and
     * alpha. For example, 0x80FF0000 gives 255, 0, 0, 128, and each value must lie within its
     * inclusive bounds.
     */
    private static boolean matches(int pixel, int[] low, int[] high) {
        for (int i = 0; i < 4; i++) {
            int value = pixel >>> (i == 3 ? 24 : (2 - i) * 8) & 255;
            if (value < low[i] || value > high[i]) return false;
        }
        return true;
    }

    // Compares alpha directly and the colour channels premultiplied by their alpha.
    private static boolean differs(int first, int second, int tolerance) {
        // Colour differences are scaled by tolerance * 255 to match the premultiplied products.
        // With tolerance 10 and both alphas 255, red 200 against 190 gives 2550, which is not
        // above 2550, so the pixels count as the same; two fully transparent pixels always count
        // as the same.
        int alpha = first >>> 24, secondAlpha = second >>> 24;
        if (Math.abs(alpha - secondAlpha) > tolerance) return true;
        for (int shift = 16; shift >= 0; shift -= 8)
            if (Math.abs((first >>> shift & 255) * alpha - (second >>> shift & 255) * secondAlpha)
                    > tolerance * 255) return true;
        return false;
    }

    private static BufferedImage decode(Map<String, Object> frame, Map<String, Object> image) {
        try {
            // The text length is bounded before Base64 decoding, so an oversized payload is
            // refused without allocating its bytes.
            if (!"image".equals(image.get("type")) || !(image.get("data") instanceof String encoded)
                    || encoded.length() > ((MAX_IMAGE_BYTES + 2) / 3) * 4)
                throw fail("INVALID_RETAINED_RESULT");
            byte[] bytes = Base64.getDecoder().decode(encoded);
            // HexFormat.of() formats lowercase hex, so the stored sha256 must be lowercase to
            // match.
            if (bytes.length != integer(frame.get("byteLength"), 1, MAX_IMAGE_BYTES)
                    || !HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                            .digest(bytes)).equals(frame.get("sha256")))
                throw fail("INVALID_RETAINED_RESULT");
            try (var stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
                var readers = ImageIO.getImageReadersByFormatName("png");
                if (!readers.hasNext()) throw fail("UNAVAILABLE");
                var reader = readers.next();
                try {
                    // Seek-forward-only mode with metadata ignored; a single forward read of image
                    // 0 is all that is needed.
                    reader.setInput(stream, true, true);
                    // The width and height come from the PNG header and are checked before
                    // read(0), so a mismatched image is refused before its pixels are decoded.
                    if (reader.getWidth(0) != integer(frame.get("width"), 1, MAX_DIMENSION)
                            || reader.getHeight(0) != integer(frame.get("height"), 1, MAX_DIMENSION))
                        throw fail("INVALID_RETAINED_RESULT");
                    return reader.read(0);
                } finally { reader.dispose(); }
            }
        } catch (Failure failure) {
            // Coded failures such as UNAVAILABLE keep their code. Any other exception, such as
            // malformed Base64, an I/O error or an unavailable digest, becomes
            // INVALID_RETAINED_RESULT.
            throw failure;
        } catch (Exception ignored) {
            throw fail("INVALID_RETAINED_RESULT");
        }
    }

    private static int[] rgba(Object raw) {
        if (!(raw instanceof List<?> list) || list.size() != 4) throw fail("INVALID_ARGUMENT");
        // Exactly four integers, each 0..255, read in R, G, B, A order to match the channel order
        // in matches.
        return list.stream().mapToInt(value -> integer(value, 0, 255)).toArray();
    }

    private static BigDecimal fraction(Object raw) {
        if (!(raw instanceof Number number)) throw fail("INVALID_ARGUMENT");
        try {
            // Parsing the number's toString keeps a Double such as 0.1 as exactly 0.1. NaN and
            // Infinity throw NumberFormatException, which is mapped to INVALID_ARGUMENT.
            var value = new BigDecimal(number.toString());
            if (value.signum() < 0 || value.compareTo(BigDecimal.ONE) > 0)
                throw fail("INVALID_ARGUMENT");
            return value;
        } catch (NumberFormatException ignored) {
            throw fail("INVALID_ARGUMENT");
        }
    }

    private static int integer(Object raw, int min, int max) {
        if (!(raw instanceof Number number)) throw fail("INVALID_ARGUMENT");
        try {
            // intValueExact accepts 3.0 as 3 but rejects 3.5 and values outside int range. The
            // range Failure passes through, because only the two parse exceptions are caught.
            int value = new BigDecimal(number.toString()).intValueExact();
            if (value < min || value > max) throw fail("INVALID_ARGUMENT");
            return value;
        } catch (NumberFormatException | ArithmeticException ignored) {
            throw fail("INVALID_ARGUMENT");
        }
    }

    private static String text(Object raw, int max) {
        // Text must be non-blank, at most max UTF-16 chars, and free of control characters.
        if (!(raw instanceof String value) || value.isBlank() || value.length() > max
                || value.chars().anyMatch(Character::isISOControl)) throw fail("INVALID_ARGUMENT");
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object raw) {
        if (!(raw instanceof Map<?, ?> value)) throw fail("INVALID_ARGUMENT");
        return (Map<String, Object>) value;
    }

    private static void fields(Map<String, Object> args, String... names) {
        // The keys must equal the names exactly as a set, so extra keys fail as well as missing
        // ones; order does not matter.
        if (!args.keySet().equals(Set.of(names))) throw fail("INVALID_ARGUMENT");
    }

    static Failure fail(String code) { return new Failure(code); }

    /**
     * Carries a short error code both as the message and in the code field.
     */
    static final class Failure extends RuntimeException {
        final String code;
        Failure(String code) { super(code); this.code = code; }
    }
}
