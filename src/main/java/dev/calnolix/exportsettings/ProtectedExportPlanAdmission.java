/*
 * Checks a supplied protected-export plan against a census of the model by recomputing what the
 * plan must contain, and throws ProtectedExportRejection at the first difference. verify checks
 * the deformer order, then the pass-through guids, then the art-mesh, physics-setting and
 * motion-sync-setting targets, in that sequence. All three target families are allocated from one
 * shared Pool, which remembers every hash, name and id already given out. Reordering the allocate
 * calls can therefore change which hash prefix length each target receives, and so change the
 * expected plan.
 */
package dev.calnolix.exportsettings;

import dev.calnolix.core.io.Sha256;
import dev.calnolix.sdk.cubism.export.ProtectedExportCensus;
import dev.calnolix.sdk.cubism.export.ProtectedExportPlan;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class ProtectedExportPlanAdmission {
    private static final String ART_MESH_NAME_PREFIX = "ArtMesh_";
    private static final String ART_MESH_ID_PREFIX = "@";
    private static final String PHYSICS_NAME_PREFIX = "Physics_";
    private static final String PHYSICS_ID_PREFIX = "PhysicsId_";
    private static final String MOTION_SYNC_NAME_PREFIX = "MotionSync_";
    private static final String MOTION_SYNC_ID_PREFIX = "MotionSyncId_";
    /**
     * Allocation starts with this many leading hash characters and lengthens only on a clash.
     */
    private static final int INITIAL_HASH_LENGTH = 16;
    private static final int MAX_TARGET_ID_LENGTH = 63;
    /**
     * 63 minus the one-character "@" prefix, so an art-mesh id token is at most 63 characters.
     */
    private static final int MAX_HASH_PREFIX_LENGTH =
            MAX_TARGET_ID_LENGTH - ART_MESH_ID_PREFIX.length();
    /**
     * 63 minus the 13 characters of "MotionSyncId_", which is the longer of the two settings id
     * prefixes, giving 50; physics ids share this cap.
     */
    private static final int MAX_SETTINGS_HASH_PREFIX_LENGTH =
            MAX_TARGET_ID_LENGTH - MOTION_SYNC_ID_PREFIX.length();

    private ProtectedExportPlanAdmission() {
    }

    static void verify(ProtectedExportPlan plan, ProtectedExportCensus census) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(census, "census");
        // Deformer order is checked before any target allocation, so a bad order is reported even
        // if targets also differ.
        verifyDeformerOrder(plan.deformerOrderLeafToRoot(), census);
        if (!census.passThroughGuids().equals(plan.passThroughGuids())) {
            throw new ProtectedExportRejection("protected-export.plan-pass-through-guids");
        }
        Pool pool = new Pool(census.reservedSourceNames(), census.reservedSourceIds());
        requireFamily(plan.artMeshTargets(), pool.allocate(
                census.artMeshGuids(),
                ART_MESH_NAME_PREFIX,
                ART_MESH_ID_PREFIX,
                MAX_HASH_PREFIX_LENGTH
        ));
        requireFamily(plan.physicsSettings(), pool.allocate(
                census.physicsSettingGuids(),
                PHYSICS_NAME_PREFIX,
                PHYSICS_ID_PREFIX,
                MAX_SETTINGS_HASH_PREFIX_LENGTH
        ));
        requireFamily(plan.motionSyncSettings(), pool.allocate(
                census.motionSyncSettingGuids(),
                MOTION_SYNC_NAME_PREFIX,
                MOTION_SYNC_ID_PREFIX,
                MAX_SETTINGS_HASH_PREFIX_LENGTH
        ));
    }

    private static void verifyDeformerOrder(List<String> order, ProtectedExportCensus census) {
        // Duplicate census guids collapse here, so the size check below compares against distinct
        // deformers.
        Set<String> censused = Set.copyOf(census.deformerGuids());
        Set<String> seen = new LinkedHashSet<>();
        for (String guid : order) {
            // Rejects a guid the census does not know, or any guid listed twice.
            if (!censused.contains(guid) || !seen.add(guid)) {
                throw new ProtectedExportRejection("protected-export.plan-deformer-order");
            }
        }
        // With no unknowns or repeats, a size mismatch means some censused deformer is missing
        // from the order.
        if (seen.size() != censused.size()) {
            throw new ProtectedExportRejection("protected-export.plan-deformer-order");
        }
        Map<String, Integer> position = new LinkedHashMap<>();
        for (int index = 0; index < order.size(); index++) {
            position.put(order.get(index), index);
        }
        // Every child must come before its parent in the leaf-to-root order.
        for (Map.Entry<String, String> edge : census.deformerParentGuids().entrySet()) {
            // For example, with order [a, b] and a's parent b, positions 0 and 1 pass; order [b,
            // a] fails.
            if (position.get(edge.getKey()) >= position.get(edge.getValue())) {
                throw new ProtectedExportRejection("protected-export.deformer-cycle");
            }
        }
    }

    private static void requireFamily(
            Map<String, ProtectedExportPlan.Target> planned,
            Map<String, ProtectedExportPlan.Target> canonical
    ) {
        // A different set of guids is reported separately from a same-keyed map whose name or id
        // tokens differ.
        if (!planned.keySet().equals(canonical.keySet())) {
            throw new ProtectedExportRejection("protected-export.plan-obfuscation-identities");
        }
        if (!planned.equals(canonical)) {
            throw new ProtectedExportRejection("protected-export.obfuscation-token-mismatch");
        }
    }

    private static final class Pool {
        private final Set<String> reservedNames;
        private final Set<String> reservedIds;
        /**
         * Hashes are shared across families, so a guid appearing in two families is rejected as a
         * collision.
         */
        private final Set<String> hashes = new LinkedHashSet<>();
        private final Set<String> usedNames = new LinkedHashSet<>();
        private final Set<String> usedIds = new LinkedHashSet<>();

        private Pool(Set<String> reservedNames, Set<String> reservedIds) {
            this.reservedNames = Objects.requireNonNull(reservedNames, "reservedNames");
            this.reservedIds = Objects.requireNonNull(reservedIds, "reservedIds");
        }

        private Map<String, ProtectedExportPlan.Target> allocate(
                List<String> guids,
                String namePrefix,
                String idPrefix,
                int maxPrefix
        ) {
            Map<String, ProtectedExportPlan.Target> planned = new LinkedHashMap<>();
            for (String guid : guids) {
                // The hash depends only on the guid's UTF-8 bytes, so the same guid always yields
                // the same candidates.
                String hash = Sha256.hex(guid.getBytes(StandardCharsets.UTF_8));
                if (!hashes.add(hash)) {
                    throw new ProtectedExportRejection("protected-export.obfuscation-hash-collision");
                }
                boolean allocated = false;
                // If the ceiling is below 16, the loop never runs and the guid is reported
                // unallocatable.
                int ceiling = Math.min(hash.length(), maxPrefix);
                // Lengthen the hash prefix until the name and id clash with nothing reserved or used.
                for (int length = INITIAL_HASH_LENGTH; length <= ceiling; length++) {
                    String suffix = hash.substring(0, length);
                    String name = namePrefix + suffix;
                    String idToken = idPrefix + suffix;
                    // A candidate is skipped if either token matches any reserved source name or
                    // id, or an earlier name or id. For example, if "ArtMesh_" plus 16 characters
                    // is reserved, 17 characters are tried next.
                    if (reservedNames.contains(name)
                            || reservedNames.contains(idToken)
                            || reservedIds.contains(name)
                            || reservedIds.contains(idToken)
                            || usedNames.contains(name)
                            || usedIds.contains(idToken)) {
                        continue;
                    }
                    // Recording the winning pair makes later guids in every family avoid it.
                    planned.put(guid, new ProtectedExportPlan.Target(name, idToken));
                    usedNames.add(name);
                    usedIds.add(idToken);
                    allocated = true;
                    break;
                }
                if (!allocated) {
                    throw new ProtectedExportRejection("protected-export.obfuscation-unallocatable");
                }
            }
            return planned;
        }
    }
}
