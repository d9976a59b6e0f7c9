/*
 * Builds a short caption for one image in a tool's content list from JSON metadata carried as text
 * in the list's first entry. label starts from a fallback of the prefix plus the tool name, and
 * returns that fallback as soon as any check on the list, the metadata or a required field fails.
 * When every check passes, it appends capture, document, model and revision details, plus an
 * optional pose, size and crop. The helpers turn loose JSON values into bounded text or exact
 * integers, and any bad value becomes "" or -1, which leads to the fallback. isToolImageLabel lets
 * other code recognise captions made here.
 */
package dev.calnolix.plugin.acp;

import dev.calnolix.sdk.json.Json;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/** Derives bounded labels for ACP image content blocks from the JSON metadata a tool reports. */
final class AcpToolImageLabel {

    static final String TOOL_IMAGE_PREFIX = "Tool image · ";
    /**
     * Cap of 262144 characters on the metadata text; longer text is not parsed.
     */
    static final int MAX_METADATA_CHARS = 256 * 1024;

    private AcpToolImageLabel() {
    }

    static boolean isToolImageLabel(String value) {
        return value != null && value.startsWith(TOOL_IMAGE_PREFIX);
    }

    static String label(String toolName, List<?> contents, int imageIndex) {
        return label(toolName, contents, imageIndex, UnaryOperator.identity());
    }

    /**
     * Each string taken from the metadata, and the tool name, passes through redact before
     * truncation; the three-argument overload uses identity.
     */
    static String label(String toolName, List<?> contents, int imageIndex, UnaryOperator<String> redact) {
        String fallback = TOOL_IMAGE_PREFIX + scalar(toolName, 64, redact);
        // Entry 0 holds the metadata, so an imageIndex of 0 can pass this check but never matches
        // a frame and never meets the imageIndex == 1 rule below.
        if (contents.isEmpty() || contents.size() > 64 || imageIndex < 0 || imageIndex >= contents.size()) {
            return fallback;
        }
        Map<?, ?> first = block(contents.get(0));
        if (!"text".equals(first.get("type")) || !(first.get("text") instanceof String raw) || raw.length() > MAX_METADATA_CHARS) {
            return fallback;
        }
        try {
            Map<String, ?> parsed = Json.parseObject(raw.getBytes(StandardCharsets.UTF_8));
            Map<?, ?> selected = parsed;
            String reportedPose = "";
            // Two shapes are accepted: a "frames" list that maps frames to image entries, or a
            // top-level object with ok=true that describes a single image at index 1.
            if (parsed.get("frames") instanceof List<?> frames) {
                if (frames.size() > 9) {
                    return fallback;
                }
                HashSet<Integer> used = new HashSet<>();
                Map<?, ?> match = null;
                for (Object value : frames) {
                    if (!(value instanceof Map<?, ?> frame)) {
                        return fallback;
                    }
                    Object rawIndex = frame.get("imageContentIndex");
                    if (rawIndex == null) {
                        continue;
                    }
                    int contentIndex = integer(rawIndex);
                    // One bad frame rejects all the metadata. Each index must lie in 1..size-1,
                    // must not repeat (used.add returns false for a repeat) and must point at an
                    // image block; for example, two frames with index 2 give the fallback.
                    if (contentIndex < 1 || contentIndex >= contents.size() || !used.add(contentIndex) || !isImage(block(contents.get(contentIndex)))) {
                        return fallback;
                    }
                    if (contentIndex == imageIndex) {
                        match = frame;
                    }
                }
                if (match == null) {
                    return fallback;
                }
                selected = match;
                // A pose only comes from a frame's "label"; the single-image shape never shows
                // one.
                reportedPose = scalar(selected.get("label"), 64, redact);
            } else if (Boolean.TRUE.equals(parsed.get("ok")) && imageIndex == 1) {
                int imageCount = 0;
                for (Object candidate : contents) {
                    if (isImage(block(candidate))) {
                        imageCount++;
                    }
                }
                if (imageCount != 1) {
                    return fallback;
                }
            } else {
                return fallback;
            }
            if (!(selected.get("state") instanceof Map<?, ?> state)) {
                return fallback;
            }
            String captureId = scalar(selected.get("captureId"), 64, redact);
            String documentId = scalar(state.get("documentId"), 64, redact);
            String modelId = scalar(state.get("modelId"), 64, redact);
            long revision = revision(state.get("historyRevision"));
            // An integral historyRevision of 0 or more is required; a missing or fractional value
            // gives -1 and so the fallback.
            if (captureId.isEmpty() || documentId.isEmpty() || modelId.isEmpty() || revision < 0L) {
                return fallback;
            }
            // Example: tool "snap", pose "front", capture "c1", doc "d", model "m", revision 3
            // give "Tool image · snap · reported: pose=front · capture=c1 · doc=d · model=m ·
            // revision=3".
            String label = fallback + " · reported: " + (reportedPose.isEmpty() ? "" : "pose=" + reportedPose + " · ")
                    + "capture=" + captureId + " · doc=" + documentId + " · model=" + modelId
                    + " · revision=" + revision;
            int contentWidth = integer(selected.get("width"));
            int contentHeight = integer(selected.get("height"));
            // A missing size gives -1, so the size only appears when both sides are in 1..1024.
            if (contentWidth > 0 && contentWidth <= 1024 && contentHeight > 0 && contentHeight <= 1024) {
                label += " · " + contentWidth + "×" + contentHeight;
            }
            if (selected.get("crop") instanceof Map<?, ?> crop) {
                int cropX = integer(crop.get("x"));
                int cropY = integer(crop.get("y"));
                int cropWidth = integer(crop.get("width"));
                int cropHeight = integer(crop.get("height"));
                int renderWidth = integer(selected.get("renderWidth"));
                int renderHeight = integer(selected.get("renderHeight"));
                // The crop must match the content size exactly and fit inside the render area; the
                // long casts keep the sums from overflowing. Example: crop (100,50) of 200×100 in
                // a 400×300 render gives 300 <= 400 and 150 <= 300, so it is valid.
                boolean validCrop = cropX >= 0 && cropY >= 0 && cropWidth == contentWidth && cropHeight == contentHeight
                        && cropWidth > 0 && cropHeight > 0 && renderWidth > 0 && renderHeight > 0
                        && renderWidth <= 1024 && renderHeight <= 1024 && (long) cropX + cropWidth <= renderWidth
                        && (long) cropY + cropHeight <= renderHeight;
                if (validCrop) {
                    label += " · crop=(" + cropX + "," + cropY + ") of " + renderWidth + "×" + renderHeight;
                }
            }
            return label;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static Map<?, ?> block(Object value) {
        // Content entries are wrappers that hold the block under "content"; anything else becomes
        // an empty map, so lookups yield null.
        return value instanceof Map<?, ?> block && block.get("content") instanceof Map<?, ?> content ? content : Map.of();
    }

    private static boolean isImage(Map<?, ?> block) {
        if ("image".equals(block.get("type"))) {
            return true;
        }
        // A resource block only counts as an image when its mimeType starts with "image/" and it
        // carries a string blob.
        return "resource".equals(block.get("type"))
                && block.get("resource") instanceof Map<?, ?> resource
                && resource.get("mimeType") instanceof String type
                && type.startsWith("image/")
                && resource.get("blob") instanceof String;
    }

    /**
     * Non-strings become "". Redaction runs before the text is cut, control characters become
     * spaces, and at most maximum UTF-16 chars are kept; a 70-char value keeps 64 and gets "…".
     */
    private static String scalar(Object value, int maximum, UnaryOperator<String> redact) {
        if (!(value instanceof String text)) {
            return "";
        }
        text = redact.apply(text);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length() && i < maximum; i++) {
            char current = text.charAt(i);
            result.append(Character.isISOControl(current) ? ' ' : current);
        }
        if (text.length() > maximum) {
            result.append('…');
        }
        return result.toString();
    }

    /**
     * Going through BigDecimal accepts 3.0 as 3, but gives -1 for 3.5, NaN or anything outside the
     * int range.
     */
    private static int integer(Object value) {
        if (!(value instanceof Number number)) {
            return -1;
        }
        try {
            return new BigDecimal(number.toString()).intValueExact();
        } catch (NumberFormatException | ArithmeticException ignored) {
            return -1;
        }
    }

    /**
     * Same rules as integer, but with the long range.
     */
    private static long revision(Object value) {
        if (!(value instanceof Number number)) {
            return -1L;
        }
        try {
            return new BigDecimal(number.toString()).longValueExact();
        } catch (NumberFormatException | ArithmeticException ignored) {
            return -1L;
        }
    }
}
