/*
 * Describes, for each reviewed host release, where AutoMesh hooks into the host: two funnel
 * methods with their owner classes and three dialog constructors, each held as a StaticSelector
 * that names a class, method or constructor by JVM internal name and descriptor. reviewedProfile
 * builds every static profile once. It shares all names and descriptors across releases and varies
 * only the mapping-ID prefix and the modeling funnel's descriptor. forArtifact looks a profile up
 * by the host artifact's digest, and callers then read its selectors as a list or pick one
 * constructor by container kind. supportedHostVersions is computed from the shared release table,
 * not from these profiles.
 */
package dev.calnolix.automesh.host;

import dev.calnolix.compatibility.policy.ReviewedReleaseTable;
import dev.calnolix.internal.Requirements;
import dev.calnolix.internal.ReviewedVersions;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;
import dev.calnolix.mapping.verification.StaticSelector;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Versioned AutoMesh mapping bundle for the reviewed host releases. */
public record AutoMeshHostProfile(
        String hostVersion,
        StaticSelector modelingFunnelOwner,
        StaticSelector modelingFunnel,
        StaticSelector meshEditorFunnelOwner,
        StaticSelector meshEditorFunnel,
        StaticSelector modelingDialogPanelConstructor,
        StaticSelector modelingPopupDialogConstructor,
        StaticSelector meshEditorPopupDialogConstructor) {
    /**
     * Aliases name a hook's role and are identical for every release, while each selector's
     * mapping ID also carries the release, so an alias can be matched across versions.
     */
    public static final String MODELING_FUNNEL_OWNER_ALIAS =
            "cubism.automesh.funnel.modeling-mode.owner";
    public static final String MODELING_FUNNEL_ALIAS =
            "cubism.automesh.funnel.modeling-mode.method";
    public static final String MESH_EDITOR_FUNNEL_OWNER_ALIAS =
            "cubism.automesh.funnel.mesh-editor-mode.owner";
    public static final String MESH_EDITOR_FUNNEL_ALIAS =
            "cubism.automesh.funnel.mesh-editor-mode.method";
    public static final String MODELING_DIALOG_PANEL_CONSTRUCTOR_ALIAS =
            "cubism.automesh.container.modeling-dialog-panel.constructor";
    public static final String MODELING_POPUP_DIALOG_CONSTRUCTOR_ALIAS =
            "cubism.automesh.container.modeling-popup-dialog.constructor";
    public static final String MESH_EDITOR_POPUP_DIALOG_CONSTRUCTOR_ALIAS =
            "cubism.automesh.container.mesh-editor-popup-dialog.constructor";

    /**
     * Matches the JVM class-file ACC_PUBLIC access flag; every selector built here passes this as
     * its access value.
     */
    private static final int ACCESS_PUBLIC = 0x0001;
    /**
     * Owner names use the JVM internal form with slashes, as class files do, not dotted binary
     * names.
     */
    private static final String FUNNEL_PACKAGE =
            "com/live2d/cubism/view/palette/tool/toolMode/meshEditor/";
    private static final String AUTO_MESH_UTIL = FUNNEL_PACKAGE + "AutoMeshUtil";
    private static final String AUTO_MESH_UTIL_IN_MESH_EDITOR =
            FUNNEL_PACKAGE + "AutoMeshUtil_InMeshEditor";
    private static final String MODELING_FUNNEL_NAME = "updateMeshFromInspector_inModelingMode";
    private static final String MESH_EDITOR_FUNNEL_NAME =
            "updateMeshFromInspector_inMeshEditorMode";
    private static final String CONTAINER_PACKAGE =
            "com/live2d/cubism/doc/model/extension/meshGenerator/ui/";
    /**
     * The dollar sign marks a nested class, so each of these names an inner class of the outer
     * dialog-type class.
     */
    private static final String MODELING_DIALOG_PANEL =
            CONTAINER_PACKAGE + "AutoMeshGenerate_DialogType$AutoGenerateMeshPanel";
    private static final String MODELING_POPUP_DIALOG =
            CONTAINER_PACKAGE + "AutoMeshGenerate_PopupType$AutoGenerateMeshDialog";
    private static final String MESH_EDITOR_POPUP_DIALOG =
            CONTAINER_PACKAGE + "AutoMeshGenerate_PopupType_InMeshEditor$AutoGenerateMeshDialog";
    /**
     * Descriptor for a constructor that takes one CECompletePack and returns void; all three
     * container classes share it.
     */
    private static final String CONTAINER_CONSTRUCTOR_DESCRIPTOR =
            "(Lcom/live2d/cubism/pack/CECompletePack;)V";
    private static final String COMPLETE_PACK = "Lcom/live2d/cubism/pack/CECompletePack;";
    private static final String EVENT = "Lcom/live2d/ui/event/z;";
    private static final String LIST = "Ljava/util/List;";
    /**
     * The two modeling descriptors differ only in their two trailing parameters: releases 5.0.00
     * to 5.0.05 use the three-parameter form, and 5.0.06 onward use the five-parameter form ending
     * in GroupUndo and Function0. Every part is a compile-time constant, so these concatenations
     * are constants too and are already set when the profiles below are built.
     */
    private static final String MODELING_FUNNEL_DESCRIPTOR_EXTENSIONS_ONLY =
            "(" + COMPLETE_PACK + EVENT + LIST + ")V";
    private static final String MODELING_FUNNEL_DESCRIPTOR_WITH_UNDO_GROUP =
            "(" + COMPLETE_PACK + EVENT + LIST + "Lcom/live2d/undo/GroupUndo;"
                    + "Lkotlin/jvm/functions/Function0;)V";
    /**
     * The mesh-editor funnel keeps the three-parameter form in every release listed here, which is
     * why reviewedProfile takes no descriptor argument for it.
     */
    private static final String MESH_EDITOR_FUNNEL_DESCRIPTOR =
            "(" + COMPLETE_PACK + EVENT + LIST + ")V";

    /**
     * One profile per reviewed release. The prefix passed here starts every mapping ID in the
     * profile; for example, the 5.0.00 modeling funnel gets
     * cubism.mapping.v5_0_00.automesh.modeling_mode_funnel.
     */
    public static final AutoMeshHostProfile CUBISM_5_0_00 = reviewedProfile(
            "5.0.00", MODELING_FUNNEL_DESCRIPTOR_EXTENSIONS_ONLY, "cubism.mapping.v5_0_00.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_0_01 = reviewedProfile(
            "5.0.01", MODELING_FUNNEL_DESCRIPTOR_EXTENSIONS_ONLY, "cubism.mapping.v5_0_01.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_0_02 = reviewedProfile(
            "5.0.02", MODELING_FUNNEL_DESCRIPTOR_EXTENSIONS_ONLY, "cubism.mapping.v5_0_02.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_0_03 = reviewedProfile(
            "5.0.03", MODELING_FUNNEL_DESCRIPTOR_EXTENSIONS_ONLY, "cubism.mapping.v5_0_03.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_0_04 = reviewedProfile(
            "5.0.04", MODELING_FUNNEL_DESCRIPTOR_EXTENSIONS_ONLY, "cubism.mapping.v5_0_04.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_0_05 = reviewedProfile(
            "5.0.05", MODELING_FUNNEL_DESCRIPTOR_EXTENSIONS_ONLY, "cubism.mapping.v5_0_05.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_0_06 = reviewedProfile(
            "5.0.06", MODELING_FUNNEL_DESCRIPTOR_WITH_UNDO_GROUP, "cubism.mapping.v5_0_06.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_1_00 = reviewedProfile(
            "5.1.00", MODELING_FUNNEL_DESCRIPTOR_WITH_UNDO_GROUP, "cubism.mapping.v5_1_00.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_1_01 = reviewedProfile(
            "5.1.01", MODELING_FUNNEL_DESCRIPTOR_WITH_UNDO_GROUP, "cubism.mapping.v5_1_01.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_1_02 = reviewedProfile(
            "5.1.02", MODELING_FUNNEL_DESCRIPTOR_WITH_UNDO_GROUP, "cubism.mapping.v5_1_02.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_1_03 = reviewedProfile(
            "5.1.03", MODELING_FUNNEL_DESCRIPTOR_WITH_UNDO_GROUP, "cubism.mapping.v5_1_03.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_2_00 = reviewedProfile(
            "5.2.00", MODELING_FUNNEL_DESCRIPTOR_WITH_UNDO_GROUP, "cubism.mapping.v5_2_00.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_2_01 = reviewedProfile(
            "5.2.01", MODELING_FUNNEL_DESCRIPTOR_WITH_UNDO_GROUP, "cubism.mapping.v5_2_01.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_2_02 = reviewedProfile(
            "5.2.02", MODELING_FUNNEL_DESCRIPTOR_WITH_UNDO_GROUP, "cubism.mapping.v5_2_02.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_2_03 = reviewedProfile(
            "5.2.03", MODELING_FUNNEL_DESCRIPTOR_WITH_UNDO_GROUP, "cubism.mapping.v5_2_03.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_3_00 = reviewedProfile(
            "5.3.00", MODELING_FUNNEL_DESCRIPTOR_WITH_UNDO_GROUP, "cubism.mapping.v5_3_00.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_3_01 = reviewedProfile(
            "5.3.01", MODELING_FUNNEL_DESCRIPTOR_WITH_UNDO_GROUP, "cubism.mapping.v5_3_01.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_3_02 = reviewedProfile(
            "5.3.02", MODELING_FUNNEL_DESCRIPTOR_WITH_UNDO_GROUP, "cubism.mapping.v5_3_02.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_3_03 = reviewedProfile(
            "5.3.03", MODELING_FUNNEL_DESCRIPTOR_WITH_UNDO_GROUP, "cubism.mapping.v5_3_03.automesh.");
    public static final AutoMeshHostProfile CUBISM_5_3_04 = reviewedProfile(
            "5.3.04", MODELING_FUNNEL_DESCRIPTOR_WITH_UNDO_GROUP, "cubism.mapping.v5_3_04.automesh.");

    /**
     * Must stay below the profile constants, because static fields initialize in text order.
     * Placed above them, the entries would see null and Map.entry would throw during class
     * initialization. Map.ofEntries also throws if two entries share a digest, and the resulting
     * map is immutable.
     */
    private static final Map<HostArtifactDigest, AutoMeshHostProfile> BY_ARTIFACT = Map.ofEntries(
            Map.entry(ReviewedHostArtifacts.CUBISM_5_0_00, AutoMeshHostProfile.CUBISM_5_0_00),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_0_01, AutoMeshHostProfile.CUBISM_5_0_01),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_0_02, AutoMeshHostProfile.CUBISM_5_0_02),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_0_03, AutoMeshHostProfile.CUBISM_5_0_03),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_0_04, AutoMeshHostProfile.CUBISM_5_0_04),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_0_05, AutoMeshHostProfile.CUBISM_5_0_05),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_0_06, AutoMeshHostProfile.CUBISM_5_0_06),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_1_00, AutoMeshHostProfile.CUBISM_5_1_00),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_1_01, AutoMeshHostProfile.CUBISM_5_1_01),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_1_02, AutoMeshHostProfile.CUBISM_5_1_02),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_1_03, AutoMeshHostProfile.CUBISM_5_1_03),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_2_00, AutoMeshHostProfile.CUBISM_5_2_00),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_2_01, AutoMeshHostProfile.CUBISM_5_2_01),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_2_02, AutoMeshHostProfile.CUBISM_5_2_02),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_2_03, AutoMeshHostProfile.CUBISM_5_2_03),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_3_00, AutoMeshHostProfile.CUBISM_5_3_00),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_3_01, AutoMeshHostProfile.CUBISM_5_3_01),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_3_02, AutoMeshHostProfile.CUBISM_5_3_02),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_3_03, AutoMeshHostProfile.CUBISM_5_3_03),
            Map.entry(ReviewedHostArtifacts.CUBISM_5_3_04, AutoMeshHostProfile.CUBISM_5_3_04));

    /**
     * A null selector is rejected with a NullPointerException that names the component. The host
     * version goes through Requirements.text, and the value it returns is what the record stores.
     */
    public AutoMeshHostProfile {
        hostVersion = Requirements.text(hostVersion, "hostVersion");
        modelingFunnelOwner = Objects.requireNonNull(modelingFunnelOwner, "modelingFunnelOwner");
        modelingFunnel = Objects.requireNonNull(modelingFunnel, "modelingFunnel");
        meshEditorFunnelOwner = Objects.requireNonNull(meshEditorFunnelOwner, "meshEditorFunnelOwner");
        meshEditorFunnel = Objects.requireNonNull(meshEditorFunnel, "meshEditorFunnel");
        modelingDialogPanelConstructor = Objects.requireNonNull(
                modelingDialogPanelConstructor, "modelingDialogPanelConstructor");
        modelingPopupDialogConstructor = Objects.requireNonNull(
                modelingPopupDialogConstructor, "modelingPopupDialogConstructor");
        meshEditorPopupDialogConstructor = Objects.requireNonNull(
                meshEditorPopupDialogConstructor, "meshEditorPopupDialogConstructor");
    }

    /**
     * Returns the seven selectors in component order as an immutable list, so code that iterates
     * or indexes it can rely on that order.
     */
    public List<StaticSelector> selectors() {
        return List.of(
                modelingFunnelOwner,
                modelingFunnel,
                meshEditorFunnelOwner,
                meshEditorFunnel,
                modelingDialogPanelConstructor,
                modelingPopupDialogConstructor,
                meshEditorPopupDialogConstructor);
    }

    /**
     * The switch expression has no default, so adding a constant to AutoMeshContainer breaks
     * compilation here until the new constant is mapped.
     */
    public StaticSelector containerConstructor(AutoMeshContainer container) {
        return switch (Objects.requireNonNull(container, "container")) {
            case MODELING_DIALOG_PANEL -> modelingDialogPanelConstructor;
            case MODELING_POPUP_DIALOG -> modelingPopupDialogConstructor;
            case MESH_EDITOR_POPUP_DIALOG -> meshEditorPopupDialogConstructor;
        };
    }

    /**
     * Keeps, in the release table's order, the versions that ReviewedVersions.since("5.0.00")
     * contains. The result is computed from that table alone, independent of which artifact
     * digests have profiles in BY_ARTIFACT.
     */
    public static List<String> supportedHostVersions() {
        return ReviewedReleaseTable.versions().stream()
                .filter(ReviewedVersions.since("5.0.00")::contains)
                .toList();
    }

    /**
     * A null artifact is rejected up front with a named message. A digest that is not in the map
     * yields an empty Optional rather than a fallback profile.
     */
    public static Optional<AutoMeshHostProfile> forArtifact(HostArtifactDigest artifact) {
        Objects.requireNonNull(artifact, "artifact");
        return Optional.ofNullable(BY_ARTIFACT.get(artifact));
    }

    /**
     * Builds one release's profile: the owner classes are class selectors, the funnels are public
     * method selectors on those owners, and the three container constructors go through the
     * overload below. Only mappingIdPrefix and the modeling descriptor change between releases.
     */
    private static AutoMeshHostProfile reviewedProfile(
            String hostVersion, String modelingDescriptor, String mappingIdPrefix) {
        return new AutoMeshHostProfile(
                hostVersion,
                StaticSelector.classSelector(
                        mappingIdPrefix + "modeling_mode_owner",
                        MODELING_FUNNEL_OWNER_ALIAS,
                        AUTO_MESH_UTIL),
                StaticSelector.method(
                        mappingIdPrefix + "modeling_mode_funnel",
                        MODELING_FUNNEL_ALIAS,
                        AUTO_MESH_UTIL,
                        MODELING_FUNNEL_NAME,
                        modelingDescriptor,
                        ACCESS_PUBLIC),
                StaticSelector.classSelector(
                        mappingIdPrefix + "mesh_editor_mode_owner",
                        MESH_EDITOR_FUNNEL_OWNER_ALIAS,
                        AUTO_MESH_UTIL_IN_MESH_EDITOR),
                StaticSelector.method(
                        mappingIdPrefix + "mesh_editor_mode_funnel",
                        MESH_EDITOR_FUNNEL_ALIAS,
                        AUTO_MESH_UTIL_IN_MESH_EDITOR,
                        MESH_EDITOR_FUNNEL_NAME,
                        MESH_EDITOR_FUNNEL_DESCRIPTOR,
                        ACCESS_PUBLIC),
                containerConstructor(
                        mappingIdPrefix + "modeling_dialog_panel_constructor",
                        MODELING_DIALOG_PANEL_CONSTRUCTOR_ALIAS,
                        MODELING_DIALOG_PANEL),
                containerConstructor(
                        mappingIdPrefix + "modeling_popup_dialog_constructor",
                        MODELING_POPUP_DIALOG_CONSTRUCTOR_ALIAS,
                        MODELING_POPUP_DIALOG),
                containerConstructor(
                        mappingIdPrefix + "mesh_editor_popup_dialog_constructor",
                        MESH_EDITOR_POPUP_DIALOG_CONSTRUCTOR_ALIAS,
                        MESH_EDITOR_POPUP_DIALOG));
    }

    /**
     * Builds a constructor selector. JVM constructors are named <init>, and all three containers
     * use the single-pack descriptor with public access; the final argument is passed on as is.
     */
    private static StaticSelector containerConstructor(
            String mappingId, String alias, String ownerInternalName) {
        return new StaticSelector(
                mappingId,
                alias,
                StaticSelector.Kind.CONSTRUCTOR,
                ownerInternalName,
                "<init>",
                CONTAINER_CONSTRUCTOR_DESCRIPTOR,
                ACCESS_PUBLIC,
                8);
    }
}
