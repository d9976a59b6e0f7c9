/*
 * Describes one target parameter in the source/targets form of a rule: its ID plus mode, ratio and
 * offset, converted to and from a plain map under the key "targetId". SyncRule converts between
 * these and SyncGroupMember. Construction applies the same checks and defaults, so every instance
 * has a non-blank stripped ID, a non-null mode and finite numbers.
 */
package dev.calnolix.plugin.parametersync.domain;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public record SyncTarget(
        String targetId,
        SyncMode mode,
        float ratio,
        float offset
) {

    public SyncTarget {
        // A null ID throws NullPointerException and a blank one throws IllegalArgumentException.
        Objects.requireNonNull(targetId, "targetId");
        targetId = targetId.strip();
        if (targetId.isEmpty()) {
            throw new IllegalArgumentException("targetId must not be blank");
        }
        mode = mode != null ? mode : SyncMode.NORMALIZED_RANGE;
        // NaN or infinite inputs become ratio 1 and offset 0, which leave a RATIO mapping
        // unchanged.
        ratio = Float.isFinite(ratio) ? ratio : 1f;
        offset = Float.isFinite(offset) ? offset : 0f;
    }

    public static SyncTarget of(String targetId) {
        return new SyncTarget(targetId, SyncMode.NORMALIZED_RANGE, 1f, 0f);
    }

    public static SyncTarget of(String targetId, SyncMode mode) {
        return new SyncTarget(targetId, mode, 1f, 0f);
    }

    /**
     * Same as calling the constructor, including the replacement of invalid values.
     */
    public static SyncTarget of(String targetId, SyncMode mode, float ratio, float offset) {
        return new SyncTarget(targetId, mode, ratio, offset);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("targetId", targetId);
        map.put("mode", mode.name());
        // Widened to double for storage; fromMap reads any Number back as float.
        map.put("ratio", (double) ratio);
        map.put("offset", (double) offset);
        return map;
    }

    public static SyncTarget fromMap(Map<String, ?> map) {
        // Unusable input gives null rather than an exception.
        if (map == null || map.isEmpty()) return null;
        String targetId = map.get("targetId") instanceof String s ? s.strip() : null;
        if (targetId == null || targetId.isEmpty()) return null;

        String modeStr = map.get("mode") instanceof String s ? s : SyncMode.NORMALIZED_RANGE.name();
        SyncMode mode;
        // Unknown or differently cased mode names fall back to NORMALIZED_RANGE.
        try { mode = SyncMode.valueOf(modeStr); } catch (IllegalArgumentException ignored) { mode = SyncMode.NORMALIZED_RANGE; }

        // Missing or non-numeric fields take the defaults, and non-finite results are replaced by
        // the constructor.
        float ratio = map.get("ratio") instanceof Number n ? n.floatValue() : 1f;
        float offset = map.get("offset") instanceof Number n ? n.floatValue() : 0f;
        return new SyncTarget(targetId, mode, ratio, offset);
    }
}
