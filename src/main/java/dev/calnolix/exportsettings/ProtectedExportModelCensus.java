/*
 * Builds an identity snapshot of a model and checks, after mutation, that only the planned changes
 * happened. censusModel first pins every object by guid and id through the host operations. It
 * rejects with aggregated family counts when any object cannot be pinned, or when guids repeat. It
 * then gathers parts, parameters with their keyform key union, ArtMeshes, pass-through objects,
 * SDK settings and embedded content into an immutable ModelCensus. Helper methods turn a census
 * and a ProtectedExportPlan into staging expectations and id sets. verifyPostMutationCensus
 * compares the before and after censuses against the plan and throws SessionRejection at the first
 * drift.
 */
package dev.calnolix.exportsettings;

import dev.calnolix.sdk.cubism.export.ProtectedExportPlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds no state besides the host, so one instance can take any number of censuses. Every model
 * read goes through the host.
 */
final class ProtectedExportModelCensus {

    /**
     * Fixed failure key for every rejection raised by plan-based expectation building and
     * post-mutation verification; censusModel uses the caller's key instead.
     */
    private static final String OBFUSCATE_FAILED_KEY = "protected-export.obfuscation-failed";

    private final ProtectedExportHostOperations host;

    ProtectedExportModelCensus(ProtectedExportHostOperations host) {
        // A null host fails here, at construction, rather than on the first census call.
        this.host = Objects.requireNonNull(host, "host");
    }

    /** Preserved identity of a hierarchy Part. */
    record PartIdentity(
            String id,
            String name,
            List<String> childGuids,
            String targetDeformerGuid,
            List<String> referenceGuids,
            List<String> flags) {
    }

    /** Preserved identity of a parameter: range, repeat, and union of keyform keys. */
    record ParameterIdentity(
            float min, float max, float defaultValue,
            Boolean repeat, List<Float> keys) {
    }

    /** Preserved identity of an ArtMesh: name, drawable id, references and flags. */
    record ArtMeshIdentity(
            String name, String drawableId,
            List<String> referenceGuids, List<String> flags) {
    }

    /**
     * Preserved pass-through structure (any pinned object that is not a deformer, ArtMesh
     * or Part, such as glue), with target and logical references.
     */
    record PassThroughIdentity(
            String family, String id, String name,
            String targetDeformerGuid,
            List<String> referenceGuids, List<String> flags) {
    }

    /** Preserved SDK Settings identity: the ordered property/value signature, id, and name. */
    record SettingsIdentity(String id, String name, List<String> signature) {
    }

    /**
     * The complete per-model identity snapshot for before/after verification. Unpinnable
     * structure (an object without a readable guid and id) means the snapshot cannot be
     * built: the operation fails closed.
     */
    record ModelCensus(
            Map<String, PartIdentity> parts,
            Map<String, ParameterIdentity> parameters,
            Map<String, ArtMeshIdentity> artMeshes,
            Map<String, PassThroughIdentity> passThrough,
            /** PhysicsSettings identity signature keyed by GUID. */
            Map<String, SettingsIdentity> physicsSettings,
            /** MotionSync setting identity signature keyed by GUID. */
            Map<String, SettingsIdentity> motionSyncSettings,
            /** Physics settings-set identity signature. */
            List<String> physicsSetSignature,
            /** Embedded content families per object GUID. */
            Map<String, List<String>> embeddedContent,
            /** Sorted model feature flags. */
            List<String> featureFlags) {
    }

    /** Resolves an object's family name; unreadable or blank families become "unknown". */
    private String censusFamilyToken(Object object) {
        // A null entry gets the token "null", kept apart from "unknown" so unpinnable counts show
        // nulls separately.
        if (object == null) {
            return "null";
        }
        String family;
        try {
            family = host.censusFamily(object);
        } catch (RuntimeException ignored) {
            family = "unknown";
        }
        return (family == null || family.isBlank()) ? "unknown" : family;
    }

    /**
     * Builds the full identity census. Every object must be pinnable by a readable guid and id.
     *
     * @throws SessionRejection (unpinnable; aggregated family counts only) when any
     *     object cannot be pinned, or when a guid occurs more than once.
     */
    ModelCensus censusModel(Object modelSource, String failureKey) {
        // The root part is compared by reference further down so that it is left out of the part
        // census.
        Object root = host.rootPart(modelSource);
        List<?> objects = host.allObjects(modelSource);
        // Pre-scan: every object that cannot be pinned by guid and id is counted by family.
        Map<String, Integer> unpinnable = new TreeMap<>();
        // Insertion-ordered sets record guids already seen and guids seen twice. A guid that
        // repeats three times is still listed once.
        Set<String> seenGuids = new LinkedHashSet<>();
        Set<String> duplicateGuids = new LinkedHashSet<>();
        // Keyed by object reference, not equals, so two distinct host objects that compare equal
        // still keep their own guid. Later passes reuse this map instead of re-reading guids.
        Map<Object, String> guidOf = new IdentityHashMap<>();
        for (Object object : objects) {
            String family = censusFamilyToken(object);
            // An object is a pinning candidate only when it is non-null and is a deformer, ArtMesh
            // or Part, or has family glue, art-path or alias. Anything else falls straight into
            // the unpinnable counts.
            boolean pinnableFamily = object != null
                    && (host.isWarpDeformer(object)
                    || host.isRotationDeformer(object)
                    || host.isArtMeshSource(object)
                    || host.isPartSource(object)
                    || "glue".equals(family)
                    || "art-path".equals(family)
                    || "alias".equals(family));
            String guid = null;
            // A candidate that the host does not report as controllable is also counted as
            // unpinnable.
            if (pinnableFamily && host.isControllableSource(object)) {
                try {
                    guid = host.objectGuid(object);
                    String id = host.objectIdString(object);
                    // A pinnable object missing its guid/id pins as unpinnable
                    // (the family contract requires readable guid + id).
                    if (guid == null || guid.isBlank() || id == null || id.isBlank()) {
                        guid = null;
                    }
                } catch (RuntimeException unreadable) {
                    guid = null;
                }
            }
            if (guid == null) {
                // Counts are capped at twelve distinct family keys. Once twelve exist, a family
                // not already present is added under "other". The "other" key itself makes a
                // thirteenth key, and every later new family also folds into it.
                String key = (unpinnable.size() >= 12 && !unpinnable.containsKey(family))
                        ? "other" : family;
                unpinnable.merge(key, 1, Integer::sum);
                continue;
            }
            guidOf.put(object, guid);
            if (!seenGuids.add(guid)) {
                duplicateGuids.add(guid);
            }
        }
        // Unpinnable structure is reported before duplicate guids, so a model with both problems
        // fails with the unpinnable detail only.
        if (!unpinnable.isEmpty()) {
            StringBuilder detail = new StringBuilder("protected-export.unpinnable-structure:");
            for (Map.Entry<String, Integer> entry : unpinnable.entrySet()) {
                detail.append(entry.getKey()).append('=').append(entry.getValue()).append(',');
            }
            // Drops the trailing comma, which always exists here because the map is non-empty. For
            // example, glue=2 and alias=1 give
            // "protected-export.unpinnable-structure:alias=1,glue=2", ordered by the TreeMap.
            detail.setLength(detail.length() - 1);
            throw new SessionRejection(failureKey, detail.toString());
        }
        if (!duplicateGuids.isEmpty()) {
            // The duplicates are copied into a TreeSet so the message lists them in sorted order,
            // independent of scan order.
            throw new SessionRejection(failureKey,
                    "protected-export.duplicate-guid:" + String.join(",", new TreeSet<>(duplicateGuids)));
        }

        Map<String, PartIdentity> parts = new LinkedHashMap<>();
        for (Object part : host.allParts(modelSource)) {
            // Null entries and the root part itself (matched by reference) are not censused.
            if (part == null || part == root) {
                continue;
            }
            if (!host.isPartSource(part)) {
                // Every element of allParts must also be a Part source; anything else fails with
                // the caller's key and no detail.
                throw new SessionRejection(failureKey);
            }
            // The pre-scan guid is preferred. The host fallback argument is evaluated on every
            // call, whether or not the map has the part.
            String guid = guidOf.getOrDefault(part, host.objectGuid(part));
            String id = host.objectIdString(part);
            if (guid == null || guid.isBlank() || id == null || id.isBlank()) {
                throw new SessionRejection(failureKey);
            }
            // put returns the earlier value when a guid repeats, so a second part with the same
            // guid is rejected.
            if (parts.put(
                    guid,
                    new PartIdentity(
                            id,
                            host.objectLocalName(part),
                            List.copyOf(host.partChildGuids(part)),
                            host.sourceTargetDeformerGuid(part),
                            host.passThroughReferenceGuids(part),
                            host.passThroughFlagSignature(part)))
                    != null) {
                throw new SessionRejection(failureKey);
            }
        }

        // Per-parameter key union over all keyform bindings of all objects.
        Map<String, TreeSet<Float>> keyUnion = new LinkedHashMap<>();
        for (Object object : objects) {
            for (Object binding : host.keyformBindings(object)) {
                String parameterId = host.keyformBindingParameterId(binding);
                if (parameterId == null || parameterId.isBlank()) {
                    continue;
                }
                keyUnion.computeIfAbsent(parameterId, parameterKey -> new TreeSet<>())
                        .addAll(host.keyformBindingKeys(binding));
            }
        }
        Map<String, ParameterIdentity> parameters = new LinkedHashMap<>();
        for (Object parameter : host.allParameters(modelSource)) {
            String id = host.parameterSourceIdString(parameter);
            Float min = host.parameterSourceMinValue(parameter);
            Float max = host.parameterSourceMaxValue(parameter);
            Float def = host.parameterSourceDefaultValue(parameter);
            if (id == null || id.isBlank() || min == null || max == null || def == null) {
                throw new SessionRejection(failureKey);
            }
            // A parameter that no binding mentions gets an empty key list rather than null.
            TreeSet<Float> keys = keyUnion.get(id);
            ParameterIdentity identity = new ParameterIdentity(
                    min, max, def,
                    host.parameterSourceRepeat(parameter),
                    keys == null ? List.of() : List.copyOf(keys));
            ParameterIdentity prior = parameters.put(id, identity);
            // The same parameter id may appear more than once, but only if every repetition has an
            // equal identity. A repeat with a different range or key list rejects.
            if (prior != null && !prior.equals(identity)) {
                throw new SessionRejection(failureKey);
            }
        }

        Map<String, ArtMeshIdentity> artMeshes = new LinkedHashMap<>();
        for (Object mesh : host.allArtMeshes(modelSource)) {
            String guid = host.objectGuid(mesh);
            String drawableId = host.drawableIdString(mesh);
            // Only a null drawable id rejects; a blank one is recorded as is. ArtMeshes come from
            // allArtMeshes, not from the pinned pre-scan map.
            if (guid == null || guid.isBlank() || drawableId == null) {
                throw new SessionRejection(failureKey);
            }
            if (artMeshes.put(guid, new ArtMeshIdentity(
                    host.objectLocalName(mesh),
                    drawableId,
                    host.passThroughReferenceGuids(mesh),
                    host.passThroughFlagSignature(mesh))) != null) {
                throw new SessionRejection(failureKey);
            }
        }

        // This pass runs after the ArtMesh census on purpose, because the glue check below looks
        // targets up in artMeshes.
        Map<String, PassThroughIdentity> passThrough = new LinkedHashMap<>();
        Map<String, List<String>> embedded = new LinkedHashMap<>();
        for (Object object : objects) {
            // Objects not pinned in the pre-scan have no guid here and are skipped. After a
            // successful pre-scan, only nulls fit that case.
            String guid = guidOf.get(object);
            if (guid == null) {
                continue;
            }
            // Embedded content families are recorded for every pinned object, structural or not.
            embedded.put(guid, List.copyOf(host.embeddedContentFamilies(object)));
            // Pass-through therefore means a pinned object that is none of the four structural
            // kinds. In practice that is the glue, art-path and alias families admitted by the
            // pre-scan.
            boolean structural = host.isWarpDeformer(object)
                    || host.isRotationDeformer(object)
                    || host.isArtMeshSource(object)
                    || host.isPartSource(object);
            if (!structural) {
                // The host list is copied before it is wrapped as unmodifiable, so later changes
                // to the host's list do not reach the census.
                List<String> references = new ArrayList<>(host.passThroughReferenceGuids(object));
                // Every glue reference must point at a censused ArtMesh.
                if ("glue".equals(censusFamilyToken(object))) {
                    for (String targetGuid : references) {
                        if (targetGuid == null || !artMeshes.containsKey(targetGuid)) {
                            throw new SessionRejection(failureKey, "glue-reference-drift");
                        }
                    }
                }
                passThrough.put(guid, new PassThroughIdentity(
                        censusFamilyToken(object),
                        host.objectIdString(object),
                        host.objectLocalName(object),
                        host.sourceTargetDeformerGuid(object),
                        Collections.unmodifiableList(references),
                        host.passThroughFlagSignature(object)));
            }
        }
        // Both settings families share one helper. A failure in either stops the census before the
        // physics set is read.
        Map<String, SettingsIdentity> physicsSettings =
                settingsCensus(modelSource, host.allPhysicsSettings(modelSource), failureKey);
        Map<String, SettingsIdentity> motionSyncSettings =
                settingsCensus(modelSource, host.allMotionSyncSettings(modelSource), failureKey);
        List<String> physicsSet = host.physicsSettingsSetSignature(modelSource);
        // Only a null physics-set signature is unpinnable; an empty list is a valid signature.
        if (physicsSet == null) {
            throw new SessionRejection(failureKey, "protected-export.unpinnable-settings:set");
        }
        List<String> featureFlags = new ArrayList<>(host.modelFeatureFlags(modelSource));
        // Sorting makes the flag list independent of the order in which the host reports flags.
        Collections.sort(featureFlags);
        // Map.copyOf and List.copyOf give unmodifiable copies whose map iteration order is
        // unspecified. The two settings maps, built by settingsCensus, keep their insertion order
        // instead.
        return new ModelCensus(
                Map.copyOf(parts),
                Map.copyOf(parameters),
                Map.copyOf(artMeshes),
                Map.copyOf(passThrough),
                physicsSettings,
                motionSyncSettings,
                List.copyOf(physicsSet),
                Map.copyOf(embedded),
                List.copyOf(featureFlags));
    }

    private Map<String, SettingsIdentity> settingsCensus(
            Object modelSource, List<?> settings, String failureKey) {
        Map<String, SettingsIdentity> pinned = new LinkedHashMap<>();
        for (Object setting : settings) {
            // The guid, id and signature are all read before any check, so a failing host read
            // throws its own exception rather than a SessionRejection.
            String guid = host.settingsGuid(setting);
            String id = host.settingsIdString(setting);
            // A setting without a readable guid, id or signature fails as
            // unpinnable-settings (family only).
            List<String> signature = host.settingsSignature(modelSource, setting);
            // The rejection names only the settings family token, such as
            // "protected-export.unpinnable-settings:physics", and never the offending guid or id.
            if (guid == null || guid.isBlank() || id == null || id.isBlank() || signature == null) {
                throw new SessionRejection(failureKey,
                        "protected-export.unpinnable-settings:" + settingsFamilyToken(setting));
            }
            // A second setting with the same guid rejects. The detail reads duplicate-guid, not a
            // family token.
            if (pinned.put(guid, new SettingsIdentity(
                    id, host.settingsName(setting), List.copyOf(signature))) != null) {
                throw new SessionRejection(failureKey,
                        "protected-export.unpinnable-settings:duplicate-guid");
            }
        }
        // An unmodifiable view over a fresh LinkedHashMap keeps the host's setting order.
        // physicsExpectations relies on that order when building its list.
        return Collections.unmodifiableMap(new LinkedHashMap<>(pinned));
    }

    private String settingsFamilyToken(Object setting) {
        // Physics is checked before motion-sync, so an object that satisfies both predicates is
        // reported as physics.
        if (host.isPhysicsSettingsSource(setting)) {
            return "physics";
        }
        if (host.isMotionSyncSettingSource(setting)) {
            return "motion-sync";
        }
        return "unknown";
    }

    /** Per-plan parameter expectations derived from a preserved census. */
    Map<String, ProtectedExportStaging.ParameterExpectation> parameterExpectations(
            ModelCensus census) {
        // One expectation per censused parameter, keyed and identified by the parameter id,
        // carrying the preserved range, default, repeat and key union.
        Map<String, ProtectedExportStaging.ParameterExpectation> expectations = new LinkedHashMap<>();
        for (Map.Entry<String, ParameterIdentity> entry : census.parameters().entrySet()) {
            ParameterIdentity identity = entry.getValue();
            expectations.put(entry.getKey(), new ProtectedExportStaging.ParameterExpectation(
                    entry.getKey(),
                    identity.min(), identity.max(), identity.defaultValue(),
                    identity.repeat(), identity.keys()));
        }
        return Map.copyOf(expectations);
    }

    /** The preserved Part id set. */
    Set<String> partIdSet(ModelCensus census) {
        // Ids come from the part identities, not the guid keys. Two parts sharing an id collapse
        // into one entry.
        Set<String> ids = new LinkedHashSet<>();
        for (PartIdentity part : census.parts().values()) {
            ids.add(part.id());
        }
        return Set.copyOf(ids);
    }

    /** The preserved glue id set. */
    Set<String> glueIdSet(ModelCensus census) {
        Set<String> ids = new LinkedHashSet<>();
        // Only pass-through members whose family token is exactly "glue" are included. Art-path
        // and alias members are not.
        for (PassThroughIdentity member : census.passThrough().values()) {
            if ("glue".equals(member.family())) {
                ids.add(member.id());
            }
        }
        return Set.copyOf(ids);
    }

    /** Per-plan physics-setting expectations derived from a preserved census. */
    List<ProtectedExportStaging.PhysicsSettingExpectation> physicsExpectations(
            ModelCensus census, ProtectedExportPlan plan) {
        // Expectations follow the census physics-settings order. Each one pairs the plan's id
        // token and name with the preserved signature.
        List<ProtectedExportStaging.PhysicsSettingExpectation> expectations = new ArrayList<>();
        for (Map.Entry<String, SettingsIdentity> entry : census.physicsSettings().entrySet()) {
            // Plan targets are looked up by settings guid, the same key used in the census map.
            ProtectedExportPlan.Target target = plan.physicsSettings().get(entry.getKey());
            if (target == null) {
                // A preserved Settings entity must have been planned; a plan lacking it
                // is a settings identity drift.
                throw new SessionRejection(OBFUSCATE_FAILED_KEY, "settings-identity-drift");
            }
            expectations.add(new ProtectedExportStaging.PhysicsSettingExpectation(
                    target.idToken(), target.name(), entry.getValue().signature()));
        }
        return List.copyOf(expectations);
    }

    /**
     * Post-mutation verification against the pre-mutation census. Any drift fails
     * closed with a family-only reason. ArtMeshes may lose embedded content families;
     * other objects must keep theirs unchanged.
     */
    void verifyPostMutationCensus(ModelCensus before, ModelCensus after, ProtectedExportPlan plan) {
        // Checks run in a fixed order: parameters, parts, ArtMeshes, pass-through, settings,
        // physics set, then embedded content. The first drift found decides the reason.
        if (before == null) {
            // Defensive: the snapshot must exist before mutation; failures are generic.
            throw new SessionRejection(OBFUSCATE_FAILED_KEY);
        }
        // Parameters: range, default and repeat must be unchanged.
        if (!before.parameters().keySet().equals(after.parameters().keySet())) {
            throw new SessionRejection(OBFUSCATE_FAILED_KEY, "parameter-identity-drift");
        }
        for (Map.Entry<String, ParameterIdentity> entry : before.parameters().entrySet()) {
            ParameterIdentity prior = entry.getValue();
            // current is never null here, because the key sets were required to be equal just
            // above.
            ParameterIdentity current = after.parameters().get(entry.getKey());
            // Float.compare treats NaN as equal to NaN but 0.0 and -0.0 as different. So a default
            // moving from 0.0 to -0.0 counts as drift.
            if (Float.compare(prior.min(), current.min()) != 0
                    || Float.compare(prior.max(), current.max()) != 0
                    || Float.compare(prior.defaultValue(), current.defaultValue()) != 0
                    || !Objects.equals(prior.repeat(), current.repeat())) {
                throw new SessionRejection(OBFUSCATE_FAILED_KEY, "parameter-identity-drift");
            }
        }

        // Parts: the expected child list excludes exactly the planned (flattened)
        // deformer GUIDs; any other child drift fails closed.
        if (!before.parts().keySet().equals(after.parts().keySet())) {
            throw new SessionRejection(OBFUSCATE_FAILED_KEY, "part-identity-drift");
        }
        // The planned deformer guids form the set of objects allowed to vanish from part child
        // lists and from the embedded-content check.
        Set<String> flattened = new LinkedHashSet<>(plan.deformerOrderLeafToRoot());
        for (Map.Entry<String, PartIdentity> entry : before.parts().entrySet()) {
            PartIdentity prior = entry.getValue();
            PartIdentity current = after.parts().get(entry.getKey());
            if (!prior.id().equals(current.id())
                    || !Objects.equals(prior.name(), current.name())) {
                throw new SessionRejection(OBFUSCATE_FAILED_KEY, "part-identity-drift");
            }
            // Child order is compared, not just membership. For example, prior [A, D1, B] with D1
            // flattened expects exactly [A, B]; [B, A] fails.
            List<String> expectedChildren = new ArrayList<>(prior.childGuids());
            expectedChildren.removeAll(flattened);
            if (!expectedChildren.equals(current.childGuids())) {
                throw new SessionRejection(OBFUSCATE_FAILED_KEY, "part-hierarchy-drift");
            }
            // A cleared parent is accepted; any other parent change fails.
            if (!Objects.equals(prior.targetDeformerGuid(), current.targetDeformerGuid())
                    && current.targetDeformerGuid() != null) {
                throw new SessionRejection(OBFUSCATE_FAILED_KEY, "part-parent-drift");
            }
            if (!prior.referenceGuids().equals(current.referenceGuids())
                    || !prior.flags().equals(current.flags())) {
                throw new SessionRejection(OBFUSCATE_FAILED_KEY, "part-reference-drift");
            }
        }

        // ArtMeshes: the GUID set is unchanged and every mesh carries its planned
        // name and drawable id.
        if (!before.artMeshes().keySet().equals(after.artMeshes().keySet())) {
            throw new SessionRejection(OBFUSCATE_FAILED_KEY, "artmesh-identity-drift");
        }
        // Mesh names and drawable ids are checked against the plan, not the prior census. Every
        // after mesh needs a plan target, or the check rejects.
        for (Map.Entry<String, ArtMeshIdentity> entry : after.artMeshes().entrySet()) {
            ProtectedExportPlan.Target target = plan.artMeshTargets().get(entry.getKey());
            ArtMeshIdentity current = entry.getValue();
            if (target == null
                    || !target.name().equals(current.name())
                    || !target.idToken().equals(current.drawableId())) {
                throw new SessionRejection(OBFUSCATE_FAILED_KEY, "artmesh-identity-drift");
            }
            // References and flags must equal the pre-mutation values.
            ArtMeshIdentity prior = before.artMeshes().get(entry.getKey());
            if (prior != null
                    && (!prior.referenceGuids().equals(current.referenceGuids())
                            || !prior.flags().equals(current.flags()))) {
                throw new SessionRejection(OBFUSCATE_FAILED_KEY, "artmesh-reference-drift");
            }
        }

        // Pass-through structure: family + id + name preserved; logical references and
        // flags unchanged.
        if (!before.passThrough().keySet().equals(after.passThrough().keySet())) {
            throw new SessionRejection(OBFUSCATE_FAILED_KEY, "pass-through-identity-drift");
        }
        // Unlike ArtMeshes, pass-through names are compared with the prior census, so these
        // objects must not be renamed.
        for (Map.Entry<String, PassThroughIdentity> entry : before.passThrough().entrySet()) {
            PassThroughIdentity prior = entry.getValue();
            PassThroughIdentity current = after.passThrough().get(entry.getKey());
            if (!prior.family().equals(current.family())
                    || !prior.id().equals(current.id())
                    || !Objects.equals(prior.name(), current.name())) {
                throw new SessionRejection(OBFUSCATE_FAILED_KEY, "pass-through-identity-drift");
            }
            // A cleared parent is accepted; any other target change fails closed.
            if (!Objects.equals(prior.targetDeformerGuid(), current.targetDeformerGuid())
                    && current.targetDeformerGuid() != null) {
                throw new SessionRejection(OBFUSCATE_FAILED_KEY, "pass-through-parent-drift");
            }
            if (!prior.referenceGuids().equals(current.referenceGuids())) {
                throw new SessionRejection(OBFUSCATE_FAILED_KEY, "pass-through-reference-drift");
            }
            if (!prior.flags().equals(current.flags())) {
                throw new SessionRejection(OBFUSCATE_FAILED_KEY, "pass-through-flag-drift");
            }
        }

        // SDK Settings: GUID set and signature must be unchanged, and id and name must
        // match the plan; any mismatch fails closed as settings-identity-drift.
        verifySettingsDrift(before.physicsSettings(), after.physicsSettings(),
                plan.physicsSettings());
        verifySettingsDrift(before.motionSyncSettings(), after.motionSyncSettings(),
                plan.motionSyncSettings());
        // The set signature is compared as an ordered list, so reordering alone counts as drift.
        if (!before.physicsSetSignature().equals(after.physicsSetSignature())) {
            throw new SessionRejection(OBFUSCATE_FAILED_KEY, "settings-identity-drift");
        }

        // Embedded content: ArtMeshes must keep at least their previous families; for
        // every other object the list must be unchanged.
        Map<String, List<String>> survivingEmbedded = new LinkedHashMap<>(before.embeddedContent());
        // Guids in the flattened set are dropped before comparison, so a flattened deformer that
        // vanished is not reported.
        flattened.forEach(survivingEmbedded::remove); // flattened objects are exempt
        for (Map.Entry<String, List<String>> entry : survivingEmbedded.entrySet()) {
            List<String> current = after.embeddedContent().get(entry.getKey());
            // A surviving object whose guid has no entry after mutation counts as drift. Objects
            // that appear only in the after census are not checked here.
            if (current == null) {
                throw new SessionRejection(OBFUSCATE_FAILED_KEY, "embedded-content-drift");
            }
            if (before.artMeshes().containsKey(entry.getKey())) {
                // For example, an ArtMesh with prior families [F1, F2] passes with [F1, F2, F3]
                // but fails with [F1]. Any other object must match exactly, in order.
                if (!current.containsAll(entry.getValue())) {
                    throw new SessionRejection(OBFUSCATE_FAILED_KEY, "embedded-content-drift");
                }
            } else if (!entry.getValue().equals(current)) {
                throw new SessionRejection(OBFUSCATE_FAILED_KEY, "embedded-content-drift");
            }
        }
    }

    /**
     * Shared by both settings families. All failures use the same settings-identity-drift reason.
     */
    private static void verifySettingsDrift(
            Map<String, SettingsIdentity> before,
            Map<String, SettingsIdentity> after,
            Map<String, ProtectedExportPlan.Target> planned) {
        // Before, after and plan must cover exactly the same guids. This guarantees that prior and
        // target are found in the loop below.
        if (!before.keySet().equals(after.keySet())
                || !before.keySet().equals(planned.keySet())) {
            throw new SessionRejection(OBFUSCATE_FAILED_KEY, "settings-identity-drift");
        }
        for (Map.Entry<String, SettingsIdentity> entry : after.entrySet()) {
            SettingsIdentity prior = before.get(entry.getKey());
            SettingsIdentity current = entry.getValue();
            ProtectedExportPlan.Target target = planned.get(entry.getKey());
            // The signature must match the prior census, while the name and id must match the
            // plan's values rather than the prior ones.
            if (!prior.signature().equals(current.signature())
                    || !target.name().equals(current.name())
                    || !target.idToken().equals(current.id())) {
                throw new SessionRejection(OBFUSCATE_FAILED_KEY, "settings-identity-drift");
            }
        }
    }

}
