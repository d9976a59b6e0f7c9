/*
 * Holds a planner's finished output and can only be built when it is internally consistent. The
 * compact constructor copies every collection into an immutable one and checks that deformer GUIDs
 * are non-blank and listed once. Each target map must have non-blank keys and non-null targets. It
 * then requires the three rewritten families and the pass-through set to be pairwise disjoint, and
 * every Target name and every ID token to be unique across all three families. Each Target
 * validates its own two tokens when built.
 */
package dev.calnolix.sdk.cubism.export;

import dev.calnolix.sdk.CubismEditor;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Complete structural plan for protected export.
 *
 * @param deformerOrderLeafToRoot
 *         every planned deformer exactly once; children precede parents
 * @param artMeshTargets
 *         ArtMesh GUID to target
 * @param physicsSettings
 *         physics-setting GUID to target
 * @param motionSyncSettings
 *         motion-sync-setting GUID to target
 * @param passThroughGuids GUIDs that are kept unchanged
 */
@CubismEditor({"5.1.00", "5.1.01", "5.1.02", "5.1.03", "5.2.00", "5.2.01", "5.2.02", "5.2.03",
        "5.3.00", "5.3.01", "5.3.02", "5.3.03", "5.3.04"})
public record ProtectedExportPlan(
        List<String> deformerOrderLeafToRoot,
        Map<String, Target> artMeshTargets,
        Map<String, Target> physicsSettings,
        Map<String, Target> motionSyncSettings,
        Set<String> passThroughGuids) {
    // Allows letters, digits, underscore and at-sign only; the no-leading-digit rule is applied
    // separately in token.
    private static final Pattern TOKEN_PATTERN = Pattern.compile("[0-9a-zA-Z_@]+");
    private static final int MAX_TOKEN_LENGTH = 63;

    /**
     * Target name and ID token.
     *
     * @param name target name
     * @param idToken target ID token
     */
    @CubismEditor({"5.1.00", "5.1.01", "5.1.02", "5.1.03", "5.2.00", "5.2.01", "5.2.02", "5.2.03",
            "5.3.00", "5.3.01", "5.3.02", "5.3.03", "5.3.04"})
    public record Target(String name, String idToken) {
        // Both values go through token, so a Target named 1Mesh or mesh-1 cannot be constructed.
        public Target {
            name = token(name, "name");
            idToken = token(idToken, "idToken");
        }
    }

    public ProtectedExportPlan {
        deformerOrderLeafToRoot = List.copyOf(Objects.requireNonNull(
                deformerOrderLeafToRoot, "deformerOrderLeafToRoot"));
        for (String guid : deformerOrderLeafToRoot) text(guid, "deformerOrderLeafToRoot");
        // Set.copyOf drops repeats, so a smaller set means some GUID appears twice: [d1, d2, d1]
        // gives a set of 2 against a list of 3.
        if (Set.copyOf(deformerOrderLeafToRoot).size() != deformerOrderLeafToRoot.size()) {
            throw new IllegalArgumentException("deformerOrderLeafToRoot must list every deformer once");
        }
        artMeshTargets = immutableTargets(artMeshTargets, "artMeshTargets");
        physicsSettings = immutableTargets(physicsSettings, "physicsSettings");
        motionSyncSettings = immutableTargets(motionSyncSettings, "motionSyncSettings");
        passThroughGuids = Set.copyOf(Objects.requireNonNull(passThroughGuids, "passThroughGuids"));
        for (String guid : passThroughGuids) text(guid, "passThroughGuids");
        // Checks every pair among the three rewritten families, then each family against
        // pass-through; the last argument only supplies the wording of the error message.
        requireDisjoint(artMeshTargets.keySet(), physicsSettings.keySet(), "an ArtMesh");
        requireDisjoint(artMeshTargets.keySet(), motionSyncSettings.keySet(), "a motion-sync setting");
        requireDisjoint(physicsSettings.keySet(), motionSyncSettings.keySet(), "a physics setting");
        requireDisjoint(artMeshTargets.keySet(), passThroughGuids, "a pass-through object");
        requireDisjoint(physicsSettings.keySet(), passThroughGuids, "a pass-through object");
        requireDisjoint(motionSyncSettings.keySet(), passThroughGuids, "a pass-through object");
        // Names and ID tokens are tracked in separate sets, so one target's name may equal another
        // target's ID token. A repeat within either set throws, for example an ArtMesh and a
        // physics setting both named Mesh.
        Set<String> names = new HashSet<>();
        Set<String> ids = new HashSet<>();
        for (Map<String, Target> family : List.of(artMeshTargets, physicsSettings, motionSyncSettings)) {
            for (Target target : family.values()) {
                if (!names.add(target.name()) || !ids.add(target.idToken())) {
                    throw new IllegalArgumentException("protected-export plan tokens must be unique");
                }
            }
        }
    }

    private static void requireDisjoint(Set<String> left, Set<String> right, String rightLabel) {
        for (String guid : right) {
            if (left.contains(guid)) throw new IllegalArgumentException(
                    "a GUID must not be both rewritten and " + rightLabel);
        }
    }

    // Entries are checked on the caller's map before copying, so a null or blank key or a null
    // target fails with a message naming the map.
    private static Map<String, Target> immutableTargets(Map<String, Target> targets, String name) {
        Objects.requireNonNull(targets, name);
        targets.forEach((guid, target) -> {
            text(guid, name + " key");
            Objects.requireNonNull(target, name + " value");
        });
        return Map.copyOf(targets);
    }

    // Blank is checked first, so charAt(0) always has a character to read. A value passes only if
    // it is at most 63 characters, starts with a non-digit and matches the pattern, so Mesh_01 and
    // @a pass while 1Mesh, mesh-1 and any 64-character name throw.
    private static String token(String value, String name) {
        text(value, name);
        if (value.length() > MAX_TOKEN_LENGTH || Character.isDigit(value.charAt(0))
                || !TOKEN_PATTERN.matcher(value).matches()) {
            throw new IllegalArgumentException(name + " must be a 1-63 character token");
        }
        return value;
    }

    private static String text(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) throw new IllegalArgumentException(name + " must not be blank");
        return value;
    }
}
