/*
 * Declares the host-model reads the protected-export census needs, in two tiers: list methods take
 * the model source and return untyped host objects, and the other methods take those objects back
 * and report their kind, identifiers, links, keyforms and settings.
 */
package dev.calnolix.exportsettings;

import java.util.List;

/**
 * Reads the editor's model objects for the protected-export census. Every argument is a host
 * object (the model source, or an object, parameter, part, setting or keyform binding one of the
 * list methods returned); a reader that cannot answer returns null or an empty list, and the
 * census then rejects the export.
 */
interface ProtectedExportHostOperations {
    /**
     * Elements come back as List<?> because host objects have no shared type here; they are meant
     * to be passed back into the per-object methods below.
     */
    List<?> allObjects(Object modelSource);

    List<?> allArtMeshes(Object modelSource);

    List<?> allDeformers(Object modelSource);

    List<?> allParts(Object modelSource);

    List<?> allParameters(Object modelSource);

    List<?> allPhysicsSettings(Object modelSource);

    List<?> allMotionSyncSettings(Object modelSource);

    /**
     * Returns a single part rather than a list; null counts as no answer.
     */
    Object rootPart(Object modelSource);

    /** Signature of the model's physics setting set as a whole. */
    List<String> physicsSettingsSetSignature(Object modelSource);

    List<String> modelFeatureFlags(Object modelSource);

    boolean isArtMeshSource(Object object);

    boolean isWarpDeformer(Object object);

    boolean isRotationDeformer(Object object);

    boolean isPartSource(Object object);

    /** Whether the object is one the user controls and the census must pin. */
    boolean isControllableSource(Object object);

    /** The object's family name for reports, such as {@code glue}. */
    String censusFamily(Object object);

    String objectGuid(Object object);

    String objectIdString(Object object);

    String objectLocalName(Object object);

    String drawableIdString(Object artMesh);

    String deformerGuid(Object deformer);

    String deformerTargetGuid(Object deformer);

    String sourceTargetDeformerGuid(Object object);

    List<String> partChildGuids(Object part);

    List<String> passThroughReferenceGuids(Object object);

    List<String> passThroughFlagSignature(Object object);

    List<String> embeddedContentFamilies(Object object);

    /**
     * Bindings returned here are the arguments keyformBindingParameterId and keyformBindingKeys
     * expect.
     */
    List<?> keyformBindings(Object object);

    String keyformBindingParameterId(Object binding);

    List<Float> keyformBindingKeys(Object binding);

    String parameterSourceIdString(Object parameter);

    String parameterSourceName(Object parameter);

    /**
     * Numeric and flag reads return boxed values, so a reader that cannot answer can return null
     * as the type's rule allows.
     */
    Float parameterSourceMinValue(Object parameter);

    Float parameterSourceMaxValue(Object parameter);

    Float parameterSourceDefaultValue(Object parameter);

    Boolean parameterSourceRepeat(Object parameter);

    boolean isPhysicsSettingsSource(Object setting);

    boolean isMotionSyncSettingSource(Object setting);

    String settingsGuid(Object setting);

    String settingsIdString(Object setting);

    String settingsName(Object setting);

    /**
     * Unlike the other per-setting reads, this one also takes the model source.
     */
    List<String> settingsSignature(Object modelSource, Object setting);
}
