/*
 * Validates and normalizes the GUID census that a planner receives. The compact constructor turns
 * each GUID list into a sorted, duplicate-free, unmodifiable list and copies the map and sets into
 * immutable copies. Null or blank entries are rejected with a message naming the component they
 * came from. It then checks that every parent edge joins two listed deformers. It also checks that
 * the ArtMesh, physics-setting and motion-sync-setting families share no GUID with each other or
 * with the pass-through set.
 */
package dev.calnolix.sdk.cubism.export;

import dev.calnolix.sdk.CubismEditor;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable census of model GUIDs supplied to a {@link ProtectedExportPlanner}.
 *
 * @param deformerGuids
 *         deformer GUIDs
 * @param deformerParentGuids
 *         parent GUID of each deformer, keyed by deformer GUID
 * @param artMeshGuids
 *         ArtMesh GUIDs
 * @param physicsSettingGuids
 *         physics-setting GUIDs
 * @param motionSyncSettingGuids
 *         motion-sync-setting GUIDs
 * @param passThroughGuids
 *         GUIDs that are kept unchanged
 * @param reservedSourceNames
 *         source names that are reserved
 * @param reservedSourceIds
 *         source IDs that are reserved
 */
@CubismEditor({"5.1.00", "5.1.01", "5.1.02", "5.1.03", "5.2.00", "5.2.01", "5.2.02", "5.2.03",
        "5.3.00", "5.3.01", "5.3.02", "5.3.03", "5.3.04"})
public record ProtectedExportCensus(
        List<String> deformerGuids,
        Map<String, String> deformerParentGuids,
        List<String> artMeshGuids,
        List<String> physicsSettingGuids,
        List<String> motionSyncSettingGuids,
        Set<String> passThroughGuids,
        Set<String> reservedSourceNames,
        Set<String> reservedSourceIds) {
    public ProtectedExportCensus {
        deformerGuids = sortedGuids(deformerGuids, "deformerGuids");
        artMeshGuids = sortedGuids(artMeshGuids, "artMeshGuids");
        physicsSettingGuids = sortedGuids(physicsSettingGuids, "physicsSettingGuids");
        motionSyncSettingGuids = sortedGuids(motionSyncSettingGuids, "motionSyncSettingGuids");
        // Built from the already sorted, duplicate-free list so the edge checks below can test
        // deformer membership by set lookup.
        Set<String> deformers = Set.copyOf(deformerGuids);
        // Map.copyOf rejects null keys and values, so the loop only has to catch blank ones.
        deformerParentGuids = Map.copyOf(Objects.requireNonNull(deformerParentGuids, "deformerParentGuids"));
        for (Map.Entry<String, String> edge : deformerParentGuids.entrySet()) {
            text(edge.getKey(), "deformerParentGuids key");
            text(edge.getValue(), "deformerParentGuids value");
            // Both ends must be listed deformers: with deformers a and b, the edge a to b passes,
            // while a to c throws because c is not in the census.
            if (!deformers.contains(edge.getKey()) || !deformers.contains(edge.getValue())) {
                throw new IllegalArgumentException(
                        "deformer parent edge must resolve inside the deformer census");
            }
            // An edge from a deformer to itself is rejected even when that deformer is listed.
            if (edge.getKey().equals(edge.getValue())) {
                throw new IllegalArgumentException("deformer parent edge must not be reflexive");
            }
        }
        passThroughGuids = Set.copyOf(Objects.requireNonNull(passThroughGuids, "passThroughGuids"));
        for (String guid : passThroughGuids) {
            text(guid, "passThroughGuids");
        }
        reservedSourceNames = Set.copyOf(Objects.requireNonNull(reservedSourceNames, "reservedSourceNames"));
        for (String name : reservedSourceNames) text(name, "reservedSourceNames");
        reservedSourceIds = Set.copyOf(Objects.requireNonNull(reservedSourceIds, "reservedSourceIds"));
        for (String id : reservedSourceIds) text(id, "reservedSourceIds");
        // ArtMesh GUIDs seed the set, and Set.add returns false when a GUID is already in an
        // earlier family. For example, a GUID listed both as an ArtMesh and as a physics setting
        // throws on the physics pass.
        Set<String> rewritten = new HashSet<>(artMeshGuids);
        for (String guid : physicsSettingGuids) {
            if (!rewritten.add(guid)) throw new IllegalArgumentException(
                    "one GUID must not belong to two rewritten families");
        }
        for (String guid : motionSyncSettingGuids) {
            if (!rewritten.add(guid)) throw new IllegalArgumentException(
                    "one GUID must not belong to two rewritten families");
        }
        // Pass-through GUIDs are compared only against the three rewritten families, so a deformer
        // GUID may also be pass-through.
        for (String guid : passThroughGuids) {
            if (rewritten.contains(guid)) {
                throw new IllegalArgumentException("a pass-through GUID must not be rewritten");
            }
        }
    }

    // Elements are checked before sorting so the error names the list. distinct() then collapses
    // duplicates and the size comparison exposes them: [b, a] becomes [a, b], while [b, a, b] also
    // becomes [a, b], whose size 2 against 3 throws.
    private static List<String> sortedGuids(List<String> guids, String name) {
        Objects.requireNonNull(guids, name);
        for (String guid : guids) text(guid, name);
        List<String> sorted = guids.stream().distinct().sorted().toList();
        if (sorted.size() != guids.size()) {
            throw new IllegalArgumentException(name + " must contain distinct GUIDs");
        }
        return sorted;
    }

    // Shared null-and-blank check: isBlank treats an empty or whitespace-only string as blank.
    private static String text(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) throw new IllegalArgumentException(name + " must not be blank");
        return value;
    }
}
