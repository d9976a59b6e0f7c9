/*
 * Describes one parameter's place in a sync group: its ID plus the SyncMode, ratio and offset used
 * when mapping values to it. It converts to and from a plain map. The compact constructor
 * guarantees a non-blank stripped ID, a non-null mode and finite ratio and offset, whether input
 * comes from code or from fromMap.
 */
package dev.calnolix.plugin.parametersync.domain;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public record SyncGroupMember(
        String parameterId,
        SyncMode mode,
        float ratio,
        float offset
) {

    public SyncGroupMember {
        // A null ID throws NullPointerException and a blank one throws IllegalArgumentException.
        Objects.requireNonNull(parameterId, "parameterId");
        parameterId = parameterId.strip();
        if (parameterId.isEmpty()) {
            throw new IllegalArgumentException("parameterId must not be blank");
        }
        mode = mode != null ? mode : SyncMode.NORMALIZED_RANGE;
        // NaN or infinite values fall back to ratio 1 and offset 0, which make RATIO an identity
        // mapping.
        ratio = Float.isFinite(ratio) ? ratio : 1f;
        offset = Float.isFinite(offset) ? offset : 0f;
    }

    public static SyncGroupMember of(String parameterId) {
        return new SyncGroupMember(parameterId, SyncMode.NORMALIZED_RANGE, 1f, 0f);
    }

    public static SyncGroupMember of(String parameterId, SyncMode mode) {
        return new SyncGroupMember(parameterId, mode, 1f, 0f);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("parameterId", parameterId);
        map.put("mode", mode.name());
        // Floats are widened to double for storage; fromMap accepts any Number, so the values
        // round-trip.
        map.put("ratio", (double) ratio);
        map.put("offset", (double) offset);
        return map;
    }

    public static SyncGroupMember fromMap(Map<String, ?> map) {
        // Returns null for unusable input instead of throwing, unlike the constructor.
        if (map == null || map.isEmpty()) return null;
        String paramId = map.get("parameterId") instanceof String s ? s.strip() : null;
        if (paramId == null || paramId.isEmpty()) return null;

        String modeStr = map.get("mode") instanceof String s ? s : SyncMode.NORMALIZED_RANGE.name();
        SyncMode mode;
        // valueOf is case-sensitive, so a stored name such as "direct" or an unknown name falls
        // back to NORMALIZED_RANGE.
        try { mode = SyncMode.valueOf(modeStr); } catch (IllegalArgumentException ignored) { mode = SyncMode.NORMALIZED_RANGE; }

        // Non-numeric values take the defaults, and numbers that become non-finite as floats are
        // replaced by the constructor.
        float ratio = map.get("ratio") instanceof Number n ? n.floatValue() : 1f;
        float offset = map.get("offset") instanceof Number n ? n.floatValue() : 0f;
        return new SyncGroupMember(paramId, mode, ratio, offset);
    }
}
