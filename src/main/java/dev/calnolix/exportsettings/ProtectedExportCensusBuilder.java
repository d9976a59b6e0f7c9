/*
 * Builds a census of a model's identities for protected export by querying a host-operations
 * object, and rejects the model with a message key whenever a list is missing or holds null, or a
 * required identity is blank or duplicated. The build method first takes the deformer census. It
 * then checks the art meshes and walks every object to gather ids, names and pass-through GUIDs.
 * Parameters, physics settings and motion-sync settings follow, and all of them feed the same id
 * and name sets. Tree collections keep GUID lists in sorted order before immutable copies are
 * handed to ProtectedExportCensus.
 */
package dev.calnolix.exportsettings;

import dev.calnolix.sdk.cubism.export.ProtectedExportCensus;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

final class ProtectedExportCensusBuilder {

    private ProtectedExportCensusBuilder() {
    }

    /**
     * The compact constructor swaps both arguments for unmodifiable copies, failing fast on a null
     * list, a null map or any null element inside them.
     */
    record DeformerCensus(List<String> guids, Map<String, String> parentGuids) {

        DeformerCensus {
            guids = List.copyOf(Objects.requireNonNull(guids, "guids"));
            parentGuids = Map.copyOf(Objects.requireNonNull(parentGuids, "parentGuids"));
        }
    }

    static ProtectedExportCensus build(ProtectedExportHostOperations host, Object modelSource) {
        Objects.requireNonNull(host, "host");
        Objects.requireNonNull(modelSource, "modelSource");
        // The deformer census runs first, so a deformer problem is reported before any art-mesh or
        // object check runs.
        var deformers = deformerCensus(host, modelSource);
        var artGuids = new TreeSet<String>();
        // Every entry returned as an art mesh must also pass isArtMeshSource, or the census is
        // treated as ambiguous.
        for (var mesh : requireList(host.allArtMeshes(modelSource),
                "protected-export.obfuscation-census-ambiguous")) {
            if (!host.isArtMeshSource(mesh)) {
                throw new ProtectedExportRejection("protected-export.obfuscation-census-ambiguous");
            }
            var guid = requireText(
                    host.objectGuid(mesh),
                    "protected-export.obfuscation-guid-missing");
            if (!artGuids.add(guid)) {
                throw new ProtectedExportRejection("protected-export.obfuscation-guid-duplicate");
            }
            // A mesh with a valid, unique GUID is still rejected if either its local name or its
            // drawable id is null or whitespace-only.
            if (blank(host.objectLocalName(mesh)) || blank(host.drawableIdString(mesh))) {
                throw new ProtectedExportRejection("protected-export.obfuscation-identity-missing");
            }
        }
        var names = new TreeSet<String>();
        var ids = new TreeSet<String>();
        var nonMovableAddressableGuids = new TreeSet<String>();
        for (var object : requireList(host.allObjects(modelSource),
                "protected-export.obfuscation-census-ambiguous")) {
            if (object == null
                    || !host.isControllableSource(object)) {
                continue;
            }
            // Controllable objects that are neither deformers, art meshes nor parts pass through unchanged.
            if (!host.isWarpDeformer(object)
                    && !host.isRotationDeformer(object)
                    && !host.isArtMeshSource(object)
                    && !host.isPartSource(object)) {
                // These objects are recorded by GUID so the census knows they are addressable but
                // not moved, and a blank GUID here rejects the whole model.
                var guid = requireText(host.objectGuid(object),
                        "protected-export.obfuscation-pass-through-identity-missing");
                nonMovableAddressableGuids.add(guid);
            }
            // Unlike the art-mesh pass, a null id or name is skipped silently here, while a blank
            // non-null string is still added.
            var identifier = host.objectIdString(object);
            if (identifier != null) {
                ids.add(identifier);
            }
            // An art mesh adds both its object id and its drawable id to the shared id set, so
            // equal strings collapse into one entry.
            if (host.isArtMeshSource(object)) {
                var drawableIdentifier = host.drawableIdString(object);
                if (drawableIdentifier != null) {
                    ids.add(drawableIdentifier);
                }
            }
            var name = host.objectLocalName(object);
            if (name != null) {
                names.add(name);
            }
        }

        // Parameters only enlarge the id and name sets, and no GUID or uniqueness check applies to
        // them.
        for (var parameter : requireList(host.allParameters(modelSource),
                "protected-export.obfuscation-census-ambiguous")) {
            var identifier = host.parameterSourceIdString(parameter);
            if (identifier != null) {
                ids.add(identifier);
            }
            var name = host.parameterSourceName(parameter);
            if (name != null) {
                names.add(name);
            }
        }

        // The ids and names sets are filled in place by each settings call, which is why the
        // immutable copies are taken only afterwards.
        var physicsOptions = settings(
                host,
                host.allPhysicsSettings(modelSource),
                ids,
                names,
                "physics");
        var motionSync = settings(
                host,
                host.allMotionSyncSettings(modelSource),
                ids,
                names,
                "motion-sync");

        // The GUID lists keep the sorted order of their tree sets, while the Set.copyOf results
        // have no defined iteration order.
        return new ProtectedExportCensus(
                deformers.guids(),
                deformers.parentGuids(),
                List.copyOf(artGuids),
                List.copyOf(physicsOptions),
                List.copyOf(motionSync),
                Set.copyOf(nonMovableAddressableGuids),
                Set.copyOf(names),
                Set.copyOf(ids));
    }

    static DeformerCensus deformerCensus(ProtectedExportHostOperations host, Object modelSource) {
        Objects.requireNonNull(host, "host");
        Objects.requireNonNull(modelSource, "modelSource");
        var deformers = requireList(host.allDeformers(modelSource),
                "protected-export.deformer-census-unavailable");
        var byGuid = new TreeMap<String, Object>();
        for (var deformer : deformers) {
            // Only warp and rotation deformers are accepted, and any other kind rejects the model.
            if (!host.isWarpDeformer(deformer) && !host.isRotationDeformer(deformer)) {
                throw new ProtectedExportRejection("protected-export.unsupported-deformer-family");
            }
            var guid = requireText(
                    host.deformerGuid(deformer),
                    "protected-export.deformer-guid-missing");
            // putIfAbsent returns the earlier deformer when the GUID is already present, which
            // marks a duplicate.
            if (byGuid.putIfAbsent(guid, deformer) != null) {
                throw new ProtectedExportRejection("protected-export.deformer-guid-duplicate");
            }
        }
        var parents = new TreeMap<String, String>();
        for (var entry : byGuid.entrySet()) {
            var target = host.deformerTargetGuid(entry.getValue());
            // A target that is null, blank or not a deformer GUID in this census leaves the entry
            // with no parent. For example, if A targets B and B is known, parents becomes {A=B}.
            if (target == null || target.isBlank() || !byGuid.containsKey(target)) {
                continue;
            }
            // Only a deformer that names itself as its parent is rejected at this step.
            if (target.equals(entry.getKey())) {
                throw new ProtectedExportRejection("protected-export.deformer-parent-self");
            }
            parents.put(entry.getKey(), target);
        }
        return new DeformerCensus(List.copyOf(byGuid.keySet()), parents);
    }

    /**
     * The family is appended to the key for a missing list, giving for example
     * "protected-export.unpinnable-settings:physics". Each call starts a fresh GUID set, so
     * duplicates are caught only within one family.
     */
    private static Set<String> settings(
            ProtectedExportHostOperations host,
            List<?> settings,
            Set<String> ids,
            Set<String> names,
            String family) {
        var guids = new TreeSet<String>();
        for (var setting : requireList(settings,
                "protected-export.unpinnable-settings:" + family)) {
            var guid = requireText(
                    host.settingsGuid(setting),
                    "protected-export.obfuscation-guid-missing");
            if (!guids.add(guid)) {
                throw new ProtectedExportRejection("protected-export.obfuscation-guid-duplicate");
            }
            var identifier = host.settingsIdString(setting);
            var name = host.settingsName(setting);
            if (blank(identifier) || blank(name)) {
                throw new ProtectedExportRejection("protected-export.obfuscation-identity-missing");
            }
            ids.add(identifier);
            names.add(name);
        }
        return guids;
    }

    private static List<?> requireList(List<?> values, String messageKey) {
        if (values == null
                || values.stream().anyMatch(java.util.Objects::isNull)) {
            throw new ProtectedExportRejection(messageKey);
        }
        // The copy is iterated instead of the host's list, so later changes to that list cannot
        // affect the census.
        return List.copyOf(values);
    }

    private static String requireText(String value, String messageKey) {
        if (blank(value)) {
            throw new ProtectedExportRejection(messageKey);
        }
        return value;
    }

    private static boolean blank(String value) {
        // A whitespace-only string counts as blank, the same as null.
        return value == null || value.isBlank();
    }
}
