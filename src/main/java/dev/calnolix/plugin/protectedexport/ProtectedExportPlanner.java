/*
 * Plans a protected export from a census. Each art mesh, physics setting and motion sync setting
 * GUID gets a replacement name and id, built from a prefix plus a leading slice of its SHA-256 hex
 * digest. Deformer GUIDs are put in child-before-parent order. One Pool is shared across the three
 * allocations, so hashes, names and ids stay unique across all categories, and earlier categories
 * claim the shortest free slices.
 */
package dev.calnolix.plugin.protectedexport;

import dev.calnolix.sdk.cubism.export.ProtectedExportCensus;
import dev.calnolix.sdk.cubism.export.ProtectedExportPlan;
import dev.calnolix.sdk.cubism.export.ProtectedExportPlanResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

final class ProtectedExportPlanner implements dev.calnolix.sdk.cubism.export.ProtectedExportPlanner {
    private static final String ART_MESH_NAME_PREFIX = "ArtMesh_";
    private static final String ART_MESH_ID_PREFIX = "@";

    private static final String PHYSICS_NAME_PREFIX = "Physics_";
    private static final String PHYSICS_ID_PREFIX = "PhysicsId_";

    private static final String MOTION_SYNC_NAME_PREFIX = "MotionSync_";
    private static final String MOTION_SYNC_ID_PREFIX = "MotionSyncId_";

    /**
     * Every allocation tries 16 hex characters first. Ids are capped at 63 characters, so art mesh
     * ids get up to 62 hash characters after "@", and setting ids get up to 50 after the
     * 13-character motion sync prefix.
     */
    private static final int INITIAL_HASH_LENGTH = 16;
    private static final int MAX_TARGET_ID_LENGTH = 63;
    private static final int MAX_HASH_PREFIX_LENGTH =
            MAX_TARGET_ID_LENGTH - ART_MESH_ID_PREFIX.length();
    /**
     * Physics shares this cap, so with its 10-character prefix a physics id is at most 60
     * characters.
     */
    private static final int MAX_SETTINGS_HASH_PREFIX_LENGTH =
            MAX_TARGET_ID_LENGTH - MOTION_SYNC_ID_PREFIX.length();

    @Override
    public ProtectedExportPlanResult plan(ProtectedExportCensus census) {
        Objects.requireNonNull(census, "census");
        try {
            // A null reserved set throws NullPointerException here, which is not caught, so it
            // escapes instead of becoming Rejected.
            var pool = new Pool(census.reservedSourceNames(), census.reservedSourceIds());

            // Call order matters because the pool keeps every hash it has seen, so a GUID listed
            // in two categories is rejected as a collision.
            var artMeshes = pool.allocate(census.artMeshGuids(), ART_MESH_NAME_PREFIX,
                    ART_MESH_ID_PREFIX, MAX_HASH_PREFIX_LENGTH);
            var physics = pool.allocate(census.physicsSettingGuids(), PHYSICS_NAME_PREFIX,
                    PHYSICS_ID_PREFIX, MAX_SETTINGS_HASH_PREFIX_LENGTH);
            var motionSync = pool.allocate(census.motionSyncSettingGuids(), MOTION_SYNC_NAME_PREFIX,
                    MOTION_SYNC_ID_PREFIX, MAX_SETTINGS_HASH_PREFIX_LENGTH);
            var plan = new ProtectedExportPlan(leafToRoot(census), artMeshes, physics,
                    motionSync, census.passThroughGuids());
            return new ProtectedExportPlanResult.Admitted(plan);
        } catch (PlanRejection rejection) {
            return new ProtectedExportPlanResult.Rejected(rejection.getMessage());
        }
    }

    /**
     * Emits deformers in post-order, so children come before parents. For example, root P with
     * children Q and S gives Q, S, P.
     */
    private static List<String> leafToRoot(ProtectedExportCensus census) {
        var children = new TreeMap<String, List<String>>();
        for (String guid : census.deformerGuids()) {
            children.put(guid, new ArrayList<>());
        }
        // Each entry maps a child to its parent, so a child has at most one parent.
        for (var edge : census.deformerParentGuids().entrySet()) {
            children.get(edge.getValue()).add(edge.getKey());
        }
        // Sorting the children, together with the sorted TreeMap keys, makes the order depend only
        // on the GUID values, not on input order.
        for (var value : children.values()) {
            value.sort(String::compareTo);
        }

        // 0 = unvisited, 1 = on the current path, 2 = emitted
        var state = new HashMap<String, Integer>();
        var order = new ArrayList<String>(children.size());
        var starts = new ArrayList<>(children.keySet());

        for (String start : starts) {
            if (state.getOrDefault(start, 0) != 0) {
                continue;
            }
            // Runs an iterative depth-first walk. A node is marked 1 and its expanded frame is
            // pushed beneath its children, so it is emitted only after all of them.
            var pending = new ArrayDeque<Frame>();
            pending.push(new Frame(start, false));
            while (!pending.isEmpty()) {
                var frame = pending.pop();
                int current = state.getOrDefault(frame.guid(), 0);
                if (frame.expanded()) {
                    if (current == 1) {
                        order.add(frame.guid());
                        state.put(frame.guid(), 2);
                    }
                    continue;
                }
                // Meeting a node that is still on the current path means a back edge. For example,
                // with A's parent B and B's parent A, starting at A pushes B, then A again, which
                // is found here.
                if (current == 1) {
                    throw new PlanRejection("protected-export.deformer-cycle");
                }
                if (current == 2) {
                    continue;
                }
                state.put(frame.guid(), 1);
                pending.push(new Frame(frame.guid(), true));
                var stableChildren = children.get(frame.guid());
                // Children are pushed in reverse so the smallest GUID is popped first.
                for (int index = stableChildren.size() - 1; index >= 0; --index) {
                    pending.push(new Frame(stableChildren.get(index), false));
                }
            }
        }

        // The order holds one entry per distinct key, so a census list with a repeated GUID is
        // also rejected under the cycle key.
        if (order.size() != census.deformerGuids().size()) {
            throw new PlanRejection("protected-export.deformer-cycle");
        }
        return order;
    }

    /**
     * Returns 64 lowercase hex characters. A new digest is created per call. SHA-256 is required
     * on every Java platform, so the catch only wraps the checked exception.
     */
    private static String sha256Hex(String guid) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
        return HexFormat.of().formatHex(digest.digest(guid.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * When expanded is true, the node's children have already been pushed, and popping the frame
     * emits the node.
     */
    private record Frame(String guid, boolean expanded) {
    }

    /**
     * Holds the reserved names and ids plus everything handed out so far, and is used for all
     * allocate calls of one plan.
     */
    private static final class Pool {
        private final Set<String> reservedNames;
        private final Set<String> reservedIds;
        private final Set<String> hashes = new LinkedHashSet<>();
        private final Set<String> usedNames = new LinkedHashSet<>();
        private final Set<String> usedIds = new LinkedHashSet<>();

        private Pool(Set<String> reservedNames, Set<String> reservedIds) {
            this.reservedNames = Objects.requireNonNull(reservedNames, "reservedNames");
            this.reservedIds = Objects.requireNonNull(reservedIds, "reservedIds");
        }

        private Map<String, ProtectedExportPlan.Target> allocate(
                List<String> guids, String namePrefix, String idPrefix, int maxPrefix) {
            var planned = new LinkedHashMap<String, ProtectedExportPlan.Target>();
            // The TreeSet drops duplicate GUIDs and fixes the order, so allocations are
            // repeatable. An empty list yields an empty map.
            for (String guid : new TreeSet<>(guids)) {
                String hash = sha256Hex(guid);
                if (!hashes.add(hash)) {
                    throw new PlanRejection("protected-export.obfuscation-hash-collision");
                }
                boolean allocated = false;
                int ceiling = Math.min(hash.length(), maxPrefix);
                // Lengthen the hash prefix until both name and id are free.
                for (int length = INITIAL_HASH_LENGTH; length <= ceiling; ++length) {
                    String suffix = hash.substring(0, length);
                    String name = namePrefix + suffix;
                    String idToken = idPrefix + suffix;
                    // Names and ids share one namespace when checked against the reserved sets. If
                    // "ArtMesh_" plus 16 characters is reserved, the loop tries 17.
                    if (reservedNames.contains(name) || reservedNames.contains(idToken)
                            || reservedIds.contains(name) || reservedIds.contains(idToken)
                            || usedNames.contains(name) || usedIds.contains(idToken)) {
                        continue;
                    }
                    planned.put(guid, new ProtectedExportPlan.Target(name, idToken));
                    usedNames.add(name);
                    usedIds.add(idToken);
                    allocated = true;
                    break;
                }
                if (!allocated) {
                    throw new PlanRejection("protected-export.obfuscation-unallocatable");
                }
            }
            return planned;
        }
    }

    /**
     * An unchecked exception whose message is a key. Only plan catches it, and it turns it into
     * Rejected.
     */
    private static final class PlanRejection extends RuntimeException {
        private PlanRejection(String messageKey) {
            super(messageKey);
        }
    }
}
