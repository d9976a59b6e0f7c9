/*
 * Holds one model's saved sync state as an immutable record and converts it to and from a plain
 * map of strings, numbers, booleans and lists for storage. The compact constructor normalizes
 * every instance, whichever path creates it. fromMap falls back to defaults for missing or
 * mistyped fields. It reads the flat ID list first and only looks at the old rule structure when
 * that list yields no IDs. rules() turns the stored ID set into at most one SyncRule group when it
 * is asked for.
 */
package dev.calnolix.plugin.parametersync.domain;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Persisted parameter synchronization record.
 *
 * <p>The saved data is intentionally model-scoped and stores only parameter IDs plus a global
 * enable/disable state.</p>
 */
public record ParameterSyncData(
        int version,
        String modelGuid,
        boolean globalEnabled,
        Set<String> synchronizedParameterIds,
        String savedAt
) {

    /**
     * Stamped by empty() and of(), and used by fromMap when the stored version is missing or not a
     * Number; a version read from storage is kept as is and nothing here branches on it.
     */
    public static final int CURRENT_VERSION = 4;

    public ParameterSyncData {
        // A null guid throws NullPointerException and a blank one throws IllegalArgumentException,
        // so every instance carries a non-empty, stripped guid.
        modelGuid = Objects.requireNonNull(modelGuid, "modelGuid").strip();
        if (modelGuid.isEmpty()) {
            throw new IllegalArgumentException("modelGuid must not be blank");
        }
        // Set.copyOf yields an unmodifiable set whose iteration order is unspecified, so the
        // insertion order built in fromMap is not kept; a null element would make it throw.
        synchronizedParameterIds = Set.copyOf(synchronizedParameterIds != null ? synchronizedParameterIds : Set.of());
        // Lets callers pass null or blank and still get a stored ISO-8601 timestamp of the moment
        // of construction.
        savedAt = (savedAt == null || savedAt.isBlank()) ? Instant.now().toString() : savedAt;
    }

    /**
     * A fresh record starts globally enabled with no synchronized IDs.
     */
    public static ParameterSyncData empty(String modelGuid) {
        return new ParameterSyncData(
                CURRENT_VERSION,
                modelGuid,
                true,
                Set.of(),
                Instant.now().toString()
        );
    }

    /**
     * A null synchronizedIds becomes an empty set in the constructor; the version and timestamp
     * are always the current ones.
     */
    public static ParameterSyncData of(String modelGuid, boolean globalEnabled, Set<String> synchronizedIds) {
        return new ParameterSyncData(
                CURRENT_VERSION,
                modelGuid,
                globalEnabled,
                synchronizedIds,
                Instant.now().toString()
        );
    }

    /**
     * A single ID cannot form a group because the SyncRule constructor rejects fewer than two
     * distinct members. For example, IDs {A, B, C} with globalEnabled false give one disabled
     * group of three members.
     */
    public List<SyncRule> rules() {
        if (synchronizedParameterIds.size() < 2) return List.of();
        return List.of(SyncRule.of(new ArrayList<>(synchronizedParameterIds)).withEnabled(globalEnabled));
    }

    /**
     * The version is widened to long and the IDs become a List, so the map holds only plain value
     * types; fromMap reads the version through Number, so the long round-trips.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("version", (long) version);
        map.put("modelGuid", modelGuid);
        map.put("globalEnabled", globalEnabled);
        map.put("synchronizedParameterIds", List.copyOf(synchronizedParameterIds));
        map.put("savedAt", savedAt);
        return map;
    }

    public static ParameterSyncData fromMap(Map<String, ?> map) {
        // Unusable input yields null rather than an exception, so callers must handle a null
        // result.
        if (map == null || map.isEmpty()) {
            return null;
        }

        Number verNum = map.get("version") instanceof Number n ? n : Integer.valueOf(CURRENT_VERSION);
        int ver = verNum.intValue();
        // A missing, non-string or blank guid also yields null, since the constructor would reject
        // it.
        String guid = map.get("modelGuid") instanceof String s ? s.strip() : "";
        if (guid.isEmpty()) return null;

        // Anything other than a Boolean, including a missing key, counts as enabled.
        boolean enabled = map.get("globalEnabled") instanceof Boolean b ? b : true;

        Set<String> ids = new LinkedHashSet<>();
        // Primitive schema: plain string list.
        if (map.get("synchronizedParameterIds") instanceof List<?> list) {
            // Non-string and blank entries are skipped, and duplicates collapse in the set.
            for (Object item : list) {
                if (item instanceof String id && !id.isBlank()) {
                    ids.add(id.strip());
                }
            }
        }
        // Legacy schema (for migration): extract participating parameter IDs from old rules.
        if (ids.isEmpty() && map.get("rules") instanceof List<?> rulesList) {
            // Each old rule map can contribute a sourceId, every members[].parameterId, every
            // targets[].targetId and a top-level targetId; entries that are not maps are ignored.
            for (Object rObj : rulesList) {
                if (rObj instanceof Map<?, ?> r) {
                    // Only the participating parameter IDs are taken from old formats.
                    if (r.get("sourceId") instanceof String src && !src.isBlank()) {
                        ids.add(src.strip());
                    }
                    if (r.get("members") instanceof List<?> memberList) {
                        for (Object m : memberList) {
                            if (m instanceof Map<?, ?> mMap && mMap.get("parameterId") instanceof String mId) {
                                ids.add(mId.strip());
                            }
                        }
                    }
                    if (r.get("targets") instanceof List<?> targetList) {
                        for (Object t : targetList) {
                            if (t instanceof Map<?, ?> tMap && tMap.get("targetId") instanceof String tId) {
                                ids.add(tId.strip());
                            }
                        }
                    }
                    if (r.get("targetId") instanceof String tgt && !tgt.isBlank()) {
                        ids.add(tgt.strip());
                    }
                }
            }
        }

        // A non-string savedAt gets the current time, and a blank string is replaced by the
        // constructor.
        String timestamp = map.get("savedAt") instanceof String s ? s : Instant.now().toString();

        // guid is already known to be non-empty here, and ids holds no nulls, so construction does
        // not throw.
        return new ParameterSyncData(ver, guid, enabled, ids, timestamp);
    }
}
