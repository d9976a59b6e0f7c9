/*
 * Turns a tool result of any shape into an unmodifiable list of entries, each a map with type
 * "content" wrapping one text, image, resource or resource_link block. from picks the shape: an
 * envelope with a content list, a bare block list, a single typed block, or anything else rendered
 * as one text block. append converts blocks one at a time, and image and text build the wrapped
 * entries.
 */
package dev.calnolix.plugin.acp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class NativeToolContent {
    private NativeToolContent() {}

    static List<Map<String, Object>> from(Object result) {
        var content = new ArrayList<Map<String, Object>>();
        // After the envelope's blocks, structuredContent is appended as JSON text. details is used
        // only when structuredContent is null and details is not an empty map.
        if (result instanceof Map<?, ?> envelope && envelope.get("content") instanceof List<?> blocks) {
            append(content, blocks);
            if (envelope.get("structuredContent") != null) {
                text(content, NativeAgentTransport.jsonValue(envelope.get("structuredContent")));
            } else if (envelope.get("details") != null && !Map.of().equals(envelope.get("details"))) {
                text(content, NativeAgentTransport.jsonValue(envelope.get("details")));
            }
        } else if (result instanceof List<?> blocks) {
            append(content, blocks);
        } else if (result instanceof Map<?, ?> block && block.get("type") instanceof String) {
            append(content, List.of(block));
        } else {
            text(content, result instanceof String value ? value : NativeAgentTransport.jsonValue(result));
        }
        return List.copyOf(content);
    }

    private static void append(List<Map<String, Object>> target, List<?> blocks) {
        for (var value : blocks) {
            // Each input value adds exactly one entry, and blocks that cannot be carried over
            // become placeholder text, so the output has as many entries as the input.
            if (value instanceof Map<?, ?> block) {
                var type = block.get("type");
                if ("text".equals(type) && block.get("text") instanceof String text) {
                    text(target, text);
                } else if ("image".equals(type)) {
                    // Two image forms are accepted: flat data with mimeType, or a base64 source
                    // with data and media_type.
                    if (block.get("data") instanceof String data
                            && block.get("mimeType") instanceof String mime) {
                        image(target, mime, data);
                    } else if (block.get("source") instanceof Map<?, ?> source
                            && "base64".equals(source.get("type"))
                            && source.get("data") instanceof String data
                            && source.get("media_type") instanceof String mime) {
                        image(target, mime, data);
                    } else {
                        text(target, "[Tool image unavailable: unsupported image representation]");
                    }
                } else if ("resource".equals(type) && block.get("resource") instanceof Map<?, ?> resource) {
                    target.add(wrap(Map.of("type", "resource", "resource", resource)));
                } else if ("resource_link".equals(type)
                        && block.get("uri") instanceof String uri
                        && block.get("name") instanceof String name) {
                    target.add(wrap(Map.of("type", "resource_link", "uri", uri, "name", name)));
                } else {
                    text(target, "[Unsupported tool content: " + type + "]");
                }
            } else {
                text(target, value instanceof String text ? text : NativeAgentTransport.jsonValue(value));
            }
        }
    }

    private static void image(List<Map<String, Object>> target, String mime, String data) {
        // Only image/ MIME types are kept as images. For example, application/pdf data becomes a
        // placeholder text entry instead.
        if (mime.startsWith("image/")) {
            target.add(wrap(Map.of("type", "image", "mimeType", mime, "data", data)));
        } else {
            text(target, "[Tool image unavailable: invalid MIME type]");
        }
    }

    private static void text(List<Map<String, Object>> target, String text) {
        target.add(wrap(Map.of("type", "text", "text", text)));
    }

    /**
     * Every block, including placeholders, gets this same outer wrapper, so consumers always read
     * the block from the nested content key.
     */
    private static Map<String, Object> wrap(Map<String, ?> block) {
        return Map.of("type", "content", "content", block);
    }
}
